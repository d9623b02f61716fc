/*
 * First form: recalculates the account pulled-amount summary (ict_acctpuchamt) of one org and
 * book type from the log rows not yet calculated. The logic comes with issue 10.
 */
package kd.fi.ict.pullcheck.acct;

import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.ICalculatorPuchAmt;

public class AcctCalculatorPullAmt implements ICalculatorPuchAmt {

    private final OperationType operationType;

    public AcctCalculatorPullAmt(OperationType operationType) {
        this.operationType = operationType;
    }

    @Override
    public void calculate(Long orgId, Long bookTypeId) {
        throw new UnsupportedOperationException("not yet: issue 10");
    }
}
