/*
 * Base of the no-difference check. The account and cash-flow variants supply the SQL, tables and
 * row mappings through the hooks below. First form: the check itself (auditProcess) comes with
 * issue 6.
 */
package kd.fi.ict.business.nodiffaudit;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;

public abstract class AbstractNoDiffAuditService implements INoDiffAuditService {

    protected ProgressContext pgsCtx;

    @Override
    public void setDataSynContext(ProgressContext progressContext) {
        this.pgsCtx = progressContext;
    }

    @Override
    public ProgressResult auditProcess(NoDiffAuditParam param) {
        throw new UnsupportedOperationException("not yet: issue 6");
    }

    /** Select of id, open balance and direction of the relation records; a WHERE is appended. */
    protected abstract String getRelRecordAmtSelect();

    /** Select of every column getRelRecord reads; a WHERE is appended. */
    protected abstract String getRelRecordSqlSelect();

    /** Update that marks the relation records fully checked with zero balances. */
    protected abstract SqlBuilder updateRecordSql(List<Object> ids);

    /** The last eight values of a check-record entry row for the record. */
    protected abstract List<Object> getNewCRecordEntryParam(RelRecord r);

    protected abstract RelRecord getRelRecord(ResultSet rs) throws SQLException;

    /** Insert of a check-record header (12 values). */
    protected abstract String insertCrossRecord();

    /** Insert of a check-record entry (22 values). */
    protected abstract String insertCrossRecordEntry();

    /** Select of check-record entries, ending in "WHERE fentryid ". */
    protected abstract String queryCrossRecordEntry();

    protected abstract String getCrossRecordEntity();

    protected abstract String getCrossRecordTab();

    protected abstract String getCrossRecordEntryTab();

    /** The signed open balance of a row of getRelRecordAmtSelect. */
    protected abstract BigDecimal getRelRecordAmt(ResultSet rs) throws SQLException;

    /** A row of queryCrossRecordEntry as read back for the pulled-amount log. */
    protected abstract AuditRecordRow getAuditInfo(ResultSet rs, Long periodId) throws SQLException;

    /** Table of the pulled-amount log. */
    protected abstract String getCheckLogTab();
}
