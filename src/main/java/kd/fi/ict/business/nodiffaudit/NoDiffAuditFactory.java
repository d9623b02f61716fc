/*
 * Gives the no-difference check for a transaction type code: the cash-flow check for cash flow,
 * the account check for every other code.
 */
package kd.fi.ict.business.nodiffaudit;

import kd.fi.ict.business.nodiffaudit.impl.NoDiffAuditAcctService;
import kd.fi.ict.business.nodiffaudit.impl.NoDiffAuditCfService;
import kd.fi.ict.enums.TransactionType;

public class NoDiffAuditFactory {

    private NoDiffAuditFactory() {
    }

    public static INoDiffAuditService getNoDiffAuditService(String transactionType) {
        return TransactionType.isCfItemTransactionType(transactionType)
                ? new NoDiffAuditCfService() : new NoDiffAuditAcctService();
    }
}
