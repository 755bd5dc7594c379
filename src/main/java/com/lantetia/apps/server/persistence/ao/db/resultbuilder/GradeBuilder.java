/*
 * Turns one row of a grade query, joined with the creator's user columns, into an ObjectiveGrade.
 * FIELDS supplies the select columns under the og alias, and build reads the row strictly by
 * position, so a query must select getFields() in list order with nothing before it. The creator
 * columns come from ObjectiveBuilder.OWNER_FIELDS after the audit columns, and build expects them
 * as id, key, user name, display name and status.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GradeBuilder {
    /**
     * Order here is the contract with build: inserting or moving a column shifts every positional
     * read after it.
     */
    private static final List<String> FIELDS = new ArrayList<>();
    public static final String ALIAS = "og";

    static {
        FIELDS.add(ALIAS + "." + "id".toUpperCase());
        FIELDS.add(ALIAS + "." + "objective_id".toUpperCase());
        FIELDS.add(ALIAS + "." + "okr_id".toUpperCase());
        FIELDS.add(ALIAS + "." + "okr_type".toUpperCase());
        FIELDS.add(ALIAS + "." + "grade".toUpperCase());
        FIELDS.add(ALIAS + "." + "message".toUpperCase());
        FIELDS.add(ALIAS + "." + "created_by".toUpperCase());
        FIELDS.add(ALIAS + "." + "created".toUpperCase());
        FIELDS.add(ALIAS + "." + "modified_by".toUpperCase());
        FIELDS.add(ALIAS + "." + "modified".toUpperCase());
        FIELDS.addAll(ObjectiveBuilder.OWNER_FIELDS);
    }

    private GradeBuilder() {
    }

    /**
     * Returns the shared static list itself, not a copy, so callers must not add to or reorder it.
     */
    public static List<String> getFields() {
        return FIELDS;
    }

    public static ObjectiveGrade build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        long objId = rs.getLong(index++);
        // JDBC returns 0 for a NULL key_result_id, so wasNull is checked right after the read:
        // NULL gives no key result, while any value, even 0, gives a KeyResultVo holding just that
        // id.
        Long krId = rs.getLong(index++);
        KeyResultVo keyResult = null;
        if (!rs.wasNull()) {
            keyResult = new KeyResultVo(krId, null);
        }
        Long type = rs.getLong(index++);
        if (rs.wasNull()) {
            type = null;
        }
        // Primitive read, so a NULL grade arrives as 0.0.
        double grade = rs.getDouble(index++);
        String message = rs.getString(index++);
        if (rs.wasNull()) {
            message = null;
        }
        String createdBy = rs.getString(index++);
        Date created = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);
        Date modified = rs.getTimestamp(index++);
        Long creatorId = rs.getLong(index++);
        if (rs.wasNull()) {
            creatorId = null;
        }
        UserVo creator = null;
        // Key, names and status are read only when a creator id exists; with a NULL id those
        // columns stay unread and the grade has no creator.
        if (null != creatorId) {
            String key = rs.getString(index++);
            String userName = rs.getString(index++);
            String displayName = rs.getString(index++);
            // Last column of the row, so the index is not advanced.
            Integer gradeCreatorStatus = rs.getInt(index);

            creator = new UserVo(creatorId, null, key, key, userName,
                    displayName);
            creator.setStatus(gradeCreatorStatus);
        }

        ObjectiveGrade og = new ObjectiveGradeVo(Long.valueOf(id),
                new ObjectiveVo(Long.valueOf(objId), null), keyResult,
                type, Double.valueOf(grade), creator, message);
        og.setCreatedBy(createdBy);
        og.setCreated(created);
        og.setModifiedBy(modifiedBy);
        og.setModified(modified);

        return og;
    }
}
