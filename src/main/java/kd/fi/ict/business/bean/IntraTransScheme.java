/*
 * A verify scheme as the new pull matches records to it: master id, transaction type, and the
 * common assist flexfields whose values are copied onto the records.
 */
package kd.fi.ict.business.bean;

import java.util.Collection;

import kd.fi.ict.enums.TransactionType;

public class IntraTransScheme {

    private final Long masterId;
    private final TransactionType transactionType;
    private final Collection<String> commonFlexField;

    public IntraTransScheme(Long masterId, TransactionType transactionType, Collection<String> commonFlexField) {
        this.masterId = masterId;
        this.transactionType = transactionType;
        this.commonFlexField = commonFlexField;
    }

    public Long getMasterId() {
        return masterId;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public Collection<String> getCommonFlexField() {
        return commonFlexField;
    }
}
