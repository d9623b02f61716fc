/*
 * Stand-in for the host platform's org service: the root org id is system property kd.org.root
 * (default 1).
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return Long.parseLong(System.getProperty("kd.org.root", "1"));
    }
}
