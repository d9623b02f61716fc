/*
 * Supplies the cash-flow variant of the same no-difference audit hooks, working on
 * t_ict_relcfrecord and the cf cross-record tables. A cash-flow record has no local amount;
 * instead it holds an amount in a conversion currency, and its signed balance is taken from
 * fconvertamtbal, with fdc deciding the sign. Entries record the whole balance and converted
 * balance as verified, and updateRecordSql zeros both balances on the source rows and sets status
 * '2'. Entry rows are read back into AuditRecordRow with the converted verified amount.
 */
package kd.fi.ict.business.nodiffaudit.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.autoreconcil.util.BuildCrossRecordUtils;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.nodiffaudit.AbstractNoDiffAuditService;

public class NoDiffAuditCfService extends AbstractNoDiffAuditService {

	private static final Log logger = LogFactory.getLog(NoDiffAuditCfService.class);
	/** 现金流量核销单-分录-核销记录 */
	private static final String INSERT_CF_CROSSRECORD_SQL = "INSERT INTO t_ict_cf_cross_record"
			+ " (fid, fbillno, fperiodid, fchecktype, fverifyschemeid, fcurorgid, foporgid, fcheckstatus, fremark, fcreatetime, fbooktypeid, fcheckoperatorid)"
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
	/**
	 * The last eight columns, from fcashflowitemid on, line up in order with the values
	 * getNewCRecordEntryParam returns.
	 */
	private static final String INSERT_CF_CROSSRECORD_ENTRY_SQL = "INSERT INTO t_ict_cf_cross_entry"
			+ " (fid, fentryid,fseq,forgid,fopporgid,frelrecordid,fvoucherentryid,fvoucherid,fvoucherno,fcurrencyid,fassgrpid,fbookeddate,fdc,fdesc,fcashflowitemid,famt,famtverify,famtbal,fconcurrencyid,fconvertamt,fconvertamtverify,fconvertamtbal)"
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
	/**
	 * Incomplete until a condition on fentryid is appended; the columns match what getAuditInfo
	 * reads.
	 */
	private static final String QUERY_CF_CROSSRECORD_ENTRY_SQL = "SELECT fentryid,frelrecordid,famtverify,fconvertamtverify,fdc"
			+ " FROM t_ict_cf_cross_entry WHERE fentryid ";

	@Override
	protected String getRelRecordAmtSelect() {
		// The balance here is the converted one, not famtbal, because getRelRecordAmt reads
		// fconvertamtbal.
		return "select fid,fconvertamtbal,fdc from t_ict_relcfrecord ";
	}

	@Override
	protected String getRelRecordSqlSelect() {
		// Every column getRelRecord reads by label must appear here, or the lookup throws
		// SQLException.
		return "select fid,fvoucherentry,fvoucherid,fnumber,fcashflowitemid ,faccounttableid,fassgrpid,fcommonassgrp,"
				+ "fconvertamt,fconvertamtbal,fconcurrencyid,famt,famtbal,fcurrencyid,fperiodid,forgid,foporgid,fdc,fbaldc,fbookeddate,"
				+ "fbizdate,fedescription,fschemeid,fbooktypeid from t_ict_relcfrecord ";
	}

	@Override
	protected SqlBuilder updateRecordSql(List<Object> ids) {
		SqlBuilder sql = new SqlBuilder();
		// Both the original and the converted balance go to zero, matching entries whose verified
		// amounts take the full balances.
		sql.append("update t_ict_relcfrecord set fstatus = '2', flastupdatetime=?, famtbal=0, fconvertamtbal=0 ",
				new Date());
		sql.appendIn("where fid ", ids);
		return sql;
	}

	@Override
	protected List<Object> getNewCRecordEntryParam(RelRecord r) {
		RelCFRecord re = (RelCFRecord) r;
		// Positions matter: amtbal is placed as famtverify with zero as famtbal, and convertamtbal
		// as fconvertamtverify with zero as fconvertamtbal. A record with balance 500 and
		// converted balance 80 therefore yields 500 and 80 verified and 0 remaining.
		List<Object> param = new ArrayList<>(10);
		param.add(re.getCashFlowItem());
		param.add(re.getAmt());
		param.add(re.getAmtbal());
		param.add(BigDecimal.ZERO);
		param.add(re.getConcurrency());
		param.add(re.getConvertamt());
		param.add(re.getConvertamtbal());
		param.add(BigDecimal.ZERO);
		return param;
	}

