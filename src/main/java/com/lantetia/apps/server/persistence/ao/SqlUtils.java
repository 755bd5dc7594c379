/*
 * The three clause methods all delegate to processIds. processIds is a single-pass scanner that
 * copies the SQL and passes only bare identifiers, upper-cased, to the caller's function.
 * getRandomOrderClause is independent: it picks a random-ordering expression from the lower-cased
 * product name, and any name it does not recognise, null included, gets RANDOM().
 */
package com.lantetia.apps.server.persistence.ao;

import com.google.common.base.Function;

import java.util.Set;

/**
 * Rewrites the identifiers of hand-written ON, GROUP BY and HAVING clauses through the database
 * provider, upper-cased as the entity columns are. Aliases and table qualifiers before a dot,
 * function names, keywords, string literals, quoted names, numbers and parameters are kept as
 * written.
 */
public final class SqlUtils {

    /**
     * Compared against the upper-cased word, so keywords match in any letter case; a word in this
     * set is never passed to the processor.
     */
    private static final Set<String> KEYWORDS = Set.of("AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "ILIKE",
            "BETWEEN", "TRUE", "FALSE", "ASC", "DESC", "EXISTS", "SELECT", "FROM", "WHERE", "GROUP", "BY", "ORDER",
            "HAVING", "DISTINCT", "CASE", "WHEN", "THEN", "ELSE", "END", "ON", "AS", "ALL", "ANY", "NULLS", "FIRST",
            "LAST", "ESCAPE");

    private SqlUtils() {
    }

    public static String processOnClause(String on, Function<String, String> idProcessor) {
        return processIds(on, idProcessor);
    }

    public static String processGroupByClause(String groupBy, Function<String, String> columnProcessor,
                                              Function<String, String> tableProcessor) {
        return processIds(groupBy, columnProcessor);
    }

    public static String processHavingClause(String having, Function<String, String> columnProcessor,
                                             Function<String, String> tableProcessor) {
        return processIds(having, columnProcessor);
    }

    /**
     * The ORDER BY that picks rows in random order on the named database product.
     */
    public static String getRandomOrderClause(String databaseProductName) {
        // Null matches none of the checks below and falls through to RANDOM(). Example: "Microsoft
        // SQL Server" lower-cases to a string containing "microsoft" and gets NEWID().
        String product = databaseProductName == null ? "" : databaseProductName.toLowerCase();
        if (product.contains("mysql") || product.contains("mariadb")) {
            return "ORDER BY RAND()";
        }
        if (product.contains("microsoft") || product.contains("sql server")) {
            return "ORDER BY NEWID()";
        }
        if (product.contains("oracle")) {
            return "ORDER BY DBMS_RANDOM.VALUE";
        }
        return "ORDER BY RANDOM()";
    }

    private static String processIds(String sql, Function<String, String> idProcessor) {
        if (sql == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            // A quote, backtick or opening bracket starts a span that is copied verbatim up to its
            // closing character, or to the end of the input if there is none. Example: in 'a''b'
            // the first span closes at index 2, and the next quote starts a new span, so doubled
            // quotes come through unchanged.
            if (c == '\'' || c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                int end = sql.indexOf(close, i + 1);
                // end + 1 keeps the closing character; an indexOf result of -1 becomes n.
                end = end < 0 ? n : end + 1;
                out.append(sql, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                    end++;
                }
                String word = sql.substring(i, end);
                int next = end;
                while (next < n && Character.isWhitespace(sql.charAt(next))) {
                    next++;
                }
                // A following dot marks a qualifier and a following parenthesis a function call;
                // both are copied as written. Example: in "t.name = 1", t is kept, while name
                // reaches the processor as NAME.
                boolean qualifierOrFunction = next < n && (sql.charAt(next) == '.' || sql.charAt(next) == '(');
                if (qualifierOrFunction || KEYWORDS.contains(word.toUpperCase())) {
                    out.append(word);
                } else {
                    out.append(idProcessor.apply(word.toUpperCase()));
                }
                i = end;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '.')) {
                    end++;
                }
                out.append(sql, i, end);
                i = end;
            } else {
                // Everything else, including operators, commas, whitespace and ? parameters, is
                // copied one character at a time.
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
