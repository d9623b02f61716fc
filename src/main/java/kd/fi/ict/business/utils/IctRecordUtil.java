/*
 * Clears intercompany relation data for a set of voucher ids and writes a log row per affected
 * voucher. The verify type selects a family of three forms: relation records, detail logs and
 * check records. Records whose status is not "0" have their check records cancelled through the
 * "cancelcheck" operation. Records whose status is "0" are deleted through the "delete" operation.
 * Each phase is followed by a call to save, which turns the collected relation records into log
 * objects and stores them in batches. Any failed operation is logged and raised as a
 * KDBizException, which stops the remaining steps.
 */
package kd.fi.ict.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.util.ContextUtil;

public class IctRecordUtil {
    private static final Log LOGGER = LogFactory.getLog(IctRecordUtil.class);

    public static void RelRecordHandle(Set<Long> vchIds, VerifyType verifyType) {


            // 按凭证id查询关联数据：有勾稽数据则取消勾稽；无勾稽数据则删除
            QFilter fvoucherid = new QFilter("voucherid", "in", vchIds);

            // Only ACCT uses the account forms; any other verify type, including null, falls
            // through to the cash-flow forms.
            boolean isAcctType = VerifyType.ACCT == verifyType;
            String formKey = isAcctType ? "ict_relacctrecord" : "ict_relcfrecord";
            String formLogKey = isAcctType ? "ict_pullacctdetaillog" : "ict_pullcfdetaillog";
            String formCheckKey = isAcctType ? "ict_check_record" : "ict_check_cash_record";

            QFilter fstatus = new QFilter("status", "!=", "0");
            // Only records with a status other than "0" are candidates for check cancellation; the
            // voucher filter is reused by the later query.
            DynamicObjectCollection failRelRecord = QueryServiceHelper.query(formKey, "id,voucherid,bookeddate,billno,org,vouchertype,vouchertype.name", new QFilter[]{fvoucherid, fstatus});
            Object[] recordIds = failRelRecord.stream().map(dyn -> dyn.getLong("id")).toArray();
            // 根据关联记录id，查询勾稽数据
            QFilter qfRecordId = new QFilter("entryentity.relrecordid", "in", recordIds);
            // Check records are found through their entry rows' relrecordid. A record that has
            // several matching entries yields its id once per entry, because the query returns one
            // row per match.
            DynamicObjectCollection checkRecordColl = QueryServiceHelper.query(formCheckKey, "id", qfRecordId.toArray(), "id desc");
            Object[] ids = checkRecordColl.stream().map(dyn -> dyn.getLong("id")).toArray();


            // Keyed by voucherid, so each voucher gets one log row, and a later record with the
            // same voucher replaces an earlier one.
            Map<Long, DynamicObject> relRecordLogMap = new LinkedHashMap<>(failRelRecord.size());
            OperateOption operate = OperateOption.create();
            // The same option object, with "ishasright" set to "true", is passed to both
            // cancelcheck and delete. Only cancelcheck also receives the voucher ids as JSON.
            operate.setVariableValue("ishasright", "true");
            //当关联凭证存在勾稽数据
            if (ids.length > 0) {
                operate.setVariableValue("voucherids", SerializationUtils.toJsonString(vchIds));
                OperationResult result = OperationServiceHelper.executeOperate("cancelcheck", formCheckKey, ids, operate);
                if (!result.isSuccess()) {
                    LOGGER.info(result.getMessage());
                    throw new KDBizException(ResManager.loadKDString("当前凭证数据存在内部交易数据正在进行其他操作，请稍后再试。", "IctRecordUtil_0", "fi-ict-business"));
                }
                //反审核凭证，插入日志表
                for (DynamicObject relRecord : failRelRecord) {
                    relRecordLogMap.put(relRecord.getLong("voucherid"), relRecord);
                }
                // The cancel has already succeeded by this point, so the log rows describe
                // completed work; an exception above prevents any logging.
                save(relRecordLogMap, formLogKey, CheckStatus.ALL_CHECK);
            }

            // This query runs after the cancel, so it sees statuses as they stand at that moment.
            fstatus = new QFilter("status", "=", "0");
            DynamicObjectCollection  successRelRecord = QueryServiceHelper.query(formKey, "id,voucherid,bookeddate,billno,org,vouchertype,vouchertype.name", new QFilter[]{fvoucherid, fstatus});

            //当关联凭证正在抽取
            if (successRelRecord.size() > 0) {
                // 删除关联数据
                Object[] recIds = successRelRecord.stream().map(dyn -> dyn.getLong("id")).toArray();

                OperationResult result = OperationServiceHelper.executeOperate("delete", formKey, recIds, operate);
                if (!result.isSuccess()) {
                    LOGGER.info(result.getMessage());
                    throw new KDBizException(ResManager.loadKDString("当前凭证数据存在内部交易数据正在进行其他操作，请稍后再试。", "IctRecordUtil_0", "fi-ict-business"));
                }
                for (DynamicObject relRecord : successRelRecord) {
                    relRecordLogMap.put(relRecord.getLong("voucherid"), relRecord);
                }
                save(relRecordLogMap, formLogKey, CheckStatus.NONE);
            }
    }

    /**
     * Builds one log object per map entry, copying org, voucher number, booked date and voucher
     * type name from the relation record. It sets the creator and a timestamp, and every row gets
     * status "1".
     */
    private static void save(Map<Long, DynamicObject> relRecordLogMap, String formLogKey, CheckStatus status) {
        List<DynamicObject> failDynlst = new ArrayList<>(10);
        // 插入反审核日志表
        for (Map.Entry<Long, DynamicObject> entry : relRecordLogMap.entrySet()) {
            DynamicObject dyn = entry.getValue();
            DynamicObject failDyn = BusinessDataServiceHelper.newDynamicObject(formLogKey);
            failDyn.set("creator", ContextUtil.getUserId());
            failDyn.set("org", dyn.getLong("org"));
            String billno = dyn.getString("billno");
            failDyn.set("vchnumber", billno);
            failDyn.set("bookeddate", dyn.getDate("bookeddate"));
            failDyn.set("vouchertype", dyn.getString("vouchertype.name"));
            // NONE picks the message saying the voucher's extracted data was deleted; any other
            // status picks the message saying its check records were deleted.
            if (CheckStatus.NONE == status) {
                failDyn.set("execdetail", ResManager.loadKDString("反审核凭证，删除凭证【%s】的抽取数据", "CheckRelrecordConsumer_0", "fi-ict-business", billno));
            } else {
                failDyn.set("execdetail", ResManager.loadKDString("反审核凭证，已删除凭证【%s】的勾稽记录", "CheckRelrecordConsumer_1", "fi-ict-business", billno));
            }
            failDyn.set("status", "1");
            failDyn.set("createtime", TimeServiceHelper.getTimeStamp());
            failDynlst.add(failDyn);
            // The flush happens once the list exceeds 1000, so full batches hold 1001 objects. For
            // example, 2500 entries save as 1001, 1001 and a final 498.
            if (failDynlst.size() > 1000) {
                SaveServiceHelper.save(failDynlst.toArray(new DynamicObject[0]));
                failDynlst.clear();
            }

        }
        if (failDynlst.size() > 0) {
            SaveServiceHelper.save(failDynlst.toArray(new DynamicObject[0]));
        }
    }

}
