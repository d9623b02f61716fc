/*
 * Gives the pulled-amount log for a relation-record form: ict_relcfrecord logs cash-flow amounts,
 * every other form account amounts.
 */
package kd.fi.ict.pullcheck;

public class PuchLogFactory {

    private PuchLogFactory() {
    }

    public static IPuchAmtLog getPuchLog(String formKey) {
        return new PuchAmtLog("ict_relcfrecord".equals(formKey));
    }
}
