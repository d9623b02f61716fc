/*
 * Stand-in internals: the metadata of one entity or entry collection, read from the plain JSON files
 * kd/metadata/host.json (stubs/) and kd/metadata/ict.json (main code). Each entity maps to a table;
 * each field to a column ("fcolumn"), or to a reference column and the entity it refers to
 * ("fcolumn>entity"); "id" names the primary key column (default fid). An entry collection under
 * "entries" has a table of its own whose column "fk" holds the owner's id; its field "seq", when
 * given, keeps the row order. "operations" maps an operation key to the class that runs it.
 */
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMeta {
    private static final String[] FILES = {"kd/metadata/host.json", "kd/metadata/ict.json"};
    private static Map<String, EntityMeta> registry;

    public final String name;
    public final String table;
    public final String pkColumn;
    /** Column of an entry table that holds the owner's id; null for an entity. */
    public final String fkColumn;
    public final EntityMeta parent;
    /** Field name (lower case) to {column, referenced entity or null}. */
    public final Map<String, String[]> fields = new LinkedHashMap<>();
    public final Map<String, EntityMeta> entries = new LinkedHashMap<>();
    public final Map<String, String> operations = new HashMap<>();

    private EntityMeta(String name, JSONObject json, EntityMeta parent) {
        this.name = name;
        this.parent = parent;
        this.table = json.getString("table");
        this.fkColumn = json.getString("fk");
        JSONObject f = json.getJSONObject("fields");
        if (f != null) {
            for (String key : f.keySet()) {
                String[] spec = f.getString(key).split(">");
                fields.put(key.toLowerCase(Locale.ROOT), new String[]{spec[0].trim(), spec.length > 1 ? spec[1].trim() : null});
            }
        }
        fields.putIfAbsent("id", new String[]{"fid", null});
        this.pkColumn = fields.get("id")[0];
        JSONObject e = json.getJSONObject("entries");
        if (e != null) {
            for (String key : e.keySet()) {
                entries.put(key.toLowerCase(Locale.ROOT), new EntityMeta(key, e.getJSONObject(key), this));
            }
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                operations.put(key, ops.getString(key));
            }
        }
    }

    private static synchronized Map<String, EntityMeta> registry() {
        if (registry == null) {
            Map<String, EntityMeta> all = new HashMap<>();
            for (String file : FILES) {
                try (InputStream in = EntityMeta.class.getClassLoader().getResourceAsStream(file)) {
                    if (in == null) {
                        continue;
                    }
                    JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (String key : root.keySet()) {
                        all.put(key, new EntityMeta(key, root.getJSONObject(key), null));
                    }
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            registry = Collections.unmodifiableMap(all);
        }
        return registry;
    }

    /** The entity's metadata, or null when no metadata names it. */
    public static EntityMeta find(String entityName) {
        return entityName == null ? null : registry().get(entityName);
    }

    public static EntityMeta get(String entityName) {
        EntityMeta m = find(entityName);
        if (m == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityName);
        }
        return m;
    }

    public String[] field(String fieldName) {
        return fields.get(fieldName.toLowerCase(Locale.ROOT));
    }

    public EntityMeta entry(String entryName) {
        return entries.get(entryName.toLowerCase(Locale.ROOT));
    }

    /** The referenced entity of a reference field, else null. */
    public String refEntity(String fieldName) {
        String[] f = field(fieldName);
        return f == null ? null : f[1];
    }

    public boolean isEntry() {
        return parent != null;
    }
}
