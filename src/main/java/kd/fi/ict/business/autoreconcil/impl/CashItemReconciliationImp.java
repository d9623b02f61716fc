/*
 * Reconciles intercompany cash flow item records from t_ict_relcfrecord in the same way as the
 * account variant, but pairs records by cash flow item and compares amounts in the conversion
 * currency. queryRelRecord fills RelCFRecord beans. checkSingle and compareAmt decide whether two
 * records offset each other, and buildRecEntity writes matched records into an
 * ict_check_cash_record bill. Grouping and compareAmt use the converted open balance, and
 * updateRecordSql marks matched rows with status '2' and zeroes famtbal and fconvertamtbal.
 */
package kd.fi.ict.business.autoreconcil.impl;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.util.BuildCrossRecordUtils;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;

/**
 * 现金流项目核销
 */
public class CashItemReconciliationImp extends AbstractReconciliation {

	private static final Log logger = LogFactory.getLog(CashItemReconciliationImp.class);

	@Override
	protected void queryAmtGroup(RelRecord relRecord, HashMap<BigDecimal, List<Long>> amtGroup) {
		RelCFRecord relCfRecord = (RelCFRecord) relRecord;
		// Voucher entry IDs are grouped by converted open balance; because BigDecimal keys use
		// equals, scale differences such as 10.0 versus 10.00 split groups.
		List<Long> vchEntryIds = amtGroup.get(relCfRecord.getConvertamtbal());
		if (Objects.nonNull(vchEntryIds)) {
			vchEntryIds.add(relRecord.getVoucherEntryId());
		} else {
			vchEntryIds = new ArrayList<>(1);
			vchEntryIds.add(relRecord.getVoucherEntryId());
			amtGroup.put(relCfRecord.getConvertamtbal(), vchEntryIds);
		}
	}

	@Override
	public List<RelRecord> queryRelRecord(List<Object> relRecordIds) {
		return DB.query(DBRoute.of("fi"), getBatchExecSql(relRecordIds), rs -> {
			List<RelRecord> records = new ArrayList<>();
			try {
				while (rs.next()) {
					RelCFRecord record = new RelCFRecord();
					// Unlike the account variant, fid is read directly as a long.
					record.setId(rs.getLong("fid"));
					record.setVoucherEntryId(rs.getLong("fvoucherentry"));
					record.setVoucherId(rs.getLong("fvoucherid"));
					record.setBillno(rs.getString("fnumber"));
					// The cash flow item takes the place of the account and is what checkSingle
					// compares.
					record.setCashFlowItem(rs.getLong("fcashflowitemid"));
					record.setAccounttable(rs.getLong("faccounttableid"));
					record.setAssgrp(rs.getLong("fassgrpid"));
					record.setCommonAssgrp(rs.getString("fcommonassgrp"));

					// Converted balance and conversion currency drive compareAmt and grouping, while
					// convertamt, amt and amtbal are only carried onto the bill.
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
					record.setStatus(rs.getString("fstatus"));

					java.sql.Date date = rs.getDate("fbizdate");
					record.setBizdate(date);
					record.setBizDateInt(BuildCrossRecordUtils.toLongByDate(date));
					records.add(record);
				}
				return records;
			} catch (SQLException e) {
				throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
			}
		});
	}


	@Override
	public boolean checkSingle(RelRecord thisDyObj, RelRecord oppoDyObj) {

		// Within one organization both records must carry the same cash flow item; across
		// organizations this check always passes.
		if (thisDyObj.getOrg().equals(oppoDyObj.getOrg())) {
			return ((RelCFRecord) thisDyObj).getCashFlowItem()
				.equals(((RelCFRecord) oppoDyObj).getCashFlowItem());
		}

		return true;
	}

