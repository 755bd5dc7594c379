/*
 * Builds the SELECT column list for a custom-field value row joined to its field definition, and
 * maps one result row back into an OkrCustomFieldVo. The static block fixes the column order once:
 * thirteen "oc" columns, then three "cf" columns. build reads them by that same 1-based position,
 * so the SQL must select getFields() in list order for the mapping to line up.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.OkrCustomFieldVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OkrCustomFieldBuilder {
    private static final List<String> FIELDS = new ArrayList<>();
    private static final List<String> CUSTOM_FIELDS = new ArrayList<>();
    static {
		// Both tables have an ID column, so each gets its own alias (OKR_CUST_ID, CUST_ID) to keep
		// the two apart in one result set.
		FIELDS.add("oc" + "." + "id".toUpperCase() + " AS OKR_CUST_ID");
        FIELDS.add("oc" + "." + "datetime_value".toUpperCase());
        FIELDS.add("oc" + "." + "long_value".toUpperCase());
        FIELDS.add("oc" + "." + "string_value".toUpperCase());
        FIELDS.add("oc" + "." + "double_value".toUpperCase());
        FIELDS.add("oc" + "." + "is_deleted".toUpperCase());
        FIELDS.add("oc" + "." + "custom_field_id".toUpperCase());
        FIELDS.add("oc" + "." + "objective_id".toUpperCase());
        FIELDS.add("oc" + "." + "key_result_id".toUpperCase());
        FIELDS.add("oc" + "." + "created_by".toUpperCase());
        FIELDS.add("oc" + "." + "created".toUpperCase());
        FIELDS.add("oc" + "." + "modified_by".toUpperCase());
        FIELDS.add("oc" + "." + "modified".toUpperCase());
        CUSTOM_FIELDS.add("cf" + "." + "id".toUpperCase() + " AS CUST_ID");
        CUSTOM_FIELDS.add("cf" + "." + "name".toUpperCase());
        CUSTOM_FIELDS.add("cf" + "." + "type".toUpperCase());
        // The "cf" columns come last, at positions 14 to 16, which is where build reads them;
        // adding a column anywhere above shifts every later index in build.
        FIELDS.addAll(CUSTOM_FIELDS);
    }

    private OkrCustomFieldBuilder() {}

    /**
     * Returns the shared static list itself, so any change a caller makes to it alters the columns
     * of every later query.
     */
    public static List<String> getFields() {
        return FIELDS;
    }

    public static OkrCustomFieldVo build(ResultSet rs) throws SQLException {
    	int index = 1;
    	long id = rs.getLong(index++);
		Date dateTimeVal = rs.getTimestamp(index++);
		// getLong returns 0 for SQL NULL, so wasNull is checked right after to store null instead
		// of 0; the double value is handled the same way.
		Long longVal = rs.getLong(index++);
		if (rs.wasNull()) {
		    longVal = null;
		}
		String stringVal = rs.getString(index++);
		Double doubleVal = rs.getDouble(index++);
		if (rs.wasNull()) {
		    doubleVal = null;
		}
		Boolean isDeleted = rs.getBoolean(index++);
		// These IDs are not checked with wasNull, so a NULL reads as 0 and the "> 0" tests below
		// leave the reference object null; e.g. a row with key_result_id NULL gives krId 0 and
		// krVo null.
		Long cfId = rs.getLong(index++);
		Long objId = rs.getLong(index++);
		ObjectiveVo objVo = null;
		if (objId != null && objId > 0) {
			objVo = new ObjectiveVo();
			objVo.setId(objId);
		}
		Long krId = rs.getLong(index++);
		KeyResultVo krVo = null;
		if (krId != null && krId > 0) {
			krVo = new KeyResultVo();
			krVo.setId(krId);
		}
		String createdBy = rs.getString(index++);
		Date created = rs.getTimestamp(index++);
		String modifiedBy = rs.getString(index++);
		Date modified = rs.getTimestamp(index++);
		CustomFieldVo cfVo = null;
		// Columns 14 to 16 are read only when the row has a custom field ID above 0; otherwise
		// cfVo stays null and those columns are skipped.
		if (cfId != null && cfId > 0) {
			cfVo = new CustomFieldVo();
			Long cfid = rs.getLong(index++);
			String cfName = rs.getString(index++);
			Integer cfType = rs.getInt(index);
			cfVo.setId(cfid);
			cfVo.setName(cfName);
			cfVo.setType(cfType);
		}
		OkrCustomFieldVo vo = new OkrCustomFieldVo();
		vo.setId(id);
		vo.setDatetimeValue(dateTimeVal);
		vo.setLongValue(longVal);
		vo.setStringValue(stringVal);
		vo.setDoubleValue(doubleVal);
		vo.setIsDeleted(isDeleted);
		vo.setCustomField(cfVo);
		vo.setObjective(objVo);
		vo.setKeyResult(krVo);
		vo.setCreatedBy(createdBy);
		vo.setCreated(created);
		vo.setModifiedBy(modifiedBy);
		vo.setModified(modified);
		return vo;
    }
}
