/*
 * The enabled verify schemes of an org and book type for a verify type, loaded whole (entries with
 * their account or cash-flow item, interior assist type and common assist types): accounts take
 * every transaction type but cash flow, cash-flow items take cash flow only. getVerifySchema can
 * keep to one account table.
 */
package kd.fi.ict.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;

public class VerifySchemaUtils {

    private static final String SCHEME = "ict_verifyscheme";

    private VerifySchemaUtils() {
    }

    /** The schemes of the account table, or of every table when accountTableId is 0. */
    public static DynamicObject[] getVerifySchema(Long orgId, Long bookTypeId, long accountTableId, VerifyType verifyType) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(SCHEME, orgId)
                .and(new QFilter("booktype", "=", bookTypeId))
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("transactiontype", verifyType == VerifyType.CF ? "=" : "!=",
                        TransactionType.CASH_FLOW.getTransactionType()));
        if (accountTableId != 0L) {
            filter.and(new QFilter("accounttable", "=", accountTableId));
        }
        return BusinessDataServiceHelper.load(SCHEME, "id", filter.toArray());
    }

    public static DynamicObject[] getVerifySchemaByOrg(Long orgId, Long bookTypeId, VerifyType verifyType) {
        return getVerifySchema(orgId, bookTypeId, 0L, verifyType);
    }
}
