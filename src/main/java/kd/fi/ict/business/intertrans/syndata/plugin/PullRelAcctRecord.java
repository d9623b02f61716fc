/*
 * The account kind of relation record ("pullacct"): posted voucher entries on the accounts of the
 * enabled non-cash-flow schemes (or their child accounts) become ict_relacctrecord rows with the
 * entry's original and local amounts of its side (dc "1" debit, "-1" credit), open balances equal
 * to the amounts, the entry currency and the voucher's local currency. Saved records get a
 * success row in the account pull log.
 */
package kd.fi.ict.business.intertrans.syndata.plugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.bean.VerifySchemeEntry;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.AbstractRelRecord;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.business.intertrans.utils.PullDataLogUtils;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.util.AccountServiceHelper;
import kd.fi.ict.util.PermissonType;

public class PullRelAcctRecord extends AbstractRelRecord {

    public PullRelAcctRecord(FilterParam filterParam, ProgressContext pgsCtx) {
        super(filterParam, pgsCtx);
    }

    /** True (skip) when the entry has no amount on either side, in original or local currency. */
    @Override
    protected boolean nonZero(DynamicObject vchEntry) {
        for (String field : new String[]{"debitori", "creditori", "debitlocal", "creditlocal"}) {
            if (vchEntry.getBigDecimal(field).signum() != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected RelRecord buildSingleRelRecord(AccountBookInfo acctBook, DynamicObject vchEntry) {
        RelAcctRecord record = new RelAcctRecord();
        record.setAccount(vchEntry.getLong("account.id"));
        record.setAssgrp(vchEntry.getLong("assgrp.id"));
        record.setCurrency(vchEntry.getLong("currency.id"));
        String dc = vchEntry.getString("entrydc");
        record.setDc(dc);
        boolean credit = "-1".equals(dc);
        BigDecimal amtLoc = vchEntry.getBigDecimal(credit ? "creditlocal" : "debitlocal");
        BigDecimal amt = vchEntry.getBigDecimal(credit ? "creditori" : "debitori");
        record.setAmtloc(amtLoc);
        record.setAmtballoc(amtLoc);
        record.setAmt(amt);
        record.setAmtbal(amt);
        // The balance lies on the entry's side unless the amount is negative (a red entry).
        record.setBaldc(amtLoc.multiply(new BigDecimal(dc)).signum() > 0 ? "1" : "-1");
        return record;
    }

    /** The local currency is the voucher's, which the entry alone does not carry. */
    @Override
    protected RelRecord dealWithCommonFields(DynamicObject voucher, DynamicObject vchEntry,
            VerifySchemeEntry schemeEntry, RelRecord record, AccountBookInfo acctBook) {
        ((RelAcctRecord) record).setCurrencyloc(voucher.getLong("localcur.id"));
        return super.dealWithCommonFields(voucher, vchEntry, schemeEntry, record, acctBook);
    }

    @Override
    public void saveRelRecords(List<RelRecord> records) {
        if (records.isEmpty()) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(getFormKey());
        DynamicObject[] dynRecords = new DynamicObject[records.size()];
        for (int i = 0; i < dynRecords.length; i++) {
            RelAcctRecord record = (RelAcctRecord) records.get(i);
            DynamicObject dyn = createDynamicObject(record, type);
            dyn.set("account", record.getAccount());
            dyn.set("amtloc", record.getAmtloc());
            dyn.set("amtballoc", record.getAmtballoc());
            dyn.set("currencyloc", record.getCurrencyloc());
            dyn.set("baldc", record.getBaldc());
            dyn.set("amt", record.getAmt());
            dyn.set("amtbal", record.getAmtbal());
            dyn.set("currency", record.getCurrency());
            dyn.set("dc", record.getDc());
            dynRecords[i] = dyn;
        }
        SaveServiceHelper.save(dynRecords);
        PullDataLogUtils.insertPullAcctLog(getLogFormKey(), records);
    }

    @Override
    protected String getFormKey() {
        return "ict_relacctrecord";
    }

    @Override
    protected VerifyType getVerifyType() {
        return VerifyType.ACCT;
    }

    /** Every transaction type but cash flow works on accounts. */
    @Override
    protected List<String> getTransactionType() {
        return Arrays.asList(TransactionType.CREDIT_DEBT.getTransactionType(),
                TransactionType.CURRENT_ACCOUNT.getTransactionType(), TransactionType.PROFIT_LOSS.getTransactionType());
    }

    @Override
    protected String getSchemaItemField() {
        return "account";
    }

    @Override
    protected String getVchItemField() {
        return "account";
    }

    @Override
    protected String getVchItemAssgrpField() {
        return "assgrp";
    }

    @Override
    protected String getLogFormKey() {
        return "ict_pullacctdetaillog";
    }

    /** Master ids of the schemes' accounts and of all their child accounts. */
    @Override
    protected Set<Long> getChildNode(Long orgId, DynamicObject[] verifySchemas) {
        Set<Long> accountIds = new HashSet<>();
        for (DynamicObject scheme : verifySchemas) {
            for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                accountIds.addAll(AccountServiceHelper.getChildrenIdsByAcctNumber(orgId,
                        entry.getLong("account.masterid"), true, false));
            }
        }
        return accountIds;
    }

    @Override
    protected PermissonType getPermissonType() {
        return PermissonType.PULLACCT;
    }
}
