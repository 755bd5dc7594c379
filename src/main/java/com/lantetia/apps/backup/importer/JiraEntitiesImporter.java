/*
 * Rewrites a company's imported data so that references from the source system point at their new
 * identifiers. importEntities first stores every old-to-new pair from the supplied maps as rows in
 * up_migration_mapping, each tagged with the company, the migration and a category name. It then
 * runs SQL updates that join against those rows to replace user keys and issue ids, and rewrites
 * project and custom field ids held inside JSON settings and progress configurations. Finally it
 * swaps user keys in varchar created_by and modified_by columns for the account ids set earlier.
 * All steps share one connection, and any failure is rethrown as ImportExportException.
 */
package com.lantetia.apps.backup.importer;

import com.lantetia.apps.backup.ImportExportException;
import com.lantetia.apps.backup.jdbc.JdbcUtils;
import com.lantetia.apps.backup.progress.ProgressMonitor;
import com.lantetia.apps.util.SettingsEnum;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the company and migration ids that scope every mapping row written and every row updated;
 * all database work goes through the connection passed to each method.
 */
public class JiraEntitiesImporter implements EntitiesImporter {
    private static final Logger logger = LoggerFactory.getLogger(JiraEntitiesImporter.class);
    /**
     * Written into every mapping row and used as the company filter in every update and select.
     */
    private final long companyId;
    /**
     * Tags mapping rows so that the updates read only pairs recorded by this migration.
     */
    private final long migrationId;

    public JiraEntitiesImporter(long companyId, long migrationId) {
        this.companyId = companyId;
        this.migrationId = migrationId;
    }

    /**
     * Runs the steps in a fixed order, and the order matters: the mapping rows must exist before
     * the join updates read them, and importUserKeys must fill up_users.account_id before
     * updateAuditableColumns copies it. The progress task is ended only on success; a failure
     * skips monitor.end and propagates.
     */
    @Override
    public void importEntities(Map<String, Map<String, String>> entitiesMap, ImportConfiguration configuration) {
        ProgressMonitor monitor =configuration.getProgressMonitor();
        try {
            monitor.begin(ProgressMonitor.Task.JIRA_ENTITIES);
            JdbcUtils.withConnectionNoClose(configuration.getConnectionProvider(), connection -> {
                JdbcUtils.withNoAutoCommit(connection, conn -> {
                    try {
                        insertMappings(connection, entitiesMap);
                        importUserKeys(connection);
                        importIssueIds(connection);
                        // entitiesMap.get returns null when a category is absent, and both callees
                        // then return without touching the database.
                        importProjectIds(entitiesMap.get("projectIds"), connection);
                        importCustomFields(entitiesMap.get("customFields"), connection);
                        updateAuditableColumns(connection);
                    } catch (Exception e1) {
                        // Checked exceptions from the steps are wrapped here so they can leave the
                        // lambda; the outer catch wraps them once more.
                        throw new ImportExportException("Failed to import jira entities to DB", e1);
                    }
                    return null;
                });
                return null;
            });

            monitor.end(ProgressMonitor.Task.JIRA_ENTITIES);
        } catch (Exception e) {
            throw new ImportExportException("Failed to import jira entities", e);

        }
    }

    /**
     * Each category name becomes the table_name value of its rows, and the later updates filter on
     * exactly these strings ('users', 'issueIds', 'projectIds', 'customFields'). Users, groups and
     * the three JQL maps use the string id columns; issue, project and custom field ids use the
     * numeric ones. Absent categories are skipped.
     */
    private void insertMappings(Connection connection, Map<String, Map<String, String>> entitiesMap) throws SQLException {
        populateStringMappings(connection, entitiesMap.get("users"), "users");
        populateStringMappings(connection, entitiesMap.get("groups"), "groups");

        populateStringMappings(connection, entitiesMap.get("okrProgressJqls"), "okrProgressJqls");
        populateStringMappings(connection, entitiesMap.get("okrJqls"), "okrJqls");
        populateStringMappings(connection, entitiesMap.get("okrActionJqls"), "okrActionJqls");

        populateNumericMappings(connection, entitiesMap.get("issueIds"), "issueIds");
        populateNumericMappings(connection, entitiesMap.get("projectIds"), "projectIds");

        populateNumericMappings(connection, entitiesMap.get("customFields"), "customFields");
    }

