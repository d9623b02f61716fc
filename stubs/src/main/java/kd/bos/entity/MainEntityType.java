/*
 * Stand-in for the host platform's type of a main (header) entity.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityMeta;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, EntityMeta meta) {
        super(name, meta);
    }
}
