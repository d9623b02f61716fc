/*
 * Turns selected voucher entries into relation records for intra-group reconciliation. pullVoucher
 * queries the requested entries, builds one record per row (an account record or a cash-flow
 * record, depending on the context), then fills in scheme and counterparty fields from the
 * assist-group values of the given flex dimension. Finally it drops records whose own org equals
 * the counterparty org. The context supplies the org, book type, scheme lookup and
 * internal-business org mapping, and must be an AccountPullContext whenever account data is
 * pulled.
 */
package kd.fi.ict.business.intertrans.syndata.newver;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.ict.business.bean.IntraTransScheme;
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.intertrans.syndata.newver.ctx.AbstractPullRecordContext;
import kd.fi.ict.business.intertrans.syndata.newver.ctx.AccountPullContext;
import kd.fi.ict.business.service.IRelRecordBuildService;
import kd.sdk.fi.gl.business.service.voucher.VoucherQueryServiceImpl;

public class RelRecordBuildService implements IRelRecordBuildService {

    /**
     * Fields both record kinds need; queryVoucherDs appends exactly one of accSelector or
     * cfSelector to this list.
     */
    private static final String commonSelector =
            "id, period,bookeddate,bizdate, entries.ebizdate,entries.edescription,billno,sourcetype,creator,vouchertype,vouchertype.name,localcur," +
                    "entries.id, entries.entrydc";
    private static final String accSelector =
            "entries.currency, entries.account, entries.assgrp, entries.creditlocal, entries.creditori, entries.debitlocal, entries.debitori," +
                    " entries.localrate";
    private static final String cfSelector =
            "entries.maincfitem, entries.maincfitem.direction, entries.maincfassgrp, entries.maincfamount";

    /**
     * pks are (voucher id, entry id) pairs, such as those produced by VoucherSyncIdQuery; the
     * whole dataset is materialised into records before the scheme fields are filled.
     */
    @Override
    public List<RelRecord> pullVoucher(String flex, List<Tuple<Long, Long>> pks, AbstractPullRecordContext context) {
        DataSet vch = queryVoucherDs(pks, context);

        // 1. 转单据明细为关联记录
        List<RelRecord> relRecords = Lists.newArrayList(Iterators.transform(vch, r -> createRelRecord(context, r)));

        // 2. 填充方案id等信息，并过滤掉mainEi ei相同数据
        setSchemeAndFlexFields(flex, context, relRecords);
        // A counterparty that resolves to the record's own org marks an internal self-transaction,
        // so that record is dropped.
        relRecords.removeIf(relRecord -> Objects.equals(relRecord.getOrg(), relRecord.getOporg()));

        return relRecords;
    }

    /**
     * All assist groups of the batch are resolved in one query up front; records for which the
     * context finds no scheme are left unchanged by this method.
     */
    void setSchemeAndFlexFields(String flex, AbstractPullRecordContext context, List<RelRecord> relRecords) {
        // 该flex下，根据辅助核算组关联辅助核算值
        Set<Long> hgIds = relRecords.stream().map(RelRecord::getAssgrp).collect(Collectors.toSet());
        Map<Long, Map<String, String>> assValMap = queryAssistGroupMap(hgIds);

        FlexProperty flexProperty = FlexUtils.getFlexProperty(flex);
        for (RelRecord relRecord : relRecords) {
            // 方案信息： 对账维度 对账编码，对应法人组织，内部业务组织，关联辅助维度编码值
            // step1 找到关联记录对应的格式化方案
            Optional<IntraTransScheme> schemeOpt = context.getSchemeOfRelRecord(flex, relRecord);
            if (schemeOpt.isPresent()) {
                // step2 填充对应信息
                Map<String, String> assValues = assValMap.get(relRecord.getAssgrp());
                IntraTransScheme scheme = schemeOpt.get();
                // Keeps only the scheme's common flex fields that occur in this group's values and
                // joins them as key=value entries separated by commas. For example, common fields
                // [a, b] with values {a:1, b:2, c:3} give "a=1,b=2". The order follows the HashMap
                // built by toMap, and a duplicated common field keeps its first value.
                String commonAssValueStr = scheme.getCommonFlexField().stream().filter(assValues::containsKey)
                        .collect(Collectors.toMap(x -> x, assValues::get, (o1, o2) -> o1)).entrySet().stream()
                        .map(Objects::toString).collect(Collectors.joining(","));
                relRecord.setCommonAssgrp(commonAssValueStr);

                relRecord.setOppValueSource(flexProperty.getValueSource());
                relRecord.setOppFlexItemId(flex);
                // The flex dimension's value in the assist group is parsed as a Long id, and the
                // context maps that id to the internal business org used as the counterparty.
                relRecord.setOporg(context.getInternalBizOrg(flex, Long.parseLong(assValues.get(flex))));
                relRecord.setRelevanceType(scheme.getTransactionType().getTransactionType());
                relRecord.setReconscheme(scheme.getMasterId());
            }
        }
    }

