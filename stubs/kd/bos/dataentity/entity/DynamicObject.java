/*
 * Stand-in for the host platform's record: a type name and its values. A dotted name such as
 * "prioritymodel.id" walks into the referenced record, and "org.id" on a plain id answers that id.
 * fromMap/toMap turn a record into the JSON form that the stand-in store keeps, and back.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds values in an insertion-ordered map with no property list from its type, so any name can be
 * set, and a name never set reads as null in this stub, unlike the platform's record, which throws
 * on a property its type does not define.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        return "id".equals(rest) ? ref : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                n -> new DynamicObjectCollection(new DynamicObjectType(n)));
    }

    public static DynamicObject fromMap(String typeName, Map<?, ?> map) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(typeName));
        map.forEach((key, value) -> obj.values.put((String) key, fromJson((String) key, value)));
        return obj;
    }

    private static Object fromJson(String name, Object value) {
        if (value instanceof Map) {
            return fromMap(name, (Map<?, ?>) value);
        }
        if (value instanceof List) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            for (Object row : (List<?>) value) {
                rows.add(fromMap(name, (Map<?, ?>) row));
            }
            return rows;
        }
        return value;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, toJson(value)));
        return map;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).toMap();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(DynamicObject::toMap).collect(Collectors.toList());
        }
        return value;
    }
}
