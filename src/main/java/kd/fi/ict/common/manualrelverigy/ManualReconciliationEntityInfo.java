/*
 * One entry chosen in a manual check: its relation record, voucher and entry, currencies,
 * directions, item, assist group and voucher details, and its amounts: localcur/oriamount are the
 * local and original totals, the t* amounts are verified by this check, and the balance left is
 * total - t* - a*. Amounts start at zero.
 */
package kd.fi.ict.common.manualrelverigy;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Holds its values in plain fields with no logic: each getter returns its field and each setter
 * stores what it is given, with no check, copy or rounding. The six BigDecimal amounts come in two
 * triples, localcur, tlocalcur and alocalcur, and oriamount, taoriamount and aoriamount. Each
 * amount starts at BigDecimal.ZERO, so a fresh entry reads zero rather than null, while every id,
 * code, text and date field starts null.
 */
public class ManualReconciliationEntityInfo {
    private Long relacctrecordid;//关联记录
    private Long voucherentry;//凭证分录
    private Long voucherid;//凭证
    private Long currency;//原币
    private Long currencyloc;//本位币
    private String entrydc;//科目方向
    private String entryCashDc;//现金流量方向
    private Long account;//科目
    private Long cfitem;//现金流量项目
    private Long assGrp;//核算维度
    private String vchdesc;//摘要
    private String billno;//凭证号
    private Date vchdate;//记账日期
    private BigDecimal localcur = BigDecimal.ZERO;//本位币金额
    private BigDecimal tlocalcur = BigDecimal.ZERO;//本位币勾稽金额
    /**
     * It starts at zero like the other amounts, and the code reads and writes it only through
     * getAlocalcur and setAlocalcur.
     */
    private BigDecimal alocalcur = BigDecimal.ZERO;
    private BigDecimal oriamount = BigDecimal.ZERO;//原币金额
    private BigDecimal taoriamount = BigDecimal.ZERO;//原币勾稽金额
    private BigDecimal aoriamount = BigDecimal.ZERO;

    public Long getRelacctrecordid() {
        return relacctrecordid;
    }

    public void setRelacctrecordid(Long relacctrecordid) {
        this.relacctrecordid = relacctrecordid;
    }

    public Long getVoucherentry() {
        return voucherentry;
    }

    public void setVoucherentry(Long voucherentry) {
        this.voucherentry = voucherentry;
    }

    public Long getVoucherid() {
        return voucherid;
    }

    public void setVoucherid(Long voucherid) {
        this.voucherid = voucherid;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getCurrencyloc() {
        return currencyloc;
    }

    public void setCurrencyloc(Long currencyloc) {
        this.currencyloc = currencyloc;
    }

    public String getEntrydc() {
        return entrydc;
    }

    public void setEntrydc(String entrydc) {
        this.entrydc = entrydc;
    }

    public String getEntryCashDc() {
        return entryCashDc;
    }

    public void setEntryCashDc(String entryCashDc) {
        this.entryCashDc = entryCashDc;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getCfitem() {
        return cfitem;
    }

    public void setCfitem(Long cfitem) {
        this.cfitem = cfitem;
    }

    public Long getAssGrp() {
        return assGrp;
    }

    public void setAssGrp(Long assGrp) {
        this.assGrp = assGrp;
    }

    public String getVchdesc() {
        return vchdesc;
    }

    public void setVchdesc(String vchdesc) {
        this.vchdesc = vchdesc;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing the returned object changes this
     * entry's date.
     */
    public Date getVchdate() {
        return vchdate;
    }

    /**
     * Keeps the caller's Date object, so later changes the caller makes to it show up here too.
     */
    public void setVchdate(Date vchdate) {
        this.vchdate = vchdate;
    }

    /**
     * Returns the BigDecimal itself; BigDecimal is immutable, so callers cannot change the stored
     * amount through it, only replace it with a setter.
     */
    public BigDecimal getLocalcur() {
        return localcur;
    }

    /**
     * Accepts null and stores it, which replaces the zero default; code that adds amounts then
     * needs its own null check.
     */
    public void setLocalcur(BigDecimal localcur) {
        this.localcur = localcur;
    }

    public BigDecimal getTlocalcur() {
        return tlocalcur;
    }

    public void setTlocalcur(BigDecimal tlocalcur) {
        this.tlocalcur = tlocalcur;
    }

    public BigDecimal getAlocalcur() {
        return alocalcur;
    }

    public void setAlocalcur(BigDecimal alocalcur) {
        this.alocalcur = alocalcur;
    }

    public BigDecimal getOriamount() {
        return oriamount;
    }

    public void setOriamount(BigDecimal oriamount) {
        this.oriamount = oriamount;
    }

    public BigDecimal getTaoriamount() {
        return taoriamount;
    }

    /**
     * Null is stored as given here too; an entry built without calling this setter keeps its zero.
     */
    public void setTaoriamount(BigDecimal taoriamount) {
        this.taoriamount = taoriamount;
    }

    public BigDecimal getAoriamount() {
        return aoriamount;
    }

    public void setAoriamount(BigDecimal aoriamount) {
        this.aoriamount = aoriamount;
    }
}
