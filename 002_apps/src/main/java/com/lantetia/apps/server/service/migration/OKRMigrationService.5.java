package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.enums.AggregateTypeEnum;
import com.lantetia.apps.server.utils.ObjectiveSearchFilter;
import com.lantetia.apps.server.utils.ObjectiveTreeSearchFilter;
import com.lantetia.apps.util.DateFormatter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Component;

@Component
public class OKRMigrationService {
    private final PKMappingService pKMappingService;
    private final MigrationLogService migrationLogService;

    /**
     * Returns the aggregate type for the first word of the input, or "" when there is none. If the
     * input has no space, indexOf gives -1 and substring throws. That exception is logged and ""
     * is returned, as it is for a null input.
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
     * Matching ignores case, so "sum" and "SUM" both map to SUM. Unknown words give "".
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
     * Splits a progress-calculation text into aggregate word, field and JQL. The first word is
     * taken, and then the next token of the remainder is also skipped. For example, "Sum of Points
     * field for type = Bug" gives word "Sum" and rest " Points field for type = Bug". That yields
     * "Points" when getJql is false and "type = Bug" when it is true. A remainder with no further
     * space makes substring(-1) throw, which is logged, and "" is returned.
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
     * For Count there is no field, so the whole rest is the JQL, returned untrimmed. Other
     * aggregates need the English or German separator. The split limit of 2 keeps any later
     * occurrence of the separator inside the JQL part.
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
     * Converts a stored filter JSON to the new key layout. Types 1 and 2 are read as
     * ObjectiveSearchFilter and type 3 as ObjectiveTreeSearchFilter; any other type returns "{}".
     * An IOException is logged, not thrown, and the caller gets whatever keys were added before
     * the failure.
     */
    public String getFilterJsonInNewFormat(String jsonInString, int type, String userTimeZone, ActiveObjects ao) {
        ObjectMapper mapper = new ObjectMapper();
        JsonObject mainObj = new JsonObject();
        try {
            if (type == 1 || type == 2) {
                final ObjectiveSearchFilter filter = mapper.readValue(jsonInString, ObjectiveSearchFilter.class);
                if (filter != null) {
                    // This runs first so that "maxResults", owners, creators, modifiers, labels
                    // and team levels are present even if a later step throws.
                    setStoreFilterData(type, filter, mainObj, ao);

                    // Dates are formatted as yyyy-MM-dd in the owner's zone. Without a zone the
                    // start, due, created, updated and punch-in keys are all left out rather than
                    // formatted in another zone.
                    if (StringUtils.isNotBlank(userTimeZone)) {
                        setDatesData(filter, mainObj, userTimeZone);
                        setPunchIn(filter, mainObj, userTimeZone);
                    } else {
                        migrationLogService.log(String.format("### We are skipping the above store filter dates migration due to filter owner time zone is: %s", userTimeZone));
                    }

                    // From here on, every list key is always written, as an empty array when the
                    // source list is null. Readers can rely on the key being present.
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
     * Each owner must be a non-blank, all-digit string. Negative or non-numeric values are
     * skipped, and so are ids with no new mapping. A missing mapping therefore narrows the list
     * silently.
     */
    private void setStoreFilterData(int type, ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
        mainObj.add("maxResults", new JsonPrimitive(filter.getPageSize()));

        final JsonArray owners = new JsonArray();
        if (filter.getOwners() != null) {
            for (String owner : filter.getOwners()) {
                if (StringUtils.isNotBlank(owner) && StringUtils.isNumeric(owner)) {
                    final Long newOwnerId = pKMappingService.getNewId(2, NumberUtils.toLong(owner), ao);
                    if (newOwnerId != null) owners.add(new JsonPrimitive(newOwnerId));
                }
            }
        }
        mainObj.add("owners", owners);

        // The conditions "direct_reports" and "team_mates" become camel case, ignoring case. Any
        // other value is copied as is, and a blank value writes no key.
        if (StringUtils.isNotBlank(filter.getOwnerCondition())) {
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
     * Same rules as owners: only numeric ids with a mapping survive, and the condition is renamed
     * the same way.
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
     * Same rules as owners and creators, applied to modifiers.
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
     * Type 2 always gets "anyOf" whatever the stored label condition is. Other types translate the
     * stored value.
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

        // Only type 2 takes this fixed branch.
        if (type == 2) {
            mainObj.add("labelCondition", new JsonPrimitive("anyOf"));
        } else {
            setLabelConditionData(filter, mainObj);
        }

        setStoreFilterTeamTypesData(filter, mainObj, ao);
    }

    /**
     * "allof" and "oneof" both map to "anyOf". Unknown values are copied through unchanged.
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

    /**
     * Team levels are remapped with the same mapping kind passed for labels, 4. Entries without a
     * mapping are dropped.
     */
    private void setStoreFilterTeamTypesData(ObjectiveSearchFilter filter, JsonObject mainObj, ActiveObjects ao) {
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
     * Start and due dates are written first, then the due, created and updated conditions. "lt"
     * and "gt" become "before" and "after". Created and updated conditions are copied without
     * translation.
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

    /**
     * The start condition gets the same "lt" and "gt" translation as the due condition. Each bound
     * is written only when present, so a one-sided range keeps just one key.
     */
    private static void setStartDueDatesData(ObjectiveSearchFilter filter, JsonObject mainObj, String userTimeZone) {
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

    /**
     * The punch-in condition is copied as stored, without the "lt"/"gt" translation.
     */
    private static void setPunchIn(ObjectiveSearchFilter filter, JsonObject mainObj, String userTimeZone) {
        if (filter.getFromPunchInDate() != null)
            mainObj.add("lastPunchInFrom", new JsonPrimitive(DateFormatter.formatDate(filter.getFromPunchInDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (filter.getToPunchInDate() != null)
            mainObj.add("lastPunchInTo", new JsonPrimitive(DateFormatter.formatDate(filter.getToPunchInDate().toDate(), "yyyy-MM-dd",userTimeZone)));
        if (StringUtils.isNotBlank(filter.getPunchInDateCondition()))
            mainObj.add("lastPunchInCondition", new JsonPrimitive(filter.getPunchInDateCondition()));
    }

    /**
     * A null status list still writes an empty "statuses" array.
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
     * Statuses must be numeric strings. Those that getObjectiveStatus maps to null are dropped,
     * and the rest are written as ints.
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
     * Type 2 forces "teamCondition" to "custom" and writes no "cycleCondition". Other types copy
     * both, and teamCondition is written only when it is not blank.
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
     * Teams and owner teams use the same mapping kind, 5. Each list drops ids that have no
     * mapping.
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
     * Confidence statuses are copied as stored, with no id mapping.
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
     * An unrecognised searchBy value writes no "hierarchySearchBy" key.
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

        // A team or unit id of zero or less means none is selected, so no key is written.
        if (filter.getTeamId() > 0) {
            final Long newTeamId = pKMappingService.getNewId(5, filter.getTeamId(), ao);
            if (newTeamId != null) mainObj.add("team", new JsonPrimitive(newTeamId));
        }

        if (filter.getUnitId() > 0) {
            final Long  unitId = pKMappingService.getNewId(6, (long) filter.getUnitId(), ao);
            if (unitId != null) mainObj.add("unitId", new JsonPrimitive(unitId));
        }

        // The owner is not remapped. A non-numeric owner becomes 0 through NumberUtils.toInt.
        if (StringUtils.isNotBlank(filter.getOwner())) {
            mainObj.add("owner", new JsonPrimitive(NumberUtils.toInt(filter.getOwner())));
        }

        // "visible" is always written, whatever else is absent.
        mainObj.add("visible", new JsonPrimitive(filter.isVisible()));
    }

    /**
     * Codes follow the flag order: 0 OKR, 1 actions, 2 contained issues, 3 subtasks. With all
     * flags false the array is empty but still present.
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
     * Tree statuses use the same numeric check and mapping as store-filter statuses, and
     * "statuses" is always written.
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

    /**
     * A null mapped status is skipped rather than written as null.
     */
    private static void setStatus(Long newStataus, JsonArray statuses) {
        if (newStataus != null) statuses.add(new JsonPrimitive(newStataus.intValue()));
    }

}
