/*
 * Maps objective comment rows to ObjectiveCommentVo, reading the comment's own 11 columns and then
 * the five owner columns taken from ObjectiveBuilder, by position in FIELDS order. The objective
 * and key result come back as id-only references, and the creator is filled in only when the user
 * id column is not NULL.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectiveCommentBuilder {
    private static final List<String> FIELDS = new ArrayList<String>();

    static {
        FIELDS.add("oc" + "." + ("id").toUpperCase());
        FIELDS.add("oc" + "." + ("message").toUpperCase());
        FIELDS.add("oc" + "." + ("objective_id").toUpperCase());
        FIELDS.add("oc" + "." + ("okr_id").toUpperCase());
        FIELDS.add("oc" + "." + ("shared_with").toUpperCase());
        FIELDS.add("oc" + "." + ("kr_type").toUpperCase());
        FIELDS.add("oc" + "." + ("event").toUpperCase());
        FIELDS.add("oc" + "." + ("created_by").toUpperCase());
        FIELDS.add("oc" + "." + ("created").toUpperCase());
        FIELDS.add("oc" + "." + ("modified_by").toUpperCase());
        FIELDS.add("oc" + "." + ("modified").toUpperCase());
        // Touching ObjectiveBuilder.OWNER_FIELDS runs ObjectiveBuilder's static block first, so
        // the owner entries exist before they are copied here.
        FIELDS.addAll(ObjectiveBuilder.OWNER_FIELDS);
    }

    private ObjectiveCommentBuilder() {
    }

    public static List<String> getFields() {
        return FIELDS;
    }

    /**
     * Reads by position starting at column 1, so a query must select the entries of getFields in
     * order.
     */
    public static ObjectiveComment build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        String message = rs.getString(index++);
        Long objective = rs.getLong(index++);
        Long keyResult = rs.getLong(index++);
        Long sharedWith = rs.getLong(index++);
        Long krType = rs.getLong(index++);
        Long event = rs.getLong(index++);
        String createdBy = rs.getString(index++);
        Date created = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);
        Date modified = rs.getTimestamp(index++);

        ObjectiveVo objectiveVo = null;
        // getLong gives 0 for NULL, so a missing objective or key result leaves its reference
        // null.
        if (objective != null && objective > 0) {
            objectiveVo = new ObjectiveVo();
            objectiveVo.setId(objective);
        }

        KeyResultVo keyResultVo = null;
        if (keyResult != null && keyResult > 0) {
            keyResultVo = new KeyResultVo();
            keyResultVo.setId(keyResult);
        }

        // USER_ID is column 12; wasNull separates a missing creator from a real id, and when it is
        // missing the remaining owner columns are not read at all.
        Long creatorId = rs.getLong(index++);
        if (rs.wasNull()) {
            creatorId = null;
        }
        UserVo creator = null;
        if (creatorId != null) {
            String key = rs.getString(index++);
            String userName = rs.getString(index++);
            String displayName = rs.getString(index++);
            // The status is the last column, so index is not advanced.
            Integer objCommentCreatorStatus = rs.getInt(index);
            creator = new UserVo(creatorId, null, key, key, userName, displayName);
            creator.setStatus(objCommentCreatorStatus);
        }

        return new ObjectiveCommentVo(Long.valueOf(id), message, objectiveVo, keyResultVo, sharedWith, event, krType,
                creator, createdBy, created, modifiedBy, modified);
    }

}
