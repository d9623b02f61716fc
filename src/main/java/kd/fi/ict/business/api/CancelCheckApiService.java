/*
 * Cancels reconciliation check records for every pairing of a subject ledger with a counterpart
 * ledger, for one period, scheme and currency. cancelReconciliation validates the parameter map
 * and reads the transaction type and book type from the scheme. The transaction type selects
 * either the cash-flow or the ordinary check-record entity. executeCancelCheck runs once per pair
 * under its own distributed lock and records a per-pair detail map, which the caller adds up into
 * totals. The protected hooks for the cache, lock, user name, record loading and service lookup
 * can be overridden.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.cancelcheck.service.AbstractCancelCheckService;
import kd.fi.ict.business.cancelcheck.service.CancelCheckServieFactory;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.lock.LockKey;

/**
 * 取消勾稽 API 服务
 * <p>
 * 提供取消勾稽的调用接口。
 * 支持按组织对、会计期间、对账方案等条件取消勾稽记录。
 * 自动根据对账方案的交易类型判断是否为现金流类型，
 * 并对每个组织对使用分布式锁。
 * </p>
 */
public class CancelCheckApiService {

    private static final Log log = LogFactory.getLog(CancelCheckApiService.class);

    /** 锁等待超时时间（秒） */
    private static final long LOCK_TIMEOUT_SECONDS = 300L;

    /**
     * 取消勾稽
     *
     * @param params 参数Map，包含：
     *               - orgIds: List<Long> 主体账簿ID列表
     *               - opOrgIds: List<Long> 对方账簿ID列表
     *               - periodId: Long 取消勾稽的会计期间ID
     *               - schemeId: Long 取消勾稽的对账方案ID
     *               - currencyId: Long 取消勾稽的币别ID
     * @return 操作结果 Map，包含：
     *         - success: boolean - 是否全部成功
     *         - cancelledCount: int - 成功取消的记录数
     *         - failedCount: int - 失败的组织对数量
     *         - details: List<Map<String, Object>> - 每个组织对的执行详情
     *           - orgId: Long - 主体账簿ID
     *           - opOrgId: Long - 对方账簿ID
     *           - success: boolean - 该组织对是否成功
     *           - count: int - 该组织对成功取消的记录数
     *           - message: String - 详情信息
     *           - errors: List<String> - 该组织对的错误列表（可选）
     *         - message: String - 总体信息
     */
    public Map<String, Object> cancelReconciliation(Map<String, Object> params) {
        // Any exception thrown during validation, scheme lookup or the pair loop is turned into an
        // error map by the catch below, so callers always get a map back.
        try {
            // 参数校验
            if (params == null) {
                return buildError(ResManager.loadKDString("参数错误: params 不能为空", "CancelCheckApiService_0", "fi-ict-business"));
            }

            // The casts are unchecked, so list elements are not type-checked here; a non-list
            // value throws ClassCastException, which the outer catch reports.
            @SuppressWarnings("unchecked")
            List<Long> orgIds = (List<Long>) params.get("orgIds");
            @SuppressWarnings("unchecked")
            List<Long> opOrgIds = (List<Long>) params.get("opOrgIds");
            // A boxed Integer or String under these keys fails the Long cast, so callers must pass
            // Long values.
            Long periodId = (Long) params.get("periodId");
            Long schemeId = (Long) params.get("schemeId");
            Long currencyId = (Long) params.get("currencyId");

            // Checks run in this order, and only the first missing parameter is reported.
            if (orgIds == null || orgIds.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: orgIds 不能为空", "CancelCheckApiService_1", "fi-ict-business"));
            }
            if (opOrgIds == null || opOrgIds.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: opOrgIds 不能为空", "CancelCheckApiService_2", "fi-ict-business"));
            }
            if (periodId == null) {
                return buildError(ResManager.loadKDString("参数错误: periodId 不能为空", "CancelCheckApiService_3", "fi-ict-business"));
            }
            if (schemeId == null) {
                return buildError(ResManager.loadKDString("参数错误: schemeId 不能为空", "CancelCheckApiService_4", "fi-ict-business"));
            }
            if (currencyId == null) {
                return buildError(ResManager.loadKDString("参数错误: currencyId 不能为空", "CancelCheckApiService_5", "fi-ict-business"));
            }

            // 自动获取交易类型
            String transactionType = ReconParamResolver.getTransactionType(schemeId);
            // Both null and empty types stop the call before any lock is taken or any record is
            // loaded.
            if (transactionType == null || transactionType.isEmpty()) {
                return buildError(String.format(ResManager.loadKDString("无法从对账方案(schemeId=%s)获取交易类型", "CancelCheckApiService_6", "fi-ict-business"), schemeId));
            }

            // 自动获取账簿类型
            Long bookTypeId = ReconParamResolver.getBookTypeId(schemeId);
            if (bookTypeId == null) {
                return buildError(String.format(ResManager.loadKDString("无法从对账方案(schemeId=%s)获取账簿类型", "CancelCheckApiService_7", "fi-ict-business"), schemeId));
            }

            // 根据交易类型查找勾稽记录实体
            boolean isCashFlow = TransactionType.isCfItemTransactionType(transactionType);
            // The same flag also chooses the extra columns in buildSelectFields, so the entity and
            // its field list always match.
            String checkEntityName = isCashFlow ? "ict_check_cash_record" : "ict_check_record";

            // 遍历每个组织对执行取消勾稽
            int cancelledCount = 0;
            int failedCount = 0;
            // One detail per pair; for example, 2 orgIds and 3 opOrgIds give 6 details.
            List<Map<String, Object>> details = new ArrayList<>(orgIds.size() * opOrgIds.size());

            // Pairs run one after another, and each locks and unlocks on its own. If both lists
            // hold A and B, pairs (A,B) and (B,A) both match the same records, because
            // loadCheckLogs filters in both directions.
            for (Long orgId : orgIds) {
                for (Long opOrgId : opOrgIds) {
                    Map<String, Object> detail = executeCancelCheck(
                            orgId, opOrgId, bookTypeId, periodId, schemeId, currencyId,
                            checkEntityName, transactionType, isCashFlow
                    );
                    details.add(detail);

                    // Every pair adds the records it cancelled. A pair with 10 records and 3
                    // errors adds 7 here and counts as one failure.
                    cancelledCount += ((Number) detail.getOrDefault("count", 0)).intValue();
                    if (!Boolean.TRUE.equals(detail.get("success"))) {
                        failedCount++;
                    }
                }
            }

            log.info("取消勾稽完成: 成功取消 {} 条, 失败 {} 个组织对", cancelledCount, failedCount);

            Map<String, Object> result = new HashMap<>();
            // Pairs that found no records count as successes, so this can be true when nothing was
            // cancelled.
            result.put("success", failedCount == 0);
            result.put("cancelledCount", cancelledCount);
            result.put("failedCount", failedCount);
            result.put("details", details);
            result.put("message", String.format(
                    ResManager.loadKDString("取消勾稽完成: 成功取消 %1$d 条记录, %2$d 个组织对失败", "CancelCheckApiService_8", "fi-ict-business"),
                    cancelledCount, failedCount
            ));

            return result;

        } catch (Exception e) {
            // Error maps built here have no details, so results from pairs finished before the
            // exception are dropped.
            log.error("取消勾稽异常", e);
            return buildError(String.format(ResManager.loadKDString("取消勾稽异常: %s", "CancelCheckApiService_9", "fi-ict-business"), e.getMessage()));
        }
    }

