/*
 * Stand-in for the finance base module's voucher query helper: an ORM query of the given entity.
 */
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class VoucherQueryUtils {
    public static DataSet ormQueryDataSet(MainEntityType type, String selectFields, QFilter[] filters,
                                          String orderBy, int top) {
        return OrmEngine.query(type.getName(), selectFields, filters, orderBy, top, false);
    }
}
