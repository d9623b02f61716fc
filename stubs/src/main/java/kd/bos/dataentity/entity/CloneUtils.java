/*
 * Stand-in for the host platform's object copier: copies an object's values and entry rows.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {
    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(DynamicObjectType type, Object source) {
        DynamicObject copy = ((DynamicObject) source).copy();
        if (clearPrimaryKey) {
            copy.set("id", null);
        }
        return copy;
    }
}
