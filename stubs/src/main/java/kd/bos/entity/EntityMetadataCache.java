/*
 * Stand-in for the host platform's metadata cache: the type of an entity named in the stand-in's
 * entity metadata.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) DynamicObjectType.of(EntityMeta.get(entityName));
    }
}
