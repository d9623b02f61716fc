/*
 * Reconciles ready-made groups of relation-record ids, delegating record loading, pair checks and
 * record building to a wrapped account or cash-flow strategy. queryTransDetail walks the groups,
 * stops at the first duplicate id, and passes whole groups to batchReconciliation in batches of
 * about 1000 ids. Per batch, queryGroup must run first: it loads the records and splits them into
 * the inherited thisSite and oppoSite maps by organization. matchRule then runs a ManyRule over
 * the same groups to fill checkedList, and generateRecord turns each checked group into a cross
 * record and saves them in chunks together with status updates.
 */
package kd.fi.ict.business.autoreconcil.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.regulation.Rule;
import kd.fi.ict.business.autoreconcil.regulation.impl.ManyRule;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.sdk.fi.ict.extpoint.recon.MatchedGroup;

/***
 *  以总对总组合对账规则
 */
public class ManyReconciliationImpl extends AbstractReconciliation {
    private static final Log logger = LogFactory.getLog(ManyReconciliationImpl.class);
    /**
     * Wrapped strategy that supplies record queries, pair checks and entity building; its concrete
     * type also picks the log form key and decides whether ManyRule checks amounts.
     */
    private final AbstractReconciliation reconciliation;
    /**
     * The same list drives both id batching here and group matching in ManyRule, so batches and
     * groups always line up.
     */
    private final List<MatchedGroup<Long>> matchedGroups;

    public ManyReconciliationImpl(AbstractReconciliation reconciliation, List<MatchedGroup<Long>> matchedGroups) {
        this.reconciliation = reconciliation;
        this.matchedGroups = matchedGroups;
    }

    @Override
    protected void queryTransDetail() {
        // Ids seen across all groups; add returns false for an id already taken by an earlier
        // group or repeated inside the same group.
        Set<Long> processedIds = new HashSet<>(32);
        List<Object> batchRelRecordIds = new ArrayList<>(32);
        for (MatchedGroup<Long> matchedGroup : matchedGroups) {
            List<Long> matchedElements = matchedGroup.getMatchedElements();
            boolean hasDuplicate = false;
            for (Long matchedElement : matchedElements) {
                if (!processedIds.add(matchedElement)) {
                    logger.warn("存在重复勾稽记录：{}", matchedGroups);
                    hasDuplicate = true;
                    break;
                }
            }
            // One duplicate ends the whole loop, so that group and every later group are never
            // batched; only ids collected before it are flushed below.
            if (hasDuplicate) {
                break;
            }

            // Whole groups are added before the size check, so a batch never splits a group and
            // may exceed 1000: 990 collected plus a group of 20 flushes 1010 ids.
            batchRelRecordIds.addAll(matchedElements);
            if (batchRelRecordIds.size() >= 1000) {
                // A copy is passed because the buffer is cleared right after the call.
                batchReconciliation(new ArrayList<>(batchRelRecordIds));
                batchRelRecordIds.clear();
            }
        }
        if (!batchRelRecordIds.isEmpty()) {
            batchReconciliation(new ArrayList<>(batchRelRecordIds));
        }
    }

    @Override
    protected void queryGroup(List<Object> relRecordIds) {
        // Clearing the inherited maps keeps records and checked groups from the previous batch out
        // of this one.
        checkedList.clear();
        thisSite.clear();
        oppoSite.clear();
        reconDetailList = queryRelRecord(relRecordIds);
        for (RelRecord relRecord : reconDetailList) {
            // A record whose org is in both lists goes to thisSite only; one whose org is in
            // neither stays in reconDetailList but in no side map, so ManyRule never sees it.
            if (autoCondition.getOrgIds().contains(relRecord.getOrg())) {
                thisSite.put(relRecord.getId(), relRecord);
            } else if (autoCondition.getOpOrgIds().contains(relRecord.getOrg())) {
                oppoSite.put(relRecord.getId(), relRecord);
            }
        }
    }

    @Override
    protected void matchRule() {
        // reconDetailList is set by queryGroup, so this step depends on it having run for the
        // current batch.
        if (reconDetailList == null || reconDetailList.isEmpty()) {
            return;
        }
        // The rule gets the full group list; groups whose ids were not loaded in this batch find
        // nothing in the side maps and are skipped by it.
        ManyRule manyRule = new ManyRule(this);
        manyRule.setMatchedGroups(matchedGroups);
        ruleList.add(manyRule);
        for (Rule rule : ruleList) {
            rule.deal();
        }
        // Clearing stops rules from piling up and running again in the next batch.
        ruleList.clear();
    }

