/*
 * New pull: per flexfield, the (voucher id, entry id) pairs of the context's book that have no
 * relation record yet, in entry-id order.
 */
package kd.fi.ict.business.service;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.fi.ict.business.intertrans.syndata.newver.ctx.AbstractPullRecordContext;

public interface IVoucherSyncIdQuery {

    Map<String, Iterator<Tuple<Long, Long>>> getNotSyncedPkItr(AbstractPullRecordContext context);
}
