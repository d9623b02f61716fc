/*
 * The account relation records made from opening balances (initialisation, "initacct"): the
 * account kind of the pull plus importBalance. For the period holding the begin date it reads the
 * ledger's opening balances (gl_balance) of the schemes' accounts and their children, maps each
 * assist group's interior value to its org (bos_org values directly, other value sources through
 * their internal company, enabled orgs only) and saves one record per balance with isinitrecord
 * "1", the balance as amount and open balance, dc by its sign and the book's local currency. A
 * later pull of the book skips earlier periods and refuses an earlier begin date.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.util.AccountServiceHelper;

public class InitRelAcctRecord extends PullRelAcctRecord {

    public InitRelAcctRecord(FilterParam filterParam, ProgressContext pgsCtx) {
        super(filterParam, pgsCtx);
    }

    @Override
    protected String importBalance(AccountBookInfo accountBook, DynamicObject[] verifySchemaLst) {
        // Throws "初始化失败..." when the begin date lies outside the ledger's periods.
        long periodId = getPeriodByDate(accountBook).getLong("id");
        Map<String, String> valueSources = queryFlexFieldAndValSource();
        // value source -> interior item id -> org (null until completeInterAssgrpMap finds one)
        Map<String, Map<Long, Long>> interAssgrpMap = new HashMap<>();
        List<RelRecord> records = new ArrayList<>();
        Date now = TimeServiceHelper.now();
        long localCurrency = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency",
                new QFilter[]{new QFilter("org", "=", accountBook.getOrgId()),
                        new QFilter("bookstype", "=", accountBook.getBookTypeId())}).getLong("basecurrency");
        for (DynamicObject scheme : verifySchemaLst) {
            for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                String flexField = entry.getString("interiorassgrp.flexfield");
                String valueSource = valueSources.get(flexField);
                if (valueSource == null) {
                    continue;
                }
                QFilter[] filters = {new QFilter("org", "=", accountBook.getOrgId()),
                        new QFilter("booktype", "=", accountBook.getBookTypeId()),
                        new QFilter("period", "=", periodId),
                        new QFilter("account.masterid", "in", AccountServiceHelper.getChildrenIdsByAcctNumber(
                                accountBook.getOrgId(), entry.getLong("account.masterid"), true, false))};
                for (DynamicObject balance : QueryServiceHelper.query("gl_balance",
                        "account,assgrp,currency,beginfor,beginlocal", filters)) {
                    long assgrpId = balance.getLong("assgrp");
                    Long itemId = getAssgrpMap(assgrpId).get(flexField);
                    BigDecimal local = balance.getBigDecimal("beginlocal");
                    BigDecimal ori = balance.getBigDecimal("beginfor");
                    if (itemId == null || local.signum() == 0 && ori.signum() == 0) {
                        continue;
                    }
                    RelAcctRecord record = new RelAcctRecord();
                    record.setOrg(accountBook.getOrgId());
                    record.setBooktype(accountBook.getBookTypeId());
                    record.setPeriod(periodId);
                    record.setOri_period(periodId);
                    record.setIsinitrecord("1");
                    record.setAccount(balance.getLong("account"));
                    record.setAssgrp(assgrpId);
                    record.setCurrency(balance.getLong("currency"));
                    record.setCurrencyloc(localCurrency);
                    record.setAmt(ori.abs());
                    record.setAmtbal(ori.abs());
                    record.setAmtloc(local.abs());
                    record.setAmtballoc(local.abs());
                    String dc = (local.signum() != 0 ? local : ori).signum() > 0 ? "1" : "-1";
                    record.setDc(dc);
                    record.setBaldc(dc);
                    record.setReconscheme(scheme.getLong("masterid"));
                    record.setRelevanceType(scheme.getString("transactiontype"));
                    record.setCommonAssgrp(getCommonAssgrpValue(assgrpId, entry));
                    record.setBookedate(filterParam.getBeginBookDate());
                    record.setBizdate(filterParam.getBeginBookDate());
                    record.setCreatetime(now);
                    record.setLastupdatetime(now);
                    record.setStatus("0");
                    record.setOppValueSource(valueSource);
                    record.setOppFlexItemId(itemId);
                    interAssgrpMap.computeIfAbsent(valueSource, k -> new HashMap<>()).put(itemId, null);
                    records.add(record);
                }
            }
        }
        completeInterAssgrpMap(interAssgrpMap);
        // Balances whose interior value names no enabled org are not initialised.
        records.removeIf(record -> {
            record.setOporg(interAssgrpMap.get(record.getOppValueSource()).get(record.getOppFlexItemId()));
            return record.getOporg() == null;
        });
        saveRelRecords(records);
        return null;
    }
}
