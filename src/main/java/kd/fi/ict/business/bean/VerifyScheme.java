/*
 * The header of a verify scheme as a pull needs it: id, master id (written on the records as
 * their scheme) and transaction type code.
 */
package kd.fi.ict.business.bean;

public class VerifyScheme {

    private Long id;
    private Long masterId;
    private String transactionType;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public String toString() {
        return "VerifyScheme{id=" + id + ", masterId=" + masterId + ", transactionType=" + transactionType + '}';
    }
}
