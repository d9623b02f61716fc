/*
 * Reconciles intercompany current-account records from t_ict_relacctrecord. queryRelRecord loads
 * the rows into RelAcctRecord beans. checkSingle and compareAmt decide whether two records may
 * offset each other, and buildRecEntity turns a matched set into an ict_check_record bill. The SQL
 * fragments and notice table names are handed to AbstractReconciliation, which drives the calls.
 * Matching uses the open balance amtbal, signed by the debit/credit code, and updateRecordSql
 * closes matched rows by setting status '2' and zeroing both balances.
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
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;

/**
 * 往来核销
 */
public class AccountReconciliationImp extends AbstractReconciliation {

    private static final Log logger = LogFactory.getLog(AccountReconciliationImp.class);

    @Override
    protected void queryAmtGroup(RelRecord relRecord, HashMap<BigDecimal,List<Long>> amtGroup) {
        // The cast assumes callers pass only RelAcctRecord instances; any other RelRecord subtype
        // throws ClassCastException.
        RelAcctRecord relAcctRecord = (RelAcctRecord) relRecord;
        // Voucher entry IDs are grouped by open balance, and BigDecimal keys compare with equals,
        // so 100.0 and 100.00 fall into different groups.
        List<Long> vchEntryIds = amtGroup.get(relAcctRecord.getAmtbal());
        if(Objects.nonNull(vchEntryIds)) {
            vchEntryIds.add(relRecord.getVoucherEntryId());
        } else {
            // The first entry for a balance starts a new list, and later records with the same
            // balance append to it.
            vchEntryIds = new ArrayList<>(1);
            vchEntryIds.add(relRecord.getVoucherEntryId());
            amtGroup.put(relAcctRecord.getAmtbal(), vchEntryIds);
        }
    }

    @Override
    public  List<RelRecord> queryRelRecord(List<Object> relRecordIds) {

        // Every row of the batched query becomes a RelAcctRecord, so the column names read here
        // must stay in step with getSqlSelect.
        return DB.query(DBRoute.of("fi"),getBatchExecSql(relRecordIds) ,rs -> {
            List<RelRecord> records = new ArrayList<>();
            try {
                while (rs.next()) {
                    RelAcctRecord record =  new RelAcctRecord();
                    // fid is read as a string and parsed, so a null or non-numeric value makes
                    // Long.valueOf throw NumberFormatException.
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
                    record.setStatus(rs.getString("fstatus"));
                    java.sql.Date date = rs.getDate("fbizdate");
                    record.setBizdate(date);
                    // The business date is also stored as the long from
                    // BuildCrossRecordUtils.toLongByDate, next to the raw date.
                    record.setBizDateInt(BuildCrossRecordUtils.toLongByDate(date));
                    records.add(record);
                }
                return records;
            } catch (SQLException e) {
                // SQL failures are rethrown unchecked as KDException with the SQL error code, so
                // no partial list is returned.
                throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
            }
        });
    }

    private Long toLongByString(String str){
        return Long.valueOf(str);
    }



    @Override
    public boolean checkSingle(RelRecord thisDyObj, RelRecord oppoDyObj) {
        // Within one organization two records pair only when they share the same account; records
        // from different organizations always pass this check.
        if (thisDyObj.getOrg().equals(oppoDyObj.getOrg())) {
            return ((RelAcctRecord)thisDyObj).getAccount().equals(((RelAcctRecord)oppoDyObj).getAccount());
        }
        return true;
    }


