/*
 * Stand-in for the host platform's format factory: for a user's format object gives a formatter
 * of dates in that user's date pattern.
 */
package kd.bos.entity.format;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.servicehelper.inte.InteServiceHelper;

public class FormatFactory {

    public static FormatProvider get(FormatTypes type) {
        return new FormatProvider();
    }

    public static class FormatProvider {
        public Formatter getFormat(Object userFormat) {
            String pattern = userFormat instanceof InteServiceHelper.UserFormat
                    ? ((InteServiceHelper.UserFormat) userFormat).getDatePattern() : "yyyy-MM-dd";
            return new Formatter(pattern);
        }
    }

    public static class Formatter {
        private final String pattern;

        Formatter(String pattern) {
            this.pattern = pattern;
        }

        public String format(Date date) {
            return new SimpleDateFormat(pattern).format(date);
        }
    }
}
