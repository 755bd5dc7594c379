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

@Component
public class OKRMigrationService {
    private final PKMappingService pKMappingService;
    private final MigrationLogService migrationLogService;
    protected final JiraService jiraService;
    protected final CommonMigrationService commonMigrationService;

    private final FileStoreService fileStoreService;

    private final KeyResultService krService;

    public static final int ES_OBJ_CYCLE_STATUS_READY_TO_CLOSE = 5;
    public static final int ES_OBJ_CYCLE_STATUS_ARCHIVED = 4;


    public static final int ES_OBJECTIVE_GRADING_TYPE_RADIO = 1;
    public static final int ES_OBJECTIVE_GRADING_TYPE_SCALE = 2;
    public static final int ES_OBJECTIVE_GRADING_TYPE_NONE = 3;

    public static final int ES_OBJECTIVE_TYPE_COMPANY = 1;
    public static final int ES_OBJECTIVE_TYPE_TEAM = 2;
    public static final int ES_OBJECTIVE_TYPE_INDIVIDUAL = 3;

    public static final int ES_OBJ_KEY_RESULT_TYPE_CHECKBOX = 1;
    public static final int ES_OBJ_KEY_RESULT_TYPE_KPI = 2;
    public static final int ES_OBJ_KEY_RESULT_TYPE_ISSUE = 3;
    public static final int ES_OBJ_KEY_RESULT_TYPE_JQL = 4;

    public static final long ES_COMMENT_SHARED_WITH_SELECTED = 2;

    public static final long ES_OBJ_COMMENT_EVENT_UPDATE_CONFIDENCE = 4L;


    public static final int ES_OKR_LINK_TYPE_OBJ_KR = 0;
    public static final int ES_OKR_LINK_TYPE_OBJ_ISSUE = 1;
    public static final int ES_OKR_LINK_TYPE_OBJ_OBJ = 2;
    public static final int ES_OKR_LINK_TYPE_OBJ_CLONED = 3;
    public static final int ES_OKR_LINK_TYPE_OBJ_MOVED = 4;
    public static final int ES_OKR_LINK_TYPE_OBJ_CARRIED_FORWARD = 5;
    public static final int ES_OKR_LINK_TYPE_OBJ_JQL = 6;
    public static final int ES_OKR_LINK_TYPE_KR_ISSUE = 7;
    public static final int ES_OKR_LINK_TYPE_KR_JQL = 8;

    public static final int ES_OBJECTIVE_STATUS_READY = 0;
    public static final int ES_OBJECTIVE_STATUS_IN_PROGRESS = 1;
    public static final int ES_OBJECTIVE_STATUS_OPEN = 2;
    public static final int ES_OBJECTIVE_STATUS_COMPLETED = 3;
    public static final int ES_OBJECTIVE_STATUS_DEFERRED = 4;
    public static final int ES_OBJECTIVE_STATUS_READY_FOR_GRADING = 5;
    public static final int ES_OBJECTIVE_STATUS_CARRIED_FORWARD = 6;
    public static final int ES_OBJECTIVE_STATUS_READY_TO_CLOSE = 7;

    public static final int ES_OBJ_COMMENT_EVENT_GRADE = 3;
    public static final int ES_FILTER_SHARED_WITH_SELF = 1;
    public static final int ES_FILTER_SHARED_WITH_SELECTED = 2;

    public static final int ES_FILTER_SHARED_WITH_ALL = 3;

    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String ES_FILTER_TYPE_OBJECTIVE = "OBJECTIVE";
    public static final String ES_FILTER_TYPE_OBJ_HIERARCHY = "OBJ_HIERARCHY";
    public static final String ES_FILTER_TYPE_OBJ_VIEW = "OBJ_VIEW";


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



    private final TransactionalExecutorFactory executorFactory;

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
     * Streams only the mapped columns of the old cycle table and migrates each row in turn. The
     * order of rows follows the stream.
     */
    public void migrateObjectiveCycles(final ActiveObjects ao) {
        migrationLogService.log("### ### Starting objective cycles migration");
        final String querySelect =
                MigrationUtil.getColumns(MigrationUtil.ObjectiveCycleMappingColumns.class);
        ao.stream(ObjectiveCycleMapping.class, Query.select(querySelect),
                row -> _lambda$migrateObjectiveCycles$0(ao, row));
        migrationLogService.log("### Objective cycles migration complete");
    }

