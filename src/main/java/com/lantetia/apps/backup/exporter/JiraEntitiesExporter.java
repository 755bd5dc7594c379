/*
 * Builds the single zip entry jira_entities.json, which maps identifiers stored in this
 * application's tables to values returned by a JiraMappingRetriever. export opens the entry and
 * then works on one connection. Over that connection it collects user keys, issue ids, project
 * ids, custom field ids and group names with SQL queries, and passes each set to the retriever. It
 * also gathers id-to-text maps from three tables. All results go into one insertion-ordered map,
 * which Jackson pretty-prints as UTF-8 into the open entry. Each step brackets itself with begin
 * and end on the configuration's ProgressMonitor, and most queries log and skip an SQLException,
 * so a missing table yields an empty or partial section.
 */
package com.lantetia.apps.backup.exporter;

import com.lantetia.apps.backup.EntityNameProcessor;
import com.lantetia.apps.backup.ImportExportConfiguration;
import com.lantetia.apps.backup.ImportExportException;
import com.lantetia.apps.backup.JiraMappingRetriever;
import com.lantetia.apps.backup.jdbc.JdbcUtils;
import com.lantetia.apps.backup.progress.ProgressMonitor;
import com.lantetia.apps.util.SettingsEnum;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the mappings of IDs of various entities / objects as created by JIRA.
 * The mappings are based on some of the entity fields such as key value in user table.
 *
 */
public class JiraEntitiesExporter implements FileExporter {
    private static final Logger logger = LoggerFactory.getLogger(JiraEntitiesExporter.class);
    /**
     * Optional schema prefix for every table name; when null, tableName returns the quoted name
     * alone.
     */
    private final String schema;
    /**
     * Resolves each collected set of keys, ids or names into the string-to-string map stored under
     * that section of the JSON.
     */
    private final JiraMappingRetriever jiraMappings;
    
    public JiraEntitiesExporter(String schema, JiraMappingRetriever jiraMappings) {
        this.schema = schema;
        this.jiraMappings = jiraMappings;
    }
    
    /**
     * Opens the entry before any database work so that the JSON written at the end lands in it,
     * and closes it only after the whole connection callback returns. Any failure, including an
     * ImportExportException thrown by a step, is rewrapped by the outer catch, so monitor.end and
     * closeArchiveEntry run only on success.
     */
    @Override
    public void export(ZipArchiveOutputStream stream, ImportExportConfiguration configuration) throws IOException {
        final ProgressMonitor monitor = configuration.getProgressMonitor();
        stream.putArchiveEntry(new ZipArchiveEntry("jira_entities.json"));
        
        try {
            // The JIRA_ENTITIES task encloses the per-section tasks that each helper begins and
            // ends in turn.
            monitor.begin(ProgressMonitor.Task.JIRA_ENTITIES);
            // Every helper below runs, in this order, on the single connection obtained here;
            // getIssueIds relies on that shared connection for its savepoints.
            JdbcUtils.withConnection(configuration.getConnectionProvider(), (connection) -> {
                JdbcUtils.withNoAutoCommit(connection, (conn) -> {
                    try {
                        // A LinkedHashMap keeps insertion order, and Jackson writes map entries in
                        // iteration order by default. The top-level JSON keys therefore come out
                        // as users, issueIds, projectIds, customFields, groups, okrProgressJqls,
                        // okrJqls, okrActionJqls.
                        Map<String, Map<String, String>> entitiesMap = new LinkedHashMap<String, Map<String, String>>();
                        ObjectMapper objMapper = new ObjectMapper();
                        
                        //Export User Keys
                        Map<String, String> userMappings = exportUserKeys(connection, configuration);
                        entitiesMap.put("users", userMappings);
                        
                        //Export Issue Ids
                        Map<String, String> issueIdMappings = exportIssueIds(connection, configuration);
                        entitiesMap.put("issueIds", issueIdMappings);
                        
                        //Export Project Ids
                        Map<String, String> projectIdMappings = exportProjectIds(connection, configuration);
                        entitiesMap.put("projectIds", projectIdMappings);
                        
                        //Export Custom Fields
                        Map<String, String> customFieldsMappings = exportCustomFields(connection, configuration);
                        entitiesMap.put("customFields", customFieldsMappings);
                        
                        //Export Group Names
                        Map<String, String> groupMappings = exportGroupNames(connection, configuration);
                        entitiesMap.put("groups", groupMappings);
                        
                        //Export Jqls
                        exportJqls(connection, configuration, entitiesMap);
                        
                        // The whole map is serialized in memory first, so nothing is written to
                        // the zip stream until every query has finished.
                        String json = objMapper.writerWithDefaultPrettyPrinter().writeValueAsString(entitiesMap);
                        IOUtils.write(json, stream, StandardCharsets.UTF_8);
                        return null;
                    } catch (JsonGenerationException e) {
                        // JsonGenerationException and JsonMappingException are both IOException
                        // subclasses, so they must be caught before the general IOException clause
                        // for their own messages to apply.
                        throw new ImportExportException("Failed to export jira entities to json", e);
                    } catch (JsonMappingException e) {
                        throw new ImportExportException("Failed to export jira entities to json mapping", e);
                    } catch (IOException e) {
                        throw new ImportExportException("Failed to export jira entities to output stream", e);
                    }
                });
                return null;
            });
            monitor.end(ProgressMonitor.Task.JIRA_ENTITIES);
        } catch (Exception e) {
            throw new ImportExportException("Failed to export jira entities", e);
        }
        stream.closeArchiveEntry();
    }
    
