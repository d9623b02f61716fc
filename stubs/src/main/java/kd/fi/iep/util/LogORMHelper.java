/*
 * Stand-in for the finance log module's log-store writer. The stand-in keeps the log store in the
 * same database, so records are saved like any other.
 */
package kd.fi.iep.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORMHelper {
    public static void insert(List<DynamicObject> records) {
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
