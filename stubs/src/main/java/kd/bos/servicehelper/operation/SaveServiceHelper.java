/*
 * Stand-in for the host platform's save service: inserts or updates each object with its entry rows;
 * new rows get new ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            OrmEngine.save(o);
        }
        return dataEntities;
    }
}
