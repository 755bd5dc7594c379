/*
 * Turns one row of a distribution query into a DistributionVo. The static FIELDS list names the
 * selected columns, and build reads them back by 1-based position. The SELECT built from FIELDS
 * and the read order in build must therefore change together. The form appears only as a FormVo
 * holding its id.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.FormVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DistributionBuilder {


    /**
     * Columns selected by the SQL query; build reads them back in the same order.
     */
    public static List<String> FIELDS = new ArrayList<>();

    static {

        // A column's position in this list is its JDBC index minus one: ID is column 1 and
        // MODIFIED_BY is column 20. Inserting a column here shifts every later read in build.
        FIELDS.add("id".toUpperCase());
        FIELDS.add("title".toUpperCase());
        FIELDS.add("description".toUpperCase());
        FIELDS.add("form_id".toUpperCase());
        FIELDS.add("review_period_end".toUpperCase());
        FIELDS.add("review_period_start".toUpperCase());
        FIELDS.add("end_date".toUpperCase());
        FIELDS.add("start_date".toUpperCase());
        FIELDS.add("status".toUpperCase());
        FIELDS.add("workflow_id".toUpperCase());
        FIELDS.add("open_till".toUpperCase());
        FIELDS.add("schedule_date".toUpperCase());
        FIELDS.add("auto_close".toUpperCase());
        FIELDS.add("is_deleted".toUpperCase());
        FIELDS.add("anonymity".toUpperCase());
        FIELDS.add("reason_for_archival".toUpperCase());
        FIELDS.add("created".toUpperCase());
        FIELDS.add("created_by".toUpperCase());
        FIELDS.add("modified".toUpperCase());
        FIELDS.add("modified_by".toUpperCase());

    }

    public static Distribution build(ResultSet rs) throws SQLException {

        int index = 1;

        Long id = rs.getLong(index++);
        String title = rs.getString(index++);
        String description = rs.getString(index++);
        Long formId = rs.getLong(index++);
        Date revPeriodEnd = rs.getDate(index++);
        Date revPeriodStart = rs.getDate(index++);
        Date endDate = rs.getDate(index++);
        Date startDate = rs.getDate(index++);
        // getLong and getBoolean return 0 and false for SQL NULL, so these boxed values are never
        // null.
        Long status = rs.getLong(index++);
        Long workflowId = rs.getLong(index++);
        Date openTill = rs.getDate(index++);
        Date scheduleDate = rs.getDate(index++);
        Boolean autoClose = rs.getBoolean(index++);
        Boolean isDeleted = rs.getBoolean(index++);
        String anonymity = rs.getString(index++);
        String reasonForArchival = rs.getString(index++);
        Date created = rs.getDate(index++);
        String createdBy = rs.getString(index++);
        Date modified = rs.getDate(index++);
        String modifiedBy = rs.getString(index++);

        FormVo form = new FormVo();
        // A NULL form_id arrives as 0, so the > 0 test is what leaves the FormVo without an id for
        // a distribution with no form.
        if (formId != null && formId > 0) {
            form.setId(formId);
        }

        // The constructor order differs from the column order; for example, end date comes before
        // start date. Match arguments by name when editing.
        DistributionVo vo = new DistributionVo(id, title, description, endDate, startDate, scheduleDate, revPeriodEnd, revPeriodStart,
                status, workflowId, anonymity, form, openTill, autoClose, isDeleted, created, modified, createdBy, modifiedBy);
        // reasonForArchival has no constructor parameter, so it is set after construction.
        vo.setReasonForArchival(reasonForArchival);

        return vo;
    }

}
