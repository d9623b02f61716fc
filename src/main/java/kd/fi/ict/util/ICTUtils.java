/*
 * First form: org, period and parameter lookups of the module. getChildOrgId comes with issue 10,
 * getPeriodIdSet with issue 11, getBooleanParam with issue 4.
 */
package kd.fi.ict.util;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class ICTUtils {

    private ICTUtils() {
    }

    /** The orgs and their child orgs. */
    public static Collection<Long> getChildOrgId(Set<Long> orgIds, boolean includeSelf) {
        throw new UnsupportedOperationException("not yet: issue 10");
    }

    /** Ids of the periods of the period type that overlap [begin, end). */
    public static Set<Long> getPeriodIdSet(long periodTypeId, Date begin, Date end) {
        throw new UnsupportedOperationException("not yet: issue 11");
    }

    /** A yes/no parameter of the org, or the default when it is not set. */
    public static boolean getBooleanParam(String key, long orgId, Boolean defaultValue) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }
}
