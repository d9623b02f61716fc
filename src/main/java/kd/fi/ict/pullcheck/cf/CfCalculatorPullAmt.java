/*
 * First form: recalculates the cash-flow pulled-amount summary (ict_cfpuchamt) of one org and
 * book type from the log rows not yet calculated. The logic comes with issue 10.
 */
package kd.fi.ict.pullcheck.cf;

import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.ICalculatorPuchAmt;

public class CfCalculatorPullAmt implements ICalculatorPuchAmt {

    private final OperationType operationType;

    public CfCalculatorPullAmt(OperationType operationType) {
        this.operationType = operationType;
    }

    @Override
    public void calculate(Long orgId, Long bookTypeId) {
        throw new UnsupportedOperationException("not yet: issue 10");
    }
}
