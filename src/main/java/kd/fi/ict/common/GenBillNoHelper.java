/*
 * Makes the numbers of check records: type + yyyyMMdd + "-" + number + "-" + a new id, so no two
 * numbers are ever the same.
 */
package kd.fi.ict.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;

public class GenBillNoHelper {

    private GenBillNoHelper() {
    }

    /**
     * Today as yyyyMMdd.
     */
    public static String toFormatDate() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    public static String genCrossNumber(Long orgId, String dateStr, String type, String number) {
        return type + dateStr + "-" + number + "-" + DB.genLongId("t_ict_cross_record");
    }
}
