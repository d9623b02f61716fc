/*
 * Settles the operating (opposite) org of pulled records from their interior assist item: a
 * record whose item comes from base data other than bos_org (a customer, a supplier) gets the
 * internal company of that base data row. Records of bos_org items already carry the org itself;
 * records whose item has no internal company are left as they are.
 */
package kd.fi.ict.business.intertrans.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.business.bean.RelRecord;

public class AssgrpHandler {

    public void handle(List<RelRecord> relRecords) {
        Map<String, Set<Long>> itemIds = new HashMap<>();
        for (RelRecord record : relRecords) {
            if (isBaseDataItem(record)) {
                itemIds.computeIfAbsent(record.getOppValueSource(), k -> new HashSet<>()).add(itemId(record));
            }
        }
        // One lookup per value source: item id -> internal company.
        Map<String, Map<Long, Long>> companies = new HashMap<>();
        itemIds.forEach((source, ids) -> {
            Map<Long, Long> byItem = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query(source, "id,internal_company",
                    new QFilter("id", "in", ids).toArray())) {
                if (row.getLong("internal_company") != 0L) {
                    byItem.put(row.getLong("id"), row.getLong("internal_company"));
                }
            }
            companies.put(source, byItem);
        });
        for (RelRecord record : relRecords) {
            if (isBaseDataItem(record)) {
                Long company = companies.get(record.getOppValueSource()).get(itemId(record));
                if (company != null) {
                    record.setOporg(company);
                }
            }
        }
    }

    private static boolean isBaseDataItem(RelRecord record) {
        return record.getOppValueSource() != null && !"bos_org".equals(record.getOppValueSource())
                && record.getOppFlexItemId() != null;
    }

    private static Long itemId(RelRecord record) {
        return Long.parseLong(record.getOppFlexItemId().toString());
    }
}
