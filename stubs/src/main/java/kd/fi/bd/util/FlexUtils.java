/*
 * Stand-in for the finance base module's flex (assist dimension) helper, reading the assist types
 * (bd_asstacttype) and assist group values (gl_assist_bd) through the ORM.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import org.apache.commons.lang3.tuple.Triple;

public class FlexUtils {

    /** The assist type whose flex field is the given one; null when none. */
    public static FlexProperty getFlexProperty(String flex) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_asstacttype", "valuesource",
                new QFilter[]{new QFilter("flexfield", "=", flex)});
        return row == null ? null : new FlexProperty(row.getString("valuesource"));
    }

    /**
     * Voucher entity type, and per entry a filter limiting the voucher's assist group (the alias)
     * to the groups holding that flex with one of the entry's values (any value when none given).
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnVoucher(
            Set<AssistFilterEntry> entries, String voucherAssistAlias, boolean b) {
        List<QFilter> filters = new ArrayList<>(entries.size());
        for (AssistFilterEntry entry : entries) {
            QFilter f = new QFilter("asstype", "=", entry.getFlex());
            if (entry.getValues() != null && !entry.getValues().isEmpty()) {
                f.and("assval", "in", entry.getValues());
            }
            Set<Long> groupIds = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("gl_assist_bd", "hg", new QFilter[]{f})) {
                groupIds.add(row.getLong("hg"));
            }
            filters.add(new QFilter(voucherAssistAlias, "in", groupIds));
        }
        return Triple.of(EntityMetadataCache.getDataEntityType("gl_voucher"), filters, Collections.emptyList());
    }
}
