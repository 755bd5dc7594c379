// Stand-in helper for ActiveObjects: the proxy behind each entity; getters read the row, setters stay pending until save().
package net.java.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

final class EntityProxy implements InvocationHandler {

    private final EntityManager manager;
    final EntityInfo info;
    final Object key;
    private final Map<String, Object> values;
    private final Map<String, Object> changes = new LinkedHashMap<>();
    private boolean complete;

    EntityProxy(EntityManager manager, EntityInfo info, Object key, Map<String, Object> values, boolean complete) {
        this.manager = manager;
        this.info = info;
        this.key = key;
        this.values = values;
        this.complete = complete;
    }

    static EntityProxy of(RawEntity<?> entity) {
        return (EntityProxy) Proxy.getInvocationHandler(entity);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        switch (name) {
            case "equals":
                return args[0] instanceof RawEntity && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof EntityProxy
                        && of((RawEntity<?>) args[0]).info == info && key.equals(of((RawEntity<?>) args[0]).key);
            case "hashCode":
                return info.table.hashCode() * 31 + key.hashCode();
            case "toString":
                return info.table + " {" + info.pkColumn + " = " + key + "}";
            case "getEntityManager":
                return manager;
            case "save":
                manager.save(info, key, changes);
                values.putAll(changes);
                changes.clear();
                return null;
            default:
                break;
        }
        EntityInfo.Prop getter = info.getters.get(name);
        if (getter != null && (args == null || args.length == 0)) {
            return get(getter);
        }
        EntityInfo.Prop setter = info.setters.get(name);
        if (setter != null) {
            Object value = args[0];
            if (value instanceof RawEntity) {
                value = of((RawEntity<?>) value).key;
            }
            changes.put(setter.column, value);
            return null;
        }
        throw new UnsupportedOperationException(info.type.getName() + "." + name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object get(EntityInfo.Prop p) {
        Class target = p.type;
        switch (p.kind) {
            case ONE_TO_MANY:
            case ONE_TO_ONE: {
                EntityInfo other = manager.info(target);
                String reverse = p.kind == EntityInfo.Kind.ONE_TO_MANY ? p.method.getAnnotation(OneToMany.class).reverse()
                        : p.method.getAnnotation(OneToOne.class).reverse();
                RawEntity[] found = manager.find(target, Query.select().where(
                        manager.getProvider().quote(column(other, reverse.isEmpty() ? info.type : reverse)) + " = ?", key));
                return p.kind == EntityInfo.Kind.ONE_TO_MANY ? found : found.length > 0 ? found[0] : null;
            }
            case MANY_TO_MANY: {
                EntityInfo through = manager.info(p.method.getAnnotation(ManyToMany.class).value());
                EntityInfo other = manager.info(target);
                DatabaseProvider db = manager.getProvider();
                String where = db.quote(other.pkColumn) + " IN (SELECT " + db.quote(column(through, target)) + " FROM "
                        + db.quote(through.table) + " WHERE " + db.quote(column(through, info.type)) + " = ?)";
                return manager.find(target, Query.select().where(where, key));
            }
            default:
                break;
        }
        if (p.column.equals(info.pkColumn)) {
            return convert(key, p.type);
        }
        Object value;
        if (changes.containsKey(p.column)) {
            value = changes.get(p.column);
        } else {
            if (!complete && !values.containsKey(p.column)) {
                Map<String, Object> row = manager.load(info, key);
                if (row != null) values.putAll(row);
                complete = true;
            }
            value = values.get(p.column);
        }
        if (p.kind == EntityInfo.Kind.REF) {
            return value == null ? null : manager.peer(target, convert(value, manager.info(target).pkType), new LinkedHashMap<>(), false);
        }
        return convert(value, p.type);
    }

    /** The relation column of the getter with this name, or else of the getter returning that type. */
    private static String column(EntityInfo in, Object getterOrType) {
        for (EntityInfo.Prop p : in.getters.values()) {
            if (p.kind == EntityInfo.Kind.REF && (p.method.getName().equals(getterOrType) || p.type == getterOrType)) {
                return p.column;
            }
        }
        throw new IllegalStateException("No relation to " + getterOrType + " in " + in.type.getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Class<?> t) {
        if (v == null) {
            if (!t.isPrimitive()) return null;
            if (t == boolean.class) return false;
            if (t == char.class) return '\0';
            v = 0;
        }
        if (t == java.util.Date.class && v instanceof java.util.Date) return new java.util.Date(((java.util.Date) v).getTime());
        if (t == Timestamp.class && v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
        if (t.isInstance(v)) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == Long.class || t == long.class) return n.longValue();
            if (t == Integer.class || t == int.class) return n.intValue();
            if (t == Double.class || t == double.class) return n.doubleValue();
            if (t == Float.class || t == float.class) return n.floatValue();
            if (t == Short.class || t == short.class) return n.shortValue();
            if (t == BigDecimal.class) return new BigDecimal(n.toString());
            if (t == Boolean.class || t == boolean.class) return n.intValue() != 0;
        }
        if (t == String.class) return v.toString();
        if (t.isEnum()) return Enum.valueOf((Class) t, v.toString());
        if (t == Long.class || t == long.class) return Long.valueOf(v.toString());
        if (t == Integer.class || t == int.class) return Integer.valueOf(v.toString());
        if (t == Boolean.class || t == boolean.class) return Boolean.valueOf(v.toString());
        return v;
    }
}
