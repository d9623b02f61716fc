/*
 * Writes one pulled-amount log row per entry of each saved check record, into ict_acctpuchamt_log
 * (account) or ict_cfpuchamt_log (cash flow): entry org, record book type and period, relation
 * record, entry id, verified amounts, direction, operation, and "not yet calculated".
 */
package kd.fi.ict.pullcheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.enums.OperationType;

/**
 * Log rows are built in memory and saved together in one call at the end.
 */
public class PuchAmtLog implements IPuchAmtLog {

    /**
     * Fixed at construction; picks both the log entity and whether the converted or the local
     * verified amount is copied.
     */
    private final boolean cashFlow;

    public PuchAmtLog(boolean cashFlow) {
        this.cashFlow = cashFlow;
    }

    @Override
    public void setAddCheckLog(DynamicObject[] crossRecords, OperationType type) {
        String logEntity = cashFlow ? "ict_cfpuchamt_log" : "ict_acctpuchamt_log";
        // One timestamp is shared by every row of a call, so rows written together carry the same
        // createtime.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject record : crossRecords) {
            // Book type and period come from the record header but org comes from each entry, so
            // entries of one record can log under different orgs.
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
                log.set("org", entry.getLong("org"));
                log.set("booktype", record.getLong("booktype"));
                log.set("period", record.getLong("period"));
                log.set("relrecordid", entry.getLong("relrecordid"));
                log.set("entryid", entry.getLong("id"));
                log.set("amt", entry.getBigDecimal("amtverify"));
                // Each row carries one second amount only: convertamt for cash flow, amtloc for
                // accounts.
                if (cashFlow) {
                    log.set("convertamt", entry.getBigDecimal("convertamtverify"));
                } else {
                    log.set("amtloc", entry.getBigDecimal("amtverifyloc"));
                }
                log.set("dc", entry.getString("dc"));
                log.set("optype", type.name());
                // Left false so the calculator, after rebuilding the summary, flips these rows of
                // its org and book type to calculated.
                log.set("pullamtcaled", Boolean.FALSE);
                log.set("createtime", now);
                logs.add(log);
            }
        }
        // No records or no entries means no save call.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
