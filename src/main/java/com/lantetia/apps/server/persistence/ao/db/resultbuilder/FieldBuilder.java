/*
 * Turns one JDBC row into a FieldVo by reading columns by position, so the order of the
 * upper-cased names in FIELDS and the order of reads in build must stay in step.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.vo.FieldVo;
import com.lantetia.apps.vo.FormVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FieldBuilder {

    public static List<String> FIELDS = new ArrayList<>();

    static {
        FIELDS.add("id".toUpperCase());
        FIELDS.add("section".toUpperCase());
        FIELDS.add("sequence_no".toUpperCase());
        FIELDS.add("field_settings".toUpperCase());
        FIELDS.add("name".toUpperCase());
        FIELDS.add("form_id".toUpperCase());
        FIELDS.add("field_type".toUpperCase());
    }

    public static Field build(ResultSet rs) throws SQLException {

        int index = 1;

        long id = rs.getLong(index++);
        Integer section = rs.getInt(index++);
        Long sequence = rs.getLong(index++);
        String settings = rs.getString(index++);
        String name = rs.getString(index++);
        Long formId = rs.getLong(index++);
        String type = rs.getString(index++);

        FormVo form = new FormVo();
        // getLong returns 0 for SQL NULL, so the boxed value is never null here. Only a positive
        // form id is copied, and otherwise the FormVo is left without an id.
        if (formId != null && formId > 0) {
            form.setId(formId);
        }
        return new FieldVo(null, id, name, settings, type, sequence, section, form);

    }
}
