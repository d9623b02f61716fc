/*
 * New pull: turns voucher entries, given as (voucher id, entry id) pairs of one flexfield, into
 * relation records of the context's book.
 */
package kd.fi.ict.business.service;

import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.intertrans.syndata.newver.ctx.AbstractPullRecordContext;

public interface IRelRecordBuildService {

    List<RelRecord> pullVoucher(String flex, List<Tuple<Long, Long>> pks, AbstractPullRecordContext context);
}
