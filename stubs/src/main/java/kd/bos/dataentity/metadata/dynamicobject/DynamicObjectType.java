/*
 * Stand-in for the host platform's object type: the entity (or entry collection) an object belongs
 * to. Types of entities with metadata carry it; the rows of a query get a type with no metadata,
 * whose properties are just the selected names.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.impl.EntityMeta;

public class DynamicObjectType {
    private static final Map<EntityMeta, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private final String name;
    private final EntityMeta meta;

    protected DynamicObjectType(String name, EntityMeta meta) {
        this.name = name;
        this.meta = meta;
    }

    /** A type with no metadata, for query rows. */
    public DynamicObjectType(String name) {
        this(name, null);
    }

    /** The one type of an entity or entry collection. */
    public static DynamicObjectType of(EntityMeta meta) {
        return TYPES.computeIfAbsent(meta, m -> m.isEntry() ? new DynamicObjectType(m.name, m)
                : new kd.bos.entity.MainEntityType(m.name, m));
    }

    public String getName() {
        return name;
    }

    /** Stand-in internals: the metadata behind the type, or null. */
    public EntityMeta getMeta() {
        return meta;
    }
}
