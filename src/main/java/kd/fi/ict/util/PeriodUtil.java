/*
 * Period lookups: the period of a period type that holds a date, and the periods of a period type
 * that overlap a date range [begin, end). Period end dates are whole days, so a date is compared
 * by its day.
 */
package kd.fi.ict.util;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    private PeriodUtil() {
    }

    /** The period of the period type that holds the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        return QueryServiceHelper.queryOne("bd_period", "id,number,name,begindate,enddate", new QFilter[]{
                new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", DateUtils.truncate(date, java.util.Calendar.DATE))});
    }

    /** Ids of the periods of the period type that overlap [begin, end); no end means no upper bound. */
    public static Set<Long> getPeriodIdSet(long periodTypeId, Date begin, Date end) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId)
                .and(new QFilter("enddate", ">=", DateUtils.truncate(begin, java.util.Calendar.DATE)));
        if (end != null) {
            filter.and(new QFilter("begindate", "<", end));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate")) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }
}
