/*
 * A relation record pulled from a cash-flow entry (ict_relcfrecord): adds the cash-flow item, the
 * amount in the conversion currency and its open balance, that currency, and the balance
 * direction. Its dc holds the cash direction ("i" in, "o" out, "b" both). Its item id is the
 * cash-flow item.
 */
package kd.fi.ict.business.bean;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class RelCFRecord extends RelRecord {

    private Long cashFlowItem;//现金流量项目
    private BigDecimal convertamt;//折算金额
    private BigDecimal convertamtbal;//折算余额
    private Long concurrency;//折算币别
    private String baldc;//余额方向

    @SimplePropertyAttribute(name = "cashflowitem", alias = "fcashflowitemid")
    public Long getCashFlowItem() {
        return cashFlowItem;
    }

    public void setCashFlowItem(Long cashFlowItem) {
        this.cashFlowItem = cashFlowItem;
    }

    @SimplePropertyAttribute(name = "convertamt", alias = "fconvertamt")
    public BigDecimal getConvertamt() {
        return convertamt;
    }

    public void setConvertamt(BigDecimal convertamt) {
        this.convertamt = convertamt;
    }

    @SimplePropertyAttribute(name = "convertamtbal", alias = "fconvertamtbal")
    public BigDecimal getConvertamtbal() {
        return convertamtbal;
    }

    public void setConvertamtbal(BigDecimal convertamtbal) {
        this.convertamtbal = convertamtbal;
    }

    @SimplePropertyAttribute(name = "concurrency", alias = "fconcurrencyid")
    public Long getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(Long concurrency) {
        this.concurrency = concurrency;
    }

    @SimplePropertyAttribute(name = "baldc", alias = "fbaldc")
    public String getBaldc() {
        return baldc;
    }

    public void setBaldc(String baldc) {
        this.baldc = baldc;
    }

    @Override
    public void setItemId(Long itemId) {
        setCashFlowItem(itemId);
    }

    @Override
    public Long getItemId() {
        return getCashFlowItem();
    }
}
