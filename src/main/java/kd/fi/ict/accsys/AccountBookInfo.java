/*
 * One account book: org and its name, book type, period type, start period and account table.
 * One instance stands for one book during a run (it is compared by identity). of is a first form
 * whose logic comes with issue 4.
 */
package kd.fi.ict.accsys;

import java.util.List;
import java.util.Set;

public class AccountBookInfo {

    private Long orgId;
    private String orgName;
    private Long bookTypeId;
    private long periodTypeId;
    private long startPeriodId;
    private long accountTableId;

    /** First form: the books of the orgs for the book type. */
    public static List<AccountBookInfo> of(Set<Long> orgIds, Long bookTypeId) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    @Override
    public String toString() {
        return "AccountBookInfo{orgId=" + orgId + ", orgName=" + orgName + ", bookTypeId=" + bookTypeId
                + ", periodTypeId=" + periodTypeId + ", startPeriodId=" + startPeriodId
                + ", accountTableId=" + accountTableId + '}';
    }
}
