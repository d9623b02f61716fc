/*
 * Pulls posted general-ledger vouchers into intercompany reconciliation records, and runs the
 * opening-balance import, for every permitted organisation and book type chosen in FilterParam.
 * doOrgBatchExecute drives both steps. It narrows the orgs by permission, takes a per-org
 * distributed lock, runs each book inline or on ThreadService, then waits on the futures while
 * writing progress into the shared ProgressContext. A pull queries voucher ids in batches of 1000
 * and groups them by org-booktype-period. Entries are matched to enabled verify-scheme entries by
 * account or cash-flow item master id, filled from voucher fields, filtered by operating org and
 * passed to saveRelRecords.
 */
package kd.fi.ict.business.intertrans.syndata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.bean.VerifyScheme;
import kd.fi.ict.business.bean.VerifySchemeEntry;
import kd.fi.ict.business.config.ICTConfiguration;
import kd.fi.ict.business.handle.ProcessUtils;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.newver.PullRecordProgress;
import kd.fi.ict.business.intertrans.syndata.plugin.InitRelAcctRecord;
import kd.fi.ict.business.intertrans.utils.AssgrpHandler;
import kd.fi.ict.business.intertrans.utils.PullDataLogUtils;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheKey;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.constant.PullDataLogField;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.lock.LockKey;
import kd.fi.ict.util.AccountServiceHelper;
import kd.fi.ict.util.ICTResManagerUtils;
import kd.fi.ict.util.ICTUtils;
import kd.fi.ict.util.PeriodUtil;
import kd.fi.ict.util.PermissonType;
import kd.fi.ict.util.RelRecordUtils;
import kd.fi.ict.util.VerifySchemaUtils;
import kd.sdk.fi.ict.extpoint.IExtensibleFilter;

/**
 * One instance serves one run: FilterParam and ProgressContext come from the constructor, and
 * every cache field below lives only as long as the instance and is shared by all books it
 * handles.
 */
public abstract class AbstractRelRecord implements IRelRecord {

    /**
     * Distributed cache that collects per-user failures: the org name goes under
     * CacheKey.getUserKey(org, booktype) and the message under the same key plus "_error";
     * getCache exposes it to readers of these results.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.PUCHDATA);
    protected static final int INIT_CAPACITY = 32;
    protected static final Log log = LogFactory.getLog(AbstractRelRecord.class);
    /**
     * Slice size for voucher ids per save round and for flushing duplicate-entry warnings; e.g.
     * 2500 vouchers give three rounds of 1000, 1000 and 500.
     */
    protected static final int MAX_COUNT = 1000;
    /**
     * Two-part key format: it builds '<org>_<booktype>' keys for earliest-record lookups but
     * '<org>_<lock key>' for the distributed lock, so all book types of one org share one lock per
     * verify type.
     */
    protected static final String orgAndBookTypeKey = "%s_%s";
    /**
     * Columns read from ict_verifyscheme in loadSchemeEntryInfo; the entry fields make the query
     * return one row per scheme entry and per common assist base data value.
     */
    protected static final String selectFields =
            "id,masterid,transactiontype,booktype, "
                    + "entryentity.account account,entryentity.account.masterid acctmasterid,"
                    + "entryentity.cashflowitem cashflowitem,entryentity.cashflowitem.masterid cfmasterid,"
                    + "entryentity.commonassgrp.fbasedataid commonbasedata, "
                    + "entryentity.interiorassgrp.flexfield interiorassgrp";
    /**
     * Columns read from the record form in getEarliestRecord; ordering by ori_period picks the
     * earliest record, and isinitrecord tells whether that record came from initialisation.
     */
    private static final String[] earliestRecordFields =
            {"org", "booktype", "ori_period", "isinitrecord"};
    /**
     * Scheme entries per book, keyed by booktype plus account or cash-flow item master id; filled
     * on first use in buildRecords, so loadSchemeEntryInfo runs once per AccountBookInfo key for
     * this instance.
     */
    private Map<AccountBookInfo, Map<AcctOrCfItemGroupKey, VerifySchemeEntry>> bookInfoToSchemaEntry =
            new ConcurrentHashMap<>(INIT_CAPACITY);
    /**
     * Assist accounting types from bd_asstacttype keyed by id, loaded lazily once in
     * loadSchemeEntryInfo and reused for every book.
     */
    private volatile Map<Object, DynamicObject> asstActTypeMap;
    /**
     * Flexfield to value-source map, loaded lazily from queryFlexFieldAndValSource by
     * buildAssgrpVals or getCommonAssgrpValue and then kept for the instance.
     */
    private volatile Map<String, String> valueSource;
    /**
     * Value sources for which getInterCompany looks up an internal company; read once when the
     * class loads and shared by all instances.
     */
    private static final Set<String> valueSourceType = new HashSet<>(
            AccountServiceHelper.getValueSource());
    protected FilterParam filterParam;
    protected ProgressContext pgsCtx;
    protected AtomicBoolean isException = new AtomicBoolean(false);
    /**
     * 本次查询到的凭证分录id，用于过滤出合法的凭证分录
     */
    private final Set<Long> vchEntryIds = ConcurrentHashMap.newKeySet(128);
    /**
     * 过滤接收对账记录的运营组织
     */
    private boolean isEnableFilterOpOrg = true;
    /**
     * 可接收对账记录的运营组织ID
     */
    private Set<Long> enableOrgIds;


    /**
     * Both arguments are kept as given: filterParam supplies orgs, book types and the begin/end
     * book dates, and pgsCtx supplies the task id used for every cancel check and progress write.
     */
    public AbstractRelRecord(FilterParam filterParam, ProgressContext pgsCtx) {
        this.filterParam = filterParam;
        this.pgsCtx = pgsCtx;
    }

    /**
     * 初始化
     */
    @Override
    public void initRelRecord() {
        // Passing true runs the initialisation branch, which submits importInitBal to the thread
        // pool for each locked book instead of pulling vouchers.
        doOrgBatchExecute(true);
    }

    /**
     * Runs on a pool thread. It loads the verify schemes for the org and book type and imports
     * balances only when at least one scheme exists. Any exception is logged and stored for the
     * user in the distributed cache instead of being rethrown, so the future always completes
     * normally and returns the same bookInfo.
     */
    private AccountBookInfo importInitBal(AccountBookInfo bookInfo) {
        try {
            long curAccountTableId = 0L;
            // Only the InitRelAcctRecord subclass scopes the schemes to the account table current
            // at the begin book date; every other kind passes 0.
            if (this instanceof InitRelAcctRecord) {
                curAccountTableId = AccountRefUtils.getCurDateAccountTableId(bookInfo.getOrgId(),
                        bookInfo.getBookTypeId(), filterParam.getBeginBookDate());
            }
            DynamicObject[] verifySchemaLst = VerifySchemaUtils.getVerifySchema(bookInfo.getOrgId(),
                    bookInfo.getBookTypeId(), curAccountTableId, getVerifyType());
            if (verifySchemaLst.length > 0) {
                importBalance(bookInfo, verifySchemaLst);
            }
        } catch (Exception e) {
            String cacheKey = CacheKey.getUserKey(bookInfo.getOrgId(), bookInfo.getBookTypeId());
            cache.put(cacheKey, bookInfo.getOrgName());
            cache.put(cacheKey + "_error", e.getMessage());
            log.error(e);
        }
        return bookInfo;
    }

    /**
     * Hook for the balance import; the base does nothing and returns null, and importInitBal
     * ignores whatever text it returns.
     */
    protected String importBalance(AccountBookInfo accountBook, DynamicObject[] verifySchemaLst) {
        return null;
    }

