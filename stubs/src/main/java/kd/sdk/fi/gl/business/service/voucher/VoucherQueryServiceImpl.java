/*
 * Stand-in for the general ledger's voucher query service: an ORM query of gl_voucher limited to
 * the given voucher ids and filters.
 */
package kd.sdk.fi.gl.business.service.voucher;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class VoucherQueryServiceImpl {

    public DataSet queryByIds(Set<Long> voucherIds, QFilter[] filters, String selectFields, String orderBy) {
        QFilter[] all = new QFilter[(filters == null ? 0 : filters.length) + 1];
        all[0] = new QFilter("id", "in", voucherIds);
        if (filters != null) {
            System.arraycopy(filters, 0, all, 1, filters.length);
        }
        return OrmEngine.query("gl_voucher", selectFields, all, orderBy, -1, false);
    }
}
