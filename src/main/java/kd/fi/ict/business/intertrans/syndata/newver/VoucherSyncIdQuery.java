/*
 * Finds, for each flex dimension, the voucher entries that match the context's filters and have no
 * relation record yet. For each flex it streams (voucher id, entry id) pairs sorted by entry id,
 * together with the entry ids of existing records sorted the same way. It merges the two sorted
 * streams lazily so that only unrecorded entries come out. Both queries share the date filters,
 * which switch between an incremental time window and a booked-date and period range; the
 * resulting pairs are what RelRecordBuildService.pullVoucher consumes.
 */
package kd.fi.ict.business.intertrans.syndata.newver;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.FlexUtils;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.intertrans.syndata.newver.ctx.AbstractPullRecordContext;
import kd.fi.ict.business.service.IVoucherSyncIdQuery;
import kd.fi.ict.util.ICTUtils;

import org.apache.commons.lang3.tuple.Triple;

public class VoucherSyncIdQuery implements IVoucherSyncIdQuery {


    /**
     * Each map entry holds a lazy iterator; the datasets are opened here, but rows are only read
     * as the iterator is consumed.
     */
    @Override
    public Map<String, Iterator<Tuple<Long, Long>>> getNotSyncedPkItr(AbstractPullRecordContext context) {
        Map<String, Iterator<Tuple<Long, Long>>> flex2Voucher = new HashMap<>(4);
        Map<String, Collection<Long>> flex2ItemMap = context.getFlex2ItemFilterIds();
        flex2ItemMap.forEach((flex, items) -> {
            Iterator<Tuple<Long, Long>> sortedVchPkItr = getAllVchPkItr(context, flex, items);
            // Existing records are filtered by item ids only, not by flex, so two flexes with the
            // same items see the same recorded set.
            Iterator<Long> sortedSyncedVchIdItr = getSortedSyncedVchItr(context, items);
            Iterator<Tuple<Long, Long>> itr = filterNotSyncedPk(sortedVchPkItr, sortedSyncedVchIdItr);
            flex2Voucher.put(flex, itr);
        });
        return flex2Voucher;
    }

    /**
     * Merge join over two ascending streams; both inputs must be sorted by entry id.
     * Long.MAX_VALUE acts as the sentinel once the recorded ids run out. Example: entries 3, 5, 8
     * and recorded 5, 6 give: 3 passes (5 > 3); 5 matches and is skipped; for 8 the cursor moves
     * past 6 to MAX_VALUE, so 8 passes.
     */
    private Iterator<Tuple<Long, Long>> filterNotSyncedPk(Iterator<Tuple<Long, Long>> entryItr,
                                                          Iterator<Long> syncedEntryItr) {
        return new Iterator<Tuple<Long, Long>>() {

            private Tuple<Long, Long> next;
            private Long curSyncedEntryId = syncedEntryItr.hasNext() ? syncedEntryItr.next() : Long.valueOf(Long.MAX_VALUE);

            @Override
            public boolean hasNext() {
                while (next == null && entryItr.hasNext()) {
                    next = entryItr.next();
                    Long entryId = next.item2;
                    // Advances the recorded cursor until it reaches or passes the current entry
                    // id; the cursor never moves backwards, which is why both inputs must be
                    // sorted.
                    while (curSyncedEntryId < entryId) {
                        curSyncedEntryId = syncedEntryItr.hasNext() ? syncedEntryItr.next() : Long.valueOf(Long.MAX_VALUE);
                    }
                    if (entryId.equals(curSyncedEntryId)) {
                        next = null;
                    }
                }
                return next != null;
            }

            // Hands out the buffered pair and clears it so the next hasNext call advances; once
            // both streams are exhausted it returns null.
            @Override
            public Tuple<Long, Long> next() {
                if (hasNext()) {
                    Tuple<Long, Long> res = next;
                    next = null;
                    return res;
                }
                return null;
            }
        };
    }