    /**
     * The selector and filters both depend on the context; only the entry ids named in pks are
     * returned, not every entry of those vouchers.
     */
    DataSet queryVoucherDs(List<Tuple<Long, Long>> pks, AbstractPullRecordContext context) {
        String selector = commonSelector + ","
                + (context.isPullAccData() ? accSelector : cfSelector);
        // 1. 排除金额为0的分录
        QFilter zeroAmtFilter = context.getVoucherAmtItemKeys().stream().map(amtKey -> new QFilter("entries." + amtKey, "!=", 0))
                .reduce(QFilter::or).orElseGet(() -> QFilter.of("1 = 1"));

        // 2. 剔除属于已生成关联记录的凭证分录
        Set<Long> ids = new HashSet<>(512);
        List<Long> entryIds = new ArrayList<>(1024);
        // Voucher ids go into a set because several entries can share one voucher; entry ids stay
        // in a list.
        for (Tuple<Long, Long> pk : pks) {
            ids.add(pk.item1);
            entryIds.add(pk.item2);
        }
        // The per-key non-zero conditions are OR-ed, so an entry passes when any of its amount
        // fields is non-zero. With no amount keys the condition falls back to 1 = 1, and the
        // entry-id restriction is then AND-ed on.
        QFilter[] filters = zeroAmtFilter.and("entries.id", "in", entryIds).toArray();
        return getVoucherQuerySvc().queryByIds(ids, filters, selector, null);
    }

    private VoucherQueryServiceImpl getVoucherQuerySvc() {
        return new VoucherQueryServiceImpl();
    }

    /**
     * The subtype-specific fields are set first and the shared fields afterwards; the cast to
     * AccountPullContext relies on isPullAccData being true only for that context type.
     */
    RelRecord createRelRecord(AbstractPullRecordContext context, Row r) {
        RelRecord relRecord;
        if (context.isPullAccData()) {
            relRecord = new RelAcctRecord();
            setAccFields((AccountPullContext) context, (RelAcctRecord) relRecord, r);
        } else {
            relRecord = new RelCFRecord();
            setCfFields(context, (RelCFRecord) relRecord, r);
        }
        setCommonFields(context, relRecord, r);
        return relRecord;
    }

    /**
     * Cash-flow records use the voucher's local currency for both currency fields, and the main
     * cash-flow amount for the amount, balance and both converted amounts.
     */
    void setCfFields(AbstractPullRecordContext context, RelCFRecord record, Row r) {
        record.setCurrency(r.getLong("localcur"));
        record.setConcurrency(record.getCurrency());
        record.setCashFlowItem(r.getLong("entries.maincfitem"));
        record.setAssgrp(r.getLong("entries.maincfassgrp"));
        String dc = r.getString("entries.entrydc");
        BigDecimal cfAmt = r.getBigDecimal("entries.maincfamount");

        record.setAmt(cfAmt);
        record.setAmtbal(cfAmt);
        record.setConvertamt(cfAmt);
        record.setConvertamtbal(cfAmt);

        // entrydc is parsed as a number. baldc is "1" only when amount times direction is
        // positive; for example, amount 100 with dc "-1" gives -100, so baldc becomes "-1". A zero
        // amount also yields "-1".
        if (record.getAmt().multiply(new BigDecimal(dc)).compareTo(BigDecimal.ZERO) > 0)
            record.setBaldc("1");
        else
            record.setBaldc("-1");

        // For cash-flow records, dc comes from the cash-flow item's direction, not from the entry
        // direction used for baldc above.
        record.setDc(r.getString("entries.maincfitem.direction"));
    }

