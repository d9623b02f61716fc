/*
 * Permission items checked before pulling data: the scheduled (intelligent) pull, the account
 * pull and the cash-flow pull.
 */
package kd.fi.ict.util;

public enum PermissonType {
    JTNBJYPULL("jtnbjypull"),
    PULLACCT("pullacct"),
    PULLCF("pullcf");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
