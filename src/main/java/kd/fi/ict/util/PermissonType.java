/*
 * Permission items checked before pulling data: the scheduled (intelligent) pull and the account
 * pull.
 */
package kd.fi.ict.util;

public enum PermissonType {
    JTNBJYPULL("jtnbjypull"),
    PULLACCT("pullacct");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