    @Override
    public boolean compareAmt(RelRecord thisDyObj, RelRecord oppoDyObj) {

        long thisCurrencyId = thisDyObj.getCurrency();
        BigDecimal thisAmt = thisDyObj.getAmtbal();
        long oppoCurrencyId = oppoDyObj.getCurrency();
        BigDecimal oppoAmt = oppoDyObj.getAmtbal();
		// Each open balance is multiplied by the factor BuildCrossRecordUtils.toBigDecimalByDc
		// gives for its dc code, so a debit and a credit of equal size sum to zero.
		BigDecimal thisBal = thisAmt
            .multiply(BuildCrossRecordUtils.toBigDecimalByDc(thisDyObj.getDc()));
        BigDecimal oppoBal = oppoAmt
            .multiply(BuildCrossRecordUtils.toBigDecimalByDc(oppoDyObj.getDc()));

		// A match needs the same currency, a non-zero signed balance and a sum of exactly zero.
		// For example, 500 debit against 500 credit in one currency matches, while 500 against
		// 499.99, or two zero balances, does not.
		if (thisCurrencyId == oppoCurrencyId && thisBal.compareTo(BigDecimal.ZERO) != 0 && thisBal.add(oppoBal).compareTo(BigDecimal.ZERO) == 0) {
			return true;
        }

        return false;
	}

    @Override
    protected String getIdSqlSelect() {
        return "select distinct fvoucherid from t_ict_relacctrecord";
    }

    @Override
    protected String getSqlSelect() {
        return "select fid,fvoucherentry,fvoucherid,fnumber,faccountid,faccounttableid,fassgrpid,"
            + "fcommonassgrp,famt,famtloc,famtbal,famtballoc,fcurrencyid,fcurrencylocid,fperiodid,forgid,foporgid,fdc,fbaldc,"
            + "fbookeddate,fbizdate,fedescription,fschemeid,fstatus from t_ict_relacctrecord ";

    }

    @Override
    protected String updateRecordSql(String ids) {
        // ids is spliced into the IN list as text. The single placeholder takes the last-update
        // time, and matched rows get status '2' with both balances set to 0.
        return String.format("update t_ict_relacctrecord set fstatus = '2', flastupdatetime= ?, famtbal=0, famtballoc=0 where fid in (%s)",ids);

    }

    @Override
    public String getNotifyRelationTable() {
        return "t_gl_acnotice_logentry";
    }

    @Override
    public String getOppNotifyRelationTable() {
        return "t_gl_acnotice_oplogentry";
    }

    @Override
    public DynamicObject buildRecEntity(List<RelRecord> recordList, String billNo,
        AutoCondition autoCondition, List<Long> recordParam) {

        // The ict_check_record header is built from the auto condition and bill number, then one
        // entry is added per record.
        DynamicObject dt = BuildCrossRecordUtils
            .buildHead("ict_check_record", autoCondition, billNo);
        DynamicObjectCollection entries = dt.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = entries.getDynamicObjectType();
        for (int i = 0; i < recordList.size(); i++) {
            RelAcctRecord re = (RelAcctRecord) recordList.get(i);
			DynamicObject entry = new DynamicObject(entryType);
			entry.set("relrecordid", re.getId());
			entry.set("desc", re.getEdescription());
			entry.set("org", re.getOrg());
            entry.set("voucherentry", re.getVoucherEntryId());
            entry.set("voucherid", re.getVoucherId());
            // Every voucher ID put on the bill is also collected in the inherited checkVchIds.
            checkVchIds.add(re.getVoucherId());
            entry.set("voucherno", re.getBillno());
			entry.set("currency", re.getCurrency());
			entry.set("account", re.getAccount());
			entry.set("amt", re.getAmt());
			entry.set("amtloc", re.getAmtloc());
			entry.set("assgrp", re.getAssgrp());
			entry.set("dc", re.getDc());
			entry.set("bookeddate", re.getBookedate());
			entry.set("opporg", re.getOporg());
			entry.set("loccur", re.getCurrencyloc());
			// Entry balances are zero and the verified amounts are the record's open balances,
			// mirroring what updateRecordSql writes to the rows.
			entry.set("amtbal", BigDecimal.ZERO);
			entry.set("amtballoc", BigDecimal.ZERO);
			entry.set("amtverify", re.getAmtbal());
			entry.set("amtverifyloc", re.getAmtballoc());
            entries.add(entry);
            // recordParam is a caller-owned output list that receives each record ID in the same
            // order as the entries.
            recordParam.add(re.getId());
        }
        return dt;
    }

}
