/*
 * Runs no-difference reconciliation audits for every pairing of own and counterpart organizations
 * and collects each pair's outcome into a result map. runNoDiffAudit validates the parameter map
 * and resolves the transaction type and book type from the scheme through ReconParamResolver. It
 * then calls executeNoDiffAudit once per pair in nested order. Each pair runs under a distributed
 * share lock keyed by transaction type, org, book type, counterpart, currency and scheme. While
 * the lock is held, a distributed-cache entry names the running user, so rejected callers learn
 * who holds it. The audit runs inside a transaction through the INoDiffAuditService chosen by
 * transaction type, and the protected helpers wrap each platform call so a subclass can replace
 * it.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.business.nodiffaudit.INoDiffAuditService;
import kd.fi.ict.business.nodiffaudit.NoDiffAuditFactory;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.lock.LockKey;

public class NoDiffAuditApiService {

    private static final Log log = LogFactory.getLog(NoDiffAuditApiService.class);

    /** 分布式锁超时时间 (秒) */
    private static final long LOCK_TIMEOUT_SECONDS = 300L;

    /**
     * 执行无差异勾稽审核
     *
     * @param params 输入参数，key包括:
     *               - orgIds: List<Long> 本方组织ID列表（必填）
     *               - opOrgIds: List<Long> 对方组织ID列表（必填）
     *               - periodId: Long 期间ID（必填）
     *               - schemeId: Long 方案ID（必填）
     *               - currencyId: Long 币别ID（必填）
     * @return 结果Map，key包括:
     *         success: Boolean 是否执行完成
     *         auditedCount: int 审核成功对数
     *         skippedCount: int 跳过对数
     *         details: List<Map> 每对执行结果
     *         message: String 结果消息
     */
    public Map<String, Object> runNoDiffAudit(Map<String, Object> params) {
        // Any exception ends the whole run in the catch below and returns buildError with zero
        // counts, dropping details already gathered. This includes a ClassCastException from a
        // parameter of the wrong type, such as an Integer periodId, and any exception rethrown by
        // executeNoDiffAudit.
        try {
            if (params == null) {
                return buildError(ResManager.loadKDString("参数错误: params 不能为空",
                        "NoDiffAuditApiService_0", "fi-ict-business"));
            }

            @SuppressWarnings("unchecked")
            List<Long> orgIds = (List<Long>) params.get("orgIds");
            @SuppressWarnings("unchecked")
            List<Long> opOrgIds = (List<Long>) params.get("opOrgIds");
            Long periodId = (Long) params.get("periodId");
            Long schemeId = (Long) params.get("schemeId");
            Long currencyId = (Long) params.get("currencyId");

            if (orgIds == null || orgIds.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: orgIds 不能为空",
                        "NoDiffAuditApiService_1", "fi-ict-business"));
            }
            if (opOrgIds == null || opOrgIds.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: opOrgIds 不能为空",
                        "NoDiffAuditApiService_2", "fi-ict-business"));
            }
            if (periodId == null) {
                return buildError(ResManager.loadKDString("参数错误: periodId 不能为空",
                        "NoDiffAuditApiService_3", "fi-ict-business"));
            }
            if (schemeId == null) {
                return buildError(ResManager.loadKDString("参数错误: schemeId 不能为空",
                        "NoDiffAuditApiService_4", "fi-ict-business"));
            }
            if (currencyId == null) {
                return buildError(ResManager.loadKDString("参数错误: currencyId 不能为空",
                        "NoDiffAuditApiService_5", "fi-ict-business"));
            }

            // Both lookups depend only on schemeId, so they run once before the loop; a missing
            // transaction type or book type rejects the whole request before any lock is taken.
            String transactionType = ReconParamResolver.getTransactionType(schemeId);
            if (transactionType == null || transactionType.isEmpty()) {
                return buildError(String.format(
                        ResManager.loadKDString("无法从对账方案(schemeId=%s)获取交易类型",
                                "NoDiffAuditApiService_6", "fi-ict-business"), schemeId));
            }
            Long bookTypeId = ReconParamResolver.getBookTypeId(schemeId);
            if (bookTypeId == null) {
                return buildError(String.format(
                        ResManager.loadKDString("无法从对账方案(schemeId=%s)获取账簿类型",
                                "NoDiffAuditApiService_7", "fi-ict-business"), schemeId));
            }
            // skippedCount counts every pair whose detail is not successful, so it includes pairs
            // refused because their lock was busy as well as pairs the audit reported as failing.
            int auditedCount = 0;
            int skippedCount = 0;
            List<Map<String, Object>> details = new ArrayList<>();

            // Every org is paired with every counterpart, so 2 orgIds and 3 opOrgIds give 6 calls
            // and 6 details, run one after another, each under its own lock and transaction.
            for (Long orgId : orgIds) {
                for (Long opOrgId : opOrgIds) {
                    Map<String, Object> detail = executeNoDiffAudit(orgId, opOrgId,
                            bookTypeId, periodId, schemeId, currencyId, transactionType);
                    details.add(detail);
                    if (Boolean.TRUE.equals(detail.get("success"))) {
                        auditedCount++;
                    } else {
                        skippedCount++;
                    }
                }
            }

            log.info("无差异勾稽完成: 成功 {} 对, 跳过 {} 对", auditedCount, skippedCount);

            Map<String, Object> result = new HashMap<>();
            // success is true whenever the loop finishes, even if every pair was skipped; per-pair
            // outcomes are only visible in details.
            result.put("success", true);
            result.put("auditedCount", auditedCount);
            result.put("skippedCount", skippedCount);
            result.put("details", details);
            result.put("message", String.format(
                    ResManager.loadKDString("无差异勾稽完成: %1$d 对成功, %2$d 对存在差异(跳过)",
                            "NoDiffAuditApiService_8", "fi-ict-business"),
                    auditedCount, skippedCount));
            return result;

        } catch (Exception e) {
            log.error("无差异勾稽异常", e);
            return buildError(String.format(
                    ResManager.loadKDString("无差异勾稽异常: %s",
                            "NoDiffAuditApiService_9", "fi-ict-business"), e.getMessage()));
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 执行单对组织的无差异勾稽审核
     *
     * @return 结果Map {orgId, opOrgId, success, message}
     */
    protected Map<String, Object> executeNoDiffAudit(Long orgId, Long opOrgId,
                                           Long bookTypeId,
                                           Long periodId, Long schemeId, Long currencyId,
                                           String transactionType) {
        Map<String, Object> detail = new HashMap<>();
        detail.put("orgId", orgId);
        detail.put("opOrgId", opOrgId);

        // The cache module and the lock-key prefix both come from the transaction type, so
        // different transaction types use separate keys even for the same organizations.
        DistributeCache cache = getDistributeCache(transactionType);
        OperatorLockKey operatorLockKey = new OperatorLockKey(LockKey.getLockKeyByTransactionType(transactionType), orgId,
                bookTypeId, opOrgId, currencyId, schemeId);

        String lockKey = operatorLockKey.getLockKey();

        // try-with-resources releases the share lock when this block exits, which is after the
        // cache entry has been removed in the inner finally.
        try (ShareLockResult lockResult = acquireLock(lockKey)) {
            // When another caller holds the key, the message it stored in the cache is returned so
            // this caller sees who is running; the default text covers the gap between that holder
            // removing its entry and releasing the lock.
            if (!lockResult.isLocked()) {
                String msg = cache.get(lockKey);
                detail.put("success", false);
                detail.put("message", msg != null ? msg : ResManager.loadKDString(
                        "有其他方案正在执行“无差异勾稽”操作，请稍后再试。",
                        "NoDiffAuditExecuter_0", "fi-ict-business"));
                return detail;
            }

            // Written only after the lock is held and removed in the finally below, so the entry
            // exists only while this call owns the lock; the user name fills the %1$s placeholder.
            cache.put(lockKey, ResManager.loadKDString(
                    "用户“%1$s”正在执行无差异勾稽操作，请稍后再试。",
                    "NoDiffAuditExecuter_1", "fi-ict-business",
                    getCurrentUserName()));

            // The finally attached to this statement runs even if beginTransaction itself throws,
            // so the cache entry never outlives this call.
            try (TXHandle h = beginTransaction(lockKey)) {
                try {
                    long startTime = System.currentTimeMillis();

                    NoDiffAuditParam auditParam = new NoDiffAuditParam(orgId, bookTypeId, opOrgId,
                            periodId, schemeId, currencyId);
                    ProgressContext pgsCtx = new ProgressContext();
                    // The progress context is tagged with the lock key as its task id before the
                    // service is given it.
                    pgsCtx.setTaskId(lockKey);
                    INoDiffAuditService auditService = createAuditService(transactionType);
                    auditService.setDataSynContext(pgsCtx);
                    ProgressResult progressResult = auditService.auditProcess(auditParam);

                    long elapsed = System.currentTimeMillis() - startTime;
                    log.info("无差异勾稽耗时: {}ms, orgId={}, opOrgId={}", elapsed, orgId, opOrgId);

                    // Only a non-null result whose getResult is TRUE counts as audited; a null
                    // result gets the generic difference message, otherwise the service's own
                    // message is kept.
                    if (Objects.nonNull(progressResult) && Boolean.TRUE.equals(progressResult.getResult())) {
                        detail.put("success", true);
                        detail.put("message", ResManager.loadKDString(
                                "无差异勾稽成功", "NoDiffAuditApiService_10", "fi-ict-business"));
                    } else {
                        detail.put("success", false);
                        detail.put("message", progressResult != null ? progressResult.getMsg() : ResManager.loadKDString(
                                "无差异勾稽失败: 存在差异", "NoDiffAuditApiService_11", "fi-ict-business"));
                    }
                } catch (Exception ex) {
                    // 出错时回滚事务
                    h.markRollback();
                    // Rollback is marked before rethrowing so the transaction discards its work
                    // when the handle closes; the exception then leaves this method and aborts the
                    // entire run in runNoDiffAudit.
                    throw ex;
                }
            } finally {
                cache.remove(lockKey);
            }
        }

        return detail;
    }

    protected DistributeCache getDistributeCache(String transactionType) {
        return CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType));
    }

    protected ShareLockResult acquireLock(String lockKey) {
        // Requests the lock for lockKey with LOCK_TIMEOUT_SECONDS; failure is reported through
        // isLocked on the result, which executeNoDiffAudit checks before doing any work.
        return ShareLockService.requireLock(lockKey, false, LOCK_TIMEOUT_SECONDS);
    }

    protected TXHandle beginTransaction(String lockKey) {
        // The transaction is named after the lock key with an fi_ict_ prefix, tying it to the pair
        // it protects.
        return TX.required("fi_ict_" + lockKey);
    }

    protected INoDiffAuditService createAuditService(String transactionType) {
        return NoDiffAuditFactory.getNoDiffAuditService(transactionType);
    }

    protected String getCurrentUserName() {
        return RequestContext.get().getUserName();
    }

    /**
     * Error results carry zero counts and a message but no details key.
     */
    private Map<String, Object> buildError(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("auditedCount", 0);
        result.put("skippedCount", 0);
        result.put("message", message);
        return result;
    }
}
