/*
 * Relation-record lookups of the pull: the initialisation date of each org and book type, keyed
 * "<org>_<booktype>": the latest booked date of the initialisation records (isinitrecord "1") of
 * the record form.
 */
package kd.fi.ict.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.cache.CacheKey;

public class RelRecordUtils {

    private RelRecordUtils() {
    }

    public static Map<String, Date> getOrgInitDate(String formKey, Set<Long> orgIds, Set<Long> bookTypeIds) {
        Map<String, Date> initDates = new HashMap<>();
        QFilter[] filters = {new QFilter("isinitrecord", "=", "1"), new QFilter("org", "in", orgIds),
                new QFilter("booktype", "in", bookTypeIds)};
        for (DynamicObject row : QueryServiceHelper.query(formKey, "org,booktype,bookeddate", filters)) {
            Date date = row.getDate("bookeddate");
            if (date != null) {
                initDates.merge(CacheKey.getKey(row.getLong("org"), row.getLong("booktype")), date,
                        (a, b) -> a.after(b) ? a : b);
            }
        }
        return initDates;
    }
}
