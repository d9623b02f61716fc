/*
 * First form: relation-record lookups of the pull: the initialisation date of each org and book
 * type, keyed "<org>_<booktype>". The logic comes with issue 4.
 */
package kd.fi.ict.util;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class RelRecordUtils {

    private RelRecordUtils() {
    }

    public static Map<String, Date> getOrgInitDate(String formKey, Set<Long> orgIds, Set<Long> bookTypeIds) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }
}
