/*
 * A manual check as the user made it: own org, opposite org, period, scheme, book type, remark,
 * and the chosen entries of each side ("B" own side, "D" opposite side).
 */
package kd.fi.ict.common.manualrelverigy;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the check's values in plain fields whose getters and setters read and write them directly.
 * Both entry lists start empty, so getBentityInfo and getDentityInfo return a list, not null,
 * until a setter is passed null.
 */
public class ManualReconciliationInfo {

    private Long org;
    private Long oppoorg;
    private Long period;
    private Long verifyscheme;
    private Long booktype;
    private String remark;
    private List<ManualReconciliationEntityInfo> bentityInfo = new ArrayList<>();
    private List<ManualReconciliationEntityInfo> dentityInfo = new ArrayList<>();

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getOppoorg() {
        return oppoorg;
    }

    public void setOppoorg(Long oppoorg) {
        this.oppoorg = oppoorg;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getVerifyscheme() {
        return verifyscheme;
    }

    public void setVerifyscheme(Long verifyscheme) {
        this.verifyscheme = verifyscheme;
    }

    public Long getBooktype() {
        return booktype;
    }

    public void setBooktype(Long booktype) {
        this.booktype = booktype;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the live list, not a copy; entries added to it become part of this check without any
     * setter call.
     */
    public List<ManualReconciliationEntityInfo> getBentityInfo() {
        return bentityInfo;
    }

    /**
     * Replaces the whole list with the caller's own list object and drops any entries added
     * before; later changes the caller makes to that list show up here.
     */
    public void setBentityInfo(List<ManualReconciliationEntityInfo> bentityInfo) {
        this.bentityInfo = bentityInfo;
    }

    public List<ManualReconciliationEntityInfo> getDentityInfo() {
        return dentityInfo;
    }

    /**
     * Like setBentityInfo, it swaps in the caller's list object itself.
     */
    public void setDentityInfo(List<ManualReconciliationEntityInfo> dentityInfo) {
        this.dentityInfo = dentityInfo;
    }
}
