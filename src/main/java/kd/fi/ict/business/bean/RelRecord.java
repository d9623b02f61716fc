/*
 * Holds one registered reconciliation record as a mutable bean: voucher and entry ids,
 * organisations, book type, period, direction, amounts and balance, plus source and status fields.
 * Each mapped getter carries a SimplePropertyAttribute that pairs a property name with a column
 * alias, and id is the one marked as primary key. Getters without the attribute (the deprecated
 * opposite-value fields, vouchertypeName, bizDateInt and the string form of isinitrecord) have no
 * alias. The class is abstract only for the item id, whose storage each subclass chooses through
 * setItemId and getItemId.
 */
package kd.fi.ict.business.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * No constructor is declared, so every field starts at its initializer or null and callers fill it
 * through setters.
 */
public abstract class RelRecord {


    private Long id;//主键id
    private Long voucherId;//凭证id
    private Long voucherEntryId;//凭证分录id
    private Long assgrp;//辅助核算项维度
    private Long org;//公司
    private Long booktype;//账簿类型
    /**
     * Defaults to 0L rather than null, so getAccounttable returns 0 for a record whose table was
     * never set.
     */
    private Long accounttable = 0L;//科目表
    private Long oporg;//业务交易公司
    private String status;//登记状态
    private Date createtime;//登记时间
    private Date lastupdatetime;//修改日期
    private String dc;//方向
    private String commonAssgrp;//统一辅助项目编码
    /**
     * Deprecated, and its accessors carry no SimplePropertyAttribute, so it has no column alias.
     */
    @Deprecated
    private String oppValueSource;//对方值来源 old
    /**
     * Typed as Object, so any value can be stored; like oppValueSource it has no mapping.
     */
    @Deprecated
    private Object oppFlexItemId;//弹性辅助核算项 old
    private Long currency;//币别
    private String relevanceType;//关联类型
    private Date bookedate;//记账日期
    private Long period;//会计期间
    private Long ori_period;//原始会计期间
    /**
     * Defaults to "0", so getIsinitrecord2 returns false until the field is set to "1".
     */
    private String isinitrecord = "0";//是否是初始化数据
    private Long reconscheme;//对账方案
    private Date bizdate;//业务日期
    private String edescription;//摘要信息
    private String billno;//单据编号
    private String sourcetype;//单据来源类型
    private String sourcesys;//来源系统
    private Long vouchertype;//凭证字
    private String vouchertypeName;
    private BigDecimal amt;//金额
    private BigDecimal amtbal;//余额
    private Long vchcreator;//凭证创建人
    private String billstatus;//单据状态

    /**
     * Primitive, so it is 0 rather than null until setBizDateInt is called; its getter has no
     * mapping attribute.
     */
    private long bizDateInt;