    private void createObjectiveCycle(final ObjectiveCycleMapping oldCycle, final ActiveObjects ao) {
        // "NA" (any case) is rewritten to "System"; blank or null creator values pass through
        // unchanged. The isNotBlank check is redundant with equalsIgnoreCase but harmless.
        String createdBy = StringUtils.isNotBlank(oldCycle.getCreatedBy()) && "NA".equalsIgnoreCase(oldCycle.getCreatedBy()) ? "System" : oldCycle.getCreatedBy();
        String modifiedBy = StringUtils.isNotBlank(oldCycle.getModifiedBy()) && "NA".equalsIgnoreCase(oldCycle.getModifiedBy()) ? "System" : oldCycle.getModifiedBy();
        Long gradingType = null;
        Long status = null;
        String gradingSettings = null;
        String message = null;
        try {
            gradingType = oldCycle.getGradingType() != null ? getObjCycleGradingType(oldCycle.getGradingType().intValue()) : null;
            status = oldCycle.getStatus() != null ? getObjCycleStatus(oldCycle.getStatus().intValue()) : null;
            // The settings are converted using the already mapped grading type, so this must run
            // after getObjCycleGradingType.
            gradingSettings = getGradingSettings(gradingType, oldCycle.getGradingSettings());
            message = commonMigrationService.getComment(oldCycle.getMessage(), ao);
            // Column names are passed upper-cased to match the stored column names. A blank title
            // falls back to "Migrated Cycle - <oldId>", e.g. old id 17 gives "Migrated Cycle -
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
            // Records the old-to-new cycle id pair under mapping type 21. Later steps that resolve
            // a cycle by its old id depend on this row, so it must be written only after the
            // entity exists.
            pKMappingService.create(21, oldCycle.getID(), newCycle.getId(), ao);
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective cycles migration failed, the data is: \noldId: %s \ntitle: %s \nstatus: %s \nisDelted: %s \ngradingType: %s \ngradingSetting: %s \nstartDate: %s \nendDate: %s",
                    oldCycle.getID(), oldCycle.getTitle(), status, oldCycle.getIsDeleted(), gradingType, gradingSettings, oldCycle.getStartDate(), oldCycle.getEndDate()));
            // The failure is logged with the partly converted values and then rethrown, so a
            // single bad cycle aborts the stream rather than being skipped.
            throw e;
        }
    }

    /**
     * Maps old grading codes 1, 2 and 3 to the RADIO_BUTTONS, OPINION_SCALE and GRADE_NONE enum
     * types. Any other code is carried over unchanged as a long, e.g. 9 becomes 9L.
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
     * Only old statuses 5 (ready to close) and 4 (archived) are translated; archived becomes
     * REVIEW_AND_CLOSED. Every other status keeps its numeric value.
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
     * Only radio-button settings are rebuilt; any other type, or a null type, returns the old
     * string unchanged.
     */
    private String getGradingSettings(Long gradingType, String oldGradingSetting) {

        String setting = oldGradingSetting;
        if (gradingType != null && gradingType.equals(GradingTypeEnum.RADIO_BUTTONS.getType())) {

            final ObjectMapper mapper = new ObjectMapper();
            try {
                // A parse IOException is logged and the old string is kept. A missing "choices"
                // array, or a choice without "value" or "name", is not caught here and fails the
                // cycle.
                JsonNode settings = mapper.readTree(oldGradingSetting);

                com.google.gson.JsonArray ja = new com.google.gson.JsonArray();
                for (JsonNode choice : settings.get("choices")) {

                    JsonObject jsonField = new JsonObject();
                    // Each choice is reduced to just its value (as an int) and its name, e.g.
                    // {"value":"2","name":"Good","x":1} becomes {"value":2,"name":"Good"}. Other
                    // fields are dropped.
                    jsonField.add(VALUE, new JsonPrimitive(choice.get(VALUE).asInt()));
                    jsonField.add(NAME_PROPERTY, new JsonPrimitive(choice.get(NAME_PROPERTY).asText()));
                    ja.add(jsonField);
                }

                JsonObject jsonField = new JsonObject();
                jsonField.add("choices", ja);
                // The output is always wrapped as {"choices":[...]}, whatever other top-level keys
                // the old settings had.
                setting = jsonField.toString();
            } catch (IOException e) {
                migrationLogService.log(String.format("Exception in objective cycle grading data transfer %s", e.getMessage()));
            }
        }

        return setting;

    }

    public void migrateConfidenceStatus(final ActiveObjects ao) {
        migrationLogService.log("### Starting objective confidence status migration");
        final String querySelect =
                MigrationUtil.getColumns(MigrationUtil.ConfidenceStatusMappingColumns.class);
        // One UTC timestamp is taken before streaming, so every migrated confidence status shares
        // the same time value.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        ao.stream(ConfidenceStatusMapping.class, Query.select(querySelect),
                row -> _lambda$migrateConfidenceStatus$1(ao, current, row));
        migrationLogService.log("### Objective confidence status migration complete");
    }

    /**
     * The confidence status map is keyed by old id and is passed to every objective row. It should
     * already be filled, e.g. by the confidence status migration.
     */
    public void migrateObjective(final ActiveObjects ao, final Map<Long, ConfidenceStatus> confidenceStatusMap) {
        // Old objective cycles are processed before objectives are streamed, so each objective row
        // runs after that step has finished.
        migrateOldObjectiveCycle(ao);
        migrationLogService.log("### Starting objective migration");
        final String querySelect =
                MigrationUtil.getColumns(MigrationUtil.ObjectiveMappingColumns.class);
        ao.stream(ObjectiveMapping.class, Query.select(querySelect),
                row -> _lambda$migrateObjective$2(ao, confidenceStatusMap, row));
        migrationLogService.log("### Objective migration complete");
    }

}
