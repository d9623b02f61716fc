/*
 * Stand-in for the host platform's internationalisation service: every user's format has the date
 * pattern yyyy-MM-dd.
 */
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    public static UserFormat getUserFormat(long userId) {
        return new UserFormat("yyyy-MM-dd");
    }

    public static class UserFormat {
        private final String datePattern;

        public UserFormat(String datePattern) {
            this.datePattern = datePattern;
        }

        public String getDatePattern() {
            return datePattern;
        }
    }
}
