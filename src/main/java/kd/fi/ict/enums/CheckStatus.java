/*
 * Check state of a relation record, as stored in its status column: "0" not checked, "1" checked
 * from one side only (a group drawn from a single org), "2" fully checked.
 */
package kd.fi.ict.enums;

public enum CheckStatus {
    NONE("0"),
    UNILATERAL_CHECK("1"),
    ALL_CHECK("2");

    private final String value;

    CheckStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
