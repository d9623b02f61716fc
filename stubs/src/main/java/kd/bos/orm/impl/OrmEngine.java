/*
 * Stand-in internals: the ORM of the stand-in over H2. Queries turn field paths (ref.field,
 * entry.field, entry.ref.field, "path alias") and QFilters into one SQL statement with a LEFT JOIN
 * per entry collection or reference on the way, giving one row per header, or per entry when entry
 * fields are selected or filtered. Objects are loaded whole (header, entry rows, nested rows) and
 * saved whole: the header is inserted or updated, its entry rows are replaced, new rows get new ids.
 */
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.H2Store;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;

public final class OrmEngine {
    private OrmEngine() {
    }

    /** The joins one query needs, keyed by the path that reaches them. */
    private static final class Joins {
        final Map<String, Object[]> nodes = new HashMap<>();
        final StringBuilder sql = new StringBuilder();
        final EntityMeta root;

        Joins(EntityMeta root) {
            this.root = root;
        }

        String column(String path) {
            String[] segs = path.trim().split("\\.");
            String alias = "t0";
            EntityMeta meta = root;
            String prefix = "";
            for (int i = 0; i < segs.length - 1; i++) {
                String seg = segs[i];
                if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]) && meta.refEntity(seg) != null) {
                    return alias + "." + meta.field(seg)[0];
                }
                prefix = (prefix + "." + seg).toLowerCase(Locale.ROOT);
                Object[] node = nodes.get(prefix);
                if (node == null) {
                    String next = "t" + (nodes.size() + 1);
                    EntityMeta entry = meta.entry(seg);
                    if (entry != null) {
                        sql.append(" LEFT JOIN ").append(entry.table).append(' ').append(next).append(" ON ")
                                .append(next).append('.').append(entry.fkColumn).append(" = ").append(alias).append('.').append(meta.pkColumn);
                        node = new Object[]{next, entry};
                    } else {
                        String[] f = field(meta, seg);
                        if (f[1] == null) {
                            throw new IllegalArgumentException(seg + " of " + meta.name + " is no reference or entry");
                        }
                        EntityMeta ref = EntityMeta.get(f[1]);
                        sql.append(" LEFT JOIN ").append(ref.table).append(' ').append(next).append(" ON ")
                                .append(next).append('.').append(ref.pkColumn).append(" = ").append(alias).append('.').append(f[0]);
                        node = new Object[]{next, ref};
                    }
                    nodes.put(prefix, node);
                }
                alias = (String) node[0];
                meta = (EntityMeta) node[1];
            }
            return alias + "." + field(meta, segs[segs.length - 1])[0];
        }
    }

    private static String[] field(EntityMeta meta, String name) {
        String[] f = meta.field(name);
        if (f == null && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            f = meta.field(name.substring(0, name.length() - 3));
        }
        if (f == null) {
            throw new IllegalArgumentException("entity " + meta.name + " has no field " + name);
        }
        return f;
    }

    /** Runs an ORM query; each value comes back under the selected path or its alias. */
    public static ListDataSet query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                    int top, boolean distinct) {
        EntityMeta meta = EntityMeta.get(entity);
        Joins joins = new Joins(meta);
        List<String> labels = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            select.append(labels.isEmpty() ? "" : ", ").append(joins.column(parts[0]));
            labels.add(parts[parts.length - 1]);
        }
        List<Object> params = new ArrayList<>();
        String where = where(joins, filters, params);
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.isBlank()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(joins.column(parts[0]))
                        .append(parts.length > 1 ? " " + parts[1] : "");
            }
        }
        String sql = "SELECT " + (distinct ? "DISTINCT " : "") + select + " FROM " + meta.table + " t0" + joins.sql
                + where + order + (top > 0 ? " LIMIT " + top : "");
        return H2Store.call(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                H2Store.bind(ps, params.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[labels.size()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        rows.add(row);
                    }
                    return new ListDataSet(labels.toArray(new String[0]), rows);
                }
            }
        });
    }

    private static String where(Joins joins, QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(where.length() == 0 ? " WHERE (" : " AND (").append(f.toSql(joins::column, params)).append(')');
                }
            }
        }
        return where.toString();
    }

    /** The ids of the entity's rows that pass the filters, each once, in order. */
    public static Set<Object> ids(String entity, QFilter[] filters, String orderBy) {
        Set<Object> ids = new LinkedHashSet<>();
        query(entity, "id", filters, orderBy, -1, false).forEachRemaining(r -> ids.add(r.get(0)));
        return ids;
    }

    /** Whole objects of the entity with these ids, in the order of the ids; missing ids are skipped. */
    public static List<DynamicObject> load(EntityMeta meta, Collection<?> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Object, DynamicObject> byId = H2Store.call(c -> read(c, meta, meta.pkColumn, ids, new HashMap<>()));
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(id instanceof Number ? ((Number) id).longValue() : id);
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    /** The referenced object for a reference value, or a bare object holding only the id. */
    public static DynamicObject loadRef(String entity, Object id) {
        EntityMeta meta = EntityMeta.get(entity);
        List<DynamicObject> found = load(meta, Collections.singletonList(id));
        if (!found.isEmpty()) {
            return found.get(0);
        }
        DynamicObject bare = new DynamicObject(DynamicObjectType.of(meta));
        bare.set("id", id);
        return bare;
    }

    /** Reads the rows whose key column holds one of the keys, with their entry rows; by row id. */
    private static Map<Object, DynamicObject> read(Connection c, EntityMeta meta, String keyColumn, Collection<?> keys,
                                                   Map<Object, Object> ownerOf) throws SQLException {
        Map<String, List<String>> names = new HashMap<>();
        meta.fields.forEach((name, spec) -> names.computeIfAbsent(spec[0].toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(name));
        String order = meta.field("seq") != null ? " ORDER BY " + meta.field("seq")[0] : " ORDER BY " + meta.pkColumn;
        String sql = "SELECT * FROM " + meta.table + " WHERE " + keyColumn + " IN (" + String.join(",", Collections.nCopies(keys.size(), "?")) + ")" + order;
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            H2Store.bind(ps, keys.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(DynamicObjectType.of(meta));
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        for (String name : names.getOrDefault(md.getColumnLabel(i).toLowerCase(Locale.ROOT), Collections.emptyList())) {
                            o.set(name, rs.getObject(i));
                        }
                    }
                    byId.put(o.getPkValue(), o);
                    if (meta.fkColumn != null) {
                        ownerOf.put(o.getPkValue(), rs.getObject(meta.fkColumn));
                    }
                }
            }
        }
        for (EntityMeta entry : meta.entries.values()) {
            if (byId.isEmpty()) {
                break;
            }
            Map<Object, Object> rowOwners = new HashMap<>();
            for (DynamicObject row : read(c, entry, entry.fkColumn, byId.keySet(), rowOwners).values()) {
                byId.get(rowOwners.get(row.getPkValue())).getDynamicObjectCollection(entry.name).add(row);
            }
        }
        return byId;
    }

    /** Inserts or updates the object with its entry rows, in one transaction. */
    public static void save(DynamicObject obj) {
        EntityMeta meta = obj.getDynamicObjectType().getMeta();
        try (TXHandle tx = TX.required("save")) {
            try {
                H2Store.call(c -> {
                    Object id = newId(obj);
                    boolean exists;
                    try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + meta.table + " WHERE " + meta.pkColumn + " = ?")) {
                        ps.setObject(1, id);
                        try (ResultSet rs = ps.executeQuery()) {
                            exists = rs.next();
                        }
                    }
                    write(c, meta, obj, id, null, null, exists);
                    saveEntries(c, meta, obj, id);
                    return null;
                });
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static Object newId(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0)) {
            id = H2Store.nextId();
            obj.set("id", id);
        }
        return id;
    }

    private static void write(Connection c, EntityMeta meta, DynamicObject obj, Object id, Object ownerId, Integer seq,
                              boolean exists) throws SQLException {
        Map<String, Object> cols = new LinkedHashMap<>();
        meta.fields.forEach((name, spec) -> {
            if ("id".equals(name)) {
                return;
            }
            if ("seq".equals(name) && seq != null) {
                cols.put(spec[0], seq);
            } else if (obj.containsProperty(name)) {
                Object v = obj.getRawValue(name);
                cols.put(spec[0], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        if (ownerId != null) {
            cols.put(meta.fkColumn, ownerId);
        }
        String sql;
        List<Object> params = new ArrayList<>(cols.values());
        if (exists) {
            if (cols.isEmpty()) {
                return;
            }
            sql = "UPDATE " + meta.table + " SET " + String.join(" = ?, ", cols.keySet()) + " = ? WHERE " + meta.pkColumn + " = ?";
            params.add(id);
        } else {
            sql = "INSERT INTO " + meta.table + " (" + meta.pkColumn + (cols.isEmpty() ? "" : ", " + String.join(", ", cols.keySet()))
                    + ") VALUES (?" + ", ?".repeat(cols.size()) + ")";
            params.add(0, id);
        }
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            H2Store.bind(ps, params.toArray());
            ps.executeUpdate();
        }
    }

    private static void saveEntries(Connection c, EntityMeta meta, DynamicObject obj, Object id) throws SQLException {
        for (EntityMeta entry : meta.entries.values()) {
            deleteRows(c, entry, id);
            int seq = 1;
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.name);
            for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : rows) {
                Object rowId = newId(row);
                write(c, entry, row, rowId, id, seq++, false);
                saveEntries(c, entry, row, rowId);
            }
        }
    }

    /** Deletes the entry rows (and their nested rows) of one owner. */
    private static void deleteRows(Connection c, EntityMeta entry, Object ownerId) throws SQLException {
        if (!entry.entries.isEmpty()) {
            List<Object> rowIds = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT " + entry.pkColumn + " FROM " + entry.table + " WHERE " + entry.fkColumn + " = ?")) {
                ps.setObject(1, ownerId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rowIds.add(rs.getObject(1));
                    }
                }
            }
            for (Object rowId : rowIds) {
                for (EntityMeta nested : entry.entries.values()) {
                    deleteRows(c, nested, rowId);
                }
            }
        }
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + entry.table + " WHERE " + entry.fkColumn + " = ?")) {
            ps.setObject(1, ownerId);
            ps.executeUpdate();
        }
    }

    /** Deletes the objects with these ids and their entry rows; returns how many headers went. */
    public static int delete(EntityMeta meta, Collection<?> ids) {
        return H2Store.call(c -> {
            int n = 0;
            for (Object id : ids) {
                for (EntityMeta entry : meta.entries.values()) {
                    deleteRows(c, entry, id);
                }
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + meta.table + " WHERE " + meta.pkColumn + " = ?")) {
                    ps.setObject(1, id);
                    n += ps.executeUpdate();
                }
            }
            return n;
        });
    }
}
