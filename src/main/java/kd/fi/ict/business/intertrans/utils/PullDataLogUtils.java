/*
 * Builds pull-log records for voucher extraction runs and persists them through saveLogData. Each
 * public method fills new objects of the caller-given form with creator, org, book type, voucher
 * details, message, status and timestamp. saveLogData then routes the batch by the configured log
 * DB type: to a save in its own transaction, to a separate log store, or to both. The log-store
 * path copies each record into an entity whose name derives from the form's name and resolves
 * referenced names, so every object in one batch must share one type.
 */
package kd.fi.ict.business.intertrans.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.config.ICTConfiguration;
import kd.fi.ict.util.ContextUtil;
import kd.fi.iep.util.LogORMHelper;

/**
 * 拉单日志
 */
public class PullDataLogUtils {
    /**
     *
     * @param dynLst 拉单记录
     */
    public static void warnLog(String formKey,List<DynamicObject> dynLst) {
        // Every given record has already been pulled, so one warning log with status 2 and the
        // localized already-extracted message is built per record; the capacity of 32 is only a
        // sizing hint.
        List<DynamicObject> logLst = new ArrayList<>(32);
        dynLst.forEach(dyn -> {
            // 已经拉过了,记录日志
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(formKey);
            obj.set("creator_id", ContextUtil.getUserId());
            obj.set("org_id", dyn.getLong("org"));
            obj.set("booktype_id", dyn.getLong("booktype"));
            obj.set("voucherid", dyn.getLong("voucherid"));
            obj.set("vchnumber", dyn.getString("billno"));
            obj.set("bookeddate", dyn.getDate("bookeddate"));
            obj.set("vouchertype",dyn.getString("vouchertype.name"));
            obj.set("execdetail",
                ResManager.loadKDString("该记录已经抽取，请删除后，再重新抽取数据", "PullDataLogUtils_0", "fi-ict-business"));
            obj.set("status", "2");
            obj.set("createtime", TimeServiceHelper.getTimeStamp());
            logLst.add(obj);
        });
        //生成日志
        saveLogData(logLst);
    }

