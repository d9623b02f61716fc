/*
 * Stand-in for the host platform's business data service: whole objects (header, entry rows,
 * references read through) loaded from and created for the stand-in's H2 database. The "cache"
 * variants read the database too.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityMeta;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(EntityMeta.get(entityName)));
    }

    public static DynamicObject newDynamicObject(String entityName, boolean setDefault, OperateOption option) {
        return newDynamicObject(entityName);
    }

    /** One object per distinct id: a repeated id does not load its object twice. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmEngine.load(type.getMeta(), new LinkedHashSet<>(Arrays.asList(pks))).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return loadAll(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        List<DynamicObject> found = OrmEngine.load(EntityMeta.get(entityName), Arrays.asList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, "id", filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, selectFields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : loadAll(entityName, filters, orderBy)) {
            byId.put(o.getPkValue(), o);
        }
        return byId;
    }

    private static List<DynamicObject> loadAll(String entityName, QFilter[] filters, String orderBy) {
        return OrmEngine.load(EntityMeta.get(entityName), OrmEngine.ids(entityName, filters, orderBy));
    }

    /** Reads the references of the objects, so that paths through them can be read. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object o : objs) {
            type.getMeta().fields.forEach((name, spec) -> {
                if (spec[1] != null) {
                    ((DynamicObject) o).get(name);
                }
            });
        }
    }
}
