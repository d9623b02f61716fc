/*
 * Rebuilds the account pulled-amount summary (ict_acctpuchamt) of one org and book type from its
 * account relation records, and marks its ict_acctpuchamt_log rows calculated.
 */
package kd.fi.ict.pullcheck.acct;

import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.AbstractCalculatorPullAmt;

public class AcctCalculatorPullAmt extends AbstractCalculatorPullAmt {

    /** The operation that asks for the calculation; the sums do not depend on it. */
    public AcctCalculatorPullAmt(OperationType operationType) {
        super("t_ict_relacctrecord", "t_ict_acctpuchamt", "t_ict_acctpuchamt_log", "",
                "famt, famtbal, famtloc, famtballoc");
    }
}
