/*
 * Gives the automatic check for a transaction type code: the cash-flow-item check for cash flow,
 * the account check for every other code.
 */
package kd.fi.ict.business.autoreconcil;

import kd.fi.ict.business.autoreconcil.impl.AccountReconciliationImp;
import kd.fi.ict.business.autoreconcil.impl.CashItemReconciliationImp;
import kd.fi.ict.enums.TransactionType;

public class AutoReconciliationFactory {

    private AutoReconciliationFactory() {
    }

    public static IAutoReconciliation getReconciliation(String transactionType) {
        return TransactionType.isCfItemTransactionType(transactionType)
                ? new CashItemReconciliationImp() : new AccountReconciliationImp();
    }
}
