/*
 * Stand-in for the host platform's operation plug-in point: the class that an entity's metadata
 * registers for an operation key ("operations" in kd/metadata/*.json) implements this, and
 * OperationServiceHelper.executeOperate runs it.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface OperationHandler {
    OperationResult execute(String entityName, Object[] pks, OperateOption option);
}
