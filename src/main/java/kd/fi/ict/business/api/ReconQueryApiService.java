/*
 * Exports the unreconciled ict_relacctrecord rows between two groups of organisations as a pair of
 * CSV attachments and returns their addresses. queryAndUpload drives the whole flow. It validates
 * the request and resolves the configured extra and voucher columns through the static maps. It
 * then calls queryUnmatchedRecords once to cover both directions, optionally enriches the rows
 * through batchQueryVoucherInfo and mergeVoucherData, and splits them by owning organisation. Each
 * side is then written by buildCsvBytes and uploaded by generateAndUploadCsv. Rows travel as plain
 * maps, so their keys (fid, forgid, famtbal, fdc, ORM field names and vch_-prefixed voucher
 * fields) must stay identical across the query, merge and CSV stages.
 */
package kd.fi.ict.business.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.business.config.ICTConfiguration;

/**
 * 核算对账：未对账数据查询与 CSV 上传服务
 *
 * - queryUnmatchedRecords(): 查询 ict_relacctrecord，
 *   调用方传双方组织(甲方/乙方)/期间/方案/币别，内部用 OR 覆盖双边视角
 * - generateAndUploadCsv(): 将数据转为 CSV 字节流，上传到附件服务，返回附件地址
 * - batchQueryVoucherInfo(): 批量查询凭证字段（默认不启用，可通过 RECON_VOUCHER_FIELDS 配置开启），
 *   每批 1000 个凭证 ID
 */
public class ReconQueryApiService {

    private static final Log log = LogFactory.getLog(ReconQueryApiService.class);

    /**
     * Always selected, whatever the configuration says; queryUnmatchedRecords reads these five to
     * fill fid, forgid, foporgid, famtbal and fdc, so every row depends on them.
     */
    private static final List<String> MANDATORY_FIELDS = Arrays.asList("id", "org", "oporg", "amtbal", "dc");
    /**
     * Fixed leading CSV columns. Their order must match the three values buildCsvBytes writes
     * first in each row: record id, amtbal and the debit/credit label. queryAndUpload also puts
     * them at the head of exportedFields.
     */
    private static final List<String> MANDATORY_CSV_HEADERS = Arrays.asList(
            ResManager.loadKDString("序号", "ReconQueryApiService_7", "fi-ict-business"),
            ResManager.loadKDString("原币金额", "ReconQueryApiService_8", "fi-ict-business"),
            ResManager.loadKDString("借贷方向", "ReconQueryApiService_9", "fi-ict-business"));

    /**
     * extraFields 字段名映射表。
     * key=配置字段名（小写），value=[ORM 字段名, CSV 列头]。
     */
    private static final Map<String, String[]> EXTRA_FIELD_MAP = new LinkedHashMap<>();
    static {
        // Lookups use the configured name after trim and lower-casing, so " FNumber " resolves to
        // billno. Column order follows the configured list, not the order of this map.
        EXTRA_FIELD_MAP.put("fnumber", new String[]{"billno", ResManager.loadKDString("凭证编码", "ReconQueryApiService_10", "fi-ict-business")});
        EXTRA_FIELD_MAP.put("fedescription", new String[]{"edescription", ResManager.loadKDString("摘要", "ReconQueryApiService_11", "fi-ict-business")});
        EXTRA_FIELD_MAP.put("fbizdate", new String[]{"bizdate", ResManager.loadKDString("业务日期", "ReconQueryApiService_12", "fi-ict-business")});
        // The account, vouchertype and vchcreator ORM names produced here are exactly the keys of
        // REFERENCE_DISPLAY_MAP, so these columns are exported as display text rather than raw
        // IDs.
        EXTRA_FIELD_MAP.put("faccountid", new String[]{"account", ResManager.loadKDString("科目", "ReconQueryApiService_13", "fi-ict-business")});
        EXTRA_FIELD_MAP.put("fvouchertype", new String[]{"vouchertype", ResManager.loadKDString("凭证类型", "ReconQueryApiService_14", "fi-ict-business")});
        EXTRA_FIELD_MAP.put("famtloc", new String[]{"amtloc", ResManager.loadKDString("本位币金额", "ReconQueryApiService_15", "fi-ict-business")});
        EXTRA_FIELD_MAP.put("famtballoc", new String[]{"amtballoc", ResManager.loadKDString("本位币余额", "ReconQueryApiService_16", "fi-ict-business")});
        EXTRA_FIELD_MAP.put("fvchcreatorid", new String[]{"vchcreator", ResManager.loadKDString("制单人", "ReconQueryApiService_17", "fi-ict-business")});
        EXTRA_FIELD_MAP.put("fsourcetype", new String[]{"sourcetype", ResManager.loadKDString("来源类型", "ReconQueryApiService_18", "fi-ict-business")});
    }
    /**
     * 引用型字段需要查询的显示列映射表，用于 RECON_EXTRA_FIELDS 配置的字段
     * key=引用字段名，value=查询时展开的显示字段清单
     */
    private static final Map<String, List<String>> REFERENCE_DISPLAY_MAP = new LinkedHashMap<>();
    static {
        // Keys must equal ORM names as resolved from EXTRA_FIELD_MAP or passed through. A match
        // replaces the field in the select list with these columns, and their values are joined
        // with single spaces, in list order, under the original key.
        REFERENCE_DISPLAY_MAP.put("account", Arrays.asList("account.number", "account.name"));
        REFERENCE_DISPLAY_MAP.put("vchcreator", Collections.singletonList("vchcreator.name"));
        REFERENCE_DISPLAY_MAP.put("vouchertype", Collections.singletonList("vouchertype.name"));
    }

