/*
 * Turns one row of an objective-history query into an ObjectiveHistoryToVo. FIELDS holds the
 * select list in the exact order build reads by position: eight history columns from alias h, then
 * three revision columns from alias hr. A query built from FIELDS therefore needs the history
 * table as h and the revision table as hr.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.vo.history.HistoryRevisionVo;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveHistoryToVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectiveHistoryBuilder {
	
	public static List<String> FIELDS = new ArrayList<String>();
	public static List<String> REVISION_FIELDS = new ArrayList<String>();
	
	static {
		FIELDS.add("h." + "id".toUpperCase());
		FIELDS.add("h." + "rev_id".toUpperCase());
		FIELDS.add("h." + "obj_id".toUpperCase());
		FIELDS.add("h." + "kr_id".toUpperCase());
		FIELDS.add("h." + "custom_field_id".toUpperCase());
		FIELDS.add("h." + "value".toUpperCase());
		FIELDS.add("h." + "action".toUpperCase());
		FIELDS.add("h." + "type".toUpperCase());
		
		
		// Aliased so the revision id does not clash with h.ID in the result set.
		REVISION_FIELDS.add("hr." + "id".toUpperCase() + " AS REVISION_ID");
		REVISION_FIELDS.add("hr." + "created_by".toUpperCase());
		REVISION_FIELDS.add("hr." + "created".toUpperCase());		
		
		// The full list has 11 columns; build reads positions 1 to 8 and, when a revision is
		// present, 9 to 11.
		FIELDS.addAll(REVISION_FIELDS);
	}

	public static ObjectiveHistory build(ResultSet rs) throws SQLException {

		int index = 1;
		long id = rs.getLong(index++);
		// getLong returns 0 for SQL NULL, so the null checks below never fire and the > 0 tests
		// are what detect an absent reference.
		Long revId = rs.getLong(index++);
		Long objective = rs.getLong(index++);
		Long keyResult = rs.getLong(index++);
		Long customField = rs.getLong(index++);
		String value = rs.getString(index++);
		String action = rs.getString(index++);
		Long type = rs.getLong(index++);
		
		ObjectiveVo objectiveVo = new ObjectiveVo();
		if (objective != null && objective > 0) {
			objectiveVo.setId(objective);
		}
		
		KeyResultVo keyResultVo = new KeyResultVo();
		if (keyResult != null && keyResult > 0) {
			keyResultVo.setId(keyResult);
		}
		
		// Objective and key result VOs are always created, left without an id when absent; the
		// custom field VO instead stays null.
		CustomFieldVo customFieldVo = null;
		if (customField != null && customField > 0) {
			customFieldVo = new CustomFieldVo();
			customFieldVo.setId(customField);
		}
		
		HistoryRevisionVo historyRevisionVo = new HistoryRevisionVo();
		if (revId != null && revId > 0) {
			
			// index is 9 here, the REVISION_ID column; with no revision, columns 9 to 11 are never
			// read and the revision VO stays empty.
			revId = rs.getLong(index++);
			Long createdBy = rs.getLong(index++);
			Date created = rs.getTimestamp(index);
						
			historyRevisionVo.setId(revId);
			historyRevisionVo.setCreatedBy(createdBy);
			historyRevisionVo.setCreated(created);
		}
		ObjectiveHistoryToVo vo = new ObjectiveHistoryToVo(Long.valueOf(id), historyRevisionVo, objectiveVo, keyResultVo	,value, action, type);
		vo.setCustomField(customFieldVo);
		return (ObjectiveHistory) vo;
	}

}
