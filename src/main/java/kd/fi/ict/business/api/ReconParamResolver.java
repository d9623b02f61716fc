/*
 * Turns free-text reconciliation inputs (comma-separated organizations, a scheme, a currency and a
 * period) into record ids from bos_org, ict_verifyscheme, bd_currency and bd_period. Every lookup
 * tries an exact number match, then an exact name match, then a name LIKE match, and a name step
 * that finds more than one row throws an exception listing the candidates. The scheme's book type
 * drives two later steps: organizations with no gl_accountbook of that type are dropped, and the
 * book of the first remaining organization supplies the period type used to narrow the period
 * search. resolveReconParams requires every input, while resolveOrgPairParams requires only the
 * own-side organizations and leaves unresolved values out of its result.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.accsys.AccountBookInfo;

/**
 * 对账参数解析器。
 * 将用户输入的文本（名称/编号）解析为系统 ID，并对会计期间进行规范化匹配。
 */
public class ReconParamResolver {
    /**
     * Written to only by filterOrgsWithBook, which records the organizations it drops.
     */
    private static final Log log = LogFactory.getLog(ReconParamResolver.class);

    /**
     * All members are static, so the class is never instantiated.
     */
    private ReconParamResolver() {}

    /**
     * 解析用户输入的文本/编号参数为系统 ID。
     * 对 period 做基于 periodtype 的规范化匹配。
     */
    public static Map<String, Object> resolveReconParams(String orgs, String opOrgs, String period, String scheme, String currency) {
        // Each comma-separated part is resolved on its own and parts that match nothing are
        // skipped, so the emptiness check below fires only when no part matched at all. For
        // example, with "A01, Foo" where Foo matches nothing, only A01's id is kept. An ambiguous
        // part throws at once, before any of the not-found checks.
        List<Long> orgIds = resolveOrgs(splitNames(orgs));
        List<Long> opOrgIds = resolveOrgs(splitNames(opOrgs));
        Long schemeId = resolveIdentifier("ict_verifyscheme", "number", "name", scheme);
        Long currencyId = resolveIdentifier("bd_currency", "number", "name", currency);

        if (orgIds.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("未找到匹配的本方组织: %s", "ReconParamResolver_0", "fi-ict-business"), orgs));
        }
        if (opOrgIds.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("未找到匹配的对方组织: %s", "ReconParamResolver_1", "fi-ict-business"), opOrgs));
        }

        if (schemeId == null) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("未找到匹配的对账方案: %s", "ReconParamResolver_3", "fi-ict-business"), scheme));
        }
        if (currencyId == null) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("未找到匹配的币别: %s", "ReconParamResolver_4", "fi-ict-business"), currency));
        }

        // The book type comes from the scheme, so the scheme must be resolved before filtering.
        // Filtering runs after the first emptiness checks, which lets the errors tell "no match"
        // apart from "no book of this type".
        Long bookTypeId = getBookTypeId(schemeId);
        orgIds = filterOrgsWithBook(orgIds, bookTypeId);
        opOrgIds = filterOrgsWithBook(opOrgIds, bookTypeId);
        if (orgIds.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("本方组织均未配置对应账簿类型的总账账簿: %s", "ReconParamResolver_5", "fi-ict-business"), orgs));
        }
        if (opOrgIds.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("对方组织均未配置对应账簿类型的总账账簿: %s", "ReconParamResolver_6", "fi-ict-business"), opOrgs));
        }

        // Only the first surviving own-side organization's book sets the period type. Its position
        // follows the input string, because resolveOrgs and filterOrgsWithBook both keep input
        // order.
        Long periodTypeId = resolvePeriodTypeFromBook(orgIds.get(0), bookTypeId);
        DynamicObject periodDyn = resolvePeriodDyn(period, periodTypeId);
        if (periodDyn == null) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("未找到匹配的会计期间: %s", "ReconParamResolver_2", "fi-ict-business"), period));
        }
        Long periodId = periodDyn.getLong("id");

        // Unlike resolveOrgPairParams, all five keys are always present here.
        Map<String, Object> params = new HashMap<>();
        params.put("orgIds", orgIds);
        params.put("opOrgIds", opOrgIds);
        params.put("periodId", periodId);
        params.put("schemeId", schemeId);
        params.put("currencyId", currencyId);
        return params;
    }

    /**
     * 宽松解析组织/方案等参数，参数为空或无法匹配时不抛异常，返回未解析的默认值（null/空列表）。
     * 仅组织（orgs）必须非空，否则抛异常。
     */
    public static Map<String, Object> resolveOrgPairParams(String orgs, String opOrgs, String period, String scheme, String currency) {
        // 本方组织：必须
        List<Long> orgIds = resolveOrgs(splitNames(orgs));

        // 对方组织：非空才解析
        List<Long> opOrgIds = isBlank(opOrgs) ? new ArrayList<Long>() : resolveOrgs(splitNames(opOrgs));

        // Only the own side is mandatory. A blank opOrgs gives an empty list, and so does a
        // non-blank opOrgs that matches nothing, with no error in either case.
        if (orgIds.isEmpty()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("未找到匹配的本方组织: %s", "ReconParamResolver_0", "fi-ict-business"), orgs));
        }

        // 方案、币别：非空才解析
        Long schemeId = isBlank(scheme) ? null : resolveIdentifier("ict_verifyscheme", "number", "name", scheme);
        // Blank values skip the query entirely, but a non-blank value with an ambiguous name still
        // throws from resolveIdentifier.
        Long currencyId = isBlank(currency) ? null : resolveIdentifier("bd_currency", "number", "name", currency);

        // 如果已解析方案，尝试过滤组织
        Long bookTypeId = null;
        // Filtering happens only when both the scheme and its book type resolve. Unlike
        // resolveReconParams, an opposite side left empty by filtering is accepted.
        if (schemeId != null) {
            bookTypeId = getBookTypeId(schemeId);
            if (bookTypeId != null) {
                orgIds = filterOrgsWithBook(orgIds, bookTypeId);
                opOrgIds = filterOrgsWithBook(opOrgIds, bookTypeId);
                if (orgIds.isEmpty()) {
                    throw new IllegalArgumentException(
                            String.format(ResManager.loadKDString("本方组织均未配置对应账簿类型的总账账簿: %s", "ReconParamResolver_5", "fi-ict-business"), orgs));
                }
            }
        }

        // 期间：非空才解析
        Long periodId = null;
        if (!isBlank(period)) {
            // The period type can only be found through a book type. Without one, the period is
            // matched across all of bd_period with no period-type restriction.
            Long periodTypeId = (bookTypeId != null) ? resolvePeriodTypeFromBook(orgIds.get(0), bookTypeId) : null;
            if (periodTypeId != null) {
                DynamicObject periodDyn = resolvePeriodDyn(period, periodTypeId);
                // A period that does not match leaves periodId null, so its key is left out of the
                // result instead of raising an error.
                periodId = (periodDyn != null) ? periodDyn.getLong("id") : null;
            } else {
                periodId = resolveIdentifier("bd_period", "number", "name", period);
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("orgIds", orgIds);
        params.put("opOrgIds", opOrgIds);
        // Callers must check for the period, scheme and currency keys before using them; orgIds
        // and opOrgIds are always present.
        if (periodId != null) params.put("periodId", periodId);
        if (schemeId != null) params.put("schemeId", schemeId);
        if (currencyId != null) params.put("currencyId", currencyId);
        return params;
    }

    private static boolean isBlank(String s) {
        // Whitespace-only input counts as blank.
        return s == null || s.trim().isEmpty();
    }

    /** 模糊匹配组织名称，返回匹配到的所有组织（编码精确优先于名称精确优先于模糊） */
    public static List<Map<String, Object>> fuzzyMatchOrg(String orgName) {
        // Unlike resolveIdentifier, several matching organizations are returned together instead
        // of being rejected.
        return fuzzyMatchEntity("bos_org", "id,name,number", "name", orgName);
    }

    /**
     * 通用模糊匹配：先编码精确 → 名称精确 → 名称 LIKE 模糊。
     */
    public static List<Map<String, Object>> fuzzyMatchEntity(String entityName, String selectFields,
                                                              String nameField, String nameValue) {
        // 1. 编码精确匹配（优先于名称）
        QFilter numberFilter = new QFilter("number", "=", nameValue);
        // The number step always queries the field "number", whatever nameField is, so the entity
        // must have that field.
        DynamicObjectCollection numberResult = QueryServiceHelper.query(entityName, selectFields, numberFilter.toArray());
        // Any hit on number wins, so an input equal to some record's number never reaches name
        // matching.
        if (!numberResult.isEmpty()) {
            return toMatchList(numberResult);
        }
        // 2. 名称精确匹配
        QFilter exactFilter = new QFilter(nameField, "=", nameValue);
        DynamicObjectCollection exactResult = QueryServiceHelper.query(entityName, selectFields, exactFilter.toArray());
        if (!exactResult.isEmpty()) {
            return toMatchList(exactResult);
        }
        // The wildcards on both sides make this a substring match; it returns an empty list when
        // nothing matches.
        QFilter fuzzyFilter = new QFilter(nameField, "like", "%" + nameValue + "%");
        DynamicObjectCollection fuzzyResult = QueryServiceHelper.query(entityName, selectFields, fuzzyFilter.toArray());
        return toMatchList(fuzzyResult);
    }

    /**
     * Returns the id of a single matching row, returns null when all three steps find nothing, and
     * throws IllegalArgumentException when a name step finds several rows. The number and name
     * fields are selected so the ambiguity message can list them.
     */
    public static Long resolveIdentifier(String entityName, String numberField, String nameField, String value) {
        String selectFields = "id," + numberField + "," + nameField;

        // 1. 编码精确匹配（优先于名称）
        QFilter numberFilter = new QFilter(numberField, "=", value);
        DynamicObjectCollection numberResult = QueryServiceHelper.query(entityName, selectFields, numberFilter.toArray());
        if (!numberResult.isEmpty()) {
            // For the number step the first row is taken, even if several rows share the number;
            // only the name steps check for uniqueness.
            return numberResult.iterator().next().getLong("id");
        }

        // 2. 名称精确匹配
        QFilter exactFilter = new QFilter(nameField, "=", value);
        DynamicObjectCollection exactResult = QueryServiceHelper.query(entityName, selectFields, exactFilter.toArray());
        if (exactResult.size() == 1) {
            return exactResult.iterator().next().getLong("id");
        }
        // Two rows with the same exact name throw here rather than falling through to LIKE, which
        // would match at least those same rows.
        if (exactResult.size() > 1) {
            throwAmbiguousException(value, exactResult, numberField, nameField);
        }

        // 3. 模糊匹配
        QFilter fuzzyFilter = new QFilter(nameField, "like", "%" + value + "%");
        DynamicObjectCollection fuzzyResult = QueryServiceHelper.query(entityName, selectFields, fuzzyFilter.toArray());
        if (fuzzyResult.size() == 1) {
            return fuzzyResult.iterator().next().getLong("id");
        }
        // For example, with no exact hit for "East" and rows named "East Branch" and "North East",
        // the LIKE query returns 2 rows and the exception lists both.
        if (fuzzyResult.size() > 1) {
            throwAmbiguousException(value, fuzzyResult, numberField, nameField);
        }

        return null;
    }

    /**
     * Always throws. After listing one line per candidate (number and name), it puts a header with
     * the input and the candidate count in front.
     */
    private static void throwAmbiguousException(String inputValue, DynamicObjectCollection candidates,
                                                String numberField, String nameField) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject obj : candidates) {
            sb.append("\n  ").append(ResManager.loadKDString("编码", "ReconParamResolver_10", "fi-ict-business")).append(": ").append(obj.getString(numberField))
              .append(", ").append(ResManager.loadKDString("名称", "ReconParamResolver_11", "fi-ict-business")).append(": ").append(obj.getString(nameField));
        }
        // Inserting at position 0 places the header before the candidate lines that the loop has
        // already built.
        sb.insert(0, String.format(ResManager.loadKDString(
                "「%s」匹配到 %d 条记录，请使用编码精确指定:", "ReconParamResolver_12", "fi-ict-business"), inputValue, candidates.size()));
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Duplicates are kept: two inputs that resolve to the same organization put its id in the list
     * twice. One ambiguous input aborts the whole list.
     */
    public static List<Long> resolveOrgs(List<String> identifiers) {
        List<Long> ids = new ArrayList<>();
        for (String value : identifiers) {
            Long id = resolveIdentifier("bos_org", "number", "name", value);
            if (id != null) ids.add(id);
        }
        return ids;
    }

    /** @deprecated 请使用 {@link #resolveOrgs(List)} */
    @Deprecated
    public static List<Long> resolveOrgNames(List<String> orgNames) {
        return resolveOrgs(orgNames);
    }

    /** @deprecated 请使用 {@link #resolveIdentifier} */
    @Deprecated
    public static Long resolveNameToId(String entityName, String nameField, String nameValue) {
        return resolveIdentifier(entityName, "number", nameField, nameValue);
    }

    /**
     * Same three-step order as resolveIdentifier, but every query is also restricted to the given
     * periodtype, and the whole row (id, number, name, enddate) is returned instead of only the
     * id.
     */
    public static DynamicObject resolvePeriodDyn(String period, Long periodTypeId) {
        String selectFields = "id,number,name,enddate";

        // 1. 编号精确匹配
        QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
        // typeFilter is combined with each step's filter, so none of the three steps can return
        // periods of another period type.
        QFilter numberFilter = new QFilter("number", "=", period).and(typeFilter);
        DynamicObjectCollection numberResult = QueryServiceHelper.query("bd_period", selectFields, numberFilter.toArray());
        if (!numberResult.isEmpty()) {
            return numberResult.iterator().next();
        }

        // 2. 名称精确匹配
        QFilter exactFilter = new QFilter("name", "=", period).and(typeFilter);
        DynamicObjectCollection exactResult = QueryServiceHelper.query("bd_period", selectFields, exactFilter.toArray());
        if (exactResult.size() == 1) {
            return exactResult.iterator().next();
        }
        if (exactResult.size() > 1) {
            throwAmbiguousException(period, exactResult, "number", "name");
        }

        // 3. 模糊匹配
        QFilter fuzzyFilter = new QFilter("name", "like", "%" + period + "%").and(typeFilter);
        DynamicObjectCollection fuzzyResult = QueryServiceHelper.query("bd_period", selectFields, fuzzyFilter.toArray());
        if (fuzzyResult.size() == 1) {
            return fuzzyResult.iterator().next();
        }
        if (fuzzyResult.size() > 1) {
            throwAmbiguousException(period, fuzzyResult, "number", "name");
        }

        return null;
    }

    public static String getTransactionType(Long schemeId) {
        // Returns the stored transaction type code unchanged, and null when the id is null or no
        // scheme row exists.
        if (schemeId == null) return null;
        DynamicObject scheme = QueryServiceHelper.queryOne("ict_verifyscheme", "transactiontype",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme != null) {
            return scheme.getString("transactiontype");
        }
        return null;
    }

    public static List<Long> filterOrgsWithBook(List<Long> orgIds, Long bookTypeId) {
        // Returns the same list instance when there is nothing to filter; otherwise it builds a
        // new list in input order.
        if (orgIds == null || orgIds.isEmpty() || bookTypeId == null) {
            return orgIds;
        }
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
        // A single query covers all organizations. An organization with several books of this type
        // appears several times, which the set collapses.
        DynamicObjectCollection coll = QueryServiceHelper.query(
                "gl_accountbook", "org", new QFilter[]{orgFilter, bookTypeFilter});
        Set<Long> activeOrgIds = new HashSet<>();
        for (DynamicObject obj : coll) {
            activeOrgIds.add(obj.getLong("org"));
        }
        List<Long> filtered = new ArrayList<>(orgIds.size());
        for (Long id : orgIds) {
            if (activeOrgIds.contains(id)) {
                filtered.add(id);
            }
        }
        // Logs only when something was dropped. removeAll works on a copy, so the caller's list is
        // never changed.
        if (filtered.size() < orgIds.size()) {
            List<Long> excluded = new ArrayList<>(orgIds);
            excluded.removeAll(activeOrgIds);
            log.info("filterOrgsWithBook 剔除无账簿组织: bookTypeId=" + bookTypeId + ", excludedOrgIds=" + excluded);
        }
        return filtered;
    }

    public static Long getBookTypeId(Long schemeId) {
        // Returns null when the id is null or no scheme row is found; callers treat null as "no
        // filtering".
        if (schemeId == null) return null;
        DynamicObject scheme = QueryServiceHelper.queryOne("ict_verifyscheme", "booktype",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme != null) {
            return scheme.getLong("booktype");
        }
        return null;
    }

    /**
     * Reads the book for this organization and book type through AccSysUtil. A missing book and a
     * zero period type id both give null, so callers handle them the same way.
     */
    public static Long resolvePeriodTypeFromBook(Long orgId, Long bookTypeId) {
        if (orgId == null || bookTypeId == null) {
            return null;
        }
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            return null;
        }
        long periodTypeId = bookInfo.getPeriodTypeId();
        return periodTypeId == 0 ? null : periodTypeId;
    }

    public static List<String> splitNames(String names) {
        if (names == null || names.trim().isEmpty()) return new ArrayList<>();
        // Splits on both the ASCII comma and the full-width comma, then trims and drops empty
        // parts. For example, "A01，B02, ,C03" gives [A01, B02, C03]; null or blank input gives an
        // empty list.
        String[] parts = names.split("[,，]");
        List<String> list = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) list.add(trimmed);
        }
        return list;
    }

    /**
     * Reads id, name and number from every row, so the selectFields passed to fuzzyMatchEntity
     * must include all three.
     */
    private static List<Map<String, Object>> toMatchList(DynamicObjectCollection collection) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject obj : collection) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", obj.getLong("id"));
            item.put("name", obj.getString("name"));
            item.put("number", obj.getString("number"));
            list.add(item);
        }
        return list;
    }
}
