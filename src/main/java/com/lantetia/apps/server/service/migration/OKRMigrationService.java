/*
 * Moves OKR data from the old plugin tables (the *Mapping entities) into the current entities
 * through Active Objects, one kind of record per public migrate method. Each method streams or
 * pages the old rows and converts codes such as statuses, types and confidence ids. It then
 * creates the new row and records the old-to-new id pair in PKMappingService under a numeric table
 * code. Later steps resolve their foreign keys through those pairs and skip, with a log line, rows
 * whose required references did not resolve. Callers must therefore run cycles and confidence
 * statuses before objectives, objectives before key results and links, and key results before
 * comments, grades, watchers, attachments, progress configs and history; stored filters run before
 * their sharings. Stored filter JSON and old history items are rewritten into new JSON shapes with
 * Gson, and creation failures are logged with the row's data and rethrown.
 */
package com.lantetia.apps.server.service.migration;
import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.server.persistence.entity.esserver.ConfidenceStatusMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveCycleMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveMapping;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.utils.MigrationUtil;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.external.JiraService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Component;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.lantetia.apps.enums.AggregateTypeEnum;
import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.enums.ObjectiveCommentEventEnum;
import com.lantetia.apps.enums.ObjectiveRelationTypeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.OkrReminderFrequencyEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserViewEntity;
import com.lantetia.apps.server.persistence.entity.esserver.AttachmentMapping;
import com.lantetia.apps.server.persistence.entity.esserver.CommentSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveCommentMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveGradeMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveHistoryGroupMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveHistoryItemMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveKRProgressConfigMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveKeyResultMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveLabelMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveLinkMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveTeamSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.SFSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.SFTeamSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.StoredFilterMapping;
import com.lantetia.apps.server.persistence.entity.esserver.WatcherMapping;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.objective.ConfidenceStatusEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveTeamSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveUserSharingEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewTeamEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewUserEntity;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.server.utils.ObjectiveSearchFilter;
import com.lantetia.apps.server.utils.ObjectiveTreeSearchFilter;
import com.lantetia.apps.server.utils.OkrColumnsEnum;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds no mutable state beyond its injected collaborators, so the migrate methods can be called
 * one after another on the same instance within one migration run.
 */
@Component
public class OKRMigrationService {
    /**
     * Stores and resolves old-to-new id pairs keyed by a numeric table code. A step that creates
     * rows records pairs with create, and later steps read them back with getNewId, so a step
     * finds only the pairs written by steps that ran before it.
     */
    private final PKMappingService pKMappingService;
    /**
     * Receives start and end markers, skip reasons and the data of failing rows. Logging alone
     * does not stop a step; only the rethrown exceptions do that.
     */
    private final MigrationLogService migrationLogService;
    /**
     * Used to re-read linked Jira issues so that migrated issue key results and key result actions
     * carry the current issue details, key and due date.
     */
    protected final JiraService jiraService;
    /**
     * Supplies user lookup by name, conversion of stored comment text, team and cycle name maps,
     * the distinct link owners and objective loading.
     */
    protected final CommonMigrationService commonMigrationService;

    /**
     * Writes the file content for each new attachment row in copyFile.
     */
    private final FileStoreService fileStoreService;

    /**
     * Supplies the next index number for a key result when the old row has none.
     */
    private final KeyResultService krService;

    /**
     * Old cycle status codes. getObjCycleStatus compares against the same values as literals, and
     * migrateOldObjectiveCycle uses 4 as a literal to leave archived cycles out of matching.
     */
    public static final int ES_OBJ_CYCLE_STATUS_READY_TO_CLOSE = 5;
    public static final int ES_OBJ_CYCLE_STATUS_ARCHIVED = 4;


    /**
     * Old grading type codes; getObjCycleGradingType compares against these values as literals,
     * and migrateOldObjectiveCycle creates its cycle with the scale code 2.
     */
    public static final int ES_OBJECTIVE_GRADING_TYPE_RADIO = 1;
    public static final int ES_OBJECTIVE_GRADING_TYPE_SCALE = 2;
    public static final int ES_OBJECTIVE_GRADING_TYPE_NONE = 3;

    /**
     * Old objective type codes; getObjectiveType, getFilterLevels and getTeamTypeList translate
     * the same literal values 1 to 3.
     */
    public static final int ES_OBJECTIVE_TYPE_COMPANY = 1;
    public static final int ES_OBJECTIVE_TYPE_TEAM = 2;
    public static final int ES_OBJECTIVE_TYPE_INDIVIDUAL = 3;

    /**
     * Old key result type codes; getKeyResultType translates the same literal values 1 to 4.
     */
    public static final int ES_OBJ_KEY_RESULT_TYPE_CHECKBOX = 1;
    public static final int ES_OBJ_KEY_RESULT_TYPE_KPI = 2;
    public static final int ES_OBJ_KEY_RESULT_TYPE_ISSUE = 3;
    public static final int ES_OBJ_KEY_RESULT_TYPE_JQL = 4;

    /**
     * Old comment visibility code for "selected users"; migrateObjectiveComment translates the
     * literal 2L to SharedWithOptsEnum.SELECT_USERS.
     */
    public static final long ES_COMMENT_SHARED_WITH_SELECTED = 2;

    /**
     * Old comment event for a confidence update; migrateObjectiveComment translates the literal 4L
     * to ObjectiveCommentEventEnum.UPDATE_CONF_STATUS.
     */
    public static final long ES_OBJ_COMMENT_EVENT_UPDATE_CONFIDENCE = 4L;


    /**
     * Old link type codes of the link table. migrateOkrLink dispatches on the same values as
     * literals: 1 and 6 become key results, 7 and 8 key result actions, 3 to 5 objective relations
     * and 2 objective links.
     */
    public static final int ES_OKR_LINK_TYPE_OBJ_KR = 0;
    public static final int ES_OKR_LINK_TYPE_OBJ_ISSUE = 1;
    public static final int ES_OKR_LINK_TYPE_OBJ_OBJ = 2;
    public static final int ES_OKR_LINK_TYPE_OBJ_CLONED = 3;
    public static final int ES_OKR_LINK_TYPE_OBJ_MOVED = 4;
    public static final int ES_OKR_LINK_TYPE_OBJ_CARRIED_FORWARD = 5;
    public static final int ES_OKR_LINK_TYPE_OBJ_JQL = 6;
    public static final int ES_OKR_LINK_TYPE_KR_ISSUE = 7;
    public static final int ES_OKR_LINK_TYPE_KR_JQL = 8;

    /**
     * Old objective status codes. getObjectiveStatus translates the same literal values 0 to 7,
     * and migrateOldObjectiveCycle leaves objectives with 3, 4 or 6 unchanged when it closes them.
     */
    public static final int ES_OBJECTIVE_STATUS_READY = 0;
    public static final int ES_OBJECTIVE_STATUS_IN_PROGRESS = 1;
    public static final int ES_OBJECTIVE_STATUS_OPEN = 2;
    public static final int ES_OBJECTIVE_STATUS_COMPLETED = 3;
    public static final int ES_OBJECTIVE_STATUS_DEFERRED = 4;
    public static final int ES_OBJECTIVE_STATUS_READY_FOR_GRADING = 5;
    public static final int ES_OBJECTIVE_STATUS_CARRIED_FORWARD = 6;
    public static final int ES_OBJECTIVE_STATUS_READY_TO_CLOSE = 7;

    /**
     * Grade comments carry event 3. migrateObjectiveComment skips them and upgradeGradeComment
     * copies their text onto the migrated grades instead.
     */
    public static final int ES_OBJ_COMMENT_EVENT_GRADE = 3;
    /**
     * Old stored filter sharing codes; getStoreFilterSharedWith translates the same values 1 to 3
     * as literals.
     */
    public static final int ES_FILTER_SHARED_WITH_SELF = 1;
    public static final int ES_FILTER_SHARED_WITH_SELECTED = 2;

    public static final int ES_FILTER_SHARED_WITH_ALL = 3;

    /**
     * Same pattern as the "yyyy-MM-dd" literal used to format every date written into converted
     * filter JSON.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Old stored filter type names; migrateStoreFilter only migrates filters of these three types,
     * and getStoreFilterType turns them into 1, 3 and 2.
     */
    public static final String ES_FILTER_TYPE_OBJECTIVE = "OBJECTIVE";
    public static final String ES_FILTER_TYPE_OBJ_HIERARCHY = "OBJ_HIERARCHY";
    public static final String ES_FILTER_TYPE_OBJ_VIEW = "OBJ_VIEW";


    /**
     * JSON keys of the history value entries; migrateOkrHistory writes the same keys as literals
     * ("field", "id", "name", "old", "new").
     */
    private static final String FIELD_PROPERTY = "field";

    private static final String ID_PROPERTY = "id";

    private static final String NAME_PROPERTY = "name";

    private static final String OLD_PROPERTY = "old";

    private static final String NEW_PROPERTY = "new";

    private static final String CONF_STATUS_FIELD = "confidenceStatus";

    private static final String TITLE_FIELD = "title";

    private static final String OBJ_OBJ_LINK = "objectiveObjectiveLink";

    private static final String STRING_TO_LONG_EXEC_MSG = "Failed to convert string to Long in OKR migration %s";

    private static final String MOVED = "Moved";

    private static final String RELATION_TYPE = "relationType";

    private static final String LINK_ID = "linkId";

    private static final String SOURCE_ID = "sourceId";

    private static final String VALUE = "value";

    /**
     * Old history group type codes. migrateOkrHistory compares historyGroup.getType() against the
     * same literal values to choose the new history type and the objective or key result the entry
     * belongs to.
     */
    public static final int ES_HISTORY_TYPE_OBJECTIVE = 1;
    public static final int ES_HISTORY_TYPE_OBJECTIVE_KEY_RESULT = 2;

    public static final int ES_HISTORY_TYPE_OBJ_ISSUE_LINK = 3;

    public static final int ES_HISTORY_TYPE_OBJ_OBJ_LINK = 4;
    public static final int ES_HISTORY_TYPE_KEY_RESULT = 5;
    public static final int ES_HISTORY_TYPE_OBJECTIVE_CREATED = 6;
    public static final int ES_HISTORY_TYPE_OBJECTIVE_CLONED = 7;
    public static final int ES_HISTORY_TYPE_OBJECTIVE_CARRY_FORWARD = 8;
    public static final int ES_HISTORY_TYPE_OBJECTIVE_MOVED = 9;
    public static final int ES_HISTORY_TYPE_OBJECTIVE_JQL = 10;
    public static final int ES_HISTORY_TYPE_KR_ISSUE_LINK = 11;
    public static final int ES_HISTORY_TYPE_KR_JQL_LINK = 12;
    public static final int ES_HISTORY_TYPE_KR_MOVED = 13;
    public static final int ES_HISTORY_TYPE_KR_PROG_CONFIG = 14;

    /**
     * Keys and values of the old and new filter JSON; the setter methods below use the same
     * strings as literals when renaming conditions.
     */
    private static final String OWNER_CONDITION = "ownerCondition";
    private static final String DIRECT_REPORTS = "direct_reports";
    private static final String DIRECTREPORTS = "directReports";
    private static final String TEAM_MATES = "team_mates";

    private static final String TEAMMATES = "teamMates";
    private static final String CREATED_BY_COND = "createdByCondition";
    private static final String UPDATED_BY_COND = "updatedByCondition";
    private static final String LABEL_COND = "labelCondition";
    private static final String ANY_OF = "anyOf";
    private static final String NOT_EMPTY = "notempty";
    private static final String NON_EMPTY = "nonEmpty";
    private static final String ONE_OF = "oneof";
    private static final String NONE_OF = "noneof";
    private static final String ALL_OF = "allof";

    private static final String START_DATE_COND = "startDateCondition";

    private static final String LT = "lt";

    private static final String GT = "gt";

    private static final String DUE_DATE_COND = "dueDateCondition";

    private static final String STATUSES = "statuses";

    private static final String CYCLES = "cycles";

    private static final String OWNER_TEAMS = "ownerTeams";

    private static final String PROGRESS_COND = "progressCondition";

    private static final String EQ = "eq";

    private static final String EQUAL_TO = "equalTo";

    private static final String LESS_THAN = "lessThan";

    private static final String CONF_SCORE_COND = "confScoreCondition";

    private static final String NOT_AVAILABLE = "not_available";

    private static final String CYCLE = "cycle";

    private static final String STATUS = "status";

    private static final String TYPE = "type";

    private static final String OWNER = "owner";

    private static final String LABEL = "label";

    private static final String TEAM = "team";

    private static final String OWNER_TEAM = "ownerTeam";

    private static final String HIERARCHY_SEARCH_BY = "hierarchySearchBy";

    private static final String OBJECTIVE = "objective";

    public static final int TWO_CONSTANT = 2;

    public static final int THREE_CONSTANT = 3;

    public static final int HUNDRED_CONSTANT = 100;

    private static final String START_DATE = "startDate";
    private static final String LABELS = "labels";

    private static final String ISSUE_DETAILS = "issueDetails";

    private static final String IS_DELETED = "isDeleted";

    private static final String DUE_DATE = "dueDate";

    private static final String ALL = "All";

    private static final String AGGR_FUNCTION = "aggrFunction";
    private static final String PROGRESS = "progress";



    /**
     * Source of the read-only JDBC executor that upgradeGradeComment uses to join old grades with
     * old comments.
     */
    private final TransactionalExecutorFactory executorFactory;

    /**
     * Constructor injection of all collaborators; nothing else is set up here.
     */
    public OKRMigrationService(final PKMappingService pKMappingService, final JiraService jiraService, final TransactionalExecutorFactory executorFactory, final CommonMigrationService commonMigrationService, final MigrationLogService migrationLogService, FileStoreService fileStoreService, KeyResultService krService) {
        this.pKMappingService = pKMappingService;
        this.jiraService = jiraService;
        this.executorFactory = executorFactory;
        this.commonMigrationService = commonMigrationService;
        this.migrationLogService = migrationLogService;
        this.fileStoreService = fileStoreService;
        this.krService = krService;
    }

    /**
     * Creates a new cycle for every old cycle row. It has to run before migrateObjective, because
     * objectives resolve their cycle through the code 21 pairs written here.
     */
    public void migrateObjectiveCycles(final ActiveObjects ao) {
        migrationLogService.log("### ### Starting objective cycles migration");
        // Only the columns listed in ObjectiveCycleMappingColumns are selected, so a getter used
        // by createObjectiveCycle needs its column in that list to return data from the streamed
        // row.
        final String querySelect =
                MigrationUtil.getColumns(MigrationUtil.ObjectiveCycleMappingColumns.class);
        ao.stream(ObjectiveCycleMapping.class, Query.select(querySelect),
                row -> handleObjectiveCycle(ao, row));
        migrationLogService.log("### Objective cycles migration complete");
    }