    // 以分录id 排序
    private Iterator<Long> getSortedSyncedVchItr(AbstractPullRecordContext context,
                                                 Collection<Long> itemIds) {
        List<QFilter> baseFilter = new ArrayList<>(4);
        baseFilter.add(new QFilter("org", "=", context.getOrgId()));
        baseFilter.add(new QFilter("booktype", "=", context.getBookTypeId()));
        baseFilter.addAll(getDateFilter(context, true));
        baseFilter.add(new QFilter(context.getRecordItemKey(), "in", itemIds));

        // Sorting by voucherentry supplies the ascending order that filterNotSyncedPk depends on.
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), context.getRecordEntity(), "voucherentry",
                baseFilter.toArray(new QFilter[0]), null).orderBy(new String[]{"voucherentry"});
        return Iterators.transform(ds, r -> r.getLong("voucherentry"));
    }

    // 以分录id 排序
    private Iterator<Tuple<Long, Long>> getAllVchPkItr(AbstractPullRecordContext context,
                                                       String flex, Collection<Long> itemIds) {
        // Voucher filters use the book info's org and book type, while the record query uses the
        // context's org and book type.
        List<QFilter> baseFilter = getDataBaseFilter(context, context.getBookInfo());
        baseFilter.addAll(getDateFilter(context, false));
        baseFilter.add(new QFilter(context.getVoucherItemKey(), "in", itemIds));
        FlexProperty flexProperty = FlexUtils.getFlexProperty(flex);
        Optional<Collection<Long>> assistValOpt = context.getInternalBizAssistValues(flex);
        // An explicitly empty set of internal assist values means nothing can match, so no query
        // is run; an absent Optional is turned into an empty value set below instead.
        if (assistValOpt.isPresent() && assistValOpt.get().isEmpty())
            return Collections.emptyIterator();
        Set<Object> assistVal = assistValOpt.orElseGet(HashSet::new).stream().map(Object.class::cast).collect(Collectors.toSet());
        // Assist values are queried in batches of getBatchSize, each batch adding its own dynamic
        // assist filter on top of a copy of the base filters. The combined result is then sorted
        // by entry id for the merge.
        DataSet vchDs = BatchProcessUtil.batchQueryDataSet(getBatchSize(), assistVal,
                batchVal -> {
                    List<QFilter> batchFilters = new ArrayList<>(baseFilter);
                    Triple<MainEntityType, List<QFilter>, List<String>> triple =
                            FlexUtils.buildDynamicORMAssistOnVoucher(
                                    Collections.singleton(new AssistFilterEntry(flex, new HashSet<>(batchVal), flexProperty))
                                    , context.getVoucherAssistAlia(), false);
                    batchFilters.addAll(triple.getMiddle());
                    return VoucherQueryUtils.ormQueryDataSet(triple.getLeft(),
                            "id, entries.id eid", batchFilters.toArray(new QFilter[0]), null, -1);
                }
        ).orderBy(new String[]{"eid"});
        return Iterators.transform(vchDs, r -> new Tuple<>(r.getLong("id"), r.getLong("eid")));
    }

    private int getBatchSize() {
        return 1000;
    }

    /**
     * In scheduled runs, or when either date is missing, the window is incremental and half-open:
     * [beginDate, endDate), with endDate defaulting to now and no lower bound without beginDate.
     * Records use createtime and vouchers use modifytime. Otherwise vouchers are limited by booked
     * date and by the period ids that cover the range.
     */
    private List<QFilter> getDateFilter(AbstractPullRecordContext context, boolean isForRelRecord) {
        // 日期条件
        Date beginDate = context.getBeginDate();
        Date endDate = context.getEndDate();
        List<QFilter> filters = new ArrayList<>();
        if (context.executeBySchedule() || beginDate == null || endDate == null) {
            // 拉取增量数据 需判断时间是否存在
            if (endDate == null) {
                endDate = new Date();
            }
            String deltaTimeKey = isForRelRecord ? "createtime" : "modifytime";
            // 无开始时间时不设下限，拉取截至结束时间的全部数据
            if (beginDate != null) {
                filters.add(new QFilter(deltaTimeKey, ">=", beginDate));
            }
            filters.add(new QFilter(deltaTimeKey, "<", endDate));
        } else {
            filters.add(new QFilter("bookeddate", ">=", beginDate));
            filters.add(new QFilter("bookeddate", "<", endDate));
            long periodTypeId = context.getBookInfo().getPeriodTypeId();
            filters.add(new QFilter("period", "in", ICTUtils.getPeriodIdSet(periodTypeId, beginDate, endDate)));
        }
        return filters;
    }

    /**
     * Besides org, book type, audit status and source type, the filters add a lower period bound
     * taken from existing relation records of the same org and book.
     */
    private List<QFilter> getDataBaseFilter(AbstractPullRecordContext context, AccountBookInfo bookInfo) {
        // 组织、账簿
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", bookInfo.getOrgId()));
        filters.add(new QFilter("booktype", "=", bookInfo.getBookTypeId()));
        // 已审核
        filters.add(new QFilter("billstatus", "=", "C"));
        // 排除来源类型为1、2的凭证
        filters.add(new QFilter("sourcetype", "not in", Arrays.asList("1", "2")));
        // 早于已有关联记录最早期间的数据不拉取
        Long oriPeriodId = getInitPeriod(bookInfo.getOrgId(), bookInfo.getBookTypeId(), context.isPullAccData());
        if (Objects.nonNull(oriPeriodId)) {
            filters.add(new QFilter("period", ">=", oriPeriodId));
        }
        return filters;
    }

    /**
     * Finds the smallest ori_period by sorting ascending and reading the first row; returns null
     * when no record exists. try-with-resources closes the dataset on both paths.
     */
    private Long getInitPeriod(long orgId, long bookTypeId, boolean pullAccData) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("booktype", "=", bookTypeId);
        String recordEntity = pullAccData ? "ict_relacctrecord" : "ict_relcfrecord";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), recordEntity, "ori_period",
                new QFilter[]{filter}, "ori_period asc")) {
            if (!dataSet.hasNext())
                return null;
            return dataSet.next().getLong("ori_period");
        }
    }

}
