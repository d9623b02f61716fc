/*
 * What one automatic check run works on: own orgs, book type, opposite orgs, period, scheme and
 * currency. The first org of each side becomes the own and opposite org of the check records.
 */
package kd.fi.ict.business.bean;

import java.util.List;

public class AutoCondition {

    private final List<Long> orgIds;
    private final Long bookTypeId;
    private final List<Long> opOrgIds;
    private final Long periodId;
    private final Long schemeId;
    private final Long currencyId;

    public AutoCondition(List<Long> orgIds, Long bookTypeId, List<Long> opOrgIds, Long periodId,
            Long schemeId, Long currencyId) {
        this.orgIds = orgIds;
        this.bookTypeId = bookTypeId;
        this.opOrgIds = opOrgIds;
        this.periodId = periodId;
        this.schemeId = schemeId;
        this.currencyId = currencyId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public List<Long> getOpOrgIds() {
        return opOrgIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
