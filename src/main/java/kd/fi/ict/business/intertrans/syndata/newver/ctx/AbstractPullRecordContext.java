/*
 * First form: what the new pull of one book needs to know: the book, the date window, the items
 * per flexfield, the voucher and record fields, the internal parties of each flexfield and the
 * scheme of a record. The logic comes with issue 11.
 */
package kd.fi.ict.business.intertrans.syndata.newver.ctx;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.IntraTransScheme;
import kd.fi.ict.business.bean.RelRecord;

public abstract class AbstractPullRecordContext {

    /** Item ids to pull, per flexfield. */
    public Map<String, Collection<Long>> getFlex2ItemFilterIds() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    public Long getOrgId() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    public Long getBookTypeId() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    /** Record-entity field holding the item id. */
    public String getRecordItemKey() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    /** The record entity (ict_relacctrecord / ict_relcfrecord). */
    public String getRecordEntity() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    public AccountBookInfo getBookInfo() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    /** Voucher field path of the item id. */
    public String getVoucherItemKey() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    /** Internal assist values of the flexfield: empty means none can match, absent means no limit. */
    public Optional<Collection<Long>> getInternalBizAssistValues(String flex) {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    public String getVoucherAssistAlia() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    public Date getBeginDate() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    public Date getEndDate() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    public boolean executeBySchedule() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    /** Whether account records are pulled; only the account context does so. */
    public boolean isPullAccData() {
        return false;
    }

    /** Voucher entry amount fields, one of which must be non-zero. */
    public Collection<String> getVoucherAmtItemKeys() {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    public Optional<IntraTransScheme> getSchemeOfRelRecord(String flex, RelRecord relRecord) {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    /** The internal business org an assist value of the flexfield stands for. */
    public Long getInternalBizOrg(String flex, long assistValueId) {
        throw new UnsupportedOperationException("not yet: issue 11");
    }
}