    /**
     *
     * @param records 拉单记录
     */
    public static void insertPullAcctLog(String formKey, List<RelRecord> records) {
        // One success log with status 1 is built per relation record, taking values from the
        // RelRecord getters rather than from a loaded object.
        List<DynamicObject> logDynLst = new ArrayList<>(records.size());
        for (RelRecord record : records) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(formKey);
            obj.set("creator_id", ContextUtil.getUserId());
            obj.set("org_id", record.getOrg());
            obj.set("booktype_id", record.getBooktype());
            obj.set("voucherid", record.getVoucherId());
            obj.set("vchnumber", record.getBillno());
            obj.set("bookeddate", record.getBookedate());
            obj.set("vouchertype",record.getVouchertypeName());
            obj.set("execdetail", ResManager.loadKDString("执行成功", "PullDataLogUtils_1",
                "fi-ict-business"));
            obj.set("status", "1");
            obj.set("createtime", TimeServiceHelper.getTimeStamp());
            logDynLst.add(obj);
        }
        //生成日志
        saveLogData(logDynLst);
    }

    /**
     * 插入拉单日志信息
     * @param creatorId  创建者
     * @param orgId  业务组织
     * @param acctBookTypeId --> 账簿类型
     * @param execdetail -->执行信息
     * @param status  状态
     */
    public static void insertPullAcctLog(String formKey,Long creatorId, Long orgId, Long acctBookTypeId, String execdetail,String status) {
        // Delegates with an empty voucher number, so the resulting log names no voucher.
        insertPullAcctLog(formKey,creatorId,orgId,acctBookTypeId,"", execdetail,status);
    }

    public static void insertPullAcctLog(String formKey,Long creatorId, Long orgId, Long acctBookTypeId,String vchnumber, String execdetail,String status) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(formKey);
        obj.set("creator_id", creatorId);
        obj.set("org_id", orgId);
        obj.set("booktype_id", acctBookTypeId);
        obj.set("vchnumber",vchnumber);
        obj.set("execdetail", execdetail);
        obj.set("status", status);
        obj.set("createtime", TimeServiceHelper.getTimeStamp());
        saveLogData(Lists.newArrayList(obj));
    }


    /**
     * Writes one log per failure message, all sharing creator, org, book type, voucher number and
     * status; an empty failAccts list yields an empty batch.
     */
    public static void insertPullAcctLog(String formKey,Long creatorId, Long orgId, Long acctBookTypeId,String vchnumber,String status,List<String> failAccts) {
        List<DynamicObject> dyns = new ArrayList<>(failAccts.size());
        for (String failAcct : failAccts) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(formKey);
            obj.set("creator_id", creatorId);
            obj.set("org_id", orgId);
            obj.set("booktype_id", acctBookTypeId);
            obj.set("vchnumber",vchnumber);
            obj.set("execdetail", failAcct);
            obj.set("status",  status);
            obj.set("createtime", TimeServiceHelper.getTimeStamp());
            dyns.add(obj);
        }
        saveLogData(dyns);
    }


    /**
     * 保存日志
     */
    public static void saveLogData(List<DynamicObject> logDatas) {
        // Values up to 2 go to the business save and values from 2 up go to the log store, so 2
        // writes both: for example 1 saves only via SaveServiceHelper, and 3 only via
        // LogORMHelper.
        int logType = ICTConfiguration.PULL_LOG_DB_TYPE.getInt();
        if (logType <= 2) {
            saveToFiDb(logDatas);
        }
        if (logType >= 2) {
            saveToLogDb(logDatas);
        }
    }

    private static void saveToLogDb(List<DynamicObject> fiDataList) {
        // An empty or null batch is skipped here because the entity type is read from the first
        // element.
        if (CollectionUtils.isEmpty(fiDataList)) {
            return;
        }
        DynamicObjectType fiType = fiDataList.get(0).getDynamicObjectType();
        // Loading references fills creator, org and booktype from the ids set earlier, which the
        // name lookups below depend on.
        BusinessDataServiceHelper.loadRefence(fiDataList.toArray(), fiType);
        // Every occurrence of "log" in the entity name becomes "_log", so a name such as xlog maps
        // to x_log.
        String logEntity = fiType.getName().replace("log", "_log");

        List<DynamicObject> logDbData = new ArrayList<>(fiDataList.size());
        DynamicObject logData;

        for (DynamicObject fiData : fiDataList) {
            logData = BusinessDataServiceHelper
                    .newDynamicObject(logEntity, true, OperateOption.create());
            // The log store keeps display names, not ids, for creator, org and book type, each
            // read in the current locale.
            logData.set("creator", fiData.getLocaleString("creator.name").getLocaleValue());
            logData.set("org", fiData.getLocaleString("org.name").getLocaleValue());
            logData.set("booktype", fiData.getLocaleString("booktype.name").getLocaleValue());
            logData.set("voucherid", fiData.getLong("voucherid"));
            logData.set("vchnumber", fiData.getString("vchnumber"));
            logData.set("bookeddate", fiData.getDate("bookeddate"));
            logData.set("execdetail", fiData.getString("execdetail"));
            logData.set("status", fiData.getString("status"));
            logData.set("createtime", fiData.getDate("createtime"));
            logData.set("username", fiData.getLocaleString("creator.name").getLocaleValue());
            logData.set("vouchertype", fiData.getString("vouchertype"));
            // opdate mirrors the record's creation time.
            logData.set("opdate", fiData.getDate("createtime"));

            logDbData.add(logData);
        }
        LogORMHelper.insert(logDbData);
    }

    private static void saveToFiDb(List<DynamicObject> logDatas) {
        // requiresNew runs the save in its own transaction, so the log is committed or rolled back
        // apart from any caller transaction; on any error it is marked for rollback and the error
        // is rethrown to the caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(logDatas.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

}
