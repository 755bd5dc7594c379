/*
 * Maps a row of the 14 cycle columns in FIELDS to an ObjectiveCycleVo, reading them by position
 * from column 1, and adds display strings for both dates through DateFormatter.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectiveCycleBuilder {
    /**
     * The order here must match the read sequence in build: 14 columns, with END_DATE before
     * MESSAGE and the audit columns last.
     */
    public static List<String> FIELDS = new ArrayList<String>();

    static {
        FIELDS.add("oc" + "." + ("id").toUpperCase());
        FIELDS.add("oc" + "." + ("title").toUpperCase());
        FIELDS.add("oc" + "." + ("status").toUpperCase());
        FIELDS.add("oc" + "." + ("is_deleted").toUpperCase());
        FIELDS.add("oc" + "." + ("duration").toUpperCase());
        FIELDS.add("oc" + "." + ("grading_type").toUpperCase());
        FIELDS.add("oc" + "." + ("grading_settings").toUpperCase());
        FIELDS.add("oc" + "." + ("start_date").toUpperCase());
        FIELDS.add("oc" + "." + ("end_date").toUpperCase());
        FIELDS.add("oc" + "." + ("message").toUpperCase());
        FIELDS.add("oc" + "." + ("created_by").toUpperCase());
        FIELDS.add("oc" + "." + ("created").toUpperCase());
        FIELDS.add("oc" + "." + ("modified_by").toUpperCase());
        FIELDS.add("oc" + "." + ("modified").toUpperCase());
    }

    /**
     * A query must select FIELDS in order, since a missing or reordered column shifts every later
     * read. END_DATE is read into dueDate and passed to the constructor as the cycle's due date.
     */
    public static ObjectiveCycle build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        String title = rs.getString(index++);
        Long status = rs.getLong(index++);
        Boolean isDeleted = rs.getBoolean(index++);
        String duration = rs.getString(index++);
        Long gradingType = rs.getLong(index++);
        String gradingSetting = rs.getString(index++);
        Date startDate = rs.getTimestamp(index++);
        Date dueDate = rs.getTimestamp(index++);
        String message = rs.getString(index++);
        String createdBy = rs.getString(index++);
        Date created = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);
        Date modified = rs.getTimestamp(index++);

        ObjectiveCycleVo objCycleVo = new ObjectiveCycleVo(Long.valueOf(id), title, status, isDeleted, duration, gradingType, gradingSetting, startDate, dueDate, message, createdBy, created, modifiedBy, modified);
        // The display strings come from the same dates given to the constructor, with false passed
        // for both.
        objCycleVo.setDisplayDueDate(DateFormatter.formatDate(dueDate, false));
        objCycleVo.setDisplayStartDate(DateFormatter.formatDate(startDate, false));
        return objCycleVo;
    }
}
