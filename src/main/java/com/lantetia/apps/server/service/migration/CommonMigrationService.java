/*
 * Converts data from an older schema into the current one during a migration, working through
 * ActiveObjects and raw JDBC. Comments written with bracket mention markup are rebuilt as ADF JSON
 * documents: user mentions are resolved through a static cache of user lookups, and team mentions
 * through PKMappingService's old-to-new id mapping. Legacy progress JSON becomes
 * ProgressSettingsVo JSON by building defaults first and then overriding sections according to the
 * legacy setting number. To-do excluded items are streamed from the old table and recreated with
 * remapped ids. Lookup helpers return distinct link owners, user ids by key, and id-to-name maps
 * for teams and cycles referenced in objective history.
 */
package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveCycleMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveHistoryGroupMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveHistoryItemMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveLinkMapping;
import com.lantetia.apps.server.persistence.entity.esserver.TeamMapping;
import com.lantetia.apps.server.persistence.entity.esserver.TodoExcludedItemMapping;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.rest.migrated.vo.EsProgressVo;
import com.lantetia.apps.server.rest.migrated.vo.ProgressSettingsVo;
import com.lantetia.apps.server.utils.MigrationUtil;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.adf.Document;
import com.atlassian.adf.block.Paragraph;
import com.atlassian.adf.inline.Mention;
import com.atlassian.adf.inline.Text;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CommonMigrationService {

    /**
     * Used only by getDistinctLinkOwner for SQL failures; the other methods report through
     * migrationLogService instead.
     */
    private Logger logger = LoggerFactory.getLogger(CommonMigrationService.class);

    /**
     * Legacy category strings stored in old to-do excluded item rows; they are matched
     * case-sensitively to pick both the new type and the PK mapping namespace.
     */
    public static final String CATEGORY_FEEDBACK = "Feedback";
    public static final String CATEGORY_OBJECTIVE = "Objective";
    public static final String CATEGORY_FORM = "Form";

    /**
     * Cache of resolved users shared by every instance and filled by getUserFromDB under each
     * entity's key. Within this class only get and put touch it, so entries stay for the life of
     * the loaded class.
     */
    private static final Map<String, UserVo> userMap = new HashMap<>();

    private final PKMappingService pKMappingService;
    private final MigrationLogService migrationLogService;

    private final TransactionalExecutorFactory executorFactory;
    /**
     * executorFactory is used only for the read-only JDBC query in getDistinctLinkOwner.
     */
    public CommonMigrationService(PKMappingService pKMappingService, MigrationLogService migrationLogService,
                                  TransactionalExecutorFactory executorFactory) {
        this.pKMappingService = pKMappingService;
        this.migrationLogService = migrationLogService;
        this.executorFactory = executorFactory;
    }

    /**
     * Resolves a user reference from legacy data that may hold either a user key or a username.
     * The cache is checked first with the argument as given. On a miss, the key column is searched
     * case-insensitively, then the username column, and the first match is cached. Returns null
     * when neither column matches; null results are not cached, so a missing user is queried again
     * on every call.
     */
    public User getUserFromDB(String userName, ActiveObjects ao){

        UserVo u = null;

        // The cache is keyed by the stored entity key in its exact case, so a lookup by username
        // or by a differently-cased key misses it and falls through to the database.
        u = userMap.get(userName);
        if(u == null){

            // Quoted through DaoHelper for the current database because the name is placed into a
            // raw SQL where string.
            String keyColumn = DaoHelper.quote("key".toUpperCase(), ao);

            UserEntity[] creatorMappings = ao.find(UserEntity.class, Query.select().where("LOWER("+keyColumn+") = LOWER(?)",
                    userName));

            // The key lookup found nothing, so the same argument is tried as a username.
            if(creatorMappings.length == 0){
                String userNameColumn = DaoHelper.quote("username".toUpperCase(), ao);
                creatorMappings = ao.find(UserEntity.class, Query.select().where("LOWER("+userNameColumn+") = LOWER(?)",
                        userName));
            }

            if(creatorMappings.length > 0){
                // Only id, display name and time zone are copied; the UserVo is returned through
                // the User type.
                u = new UserVo();
                u.setId(creatorMappings[0].getId());
                u.setDisplayName(creatorMappings[0].getDisplayName());
                u.setTimeZone(creatorMappings[0].getTimeZone());

                userMap.put(creatorMappings[0].getKey(), u);
            }
        }
        return u;
    }

    /**
     * Team mentions carry the old team id, which is translated to the new id before the entity is
     * loaded.
     */
    private TeamEntity getTeam(Long teamId, ActiveObjects ao) {
        Long newTeamId = pKMappingService.getNewId(PKMappingService.ENTITY_TEAM, teamId, ao);
        return ao.get(TeamEntity.class, newTeamId);
    }

    /**
     * Converts a legacy plain-text comment into ADF JSON holding a single paragraph. Null, empty
     * or whitespace-only input is returned unchanged without conversion, so the result may be null
     * or not JSON.
     */
    public String getComment(String oldMessage, ActiveObjects ao) {

        if(StringUtils.isNotBlank(oldMessage)) {

            String[] tokens  = getTokens(oldMessage);
            Document message  = Document.create();
            Paragraph paragraph = getCommentParagraph(tokens, ao);
            message.add(paragraph);
            return CustomObjectMapper.getJson(message);
        }
        return oldMessage;
    }

    /**
     * Builds one paragraph node from the tokens in order. A token that is wholly a user mention
     * becomes a mention of the resolved user's id and display name. A token that is wholly a team
     * mention becomes a mention flagged as a team. Anything else, including mentions that cannot
     * be resolved, is added back verbatim as text, so no content is dropped.
     */
    private Paragraph getCommentParagraph(String[] tokens, ActiveObjects ao) {

        // The capture group holds the id between the marker and the closing bracket; the lazy
        // quantifier stops at the first "]".
        String regexUserMention = "\\[~(.*?)\\]";
        String regexTeamMention = "\\[-(.*?)\\]";

        Paragraph paragraph  = Paragraph.paragraph();
        for(String token: tokens) {
            // a token is either a user mention, a team mention or plain text
            if(token.matches(regexUserMention)) {
                String key = getMentionId(token, regexUserMention);
                User user  = getUserFromDB(key, ao);
                if(user!=null){
                    paragraph.add(Mention.mention(String.valueOf(user.getId()), user.getDisplayName()));
                }else{
                    paragraph.add(Text.of(token));
                }
            } else if(token.matches(regexTeamMention)) {
                String teamIdStr  = getMentionId(token, regexTeamMention);
                // NumberUtils.toLong turns a non-numeric id, such as the one in "[-abc]", into 0
                // rather than throwing.
                TeamEntity team = getTeam(NumberUtils.toLong(teamIdStr), ao);

                if(team!=null) {
                    Mention m =  Mention.mention(String.valueOf(team.getId()), team.getName());
                    // The extra attribute tells team mentions apart from user mentions, which use
                    // the same ADF mention node.
                    m.attribute("mentionType", "team" );
                    paragraph.add(m);
                } else {
                    paragraph.add(Text.of(token));
                }
            }else {
                paragraph.add(Text.of(token));
            }
        }
        return paragraph;

    }

    /**
     * Returns the first capture group of the first match, or an empty string when the pattern does
     * not match; for "[-42]" with the team pattern this gives "42". getCommentParagraph only
     * passes tokens that already fully matched, so the empty case does not arise from there.
     */
    private String getMentionId(String str , String exp) {
        Pattern pattern = Pattern.compile(exp, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(str);

        String matchedId = "";
        if (matcher.find()) {
            matchedId = matcher.group(1);
        }
        return matchedId;
    }

    /**
     * Splits at zero-width positions: the lookahead marks the spot just before each "[~" or "[-"
     * mention and the lookbehind marks the spot just after its closing bracket. Mentions thus
     * become separate tokens and no characters are removed from the message.
     */
    private String[] getTokens(String message) {
        String regex = "\\[(~|-)(.*?)\\]";
        return message.split("((?<=\\[(~|-)(.*?)\\])|(?=\\[(~|-)(.*?)\\]))");
    }

    /**
     * Loads the objective entity with the given id as is, with no PK mapping applied.
     */
    public static ObjectiveEntity getObjective(Long objId, ActiveObjects ao) {
        return ao.get(ObjectiveEntity.class, objId);
    }

    /**
     * Translates a legacy progress setting for a non-epic item into ProgressSettingsVo JSON.
     * Defaults are built first: self is enabled with progress type 1, and sub-tasks are disabled
     * with type 1 and "0" field ids. Setting 3 switches self to custom-field progress (type 2)
     * unless default progress is flagged. Setting 1 enables sub-tasks and, unless equal weightage
     * or default progress is flagged, uses custom weightage and progress fields. Any other setting
     * keeps the defaults.
     */
    public String getNonEpicProgressJson(String json) {
        ProgressSettingsVo settingVo  = new ProgressSettingsVo();
        setSelfDefaultObject(settingVo);
        setSubTasksDefaultObject(settingVo);
        try {
            EsProgressVo esProgress = CustomObjectMapper.getObject(json, EsProgressVo.class);

            if(esProgress.getSetting()==3) {

                if(!esProgress.isDefaultProgress()) {
                    settingVo.getSelf().setProgressType(2);
                    settingVo.getSelf().setProgressCustomFldId(esProgress.getProgress());
                }
            } else if(esProgress.getSetting()==1) {

                settingVo.getSubTasks().setEnabled(true);

                if(!esProgress.isEqualWeightage()) {
                    settingVo.getSubTasks().setWeightageType(2);
                    settingVo.getSubTasks().setWeightageCustomFldId(esProgress.getWeightage());
                    settingVo.getSubTasks().setDefaultWeightage(esProgress.getDefaultWeightage());
                }

                if(!esProgress.isDefaultProgress()) {
                    settingVo.getSubTasks().setProgressType(2);
                    settingVo.getSubTasks().setProgressCustomFldId(esProgress.getProgress());
                }
            }
        } catch (Exception e ) {
            // Any exception while reading or applying the legacy JSON is logged rather than
            // propagated, and the defaults built above are still serialized and returned.
            migrationLogService.log("### Unable to convert non epic progress json");

        }
        return CustomObjectMapper.getJson(settingVo);


    }
    /**
     * Performs the same translation for epics, which also get linked-issue defaults (disabled,
     * type 1, "0" ids). Setting 3 is handled as for non-epics. Setting 2 enables linked issues and
     * applies custom weightage and progress to them. Setting 1 enables both sub-tasks and linked
     * issues, but custom weightage and progress go only to sub-tasks, so linked issues keep their
     * default types.
     */
    public String getEpicProgressJson(String json) {
        ProgressSettingsVo settingVo  = new ProgressSettingsVo();
        setSelfDefaultObject(settingVo);
        setSubTasksDefaultObject(settingVo);
        setIssuesDefaultObject(settingVo);
        try {
            EsProgressVo esProgress = CustomObjectMapper.getObject(json, EsProgressVo.class);

            if(esProgress.getSetting()==3)
            {
                if(!esProgress.isDefaultProgress()) {
                    settingVo.getSelf().setProgressType(2);
                    settingVo.getSelf().setProgressCustomFldId(esProgress.getProgress());
                }
            } else if(esProgress.getSetting()==2)
            {
                settingVo.getLinkedIssues().setEnabled(true);

                if(!esProgress.isEqualWeightage()) {
                    settingVo.getLinkedIssues().setWeightageType(2);
                    settingVo.getLinkedIssues().setWeightageCustomFldId(esProgress.getWeightage());
                    settingVo.getLinkedIssues().setDefaultWeightage(esProgress.getDefaultWeightage());
                }

                if(!esProgress.isDefaultProgress()) {
                    settingVo.getLinkedIssues().setProgressType(2);
                    settingVo.getLinkedIssues().setProgressCustomFldId(esProgress.getProgress());
                }
            } else if(esProgress.getSetting()==1)
            {
                settingVo.getSubTasks().setEnabled(true);
                settingVo.getLinkedIssues().setEnabled(true);

                if(!esProgress.isEqualWeightage()) {
                    settingVo.getSubTasks().setWeightageType(2);
                    settingVo.getSubTasks().setWeightageCustomFldId(esProgress.getWeightage());
                    settingVo.getSubTasks().setDefaultWeightage(esProgress.getDefaultWeightage());
                }

                if(!esProgress.isDefaultProgress()) {
                    settingVo.getSubTasks().setProgressType(2);
                    settingVo.getSubTasks().setProgressCustomFldId(esProgress.getProgress());
                }
            }
        } catch (Exception e ) {
            // As in the non-epic converter, a failure falls back to returning the defaults.
            migrationLogService.log("### Unable to convert non epic progress json");
        }
        return CustomObjectMapper.getJson(settingVo);
    }

    /**
     * Self is enabled by default with built-in progress (type 1) and its weightage fields are
     * null, unlike the sub-task and linked-issue sections, which use "0". A fresh object replaces
     * any existing self section, so the converters must call this before applying overrides.
     */
    private void setSelfDefaultObject(ProgressSettingsVo settingVo)
    {
        settingVo.setSelf(new ProgressSettingsVo.ProgressCalcSetting());
        settingVo.getSelf().setEnabled(true);
        settingVo.getSelf().setProgressType(1);
        settingVo.getSelf().setDefaultWeightage(null);
        settingVo.getSelf().setWeightageType(null);
        settingVo.getSelf().setWeightageCustomFldId(null);

    }

    /**
     * Sub-tasks start disabled, with progress and weightage types 1 and every custom field id and
     * default weightage set to the string "0". The converters enable the section and switch types
     * to 2 only for the matching legacy settings.
     */
    private void setSubTasksDefaultObject(ProgressSettingsVo settingVo)
    {
        settingVo.setSubTasks(new ProgressSettingsVo.ProgressCalcSetting());
        settingVo.getSubTasks().setEnabled(false);
        settingVo.getSubTasks().setProgressType(1);
        settingVo.getSubTasks().setWeightageType(1);
        settingVo.getSubTasks().setDefaultWeightage("0");
        settingVo.getSubTasks().setWeightageCustomFldId("0");
        settingVo.getSubTasks().setProgressCustomFldId("0");


    }
    /**
     * Linked issues get the same disabled defaults as sub-tasks; only the epic converter calls
     * this.
     */
    private void setIssuesDefaultObject(ProgressSettingsVo settingVo)
    {
        settingVo.setLinkedIssues(new ProgressSettingsVo.ProgressCalcSetting());
        settingVo.getLinkedIssues().setEnabled(false);
        settingVo.getLinkedIssues().setProgressType(1);
        settingVo.getLinkedIssues().setWeightageType(1);
        settingVo.getLinkedIssues().setDefaultWeightage("0");
        settingVo.getLinkedIssues().setWeightageCustomFldId("0");
        settingVo.getLinkedIssues().setProgressCustomFldId("0");


    }

    /**
     * Copies legacy to-do excluded items into the new table one row at a time through ao.stream,
     * selecting only the columns listed in MigrationUtil. Each row needs a mapped new user id, a
     * known category and a mapped entity id. If any of these is null, the row is skipped and its
     * old and new values are logged.
     */
    public void migrateToDoExcludedItems(ActiveObjects ao) {

        migrationLogService.log("### Starting to do excluded items migration");

        String querySelect = MigrationUtil.getColumns(MigrationUtil.TodoExcludedItemMappingColumns.class);

        ao.stream(TodoExcludedItemMapping.class, Query.select(querySelect), oldEntry ->
        {
            Long userId = null;
            Long type = null;
            Long entityId = null;

            try {
                // The three values are resolved in this order and start as null, so the failure
                // log below shows which of them had been resolved before the exception.
                userId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, oldEntry.getUserId(), ao);
                type = getToDoExcludedItem(oldEntry);
                entityId = getToDoExcludedEntityId(oldEntry, ao);

                // A null from any step means there is no mapping or the category is unknown; such
                // rows are logged rather than created with partial data.
                if (userId != null && type != null && entityId != null) {
                    ao.create(TodoExcludedItemEntity.class,
                            new DBParam("ENTITY_ID".toUpperCase(), entityId),
                            new DBParam("TYPE".toUpperCase(), type),
                            new DBParam("USER_ID".toUpperCase(), userId)
                    );
                } else {
                    migrationLogService.log(String.format(
                            "### We are skipping to do excluded items migration " +
                                    "for the old id: %s due to the data is: " +
                                    "\nold_entity_id: %s " +
                                    "\nold_type: %s " +
                                    "\nold_user_id: %s" +
                                    "\nnew_entity_id: %s " +
                                    "\nnew_type: %s " +
                                    "\nnew_user_id: %s",
                            oldEntry.getID(),
                            oldEntry.getEntityId(),
                            oldEntry.getType(),
                            oldEntry.getUserId(),
                            entityId,
                            type,
                            userId
                    ));
                }
            } catch (Exception e) {
                migrationLogService.log(String.format(
                        "### To do excluded items migration failed, the data is: " +
                                "\noldId: %s " +
                                "\nentityId: %s " +
                                "\ntype: %s " +
                                "\nuserId: %s",
                        oldEntry.getID(),
                        entityId,
                        type,
                        userId
                ));

                // Rethrowing stops the stream, so rows after a failing entry are not processed.
                throw e;
            }
        });

        migrationLogService.log("### To do excluded items migration complete");
    }

    /**
     * Maps the legacy category string to the new numeric search entity type. A null or
     * unrecognised category yields null, which makes the caller skip the row.
     */
    private Long getToDoExcludedItem(TodoExcludedItemMapping oldEntry) {

        Long type = null;

        if (CATEGORY_FEEDBACK.equals(oldEntry.getType())) {
            type = SearchEntityEnum.FEEDBACK.getType();
        } else if (CATEGORY_OBJECTIVE.equals(oldEntry.getType())) {
            type = SearchEntityEnum.OBJECTIVE.getType();
        } else if (CATEGORY_FORM.equals(oldEntry.getType())) {
            type = SearchEntityEnum.FORM.getType();
        }

        return type;
    }

    /**
     * The category also decides which PK mapping namespace holds the new id: Feedback maps through
     * feedback requests, Objective through objectives, and Form through form distribution users.
     * An unrecognised category returns null without any lookup.
     */
    private Long getToDoExcludedEntityId(TodoExcludedItemMapping oldEntry, ActiveObjects ao) {

        Long entityId = null;

        if (CATEGORY_FEEDBACK.equals(oldEntry.getType())) {
            entityId = pKMappingService.getNewId(PKMappingService.ENTITY_FEEDBACK_REQUEST, oldEntry.getEntityId(), ao);
        } else if (CATEGORY_OBJECTIVE.equals(oldEntry.getType())) {
            entityId = pKMappingService.getNewId(PKMappingService.ENTITY_OBJECTIVE, oldEntry.getEntityId(), ao);
        } else if (CATEGORY_FORM.equals(oldEntry.getType())) {
            entityId = pKMappingService.getNewId(PKMappingService.ENTITY_FORM_DISTRIBUTION_USER, oldEntry.getEntityId(), ao);
        }

        return entityId;
    }

    /**
     * Collects the distinct non-null OWNER values of the legacy objective link table over a raw
     * JDBC connection. The executor is created read-only and does not require a new transaction.
     * On SQLException the error is logged and the owners read so far are returned, possibly an
     * empty set.
     */
    public Set<String> getDistinctLinkOwner(final ActiveObjects ao){
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        Set<String> results = executor.execute(new ConnectionCallback<Set<String>>(){
            @Override
            public Set<String> execute(Connection connection) {
                Set<String> owners  = new HashSet<>();
                try {
                    JdbcQuery q = new JdbcQuery(connection, ao, "OWNER", false);
                    q.distinct();
                    String sql = q.getSql(ObjectiveLinkMapping.class);
                    // Requests a scroll-insensitive, read-only cursor. JdbcQuery then applies its
                    // parameters and its statement and result-set settings before rows are read,
                    // and try-with-resources closes both the statement and the result set.
                    try (PreparedStatement stmt = connection.prepareStatement(sql,
                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                        q.setParameters(stmt);
                        q.setQueryStatementProperties(stmt);
                        try (ResultSet rs = stmt.executeQuery()) {
                            q.setQueryResultSetProperties(rs);
                            while(rs.next()){
                                String owner = rs.getString(1);
                                if(owner!=null){
                                    owners.add(owner);
                                }
                            }
                        }

                    }
                } catch (SQLException e) {
                    logger.error("Exception in getDistinctLinkOwner", e);
                }

                return owners;
            }
        });

        return results;
    }

    /**
     * Maps each user key to its entity id using one IN query with a "?" placeholder per key; for
     * example, keys {k1, k2} give "KEY in (?, ?)". A null or empty set skips the query and returns
     * an empty map, and keys with no matching user are absent from the result.
     */
    public Map<String, Long> findByKeys(ActiveObjects ao, Set<String> keys){
        // This local map shadows the static user cache of the same name and is created fresh on
        // each call.
        Map<String, Long> userMap = new HashMap<>();

        String placeholderCommaList = (keys != null && !keys.isEmpty()) ? Joiner.on(", ").join(Iterables.transform(keys, Functions.constant("?"))) : null;
        if(placeholderCommaList != null) {
            UserEntity[] entities = ao.find(UserEntity.class,
                    Query.select()
                            .where("key".toUpperCase() + " in (" + placeholderCommaList + ")", keys.toArray())
            );

            if(entities.length > 0) {
                for(UserEntity userEntity: entities){
                    userMap.put(userEntity.getKey(), userEntity.getId());
                }
            }
        }

        return userMap;
    }

    /**
     * Builds an id-to-name map for every team referenced by "objectiveTeamSharings" history items,
     * matching the FIELD column case-insensitively. Old and new values are comma-separated id
     * lists; for example, "12,15," adds 12 and 15 and skips the blank piece. A piece that is not a
     * plain number makes Long.valueOf throw NumberFormatException out of this method. The
     * collected ids are then loaded from the legacy team table in one IN query, and ids with no
     * row are absent from the result.
     */
    public Map<Long, String> getTeamMap(ActiveObjects ao){
        Set<Long> teamIds  = new HashSet<>();

        String fieldColumn = DaoHelper.quote("FIELD", ao);
        ObjectiveHistoryItemMapping[] mappings = ao.find(ObjectiveHistoryItemMapping.class, Query.select().where("LOWER("+fieldColumn+") = LOWER(?)",
                "objectiveTeamSharings"));

        if(mappings!=null && mappings.length > 0){
            for(ObjectiveHistoryItemMapping objectiveHistoryItemMapping : mappings){
                if(StringUtils.isNotBlank(objectiveHistoryItemMapping.getOldString())){
                    String[] arr = objectiveHistoryItemMapping.getOldString().split(",");
                    for(String str: arr){
                        if(StringUtils.isNotBlank(str)){
                            teamIds.add(Long.valueOf(str));
                        }
                    }
                }
                if(StringUtils.isNotBlank(objectiveHistoryItemMapping.getNewString())){
                    String[] arr = objectiveHistoryItemMapping.getNewString().split(",");
                    for(String str: arr){
                        if(StringUtils.isNotBlank(str)){
                            teamIds.add(Long.valueOf(str));
                        }
                    }
                }
            }
        }

        Map<Long, String> teamMap = new HashMap<>();

        // With no referenced teams, no IN clause is built, because an empty "ID in ()" is not
        // valid SQL; the empty map is returned instead.
        String placeholderCommaList = (teamIds != null && !teamIds.isEmpty()) ? Joiner.on(", ").join(Iterables.transform(teamIds, Functions.constant("?"))) : null;

        if(placeholderCommaList != null) {
            TeamMapping[] entities = ao.find(TeamMapping.class,
                    Query.select()
                            .where("ID in (" + placeholderCommaList + ")", teamIds.toArray())
            );

            if(entities.length > 0) {
                for(TeamMapping teamMapping: entities){
                    teamMap.put(teamMapping.getID(), teamMapping.getName());
                }
            }
        }
        return teamMap;
    }

    /**
     * Builds an id-to-title map for cycles named in "Moved" history items whose group has an
     * objective and type 9. The join links each item to its group through
     * OBJECTIVE_HISTORY_GROUP_ID. Unlike the team values, each old or new string is parsed whole
     * as a single cycle id, so a comma-separated or non-numeric value throws
     * NumberFormatException.
     */
    public Map<Long, String> getObjectiveCycleMap(ActiveObjects ao) {
        Set<Long> cycleIds = new HashSet<>();

        String fieldColumn = DaoHelper.quote("FIELD", ao);

        Query query = Query.select().alias(ObjectiveHistoryItemMapping.class, "ohi").alias(ObjectiveHistoryGroupMapping.class, "ohg").join(
                ObjectiveHistoryGroupMapping.class,
                "ohi.OBJECTIVE_HISTORY_GROUP_ID = ohg.ID"
        ).where(
                "LOWER(" + fieldColumn + ") = LOWER(?) AND ohg.OBJECTIVE_ID IS NOT NULL AND ohg.TYPE = ?",
                "Moved",
                9
        );

        ObjectiveHistoryItemMapping[] mappings = ao.find(ObjectiveHistoryItemMapping.class, query);

        if (mappings != null && mappings.length > 0) {
            for (ObjectiveHistoryItemMapping objectiveHistoryItemMapping : mappings) {
                if (StringUtils.isNotBlank(objectiveHistoryItemMapping.getOldString())) {
                    cycleIds.add(Long.valueOf(objectiveHistoryItemMapping.getOldString()));
                }

                if(StringUtils.isNotBlank(objectiveHistoryItemMapping.getNewString())) {
                    cycleIds.add(Long.valueOf(objectiveHistoryItemMapping.getNewString()));
                }
            }
        }

        Map<Long, String> cycleMap = new HashMap<>();
        // An empty id set skips the lookup, as in getTeamMap.
        String placeholderCommaList = !cycleIds.isEmpty() ? Joiner.on(", ").join(Iterables.transform(cycleIds, Functions.constant("?"))) : null;
        if (placeholderCommaList != null) {
            ObjectiveCycleMapping[] entities = ao.find(ObjectiveCycleMapping.class, Query.select().where("ID in (" + placeholderCommaList + ")", cycleIds.toArray()));
            if (entities.length > 0) {
                for(ObjectiveCycleMapping cycleMapping : entities) {
                    // getID is cast to long and boxed so the map key matches the Long ids gathered
                    // above.
                    cycleMap.put(Long.valueOf((long)cycleMapping.getID()), cycleMapping.getTitle());
                }
            }
        }

        return cycleMap;
    }
}
