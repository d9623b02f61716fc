/*
 * Base of the no-difference check of one org pair. The open relation records of the pair (both
 * directions, the period, scheme and currency) are summed by their signed balances; when they add
 * up to zero they are all checked at once: one check record with an entry per record, the records
 * marked fully checked with zero balances, and a pulled-amount log row per entry. The account and
 * cash-flow variants supply the SQL, tables and row mappings through the hooks below.
 */
package kd.fi.ict.business.nodiffaudit;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.ict.business.bean.NoDiffAuditParam;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.handle.ProgressResult;
import kd.fi.ict.business.nodiffaudit.impl.NoDiffAuditCfService;
import kd.fi.ict.common.GenBillNoHelper;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;

public abstract class AbstractNoDiffAuditService implements INoDiffAuditService {

    protected ProgressContext pgsCtx;

    @Override
    public void setDataSynContext(ProgressContext progressContext) {
        this.pgsCtx = progressContext;
    }

    @Override
    public ProgressResult auditProcess(NoDiffAuditParam param) {
        DBRoute route = DBRoute.of("fi");
        // The records' signed balances must add up to zero; no records is no audit either.
        BigDecimal sum = DB.query(route, new SqlBuilder().append(getRelRecordAmtSelect())
                .appendSqlBuilder(getRelRecordFilter(param)), rs -> {
            BigDecimal total = null;
            while (rs.next()) {
                BigDecimal amt = getRelRecordAmt(rs);
                total = total == null ? amt : total.add(amt);
            }
            return total;
        });
        if (sum == null) {
            return new ProgressResult(Boolean.FALSE, ResManager.loadKDString("没有需要无差异勾稽的未对账记录",
                    "AbstractNoDiffAuditService_0", "fi-ict-business"));
        }
        if (sum.signum() != 0) {
            return new ProgressResult(Boolean.FALSE, ResManager.loadKDString("本方与对方未对账记录存在差异, 差异金额: %s",
                    "AbstractNoDiffAuditService_1", "fi-ict-business", sum.toPlainString()));
        }
        List<RelRecord> records = DB.query(route, new SqlBuilder().append(getRelRecordSqlSelect())
                .appendSqlBuilder(getRelRecordFilter(param)), rs -> {
            List<RelRecord> list = new ArrayList<>();
            while (rs.next()) {
                list.add(getRelRecord(rs));
            }
            return list;
        });

        long crossId = DB.genLongId(getCrossRecordTab());
        String billNo = GenBillNoHelper.genCrossNumber(param.getOrgId(), GenBillNoHelper.toFormatDate(), "1", "1");
        Date now = new Date();
        DB.execute(route, insertCrossRecord(), new Object[]{crossId, billNo, param.getPeriodId(), "1",
                param.getSchemeId(), param.getOrgId(), param.getOpOrgId(), CheckStatus.ALL_CHECK.getValue(), "", now,
                param.getBookTypeId(), RequestContext.get().getCurrUserId()});
        List<Object> recordIds = new ArrayList<>();
        List<Object> entryIds = new ArrayList<>();
        Map<Long, Long> orgOfRecord = new HashMap<>();
        int seq = 1;
        for (RelRecord r : records) {
            long entryId = DB.genLongId(getCrossRecordEntryTab());
            List<Object> values = new ArrayList<>(22);
            values.add(crossId);
            values.add(entryId);
            values.add(seq++);
            values.add(r.getOrg());
            values.add(r.getOporg());
            values.add(r.getId());
            values.add(r.getVoucherEntryId());
            values.add(r.getVoucherId());
            values.add(r.getBillno());
            values.add(r.getCurrency());
            values.add(r.getAssgrp());
            values.add(r.getBookedate());
            values.add(r.getDc());
            values.add(r.getEdescription());
            values.addAll(getNewCRecordEntryParam(r));
            DB.execute(route, insertCrossRecordEntry(), values.toArray());
            recordIds.add(r.getId());
            entryIds.add(entryId);
            orgOfRecord.put(r.getId(), r.getOrg());
        }
        DB.execute(route, updateRecordSql(recordIds));

        // One pulled-amount log row per entry as stored, so the pulled amounts get recalculated.
        List<AuditRecordRow> rows = DB.query(route, new SqlBuilder().append(queryCrossRecordEntry())
                .appendIn("", entryIds), rs -> {
            List<AuditRecordRow> list = new ArrayList<>();
            while (rs.next()) {
                list.add(getAuditInfo(rs, param.getPeriodId()));
            }
            return list;
        });
        String logSql = "INSERT INTO " + getCheckLogTab() + " (fid, forgid, fbooktypeid, fperiodid, frelrecordid,"
                + " fentryid, famt, famtloc, fconvertamt, fdc, foptype, fpullamtcaled, fcreatetime)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        for (AuditRecordRow row : rows) {
            DB.execute(route, logSql, new Object[]{DB.genLongId(getCheckLogTab()), orgOfRecord.get(row.getRecordId()),
                    param.getBookTypeId(), row.getPeriodId(), row.getRecordId(), row.getEntryId(), row.getAmt(),
                    row.getAmtloc(), row.getConvertamt(), row.getDc(), OperationType.NODIFFCHECK.name(), Boolean.FALSE,
                    now});
        }
        return new ProgressResult(Boolean.TRUE, ResManager.loadKDString("无差异勾稽成功: %s",
                "AbstractNoDiffAuditService_2", "fi-ict-business", billNo));
    }

    /**
     * Open records of the pair in either direction for the period, scheme and currency (cash flow
     * by its conversion currency, as the automatic check does).
     */
    private SqlBuilder getRelRecordFilter(NoDiffAuditParam param) {
        return new SqlBuilder()
                .append("where ((forgid = ? and foporgid = ?) or (forgid = ? and foporgid = ?))",
                        param.getOrgId(), param.getOpOrgId(), param.getOpOrgId(), param.getOrgId())
                .append(" and fperiodid = ? and fschemeid = ?", param.getPeriodId(), param.getSchemeId())
                .append(this instanceof NoDiffAuditCfService ? " and fconcurrencyid = ?" : " and fcurrencyid = ?",
                        param.getCurrencyId())
                .append(" and fstatus != '2' and fbillstatus != 'B'");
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
