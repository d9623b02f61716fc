/*
 * Gives the relation-record kind for a type name, working on the filter and reporting into the
 * progress context: "pullacct" pulls account records from vouchers, "initacct" also initialises
 * them from the ledger's opening balances.
 */
package kd.fi.ict.business.intertrans.syndata;

import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.plugin.InitRelAcctRecord;
import kd.fi.ict.business.intertrans.syndata.plugin.PullRelAcctRecord;

public class RelRecordFactory {

    private RelRecordFactory() {
    }

    public static IRelRecord getRelRecordFactory(FilterParam filterParam, String type, ProgressContext pgsCtx) {
        switch (type) {
            case "pullacct":
                return new PullRelAcctRecord(filterParam, pgsCtx);
            case "initacct":
                return new InitRelAcctRecord(filterParam, pgsCtx);
            default:
                throw new IllegalArgumentException("unknown relation record type: " + type);
        }
    }
}