    /**
     * 凭证字段映射表（关联 gl_voucher 批量查询）。
     * key=配置字段名（小写），value=[查询字段名（分录字段带 entries. 前缀）, 显示名称]
     * 配置中不在本表中的字段按原名透传。
     */
    private static final Map<String, String[]> VOUCHER_FIELD_MAP = new LinkedHashMap<>();
    static {
        // 凭证头字段
        VOUCHER_FIELD_MAP.put("description", new String[]{"description", ResManager.loadKDString("凭证参考信息", "ReconQueryApiService_19", "fi-ict-business")});
        // 分录字段（经 entries. 前缀）
        VOUCHER_FIELD_MAP.put("edescription", new String[]{"entries.edescription", ResManager.loadKDString("分录摘要", "ReconQueryApiService_20", "fi-ict-business")});
    }

    /**
     * 凭证批量查询的分批大小，每批执行一次 id IN (...) 查询。
     */
    private static final int VOUCHER_BATCH_SIZE = 1000;

    /**
     * 查询未对账数据 + 上传双份 CSV
     *
     * @param params Map 参数:
     *   - orgIds: List&lt;Long&gt; 组织 ID 列表（必填）
     *   - periodId: Long 期间ID（必填）
     *   - opOrgIds: List&lt;Long&gt; 对方组织 ID 列表（必填）
     *   - schemeId: Long 对账方案ID（必填）
     *   - currencyId: Long 币别ID（必填）
     * @return Map&lt;String, Object&gt; 结果:
     *   - success: boolean
     *   - attachmentIdA: String 本方文件地址
     *   - attachmentIdB: String 对方文件地址
     *   - exportedFields: List&lt;String&gt; 导出列头
     *   - countA: Integer 本方记录数
     *   - countB: Integer 对方记录数
     *   - message: String 错误信息（失败时）
     */
    public Map<String, Object> queryAndUpload(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Every failure path returns a map from buildError instead of throwing. The casts
            // below sit inside the try, so a wrongly typed parameter ends in the catch block as an
            // error result.
            if (params == null) {
                return buildError(ResManager.loadKDString("参数错误: params 不能为空", "ReconQueryApiService_0", "fi-ict-business"));
            }

            // 参数提取
            List<Long> orgIds = (List<Long>) params.get("orgIds");
            List<Long> opOrgIds = (List<Long>) params.get("opOrgIds");
            Long periodId = (Long) params.get("periodId");
            Long schemeId = (Long) params.get("schemeId");  // 对账方案ID
            Long currencyId = (Long) params.get("currencyId");

            // 附加字段读取（系统配置，未配置时默认 fnumber）
            String configuredExtra = ICTConfiguration.RECON_EXTRA_FIELDS.getString();
            // The setting is split on commas, and each entry is trimmed later. With nothing
            // configured the export still gets one extra column, fnumber, which maps to billno.
            // Duplicate entries are not removed and produce repeated columns.
            List<String> extraFields = (configuredExtra != null && !configuredExtra.trim().isEmpty())
                    ? Arrays.asList(configuredExtra.split(",")) : Collections.singletonList("fnumber");

            // Configuration is read before validation, but nothing is queried until all five
            // parameters have passed these checks.
            if (orgIds == null || orgIds.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: orgIds 不能为空", "ReconQueryApiService_1", "fi-ict-business"));
            }
            if (opOrgIds == null || opOrgIds.isEmpty()) {
                return buildError(ResManager.loadKDString("参数错误: opOrgIds 不能为空", "ReconQueryApiService_2", "fi-ict-business"));
            }
            if (periodId == null) {
                return buildError(ResManager.loadKDString("参数错误: periodId 不能为空", "ReconQueryApiService_3", "fi-ict-business"));
            }
            if (schemeId == null) {
                return buildError(ResManager.loadKDString("参数错误: schemeId 不能为空", "ReconQueryApiService_4", "fi-ict-business"));
            }
            if (currencyId == null) {
                return buildError(ResManager.loadKDString("参数错误: currencyId 不能为空", "ReconQueryApiService_5", "fi-ict-business"));
            }
            // 正向映射 extraFields → ORM
            List<String> resolvedExtraOrm = new ArrayList<>(extraFields.size());
            List<String> resolvedExtraCsvHeaders = new ArrayList<>(extraFields.size());
            for (String field : extraFields) {
                // Names not in the map are only trimmed, so they must already be ict_relacctrecord
                // ORM names. The same string then serves as the query field, the record key and
                // the CSV header.
                String[] mapping = EXTRA_FIELD_MAP.get(field.trim().toLowerCase());
                if (mapping != null) {
                    resolvedExtraOrm.add(mapping[0]);
                    resolvedExtraCsvHeaders.add(mapping[1]);   // CSV 表头为映射的显示名
                } else {
                    // 透传：不在映射表中的字段按原名直接使用
                    resolvedExtraOrm.add(field.trim());
                    resolvedExtraCsvHeaders.add(field.trim());
                    log.info("extraFields 透传自定义字段: " + field.trim());
                }
            }

            // 读取凭证扩展字段配置（关联 gl_voucher，未配置时不启用）
            // 不在 VOUCHER_FIELD_MAP 中的字段按原名透传；
            // VOUCHER_FIELD_MAP 把配置字段名转换为 gl_voucher 的查询字段名
            String configured = ICTConfiguration.RECON_VOUCHER_FIELDS.getString();
            // Unlike extra fields there is no default. An empty setting leaves voucherFields
            // empty, which turns off both the voucher key selection and the gl_voucher lookup.
            List<String> voucherFields = (configured != null && !configured.trim().isEmpty())
                    ? Arrays.asList(configured.split(",")) : Collections.emptyList();
            List<String> resolvedVoucherOrm = new ArrayList<>(voucherFields.size());
            List<String> resolvedVoucherCsvHeaders = new ArrayList<>(voucherFields.size());
            for (String field : voucherFields) {
                String trimmed = field.trim();
                // A mapped name may carry the entries. prefix. The resulting string is used
                // verbatim as the gl_voucher select field and as the DynamicObject key in
                // mergeVoucherData. With a vch_ prefix added, it is also the record key that
                // buildCsvBytes reads.
                String[] mapping = VOUCHER_FIELD_MAP.get(trimmed.toLowerCase());
                if (mapping != null) {
                    // 映射命中：value[0] 为查询字段名（分录字段含 entries. 前缀，如 entries.edescription）
                    resolvedVoucherOrm.add(mapping[0]);
                    resolvedVoucherCsvHeaders.add(mapping[1]);
                } else {
                    // 透传：不在映射表中的字段按原名使用
                    resolvedVoucherOrm.add(trimmed);
                    resolvedVoucherCsvHeaders.add(trimmed);
                    log.info("voucherFields 透传自定义字段: " + trimmed);
                }
            }
            // This flag is passed to queryUnmatchedRecords, so voucherid and voucherentry exist in
            // the records only when voucher columns are configured.
            boolean needVoucherFields = !resolvedVoucherOrm.isEmpty();

            // 1. 查询未对账记录
            List<Map<String, Object>> allRecords = queryUnmatchedRecords(
                    orgIds, opOrgIds, periodId, schemeId, currencyId, resolvedExtraOrm, needVoucherFields);
            log.info("查询未对账记录总数: " + allRecords.size());

            // 2. 凭证字段功能启用时，批量查询凭证信息并合并到 records 中
            if (needVoucherFields && !allRecords.isEmpty()) {
                // IDs are collected per record, so repeats are expected; batchQueryVoucherInfo
                // removes them. Null or non-positive IDs are skipped, so such rows get no vch_
                // values and print empty voucher cells.
                List<Long> voucherIdList = new ArrayList<>(allRecords.size());
                List<Long> voucherEntryIdList = new ArrayList<>(allRecords.size());
                for (Map<String, Object> record : allRecords) {
                    Long vid = (Long) record.get("voucherid");
                    Long eid = (Long) record.get("voucherentry");
                    if (vid != null && vid > 0) {
                        voucherIdList.add(vid);
                    }
                    if (eid != null && eid > 0) {
                        voucherEntryIdList.add(eid);
                    }
                }
                // If no record has a positive voucher ID, the lookup and merge are skipped and all
                // voucher columns stay empty in both files.
                if (!voucherIdList.isEmpty()) {
                    Map<Long, DynamicObject> vchMap = batchQueryVoucherInfo(resolvedVoucherOrm, voucherIdList, voucherEntryIdList);
                    mergeVoucherData(allRecords, vchMap, resolvedVoucherOrm);
                }
            }

            // 3. 按 forgid 分流：A=甲方视角，B=乙方视角
            //    由于双方互为 org/oporg，一次查询后按 forgid 落到哪一组来区分两个视角
            Set<Long> orgIdSet = new HashSet<>(orgIds);
            Set<Long> opOrgIdSet = new HashSet<>(opOrgIds);
            List<Map<String, Object>> sideA = new ArrayList<>();
            List<Map<String, Object>> sideB = new ArrayList<>();
            for (Map<String, Object> record : allRecords) {
                Long forgid = (Long) record.get("forgid");
                if (orgIdSet.contains(forgid)) {
                    sideA.add(record);
                } else if (opOrgIdSet.contains(forgid)) {
                    sideB.add(record);
                }
            }
            log.info("本方(甲方)记录数: " + sideA.size() + ", 对方(乙方)记录数: " + sideB.size());

            // 4. 解析组织 ID 为名称（用于附件命名，一次批量查询）
            Set<Long> allOrgIds = new HashSet<>();
            allOrgIds.addAll(orgIds);
            allOrgIds.addAll(opOrgIds);
            Map<Long, String> orgNameMap = resolveOrgIdsToNames(allOrgIds);
            String orgNameA = resolveNames(orgIds, orgNameMap);
            String orgNameB = resolveNames(opOrgIds, orgNameMap);

            // 5. 生成批次标识 + 上传 CSV（命名: 组织名_批次ID_side_a.csv / side_b.csv）
            String batchId = UUID.randomUUID().toString().substring(0, 8);
            // Side A is uploaded before side B. If the second upload throws, the first file stays
            // uploaded and the caller receives only the error map.
            String attachmentIdA = generateAndUploadCsv(sideA, orgNameA + "_" + batchId + "_side_a.csv",
                    resolvedExtraCsvHeaders, resolvedExtraOrm, resolvedVoucherCsvHeaders, resolvedVoucherOrm);
            String attachmentIdB = generateAndUploadCsv(sideB, orgNameB + "_" + batchId + "_side_b.csv",
                    resolvedExtraCsvHeaders, resolvedExtraOrm, resolvedVoucherCsvHeaders, resolvedVoucherOrm);

            // 6. 拼装 exportedFields（导出列头清单）
            List<String> exportedFields = new ArrayList<>(MANDATORY_CSV_HEADERS.size()
                    + resolvedExtraCsvHeaders.size() + resolvedVoucherCsvHeaders.size());
            exportedFields.addAll(MANDATORY_CSV_HEADERS);
            exportedFields.addAll(resolvedExtraCsvHeaders);
            exportedFields.addAll(resolvedVoucherCsvHeaders);

            result.put("success", true);
            result.put("attachmentIdA", attachmentIdA);
            result.put("attachmentIdB", attachmentIdB);
            result.put("exportedFields", exportedFields);
            result.put("countA", sideA.size());
            result.put("countB", sideB.size());
            return result;

        } catch (Exception e) {
            // Any exception, whether from a parameter cast, a query or an upload, is logged with
            // its stack trace and turned into a message-only error result.
            log.error("查询未对账数据异常", e);
            return buildError(String.format(ResManager.loadKDString("查询未对账数据异常: %s", "ReconQueryApiService_6", "fi-ict-business"), e.getMessage()));
        }
    }

    /**
     * 查询双方组织互为对方的未对账记录（一次查询覆盖两方视角）
     *
     * @param orgIds 组织 ID 列表
     * @param opOrgIds 对方组织 ID 列表
     * @param periodId 期间ID
     * @param schemeId 对账方案ID
     * @param currencyId 币别ID
     * @param extraOrmFields 已映射的 ORM 额外字段名（未映射字段原样透传）
     * @param includeVoucherKeys 是否附带凭证映射 key(voucherid/voucherentry)，关闭时不查以省开销
     * @return 未对账记录列表，每条含 fid/forgid/foporgid/fdc/famtbal + 各 extra 字段
     */
    protected List<Map<String, Object>> queryUnmatchedRecords(List<Long> orgIds, List<Long> opOrgIds,
                                                              Long periodId, Long schemeId, Long currencyId,
                                                              List<String> extraOrmFields,
                                                              boolean includeVoucherKeys) {
        // All six filters are passed together to the query. A row must match the status, bill
        // status, period, scheme and currency, and one of the two org directions.
        QFilter statusFilter = new QFilter("status", "=", "0"); // 未对账
        QFilter billStatusFilter = new QFilter("billstatus", "!=", "B"); // 排除 billstatus=B
        QFilter periodFilter = new QFilter("period", "=", periodId);
        QFilter schemeFilter = new QFilter("reconscheme", "=", schemeId);
        QFilter currencyFilter = new QFilter("currency", "=", currencyId);

        // orgId 与 opOrgId 构成互反关系，一次查询按 forgid 分流即可覆盖两方视角
        QFilter directionA = new QFilter("org", "in", orgIds).and("oporg", "in", opOrgIds);
        QFilter directionB = new QFilter("org", "in", opOrgIds).and("oporg", "in", orgIds);
        QFilter directionFilter = directionA.or(directionB);

        // LinkedHashSet keeps the mandatory fields first. It also drops repeats when an extra
        // field equals a mandatory one or appears twice in the configuration.
        Set<String> selectSet = new LinkedHashSet<>(MANDATORY_FIELDS);
        if (extraOrmFields != null) {
            // 引用型字段需展开显示字段（如 account.number/account.name 组合为科目文本），否则只取到主键
            for (String ormField : extraOrmFields) {
                // A reference field is never selected itself, only its display columns are. The
                // row loop below repeats the same lookup to rebuild the value under the field's
                // own key.
                List<String> displayFields = REFERENCE_DISPLAY_MAP.get(ormField);
                if (displayFields != null) {
                    selectSet.addAll(displayFields);
                } else {
                    selectSet.add(ormField);
                }
            }
        }
        if (includeVoucherKeys) {
            selectSet.add("voucherid");
            selectSet.add("voucherentry");
        }
        String selectFields = String.join(",", selectSet);

        DynamicObjectCollection collection = QueryServiceHelper.query(
                "ict_relacctrecord",
                selectFields,
                new QFilter[]{statusFilter, billStatusFilter, periodFilter, schemeFilter, currencyFilter, directionFilter}
        );

        List<Map<String, Object>> records = new ArrayList<>(collection.size());
        // One formatter is created per call and used only within this method, so no
        // SimpleDateFormat instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject obj : collection) {
            Map<String, Object> record = new HashMap<>();
            // Records use these fixed f-prefixed keys regardless of the ORM names, and
            // buildCsvBytes and queryAndUpload read them by exactly these keys.
            record.put("fid", obj.getLong("id"));
            record.put("forgid", obj.getLong("org"));
            record.put("foporgid", obj.getLong("oporg"));
            record.put("famtbal", obj.getBigDecimal("amtbal"));
            record.put("fdc", obj.getString("dc"));
            // Date 类型字段格式化为 yyyy-MM-dd 字符串
            if (extraOrmFields != null) {
                for (String ormField : extraOrmFields) {
                    List<String> displayFields = REFERENCE_DISPLAY_MAP.get(ormField);
                    if (displayFields != null) {
                        // 引用型字段：把显示字段值拼成一个文本
                        StringBuilder sb = new StringBuilder();
                        // Null or empty display values are skipped, so no stray spaces appear. For
                        // example, number 1001 with an empty name yields "1001", and two empty
                        // values yield an empty string rather than null.
                        for (String df : displayFields) {
                            Object val = obj.get(df);
                            if (val != null && !val.toString().isEmpty()) {
                                if (sb.length() > 0) sb.append(" ");
                                sb.append(val);
                            }
                        }
                        record.put(ormField, sb.length() > 0 ? sb.toString() : "");
                    } else {
                        Object val = obj.get(ormField);
                        // Dates become yyyy-MM-dd text here. Other values, such as amounts and
                        // IDs, are stored as they are and later printed with String.valueOf.
                        if (val instanceof Date) {
                            record.put(ormField, sdf.format((Date) val));
                        } else {
                            record.put(ormField, val);
                        }
                    }
                }
            }
            // Stored only when voucher columns are enabled. queryAndUpload and mergeVoucherData
            // read these keys and get null when they are absent.
            if (includeVoucherKeys) {
                record.put("voucherid", obj.getLong("voucherid"));
                record.put("voucherentry", obj.getLong("voucherentry"));
            }
            records.add(record);
        }
        return records;
    }

    /**
     * 生成 CSV 并上传附件
     */
    protected String generateAndUploadCsv(List<Map<String, Object>> records,
                                          String fileName,
                                          List<String> extraCsvHeaders,
                                          List<String> extraOrmFields,
                                          List<String> voucherCsvHeaders,
                                          List<String> voucherOrmFields) throws IOException {
        // The whole file is built in memory before the upload, so memory use grows with the number
        // of records and columns.
        byte[] csvBytes = buildCsvBytes(records, extraCsvHeaders, extraOrmFields, voucherCsvHeaders, voucherOrmFields);
        FileService fs = FileServiceFactory.getAttachmentFileService();

        // 附件路径: /tenantId/accountId/yyyyMMdd/ict/文件名
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String path = "/" + tenantId + "/" + accountId + "/" + dateStr + "/ict/" + fileName;

        ByteArrayInputStream inputStream = new ByteArrayInputStream(csvBytes);
        FileItem fileItem = new FileItem(fileName, path, inputStream);
        // Whatever upload returns is passed back unchanged and becomes attachmentIdA or
        // attachmentIdB in the result.
        String attachmentUrl = fs.upload(fileItem);

        log.info("CSV 附件上传完成: " + fileName + ", path=" + path + ", url=" + attachmentUrl
                + ", bytes=" + csvBytes.length);
        return attachmentUrl;
    }

    /**
     * 构建 CSV 字节数组（UTF-8 with BOM + RFC 4180 逗号分隔引用）
     * 附加字段列头/数据使用 extraCsvHeaders / extraOrmFields（已映射）
     */
    protected byte[] buildCsvBytes(List<Map<String, Object>> records,
                                              List<String> extraCsvHeaders,
                                              List<String> extraOrmFields,
                                              List<String> voucherCsvHeaders,
                                              List<String> voucherOrmFields) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The writer is closed by try-with-resources before toByteArray runs, so every buffered
        // character has reached the byte stream by then.
        try (OutputStreamWriter writer = new OutputStreamWriter(baos, StandardCharsets.UTF_8)) {
            // UTF-8 BOM（Excel 直接打开不乱码）
            writer.write('\uFEFF');

            // Header: 固定列头 + extra 列 + 凭证列
            writer.write(String.join(",", MANDATORY_CSV_HEADERS));
            // Header order must match the data loop below: extra headers pair by position with
            // extraOrmFields, and voucher headers with voucherOrmFields.
            for (String header : extraCsvHeaders) {
                writer.write(',');
                writer.write(header);
            }
            for (String header : voucherCsvHeaders) {
                writer.write(',');
                writer.write(header);
            }
            // CRLF line endings are used for the header, for each data row and for the trailer
            // line.
            writer.write("\r\n");

            // Data rows
            for (Map<String, Object> record : records) {
                // The first mandatory column receives the record id (fid), not a running counter.
                Long fid = (Long) record.get("fid");
                BigDecimal famtbal = (BigDecimal) record.get("famtbal");
                String fdc = (String) record.get("fdc");

                // 借贷方向文本化：dc=1 为借，其余为贷
                String dcLabel = "1".equals(fdc)
                        ? ResManager.loadKDString("借", "ReconQueryApiService_21", "fi-ict-business")
                        : ResManager.loadKDString("贷", "ReconQueryApiService_22", "fi-ict-business");

                writer.write(String.valueOf(fid));
                writer.write(',');
                // A null balance prints as 0. toPlainString avoids exponent notation, so a value
                // of 1E+3 is written as 1000.
                writer.write(famtbal != null ? famtbal.toPlainString() : "0");
                writer.write(',');
                // Only the exact string "1" gets the debit label; any other value, including null,
                // is written as credit.
                writer.write(dcLabel);

                // A record without a value for an extra field prints an empty cell, because
                // escapeCsvValue(null) returns an empty string.
                for (String ormField : extraOrmFields) {
                    writer.write(',');
                    Object val = record.get(ormField);
                    writer.write(escapeCsvValue(val));
                }

                // 凭证列（key 带 vch_ 前缀，与 mergeVoucherData 写入一致）
                for (String ormField : voucherOrmFields) {
                    writer.write(',');
                    // Rows without matched voucher data have no vch_ keys and get empty cells,
                    // which keeps the column count the same on every line.
                    Object val = record.get("vch_" + ormField);
                    writer.write(escapeCsvValue(val));
                }

                writer.write("\r\n");
            }

            // 末行写入行数标记 #ROWS=n，用于校验文件完整性
            writer.write(ROWS_MARKER_PREFIX + records.size() + "\r\n");

            writer.flush();
        }
        // The returned bytes start with the three-byte UTF-8 BOM and end with the trailer. For
        // example, two records give a header line, two data lines and #ROWS=2.
        return baos.toByteArray();
    }

    /** CSV 末行行数标记前缀 */
    static final String ROWS_MARKER_PREFIX = "#ROWS=";

    /**
     * 批量查询凭证字段（关联 gl_voucher，每批 VOUCHER_BATCH_SIZE 个凭证）。
     *
     * @param voucherOrmFields 凭证查询字段名列表（调用方已映射）
     * @param voucherIds 凭证 ID 列表（用于 id IN 查询，方法内去重）
     * @param voucherEntryIds 凭证分录 ID 列表（用于结果按分录过滤定位）
     * @return Map&lt;voucherEntryId, DynamicObject&gt; 匹配到的凭证数据
     */
    protected Map<Long, DynamicObject> batchQueryVoucherInfo(List<String> voucherOrmFields,
                                                             List<Long> voucherIds, List<Long> voucherEntryIds) {
        // Results are keyed by voucher entry id rather than voucher id, because one voucher can
        // supply several records through different entries.
        Map<Long, DynamicObject> vchMap = new HashMap<>(voucherEntryIds.size());
        // With no fields or no IDs, the method returns an empty map without querying.
        if (!voucherOrmFields.isEmpty() && !voucherIds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String field : voucherOrmFields) {
                sb.append(field).append(',');
            }
            // 固定追加 id,entries.id 用于 Map key 定位
            sb.append("id,entries.id");
            String selectFields = sb.toString();

            // 去重凭证 ID（多笔余额可能来自同一 voucher）
            List<Long> distinctVchIds = new ArrayList<>(new LinkedHashSet<>(voucherIds));
            Set<Long> entryIdSet = new LinkedHashSet<>(voucherEntryIds);

            // 分批查询，每批 VOUCHER_BATCH_SIZE 条
            for (int i = 0; i < distinctVchIds.size(); i += VOUCHER_BATCH_SIZE) {
                int end = Math.min(i + VOUCHER_BATCH_SIZE, distinctVchIds.size());
                List<Long> batchVchIds = distinctVchIds.subList(i, end);
                QFilter filter = new QFilter("id", "in", batchVchIds);
                DynamicObjectCollection collection = QueryServiceHelper.query("gl_voucher", selectFields, filter.toArray());

                for (DynamicObject obj : collection) {
                    long entryId = obj.getLong("entries.id");
                    // A queried voucher returns all its entries, so entries not referenced by any
                    // record are discarded here. If an entry id repeats, the last row seen wins.
                    if (entryIdSet.contains(entryId)) {
                        vchMap.put(entryId, obj);
                    }
                }
            }
            // The logged counts are distinct vouchers and matched entries, and both can differ
            // from the record count.
            log.info(String.format(ResManager.loadKDString("凭证字段补充查询完成: 凭证数=%1$d, 匹配分录数=%2$d", "ReconQueryApiService_23", "fi-ict-business"),
                    distinctVchIds.size(), vchMap.size()));
        }
        return vchMap;
    }

    /**
     * 将凭证查询结果合并到未对账记录 Map 中（key 带 vch_ 前缀）。
     */
    private void mergeVoucherData(List<Map<String, Object>> records, Map<Long, DynamicObject> vchMap,
                                  List<String> voucherOrmFields) {
        // Each configured field is read from the voucher row under its exact query name, such as
        // entries.edescription, and stored as vch_ plus that name. Dates become yyyy-MM-dd text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (Map<String, Object> record : records) {
            Long entryId = (Long) record.get("voucherentry");
            // Records without an entry id, or without a matching voucher row, get no vch_ keys at
            // all.
            if (entryId != null && entryId > 0) {
                DynamicObject vchObj = vchMap.get(entryId);
                if (vchObj != null) {
                    for (String ormField : voucherOrmFields) {
                        Object val = vchObj.get(ormField);
                        if (val instanceof Date) {
                            record.put("vch_" + ormField, sdf.format((Date) val));
                        } else {
                            record.put("vch_" + ormField, val);
                        }
                    }
                }
            }
        }
    }

    /**
     * CSV 字段转义（RFC 4180）
     * 含逗号/引号/换行的值用双引号包裹，内部引号 " 转义为 ""
     */
    protected String escapeCsvValue(Object val) {
        // A null value becomes an empty cell rather than the text "null".
        if (val == null) {
            return "";
        }
        String s = String.valueOf(val);
        // Only commas, double quotes and line feeds trigger quoting. For example, a"b,c is written
        // as "a""b,c".
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Error results carry only success=false and message, so callers must not expect the
     * attachment or count keys.
     */
    private Map<String, Object> buildError(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    /**
     * 将组织 ID 批量解析为名称（一次查询多 ID）
     * @param orgIds 组织 ID 集合
     * @return Map&lt;id, name&gt; ID 到名称映射（查不到的 ID 不在 Map 中）
     */
    protected Map<Long, String> resolveOrgIdsToNames(Set<Long> orgIds) {
        Map<Long, String> nameMap = new HashMap<>();
        // Null or empty input returns an empty map without querying bos_org.
        if (orgIds == null || orgIds.isEmpty()) {
            return nameMap;
        }
        QFilter filter = new QFilter("id", "in", orgIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "bos_org", "id,name", filter.toArray()
        );
        for (DynamicObject obj : collection) {
            // IDs absent from bos_org are simply missing from the map, and resolveNames supplies
            // the fallback.
            nameMap.put(obj.getLong("id"), obj.getString("name"));
        }
        return nameMap;
    }

    /**
     * Names are joined with commas in the order of ids, with duplicates repeated. For example, ids
     * [101, 102] where only 101 is named X give "X,102".
     */
    private String resolveNames(List<Long> ids, Map<Long, String> nameMap) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(nameMap.getOrDefault(id, String.valueOf(id)));
        }
        return sb.toString();
    }
}
