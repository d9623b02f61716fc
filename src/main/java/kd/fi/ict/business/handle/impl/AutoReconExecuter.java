/*
 * Runs automatic reconciliation for a list of schemes as a Runnable and publishes its progress
 * through a ProgressContext cached under the task id. The constructor caches the initial context,
 * and run() reads it back, so an instance must be constructed before run() is called. For each
 * scheme, autoReconProcess parses the scheme string and takes a shared lock for the org, book
 * type, opposing org, currency and scheme. Under that lock it runs the built-in reconciliation for
 * the transaction type and then any many-to-many reconciliation plugins. After each scheme, run()
 * updates the overall and per-scheme percentage and re-caches the context.
 */
package kd.fi.ict.business.handle.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.autoreconcil.AutoReconciliationFactory;
import kd.fi.ict.business.autoreconcil.IAutoReconciliation;
import kd.fi.ict.business.autoreconcil.impl.ManyReconciliationImpl;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.handle.ProcessUtils;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.lock.LockKey;
import kd.fi.ict.lock.ShareLockHelper;
import kd.fi.ict.util.AppLogHelper;
import kd.fi.ict.util.ICTResManagerUtils;
import kd.sdk.fi.ict.extpoint.recon.IManyToManyReconciliation;
import kd.sdk.fi.ict.extpoint.recon.MatchedGroup;
import kd.sdk.fi.ict.extpoint.recon.ReconciliationCondition;

public class AutoReconExecuter implements Runnable {

    private static final Log logger = LogFactory.getLog(AutoReconExecuter.class);

    private String taskId;
    /**
     * Each entry is one comma-separated scheme string that autoReconProcess splits into seven
     * fields.
     */
    private List<String> paramList;

    /**
     * The context is cached here, before run(), because run() takes it from ProcessUtils by task
     * id rather than from a field.
     */
    public AutoReconExecuter(String taskId, List<String> paramList) {
        this.taskId = taskId;
        this.paramList = paramList;
        ProgressContext pgsCtx = new ProgressContext();
        pgsCtx.setTaskId(this.taskId);
        // 初始化进度条
        pgsCtx.setAllProgressTip(taskId, ICTResManagerUtils.getPgsAutoReconStart());
        ProcessUtils.cacheProgressContext(taskId, pgsCtx);
    }

    @Override
    public void run() {
        ProgressContext pgsCtx = ProcessUtils.getProgressContext(taskId);
        try {
            // Sets each scheme's share of the bar, for example 100 / 3 = 33 for three schemes; an
            // empty list throws ArithmeticException here, which is logged and rethrown after the
            // finally block marks the task complete.
            pgsCtx.setWrapSingleProgress(pgsCtx.getTaskId(), 100 / paramList.size());
            int finishCount = 0;
            for (String reconScheme : paramList) {
                // A KDException from one scheme is logged and recorded as a failure result, so the
                // remaining schemes still run, but finishCount is not incremented for the failed
                // one.
                try {
                    ProgressResult result = autoReconProcess(reconScheme, pgsCtx);
                    pgsCtx.addResult(result);

                    // 更新进度（finished/all * 100）
                    finishCount++;
                    //设置方案进度
                    int percent = finishCount * 100 / paramList.size();
                    // The percentage uses integer arithmetic, so the second of three schemes gives
                    // 2 * 100 / 3 = 66; the bar reaches exactly 100 only through the finally
                    // block.
                    pgsCtx.setWrapProgress(pgsCtx.getTaskId(), percent);
                    //设置总进度信息
                    pgsCtx.setAllProgress(pgsCtx.getTaskId(), percent);
                    String progressTip = String.format(ICTResManagerUtils.getPgsAutoReconStarted(), finishCount, paramList.size());
                    pgsCtx.setAllProgressTip(pgsCtx.getTaskId(), progressTip);
                    // The context is re-cached after every scheme so that readers of the cache see
                    // the progress while the loop is still running.
                    ProcessUtils.cacheProgressContext(taskId, pgsCtx);
                } catch (KDException ex) {
                    logger.error(ex);
                    pgsCtx.addResult(new ProgressResult(Boolean.FALSE, ex.getMessage()));
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        } finally {
            // This runs on success and on failure, so the task always ends at 100 percent,
            // finished and completed, and the final state is cached.
            pgsCtx.setAllProgress(pgsCtx.getTaskId(), 100).setFinished(pgsCtx.getTaskId(), true).setCompleted(pgsCtx.getTaskId(), true);
            ProcessUtils.cacheProgressContext(taskId, pgsCtx);
        }
    }

    private ProgressResult autoReconProcess(String reconScheme, ProgressContext progressContext){
        logger.info("开始执行对账任务:方案:{}", reconScheme);
        List<Long> orgList = new ArrayList<>();
        List<Long> oppOrgList = new ArrayList<>();
        // Field order is org, opposing org, scheme, currency, transaction type, period and book
        // type; a string with fewer than seven parts throws ArrayIndexOutOfBoundsException, and
        // any non-numeric id throws NumberFormatException.
        String[] reconStr = reconScheme.split(",");
        String orgId = reconStr[0];
        String oppOrgId = reconStr[1];
        String schemeId = reconStr[2];
        String currencyId = reconStr[3];
        String transactionType = reconStr[4];
        long periodId = Long.parseLong(reconStr[5]);
        String bookTypeId = reconStr[6];
        orgList.add(Long.valueOf(orgId));
        oppOrgList.add(Long.valueOf(oppOrgId));
        // 对账进度信息
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType));
        // The lock key combines the transaction type's lock key with the org, book type, opposing
        // org, currency and scheme ids, so two runs conflict only when all of these match.
        OperatorLockKey operatorLockKey = new OperatorLockKey(LockKey.getLockKeyByTransactionType(transactionType),
                Long.valueOf(orgId), Long.valueOf(bookTypeId), Long.valueOf(oppOrgId), Long.valueOf(currencyId), Long.valueOf(schemeId));
        String lockKey = operatorLockKey.getLockKey();
        // 锁
        AtomicReference<ProgressResult> result = new AtomicReference<>();
        // The callback runs only when the lock is acquired, and the returned flag tells the caller
        // whether it ran.
        boolean hasLock = ShareLockHelper.requireLock(lockKey, false, () -> {
            // While the work runs, a message naming the current user is stored under the lock key,
            // so a caller that fails to get the same lock can show who holds it.
            cache.put(lockKey,
                    ResManager.loadKDString("用户“%1$s”正在执行自动勾稽操作，请稍后再试。",
                            "AutoReconExecuter_0", "fi-ict-business", RequestContext.get().getUserName()));
            // The elapsed time logged below covers only the built-in reconciliation, not the
            // plugin step that follows it.
            try {
                long now = System.currentTimeMillis();
                AutoCondition autoCondition = new AutoCondition(orgList, Long.valueOf(bookTypeId), oppOrgList, periodId, Long.valueOf(schemeId), Long.valueOf(currencyId));
                IAutoReconciliation reconciliation = AutoReconciliationFactory.getReconciliation(transactionType);
                reconciliation.setDataSynContext(progressContext);
                reconciliation.autoProcess(autoCondition);

                logger.info("==AutoReconciliationOp==自动对账总耗时:{}", System.currentTimeMillis() - now);

                // 扩展对账：调用 SDK 插件（多对多对账）
                executeExtendedReconciliation(progressContext, autoCondition, transactionType);
            } finally {
                // The busy message is removed however the work ends, so a later caller that
                // fails to get the lock is not shown a user who has finished.
                cache.remove(lockKey);
            }
            result.set(new ProgressResult(Boolean.TRUE, ResManager.loadKDString("“自动勾稽”成功。",
                    "AutoReconExecuter_2", "fi-ict-business")));
        });

        String opName = ResManager.loadKDString("自动对账",
                "AutoReconExecuter_3", "fi-ict-business");
        String entityId = "ict_auto_reconc_report";

        // When the lock is not acquired, a failure entry is written to the application log. The
        // busy message from the lock holder is returned when the cache still holds it; otherwise a
        // generic "another scheme is reconciling" message is returned.
        if (!hasLock) {
            AppLogHelper.addBatchLog(ResManager.loadKDString("“自动勾稽”失败。",
                    "AutoReconExecuter_4", "fi-ict-business"), opName, Long.parseLong(orgId), entityId);
            if (Objects.nonNull(cache.get(lockKey))) {
                return new ProgressResult(Boolean.FALSE, cache.get(lockKey));
            }
            return new ProgressResult(Boolean.FALSE,
                    ResManager.loadKDString("有其他方案正在对账，请稍后再试。",
                            "AutoReconExecuter_1", "fi-ict-business"));
        }

        // Reached only after the locked callback ran, so the success entry is logged under the
        // first org id from the scheme string.
        AppLogHelper.addBatchLog(ResManager.loadKDString("“自动勾稽”成功。",
                "AutoReconExecuter_2", "fi-ict-business"), opName, Long.parseLong(orgId), entityId);
        return result.get();
    }

