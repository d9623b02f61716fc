/*
 * Transaction type of a verify scheme, as stored in ict_verifyscheme.transactiontype and in a
 * relation record's relevancetype: "1" receivables/payables, "2" internal current accounts,
 * "3" profit and loss, "4" cash flow. Only cash flow works on cash-flow items; the rest work on
 * accounts.
 */
package kd.fi.ict.enums;

public enum TransactionType {
    CREDIT_DEBT("1"),
    CURRENT_ACCOUNT("2"),
    PROFIT_LOSS("3"),
    CASH_FLOW("4");

    private final String transactionType;

    TransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    /**
     * Whether the code is the cash-flow type; null and unknown codes are not.
     */
    public static boolean isCfItemTransactionType(String code) {
        return CASH_FLOW.transactionType.equals(code);
    }

    /**
     * The type with the given code, or null if no type has it.
     */
    public static TransactionType of(String code) {
        for (TransactionType type : values()) {
            if (type.transactionType.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
