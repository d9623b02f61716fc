/*
 * Cancels check records (ict_check_record / ict_check_cash_record), each in a transaction of its
 * own: the check record and its entries are deleted, every entry's relation record gets its
 * verified amounts back and status "0", and the check log is written (OperationType.CANCELCHECK)
 * so the pulled amounts are recalculated. A record that cannot be cancelled is rolled back and
 * answered as pk -> message; the others stay cancelled. Subclasses give the tables and the
 * write-back of one relation record.
 */
package kd.fi.ict.business.cancelcheck.service;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.PuchLogFactory;

public abstract class AbstractCancelCheckService {

    private static final Log log = LogFactory.getLog(AbstractCancelCheckService.class);

    protected static final DBRoute ROUTE = DBRoute.of("gl");

    /**
     * @param voucherIds ids of the vouchers whose un-posting asks for the cancel (empty when a user
     *                   cancels); the records are cancelled the same way either way.
     * @return pk -> message of each record that could not be cancelled
     */
    public Map<Object, String> cancelCheck(String checkEntityName, DynamicObject[] checkRecords, List<?> voucherIds) {
        log.info("取消勾稽: {} {} 条, 凭证 {}", checkEntityName, checkRecords.length, voucherIds);
        Map<Object, String> pkErrorMap = new LinkedHashMap<>();
        for (DynamicObject record : checkRecords) {
            try (TXHandle tx = TX.requiresNew("cancelcheck")) {
                try {
                    String error = cancel(record);
                    if (error != null) {
                        tx.markRollback();
                        pkErrorMap.put(record.getPkValue(), error);
                    }
                } catch (RuntimeException e) {
                    tx.markRollback();
                    log.error("cancelCheck error: " + record.getPkValue(), e);
                    pkErrorMap.put(record.getPkValue(), String.format(ResManager.loadKDString("取消勾稽异常: %s",
                            "AbstractCancelCheckService_1", "fi-ict-business"), e.getMessage()));
                }
            }
        }
        return pkErrorMap;
    }

    /** Cancels one record inside the open transaction; answers why not, or null when done. */
    private String cancel(DynamicObject record) {
        Object pk = record.getPkValue();
        // Deleting the header first holds its row, so a second caller on the same record finds
        // nothing to delete and gives no amounts back twice.
        if (DB.execute(ROUTE, "DELETE FROM " + getCrossTable() + " WHERE fid = ?", new Object[]{pk}) == 0) {
            return ResManager.loadKDString("勾稽记录(id=%s)不存在或已取消勾稽", "AbstractCancelCheckService_0",
                    "fi-ict-business", pk);
        }
        DB.execute(ROUTE, "DELETE FROM " + getCrossEntryTable() + " WHERE fid = ?", new Object[]{pk});
        Date now = new Date();
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            restoreRelRecord(entry, now);
        }
        PuchLogFactory.getPuchLog(getRelFormKey()).setAddCheckLog(new DynamicObject[]{record}, OperationType.CANCELCHECK);
        return null;
    }

    /** Relation-record form the entries point at: ict_relacctrecord or ict_relcfrecord. */
    protected abstract String getRelFormKey();

    protected abstract String getCrossTable();

    protected abstract String getCrossEntryTable();

    /** Gives the entry's relation record (relrecordid) its verified amounts back and status "0". */
    protected abstract void restoreRelRecord(DynamicObject entry, Date now);
}
