/*
 * Maps rows of the 9 link columns in FIELDS to ObjectiveLinkVo, reading by position from column 1
 * and turning the source and linked objective ids into ObjectiveVo references.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectiveLinkBuilder {
    private static final List<String> FIELDS = new ArrayList<String>();

    /**
     * Public table alias that prefixes every entry in FIELDS, so a query using these fields must
     * give the link table this alias.
     */
    public static final String ALIAS = "l";

    static {
        FIELDS.add(ALIAS + "." + ("id").toUpperCase());
        FIELDS.add(ALIAS + "." + ("source_id").toUpperCase());
        FIELDS.add(ALIAS + "." + ("link_id").toUpperCase());
        FIELDS.add(ALIAS + "." + ("weightage").toUpperCase());
        FIELDS.add(ALIAS + "." + ("is_deleted").toUpperCase());
        FIELDS.add(ALIAS + "." + ("created_by").toUpperCase());
        FIELDS.add(ALIAS + "." + ("created").toUpperCase());
        FIELDS.add(ALIAS + "." + ("modified_by").toUpperCase());
        FIELDS.add(ALIAS + "." + ("modified").toUpperCase());
    }

    private ObjectiveLinkBuilder() {
    }

    public static List<String> getFields() {
        return FIELDS;
    }

    /**
     * A query must select the entries of getFields in this order; weightage is read with getLong,
     * so a NULL weightage becomes 0.
     */
    public static ObjectiveLink build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        Long sourceId = rs.getLong(index++);
        Long linkId = rs.getLong(index++);
        Long weightage = rs.getLong(index++);
        Boolean isDeleted = rs.getBoolean(index++);
        String createdBy = rs.getString(index++);
        Date created = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);
        // MODIFIED is the last column, so index is not advanced.
        Date modified = rs.getTimestamp(index);

        // Both objective references are always created; a NULL or 0 id leaves them without an id
        // rather than null.
        ObjectiveVo sourceVo = new ObjectiveVo();
        if (sourceId != null && sourceId > 0) {
            sourceVo.setId(sourceId);
        }

        ObjectiveVo linkVo = new ObjectiveVo();
        if (linkId != null && linkId > 0) {
            linkVo.setId(linkId);
        }

        return new ObjectiveLinkVo(Long.valueOf(id), sourceVo, linkVo, weightage, createdBy, created, modifiedBy, modified, isDeleted);
    }
}
