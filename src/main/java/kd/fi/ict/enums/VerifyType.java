/*
 * What a pull or a verify scheme matches on: accounts ("1") or cash-flow items ("2"). The value
 * is stored in ict_pulldatalog.type.
 */
package kd.fi.ict.enums;

public enum VerifyType {
    ACCT("1"),
    CF("2");

    private final String verifyTypeValue;

    VerifyType(String verifyTypeValue) {
        this.verifyTypeValue = verifyTypeValue;
    }

    public String getVerifyTypeValue() {
        return verifyTypeValue;
    }
}