    /*
     * Query the user table for distinct key from where status is NOT equal to 2
     */
    private Map<String, String> exportUserKeys(Connection connection, ImportExportConfiguration configuration) {
        // Collects every distinct key whose status is not 2, then asks jiraMappings for their
        // mappings. Rows with a NULL status are also left out, because NULL != 2 is not true in
        // SQL. Unlike most steps, any SQLException here aborts the export, and a failure inside
        // getUserKeyMappings is wrapped with the same message.
        Map<String, String> mappings = null;
        final ProgressMonitor monitor = configuration.getProgressMonitor();
        monitor.begin(ProgressMonitor.Task.JIRA_USER_KEYS);
        final String userTable = tableName(configuration.getUsersTableName(), connection);
        final EntityNameProcessor entityNameProcessor = configuration.getEntityNameProcessor();
        // Logical column names pass through the configuration's EntityNameProcessor and are then
        // quoted by columnName before being joined into the SQL text.
        String sql = "select distinct " + columnName(configuration.getUsersTableName(), entityNameProcessor.columnName("key"), connection) 
                + " from " + userTable
                + " where " + columnName(configuration.getUsersTableName(), entityNameProcessor.columnName("status"), connection) + " != 2";
        
        // A HashSet drops duplicate keys; a NULL key column would be stored as one null entry.
        Set<String> userKeys = new HashSet<String>();
        
        try(PreparedStatement ps = connection.prepareStatement(sql)){
            try(ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    userKeys.add(rs.getString(1));
                }
            }
            mappings = jiraMappings.getUserKeyMappings(userKeys);
        } catch (Exception e) {
            throw new ImportExportException("Failed to export user keys", e);
        }
        monitor.end(ProgressMonitor.Task.JIRA_USER_KEYS);
        return mappings;
    }
    
    
    /*
     * Query the okr table for distinct issue ids where okr type == 2 and the okr action table where action type == 0
     */
    private Map<String, String> exportIssueIds(Connection connection, ImportExportConfiguration configuration) {
        // Unions issue ids from two queries into one set before a single call to the retriever:
        // OKR rows with type 2 and OKR action rows with action type 0. Because getIssueIds
        // tolerates SQL errors, a missing action table still leaves the ids from the first query.
        Map<String, String> mappings = null;
        final ProgressMonitor monitor = configuration.getProgressMonitor();
        monitor.begin(ProgressMonitor.Task.JIRA_ISSUE_IDS);
        final EntityNameProcessor entityNameProcessor = configuration.getEntityNameProcessor();
        final String okrTable = tableName(configuration.getOKRTableName(), connection);
        String sql = "select distinct " + columnName(configuration.getOKRTableName(), entityNameProcessor.columnName("issue_id"), connection) 
                    + " from " +  okrTable
                    +" where " + columnName(configuration.getOKRTableName(), entityNameProcessor.columnName("OKR_TYPE"), connection) + " = 2";
        
        Set<Long> issueIds = new HashSet<Long>();
        
        getIssueIds(connection, sql, issueIds);
        
        final String okrActionTable = tableName(configuration.getOKRActionTableName(), connection);
        sql = "select distinct " + columnName(configuration.getOKRTableName(), entityNameProcessor.columnName("issue_id"), connection) 
                + " from " +  okrActionTable
                +" where " + columnName(configuration.getOKRTableName(), entityNameProcessor.columnName("ACTION_TYPE"), connection) + " = 0";
        
        getIssueIds(connection, sql, issueIds);
        
        // The retriever is called outside any try block here, so its own exceptions reach export's
        // outer catch directly.
        mappings = jiraMappings.getIssueIdMappings(issueIds);
        monitor.end(ProgressMonitor.Task.JIRA_ISSUE_IDS);
        return mappings;
    }
    
    /**
     * Runs one query and adds each first-column value as a long to issueIds; a SQL NULL becomes 0
     * because ResultSet.getLong returns 0 for it. A savepoint is taken first when possible. If the
     * query then fails with SQLException, the error is logged and the connection is rolled back to
     * that savepoint, so later statements on the same connection can still run.
     */
    private void getIssueIds(Connection connection, String sql, Set<Long> issueIds){
        Savepoint savepoint = null;
        try {
            // JDBC refuses savepoints in auto-commit mode; if setSavepoint throws, the query still
            // runs but a failure is only logged, with no rollback point.
            savepoint = connection.setSavepoint();
        } catch (SQLException e) {
            logger.debug("getIssueIds :: savepoint not available:  {}", e.getMessage());
        }
        
        try(PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();){
            
            while (rs.next()) {
                issueIds.add(rs.getLong(1));
            }
            
        } catch (SQLException sqlException) {
            logger.error("getIssueIds :: Ignoring this exception as this table does not exists in garrison:  {}",  sqlException.getMessage());
            if (savepoint != null) {
                try {
                    // Ids added before the failure stay in the set, since only the database work
                    // since the savepoint is undone.
                    connection.rollback(savepoint);
                } catch (SQLException e) {
                    throw new ImportExportException("Failed to export issue ids", e);
                }
            }
        } catch (Exception e) {
            throw new ImportExportException("Failed to export issue ids", e);
        }  
    }
    
    
    /*
     * Query the setting table for distinct value from where configuration entry = ISSUE_PANEL_ENABLED_EXCEPTIONS or CF_ENABLED_EXCEPTIONS or OKR_ENABLED_EXCEPTIONS
     */
    private Map<String, String> exportProjectIds(Connection connection, ImportExportConfiguration configuration) {
        // Reads the value column of settings rows whose key is one of three exception settings.
        // Each value is expected to hold a JSON array of objects with a numeric value member, and
        // those numbers are collected as project ids. For example,
        // [{"value":10001},{"value":10002}] adds 10001 and 10002. Blank values and JSON that is
        // not an array are skipped. Malformed JSON aborts the export through the generic catch,
        // while an SQLException is only logged and keeps the ids collected so far.
        Map<String, String> mappings = null;
        final ProgressMonitor monitor = configuration.getProgressMonitor();
        monitor.begin(ProgressMonitor.Task.JIRA_PROJECT_IDS);
        
        final EntityNameProcessor entityNameProcessor = configuration.getEntityNameProcessor();
        
        final String settingTable = tableName(configuration.getSettingTableName(), connection);
        // The three setting keys are bound as parameters; only table and column names are
        // concatenated into the SQL.
        final String sql = "select distinct " + columnName(configuration.getSettingTableName(), entityNameProcessor.columnName("value"), connection)
                + " from " + settingTable
                + " where " + columnName(configuration.getSettingTableName(), entityNameProcessor.columnName("key"), connection) +  " in (?, ?, ?)";
        
        Set<Long> projectIds = new HashSet<Long>();
        
        try(PreparedStatement ps = connection.prepareStatement(sql)){
            
            JsonParser parser = new JsonParser();
            
            ps.setString(1, SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting());
            ps.setString(2, SettingsEnum.CF_ENABLED_EXCEPTIONS.getSetting());
            ps.setString(3, SettingsEnum.OKR_ENABLED_EXCEPTIONS.getSetting());
            
            try(ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    String value = rs.getString(1);
                    if(StringUtils.isNotBlank(value)){
                        JsonElement jsonParsed = parser.parse(value);
                        if (jsonParsed.isJsonArray()) {
                            
                            JsonArray dataArray = jsonParsed.getAsJsonArray();
                            Iterator<JsonElement> jsonElements = dataArray.iterator();
                            while (jsonElements.hasNext()) {
                                // get returns null when the member is absent, so such an element
                                // throws here; getAsLong also accepts numeric strings such as
                                // "10002".
                                Long pId = jsonElements.next().getAsJsonObject().get("value").getAsLong();
                                projectIds.add(pId);
                            }
                        }
                    }
                }                   
            }
        } catch (SQLException sqlException) {
            logger.error("exportProjectIds :: Ignoring this exception as this table does not exists in garrison:  {}",  sqlException.getMessage());
        } catch (Exception e) {
            throw new ImportExportException("Failed to export project ids", e);
        }
        
        // Runs even after a logged SQL failure, so the retriever may receive an empty set.
        mappings = jiraMappings.getProjectIdMappings(projectIds);        
        
        monitor.end(ProgressMonitor.Task.JIRA_PROJECT_IDS);
        return mappings;
    }
    
    
    /*
     * Query the setting table for PROGRESS_CALCULATION_EPIC or PROGRESS_CALCULATION_NON_EPIC
     */
    private Map<String, String> exportCustomFields(Connection connection, ImportExportConfiguration configuration) {
        // Builds one set of custom field ids from two sources. The first is JSON stored under the
        // two progress calculation settings; the second is the FIELD column of OKR progress
        // configuration rows whose AGGR_FUNCTION is 2 or 3. Each query tolerates its own
        // SQLException, so a missing table in one source does not drop ids found in the other.
        Map<String, String> mappings = null;
        final ProgressMonitor monitor = configuration.getProgressMonitor();
        monitor.begin(ProgressMonitor.Task.JIRA_CUSTOM_FIELDS);
        
        final EntityNameProcessor entityNameProcessor = configuration.getEntityNameProcessor();
        
        final String settingTable = tableName(configuration.getSettingTableName(), connection);
        String sql = "select distinct " + columnName(configuration.getSettingTableName(), entityNameProcessor.columnName("value"), connection)
                + " from " + settingTable
                + " where " + columnName(configuration.getSettingTableName(), entityNameProcessor.columnName("key"), connection) +  " in (?, ?)";
        
        Set<Long> customFieldIds = new HashSet<Long>();
        
        try(PreparedStatement ps = connection.prepareStatement(sql)){
            
            JsonParser parser = new JsonParser();
            
            ps.setString(1, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting());
            ps.setString(2, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting());
            
            try(ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    String value = rs.getString(1);
                    if(StringUtils.isNotBlank(value)){
                        JsonElement jsonParsed = parser.parse(value);
                        // The setting value must be a JSON object whose member values are objects.
                        // Only their progressCustomFldId and weightageCustomFldId members are
                        // read, and a missing member or a value of 0 or less is ignored. For
                        // example, {"x":{"progressCustomFldId":10100,"weightageCustomFldId":0}}
                        // adds only 10100.
                        if (jsonParsed.isJsonObject()) {                        
                            JsonObject dataObj = jsonParsed.getAsJsonObject();
                            Set<Map.Entry<String, JsonElement>> entries = dataObj.entrySet();
                            for (Map.Entry<String, JsonElement> e : entries) {
                                JsonElement elm = e.getValue();
                                if (!elm.isJsonNull() && elm.isJsonObject()) {
                                    JsonObject elmObj = elm.getAsJsonObject();
                                    
                                    // A member that is present but set to JSON null makes
                                    // getAsLong throw, which aborts the export through the generic
                                    // catch.
                                    long fld1 = elmObj.has("progressCustomFldId") ? elmObj.get("progressCustomFldId").getAsLong() : 0l;
                                    if(fld1 > 0l)    customFieldIds.add(fld1);
                                    
                                    long fld2 = elmObj.has("weightageCustomFldId") ? elm.getAsJsonObject().get("weightageCustomFldId").getAsLong() : 0l;
                                    if(fld2 > 0l) customFieldIds.add(fld2);
                                }
                            }                            
                        }
                    }
                }                   
            }            
            
        } catch (SQLException sqlException) {
            logger.error("exportCustomFields :: Ignoring this exception as this table does not exists in garrison:  {}",  sqlException.getMessage());
        } catch (Exception e) {
            throw new ImportExportException("Failed to export progress calculation custom fields", e);
        }
        
        //Get custom fields from the OKR progress config table where aggregation function = 2, 3
        final String okrProgCalTable = tableName(configuration.getOKRProgressConfTableName(), connection);
        
        sql = "select distinct " + columnName(configuration.getOKRProgressConfTableName(), entityNameProcessor.columnName("FIELD"), connection)
                + " from " + okrProgCalTable
                + " where " + columnName(configuration.getOKRProgressConfTableName(), entityNameProcessor.columnName("AGGR_FUNCTION"), connection)  + " in (2,3)";
        
        try(PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();){
            while (rs.next()) {
                String value = rs.getString(1);
                if (StringUtils.isNotBlank(value)) {
                    //field value starts with "customfield_"
                    if(value.startsWith("customfield_")){
                        // Strips the prefix and parses the rest as a long, so customfield_10200
                        // adds 10200. A non-numeric remainder throws NumberFormatException and
                        // aborts the export, and values without the prefix are skipped.
                        String fldId = value.substring("customfield_".length());
                        customFieldIds.add(Long.valueOf(fldId));                            
                    }
                }
            }
        } catch (SQLException sqlException) {
            logger.error("exportCustomFields() :: Ignoring this exception as this table does not exists in garrison:  {}",  sqlException.getMessage());
        } catch (Exception e) {
            throw new ImportExportException("Failed to export progress calculation custom fields", e);
        }

        // Because the set is a HashSet, an id found in both sources is passed only once.
        mappings = jiraMappings.getCustomFieldMappings(customFieldIds);        
        
        monitor.end(ProgressMonitor.Task.JIRA_CUSTOM_FIELDS);
        return mappings;
    }
    
    
    /*
     * Query the setting table for distinct value  from where configuration entry = GROUP_ACCESS_EXCEPTIONS
     */
    private Map<String, String> exportGroupNames(Connection connection, ImportExportConfiguration configuration) {
        // Collects group names from two places into one set. One is the comma-separated value of
        // the GROUP_ACCESS_EXCEPTIONS setting, used as is; the other is the comma-separated
        // jira_groups column of the team table, where each piece is Base64 decoded first. An
        // SQLException on either query is only logged, and the retriever is called with whatever
        // was gathered.
        Map<String, String> mappings = null;
        final ProgressMonitor monitor = configuration.getProgressMonitor();
        monitor.begin(ProgressMonitor.Task.JIRA_GROUP_NAMES);
        
        final EntityNameProcessor entityNameProcessor = configuration.getEntityNameProcessor();
        
        final String settingTable = tableName(configuration.getSettingTableName(), connection);
        String sql = "select distinct " + columnName(configuration.getSettingTableName(), entityNameProcessor.columnName("value"), connection)
                + " from " + settingTable
                + " where " + columnName(configuration.getSettingTableName(), entityNameProcessor.columnName("key"), connection) +  " = ?";
        
        Set<String> groupNames = new HashSet<String>();
        
        try(PreparedStatement ps = connection.prepareStatement(sql)){
            
            ps.setString(1, SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
            
            try(ResultSet rs = ps.executeQuery()){
                while (rs.next()) {
                    String value = rs.getString(1);
                    if(StringUtils.isNotBlank(value)){
                        // split does not trim, so spaces around commas stay in the names. "a,,b"
                        // yields a, an empty name and b, while trailing empty pieces are dropped.
                        String[] groups = value.split(",");
                        groupNames.addAll(Arrays.asList(groups));
                    }
                }                   
            }
        } catch (SQLException sqlException) {
            logger.error("exportGroupNames:: Ignoring this exception as this table does not exists in garrison:  {}",  sqlException.getMessage());
        } catch (Exception e) {
            throw new ImportExportException("Failed to export group names from settings", e);
        }


        // Get group names from Team Table where jira_groups is not null       
        final String teamTable = tableName(configuration.getTeamTableName(), connection);
                
        sql = "select distinct " + columnName(configuration.getTeamTableName(), entityNameProcessor.columnName("jira_groups"), connection) 
        + " from " + teamTable  
        + " where " + columnName(configuration.getTeamTableName(), entityNameProcessor.columnName("jira_groups"), connection) + " IS NOT NULL";

        try(PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();){
            while (rs.next()) {
                String value = rs.getString(1);
                if (StringUtils.isNotBlank(value)) {
                    String[] groups = value.split(",");

                    // team group names are stored Base64 encoded
                    for (String jg : groups) {
                        // Decodes with the standard Base64 alphabet and builds the String with the
                        // platform default charset. A piece that is not valid Base64, including
                        // one padded with spaces, throws IllegalArgumentException and aborts the
                        // export.
                        String grp = new String(Base64.getDecoder().decode(jg));
                        groupNames.add(grp);
                    }
                }
            }
        } catch (SQLException sqlException) {
            logger.error("exportGroupNames() :: Ignoring this exception as this table does not exists in garrison:  {}",  sqlException.getMessage());
        } catch (Exception e) {
            throw new ImportExportException("Failed to export group names from team", e);
        }
        
        mappings = jiraMappings.getGroupMappings(groupNames);                
        
        monitor.end(ProgressMonitor.Task.JIRA_GROUP_NAMES);
        return mappings;
    }
    
    
    /**
     * Gathers three id-to-text maps: all rows of the OKR progress configuration table, OKR rows
     * with type 3, and OKR action rows with action type 1. It adds them to entitiesMap after the
     * five sections already there. Unlike the other steps it calls no retriever, so the stored
     * text is exported unchanged.
     */
    private void exportJqls(Connection connection, ImportExportConfiguration configuration,
            Map<String, Map<String, String>> entitiesMap) {
        final ProgressMonitor monitor = configuration.getProgressMonitor();
        monitor.begin(ProgressMonitor.Task.JIRA_JQLS);
        final EntityNameProcessor entityNameProcessor = configuration.getEntityNameProcessor();
        
        //Gather ids and jql(s) from the OKR progress config table
        Map<String, String> okrProgressJqls = new HashMap<String, String>();
        final String okrProgCalTable = tableName(configuration.getOKRProgressConfTableName(), connection);
        String sql  = "select " + columnName(configuration.getOKRProgressConfTableName(), entityNameProcessor.columnName("ID"), connection) 
                + ", " + columnName(configuration.getOKRProgressConfTableName(), entityNameProcessor.columnName("JQL"), connection)
                + " from " + okrProgCalTable;
        
        selectJqls(connection, sql, okrProgressJqls);
        
        //Gather ids and jql(s) from OKR table where okr type = 3
        Map<String, String> okrJqls = new HashMap<String, String>();
        final String okrTable = tableName(configuration.getOKRTableName(), connection);
        sql  = "select " + columnName(configuration.getOKRTableName(), entityNameProcessor.columnName("ID"), connection) 
                + ", " + columnName(configuration.getOKRTableName(), entityNameProcessor.columnName("ISSUE_DETAILS"), connection)
                + " from " + okrTable + " WHERE " + columnName(configuration.getOKRTableName(), entityNameProcessor.columnName("OKR_TYPE"), connection) + "=3";
        
        selectJqls(connection, sql, okrJqls);        
        
        //Gather ids and jql(s) from OKR ACTION table where Action type = 1
        Map<String, String> okrActionJqls = new HashMap<String, String>();
        final String okrActTable = tableName(configuration.getOKRActionTableName(), connection);
        sql  = "select " + columnName(configuration.getOKRActionTableName(), entityNameProcessor.columnName("ID"), connection) 
                + ", " + columnName(configuration.getOKRActionTableName(), entityNameProcessor.columnName("ISSUE_DETAILS"), connection)
                + " from " + okrActTable + " WHERE " + columnName(configuration.getOKRActionTableName(), entityNameProcessor.columnName("ACTION_TYPE"), connection) + "=1";
        
        selectJqls(connection, sql, okrActionJqls);
        
        // Each map is a HashMap, so the order of ids inside these sections is not defined, unlike
        // the top-level keys.
        entitiesMap.put("okrProgressJqls", okrProgressJqls);
        entitiesMap.put("okrJqls", okrJqls);
        entitiesMap.put("okrActionJqls", okrActionJqls);
        
        monitor.end(ProgressMonitor.Task.JIRA_JQLS);
    }
    
    
    /**
     * Puts each row's first column, as a decimal string, with its second column into mappings. A
     * NULL id becomes key "0" through getLong, and a NULL text is kept as a null value. A repeated
     * id keeps the last row read. An SQLException is logged and leaves the map with the rows read
     * before it.
     */
    private void selectJqls(Connection connection, String sql, Map<String, String> mappings){
        
        try(PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();){
            
            while (rs.next()) {
                long id = rs.getLong(1);
                String jql = rs.getString(2);
                mappings.put(String.valueOf(id), jql);
            }
        
        } catch(SQLException sqlException) {
            logger.error("Ignoring this exception as this table does not exists in garrison:  {}",  sqlException.getMessage());
        } catch (Exception e) {
            throw new ImportExportException("Failed to export jqls", e);
        }
    }
    
    
    
    /**
     * Get the table name.
     */
    private String tableName(String table, Connection connection) {
        // Qualifies the quoted name with the schema when one was given; with schema app the result
        // is app. followed by the quoted table name.
        final String quoted = JdbcUtils.quote(table, connection, table);
        return schema != null ? (schema + "." + quoted) : quoted;
    }

    /**
     * Get the column name.
     */
    private String columnName(String table, String column, Connection connection) {
        // Column names are quoted in the context of their table but never schema-qualified, so
        // they appear bare in the SELECT and WHERE clauses.
        return JdbcUtils.quote(table, connection, column);
    }
}
