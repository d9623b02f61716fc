/*
 * Writes an entry into the application log (bos_applog): operation, message, business object,
 * org, the current user and the time.
 */
package kd.fi.ict.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppLogHelper {

    private AppLogHelper() {
    }

    public static void addBatchLog(String message, String opName, long orgId, String entityId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_applog");
        log.set("opname", opName);
        log.set("opdescription", message);
        log.set("bizobj", entityId);
        log.set("org", orgId);
        log.set("user", ContextUtil.getUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
