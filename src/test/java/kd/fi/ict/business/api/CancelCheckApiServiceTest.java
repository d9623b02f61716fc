/*
 * Exercises cancelling intercompany check records end to end against the TestDb database. setUp
 * seeds four account relation records that form two balanced pairs. check runs
 * ReconExecuteApiService over chosen id groups to create check records. Each test then cancels
 * through CancelCheckApiService, the cancel-check service factory or
 * IctRecordUtil.RelRecordHandle, and reads the relation, cross record, cross entry and amount-log
 * tables directly, so every test depends on TestDb.reset running first. Two tests hold the pair's
 * shared lock and put a holder message in the ACCTCHECK distributed cache, removing it in finally.
 */
package kd.fi.ict.business.api;

import static kd.fi.ict.RelRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.TestDb;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.cancelcheck.service.CancelCheckServieFactory;
import kd.fi.ict.business.utils.IctRecordUtil;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.lock.LockKey;

class CancelCheckApiServiceTest {

    @BeforeEach
    void setUp() {
        // Reset before seeding so that ids 1 to 4 and every count below start from an empty state.
        TestDb.reset();
        // Rows 1/2 and 3/4 are opposite-direction pairs between A and B with equal amounts (100
        // and 50), so each pair balances when it is checked as one group.
        rel(1, TestDb.A, TestDb.B, "1", 100, 501);
        rel(2, TestDb.B, TestDb.A, "-1", 100, 502);
        rel(3, TestDb.A, TestDb.B, "1", 50, 503);
        rel(4, TestDb.B, TestDb.A, "-1", 50, 504);
    }

    /**
     * Inserts an open record (status '0', bill status 'A') whose balance equals its amount in both
     * currencies; the voucher entry is voucherId times ten and the number is "V" plus the id, e.g.
     * rel(5, ..., 505) gives entry 5050 and number V5, which the RelRecordHandle log quotes.
     */
    private static void rel(long id, long org, long opOrg, String dc, int amt, long voucherId) {
        TestDb.sql("INSERT INTO t_ict_relacctrecord (fid, fstatus, fbillstatus, fperiodid, fschemeid, fcurrencyid, forgid, foporgid, "
                + "fbooktypeid, famt, famtbal, famtloc, famtballoc, fdc, fbizdate, fvoucherid, fvoucherentry, faccountid, fnumber) "
                + "VALUES (?, '0', 'A', 41, 81, 11, ?, ?, 21, ?, ?, ?, ?, ?, '2026-01-10', ?, ?, 61, ?)",
                id, org, opOrg, amt, amt, amt, amt, dc, voucherId, voucherId * 10, "V" + id);
    }

    /** Checks each group of relation-record ids the way the program does. */
    private static void check(List<?>... groups) {
        // Each group becomes a map under key "ids", the matchedGroups shape the service reads; a
        // failed check stops the test here rather than in a later assertion.
        Map<String, Object> p = TestDb.pairParams(TestDb.SCHEME, TestDb.CNY);
        p.put("matchedGroups", Arrays.stream(groups).map(g -> Collections.singletonMap("ids", g)).collect(Collectors.toList()));
        assertEquals(true, new ReconExecuteApiService().executeReconciliation(p).get("success"));
    }

    /**
     * The column name is concatenated into the SQL, so only literal column names from these tests
     * belong here.
     */
    private static Object col(String column, long relId) {
        return TestDb.one("SELECT " + column + " FROM t_ict_relacctrecord WHERE fid = ?", relId);
    }

