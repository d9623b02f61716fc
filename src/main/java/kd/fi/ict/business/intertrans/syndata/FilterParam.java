/*
 * What a pull or an initialisation works on: orgs, book types and the booked-date range
 * [begin, end). An intelligent-schema run selects vouchers by modification time in that range and
 * is checked against the scheduled-pull permission.
 */
package kd.fi.ict.business.intertrans.syndata;

import java.util.Date;
import java.util.List;

public class FilterParam {

    private List<Long> orgIdLst;
    private List<Long> booktypeIdLst;
    private Date beginBookDate;
    private Date endBookDate;
    private boolean intellSchema;

    public List<Long> getOrgIdLst() {
        return orgIdLst;
    }

    public void setOrgIdLst(List<Long> orgIdLst) {
        this.orgIdLst = orgIdLst;
    }

    public List<Long> getBooktypeIdLst() {
        return booktypeIdLst;
    }

    public void setBooktypeIdLst(List<Long> booktypeIdLst) {
        this.booktypeIdLst = booktypeIdLst;
    }

    public Date getBeginBookDate() {
        return beginBookDate;
    }

    public void setBeginBookDate(Date beginBookDate) {
        this.beginBookDate = beginBookDate;
    }

    /**
     * The end of the range, not included.
     */
    public Date getEndBookDate() {
        return endBookDate;
    }

    public void setEndBookDate(Date endBookDate) {
        this.endBookDate = endBookDate;
    }

    public boolean isIntellSchema() {
        return intellSchema;
    }

    public void setIntellSchema(boolean intellSchema) {
        this.intellSchema = intellSchema;
    }
}
