/*
 * The new-pull context of one account book for account records: on creation it loads the book's
 * enabled account-kind schemes (every type but cash flow) of the book type, each entry with its
 * interior flexfield, its common flexfields and its account: all accounts of that master id and
 * their children. It also gives the account table of an account.
 */
package kd.fi.ict.business.intertrans.syndata.newver.ctx;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.IntraTransScheme;
import kd.fi.ict.enums.TransactionType;

public class AccountPullContext extends AbstractPullRecordContext {

    private static final String SCHEME_FIELDS = "masterid, transactiontype, entryentity.id eid, "
            + "entryentity.account.masterid acctmasterid, entryentity.interiorassgrp.flexfield interior, "
            + "entryentity.commonassgrp.fbasedataid.flexfield common";

    /** Account id -> account table, for the accounts of the schemes and those asked for since. */
    private final Map<Long, Long> accTables = new HashMap<>();

    /**
     * The context of the book for booked dates [beginDate, endDate), or, when bySchedule, for
     * vouchers modified in that window.
     */
    public AccountPullContext(AccountBookInfo bookInfo, Date beginDate, Date endDate, boolean bySchedule) {
        super(bookInfo, beginDate, endDate, bySchedule);
        loadSchemes();
    }

    private void loadSchemes() {
        QFilter[] filters = {BaseDataServiceHelper.getBaseDataFilter("ict_verifyscheme", getOrgId()),
                new QFilter("booktype", "=", getBookTypeId()), new QFilter("enable", "=", "1"),
                new QFilter("transactiontype", "!=", TransactionType.CASH_FLOW.getTransactionType())};
        // One row per scheme entry and common flexfield; the entry's set of common flexfields is
        // filled as its rows come.
        Map<Long, Set<String>> entryCommons = new HashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "ict_verifyscheme", SCHEME_FIELDS,
                filters, "entryentity.seq")) {
            for (Row row : ds) {
                Set<String> commons = entryCommons.get(row.getLong("eid"));
                if (commons == null) {
                    commons = new LinkedHashSet<>();
                    entryCommons.put(row.getLong("eid"), commons);
                    if (row.getString("interior") != null && row.getLong("acctmasterid") != null) {
                        addSchemeItem(new IntraTransScheme(row.getLong("masterid"),
                                        TransactionType.of(row.getString("transactiontype")), commons),
                                row.getString("interior"), accountAndChildren(row.getLong("acctmasterid")));
                    }
                }
                if (row.getString("common") != null) {
                    commons.add(row.getString("common"));
                }
            }
        }
    }

    /** Ids of the accounts of the master id and of all their children (bd_accountview parent). */
    private Set<Long> accountAndChildren(Long masterId) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter filter = new QFilter("masterid", "=", masterId);
        while (true) {
            Set<Long> level = new LinkedHashSet<>();
            for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id, accounttable", filter.toArray())) {
                accTables.put(acct.getLong("id"), acct.getLong("accounttable"));
                if (ids.add(acct.getLong("id"))) {
                    level.add(acct.getLong("id"));
                }
            }
            if (level.isEmpty()) {
                return ids;
            }
            filter = new QFilter("parent", "in", level);
        }
    }

    @Override
    public boolean isPullAccData() {
        return true;
    }

    @Override
    public String getRecordItemKey() {
        return "account";
    }

    @Override
    public String getRecordEntity() {
        return "ict_relacctrecord";
    }

    @Override
    public String getVoucherItemKey() {
        return "entries.account";
    }

    @Override
    public String getVoucherAssistAlia() {
        return "entries.assgrp";
    }

    @Override
    public Collection<String> getVoucherAmtItemKeys() {
        return Arrays.asList("debitori", "creditori", "debitlocal", "creditlocal");
    }

    /** The account table of the account, or null for an unknown account. */
    public Long getAccTable(Long historyAccountId) {
        return accTables.computeIfAbsent(historyAccountId, id -> {
            DynamicObject acct = QueryServiceHelper.queryOne("bd_accountview", "accounttable",
                    new QFilter("id", "=", id).toArray());
            return acct == null ? null : acct.getLong("accounttable");
        });
    }
}