    @Test
    @SuppressWarnings("unchecked")
    void cancelsThePairsCheckRecordThenFindsNone() {
        // r3 and r4 are in another currency: their check record stays
        TestDb.sql("UPDATE t_ict_relacctrecord SET fcurrencyid = 12 WHERE fid IN (3, 4)");
        // With r3/r4 moved to currency 12, the CNY-scoped cancel below should only see the check
        // record of r1/r2.
        check(Arrays.asList(1, 2), Arrays.asList(3, 4));
        // Status '2' confirms that the check wrote back before the cancel runs.
        assertEquals("2", col("fstatus", 1));

        // The cancel takes the same pair parameters as the check, so it finds only this scheme's
        // and currency's check records.
        Map<String, Object> r = new CancelCheckApiService().cancelReconciliation(TestDb.pairParams(TestDb.SCHEME, TestDb.CNY));
        assertEquals(true, r.get("success"));
        assertEquals(1, r.get("cancelledCount"));
        for (long id : new long[]{1, 2}) {
            assertEquals("0", col("fstatus", id));
            // compareTo ignores scale where BigDecimal.equals would not; the balance goes back to
            // the full 100.
            assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) col("famtbal", id)));
            assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) col("famtballoc", id)));
        }
        assertEquals("2", col("fstatus", 3));
        // The one cross record left belongs to r3/r4 in the other currency.
        assertEquals(1, count("t_ict_cross_record"));
        assertEquals(0, count("t_ict_cross_entry WHERE frelrecordid IN (1, 2)"));
        // One CANCELCHECK log row for each record of the cancelled pair, each carrying the 100
        // released.
        assertEquals(2, count("t_ict_acctpuchamt_log WHERE foptype = 'CANCELCHECK' AND famt = 100 AND NOT fpullamtcaled"));

        // A second cancel finds nothing left but still succeeds, with a count of 0 and a
        // no-records message in the first detail.
        r = new CancelCheckApiService().cancelReconciliation(TestDb.pairParams(TestDb.SCHEME, TestDb.CNY));
        assertEquals(true, r.get("success"));
        assertEquals(0, r.get("cancelledCount"));
        assertEquals("没有找到已勾稽记录", ((List<Map<String, Object>>) r.get("details")).get(0).get("message"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pairLockedByAnotherCallerFailsWithItsMessage() {
        check(Arrays.asList(1, 2));
        // Built from the same arguments the service uses for this pair, so the lock taken below
        // collides with it.
        String key = new OperatorLockKey(LockKey.CheckAcct, TestDb.A, TestDb.BOOKTYPE, TestDb.B, TestDb.CNY, TestDb.SCHEME).getLockKey();
        // try-with-resources releases the lock after the attempt; the cache entry is what the
        // service reports as the holder's message.
        try (ShareLockResult held = ShareLockService.requireLock(key, false, 1)) {
            CacheHelper.getDistributeCache(CacheModule.ACCTCHECK).put(key, "用户“bob”正在执行勾稽操作");
            Map<String, Object> r = new CancelCheckApiService().cancelReconciliation(TestDb.pairParams(TestDb.SCHEME, TestDb.CNY));
            assertEquals(false, r.get("success"));
            assertEquals("用户“bob”正在执行勾稽操作", ((List<Map<String, Object>>) r.get("details")).get(0).get("message"));
        } finally {
            // Removed in finally so that the message cannot leak into later tests.
            CacheHelper.getDistributeCache(CacheModule.ACCTCHECK).remove(key);
        }
        // The failed cancel left the pair checked.
        assertEquals("2", col("fstatus", 1));
    }

    @Test
    void recordAlreadyCancelledIsReportedAndTheOthersStayCancelled() {
        check(Arrays.asList(1, 2), Arrays.asList(3, 4));
        // Loads the check records whose entries point at r1 or r3, one per pair.
        DynamicObject[] records = BusinessDataServiceHelper.load("ict_check_record", "id",
                new QFilter[]{new QFilter("entryentity.relrecordid", "in", Arrays.asList(1L, 3L))});
        assertEquals(2, records.length);
        // Cancels the first record alone, so the second call meets one record that is already
        // cancelled.
        CancelCheckServieFactory.getService("ict_check_record").cancelCheck("ict_check_record", new DynamicObject[]{records[0]}, Collections.emptyList());

        Map<Object, String> errors = CancelCheckServieFactory.getService("ict_check_record")
                .cancelCheck("ict_check_record", records, Collections.emptyList());
        // Only the record cancelled earlier comes back, keyed by its primary key; the other record
        // in the same call is still cancelled.
        assertEquals(Collections.singleton(records[0].getPkValue()), errors.keySet());
        assertEquals(0, count("t_ict_cross_record"));
        // No relation record is left non-open or with a balance that differs from its amount.
        assertEquals(0, count("t_ict_relacctrecord WHERE fstatus <> '0' OR famtbal <> famt"));
    }

    @Test
    void cancelsCashFlowCheckRecords() {
        // Cash-flow records are seeded already checked (status '2', balances 0) together with
        // their cross record and entries, without running a check first.
        TestDb.sql("INSERT INTO t_ict_relcfrecord (fid, fstatus, forgid, famt, famtbal, fconvertamt, fconvertamtbal) VALUES "
                + "(7, '2', 1, 80, 0, 80, 0), (8, '2', 2, 80, 0, 80, 0)");
        TestDb.sql("INSERT INTO t_ict_cf_cross_record (fid, fperiodid, fverifyschemeid, fcurorgid, foporgid, fbooktypeid) VALUES (70, 41, 82, 1, 2, 21)");
        TestDb.sql("INSERT INTO t_ict_cf_cross_entry (fentryid, fid, fseq, forgid, frelrecordid, fdc, famtverify, fconvertamtverify, fconcurrencyid) VALUES "
                + "(71, 70, 1, 1, 7, 'i', 80, 80, 11), (72, 70, 2, 2, 8, 'o', 80, 80, 11)");

        // The cash-flow scheme makes the cancel work on the cf tables.
        Map<String, Object> r = new CancelCheckApiService().cancelReconciliation(TestDb.pairParams(TestDb.CF_SCHEME, TestDb.CNY));
        assertEquals(1, r.get("cancelledCount"));
        assertEquals(0, count("t_ict_cf_cross_entry"));
        // Both the amount and converted balances return to 80.
        assertEquals(0, count("t_ict_relcfrecord WHERE fstatus <> '0' OR famtbal <> 80 OR fconvertamtbal <> 80"));
        assertEquals(2, count("t_ict_cfpuchamt_log WHERE foptype = 'CANCELCHECK' AND fconvertamt = 80"));
    }

    @Test
    void relRecordHandleCancelsChecksAndDeletesTheVouchersRecords() {
        check(Arrays.asList(1, 2), Arrays.asList(3, 4));
        // r5 is added after the check, so it stays unchecked.
        rel(5, TestDb.A, TestDb.B, "1", 30, 505);
        // r3 and r4 (vouchers 503, 504) share one check record; r5 is unchecked.
        IctRecordUtil.RelRecordHandle(new HashSet<>(Arrays.asList(501L, 503L, 504L, 505L)), VerifyType.ACCT);

        // Every record of the listed vouchers is deleted, whether checked or not.
        assertEquals(0, count("t_ict_relacctrecord WHERE fvoucherid IN (501, 503, 504, 505)"));
        // Voucher 502 is not in the set, so r2 survives; its check record went with r1's, leaving
        // it open with balance 100.
        assertEquals("0", col("fstatus", 2));
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) col("famtbal", 2)));
        assertEquals(0, count("t_ict_cross_record"));
        // One log line for checked voucher V1, whose check records were deleted, and one for
        // unchecked V5, whose extracted data was deleted.
        assertEquals(1, count("t_ict_pullacctdetaillog WHERE fexecdetail = '反审核凭证，已删除凭证【V1】的勾稽记录'"));
        assertEquals(1, count("t_ict_pullacctdetaillog WHERE fexecdetail = '反审核凭证，删除凭证【V5】的抽取数据'"));
    }
}
