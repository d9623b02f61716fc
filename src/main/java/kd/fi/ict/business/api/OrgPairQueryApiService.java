/*
 * Finds which organization pairs actually have records in the ict_acctpuchamt entity and returns
 * them as name pairs with a count and a message. queryOrgPairs builds optional period, scheme and
 * currency filters plus a direction filter. With counterparts given, that filter matches rows in
 * either direction between own and counterpart organizations; without them, it matches any row
 * touching an own organization. Matching rows are normalized so the own organization comes first
 * and deduplicated in first-seen order, and resolveOrgIdsToNames then looks up every name in one
 * bos_org query.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgPairQueryApiService {

    private static final Log log = LogFactory.getLog(OrgPairQueryApiService.class);

    /**
     * 查询有往来数据的组织对
     *
     * @param params 输入参数，key包括:
     *               - orgIds: List<Long> 本方组织ID列表（必填）
     *               - opOrgIds: List<Long> 对方组织ID列表（选填，为空表示自动发现）
     *               - periodId: Long 期间ID（选填）
     *               - schemeId: Long 方案ID（选填）
     *               - currencyId: Long 币别ID（选填）
     * @return 结果Map，key包括:
     *         success: Boolean 是否成功
     *         orgPairs: List<Map<String,String>> 有效组织对列表
     *                   每个Map包含: orgName(组织名称), opOrgName(对方组织名称)
     *         totalPairs: int 组织对总数
     *         message: String 结果消息
     */
    public Map<String, Object> queryOrgPairs(Map<String, Object> params) {
        // Exceptions, including a ClassCastException when a parameter has the wrong type, become
        // buildError with an empty pair list.
        try {
            if (params == null) {
                return buildError(ResManager.loadKDString("参数错误: params 不能为空",
                        "OrgPairQueryApiService_0", "fi-ict-business"));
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
                        "OrgPairQueryApiService_1", "fi-ict-business"));
            }

            // 查询 ict_acctpuchamt 中的有效组织对
            // 构建通用过滤条件
            List<QFilter> filters = new ArrayList<>();
            // Each optional parameter narrows the query only when present; with none of them,
            // records from every period, scheme and currency are searched.
            if (periodId != null) {
                filters.add(new QFilter("period", "=", periodId));
            }
            if (schemeId != null) {
                filters.add(new QFilter("reconscheme", "=", schemeId));
            }
            if (currencyId != null) {
                filters.add(new QFilter("currency", "=", currencyId));
            }

            boolean hasOpOrgs = (opOrgIds != null && !opOrgIds.isEmpty());

            // 方向性组织对查询：org在我方且oporg在对方，或org在对方且oporg在我方
            QFilter directionFilter;
            // Records can be stored with either side in org, so both directions are matched; for
            // orgIds [1] and opOrgIds [2], rows (1,2) and (2,1) both pass.
            if (hasOpOrgs) {
                // 方向1: org在我方, oporg在对方
                QFilter dir1 = new QFilter("org", "in", orgIds)
                        .and(new QFilter("oporg", "in", opOrgIds));
                // 方向2: org在对方, oporg在我方
                QFilter dir2 = new QFilter("org", "in", opOrgIds)
                        .and(new QFilter("oporg", "in", orgIds));
                directionFilter = dir1.or(dir2);
            } else {
                // 未指定对方组织：org和oporg任一在组织列表中即为有效
                directionFilter = new QFilter("org", "in", orgIds)
                        .or(new QFilter("oporg", "in", orgIds));
            }
            filters.add(directionFilter);

            // Only org and oporg are read, giving one row per matching record, so repeated pairs
            // are expected and are removed below.
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "ict_acctpuchamt",
                    "org,oporg",
                    filters.toArray(new QFilter[0]));

            // 归一化为有向组织对（我方组织_对方组织），自动去重
            Set<Long> orgIdSet = new HashSet<>(orgIds);
            // LinkedHashSet keeps pairs in the order the rows were returned, and add returning
            // true marks the first occurrence of a key.
            Set<String> pairKeys = new LinkedHashSet<>();
            List<long[]> distinctPairs = new ArrayList<>();
            for (DynamicObject obj : collection) {
                long org = obj.getLong("org");
                long oporg = obj.getLong("oporg");
                // 标准化：我方永远在前
                long normOrg = orgIdSet.contains(org) ? org : oporg;
                long normOpOrg = orgIdSet.contains(org) ? oporg : org;
                String key = normOrg + "_" + normOpOrg;
                if (pairKeys.add(key)) {
                    distinctPairs.add(new long[]{normOrg, normOpOrg});
                }
            }
            log.info("发现有效组织对: {} 对", distinctPairs.size());

            // 批量查询组织名称
            Set<Long> allOrgIds = new HashSet<>(distinctPairs.size() * 2);
            for (long[] pair : distinctPairs) {
                allOrgIds.add(pair[0]);
                allOrgIds.add(pair[1]);
            }
            Map<Long, String> orgNameMap = resolveOrgIdsToNames(allOrgIds);

            // 构建结果
            List<Map<String, String>> orgPairs = new ArrayList<>(distinctPairs.size());
            for (long[] pair : distinctPairs) {
                Map<String, String> pairMap = new HashMap<>(4);
                // An id missing from bos_org is shown as its number in text instead of a name.
                pairMap.put("orgName", orgNameMap.getOrDefault(pair[0], String.valueOf(pair[0])));
                pairMap.put("opOrgName", orgNameMap.getOrDefault(pair[1], String.valueOf(pair[1])));
                orgPairs.add(pairMap);
            }

            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("orgPairs", orgPairs);
            // Only names are returned for each pair; the ids themselves are not part of the
            // result.
            result.put("totalPairs", distinctPairs.size());
            if (hasOpOrgs) {
                // With 2 orgIds and 3 opOrgIds the cartesian total is 6; if 4 pairs are found, the
                // message reports 2 filtered out.
                int cartesianTotal = orgIds.size() * opOrgIds.size();
                int filtered = cartesianTotal - distinctPairs.size();
                result.put("cartesianTotal", cartesianTotal);
                result.put("message", String.format(
                        ResManager.loadKDString("发现 %1$d 对有往来的组织（笛卡尔积为 %2$d 对，过滤掉 %3$d 对无数据组织）",
                                "OrgPairQueryApiService_6", "fi-ict-business"),
                        distinctPairs.size(), cartesianTotal, filtered));
            } else {
                result.put("message", String.format(
                        ResManager.loadKDString("基于本方组织自动发现 %1$d 对有往来的组织",
                                "OrgPairQueryApiService_8", "fi-ict-business"),
                        distinctPairs.size()));
            }
            return result;

        } catch (Exception e) {
            log.error("查询有效组织对异常", e);
            return buildError(String.format(
                    ResManager.loadKDString("查询有效组织对异常: %s",
                            "OrgPairQueryApiService_7", "fi-ict-business"), e.getMessage()));
        }
    }

    // ==================== 内部方法 ====================

    private Map<Long, String> resolveOrgIdsToNames(Set<Long> orgIds) {
        Map<Long, String> nameMap = new HashMap<>();
        // An empty set returns at once, which also skips querying bos_org with an empty in-list
        // when no pairs were found.
        if (orgIds == null || orgIds.isEmpty()) {
            return nameMap;
        }
        QFilter filter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bos_org", "id,name", filter.toArray());
        for (DynamicObject obj : collection) {
            nameMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return nameMap;
    }

    /**
     * Uses the same keys as a successful result, with an empty list and a zero total, so callers
     * can read orgPairs without a null check.
     */
    private Map<String, Object> buildError(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("orgPairs", new ArrayList<>());
        result.put("totalPairs", 0);
        result.put("message", message);
        return result;
    }
}