    /**
     * Property id maps to alias fid, the same name BuildCrossRecordUtils.toDataSetByIds gives its
     * single column.
     */
    @SimplePropertyAttribute(name = "id", alias = "fid", isPrimaryKey = true)
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "voucherid", alias = "fvoucherid")
    public Long getVoucherId() {
        return voucherId;
    }
    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    @SimplePropertyAttribute(name = "voucherentry", alias = "fvoucherentry")
    public Long getVoucherEntryId() {
        return voucherEntryId;
    }
    public void setVoucherEntryId(Long voucherEntryId) {
        this.voucherEntryId = voucherEntryId;
    }

    @SimplePropertyAttribute(name = "assgrp", alias = "fassgrpid")
    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    @SimplePropertyAttribute(name = "org", alias = "forgid")
    public Long getOrg() {
        return org;
    }
    public void setOrg(Long org) {
        this.org = org;
    }

    @SimplePropertyAttribute(name = "booktype", alias = "fbooktypeid")
    public Long getBooktype() {
        return booktype;
    }
    public void setBooktype(Long booktype) {
        this.booktype = booktype;
    }

    @SimplePropertyAttribute(name = "accounttable", alias = "faccounttableid")
    public Long getAccounttable() {
        return accounttable;
    }

    public void setAccounttable(Long accounttable) {
        this.accounttable = accounttable;
    }

    @SimplePropertyAttribute(name = "oporg", alias = "foporgid")
    public Long getOporg() {
        return oporg;
    }
    public void setOporg(Long oporg) {
        this.oporg = oporg;
    }

    @SimplePropertyAttribute(name = "status", alias = "fstatus")
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    @SimplePropertyAttribute(name = "createtime", alias = "fcreatetime")
    public Date getCreatetime() {
        return createtime;
    }
    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    @SimplePropertyAttribute(name = "lastupdatetime", alias = "flastupdatetime")
    public Date getLastupdatetime() {
        return lastupdatetime;
    }
    public void setLastupdatetime(Date lastupdatetime) {
        this.lastupdatetime = lastupdatetime;
    }

    /**
     * Stored as given; BuildCrossRecordUtils.toBigDecimalByDc turns "-1" into a -1 sign and any
     * other value into +1.
     */
    @SimplePropertyAttribute(name = "dc", alias = "fdc")
    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    @SimplePropertyAttribute(name = "commonassgrp", alias = "fcommonassgrp")
    public String getCommonAssgrp() {
        return commonAssgrp;
    }
    public void setCommonAssgrp(String commonAssgrp) {
        this.commonAssgrp = commonAssgrp;
    }

    public String getOppValueSource() {
        return oppValueSource;
    }

    public void setOppValueSource(String oppValueSource) {
        this.oppValueSource = oppValueSource;
    }

    public Object getOppFlexItemId() {
        return oppFlexItemId;
    }

    public void setOppFlexItemId(Object oppFlexItemId) {
        this.oppFlexItemId = oppFlexItemId;
    }

    @SimplePropertyAttribute(name = "currency", alias = "fcurrencyid")
    public Long getCurrency() {
        return currency;
    }
    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    @SimplePropertyAttribute(name = "relevancetype", alias = "frelevancetype")
    public String getRelevanceType() {
        return relevanceType;
    }
    public void setRelevanceType(String relevanceType) {
        this.relevanceType = relevanceType;
    }

    /**
     * Unlike the other properties, name and alias are both fbookeddate, so the mapped property
     * name is fbookeddate, not the field name bookedate.
     */
    @SimplePropertyAttribute(name = "fbookeddate", alias = "fbookeddate")
    public Date getBookedate() {
        return bookedate;
    }
    public void setBookedate(Date bookedate) {
        this.bookedate = bookedate;
    }

    @SimplePropertyAttribute(name = "period", alias = "fperiodid")
    public Long getPeriod() {
        return period;
    }
    public void setPeriod(Long period) {
        this.period = period;
    }

    /**
     * The property name is oriperiod, without the underscore of the Java field.
     */
    @SimplePropertyAttribute(name = "oriperiod", alias = "foriperiodid")
    public Long getOri_period() {
        return ori_period;
    }
    public void setOri_period(Long ori_period) {
        this.ori_period = ori_period;
    }

    /**
     * Raw string getter with no attribute; the mapped property isinitrecord is exposed through
     * getIsinitrecord2 instead.
     */
    public String getIsinitrecord() {
        return isinitrecord;
    }

    @SimplePropertyAttribute(name = "isinitrecord", alias = "fisinitrecord")
    public boolean getIsinitrecord2() {
        // Objects.equals is null-safe: "1" gives true, while "0", null or any other value gives
        // false.
        return Objects.equals("1", isinitrecord);
    }
    public void setIsinitrecord(String isinitrecord){
        this.isinitrecord = isinitrecord;
    }

    /**
     * Property reconscheme maps to alias fschemeid, not a column named after the property.
     */
    @SimplePropertyAttribute(name = "reconscheme", alias = "fschemeid")
    public Long getReconscheme() {
        return reconscheme;
    }
    public void setReconscheme(Long reconscheme){
        this.reconscheme = reconscheme;
    }

    @SimplePropertyAttribute(name = "bizdate", alias = "fbizdate")
    public Date getBizdate() {
        return bizdate;
    }
    public void setBizdate(Date bizdate) {
        this.bizdate = bizdate;
    }

    @SimplePropertyAttribute(name = "edescription", alias = "fedescription")
    public String getEdescription() {
        return edescription;
    }
    public void setEdescription(String edescription) {
        this.edescription = edescription;
    }

    /**
     * Property billno maps to alias fnumber.
     */
    @SimplePropertyAttribute(name = "billno", alias = "fnumber")
    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    @SimplePropertyAttribute(name = "sourcetype", alias = "fsourcetype")
    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    @SimplePropertyAttribute(name = "sourcesys", alias = "fsourcesys")
    public String getSourcesys() {
        return sourcesys;
    }

    public void setSourcesys(String sourcesys) {
        this.sourcesys = sourcesys;
    }

    @SimplePropertyAttribute(name = "vouchertype", alias = "fvouchertype")
    public Long getVouchertype() {
        return vouchertype;
    }

    public void setVouchertype(Long vouchertype) {
        this.vouchertype = vouchertype;
    }

    /**
     * Not annotated, so only the vouchertype id has a column alias and the name has none.
     */
    public String getVouchertypeName() {
        return vouchertypeName;
    }

    public void setVouchertypeName(String vouchertypeName) {
        this.vouchertypeName = vouchertypeName;
    }

    /**
     * amt and amtbal start as null; nothing in this class defaults them to zero.
     */
    @SimplePropertyAttribute(name = "amt", alias = "famt")
    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    @SimplePropertyAttribute(name = "amtbal", alias = "famtbal")
    public BigDecimal getAmtbal() {
        return amtbal;
    }

    public void setAmtbal(BigDecimal amtbal) {
        this.amtbal = amtbal;
    }

    @SimplePropertyAttribute(name = "vchcreator", alias = "fvchcreatorid")
    public Long getVchcreator() {
        return vchcreator;
    }

    public void setVchcreator(Long vchcreator) {
        this.vchcreator = vchcreator;
    }

    @SimplePropertyAttribute(name = "billstatus", alias = "fbillstatus")
    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public long getBizDateInt() {
        return bizDateInt;
    }

    public void setBizDateInt(long bizDateInt) {
        this.bizDateInt = bizDateInt;
    }

    /**
     * This class has no field or mapping for the item id; each subclass decides where it is held.
     */
    public abstract void setItemId(Long itemId);

    public abstract Long getItemId() ;
}
