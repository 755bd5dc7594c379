/*
 * Maps history rows to ObjectiveHistoryToVo: eight history columns (alias h) followed by three
 * revision columns (alias hr), read by position in FIELDS order. The objective, key result and
 * custom field come back as id-only references, and revision data is read only when the row names
 * a revision.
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
    /**
     * The revision ID is aliased so it does not share a label with h.ID.
     */
    public static List<String> REVISION_FIELDS = new ArrayList<String>();

    static {
        FIELDS.add("h." + ("id").toUpperCase());
        FIELDS.add("h." + ("rev_id").toUpperCase());
        FIELDS.add("h." + ("obj_id").toUpperCase());
        FIELDS.add("h." + ("kr_id").toUpperCase());
        FIELDS.add("h." + ("custom_field_id").toUpperCase());
        FIELDS.add("h." + ("value").toUpperCase());
        FIELDS.add("h." + ("action").toUpperCase());
        FIELDS.add("h." + ("type").toUpperCase());

        REVISION_FIELDS.add("hr." + ("id").toUpperCase() + " AS REVISION_ID");
        REVISION_FIELDS.add("hr." + ("created_by").toUpperCase());
        REVISION_FIELDS.add("hr." + ("created").toUpperCase());

        FIELDS.addAll(REVISION_FIELDS);
    }

    /**
     * Reads from column 1; after the eight history columns index is 9, where the revision columns
     * begin.
     */
    public static ObjectiveHistory build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        Long revId = rs.getLong(index++);
        Long objective = rs.getLong(index++);
        Long keyResult = rs.getLong(index++);
        Long customField = rs.getLong(index++);
        String value = rs.getString(index++);
        String action = rs.getString(index++);
        Long type = rs.getLong(index++);

        // Objective and key result objects are always created and only their id depends on a
        // positive value, so a 0 or NULL id yields an empty object rather than null.
        ObjectiveVo objectiveVo = new ObjectiveVo();
        if (objective != null && objective > 0) {
            objectiveVo.setId(objective);
        }

        KeyResultVo keyResultVo = new KeyResultVo();
        if (keyResult != null && keyResult > 0) {
            keyResultVo.setId(keyResult);
        }

        // Unlike those two, the custom field stays null when its id is not positive.
        CustomFieldVo customFieldVo = null;
        if (customField != null && customField > 0) {
            customFieldVo = new CustomFieldVo();
            customFieldVo.setId(customField);
        }

        HistoryRevisionVo historyRevisionVo = new HistoryRevisionVo();
        // Revision columns 9 to 11 are read only for a positive rev_id; otherwise an empty
        // revision object is passed. revId is then replaced by the revision table's own id.
        if (revId != null && revId > 0) {
            revId = rs.getLong(index++);
            // created_by is read as a number here, unlike the string audit columns in the other
            // builders.
            Long createdBy = rs.getLong(index++);
            // The last column, so index is not advanced.
            Date created = rs.getTimestamp(index);

            historyRevisionVo.setId(revId);
            historyRevisionVo.setCreatedBy(createdBy);
            historyRevisionVo.setCreated(created);
        }

        ObjectiveHistoryToVo vo = new ObjectiveHistoryToVo(id, historyRevisionVo, objectiveVo, keyResultVo, value, action, type);
        vo.setCustomField(customFieldVo);

        return vo;
    }
}
