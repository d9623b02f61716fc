/*
 * Rebuilds the cash-flow pulled-amount summary (ict_cfpuchamt) of one org and book type from its
 * cash-flow relation records, per converted currency too, and marks its ict_cfpuchamt_log rows
 * calculated.
 */
package kd.fi.ict.pullcheck.cf;

import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.AbstractCalculatorPullAmt;

public class CfCalculatorPullAmt extends AbstractCalculatorPullAmt {

    /** The operation that asks for the calculation; the sums do not depend on it. */
    public CfCalculatorPullAmt(OperationType operationType) {
        super("t_ict_relcfrecord", "t_ict_cfpuchamt", "t_ict_cfpuchamt_log", ", fconcurrencyid",
                "famt, famtbal, fconvertamt, fconvertamtbal");
    }
}
