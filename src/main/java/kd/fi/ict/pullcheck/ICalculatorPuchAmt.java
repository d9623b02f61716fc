/*
 * Recalculates the pulled-amount summary of one org and book type from its current relation
 * records and marks its log rows calculated.
 */
package kd.fi.ict.pullcheck;

public interface ICalculatorPuchAmt {

    void calculate(Long orgId, Long bookTypeId);
}
