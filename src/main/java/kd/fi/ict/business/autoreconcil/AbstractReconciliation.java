/*
 * Runs automatic intercompany reconciliation for one scheme, period and currency between the
 * own-side and opposite-side organizations. autoProcess loads the scheme, then collects the
 * distinct voucher ids of pending two-sided records for each side. It pairs every own batch with
 * every opposite batch, each up to BATCH_SIZE ids. For each pair, the subclass re-queries the
 * records, queryGroup splits them into thisSite/oppoSite with per-voucher and per-amount indexes,
 * the relation, offset and opposite-amount rules fill checkedList, and generateRecord saves the
 * results in chunks, each in its own new transaction. All maps are instance state that is cleared
 * and refilled for every batch, so the rules must read them between queryGroup and generateRecord.
 */
package kd.fi.ict.business.autoreconcil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.ict.business.autoreconcil.impl.AccountReconciliationImp;
import kd.fi.ict.business.autoreconcil.impl.CashItemReconciliationImp;
import kd.fi.ict.business.autoreconcil.regulation.Rule;
import kd.fi.ict.business.autoreconcil.regulation.impl.OffSetRule;
import kd.fi.ict.business.autoreconcil.regulation.impl.OppSiteRule;
import kd.fi.ict.business.autoreconcil.regulation.impl.RelationRule;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.handle.ProcessUtils;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.ICTResManagerUtils;

/**
 * 清算数据处理的抽象类
 */
public abstract class AbstractReconciliation implements IAutoReconciliation {

    /**
     * 查询条件参数
     */
    protected AutoCondition autoCondition;
    /**
     * 数据集合
     */
    protected List<RelRecord> reconDetailList;
    /**
     * 本方数据集合
     */
    protected final Map<Long, RelRecord> thisSite = new LinkedHashMap<>();
    /**
     * 对方数据集合
     */
    protected final Map<Long, RelRecord> oppoSite = new LinkedHashMap<>();
    /**
     * 处理结果
     */
    protected final Map<String, List<RelRecord>> checkedList = new LinkedHashMap<>();
    /**
     * 规则
     */
    protected List<Rule> ruleList = new ArrayList<>();
    /**
     * 本方数据：以凭证Id为key的凭证分录Ids
     */
    private final HashMap<Long, List<Long>> thisVchIdByVchEntryIds = new LinkedHashMap<>();
    /**
     * 对方数据：以凭证Id为key的凭证分录Ids
     */
    private final HashMap<Long, List<Long>> oppVchIdByVchEntryIds = new LinkedHashMap<>();
    /**
     * 本方数据：以金额为key的凭证分录Ids
     */
    private final HashMap<BigDecimal, List<Long>> thisAmtByVchEntryIdsMap = new LinkedHashMap<>();
    /**
     * 对方数据：以金额为key的凭证分录Ids
     */
    private final HashMap<BigDecimal, List<Long>> oppAmtByVchEntryIdsMap = new LinkedHashMap<>();
    /**
     * Loaded by queryScheme. isBizDate and days are copied from its bizdateceron and days fields
     * and are only read by isDateWithinThreshold.
     */
    private DynamicObject scheme;
    private boolean isBizDate = false;
    private int days = 0;

    /**
     * Maximum number of voucher ids taken from each side per batch. For example, 25000 own ids
     * give ceil(2.5) = 3 own batches.
     */
    private static final int BATCH_SIZE = 10000;
    /**
     * Voucher ids in this list are removed from every batch's id set before querying. The code
     * shown here only reads it, so any id added to it is skipped in all later batches.
     */
    protected final List<Long> checkVchIds = new ArrayList<>(16);
    private static final Log logger = LogFactory.getLog(AbstractReconciliation.class);


    /**
     * Must be set through setDataSynContext before autoProcess. queryTransDetail uses it without a
     * null check for the cancel checks and the progress updates.
     */
    protected ProgressContext pgsCtx;

    @Override
    public void setDataSynContext(ProgressContext progressContext) {
        this.pgsCtx = progressContext;
    }

