/*
 * What a many-to-many check plug-in works on: own orgs, book type, opposite orgs, period, scheme
 * and currency of the running automatic check.
 */
package kd.sdk.fi.ict.extpoint.recon;

import java.util.List;

public class ReconciliationCondition {

    public final List<Long> orgIds;
    public final Long bookTypeId;
    public final List<Long> opOrgIds;
    public final Long periodId;
    public final Long schemeId;
    public final Long currencyId;

    public ReconciliationCondition(List<Long> orgIds, Long bookTypeId, List<Long> opOrgIds, Long periodId,
            Long schemeId, Long currencyId) {
        this.orgIds = orgIds;
        this.bookTypeId = bookTypeId;
        this.opOrgIds = opOrgIds;
        this.periodId = periodId;
        this.schemeId = schemeId;
        this.currencyId = currencyId;
    }
}
