/*
 * What one no-difference check works on: one org pair (own org and opposite org) with its book
 * type, period, scheme and currency.
 */
package kd.fi.ict.business.bean;

public class NoDiffAuditParam {

    private final Long orgId;
    private final Long bookTypeId;
    private final Long opOrgId;
    private final Long periodId;
    private final Long schemeId;
    private final Long currencyId;

    public NoDiffAuditParam(Long orgId, Long bookTypeId, Long opOrgId, Long periodId, Long schemeId,
            Long currencyId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.opOrgId = opOrgId;
        this.periodId = periodId;
        this.schemeId = schemeId;
        this.currencyId = currencyId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public Long getOpOrgId() {
        return opOrgId;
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