    /**
     * 对账数据处理
     *
     * @param autoCondition 自动清算查询条件
     */
    @Override
    public void autoProcess(AutoCondition autoCondition) {
        // Stored first because queryScheme and every SQL builder below read the ids from it.
        this.autoCondition = autoCondition;
        queryScheme();
        queryTransDetail();
    }

    /**
     * 查询对账方案
     */
    private void queryScheme() {
        scheme = BusinessDataServiceHelper.loadSingleFromCache(autoCondition.getSchemeId(), "ict_verifyscheme");
        isBizDate = scheme.getBoolean("bizdateceron");
        days = scheme.getInt("days");
    }

    /**
     * 查询流水
     */
    protected void queryTransDetail() {
        // If either side has no organizations, nothing is queried and no progress tip is set. The
        // get(0) calls below also depend on both lists being non-empty.
        if (autoCondition.getOrgIds().size() < 1 || autoCondition.getOpOrgIds().size() < 1) {
            return;
        }
        Set<Long> orgIds = new HashSet<>(autoCondition.getOrgIds());
        orgIds.addAll(autoCondition.getOpOrgIds());
        Map<Long, String> orgNameMap = getOrgName(orgIds);
        // Only the first organization of each side is named in the progress tip. An id missing
        // from bos_org yields a null name here.
        String ownOrgName = orgNameMap.get(autoCondition.getOrgIds().get(0));
        String opOrgName = orgNameMap.get(autoCondition.getOpOrgIds().get(0));
        //本方双记录凭证Ids
        SqlBuilder orgRelRecordVchIdsSql = getOrgRelRecordVchIdsSql();
        List<Long> relOwnVchIds = getRelRecordVchIds(orgRelRecordVchIdsSql);
        //对方双记录凭证Ids
        SqlBuilder opOrgRelRecordVchIdsSql = getOpOrgRelRecordVchIdsSql();
        List<Long> relOpRecordVchIds = getRelRecordVchIds(opOrgRelRecordVchIdsSql);
        // ownBatch can be 0, in which case nothing runs. opBatch is at least 1, so an empty
        // opposite list still gives one pass with subList(0, 0), and own records are still
        // reconciled.
        int ownBatch = (int) Math.ceil(relOwnVchIds.size() * 1.0 / BATCH_SIZE);
        int opBatch = Math.max(1, (int) Math.ceil(relOpRecordVchIds.size() * 1.0 / BATCH_SIZE));
        DebugTrace.action(() -> logger.info("==AbstractReconciliation==own:{},oppo:{}", ownBatch, opBatch));
        //设置总进度条的提示
        String tipMsg = String.format(ICTResManagerUtils.getPgsAutoReconFinished(), scheme.getString("name"), ownOrgName, opOrgName);
        pgsCtx.setAllProgressTip(pgsCtx.getTaskId(), tipMsg);
        int finishBatch = 0;
        for (int i = 0; i < ownBatch; i++) {
            // For example, with i = 1 the slice is [10000, min(size, 20000)).
            int ownFromIndex = i * BATCH_SIZE;
            int ownToIndex = Math.min(relOwnVchIds.size(), (i + 1) * BATCH_SIZE);
            List<Long> ownRecordIds = relOwnVchIds.subList(ownFromIndex, ownToIndex);
            for (int k = 0; k < opBatch; k++) {
                // Checked before every batch pair. On cancel the method returns, and chunks
                // already saved stay committed.
                if (pgsCtx.isCancel(pgsCtx.getTaskId())) {
                    // 取消对账
                    return;
                }
                int opFromIndex = k * BATCH_SIZE;
                int opToIndex = Math.min(relOpRecordVchIds.size(), (k + 1) * BATCH_SIZE);
                List<Long> opRecordIds = relOpRecordVchIds.subList(opFromIndex, opToIndex);
                // Union of the two slices, so an id present in both slices is queried once.
                Set<Long> relRecordVchIds = new HashSet<>(16);
                relRecordVchIds.addAll(ownRecordIds);
                relRecordVchIds.addAll(opRecordIds);
                relRecordVchIds.removeAll(new HashSet<>(checkVchIds));
                if (DebugTrace.enable()) {
                    logger.info("==AbstractReconciliation==own {}，oppo {}", i + 1, k + 1);
                }
                long now = System.currentTimeMillis();
                // The union is empty only when every id in it was already in checkVchIds.
                if (relRecordVchIds.size() > 0) {
                    //进行批量数据对账处理
                    batchReconciliation(new ArrayList<>(relRecordVchIds));
                }
                DebugTrace.action(() -> logger.info("==AbstractReconciliation==own:{}", System.currentTimeMillis() - now));
                // Adds the fraction of finished pairs, out of ownBatch*opBatch, to the base
                // progress. Multiplying before the integer division keeps precision. Example: base
                // 10, single 80, 2x2 batches, third pair done: 10 + 80*3/4 = 70.
                int percent = pgsCtx.getWrapProgress(pgsCtx.getTaskId()) + (pgsCtx.getWrapSingleProgress(pgsCtx.getTaskId()) * ++finishBatch / (ownBatch * opBatch));
                pgsCtx.setAllProgress(pgsCtx.getTaskId(), percent);
                String progressTip = tipMsg + String.format(ICTResManagerUtils.getPgsAutoReconProgress(), i + 1, ownBatch, k + 1, opBatch);
                pgsCtx.setAllProgressTip(pgsCtx.getTaskId(), progressTip);
                // Writes the context back to the cache after every pair, so readers of the cached
                // task see the new percent and tip.
                ProcessUtils.cacheProgressContext(pgsCtx.getTaskId(), pgsCtx);
            }
        }
    }

