/*
 * One entry of a check record as read back for the pulled-amount log: entry and relation record
 * ids, verified amounts (amount, local or converted amount), direction and period.
 */
package kd.fi.ict.business.cancelcheck.bean;

import java.math.BigDecimal;

public class AuditRecordRow {

    private Long entryId;
    private Long recordId;
    private BigDecimal amt;
    private BigDecimal amtloc;
    private BigDecimal convertamt;
    private String dc;
    private Long periodId;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getAmtloc() {
        return amtloc;
    }

    public void setAmtloc(BigDecimal amtloc) {
        this.amtloc = amtloc;
    }

    public BigDecimal getConvertamt() {
        return convertamt;
    }

    public void setConvertamt(BigDecimal convertamt) {
        this.convertamt = convertamt;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
