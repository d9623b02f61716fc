/*
 * Cancels cash-flow check records (ict_check_cash_record): relation records in t_ict_relcfrecord
 * get amtbal += amtverify and convertamtbal += convertamtverify back.
 */
package kd.fi.ict.business.cancelcheck.service.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.ict.business.cancelcheck.service.AbstractCancelCheckService;
import kd.fi.ict.enums.CheckStatus;

/**
 * Cash-flow variant of the cancel-check service: supplies the cash-flow relation form and the
 * cash-flow cross-record tables.
 */
public class CancelCheckCfService extends AbstractCancelCheckService {

    @Override
    protected String getRelFormKey() {
        return "ict_relcfrecord";
    }

    @Override
    protected String getCrossTable() {
        return "t_ict_cf_cross_record";
    }

    @Override
    protected String getCrossEntryTable() {
        return "t_ict_cf_cross_entry";
    }

    @Override
    protected void restoreRelRecord(DynamicObject entry, Date now) {
        // Gives the verified amounts back to the relation record named by relrecordid and sets its
        // status to NONE, stamped with now. For example, famtbal 40 with amtverify 60 becomes 100.
        // The convertamt pair changes the same way.
        DB.execute(ROUTE, "UPDATE t_ict_relcfrecord SET famtbal = famtbal + ?, fconvertamtbal = fconvertamtbal + ?, "
                        + "fstatus = ?, flastupdatetime = ? WHERE fid = ?",
                new Object[]{entry.getBigDecimal("amtverify"), entry.getBigDecimal("convertamtverify"),
                        CheckStatus.NONE.getValue(), now, entry.getLong("relrecordid")});
    }
}