    /**
     * 批量数据对账处理
     *
     * @param relRecordVchIds 凭证Ids
     */
    public void batchReconciliation(List<Object> relRecordVchIds) {
        // Order matters: queryGroup fills the side maps, matchRule reads them and fills
        // checkedList, and generateRecord persists checkedList.
        queryGroup(relRecordVchIds);
        matchRule();
        generateRecord();
    }

    /**
     * 查询分组
     */
    protected void queryGroup(List<Object> relRecordIds) {
        //清理上一次的记录
        checkedList.clear();
        // Clearing keeps records from the previous batch out of this batch's rule matching and
        // saving.
        thisSite.clear();
        thisVchIdByVchEntryIds.clear();
        thisAmtByVchEntryIdsMap.clear();
        oppoSite.clear();
        oppVchIdByVchEntryIds.clear();
        oppAmtByVchEntryIdsMap.clear();
        // The subclass runs its query for just this batch's voucher ids.
        reconDetailList = queryRelRecord(relRecordIds);
        //需要配平处理的待清算记录
        for (RelRecord relRecord : reconDetailList) {
            //本方
            if (autoCondition.getOrgIds().contains(relRecord.getOrg())) {
                // Because of the else-if, an org in both lists is treated only as own side, and
                // records whose org is in neither list are ignored. A repeated voucher entry id
                // overwrites the map entry but is still appended to the groups again.
                thisSite.put(relRecord.getVoucherEntryId(), relRecord);
                //组织下同凭证的数据
                queryVchGroup(relRecord, thisVchIdByVchEntryIds);
                //组织下同金额的数据
                queryAmtGroup(relRecord, thisAmtByVchEntryIdsMap);
            } else if (autoCondition.getOpOrgIds().contains(relRecord.getOrg())) {
                oppoSite.put(relRecord.getVoucherEntryId(), relRecord);
                queryVchGroup(relRecord, oppVchIdByVchEntryIds);
                //组织下同金额的数据
                queryAmtGroup(relRecord, oppAmtByVchEntryIdsMap);
            }
        }
    }

