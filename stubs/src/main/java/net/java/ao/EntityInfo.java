// Stand-in helper for ActiveObjects: what an entity interface maps to (table, columns, relations), read from its methods.
package net.java.ao;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

final class EntityInfo {

    /**
     * One fixed prefix for every entity's table, where ActiveObjects derives the prefix from the
     * plug-in.
     */
    static final String TABLE_PREFIX = "AO_1A2B3C_";

    enum Kind { VALUE, REF, ONE_TO_MANY, ONE_TO_ONE, MANY_TO_MANY }

    /** One getter or setter: its column (or relation) and Java type. */
    static final class Prop {
        final Kind kind;
        final String column;
        final Class<?> type;
        final Method method;

        Prop(Kind kind, String column, Class<?> type, Method method) {
            this.kind = kind;
            this.column = column;
            this.type = type;
            this.method = method;
        }
    }

    final Class<? extends RawEntity<?>> type;
    final String table;
    String pkColumn;
    Class<?> pkType;
    boolean pkAuto;
    final Map<String, Prop> getters = new HashMap<>();
    final Map<String, Prop> setters = new HashMap<>();
    /** Column name to the getter that defines it (type and annotations), in declaration order. */
    final Map<String, Method> columns = new LinkedHashMap<>();

    EntityInfo(Class<? extends RawEntity<?>> type) {
        this.type = type;
        Table t = type.getAnnotation(Table.class);
        this.table = TABLE_PREFIX + snake(t != null ? t.value() : type.getSimpleName());
        List<Method> setterMethods = new ArrayList<>();
        for (Method m : type.getMethods()) {
            if (m.getDeclaringClass() == RawEntity.class || m.isDefault()) continue;
            String name = m.getName();
            if (m.getParameterCount() == 0 && m.getReturnType() != void.class
                    && (name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2)) {
                addGetter(m);
            } else if (m.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
                setterMethods.add(m);
            }
        }
        for (Method m : setterMethods) {
            Class<?> p = m.getParameterTypes()[0];
            Mutator mu = m.getAnnotation(Mutator.class);
            String column;
            if (mu != null) {
                column = columnName(mu.value(), p);
            } else {
                Prop g = getters.get("get" + m.getName().substring(3));
                if (g == null) g = getters.get("is" + m.getName().substring(3));
                column = g != null ? g.column : columnName(m.getName().substring(3), p);
            }
            setters.put(m.getName(), new Prop(isEntity(p) ? Kind.REF : Kind.VALUE, column, p, m));
        }
        if (pkColumn == null) {
            throw new IllegalArgumentException(type.getName() + " has no @PrimaryKey getter");
        }
    }

    private void addGetter(Method m) {
        Class<?> r = m.getReturnType();
        String property = m.getName().substring(m.getName().startsWith("is") ? 2 : 3);
        PrimaryKey pk = m.getAnnotation(PrimaryKey.class);
        Accessor acc = m.getAnnotation(Accessor.class);
        if (r.isArray() && isEntity(r.getComponentType())) {
            Kind kind = m.isAnnotationPresent(ManyToMany.class) ? Kind.MANY_TO_MANY : Kind.ONE_TO_MANY;
            getters.put(m.getName(), new Prop(kind, null, r.getComponentType(), m));
            return;
        }
        if (isEntity(r) && m.isAnnotationPresent(OneToOne.class)) {
            getters.put(m.getName(), new Prop(Kind.ONE_TO_ONE, null, r, m));
            return;
        }
        String column = pk != null ? snake(pk.value()) : columnName(acc != null ? acc.value() : property, r);
        getters.put(m.getName(), new Prop(isEntity(r) ? Kind.REF : Kind.VALUE, column, r, m));
        if (pk != null) {
            pkColumn = column;
            pkType = r;
            pkAuto = m.isAnnotationPresent(AutoIncrement.class);
        }
        if (pk != null) {
            Map<String, Method> rest = new LinkedHashMap<>(columns);
            columns.clear();
            columns.put(column, m);
            rest.remove(column);
            columns.putAll(rest);
        } else if (!columns.containsKey(column)) {
            columns.put(column, m);
        }
    }