    /**
     * 对单个组织对执行取消勾稽操作（使用分布式锁）
     * <p>
     * 每个组织对独立加锁和解锁。
     * </p>
     *
     * @param orgId           主体账簿ID
     * @param opOrgId         对方账簿ID
     * @param bookTypeId      账簿类型ID
     * @param periodId        会计期间ID
     * @param schemeId        对账方案ID
     * @param currencyId      币别ID
     * @param checkEntityName 勾稽记录实体名称
     * @param transactionType 交易类型
     * @param isCashFlow      是否为现金流类型
     * @return 组织对执行详情 Map（orgId, opOrgId, success, count, message, errors）
     */
    protected Map<String, Object> executeCancelCheck(Long orgId, Long opOrgId, Long bookTypeId,
                                                      Long periodId, Long schemeId, Long currencyId,
                                                      String checkEntityName, String transactionType,
                                                      boolean isCashFlow) {
        // Holds the outcome for one pair and always starts with its two ids, whatever branch
        // returns.
        Map<String, Object> detail = new HashMap<>(8);
        detail.put("orgId", orgId);
        detail.put("opOrgId", opOrgId);

        // 获取对应模块的缓存实例
        DistributeCache cache = getDistributeCache(transactionType);

        // 构建锁key
        OperatorLockKey operatorLockKey = new OperatorLockKey(
                LockKey.getLockKeyByTransactionType(transactionType),
                orgId, bookTypeId, opOrgId, currencyId, schemeId
        );
        // The key is built from transaction type, org, book type, counterpart org, currency and
        // scheme; the period is not part of it.
        String lockKey = operatorLockKey.getLockKey();

        // 获取分布式锁
        try (ShareLockResult lockResult = acquireLock(lockKey)) {

            // A caller that fails to get the lock shows the holder's cached message, or a generic
            // busy message if none is cached.
            if (!lockResult.isLocked()) {
                // 获取锁失败，查询缓存中的锁key对应的错误提示
                String msg = cache.get(lockKey);
                detail.put("success", false);
                detail.put("count", 0);
                detail.put("message", msg != null ? msg :
                        ResManager.loadKDString("有其他用户正在执行勾稽操作，请稍后再试。", "CancelCheckApiService_10", "fi-ict-business"));
                return detail;
            }

            // 成功获取锁，在缓存中保存锁定信息
            cache.put(lockKey,
                    ResManager.loadKDString("用户“%1$s”正在执行取消勾稽操作，请稍后再试。", "CancelCheckApiService_11", "fi-ict-business", getCurrentUserName()));

            // Exceptions are caught per pair, so one failing pair does not stop the loop in
            // cancelReconciliation. The finally runs before the lock resource closes.
            try {
                // 加载匹配的勾稽记录
                DynamicObject[] checkLogs = loadCheckLogs(
                        checkEntityName, orgId, opOrgId, periodId, schemeId, currencyId, isCashFlow
                );

                // Finding no records is treated as success with count 0, not as a failure.
                if (checkLogs.length == 0) {
                    detail.put("success", true);
                    detail.put("count", 0);
                    detail.put("message", ResManager.loadKDString("没有找到已勾稽记录", "CancelCheckApiService_12", "fi-ict-business"));
                    return detail;
                }

                // 调用取消勾稽 Service
                AbstractCancelCheckService cancelService = getCancelCheckService(checkEntityName);
                if (cancelService == null) {
                    detail.put("success", false);
                    detail.put("count", 0);
                    detail.put("message", ResManager.loadKDString("未找到对应的取消勾稽服务", "CancelCheckApiService_13", "fi-ict-business"));
                    return detail;
                }

                // 执行取消勾稽
                Map<Object, String> pkErrorMap = cancelService.cancelCheck(
                        checkEntityName, checkLogs, Collections.emptyList()
                );

                // Assumes one map entry per failed record; 8 loaded records with 2 entries give 6.
                int successCount = checkLogs.length - pkErrorMap.size();
                detail.put("success", pkErrorMap.isEmpty());
                detail.put("count", successCount);
                if (!pkErrorMap.isEmpty()) {
                    List<String> errors = new ArrayList<>(pkErrorMap.values());
                    detail.put("errors", errors);
                    detail.put("message", String.format(
                            ResManager.loadKDString("取消勾稽部分失败: %1$d 成功, %2$d 失败", "CancelCheckApiService_14", "fi-ict-business"),
                            successCount, pkErrorMap.size()));
                } else {
                    detail.put("message", String.format(
                            ResManager.loadKDString("取消勾稽成功: %d 条记录", "CancelCheckApiService_15", "fi-ict-business"), successCount));
                }

            } catch (Exception e) {
                // The exception goes to the log as the last argument, while the detail keeps only
                // its message.
                log.error("executeCancelCheck error: orgId={}, opOrgId={}", orgId, opOrgId, e);
                detail.put("success", false);
                detail.put("count", 0);
                detail.put("message", String.format(
                        ResManager.loadKDString("取消勾稽异常: %s", "CancelCheckApiService_16", "fi-ict-business"),
                        e.getMessage()
                ));
            } finally {
                // 从缓存中清理锁定信息
                cache.remove(lockKey);
            }
        }

        // Reached after the normal cancel path or the inner catch; the early returns inside the
        // try leave earlier.
        return detail;
    }

