/*
 * Runs an extraction for a set of organizations, one book type and an inclusive date range, then
 * reports how many new voucher ids it produced. pullData validates the map arguments and resolves
 * organization and book type text to ids through ReconParamResolver. It counts distinct vouchers
 * in ict_relacctrecord before and after calling the "pullacct" IRelRecord from RelRecordFactory,
 * and the difference is reported. Any failure, thrown exceptions included, comes back as a map
 * with success false and a message rather than propagating. Rows added to that table in the range
 * by anything else during the run are counted too.
 */
package kd.fi.ict.business.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.business.intertrans.syndata.IRelRecord;
import kd.fi.ict.business.intertrans.syndata.RelRecordFactory;

/**
 * 抽数 API
 */
public class PullDataApiService {

    private static final Log log = LogFactory.getLog(PullDataApiService.class);


    /**
     * 执行抽数
     *
     * @param params Map 参数，包含:
     *   - orgs (List<String>): 组织列表
     *   - bookType (String): 账簿类型编码或名称
     *   - beginDate (String): 开始日期，格式 yyyy-MM-dd
     *   - endDate (String): 结束日期，格式 yyyy-MM-dd
     * @return Map 包含 success(boolean), extractedCount(int), message(String),
     *         organizations(List<String>), period(String)
     */
    public Map<String, Object> pullData(Map<String, Object> params) {
        // The try covers the casts as well, so a wrongly typed argument such as a String under
        // "orgs" raises ClassCastException and becomes an error result.
        try {
            // 1. 参数校验
            if (params == null) {
                return buildError(ResManager.loadKDString("参数错误: params 不能为空","PullDataApiService_0","fi-ict-business"));
            }
            @SuppressWarnings("unchecked")
            List<String> orgNames = (List<String>) params.get("orgs");
            String bookTypeName = (String) params.get("bookType");
            String beginDate = (String) params.get("beginDate");
            String endDate = (String) params.get("endDate");

            // Checks run in this order and the first missing value decides the message; empty
            // strings are rejected but whitespace-only strings pass.
            if (orgNames == null || orgNames.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: orgs 不能为空","PullDataApiService_1","fi-ict-business"));
            }
            if (bookTypeName == null || bookTypeName.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: bookType 不能为空","PullDataApiService_2","fi-ict-business"));
            }
            if (beginDate == null || beginDate.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: beginDate 不能为空","PullDataApiService_3","fi-ict-business"));
            }
            if (endDate == null || endDate.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: endDate 不能为空","PullDataApiService_4","fi-ict-business"));
            }

            // 2. 解析组织 ID 列表
            List<Long> orgIds = ReconParamResolver.resolveOrgs(orgNames);
            // Only a completely empty resolution is rejected, and the message echoes the caller's
            // original names.
            if (orgIds.isEmpty()) {
                return buildError(String.format(ResManager.loadKDString("未找到匹配的组织: %s","PullDataApiService_5","fi-ict-business"), String.join(",", orgNames)));
            }
            // 统一解析为组织名称列表
            List<String> resolvedOrgNames = resolveOrgNames(orgIds);


            // 3. 解析账簿类型
            Long bookTypeId = ReconParamResolver.resolveIdentifier("bd_accountbookstype", "number", "name", bookTypeName);
            // A null id means the given text matched no book type by number or name.
            if (bookTypeId == null) {
                return buildError(String.format(ResManager.loadKDString("未找到匹配的账簿类型: %s","PullDataApiService_7","fi-ict-business"), bookTypeName));
            }

            // 4. 日期转换
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Malformed text throws ParseException, which the outer catch turns into an error;
            // default lenient parsing rolls out-of-range fields over and ignores trailing
            // characters.
            Date beginBookDate = sdf.parse(beginDate);
            Date endBookDate = sdf.parse(endDate);
            // The midnight after endDate is the exclusive upper bound handed to FilterParam, so
            // the whole end day is included.
            Date endBookDateExclusive = nextDay(endBookDate);

            // 5. 统计开始前的已抽数凭证数（通过 ict_relacctrecord 表查询已抽数记录）
            int beforeCount = queryExtractedVoucherIds(orgIds, beginBookDate, endBookDate).size();

            // 6. 构建 FilterParam 筛选条件
            FilterParam filterParam = new FilterParam();
            filterParam.setOrgIdLst(orgIds);
            filterParam.setBooktypeIdLst(Collections.singletonList(bookTypeId));
            filterParam.setBeginBookDate(beginBookDate);
            filterParam.setEndBookDate(endBookDateExclusive);

            // 7. 通过 RelRecordFactory 获取 pullacct 实现执行抽数
            String taskId = UUID.randomUUID().toString();
            ProgressContext pgsCtx = new ProgressContext();
            pgsCtx.setTaskId(taskId);
            IRelRecord relRecord = RelRecordFactory.getRelRecordFactory(filterParam, "pullacct", pgsCtx);
            relRecord.pullDataRelRecord();

            // 8. 统计抽数后新增的凭证数（通过 ict_relacctrecord 表查询）
            List<Long> voucherIds = queryExtractedVoucherIds(orgIds, beginBookDate, endBookDate);
            // Example: 10 distinct vouchers before and 13 after gives 3; if records disappeared
            // meanwhile the value can be zero or negative.
            int newExtractedCount = voucherIds.size() - beforeCount;

            // 9. 解析会计期间名称
            String period = resolvePeriodName(beginBookDate);

            // 10. 组装返回结果
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("extractedCount", newExtractedCount);
            result.put("organizations", resolvedOrgNames);
            result.put("period", period);

            // Zero and negative counts both fall to the "no unextracted data" message, though
            // extractedCount still carries the raw difference.
            if (newExtractedCount > 0) {
                result.put("message", String.format(ResManager.loadKDString("抽数完成，共新增抽取 %d 张凭证","PullDataApiService_9","fi-ict-business"), newExtractedCount));
            } else {
                result.put("message", ResManager.loadKDString("没有未抽取的数据","PullDataApiService_11","fi-ict-business"));
            }

            return result;

        } catch (Exception e) {
            log.error("抽数执行异常", e);
            // A null exception message is formatted as the text "null".
            return buildError(String.format(ResManager.loadKDString("抽数执行异常: %s","PullDataApiService_10","fi-ict-business"), e.getMessage()));
        }
    }