    @Override
    protected void generateRecord() {
        if (checkedList.isEmpty()) {
            return;
        }

        List<DynamicObject> recordList = new ArrayList<>(checkedList.size());
        List<Long> recordParam = new ArrayList<>();
        Map<CheckStatus, Set<String>> checkStatus = new HashMap<>(2);
        Iterator<Map.Entry<String, List<RelRecord>>> it = checkedList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<RelRecord>> entry = it.next();

            // 1.核销关系记录
            List<RelRecord> relRecords = entry.getValue();
            // Each checked-list key becomes the bill number of its cross record.
            DynamicObject dt = buildRecEntity(relRecords, entry.getKey(), autoCondition, recordParam);
            recordList.add(dt);

            // 2.统计勾稽状态
            Set<Long> orgIds = new HashSet<>(2);
            Set<String> relRecordIds = new HashSet<>(16);
            for (RelRecord relRecord : relRecords) {
                orgIds.add(relRecord.getOrg());
                relRecordIds.add(String.valueOf(relRecord.getId()));
            }
            // One distinct org means every record came from one side, so the group is unilateral;
            // orgs {A, B} give ALL_CHECK.
            CheckStatus status = orgIds.size() == 1 ? CheckStatus.UNILATERAL_CHECK : CheckStatus.ALL_CHECK;
            checkStatus.computeIfAbsent(status, k -> new HashSet<>(32)).addAll(relRecordIds);

            // 3.保存核销记录
            if (recordList.size() < 1000 && it.hasNext()) {
                // Saving waits until 1000 records are pending or the last entry is reached, so one
                // transaction holds at most 1000 cross records.
                continue;
            }
            saveCrossRecord(recordList, checkStatus);
            recordList.clear();
            recordParam.clear();
        }
    }

    /**
     * Saves the records, writes the check log and updates statuses inside one new transaction; any
     * exception rolls back all three, is logged and reaches the caller.
     */
    protected void saveCrossRecord(List<DynamicObject> recordList, Map<CheckStatus, Set<String>> checkStatus) {
        TXHandle tx = TX.requiresNew("autoReconciliation");
        try {
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
            // The account strategy selects the account form key; any other wrapped strategy
            // selects the cash-flow one.
            String formKey = reconciliation instanceof ManyAccountReconciliationImpl
                    ? "ict_relacctrecord" : "ict_relcfrecord";
            IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog(formKey);
            checkBalLog.setAddCheckLog(recordList.toArray(new DynamicObject[0]), OperationType.AUTOCHECK);
            // One update per status, with that status's ids joined by commas into the IN list and
            // the current time bound to the single parameter.
            checkStatus.forEach((status, relRecordIds) -> DB.execute(DBRoute.of("gl"),
                    updateRecordSql(status.getValue(), String.join(",", relRecordIds)), new Object[]{new Date()}));
        } catch (Exception e) {
            tx.markRollback();
            logger.error(e);
            throw e;
        } finally {
            tx.close();
        }
    }

    /**
     * The ids are formatted straight into the SQL text, so they must be numeric id strings;
     * besides the status, the update zeroes famtbal and famtballoc, or for the cash-flow strategy
     * famtbal and fconvertamtbal of t_ict_relcfrecord.
     */
    private String updateRecordSql(String status, String ids) {
        if (!isManyAccountReconciliation()) {
            return String.format("update t_ict_relcfrecord set fstatus = '%s', flastupdatetime=?, "
                    + "famtbal=0, fconvertamtbal=0 where fid in (%s)", status, ids);
        }
        return String.format("update t_ict_relacctrecord set fstatus = '%s', flastupdatetime= ?, "
                + "famtbal=0, famtballoc=0 where fid in (%s)", status, ids);
    }

    /**
     * Throws because groups arrive ready-made, so there is no amount grouping to do.
     */
    @Override
    protected void queryAmtGroup(RelRecord relRecord, HashMap<BigDecimal, List<Long>> amtGroup) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<RelRecord> queryRelRecord(List<Object> relRecordIds) {
        return reconciliation.queryRelRecord(relRecordIds);
    }

    @Override
    public boolean checkSingle(RelRecord thisDyObj, RelRecord oppoDyObj) {
        return reconciliation.checkSingle(thisDyObj, oppoDyObj);
    }

    /**
     * Throws because amount balance is tested over a whole group in ManyRule, not pair by pair.
     */
    @Override
    public boolean compareAmt(RelRecord thisDyObj, RelRecord oppoDyObj) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getIdSqlSelect() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getSqlSelect() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String updateRecordSql(String ids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getNotifyRelationTable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getOppNotifyRelationTable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamicObject buildRecEntity(List<RelRecord> recordList, String billNo, AutoCondition autoCondition, List<Long> recordParam) {
        return reconciliation.buildRecEntity(recordList, billNo, autoCondition, recordParam);
    }

    /**
     * Returns the cash-item strategy only when the type equals the cash-flow transaction type; any
     * other value, null included, yields the account strategy.
     */
    public static AbstractReconciliation createReconciliationStrategy(String reconciliationType) {
        return Objects.equals(TransactionType.CASH_FLOW.getTransactionType(), reconciliationType)
                ? new ManyCashItemReconciliationImpl() : new ManyAccountReconciliationImpl();
    }

    public boolean isManyAccountReconciliation() {
        // ManyRule reads this to decide whether a group's amounts must balance to zero.
        return reconciliation instanceof ManyAccountReconciliationImpl;
    }

    static class ManyAccountReconciliationImpl extends AccountReconciliationImp {

        /**
         * Loads exactly the rows whose fid is among the batch ids, appended after the inherited
         * select clause.
         */
        @Override
        protected SqlBuilder getBatchExecSql(List<Object> relRecordIds) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(getSqlSelect()).append(" where ")
                    .appendIn(" fid", relRecordIds);
            return sqlBuilder;
        }
    }

    static class ManyCashItemReconciliationImpl extends CashItemReconciliationImp {
        @Override
        protected SqlBuilder getBatchExecSql(List<Object> relRecordIds) {
            // Same fid IN loading as the account strategy, over the cash-flow select clause.
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(getSqlSelect()).append(" where ")
                    .appendIn(" fid", relRecordIds);
            return sqlBuilder;
        }
    }

}
