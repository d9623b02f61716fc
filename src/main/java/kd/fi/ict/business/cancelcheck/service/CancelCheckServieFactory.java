/*
 * First form: gives the cancel-check service for a check-record entity. The logic comes with
 * issue 7.
 */
package kd.fi.ict.business.cancelcheck.service;

public class CancelCheckServieFactory {

    private CancelCheckServieFactory() {
    }

    public static AbstractCancelCheckService getService(String checkEntityName) {
        throw new UnsupportedOperationException("not yet: issue 7");
    }
}