	@Override
	public boolean compareAmt(RelRecord thisDyObj, RelRecord oppoDyObj) {
		
		long thisConCurrencyId = ((RelCFRecord) thisDyObj).getConcurrency();
		BigDecimal thisConAmt = ((RelCFRecord) thisDyObj).getConvertamtbal();
		// The dc code is a cash direction: "i" becomes "1" and "o" becomes "-1" before it reaches
		// toBigDecimalByDc, and other codes pass through unchanged.
		String thisBalDc = ((RelCFRecord) thisDyObj).getDc();
		if("i".equals(thisBalDc)) {
			thisBalDc = "1";
		} else if("o".equals(thisBalDc)) {
			thisBalDc = "-1";
		}
		long oppoConCurrencyId = ((RelCFRecord) oppoDyObj).getConcurrency();
		BigDecimal oppoConAmt = ((RelCFRecord) oppoDyObj).getConvertamtbal();
		String oppoBalDc = ((RelCFRecord) oppoDyObj).getDc();
		if("i".equals(oppoBalDc)) {
			oppoBalDc = "1";  
		}
		if("o".equals(oppoBalDc)) {
			oppoBalDc = "-1";
		}
		// When both sides are "b" they are treated as opposite directions, this side as "1" and
		// the other as "-1". When only one side is "b", the pair never matches.
		if("b".equals(thisBalDc)&&"b".equals(oppoBalDc)) {
			thisBalDc = "1";
			oppoBalDc = "-1";
		} else if("b".equals(thisBalDc)||"b".equals(oppoBalDc)) {
			return false;
		}
		// The converted open balance is compared, so a partly reconciled record matches on what is
		// still open. For example, an open inflow of 200 and an open outflow of 200 in one
		// conversion currency give 200 + (-200) = 0 and match.
		BigDecimal thisConBal = thisConAmt
		.multiply(BuildCrossRecordUtils.toBigDecimalByDc(thisBalDc));
		BigDecimal oppoConBal = oppoConAmt
		.multiply(BuildCrossRecordUtils.toBigDecimalByDc(oppoBalDc));
		
		// Zero amounts never match, and the conversion currencies must be equal even when the
		// original currencies differ.
		if (thisConCurrencyId == oppoConCurrencyId
			&& thisConBal.compareTo(BigDecimal.ZERO) != 0
			&& thisConBal.add(oppoConBal).compareTo(BigDecimal.ZERO) == 0) {
			return true;
		}

		return false;
	}

	@Override
	protected String getIdSqlSelect() {
		return "select distinct fvoucherid from t_ict_relcfrecord";

	}

	@Override
	protected String getSqlSelect() {
		return "select fid,fvoucherentry,fvoucherid,fnumber,fcashflowitemid ,faccounttableid,fassgrpid,"
			+ "fcommonassgrp,fconvertamt,fconvertamtbal,fconcurrencyid,famt,famtbal,fcurrencyid,fperiodid,forgid,foporgid,fdc,fbaldc,"
			+ "fbookeddate,fbizdate,fedescription,fschemeid,fstatus from t_ict_relcfrecord ";
	}

	@Override
	protected String updateRecordSql(String ids) {
		// Status '2' marks the rows as reconciled. The placeholder takes the last-update time, and
		// ids is inserted as literal text in the IN list.
		return String.format(
			"update t_ict_relcfrecord set fstatus = '2', flastupdatetime=?, famtbal=0, fconvertamtbal=0 where fid in (%s)", ids);

	}

	@Override
	public String getNotifyRelationTable() {
		return "t_gl_cfnotice_logentry";
	}

	@Override
	public String getOppNotifyRelationTable() {
		return "t_gl_cfnotice_oplogentry";
	}

	@Override
	public DynamicObject buildRecEntity(List<RelRecord> recordList, String billNo,
		AutoCondition autoCondition, List<Long> recordParam) {

		// The header comes from ict_check_cash_record, and each entry copies the record's fields
		// one to one.
		DynamicObject dt = BuildCrossRecordUtils
			.buildHead("ict_check_cash_record", autoCondition, billNo);
		DynamicObjectCollection entries = dt.getDynamicObjectCollection("entryentity");
		DynamicObjectType entryType = entries.getDynamicObjectType();
		for (int i = 0; i < recordList.size(); i++) {
			RelCFRecord re = (RelCFRecord) recordList.get(i);
			DynamicObject entry = new DynamicObject(entryType);
			entry.set("relrecordid", re.getId());
			entry.set("desc", re.getEdescription());
			entry.set("org", re.getOrg());
            entry.set("voucherentry", re.getVoucherEntryId());
            entry.set("voucherid", re.getVoucherId());
            // Voucher IDs are also gathered in the inherited checkVchIds.
            checkVchIds.add(re.getVoucherId());
            entry.set("voucherno", re.getBillno());
			entry.set("concurrency", re.getConcurrency());
			entry.set("cashflowitem", re.getCashFlowItem());
			entry.set("convertamt", re.getConvertamt());
			entry.set("assgrp", re.getAssgrp());
			entry.set("dc", re.getDc());
			entry.set("bookeddate", re.getBookedate());
			entry.set("opporg", re.getOporg());
			// Open balances become the verified amounts and the entry balances are set to zero,
			// matching what updateRecordSql writes to the rows.
			entry.set("convertamtverify", re.getConvertamtbal());
			entry.set("convertamtbal", BigDecimal.ZERO);
			entry.set("amtverify", re.getAmtbal());
			entry.set("amt", re.getAmt());
			entry.set("amtbal", BigDecimal.ZERO);
			entry.set("currency", re.getCurrency());
			entries.add(entry);
			// Each record ID goes to the caller's recordParam list in entry order.
			recordParam.add(re.getId());
		}
		return dt;
	}

}