    /**
     * Copies one old cycle into an ObjectiveCycleEntity, translating grading type, status, grading
     * settings and message text, then records the id pair under code 21.
     */
    private void createObjectiveCycle(final ObjectiveCycleMapping oldCycle, final ActiveObjects ao) {
        String createdBy = StringUtils.isNotBlank(oldCycle.getCreatedBy()) && "NA".equalsIgnoreCase(oldCycle.getCreatedBy()) ? "System" : oldCycle.getCreatedBy();
        String modifiedBy = StringUtils.isNotBlank(oldCycle.getModifiedBy()) && "NA".equalsIgnoreCase(oldCycle.getModifiedBy()) ? "System" : oldCycle.getModifiedBy();
        // Declared before the try so that the catch block can log the values that were computed
        // before the failure.
        Long gradingType = null;
        Long status = null;
        String gradingSettings = null;
        String message = null;
        try {
            // A null old code stays null; 1, 2 and 3 become the radio, opinion scale and none
            // types, and other codes are copied as numbers.
            gradingType = oldCycle.getGradingType() != null ? getObjCycleGradingType(oldCycle.getGradingType().intValue()) : null;
            status = oldCycle.getStatus() != null ? getObjCycleStatus(oldCycle.getStatus().intValue()) : null;
            // Must run after the grading type is converted, because getGradingSettings compares
            // the converted type with RADIO_BUTTONS.getType().
            gradingSettings = getGradingSettings(gradingType, oldCycle.getGradingSettings());
            message = commonMigrationService.getComment(oldCycle.getMessage(), ao);
            // Column names are written in lower case and upper-cased for DBParam. A blank old
            // title becomes "Migrated Cycle - " plus the old id, for example "Migrated Cycle -
            // 17".
            final ObjectiveCycleEntity newCycle =
                    ao.create(ObjectiveCycleEntity.class,
                            new DBParam("title".toUpperCase(), StringUtils.isNotBlank(oldCycle.getTitle()) ? oldCycle.getTitle() : "Migrated Cycle - " + oldCycle.getID()),
                            new DBParam("status".toUpperCase(), status),
                            new DBParam("is_deleted".toUpperCase(), oldCycle.getIsDeleted()),
                            new DBParam("duration".toUpperCase(), oldCycle.getDuration()),
                            new DBParam("grading_type".toUpperCase(), gradingType),
                            new DBParam("grading_settings".toUpperCase(), gradingSettings),
                            new DBParam("start_date".toUpperCase(), oldCycle.getStartDate()),
                            new DBParam("end_date".toUpperCase(), oldCycle.getEndDate()),
                            new DBParam("message".toUpperCase(), message),
                            new DBParam("created".toUpperCase(), oldCycle.getCreated()),
                            new DBParam("created_by".toUpperCase(), createdBy),
                            new DBParam("modified".toUpperCase(), oldCycle.getModified()),
                            new DBParam("modified_by".toUpperCase(), modifiedBy));
            // Pairs the old cycle id with the new one under code 21; objectives, history items and
            // stored filters look cycles up through this pair.
            pKMappingService.create(21, (long) oldCycle.getID(), newCycle.getId(), ao);
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective cycles migration failed, the data is: \noldId: %s \ntitle: %s \nstatus: %s \nisDelted: %s \ngradingType: %s \ngradingSetting: %s \nstartDate: %s \nendDate: %s",
                    oldCycle.getID(), oldCycle.getTitle(), status, oldCycle.getIsDeleted(), gradingType, gradingSettings, oldCycle.getStartDate(), oldCycle.getEndDate()));
            // Rethrown after logging, so the failure leaves this row's migration and reaches the
            // caller.
            throw e;
        }
    }

    /**
     * Translates the old grading codes 1, 2 and 3 to the new grading types; any other code is
     * returned unchanged as a Long.
     */
    private static Long getObjCycleGradingType(int oldGradingType) {
        Long gradingType = (long) oldGradingType;

        if (oldGradingType == 1) {
            gradingType = GradingTypeEnum.RADIO_BUTTONS.getType();
        } else if (oldGradingType == 2) {
            gradingType = GradingTypeEnum.OPINION_SCALE.getType();
        } else if (oldGradingType == 3) {
            gradingType = GradingTypeEnum.GRADE_NONE.getType();
        }

        return gradingType;
    }

    /**
     * Only the old codes 5 and 4 are translated. Every other status, for example 1, is returned
     * with the same number, so the two schemes have to agree on those values.
     */
    private static Long getObjCycleStatus(int oldStatus) {
        Long status = (long) oldStatus;

        if (oldStatus == 5) {
            status = ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus();
        } else if (oldStatus == 4) {
            status = ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus();
        }

        return status;
    }

    /**
     * For radio-button cycles, rebuilds the choices JSON keeping only each choice's value, as an
     * int, and its name. For example {"choices":[{"value":"1","name":"Yes","x":0}]} becomes
     * {"choices":[{"value":1,"name":"Yes"}]}. Other grading types get the old text back unchanged.
     */
    private String getGradingSettings(Long gradingType, String oldGradingSetting) {

        String setting = oldGradingSetting;
        if (gradingType != null && gradingType.equals(GradingTypeEnum.RADIO_BUTTONS.getType())) {

            final ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode settings = mapper.readTree(oldGradingSetting);

                com.google.gson.JsonArray ja = new com.google.gson.JsonArray();
                for (JsonNode choice : settings.get("choices")) {

                    JsonObject jsonField = new JsonObject();
                    jsonField.add(VALUE, new JsonPrimitive(choice.get(VALUE).asInt()));
                    jsonField.add(NAME_PROPERTY, new JsonPrimitive(choice.get(NAME_PROPERTY).asText()));
                    ja.add(jsonField);
                }

                JsonObject jsonField = new JsonObject();
                jsonField.add("choices", ja);
                // The old text is replaced only after every choice has been converted, so a parse
                // failure caught below leaves the original settings in place.
                setting = jsonField.toString();
            } catch (IOException e) {
                migrationLogService.log(String.format("Exception in objective cycle grading data transfer %s", e.getMessage()));
            }
        }

        return setting;

    }

    /**
     * Creates the new confidence statuses and their code 22 pairs. Objectives, key results, links
     * and history resolve confidence statuses through those pairs, so this step runs before them.
     */
    public void migrateConfidenceStatus(final ActiveObjects ao) {
        migrationLogService.log("### Starting objective confidence status migration");
        final String querySelect =
                MigrationUtil.getColumns(MigrationUtil.ConfidenceStatusMappingColumns.class);
        // One UTC timestamp is taken for the whole run and used as created and modified time of
        // every status created by this step.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        ao.stream(ConfidenceStatusMapping.class, Query.select(querySelect),
                row -> handleConfidenceStatus(ao, current, row));
        migrationLogService.log("### Objective confidence status migration complete");
    }

    /**
     * Before streaming, migrateOldObjectiveCycle gives old objectives without a cycle one in the
     * old tables, so the objective stream below can resolve a cycle for them. The map is keyed by
     * new confidence status id.
     */
    public void migrateObjective(final ActiveObjects ao, final Map<Long, ConfidenceStatus> confidenceStatusMap) {
        migrateOldObjectiveCycle(ao);
        migrationLogService.log("### Starting objective migration");
        final String querySelect =
                MigrationUtil.getColumns(MigrationUtil.ObjectiveMappingColumns.class);
        ao.stream(ObjectiveMapping.class, Query.select(querySelect),
                row -> handleObjective(ao, confidenceStatusMap, row));
        migrationLogService.log("### Objective migration complete");
    }

  /**
   * migrate old objective if cycle is null: Create/Assign cycle to old objective
   *
   */
  private void migrateOldObjectiveCycle(final ActiveObjects ao) {
    migrationLogService.log("### Starting old ES server objective migration if cycle is null");
    final List<ObjectiveMapping> list = new ArrayList<ObjectiveMapping>();
    Date start = null;
    Date end = null;
    // Candidate cycles are loaded once: not deleted, and with a status other than 4
    // (ES_OBJ_CYCLE_STATUS_ARCHIVED).
    final ObjectiveCycleMapping[] cycles = ao.find(ObjectiveCycleMapping.class,
        Query.select().where("IS_DELETED = ? AND STATUS != ?", false, 4));
    // The same Query object is reused for every page; its where clause is replaced at the end of
    // each page.
    Query q = Query.select().from(ObjectiveMapping.class).where("OBJECTIVE_CYCLE_ID IS NULL");
    final int total = ao.count(ObjectiveMapping.class, q);
    // Pages of 200 rows. The page count is fixed from the first count; for example 450 cycle-less
    // objectives give ceil(450 / 200) = 3 pages.
    int pageSize = 200;
    if (total > 0) {
      final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      final Timestamp current = new Timestamp(cal.getTimeInMillis());
      final int pages = Double.valueOf(Math.ceil(Double.valueOf(total).doubleValue() / Double.valueOf(pageSize).doubleValue())).intValue();
      for (int i = 0; i < pages; i++) {
        // Highest ids first, so the last row of a page carries the smallest id on it.
        final ObjectiveMapping[] mappings = ao.find(ObjectiveMapping.class,
            q.order("ID DESC").limit(pageSize));
        // The smallest id on the page becomes the bound for the next page. An empty page gives 0,
        // and the next condition ID < 0 then matches no row.
        final int lastId = mappings.length > 0 ? mappings[mappings.length - 1].getID() : 0;
        for (final ObjectiveMapping obj : mappings) {
          ObjectiveCycleMapping cycle = null;
          // Finds a cycle for the objective among the candidates, preferring an exact match of
          // start and end day over a cycle that only contains the objective's span.
          for (final ObjectiveCycleMapping cyc : cycles) {
            // An exact match on start day and on end day against the due day wins at once and
            // stops the search.
            if (cyc.getStartDate() != null && obj.getStartDate() != null
                && DateUtils.isSameDay(cyc.getStartDate(), obj.getStartDate())
                && DateUtils.isSameDay(cyc.getEndDate(), obj.getDueDate())) {
              cycle = cyc;
              break;
            } else if (cycle == null && cyc.getStartDate() != null && obj.getStartDate() != null
                && ((DateUtils.isSameDay(cyc.getStartDate(), obj.getStartDate()))
                    || cyc.getStartDate().before(obj.getStartDate()))
                && ((DateUtils.isSameDay(cyc.getEndDate(), obj.getDueDate())) || cyc.getEndDate().after(obj.getDueDate()))) {
              // A cycle that starts on or before the objective's start and ends on or after its
              // due date is taken only while no cycle is chosen yet, so the first containing cycle
              // is kept unless a later exact match replaces it. For example, with a quarter-long
              // cycle listed before a cycle that matches both days exactly, the exact one is
              // chosen.
              cycle = cyc;
            }
          }
          if (cycle != null) {
            // Only the old row is changed here; migrateObjectiveEntry later resolves this cycle
            // through its code 21 pair.
            obj.setObjectiveCycle(cycle);
            //Add/mark as completed in obj history sheet if the cycle state is closed and objective is not cancelled
            if (cycle.getStatus() == 3
                && obj.getStatus() != 3 && obj.getStatus() != 4
                && obj.getStatus() != 6 && Boolean.FALSE.equals(obj.getIsDeleted())) {
              // Keeps the previous status so the history item can record the change from it to 3.
              final int oldStatus = obj.getStatus();
              // 3 equals ES_OBJECTIVE_STATUS_COMPLETED.
              obj.setStatus(3);
              ObjectiveHistoryGroupMapping groupMapping = null;
              try {
                // The status change is written as an old history group and item, so
                // migrateOkrHistory, run later, converts it like any other "status" change.
                groupMapping = ao.create(ObjectiveHistoryGroupMapping.class, new DBParam("OBJECTIVE_ID", obj.getID()),
                    new DBParam("CREATOR", "System"), new DBParam("CREATED", current));
                if (groupMapping != null) {
                  ao.create(ObjectiveHistoryItemMapping.class, new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()),
                      new DBParam("FIELD", "status"), new DBParam("OLD_STRING", String.valueOf(oldStatus)),
                      new DBParam("NEW_STRING", String.valueOf(3)));
                }
              } catch (Exception e) {
                migrationLogService.log(String.format(
                    "### Existing cycle assign to objective and changed objective cycle ststus to complete history store is failed, the data is: \n"
                        + "objectiveId: %s \ngroupId: %s \noldStatus: %s \nnewStatus: %s \nisObjDeleted: %s",
                    obj.getID(), (groupMapping != null) ? groupMapping.getID() : null, oldStatus, 3,
                    obj.getIsDeleted()));
                throw e;
              }
            }
            // Every objective that received a cycle is stamped as modified by "System" at the
            // run's timestamp before it is saved.
            obj.setModified(current);
            obj.setModifiedBy("System");
            obj.save();

            //add moved to existing cycle to obj history
            if (Boolean.FALSE.equals(obj.getIsDeleted())) {
              ObjectiveHistoryGroupMapping groupMapping = null;
              try {
                // TYPE 9 equals ES_HISTORY_TYPE_OBJECTIVE_MOVED. migrateOkrHistory turns a "Moved"
                // item of that type into a relation entry plus a cycle change, resolving the old
                // cycle id stored in NEW_STRING through code 21.
                groupMapping = ao.create(ObjectiveHistoryGroupMapping.class, new DBParam("OBJECTIVE_ID", obj.getID()),
                    new DBParam("CREATOR", "System"), new DBParam("CREATED", current),
                    new DBParam("TYPE", 9));
                if (groupMapping != null) {
                  ao.create(ObjectiveHistoryItemMapping.class, new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()),
                      new DBParam("FIELD", "Moved"), new DBParam("OLD_STRING", null),
                      new DBParam("NEW_STRING", Integer.toString(cycle.getID())));
                }
              } catch (Exception e) {
                migrationLogService.log(String.format("### Existing cycle assign to objective and store objective cycle move history is failed,"
                    + " the data is: \nobjectiveId: %s \ngroupId: %s \nnewValue: %s \nisObjDeleted: %s", obj.getID(),
                    (groupMapping != null) ? groupMapping.getID() : null, cycle.getID(), obj.getIsDeleted()));
                throw e;
              }
            }
          } else {
            // Objectives with no matching cycle widen a running span: the earliest start date is
            // kept here and the latest due date below.
            if (obj.getStartDate() != null && (start == null || (start.after(obj.getStartDate())))) {
              start = obj.getStartDate();
            }
            // A null due date never changes end. A later due date replaces it.
            if (obj.getDueDate() != null && (end == null || (end.before(obj.getDueDate())))) {
              end = obj.getDueDate();
            }
            // Collected for the cycle that is created after all pages have been read.
            list.add(obj);
          }
        }
        //next page: objectives below the last id still without a cycle
        q.where("ID < ? AND OBJECTIVE_CYCLE_ID IS NULL", lastId);
      }

      // When the leftover objectives have due dates but no start dates, the new cycle starts on
      // the latest due date, so its start and end are the same day.
      if (start == null && end != null) {
        start = end;
      }

      //Create new cycle for old ES with the title 'Migrated objective cycles'
      if (Boolean.FALSE.equals(list.isEmpty()) && start != null && end != null) {
        final String title = "Migrated objective cycles";
        final String desc = "This was created at the time of migrating company objectives to cycles. If required, you can move the corresponding objectives to other cycles & get rid of this one.";
        final String gradingSettings = "{\"start\":\"Not achieved\",\"end\":\"Achieved\",\"size\":10}";
        // Status against the current time: 2 when the span starts in the future, 0 when it has
        // already ended, and 1 otherwise. For example, a span that covers today gets 1.
        int status = 1;

        //set status based on start date and end date.
        if (start.after(cal.getTime())) {
          status = 2;
        } else if (end.before(cal.getTime())) {
          status = 0;
        }

        ObjectiveCycleMapping cycle = null;
        try {
          // Created in the old cycle table with grading type 2, the value of
          // ES_OBJECTIVE_GRADING_TYPE_SCALE, and matching scale settings.
          cycle = ao.create(ObjectiveCycleMapping.class, new DBParam("TITLE", title),
              new DBParam("MESSAGE", desc), new DBParam("START_DATE", start), new DBParam("END_DATE", end),
              new DBParam("OBJ_CAN_BE_ADDED_BY", 2),
              new DBParam("OBJ_CAN_BE_EDITED_BY", 6),
              new DBParam("CREATED_BY", "System"), new DBParam("MODIFIED_BY", "System"), new DBParam("CREATED", cal.getTime()),
              new DBParam("MODIFIED", cal.getTime()), new DBParam("STATUS", status),
              new DBParam("DURATION", "custom"), new DBParam("TEAM_OBJ_CAN_BE_ADDED_BY", 2),
              new DBParam("TEAM_OBJ_CAN_BE_EDITED_BY", 2),
              new DBParam("GRADING_TYPE", 2),
              new DBParam("GRADING_SETTINGS", gradingSettings));
          //create okr cycle when data migrated from old ES.
          this.createObjectiveCycle(cycle, ao);
        } catch (Exception e) {
          migrationLogService.log(String.format("### New objective cycle creation is failed for old ES version, the data is: \nname: %s \nstatus: %s \ngradingSetting: %s",
              title, status, gradingSettings));
          throw e;
        }

        // Every leftover objective is assigned the new cycle, saved, and, unless deleted, given a
        // move history group just like objectives matched to an existing cycle.
        for (final ObjectiveMapping obj : list) {
          obj.setObjectiveCycle(cycle);
          obj.setModified(current);
          obj.setModifiedBy("System");
          obj.save();
          if (Boolean.FALSE.equals(obj.getIsDeleted())) {
            //add moved to new cycle to obj history
            ObjectiveHistoryGroupMapping groupMapping = null;
            try {
              groupMapping = ao.create(ObjectiveHistoryGroupMapping.class, new DBParam("OBJECTIVE_ID", obj.getID()),
                  new DBParam("CREATOR", "System"), new DBParam("CREATED", current), new DBParam("TYPE", 9));
              if (groupMapping != null) {
                ao.create(ObjectiveHistoryItemMapping.class, new DBParam("OBJECTIVE_HISTORY_GROUP_ID", groupMapping.getID()),
                    new DBParam("FIELD", "Moved"), new DBParam("OLD_STRING", null),
                    new DBParam("NEW_STRING", Integer.toString(cycle.getID())));
              }
            } catch (Exception e) {
              migrationLogService.log(String.format("### New created cycle assign to objective and store objective cycle move history is failed,"
                  + " the data is: \nobjectiveId: %s \ngroupId: %s \nnewValue: %s \nisObjDeleted: %s", obj.getID(),
                  (groupMapping != null) ? groupMapping.getID() : null, cycle.getID(), obj.getIsDeleted()));
              throw e;
            }
          }
        }
      }
    }
  }

  /**
   * return confidence score based on conf_status type.
   *
   */
  private Double getConfidanceScore(final Double score, final int confStatusType) {
    // For example, a score of 0.7 with an on-track type stays 0.7, while any score with
    // NOT_AVAILABLE or NOT_APPLICABLE becomes null, so no score is stored for those types.
    Double finalScore = score;
    if (confStatusType == ConfidenceStatusEnum.NOT_AVAILABLE.getType() || confStatusType == ConfidenceStatusEnum.NOT_APPLICABLE.getType()) {
      finalScore = null;
    }
    return finalScore;
  }

  /**
   * return objective type based on old code.
   *
   */
  private static Long getObjectiveType(final int oldObjectiveType) {
    // Codes other than 1 to 3 are returned unchanged; for example an old type 9 stays 9.
    Long type = Long.valueOf(oldObjectiveType);
    if (oldObjectiveType == 1) {
      type = ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType();
    } else if (oldObjectiveType == 2) {
      type = ObjectiveTypeEnum.OBJECTIVE_TEAM.getType();
    } else if (oldObjectiveType == 3) {
      type = ObjectiveTypeEnum.OBJECTIVE_USER.getType();
    }
    return type;
  }

  /**
   * set objective new status based on old statuses.
   *
   */
  private static Long getObjectiveStatus(final int oldObjectiveStatus) {
    // Any code outside 0 to 7 leaves null. migrateObjectiveEntry skips objectives whose status is
    // null, history conversion writes "" for it, and filter conversion drops it.
    Long status = null;
    if (oldObjectiveStatus == 0) {
      status = ObjectiveStatusEnum.READY.getStatus();
    } else if (oldObjectiveStatus == 1) {
      status = ObjectiveStatusEnum.IN_PROGRESS.getStatus();
    } else if (oldObjectiveStatus == 2) {
      status = ObjectiveStatusEnum.SCHEDULED.getStatus();
    } else if (oldObjectiveStatus == 3) {
      status = ObjectiveStatusEnum.CLOSED.getStatus();
    } else if (oldObjectiveStatus == 4) {
      status = ObjectiveStatusEnum.ABANDONED.getStatus();
    } else if (oldObjectiveStatus == 5) {
      status = ObjectiveStatusEnum.READY_FOR_GRADING.getStatus();
    } else if (oldObjectiveStatus == 6) {
      status = ObjectiveStatusEnum.CARRIED_FORWARD.getStatus();
    } else if (oldObjectiveStatus == 7) {
      status = ObjectiveStatusEnum.READY_TO_CLOSE.getStatus();
    }
    return status;
  }

  /**
   * migrate objective user sharing from the old sharing mapping table
   *
   */
  public void migrateObjectiveUserSharing(final ActiveObjects ao) {
    // Needs the objective pairs under code 23, so it runs after migrateObjective; users are
    // resolved by username.
    migrationLogService.log("### Starting objective user sharing migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveSharingMappingColumns.class);
    ao.stream(ObjectiveSharingMapping.class, Query.select(querySelect),
        row -> handleObjectiveUserSharing(ao, row));
    migrationLogService.log("### Objective user sharing migration complete");
  }

  /**
   * migrate objective team sharing from the old team sharing mapping table
   *
   */
  public void migrateObjectiveTeamSharing(final ActiveObjects ao) {
    // Needs the objective pairs under code 23 and the team pairs under code 5.
    migrationLogService.log("### Starting objective team sharing migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveTeamSharingMappingColumns.class);
    ao.stream(ObjectiveTeamSharingMapping.class, Query.select(querySelect),
        row -> handleObjectiveTeamSharing(ao, row));
    migrationLogService.log("### Objective team sharing migration complete");
  }

  /**
   * migrate objective key results from the old key result mapping table
   *
   */
  public void migrateObjectiveKeyResult(final ActiveObjects ao, final Map<Long, ConfidenceStatus> confidenceStatusMap) {
    // Needs objective pairs (code 23) and confidence status pairs (code 22); it writes the key
    // result pairs under code 24 that comments, grades, watchers, attachments and history use.
    migrationLogService.log("### Starting objective key result migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveKeyResultMappingColumns.class);
    ao.stream(ObjectiveKeyResultMapping.class, Query.select(querySelect),
        row -> handleObjectiveKeyResult(ao, confidenceStatusMap, row));
    migrationLogService.log("### Objective key result migration complete");
  }

  /**
   * return new kr type based on old link type
   *
   */
  private static Long getKeyResultType(final int oldType) {
    // Translates the old codes 1 to 4 to the to-do, metric, Jira issue and JQL key result types;
    // other codes are returned unchanged. The grade, comment and history conversions use it too.
    Long type = Long.valueOf(oldType);
    if (oldType == 1) {
      type = KeyResultsEnum.TO_DO.getSelection();
    } else if (oldType == 2) {
      type = KeyResultsEnum.METRIC.getSelection();
    } else if (oldType == 3) {
      type = KeyResultsEnum.JIRA_ISSUES.getSelection();
    } else if (oldType == 4) {
      type = KeyResultsEnum.JQL.getSelection();
    }
    return type;
  }

  /**
   * migrate objective comments from the old comment mapping table
   *
   */
  public void migrateObjectiveComment(final ActiveObjects ao) {
    // Needs objective and key result pairs; it writes comment pairs under code 25, which
    // migrateObjectiveCommentSharing reads, so comments go first.
    migrationLogService.log("### Starting objective comment migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveCommentMappingColumns.class);
    ao.stream(ObjectiveCommentMapping.class, Query.select(querySelect),
        row -> handleObjectiveComment(ao, row));

    migrationLogService.log("### Objective comment migration complete");
  }

  /**
   * migrate objective comment sharing from the old comment sharing mapping table
   *
   */
  public void migrateObjectiveCommentSharing(final ActiveObjects ao) {
    // Resolves comments through the code 25 pairs written by migrateObjectiveComment, so it must
    // run after that step.
    migrationLogService.log("### Starting objective comment sharing migration");
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.CommentSharingMappingColumns.class);

    ao.stream(CommentSharingMapping.class, Query.select(querySelect),
        row -> handleObjectiveCommentSharing(ao, row));
    migrationLogService.log("### Objective comment sharing migration complete");
  }

  /**
   * migrate okr attachment from the old attachment mapping table
   *
   */
  public void migrateOkrAttachment(final ActiveObjects ao) {
    migrationLogService.log("### Starting okr attachment migration");
    // The folder of the old files lies under the Jira home data directory and is built once per
    // run. migrateOkrAttachment copies this builder for each row, so per-row appends do not
    // accumulate here.
    final StringBuilder filePathPrefix = new StringBuilder(
        ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath());
    filePathPrefix.append(java.io.File.separator).append("data").append(java.io.File.separator).append("upraise")
        .append(java.io.File.separator).append("attachments");

    final String querySelect = MigrationUtil.getColumns(MigrationUtil.AttachmentMappingColumns.class);
    ao.stream(AttachmentMapping.class, Query.select(querySelect),
        row -> handleOkrAttachment(ao, filePathPrefix, row));
    migrationLogService.log("### Okr attachment migration complete");
  }

  /**
   * copy file from old path to new path
   *
   */
  private void copyFile(final AttachmentVo vo, final String oldFilePath) {
    // The old file is opened and its stream handed to fileStoreService.create inside the
    // attachment value object. A missing file is only logged, so the new attachment row created
    // before this call stays without content; other exceptions reach the caller.
    try {
      final File oldFile = new File(oldFilePath);
      vo.setInputStream(new FileInputStream(oldFile));
      fileStoreService.create(vo);
    } catch (FileNotFoundException e) {
      migrationLogService.log(String.format("### Okr attachment migration file copy failed, from path: %s\nException: %s", oldFilePath, e.getMessage()));
    }
  }

  /**
   * Setter for okr concat searchable column
   *
   */
  private void setkeyResultConcatField(final KeyResultEntity entity) {
    // Builds the searchable text "KR-<new id> <title>", for example "KR-57 ABC-12". It needs the
    // new id, so it runs after the row has been created, and it saves the entity itself.
    final StringBuilder okrConcat = new StringBuilder();
    okrConcat.append("KR-").append(entity.getId()).append(" ").append(entity.getTitle());
    // Issue key results also get the issue summary appended, but only when their issue details are
    // valid JSON.
    if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(entity.getType()) && Common.isJSONValid(entity.getIssueDetails())) {
      okrConcat.append(" ").append(Common.getValueFromIssueDetails(entity.getIssueDetails(), "issueSummary"));
    }
    entity.setOkrConcat(okrConcat.toString());
    entity.save();
  }

  /**
   * migrate okr link data from the old objective link mapping table
   *
   */
  public void migrateOkrLink(final ActiveObjects ao, final Map<Long, ConfidenceStatus> confidenceStatusMap) {
    migrationLogService.log("### Starting okr link migration");
    // Builds a username-to-user-id map once from the distinct link owners, so the per-row handlers
    // look owners up in memory.
    final Set<String> distinctUsers = commonMigrationService.getDistinctLinkOwner(ao);
    final Map<String, Long> userMap = commonMigrationService.findByKeys(ao, distinctUsers);
    final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveLinkMappingColumns.class);
    ao.stream(ObjectiveLinkMapping.class, Query.select(querySelect),
        row -> handleOkrLink(ao, userMap, confidenceStatusMap, row));
    migrationLogService.log("### Okr link migration complete");
  }

  /**
   * migrate an issue or jql link of an objective as a key result
   *
   */
  private void migrateIssueJqlKeyResults(final ObjectiveLinkMapping oldLink, final ActiveObjects ao, final Map<String, Long> userMap,
      final Map<Long, ConfidenceStatus> confidenceStatusMap) {
    Long objectiveNewId = null;
    Long krType = null;
    Long issueId = null;
    // Stays NOT_AVAILABLE when the link has no confidence status or its status cannot be resolved.
    int confStatusType = ConfidenceStatusEnum.NOT_AVAILABLE.getType();
    Boolean isDeleted = Boolean.FALSE;
    try {
      final Long objectiveOldId = (oldLink.getSourceId() != null) ? oldLink.getSourceId() : null;
      // May be null when the objective was not migrated; createIssueJqlKeyResult then skips the
      // row with a log line.
      objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
      final Long ownerId = userMap.get(oldLink.getOwner());
      final Long confStatusOldId = (oldLink.getConfStatus() != null) ? Long.valueOf(oldLink.getConfStatus().getID()) : null;
      final Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);
      ConfidenceStatus confidenceStatus = null;

      // The map is keyed by new confidence status id, so the old id is translated under code 22
      // first.
      if (confStatusNewId != null) {
        confidenceStatus = confidenceStatusMap.get(confStatusNewId);
        confStatusType = (confidenceStatus != null) ? confidenceStatus.getConfStatusType() : confStatusType;
      }

      Date punchInDate = null;
      if (oldLink.getPunchedIn() != null) {
        punchInDate = new Date(oldLink.getPunchedIn().getTime());
      }
      // JQL links keep the stored JQL as issue details and the link title as title; issue links
      // replace both below when the issue is found.
      String issuedetails = oldLink.getJql();
      krType = KeyResultsEnum.JQL.getSelection();
      Date startDate = null;
      String title = oldLink.getTitle();
      isDeleted = oldLink.getIsDeleted();
      // 1 equals ES_OKR_LINK_TYPE_OBJ_ISSUE; every other link routed here keeps the JQL type set
      // above.
      if (oldLink.getLinkType() == 1) {
        krType = KeyResultsEnum.JIRA_ISSUES.getSelection();
        final ObjectiveEntity obj = CommonMigrationService.getObjective(objectiveNewId, ao);
        // Issue key results take the objective's start date; JQL key results get no start date.
        startDate = obj.getStartDate();
        issueId = oldLink.getLinkedId();
        // Only live links are looked up in Jira; a deleted link keeps its stored JQL text and
        // title.
        if (!oldLink.getIsDeleted()) {
          final Issue issue = jiraService.getIssueById(null, oldLink.getLinkedId());
          if (issue != null) {
            issuedetails = issue.getIssueDetails();
            title = issue.getKey();
          } else {
            // The issue no longer exists, so the key result is still created but marked deleted.
            isDeleted = Boolean.TRUE;
          }
        }
      }
      createIssueJqlKeyResult(oldLink, ao, objectiveNewId, title, krType, startDate, ownerId, isDeleted, issueId,
          issuedetails, punchInDate, confStatusType, objectiveOldId);
    } catch (final Exception e) {
      migrationLogService.log(String.format("### Objective key result migration failed from link table, the data is: \noldId: %s \nobjectiveId: %s \nindexNo: %s \n"
          + "type: %s \nconfidanceStatus: %s \nissueId: %s \nisDeleted: %s", oldLink.getID(), objectiveNewId, oldLink.getIndexNo(), krType,
          confStatusType, issueId, isDeleted));
      throw e;
    }
  }

    private void createIssueJqlKeyResult(ObjectiveLinkMapping oldLink, final ActiveObjects ao, Long objectiveNewId, String title, Long krType,
            Date startDate, Long ownerId, Boolean isDeleted, Long issueId, String issuedetails, Date punchInDate, int confStatusType, Long objectiveOldId) {
        // An old link without an index takes the next index from krService. This runs before the
        // null check below, so krService is called even when the objective was not migrated.
        Integer indexNumber = oldLink.getIndexNo() != null ? oldLink.getIndexNo()
            : krService.getKrMaxIndexNumber(null, objectiveNewId);
        if (objectiveNewId == null || indexNumber == null || krType == null) {
            migrationLogService.log(String.format("### We are skipping objective key result migration for the old id: %s due to the data is: \nold_objective_id: %s "
                            + "\nold_index_no: %s \nold_type: %s \nold_title: %s\nnew_objective_id: %s \nnew_index_no: %s \nnew_type: %s",
                    oldLink.getID(), objectiveOldId, oldLink.getIndexNo(), oldLink.getLinkType(), oldLink.getTitle(), objectiveNewId, indexNumber, krType));
            return;
        }

        // The link's progress becomes the target value, while current and original values start at
        // 0.0.
        KeyResultEntity keyResultEntity = ao.create(KeyResultEntity.class,
            new DBParam("title".toUpperCase(), title),
            new DBParam("okr_type".toUpperCase(), krType),
            new DBParam("start_date".toUpperCase(), startDate),
            new DBParam("objective_id".toUpperCase(), objectiveNewId),
            new DBParam("owner_id".toUpperCase(), ownerId != null ? ownerId : null),
            new DBParam("current_value".toUpperCase(), 0.0D),
            new DBParam("target_value".toUpperCase(), oldLink.getProgress()),
            new DBParam("original_value".toUpperCase(), 0.0D),
            new DBParam("is_deleted".toUpperCase(), isDeleted),
            new DBParam("index_number".toUpperCase(), indexNumber),
            new DBParam("issue_id".toUpperCase(), issueId),
            new DBParam("issue_details".toUpperCase(), issuedetails),
            new DBParam("reminder_frequency".toUpperCase(), OkrReminderFrequencyEnum.NONE.getId()),
            new DBParam("weightage".toUpperCase(), oldLink.getWeightage() != null ? oldLink.getWeightage().longValue() : null),
            new DBParam("punched_in_time".toUpperCase(), punchInDate),
            new DBParam("conf_status".toUpperCase(), confStatusType),
            new DBParam("conf_score".toUpperCase(), getConfidanceScore(oldLink.getConfidenceScore(), confStatusType)),
            new DBParam("created".toUpperCase(), oldLink.getCreated()),
            new DBParam("created_by".toUpperCase(), oldLink.getCreator()),
            new DBParam("modified".toUpperCase(), oldLink.getModified()),
            new DBParam("modified_by".toUpperCase(), oldLink.getModifiedBy()));

        setkeyResultConcatField(keyResultEntity);
        // Issue and JQL key results are paired under code 27, separate from code 24; grades and
        // history resolve link-based key results through this code.
        pKMappingService.create(27, oldLink.getID(), keyResultEntity.getId(), ao);
    }

    /**
     * Turns an old key result link (type 7 or 8) into a key result action under the key result
     * resolved from the link's source id through code 24. Rows whose key result was not migrated
     * are skipped with a log line.
     */
    private void migrateKRActions(ObjectiveLinkMapping oldLink, final ActiveObjects ao, Map<String, Long> userMap) {
        Long krNewId = null;
        Boolean isDeleted = Boolean.FALSE;
        try {
            Long ownerId = userMap.get(oldLink.getOwner());
            String issuedetails = oldLink.getJql();
            Date dueDate = null;
            Long issueId = null;
            String title = oldLink.getTitle();
            Long krOldId = oldLink.getSourceId() != null ? oldLink.getSourceId() : null;
            krNewId = pKMappingService.getNewId(24, krOldId, ao);
            isDeleted = oldLink.getIsDeleted();
            // link type 7: linked Jira issue
            if (oldLink.getLinkType().intValue() == 7) {
                issueId = oldLink.getLinkedId();
                if (!oldLink.getIsDeleted()) {
                    Issue issue = jiraService.getIssueById(null, oldLink.getLinkedId());
                    if (issue != null) {
                        issuedetails = issue.getIssueDetails();
                        // Only issue actions get a due date, taken from the Jira issue; JQL
                        // actions keep none.
                        dueDate = issue.getDueDate();
                        title = issue.getKey();
                    } else {
                        isDeleted = Boolean.TRUE;
                    }

                }
            }
            if (krNewId != null) {
                createKRActions(oldLink, ao, title, dueDate, krNewId, isDeleted, issueId, issuedetails, ownerId);
            } else {
                migrationLogService.log(String.format("### We are skipping key result action migration for the old id: %s due to the data is: \nold_key_result_id: %s\n"
                                + "old_title: %s\nnew_key_result_id: %s", oldLink.getID(), oldLink.getSourceId(), oldLink.getTitle(), krNewId));
            }

        } catch (Exception e) {
            migrationLogService.log(String.format("### Key result action migration failed, the data is: \noldId: %s \nkeyResultId: %s "
                        + "\ntype: %s \nisDeleted: %s",
                    oldLink.getID(), krNewId, oldLink.getLinkType().intValue() == 8 ? KeyResultActionTypeEnum.JQL.getType()
                        : KeyResultActionTypeEnum.JIRA_ISSUES.getType(), isDeleted));
            throw e;
        }
    }

    /**
     * Link type 8 (ES_OKR_LINK_TYPE_KR_JQL) becomes a JQL action and every other type a Jira issue
     * action. The action is paired under code 28, which history uses for the krIssueLink and
     * krJqlLink items.
     */
    private void createKRActions(ObjectiveLinkMapping oldLink, final ActiveObjects ao, String title, Date dueDate, Long krNewId,
            Boolean isDeleted, Long issueId, String issuedetails, Long ownerId) {
        KeyResultActionEntity keyResultActionEntity = ao.create(KeyResultActionEntity.class,
            new DBParam("title".toUpperCase(), title),
            new DBParam("due_date".toUpperCase(), dueDate),
            new DBParam("key_result_id".toUpperCase(), krNewId),
            new DBParam("is_deleted".toUpperCase(), isDeleted),
            new DBParam("issue_id".toUpperCase(), issueId),
            new DBParam("issue_details".toUpperCase(), issuedetails),
            new DBParam("progress_percentage".toUpperCase(), oldLink.getProgress()),
            new DBParam("owner_id".toUpperCase(), ownerId != null ? ownerId : null),
            new DBParam("action_type".toUpperCase(), oldLink.getLinkType().intValue() == 8 ? KeyResultActionTypeEnum.JQL.getType()
                : KeyResultActionTypeEnum.JIRA_ISSUES.getType()),
            new DBParam("created".toUpperCase(), oldLink.getCreated()),
            new DBParam("created_by".toUpperCase(), oldLink.getCreator()),
            new DBParam("modified".toUpperCase(), oldLink.getModified()),
            new DBParam("modified_by".toUpperCase(), oldLink.getModifiedBy()));

        pKMappingService.create(28, oldLink.getID(), keyResultActionEntity.getId(), ao);
    }

    /**
     * Turns a cloned (3), moved (4) or carried forward (5) link into an objective relation, with
     * both ends resolved through code 23. Any other type leaves the type null and the row is
     * skipped.
     */
    private void migrateObjectiveRelation(ObjectiveLinkMapping oldLink, final ActiveObjects ao) {
        Long linkId = null;
        Long sourceId = null;
        Long type = null;

        if (oldLink.getLinkType().intValue() == 3) {
            linkId = oldLink.getLinkedId();
            sourceId = oldLink.getSourceId();
            type = ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType();

        } else if (oldLink.getLinkType().intValue() == 4) {
            // For moved links both ends are taken from the source OKR id, not from the linked id.
            linkId = oldLink.getSourceOkrId();
            sourceId = oldLink.getSourceOkrId();
            type = ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_MOVED.getType();

        } else if (oldLink.getLinkType().intValue() == 5) {
            linkId =  oldLink.getLinkedId();
            sourceId = oldLink.getSourceId();
            type = ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType();
        }

        Long objectiveLinkId = pKMappingService.getNewId(23, linkId, ao);
        Long objectiveSourceId = pKMappingService.getNewId(23, sourceId, ao);

        if (objectiveLinkId == null || objectiveSourceId == null || type == null) {
            migrationLogService.log(String.format("### We are skipping objective relation migration for the old id: %s due to the data is: \nold_source_id: %s "
                            + "\nold_link_id: %s \nold_link_type: %s\nnew_source_id: %s \nnew_link_id: %s \nnew_relation_type: %s",
                    oldLink.getID(), sourceId, linkId, oldLink.getLinkType(), objectiveSourceId, objectiveLinkId, type));
            return;
        }

        try {
            ObjectiveRelationEntity objectiveRelationEntity = ao.create(ObjectiveRelationEntity.class,
                new DBParam("LINK_ID", objectiveLinkId),
                new DBParam("SOURCE_ID", objectiveSourceId),
                new DBParam("RELATION_TYPE", type),
                new DBParam("created_by".toUpperCase(), oldLink.getCreator()),
                new DBParam("modified_by".toUpperCase(), oldLink.getModifiedBy()),
                new DBParam("created".toUpperCase(), oldLink.getCreated()),
                new DBParam("modified".toUpperCase(), oldLink.getModified()));

            // Relation pairs are kept under code 29.
            pKMappingService.create(29, oldLink.getID(), objectiveRelationEntity.getId(), ao);
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective relation migration failed, the data is: \noldId: %s \nsourceId: %s \nlinkId: %s \nrelationType: %s",
                    oldLink.getID(), objectiveSourceId, objectiveLinkId, type));
            throw e;
        }
    }

    /**
     * Turns an old objective-to-objective link (type 2) with a weightage into an ObjectiveLink; it
     * is skipped when either end was not migrated or the weightage is missing.
     */
    private void migrateObjectiveLinks(ObjectiveLinkMapping oldLink, final ActiveObjects ao) {

        Long objectiveOldLinkId = oldLink.getLinkedId() != null ? oldLink.getLinkedId() : null;
        Long objectiveNewLinkId = pKMappingService.getNewId(23, objectiveOldLinkId, ao);

        Long objectiveOldSourceId = oldLink.getSourceId() != null ? oldLink.getSourceId() : null;
        Long objectiveNewSourceId = pKMappingService.getNewId(23, objectiveOldSourceId, ao);

        try {
            if (objectiveNewSourceId == null || objectiveNewLinkId == null || oldLink.getWeightage() == null) {
                migrationLogService.log(String.format("### We are skipping objective link migration for the old id: %s due to the data is: "
                            + "\nold_source_id: %s \nold_link_id: %s \nold_weightage: %s\nnew_source_id: %s \nnew_link_id: %s",
                        oldLink.getID(), objectiveOldSourceId, objectiveOldLinkId, oldLink.getWeightage(), objectiveNewSourceId, objectiveNewLinkId));
                return;
            }

            ObjectiveLinkEntity entity = ao.create(ObjectiveLinkEntity.class,
                new DBParam("weightage".toUpperCase(), oldLink.getWeightage().longValue()),
                new DBParam("source_id".toUpperCase(), objectiveNewSourceId),
                new DBParam("link_id".toUpperCase(), objectiveNewLinkId),
                new DBParam("created_by".toUpperCase(), oldLink.getCreator()),
                new DBParam("modified_by".toUpperCase(), oldLink.getModifiedBy()),
                new DBParam("created".toUpperCase(), oldLink.getCreated()),
                new DBParam("modified".toUpperCase(), oldLink.getModified()));
            // Objective link pairs are kept under code 30.
            pKMappingService.create(30, oldLink.getID(), entity.getId(), ao);
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective link migration failed, the data is: \noldId: %s \nsourceId: %s \nlinkId: %s \nweightage: %s",
                        oldLink.getID(), objectiveNewSourceId, objectiveNewLinkId, oldLink.getWeightage().longValue()));
            throw e;
        }
    }

    public void migrateOkrGrade(ActiveObjects ao) {
        migrationLogService.log("### Starting okr grade migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.GradeMappingColumns.class);
        // The grades are migrated first because setGradeMessage finds the new grades through the
        // code 26 pairs written here; the comment text is then copied for objective grades (false)
        // and key result grades (true).
        ao.stream(ObjectiveGradeMapping.class, Query.select(querySelect),
            (row) -> handleOkrGrade(ao, row));
        upgradeGradeComment(false, ao);
        upgradeGradeComment(true, ao);
        migrationLogService.log("### Okr grade migration complete");
    }

    /**
     * Copies the grade comment message of each old grade onto the migrated grade,
     * either for key result grades or for objective grades.
     */
    private void upgradeGradeComment(boolean isKrComment, final ActiveObjects ao) {
        migrationLogService.log("### Okr attachment migration complete");
        final Map<Integer, String> gradeCommentMap = new HashMap<>();

        // Runs raw JDBC on a read-only executor to join the old grade and comment tables, which
        // the streamed entities cannot join.
        final TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
        executor.execute((Connection connection) -> {
            try {
                // Reads the old grade id and the text of a matching comment.
                final JdbcQuery query = new JdbcQuery(connection, ao, "g.ID, c.MESSAGE", false);
                query.from(ObjectiveGradeMapping.class);
                query.alias(ObjectiveGradeMapping.class, "g").alias(ObjectiveCommentMapping.class, "c");
                // Comments are matched by objective; with the event and deletion conditions in the
                // where clause only grades that have a matching comment come back.
                query.join(ObjectiveCommentMapping.class, "c.OBJECTIVE_ID = g.OBJECTIVE_ID", "LEFT");
                StringBuilder whereClause = new StringBuilder("c.EVENT = ? AND c.IS_DELETED = ? ");
                // A comment only counts when its creator is the grade's creator.
                whereClause.append(" AND g.CREATOR = c").append(".").append(query.processId("CREATOR"));
                // Key result grades must match the comment on OKR_ID; objective grades require
                // both OKR_ID values to be null, so comments on key results are not copied onto
                // objective grades.
                if (isKrComment) {
                    whereClause.append(" AND g.OKR_ID IS NOT NULL AND c.OKR_ID IS NOT NULL AND ");
                    whereClause.append(" g.OKR_ID = c").append(".").append(query.processId("OKR_ID"));
                } else {
                    whereClause.append(" AND g.OKR_ID IS NULL AND c.OKR_ID IS NULL");
                }
                // Bound values: event 3 (ES_OBJ_COMMENT_EVENT_GRADE) and comments that are not
                // deleted.
                query.where(whereClause.toString(), new Object[]{3, Boolean.FALSE});
                final String sql = query.getSql(ObjectiveGradeMapping.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            Integer gradeId = rs.getInt(1);
                            String message = rs.getString(2);
                            // When several comments match the same grade, the map keeps the one
                            // read last, because put replaces earlier entries.
                            gradeCommentMap.put(gradeId, message);
                        }
                    }

                    if (gradeCommentMap != null) {
                        // The messages are written after the whole result set has been read.
                        setGradeMessage(gradeCommentMap, ao);
                    }
                }
            } catch (SQLException e) {
                migrationLogService.log("Exception in upgrade objective grade comment", e);
            }
            return null;
        });

    }

    /**
     * Resolves each old grade id to the new grade through code 26 and sets its message; a grade
     * that cannot be loaded is left alone.
     */
    private void setGradeMessage(Map<Integer, String> gradeCommentMap, final ActiveObjects ao) {
        for (Map.Entry<Integer, String> set : gradeCommentMap.entrySet()) {
            final Long oldGradeId = (long) set.getKey();
            final Long newGradeId = pKMappingService.getNewId(26, oldGradeId, ao);
            final ObjectiveGradeEntity mapping = ao.get(ObjectiveGradeEntity.class, newGradeId);
            if (mapping != null) {
                mapping.setMessage(set.getValue());
                mapping.save();
            }
        }
    }

    public void migrateOkrWatcher(ActiveObjects ao) {
        migrationLogService.log("### Starting okr watcher migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.WatcherMappingColumns.class);
        // Needs objective (code 23), key result (code 24) and user (code 2) pairs.
        ao.stream(WatcherMapping.class, Query.select(querySelect),
            (row) -> handleOkrWatcher(ao, row));
        migrationLogService.log("### Okr watcher migration complete");
    }

    public void migrateObjectiveLabels(ActiveObjects ao) {
        migrationLogService.log("### Starting objective labels migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveLabelMappingColumns.class);
        // Needs objective pairs (code 23) and label pairs (code 4).
        ao.stream(ObjectiveLabelMapping.class, Query.select(querySelect),
            (row) -> handleObjectiveLabel(ao, row));
        migrationLogService.log("### Objective labels migration complete");
    }

    public void migrateKrProgresConfig(ActiveObjects ao) {
        migrationLogService.log("### Starting KR progress config migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.KRProgressConfigMappingColumns.class);
        // Needs the key result pairs under code 24.
        ao.stream(ObjectiveKRProgressConfigMapping.class, Query.select(querySelect),
            (row) -> handleKrProgressConfig(ao, row));
        migrationLogService.log("### KR progress config migration complete");
    }

    public void migrateStoreFilter(ActiveObjects ao) {
        migrationLogService.log("### Starting store filter migration");
        // One UTC timestamp is used as created and modified time of every view created in this
        // run. The code 31 pairs written here are read by the two filter sharing steps, so this
        // step runs first.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final Timestamp current = new Timestamp(cal.getTimeInMillis());
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.StoreFilterMappingColumns.class);
        ao.stream(StoredFilterMapping.class, Query.select(querySelect),
            (row) -> handleStoreFilter(ao, current, row));
        migrationLogService.log("### Store filter migration complete");
    }

    // Maps the old sharing option code to the new SharedWithOptsEnum id; unknown codes are kept.
    private static int getStoreFilterSharedWith(final int oldValue) {
        int sharedWith = oldValue;
        if (oldValue == 1) {
            sharedWith = SharedWithOptsEnum.OWNER.getId().intValue();
        } else if (oldValue == 2) {
            sharedWith = SharedWithOptsEnum.SELECT_USERS.getId().intValue();
        } else if (oldValue == 3) {
            sharedWith = SharedWithOptsEnum.ALL_USERS.getId().intValue();
        }
        return sharedWith;
    }

    // Maps the old filter type name to the new numeric filter type; unknown names give 0.
    private static int getStoreFilterType(final String oldType) {
        int type = 0;
        if ("OBJECTIVE".equals(oldType)) {
            type = 1;
        } else if ("OBJ_HIERARCHY".equals(oldType)) {
            type = 3;
        } else if ("OBJ_VIEW".equals(oldType)) {
            type = 2;
        }
        return type;
    }

    public void migrateFilterUserSharing(ActiveObjects ao) {
        migrationLogService.log("### Starting objective user sharing migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FilterUserSharingMappingColumns.class);
        // Resolves views through the code 31 pairs written by migrateStoreFilter and users through
        // code 2.
        ao.stream(SFSharingMapping.class, Query.select(querySelect),
            (row) -> handleFilterUserSharing(ao, row));
        migrationLogService.log("### Filter user sharing migration complete");
    }

    public void migrateFilterTeamSharing(ActiveObjects ao) {
        migrationLogService.log("### Starting filter team sharing migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FilterTeamSharingMappingColumns.class);
        // Resolves views through code 31 and teams through code 5.
        ao.stream(SFTeamSharingMapping.class, Query.select(querySelect),
            (row) -> handleFilterTeamSharing(ao, row));
        migrationLogService.log("### Filter team sharing migration complete");
    }

    /**
     * Converts the stored OKR history groups and their items, a page at a time, into
     * history revisions and objective history entries.
     */
    public void migrateOkrHistory(ActiveObjects ao,
                                  Map<Long, ConfidenceStatus> confidenceStatusMap) {
        migrationLogService.log("### Starting okr history migration");
        // Team names keyed by old team id; the sharedTeams entries take their names from here.
        Map<Long, String> teamMap = commonMigrationService.getTeamMap(ao);
        // Cycle names keyed by old cycle id; the objectiveCycle entries take their names from
        // here.
        Map<Long, String> cycleMap = commonMigrationService.getObjectiveCycleMap(ao);
        int total = ao.count(ObjectiveHistoryGroupMapping.class, Query.select());
        int startAt = 0;
        // Offset paging by 100 rows in ID DESC order; the offset grows by the number of rows read.
        // For example, 250 groups give 3 pages read at offsets 0, 100 and 200.
        int pageSize = 100;
        if (total > 0) {
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                ObjectiveHistoryGroupMapping[] objectiveHistoryGroupMappings = ao.find(ObjectiveHistoryGroupMapping.class, Query.select().order("ID DESC").offset(startAt).limit(pageSize));
                startAt += objectiveHistoryGroupMappings.length;
                for (ObjectiveHistoryGroupMapping historyGroup : objectiveHistoryGroupMappings) {
                    KeyResult objectiveKeyResult = null;
                    if (historyGroup.getObjectiveKeyResult() != null) {
                        // Keeps the old key result id; branches map it to the new id through code
                        // 24 when they set krId.
                        objectiveKeyResult = new KeyResultVo();
                        objectiveKeyResult.setId(Long.valueOf(historyGroup.getObjectiveKeyResult().getID()));
                        objectiveKeyResult.setTitle(historyGroup.getObjectiveKeyResult().getName());
                        // Converted to the new key result type so that "type" entries written into
                        // history values use the new codes.
                        objectiveKeyResult.setType(getKeyResultType(historyGroup.getObjectiveKeyResult().getType()));
                    }
                    Objective objective = null;
                    if (historyGroup.getObjective() != null) {
                        // Keeps the old objective id; the group-level write maps objId through
                        // code 23.
                        objective = new ObjectiveVo();
                        objective.setId(Long.valueOf(historyGroup.getObjective().getID()));
                    }

                    // Groups without items produce no history.
                    if (historyGroup.getObjectiveHistoryItems() != null && historyGroup.getObjectiveHistoryItems().length > 0) {
                        // This state belongs to the whole group: ja collects the entries of all
                        // its items, and type, action, objId and krId keep whatever the last
                        // branch assigned. The group-level write after the item loop uses them.
                        String value = "";
                        JsonObject mainObj = new JsonObject();
                        JsonArray ja = new JsonArray();
                        Long objId = null, krId = null, type = null;
                        String action = "";
                        // Created on first need and then reused, so the entries that some branches
                        // write themselves and the group-level entry share one revision.
                        HistoryRevisionEntity historyRevision = null;
                        for (ObjectiveHistoryItemMapping groupHistoryItem : historyGroup.getObjectiveHistoryItems()) {
                            // A fresh entry per item. Branches that add entries to ja themselves
                            // replace jsonField with an empty object afterwards, so the check at
                            // the end of the item does not add the same entry twice.
                            JsonObject jsonField = new JsonObject();
                            // Only items with a field name and at least one non-blank old or new
                            // string reach the branches below. An item with both sides blank adds
                            // nothing to the group's value.
                            if (!StringUtils.isBlank(groupHistoryItem.getField()) && (StringUtils.isNotBlank(groupHistoryItem.getOldString()) || StringUtils.isNotBlank(groupHistoryItem.getNewString()))) {
                                // The attachment name goes into "new": the old string if present,
                                // otherwise the new string. An item with old "" and new "plan.pdf"
                                // becomes INSERTED; an item with an old name becomes DELETED with
                                // that name.
                                if ("attachment".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    jsonField.add("field", new JsonPrimitive("name"));
                                    String newValue = "";
                                    if (StringUtils.isBlank(groupHistoryItem.getOldString())) {
                                        if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                            newValue = String.valueOf(groupHistoryItem.getNewString());
                                        }
                                    } else
                                        newValue = String.valueOf(groupHistoryItem.getOldString());
                                    jsonField.add("new", new JsonPrimitive(newValue));
                                    type = HistoryTypeEnum.ATTACHMENT.getType();

                                    // 1 and 2 equal ES_HISTORY_TYPE_OBJECTIVE and
                                    // ES_HISTORY_TYPE_OBJECTIVE_KEY_RESULT; other group types
                                    // leave objId and krId as they are.
                                    if (historyGroup.getType() == 1 && objective != null) {
                                        objId = objective.getId();
                                    } else if (historyGroup.getType() == 2 && objectiveKeyResult != null) {
                                        krId = objectiveKeyResult.getId();
                                        krId = pKMappingService.getNewId(24, krId, ao);
                                    }
                                    action = StringUtils.isBlank(groupHistoryItem.getOldString()) && StringUtils.isNotBlank(groupHistoryItem.getNewString()) ?
                                            HistoryAction.INSERTED.toString() : HistoryAction.DELETED.toString();

                                } else if ("status".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    jsonField.add("field", new JsonPrimitive("status"));

                                    // Numeric codes are translated, for example "3" becomes the
                                    // CLOSED status as text. An unknown number gives "", and
                                    // non-numeric text is copied unchanged.
                                    if (StringUtils.isNumeric(groupHistoryItem.getOldString())) {
                                        Long status = getObjectiveStatus(Integer.valueOf(groupHistoryItem.getOldString()));
                                        jsonField.add("old", new JsonPrimitive(status != null ? String.valueOf(status) : ""));
                                    } else if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString()));
                                    }

                                    if (StringUtils.isNumeric(groupHistoryItem.getNewString())) {
                                        Long status = getObjectiveStatus(Integer.valueOf(groupHistoryItem.getNewString()));
                                        jsonField.add("new", new JsonPrimitive(status != null ? String.valueOf(status) : ""));
                                    } else if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString()));
                                    }
                                    type = HistoryTypeEnum.OBJECTIVE.getType();
                                    if (historyGroup.getType() == 1 && objective != null) {
                                        objId = objective.getId();
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                } else if (("confidenceStatus".equalsIgnoreCase(groupHistoryItem.getField().trim())
                                        || "confidenceScore".equalsIgnoreCase(groupHistoryItem.getField().trim()))
                                        && StringUtils.isNotBlank(groupHistoryItem.getOldString()) && StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                    // Reached only when both sides are non-blank, so a confidence
                                    // change from or to an empty value produces no entry. Status
                                    // ids are translated through code 22 and recorded as the
                                    // status type, with "" for a side that cannot be resolved.
                                    if (groupHistoryItem.getField().trim().equalsIgnoreCase("confidenceStatus")) {
                                        jsonField.add("field", new JsonPrimitive("confStatus"));

                                        ConfidenceStatus confidenceStatus = null;
                                        if (StringUtils.isNumeric(groupHistoryItem.getOldString())) {
                                            Long confStatusOldId = Long.valueOf(groupHistoryItem.getOldString());
                                            Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);

                                            if (confStatusNewId != null) {
                                                confidenceStatus = confidenceStatusMap.get(confStatusNewId);
                                            }
                                        }
                                        jsonField.add("old", new JsonPrimitive(confidenceStatus != null ? confidenceStatus.getConfStatusType().toString() : ""));

                                        ConfidenceStatus confidenceStatusNew = null;
                                        if (StringUtils.isNumeric(groupHistoryItem.getNewString())) {
                                            Long confStatusOldId = Long.valueOf(groupHistoryItem.getNewString());
                                            Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);

                                            if (confStatusNewId != null) {
                                                confidenceStatusNew = confidenceStatusMap.get(confStatusNewId);
                                            }
                                        }
                                        jsonField.add("new", new JsonPrimitive(confidenceStatusNew != null ? confidenceStatusNew.getConfStatusType().toString() : ""));
                                    } else {
                                        // Scores are copied as text on both sides.
                                        jsonField.add("field", new JsonPrimitive("confScore"));
                                        // The null checks here never fire, because the branch
                                        // condition has already required both strings to be non-blank.
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString() != null ? String.valueOf(groupHistoryItem.getOldString()) : ""));
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString() != null ? String.valueOf(groupHistoryItem.getNewString()) : ""));
                                    }
                                    // Group type 1 attaches the entry to the objective and type 2
                                    // to the key result; other group types leave type unset from
                                    // this item.
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    } else if (historyGroup.getType() == 2) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                } else if ("Created".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // A creation is recorded as an "id" entry holding the new id
                                    // of the created record.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    // 6 equals ES_HISTORY_TYPE_OBJECTIVE_CREATED; its old string
                                    // holds the old objective id, which is translated through code
                                    // 23 and written as "" when it has no pair.
                                    if (historyGroup.getType() == 6) {

                                        if (StringUtils.isNumeric(groupHistoryItem.getOldString())) {
                                            Long newObjId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                            jsonField.add("new", new JsonPrimitive(newObjId != null ? String.valueOf(newObjId) : ""));
                                        } else jsonField.add("new", new JsonPrimitive(StringUtils.isNotBlank(groupHistoryItem.getOldString()) ? String.valueOf(groupHistoryItem.getOldString()) : ""));

                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    } else if (historyGroup.getType() == 2) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                        if (objectiveKeyResult != null) {
                                            Long newKrId = pKMappingService.getNewId(24, objectiveKeyResult.getId(), ao);
                                            jsonField.add("new", new JsonPrimitive(newKrId != null ? String.valueOf(newKrId) : ""));

                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                        }
                                    }
                                    action = HistoryAction.INSERTED.toString();
                                    // The id entry is added only once it has a field; the entry
                                    // object is then replaced so the end-of-item check does not
                                    // add it again.
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField=new JsonObject();
                                    }
                                    // Created key results also get title and type entries, but
                                    // only when their new id was found.
                                    if (krId != null && objectiveKeyResult != null) {
                                        //kr title
                                        jsonField.add("field", new JsonPrimitive("title"));
                                        jsonField.add("new", new JsonPrimitive(objectiveKeyResult.getTitle()));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type
                                        jsonField.add("field", new JsonPrimitive("type"));
                                        jsonField.add("new", new JsonPrimitive(objectiveKeyResult.getType()));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                } else if ("message".equalsIgnoreCase(groupHistoryItem.getField().trim()) || groupHistoryItem.getField().trim().equalsIgnoreCase("title")) {
                                    // "message" is recorded as "description" and "title" as
                                    // "title"; both sides go through getComment, with null
                                    // becoming "".
                                    jsonField.add("field", new JsonPrimitive("message".equalsIgnoreCase(groupHistoryItem.getField().trim()) ? "description" : "title"));
                                    String oldMessage = commonMigrationService.getComment(groupHistoryItem.getOldString(), ao);
                                    String newMessage = commonMigrationService.getComment(groupHistoryItem.getNewString(), ao);
                                    jsonField.add("old", new JsonPrimitive(oldMessage != null ? oldMessage : ""));
                                    jsonField.add("new", new JsonPrimitive(newMessage != null ? newMessage : ""));

                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    } else if (historyGroup.getType() == 2) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();
                                } else if (groupHistoryItem.getField().trim().equalsIgnoreCase("owner")) {
                                    // Old and new owners are usernames, written as objects with
                                    // the user id and display name. A side whose user cannot be
                                    // found is left out.
                                    jsonField.add("field", new JsonPrimitive("owner"));
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        User oldUser = commonMigrationService.getUserFromDB(groupHistoryItem.getOldString(), ao);
                                        if (oldUser != null) {
                                            JsonObject oldJsonField = new JsonObject();
                                            oldJsonField.add("id", new JsonPrimitive(oldUser.getId()));
                                            oldJsonField.add("name", new JsonPrimitive(oldUser.getDisplayName()));
                                            jsonField.add("old", oldJsonField);
                                        }
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        User newUser = commonMigrationService.getUserFromDB(groupHistoryItem.getNewString(), ao);
                                        if (newUser != null) {
                                            JsonObject newJsonField = new JsonObject();
                                            newJsonField.add("id", new JsonPrimitive(newUser.getId()));
                                            newJsonField.add("name", new JsonPrimitive(newUser.getDisplayName()));
                                            jsonField.add("new", newJsonField);
                                        }
                                    }
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    } else if (historyGroup.getType() == 2) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();
                                } else if ("objectiveSharings".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Both sides are comma-separated usernames. For example "a,b"
                                    // becomes two user objects; blank pieces and unknown users are
                                    // dropped, and both sides are written as arrays, possibly
                                    // empty.
                                    jsonField.add("field", new JsonPrimitive("sharedUsers"));
                                    JsonArray sharedUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        String[] arr = groupHistoryItem.getOldString().split(",");
                                        for (String str : arr) {
                                            if (StringUtils.isNotBlank(str)) {
                                                User oldUser = commonMigrationService.getUserFromDB(str, ao);
                                                if (oldUser != null) {
                                                    JsonObject oldJsonField = new JsonObject();
                                                    oldJsonField.add("id", new JsonPrimitive(oldUser.getId()));
                                                    oldJsonField.add("name", new JsonPrimitive(oldUser.getDisplayName()));
                                                    sharedUserArray.add(oldJsonField);
                                                }
                                            }
                                        }
                                    }
                                    jsonField.add("old", sharedUserArray);
                                    JsonArray sharedNewUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        String[] arr = groupHistoryItem.getNewString().split(",");
                                        for (String str : arr) {
                                            if (StringUtils.isNotBlank(str)) {
                                                User oldUser = commonMigrationService.getUserFromDB(str, ao);
                                                if (oldUser != null) {
                                                    JsonObject oldJsonField = new JsonObject();
                                                    oldJsonField.add("id", new JsonPrimitive(oldUser.getId()));
                                                    oldJsonField.add("name", new JsonPrimitive(oldUser.getDisplayName()));
                                                    sharedNewUserArray.add(oldJsonField);
                                                }
                                            }
                                        }
                                    }
                                    jsonField.add("new", sharedNewUserArray);
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();
                                } else if ("objectiveTeamSharings".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Both sides are comma-separated old team ids. A team is
                                    // written with its new id (code 5) and the name from teamMap;
                                    // teams without a name are dropped and non-numeric pieces are
                                    // logged.
                                    jsonField.add("field", new JsonPrimitive("sharedTeams"));
                                    JsonArray sharedUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        String[] arr = groupHistoryItem.getOldString().split(",");
                                        for (String str : arr) {
                                            if (StringUtils.isNotBlank(str)) {
                                                try {
                                                    Long teamId = Long.valueOf(str);
                                                    String teamName = teamMap.get(teamId);
                                                    if (StringUtils.isNotBlank(teamName)) {
                                                        JsonObject oldJsonField = new JsonObject();
                                                        Long newTeamId = pKMappingService.getNewId(5, teamId, ao);
                                                        oldJsonField.add("id", new JsonPrimitive(newTeamId));
                                                        oldJsonField.add("name", new JsonPrimitive(teamName));
                                                        sharedUserArray.add(oldJsonField);
                                                    }
                                                } catch (NumberFormatException e) {
                                                    migrationLogService.log(String.format("Failed to convert string to Long in OKR team sharing migration %s", e.getMessage()));
                                                }
                                            }
                                        }
                                    }
                                    jsonField.add("old", sharedUserArray);
                                    JsonArray sharedNewUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        String[] arr = groupHistoryItem.getNewString().split(",");
                                        for (String str : arr) {
                                            if (StringUtils.isNotBlank(str)) {
                                                try {
                                                    Long teamId = Long.valueOf(str);
                                                    String teamName = teamMap.get(teamId);
                                                    if (StringUtils.isNotBlank(teamName)) {
                                                        JsonObject oldJsonField = new JsonObject();
                                                        Long newTeamId = pKMappingService.getNewId(5, teamId, ao);
                                                        oldJsonField.add("id", new JsonPrimitive(newTeamId));
                                                        oldJsonField.add("name", new JsonPrimitive(teamName));
                                                        sharedNewUserArray.add(oldJsonField);
                                                    }
                                                } catch (NumberFormatException e) {
                                                    migrationLogService.log(String.format("Failed to convert string to Long in OKR team sharing migration %s", e.getMessage()));
                                                }
                                            }
                                        }
                                    }
                                    jsonField.add("new", sharedNewUserArray);
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();
                                } else if ("labels".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Labels are kept by name only, each with id 0.
                                    jsonField.add("field", new JsonPrimitive("labels"));
                                    JsonArray sharedUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        String[] arr = groupHistoryItem.getOldString().split(",");
                                        for (String str : arr) {
                                            if (StringUtils.isNotBlank(str)) {
                                                JsonObject oldJsonField = new JsonObject();
                                                oldJsonField.add("id", new JsonPrimitive(0));
                                                oldJsonField.add("name", new JsonPrimitive(str));
                                                sharedUserArray.add(oldJsonField);
                                            }
                                        }
                                    }
                                    jsonField.add("old", sharedUserArray);
                                    JsonArray sharedNewUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        String[] arr = groupHistoryItem.getNewString().split(",");
                                        for (String str : arr) {
                                            if (StringUtils.isNotBlank(str)) {
                                                JsonObject oldJsonField = new JsonObject();
                                                oldJsonField.add("id", new JsonPrimitive(String.valueOf(0)));
                                                oldJsonField.add("name", new JsonPrimitive(str));
                                                sharedNewUserArray.add(oldJsonField);
                                            }
                                        }
                                    }
                                    jsonField.add("new", sharedNewUserArray);

                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();
                                } else if ("sharedWith".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // "All" in any case becomes "1"; any other non-blank value
                                    // becomes "3".
                                    jsonField.add("field", new JsonPrimitive("visibility"));
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString().equalsIgnoreCase("All") ? "1" : "3"));
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString().equalsIgnoreCase("All") ? "1" : "3"));
                                    }

                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                } else if ("dueDate".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Due dates are copied as the stored text.
                                    jsonField.add("field", new JsonPrimitive("dueDate"));
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString()));
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString()));
                                    }
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    } else if (historyGroup.getType() == 2) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                } else if ("startDate".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    jsonField.add("field", new JsonPrimitive("startDate"));
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString()));
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString()));
                                    }
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                } else if ("isDeleted".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // The new value is lower-cased, for example "TRUE" becomes
                                    // "true". For key result groups, id, title and type entries
                                    // are added as well, and the action is DELETED.
                                    jsonField.add("field", new JsonPrimitive("isDeleted"));

                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString().toLowerCase()));
                                        ja.add(jsonField);
                                        jsonField=new JsonObject();
                                    }
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    } else if (historyGroup.getType() == 2) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                            jsonField.add("field", new JsonPrimitive("id"));
                                            jsonField.add("new", new JsonPrimitive(String.valueOf(objectiveKeyResult.getId())));
                                            ja.add(jsonField);
                                            jsonField=new JsonObject();
                                            //kr title
                                            jsonField.add("field", new JsonPrimitive("title"));
                                            jsonField.add("new", new JsonPrimitive(objectiveKeyResult.getTitle()));
                                            ja.add(jsonField);
                                            jsonField = new JsonObject();
                                            //kr type
                                            jsonField.add("field", new JsonPrimitive("type"));
                                            jsonField.add("new", new JsonPrimitive(String.valueOf(objectiveKeyResult.getType())));
                                            ja.add(jsonField);
                                            jsonField = new JsonObject();
                                        }
                                    }
                                    action = HistoryAction.DELETED.toString();
                                } else if ("type".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Numeric old and new types go through getObjectiveType;
                                    // non-numeric text is ignored.
                                    jsonField.add("field", new JsonPrimitive("type"));

                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString()) && StringUtils.isNumeric(groupHistoryItem.getOldString())) {
                                        Long newType = getObjectiveType(Integer.valueOf(groupHistoryItem.getOldString()));
                                        jsonField.add("old", new JsonPrimitive(newType.toString()));
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString()) && StringUtils.isNumeric(groupHistoryItem.getNewString())) {
                                        Long newType = getObjectiveType(Integer.valueOf(groupHistoryItem.getNewString()));
                                        jsonField.add("new", new JsonPrimitive(newType.toString()));

                                    }
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();
                                } else if ("progressPercent".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Recorded under the new key "progress" with the stored text.
                                    jsonField.add("field", new JsonPrimitive("progress"));

                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString()));
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString()));
                                    }
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();
                                } else if ("weightage".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    jsonField.add("field", new JsonPrimitive("weightage"));
                                    // String.valueOf is applied to the old and new strings as
                                    // they are.
                                    jsonField.add("old", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                    jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getNewString())));
                                    // 4 equals ES_HISTORY_TYPE_OBJ_OBJ_LINK, which records the
                                    // change as a link change of the objective; type 2 records it
                                    // on the key result.
                                    if (historyGroup.getType() == 4) {
                                        type = HistoryTypeEnum.LINK.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    } else if (historyGroup.getType() == 2) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                } else if ("Cloned".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // 7 equals ES_HISTORY_TYPE_OBJECTIVE_CLONED. The clone becomes
                                    // three relation entries: sourceId from the old string, linkId
                                    // from the group's objective, and the cloned relation type.
                                    if (historyGroup.getType() == 7) {
                                        type = HistoryTypeEnum.RELATION.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.INSERTED.toString();
                                    jsonField.add("field", new JsonPrimitive("sourceId"));
                                    if (StringUtils.isNumeric(groupHistoryItem.getOldString())) {
                                        Long newSourceId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                        jsonField.add("new", new JsonPrimitive(newSourceId != null ? newSourceId.toString() : ""));
                                    } else {
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                    }
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                    jsonField.add("field", new JsonPrimitive("linkId"));
                                    // objId holds the old objective id set above, so code 23
                                    // yields the new one; for other group types it holds whatever
                                    // an earlier item set.
                                    Long newLinkId = pKMappingService.getNewId(23, objId, ao);
                                    jsonField.add("new", new JsonPrimitive(newLinkId != null ? newLinkId.toString() : ""));
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                    jsonField.add("field", new JsonPrimitive("relationType"));
                                    jsonField.add("new", new JsonPrimitive(String.valueOf(ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType())));
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                } else if ("Carried forward".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // 8 equals ES_HISTORY_TYPE_OBJECTIVE_CARRY_FORWARD; the
                                    // entries have the same shape as for clones, with the carried
                                    // forward relation type.
                                    if (historyGroup.getType() == 8) {
                                        type = HistoryTypeEnum.RELATION.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.INSERTED.toString();
                                    jsonField.add("field", new JsonPrimitive("sourceId"));
                                    if (StringUtils.isNumeric(groupHistoryItem.getOldString())) {
                                        Long newSourceId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                        jsonField.add("new", new JsonPrimitive(newSourceId != null ? newSourceId.toString() : ""));
                                    } else {
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                    }
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                    jsonField.add("field", new JsonPrimitive("linkId"));
                                    Long newLinkId = pKMappingService.getNewId(23, objId, ao);
                                    jsonField.add("new", new JsonPrimitive(newLinkId != null ? newLinkId.toString() : ""));
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                    jsonField.add("field", new JsonPrimitive("relationType"));
                                    jsonField.add("new", new JsonPrimitive(String.valueOf(ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType())));
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                } else if ("KeyResult".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // A "KeyResult" item of group type 5
                                    // (ES_HISTORY_TYPE_KEY_RESULT) is recorded as a change of the
                                    // objective's "kr_sequence" with the stored text.
                                    jsonField.add("field", new JsonPrimitive("kr_sequence"));
                                    if (historyGroup.getType() == 5) {
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString()));
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString()));
                                    }
                                } else if ("krIssueLink".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // 11 equals ES_HISTORY_TYPE_KR_ISSUE_LINK. The new action id
                                    // comes from the group's link through code 28, the title from
                                    // the old string and the type is the Jira issue action type.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 11) {
                                        type = HistoryTypeEnum.ACTION.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);

                                            if (historyGroup.getObjectiveLink() != null) {
                                                Long actionId = pKMappingService.getNewId(28, historyGroup.getObjectiveLink().getID(), ao);
                                                jsonField.add("new", new JsonPrimitive(String.valueOf(actionId)));
                                            }
                                        }
                                    }
                                    action = HistoryAction.INSERTED.toString();
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                    if (krId != null) {
                                        //kr title
                                        jsonField.add("field", new JsonPrimitive("title"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type
                                        jsonField.add("field", new JsonPrimitive("type"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(KeyResultActionTypeEnum.JIRA_ISSUES.getType())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                } else if ("krJqlLink".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // 12 equals ES_HISTORY_TYPE_KR_JQL_LINK; the entries match
                                    // krIssueLink, with the JQL action type and an issueDetails
                                    // entry holding the new string.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 12) {
                                        type = HistoryTypeEnum.ACTION.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);

                                            if (historyGroup.getObjectiveLink() != null) {
                                                Long actionId = pKMappingService.getNewId(28, historyGroup.getObjectiveLink().getID(), ao);
                                                jsonField.add("new", new JsonPrimitive(String.valueOf(actionId)));
                                            }
                                        }
                                    }
                                    action = HistoryAction.INSERTED.toString();
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                    if (krId != null) {
                                        //kr title
                                        jsonField.add("field", new JsonPrimitive("title"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type
                                        jsonField.add("field", new JsonPrimitive("type"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(KeyResultActionTypeEnum.JQL.getType())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type jql
                                        jsonField.add("field", new JsonPrimitive("issueDetails"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getNewString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();

                                    }
                                } else if ("objectiveIssueLink".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // 3 equals ES_HISTORY_TYPE_OBJ_ISSUE_LINK. The group's link
                                    // became a key result under code 27, so the change is recorded
                                    // as a key result creation with the link's title and the Jira
                                    // issue type.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 3) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }

                                        if (historyGroup.getObjectiveLink() != null) {
                                            krId = historyGroup.getObjectiveLink().getID();
                                            krId = pKMappingService.getNewId(27, krId, ao);
                                            jsonField.add("new", new JsonPrimitive(krId != null ? String.valueOf(krId) : ""));
                                        }
                                    }
                                    action = HistoryAction.INSERTED.toString();
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                    if (krId != null) {
                                        //kr title
                                        jsonField.add("field", new JsonPrimitive("title"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type
                                        jsonField.add("field", new JsonPrimitive("type"));
                                        jsonField.add("new", new JsonPrimitive(KeyResultsEnum.JIRA_ISSUES.getSelection()));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                } else if ("objectiveJqlLink".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // 10 equals ES_HISTORY_TYPE_OBJECTIVE_JQL; like
                                    // objectiveIssueLink, with the JQL type and an issueDetails
                                    // entry holding the new string.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 10) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }

                                        if (historyGroup.getObjectiveLink() != null) {
                                            krId = historyGroup.getObjectiveLink().getID();
                                            krId = pKMappingService.getNewId(27, krId, ao);
                                            jsonField.add("new", new JsonPrimitive(krId != null ? String.valueOf(krId) : ""));
                                        }
                                    }
                                    action = HistoryAction.INSERTED.toString();
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                    if (krId != null) {
                                        //kr title
                                        jsonField.add("field", new JsonPrimitive("title"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type
                                        jsonField.add("field", new JsonPrimitive("type"));
                                        jsonField.add("new", new JsonPrimitive(KeyResultsEnum.JQL.getSelection()));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type jql
                                        jsonField.add("field", new JsonPrimitive("issueDetails"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getNewString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                } else if ("krIssueLinkDeleted".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // A deleted issue action records DELETED; title and type
                                    // entries are added even when the key result could not be
                                    // resolved.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 11) {
                                        type = HistoryTypeEnum.ACTION.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);

                                            if (historyGroup.getObjectiveLink() != null) {
                                                Long actionId = pKMappingService.getNewId(28, historyGroup.getObjectiveLink().getID(), ao);
                                                jsonField.add("new", new JsonPrimitive(String.valueOf(actionId)));
                                            }
                                        }
                                    }
                                    action = HistoryAction.DELETED.toString();
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                    //kr deleted
                                    jsonField.add("field", new JsonPrimitive("title"));
                                    jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();
                                    //kr deleted
                                    jsonField.add("field", new JsonPrimitive("type"));
                                    jsonField.add("new", new JsonPrimitive(String.valueOf(KeyResultActionTypeEnum.JIRA_ISSUES.getType())));
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();
                                } else if ("objectiveIssueLinkDeleted".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Like objectiveIssueLink with action DELETED, plus an
                                    // isDeleted "true" entry.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 3) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }

                                        if (historyGroup.getObjectiveLink() != null) {
                                            krId = historyGroup.getObjectiveLink().getID();
                                            krId = pKMappingService.getNewId(27, krId, ao);
                                            jsonField.add("new", new JsonPrimitive(krId != null ? String.valueOf(krId) : ""));
                                        }

                                    }
                                    action = HistoryAction.DELETED.toString();
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                    if (krId != null) {
                                        //kr deleted
                                        jsonField.add("field", new JsonPrimitive("title"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr deleted
                                        jsonField.add("field", new JsonPrimitive("isDeleted"));
                                        jsonField.add("new", new JsonPrimitive("true"));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr deleted
                                        jsonField.add("field", new JsonPrimitive("type"));
                                        jsonField.add("new", new JsonPrimitive(KeyResultsEnum.JIRA_ISSUES.getSelection()));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                } else if ("objectiveJqlLinkDeleted".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Like objectiveJqlLink with action DELETED, plus an isDeleted
                                    // "true" entry.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 10) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }

                                        if (historyGroup.getObjectiveLink() != null) {
                                            krId = historyGroup.getObjectiveLink().getID();
                                            krId = pKMappingService.getNewId(27, krId, ao);
                                            jsonField.add("new", new JsonPrimitive(krId != null ? String.valueOf(krId) : ""));
                                        }
                                    }
                                    action = HistoryAction.DELETED.toString();
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                    if (krId != null) {
                                        //kr deleted
                                        jsonField.add("field", new JsonPrimitive("title"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr deleted
                                        jsonField.add("field", new JsonPrimitive("isDeleted"));
                                        jsonField.add("new", new JsonPrimitive("true"));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr deleted
                                        jsonField.add("field", new JsonPrimitive("type"));
                                        jsonField.add("new", new JsonPrimitive(KeyResultsEnum.JQL.getSelection()));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type jql
                                        jsonField.add("field", new JsonPrimitive("issueDetails"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getNewString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                } else if ("grade".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // The group type picks the graded record: 1 the objective, 2 a
                                    // key result through code 24, and 3 or 10 a link-based key
                                    // result through code 27.
                                    jsonField.add("field", new JsonPrimitive("grade"));
                                    if (historyGroup.getType() == 1) {
                                        type = HistoryTypeEnum.GRADE.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    } else if (historyGroup.getType() == 2) {
                                        type = HistoryTypeEnum.GRADE.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                        }
                                    } else if (historyGroup.getType() == 3 || historyGroup.getType() == 10) {
                                        type = HistoryTypeEnum.GRADE.getType();
                                        if (historyGroup.getObjectiveLink() != null) {
                                            krId = historyGroup.getObjectiveLink().getID();
                                            krId = pKMappingService.getNewId(27, krId, ao);
                                        }
                                    }
                                    // A first grade is INSERTED; an earlier real grade turns the
                                    // change into UPDATED.
                                    action = HistoryAction.INSERTED.toString();
                                    // the "not graded" labels do not count as a previous grade
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())
                                            && !"Not graded".equalsIgnoreCase(groupHistoryItem.getOldString())
                                            && !"Nicht bewertet".equalsIgnoreCase(groupHistoryItem.getOldString())) {
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString()));
                                        action = HistoryAction.UPDATED.toString();
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString()));
                                    }
                                } else if ("krJqlLinkDeleted".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // Mirror of krJqlLink with action DELETED.
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 12) {
                                        type = HistoryTypeEnum.ACTION.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);

                                            if (historyGroup.getObjectiveLink() != null) {
                                                Long actionId = pKMappingService.getNewId(28, historyGroup.getObjectiveLink().getID(), ao);
                                                jsonField.add("new", new JsonPrimitive(String.valueOf(actionId)));
                                            }
                                        }
                                    }
                                    action = HistoryAction.DELETED.toString();
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                    if (krId != null) {
                                        //kr deleted
                                        jsonField.add("field", new JsonPrimitive("title"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr deleted
                                        jsonField.add("field", new JsonPrimitive("type"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(KeyResultActionTypeEnum.JQL.getType())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                        //kr type jql
                                        jsonField.add("field", new JsonPrimitive("issueDetails"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getNewString())));
                                        ja.add(jsonField);
                                        jsonField = new JsonObject();
                                    }
                                } else if (("Moved".equalsIgnoreCase(groupHistoryItem.getField().trim()) || "movedOut".equalsIgnoreCase(groupHistoryItem.getField().trim())
                                        || "movedIn".trim().equalsIgnoreCase(groupHistoryItem.getField())) && historyGroup.getType() == 13) {
                                    // 13 equals ES_HISTORY_TYPE_KR_MOVED. "Moved" attaches the
                                    // entry to the key result, while "movedOut" and "movedIn"
                                    // attach it to the objective; both sides are old objective
                                    // ids, written with the new id and title.
                                    jsonField.add("field", new JsonPrimitive("objective"));

                                    type = HistoryTypeEnum.MOVE_KEY_RESULT.getType();
                                    if ("Moved".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);
                                        }
                                    } else if (objective != null) {
                                        objId = objective.getId();
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        try {
                                            JsonObject oldJsonField = new JsonObject();
                                            Long newObjId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                            if (newObjId != null) {
                                                ObjectiveEntity objMapping = ao.get(ObjectiveEntity.class, newObjId);
                                                if (objMapping != null) {
                                                    // Both "id" and "srNo" carry the new objective id.
                                                    oldJsonField.add("id", new JsonPrimitive(objMapping.getId()));
                                                    oldJsonField.add("srNo", new JsonPrimitive(objMapping.getId()));
                                                    oldJsonField.add("name", new JsonPrimitive(objMapping.getTitle()));
                                                    jsonField.add("old", oldJsonField);
                                                }
                                            }
                                        } catch (NumberFormatException e) {
                                            migrationLogService.log(String.format("Failed to convert string to Long in OKR migration %s", e.getMessage()));
                                        }
                                    }
                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        try {
                                            JsonObject oldJsonField = new JsonObject();
                                            Long newObjId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getNewString()), ao);
                                            if (newObjId != null) {
                                                ObjectiveEntity objMapping = ao.get(ObjectiveEntity.class, newObjId);
                                                if (objMapping != null) {
                                                    oldJsonField.add("id", new JsonPrimitive(objMapping.getId()));
                                                    oldJsonField.add("srNo", new JsonPrimitive(objMapping.getId()));
                                                    oldJsonField.add("name", new JsonPrimitive(objMapping.getTitle()));
                                                    jsonField.add("new", oldJsonField);
                                                }
                                            }
                                        } catch (NumberFormatException e) {
                                            migrationLogService.log(String.format("Failed to convert string to Long in OKR migration %s", e.getMessage()));
                                        }
                                    }
                                } else if (("Moved".equalsIgnoreCase(groupHistoryItem.getField().trim())) && historyGroup.getType() == 9) {
                                    // 9 equals ES_HISTORY_TYPE_OBJECTIVE_MOVED, written by
                                    // migrateOldObjectiveCycle. A relation entry is stored at once
                                    // under its own revision, and the item is then turned into a
                                    // cycle change that the group-level write stores under the
                                    // same revision.
                                    JsonObject movedMainObj = new JsonObject();
                                    JsonArray movedJa = new JsonArray();
                                    if (objective != null) {
                                        jsonField.add("field", new JsonPrimitive("sourceId"));
                                        objId = objective.getId();
                                        // Both sourceId and linkId carry the moved objective's new
                                        // id.
                                        Long newObjId = pKMappingService.getNewId(23, objId, ao);
                                        jsonField.add("new", new JsonPrimitive(newObjId != null ? newObjId.toString() : ""));
                                        movedJa.add(jsonField);
                                        jsonField = new JsonObject();

                                        jsonField.add("field", new JsonPrimitive("linkId"));
                                        jsonField.add("new", new JsonPrimitive(newObjId != null ? newObjId.toString() : ""));
                                        movedJa.add(jsonField);
                                        jsonField = new JsonObject();

                                        jsonField.add("field", new JsonPrimitive("relationType"));
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_MOVED.getType())));
                                        movedJa.add(jsonField);
                                        jsonField = new JsonObject();

                                        type = HistoryTypeEnum.RELATION.getType();
                                        action = HistoryAction.INSERTED.toString();

                                        movedMainObj.add("value", movedJa);
                                        // The branch above adds three entries, so movedValue is
                                        // set whenever the objective exists.
                                        String movedValue = (movedJa.size() > 0) ? movedMainObj.toString() : null;

                                        if (movedValue != null && !StringUtils.isBlank(action) && type != null) {
                                            // The group's creator username becomes the revision's
                                            // user id; an unknown user leaves it null.
                                            User groupCreatedUser = commonMigrationService.getUserFromDB(historyGroup.getCreator(), ao);
                                            try {
                                                historyRevision = ao.create(HistoryRevisionEntity.class,
                                                        new DBParam("created".toUpperCase(), historyGroup.getCreated()),
                                                        new DBParam("created_by".toUpperCase(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                            } catch (Exception e) {
                                                migrationLogService.log(String.format("### Objective moved history revision(group) migration failed, the data is: \ngroupId: %s " +
                                                        "\nuserId: %s", historyGroup.getID(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                                throw e;
                                            }
                                            if (krId != null) {
                                                krId = pKMappingService.getNewId(24, krId, ao);
                                            }
                                            try {
                                                ao.create(ObjectiveHistoryEntity.class,
                                                        new DBParam("rev_id".toUpperCase(), historyRevision.getId()),
                                                        new DBParam("obj_id".toUpperCase(), newObjId != null ? newObjId.intValue() : null),
                                                        new DBParam("kr_id".toUpperCase(), krId != null ? krId.intValue() : null),
                                                        new DBParam("type".toUpperCase(), type),
                                                        new DBParam("value".toUpperCase(), movedValue),
                                                        new DBParam("action".toUpperCase(), action));
                                            } catch (Exception e) {
                                                migrationLogService.log(String.format("### Objective moved history migration failed, the data is: \nrevId: %s " +
                                                                "\nobjectiveId: %s \nkeyResultId: %s \ntype: %s \nvalue: %s \naction: %s", historyRevision.getId(),
                                                        newObjId != null ? newObjId.intValue() : null, krId != null ? krId.intValue() : null, type, movedValue, action));
                                                throw e;
                                            }
                                        }

                                        // Old and new cycle ids are translated through code 21 and
                                        // named from cycleMap. A side whose name is unknown is
                                        // left out; the groups written by migrateOldObjectiveCycle
                                        // carry only a new cycle.
                                        jsonField.add("field", new JsonPrimitive("objectiveCycle"));
                                        if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                            try {
                                                JsonObject oldJsonField = new JsonObject();
                                                Long cycleId = pKMappingService.getNewId(21, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                                String cycleName = cycleMap.get(Long.valueOf(groupHistoryItem.getOldString()));
                                                if (StringUtils.isNotBlank(cycleName)) {
                                                    oldJsonField.add("id", new JsonPrimitive(cycleId));
                                                    oldJsonField.add("name", new JsonPrimitive(cycleName));
                                                    jsonField.add("old", oldJsonField);
                                                }
                                            } catch (NumberFormatException e) {
                                                migrationLogService.log(String.format("Failed to convert string to Long in OKR migration %s", e.getMessage()));
                                            }
                                        }
                                        if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                            try {
                                                JsonObject oldJsonField = new JsonObject();
                                                Long cycleId = pKMappingService.getNewId(21, Long.valueOf(groupHistoryItem.getNewString()), ao);
                                                String cycleName = cycleMap.get(Long.valueOf(groupHistoryItem.getNewString()));
                                                if (StringUtils.isNotBlank(cycleName)) {
                                                    oldJsonField.add("id", new JsonPrimitive(cycleId));
                                                    oldJsonField.add("name", new JsonPrimitive(cycleName));
                                                    jsonField.add("new", oldJsonField);
                                                }
                                            } catch (NumberFormatException e) {
                                                migrationLogService.log(String.format("Failed to convert string to Long in OKR migration %s", e.getMessage()));
                                            }
                                        }
                                        // The cycle change is stored by the group-level write as
                                        // an objective UPDATED entry, reusing historyRevision.
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        action = HistoryAction.UPDATED.toString();
                                    }
                                } else if (isTrue(groupHistoryItem.getField()) && historyGroup.getType() == 2) {
                                    // For key result groups, currentValue, originalValue and
                                    // targetValue keep their names and "name" becomes "title";
                                    // both sides are copied as text.
                                    jsonField.add("field", new JsonPrimitive("name".equalsIgnoreCase(groupHistoryItem.getField().trim()) ? "title" : groupHistoryItem.getField().trim()));
                                    jsonField.add("old", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                    jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getNewString())));

                                    type = HistoryTypeEnum.KEY_RESULT.getType();
                                    if (objectiveKeyResult != null) {
                                        krId = objectiveKeyResult.getId();
                                        krId = pKMappingService.getNewId(24, krId, ao);
                                    }
                                    action = HistoryAction.UPDATED.toString();

                                } else if ("objectiveObjectiveLink".equalsIgnoreCase(groupHistoryItem.getField().trim()) ||
                                        "objectiveObjectiveLinkDeleted".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    // 4 equals ES_HISTORY_TYPE_OBJ_OBJ_LINK. The old string names
                                    // the source objective and the new string the linked
                                    // objective, each written with its new id and title.
                                    if (historyGroup.getType() == 4) {
                                        if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                            try {
                                                JsonObject oldJsonField = new JsonObject();
                                                Long newObjId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                                if (newObjId != null) {
                                                    ObjectiveEntity objMapping = ao.get(ObjectiveEntity.class, newObjId);
                                                    if (objMapping != null) {
                                                        jsonField.add("field", new JsonPrimitive("sourceObjective"));
                                                        oldJsonField.add("id", new JsonPrimitive(objMapping.getId()));
                                                        oldJsonField.add("name", new JsonPrimitive(objMapping.getTitle()));
                                                        jsonField.add("new", oldJsonField);
                                                        ja.add(jsonField);
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                migrationLogService.log(String.format("Failed to convert string to Long in OKR migration %s", e.getMessage()));
                                            }
                                        }
                                        if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                            try {
                                                JsonObject oldJsonField = new JsonObject();
                                                Long newObjId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getNewString()), ao);
                                                if (newObjId != null) {
                                                    ObjectiveEntity objMapping = ao.get(ObjectiveEntity.class, newObjId);
                                                    if (objMapping != null) {
                                                        jsonField = new JsonObject();
                                                        jsonField.add("field", new JsonPrimitive("linkObjective"));
                                                        oldJsonField.add("id", new JsonPrimitive(objMapping.getId()));
                                                        oldJsonField.add("name", new JsonPrimitive(objMapping.getTitle()));
                                                        jsonField.add("new", oldJsonField);
                                                        ja.add(jsonField);
                                                        jsonField = new JsonObject();
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                migrationLogService.log(String.format("Failed to convert string to Long in OKR migration %s", e.getMessage()));
                                            }
                                        }
                                        if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                            try {
                                                // objId holds the old source id here and is
                                                // translated through code 23 before the write.
                                                objId = Long.valueOf(groupHistoryItem.getOldString());
                                                JsonObject movedMainObj = new JsonObject();
                                                movedMainObj.add("value", ja);
                                                String linkValue = (ja.size() > 0) ? movedMainObj.toString() : null;

                                                type = HistoryTypeEnum.LINK.getType();
                                                if ("objectiveObjectiveLink".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                                    // Adding the link is INSERTED and removing it, the
                                                    // "Deleted" field, is DELETED.
                                                    action = HistoryAction.INSERTED.toString();
                                                } else action = HistoryAction.DELETED.toString();

                                                if (linkValue != null && !StringUtils.isBlank(action) && type != null) {
                                                    User groupCreatedUser = commonMigrationService.getUserFromDB(historyGroup.getCreator(), ao);
                                                    try {
                                                        historyRevision = ao.create(HistoryRevisionEntity.class,
                                                                new DBParam("created".toUpperCase(), historyGroup.getCreated()),
                                                                new DBParam("created_by".toUpperCase(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                                    } catch (Exception e) {
                                                        migrationLogService.log(String.format("### Objective link history revision(group) migration failed, the data is: \ngroupId: %s " +
                                                                "\nuserId: %s", historyGroup.getID(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                                        throw e;
                                                    }
                                                    if (krId != null) {
                                                        krId = pKMappingService.getNewId(24, krId, ao);
                                                    }
                                                    Long newObjId = pKMappingService.getNewId(23, objId, ao);
                                                    try {
                                                        ao.create(ObjectiveHistoryEntity.class,
                                                                new DBParam("rev_id".toUpperCase(), historyRevision.getId()),
                                                                new DBParam("obj_id".toUpperCase(), newObjId != null ? newObjId.intValue() : null),
                                                                new DBParam("kr_id".toUpperCase(), krId != null ? krId.intValue() : null),
                                                                new DBParam("type".toUpperCase(), type),
                                                                new DBParam("value".toUpperCase(), linkValue),
                                                                new DBParam("action".toUpperCase(), action));
                                                        // Cleared after a successful write, so the old
                                                        // source id does not carry into later entries.
                                                        objId = null;
                                                    } catch (Exception e) {
                                                        migrationLogService.log(String.format("### Objective link history migration failed, the data is: \nrevId: %s " +
                                                                        "\nobjectiveId: %s \nkeyResultId: %s \ntype: %s \nvalue: %s \naction: %s", historyRevision.getId(),
                                                                newObjId != null ? newObjId.intValue() : null, krId != null ? krId.intValue() : null, type, linkValue, action));
                                                        throw e;
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                migrationLogService.log(String.format("Failed to convert objective id at the time of allignment migration %s", e.getMessage()));
                                            }
                                        }
                                        if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                            try {
                                                // The new side sets objId, type and action again, so
                                                // the group-level write below attaches to the linked
                                                // objective.
                                                objId = Long.valueOf(groupHistoryItem.getNewString());
                                                type = HistoryTypeEnum.LINK.getType();
                                                if ("objectiveObjectiveLink".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                                    action = HistoryAction.INSERTED.toString();
                                                } else action = HistoryAction.DELETED.toString();
                                            } catch (NumberFormatException e) {
                                                migrationLogService.log(String.format("Failed to convert string to Long in OKR migration %s", e.getMessage()));
                                            }
                                        }
                                    }
                                } else if ("krProgConfig".equalsIgnoreCase(groupHistoryItem.getField().trim())) {

                                    // 14 equals ES_HISTORY_TYPE_KR_PROG_CONFIG. An empty old side
                                    // means INSERTED, an empty new side DELETED, and otherwise
                                    // UPDATED.
                                    if (historyGroup.getType() == 14) {

                                        action = HistoryAction.UPDATED.toString();

                                        if (StringUtils.isBlank(groupHistoryItem.getOldString()) &&
                                                StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                            action = HistoryAction.INSERTED.toString();
                                        } else if (StringUtils.isBlank(groupHistoryItem.getNewString()) &&
                                                StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                            action = HistoryAction.DELETED.toString();
                                        }

                                        // An inserted config is recorded as id "0" plus the
                                        // aggregate, field and JQL parsed from the new string, and
                                        // a second entry records the key result switching from
                                        // manual to automatic progress.
                                        if (action.equalsIgnoreCase(HistoryAction.INSERTED.toString())) {

                                            type = HistoryTypeEnum.KR_PROG_CONFIG.getType();
                                            if (objectiveKeyResult != null) {
                                                krId = objectiveKeyResult.getId();
                                                krId = pKMappingService.getNewId(24, krId, ao);
                                            }
                                            jsonField.add("field", new JsonPrimitive("id"));
                                            jsonField.add("new", new JsonPrimitive("0"));
                                            ja.add(jsonField);
                                            if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                                // For example "Sum of Story Points field for project
                                                // = X" gives the SUM type; getFieldName then yields
                                                // "Story Points" and, with true, "project = X".
                                                String aggregateFun = getAggregateFunction(groupHistoryItem.getNewString());
                                                if (StringUtils.isNotBlank(aggregateFun)) {
                                                    jsonField = new JsonObject();
                                                    jsonField.add("field", new JsonPrimitive("aggrFunction"));
                                                    jsonField.add("new", new JsonPrimitive(aggregateFun));
                                                    ja.add(jsonField);
                                                }
                                                String fieldName = getFieldName(groupHistoryItem.getNewString(), false);
                                                if (StringUtils.isNotBlank(fieldName)) {
                                                    jsonField = new JsonObject();
                                                    String filed = "field";
                                                    jsonField.add(filed, new JsonPrimitive(filed));
                                                    jsonField.add("new", new JsonPrimitive(fieldName));
                                                    ja.add(jsonField);
                                                }
                                                String jql = getFieldName(groupHistoryItem.getNewString(), true);
                                                if (StringUtils.isNotBlank(jql)) {
                                                    jsonField = new JsonObject();
                                                    jsonField.add("field", new JsonPrimitive("jql"));
                                                    jsonField.add("new", new JsonPrimitive(jql));
                                                    ja.add(jsonField);
                                                }
                                            }
                                            jsonField = new JsonObject();
                                            if (krId != null) {
                                                User groupCreatedUser = commonMigrationService.getUserFromDB(historyGroup.getCreator(), ao);
                                                try {
                                                    historyRevision = ao.create(HistoryRevisionEntity.class,
                                                            new DBParam("created".toUpperCase(), historyGroup.getCreated()),
                                                            new DBParam("created_by".toUpperCase(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                                } catch (Exception e) {
                                                    migrationLogService.log(String.format("### Key result progress config created history revision(group) migration " +
                                                            "failed, the data is: \ngroupId: %s \nuserId: %s", historyGroup.getID(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                                    throw e;
                                                }
                                                // The mode switch is a separate KEY_RESULT entry
                                                // under the revision just created, which the
                                                // group-level write later reuses for the config
                                                // entry.
                                                JsonObject mainObj1 = new JsonObject();
                                                JsonArray ja1 = new JsonArray();
                                                JsonObject jsonField1 = new JsonObject();
                                                jsonField1.add("field", new JsonPrimitive("progressCalMode"));
                                                jsonField1.add("old", new JsonPrimitive(String.valueOf(KrProgCalModeEnum.MANUAL.getType())));
                                                jsonField1.add("new", new JsonPrimitive(String.valueOf(KrProgCalModeEnum.AUTOMATIC.getType())));
                                                ja1.add(jsonField1);
                                                mainObj1.add("value", ja1);
                                                try {
                                                    ao.create(ObjectiveHistoryEntity.class,
                                                            new DBParam("rev_id".toUpperCase(), historyRevision.getId()),
                                                            new DBParam("obj_id".toUpperCase(), objId != null ? objId.intValue() : null),
                                                            new DBParam("kr_id".toUpperCase(), krId != null ? krId.intValue() : null),
                                                            new DBParam("type".toUpperCase(), HistoryTypeEnum.KEY_RESULT.getType()),
                                                            new DBParam("value".toUpperCase(), mainObj1.toString()),
                                                            new DBParam("action".toUpperCase(), HistoryAction.UPDATED.toString()));
                                                } catch (Exception e) {
                                                    migrationLogService.log(String.format("### Key result progress config created history migration failed, the data is: \nrevId: %s " +
                                                                    "\nobjectiveId: %s \nkeyResultId: %s \ntype: %s \nvalue: %s \naction: %s", historyRevision.getId(),
                                                            objId != null ? objId.intValue() : null, krId != null ? krId.intValue() : null, HistoryTypeEnum.KEY_RESULT.getType(),
                                                            mainObj1.toString(), HistoryAction.UPDATED.toString()));
                                                    throw e;
                                                }
                                            }
                                        } else if (action.equalsIgnoreCase(HistoryAction.UPDATED.toString())) {
                                            // Only parts that differ are recorded, each with old
                                            // and new. For example "Sum of X field for A" changed
                                            // to "Average of X field for A" records only
                                            // aggrFunction.
                                            type = HistoryTypeEnum.KR_PROG_CONFIG.getType();
                                            if (objectiveKeyResult != null) {
                                                krId = objectiveKeyResult.getId();
                                                krId = pKMappingService.getNewId(24, krId, ao);
                                            }
                                            String newAggFun = "", newfield = "", newJql = "";
                                            String oldAggFun = "", oldfield = "", oldJql = "";

                                            if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                                newAggFun = getAggregateFunction(groupHistoryItem.getNewString());
                                                newfield = getFieldName(groupHistoryItem.getNewString(), false);
                                                newJql = getFieldName(groupHistoryItem.getNewString(), true);
                                            }
                                            if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                                oldAggFun = getAggregateFunction(groupHistoryItem.getOldString());
                                                oldfield = getFieldName(groupHistoryItem.getOldString(), false);
                                                oldJql = getFieldName(groupHistoryItem.getOldString(), true);
                                            }
                                            jsonField = new JsonObject();
                                            if (!newAggFun.equalsIgnoreCase(oldAggFun)) {
                                                jsonField.add("field", new JsonPrimitive("aggrFunction"));
                                                jsonField.add("new", new JsonPrimitive(newAggFun));
                                                jsonField.add("old", new JsonPrimitive(oldAggFun));
                                                ja.add(jsonField);
                                                jsonField = new JsonObject();
                                            }
                                            if (!newfield.equalsIgnoreCase(oldfield)) {
                                                jsonField.add("field", new JsonPrimitive("field"));
                                                jsonField.add("new", new JsonPrimitive(newfield));
                                                jsonField.add("old", new JsonPrimitive(oldfield));
                                                ja.add(jsonField);
                                                jsonField = new JsonObject();
                                            }
                                            if (!newJql.equalsIgnoreCase(oldJql)) {
                                                jsonField.add("field", new JsonPrimitive("jql"));
                                                jsonField.add("new", new JsonPrimitive(newJql));
                                                jsonField.add("old", new JsonPrimitive(oldJql));
                                                ja.add(jsonField);
                                                jsonField = new JsonObject();
                                            }
                                        } else if (action.equalsIgnoreCase(HistoryAction.DELETED.toString())) {
                                            // Mirror of the insert: the parts come from the old
                                            // string and the mode switch goes from automatic to
                                            // manual.
                                            type = HistoryTypeEnum.KR_PROG_CONFIG.getType();
                                            if (objectiveKeyResult != null) {
                                                krId = objectiveKeyResult.getId();
                                                krId = pKMappingService.getNewId(24, krId, ao);
                                            }
                                            jsonField.add("field", new JsonPrimitive("id"));
                                            jsonField.add("new", new JsonPrimitive("0"));
                                            ja.add(jsonField);
                                            if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                                String aggregateFun = getAggregateFunction(groupHistoryItem.getOldString());
                                                if (StringUtils.isNotBlank(aggregateFun)) {
                                                    jsonField = new JsonObject();
                                                    jsonField.add("field", new JsonPrimitive("aggrFunction"));
                                                    jsonField.add("new", new JsonPrimitive(aggregateFun));
                                                    ja.add(jsonField);
                                                }
                                                String fieldName = getFieldName(groupHistoryItem.getOldString(), false);
                                                if (StringUtils.isNotBlank(fieldName)) {
                                                    jsonField = new JsonObject();
                                                    jsonField.add("field", new JsonPrimitive("field"));
                                                    jsonField.add("new", new JsonPrimitive(fieldName));
                                                    ja.add(jsonField);
                                                }
                                                String jql = getFieldName(groupHistoryItem.getOldString(), true);
                                                if (StringUtils.isNotBlank(jql)) {
                                                    jsonField = new JsonObject();
                                                    jsonField.add("field", new JsonPrimitive("jql"));
                                                    jsonField.add("new", new JsonPrimitive(jql));
                                                    ja.add(jsonField);
                                                }
                                            }
                                            jsonField = new JsonObject();
                                            if (krId != null) {
                                                User groupCreatedUser = commonMigrationService.getUserFromDB(historyGroup.getCreator(), ao);
                                                try {
                                                    historyRevision = ao.create(HistoryRevisionEntity.class,
                                                            new DBParam("created".toUpperCase(), historyGroup.getCreated()),
                                                            new DBParam("created_by".toUpperCase(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                                } catch (Exception e) {
                                                    migrationLogService.log(String.format("### Objective history revision(group) migration failed, the data is: \ngroupId: %s " +
                                                            "\nuserId: %s", historyGroup.getID(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                                    throw e;
                                                }
                                                JsonObject mainObj1 = new JsonObject();
                                                JsonArray ja1 = new JsonArray();
                                                JsonObject jsonField1 = new JsonObject();
                                                jsonField1.add("field", new JsonPrimitive("progressCalMode"));
                                                jsonField1.add("old", new JsonPrimitive(String.valueOf(KrProgCalModeEnum.AUTOMATIC.getType())));
                                                jsonField1.add("new", new JsonPrimitive(String.valueOf(KrProgCalModeEnum.MANUAL.getType())));
                                                ja1.add(jsonField1);
                                                mainObj1.add("value", ja1);
                                                try {
                                                    ao.create(ObjectiveHistoryEntity.class,
                                                            new DBParam("rev_id".toUpperCase(), historyRevision.getId()),
                                                            new DBParam("obj_id".toUpperCase(), objId != null ? objId.intValue() : null),
                                                            new DBParam("kr_id".toUpperCase(), krId != null ? krId.intValue() : null),
                                                            new DBParam("type".toUpperCase(), HistoryTypeEnum.KEY_RESULT.getType()),
                                                            new DBParam("value".toUpperCase(), mainObj1.toString()),
                                                            new DBParam("action".toUpperCase(), HistoryAction.UPDATED.toString()));
                                                } catch (Exception e) {
                                                    migrationLogService.log(String.format("### Key result progress config deleted history migration failed, the data is: \nrevId: %s " +
                                                                    "\nobjectiveId: %s \nkeyResultId: %s \ntype: %s \nvalue: %s \naction: %s", historyRevision.getId(),
                                                            objId != null ? objId.intValue() : null, krId != null ? krId.intValue() : null, HistoryTypeEnum.KEY_RESULT.getType(),
                                                            mainObj1.toString(), HistoryAction.UPDATED.toString()));
                                                    throw e;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Entries that a branch has not already added are added here once
                                // they have a field.
                                if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                    ja.add(jsonField);
                                }
                            }
                        }
                        mainObj.add("value", ja);

                        // The stored value is {"value":[...]}, or nothing when the group produced
                        // no entries.
                        value = (ja.size() > 0) ? mainObj.toString() : null;
                        // Only groups that produced entries and set both an action and a type are
                        // written.
                        if (value != null && !StringUtils.isBlank(action) && type != null) {
                            if (historyRevision == null) {
                                User groupCreatedUser = commonMigrationService.getUserFromDB(historyGroup.getCreator(), ao);
                                try {
                                    historyRevision = ao.create(HistoryRevisionEntity.class,
                                            new DBParam("created".toUpperCase(), historyGroup.getCreated()),
                                            new DBParam("created_by".toUpperCase(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                } catch (Exception e) {
                                    migrationLogService.log(String.format("### Objective history revision(group) migration failed, the data is: \ngroupId: %s " +
                                            "\nuserId: %s", historyGroup.getID(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                    throw e;
                                }
                            }
                            // objId holds the old objective id and is translated here, while krId
                            // was already translated in its branch.
                            Long newObjId = pKMappingService.getNewId(23, objId, ao);
                            try {
                                ao.create(ObjectiveHistoryEntity.class,
                                        new DBParam("rev_id".toUpperCase(), historyRevision.getId()),
                                        new DBParam("obj_id".toUpperCase(), newObjId != null ? newObjId.intValue() : null),
                                        new DBParam("kr_id".toUpperCase(), krId != null ? krId.intValue() : null),
                                        new DBParam("type".toUpperCase(), type),
                                        new DBParam("value".toUpperCase(), value),
                                        new DBParam("action".toUpperCase(), action));
                            } catch (Exception e) {
                                migrationLogService.log(String.format("### Objective history migration failed, the data is: \nrevId: %s " +
                                                "\nobjectiveId: %s \nkeyResultId: %s \ntype: %s \nvalue: %s \naction: %s", historyRevision.getId(),
                                        newObjId != null ? newObjId.intValue() : null, krId != null ? krId.intValue() : null, type, value, action));
                                throw e;
                            }
                        }
                    }
                }
            }
        }
        migrationLogService.log("### Okr history migration complete");
    }

    /**
     * Returns the aggregate type of the first word, for example "Sum of ..." gives the SUM type as
     * text. Input without a space, or null input, throws inside the try and yields "".
     */
    private String getAggregateFunction(String input) {
        String aggrFunction = "";
        try {
            int i = input.indexOf(' ');
            if (StringUtils.isNotBlank(input)) {
                String word = input.substring(0, i);
                if (StringUtils.isNotBlank(word)) {
                    aggrFunction = getAggregateFunctionname(word);
                }
            }
        } catch (RuntimeException e) {
            migrationLogService.log(String.format("Failed to get metric progress calculation aggregate function %s", e.getMessage()));
        }
        return aggrFunction;
    }

    /**
     * Unknown words give "".
     */
    private static String getAggregateFunctionname(String word) {
        String aggrFunction = "";
        if ("Count".equalsIgnoreCase(word)) {
            aggrFunction = AggregateTypeEnum.COUNT.getType().toString();
        } else if ("Sum".equalsIgnoreCase(word)) {
            aggrFunction = AggregateTypeEnum.SUM.getType().toString();
        } else if ("Average".equalsIgnoreCase(word)) {
            aggrFunction = AggregateTypeEnum.AVERAGE.getType().toString();
        }
        return aggrFunction;
    }

    /**
     * Splits off the first word and the word after it and hands the remainder to getField. For
     * "Sum of Points field for p = 1": word "Sum", rest "of Points field for p = 1", then " Points
     * field for p = 1". Null or space-free input throws inside the try and yields "".
     */
    private String getFieldName(String input, boolean getJql) {
        try {
            int i = input.indexOf(' ');
            if (!StringUtils.isNotBlank(input)) return "";

            String word = input.substring(0, i);
            String rest = input.substring(i).trim();
            if (!StringUtils.isNotBlank(rest)) return "";

            i = rest.indexOf(' ');
            rest = rest.substring(i);
            return getField(getJql, word, rest);
        } catch (RuntimeException e) {
            migrationLogService.log(String.format("Failed to get metric progress calculation field %s", e.getMessage()));
            return "";
        }
    }

    /**
     * For "Count" the whole remainder, leading space included, is the JQL and the field is "".
     * Otherwise the remainder is split once at "field for": the part before it is the field and
     * the part after it the JQL, both trimmed.
     */
    private static String getField(boolean getJql, String word, String rest) {
        if (StringUtils.isNotBlank(word) && StringUtils.isNotBlank(rest)) {
            if ("Count".equalsIgnoreCase(word.trim())) {
                return getJql ? rest : "";
            } else if (rest.contains("field for")) {
                String[] arr = rest.split("field for", 2);
                if (getJql) {
                    return arr[1].trim();
                } else {
                    return arr[0].trim();
                }
            } else if (rest.contains("Feld f\u00fcr")) {
                String[] arr = rest.split("Feld f\u00fcr", 2);
                if (getJql) {
                    return arr[1].trim();
                } else {
                    return arr[0].trim();
                }
            }
        }
        return "";
    }

    /**
     * Converts an old filter JSON into the new view JSON. Types 1 (OBJECTIVE) and 2 (OBJ_VIEW)
     * read an ObjectiveSearchFilter and type 3 (OBJ_HIERARCHY) a tree filter; any other type or a
     * parse failure returns "{}".
     */
    public String getFilterJsonInNewFormat(String jsonInString, int type, String userTimeZone, ActiveObjects ao) {
        ObjectMapper mapper = new ObjectMapper();
        JsonObject mainObj = new JsonObject();
        try {
            if (type == 1 || type == 2) {
                final ObjectiveSearchFilter filter = mapper.readValue(jsonInString, ObjectiveSearchFilter.class);
                if (filter != null) {
                    setStoreFilterData(type, filter, mainObj, ao);

                    // Dates are formatted in the owner's time zone, so without a zone every date
                    // field is left out.
                    if (StringUtils.isNotBlank(userTimeZone)) {
                        setDatesData(filter, mainObj, userTimeZone);
                        setPunchIn(filter, mainObj, userTimeZone);
                    } else {
                        migrationLogService.log(String.format("### We are skipping the above store filter dates migration due to filter owner time zone is: %s", userTimeZone));
                    }

                    setStatus(filter, mainObj);
                    setCycleAndTeamCondition(type, filter, mainObj, ao);
                    setTeamAndOwnerTeam(filter, mainObj, ao);
                    setConfStatuses(filter, mainObj);
                    final JsonArray levels = getFilterLevels(filter.getTypes());
                    mainObj.add("levels", levels);
                    setProgressFilter(filter, mainObj);
                    setConfidanceFilter(filter, mainObj);

                    final JsonArray teamObjLevelsList = getTeamTypes(filter.getObjLevelsWithTeamType());
                    mainObj.add("teamTypeObjLevels", teamObjLevelsList);
                    setSelectedFiltersAndUnit(type, filter, mainObj, ao);
                }
            } else if (type == 3) {
                final ObjectiveTreeSearchFilter filter = mapper.readValue(jsonInString, ObjectiveTreeSearchFilter.class);
                if (filter != null) {
                    setStatuses(filter, mainObj);
                    setCyclesAndObjective(filter, mainObj, ao);
                    setHierarchyShowTypes(filter, mainObj);
                    setOtherData(filter, mainObj, ao);
                }
            }
        } catch (IOException e) {
            migrationLogService.log(String.format("Exception in objective store filter setting data transfer %s", e.getMessage()));
        }

        return mainObj.toString();
    }

    /**
     * Writes page size, owners and owner condition, then hands off to the created-by, updated-by
     * and label setters.
     */
    private void setStoreFilterData(int type, ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        mainObj.add("maxResults", new JsonPrimitive(filter.getPageSize()));

        final JsonArray owners = new JsonArray();
        if (filter.getOwners() != null) {
            for (String owner : filter.getOwners()) {
                // Only numeric owner ids are kept, translated through the user code 2; owners
                // without a pair are dropped.
                if (StringUtils.isNotBlank(owner) && StringUtils.isNumeric(owner)) {
                    final Long newOwnerId = pKMappingService.getNewId(2, NumberUtils.toLong(owner), ao);
                    if (newOwnerId != null) owners.add(new JsonPrimitive(newOwnerId));
                }
            }
        }
        mainObj.add("owners", owners);

        if (StringUtils.isNotBlank(filter.getOwnerCondition())) {
            // "direct_reports" becomes "directReports" and "team_mates" becomes "teamMates"; any
            // other condition is copied unchanged. The created-by and updated-by setters below
            // apply the same renaming.
            if (filter.getOwnerCondition().equalsIgnoreCase("direct_reports")) {
                mainObj.add("ownerCondition", new JsonPrimitive("directReports"));
            } else if (filter.getOwnerCondition().equalsIgnoreCase("team_mates")) {
                mainObj.add("ownerCondition", new JsonPrimitive("teamMates"));
            } else {
                mainObj.add("ownerCondition", new JsonPrimitive(filter.getOwnerCondition()));
            }
        }

        setStoreFilterCreatedData(filter, mainObj, ao);
        setStoreFilterUpdatedData(filter, mainObj, ao);
        setStoreFilterLabelsData(type, filter, mainObj, ao);
    }

    /**
     * Creators are converted like owners: numeric ids through code 2, with unresolved ones
     * dropped.
     */
    private void setStoreFilterCreatedData(ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        final JsonArray createdBy = new JsonArray();
        if (filter.getCreators() != null) {
            for (String creator : filter.getCreators()) {
                if (StringUtils.isNotBlank(creator) && StringUtils.isNumeric(creator)) {
                    final Long newCreatorId = pKMappingService.getNewId(2, NumberUtils.toLong(creator), ao);
                    if (newCreatorId != null) createdBy.add(new JsonPrimitive(newCreatorId));
                }
            }
        }
        mainObj.add("createdBy", createdBy);

        if (StringUtils.isNotBlank(filter.getCreatorCondition())) {
            if (filter.getCreatorCondition().equalsIgnoreCase("direct_reports")) {
                mainObj.add("createdByCondition", new JsonPrimitive("directReports"));
            } else if (filter.getCreatorCondition().equalsIgnoreCase("team_mates")) {
                mainObj.add("createdByCondition", new JsonPrimitive("teamMates"));
            } else {
                mainObj.add("createdByCondition", new JsonPrimitive(filter.getCreatorCondition()));
            }
        }
    }

    /**
     * Modifiers are converted like owners: numeric ids through code 2, with unresolved ones
     * dropped.
     */
    private void setStoreFilterUpdatedData(ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        final JsonArray updatedBy = new JsonArray();
        if (filter.getModifiers() != null) {
            for (String updated_By : filter.getModifiers()) {
                if (StringUtils.isNotBlank(updated_By) && StringUtils.isNumeric(updated_By)) {
                    final Long upDatedById = pKMappingService.getNewId(2, NumberUtils.toLong(updated_By), ao);
                    if (upDatedById != null) updatedBy.add(new JsonPrimitive(upDatedById));
                }
            }
        }
        mainObj.add("updatedBy", updatedBy);

        if (StringUtils.isNotBlank(filter.getModifierCondition())) {
            if (filter.getModifierCondition().equalsIgnoreCase("direct_reports")) {
                mainObj.add("updatedByCondition", new JsonPrimitive("directReports"));
            } else if (filter.getModifierCondition().equalsIgnoreCase("team_mates")) {
                mainObj.add("updatedByCondition", new JsonPrimitive("teamMates"));
            } else {
                mainObj.add("updatedByCondition", new JsonPrimitive(filter.getModifierCondition()));
            }
        }
    }

    /**
     * Numeric label ids are translated through code 4, the label code of migrateObjectiveLabel.
     * OBJ_VIEW filters (type 2) always get the condition "anyOf".
     */
    private void setStoreFilterLabelsData(int type, ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        final JsonArray labelsList = new JsonArray();
        if (filter.getLabels() != null) {
            for (String labels : filter.getLabels()) {
                if (StringUtils.isNotBlank(labels) && StringUtils.isNumeric(labels)) {
                    final Long labelsId = pKMappingService.getNewId(4, NumberUtils.toLong(labels), ao);
                    if (labelsId != null) labelsList.add(new JsonPrimitive(labelsId));
                }
            }
        }
        mainObj.add("labels", labelsList);

        if (type == 2) {
            mainObj.add("labelCondition", new JsonPrimitive("anyOf"));
        } else {
            setLabelConditionData(filter, mainObj);
        }

        setStoreFilterTeamTypesData(filter, mainObj, ao);
    }

    /**
     * "notempty" becomes "nonEmpty", "oneof" "anyOf" and "noneof" "noneOf"; unknown conditions are
     * copied, and a blank condition writes nothing.
     */
    private static void setLabelConditionData(ObjectiveSearchFilter filter, JsonObject mainObj) {
        if (StringUtils.isNotBlank(filter.getLabelCondition())) {
            if (filter.getLabelCondition().equalsIgnoreCase("notempty")) {
                mainObj.add("labelCondition", new JsonPrimitive("nonEmpty"));
            } else if (filter.getLabelCondition().equalsIgnoreCase("oneof")) {
                mainObj.add("labelCondition", new JsonPrimitive("anyOf"));
            } else if (filter.getLabelCondition().equalsIgnoreCase("noneof")) {
                mainObj.add("labelCondition", new JsonPrimitive("noneOf"));
            } else if (filter.getLabelCondition().equalsIgnoreCase("allof")) {
                mainObj.add("labelCondition", new JsonPrimitive("anyOf"));
            } else {
                mainObj.add("labelCondition", new JsonPrimitive(filter.getLabelCondition()));
            }
        } // nothing for empty.
    }

    private void setStoreFilterTeamTypesData(ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        // Only numeric team level ids with a pair are kept; the key is written even when the array
        // is empty.
        final JsonArray teamLevelsList = new JsonArray();
        if (filter.getTeamLevels() != null) {
            for (String labels : filter.getTeamLevels()) {
                if (StringUtils.isNotBlank(labels) && StringUtils.isNumeric(labels)) {
                    final Long labelsId = pKMappingService.getNewId(4, NumberUtils.toLong(labels), ao);
                    if (labelsId != null) teamLevelsList.add(new JsonPrimitive(labelsId));
                }
            }
        }
        mainObj.add("teamLevels", teamLevelsList);
    }

    /**
     * Writes start and due dates first, then the due, created and updated date ranges. "lt"
     * becomes "before" and "gt" "after"; other conditions are copied.
     */
    private static void setDatesData(ObjectiveSearchFilter filter, JsonObject mainObj, String userTimeZone) {
        setStartDueDatesData(filter, mainObj, userTimeZone);

        if (StringUtils.isNotBlank(filter.getDueDateCondition())) {
            if (filter.getDueDateCondition().equalsIgnoreCase("lt")) {
                mainObj.add("dueDateCondition", new JsonPrimitive("before"));
            } else if (filter.getDueDateCondition().equalsIgnoreCase("gt")) {
                mainObj.add("dueDateCondition", new JsonPrimitive("after"));
            } else {
                mainObj.add("dueDateCondition", new JsonPrimitive(filter.getDueDateCondition()));
            }
        }

        if (filter.getFromCreatedDate() != null)
            mainObj.add("createdDateFrom", new JsonPrimitive(DateFormatter.formatDate(filter.getFromCreatedDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (filter.getToCreatedDate() != null)
            mainObj.add("createdDateTo", new JsonPrimitive(DateFormatter.formatDate(filter.getToCreatedDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (StringUtils.isNotBlank(filter.getCreatedDateCondition()))
            mainObj.add("createdDateCondition", new JsonPrimitive(filter.getCreatedDateCondition()));

        if (filter.getFromModifiedDate() != null)
            mainObj.add("updatedDateFrom", new JsonPrimitive(DateFormatter.formatDate(filter.getFromModifiedDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (filter.getToModifiedDate() != null)
            mainObj.add("updatedDateTo", new JsonPrimitive(DateFormatter.formatDate(filter.getToModifiedDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (StringUtils.isNotBlank(filter.getModifiedDateCondition()))
            mainObj.add("updatedDateCondition", new JsonPrimitive(filter.getModifiedDateCondition()));
    }

    private static void setStartDueDatesData(ObjectiveSearchFilter filter, JsonObject mainObj, String userTimeZone) {
        // Start and due date ranges are formatted the same way, and start conditions are renamed
        // like the due conditions.
        if (filter.getFromStartDate() != null)
            mainObj.add("startDateFrom", new JsonPrimitive(DateFormatter.formatDate(filter.getFromStartDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (filter.getToStartDate() != null)
            mainObj.add("startDateTo", new JsonPrimitive(DateFormatter.formatDate(filter.getToStartDate().toDate(), "yyyy-MM-dd",userTimeZone)));

        if (StringUtils.isNotBlank(filter.getStartDateCondition())) {
            if (filter.getStartDateCondition().equalsIgnoreCase("lt")) {
                mainObj.add("startDateCondition", new JsonPrimitive("before"));
            } else if (filter.getStartDateCondition().equalsIgnoreCase("gt")) {
                mainObj.add("startDateCondition", new JsonPrimitive("after"));
            } else {
                mainObj.add("startDateCondition", new JsonPrimitive(filter.getStartDateCondition()));
            }
        }

        if (filter.getFromDate() != null)
            mainObj.add("dueDateFrom", new JsonPrimitive(DateFormatter.formatDate(filter.getFromDate().toDate(), "yyyy-MM-dd",userTimeZone)));

        if (filter.getToDate() != null)
            mainObj.add("dueDateTo", new JsonPrimitive(DateFormatter.formatDate(filter.getToDate().toDate(), "yyyy-MM-dd",userTimeZone)));
    }

    private static void setPunchIn(ObjectiveSearchFilter filter, JsonObject mainObj, String userTimeZone) {
        // Punch-in dates become the lastPunchIn range; the condition is copied unchanged.
        if (filter.getFromPunchInDate() != null)
            mainObj.add("lastPunchInFrom", new JsonPrimitive(DateFormatter.formatDate(filter.getFromPunchInDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (filter.getToPunchInDate() != null)
            mainObj.add("lastPunchInTo", new JsonPrimitive(DateFormatter.formatDate(filter.getToPunchInDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (StringUtils.isNotBlank(filter.getPunchInDateCondition()))
            mainObj.add("lastPunchInCondition", new JsonPrimitive(filter.getPunchInDateCondition()));
    }

    /**
     * Without old statuses an empty array is written, so the "statuses" key is present either way.
     */
    private static void setStatus(ObjectiveSearchFilter filter, JsonObject mainObj) {
        if (filter.getStatuses() != null) {
            setViewStatus(filter, mainObj);
        } else {
            final JsonArray statuses = new JsonArray();
            mainObj.add("statuses", statuses);
        }
    }

    /**
     * Numeric statuses go through getObjectiveStatus; for example ["1","x","9"] keeps only the
     * in-progress status.
     */
    private static void setViewStatus(ObjectiveSearchFilter filter, JsonObject mainObj) {
        final JsonArray statuses = new JsonArray();
        for (String status : filter.getStatuses()) {
            if (StringUtils.isNotBlank(status) && StringUtils.isNumeric(status)) {
                final Long newStataus = getObjectiveStatus(NumberUtils.toInt(status));
                if (newStataus != null) {
                    statuses.add(new JsonPrimitive(newStataus.intValue()));
                }
            }
        }
        mainObj.add("statuses", statuses);
    }

    /**
     * Cycles are translated through code 21. OBJ_VIEW filters get teamCondition "custom" and no
     * cycle condition; the others copy both conditions.
     */
    private void setCycleAndTeamCondition(int type, ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        final JsonArray cycles = new JsonArray();
        if (filter.getObjectiveCycleId() != null) {
            for (long cycleId : filter.getObjectiveCycleId()) {
                final Long newCycleId = pKMappingService.getNewId(21, cycleId, ao);
                if (newCycleId != null) cycles.add(new JsonPrimitive(newCycleId));
            }
        }
        mainObj.add("cycles", cycles);
        if (type == 2) {
            mainObj.add("teamCondition", new JsonPrimitive("custom"));
        } else {
            mainObj.add("cycleCondition", new JsonPrimitive(filter.getCycleCondition()));
            if (StringUtils.isNotBlank(filter.getTeamCondition()))
                mainObj.add("teamCondition", new JsonPrimitive(filter.getTeamCondition()));
        }
    }

    /**
     * Team and owner team ids are translated through code 5; ids without a pair are dropped.
     */
    private void setTeamAndOwnerTeam(ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        final JsonArray teams = new JsonArray();
        if (filter.getTeamIds() != null) {
            for (final long id : filter.getTeamIds()) {
                final Long newTeamId = pKMappingService.getNewId(5, id, ao);
                if (newTeamId != null) teams.add(new JsonPrimitive(newTeamId));
            }
        }
        mainObj.add("teams", teams);

        final JsonArray ownerTeams = new JsonArray();
        if (filter.getOwnerTeamIds() != null) {
            for (final long id : filter.getOwnerTeamIds()) {
                final Long newTeamId = pKMappingService.getNewId(5, id, ao);
                if (newTeamId != null) ownerTeams.add(new JsonPrimitive(newTeamId));
            }
        }
        mainObj.add("ownerTeams", ownerTeams);
    }

    /**
     * Confidence status values are copied as stored, without translation.
     */
    private static void setConfStatuses(ObjectiveSearchFilter filter, JsonObject mainObj) {
        final JsonArray confStatuses = new JsonArray();
        if (filter.getConfidenceStatuses() != null) {
            for (int id : filter.getConfidenceStatuses()) {
                confStatuses.add(new JsonPrimitive(id));
            }
        }
        mainObj.add("confStatuses", confStatuses);
    }

    /**
     * searchBy "objective", "owner" and "team" become 1, 2 and 3. Positive team and unit ids are
     * translated through codes 5 and 6.
     */
    private void setOtherData(ObjectiveTreeSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        if (StringUtils.isNotBlank(filter.getSearchBy())) {
            if (filter.getSearchBy().equalsIgnoreCase("objective")) {
                mainObj.add("hierarchySearchBy", new JsonPrimitive(1));
            } else if (filter.getSearchBy().equalsIgnoreCase("owner")) {
                mainObj.add("hierarchySearchBy", new JsonPrimitive(2));
            } else if (filter.getSearchBy().equalsIgnoreCase("team")) {
                mainObj.add("hierarchySearchBy", new JsonPrimitive(3));
            }
        }

        if (filter.getTeamId() > 0) {
            final Long newTeamId = pKMappingService.getNewId(5, filter.getTeamId(), ao);
            if (newTeamId != null) mainObj.add("team", new JsonPrimitive(newTeamId));
        }

        if (filter.getUnitId() > 0) {
            final Long  unitId = pKMappingService.getNewId(6, (long) filter.getUnitId(), ao);
            if (unitId != null) mainObj.add("unitId", new JsonPrimitive(unitId));
        }

        // migrateStoreFilter has already replaced the owner username with the new user id when the
        // user was found; text that is not a number becomes 0.
        if (StringUtils.isNotBlank(filter.getOwner())) {
            mainObj.add("owner", new JsonPrimitive(NumberUtils.toInt(filter.getOwner())));
        }

        mainObj.add("visible", new JsonPrimitive(filter.isVisible()));
    }

    /**
     * Each enabled flag adds its fixed number: OKRs 0, actions 1, contained issues 2 and sub-tasks
     * 3.
     */
    private static void setHierarchyShowTypes(ObjectiveTreeSearchFilter filter, JsonObject mainObj) {
        final JsonArray hierarchyShowTypes = new JsonArray();
        if (filter.isShowOkr()) hierarchyShowTypes.add(new JsonPrimitive(0));
        if (filter.isShowActions()) hierarchyShowTypes.add(new JsonPrimitive(1));
        if (filter.isShowContainedIssues()) hierarchyShowTypes.add(new JsonPrimitive(2));
        if (filter.isShowSubTasks()) hierarchyShowTypes.add(new JsonPrimitive(3));
        mainObj.add("hierarchyShowTypes", hierarchyShowTypes);
    }

    /**
     * Tree filter statuses are converted like list statuses: numeric ones through
     * getObjectiveStatus, with unknown ones dropped.
     */
    private static void setStatuses(ObjectiveTreeSearchFilter filter, JsonObject mainObj) {
        final JsonArray statuses = new JsonArray();
        if (filter.getStatuses() != null) {
            for (String status : filter.getStatuses()) {
                if (StringUtils.isNotBlank(status) && StringUtils.isNumeric(status)) {
                    final Long newStataus = getObjectiveStatus(NumberUtils.toInt(status));
                    setStatus(newStataus, statuses);
                }
            }
        }
        mainObj.add("statuses", statuses);
    }

    private static void setStatus(Long newStataus, JsonArray statuses) {
        if (newStataus != null) statuses.add(new JsonPrimitive(newStataus.intValue()));
    }

    /**
     * Cycle ids are translated through code 21 and a positive objective id through code 23; the
     * objective is written under "id".
     */
    private void setCyclesAndObjective(ObjectiveTreeSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        final JsonArray cycles = new JsonArray();
        if (filter.getCycleIds() != null) {
            for (String cycleId : filter.getCycleIds()) {
                if (StringUtils.isNotBlank(cycleId) && StringUtils.isNumeric(cycleId)) {
                    final Long newCycleId = this.pKMappingService.getNewId(21, NumberUtils.toLong(cycleId), ao);
                    if (newCycleId != null) {
                        cycles.add(new JsonPrimitive(newCycleId));
                    }
                }
            }
        }
        mainObj.add("cycles", cycles);

        if (filter.getObjectiveId() > 0) {
            final Long newObjId = this.pKMappingService.getNewId(23, filter.getObjectiveId(), ao);
            if (newObjId != null) {
                mainObj.add("id", new JsonPrimitive(newObjId));
            }
        }
    }

    /**
     * Returns the new column names joined by commas, for example "title,owner"; a parse failure
     * returns "".
     */
    public String getFilterColumnsInNewFormat(String jsonInString) {
        ObjectMapper mapper = new ObjectMapper();
        List<String> colList = new ArrayList<>();
        try {
            ObjectiveSearchFilter filter = mapper.readValue(jsonInString, ObjectiveSearchFilter.class);
            if (filter != null) {
                setColumnList(filter, colList);
            }
        } catch (IOException e) {
            this.migrationLogService.log(String.format("Exception in objective store filter column data transfer %s", e.getMessage()));
        }
        return String.join(",", colList);
    }

    /**
     * Each old column id becomes its new name and unknown ids are dropped; without a column list
     * the five default columns are used.
     */
    private static void setColumnList(ObjectiveSearchFilter filter, List<String> colList) {
        if (filter.getColumns() != null) {
            for (int column : filter.getColumns()) {
                if (column == OkrColumnsEnum.TITLE_COLUMN.getId()) {
                    colList.add("title");
                } else if (column == OkrColumnsEnum.ID_COLUMN.getId()) {
                    colList.add("id");
                } else if (column == OkrColumnsEnum.OWNER_COLUMN.getId()) {
                    colList.add("owner");
                } else if (column == OkrColumnsEnum.STATUS_COLUMN.getId()) {
                    colList.add("status");
                } else if (column == OkrColumnsEnum.PROGRESS_COLUMN.getId()) {
                    colList.add("progress");
                } else if (column == OkrColumnsEnum.DUE_DATE_COLUMN.getId()) {
                    colList.add("dueDate");
                } else if (column == OkrColumnsEnum.START_DATE_COLUMN.getId()) {
                    colList.add("startDate");
                } else if (column == OkrColumnsEnum.WEIGHT_COLUMN.getId()) {
                    colList.add("weight");
                } else if (column == OkrColumnsEnum.OBJECTIVE_CYCLE_COLUMN.getId()) {
                    colList.add("objectiveCycle");
                } else if (column == OkrColumnsEnum.CREATED_DATE_COLUMN.getId()) {
                    colList.add("created");
                } else if (column == OkrColumnsEnum.MODIFIED_DATE_COLUMN.getId()) {
                    colList.add("modified");
                } else if (column == OkrColumnsEnum.CREATED_BY_COLUMN.getId()) {
                    colList.add("createdBy");
                } else if (column == OkrColumnsEnum.MODIFIED_BY_COLUMN.getId()) {
                    colList.add("modifiedBy");
                } else if (column == OkrColumnsEnum.LABELS_COLUMN.getId()) {
                    colList.add("labels");
                } else if (column == OkrColumnsEnum.GRADES_COLUMN.getId()) {
                    colList.add("grades");
                } else if (column == OkrColumnsEnum.LAST_PUNCH_IN_COLUMN.getId()) {
                    colList.add("lastPunchIn");
                } else if (column == OkrColumnsEnum.CONFIDENCE_STATUS_COLUMN.getId()) {
                    colList.add("confidenceStatus");
                } else if (column == OkrColumnsEnum.OWNER_TEAMS_COLUMN.getId()) {
                    colList.add("ownerTeams");
                } else if (column == OkrColumnsEnum.TEAM_COLUMN.getId()) {
                    colList.add("team");
                } else if (column == OkrColumnsEnum.UNIT_COLUMN.getId()) {
                    colList.add("unit");
                } else if (column == OkrColumnsEnum.DESCRIPTION_COLUMN.getId()) {
                    colList.add("description");
                } else if (column == OkrColumnsEnum.LATEST_COMMENT_COLUMN.getId()) {
                    colList.add("latestComment");
                } else if (column == OkrColumnsEnum.GRADE_REMARKS_COLUMN.getId()) {
                    colList.add("gradesRemark");
                } else if (column == OkrColumnsEnum.CONF_STATUS_SCORE_COLUMN.getId()) {
                    colList.add("confidenceScore");
                } else if (column == OkrColumnsEnum.VISIBILITY_COLUMN.getId()) {
                    colList.add("visibility");
                } else if (column == OkrColumnsEnum.LATEST_COMMENT_BY_COLUMN.getId()) {
                    colList.add("commentBy");
                } else if (column == OkrColumnsEnum.LATEST_COMMENT_DATE_COLUMN.getId()) {
                    colList.add("commentDate");
                } else if (column == OkrColumnsEnum.CONTRIBUTE_TO_OBJ_ID_COLUMN.getId()) {
                    colList.add("contributingToId");
                } else if (column == OkrColumnsEnum.CONTRIBUTE_TO_OBJ_COLUMN.getId()) {
                    colList.add("contributingToTitle");
                } else if (column == OkrColumnsEnum.GRADE_ON.getId()) {
                    colList.add("gradedOn");
                } else if (column == OkrColumnsEnum.GRADE_BY.getId()) {
                    colList.add("gradedBy");
                }
            }
        } else {
            colList.add("title");
            colList.add("owner");

            colList.add("status");
            colList.add("progress");
            colList.add("dueDate");
        }
    }

    /**
     * A set removes duplicate levels, and a HashSet keeps no order: for example [1,1,3] yields two
     * levels in whatever order the set iterates.
     */
    private static JsonArray getFilterLevels(int[] types) {
        Set<Long> levelsList = new HashSet<>();
        JsonArray levels = new JsonArray();
        if (types != null) {
            for (int id : types) {
                Long newType = (long) id;
                if (id == 1) {
                    newType = ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType();
                } else if (id == 2) {
                    newType = ObjectiveTypeEnum.OBJECTIVE_TEAM.getType();
                } else if (id == 3) {
                    newType = ObjectiveTypeEnum.OBJECTIVE_USER.getType();
                }
                levelsList.add(newType);
            }
        }
        for (Long id : levelsList) {
            levels.add(new JsonPrimitive(id));
        }
        return levels;
    }

    /**
     * "eq", "lt" and "gt" become "equalTo", "lessThan" and "moreThan"; other conditions are
     * copied.
     */
    private static void setProgressFilter(ObjectiveSearchFilter filter, JsonObject mainObj) {
        if (filter.getProgressMin() != null) {
            mainObj.add("minProgress", new JsonPrimitive(filter.getProgressMin()));
        }

        if (filter.getProgressMax() != null) {
            mainObj.add("maxProgress", new JsonPrimitive(filter.getProgressMax()));
        }

        if (StringUtils.isNotBlank(filter.getProgressCondition())) {
            if (filter.getProgressCondition().equalsIgnoreCase("eq")) {
                mainObj.add("progressCondition", new JsonPrimitive("equalTo"));
            } else if (filter.getProgressCondition().equalsIgnoreCase("lt")) {
                mainObj.add("progressCondition", new JsonPrimitive("lessThan"));
            } else if (filter.getProgressCondition().equalsIgnoreCase("gt")) {
                mainObj.add("progressCondition", new JsonPrimitive("moreThan"));
            } else {
                mainObj.add("progressCondition", new JsonPrimitive(filter.getProgressCondition()));
            }
        }

    }

    /**
     * Same renaming as progress, plus "not_available" becoming "notAvailable".
     */
    private static void setConfidanceFilter(ObjectiveSearchFilter filter, JsonObject mainObj) {
        if (filter.getConfScoreMin() != null) {
            mainObj.add("minScore", new JsonPrimitive(filter.getConfScoreMin()));
        }
        if (filter.getConfScoreMax() != null) {
            mainObj.add("maxScore", new JsonPrimitive(filter.getConfScoreMax()));
        }

        if (StringUtils.isNotBlank(filter.getConfScoreCondition())) {
            if (filter.getConfScoreCondition().equalsIgnoreCase("eq")) {
                mainObj.add("confScoreCondition", new JsonPrimitive("equalTo"));
            } else if (filter.getConfScoreCondition().equalsIgnoreCase("lt")) {
                mainObj.add("confScoreCondition", new JsonPrimitive("lessThan"));

            } else if (filter.getConfScoreCondition().equalsIgnoreCase("gt")) {
                mainObj.add("confScoreCondition", new JsonPrimitive("moreThan"));
            } else if (filter.getConfScoreCondition().equalsIgnoreCase("not_available")) {
                mainObj.add("confScoreCondition", new JsonPrimitive("notAvailable"));
            } else {
                mainObj.add("confScoreCondition", new JsonPrimitive(filter.getConfScoreCondition()));
            }
        }

    }

    /**
     * Converts the "level##team" pairs in two stages: getTeamTypeList rewrites the level codes,
     * and setTeamType keeps qualifying pairs as numbers.
     */
    private static JsonArray getTeamTypes(String[] types) {
        final JsonArray teamObjLevelsList = new JsonArray();
        if (types != null && types.length > 0) {
            final String[] teamType = getTeamTypeList(types);
            if (teamType != null) {
                for (String labels : teamType) {
                    if (StringUtils.isNotBlank(labels)) {
                        String[] strArr = StringUtils.split(labels, "##");
                        setTeamType(strArr, teamObjLevelsList);
                    }
                }
            }
        }
        return teamObjLevelsList;
    }

    /**
     * Only entries of exactly two "##" parts are used. Levels 1 to 3 become the new type followed
     * by "##-1", other levels become the bare number, and null is returned when nothing qualifies.
     */
    private static String[] getTeamTypeList(String[] types) {
        final List<String> teamTypeList = new ArrayList<>();
        for (String str : types) {
            String[] arr = StringUtils.split(str, "##");
            if (arr != null && arr.length == 2) {
                if (NumberUtils.toInt(arr[0]) == 1) {
                    teamTypeList.add((ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType()) + "##-1");
                } else if (NumberUtils.toInt(arr[0]) == 2) {
                    teamTypeList.add((ObjectiveTypeEnum.OBJECTIVE_TEAM.getType()) + "##-1");
                } else if (NumberUtils.toInt(arr[0]) == 3) {
                    teamTypeList.add((ObjectiveTypeEnum.OBJECTIVE_USER.getType()) + "##-1");
                } else {
                    teamTypeList.add(String.valueOf(NumberUtils.toInt(arr[0])));
                }
            }
        }
        String[] teamType = null;
        if (!teamTypeList.isEmpty()) {
            teamType = new String[teamTypeList.size()];
            for (int i = 0; i < teamTypeList.size(); i++) {
                teamType[i] = teamTypeList.get(i);
            }
        }
        return teamType;
    }

    /**
     * A pair is kept only when its first part is "2" and its second part is a positive number made
     * of digits only.
     */
    private static void setTeamType(String[] strArr, JsonArray teamObjLevelsList) {
        if (strArr.length == 2 && strArr[0].equals(String.valueOf(2))
                && StringUtils.isNumeric(strArr[1]) && (Long.valueOf(strArr[1])) > 0) {
            teamObjLevelsList.add(new JsonPrimitive(NumberUtils.toInt(strArr[1])));
        }
    }

    /**
     * Selected filters are converted only for OBJ_VIEW filters (type 2). Unit ids are translated
     * through code 6, with unresolved ones dropped.
     */
    private void setSelectedFiltersAndUnit(int type, ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        if (type == 2) {
            JsonArray selectedFiltersList = getSelectedFiltersList(filter.getSelectedFilters());
            mainObj.add("selectedFilters", selectedFiltersList);
        }
        mainObj.add("isVisible", new JsonPrimitive(filter.isVisible()));

        final JsonArray units = new JsonArray();
        if (filter.getUnits() != null) {
            for (int id : filter.getUnits()) {
                final Long unitId = this.pKMappingService.getNewId(6, Long.valueOf(id), ao);
                if (unitId != null) {
                    units.add(new JsonPrimitive(unitId));
                }
            }
        }
        mainObj.add("units", units);
    }

    private static JsonArray getSelectedFiltersList(String[] selectedFilters) {
        final JsonArray selectedFiltersList = new JsonArray();
        if (selectedFilters != null) {
            for (final String value : selectedFilters) {
                setSelectedFilter(value, selectedFiltersList);
            }
        }
        return selectedFiltersList;
    }

    /**
     * Old filter names become the new keys, for example "cycle" becomes "cycles" and "type"
     * becomes "levels"; unknown names are copied and blank ones dropped.
     */
    private static void setSelectedFilter(String value, JsonArray selectedFiltersList) {
        if (StringUtils.isNotBlank(value)) {
            if (value.equalsIgnoreCase("cycle")) {
                selectedFiltersList.add(new JsonPrimitive("cycles"));
            } else if (value.equalsIgnoreCase("status")) {
                selectedFiltersList.add(new JsonPrimitive("statuses"));
            } else if (value.equalsIgnoreCase("type")) {
                selectedFiltersList.add(new JsonPrimitive("levels"));
            } else if (value.equalsIgnoreCase("owner")) {
                selectedFiltersList.add(new JsonPrimitive("owners"));
            } else if (value.equalsIgnoreCase("label")) {
                selectedFiltersList.add(new JsonPrimitive("labels"));
            } else if (value.equalsIgnoreCase("team")) {
                selectedFiltersList.add(new JsonPrimitive("teams"));
            } else if (value.equalsIgnoreCase("ownerTeam")) {
                selectedFiltersList.add(new JsonPrimitive("ownerTeams"));
            } else {
                selectedFiltersList.add(new JsonPrimitive(value));
            }
        }
    }

    /**
     * Key result fields recorded by name in migrateOkrHistory; the comparison trims the field and
     * ignores case.
     */
    private static boolean isTrue(String field) {
        return "currentValue".equalsIgnoreCase(field.trim())
                || "name".equalsIgnoreCase(field.trim())
                || "originalValue".equalsIgnoreCase(field.trim())
                || "targetValue".equalsIgnoreCase(field.trim());
    }

    /**
     * Shares a migrated view with a team: the view is resolved through code 31 and the team
     * through code 5, and the row is skipped when either is missing.
     */
    private void migrateFilterTeamSharing(ActiveObjects ao, SFTeamSharingMapping oldEntity) {
        final Long filterOldId = (oldEntity.getStoredFilter() != null) ? Long.valueOf(oldEntity.getStoredFilter().getID()) : null;
        final Long filterNewId = this.pKMappingService.getNewId(31, filterOldId, ao);
        final Long newTeamId = this.pKMappingService.getNewId(5, oldEntity.getTeamId(), ao);

        try {
            if (newTeamId != null && filterNewId != null) {
                ao.create(ViewTeamEntity.class, new DBParam("team_id".toUpperCase(), newTeamId),
                        new DBParam("view_id".toUpperCase(), filterNewId));
            } else {
                this.migrationLogService.log(String.format("### We are skipping store filter team migration for the old id: %s due to the data is: \n" +
                        "old_team_id: %s \nold_view_id: %s\nnew_team_id: %s \nnew_view_id: %s", oldEntity.getID(), oldEntity.getTeamId(), filterOldId,
                        newTeamId, filterNewId));
            }
        } catch (Exception e) {
            this.migrationLogService.log(String.format("### Store filter team migration failed, the data is: \nteamId: %s \nviewId: %s",
                    newTeamId, filterNewId));
            throw e;
        }
    }

    /**
     * Shares a migrated view with a user: the view is resolved through code 31 and the user
     * through code 2, and the row is skipped when either is missing.
     */
    private void migrateFilterUserSharing(ActiveObjects ao, SFSharingMapping oldEntity) {
        final Long filterOldId = (oldEntity.getStoredFilter() != null) ? Long.valueOf(oldEntity.getStoredFilter().getID()) : null;
        final Long filterNewId = this.pKMappingService.getNewId(31, filterOldId, ao);
        final Long newUserId = this.pKMappingService.getNewId(2, oldEntity.getUserId(), ao);

        if (newUserId != null && filterNewId != null) {
            try {
                ao.create(ViewUserEntity.class, new DBParam("user_id".toUpperCase(), newUserId),
                        new DBParam("view_id".toUpperCase(), filterNewId));
            } catch (Exception e) {
                this.migrationLogService.log(String.format("### Store filter user migration failed, the data is: \noldId: %s \nuserId: %s \nviewId: %s",
                        oldEntity.getID(), newUserId, filterNewId));
                throw e;
            }

        } else {
            this.migrationLogService.log(String.format("### We are skipping filter user sharing migration for the old id: %s due to the data is: \n" +
                    "old_user_id: %s \nold_filter_id: %s \nnew_user_id: %s \nnew_view_id: %s", oldEntity.getID(), oldEntity.getUserId(), filterOldId,
                    newUserId, filterNewId));
        }
    }

    /**
     * Migrates only OBJECTIVE, OBJ_VIEW and OBJ_HIERARCHY filters whose owner can be found and
     * which have JSON, creating a view plus, for some types, a user link to the owner.
     */
    private void migrateStoreFilter(ActiveObjects ao, Timestamp current, StoredFilterMapping oldEntity) {

        if ("OBJECTIVE".equals(oldEntity.getType()) ||
                "OBJ_VIEW".equals(oldEntity.getType()) ||
                "OBJ_HIERARCHY".equals(oldEntity.getType())) {

            final User ownerUser = this.commonMigrationService.getUserFromDB(oldEntity.getUser(), ao);

            if (ownerUser != null && oldEntity.getFilterJson() != null) {
                this.migrationLogService.log("### Starting store filter migration for id: " + oldEntity.getID());
                String jsonInString = oldEntity.getFilterJson();

                final int sharedWith = getStoreFilterSharedWith(oldEntity.getSharedWith());
                final int type = getStoreFilterType(oldEntity.getType());

                // In hierarchy filters the owner username is replaced with the new user id before
                // conversion; if parsing fails, the original JSON is converted as it is.
                if ("OBJ_HIERARCHY".equals(oldEntity.getType())) {
                    ObjectMapper mapper = new ObjectMapper();
                    ObjectiveTreeSearchFilter filter = new ObjectiveTreeSearchFilter();

                    try {
                        filter = mapper.readValue(jsonInString, ObjectiveTreeSearchFilter.class);

                        if (StringUtils.isNotBlank(filter.getOwner())) {
                            final User newOwnerUser = this.commonMigrationService.getUserFromDB(filter.getOwner(), ao);
                            if (newOwnerUser != null) {
                                filter.setOwner(String.valueOf(newOwnerUser.getId()));
                                String json = mapper.writeValueAsString(filter);
                                jsonInString = json;
                            }
                        }
                    } catch (IOException e) {
                        this.migrationLogService.log(String.format("Exception in OKR hierarchy store fiter owner data transfer %s",
                                e.getMessage()));
                    }
                }

                // The owner's time zone decides how the filter dates are formatted.
                final String settings = this.getFilterJsonInNewFormat(jsonInString, type, ownerUser.getTimeZone(), ao);

                String column = null;
                // Only OBJECTIVE filters (type 1) carry columns; the other views get a null column
                // list.
                if (type == 1) {
                    column = this.getFilterColumnsInNewFormat(jsonInString);
                }

                ViewEntity entity = null;
                // A filter without a name gets "Migrated Filter " plus its old id, for example
                // "Migrated Filter 12".
                final String viewName = oldEntity.getName() == null ? "Migrated Filter " + oldEntity.getID() : oldEntity.getName();
                try {
                    entity = ao.create(ViewEntity.class, new DBParam("name".toUpperCase(), viewName),
                            new DBParam("deleted".toUpperCase(), Boolean.FALSE),
                            new DBParam("filters".toUpperCase(), settings),
                            new DBParam("columns".toUpperCase(), column),
                            new DBParam("shared_with".toUpperCase(), sharedWith),
                            new DBParam("type".toUpperCase(), type),
                            new DBParam("system".toUpperCase(), Boolean.FALSE),
                            new DBParam("owner_id".toUpperCase(), ((ownerUser != null) ? ownerUser.getId() : null)),
                            new DBParam("created".toUpperCase(), current),
                            new DBParam("created_by".toUpperCase(), oldEntity.getUser()),
                            new DBParam("modified".toUpperCase(), current),
                            new DBParam("modified_by".toUpperCase(), oldEntity.getUser()));

                    // View pairs under code 31 are what the filter sharing steps resolve.
                    this.pKMappingService.create(31, (long) oldEntity.getID(), entity.getId(), ao);
                } catch (Exception e) {
                    this.migrationLogService.log(String.format("### Store filter migration failed, the data is: \n" +
                                    "oldId: %s \nname: %s \ntype: %s \nsharedWith: %s",
                            oldEntity.getID(), oldEntity.getName(), type, sharedWith));
                    throw e;
                }

                // OBJ_VIEW and OBJ_HIERARCHY views are linked to their owner unconditionally,
                // OBJECTIVE views only when they were the owner's default.
                if ("OBJ_VIEW".equals(oldEntity.getType()) || "OBJ_HIERARCHY".equals(oldEntity.getType())
                        || (("OBJECTIVE".equals(oldEntity.getType()) && oldEntity.getIsDefault()) && (entity != null && ownerUser != null))) {
                    try {
                        ao.create(UserViewEntity.class, new DBParam("user_id".toUpperCase(), ownerUser.getId()),
                                new DBParam("view_id".toUpperCase(), entity.getId()));
                    } catch (Exception e) {
                        this.migrationLogService.log(String.format("### Store filter user migration failed, the data is: \nuserId: %s \nviewId: %s",
                                ownerUser.getId(), entity.getId()));
                        throw e;
                    }
                }
            } else {
                this.migrationLogService.log(String.format("### We are skipping store filter migration for the old id: %s due to the data is: \n\n" +
                        "old_user: %s \nnew_owner_user_id: %s \nold_filterJson: %s", oldEntity.getID(), oldEntity.getUser(),
                        (ownerUser != null) ? ownerUser.getId() : null, oldEntity.getFilterJson()));
            }
        }

    }


    /**
     * Copies one progress config onto the key result resolved through code 24. Configs without an
     * aggregate function or without a migrated key result are skipped, and the modified fields
     * repeat the created ones.
     */
    private void migrateKrProgressConfig(ActiveObjects ao, ObjectiveKRProgressConfigMapping oldEntity) {

        Long oldKrId = oldEntity.getObjectiveKeyResult() != null ? Long.valueOf(oldEntity.getObjectiveKeyResult().getID()) : null;
        Long newKrId = pKMappingService.getNewId(24, oldKrId, ao);

        try {
            if (null != newKrId && null != oldEntity.getAggrFunction()) {
                ao.create(KeyResultProgConfigEntity.class,
                        new DBParam("aggr_function".toUpperCase(), oldEntity.getAggrFunction()),
                        new DBParam("field".toUpperCase(), oldEntity.getField()),
                        new DBParam("jql".toUpperCase(), oldEntity.getJql()),
                        new DBParam("key_result_id".toUpperCase(), newKrId),
                        new DBParam("created".toUpperCase(), oldEntity.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldEntity.getCreator()),
                        new DBParam("modified".toUpperCase(), oldEntity.getCreated()),
                        new DBParam("modified_by".toUpperCase(), oldEntity.getCreator()));
            } else {
                migrationLogService.log(String.format("### We are skipping KR progress config migration for the old id: %s due to the data is: \nold_keyresult_id: %s \nnew_keyresult_id: %s \nold_aggr_function: %s",
                        oldEntity.getID(), oldKrId, newKrId, oldEntity.getAggrFunction()));
            }
        } catch (Exception e) {
            migrationLogService.log(String.format("### KR progress config migration failed, the data is: \noldId: %s \nkeyResultId: %s \naggrFunction: %s",
                    oldEntity.getID(), newKrId, oldEntity.getAggrFunction()));
            throw e;
        }
    }

    /**
     * Links a migrated objective (code 23) to a migrated label (code 4) and skips the row when
     * either is missing.
     */
    private void migrateObjectiveLabel(ActiveObjects ao, ObjectiveLabelMapping oldEntity) {

        Long oldObjectiveId = oldEntity.getObjective() != null ? Long.valueOf(oldEntity.getObjective().getID()) : null;
        Long newObjectiveId = pKMappingService.getNewId(23, oldObjectiveId, ao);
        Long oldLabelId = oldEntity.getLabel() != null ? Long.valueOf(oldEntity.getLabel().getID()) : null;
        Long newLabelId = pKMappingService.getNewId(4, oldLabelId, ao);

        if (newObjectiveId == null || newLabelId == null) {
            migrationLogService.log(String.format("### We are skipping objective label migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_label_id: %s\nnew_objective_id: %s \nnew_label_id: %s",
                    oldEntity.getID(), oldObjectiveId, oldLabelId, newObjectiveId, newLabelId));
            return;
        }

        try {
            ao.create(ObjectiveLabelEntity.class,
                    new DBParam("label_id".toUpperCase(), newLabelId),
                    new DBParam("objective_id".toUpperCase(), newObjectiveId));
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective labels migration failed, the data is: \noldId: %s \nobjectiveId: %s \nlabelId: %s",
                    oldEntity.getID(), newObjectiveId, newLabelId));
            throw e;
        }
    }

    private void migrateOkrWatcher(ActiveObjects ao, WatcherMapping oldEntity) {

        // The watcher type decides whether the entity id is an objective (code 23) or a key result
        // (code 24). Any other type leaves the entity unresolved and the row is skipped; an
        // unresolved user is stored as null.
        Long oldEntityId = oldEntity.getEntityId() != null ? Long.valueOf(oldEntity.getEntityId().longValue()) : null;
        Long newEntityId = null; //Either objective or key result
        if (Constants.WATCHER_TYPE_OBJECTIVE.equals(oldEntity.getType())) {
            newEntityId = pKMappingService.getNewId(23, oldEntityId, ao);
        } else if (Constants.WATCHER_TYPE_KR.equals(oldEntity.getType())) {
            newEntityId = pKMappingService.getNewId(24, oldEntityId, ao);
        }

        Long oldUserId = oldEntity.getUser() != null ? Long.valueOf(oldEntity.getUser().getID()) : null;
        Long newUserId = pKMappingService.getNewId(2, oldUserId, ao);

        try {
            if (null != newEntityId && oldEntity.getType() != null) {
                ao.create(WatcherEntity.class,
                        new DBParam("entity_id".toUpperCase(), newEntityId),
                        new DBParam("user_id".toUpperCase(), newUserId),
                        new DBParam("type".toUpperCase(), oldEntity.getType()),
                        new DBParam("created".toUpperCase(), oldEntity.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldEntity.getCreator()),
                        new DBParam("modified".toUpperCase(), oldEntity.getCreated()),
                        new DBParam("modified_by".toUpperCase(), oldEntity.getCreator()));
            } else {
                migrationLogService.log(String.format("### We are skipping watcher migration for the old id: %s due to the data is: \nold_entity_id: %s \nold_type: %s \nnew_entity_id: %s",
                        oldEntity.getID(), oldEntityId, oldEntity.getType(), newEntityId));
            }

        } catch (Exception e) {
            migrationLogService.log(String.format("### Okr watcher migration failed, the data is: \noldId: %s \nuserId: %s \ntype: %s \nentityId: %s",
                    oldEntity.getID(), newUserId, oldEntity.getType(), newEntityId));
            throw e;
        }
    }

    private void migrateOkrGrade(ActiveObjects ao, ObjectiveGradeMapping oldGrade) {
        // The type of the graded key result decides the pair table: to-do and metric key results
        // use code 24, Jira issue and JQL key results the link-based code 27.
        Long krType = oldGrade.getOkrType() != null ? getKeyResultType(oldGrade.getOkrType().intValue()) : null;
        Long objectiveOldId = oldGrade.getObjective() != null ? Long.valueOf(oldGrade.getObjective().getID()) : null;
        Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
        //Either a key result id or an issue/JQL key result id, depending on the type
        Long krNewId = null;
        Long krOldId = oldGrade.getOkrId() != null ? oldGrade.getOkrId() : null;

        if (null != krType) {
            if (krType.equals(KeyResultsEnum.TO_DO.getSelection()) || krType.equals(KeyResultsEnum.METRIC.getSelection())) {
                krNewId = pKMappingService.getNewId(24, krOldId, ao);
            } else if (krType.equals(KeyResultsEnum.JIRA_ISSUES.getSelection()) || krType.equals(KeyResultsEnum.JQL.getSelection())) {
                krNewId = pKMappingService.getNewId(27, krOldId, ao);
            }
        }

        User creatorUser = commonMigrationService.getUserFromDB(oldGrade.getCreator(), ao);

        try {
            if (null != objectiveNewId) {
                // The message starts empty; upgradeGradeComment fills it in after all grades
                // exist.
                ObjectiveGradeEntity entity = ao.create(ObjectiveGradeEntity.class,
                        new DBParam("okr_type".toUpperCase(), krType),
                        new DBParam("grade".toUpperCase(), oldGrade.getGrade()),
                        new DBParam("message".toUpperCase(), ""),
                        new DBParam("objective_id".toUpperCase(), objectiveNewId),
                        new DBParam("okr_id".toUpperCase(), krNewId),
                        new DBParam("creator_id".toUpperCase(),
                                (creatorUser != null && creatorUser.getId() != null) ? creatorUser.getId() : null),
                        new DBParam("created".toUpperCase(), oldGrade.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldGrade.getCreator()),
                        new DBParam("modified".toUpperCase(), oldGrade.getModified()),
                        new DBParam("modified_by".toUpperCase(), oldGrade.getModifiedBy()));

                // Grade pairs under code 26 are how setGradeMessage finds the new grades.
                pKMappingService.create(26, oldGrade.getID(), entity.getId(), ao);
            } else {
                migrationLogService.log(String.format("### We are skipping grade migration for the old id: %s due to the data is: \nold_objective_id: %s \nnew_objective_id: %s",
                        oldGrade.getID(), objectiveOldId, objectiveNewId));
            }
        } catch (Exception e) {
            migrationLogService.log(String.format("### Okr grade migration failed, the data is: \noldId: %s \nobjectiveId: %s \nkrId: %s \ncreatorId: %s",
                    oldGrade.getID(), objectiveNewId, krNewId, (creatorUser != null && creatorUser.getId() != null) ? creatorUser.getId() : null));
            throw e;
        }
    }

    private void migrateOkrLink(ActiveObjects ao, Map userMap, Map confidenceStatusMap, ObjectiveLinkMapping oldLink) {
        // 1 and 6 become key results, 7 and 8 key result actions, 3 to 5 relations and 2 objective
        // links. Deleted structural links (types 2 to 5) are dropped, and type 0 or any other type
        // does nothing.
        if (oldLink.getLinkType().intValue() == 6 || oldLink.getLinkType().intValue() == 1) {
            migrateIssueJqlKeyResults(oldLink, ao, userMap, confidenceStatusMap);
        } else if (oldLink.getLinkType().intValue() == 7 || oldLink.getLinkType().intValue() == 8) {
            migrateKRActions(oldLink, ao, userMap);
        } else if ((oldLink.getLinkType().intValue() == 3 || oldLink.getLinkType().intValue() == 4
                || oldLink.getLinkType().intValue() == 5) && oldLink.getIsDeleted().equals(Boolean.FALSE)) {
            migrateObjectiveRelation(oldLink, ao);
        } else if (oldLink.getLinkType().intValue() == 2 && oldLink.getIsDeleted().equals(Boolean.FALSE)) {
            migrateObjectiveLinks(oldLink, ao);
        }
    }

    private void migrateOkrAttachment(ActiveObjects ao, StringBuilder filePathPrefix, AttachmentMapping oldAttachment) {
        // "OBJ" parents resolve through code 23 and become "objective", "KR" parents through code
        // 24 and become "keyresult"; any other parent type leaves the entity unresolved and the
        // row is skipped.
        String parentType = oldAttachment.getParentType();
        Long entityId = null;
        if ("OBJ".equalsIgnoreCase(parentType)) {
            parentType = "objective";
            Long objectiveOldId = (oldAttachment.getParentId() != null) ? Long.valueOf(oldAttachment.getParentId().longValue()) : null;
            entityId = pKMappingService.getNewId(23, objectiveOldId, ao);
        } else if ("KR".equalsIgnoreCase(parentType)) {
            parentType = "keyresult";
            Long krOldId = oldAttachment.getParentId() != null ? oldAttachment.getParentId() : null;
            entityId = pKMappingService.getNewId(24, krOldId, ao);
        }
        try {
            if (null != entityId) {
                final AttachmentEntity created = ao.create(AttachmentEntity.class,
                        new DBParam("entity_type".toUpperCase(), parentType),
                        new DBParam("entity_id".toUpperCase(), entityId),
                        new DBParam("name".toUpperCase(), oldAttachment.getFileName()),
                        new DBParam("size".toUpperCase(), oldAttachment.getSize()),
                        new DBParam("content_type".toUpperCase(), oldAttachment.getMimeType()),
                        new DBParam("deleted".toUpperCase(), Boolean.FALSE),
                        new DBParam("created".toUpperCase(), oldAttachment.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldAttachment.getCreator()),
                        new DBParam("modified".toUpperCase(), oldAttachment.getCreated()),
                        new DBParam("modified_by".toUpperCase(), oldAttachment.getCreator()));

                // The old path uses the stored parent type, not the renamed one, for example
                // <prefix>/OBJ/OBJ-12/40/plan.pdf for attachment 40 of objective 12.
                String oldFilePath = new StringBuilder(filePathPrefix)
                        .append(File.separator).append(oldAttachment.getParentType())
                        .append(File.separator).append(oldAttachment.getParentType())
                        .append("-").append(oldAttachment.getParentId())
                        .append(File.separator).append(oldAttachment.getID())
                        .append(File.separator).append(oldAttachment.getFileName()).toString();

                // The value object carries the new attachment id, so the copied file is stored for
                // the row just created.
                AttachmentVo vo = new AttachmentVo(null, created.getId(), parentType, entityId,
                        oldAttachment.getFileName(), oldAttachment.getSize(), oldAttachment.getMimeType(), null);
                copyFile(vo, oldFilePath);
            } else {
                migrationLogService.log(String.format("### We are skipping attachment migration for the old id: %s due to the data is: \nentityType: %s \noldParentId: %s \nentityId: %s \nold_file_name: %s",
                        oldAttachment.getID(), parentType, oldAttachment.getParentId(), entityId, oldAttachment.getFileName()));
            }
        } catch (Exception e) {
            migrationLogService.log(String.format("### Okr attachment migration failed, the data is: \noldId: %s \nentityType: %s \nentityId: %s \nname: %s",
                    oldAttachment.getID(), parentType, entityId, oldAttachment.getFileName()));
            throw e;
        }
    }

    private void migrateObjectiveCommentSharing(ActiveObjects ao, CommentSharingMapping oldCommentSharing) {

        // Rows without a comment or a username are dropped without a log line.
        if (oldCommentSharing.getObjectiveComment() == null || StringUtils.isBlank(oldCommentSharing.getUsername())) {
            return;
        }

        User user = commonMigrationService.getUserFromDB(oldCommentSharing.getUsername(), ao);
        Long objectiveCommentOldId = oldCommentSharing.getObjectiveComment() != null ?
                Long.valueOf(oldCommentSharing.getObjectiveComment().getID()) : null;
        // Comments resolve through the code 25 pairs written by migrateObjectiveComment.
        Long objectiveCommentNewId = pKMappingService.getNewId(25, objectiveCommentOldId, ao);

        try {
            if (null != objectiveCommentNewId && user != null) {
                ao.create(ObjectiveCommentSharingEntity.class,
                        new DBParam("user_id".toUpperCase(), user.getId()),
                        new DBParam("obj_comment_id".toUpperCase(), objectiveCommentNewId));
            } else {
                migrationLogService.log(String.format("### Unable to locate with username : %s",
                        oldCommentSharing.getUsername()));
                migrationLogService.log(String.format("### We are skipping objective comment sharing migration for the old id: %s due to the data is: \nold_objective_comment_id: %s \nold_user: %s\nnew_objective_comment_id: %s \nnew_user_id: %s",
                        oldCommentSharing.getID(), objectiveCommentOldId, oldCommentSharing.getUsername(),
                        objectiveCommentNewId, user != null ? user.getId() : null));
            }

        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective comment sharing migration failed, the data is: \noldId: %s \nobjectiveCommentId: %s \nuserId: %s",
                    oldCommentSharing.getID(), objectiveCommentNewId, user != null ? user.getId() : null));
            throw e;
        }
    }

    private void migrateObjectiveComment(ActiveObjects ao, ObjectiveCommentMapping oldObjectiveComment) {

        // A missing event counts as the default event.
        Long event = oldObjectiveComment.getEvent() != null ? (long) oldObjectiveComment.getEvent().intValue()
                : ObjectiveCommentEventEnum.DEFAULT.getId().longValue();

        // Grade comments (event 3) are not migrated as comments; upgradeGradeComment copies their
        // text onto the grades instead.
        if (event == null || event.equals(3L)) {
            return;
        }

        User user = commonMigrationService.getUserFromDB(oldObjectiveComment.getCreator(), ao);

        Long krType = oldObjectiveComment.getOkrType() != null ?
                getKeyResultType(oldObjectiveComment.getOkrType().intValue()) : null;
        Long objectiveOldId = oldObjectiveComment.getObjective() != null ? Long.valueOf(oldObjectiveComment.getObjective().getID()) : null;
        Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
        Long krOldId = oldObjectiveComment.getOkrId() != null ? oldObjectiveComment.getOkrId() : null;
        Long krNewId = pKMappingService.getNewId(24, krOldId, ao);
        Long sharedWith = oldObjectiveComment.getSharedWith();

        // The old "selected users" code 2 becomes SELECT_USERS; other values are copied.
        if (oldObjectiveComment.getSharedWith() != null && oldObjectiveComment.getSharedWith().equals(2L))
            sharedWith = SharedWithOptsEnum.SELECT_USERS.getId();

        if (event != null && event.equals(4L))
            event = ObjectiveCommentEventEnum.UPDATE_CONF_STATUS.getId();

        // Comments written by "System" on a key result are attributed to that key result's owner.
        if (oldObjectiveComment.getCreator().equalsIgnoreCase("System") && krNewId != null) {
            KeyResultEntity krMapping = ao.get(KeyResultEntity.class, krNewId);
            if (krMapping != null && krMapping.getOwner() != null) {
                user = new UserVo();
                user.setId(krMapping.getOwner().getId());
            }
        }

        // When the creator cannot be found, the comment falls back to the objective's owner.
        if (user == null && objectiveNewId != null) {

            ObjectiveEntity objMapping = ao.get(ObjectiveEntity.class, objectiveNewId);
            if (objMapping != null && objMapping.getOwner() != null) {
                user = new UserVo();
                user.setId(objMapping.getOwner().getId());
            }

        }

        try {
            // Comments need a migrated objective, a user, a visibility and an event; the key
            // result may be missing.
            if (null != objectiveNewId && user != null && sharedWith != null && event != null) {

                String message = commonMigrationService.getComment(oldObjectiveComment.getMessage(), ao);
                ObjectiveCommentEntity entity = ao.create(ObjectiveCommentEntity.class,
                        new DBParam("message".toUpperCase(), message),
                        new DBParam("objective_id".toUpperCase(), objectiveNewId),
                        new DBParam("okr_id".toUpperCase(), krNewId),
                        new DBParam("user_id".toUpperCase(), user != null ? user.getId() : null),
                        new DBParam("kr_type".toUpperCase(), krType),
                        new DBParam("shared_with".toUpperCase(), sharedWith),
                        new DBParam("event".toUpperCase(), event),
                        new DBParam("created".toUpperCase(), oldObjectiveComment.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldObjectiveComment.getCreator()),
                        new DBParam("modified".toUpperCase(), oldObjectiveComment.getModified()),
                        new DBParam("modified_by".toUpperCase(), oldObjectiveComment.getCreator()));

                // Comment pairs under code 25 are read by migrateObjectiveCommentSharing.
                pKMappingService.create(25, (long) oldObjectiveComment.getID(), entity.getId(), ao);
            } else {
                migrationLogService.log(String.format("### We are skipping objective comment migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_shared_with: %s \nold_event: %s \nold_user: %s\nnew_objective_id: %s \nnew_shared_with: %s \nnew_event: %s \nnew_user: %s",
                        oldObjectiveComment.getID(), objectiveOldId, oldObjectiveComment.getSharedWith(), oldObjectiveComment.getEvent(),
                        oldObjectiveComment.getCreator(), objectiveNewId, sharedWith, event, user != null ? user.getId() : null));
            }
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective comment migration failed, the data is: \noldId: %s \nobjectiveId: %s \nsharedWith: %s \nevent: %s \nuser: %s",
                    oldObjectiveComment.getID(), objectiveNewId, sharedWith, event, user != null ? user.getId() : null));
            throw e;
        }
    }

    /*
     * Migrates objectives, key results, sharing records, confidence statuses and
     * objective cycles from the old data into the new entities. The numeric table
     * codes passed to the PK mapping service are: 5 team, 6 unit, 21 objective
     * cycle, 22 confidence status, 23 objective, 24 objective key result.
     */

	/*
	 ****************
	 * CONFIDENCE STATUS
	 ****************
	 */

	private void migrateConfidenceStatusEntry(final ActiveObjects ao, final Timestamp current,
			final ConfidenceStatusMapping oldConfStatus) {
		// The old display name is kept unless it is the stock English label of a not-available or
		// not-applicable status, which is replaced with the new label.
		String displayName = oldConfStatus.getDisplayName();
		Integer confidanceStatusType = null;

		if ("not_available".equalsIgnoreCase(oldConfStatus.getKey())) {
			if ("Not Available".equalsIgnoreCase(oldConfStatus.getDisplayName())) {
				displayName = ConfidenceStatusEnum.NOT_AVAILABLE.getLabel();
			}

			confidanceStatusType = ConfidenceStatusEnum.NOT_AVAILABLE.getType();
		} else if ("not_applicable".equalsIgnoreCase(oldConfStatus.getKey())) {
			if ("Not Applicable".equalsIgnoreCase(oldConfStatus.getDisplayName())) {
				displayName = ConfidenceStatusEnum.NOT_APPLICABLE.getLabel();
			}

			confidanceStatusType = ConfidenceStatusEnum.NOT_APPLICABLE.getType();
		}

		// Only the three scored statuses carry a score range; the not-available and not-applicable
		// statuses store none.
		boolean isUpgradeScoreRange = false;

		if ("on_track".equalsIgnoreCase(oldConfStatus.getKey())) {
			confidanceStatusType = ConfidenceStatusEnum.ON_TRACK.getType();
			isUpgradeScoreRange = true;
		} else if ("lagging".equalsIgnoreCase(oldConfStatus.getKey())) {
			confidanceStatusType = ConfidenceStatusEnum.LAGGING.getType();
			isUpgradeScoreRange = true;
		} else if ("at_risk".equalsIgnoreCase(oldConfStatus.getKey())) {
			confidanceStatusType = ConfidenceStatusEnum.AT_RISK.getType();
			isUpgradeScoreRange = true;
		}

		Integer scoreRangeFrom = null;
		Integer scoreRangeTo = null;

		// The old score range is a comma separated list; first and last values form the range
		if (isUpgradeScoreRange && StringUtils.isNotBlank(oldConfStatus.getScoreRange())) {
			// For example "0,25,50" gives a range from 0 to 50; the middle values are ignored.
			final List<String> s1 = Lists.newArrayList(oldConfStatus.getScoreRange().split(","));

			if (!s1.isEmpty()) {
				scoreRangeFrom = Integer.valueOf(s1.get(0));
				scoreRangeTo = Integer.valueOf(s1.get(s1.size() - 1));
			}
		}

		try {
			// Old keys outside the five known ones leave the type null and are skipped with a log
			// line.
			if (confidanceStatusType != null) {
				final ConfidenceStatusEntity newConfStatus = ao
						.create(
								ConfidenceStatusEntity.class, new DBParam("name".toUpperCase(),
										displayName),
								new DBParam("color_code".toUpperCase(),
										oldConfStatus.getColorCode()),
								new DBParam("conf_status_type".toUpperCase(),
										confidanceStatusType),
								new DBParam("score_range_from".toUpperCase(), scoreRangeFrom),
								new DBParam("score_range_to".toUpperCase(), scoreRangeTo),
								new DBParam("created".toUpperCase(), current),
								new DBParam("created_by".toUpperCase(), "System"),
								new DBParam("modified".toUpperCase(), current),
								new DBParam("modified_by".toUpperCase(), "System"));

				// Confidence status pairs under code 22 are how objectives, key results, links and
				// history find the new statuses.
				pKMappingService.create(22, Long.valueOf(oldConfStatus.getID()),
						newConfStatus.getId(), ao);
			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective confidence status migration for the old id: %s due to new status type is: %s and the old key is: %s",
						oldConfStatus.getID(), confidanceStatusType, oldConfStatus.getKey()));
			}
		} catch (final Exception e) {
			migrationLogService.log(String.format(
					"### Objective confidence status migration failed, the data is: \noldId: %s \nname: %s \nstatusType: %s",
					oldConfStatus.getID(), displayName, confidanceStatusType));

			throw e;
		}
	}

	/*
	 ****************
	 * OBJECTIVE CYCLE
	 ****************
	 */
	private void migrateObjectiveCycleEntry(final ActiveObjects ao, final ObjectiveCycleMapping oldCycle) {
		// Old cycles are copied one for one, with no skip conditions of their own.
		createObjectiveCycle(oldCycle, ao);
	}

	/*
	 ****************
	 * OBJECTIVE
	 ****************
	 */

	private void migrateObjectiveEntry(final ActiveObjects ao, final Map confidenceStatusMap,
			final ObjectiveMapping oldObjective) {
		// Copies one old objective. Owner, cycle, type, status and a start date are required;
		// confidence status, team and unit are resolved when present.
		final User ownerUser = commonMigrationService.getUserFromDB(oldObjective.getOwner(), ao);
		final Long oldObjCycleId = oldObjective.getObjectiveCycle() != null ? Long.valueOf(oldObjective.getObjectiveCycle().getID()) : null;
		final Long objCycleId = pKMappingService.getNewId(21, oldObjCycleId, ao);
		final Long type = getObjectiveType(oldObjective.getType());
		final Long status = getObjectiveStatus(oldObjective.getStatus());
		final Long confStatusOldId = oldObjective.getConfStatus() != null ? Long.valueOf(oldObjective.getConfStatus().getID()) : null;
		final Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);

		Integer confStatusType = ConfidenceStatusEnum.NOT_AVAILABLE.getType();
		ConfidenceStatus confidenceStatus = null;
		if (confStatusNewId != null) {
			// The map is keyed by new status id, so the old id is translated under code 22 first.
			confidenceStatus = (ConfidenceStatus) confidenceStatusMap.get(confStatusNewId);
			confStatusType = confidenceStatus != null ? confidenceStatus.getConfStatusType() : null;
		}

		final String message = commonMigrationService.getComment(oldObjective.getMessage(), ao);

		final Long oldTeamId = oldObjective.getTeam() != null ? Long.valueOf(oldObjective.getTeam().getID()) : null;
		final Long newTeamId = pKMappingService.getNewId(5, oldTeamId, ao);

		final Long oldUnitId = oldObjective.getUnit() != null ? Long.valueOf(oldObjective.getUnit().getID()) : null;
		final Long unitId = pKMappingService.getNewId(6, oldUnitId, ao);
		Date startDate = oldObjective.getStartDate();

		// An objective without a start date takes its cycle's start date, and is skipped when the
		// cycle has none either.
		if (startDate == null) {
			migrationLogService.log("### Objective start date is null for migration for old objective id: " + oldObjective.getID()
					+ ", so we assign objective cycle start date in that case.");
			final ObjectiveCycleEntity objectiveCycleEntity = ao.get(ObjectiveCycleEntity.class, objCycleId);

			if (objectiveCycleEntity != null && objectiveCycleEntity.getStartDate() != null) {
				startDate = objectiveCycleEntity.getStartDate();
			}
		}

		try {
			if (status != null && ownerUser != null && objCycleId != null && type != null && startDate != null) {
				final ObjectiveEntity entity = ao
						.create(
								ObjectiveEntity.class, new DBParam("due_date".toUpperCase(),
										oldObjective.getDueDate()),
								new DBParam("is_deleted".toUpperCase(), oldObjective.getIsDeleted()),
								new DBParam("message".toUpperCase(), message),
								new DBParam("progress_percentage".toUpperCase(),
										oldObjective.getProgress()),
								new DBParam("punch_in_time".toUpperCase(), oldObjective.getPunchedIn()),
								new DBParam("shared_with".toUpperCase(),
										Long.valueOf(oldObjective.getSharedWith().intValue())),
								new DBParam("start_date".toUpperCase(), startDate),
								new DBParam("status".toUpperCase(), status),
								new DBParam("title".toUpperCase(), oldObjective.getTitle()),
								new DBParam("objective_cycle_id".toUpperCase(), objCycleId),
								new DBParam("owner_id".toUpperCase(), ownerUser.getId()),
								new DBParam("objective_type".toUpperCase(), type),
								new DBParam("team_id".toUpperCase(), newTeamId),
								new DBParam("unit_id".toUpperCase(), unitId),
								new DBParam("conf_status".toUpperCase(), confStatusType),
								new DBParam("conf_score".toUpperCase(),
										getConfidanceScore(oldObjective.getConfidenceScore(), confStatusType)),
								new DBParam("created".toUpperCase(), oldObjective.getCreated()),
								new DBParam("created_by".toUpperCase(), oldObjective.getCreator()),
								new DBParam("modified".toUpperCase(), oldObjective.getModified()),
								new DBParam("modified_by".toUpperCase(), oldObjective.getModifiedBy()));

				ObjectiveEntity updatedEntity = entity;

				final StringBuilder okrConcat = new StringBuilder();
				// Searchable text "OBJ-<new id> <title>", for example "OBJ-12 Grow revenue". It
				// needs the new id, so it is set after the create and saved separately.
				okrConcat.append("OBJ-").append(updatedEntity.getId()).append(" ").append(updatedEntity.getTitle());
				updatedEntity.setOkrConcat(okrConcat.toString());
				updatedEntity.save();

				// Map the old objective id to the new one
				pKMappingService.create(23, Long.valueOf(oldObjective.getID()), entity.getId(), ao);
			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective migration for the old id: %s due to the data is: \nold_status: %s \nold_owner: %s \nold_cycle_id: %s \nold_type: %s \nold_start_date: %s \nold_title: %s\nnew_status: %s \nnew_owner: %s \nnew_cycle_id: %s \nnew_type: %s \nnew_start_date: %s",
						oldObjective.getID(), oldObjective.getStatus(), oldObjective.getOwner(),
						oldObjCycleId, oldObjective.getType(), oldObjective.getStartDate(),
						oldObjective.getTitle(), status, ownerUser != null ? ownerUser.getId() : null,
						objCycleId, type, startDate));
			}
		} catch (final Exception e) {
			migrationLogService.log(String.format(
					"### Objective migration failed, the data is: \noldId: %s \ntitle: %s \nstatus: %s \nowner: %s \ncycleId: %s \nsharedWith: %s \ntype: %s \nstartDate: %s \ndueDate: %s \nConfidanceStatus: %s",
					oldObjective.getID(), oldObjective.getTitle(), status,
					ownerUser != null ? ownerUser.getId() : null, objCycleId, oldObjective.getSharedWith(),
					type, oldObjective.getStartDate(), oldObjective.getDueDate(), confStatusType));

			throw e;
		}
	}

	/*
	 ****************
	 * OBJECTIVE USER SHARING
	 ****************
	 */
	private void migrateObjectiveUserSharingEntry(final ActiveObjects ao,
			final ObjectiveSharingMapping oldObjectiveSharing) {

		// Shares a migrated objective (code 23) with a user found by username; the row is skipped
		// when either is missing.
		final Long objectiveOldId = oldObjectiveSharing.getObjective() != null
				? Long.valueOf(oldObjectiveSharing.getObjective().getID())
				: null;

		final Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
		final User ownerUser = commonMigrationService.getUserFromDB(oldObjectiveSharing.getUsername(), ao);

		try {
			if (ownerUser != null && objectiveNewId != null) {
				ao.create(
						ObjectiveUserSharingEntity.class, new DBParam("objective_id".toUpperCase(),
								objectiveNewId),
						new DBParam("user_id".toUpperCase(),
								ownerUser != null ? ownerUser.getId() : null));
			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective user sharing migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_user: %s\nnew_objective_id: %s \nnew_user_id: %s",
						oldObjectiveSharing.getID(),
						oldObjectiveSharing.getObjective() != null
								? oldObjectiveSharing.getObjective().getID()
								: null,
						oldObjectiveSharing.getUsername(), objectiveNewId,
						ownerUser != null ? ownerUser.getId() : null));
			}
		} catch (

		final Exception e) {
			migrationLogService.log(String.format(
					"### Objective user sharing failed, the data is: \nobjectiveId: %s \nuserId: %s",
					objectiveNewId, ownerUser != null ? ownerUser.getId() : null));

			throw e;
		}
	}

	/*
	 ****************
	 * OBJECTIVE TEAM SHARING
	 ****************
	 */
	private void migrateObjectiveTeamSharingEntry(final ActiveObjects ao,
			final ObjectiveTeamSharingMapping oldObjectiveSharing) {
		// Shares a migrated objective (code 23) with a migrated team (code 5); the row is skipped
		// when either is missing.
		final Long objectiveOldId = oldObjectiveSharing.getObjective() != null
				? Long.valueOf(oldObjectiveSharing.getObjective().getID())
				: null;
		final Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
		final Long oldTeamId = oldObjectiveSharing.getTeam() != null ? Long.valueOf(oldObjectiveSharing.getTeam().getID()) : null;
		final Long newTeamId = pKMappingService.getNewId(5, oldTeamId, ao);

		try {
			if (objectiveNewId != null && newTeamId != null) {
				ao.create(
						ObjectiveTeamSharingEntity.class, new DBParam("objective_id".toUpperCase(),
								objectiveNewId),
						new DBParam("team_id".toUpperCase(), newTeamId));

			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective team sharing migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_team_id: %s\nnew_objective_id: %s \nnew_team_id: %s",
						oldObjectiveSharing.getID(), objectiveOldId, oldTeamId, objectiveNewId, newTeamId));
			}
		} catch (

		final Exception e) {
			migrationLogService.log(String.format(
					"### Objective team sharing failed, the data is: \nobjectiveId: %s \nteamId: %s",
					objectiveNewId, newTeamId));

			throw e;
		}
	}

	/*
	 ****************
	 * OBJECTIVE KEY RESULT
	 ****************
	 */
	private void migrateObjectiveKeyResultEntry(final ActiveObjects ao, final Map confidenceStatusMap,
			final ObjectiveKeyResultMapping oldObjectiveKR) {
		// Copies one old key result under its migrated objective. Objective, index and type are
		// required, and the owner may be missing.
		final User ownerUser = commonMigrationService.getUserFromDB(oldObjectiveKR.getOwner(), ao);
		final Long type = getKeyResultType(oldObjectiveKR.getType());
		final Long objectiveOldId = oldObjectiveKR.getObjective() != null
				? Long.valueOf(oldObjectiveKR.getObjective().getID()) : null;
		final Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);

		// The objective is loaded so that the key result takes the objective's start date.
		final ObjectiveEntity obj = CommonMigrationService.getObjective(objectiveNewId, ao);
		final Long confStatusOldId = oldObjectiveKR.getConfStatus() != null
				? Long.valueOf(oldObjectiveKR.getConfStatus().getID()) : null;
		final Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);

		ConfidenceStatus confidenceStatus = null;
		Integer confStatusType = ConfidenceStatusEnum.NOT_AVAILABLE.getType();

		if (confStatusNewId != null) {
			confidenceStatus = (ConfidenceStatus) confidenceStatusMap.get(confStatusNewId);
			confStatusType = confidenceStatus != null ? confidenceStatus.getConfStatusType() : null;
		}
		final String message = commonMigrationService.getComment(oldObjectiveKR.getMessage(), ao);
		// A missing reminder frequency becomes the NONE frequency.
		final Long frequency = oldObjectiveKR.getFrequency() != null
				? Long.valueOf(oldObjectiveKR.getFrequency().intValue()) : OkrReminderFrequencyEnum.NONE.getId().longValue();

		// An old key result without an index takes the next index of its objective from krService.
		final Integer indexNumber = oldObjectiveKR.getIndexNo() != null ? oldObjectiveKR.getIndexNo()
				: krService.getKrMaxIndexNumber(null, objectiveNewId);

		try {
			if (objectiveNewId != null && indexNumber != null && type != null) {
				final KeyResultEntity entity = ao.create(KeyResultEntity.class,
						new DBParam("title".toUpperCase(), oldObjectiveKR.getName()),
						new DBParam("description".toUpperCase(), message),
						new DBParam("okr_type".toUpperCase(), type),
						new DBParam("objective_id".toUpperCase(), objectiveNewId),
						new DBParam("owner_id".toUpperCase(), ownerUser != null ? ownerUser.getId() : null),
						new DBParam("current_value".toUpperCase(), oldObjectiveKR.getCurrentValue()),
						new DBParam("target_value".toUpperCase(), oldObjectiveKR.getTargetValue()),
						new DBParam("original_value".toUpperCase(), oldObjectiveKR.getOriginalValue()),
						new DBParam("is_deleted".toUpperCase(), oldObjectiveKR.getIsDeleted()),
						new DBParam("start_date".toUpperCase(), obj.getStartDate()),
						new DBParam("due_date".toUpperCase(), oldObjectiveKR.getDueDate()),
						new DBParam("index_number".toUpperCase(), indexNumber),
						new DBParam("reminder_date".toUpperCase(), oldObjectiveKR.getReminder()),
						new DBParam("reminder_frequency".toUpperCase(), frequency),
						new DBParam("weightage".toUpperCase(), oldObjectiveKR.getWeightage() != null
								? Long.valueOf(oldObjectiveKR.getWeightage().longValue()) : null),
						new DBParam("punched_in_time".toUpperCase(), oldObjectiveKR.getPunchedIn()),
						new DBParam("conf_status".toUpperCase(), confStatusType),
						new DBParam("conf_score".toUpperCase(),
								getConfidanceScore(oldObjectiveKR.getConfidenceScore(), confStatusType)),
						new DBParam("progress_cal_formula".toUpperCase(), oldObjectiveKR.getProgressCalFormula()),
						new DBParam("progress_cal_mode".toUpperCase(), oldObjectiveKR.getProgressCalMode()),
						new DBParam("created".toUpperCase(), oldObjectiveKR.getCreated()),
						new DBParam("created_by".toUpperCase(), oldObjectiveKR.getCreator()),
						new DBParam("modified".toUpperCase(), oldObjectiveKR.getModified()),
						new DBParam("modified_by".toUpperCase(), oldObjectiveKR.getModifiedBy()));

				// The searchable text is set first; the pair under code 24 then lets comments,
				// grades, watchers, attachments, progress configs and history find this key
				// result.
				setkeyResultConcatField(entity);
				pKMappingService.create(24, Long.valueOf(oldObjectiveKR.getID()), entity.getId(),
						ao);
			} else {
				migrationLogService.log(String.format(
						"### We are skipping objective key result migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_index_no: %s \nold_type: %s \nold_title: %s\nnew_objective_id: %s \nnew_index_no: %s \nnew_type: %s",
						oldObjectiveKR.getID(), objectiveOldId, oldObjectiveKR.getIndexNo(),
						oldObjectiveKR.getType(), oldObjectiveKR.getName(), objectiveNewId, indexNumber,
						type));
			}
		} catch (final Exception e) {
			migrationLogService.log(String.format(
					"### Objective key result migration failed, the data is: \noldId: %s \nobjectiveId: %s \nindexNo: %s \ntype: %s \nfrequency: %s \nconfidanceStatus: %s \nprogCalMode: %s",
					oldObjectiveKR.getID(), objectiveNewId, indexNumber, type,
					oldObjectiveKR.getFrequency(), confStatusType, oldObjectiveKR.getProgressCalMode()));

			throw e;
		}
	}

	/*
	 * Row handlers of the ao.stream calls above: each hands one old row to its entry method.
	 */
	private void handleObjectiveCycle(final ActiveObjects ao, final ObjectiveCycleMapping row) {
		migrateObjectiveCycleEntry(ao, row);
	}

	private void handleConfidenceStatus(final ActiveObjects ao, final Timestamp current, final ConfidenceStatusMapping row) {
		migrateConfidenceStatusEntry(ao, current, row);
	}

	private void handleObjective(final ActiveObjects ao, final Map confidenceStatusMap, final ObjectiveMapping row) {
		migrateObjectiveEntry(ao, confidenceStatusMap, row);
	}

	private void handleObjectiveUserSharing(final ActiveObjects ao, final ObjectiveSharingMapping row) {
		migrateObjectiveUserSharingEntry(ao, row);
	}

	private void handleObjectiveTeamSharing(final ActiveObjects ao, final ObjectiveTeamSharingMapping row) {
		migrateObjectiveTeamSharingEntry(ao, row);
	}

	private void handleObjectiveKeyResult(final ActiveObjects ao, final Map confidenceStatusMap, final ObjectiveKeyResultMapping row) {
		migrateObjectiveKeyResultEntry(ao, confidenceStatusMap, row);
	}

	private void handleObjectiveComment(final ActiveObjects ao, final ObjectiveCommentMapping row) {
		migrateObjectiveComment(ao, row);
	}

	private void handleObjectiveCommentSharing(final ActiveObjects ao, final CommentSharingMapping row) {
		migrateObjectiveCommentSharing(ao, row);
	}

	private void handleOkrAttachment(final ActiveObjects ao, final StringBuilder filePathPrefix, final AttachmentMapping row) {
		migrateOkrAttachment(ao, filePathPrefix, row);
	}

	private void handleOkrLink(final ActiveObjects ao, final Map userMap, final Map confidenceStatusMap, final ObjectiveLinkMapping row) {
		migrateOkrLink(ao, userMap, confidenceStatusMap, row);
	}

	private void handleOkrGrade(final ActiveObjects ao, final ObjectiveGradeMapping row) {
		migrateOkrGrade(ao, row);
	}

	private void handleOkrWatcher(final ActiveObjects ao, final WatcherMapping row) {
		migrateOkrWatcher(ao, row);
	}

	private void handleObjectiveLabel(final ActiveObjects ao, final ObjectiveLabelMapping row) {
		migrateObjectiveLabel(ao, row);
	}

	private void handleKrProgressConfig(final ActiveObjects ao, final ObjectiveKRProgressConfigMapping row) {
		migrateKrProgressConfig(ao, row);
	}

	private void handleStoreFilter(final ActiveObjects ao, final Timestamp current, final StoredFilterMapping row) {
		migrateStoreFilter(ao, current, row);
	}

	private void handleFilterUserSharing(final ActiveObjects ao, final SFSharingMapping row) {
		migrateFilterUserSharing(ao, row);
	}

	private void handleFilterTeamSharing(final ActiveObjects ao, final SFTeamSharingMapping row) {
		migrateFilterTeamSharing(ao, row);
	}
}
