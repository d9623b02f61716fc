/*
 * Supplies the account-record variant of the no-difference audit: the SQL text, table and entity
 * names, and row mappings that the AbstractNoDiffAuditService hooks ask for. Related records come
 * from t_ict_relacctrecord as RelAcctRecord objects, and their signed remaining balance is read
 * from famtbal and fdc. Each becomes a cross-record entry whose verified amounts take the whole
 * balance, and updateRecordSql marks the matching source rows status '2' with zero balances. Entry
 * rows are read back into AuditRecordRow objects that carry the verified amounts.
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
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.cancelcheck.bean.AuditRecordRow;
import kd.fi.ict.business.nodiffaudit.AbstractNoDiffAuditService;

public class NoDiffAuditAcctService extends AbstractNoDiffAuditService {

	private static final Log logger = LogFactory.getLog(NoDiffAuditAcctService.class);

	/** 核销单-分录-核销记录 */
	private static final String INSERT_CROSSRECORD_SQL = "INSERT INTO t_ict_cross_record"
			+ " (fid, fbillno, fperiodid, fchecktype, fverifyschemeid, fcurorgid, foporgid, fcheckstatus, fremark, fcreatetime, fbooktypeid, fcheckoperatorid)"
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
	/**
	 * Twenty-two columns and twenty-two placeholders; the last eight columns line up, in order,
	 * with the values getNewCRecordEntryParam returns.
	 */
	private static final String INSERT_CROSSRECORD_ENTRY_SQL = "INSERT INTO t_ict_cross_entry"
			+ " (fid,fentryid, fseq,forgid, fopporgid, frelrecordid,fvoucherentryid,fvoucherid,fvoucherno,fcurrencyid,fassgrpid,fbookeddate,fdc,fdesc, faccountid, famt, famtloc,famtverify, famtverifyloc, famtbal, famtballoc, floccurid)"
			+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
	/**
	 * Ends right after the column name, so a condition on fentryid must be appended before it can
	 * run; it selects exactly the columns getAuditInfo reads.
	 */
	private static final String QUERY_CROSSRECORD_ENTRY_SQL = "SELECT fentryid,frelrecordid,famtverify,famtverifyloc,fdc"
			+ " FROM t_ict_cross_entry WHERE fentryid ";

	/**
	 * Long.valueOf throws NumberFormatException when the text is null or not a decimal integer.
	 */
	private Long toLongByString(String str) {
		return Long.valueOf(str);
	}

	@Override
	protected String getRelRecordAmtSelect() {
		// Selects only the id plus the two columns getRelRecordAmt reads; the trailing space lets
		// a clause be appended directly.
		return "select fid,famtbal,fdc from t_ict_relacctrecord ";
	}

	@Override
	protected String getRelRecordSqlSelect() {
		// Must list every column getRelRecord reads by label, or that lookup throws SQLException.
		return "select fid,fvoucherentry,fvoucherid,fnumber,faccountid,faccounttableid,fassgrpid,fcommonassgrp,famt,famtloc,famtbal,"
				+ "famtballoc,fcurrencyid,fcurrencylocid,fperiodid,forgid,foporgid,fdc,fbaldc,fbookeddate,fbizdate,fedescription,fschemeid,fbooktypeid"
				+ " from t_ict_relacctrecord ";
	}

	@Override
	protected SqlBuilder updateRecordSql(List<Object> ids) {
		SqlBuilder sql = new SqlBuilder();
		// Zeroing both balances matches the entries, whose verified amounts absorb the whole
		// balance; the current time binds to the single placeholder.
		sql.append("update t_ict_relacctrecord set fstatus = '2', flastupdatetime= ?, famtbal=0, famtballoc=0",
				new Date());
		sql.appendIn("where fid ", ids);
		return sql;
	}

	@Override
	protected List<Object> getNewCRecordEntryParam(RelRecord r) {
		RelAcctRecord re = (RelAcctRecord) r;
		// Order matters: amtbal and amtballoc sit in the famtverify and famtverifyloc positions
		// and the zeros in famtbal and famtballoc. For example, a balance of 300 with a local
		// balance of 2100 gives an entry with 300 and 2100 verified and 0 remaining.
		List<Object> param = new ArrayList<>(10);
		param.add(re.getAccount());
		param.add(re.getAmt());
		param.add(re.getAmtloc());
		param.add(re.getAmtbal());
		param.add(re.getAmtballoc());
		param.add(BigDecimal.ZERO);
		param.add(BigDecimal.ZERO);
		param.add(re.getCurrencyloc());
		return param;
	}

	@Override
	protected RelRecord getRelRecord(ResultSet rs) throws SQLException {
		RelAcctRecord record = new RelAcctRecord();
		// fid is read as text and parsed, while the other ids use getLong, which returns 0 for SQL
		// NULL.
		record.setId(toLongByString(rs.getString("fid")));
		record.setVoucherEntryId(rs.getLong("fvoucherentry"));
		record.setVoucherId(rs.getLong("fvoucherid"));
		record.setBillno(rs.getString("fnumber"));
		record.setAccount(rs.getLong("faccountid"));
		record.setAccounttable(rs.getLong("faccounttableid"));
		record.setAssgrp(rs.getLong("fassgrpid"));
		record.setCommonAssgrp(rs.getString("fcommonassgrp"));
		record.setAmt(rs.getBigDecimal("famt"));
		record.setAmtloc(rs.getBigDecimal("famtloc"));
		record.setAmtbal(rs.getBigDecimal("famtbal"));
		record.setAmtballoc(rs.getBigDecimal("famtballoc"));
		record.setCurrency(rs.getLong("fcurrencyid"));
		record.setCurrencyloc(rs.getLong("fcurrencylocid"));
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
		record.setBizDateInt(BuildCrossRecordUtils.toLongByDate(date));
		record.setBooktype(rs.getLong("fbooktypeid"));
		return record;
	}

	@Override
	protected String insertCrossRecord() {
		return INSERT_CROSSRECORD_SQL;
	}

	@Override
	protected String insertCrossRecordEntry() {
		return INSERT_CROSSRECORD_ENTRY_SQL;
	}

	@Override
	protected String queryCrossRecordEntry() {
		return QUERY_CROSSRECORD_ENTRY_SQL;
	}

	@Override
	protected String getCrossRecordEntity() {
		return "ict_check_record";
	}

	@Override
	protected String getCrossRecordTab() {
		return "t_ict_cross_record";
	}

	@Override
	protected String getCrossRecordEntryTab() {
		return "t_ict_cross_entry";
	}

	@Override
	protected BigDecimal getRelRecordAmt(ResultSet rs) throws SQLException {
		// The remaining balance is scaled by the factor toBigDecimalByDc returns for fdc; a NULL
		// famtbal makes multiply throw NullPointerException.
		BigDecimal balamt = rs.getBigDecimal("famtbal");
		return balamt.multiply(BuildCrossRecordUtils.toBigDecimalByDc(rs.getString("fdc")));
	}

	@Override
	public AuditRecordRow getAuditInfo(ResultSet rs, Long periodId) throws SQLException {
		// Uses verified amounts, not balances, and takes the period from the caller rather than
		// from the entry row.
		long entryId = rs.getLong("fentryid");
		long relrecordid = rs.getLong("frelrecordid");
		BigDecimal amtverify = rs.getBigDecimal("famtverify");
		BigDecimal amtverifyloc = rs.getBigDecimal("famtverifyloc");
		String dc = rs.getString("fdc");

		AuditRecordRow dr = new AuditRecordRow();
		dr.setEntryId(entryId);
		dr.setRecordId(relrecordid);
		dr.setAmt(amtverify);
		dr.setAmtloc(amtverifyloc);
		dr.setDc(dc);
		dr.setPeriodId(periodId);
		return dr;
	}

	@Override
	protected String getCheckLogTab() {
		return "t_ict_acctpuchamt_log";
	}

}
