/*
 * Org, period and parameter lookups of the module: an org's child orgs (through bos_org's parent),
 * the periods of a date range, and yes/no parameters of the module.
 */
package kd.fi.ict.util;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;

public class ICTUtils {
    private static final String ICT = "0Z3C0V97O7VT";

    private ICTUtils() {
    }

    /** The orgs' descendants, and the orgs themselves when includeSelf is set. */
    public static Collection<Long> getChildOrgId(Set<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> parents = new LinkedHashSet<>(orgIds);
        while (!parents.isEmpty()) {
            Set<Long> children = new LinkedHashSet<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", parents).toArray())) {
                if (result.add(org.getLong("id"))) {
                    children.add(org.getLong("id"));
                }
            }
            parents = children;
        }
        return result;
    }

    /** Ids of the periods of the period type that overlap [begin, end). */
    public static Set<Long> getPeriodIdSet(long periodTypeId, Date begin, Date end) {
        return PeriodUtil.getPeriodIdSet(periodTypeId, begin, end);
    }

    /** A yes/no parameter of the module, or the default when it is not set. */
    public static boolean getBooleanParam(String key, long orgId, Boolean defaultValue) {
        return BillParamUtil.getBooleanValue(ICT, key, defaultValue);
    }
}
