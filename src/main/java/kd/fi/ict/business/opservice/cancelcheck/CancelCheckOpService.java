/*
 * The "cancelcheck" operation of ict_check_record / ict_check_cash_record (registered in the
 * entity metadata): loads the check records by pk and cancels them through the entity's
 * cancel-check service, with the voucher ids of the "voucherids" option (JSON). It fails, with the
 * messages of the records it could not cancel, when any could not be cancelled.
 */
package kd.fi.ict.business.opservice.cancelcheck;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationHandler;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.cancelcheck.service.CancelCheckServieFactory;

public class CancelCheckOpService implements OperationHandler {

    @Override
    public OperationResult execute(String entityName, Object[] pks, OperateOption option) {
        // Callers may pass a record once per matching entry; load gives each record once.
        DynamicObject[] records = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
        String voucherIdsJson = option.getVariableValue("voucherids");
        List<Long> voucherIds = voucherIdsJson == null ? Collections.emptyList() : JSON.parseArray(voucherIdsJson, Long.class);
        Map<Object, String> pkErrorMap = CancelCheckServieFactory.getService(entityName).cancelCheck(entityName, records, voucherIds);
        return new OperationResult(pkErrorMap.isEmpty(), pkErrorMap.isEmpty() ? null : String.join("; ", pkErrorMap.values()));
    }
}
