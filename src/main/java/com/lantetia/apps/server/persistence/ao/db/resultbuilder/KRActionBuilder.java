/*
 * Maps a key result action row, joined with its owner's user columns, into a KeyResultAction built
 * through the KeyResultActionVo builder. FIELDS, under the kra alias, fixes the select order, and
 * build walks the row by position in that same order, ending with the owner columns from
 * ObjectiveBuilder.OWNER_FIELDS. Audit fields are applied to the built action afterwards through
 * setters.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KRActionBuilder {
    /**
     * Each entry's position is the index build reads it from, so this list and the reads in build
     * must change together.
     */
    private static final List<String> FIELDS = new ArrayList<>();
    public static final String ALIAS = "kra";

    static {
        FIELDS.add(ALIAS + "." + "id".toUpperCase());
        FIELDS.add(ALIAS + "." + "key_result_id".toUpperCase());
        FIELDS.add(ALIAS + "." + "title".toUpperCase());
        FIELDS.add(ALIAS + "." + "issue_id".toUpperCase());
        FIELDS.add(ALIAS + "." + "issue_details".toUpperCase());
        FIELDS.add(ALIAS + "." + "is_deleted".toUpperCase());
        FIELDS.add(ALIAS + "." + "due_date".toUpperCase());
        FIELDS.add(ALIAS + "." + "action_type".toUpperCase());
        FIELDS.add(ALIAS + "." + "progress_percentage".toUpperCase());
        FIELDS.add(ALIAS + "." + "created_by".toUpperCase());
        FIELDS.add(ALIAS + "." + "created".toUpperCase());
        FIELDS.add(ALIAS + "." + "modified_by".toUpperCase());
        FIELDS.add(ALIAS + "." + "modified".toUpperCase());
        FIELDS.addAll(ObjectiveBuilder.OWNER_FIELDS);
    }

    private KRActionBuilder() {
    }

    /**
     * Hands out the shared static list, not a copy; callers must leave it unchanged.
     */
    public static List<String> getFields() {
        return FIELDS;
    }

    public static KeyResultAction build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        long krId = rs.getLong(index++);
        String title = rs.getString(index++);
        // Each nullable column is checked with wasNull straight after its own read, since the next
        // read replaces that flag; a NULL issue_id thus becomes null rather than 0.
        Long issueId = rs.getLong(index++);
        if (rs.wasNull())
            issueId = null;
        String issueDetails = rs.getString(index++);
        if (rs.wasNull())
            issueDetails = null;
        // getBoolean yields false for a NULL is_deleted.
        boolean isDeleted = rs.getBoolean(index++);
        Date dueDate = rs.getTimestamp(index++);
        if (rs.wasNull()) {
            dueDate = null;
        }
        Long type = rs.getLong(index++);
        // A NULL progress_percentage reaches the builder as null, not as 0.0.
        Double progress = rs.getDouble(index++);
        if (rs.wasNull()) {
            progress = null;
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
        // The owner's key, names and status are read only for a non-null owner id; otherwise the
        // action has no owner and those columns stay unread.
        if (null != ownerId) {
            String key = rs.getString(index++);
            String userName = rs.getString(index++);
            String displayName = rs.getString(index++);
            // Last column of the row, so the index is not advanced.
            Integer krActionOwnerStatus = rs.getInt(index);

            owner = new UserVo(ownerId, null, key, key, userName,
                    displayName);
            owner.setStatus(krActionOwnerStatus);
        }

        KeyResultAction action =  KeyResultActionVo.init()
                .id(id)
                .keyResult(KeyResultVo.init().id(krId).srNo(krId).build())
                .title(title)
                .issueId(issueId)
                .issueDetails(issueDetails)
                .dueDate(dueDate)
                .isDeleted(isDeleted)
                .type(type)
                .progress(progress)
                .owner(owner)
                .build();
        // Audit values are set after build, outside the builder chain.
        action.setCreatedBy(createdBy);
        action.setCreated(created);
        action.setModifiedBy(modifiedBy);
        action.setModified(modified);

        return action;
    }

}