    static boolean isEntity(Class<?> c) {
        return RawEntity.class.isAssignableFrom(c);
    }

    /** Relation columns end in _ID (just ID after a trailing underscore). */
    private static String columnName(String name, Class<?> type) {
        String column = snake(name);
        if (isEntity(type)) {
            column += column.endsWith("_") ? "ID" : "_ID";
        }
        return column;
    }

    /** camelCase or snake_case to UPPER_SNAKE_CASE: "jiraGroups", "JiraGroups", "jira_groups" give "JIRA_GROUPS". */
    static String snake(String name) {
        if (name.equals(name.toUpperCase())) {
            return name; // already a column name, e.g. "I18N_KEY"
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char prev = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    /** The column definition for CREATE TABLE / ADD COLUMN. */
    String columnDefinition(String column, EntityManager manager, boolean forExistingTable) {
        Method m = columns.get(column);
        Class<?> r = m.getReturnType();
        StringBuilder sb = new StringBuilder(manager.getProvider().quote(column)).append(' ');
        if (column.equals(pkColumn) && pkAuto) {
            sb.append(r == long.class || r == Long.class ? "BIGSERIAL" : "SERIAL").append(" PRIMARY KEY");
            return sb.toString();
        }
        sb.append(sqlType(m, r, manager));
        Default d = m.getAnnotation(Default.class);
        if (d != null) {
            sb.append(" DEFAULT ").append(defaultLiteral(d.value(), r));
        }
        if (column.equals(pkColumn)) {
            sb.append(" PRIMARY KEY");
        } else {
            if (m.isAnnotationPresent(NotNull.class) && (d != null || !forExistingTable)) sb.append(" NOT NULL");
            if (m.isAnnotationPresent(Unique.class)) sb.append(" UNIQUE");
        }
        return sb.toString();
    }

    /** The @Default text as an SQL literal of the column's type ("5.0d" gives 5.0). */
    private static String defaultLiteral(String value, Class<?> r) {
        if (r == boolean.class || r == Boolean.class) return String.valueOf(Boolean.parseBoolean(value));
        if (r == long.class || r == Long.class || r == int.class || r == Integer.class) return String.valueOf(Long.parseLong(value.trim()));
        if (r == double.class || r == Double.class || r == float.class || r == Float.class) return String.valueOf(Double.parseDouble(value.trim()));
        return "'" + value.replace("'", "''") + "'";
    }

    boolean indexed(String column) {
        Method m = columns.get(column);
        return !column.equals(pkColumn) && (m.isAnnotationPresent(Indexed.class) || isEntity(m.getReturnType()));
    }

    private static String sqlType(Method m, Class<?> r, EntityManager manager) {
        if (isEntity(r)) {
            @SuppressWarnings("unchecked")
            Class<?> key = manager.info((Class<? extends RawEntity<?>>) r).pkType;
            return key == long.class || key == Long.class ? "BIGINT" : key == String.class ? "VARCHAR(255)" : "INTEGER";
        }
        if (r == String.class) {
            StringLength len = m.getAnnotation(StringLength.class);
            if (len != null && len.value() == StringLength.UNLIMITED) return "TEXT";
            return "VARCHAR(" + (len != null ? len.value() : 255) + ")";
        }
        if (r == long.class || r == Long.class) return "BIGINT";
        if (r == int.class || r == Integer.class || r == short.class || r == Short.class) return "INTEGER";
        if (r == boolean.class || r == Boolean.class) return "BOOLEAN";
        if (r == double.class || r == Double.class) return "DOUBLE PRECISION";
        if (r == float.class || r == Float.class) return "REAL";
        if (java.util.Date.class.isAssignableFrom(r)) return "TIMESTAMP";
        if (r == BigDecimal.class) return "NUMERIC";
        return "VARCHAR(255)";
    }
}
