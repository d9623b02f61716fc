/*
 * Reads the general ledger's account books (getBookFromAccSys: the book of an org and book type)
 * and the orgs the current user may work on (getAllPermOrgs, through the host's permission
 * service).
 */
package kd.fi.ict.accsys;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AccSysUtil {

    private AccSysUtil() {
    }

    /**
     * The account book of the org for the book type, or null when the org has none.
     */
    public static AccountBookInfo getBookFromAccSys(Long orgId, Long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", BOOK_FIELDS,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? null : toBookInfo(book);
    }

    static final String BOOK_FIELDS = "org,org.name,bookstype,periodtype,startperiod";

    static AccountBookInfo toBookInfo(DynamicObject book) {
        AccountBookInfo info = new AccountBookInfo();
        info.setOrgId(book.getLong("org"));
        info.setOrgName(book.getString("org.name"));
        info.setBookTypeId(book.getLong("bookstype"));
        info.setPeriodTypeId(book.getLong("periodtype"));
        info.setStartPeriodId(book.getLong("startperiod"));
        return info;
    }

    /** The orgs on which the current user holds the permission of the entity. */
    public static HasPermOrgResult getAllPermOrgs(String entityId, String permId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), entityId, permId);
    }
}