    /**
     * A null or empty map inserts nothing; otherwise each entry becomes one row.
     */
    private void populateStringMappings(Connection connection, Map<String, String> oldNewMappings, String tableName) throws SQLException {
        if (oldNewMappings!=null && !oldNewMappings.isEmpty()) {
            for (Map.Entry<String, String> entry : oldNewMappings.entrySet()) {
                String oldKey = entry.getKey();
                String newId = entry.getValue();
                addMigrateMappingString(connection, oldKey, newId, tableName);
            }
        }
    }

    private void populateNumericMappings(Connection connection, Map<String, String> oldNewMappings, String tableName) throws SQLException {
        if (oldNewMappings!=null && !oldNewMappings.isEmpty()) {
            for (Map.Entry<String, String> entry : oldNewMappings.entrySet()) {
                // NumberUtils.toLong returns 0 for null or non-numeric text, so an entry such as
                // "abc" -> "10200" is stored with old_id 0 rather than failing.
                long oldKey = NumberUtils.toLong(entry.getKey());
                long newId = NumberUtils.toLong(entry.getValue());
                addMigrateMapping(connection, oldKey, newId, tableName);
            }
        }
    }

    private void addMigrateMappingString(Connection connection, String oldId, String newId, String tableName) throws SQLException {
        // Only the string id columns are filled, and the row id comes from the
        // up_migration_mapping_id_seq sequence. Each call prepares a fresh statement for a single
        // row.
        String insertSql = "insert into up_migration_mapping (id, old_id_str, new_id_str, company_id, migration_id, table_name) " +
                "values (nextval('up_migration_mapping_id_seq'), ?, ?, ?, ?, ?)";

        try (PreparedStatement psInsert = connection.prepareStatement(insertSql)) {
            psInsert.setString(1, oldId);
            psInsert.setString(2, newId);
            psInsert.setLong(3, companyId);
            psInsert.setLong(4, migrationId);
            psInsert.setString(5, tableName);
            psInsert.executeUpdate();
        }
    }

    private void addMigrateMapping(Connection connection, long oldId, long newId, String tableName) throws SQLException {
        // Numeric counterpart of addMigrateMappingString, filling old_id and new_id instead of the
        // string columns.
        String insertSql = "insert into up_migration_mapping (id, old_id, new_id, company_id, migration_id, table_name) " +
                "values (nextval('up_migration_mapping_id_seq'), ?, ?, ?, ?, ?)";

        try (PreparedStatement psInsert = connection.prepareStatement(insertSql)) {
            psInsert.setLong(1, oldId);
            psInsert.setLong(2, newId);
            psInsert.setLong(3, companyId);
            psInsert.setLong(4, migrationId);
            psInsert.setString(5, tableName);
            psInsert.executeUpdate();
        }
    }