    /**
     * 根据筛选条件加载勾稽记录
     * <p>
     * 查询逻辑：
     * <ul>
     *   <li>查询 curorg=orgId AND oporg=opOrgId</li>
     *   <li>或 curorg=opOrgId AND oporg=orgId</li>
     *   <li>且 period=periodId AND verifyscheme=schemeId，且分录币别（现金流量为折算币别）=currencyId</li>
     * </ul>
     * </p>
     */
    private DynamicObject[] loadCheckLogs(String checkEntityName, Long orgId, Long opOrgId,
                                          Long periodId, Long schemeId, Long currencyId, boolean isCashFlow) {
        // 构建组织方向筛选条件
        // 方向1: curorg=orgId AND oporg=opOrgId
        QFilter directionA = new QFilter("curorg", "=", orgId)
                .and("oporg", "=", opOrgId);
        // 方向2: curorg=opOrgId AND oporg=orgId
        QFilter directionB = new QFilter("curorg", "=", opOrgId)
                .and("oporg", "=", orgId);
        // The array passed below is combined with AND, so the result is (A or B) and period,
        // scheme and currency, the same currency that the lock key holds.
        QFilter directionFilter = directionA.or(directionB);

        // 期间筛选
        QFilter periodFilter = new QFilter("period", "=", periodId);

        // 方案筛选
        QFilter schemeFilter = new QFilter("verifyscheme", "=", schemeId);

        // 币别筛选：现金流量按折算币别
        QFilter currencyFilter = new QFilter(isCashFlow ? "entryentity.concurrency" : "entryentity.currency", "=", currencyId);

        // 构建查询字段
        String selectFields = buildSelectFields(isCashFlow);

        // The records come back with only the selected fields loaded, and the cancel service
        // receives them as they are.
        return loadCheckRecords(checkEntityName, selectFields,
                new QFilter[]{directionFilter, periodFilter, schemeFilter, currencyFilter});
    }

