/*
 * Maps a key result link row into a KeyResultLinkVo tying a source key result to a linked one.
 * Unlike the other result builders it selects no owner columns: FIELDS under the l alias holds
 * eight columns, read back by position in build. Both ends become bare KeyResultVo objects holding
 * at most an id.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.vo.objective.KeyResultLinkVo;
import com.lantetia.apps.vo.objective.KeyResultVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KeyResultLinkBuilder {
    private static final List<String> FIELDS = new ArrayList<>();
    public static final String ALIAS = "l";

    static {
        FIELDS.add(ALIAS + "." + "id".toUpperCase());
        FIELDS.add(ALIAS + "." + "source_id".toUpperCase());
        FIELDS.add(ALIAS + "." + "link_id".toUpperCase());
        FIELDS.add(ALIAS + "." + "is_deleted".toUpperCase());
        FIELDS.add(ALIAS + "." + "created_by".toUpperCase());
        FIELDS.add(ALIAS + "." + "created".toUpperCase());
        FIELDS.add(ALIAS + "." + "modified_by".toUpperCase());
        FIELDS.add(ALIAS + "." + "modified".toUpperCase());
    }

    private KeyResultLinkBuilder() {
    }

    /**
     * Returns the shared static list, not a copy.
     */
    public static List<String> getFields() {
        return FIELDS;
    }

    public static KeyResultLink build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        // getLong gives 0 for a NULL source_id or link_id, which the positive checks below treat
        // as no id.
        Long sourceId = rs.getLong(index++);
        Long linkId = rs.getLong(index++);
        // A NULL is_deleted arrives as false.
        Boolean isDeleted = rs.getBoolean(index++);
        String createdBy = rs.getString(index++);
        Date created = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);
        // Last column of the row, so the index is not advanced.
        Date modified = rs.getTimestamp(index);

        // Key result details not set.
        KeyResultVo sourceVo = new KeyResultVo();
        // An id is set only when greater than zero; 0 or a negative value leaves the vo without
        // one.
        if (null != sourceId && sourceId > 0) {
            sourceVo.setId(sourceId);
        }
        KeyResultVo linkVo = new KeyResultVo();
        if (null != linkId && linkId > 0) {
            linkVo.setId(linkId);
        }

        return new KeyResultLinkVo(Long.valueOf(id), sourceVo, linkVo, isDeleted, createdBy,
                created, modifiedBy, modified);
    }
}