    /**
     * Looks up all names in one query, then rebuilds the list in input order, keeping duplicates.
     * Example: ids [5, 7] where only 5 exists with name "A" gives ["A", "7"].
     */
    private List<String> resolveOrgNames(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<String>(0);
        }
        List<String> names = new ArrayList<String>(orgIds.size());
        QFilter filter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bos_org",
                "id,name",
                filter.toArray()
        );
        Map<Long, String> nameMap = new HashMap<Long, String>(collection.size());
        for (DynamicObject obj : collection) {
            nameMap.put(obj.getLong("id"), obj.getString("name"));
        }
        for (Long id : orgIds) {
            names.add(nameMap.getOrDefault(id, String.valueOf(id)));
        }
        return names;
    }

    /**
     * 通过 ict_relacctrecord 表查询指定组织/日期范围内已抽数的凭证ID列表
     *
     * @param orgIds    组织ID列表
     * @param beginDate 开始日期
     * @param endDate   结束日期（含当天）
     * @return 已抽数凭证ID列表
     */
    protected List<Long> queryExtractedVoucherIds(List<Long> orgIds, Date beginDate, Date endDate) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter beginFilter = new QFilter("bookeddate", ">=", beginDate);
        // The end bound is inclusive for callers: one day is added and compared with "<", matching
        // the exclusive bound given to FilterParam.
        QFilter endFilter = new QFilter("bookeddate", "<", nextDay(endDate));

        DynamicObjectCollection collection = QueryServiceHelper.query(
                "ict_relacctrecord",
                "voucherid",
                new QFilter[]{orgFilter, beginFilter, endFilter}
        );

        // Several records can point at the same voucher, so ids are de-duplicated in first-seen
        // order; 0 (no voucher) is skipped. Example: rows 3, 3, 0, 8 give [3, 8].
        Set<Long> voucherIdSet = new LinkedHashSet<>();
        for (DynamicObject obj : collection) {
            long voucherId = obj.getLong("voucherid");
            if (voucherId > 0) {
                voucherIdSet.add(voucherId);
            }
        }
        return new ArrayList<>(voucherIdSet);
    }

    /**
     * 查询日期对应的会计期间名称
     */
    private String resolvePeriodName(Date date) {
        try {
            // Matches periods where begindate <= date <= enddate; with several matches the first
            // row returned is taken, as no ordering is requested.
            QFilter dateFilter = new QFilter("begindate", "<=", date);
            QFilter endDateFilter = new QFilter("enddate", ">=", date);
            DynamicObjectCollection periods = QueryServiceHelper.query(
                    "bd_period",
                    "id,name",
                    new QFilter[]{dateFilter, endDateFilter}
            );
            if (!periods.isEmpty()) {
                DynamicObject period = periods.iterator().next();
                return period.getString("name");
            }
        } catch (Exception e) {
            // A failed lookup only logs and falls through to the formatted fallback, so period
            // resolution never fails the extraction.
            log.warn("查询会计期间失败", e);
        }
        // 回退：按 yyyy-MM 格式返回
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        return sdf.format(date);
    }

    /**
     * Uses the default time zone and keeps the time of day; for dates parsed from yyyy-MM-dd this
     * is the next midnight.
     */
    private Date nextDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /**
     * Error maps carry only success and message, so callers must not expect extractedCount,
     * organizations or period on failure.
     */
    private Map<String, Object> buildError(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("message", message);
        return result;
    }


}
