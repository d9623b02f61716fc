/*
 * Gives the cancel-check service for a check-record entity: ict_check_record (accounts) or
 * ict_check_cash_record (cash flow); null for any other entity.
 */
package kd.fi.ict.business.cancelcheck.service;

import kd.fi.ict.business.cancelcheck.service.impl.CancelCheckAcctService;
import kd.fi.ict.business.cancelcheck.service.impl.CancelCheckCfService;

public class CancelCheckServieFactory {

    private CancelCheckServieFactory() {
    }

    public static AbstractCancelCheckService getService(String checkEntityName) {
        if ("ict_check_record".equals(checkEntityName)) {
            return new CancelCheckAcctService();
        }
        if ("ict_check_cash_record".equals(checkEntityName)) {
            return new CancelCheckCfService();
        }
        return null;
    }
}