    /**
     * 抽取
     */
    @Override
    public void pullDataRelRecord() {
        // Passing false runs the pull branch, which also skips books whose org was initialised
        // after the begin book date.
        doOrgBatchExecute(false);
    }

    /**
     * Pulls one book. A single query collects the matching voucher and entry ids. Records are then
     * saved in slices of MAX_COUNT vouchers, with a cancel check before each slice and a progress
     * update after it. Returns bookInfo so the awaiting loop in doOrgBatchExecute knows which book
     * ended.
     */
    protected AccountBookInfo pullDataRelRecord(PullRecordProgress progress,
            AccountBookInfo bookInfo) {
        Map<String, DynamicObject> pullLogMap = new HashMap<>(INIT_CAPACITY);
        DynamicObject[] verifySchemaByOrgLst = VerifySchemaUtils.getVerifySchemaByOrg(
                bookInfo.getOrgId(), bookInfo.getBookTypeId(), getVerifyType());

        QFilter[] qfVoucher = buildQfilter(bookInfo, verifySchemaByOrgLst);
        log.info("- pulldata - 凭证过滤条件:{}", qfVoucher[0].toString());
        List<Long> voucherIds = new ArrayList<>(INIT_CAPACITY);
        // The query yields one row per voucher entry, so a voucher with several matching entries
        // is added to voucherIds once per entry; every entry id also goes into vchEntryIds, which
        // buildRecords uses to drop entries outside this query.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                "id,entries.id", qfVoucher, null)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                voucherIds.add(next.getLong("id"));
                vchEntryIds.add(next.getLong("entries.id"));
            }
        }

        int totalCount = voucherIds.size();
        // Ceiling division: 2500 ids give ceil(2.5) = 3 batches, and 0 ids give 0 batches, so
        // nothing is saved and no progress is written.
        int batchCount = (int) Math.ceil(totalCount * 1.0 / MAX_COUNT);
        for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
            // A cancel stops the book between slices; slices already saved stay saved and the
            // method returns normally.
            boolean cancel = pgsCtx.isCancel(pgsCtx.getTaskId());
            if (cancel) {
                log.info("- pulldata - isCancle: true {} {}", bookInfo.getOrgId(), bookInfo.getOrgName());
                return bookInfo;
            }
            int fromIndex = MAX_COUNT * batchIndex;
            int toIndex = Math.min(MAX_COUNT * (batchIndex + 1), totalCount);
            // subList is a view of voucherIds over [fromIndex, toIndex); e.g. the third batch of
            // 2500 covers indices 2000 to 2500.
            List<Long> batchVchIds = voucherIds.subList(fromIndex, toIndex);
            batchSaveRelRecords(bookInfo, batchVchIds, pullLogMap);
            // 设置凭证进度
            int percent =
                    pgsCtx.getWrapProgress(pgsCtx.getTaskId())
                            + (pgsCtx.getWrapSingleProgress(pgsCtx.getTaskId()) * toIndex
                            / totalCount);
            String tipMsg =
                    pgsCtx.getWrapProgressTip(pgsCtx.getTaskId())
                            + String.format(ICTResManagerUtils.getPgsDataPulldataing(),
                            toIndex, totalCount);
            pgsCtx.setAllProgress(pgsCtx.getTaskId(), percent).setAllProgressTip(
                    pgsCtx.getTaskId(), tipMsg);
            DebugTrace.action(() -> log.info("AbstractRelRecord.pullDataRelRecord:pgsCtx:{}", pgsCtx));
        }
        return bookInfo;
    }


    /**
     * Runs the init or pull step for each book type and permitted org. Orgs the user lacks
     * permission on are removed, and each book needs its org lock. Init always runs on the
     * ThreadService pool; a pull does so only when ENABLE_NEW_PULL_DATA is on, otherwise it runs
     * inline. Afterwards it blocks on every future in submission order and finally marks the task
     * 100% finished and completed.
     */
    private void doOrgBatchExecute(boolean isInit) {
        // 获取所选组织
        Set<Long> allSupOrg = new HashSet<>(filterParam.getOrgIdLst());
        // 校验权限
        String entityId = getFormKey();
        PermissonType perType = getPermissonType();
        // Intelligent-schema runs check permission against ict_autopulldata with JTNBJYPULL
        // instead of the subclass's own form and permission type.
        if (filterParam.isIntellSchema()) {
            entityId = "ict_autopulldata";
            perType = PermissonType.JTNBJYPULL;
        }
        HasPermOrgResult permOrgResult = AccSysUtil.getAllPermOrgs(entityId, perType.getPermId());
        // Without all-org permission, the selected orgs are cut down to the granted ones; e.g.
        // selected {1,2,3} with permission on {2,3,4} leaves {2,3}.
        if (!permOrgResult.hasAllOrgPerm()) {
            allSupOrg.retainAll(permOrgResult.getHasPermOrgs());
        }
        // 所选账簿类型
        List<Long> booktypeIdLst = filterParam.getBooktypeIdLst();
        // Nothing to process: progress is forced to 100 and the task is marked finished and
        // completed, so a poller of the progress context stops waiting.
        if (allSupOrg.isEmpty() || booktypeIdLst.isEmpty()) {
            pgsCtx.setAllProgress(pgsCtx.getTaskId(), 100)
                    .setAllProgressTip(pgsCtx.getTaskId(), pgsCtx.getWrapProgressTip(pgsCtx.getTaskId()))
                    .setFinished(pgsCtx.getTaskId(), true).setCompleted(pgsCtx.getTaskId(), true);
            return;
        }
        // 初始化可接收对账记录的运营组织
        initEnableOpOrg();
        // 组织 账簿类型组合的拆分
        int totalCount;
        List<Future<AccountBookInfo>> futures;
        int finishCount = 0;
        Map<String, Date> orgInitDate = new HashMap<>(0);
        // Only a pull needs the org init dates; for init the map stays empty, so the date check in
        // the loop never rejects a book.
        if (!isInit) {
            orgInitDate = RelRecordUtils.getOrgInitDate(getFormKey(), allSupOrg,
                    new HashSet<>(booktypeIdLst));
        }
        // Each org-booktype pair is one unit of work. 100 / totalCount is integer division, so 3
        // orgs by 2 book types give 16 per book, and more than 100 pairs give 0.
        totalCount = allSupOrg.size() * booktypeIdLst.size();
        pgsCtx.setWrapSingleProgress(pgsCtx.getTaskId(), 100 / totalCount);
        futures = new ArrayList<>(allSupOrg.size());
        // The org locks this run holds, by key, until its books have ended.
        Map<String, DLock> orgLocks = new HashMap<>(INIT_CAPACITY);
        for (Long bookTypeId : booktypeIdLst) {
            List<AccountBookInfo> bookInfos = AccountBookInfo.of(allSupOrg, bookTypeId);
            // 创建抽取进度
            PullRecordProgress pullRecordProgress = PullRecordProgress.createProgress(pgsCtx, bookInfos);
            Set<Long> bookInfoOrgs = bookInfos.stream().map(AccountBookInfo::getOrgId).collect(Collectors.toSet());
            // Only the init branch reads this map: a book whose earliest record is an init record
            // is not initialised again.
            Map<String, Tuple<Long, String>> earliestRecord = isInit ? getEarliestRecord(bookTypeId, bookInfoOrgs) : new HashMap<>();
            for (AccountBookInfo bookInfo : bookInfos) {
                //判断是否取消
                boolean cancel = pgsCtx.isCancel(pgsCtx.getTaskId());
                // Cancelling returns at once: futures already submitted are not awaited and the
                // task is not marked finished here.
                if (cancel) {
                    log.info("- pulldata - isCancle: true {} {}", bookInfo.getOrgId(), bookInfo.getOrgName());
                    orgLocks.values().forEach(DLock::unlock);
                    return;
                }
                String cacheKey = CacheKey.getUserKey(bookInfo.getOrgId(),
                        bookInfo.getBookTypeId());
                String initOrgKey = CacheKey.getKey(bookInfo.getOrgId(), bookInfo.getBookTypeId());
                // A pull is refused for a book whose org init date lies after the begin book date;
                // the org name and a localized message go to the distributed cache and the loop
                // moves to the next book.
                if (!isInit && Objects.nonNull(orgInitDate.get(initOrgKey))
                        && orgInitDate.get(initOrgKey).after(filterParam.getBeginBookDate())) {
                    cache.put(cacheKey, bookInfo.getOrgName());
                    cache.put(
                            cacheKey + "_error",
                            String.format(ResManager.loadKDString("已抽取过总账业务数据（组织：%1$s），"
                                            + "初始化记账日期不能大于总账业务日期。",
                                    "AbstractRelRecord_0", "fi-ict-business"), bookInfo.getOrgName()));
                    continue;
                }
                pgsCtx.setWrapProgressTip(
                        pgsCtx.getTaskId(),
                        String.format(ICTResManagerUtils.getPgsDataPullStarted(),
                                bookInfo.getOrgName(), finishCount, totalCount));
                String key = String.format(orgAndBookTypeKey, bookInfo.getOrgId(), LockKey.getLockKeyByVerifyType(getVerifyType()));
                // tryLock does not wait: when another run holds the org lock the book is only
                // logged and skipped, with nothing cached. The run keeps the lock until its books
                // have ended (or it is cancelled), and its other books of the org share it.
                try {
                    if (!orgLocks.containsKey(key)) {
                        DLock dLock = DLock.create(key).fastMode();
                        if (dLock.tryLock()) {
                            orgLocks.put(key, dLock);
                        }
                    }
                    if (orgLocks.containsKey(key)) {
                        if (isInit) {
                            String orgAndBookTypeKeyStr = String.format(orgAndBookTypeKey, bookInfo.getOrgId(), bookInfo.getBookTypeId());
                            Tuple<Long, String> earliestPeriod = earliestRecord.get(orgAndBookTypeKeyStr);
                            if (Objects.isNull(earliestPeriod) || "false".equals(earliestPeriod.item2)) {
                                futures.add(
                                        ThreadService.submit(() -> importInitBal(bookInfo),
                                            TaskType.ICT_SYNDATA_INITDATA,
                                            RequestContext.getOrCreate()));
                            }
                        } else {
                            // In a pull, books with a start period id of 0 or less are skipped
                            // without any log or cached error.
                            if (bookInfo.getStartPeriodId() > 0L) {
                                //启用新的拉取数据逻辑时，采用多线程拉取
                                if (ICTConfiguration.ENABLE_NEW_PULL_DATA.getBoolean()) {
                                    futures.add(
                                            ThreadService.submit(() -> pullDataRelRecord(pullRecordProgress, bookInfo),
                                                TaskType.ICT_SYNDATA_INITDATA,
                                                RequestContext.getOrCreate()));
                                } else {
                                    // Inline run: no future is added, so the awaiting loop below
                                    // writes no per-book progress for this book.
                                    pullDataRelRecord(pullRecordProgress, bookInfo);
                                }
                            }
                        }
                    } else {
                        log.info("- pulldata - 【数据抽取】:" + "组织{}-{}正在抽取数据，请稍后再试！", bookInfo.getOrgId(), bookInfo.getOrgName());
                    }
                } catch (Exception e) {
                    cache.put(cacheKey, bookInfo.getOrgName());
                    cache.put(cacheKey + "_error", e.getMessage());
                    log.error(e);
                }
            }
        }
        log.info("- pulldata - futures: {}", futures.size());
        // 等待线程执行完成
        for (Future<AccountBookInfo> future : futures) {
            try {
                // get blocks until that book's task ends; an InterruptedException or
                // ExecutionException is only logged and the loop continues with the next future.
                AccountBookInfo bookInfo = future.get();
                boolean cancel = pgsCtx.isCancel(pgsCtx.getTaskId());
                if (cancel) {
                    log.info("- pulldata - isCancle: true {} {}", bookInfo.getOrgId(), bookInfo.getOrgName());
                    orgLocks.values().forEach(DLock::unlock);
                    return;
                }
                finishCount++;
                //新拉取数据逻辑直接在拉取数据接口中设置进度
                if (ICTConfiguration.ENABLE_NEW_PULL_DATA.getBoolean()) continue;
                // E.g. the third of six books finishing sets wrap progress to 3*100/6 = 50, which
                // is then copied into the overall progress.
                pgsCtx.setWrapProgress(pgsCtx.getTaskId(), finishCount * 100 / totalCount);
                pgsCtx.setWrapProgressTip(
                        pgsCtx.getTaskId(),
                        String.format(ICTResManagerUtils.getPgsDataPullFinished(),
                                bookInfo.getOrgName(), finishCount, totalCount));
                pgsCtx.setAllProgress(pgsCtx.getTaskId(),
                        pgsCtx.getWrapProgress(pgsCtx.getTaskId()))
                        .setAllProgressTip(pgsCtx.getTaskId(),
                                pgsCtx.getWrapProgressTip(pgsCtx.getTaskId()));
                // Pushes the updated progress context to the shared cache under the task id so
                // other requests can read it.
                ProcessUtils.cacheProgressContext(pgsCtx.getTaskId(), pgsCtx);
            } catch (InterruptedException | ExecutionException e) {
                log.error(e);
            }
        }
        orgLocks.values().forEach(DLock::unlock);
        // 设置任务完成
        pgsCtx.setWrapProgressTip(
                pgsCtx.getTaskId(),
                String.format(ICTResManagerUtils.getPgsDataPullCompleted(), totalCount, totalCount));
        // Reached only when no cancel was seen; sets the final 100% state and caches it once more.
        pgsCtx.setAllProgress(pgsCtx.getTaskId(), 100)
                .setAllProgressTip(pgsCtx.getTaskId(), pgsCtx.getWrapProgressTip(pgsCtx.getTaskId()))
                .setFinished(pgsCtx.getTaskId(), true).setCompleted(pgsCtx.getTaskId(), true);
        ProcessUtils.cacheProgressContext(pgsCtx.getTaskId(), pgsCtx);
    }


    /**
     * Builds records for one slice of vouchers, drops those whose voucher entry already has a
     * record in getFormKey(), and saves the rest. An empty build only writes a 'no matching
     * voucher' log entry for the book and the current user.
     */
    private void batchSaveRelRecords(AccountBookInfo acctBook, List<Long> voucherIds,
            Map<String, DynamicObject> pullLogMap) {
        List<RelRecord> records = buildRelRecords(acctBook, voucherIds, pullLogMap);
        if (records.size() == 0) {
            String msg = ResManager.loadKDString("没有匹配到凭证数据",
                    "AbstractRelRecord_1", "fi-ict-business");
            // The log goes under getLogFormKey() with the flag "2" and nothing is saved for this
            // slice.
            PullDataLogUtils.insertPullAcctLog(getLogFormKey(),
                    Long.valueOf(RequestContext.get().getUserId()), acctBook.getOrgId(), acctBook.getBookTypeId(),
                    msg, "2");
            return;
        }

        Set<Long> entryIds = new HashSet<>(INIT_CAPACITY);
        for (RelRecord record : records) {
            entryIds.add(record.getVoucherEntryId());
        }
        // 判断分录数据是否含有对账记录
        QFilter fEntryIds = new QFilter("voucherentry", "in", entryIds);
        List<DynamicObject> values = new ArrayList<>(INIT_CAPACITY);
        List<Long> voucherentry = new ArrayList<>(INIT_CAPACITY);
        // Existing records for these entries are streamed. Each is kept for warnLog, and its entry
        // id is taken out of entryIds. Both lists are flushed every MAX_COUNT rows so they never
        // exceed that size.
        QueryServiceHelper.query(getFormKey(),
                        "voucherentry,bookeddate,booktype,org,voucherid,billno,vouchertype,vouchertype.name",
                        new QFilter[] {fEntryIds})
                .forEach(value -> {
                    values.add(value);
                    voucherentry.add(value.getLong("voucherentry"));
                    if (values.size() == MAX_COUNT) {
                        PullDataLogUtils.warnLog(getLogFormKey(), values);
                        entryIds.removeAll(voucherentry);
                        values.clear();
                        voucherentry.clear();
                    }
                });
        // Flushes the tail that did not reach a full MAX_COUNT chunk, so every existing record is
        // reported and removed from entryIds.
        if (values.size() > 0) {
            PullDataLogUtils.warnLog(getLogFormKey(), values);
            entryIds.removeAll(voucherentry);
            values.clear();
            voucherentry.clear();
        }
        // 凭证分录已存在对账记录时，不再保存
        records.removeIf(next -> !entryIds.contains(next.getVoucherEntryId()));
        saveRelRecords(records);
    }

    private List<RelRecord> buildRelRecords(AccountBookInfo acctBook, List<Long> voucherIds,
            Map<String, DynamicObject> pullLogMap) {
        // 按组织对账簿类型对期间进行分组，由于后续的校验需要会过滤掉一部分凭证，因此在此处生成校验日志实体
        Map<String, List<DynamicObject>> vchGroupMap = vouchersGroupMap(acctBook, voucherIds);
        // pullLogMap uses the same 'org-booktype-period' keys and lives for the whole book, so a
        // later slice replaces the log object an earlier slice made for the same period.
        buildPullLog(vchGroupMap, pullLogMap);
        return buildRelRecords(acctBook, vchGroupMap);
    }


    /**
     * 按组织-账簿类型-期间对凭证分组，跳过上次抽取后未修改的凭证
     *
     * @param acctBook   账簿摘要
     * @param voucherIds 凭证id
     * @return
     */
    private Map<String, List<DynamicObject>> vouchersGroupMap(AccountBookInfo acctBook,
            List<Long> voucherIds) {
        // Holds the newest pull timestamp per period from ict_pulldatalog for this book and verify
        // type, keyed the same way as the groups below.
        Map<String, Long> lastPullRecordMap = lastPullRecord(acctBook);
        Map<String, List<DynamicObject>> vchGroupMap = new HashMap<>(INIT_CAPACITY);
        // Loads the full vouchers with their entries, since buildRecords reads entry fields and
        // dealWithCommonFields reads header fields.
        DynamicObject[] voucherList = BusinessDataServiceHelper.load(voucherIds.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("gl_voucher"));

        for (DynamicObject voucher : voucherList) {
            Long orgId = voucher.getLong("org.id");
            Long bookTypeId = voucher.getLong("booktype.id");
            Long periodId = voucher.getLong("period.id");
            String key = String.format("%s-%s-%s", orgId, bookTypeId, periodId);
            Long timestamp = lastPullRecordMap.get(key);
            // A voucher is kept if its period was never pulled or it changed after the last pull;
            // with a last pull at t=1000, a voucher modified at 900 is skipped and one modified at
            // 1200 is kept.
            if (Objects.isNull(timestamp) || voucher.getDate("modifytime").getTime() > timestamp) {
                List<DynamicObject> vouchers =
                        vchGroupMap.computeIfAbsent(key, p -> new ArrayList<>(INIT_CAPACITY));
                vouchers.add(voucher);
            }
        }
        if (DebugTrace.enable()) {
            log.info(" - pulldata - voucherList:{}", voucherIds);
            log.info(" - pulldata - lastPullRecordMap:{} ", lastPullRecordMap);
            log.info(" - pulldata - vchGroupMap:{} ", vchGroupMap.keySet());
        }
        return vchGroupMap;
    }

    /**
     * Creates one unsaved ict_pulldatalog object per group by cloning a blank template. Each gets
     * the verify type, the org, booktype and period from the key, the current timestamp and status
     * C.
     */
    private void buildPullLog(Map<String, List<DynamicObject>> vchGroupMap,
            Map<String, DynamicObject> pullLogMap) {
        // 生成新的抽取日志
        DynamicObject pulldatalog = BusinessDataServiceHelper.newDynamicObject("ict_pulldatalog");
        CloneUtils cloneUtils = new CloneUtils(false, true);

        for (String key : vchGroupMap.keySet()) {
            // Relies on the 'org-booktype-period' format from vouchersGroupMap; the three parts
            // are parsed in that order as ids.
            String[] strs = key.split("-");
            DynamicObject pulllog = (DynamicObject) cloneUtils
                    .clone(pulldatalog.getDynamicObjectType(), pulldatalog);
            pulllog.set("type", getVerifyType().getVerifyTypeValue());
            pulllog.set(PullDataLogField.id_("org"), Long.valueOf(strs[0]));
            pulllog.set(PullDataLogField.id_("booktype"), Long.valueOf(strs[1]));
            pulllog.set(PullDataLogField.id_("period"), Long.valueOf(strs[2]));
            pulllog.set("timestamp", TimeServiceHelper.getTimeStamp());
            pulllog.set("billstatus", "C");
            pullLogMap.put(key, pulllog);
        }
    }

    /**
     * Concatenates the records of every period group; the scheme-entry cache makes the later
     * groups of the same book reuse the first lookup.
     */
    private List<RelRecord> buildRelRecords(AccountBookInfo acctBook, Map<String, List<DynamicObject>> vchGroupMap) {
        List<RelRecord> relRecords = new ArrayList<>(INIT_CAPACITY);
        for (Entry<String, List<DynamicObject>> entry : vchGroupMap.entrySet()) {
            List<DynamicObject> vouchers = entry.getValue();
            relRecords.addAll(buildRecords(acctBook, vouchers));
        }
        return relRecords;
    }

    /**
     * Turns vouchers into records. Each entry's item master id is matched to a scheme entry
     * directly or through a child item set. Entries without an assist group, without a scheme
     * entry, flagged by nonZero or missing from vchEntryIds are skipped. AssgrpHandler then
     * processes the list, and records whose operating org is not enabled are dropped.
     */
    private List<RelRecord> buildRecords(AccountBookInfo acctBook,
            List<DynamicObject> vouchers) {
        // 获取对账方案分录信息
        Map<AcctOrCfItemGroupKey, VerifySchemeEntry> itemMap = bookInfoToSchemaEntry
                .get(acctBook);
        // First use for this book loads and caches its scheme entries; later slices and groups
        // read the cached map.
        if (Objects.isNull(itemMap)) {
            itemMap = loadSchemeEntryInfo(acctBook);
            bookInfoToSchemaEntry.put(acctBook, itemMap);
        }
        // Voucher entries are matched by master id, the same id that loadSchemeEntryInfo uses for
        // scheme keys.
        String itemFieldName = getVchItemField() + ".masterid";
        String itemAssgrpFieldName = getVchItemAssgrpField() + ".id";

        List<RelRecord> relRecords = new ArrayList<>();

        log.info("- pulldata - 同步凭证数:" + vouchers.size());
        for (DynamicObject voucher : vouchers) {
            long bookTypeId = voucher.getLong("booktype.id");
            DynamicObjectCollection vchEntries = voucher.getDynamicObjectCollection("entries");
            for (DynamicObject vchEntry : vchEntries) {
                Long itemId = vchEntry.getLong(itemFieldName);
                // The key uses the voucher's own booktype, which matches scheme keys built from
                // the scheme row's booktype.
                AcctOrCfItemGroupKey acctOrCfItemGroupKey = AcctOrCfItemGroupKey.of(bookTypeId,
                        itemId);
                long assgrpId = vchEntry.getLong(itemAssgrpFieldName);
                VerifySchemeEntry schemeEntry = null;
                if (Objects.nonNull(itemMap.get(acctOrCfItemGroupKey))) {
                    schemeEntry = itemMap.get(acctOrCfItemGroupKey);
                } else {
                    // Fallback when the item itself is not a scheme key: each scheme entry's child
                    // set is searched. There is no break, so if several entries list the item, the
                    // one visited last in HashMap order is used.
                    for (Entry<AcctOrCfItemGroupKey, VerifySchemeEntry> item : itemMap.entrySet()) {
                        if (item.getValue().getChildItemIds().contains(acctOrCfItemGroupKey)) {
                            schemeEntry = item.getValue();
                        }
                    }
                }

                if (DebugTrace.enable()) {
                    log.info("- pulldata - assgrpId:{},schemeEntry{},vchEntry:{},itemMap:{} ", assgrpId, schemeEntry == null, vchEntry, itemMap);
                }

                // 核算项目为空和科目不匹配不再保存;优化：遍历时过滤
                if (assgrpId == 0L || schemeEntry == null) {
                    continue;
                }
                //凭证分录不在本次查询范围内或金额为0时，不再保存
                if (nonZero(vchEntry) || !vchEntryIds.contains(vchEntry.getLong("id"))) {
                    continue;
                }

                // 生成对账记录
                RelRecord record = buildSingleRelRecord(acctBook, vchEntry);
                // 填充公共字段
                record = dealWithCommonFields(voucher, vchEntry, schemeEntry, record, acctBook);
                relRecords.add(record);
            }
        }
        // 运营组织处理  /*中性辅助核算项*/
        new AssgrpHandler().handle(relRecords);
        DebugTrace.action(() -> log.info("- pulldata - isEnableFilterOpOrg:{}", isEnableFilterOpOrg));
        // 过滤不存在的运营组织对账数据
        relRecords.removeIf(record -> !isEnableOpOrg(record.getOporg()));
        // With op-org filtering on, only records whose oporg is in enableOrgIds remain; with it
        // off, or before initEnableOpOrg ran, all records remain.
        return relRecords;
    }

    /**
     * A true result makes buildRecords skip the entry; the base returns true, so with it no entry
     * is ever turned into a record.
     */
    protected boolean nonZero(DynamicObject vchEntry) {
        return true;
    }

    /**
     * Builds the type-specific record for one voucher entry. The result goes straight into
     * dealWithCommonFields, which calls setters on it, so it must not be null; the base returns
     * null.
     */
    protected RelRecord buildSingleRelRecord(AccountBookInfo acctBook,
            DynamicObject vchEntry) {
        return null;
    }

    /**
     * Receives the final, de-duplicated records of one slice; the base does nothing with them.
     */
    public void saveRelRecords(List<RelRecord> records) {
    }


    /**
     * 创建对账记录动态对象并填充通用字段
     *
     * @param record     对账记录
     * @param recordType 对账记录类型
     * @return
     */
    protected DynamicObject createDynamicObject(RelRecord record, DynamicObjectType recordType) {
        // The object is new and unsaved; only the shared columns from buildCommonFields are set,
        // including billstatus A.
        DynamicObject dynRecord = new DynamicObject(recordType);
        // 填充单行信息
        buildCommonFields(record, dynRecord);
        return dynRecord;
    }

    /**
     * Copies ids, dates, numbers and descriptions from the voucher and entry onto the record. It
     * tags the record with the scheme's transaction type and scheme master id, then parses the
     * assist group into oporg and common assist text.
     */
    protected RelRecord dealWithCommonFields(DynamicObject voucher, DynamicObject vchEntry,
            VerifySchemeEntry schemeEntry, RelRecord record,
            AccountBookInfo acctBook) {
        record.setVoucherId(voucher.getLong("id"));
        record.setVoucherEntryId(vchEntry.getLong("id"));
        record.setOrg(acctBook.getOrgId());
        record.setBooktype(acctBook.getBookTypeId());
        // Both period and ori_period start as the voucher's period.
        record.setPeriod(voucher.getLong("period.id"));
        record.setOri_period(voucher.getLong("period.id"));
        // One timestamp for both fields, so a fresh record has equal create and last-update times.
        Date createTime = TimeServiceHelper.now();
        record.setCreatetime(createTime);
        record.setLastupdatetime(createTime);
        record.setBookedate(voucher.getDate("bookeddate"));
        // The entry's business date wins; the voucher's business date is used only when the entry
        // has none.
        Date bizDate = vchEntry.getDate("ebizdate");
        if (bizDate == null) {
            bizDate = voucher.getDate("bizdate");
        }
        record.setBizdate(bizDate);
        record.setRelevanceType(schemeEntry.getTransactionType());
        record.setReconscheme(schemeEntry.getScheme().getMasterId());
        record.setEdescription(vchEntry.getString("edescription"));
        record.setBillno(voucher.getString("billno"));
        record.setSourcetype(voucher.getString("sourcetype"));
        // Fixed source-system id written on every pulled record.
        record.setSourcesys("83bfebc8000017ac");
        record.setVouchertype(voucher.getLong("vouchertype.id"));
        record.setVouchertypeName(voucher.getString("vouchertype.name"));
        record.setVchcreator(voucher.getLong("creator.id"));
        record.setStatus("0");

        // 设置运营组织 & 通用核算项
        String assgrpVal = vchEntry.getString(getVchItemAssgrpField() + ".value");
        // The assist group value is a JSON object of flexfield to item id; when it is empty the
        // record gets no oporg, no opposite item and no common assist text.
        if (!StringUtils.isEmpty(assgrpVal)) {
            Map<String, Object> assgrpVals = JSONObject.parseObject(assgrpVal);
            buildAssgrpVals(schemeEntry, record, assgrpVals);
        }
        record.setRelevanceType(schemeEntry.getTransactionType());
        return record;
    }


    /**
     * Splits the entry's assist values: the one under the scheme's interior flexfield gives the
     * opposite value source and item, plus oporg when it refers to bos_org; values under the
     * scheme's common flexfields become 'flexfield=id' text. Other flexfields are ignored.
     */
    protected void buildAssgrpVals(VerifySchemeEntry schemeEntry, RelRecord record,
            Map<String, Object> assgrpVals) {
        List<String> commonAssgrpVals = new ArrayList<>(INIT_CAPACITY);
        // The value-source map is loaded once and reused for every record of this instance.
        if (Objects.isNull(valueSource)) {
            valueSource = queryFlexFieldAndValSource();
        }
        for (Entry<String, Object> assgrpEntry : assgrpVals.entrySet()) {
            String flexField = assgrpEntry.getKey();
            Object flexId = assgrpEntry.getValue();
            if (flexField.equals(schemeEntry.getInteriorAssgrp())) {
                String valSource = valueSource.get(flexField);
                // A flexfield with no known value source leaves the opposite data unset for this
                // record.
                if (StringUtils.isEmpty(valSource)) {
                    continue;
                }
                // 记录中性辅助核算项数据类型和值
                record.setOppValueSource(valSource);
                record.setOppFlexItemId(flexId);
                if ("bos_org".equals(valSource)) {
                    // For org-valued items the item id itself is the operating org, e.g.
                    // {"f1":"1001"} with f1 interior and bos_org gives oporg 1001.
                    record.setOporg(Long.parseLong(flexId.toString()));
                }
            } else if (schemeEntry.getCommonAssgrps().contains(flexField)) {
                // 记录通用辅助核算项数据
                commonAssgrpVals.add(assgrpEntry.toString());
            }
        }
        // Map entries print as 'key=value', so {f2:20, f3:30} with both common gives 'f2=20,f3=30'
        // in map iteration order; with none the text is empty.
        record.setCommonAssgrp(String.join(",", commonAssgrpVals));
    }

    /**
     * 获取对账方案分录信息
     *
     * @param acctBook 账簿模型
     * @return 对账方案分录，key是<账簿类型-科目/现金流量项目>,value是对账方案分录
     */
    public Map<AcctOrCfItemGroupKey, VerifySchemeEntry> loadSchemeEntryInfo(
            AccountBookInfo acctBook) {
        // 科目/辅助属性中的核算类型，key为核算类型.id
        if (Objects.isNull(asstActTypeMap)) {
            // Loaded on the first call and reused for every book of this instance.
            asstActTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", null);
        }
        List<QFilter> filters = new ArrayList<>(INIT_CAPACITY);
        // 已启用过滤条件
        filters.add(BaseDataServiceHelper.getBaseDataFilter("ict_verifyscheme", acctBook.getOrgId()));
        filters.add(new QFilter("transactiontype", "in", getTransactionType()));
        filters.add(new QFilter("enable", "=", "1"));
        Map<AcctOrCfItemGroupKey, VerifySchemeEntry> schemaEntry = new HashMap<>(INIT_CAPACITY);
        // Each row is one scheme entry combined with one common assist value, so one scheme entry
        // can arrive as several rows.
        try (DataSet schemaDs = QueryServiceHelper.queryDataSet(getClass().getName(), "ict_verifyscheme", selectFields, filters.toArray(new QFilter[0]), null)) {
            for (Row row : schemaDs) {
                VerifyScheme verifyScheme = new VerifyScheme();
                verifyScheme.setId(row.getLong("id"));
                verifyScheme.setMasterId(row.getLong("masterid"));
                verifyScheme.setTransactionType(row.getString("transactiontype"));

                VerifySchemeEntry verifySchemeEntry = new VerifySchemeEntry();
                verifySchemeEntry.setScheme(verifyScheme);

                verifySchemeEntry.setAccountId(row.getLong("acctmasterid"));
                verifySchemeEntry.setCashflowitemId(row.getLong("cfmasterid"));
                Long commonBaseDataId = row.getLong("commonbasedata");
                String commonAssgrp = "";
                // commonAssgrp stays "" when the row has no common base data or its id is not in
                // the cached types, giving a set holding only "".
                DynamicObject baseData = asstActTypeMap.get(commonBaseDataId);
                if (baseData != null) {
                    commonAssgrp = baseData.getString("flexfield");
                }

                Set<String> commonAssgrps = new HashSet<>(1);
                commonAssgrps.add(commonAssgrp);
                verifySchemeEntry.setCommonAssgrps(commonAssgrps);

                verifySchemeEntry.setInteriorAssgrp(row.getString("interiorassgrp"));
                log.info("-verifySchemeEntry:{}", verifySchemeEntry);
                // 生成<科目 - 自己及其子科目>映射
                Set<AcctOrCfItemGroupKey> allSubAcctOrCfItemGroupKeys = new HashSet<>(128);
                Set<Long> childrenIds = null;

                Long bookTypeId = row.getLong("booktype");
                AcctOrCfItemGroupKey acctOrCfItemGroupKey;
                // Record forms of type ict_relacctrecord key schemes by account; all others key
                // them by cash-flow item.
                if (isAccountVerify()) {
                    acctOrCfItemGroupKey = AcctOrCfItemGroupKey.of(bookTypeId,
                            verifySchemeEntry.getAccountId());
                    // Children are fetched only for a key not yet stored; a repeat key leaves
                    // childrenIds null.
                    if (Objects.isNull(schemaEntry.get(acctOrCfItemGroupKey))) {
                        childrenIds = AccountServiceHelper.getChildrenIdsByAcctNumber(
                                acctBook.getOrgId(), verifySchemeEntry.getAccountId(), true, false);
                    }
                } else {
                    acctOrCfItemGroupKey = AcctOrCfItemGroupKey.of(bookTypeId,
                            verifySchemeEntry.getCashflowitemId());
                    if (Objects.isNull(schemaEntry.get(acctOrCfItemGroupKey))) {
                        childrenIds = AccountServiceHelper.getChildrenIdsByCfItemNumber(
                                acctBook.getOrgId(), verifySchemeEntry.getCashflowitemId(), true, false);
                    }
                }
                // A row whose key is already stored is not put, so the first row for each key
                // decides the entry, and a further row of the same scheme adds its common assist
                // type to it; child keys carry the row's booktype.
                VerifySchemeEntry storedEntry = schemaEntry.get(acctOrCfItemGroupKey);
                if (Objects.nonNull(childrenIds)) {
                    for (Long childrenId : childrenIds) {
                        allSubAcctOrCfItemGroupKeys.add(AcctOrCfItemGroupKey.of(bookTypeId, childrenId));
                    }
                    verifySchemeEntry.setChildItemIds(allSubAcctOrCfItemGroupKeys);
                    schemaEntry.put(acctOrCfItemGroupKey, verifySchemeEntry);
                } else if (Objects.nonNull(storedEntry)
                        && storedEntry.getScheme().getMasterId().equals(verifyScheme.getMasterId())) {
                    storedEntry.getCommonAssgrps().add(commonAssgrp);
                }
            }
        }
        return schemaEntry;
    }

    /**
     * Maps every shared RelRecord field onto the same-named column of the record object; the value
     * types must match the columns of the subclass's record form.
     */
    private void buildCommonFields(RelRecord record, DynamicObject dynRecord) {
        dynRecord.set("voucherid", record.getVoucherId());
        dynRecord.set("voucherentry", record.getVoucherEntryId());
        dynRecord.set("assgrp", record.getAssgrp());
        dynRecord.set("org", record.getOrg());
        dynRecord.set("booktype", record.getBooktype());
        dynRecord.set("oporg", record.getOporg());
        dynRecord.set("createtime", record.getCreatetime());
        dynRecord.set("lastupdatetime", record.getLastupdatetime());
        dynRecord.set("commonassgrp", record.getCommonAssgrp());
        dynRecord.set("dc", record.getDc());
        dynRecord.set("period", record.getPeriod());
        dynRecord.set("status", record.getStatus());
        dynRecord.set("currency", record.getCurrency());
        dynRecord.set("isinitrecord", record.getIsinitrecord());
        dynRecord.set("relevancetype", record.getRelevanceType());
        dynRecord.set("reconscheme", record.getReconscheme());
        dynRecord.set("bookeddate", record.getBookedate());
        dynRecord.set("ori_period", record.getOri_period());
        dynRecord.set("bizdate", record.getBizdate());
        dynRecord.set("edescription", record.getEdescription());
        dynRecord.set("billno", record.getBillno());
        dynRecord.set("sourcetype", record.getSourcetype());
        dynRecord.set("sourcesys", record.getSourcesys());
        dynRecord.set("vouchertype", record.getVouchertype());
        dynRecord.set("vchcreator", record.getVchcreator());
        // 置为已抽取
        dynRecord.set("billstatus", "A");
    }


    /**
     * 查询最早对账记录的期间
     *
     * @param bookTypeId
     * @param orgIds
     * @return
     */
    protected Map<String, Tuple<Long, String>> getEarliestRecord(Long bookTypeId, Set<Long> orgIds) {
        // Finds the earliest record for the given orgs and book type, mapped by '<org>_<booktype>'
        // to its ori_period and isinitrecord as "true" or "false".
        Map<String, Tuple<Long, String>> recordMap = new HashMap<>(INIT_CAPACITY);
        // Rows come in ori_period order, so the first row of each org and book type is its
        // earliest.
        BatchProcessUtil.batchProcess(orgIds, batchData -> {
            QFilter filter = new QFilter("org", "in", batchData);
            filter.and("booktype", "=", bookTypeId);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), getFormKey(), StringUtils.join(earliestRecordFields, ','),
                    new QFilter[] {filter}, "ori_period asc")) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    String key = String.format(orgAndBookTypeKey, next.getLong("org"), next.getLong("booktype"));
                    recordMap.putIfAbsent(key, Tuple.create(next.getLong("ori_period"), next.getBoolean("isinitrecord").toString()));
                }
            }
            return null;
        });

        return recordMap;
    }

    /**
     * Fills each (item id → value) map by value source. For bos_org, an enabled org item maps to
     * itself. For other sources, an item maps to its internal company when that company is
     * non-zero and enabled. Items that fail keep their old value.
     */
    protected void completeInterAssgrpMap(Map<String, Map<Long, Long>> interAssgrpMap) {
        for (Entry<String, Map<Long, Long>> entry : interAssgrpMap.entrySet()) {
            String valueSource = entry.getKey();
            if ("bos_org".equals(valueSource)) {
                for (Entry<Long, Long> longEntry : entry.getValue().entrySet()) {
                    Long interAssgrpValue = longEntry.getKey();
                    if (isEnableOpOrg(interAssgrpValue)) {
                        longEntry.setValue(interAssgrpValue);
                    }
                }
            } else {
                // One batched lookup per value source instead of one per item.
                Map<Long, Long> interCompanyMap = getInterCompany(valueSource,
                        entry.getValue().keySet());
                for (Entry<Long, Long> longEntry : entry.getValue().entrySet()) {
                    Long interCompany = interCompanyMap.get(longEntry.getKey());
                    if (Objects.nonNull(interCompany) && 0L != interCompany
                            && isEnableOpOrg(interCompany)) {
                        longEntry.setValue(interCompany);
                    }
                }
            }
        }
    }

    /**
     * 获取基础资料-内部核算公司信息
     */
    protected Map<Long, Long> getInterCompany(String baseDataNo, Set<Long> baseDataIds) {
        // Returns item id to internal company id for the given base data, or an empty map when the
        // value source is not in valueSourceType.
        Map<Long, Long> internalCompanyIdMap = new HashMap<>(baseDataIds.size());
        if (valueSourceType.contains(baseDataNo)) {
            QFilter filter = new QFilter("id", "in", baseDataIds);
            Map<Object, DynamicObject> internalCompanyMap = BusinessDataServiceHelper.loadFromCache(
                    baseDataNo, "id, internal_company", filter.toArray());
            internalCompanyMap.forEach((k, v) -> {
                // Items with no internal company, id 0, are left out of the result.
                long internalCompanyId = v.getLong("internal_company_id");
                if (internalCompanyId > 0) {
                    internalCompanyIdMap.put(v.getLong("id"), internalCompanyId);
                }
            });
        }
        return internalCompanyIdMap;
    }

    /**
     * 根据开始记账日期获取期间
     *
     * @param acctBook
     * @return
     */
    protected DynamicObject getPeriodByDate(AccountBookInfo acctBook) {
        // Finds the period containing the begin book date for the book's period type. With no such
        // period it fails with a business exception naming the org and the date formatted in the
        // user's date format.
        DynamicObject periodDyn = PeriodUtil.getPeriodByDate(filterParam.getBeginBookDate(),
                acctBook.getPeriodTypeId());
        if (Objects.isNull(periodDyn)) {
            String beginBookdate = FormatFactory.get(FormatTypes.Date)
                    .getFormat(InteServiceHelper
                            .getUserFormat(RequestContext.get().getCurrUserId()))
                    .format(filterParam.getBeginBookDate());
            throw new KDBizException(
                    ResManager.loadKDString(
                                    "初始化失败（组织：%1$s；记账日期：%2$s），“内部交易对账”的初始化日期不在“总账”启用期间至当前期间范围内。",
                                    "AbstractRelRecord_2", "fi-ict-business", acctBook.getOrgName(), beginBookdate));
        }
        return periodDyn;
    }

    /**
     * 查询所有参照系统字段
     *
     * @return
     */
    public Map<String, String> queryFlexFieldAndValSource() {

        // Maps each flexfield to its value source for all assist types whose source is in the
        // account value-source list; a repeated flexfield keeps the last row read.
        Map<String, String> map = new HashMap<>(INIT_CAPACITY);
        List<String> valSource = AccountServiceHelper.getValueSource();
        try (DataSet dSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_asstacttype", "valuesource,flexfield",
                new QFilter[] {new QFilter("valuesource", "in", valSource)}, null)) {
            for (Row row : dSet) {
                map.put(row.getString("flexfield"), row.getString("valuesource"));
            }
        }
        return map;
    }

    /**
     * 通过核算项目ID 获取核算组中 所有的核算类型和核算项
     *
     * @param assgrpId
     * @return
     */
    protected Map<String, Long> getAssgrpMap(Long assgrpId) {
        // Reads the assist group's entries from gl_assist_bd, keyed by type; a repeated type keeps
        // the last value read, and an unknown group id gives an empty map.
        Map<String, Long> assgrpValue = new HashMap<>(INIT_CAPACITY);
        QFilter[] fhg = {new QFilter("hg", "=", assgrpId)};
        try(DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist_bd", "asstype,assval", fhg, null);){
            while (ds.hasNext()) {
                Row next = ds.next();
                assgrpValue.put(next.getString("asstype"), next.getLong("assval"));
            }
        }

        return assgrpValue;
    }


    private Map<String, Long> lastPullRecord(AccountBookInfo acctBook) {
        Map<String, Long> result = new HashMap<>(INIT_CAPACITY);

        QFilter fOrg = new QFilter("org", "=", acctBook.getOrgId());
        QFilter fBooktype = new QFilter("booktype", "=", acctBook.getBookTypeId());
        QFilter ftype = new QFilter("type", "=", getVerifyType().getVerifyTypeValue());
        // Keeps only the newest timestamp per period from this book's pull logs for this verify
        // type.
        try (DataSet ds =
                QueryServiceHelper.queryDataSet(getClass().getName(), "ict_pulldatalog",
                        "org,booktype,period,timestamp", new QFilter[]{fOrg, fBooktype, ftype},
                        null).groupBy(new String[]{"org", "booktype", "period"}).max("timestamp")
                        .finish()) {
            while (ds.hasNext()) {
                Row next = ds.next();
                // Keys use the book's own org and booktype, so they match the 'org-booktype-period'
                // keys from vouchersGroupMap.
                String key = String.format("%s-%s-%s", acctBook.getOrgId(), acctBook.getBookTypeId(), next.getLong("period"));
                result.put(key, next.getLong("timestamp"));
            }
        }
        return result;
    }

    /**
     * 构建凭证过滤条件
     *
     * @param bookInfo
     * @param verifySchemas
     * @return
     */
    protected QFilter[] buildQfilter(AccountBookInfo bookInfo, DynamicObject[] verifySchemas) {
        // Builds one combined voucher filter: the book's org and booktype, a date range, status C,
        // excluded source types "1" and "2", a floor at the init period, items of the scheme, and
        // any extension-plugin conditions.
        QFilter qFilter = new QFilter("org", "=", bookInfo.getOrgId());
        qFilter.and(new QFilter("booktype", "=", bookInfo.getBookTypeId()));

        // Intelligent-schema runs select by modification time in [begin, end) instead of period
        // and booked date.
        if (filterParam.isIntellSchema()) {
            qFilter.and(new QFilter("modifytime", ">=", filterParam.getBeginBookDate()));
            qFilter.and(new QFilter("modifytime", "<", filterParam.getEndBookDate()));
        } else {
            // Without a begin date no period or booked-date limit is added.
            if (Objects.nonNull(filterParam.getBeginBookDate())) {
                qFilter.and(new QFilter("period", "in",
                        PeriodUtil.getPeriodIdSet(bookInfo.getPeriodTypeId(),
                                filterParam.getBeginBookDate(), filterParam.getEndBookDate())));
                qFilter.and(new QFilter("bookeddate", ">=", filterParam.getBeginBookDate()));
                qFilter.and(new QFilter("bookeddate", "<", filterParam.getEndBookDate()));
            }
        }
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(new QFilter("sourcetype", "not in", Arrays.asList("1", "2")));

        // Once an init record exists, vouchers from periods before its period are excluded.
        Long oriperiodId = getInitPeriod(bookInfo.getOrgId(), bookInfo.getBookTypeId());
        if (Objects.nonNull(oriperiodId)) {
            qFilter.and(new QFilter("period", ">=", oriperiodId));
        }

        Set<Long> itemLst = getChildNode(bookInfo.getOrgId(), verifySchemas);
        // Only vouchers with at least one entry on a scheme item, or an item from getChildNode,
        // are matched.
        qFilter.and(new QFilter("entries." + getVchItemField() + ".masterid", "in", itemLst));

        PluginProxy<IExtensibleFilter> pluginProxy =
                PluginProxy.create(IExtensibleFilter.class, "fi.ict.extpoint.IExtensibleFilter");
        // Extension filters receive the ids of the book's verify schemes, and every filter they
        // return is ANDed on.
        if (!pluginProxy.getPlugins().isEmpty()) {
            Set<Long> verifySchemeIds =
                    Arrays.stream(verifySchemas).map(x -> x.getLong("id"))
                            .collect(Collectors.toSet());
            // 合并过滤条件 schemaIds
            List<QFilter> qFilters =
                    pluginProxy.callReplace(plugin -> plugin.extVoucherFilter(verifySchemeIds));
            // 拼接额外的过滤条件
            for (QFilter filter : qFilters) {
                DebugTrace.action(() -> log.info("AbstractRelRecord.buildQfilter:qFilter:{}", filter));
                qFilter.and(filter);
            }
        }
        // Returns an array with the single combined filter; pullDataRelRecord logs element 0.
        return new QFilter[] {qFilter};
    }

    /**
     * Returns the earliest record's period only when that record is an init record; e.g. ("2001",
     * "true") gives 2001, while a "false" record or no record gives null.
     */
    private Long getInitPeriod(Long orgId, Long bookTypeId) {
        Map<String, Tuple<Long, String>> initDoneRecord = getEarliestRecord(bookTypeId, new HashSet<>(Collections.singletonList(orgId)));
        String key = String.format(orgAndBookTypeKey, orgId, bookTypeId);
        return initDoneRecord.containsKey(key)
                && Boolean.TRUE.toString().equals(initDoneRecord.get(key).item2)
                ? initDoneRecord.get(key).item1
                : null;
    }


    /**
     * Builds common assist text from the assist group's stored entries: each entry whose type is
     * one of the scheme entry's common assist types adds its 'type=value' text, as in
     * buildAssgrpVals.
     */
    protected String getCommonAssgrpValue(Long assgrpId, DynamicObject verifyEntry) {
        if (Objects.isNull(valueSource)) {
            valueSource = queryFlexFieldAndValSource();
        }
        Map<String, Long> assgrpVals = getAssgrpMap(assgrpId);
        List<String> commonAssgrpVals = new ArrayList<>();
        for (Entry<String, Long> assgrpEntry : assgrpVals.entrySet()) {
            DynamicObjectCollection commonassgrpDyn =
                    verifyEntry.getDynamicObjectCollection("commonassgrp");
            commonassgrpDyn.forEach(value -> {
                // Reads the flexfield of the base data on each common assist row of the scheme
                // entry.
                String flexfield = value.getDynamicObject("FBasedataId").getString("flexfield");
                if (flexfield.equals(assgrpEntry.getKey())) {
                    commonAssgrpVals.add(assgrpEntry.toString());
                }
            });
        }
        return String.join(",", commonAssgrpVals);
    }

    /**
     * 判断运营组织归属组织是否在可过滤组织范围内
     * @param orgId
     * @return
     */
    private boolean isEnableOpOrg(Long orgId) {
        // Returns true when filtering is off or enableOrgIds has not been loaded; otherwise only
        // orgs owning an enabled business-unit book of the selected types pass.
        if (isEnableFilterOpOrg) {
            if (enableOrgIds != null) {
                return enableOrgIds.contains(orgId);
            }
        }
        return true;
    }

    /**
     * 过滤是否启用运营组织判断
     */
    private void initEnableOpOrg() {
        // The switch is read from the root org's parameters and defaults to on; when it is on, the
        // allowed orgs are reloaded for every run.
        isEnableFilterOpOrg = ICTUtils.getBooleanParam("filteroporg", OrgUnitServiceHelper.getRootOrgId(), Boolean.TRUE);
        if (isEnableFilterOpOrg) {
            enableOrgIds = new HashSet<>(INIT_CAPACITY);
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Collects the orgs with enabled business-unit account books of the selected book
            // types from the gl database.
            sqlBuilder.append("select fid,forgid from t_bd_accountbooks where ");
            sqlBuilder.append(" fisbizunit =?", "1");
            sqlBuilder.append(" and fenable =?", "1");
            sqlBuilder.appendIn(" and fbookstypeid", filterParam.getBooktypeIdLst().toArray(new Long[0]));
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sqlBuilder)) {
                for (Row row : ds) {
                    enableOrgIds.add(row.getLong("forgid"));
                }
            }
        }
    }

    /**
     * Picks account-based over cash-flow-item-based scheme keys in loadSchemeEntryInfo.
     */
    private boolean isAccountVerify() {
        return "ict_relacctrecord".equals(getFormKey());
    }

    /**
     * Record form used for permission checks, for existing-record and earliest-record queries, and
     * for choosing account keys in isAccountVerify.
     */
    protected abstract String getFormKey();

    /**
     * Verify type used to load schemes, to tag and filter pull logs and to build the org lock key.
     */
    protected abstract VerifyType getVerifyType();

    /**
     * Transaction types a scheme must have to be loaded in loadSchemeEntryInfo.
     */
    protected abstract List<String> getTransactionType();

    protected abstract String getSchemaItemField();

    /**
     * Voucher entry field whose master id is matched to scheme items, both in the voucher filter
     * and in buildRecords.
     */
    protected abstract String getVchItemField();

    /**
     * Voucher entry field holding the assist group; its id and value are read in buildRecords and
     * dealWithCommonFields.
     */
    protected abstract String getVchItemAssgrpField();

    /**
     * Form under which the no-match log and the duplicate-entry warnings are written.
     */
    protected abstract String getLogFormKey();

    /**
     * Returns the item master ids the voucher filter accepts for the given org's schemes; an empty
     * set matches no voucher entry.
     */
    protected abstract Set<Long> getChildNode(Long orgId, DynamicObject[] verifySchemas);

    /**
     * Permission type checked against getFormKey() unless the run is an intelligent schema.
     */
    protected abstract PermissonType getPermissonType();

    /**
     * Exposes the distributed cache so callers can read the per-user failure entries written
     * during the run.
     */
    public DistributeCache getCache() {
        return cache;
    }

}
