/*
 * Reads reconciliation schemes from ict_verifyscheme and returns them as response maps that carry
 * a success flag. querySchemeInfo loads one scheme by id, with its book type, account table and
 * business-date matching settings; queryAllSchemes lists every scheme with fewer fields, plus a
 * count. Both turn the stored transaction type code into a label localized for the caller.
 */
package kd.fi.ict.business.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对账方案查询 API 服务。
 * 根据方案 ID 查询对账方案详情，支持查询全部对账方案列表。
 */
public class SchemeQueryApiService {

    private static final String ENTITY = "ict_verifyscheme";

    /**
     * Maps transaction type codes to labels. The labels are loaded on each request, in the
     * caller's language.
     */
    private static Map<String, String> transactionTypeMap() {
        Map<String, String> map = new HashMap<>();
        map.put("1", ResManager.loadKDString("债权债务", "SchemeQueryApiService_0", "fi-ict-business"));
        map.put("2", ResManager.loadKDString("内部往来", "SchemeQueryApiService_1", "fi-ict-business"));
        map.put("3", ResManager.loadKDString("损益", "SchemeQueryApiService_2", "fi-ict-business"));
        map.put("4", ResManager.loadKDString("现金流量", "SchemeQueryApiService_3", "fi-ict-business"));
        return map;
    }

    /**
     * 根据方案 ID 查询对账方案详情。
     *
     * @param params 包含 schemeId 的参数 Map
     * @return 响应结果 Map
     */
    public Map<String, Object> querySchemeInfo(Map<String, Object> params) {
        // The cast requires the value to be a Long or null; another numeric type such as Integer
        // would throw ClassCastException.
        Long schemeId = (Long) params.get("schemeId");

        String selectFields = "number,name,transactiontype,booktype.name,booktype.number,"
                + "accounttable.name,accounttable.number,bizdateceron,days";

        DynamicObject scheme = QueryServiceHelper.queryOne(ENTITY, selectFields,
                new QFilter[]{new QFilter("id", "=", schemeId)});

        Map<String, Object> result = new HashMap<>();
        // A missing scheme produces a failure map with a message, not an exception.
        if (scheme == null) {
            result.put("success", false);
            result.put("message", String.format(ResManager.loadKDString("未找到对账方案（ID: %s）", "SchemeQueryApiService_4", "fi-ict-business"), schemeId));
            return result;
        }

        result.put("success", true);
        result.put("number", scheme.getString("number"));
        result.put("name", scheme.getString("name"));

        String typeCode = scheme.getString("transactiontype");
        // A code not found in the map, null included, is returned as stored.
        result.put("transactionType", transactionTypeMap().getOrDefault(typeCode, typeCode));

        String bookTypeName = scheme.getString("booktype.name");
        String bookTypeNumber = scheme.getString("booktype.number");
        // The book type keys are added only when the name is non-null. The number is added
        // together with the name even if the number itself is null.
        if (bookTypeName != null) {
            result.put("bookTypeName", bookTypeName);
            result.put("bookTypeNumber", bookTypeNumber);
        }

        String accountTableName = scheme.getString("accounttable.name");
        String accountTableNumber = scheme.getString("accounttable.number");
        if (accountTableName != null) {
            result.put("accountTableName", accountTableName);
            result.put("accountTableNumber", accountTableNumber);
        }

        // These two keys are always added, whatever the matching settings are.
        result.put("bizdateMatch", scheme.getBoolean("bizdateceron"));
        result.put("bizdateMatchDays", scheme.getInt("days"));

        return result;
    }

    /** 查询全部对账方案列表 */
    public Map<String, Object> queryAllSchemes() {
        String selectFields = "number,name,transactiontype,booktype.name,booktype.number";
        // An empty filter array reads every scheme in one query, with no paging.
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY, selectFields, new QFilter[]{});

        List<Map<String, Object>> schemeList = new ArrayList<>();
        Map<String, String> typeLabels = transactionTypeMap();
        for (DynamicObject scheme : schemes) {
            Map<String, Object> item = new HashMap<>();
            item.put("number", scheme.getString("number"));
            item.put("name", scheme.getString("name"));
            String typeCode = scheme.getString("transactiontype");
            item.put("transactionType", typeLabels.getOrDefault(typeCode, typeCode));
            String btName = scheme.getString("booktype.name");
            String btNumber = scheme.getString("booktype.number");
            if (btName != null) {
                item.put("bookTypeName", btName);
                item.put("bookTypeNumber", btNumber);
            }
            schemeList.add(item);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("schemes", schemeList);
        // count is the number of entries in schemes.
        result.put("count", schemeList.size());
        return result;
    }
}