    private void importUserKeys(Connection connection) throws SQLException {
        // Sets account_id for each company user whose key matches an old_id_str in this
        // migration's 'users' mappings; users without a mapping keep their current account_id.
        String sql  = "update up_users set account_id = up_migration_mapping.new_id_str from up_migration_mapping where " +
                "up_migration_mapping.company_id = ? and up_migration_mapping.migration_id = ? and up_migration_mapping.table_name = ? and " +
                "up_migration_mapping.old_id_str = up_users.key and up_users.company_id=?";

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, companyId);
            ps.setLong(2, migrationId);
            ps.setString(3, "users");
            ps.setLong(4, companyId);
            ps.executeUpdate();
        }
    }

    private void importIssueIds(Connection connection) throws SQLException {
        // Replaces old issue ids with new ones, first in key results and then in key result
        // actions, using the 'issueIds' mappings; rows whose issue_id has no mapping are
        // unchanged.
        String sqlOkr  = "update up_obj_key_results set issue_id = up_migration_mapping.new_id from up_migration_mapping where " +
                "up_migration_mapping.company_id = ? and up_migration_mapping.migration_id = ? and up_migration_mapping.table_name = ? and " +
                "up_migration_mapping.old_id = up_obj_key_results.issue_id and up_obj_key_results.company_id=?";

        try (PreparedStatement ps = connection.prepareStatement(sqlOkr)) {
            ps.setLong(1, companyId);
            ps.setLong(2, migrationId);
            ps.setString(3, "issueIds");
            ps.setLong(4, companyId);
            ps.executeUpdate();
        }

        String sqlOkrAct  = "update up_obj_kr_actions set issue_id = up_migration_mapping.new_id from up_migration_mapping where " +
                "up_migration_mapping.company_id = ? and up_migration_mapping.migration_id = ? and up_migration_mapping.table_name = ? and " +
                "up_migration_mapping.old_id = up_obj_kr_actions.issue_id and up_obj_kr_actions.company_id=?";

        try (PreparedStatement ps = connection.prepareStatement(sqlOkrAct)) {
            ps.setLong(1, companyId);
            ps.setLong(2, migrationId);
            ps.setString(3, "issueIds");
            ps.setLong(4, companyId);
            ps.executeUpdate();
        }
    }

    /**
     * entitiesMap here is the 'projectIds' old-to-new map, with string keys and values.
     */
    private void importProjectIds(Map<String, String> entitiesMap, Connection connection) throws SQLException {
        if (entitiesMap == null) {
            return;
        }
        // Reads the company's three exception-list settings; each value is expected to be a JSON
        // array of objects whose 'value' member holds a project id.
        String sql = "select id, value from up_settings where company_id = ? and key in (?, ?, ?)";
        String updateSql = "update up_settings set value = ? where company_id = ? and id = ?";

        try (PreparedStatement ps = connection.prepareStatement(sql)) {

            JsonParser parser = new JsonParser();

            ps.setLong(1, companyId);
            ps.setString(2, SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting());
            ps.setString(3, SettingsEnum.CF_ENABLED_EXCEPTIONS.getSetting());
            ps.setString(4, SettingsEnum.OKR_ENABLED_EXCEPTIONS.getSetting());

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    String value = rs.getString(2);

                    if (StringUtils.isNotBlank(value)) {
                        JsonElement jsonParsed = parser.parse(value);
                        // Blank values and JSON that is not an array are left as stored. An
                        // element that is not an object, or that lacks 'value', makes the getter
                        // throw and aborts the import.
                        if (!jsonParsed.isJsonNull() && jsonParsed.isJsonArray()) {
                            JsonArray dataArray = jsonParsed.getAsJsonArray();

                            Iterator<JsonElement> jsonElements = dataArray.iterator();
                            while (jsonElements.hasNext()) {
                                JsonObject pObj = jsonElements.next().getAsJsonObject();
                                String oldIdStr = pObj.get("value").getAsString();

                                // Example: [{"value":"10000"}] with mapping 10000 -> 20000 becomes
                                // [{"value":"20000"}]; ids with no mapping or a blank new id keep
                                // their old value.
                                String newIdStr = entitiesMap.get(oldIdStr);
                                if (StringUtils.isNotBlank(newIdStr)) {
                                    pObj.addProperty("value", newIdStr);
                                }
                            }

                            // The array is written back even when no element changed.
                            String newJson = dataArray.toString();
                            // The update runs while the select's result set is still open on the
                            // same connection.
                            try (PreparedStatement psUp = connection.prepareStatement(updateSql)) {
                                psUp.setString(1, newJson);
                                psUp.setLong(2, companyId);
                                psUp.setLong(3, id);
                                psUp.executeUpdate();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Rewrites custom field ids in two places: the two progress calculation settings, and the
     * field column of key result progress configurations. Errors in either part are wrapped in
     * ImportExportException.
     */
    private void importCustomFields(Map<String, String> entitiesMap, Connection connection) {
        if (entitiesMap == null) {
            return;
        }
        String sql = "select id, value from up_settings where company_id = ? and key in (?, ?)";
        String updateSql = "update up_settings set value = ? where company_id = ? and id = ?";

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            JsonParser parser = new JsonParser();

            ps.setLong(1, companyId);
            ps.setString(2, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting());
            ps.setString(3, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting());

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    String value = rs.getString(2);

                    if (StringUtils.isNotBlank(value)) {
                        JsonElement jsonParsed = parser.parse(value);
                        // Each setting is a JSON object whose member values are objects that may
                        // carry progressCustomFldId and weightageCustomFldId; a JSON null member
                        // is skipped, and a member that is not an object throws.
                        if (!jsonParsed.isJsonNull() && jsonParsed.isJsonObject()) {
                            JsonObject dataObj = jsonParsed.getAsJsonObject();

                            Set<Map.Entry<String, JsonElement>> entries = dataObj.entrySet();
                            for (Map.Entry<String, JsonElement> e : entries) {
                                JsonElement elm = e.getValue();
                                if (!elm.isJsonNull()) {
                                    JsonObject elmObj = elm.getAsJsonObject();
                                    // A missing field yields "", which is looked up like any other
                                    // key and normally finds no mapping.
                                    String fld1 = elmObj.has("progressCustomFldId") ? elmObj.get("progressCustomFldId").getAsString() : "";
                                    String fld1New = entitiesMap.get(fld1);
                                    if (StringUtils.isNotBlank(fld1New)) {
                                        // The new id is written as a JSON number, whether the old
                                        // value was a string or a number:
                                        // {"progressCustomFldId":10100} with mapping "10100" ->
                                        // "10200" becomes {"progressCustomFldId":10200}. A
                                        // non-numeric new id would be stored as 0.
                                        elmObj.addProperty("progressCustomFldId", NumberUtils.toLong(fld1New));
                                    }

                                    String fld2 = elmObj.has("weightageCustomFldId") ? elm.getAsJsonObject().get("weightageCustomFldId").getAsString() : "";
                                    String fld2New = entitiesMap.get(fld2);
                                    if (StringUtils.isNotBlank(fld2New)) {
                                        elmObj.addProperty("weightageCustomFldId", NumberUtils.toLong(fld2New));
                                    }
                                }
                            }

                            String newJson = dataObj.toString();
                            try (PreparedStatement psUp = connection.prepareStatement(updateSql)) {
                                psUp.setString(1, newJson);
                                psUp.setLong(2, companyId);
                                psUp.setLong(3, id);
                                psUp.executeUpdate();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ImportExportException("Failed to export progress calculation custom fields", e);
        }

        // Only configurations whose key result belongs to the company and whose aggr_function is 2
        // or 3 are read.
        sql = "select a.id, a.field from up_obj_kr_prg_cnf a " +
                "join up_obj_key_results b on a.key_result_id = b.id where b.company_id = ? and a.aggr_function in (2, 3)";
        updateSql = "update up_obj_kr_prg_cnf set field = ? where id = ?";

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, companyId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong(1);
                    String value = rs.getString(2);

                    // Only values of the form customfield_<id> are remapped: "customfield_10100"
                    // gives the key "10100", and with a mapping to "10200" the row becomes
                    // "customfield_10200". Other values and unmapped ids are left alone, and each
                    // changed row gets its own update.
                    if (StringUtils.isNotBlank(value) && value.startsWith("customfield_")) {
                        String fldId = value.substring("customfield_".length());
                        String fldIdNew = entitiesMap.get(fldId);
                        if (StringUtils.isNotBlank(fldIdNew)) {
                            try (PreparedStatement psUp = connection.prepareStatement(updateSql)) {
                                psUp.setString(1, "customfield_" +fldIdNew);
                                psUp.setLong(2, id);
                                psUp.executeUpdate();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new ImportExportException("Failed to export progress calculation custom fields", e);
        }
    }

    /**
     * Must run after importUserKeys, since it copies up_users.account_id into audit columns that
     * still hold user keys.
     */
    private void updateAuditableColumns(Connection connection) throws SQLException {
        // Lists every varchar created_by or modified_by column of tables whose names match up_%;
        // distinct keeps one row per table and column pair.
        String tableSelectorSql = "SELECT distinct table_name, column_name FROM INFORMATION_SCHEMA.COLUMNS WHERE " +
                "(column_name = 'modified_by' or column_name = 'created_by') " +
                "and table_name like 'up_%' and data_type = 'character varying'";

        try (PreparedStatement ps = connection.prepareStatement(tableSelectorSql);
             ResultSet rs = ps.executeQuery()) {
            // Table and column names are inserted with String.format because they cannot be bound
            // as parameters. Both company_id placeholders receive the same id, so only the
            // company's rows and users take part. Users with a null account_id are skipped, so
            // their keys stay in place.
            String audUpdateFormat =
                    "update %s a set %s = b.account_id from up_users b where " +
                            "b.company_id = ? and b.key = a.%s and a.company_id = ? and b.account_id is not null";

            while (rs.next()) {
                String tableName = rs.getString(1);
                String colName = rs.getString(2);

                // A table without a company_id column cannot be filtered by company, so it is
                // logged and skipped here.
                if (isCompanyIdColumnExists(connection, tableName)) {
                    String sql = String.format(audUpdateFormat, tableName, colName, colName);

                    try (PreparedStatement ps1 = connection.prepareStatement(sql)) {
                        ps1.setLong(1, companyId);
                        ps1.setLong(2, companyId);
                        ps1.executeUpdate();
                    } catch (SQLException e) {
                        logger.error("Failed to set auditable info for table = {}, column = {}", tableName, colName);
                        // The error is rethrown after logging, so one failing table aborts the
                        // whole import.
                        throw e;
                    }
                } else {
                    logger.error("Update of column = {}, Skipping table {}", colName, tableName);
                }
            }

        }

        // up_obj_kr_prg_cnf has no company_id of its own, so its audit columns are handled
        // separately.
        updateTableWithoutCompanyIdColumn(connection);

    }

    /**
     * Scopes the update through key_result_id, so only configurations whose key result belongs to
     * the company are changed; created_by and modified_by are updated by two statements built from
     * the same template.
     */
    private void updateTableWithoutCompanyIdColumn(Connection connection) throws SQLException {

        String createdBy = "created_by";
        String modifiedBy = "modified_by";
        String sqlFormat = "update up_obj_kr_prg_cnf cnf set %s = u.account_id from up_users u " +
                "where cnf.%s=u.key and cnf.key_result_id in (select kr.id from up_obj_key_results kr where kr.company_id=?)" +
                "and u.company_id=? and u.account_id is not null";

        String sql = String.format(sqlFormat, createdBy, createdBy);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, companyId);
            ps.setLong(2, companyId);
            ps.executeUpdate();
        }

        sql = String.format(sqlFormat, modifiedBy, modifiedBy);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, companyId);
            ps.setLong(2, companyId);
            ps.executeUpdate();
        }

    }

    /**
     * Returns true when INFORMATION_SCHEMA lists a company_id column for a table of this name. The
     * count query always yields one row, so false is reached only on a count of zero.
     */
    private boolean isCompanyIdColumnExists(Connection connection, String tableName) throws SQLException{
        String queryFormat = "SELECT count(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name='%s' and column_name= 'company_id' ";
        String sql = String.format(queryFormat, tableName);
        try (Statement ps =connection.createStatement();
            ResultSet rs = ps.executeQuery(sql)) {
            if (rs.next()) {
                int numberOfRows = rs.getInt(1);
                if (numberOfRows > 0) {
                    return true;
                }
            }
        }
        return false;
    }


}
