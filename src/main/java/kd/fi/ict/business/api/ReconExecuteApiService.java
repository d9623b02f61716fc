/*
 * Runs an internal reconciliation write-back for caller-supplied matched groups and reports only
 * group counts. executeReconciliation checks five required ids, then builds MatchedGroup lists
 * from either a list of maps or a JSON string, using one of two parsers. It then builds an
 * AutoCondition whose book type is resolved from the scheme and passes every group to a single
 * ManyReconciliationImpl running the "account" strategy. Both parsers add skip notes to one shared
 * errorMessages list, which ends up in the result. Every return path yields the same five keys:
 * success, totalGroups, successCount, failCount and errors.
 */
package kd.fi.ict.business.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.IAutoReconciliation;
import kd.fi.ict.business.autoreconcil.impl.ManyReconciliationImpl;
import kd.fi.ict.business.bean.AutoCondition;
import kd.sdk.fi.ict.extpoint.recon.MatchedGroup;

/**
 * 内部对账执行API服务
 *
 * 根据传入的匹配分组，直接调用 ManyReconciliationImpl 执行对账回写，
 * 只返回成功/失败统计。
 */
public class ReconExecuteApiService {

    private static final Log log = LogFactory.getLog(ReconExecuteApiService.class);

    /**
     * 执行对账主入口方法
     * 
     * 执行流程:
     * 1. 参数校验与解析
     * 2. 解析匹配分组
     * 3. 构建核心业务对象
     * 4. 创建对账策略并执行对账回写
     * 5. 组装结果数据
     * 
     * @param params 请求参数Map
     * @return 返回结果Map，包含:
     *         - success: 是否成功
     *         - totalGroups: 总组数
     *         - successCount: 成功组数
     *         - failCount: 失败组数
     *         - errors: 错误信息列表
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> executeReconciliation(Map<String, Object> params) {
        // Created outside the try so that the outer catch can still return any skip notes the
        // parsers added before an exception was thrown.
        List<String> errorMessages = new ArrayList<>();

        try {
            // ========== 1. 参数校验与解析 ==========
            if (params == null) {
                // Each check returns on its first failure with a single message, so at most one
                // missing parameter is ever reported.
                return buildError(ResManager.loadKDString("参数错误: params 不能为空", "ReconExecuteApiService_0", "fi-ict-business"));
            }

            // 从 params 中提取字段
            List<Long> orgIds = (List<Long>) params.get("orgIds");
            List<Long> opOrgIds = (List<Long>) params.get("opOrgIds");
            // These casts are checked against the runtime type, so an Integer supplied for
            // periodId throws ClassCastException. The outer catch handles it and returns
            // totalGroups 0. The List casts above do not check element types.
            Long periodId = (Long) params.get("periodId");
            Long schemeId = (Long) params.get("schemeId");
            Long currencyId = (Long) params.get("currencyId");

            // 验证必填参数
            if (orgIds == null || orgIds.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: orgIds 不能为空", "ReconExecuteApiService_1", "fi-ict-business"));
            }
            if (opOrgIds == null || opOrgIds.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: opOrgIds 不能为空", "ReconExecuteApiService_2", "fi-ict-business"));
            }
            if (periodId == null) {
                return buildError(ResManager.loadKDString("参数错误: periodId 不能为空", "ReconExecuteApiService_3", "fi-ict-business"));
            }
            if (schemeId == null) {
                return buildError(ResManager.loadKDString("参数错误: schemeId 不能为空", "ReconExecuteApiService_4", "fi-ict-business"));
            }
            if (currencyId == null) {
                return buildError(ResManager.loadKDString("参数错误: currencyId 不能为空", "ReconExecuteApiService_5", "fi-ict-business"));
            }

            // ========== 2. 解析匹配分组 ==========
            // 支持两种方式：直接从 Map 获取 或 从 JSON 字符串解析
            List<MatchedGroup<Long>> sdkGroups = new ArrayList<>();
            Object matchedGroupsObj = params.get("matchedGroups");
            // This cast runs even when the list form is used, so a non-String value under
            // matchedGroupsJson aborts the whole call.
            String matchedGroupsJson = (String) params.get("matchedGroupsJson");

            // The list form takes precedence, and the JSON string is read only when matchedGroups
            // is not a List. An empty string counts as absent.
            if (matchedGroupsObj instanceof List) {
                // 直接从 Map 中获取
                List<Map<String, Object>> rawGroups = (List<Map<String, Object>>) matchedGroupsObj;
                sdkGroups = parseGroupsFromList(rawGroups, errorMessages);
            } else if (matchedGroupsJson != null && !matchedGroupsJson.isEmpty()) {
                // 从 JSON 字符串解析
                sdkGroups = parseGroupsFromJson(matchedGroupsJson, errorMessages);
            } else {
                return buildError(ResManager.loadKDString("参数错误: matchedGroups 或 matchedGroupsJson 必须提供其一", "ReconExecuteApiService_6", "fi-ict-business"));
            }

            // Counts only groups that survived parsing; skipped groups appear only in errors. For
            // example, three groups where one has a single id give totalGroups 2 and one error
            // message, and success can still be true.
            int totalGroups = sdkGroups.size();
            if (totalGroups == 0) {
                // The parsers' skip messages follow the generic one, so the caller sees each reason.
                Map<String, Object> noGroup = buildError(ResManager.loadKDString("无有效匹配组可执行", "ReconExecuteApiService_7", "fi-ict-business"));
                ((List<String>) noGroup.get("errors")).addAll(errorMessages);
                return noGroup;
            }

            log.info("解析到 {} 个有效匹配组，准备执行对账回写", totalGroups);

            // ========== 3. 构建核心业务对象 ==========
            // 根据方案获取账簿类型
            Long bookTypeId = ReconParamResolver.getBookTypeId(schemeId);
            
            // 构建对账条件
            AutoCondition condition = new AutoCondition(orgIds, bookTypeId, opOrgIds, periodId, schemeId, currencyId);

            // ========== 4. 创建策略并执行对账回写 ==========
            // 使用 "account" 对账策略
            AbstractReconciliation strategy = ManyReconciliationImpl.createReconciliationStrategy("account");
            
            // 创建对账引擎
            IAutoReconciliation manyRecon = new ManyReconciliationImpl(strategy, sdkGroups);

            // autoProcess is one call over all groups, so the counts are all-or-nothing: either
            // successCount or failCount equals totalGroups.
            int successCount = 0;
            int failCount = 0;

            try {
                // 执行对账回写
                manyRecon.autoProcess(condition);
                successCount = totalGroups;
                log.info("对账回写执行完成，共 {} 组", totalGroups);
            } catch (Exception e) {
                // A failure here is handled locally rather than by the outer catch, so the result
                // still carries the real totalGroups with success false.
                failCount = totalGroups;
                errorMessages.add(String.format(ResManager.loadKDString("对账回写异常: %s", "ReconExecuteApiService_8", "fi-ict-business"), e.getMessage()));
                log.error("对账回写异常", e);
            }

            // ========== 5. 组装结果 ==========
            Map<String, Object> result = new HashMap<>();
            // Depends only on failCount, so parser skip messages never make success false on their
            // own.
            result.put("success", failCount == 0);
            result.put("totalGroups", totalGroups);
            result.put("successCount", successCount);
            result.put("failCount", failCount);
            result.put("errors", errorMessages);

            return result;

        } catch (Exception e) {
            // Reports totalGroups 0 and failCount 0 however far processing got, but errors still
            // keeps any skip notes added before the exception.
            log.error("executeReconciliation 异常", e);
            errorMessages.add(String.format(ResManager.loadKDString("执行异常: %s", "ReconExecuteApiService_9", "fi-ict-business"), e.getMessage()));

            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("totalGroups", 0);
            result.put("successCount", 0);
            result.put("failCount", 0);
            result.put("errors", errorMessages);
            return result;
        }
    }

    /**
     * 从 List 解析匹配分组
     *
     * @param rawGroups    原始数据列表
     * @param errorMessages 错误信息收集
     * @return MatchedGroup 列表
     */
    @SuppressWarnings("unchecked")
    private List<MatchedGroup<Long>> parseGroupsFromList(List<Map<String, Object>> rawGroups,
            List<String> errorMessages) {
        // Group indexes in the messages start at zero and match positions in rawGroups.
        List<MatchedGroup<Long>> sdkGroups = new ArrayList<>(rawGroups.size());
        for (int i = 0; i < rawGroups.size(); i++) {
            Map<String, Object> group = rawGroups.get(i);
            Object idsObj = group.get("ids");
            // A null group element makes group.get throw NullPointerException, which aborts the
            // whole call through the outer catch.
            if (!(idsObj instanceof List)) {
                errorMessages.add(String.format(ResManager.loadKDString("第 %d 组 ids 格式错误，跳过", "ReconExecuteApiService_10", "fi-ict-business"), i));
                continue;
            }
            List<?> rawIds = (List<?>) idsObj;
            // A group is kept only if it has at least two ids.
            if (rawIds.size() < 2) {
                errorMessages.add(String.format(ResManager.loadKDString("第 %d 组 ids 数量不足，跳过", "ReconExecuteApiService_11", "fi-ict-business"), i));
                continue;
            }
            List<Long> idList = new ArrayList<>(rawIds.size());
            for (Object id : rawIds) {
                // Each id must be a Number, so an Integer 5 becomes 5L. A numeric string causes
                // ClassCastException, which aborts the entire call rather than skipping the group.
                idList.add(((Number) id).longValue());
            }
            sdkGroups.add(new MatchedGroup<>(idList));
        }
        return sdkGroups;
    }

