/*
 * First form: period lookups of the pull (the period holding a date, the periods of a date
 * range). The logic comes with issue 4.
 */
package kd.fi.ict.util;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PeriodUtil {

    private PeriodUtil() {
    }

    /** The period of the period type that holds the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }

    /** Ids of the periods of the period type that overlap [begin, end). */
    public static Set<Long> getPeriodIdSet(long periodTypeId, Date begin, Date end) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }
}