    /**
     * 构建查询字段列表
     * <p>
     * 包含勾稽记录的查询字段，用于传递给取消勾稽服务
     * </p>
     */
    private String buildSelectFields(boolean isCashFlow) {
        // The fields are joined with commas, and every fragment except the last keeps a trailing
        // comma.
        StringBuilder sb = new StringBuilder();
        sb.append("id,");
        sb.append("entryentity.relrecordid,");
        sb.append("entryentity.amtverify,");
        sb.append("entryentity.amtbal,");
        sb.append("entryentity.org,");
        sb.append("entryentity.opporg,");
        sb.append("entryentity.currency,");
        sb.append("entryentity.dc,");
        sb.append("entryentity.voucherid,");
        // The cash-flow entity carries converted-currency amounts, and the ordinary entity carries
        // local-currency amounts and currency.
        if (isCashFlow) {
            sb.append("entryentity.concurrency,");
            sb.append("entryentity.convertamt,");
            sb.append("entryentity.convertamtbal,");
            sb.append("entryentity.convertamtverify,");
        } else {
            sb.append("entryentity.amtverifyloc,");
            sb.append("entryentity.amtballoc,");
            sb.append("entryentity.loccur,");
        }
        sb.append("verifyscheme,");
        sb.append("checktype,");
        sb.append("period,");
        sb.append("curorg,");
        sb.append("booktype,");
        // It has no trailing comma, so it must stay last when fields are added.
        sb.append("oporg");
        return sb.toString();
    }

    /**
     * 获取对应模块的分布式缓存实例（可override）
     */
    protected DistributeCache getDistributeCache(String transactionType) {
        // The cache module is derived from the transaction type, so lock messages are kept apart
        // per module.
        return CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType));
    }

    /**
     * 获取分布式互斥锁（可override）
     */
    protected ShareLockResult acquireLock(String lockKey) {
        // It waits under the fixed LOCK_TIMEOUT_SECONDS value of 300 seconds.
        return ShareLockService.requireLock(lockKey, false, LOCK_TIMEOUT_SECONDS);
    }

    /**
     * 获取当前用户名（可override）
     */
    protected String getCurrentUserName() {
        // The name is read from the current request context when the lock message is written.
        return RequestContext.get().getUserName();
    }

    /**
     * 加载勾稽记录（可override）
     */
    protected DynamicObject[] loadCheckRecords(String checkEntityName, String selectFields, QFilter[] filters) {
        // Callers pass four filters that are combined with AND.
        return BusinessDataServiceHelper.load(checkEntityName, selectFields, filters);
    }

    /**
     * 获取取消勾稽服务实例（可override）
     */
    protected AbstractCancelCheckService getCancelCheckService(String checkEntityName) {
        // A null return is handled by executeCancelCheck as a failed pair.
        return CancelCheckServieFactory.getService(checkEntityName);
    }

    /**
     * 构建错误响应
     */
    private Map<String, Object> buildError(String message) {
        // The map has no details key, and failedCount stays 0 even though the call failed, so
        // callers must check success.
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("cancelledCount", 0);
        result.put("failedCount", 0);
        result.put("message", message);
        return result;
    }
}
