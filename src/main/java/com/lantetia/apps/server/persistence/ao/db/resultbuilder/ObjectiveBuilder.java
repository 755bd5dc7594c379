/*
 * Maps JDBC result rows to objective value objects, and holds the SQL select lists whose order
 * those mappings rely on. The static block fills FIELDS with 22 objective columns (alias o) and
 * then appends the owner (u), cycle (oc) and team (t) lists, giving 40 columns; build reads them
 * by position in exactly that order. A second list of 15 columns is paired with
 * buildWithIssueCacheFields in the same way. Because reading is positional, a query must select
 * these entries unchanged and in order, and adding or moving an entry means changing the matching
 * reader too.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.directory.UnitVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ObjectiveBuilder {
    /**
     * Full select list for build; its order is the order build reads columns in, so the lists
     * appended at the end of the static block must stay after the 22 objective entries.
     */
    public static final List<String> FIELDS = new ArrayList<String>();
    /**
     * Owner user columns, also appended to ObjectiveCommentBuilder's list, so changing their order
     * or count affects both readers.
     */
    public static final List<String> OWNER_FIELDS = new ArrayList<String>();
    /**
     * Nine cycle columns; build skips exactly nine positions when an objective has no cycle, so
     * this count must match that skip.
     */
    public static final List<String> OBJ_CYCLE_FIELDS = new ArrayList<String>();
    /**
     * Team columns come last in FIELDS, which is why build needs no skip when there is no team.
     */
    public static final List<String> TEAM_FIELDS = new ArrayList<String>();
    /**
     * Subset read by buildWithIssueCacheFields; it also selects three cycle columns through alias
     * oc, so the query using it must provide that alias as well as o.
     */
    private static final List<String> ISSUE_CACHE_FIELDS = new ArrayList<String>();

    static {
        // Columns that several tables share, such as ID, TITLE and STATUS, get AS aliases so each
        // selected column has a distinct label across o, u, oc and t.
        FIELDS.add("o" + "." + ("id").toUpperCase() + " AS OBJ_ID");
        FIELDS.add("o" + "." + ("title").toUpperCase() + " AS OBJ_TITLE");
        FIELDS.add("o" + "." + ("message").toUpperCase());
        FIELDS.add("o" + "." + ("status").toUpperCase() + " AS OBJ_STATUS");
        FIELDS.add("o" + "." + ("is_deleted").toUpperCase());
        FIELDS.add("o" + "." + ("owner_id").toUpperCase());
        FIELDS.add("o" + "." + ("objective_cycle_id").toUpperCase());
        FIELDS.add("o" + "." + ("shared_with").toUpperCase());
        FIELDS.add("o" + "." + ("progress_percentage").toUpperCase());
        FIELDS.add("o" + "." + ("objective_type").toUpperCase());
        FIELDS.add("o" + "." + ("punch_in_time").toUpperCase());
        FIELDS.add("o" + "." + ("team_id").toUpperCase());
        FIELDS.add("o" + "." + ("unit_id").toUpperCase() + " AS OBJ_UNIT_ID");
        FIELDS.add("o" + "." + ("start_date").toUpperCase() + " AS OBJ_START_DATE");
        FIELDS.add("o" + "." + ("due_date").toUpperCase());
        FIELDS.add("o" + "." + ("conf_status").toUpperCase());
        FIELDS.add("o" + "." + ("conf_score").toUpperCase());
        FIELDS.add("o" + "." + ("is_archived").toUpperCase());
        FIELDS.add("o" + "." + ("created_by").toUpperCase());
        FIELDS.add("o" + "." + ("created").toUpperCase());
        FIELDS.add("o" + "." + ("modified_by").toUpperCase());
        FIELDS.add("o" + "." + ("modified").toUpperCase());

        OWNER_FIELDS.add("u" + "." + ("id").toUpperCase() + " AS USER_ID");
        OWNER_FIELDS.add("u" + "." + ("key").toUpperCase());
        OWNER_FIELDS.add("u" + "." + ("username").toUpperCase());
        OWNER_FIELDS.add("u" + "." + ("display_name").toUpperCase());
        OWNER_FIELDS.add("u" + "." + ("status").toUpperCase() + " AS OWNER_STATUS");
        // Appending here places the owner columns at positions 23 to 27 of the full list.
        FIELDS.addAll(OWNER_FIELDS);

        OBJ_CYCLE_FIELDS.add("oc" + "." + ("id").toUpperCase() + " AS OBJ_CYCLE_ID");
        OBJ_CYCLE_FIELDS.add("oc" + "." + ("title").toUpperCase() + " AS OBJ_CYCLE_TITLE");
        OBJ_CYCLE_FIELDS.add("oc" + "." + ("status").toUpperCase() + " AS OBJ_CYCLE_STATUS");
        OBJ_CYCLE_FIELDS.add("oc" + "." + ("duration").toUpperCase());
        OBJ_CYCLE_FIELDS.add("oc" + "." + ("grading_type").toUpperCase());
        OBJ_CYCLE_FIELDS.add("oc" + "." + ("grading_settings").toUpperCase());
        OBJ_CYCLE_FIELDS.add("oc" + "." + ("start_date").toUpperCase() + " AS OBJ_CYCLE_START_DATE");
        OBJ_CYCLE_FIELDS.add("oc" + "." + ("end_date").toUpperCase());
        OBJ_CYCLE_FIELDS.add("oc" + "." + ("message").toUpperCase() + " AS OBJ_CYCLE_MESSAGE");
        // Cycle columns land at positions 28 to 36.
        FIELDS.addAll(OBJ_CYCLE_FIELDS);

        TEAM_FIELDS.add("t" + "." + ("id").toUpperCase() + " AS OBJ_TEAM_ID");
        TEAM_FIELDS.add("t" + "." + ("name").toUpperCase());
        TEAM_FIELDS.add("t" + "." + ("label_id").toUpperCase());
        TEAM_FIELDS.add("t" + "." + ("is_active").toUpperCase());
        // Team columns land at positions 37 to 40.
        FIELDS.addAll(TEAM_FIELDS);

        ISSUE_CACHE_FIELDS.add("o" + "." + ("id").toUpperCase() + " AS OBJ_ID");
        ISSUE_CACHE_FIELDS.add("o" + "." + ("title").toUpperCase() + " AS OBJ_TITLE");
        ISSUE_CACHE_FIELDS.add("o" + "." + ("status").toUpperCase() + " AS OBJ_STATUS");
        ISSUE_CACHE_FIELDS.add("o" + "." + ("shared_with").toUpperCase());
        ISSUE_CACHE_FIELDS.add("o" + "." + ("progress_percentage").toUpperCase());
        ISSUE_CACHE_FIELDS.add("o" + "." + ("objective_type").toUpperCase());
        ISSUE_CACHE_FIELDS.add("o" + "." + ("start_date").toUpperCase() + " AS OBJ_START_DATE");
        ISSUE_CACHE_FIELDS.add("o" + "." + ("due_date").toUpperCase());
        ISSUE_CACHE_FIELDS.add("o" + "." + ("conf_status").toUpperCase());
        ISSUE_CACHE_FIELDS.add("o" + "." + ("conf_score").toUpperCase());
        ISSUE_CACHE_FIELDS.add("o" + "." + ("owner_id").toUpperCase());
        ISSUE_CACHE_FIELDS.add("o" + "." + ("team_id").toUpperCase());
        ISSUE_CACHE_FIELDS.add("oc" + "." + ("id").toUpperCase() + " AS OBJ_CYCLE_ID");
        ISSUE_CACHE_FIELDS.add("oc" + "." + ("title").toUpperCase() + " AS OBJ_CYCLE_TITLE");
        ISSUE_CACHE_FIELDS.add("oc" + "." + ("status").toUpperCase() + " AS OBJ_CYCLE_STATUS");

    }

    /**
     * Returns the shared list itself, not a copy, so any change a caller makes to it is seen by
     * every later caller.
     */
    public static List<String> getIssueCacheFields() {
        return ISSUE_CACHE_FIELDS;
    }


    /**
     * Reads one row selected with FIELDS, starting at column 1 and advancing index once per
     * column. The owner, cycle and team parts are read only when their id among the objective
     * columns is positive; the owner and cycle blocks otherwise skip their columns so later blocks
     * stay aligned. Example: with no owner, index jumps from 23 to 28, so the cycle id is still
     * read from column 28.
     */
    public static ObjectiveVo build(ResultSet rs) throws SQLException {
        int index = 1;
        long id = rs.getLong(index++);
        String title = rs.getString(index++);
        String message = rs.getString(index++);
        Long status = rs.getLong(index++);
        Boolean isDeleted = rs.getBoolean(index++);
        // getLong returns 0 for SQL NULL, so a missing owner, cycle or team arrives here as 0 and
        // fails the later > 0 tests.
        Long owner = rs.getLong(index++);
        Long objectiveCycle = rs.getLong(index++);
        Long visibility = rs.getLong(index++);
        Double progressPercentage = rs.getDouble(index++);
        // getDouble also returns 0 for NULL; wasNull turns that back into null so an unset
        // progress stays distinct from a real 0.
        if (rs.wasNull()) {
            progressPercentage = null;
        }
        Long type = rs.getLong(index++);
        Date punchInDate = rs.getTimestamp(index++);
        Long team = rs.getLong(index++);
        Long unitId = rs.getLong(index++);
        Unit unit = null;
        // A unit is created only when OBJ_UNIT_ID is not NULL; a stored 0 still yields a unit with
        // id 0.
        if (!rs.wasNull()) {
            unit = new UnitVo();
            unit.setId(unitId);
        }
        Date startDate = rs.getTimestamp(index++);
        Date dueDate = rs.getTimestamp(index++);
        Integer confStatus = rs.getInt(index++);
        Double confScore = rs.getDouble(index++);
        if (rs.wasNull()) {
            confScore = null;
        }
        Boolean isArchived = rs.getBoolean(index++);
        String createdBy = rs.getString(index++);
        Date created = rs.getTimestamp(index++);
        String modifiedBy = rs.getString(index++);
        Date modified = rs.getTimestamp(index++);

        UserVo ownerVo = null;
        // Owner columns 23 to 27 are read only for a positive owner_id.
        if (owner != null && owner > 0) {
            ownerVo = new UserVo();
            long userId = rs.getLong(index++);
            String key = rs.getString(index++);
            String userName = rs.getString(index++);
            String displayName = rs.getString(index++);
            Integer userStatus = rs.getInt(index++);
            ownerVo.setId(userId);
            ownerVo.setKey(key);
            ownerVo.setUsername(userName);
            ownerVo.setDisplayName(displayName);
            // The user key is stored both as the key and as the account id.
            ownerVo.setAccountId(key);
            ownerVo.setStatus(userStatus);
        } else {
            // Skip the five owner columns so the cycle block starts at column 28.
            index += 5;
        }

        ObjectiveCycleVo objectiveCycleVo = null;
        if (objectiveCycle != null && objectiveCycle > 0) {
            objectiveCycleVo = new ObjectiveCycleVo();
            long cycleId = rs.getLong(index++);
            String cTitle = rs.getString(index++);
            Long cStatus = rs.getLong(index++);
            String cDuration = rs.getString(index++);
            Long cGradingType = rs.getLong(index++);
            String cGradingSetting = rs.getString(index++);
            Date cStartDate = rs.getTimestamp(index++);
            Date cEndDate = rs.getTimestamp(index++);
            String cycleMessage = rs.getString(index++);
            // A NULL cycle message becomes empty before trimming, so the cycle always gets a
            // non-null message.
            if (cycleMessage == null) {
                cycleMessage = "";
            }
            objectiveCycleVo.setId(cycleId);
            objectiveCycleVo.setTitle(cTitle);
            objectiveCycleVo.setStatus(cStatus);
            objectiveCycleVo.setDuration(cDuration);
            objectiveCycleVo.setGradingType(cGradingType);
            objectiveCycleVo.setGradingSetting(cGradingSetting);
            objectiveCycleVo.setStartDate(cStartDate);
            objectiveCycleVo.setDueDate(cEndDate);
            objectiveCycleVo.setMessage(StringUtils.trim(cycleMessage));
        } else {
            // Skip the nine cycle columns so the team block starts at column 37 either way.
            index += 9;
        }

        TeamVo teamVo = null;
        if (team != null && team > 0) {
            teamVo = new TeamVo();
            long tId = rs.getLong(index++);
            String tName = rs.getString(index++);
            teamVo.setId(tId);
            teamVo.setName(tName);
            Long teamType = rs.getLong(index++);
            // The label gets only the id read from LABEL_ID, and only when that column is not
            // NULL.
            if (!rs.wasNull()) {
                teamVo.setLabel(new LabelVo(teamType, null));
            }
            // IS_ACTIVE is column 40, the last one, so index is not advanced.
            Boolean isActive = rs.getBoolean(index);
            teamVo.setIsActive(isActive);
        }

        // The unit is not a constructor argument and is attached afterwards, along with a SrNo
        // copied from the id.
        ObjectiveVo objectiveVo = new ObjectiveVo(Long.valueOf(id), title, message, status,
                isDeleted, ownerVo, objectiveCycleVo, visibility, progressPercentage, type,
                punchInDate, teamVo, startDate, dueDate, confStatus, confScore, isArchived,
                createdBy, created, modifiedBy, modified);
        objectiveVo.setSrNo(id);
        objectiveVo.setUnit(unit);
        return objectiveVo;
    }

    /**
     * Reads a row selected with getIssueCacheFields, 15 columns in that list's order; index starts
     * at 0 and is pre-incremented, so the first read is column 1. Unlike build, the owner and
     * cycle objects are always created, even when their ids read as 0 from NULL, and only the team
     * depends on wasNull. Constructor positions with no matching column get null or Boolean.FALSE.
     */
    public static Objective buildWithIssueCacheFields(ResultSet rs) throws SQLException {
        int index = 0;

        long id = rs.getLong(++index);
        String title = rs.getString(++index);
        Long status = rs.getLong(++index);
        Long visibility = rs.getLong(++index);
        Double progressPercentage = rs.getDouble(++index);
        if (rs.wasNull()) {
            progressPercentage = null;
        }
        Long type = rs.getLong(++index);
        Date startDate = rs.getTimestamp(++index);
        Date dueDate = rs.getTimestamp(++index);
        Integer confStatus = rs.getInt(++index);
        Double confScore = rs.getDouble(++index);
        if (rs.wasNull()) {
            confScore = null;
        }
        // The owner carries only its id, which is 0 when OWNER_ID is NULL.
        Long ownerId = rs.getLong(++index);
        UserVo owner = new UserVo(ownerId);
        Long teamId = rs.getLong(++index);
        TeamVo team = null;
        // The team is built only when TEAM_ID is not NULL, holding just that id.
        if (!rs.wasNull()) {
            team = new TeamVo(teamId, null);
        }
        Long cycleId = rs.getLong(++index);
        String cycleName = rs.getString(++index);
        Long cycleStatus = rs.getLong(++index);
        ObjectiveCycleVo objectiveCycleVo = new ObjectiveCycleVo();
        objectiveCycleVo.setId(cycleId);
        objectiveCycleVo.setTitle(cycleName);
        objectiveCycleVo.setStatus(cycleStatus);

        ObjectiveVo objectiveVo = new ObjectiveVo(Long.valueOf(id), null, title, null, status, Boolean.FALSE,
                owner, objectiveCycleVo, visibility, progressPercentage, type, null, team, startDate, dueDate, confStatus,
                confScore);
        objectiveVo.setSrNo(id);
        return objectiveVo;
    }
}