    /**
     * 执行扩展对账：调用 SDK 插件, 并将结果转换为 IAutoReconciliation 处理
     */
    private static void executeExtendedReconciliation(ProgressContext progressContext, AutoCondition autoCondition, String transactionType) {
        // The timing logged at the end covers plugin loading, the plugin calls and the processing
        // of their matched groups.
        long startTime = System.currentTimeMillis();

        // 调用 SDK 插件进行多对多对账
        PluginProxy<IManyToManyReconciliation> reconPluginProxy = PluginProxy.create(
                IManyToManyReconciliation.class, "fi.ict.extpoint.recon.IManyToManyReconciliation");

        // If no plugin is registered for the extension point, only a warning is logged and nothing
        // further happens.
        if (!reconPluginProxy.getPlugins().isEmpty()) {

            // 构建条件对象
            ReconciliationCondition condition = new ReconciliationCondition(
                    autoCondition.getOrgIds(),
                    autoCondition.getBookTypeId(),
                    autoCondition.getOpOrgIds(),
                    autoCondition.getPeriodId(),
                    autoCondition.getSchemeId(),
                    autoCondition.getCurrencyId()
            );

            try {
                // 调用 SDK 扩展插件执行对账
                List<List<MatchedGroup<Long>>> rawMatchedResult = reconPluginProxy.callReplace(p -> p.performReconciliation(condition));
                // All plugins' groups are merged into one list, so matched groups from different
                // plugins are processed together in a single pass.
                List<MatchedGroup<Long>> matchedGroups = rawMatchedResult.stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
                // The groups are processed with the strategy for the same transaction type as the
                // built-in run, using the same condition and progress context.
                IAutoReconciliation reconciliation = new ManyReconciliationImpl(
                        ManyReconciliationImpl.createReconciliationStrategy(transactionType),
                        matchedGroups
                );
                reconciliation.setDataSynContext(progressContext);
                reconciliation.autoProcess(autoCondition);
                logger.info("==AutoReconciliationOp==扩展对账总耗时: {}ms, 匹配组数量: {}", System.currentTimeMillis() - startTime, matchedGroups.size());
            } catch (Exception e) {
                logger.error("==AutoReconciliationOp==扩展对账插件调用失败", e);
            }
        } else {
            logger.warn("==AutoReconciliationOp==未找到可用的扩展对账插件");
        }
    }
}
