/*
 * Cancels account check records (ict_check_record): relation records in t_ict_relacctrecord get
 * amtbal += amtverify and amtballoc += amtverifyloc back.
 */
package kd.fi.ict.business.cancelcheck.service.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.ict.business.cancelcheck.service.AbstractCancelCheckService;
import kd.fi.ict.enums.CheckStatus;

/**
 * Supplies the account tables and relation form to the base class's one-transaction-per-record
 * cancel, which deletes header and entries, then calls restoreRelRecord once per entry before
 * logging.
 */
public class CancelCheckAcctService extends AbstractCancelCheckService {

    @Override
    protected String getRelFormKey() {
        return "ict_relacctrecord";
    }

    @Override
    protected String getCrossTable() {
        return "t_ict_cross_record";
    }

    @Override
    protected String getCrossEntryTable() {
        return "t_ict_cross_entry";
    }

    @Override
    protected void restoreRelRecord(DynamicObject entry, Date now) {
        // Adds the verified amounts back onto the open balances rather than overwriting them; e.g.
        // famtbal 30 with amtverify 70 becomes 100. Status resets to none regardless.
        DB.execute(ROUTE, "UPDATE t_ict_relacctrecord SET famtbal = famtbal + ?, famtballoc = famtballoc + ?, "
                        + "fstatus = ?, flastupdatetime = ? WHERE fid = ?",
                new Object[]{entry.getBigDecimal("amtverify"), entry.getBigDecimal("amtverifyloc"),
                        CheckStatus.NONE.getValue(), now, entry.getLong("relrecordid")});
    }
}
