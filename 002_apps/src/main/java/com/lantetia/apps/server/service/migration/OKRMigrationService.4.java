package com.lantetia.apps.server.service.migration;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.enums.ObjectiveRelationTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveHistoryGroupMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveHistoryItemMapping;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class OKRMigrationService {

    private final PKMappingService pKMappingService;
    private final MigrationLogService migrationLogService;
    protected final CommonMigrationService commonMigrationService;

    /**
     * Converts the stored OKR history groups and their items, a page at a time, into
     * history revisions and objective history entries.
     */
    public void migrateOkrHistory(ActiveObjects ao,
                                  Map<Long, ConfidenceStatus> confidenceStatusMap) {
        migrationLogService.log("### Starting okr history migration");
        Map<Long, String> teamMap = commonMigrationService.getTeamMap(ao);
        Map<Long, String> cycleMap = commonMigrationService.getObjectiveCycleMap(ao);
        int total = ao.count(ObjectiveHistoryGroupMapping.class, Query.select());
        int startAt = 0;
        int pageSize = 100;
        if (total > 0) {
            // Page count rounds up so a partial last page is still read. For example, 250 groups
            // with a page size of 100 gives ceil(2.5) = 3 pages.
            int pages = Double.valueOf(Math.ceil(Double.valueOf(total) / Double.valueOf(pageSize))).intValue();
            for (int i = 0; i < pages; i++) {
                // A fixed ID order keeps offset paging consistent, so no group is read twice or
                // skipped between pages.
                ObjectiveHistoryGroupMapping[] objectiveHistoryGroupMappings = ao.find(ObjectiveHistoryGroupMapping.class, Query.select().order("ID DESC").offset(startAt).limit(pageSize));
                // The offset moves by the number of rows actually returned, not by pageSize. A
                // short page therefore cannot push the next offset past unread rows.
                startAt += objectiveHistoryGroupMappings.length;
                for (ObjectiveHistoryGroupMapping historyGroup : objectiveHistoryGroupMappings) {
                    KeyResult objectiveKeyResult = null;
                    if (historyGroup.getObjectiveKeyResult() != null) {
                        objectiveKeyResult = new KeyResultVo();
                        objectiveKeyResult.setId(Long.valueOf(historyGroup.getObjectiveKeyResult().getID()));
                        objectiveKeyResult.setTitle(historyGroup.getObjectiveKeyResult().getName());
                        objectiveKeyResult.setType(getKeyResultType(historyGroup.getObjectiveKeyResult().getType()));
                    }
                    Objective objective = null;
                    if (historyGroup.getObjective() != null) {
                        objective = new ObjectiveVo();
                        objective.setId(Long.valueOf(historyGroup.getObjective().getID()));
                    }

                    if (historyGroup.getObjectiveHistoryItems() != null && historyGroup.getObjectiveHistoryItems().length > 0) {
                        String value = "";
                        JsonObject mainObj = new JsonObject();
                        JsonArray ja = new JsonArray();
                        // These values build up across all items of one group. Each branch
                        // overwrites them, so the single entry written after the loop uses
                        // whatever the last matching item set.
                        Long objId = null, krId = null, type = null;
                        String action = "";
                        // This is shared by the whole group. If a moved, link or progress-config
                        // branch already created a revision, the final entry reuses it instead of
                        // creating another.
                        HistoryRevisionEntity historyRevision = null;
                        for (ObjectiveHistoryItemMapping groupHistoryItem : historyGroup.getObjectiveHistoryItems()) {
                            JsonObject jsonField = new JsonObject();
                            // Only items with a field name and both old and new strings non-blank
                            // reach the branches below. An item with either side blank adds
                            // nothing to the group's value.
                            if (!StringUtils.isBlank(groupHistoryItem.getField()) && StringUtils.isNotBlank(groupHistoryItem.getOldString()) && StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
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

                                    // Group type 1 attaches the entry to the objective and group
                                    // type 2 to the key result. Any other group type leaves both
                                    // ids unchanged.
                                    if (historyGroup.getType() == 1 && objective != null) {
                                        objId = objective.getId();
                                    } else if (historyGroup.getType() == 2 && objectiveKeyResult != null) {
                                        krId = objectiveKeyResult.getId();
                                        // The KR id read from the group is replaced by the id from
                                        // mapping 24. It becomes null if no mapping exists.
                                        krId = pKMappingService.getNewId(24, krId, ao);
                                    }
                                    action = StringUtils.isBlank(groupHistoryItem.getOldString()) && StringUtils.isNotBlank(groupHistoryItem.getNewString()) ?
                                            HistoryAction.INSERTED.toString() : HistoryAction.DELETED.toString();

                                } else if ("status".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    jsonField.add("field", new JsonPrimitive("status"));

                                    // A numeric status is translated by getObjectiveStatus. A null
                                    // result is written as an empty string, while non-numeric text
                                    // is copied unchanged.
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
                                    if (groupHistoryItem.getField().trim().equalsIgnoreCase("confidenceStatus")) {
                                        jsonField.add("field", new JsonPrimitive("confStatus"));

                                        ConfidenceStatus confidenceStatus = null;
                                        if (StringUtils.isNumeric(groupHistoryItem.getOldString())) {
                                            Long confStatusOldId = Long.valueOf(groupHistoryItem.getOldString());
                                            // Confidence status ids are mapped through 22 before
                                            // the lookup, because confidenceStatusMap is keyed by
                                            // the new ids.
                                            Long confStatusNewId = pKMappingService.getNewId(22, confStatusOldId, ao);

                                            if (confStatusNewId != null) {
                                                confidenceStatus = confidenceStatusMap.get(confStatusNewId);
                                            }
                                        }
                                        // An unmapped or unknown status is written as an empty
                                        // string rather than being left out, so "old" is always
                                        // present.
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
                                        jsonField.add("field", new JsonPrimitive("confScore"));
                                        // The null checks here never fire, because the outer guard
                                        // has already required both strings to be non-blank.
                                        jsonField.add("old", new JsonPrimitive(groupHistoryItem.getOldString() != null ? String.valueOf(groupHistoryItem.getOldString()) : ""));
                                        jsonField.add("new", new JsonPrimitive(groupHistoryItem.getNewString() != null ? String.valueOf(groupHistoryItem.getNewString()) : ""));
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

                                } else if ("Created".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    // For group type 6 the created id comes from the item's old
                                    // string, mapped through 23. For group type 2 it comes from
                                    // the group's key result, mapped through 24.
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
                                    // The id field is appended first, so that the title and type
                                    // fields added below follow it in the array.
                                    if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                        ja.add(jsonField);
                                        jsonField=new JsonObject();
                                    }
                                    // Title and type are added only when the KR id resolved
                                    // through mapping 24. A KR with no mapping records just the id
                                    // field.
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
                                    jsonField.add("field", new JsonPrimitive("message".equalsIgnoreCase(groupHistoryItem.getField().trim()) ? "description" : "title"));
                                    // Description and title text is passed through getComment in
                                    // both directions. A null result becomes an empty string.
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
                                    jsonField.add("field", new JsonPrimitive("owner"));
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        // An owner that cannot be resolved to a user is left out
                                        // of the field, so the entry may have only "old", only
                                        // "new", or neither.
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
                                    jsonField.add("field", new JsonPrimitive("sharedUsers"));
                                    JsonArray sharedUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        // Shared users are stored as a comma-separated list. Blank
                                        // entries and entries that do not resolve to a user are
                                        // dropped. For example, "a,,b" yields at most two users.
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
                                    // "old" and "new" are always written, as empty arrays when
                                    // nothing resolves.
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
                                    jsonField.add("field", new JsonPrimitive("sharedTeams"));
                                    JsonArray sharedUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        String[] arr = groupHistoryItem.getOldString().split(",");
                                        for (String str : arr) {
                                            if (StringUtils.isNotBlank(str)) {
                                                // A team id that does not parse is logged and
                                                // skipped, so the remaining ids in the list are
                                                // still migrated.
                                                try {
                                                    Long teamId = Long.valueOf(str);
                                                    // The name is looked up by the source team id, while
                                                    // the id written out comes from mapping 5.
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
                                    jsonField.add("field", new JsonPrimitive("labels"));
                                    JsonArray sharedUserArray = new JsonArray();
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        String[] arr = groupHistoryItem.getOldString().split(",");
                                        for (String str : arr) {
                                            if (StringUtils.isNotBlank(str)) {
                                                JsonObject oldJsonField = new JsonObject();
                                                // Labels have no id in the source, so every label is
                                                // written with id 0. Here the 0 is numeric.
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
                                                // Here the same 0 id is written as the string "0".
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
                                    jsonField.add("field", new JsonPrimitive("visibility"));
                                    if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                        // Only "All" (case-insensitive) maps to "1". Every other
                                        // non-blank value maps to "3".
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
                                    jsonField.add("field", new JsonPrimitive("isDeleted"));

                                    if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                        // The isDeleted flag is lower-cased and appended at once,
                                        // so the KR id, title and type fields below come after it.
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
                                            // This writes the unmapped KR id from the group, while
                                            // krId above holds the mapped one.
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
                                    // String.valueOf is applied to strings the outer guard has
                                    // already checked as non-blank.
                                    jsonField.add("old", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                    jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getNewString())));
                                    // For weightage, group type 4 records a link entry on the
                                    // objective and group type 2 a key-result entry.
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
                                    if (historyGroup.getType() == 7) {
                                        type = HistoryTypeEnum.RELATION.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }
                                    }
                                    action = HistoryAction.INSERTED.toString();
                                    // Cloned and carried-forward items always append three fields:
                                    // sourceId, linkId and relationType.
                                    jsonField.add("field", new JsonPrimitive("sourceId"));
                                    if (StringUtils.isNumeric(groupHistoryItem.getOldString())) {
                                        // The source objective id comes from the item's old string
                                        // through mapping 23. If it has no mapping it is written
                                        // as an empty string.
                                        Long newSourceId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                        jsonField.add("new", new JsonPrimitive(newSourceId != null ? newSourceId.toString() : ""));
                                    } else {
                                        // A non-numeric old string is copied as is into sourceId.
                                        jsonField.add("new", new JsonPrimitive(String.valueOf(groupHistoryItem.getOldString())));
                                    }
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                    jsonField.add("field", new JsonPrimitive("linkId"));
                                    // linkId is the current group's objective mapped through 23,
                                    // using the objId set just above.
                                    Long newLinkId = pKMappingService.getNewId(23, objId, ao);
                                    jsonField.add("new", new JsonPrimitive(newLinkId != null ? newLinkId.toString() : ""));
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                    jsonField.add("field", new JsonPrimitive("relationType"));
                                    jsonField.add("new", new JsonPrimitive(String.valueOf(ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType())));
                                    ja.add(jsonField);
                                    jsonField = new JsonObject();

                                } else if ("Carried forward".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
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
                                    // The KR sequence change is copied verbatim from the item
                                    // strings.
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
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 11) {
                                        type = HistoryTypeEnum.ACTION.getType();
                                        if (objectiveKeyResult != null) {
                                            krId = objectiveKeyResult.getId();
                                            krId = pKMappingService.getNewId(24, krId, ao);

                                            // The action id is mapped through 28 from the group's
                                            // link. A missing mapping is written as the text
                                            // "null" by String.valueOf.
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
                                        // The KR title is taken from the item's old string and the
                                        // JQL from its new string, not from the key result.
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
                                    jsonField.add("field", new JsonPrimitive("id"));
                                    if (historyGroup.getType() == 3) {
                                        type = HistoryTypeEnum.KEY_RESULT.getType();
                                        if (objective != null) {
                                            objId = objective.getId();
                                        }

                                        if (historyGroup.getObjectiveLink() != null) {
                                            // For objective issue and JQL links, krId comes from
                                            // the group's link mapped through 27, not from the
                                            // group's key result.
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
                                    // Title and type are appended only when the link id resolved.
                                    // Otherwise just the id field is recorded.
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
                                    jsonField.add("field", new JsonPrimitive("grade"));
                                    // All grade changes use the GRADE history type. Only the id
                                    // that is filled in depends on the group type.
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
                                    // A grade counts as INSERTED unless a real previous grade
                                    // exists, in which case the action becomes UPDATED.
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
                                    jsonField.add("field", new JsonPrimitive("objective"));

                                    type = HistoryTypeEnum.MOVE_KEY_RESULT.getType();
                                    // "Moved" records the move against the key result. "movedOut"
                                    // and "movedIn" record it against the objective.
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
                                            // Both sides are objective ids mapped through 23 and
                                            // then loaded. An id that is unmapped or not found is
                                            // left out of the field.
                                            Long newObjId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                            if (newObjId != null) {
                                                ObjectiveEntity objMapping = ao.get(ObjectiveEntity.class, newObjId);
                                                if (objMapping != null) {
                                                    oldJsonField.add("id", new JsonPrimitive(objMapping.getId()));
                                                    // srNo is filled with the same value as id.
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
                                    // A moved objective writes its own relation entry straight
                                    // away, using a separate array. The cycle change that follows
                                    // goes into the group's shared array.
                                    JsonObject movedMainObj = new JsonObject();
                                    JsonArray movedJa = new JsonArray();
                                    if (objective != null) {
                                        jsonField.add("field", new JsonPrimitive("sourceId"));
                                        objId = objective.getId();
                                        Long newObjId = pKMappingService.getNewId(23, objId, ao);
                                        jsonField.add("new", new JsonPrimitive(newObjId != null ? newObjId.toString() : ""));
                                        movedJa.add(jsonField);
                                        jsonField = new JsonObject();

                                        jsonField.add("field", new JsonPrimitive("linkId"));
                                        // sourceId and linkId both hold the moved objective's new
                                        // id.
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
                                        // movedJa always holds three fields here, so movedValue is
                                        // never null in this branch.
                                        String movedValue = (movedJa.size() > 0) ? movedMainObj.toString() : null;

                                        if (movedValue != null && !StringUtils.isBlank(action) && type != null) {
                                            User groupCreatedUser = commonMigrationService.getUserFromDB(historyGroup.getCreator(), ao);
                                            try {
                                                // This revision is kept in historyRevision, so the
                                                // group's final entry for the cycle change is
                                                // attached to the same revision.
                                                historyRevision = ao.create(HistoryRevisionEntity.class,
                                                        new DBParam("created".toUpperCase(), historyGroup.getCreated()),
                                                        new DBParam("created_by".toUpperCase(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                            } catch (Exception e) {
                                                migrationLogService.log(String.format("### Objective moved history revision(group) migration failed, the data is: \ngroupId: %s " +
                                                        "\nuserId: %s", historyGroup.getID(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                                throw e;
                                            }
                                            // Any krId set by an earlier item is passed through
                                            // mapping 24 again before it is stored.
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

                                        // jsonField was reset above, so the cycle change is built
                                        // fresh. It is appended by the catch-all after the branch.
                                        jsonField.add("field", new JsonPrimitive("objectiveCycle"));
                                        if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                            try {
                                                JsonObject oldJsonField = new JsonObject();
                                                // The cycle id written out comes from mapping 21,
                                                // but the name is looked up by the source id. A name
                                                // missing from cycleMap drops that side.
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
                                        // These values override the RELATION type and INSERTED
                                        // action used for the moved entry, so the final entry is
                                        // an objective update.
                                        type = HistoryTypeEnum.OBJECTIVE.getType();
                                        action = HistoryAction.UPDATED.toString();
                                    }
                                } else if (isTrue(groupHistoryItem.getField()) && historyGroup.getType() == 2) {
                                    // Any field accepted by isTrue on a key-result group is copied
                                    // through, with "name" renamed to "title".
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
                                    if (historyGroup.getType() == 4) {
                                        if (StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                            try {
                                                JsonObject oldJsonField = new JsonObject();
                                                Long newObjId = pKMappingService.getNewId(23, Long.valueOf(groupHistoryItem.getOldString()), ao);
                                                if (newObjId != null) {
                                                    ObjectiveEntity objMapping = ao.get(ObjectiveEntity.class, newObjId);
                                                    if (objMapping != null) {
                                                        // The source objective is appended to the shared ja
                                                        // only when it resolves to an existing objective.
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
                                                        // This starts a new object so the source objective
                                                        // already in ja is not modified.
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
                                                // objId holds the raw source id from the old string.
                                                // It is mapped through 23 only when the entry is
                                                // written.
                                                objId = Long.valueOf(groupHistoryItem.getOldString());
                                                JsonObject movedMainObj = new JsonObject();
                                                movedMainObj.add("value", ja);
                                                // The link entry is written only if at least one of
                                                // the two objectives resolved into ja.
                                                String linkValue = (ja.size() > 0) ? movedMainObj.toString() : null;

                                                type = HistoryTypeEnum.LINK.getType();
                                                if ("objectiveObjectiveLink".equalsIgnoreCase(groupHistoryItem.getField().trim())) {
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
                                                        // objId is cleared after a successful write, but the
                                                        // new-string block below sets it again. The group's
                                                        // final entry can then repeat the link, using the
                                                        // new objective as obj_id.
                                                        objId = null;
                                                    } catch (Exception e) {
                                                        migrationLogService.log(String.format("### Objective link history migration failed, the data is: \nrevId: %s " +
                                                                        "\nobjectiveId: %s \nkeyResultId: %s \ntype: %s \nvalue: %s \naction: %s", historyRevision.getId(),
                                                                newObjId != null ? newObjId.intValue() : null, krId != null ? krId.intValue() : null, type, linkValue, action));
                                                        throw e;
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                // A non-numeric old id skips the link entry but
                                                // keeps whatever ja already holds.
                                                migrationLogService.log(String.format("Failed to convert objective id at the time of allignment migration %s", e.getMessage()));
                                            }
                                        }
                                        if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                            try {
                                                // This prepares the final entry. Its objId is the
                                                // linked objective from the new string.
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

                                    // Progress-config changes are handled only for group type 14.
                                    // Other group types leave the item contributing nothing.
                                    if (historyGroup.getType() == 14) {

                                        action = HistoryAction.UPDATED.toString();

                                        // The action is INSERTED when only the new side is set,
                                        // DELETED when only the old side is set, and otherwise
                                        // UPDATED.
                                        if (StringUtils.isBlank(groupHistoryItem.getOldString()) &&
                                                StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
                                            action = HistoryAction.INSERTED.toString();
                                        } else if (StringUtils.isBlank(groupHistoryItem.getNewString()) &&
                                                StringUtils.isNotBlank(groupHistoryItem.getOldString())) {
                                            action = HistoryAction.DELETED.toString();
                                        }

                                        if (action.equalsIgnoreCase(HistoryAction.INSERTED.toString())) {

                                            type = HistoryTypeEnum.KR_PROG_CONFIG.getType();
                                            if (objectiveKeyResult != null) {
                                                krId = objectiveKeyResult.getId();
                                                krId = pKMappingService.getNewId(24, krId, ao);
                                            }
                                            jsonField.add("field", new JsonPrimitive("id"));
                                            // The config id is written as "0" because no source id
                                            // is carried over for it.
                                            jsonField.add("new", new JsonPrimitive("0"));
                                            ja.add(jsonField);
                                            if (StringUtils.isNotBlank(groupHistoryItem.getNewString())) {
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
                                                    // Both the key and its value are the literal
                                                    // "field".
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
                                            // jsonField is reset so that the catch-all append
                                            // cannot add the last config field a second time.
                                            jsonField = new JsonObject();
                                            // The switch to automatic progress is recorded only
                                            // when the key result resolved through mapping 24.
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
                                                // This is a second entry, separate from the config
                                                // entry. It records the mode change from manual to
                                                // automatic as a key-result update.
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
                                            // Only the parts that differ, compared
                                            // case-insensitively, are recorded. If nothing
                                            // differs, ja stays empty and no final entry is
                                            // written.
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
                                            type = HistoryTypeEnum.KR_PROG_CONFIG.getType();
                                            if (objectiveKeyResult != null) {
                                                krId = objectiveKeyResult.getId();
                                                krId = pKMappingService.getNewId(24, krId, ao);
                                            }
                                            // Deletion records the old config's parts under "new",
                                            // after an id of "0".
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
                                                // This mirrors the insert case with the mode
                                                // reversed, from automatic back to manual.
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
                                // This is the catch-all append for branches that leave a filled
                                // jsonField behind. Branches that already appended reset jsonField
                                // to an empty object with no "field" key, so nothing is added
                                // twice.
                                if (!jsonField.isJsonNull() && jsonField.has("field")) {
                                    ja.add(jsonField);
                                }
                            }
                        }
                        mainObj.add("value", ja);

                        // If no item produced a field, value stays null and the group writes no
                        // history entry at all.
                        value = (ja.size() > 0) ? mainObj.toString() : null;
                        // All three are needed. A group whose items matched no type-setting branch
                        // is skipped even when ja holds fields.
                        if (value != null && !StringUtils.isBlank(action) && type != null) {
                            // A revision is created here only when no earlier branch in this group
                            // made one.
                            if (historyRevision == null) {
                                User groupCreatedUser = commonMigrationService.getUserFromDB(historyGroup.getCreator(), ao);
                                try {
                                    historyRevision = ao.create(HistoryRevisionEntity.class,
                                            new DBParam("created".toUpperCase(), historyGroup.getCreated()),
                                            new DBParam("created_by".toUpperCase(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                } catch (Exception e) {
                                    migrationLogService.log(String.format("### Objective history revision(group) migration failed, the data is: \ngroupId: %s " +
                                            "\nuserId: %s", historyGroup.getID(), groupCreatedUser != null ? groupCreatedUser.getId() : null));
                                    // Rethrowing after logging stops the whole history migration
                                    // at the first failed write.
                                    throw e;
                                }
                            }
                            // objId holds an unmapped id at this point and is translated through
                            // mapping 23 only here. The KR id was already translated when krId was
                            // set.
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
                                // This logs the full row so the failing entry can be identified,
                                // then rethrows to abort.
                                throw e;
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no write failed. Failures rethrow before this line.
        migrationLogService.log("### Okr history migration complete");
    }

}