    void setAccFields(AccountPullContext context, RelAcctRecord record, Row r) {
        record.setCurrencyloc(r.getLong("localcur"));
        record.setCurrency(r.getLong("entries.currency"));
        Long historyAcctId = r.getLong("entries.account");
        record.setAccount(historyAcctId);
        record.setAssgrp(r.getLong("entries.assgrp"));
        record.setAccounttable(context.getAccTable(historyAcctId));
        String dc = r.getString("entries.entrydc");
        record.setDc(dc);
        // Only dc "-1" takes the credit local and original amounts; any other dc value takes the
        // debit amounts.
        if ("-1".equals(dc)) {  // 贷方
            BigDecimal creditAmtLocal = r.getBigDecimal("entries.creditlocal");
            record.setAmtloc(creditAmtLocal);
            record.setAmtballoc(creditAmtLocal);
            BigDecimal creditAmt = r.getBigDecimal("entries.creditori");
            record.setAmt(creditAmt);
            record.setAmtbal(creditAmt);

        } else { // 借方
            BigDecimal debitAmtLocal = r.getBigDecimal("entries.debitlocal");
            record.setAmtloc(debitAmtLocal);
            record.setAmtballoc(debitAmtLocal);
            BigDecimal debitAmt = r.getBigDecimal("entries.debitori");
            record.setAmt(debitAmt);
            record.setAmtbal(debitAmt);
        }

        // Same sign rule as for cash flow, but based on the local amount: a debit of 50 with dc
        // "1" gives 50, so baldc becomes "1".
        if (record.getAmtloc().multiply(new BigDecimal(dc)).compareTo(BigDecimal.ZERO) > 0)
            record.setBaldc("1");
        else
            record.setBaldc("-1");

        record.setLocalrate(r.getBigDecimal("entries.localrate"));
    }

    /**
     * Org and book type come from the context rather than from the row, so every record in a pull
     * shares them.
     */
    void setCommonFields(AbstractPullRecordContext context, RelRecord record, Row r) {
        record.setVoucherId(r.getLong("id"));
        record.setVoucherEntryId(r.getLong("entries.id"));
        record.setOrg(context.getOrgId());
        record.setBooktype(context.getBookTypeId());
        Long period = r.getLong("period");
        record.setPeriod(period);
        // ori_period keeps the starting period; VoucherSyncIdQuery.getInitPeriod reads the
        // smallest ori_period to set the lower bound for later voucher pulls.
        record.setOri_period(period);
        // Creation and last-update times share one timestamp taken once per record.
        Date createTime = TimeServiceHelper.now();
        record.setCreatetime(createTime);
        record.setLastupdatetime(createTime);
        record.setBookedate(r.getDate("bookeddate"));
        Date bizDate = r.getDate("entries.ebizdate");
        // The entry-level business date is preferred and the voucher header date is the fallback.
        if (bizDate == null) {
            bizDate = r.getDate("bizdate");
        }
        record.setBizdate(bizDate);
        record.setEdescription(r.getString("entries.edescription"));
        record.setBillno(r.getString("billno"));
        record.setSourcetype(r.getString("sourcetype"));
        record.setSourcesys("83bfebc8000017ac");
        record.setVouchertype(r.getLong("vouchertype"));
        record.setVouchertypeName(r.getString("vouchertype.name"));

        record.setVchcreator(r.getLong("creator"));
        record.setStatus("0");
        record.setBillstatus("A");
    }

    /**
     * Builds a map from group id to flex field and value string by parsing each gl_assist row's
     * assvals JSON. computeIfAbsent keeps the first row seen for an id, and ids with no matching
     * row are simply absent from the result.
     */
    Map<Long, Map<String, String>> queryAssistGroupMap(Set<Long> hgIds) {
        Map<Long, Map<String, String>> assgrpMap = new HashMap<>(128);
        // 根据assgrp 查询assval
        DataSet assgrp = QueryServiceHelper.queryDataSet(getClass().getName() + "assgrp",
                "gl_assist", "id, assvals", new QFilter("id", "in", hgIds).toArray(), null);
        for (Row row : assgrp) {
            Long id = row.getLong("id");
            String assVal = row.getString("assvals");
            assgrpMap.computeIfAbsent(id, gid -> {
                Map<String, Object> jsonObj = JSON.parseObject(assVal, Map.class);
                Map<String, String> assValMap = new HashMap<>(jsonObj.size());
                jsonObj.forEach((flexField, val) -> {
                    assValMap.put(flexField, val.toString());
                });
                return assValMap;
            });
        }

        return assgrpMap;
    }


}
