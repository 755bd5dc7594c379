package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.entity.directory.UserViewEntity;
import com.lantetia.apps.server.persistence.entity.esserver.SFSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.SFTeamSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.StoredFilterMapping;
import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewTeamEntity;
import com.lantetia.apps.server.persistence.entity.view.ViewUserEntity;
import com.lantetia.apps.server.utils.ObjectiveSearchFilter;
import com.lantetia.apps.server.utils.ObjectiveTreeSearchFilter;
import com.lantetia.apps.server.utils.OkrColumnsEnum;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Component;

@Component
public class OKRMigrationService {

    private final PKMappingService pKMappingService;

    private final MigrationLogService migrationLogService;

    protected final CommonMigrationService commonMigrationService;

    /**
     * Rewrites cycle ids (mapping key 21) and the root objective id (key 23) to their migrated
     * ids. Blank, non-numeric or unmapped cycle ids are dropped silently. An empty "cycles" array
     * is always written.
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

        // Objective id 0 or below means no root objective, so "id" is omitted. It is also omitted
        // when no mapping exists.
        if (filter.getObjectiveId() > 0) {
            final Long newObjId = this.pKMappingService.getNewId(23, filter.getObjectiveId(), ao);
            if (newObjId != null) {
                mainObj.add("id", new JsonPrimitive(newObjId));
            }
        }
    }

    /**
     * Converts the numeric column list of an old filter into the comma-separated names used by
     * views. Unparsable JSON is logged and yields an empty string rather than an exception.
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
     * Unknown column ids are skipped. A null column array gets the default set title, owner,
     * status, progress, dueDate. An empty array yields no columns at all.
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
     * Maps old levels 1, 2 and 3 to the company, team and user objective types. Other values pass
     * through as they are. The set drops duplicates, but HashSet order means the output array
     * order is not the input order.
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
     * Progress bounds are copied when present. The short conditions eq, lt and gt, in any case,
     * become equalTo, lessThan and moreThan. Any other text is kept verbatim.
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
     * Same translation as progress, plus not_available becoming notAvailable.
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
     * Returns the positive team ids found in "level##teamId" entries. It yields an empty array
     * when there are none.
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
     * Each valid "a##b" entry is re-encoded with its level mapped and its id replaced by -1, for
     * example "2##17" becomes "<team type>##-1". Levels other than 1 to 3 become the bare number,
     * with no "##" part. Entries that do not split into exactly two parts are dropped. The method
     * returns null, not an empty array, when nothing survives.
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
     * Keeps the id only when the level text is exactly "2" and the id is numeric and above zero.
     * The -1 ids written by getTeamTypeList never pass this check, and a value too large for a
     * long throws a NumberFormatException.
     */
    private static void setTeamType(String[] strArr, JsonArray teamObjLevelsList) {
        if (strArr.length == 2 && strArr[0].equals(String.valueOf(2))
                && StringUtils.isNumeric(strArr[1]) && (Long.valueOf(strArr[1])) > 0) {
            teamObjLevelsList.add(new JsonPrimitive(NumberUtils.toInt(strArr[1])));
        }
    }

    /**
     * "selectedFilters" is written only for view type 2. Unit ids are translated with mapping key
     * 6, and unmapped ones are dropped. "isVisible" and "units" are always present.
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
     * Renames the old singular filter keys to their plural view names, for example type becomes
     * levels. Blank values are dropped, and unknown ones are kept unchanged.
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
     * Throws a NullPointerException on a null field. Matching ignores case and surrounding
     * whitespace.
     */
    private static boolean isTrue(String field) {
        return "currentValue".equalsIgnoreCase(field.trim())
                || "name".equalsIgnoreCase(field.trim())
                || "originalValue".equalsIgnoreCase(field.trim())
                || "targetValue".equalsIgnoreCase(field.trim());
    }

    /**
     * Copies one team share of a stored filter to ViewTeamEntity. Both the filter (key 31) and the
     * team (key 5) must already be migrated, otherwise the row is skipped and logged. Creation
     * errors are logged and rethrown.
     */
    private void migrateFilterTeamSharing(ActiveObjects ao, SFTeamSharingMapping oldEntity) {
        // A share without a stored filter passes a null old id to the mapping lookup.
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
     * Same as the team variant but for users (mapping key 2). Here the try block covers only the
     * create call, while the skip branch logs without throwing.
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
     * Migrates one stored filter of type OBJECTIVE, OBJ_VIEW or OBJ_HIERARCHY into a ViewEntity,
     * records the old-to-new id under mapping key 31 and, where required, links the owner through
     * UserViewEntity. Entries of any other type are ignored without a log line.
     */
    private void migrateStoreFilter(ActiveObjects ao, Timestamp current, StoredFilterMapping oldEntity) {

        if ("OBJECTIVE".equals(oldEntity.getType()) ||
                "OBJ_VIEW".equals(oldEntity.getType()) ||
                "OBJ_HIERARCHY".equals(oldEntity.getType())) {

            final User ownerUser = this.commonMigrationService.getUserFromDB(oldEntity.getUser(), ao);

            // A filter whose owner cannot be resolved, or which has no JSON, is skipped with a log
            // line instead of failing the run.
            if (ownerUser != null && oldEntity.getFilterJson() != null) {
                this.migrationLogService.log("### Starting store filter migration for id: " + oldEntity.getID());
                String jsonInString = oldEntity.getFilterJson();

                final int sharedWith = getStoreFilterSharedWith(oldEntity.getSharedWith());
                final int type = getStoreFilterType(oldEntity.getType());

                // Only hierarchy filters carry an owner login inside the JSON. It is rewritten to
                // the new numeric user id before conversion. If parsing fails or the user is not
                // found, the original JSON is kept and migration continues.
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

                // Settings are built from the possibly rewritten JSON, so the owner replacement
                // above must happen first.
                final String settings = this.getFilterJsonInNewFormat(jsonInString, type, ownerUser.getTimeZone(), ao);

                String column = null;
                // Column lists are produced only for view type 1. Other types store a null columns
                // value.
                if (type == 1) {
                    column = this.getFilterColumnsInNewFormat(jsonInString);
                }

                ViewEntity entity = null;
                // A null name falls back to a generated one, for example id 42 becomes "Migrated
                // Filter 42".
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

                    // The mapping under key 31 is what migrateFilterTeamSharing and
                    // migrateFilterUserSharing look up. If a view is created without this row, its
                    // sharing entries are later skipped as having no new view id.
                    this.pKMappingService.create(31, (long) oldEntity.getID(), entity.getId(), ao);
                } catch (Exception e) {
                    this.migrationLogService.log(String.format("### Store filter migration failed, the data is: \n" +
                                    "oldId: %s \nname: %s \ntype: %s \nsharedWith: %s",
                            oldEntity.getID(), oldEntity.getName(), type, sharedWith));
                    throw e;
                }

                // The null guard on entity and ownerUser binds only to the OBJECTIVE/isDefault
                // branch. For OBJ_VIEW and OBJ_HIERARCHY the link is created unconditionally,
                // which relies on the earlier create having returned an entity and on the outer
                // owner check.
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

}
