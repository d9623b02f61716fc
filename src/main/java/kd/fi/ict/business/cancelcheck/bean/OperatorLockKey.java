/*
 * Key of the lock taken by a check operation on one org pair:
 * "<lock key>_<org>_<book type>_<opposite org>_<currency>_<scheme>" (the period is not part of it).
 */
package kd.fi.ict.business.cancelcheck.bean;

import kd.fi.ict.lock.LockKey;

public class OperatorLockKey {

    private final LockKey prefix;
    private final Long orgId;
    private final Long bookTypeId;
    private final Long opOrgId;
    private final Long currencyId;
    private final Long schemeId;

    public OperatorLockKey(LockKey prefix, Long orgId, Long bookTypeId, Long opOrgId, Long currencyId, Long schemeId) {
        this.prefix = prefix;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.opOrgId = opOrgId;
        this.currencyId = currencyId;
        this.schemeId = schemeId;
    }

    public String getLockKey() {
        return prefix + "_" + orgId + "_" + bookTypeId + "_" + opOrgId + "_" + currencyId + "_" + schemeId;
    }
}
