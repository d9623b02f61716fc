/*
 * Reads the general ledger's account books: getBookFromAccSys gives the book of an org and book
 * type. getAllPermOrgs is a first form whose logic comes with issue 4.
 */
package kd.fi.ict.accsys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccSysUtil {

    private AccSysUtil() {
    }

    /**
     * The account book of the org for the book type, or null when the org has none.
     */
    public static AccountBookInfo getBookFromAccSys(Long orgId, Long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook",
                "org,org.name,bookstype,periodtype,startperiod,accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        if (book == null) {
            return null;
        }
        AccountBookInfo info = new AccountBookInfo();
        info.setOrgId(book.getLong("org"));
        info.setOrgName(book.getString("org.name"));
        info.setBookTypeId(book.getLong("bookstype"));
        info.setPeriodTypeId(book.getLong("periodtype"));
        info.setStartPeriodId(book.getLong("startperiod"));
        info.setAccountTableId(book.getLong("accounttable"));
        return info;
    }

    /** First form: the orgs on which the current user holds the permission of the entity. */
    public static HasPermOrgResult getAllPermOrgs(String entityId, String permId) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }
}
