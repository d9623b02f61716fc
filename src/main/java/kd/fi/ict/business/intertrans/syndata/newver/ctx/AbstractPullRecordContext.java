/*
 * What the new pull of one account book needs to know: the book, the date window (booked dates
 * [begin, end), or, run by schedule, a modification-time window), the enabled scheme entries of the
 * book (each with its interior flexfield and its items), and which assist values of a flexfield
 * stand for an internal business org. A subclass loads the scheme entries of its kind and names the
 * voucher and record fields of its item.
 */
package kd.fi.ict.business.intertrans.syndata.newver.ctx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.IntraTransScheme;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.util.AccountServiceHelper;

public abstract class AbstractPullRecordContext {

    /** One scheme entry: its scheme, its interior flexfield and its item ids (items and children). */
    private static final class SchemeItem {
        final IntraTransScheme scheme;
        final String flex;
        final Set<Long> itemIds;

        SchemeItem(IntraTransScheme scheme, String flex, Set<Long> itemIds) {
            this.scheme = scheme;
            this.flex = flex;
            this.itemIds = itemIds;
        }
    }

    private final AccountBookInfo bookInfo;
    private final Date beginDate;
    private final Date endDate;
    private final boolean bySchedule;
    private final List<SchemeItem> schemeItems = new ArrayList<>();
    /** Per flexfield: internal assist value -> the org it stands for; empty = no restriction. */
    private final Map<String, Optional<Map<Long, Long>>> internalOrgs = new HashMap<>();

    protected AbstractPullRecordContext(AccountBookInfo bookInfo, Date beginDate, Date endDate, boolean bySchedule) {
        this.bookInfo = bookInfo;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.bySchedule = bySchedule;
    }

    protected void addSchemeItem(IntraTransScheme scheme, String flex, Set<Long> itemIds) {
        schemeItems.add(new SchemeItem(scheme, flex, itemIds));
    }

    /** Item ids to pull, per interior flexfield. */
    public Map<String, Collection<Long>> getFlex2ItemFilterIds() {
        Map<String, Collection<Long>> flex2Items = new LinkedHashMap<>();
        for (SchemeItem item : schemeItems) {
            flex2Items.computeIfAbsent(item.flex, f -> new LinkedHashSet<>()).addAll(item.itemIds);
        }
        return flex2Items;
    }

    public Long getOrgId() {
        return bookInfo.getOrgId();
    }

    public Long getBookTypeId() {
        return bookInfo.getBookTypeId();
    }

    /** Record-entity field holding the item id. */
    public abstract String getRecordItemKey();

    /** The record entity (ict_relacctrecord / ict_relcfrecord). */
    public abstract String getRecordEntity();

    public AccountBookInfo getBookInfo() {
        return bookInfo;
    }

    /** Voucher field path of the item id. */
    public abstract String getVoucherItemKey();

    /** Voucher field path of the entry's assist group. */
    public abstract String getVoucherAssistAlia();

    /** Voucher entry amount fields, one of which must be non-zero. */
    public abstract Collection<String> getVoucherAmtItemKeys();

    /**
     * Internal assist values of the flexfield: enabled orgs for bos_org, rows with an internal
     * company for the other known value sources; empty means none can match, absent means no limit.
     */
    public Optional<Collection<Long>> getInternalBizAssistValues(String flex) {
        return internalOrgs(flex).map(Map::keySet);
    }

    /** The internal business org an assist value of the flexfield stands for, or null. */
    public Long getInternalBizOrg(String flex, long assistValueId) {
        return internalOrgs(flex).map(orgs -> orgs.get(assistValueId)).orElse(null);
    }

    private Optional<Map<Long, Long>> internalOrgs(String flex) {
        return internalOrgs.computeIfAbsent(flex, f -> {
            FlexProperty property = FlexUtils.getFlexProperty(f);
            String source = property == null ? null : property.getValueSource();
            Map<Long, Long> orgs = new HashMap<>();
            if ("bos_org".equals(source)) {
                for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("enable", "=", "1").toArray())) {
                    orgs.put(org.getLong("id"), org.getLong("id"));
                }
            } else if (AccountServiceHelper.getValueSource().contains(source)) {
                for (DynamicObject row : QueryServiceHelper.query(source, "id, internal_company",
                        new QFilter("internal_company", ">", 0L).toArray())) {
                    orgs.put(row.getLong("id"), row.getLong("internal_company"));
                }
            } else {
                return Optional.empty();
            }
            return Optional.of(orgs);
        });
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean executeBySchedule() {
        return bySchedule;
    }

    /** Whether account records are pulled; only the account context does so. */
    public boolean isPullAccData() {
        return false;
    }

    /** The first scheme entry of the flexfield whose items hold the record's item. */
    public Optional<IntraTransScheme> getSchemeOfRelRecord(String flex, RelRecord relRecord) {
        return schemeItems.stream().filter(item -> item.flex.equals(flex) && item.itemIds.contains(relRecord.getItemId()))
                .map(item -> item.scheme).findFirst();
    }
}
