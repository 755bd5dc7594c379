// Stand-in for ActiveObjects' DatabaseProvider for PostgreSQL: quotes identifiers and hands out connections.
package net.java.ao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public class DatabaseProvider {

    private static final Set<String> KEYWORDS = Set.of("AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "ILIKE",
            "BETWEEN", "TRUE", "FALSE", "ASC", "DESC", "EXISTS", "SELECT", "FROM", "WHERE", "GROUP", "BY", "ORDER",
            "HAVING", "LIMIT", "OFFSET", "DISTINCT", "CASE", "WHEN", "THEN", "ELSE", "END", "ON", "JOIN", "LEFT",
            "RIGHT", "INNER", "OUTER", "AS", "ALL", "ANY", "UNION", "NULLS", "FIRST", "LAST", "ESCAPE");

    private final DataSource dataSource;
    /** Column names of the entities seen so far; processWhereClause quotes only these. */
    private final Set<String> columns = ConcurrentHashMap.newKeySet();

    public DatabaseProvider(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    DataSource getDataSource() {
        return dataSource;
    }

    void addColumn(String column) {
        columns.add(column);
    }

    /** A new connection of its own; the caller closes it. */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /** Tables live in the connection's default schema. */
    public String getSchema() {
        return null;
    }

    public String quote(String id) {
        if (id == null || id.startsWith("\"")) {
            return id;
        }
        return '"' + id.replace("\"", "\"\"") + '"';
    }

    public String processID(String id) {
        return quote(id);
    }

    public String processTableName(String tableName) {
        return quote(tableName);
    }

    public String withSchema(String tableName) {
        String schema = getSchema();
        return schema == null ? quote(tableName) : quote(schema) + "." + quote(tableName);
    }

    public String processWhereClause(String where) {
        return quoteColumns(where);
    }

    /** Also quotes an upper-case bare word: a select alias, which the plug-in's query builder writes quoted. */
    public String processOrderClause(String order) {
        return quoteColumns(order, true);
    }

    /** PostgreSQL takes LIMIT and OFFSET in the SQL itself, so the statement needs nothing more. */
    public void setQueryStatementProperties(Statement stmt, Query query) throws SQLException {
    }

    public void setQueryResultSetProperties(ResultSet res, Query query) throws SQLException {
    }

    /**
     * Quotes (upper-cased) every bare word that names a known entity column; leaves alone string
     * literals, quoted names, qualifiers before a dot, function names, SQL keywords and the word after AS or ::.
     */
    String quoteColumns(String sql) {
        return quoteColumns(sql, false);
    }

    private String quoteColumns(String sql, boolean aliases) {
        if (sql == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                while (end > 0 && end + 1 < n && sql.charAt(end + 1) == c) {
                    end = sql.indexOf(c, end + 2);
                }
                end = end < 0 ? n : end + 1;
                out.append(sql, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) end++;
                String word = sql.substring(i, end);
                int next = end;
                while (next < n && Character.isWhitespace(sql.charAt(next))) next++;
                boolean qualifier = next < n && (sql.charAt(next) == '.' || sql.charAt(next) == '(');
                String before = out.substring(Math.max(0, out.length() - 12)).stripTrailing().toUpperCase();
                int b = before.length() - 3;
                boolean typeOrAlias = before.endsWith("::") || before.endsWith("AS")
                        && (b < 0 || !Character.isLetterOrDigit(before.charAt(b)) && before.charAt(b) != '_');
                String upper = word.toUpperCase();
                if (!qualifier && !typeOrAlias && !KEYWORDS.contains(upper) && (columns.contains(upper) || aliases && word.equals(upper))) {
                    out.append(quote(upper));
                } else {
                    out.append(word);
                }
                i = end;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_' || sql.charAt(end) == '.')) end++;
                out.append(sql, i, end);
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
