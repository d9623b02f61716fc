/*
 * Stand-in for the host platform's operation service. "delete" deletes the objects; any other
 * operation runs the class that the entity's metadata registers for it (an OperationHandler), in one
 * transaction that rolls back when the result is not a success.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.OperationHandler;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityMeta;
import kd.bos.orm.impl.OrmEngine;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
        EntityMeta meta = EntityMeta.get(entityName);
        if ("delete".equals(operationKey)) {
            OrmEngine.delete(meta, Arrays.asList(pks));
            return new OperationResult(true, null);
        }
        String handler = meta.operations.get(operationKey);
        if (handler == null) {
            return new OperationResult(false, "no operation " + operationKey + " on " + entityName);
        }
        try (TXHandle tx = TX.required(operationKey)) {
            OperationResult result;
            try {
                result = ((OperationHandler) Class.forName(handler).getDeclaredConstructor().newInstance())
                        .execute(entityName, pks, option);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                result = new OperationResult(false, e.getMessage());
            }
            if (!result.isSuccess()) {
                tx.markRollback();
            }
            return result;
        }
    }
}
