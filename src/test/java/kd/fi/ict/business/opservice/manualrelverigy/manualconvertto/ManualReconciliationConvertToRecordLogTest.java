/*
 * Converts a manual reconciliation between org A and org B into a check record and saves it.
 * ManualReconciliationConvertToRecordLog is built with the target form key. convert maps one info
 * object, with its B and D entry lists, into a record whose check status depends on how much of
 * each entry is verified and on whether a remark is set. Saving the record writes the cross-record
 * tables that the tests read back.
 */
package kd.fi.ict.business.opservice.manualrelverigy.manualconvertto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.TestDb;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationEntityInfo;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;

class ManualReconciliationConvertToRecordLogTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    /**
     * One CNY entry with cash direction 'i', holding original and local amounts, each with its
     * verified part.
     */
    private static ManualReconciliationEntityInfo entry(String dc, int ori, int oriVerified, int loc, int locVerified) {
        ManualReconciliationEntityInfo e = new ManualReconciliationEntityInfo();
        e.setEntrydc(dc);
        e.setEntryCashDc("i");
        e.setCurrency(TestDb.CNY);
        e.setOriamount(BigDecimal.valueOf(ori));
        e.setTaoriamount(BigDecimal.valueOf(oriVerified));
        e.setLocalcur(BigDecimal.valueOf(loc));
        e.setTlocalcur(BigDecimal.valueOf(locVerified));
        return e;
    }

    /**
     * Org A towards B in period P1 under the test scheme: a fully verified debit of 100 on the B
     * side and a credit of 100 on the D side, verified up to dVerified.
     */
    private static ManualReconciliationInfo info(int dVerified, String remark) {
        ManualReconciliationInfo info = new ManualReconciliationInfo();
        info.setOrg(TestDb.A);
        info.setOppoorg(TestDb.B);
        info.setPeriod(TestDb.P1);
        info.setVerifyscheme(TestDb.SCHEME);
        info.setBooktype(TestDb.BOOKTYPE);
        info.setRemark(remark);
        info.setBentityInfo(Collections.singletonList(entry("1", 100, 100, 100, 100)));
        info.setDentityInfo(Collections.singletonList(entry("-1", 100, dVerified, 100, dVerified)));
        return info;
    }

    @Test
    void convertsCheckRecordWithStatusAndSavesIt() {
        ManualReconciliationConvertToRecordLog conv = new ManualReconciliationConvertToRecordLog("ict_check_record");
        DynamicObject rec = conv.convert(info(100, null));
        // Both sides fully verified give status 2.
        assertEquals("2", rec.getString("checkstatus"));
        DynamicObjectCollection entries = rec.getDynamicObjectCollection("entryentity");
        // One entry per side: the first is A towards B, the second has org and opposite org
        // swapped.
        assertEquals(2, entries.size());
        assertEquals(TestDb.A, entries.get(0).getLong("org"));
        assertEquals(TestDb.B, entries.get(0).getLong("opporg"));
        assertEquals(TestDb.B, entries.get(1).getLong("org"));
        assertEquals(TestDb.A, entries.get(1).getLong("opporg"));

        // Verifying 60 of the credit gives status 4, and the same case with a remark gives 3.
        DynamicObject partial = conv.convert(info(60, null));
        assertEquals("4", partial.getString("checkstatus"));
        assertEquals("3", conv.convert(info(60, "手工核销")).getString("checkstatus"));

        // Only the first record is saved, so the entry table holds just its two entries.
        SaveServiceHelper.save(new DynamicObject[]{rec});
        assertEquals(rec.getString("billno"), TestDb.one("SELECT fbillno FROM t_ict_cross_record WHERE fcheckstatus = '2' AND fcurorgid = 1 AND foporgid = 2"));
        // The credit side is stored under org 2 with 100 verified.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) TestDb.one("SELECT famtverify FROM t_ict_cross_entry WHERE forgid = 2 AND fopporgid = 1")));
        assertEquals(2L, ((Number) TestDb.one("SELECT COUNT(*) FROM t_ict_cross_entry")).longValue());
    }

    @Test
    void cashRecordFillsConvertFields() {
        ManualReconciliationInfo info = info(100, null);
        // The credit now has an original 100, of which 60 is verified, and a local 700 that is
        // fully verified.
        info.setDentityInfo(Collections.singletonList(entry("-1", 100, 60, 700, 700)));
        DynamicObject rec = new ManualReconciliationConvertToRecordLog("ict_check_cash_record").convert(info);
        // Status stays 2 even though 40 of the original amount is still open.
        assertEquals("2", rec.getString("checkstatus"));
        DynamicObject d = rec.getDynamicObjectCollection("entryentity").get(1);
        // On the cash record the direction comes from the cash dc 'i' instead of the entry's -1.
        assertEquals("i", d.getString("dc"));
        // The original amounts become the converted fields, 100 with 100-60=40 open, and the local
        // 700 becomes the amount.
        assertEquals(0, d.getBigDecimal("convertamt").compareTo(BigDecimal.valueOf(100)));
        assertEquals(0, d.getBigDecimal("convertamtbal").compareTo(BigDecimal.valueOf(40)));
        assertEquals(0, d.getBigDecimal("amt").compareTo(BigDecimal.valueOf(700)));
        SaveServiceHelper.save(new DynamicObject[]{rec});
        // The saved cash entry of org 2 records 60 as its converted verified amount.
        assertEquals(0, BigDecimal.valueOf(60).compareTo((BigDecimal) TestDb.one("SELECT fconvertamtverify FROM t_ict_cf_cross_entry WHERE forgid = 2")));
    }
}
