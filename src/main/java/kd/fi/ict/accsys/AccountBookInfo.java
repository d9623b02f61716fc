/*
 * One account book: org and its name, book type, period type and start period.
 * One instance stands for one book during a run (it is compared by identity).
 */
package kd.fi.ict.accsys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountBookInfo {

    private Long orgId;
    private String orgName;
    private Long bookTypeId;
    private long periodTypeId;
    private long startPeriodId;

    /** The books of the orgs for the book type; orgs without one are left out. */
    public static List<AccountBookInfo> of(Set<Long> orgIds, Long bookTypeId) {
        List<AccountBookInfo> books = new ArrayList<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", AccSysUtil.BOOK_FIELDS,
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("bookstype", "=", bookTypeId)})) {
            books.add(AccSysUtil.toBookInfo(book));
        }
        return books;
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
}
