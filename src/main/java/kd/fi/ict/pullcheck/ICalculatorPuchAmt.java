/*
 * Recalculates the pulled-amount summary of one org and book type from the log rows not yet
 * calculated.
 */
package kd.fi.ict.pullcheck;

public interface ICalculatorPuchAmt {

    void calculate(Long orgId, Long bookTypeId);
}