    /**
     * 同一凭证分组，方便同凭证配平时取数使用
     *
     * @param relRecord 对账源单数据
     * @param vchGroup  按凭证进行分组 key:凭证id
     */
    private void queryVchGroup(RelRecord relRecord, HashMap<Long, List<Long>> vchGroup) {
        // Builds voucher id -> list of entry ids. The first entry creates the list, and later
        // entries of the same voucher are appended.
        List<Long> vchEntryIds = vchGroup.get(relRecord.getVoucherId());
        //key: 凭证id
        if (Objects.nonNull(vchEntryIds)) {
            vchEntryIds.add(relRecord.getVoucherEntryId());
        } else {
            vchEntryIds = new ArrayList<>(1);
            vchEntryIds.add(relRecord.getVoucherEntryId());
            vchGroup.put(relRecord.getVoucherId(), vchEntryIds);
        }
    }

    /**
     * 按金额进行分组，方便金额配平时取数使用
     *
     * @param relRecord 对账源单数据
     * @param amtGroup  按金额进行分组
     */
    protected abstract void queryAmtGroup(RelRecord relRecord, HashMap<BigDecimal, List<Long>> amtGroup);

    /**
     * 查询关系表的记录
     *
     * @param relRecordIds 凭证Ids
     * @return relRecordList 关系表的记录
     */
    public abstract List<RelRecord> queryRelRecord(List<Object> relRecordIds);

    /**
     * 匹配对账规则
     */
    protected void matchRule() {
        // With no records, no rules run and checkedList stays empty, so generateRecord returns at
        // once.
        if (reconDetailList == null || reconDetailList.size() == 0) {
            return;
        }
        //先关联关系配平
        ruleList.add(new RelationRule(this));
        //再金额配平
        ruleList.add(new OffSetRule(this));
        //最后对方金额配平
        ruleList.add(new OppSiteRule(this));

        // Rules run in the order they were added: relation, offset, then opposite amount. New rule
        // instances are built each batch and the list is cleared afterward, so rules never
        // accumulate across batches.
        for (Rule rule : ruleList) {
            rule.deal();
        }
        //清空规则
        ruleList.clear();
    }

