/*
 * Stand-in for the host platform's data object. Property names are case-insensitive. On an object of
 * an entity with metadata, every entry collection exists from the start; a reference property holds
 * the referenced id (or object), get returns the referenced object, loaded when first read, so
 * "org.id" or "vouchertype.name" read through it, and "x_id" names the id of reference x. A query row
 * holds its values under the selected names ("booktype.name", an alias, ...).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityMeta;
import kd.bos.orm.impl.OrmEngine;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, DynamicObject> refs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        EntityMeta meta = type.getMeta();
        if (meta != null) {
            for (EntityMeta entry : meta.entries.values()) {
                values.put(entry.name, new DynamicObjectCollection(DynamicObjectType.of(entry)));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    private String refOf(String prop) {
        EntityMeta meta = type.getMeta();
        return meta == null ? null : meta.refEntity(prop);
    }

    public Object get(String prop) {
        if (values.containsKey(prop)) {
            Object v = values.get(prop);
            String ref = refOf(prop);
            if (ref == null || v == null || v instanceof DynamicObject) {
                return v;
            }
            return refs.computeIfAbsent(prop, p -> OrmEngine.loadRef(ref, v));
        }
        String lower = prop.toLowerCase(Locale.ROOT);
        if (lower.endsWith("_id") && refOf(prop.substring(0, prop.length() - 3)) != null) {
            return idOf(values.get(prop.substring(0, prop.length() - 3)));
        }
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(prop.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String prop, Object value) {
        String lower = prop.toLowerCase(Locale.ROOT);
        if (lower.endsWith("_id") && refOf(prop.substring(0, prop.length() - 3)) != null) {
            prop = prop.substring(0, prop.length() - 3);
        }
        refs.remove(prop);
        values.put(prop, value);
    }

    /** Stand-in internals: whether a value was set or loaded under the name. */
    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    /** Stand-in internals: the value as stored (a reference as its id or object). */
    public Object getRawValue(String prop) {
        return values.get(prop);
    }

    /** Stand-in internals: the values as stored, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Stand-in internals: a copy with copied entry rows. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) c.values.get(k);
                for (DynamicObject row : (List<DynamicObject>) v) {
                    rows.add(row.copy());
                }
            } else {
                c.values.put(k, v);
            }
        });
        return c;
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String prop) {
        Object v = idOf(get(prop));
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public String getString(String prop) {
        Object v = idOf(get(prop));
        return v == null ? null : v.toString();
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof BigDecimal) {
            return v == null ? BigDecimal.ZERO : (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    /** true, "1", "true" and non-zero numbers are true; null is false. */
    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) values.get(prop);
    }

    public ILocaleString getLocaleString(String prop) {
        Object v = get(prop);
        return new ILocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