	@Override
	protected String getCrossRecordTab() {
		return "t_ict_cf_cross_record";
	}

	@Override
	protected String getCrossRecordEntryTab() {
		return "t_ict_cf_cross_entry";
	}

	@Override
	protected RelRecord getRelRecord(ResultSet rs) throws SQLException {
		RelCFRecord record = new RelCFRecord();
		// Unlike the account variant, fid is read directly as a long, so SQL NULL gives 0 instead
		// of an exception.
		record.setId(rs.getLong("fid"));
		record.setVoucherEntryId(rs.getLong("fvoucherentry"));
		record.setVoucherId(rs.getLong("fvoucherid"));
		record.setBillno(rs.getString("fnumber"));
		record.setCashFlowItem(rs.getLong("fcashflowitemid"));
		record.setAccounttable(rs.getLong("faccounttableid"));
		record.setAssgrp(rs.getLong("fassgrpid"));
		record.setCommonAssgrp(rs.getString("fcommonassgrp"));
		// The converted amount, its balance and its currency are kept next to the
		// original-currency amount and balance.
		record.setConvertamt(rs.getBigDecimal("fconvertamt"));
		record.setConvertamtbal(rs.getBigDecimal("fconvertamtbal"));
		record.setConcurrency(rs.getLong("fconcurrencyid"));
		record.setCurrency(rs.getLong("fcurrencyid"));
		record.setAmt(rs.getBigDecimal("famt"));
		record.setAmtbal(rs.getBigDecimal("famtbal"));
		record.setPeriod(rs.getLong("fperiodid"));
		record.setOrg(rs.getLong("forgid"));
		record.setOporg(rs.getLong("foporgid"));
		record.setDc(rs.getString("fdc"));
		record.setBaldc(rs.getString("fbaldc"));
		record.setBookedate(rs.getDate("fbookeddate"));
		record.setEdescription(rs.getString("fedescription"));
		record.setReconscheme(rs.getLong("fschemeid"));
		Date date = rs.getDate("fbizdate");
		record.setBizdate(date);
		// Business date kept both as a date and as the long form from toLongByDate.
		record.setBizDateInt(BuildCrossRecordUtils.toLongByDate(date));
		record.setBooktype(rs.getLong("fbooktypeid"));
		return record;
	}

	@Override
	protected String insertCrossRecord() {
		return INSERT_CF_CROSSRECORD_SQL;
	}

	@Override
	protected String insertCrossRecordEntry() {
		return INSERT_CF_CROSSRECORD_ENTRY_SQL;
	}

	@Override
	protected String queryCrossRecordEntry() {
		return QUERY_CF_CROSSRECORD_ENTRY_SQL;
	}

	@Override
	protected String getCrossRecordEntity() {
		// Entity name, separate from the physical table names returned by getCrossRecordTab and
		// getCrossRecordEntryTab.
		return "ict_check_cash_record";
	}

	@Override
	protected BigDecimal getRelRecordAmt(ResultSet rs) throws SQLException {
		BigDecimal balamt = rs.getBigDecimal("fconvertamtbal");
		// Direction "i" keeps the sign and "o" negates it, so a converted balance of 150 with "o"
		// returns -150; any other fdc value, including null, returns zero.
		if ("i".equals(rs.getString("fdc"))) {
			return balamt;
		} else if ("o".equals(rs.getString("fdc"))) {
			return balamt.negate();
		}
		return BigDecimal.ZERO;
	}

	@Override
	public AuditRecordRow getAuditInfo(ResultSet rs, Long periodId) throws SQLException {
		long entryId = rs.getLong("fentryid");
		long relrecordid = rs.getLong("frelrecordid");
		BigDecimal amtverify = rs.getBigDecimal("famtverify");
		BigDecimal convertamtverify = rs.getBigDecimal("fconvertamtverify");
		String dc = rs.getString("fdc");

		AuditRecordRow dr = new AuditRecordRow();
		dr.setEntryId(entryId);
		dr.setRecordId(relrecordid);
		dr.setAmt(amtverify);
		// The cf entry table has no local verified amount, so the verified amount fills both amt
		// and amtloc, and the converted verified amount goes to convertamt.
		dr.setAmtloc(amtverify);
		dr.setConvertamt(convertamtverify);
		dr.setDc(dc);
		dr.setPeriodId(periodId);
		return dr;
	}

	@Override
	protected String getCheckLogTab() {
		// Separate log table for the cash-flow variant.
		return "t_ict_cfpuchamt_log";
	}

}
