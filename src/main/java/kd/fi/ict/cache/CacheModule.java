/*
 * The areas of the module's shared cache: pulled-data failures, and the busy messages of account
 * and cash-flow check operations.
 */
package kd.fi.ict.cache;

import kd.fi.ict.enums.TransactionType;

public enum CacheModule {
    PUCHDATA,
    ACCTCHECK,
    CFCHECK;

    /**
     * The check area for a transaction type code: cash flow uses CFCHECK, every other code
     * ACCTCHECK.
     */
    public static CacheModule getCacheModule(String transactionType) {
        return TransactionType.isCfItemTransactionType(transactionType) ? CFCHECK : ACCTCHECK;
    }
}
