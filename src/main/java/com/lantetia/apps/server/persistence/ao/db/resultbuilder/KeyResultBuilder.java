/*
 * Maps one key result row, joined with its owner's user columns, into a KeyResult. FIELDS, under
 * the kr alias, lists the select columns and build reads them back by position in exactly that
 * order, with the owner columns from ObjectiveBuilder.OWNER_FIELDS last. Most values go through
 * the KeyResultVo builder, while start date, audit fields, serial number and progress are applied
 * afterwards through setters. The parent objective is a stub holding only its id.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KeyResultBuilder {
    /**
     * Positions here are the indexes build uses: title is column 3, modified column 29, and the
     * owner id is read at column 30, the first owner column.
     */
    private static final List<String> FIELDS = new ArrayList<>();
    public static final String ALIAS = "kr";

    static {
        FIELDS.add(ALIAS + "." + "id".toUpperCase());
        FIELDS.add(ALIAS + "." + "objective_id".toUpperCase());
        // build reads this column by position, so the alias does not change which value it gets.
        FIELDS.add(ALIAS + "." + "title".toUpperCase() + " AS KR_TITLE");
        FIELDS.add(ALIAS + "." + "description".toUpperCase());
        FIELDS.add(ALIAS + "." + "issue_id".toUpperCase());
        FIELDS.add(ALIAS + "." + "issue_details".toUpperCase());
        FIELDS.add(ALIAS + "." + "index_number".toUpperCase());
        FIELDS.add(ALIAS + "." + "is_deleted".toUpperCase());
        FIELDS.add(ALIAS + "." + "start_date".toUpperCase());
        FIELDS.add(ALIAS + "." + "due_date".toUpperCase());
        FIELDS.add(ALIAS + "." + "okr_type".toUpperCase());
        FIELDS.add(ALIAS + "." + "behavior".toUpperCase());
        FIELDS.add(ALIAS + "." + "original_value".toUpperCase());
        FIELDS.add(ALIAS + "." + "current_value".toUpperCase());
        FIELDS.add(ALIAS + "." + "target_value".toUpperCase());
        FIELDS.add(ALIAS + "." + "weightage".toUpperCase());
        FIELDS.add(ALIAS + "." + "punched_in_time".toUpperCase());
        FIELDS.add(ALIAS + "." + "conf_status".toUpperCase());
        FIELDS.add(ALIAS + "." + "conf_score".toUpperCase());
        FIELDS.add(ALIAS + "." + "reminder_date".toUpperCase());
        FIELDS.add(ALIAS + "." + "reminder_frequency".toUpperCase());
        FIELDS.add(ALIAS + "." + "progress_cal_formula".toUpperCase());
        FIELDS.add(ALIAS + "." + "progress_cal_mode".toUpperCase());
        FIELDS.add(ALIAS + "." + "progress_percentage".toUpperCase());
        FIELDS.add(ALIAS + "." + "min_target_value".toUpperCase());

        FIELDS.add(ALIAS + "." + "created_by".toUpperCase());
        FIELDS.add(ALIAS + "." + "created".toUpperCase());
        FIELDS.add(ALIAS + "." + "modified_by".toUpperCase());
        FIELDS.add(ALIAS + "." + "modified".toUpperCase());
        FIELDS.addAll(ObjectiveBuilder.OWNER_FIELDS);
    }

    private KeyResultBuilder() {
    }

    /**
     * Returns the shared static list itself; callers must not modify it.
     */
    public static List<String> getFields() {
        return FIELDS;
    }

    public static KeyResult build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        long objId = rs.getLong(index++);
        String title = rs.getString(index++);
        String desc = rs.getString(index++);
        if (rs.wasNull()) {
            desc = null;
        }
        // A NULL issue_id would read as 0, so wasNull turns it into null.
        Long issueId = rs.getLong(index++);
        if (rs.wasNull()) {
            issueId = null;
        }
        String issueDetails = rs.getString(index++);
        if (rs.wasNull()) {
            issueDetails = null;
        }
        // index_number and is_deleted are primitives, so NULL reads as 0 and false.
        int idx = rs.getInt(index++);
        boolean isDeleted = rs.getBoolean(index++);
        Date startDate = rs.getTimestamp(index++);
        if (rs.wasNull()) {
            startDate = null;
        }
        Date dueDate = rs.getTimestamp(index++);
        if (rs.wasNull()) {
            dueDate = null;
        }
        Long type = rs.getLong(index++);
        // Behavior is kept null when NULL because the target check below depends on it.
        Integer behavior = rs.getInt(index++);
        if (rs.wasNull()) {
            behavior = null;
        }
        // Original and current values are boxed from getDouble, so a NULL arrives as 0.0.
        Double origVal = rs.getDouble(index++);
        Double currVal = rs.getDouble(index++);
        Double tarVal = rs.getDouble(index++);
        // wasNull here refers to target_value, the last column read. A NULL target becomes null
        // only for MAINTAIN behavior; with any other behavior, or a NULL behavior, it stays 0.0.
        if (rs.wasNull() && behavior != null && KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == behavior) {
            tarVal = null;
        }

        // Weightage, conf status, reminder frequency, progress mode and progress have no wasNull
        // check, so NULL values arrive as 0 or 0.0.
        Long wtg = rs.getLong(index++);
        Date punchInDate = rs.getTimestamp(index++);
        if (rs.wasNull()) {
            punchInDate = null;
        }
        Integer confStatus = rs.getInt(index++);
        Double confScore = rs.getDouble(index++);
        if (rs.wasNull()) {
            confScore = null;
        }
        Date reminderDate = rs.getTimestamp(index++);
        Long reminderFrequency = rs.getLong(index++);

        String progCalFormula = rs.getString(index++);
        int progCalMode = rs.getInt(index++);
        Double progress = rs.getDouble(index++);

        Double minTargetVal = rs.getDouble(index++);
        if (rs.wasNull()) {
            minTargetVal = null;
        }
        String createdBy = rs.getString(index++);
        Date created = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);
        Date modified = rs.getTimestamp(index++);

        Long ownerId = rs.getLong(index++);
        if (rs.wasNull()) {
            ownerId = null;
        }
        UserVo owner = null;
        // Owner key, names and status are read only for a non-null owner id; otherwise the key
        // result has no owner.
        if (null != ownerId) {
            String key = rs.getString(index++);
            String userName = rs.getString(index++);
            String displayName = rs.getString(index++);
            // Last column of the row, so the index is not advanced.
            Integer krOwnerStatus = rs.getInt(index);

            owner = new UserVo(ownerId, null, key, key, userName,
                    displayName);
            owner.setStatus(krOwnerStatus);
        }

        ObjectiveVo objectiveVo = new ObjectiveVo(Long.valueOf(objId), null);
        // The objective stub's serial number equals its id.
        objectiveVo.setSrNo(objId);
        KeyResult kr = KeyResultVo.init()
                .id(id)
                .objective(objectiveVo)
                .title(title).description(desc).issueId(issueId)
                .issueDetails(issueDetails)
                .indexNumber(idx)
                .dueDate(dueDate).isDeleted(isDeleted).type(type)
                .originalValue(origVal)
                .currentValue(currVal).targetValue(tarVal).weightage(wtg)
                .punchInTime(punchInDate)
                .confStatus(confStatus).confScore(confScore).owner(owner)
                .reminderDate(reminderDate).reminderFrequency(reminderFrequency)
                .progressCalFormula(progCalFormula).progressCalMode(progCalMode)
                .minTargetValue(minTargetVal).behavior(behavior).build();

        kr.setStartDate(startDate);
        kr.setCreatedBy(createdBy);
        kr.setCreated(created);
        kr.setModifiedBy(modifiedBy);
        kr.setModified(modified);
        // The key result's serial number is set to its own id.
        kr.setSrNo(id);
        // Progress is applied through the setter rather than the builder.
        kr.setProgress(progress);
        return kr;
    }
}