    /**
     * 从 JSON 字符串解析匹配分组
     *
     * @param matchedGroupsJson JSON 格式的匹配分组数据
     * @param errorMessages     错误信息收集
     * @return MatchedGroup 列表
     */
    private List<MatchedGroup<Long>> parseGroupsFromJson(String matchedGroupsJson,
            List<String> errorMessages) {
        List<MatchedGroup<Long>> sdkGroups = new ArrayList<>();
        // A malformed string throws here, and the caller's outer catch turns that into a failed
        // result. The root must be a JSON object holding a "groups" array.
        JSONObject root = JSON.parseObject(matchedGroupsJson);
        JSONArray groups = root.getJSONArray("groups");
        // An empty list is returned with no error message, and the caller then reports it as
        // having no valid groups.
        if (groups == null || groups.isEmpty()) {
            return sdkGroups;
        }

        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray idsArray = group.getJSONArray("ids");
            // A missing ids array and one with fewer than two entries both get the same "数量不足"
            // message. Unlike the list path, there is no separate format message.
            if (idsArray == null || idsArray.size() < 2) {
                errorMessages.add(String.format(ResManager.loadKDString("第 %d 组 ids 数量不足，跳过", "ReconExecuteApiService_11", "fi-ict-business"), i));
                continue;
            }

            List<Long> idList = new ArrayList<>(idsArray.size());
            for (int j = 0; j < idsArray.size(); j++) {
                // getLong converts each element to Long, so numeric strings are accepted here
                // although the list path rejects them.
                idList.add(idsArray.getLong(j));
            }
            sdkGroups.add(new MatchedGroup<>(idList));
        }
        return sdkGroups;
    }

    // ==================== 辅助方法 ====================

    /**
     * 构建错误结果
     */
    private Map<String, Object> buildError(String message) {
        // Uses the same keys as a normal result, so callers can read validation failures in the
        // same way.
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("totalGroups", 0);
        result.put("successCount", 0);
        result.put("failCount", 0);
        // The errors list holds exactly the given message.
        List<String> errors = new ArrayList<>(1);
        errors.add(message);
        result.put("errors", errors);
        return result;
    }
}