    /**
     * 生成校验结果和记录日志
     */
    protected void generateRecord() {
        // Nothing was matched in this batch, so nothing is saved or updated.
        if (checkedList.isEmpty()) {
            return;
        }
        // buildRecEntity adds to recordParam the record ids whose balancing state the update SQL
        // should change.
        List<DynamicObject> recordList = new ArrayList<>(checkedList.size());
        List<Long> recordParam = new ArrayList<>();
        Iterator<Map.Entry<String, List<RelRecord>>> it = checkedList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<RelRecord>> entry = it.next();
            //构造清算单实体
            DynamicObject dt = buildRecEntity(entry.getValue(), entry.getKey(), autoCondition, recordParam);
            recordList.add(dt);
            //每满1000条或到最后一条时保存一次
            if (recordList.size() < 1000 && it.hasNext()) {
                continue;
            }
            saveCrossRecord(recordList, recordParam);
            recordList.clear();
            recordParam.clear();
        }
    }

    private void saveCrossRecord(List<DynamicObject> recordList, List<Long> recordParam) {
        //开启事务
        try (TXHandle tx = TX.requiresNew("autoReconciliation")) {
            try {
                //保存清算结果
                SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
                //更新校验状态，记录操作日志
                String formKey = this instanceof AccountReconciliationImp ? "ict_relacctrecord" : "ict_relcfrecord";
                IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog(formKey);
                checkBalLog.setAddCheckLog(recordList.toArray(new DynamicObject[0]), OperationType.AUTOCHECK);
                // 更新配平id和配平状态sql
                StringBuilder sb = new StringBuilder(0);
                sb.append(0);//没有传参的时候
                recordParam.forEach(v -> sb.append(',').append(v));
                // Runs on the gl route with the current date as its single bind parameter.
                DB.execute(DBRoute.of("gl"), updateRecordSql(sb.toString()), new Object[]{new Date()});
            } catch (Exception e) {
                //回滚事务
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
    }

    /**
     * 本方双记录凭证Ids
     */
    protected SqlBuilder getOrgRelRecordVchIdsSql() {
        return getRelRecordVchIds(OrgType.Own);
    }

    /**
     * 对方双记录凭证Ids
     */
    protected SqlBuilder getOpOrgRelRecordVchIdsSql() {
        return getRelRecordVchIds(OrgType.Opposite);
    }

    /**
     * 获取双记录凭证Ids的查询sql
     *
     * @param orgType 组织类型
     */
    protected SqlBuilder getRelRecordVchIds(OrgType orgType) {
        // Copied into Object lists for appendIn.
        List<Object> orgIds = new ArrayList<>(autoCondition.getOrgIds());
        List<Object> opOrgIds = new ArrayList<>(autoCondition.getOpOrgIds());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(getIdSqlSelect()).append(" where ");
        //本方双记录凭证Ids
        sqlBuilder.append(" forgid != foporgid");
        sqlBuilder.append(" and fperiodid = ?", autoCondition.getPeriodId());
        // Combined with the fbillstatus != 'B' clause from getSqlFilter, only rows with status A
        // match.
        sqlBuilder.appendIn(" and fbillstatus ", "A", "B");
        // Own: org in the own list and opposite org in the opposite list. Opposite swaps the two
        // lists.
        if (OrgType.Own == orgType) {
            sqlBuilder.appendIn(" and forgid", orgIds);
            sqlBuilder.appendIn(" and foporgid", opOrgIds);
        }
        //对方双记录凭证Ids
        if (OrgType.Opposite == orgType) {
            sqlBuilder.appendIn(" and forgid", opOrgIds);
            sqlBuilder.appendIn(" and foporgid", orgIds);
        }
        sqlBuilder.appendSqlBuilder(getSqlFilter());
        return sqlBuilder;
    }

    /**
     * 单据排查条件、结算币别、方案Id
     */
    private SqlBuilder getSqlFilter() {
        // Both columns are limited to the union of the two sides, so records with an organization
        // outside both lists are excluded.
        List<Object> orgIdsAll = new ArrayList<>(autoCondition.getOrgIds());
        orgIdsAll.addAll(autoCondition.getOpOrgIds());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendIn(" and forgid", orgIdsAll);
        sqlBuilder.appendIn(" and foporgid", orgIdsAll);
        sqlBuilder
                .append(" and fschemeid  = ?", autoCondition.getSchemeId())
                .append(" and fbillstatus != 'B'")
                .append(" and fstatus != '2'");
        // The cash-item subclass filters on fconcurrencyid, and every other subclass filters on
        // fcurrencyid, always using the condition's currency id.
        if (this instanceof CashItemReconciliationImp) {
            sqlBuilder.append(" and fconcurrencyid  = ?", autoCondition.getCurrencyId());
        } else {
            sqlBuilder.append(" and fcurrencyid  = ?", autoCondition.getCurrencyId());
        }
        return sqlBuilder;
    }


    /**
     * 执行查询sql
     *
     * @param sql sql
     * @return 凭证Ids
     */
    private List<Long> getRelRecordVchIds(SqlBuilder sql) {
        // Runs on the fi route. A voucher spans several rows, so the set removes duplicates, and
        // the list order follows HashSet iteration, not query order.
        return DB.query(DBRoute.of("fi"), sql, rh -> {
            Set<Long> vchIds = new HashSet<>(16);
            while (rh.next()) {
                vchIds.add(rh.getLong("fvoucherid"));
            }
            return new ArrayList<>(vchIds);
        });
    }

    /**
     * 构建按凭证Ids批量查询的sql
     *
     * @param vchIds vchIds
     */
    protected SqlBuilder getBatchExecSql(List<Object> vchIds) {
        // Applies the same filters as the id query, restricted to the given vouchers. The select
        // clause comes from the subclass.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(getSqlSelect()).append(" where ");
        sqlBuilder.appendIn(" fvoucherid", vchIds);
        //生成sql
        sqlBuilder.appendSqlBuilder(getSqlFilter());
        return sqlBuilder;
    }

    /**
     * Keys come back as Object and are converted to Long through their string form. Ids not found
     * in bos_org are absent from the result.
     */
    private Map<Long, String> getOrgName(Set<Long> orgIds) {
        QFilter[] filters = new QFilter("id", "in", orgIds).toArray();
        Map<Long, String> orgIdToName = new HashMap<>(orgIds.size());
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "name", filters, null);
        orgMap.forEach((k, v) -> orgIdToName.put(Long.valueOf(String.valueOf(k)), v.getString("name")));
        return orgIdToName;
    }

    /**
     * 查询单记录sql
     */
    protected abstract String getIdSqlSelect();

    /**
     * 查询所需数据sql
     */
    protected abstract String getSqlSelect();

    /**
     * 更新配平id 配平状态sql
     *
     * @param recordIds recordIds
     */
    protected abstract String updateRecordSql(String recordIds);

    /**
     * 获取通知关系本方table
     *
     * @return 通知关系本方table
     */
    public abstract String getNotifyRelationTable();

    /**
     * 获取通知关系对方table
     *
     * @return 对方通知关系table
     */
    public abstract String getOppNotifyRelationTable();

    /**
     * 构建保存数据库实体的动态对象
     *
     * @param recordList        配平的凭证数据
     * @param checkKey          配平结果的key
     * @param autoCondition     查询条件参数
     * @param neutralIdParamBag 待更新配平状态的记录id
     * @return dt
     */
    public abstract DynamicObject buildRecEntity(List<RelRecord> recordList, String checkKey, AutoCondition autoCondition, List<Long> neutralIdParamBag);

    public List<RelRecord> getReconDetailList() {
        return reconDetailList;
    }

    public Map<Long, RelRecord> getThisSite() {
        return thisSite;
    }

    public Map<Long, RelRecord> getOppoSite() {
        return oppoSite;
    }

    public Map<String, List<RelRecord>> getCheckedList() {
        return checkedList;
    }

    public HashMap<Long, List<Long>> getThisVchIdByVchEntryIds() {
        return thisVchIdByVchEntryIds;
    }

    public HashMap<Long, List<Long>> getOppVchIdByVchEntryIds() {
        return oppVchIdByVchEntryIds;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public HashMap<BigDecimal, List<Long>> getThisAmtByVchEntryIdsMap() {
        return thisAmtByVchEntryIdsMap;
    }

    public HashMap<BigDecimal, List<Long>> getOppAmtByVchEntryIdsMap() {
        return oppAmtByVchEntryIdsMap;
    }

    public AutoCondition getAutoCondition() {
        return autoCondition;
    }

    /**
     * When either business date is null the result is false, even if the scheme does not enable
     * the date check.
     */
    public boolean calculateBizDate(RelRecord thisDyObj, RelRecord oppoDyObj) {
        Date thisBizDate = thisDyObj.getBizdate();//获取body上的业务日期
        Date oppBizDate = oppoDyObj.getBizdate();//获取对方body上的业务日期
        if ((thisBizDate != null && oppBizDate != null)) {
            //存在业务日期的情况下进行日期的比对
            return isDateWithinThreshold(thisDyObj.getBizDateInt(), oppoDyObj.getBizDateInt());
        } else {
            //本方或对方没有业务日期
            return false;
        }
    }

    /**
     * The difference is truncated to whole days. Example: 36 hours gives 1 day, which passes when
     * days is 1. With the date check disabled, the result is always true.
     */
    public boolean isDateWithinThreshold(long thisRecordDate, long oppositeRecordDate) {
        //直接计算毫秒差
        long diffMillis = Math.abs(thisRecordDate - oppositeRecordDate);
        //纯整数天数差：避免小数
        long diffDays = TimeUnit.MILLISECONDS.toDays(diffMillis);
        //启用业务日期才进行判断
        if (isBizDate) {
            return diffDays <= days;
        }
        return true;
    }

    /**
     * 判断是否可以配平
     *
     * @param thisSite 本方流水数据
     * @param oppoSite 对方流水数据
     */
    abstract public boolean checkSingle(RelRecord thisSite, RelRecord oppoSite);

    /**
     * 判断金额是否相等
     */
    public abstract boolean compareAmt(RelRecord thisRecord, RelRecord oppoRecord);

    /**
     * Selects which id list goes to forgid and which to foporgid in getRelRecordVchIds.
     */
    enum OrgType {
        Own,
        Opposite,
    }

}
