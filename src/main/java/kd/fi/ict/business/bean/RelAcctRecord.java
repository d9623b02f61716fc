/*
 * A relation record pulled from an account entry (ict_relacctrecord): adds the account, the local
 * amount and its open balance, the local currency, the balance direction ("1" debit, "-1"
 * credit) and the exchange rate. Its item id is the account.
 */
package kd.fi.ict.business.bean;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class RelAcctRecord extends RelRecord {

    private Long account;//科目
    private BigDecimal amtloc;//本位币金额
    private BigDecimal amtballoc;//本位币余额
    private Long currencyloc;//本位币
    private String baldc;//余额方向
    private BigDecimal localrate;//汇率

    @SimplePropertyAttribute(name = "account", alias = "faccountid")
    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    @SimplePropertyAttribute(name = "amtloc", alias = "famtloc")
    public BigDecimal getAmtloc() {
        return amtloc;
    }

    public void setAmtloc(BigDecimal amtloc) {
        this.amtloc = amtloc;
    }

    @SimplePropertyAttribute(name = "amtballoc", alias = "famtballoc")
    public BigDecimal getAmtballoc() {
        return amtballoc;
    }

    public void setAmtballoc(BigDecimal amtballoc) {
        this.amtballoc = amtballoc;
    }

    @SimplePropertyAttribute(name = "currencyloc", alias = "fcurrencylocid")
    public Long getCurrencyloc() {
        return currencyloc;
    }

    public void setCurrencyloc(Long currencyloc) {
        this.currencyloc = currencyloc;
    }

    @SimplePropertyAttribute(name = "baldc", alias = "fbaldc")
    public String getBaldc() {
        return baldc;
    }

    public void setBaldc(String baldc) {
        this.baldc = baldc;
    }

    public void setLocalrate(BigDecimal localrate) {
        this.localrate = localrate;
    }

    @Override
    public void setItemId(Long itemId) {
        setAccount(itemId);
    }

    @Override
    public Long getItemId() {
        return getAccount();
    }
}
