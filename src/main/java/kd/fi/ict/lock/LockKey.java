/*
 * Names of the module's locks: updating pulled amounts, pulling, and checking, each for accounts
 * and for cash-flow items.
 */
package kd.fi.ict.lock;

import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;

public enum LockKey {
    UpdateAccAmt,
    UpdateCfAmt,
    PullAcct,
    PullCf,
    CheckAcct,
    CheckCf;

    /**
     * The pull lock for a verify type: PullAcct for ACCT, PullCf otherwise.
     */
    public static LockKey getLockKeyByVerifyType(VerifyType verifyType) {
        return verifyType == VerifyType.ACCT ? PullAcct : PullCf;
    }

    /**
     * The check lock for a transaction type code: CheckCf for cash flow, CheckAcct otherwise.
     */
    public static LockKey getLockKeyByTransactionType(String transactionType) {
        return TransactionType.isCfItemTransactionType(transactionType) ? CheckCf : CheckAcct;
    }
}
