/*
 * Tests the no-difference audit, which checks an organization pair's open records in one step when
 * they balance. acct seeds account relation records with a chosen org, period, status, direction
 * and amount. run calls NoDiffAuditApiService with TestDb's pair parameters for a scheme and
 * currency, and detailMessage reads the message of the first detail. The cases are a balanced
 * account pair, a cash-flow pair that must stay on the cf tables, a pair with a difference, a busy
 * pair held through the shared lock and cache, and a missing currency.
 */
package kd.fi.ict.business.api;

import static kd.fi.ict.RelRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.fi.ict.TestDb;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.lock.LockKey;

class NoDiffAuditApiServiceTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    /**
     * Amount, balance and their local-currency fields all equal amt; scheme 81, currency 11 and
     * bill status 'A' are fixed.
     */
    private static void acct(long id, long org, long opOrg, long period, String status, String dc, int amt) {
        TestDb.sql("INSERT INTO t_ict_relacctrecord (fid, forgid, foporgid, fperiodid, fschemeid, fcurrencyid, fcurrencylocid,"
                + " fbooktypeid, fstatus, fbillstatus, fdc, famt, famtbal, famtloc, famtballoc, faccountid, fbizdate, fnumber)"
                + " VALUES (?, ?, ?, ?, 81, 11, 11, 21, ?, 'A', ?, ?, ?, ?, ?, 61, '2026-01-10', 'V1')",
                id, org, opOrg, period, status, dc, amt, amt, amt, amt);
    }

    /**
     * currency is a Long so that null can be passed through to reach the missing-parameter
     * message.
     */
    private static Map<String, Object> run(long scheme, Long currency) {
        return new NoDiffAuditApiService().runNoDiffAudit(TestDb.pairParams(scheme, currency));
    }

    @SuppressWarnings("unchecked")
    private static String detailMessage(Map<String, Object> r) {
        return (String) ((List<Map<String, Object>>) r.get("details")).get(0).get("message");
    }

    @Test
    void auditsBalancedPairInBothDirections() {
        // r1 (org 1 to 2, direction '1') and r2 (2 to 1, '-1') form the pair, both 100 in period
        // 41; r2 starts at status '1' and is still included.
        acct(1, 1, 2, 41, "0", "1", 100);
        acct(2, 2, 1, 41, "1", "-1", 100);
        // Not part of the pair's open records: another period, already checked, a "B" bill.
        acct(3, 1, 2, 42, "0", "1", 50);
        acct(4, 1, 2, 41, "2", "1", 70);
        acct(5, 2, 1, 41, "0", "1", 30);
        TestDb.sql("UPDATE t_ict_relacctrecord SET fbillstatus = 'B' WHERE fid = 5");

        Map<String, Object> r = run(TestDb.SCHEME, TestDb.CNY);

        // Records in both directions make one audit, counted once.
        assertEquals(1, r.get("auditedCount"));
        // The cross record is stored from org 1's side, at check status '2', period 41 and book
        // type 21.
        assertEquals(1L, count("t_ict_cross_record WHERE fcurorgid = 1 AND foporgid = 2"
                + " AND fcheckstatus = '2' AND fperiodid = 41 AND fbooktypeid = 21"));
        // Each of the two entries verifies the full 100 in both currencies and leaves no balance.
        assertEquals(2L, count("t_ict_cross_entry e JOIN t_ict_cross_record h ON e.fid = h.fid"
                + " WHERE e.famtverify = 100 AND e.famtverifyloc = 100 AND e.famtbal = 0 AND e.frelrecordid IN (1, 2)"));
        assertEquals(2L, count("t_ict_relacctrecord WHERE fstatus = '2' AND famtbal = 0"
                + " AND famtballoc = 0 AND fid IN (1, 2)"));
        // Each log row must match a cross entry by entry, record, org and direction, which ties
        // the log to the entries written in the same audit.
        assertEquals(2L, count("t_ict_acctpuchamt_log l JOIN t_ict_cross_entry e"
                + " ON l.fentryid = e.fentryid AND l.frelrecordid = e.frelrecordid AND l.forgid = e.forgid"
                + " WHERE l.foptype = 'NODIFFCHECK' AND l.famt = 100 AND l.famtloc = 100 AND l.fdc = e.fdc"
                + " AND l.fperiodid = 41 AND l.fbooktypeid = 21 AND l.fpullamtcaled = FALSE"));
        // r3 in period 42 keeps its full 50.
        assertEquals(50, ((BigDecimal) TestDb.one("SELECT famtbal FROM t_ict_relacctrecord WHERE fid = 3")).intValue());
    }

    @Test
    void auditsCashFlowPairOnItsOwnTables() {
        String sql = "INSERT INTO t_ict_relcfrecord (fid, forgid, foporgid, fperiodid, fschemeid, fcurrencyid, fconcurrencyid,"
                + " fbooktypeid, fstatus, fbillstatus, fdc, famt, famtbal, fconvertamt, fconvertamtbal, fcashflowitemid, fbizdate)"
                + " VALUES (?, ?, ?, 41, 82, 11, 11, 21, '0', 'A', ?, 80, 80, 80, 80, 65, '2026-01-10')";
        // 'i' and 'o' are the cash-flow directions; both rows carry 80 as amount and converted
        // amount.
        TestDb.sql(sql, 1, 1, 2, "i");
        TestDb.sql(sql, 2, 2, 1, "o");

        assertEquals(1, run(TestDb.CF_SCHEME, TestDb.CNY).get("auditedCount"));
        assertEquals(1L, count("t_ict_cf_cross_record"));
        assertEquals(2L, count("t_ict_cf_cross_entry WHERE fconvertamtverify = 80 AND fconvertamtbal = 0"));
        assertEquals(2L, count("t_ict_relcfrecord WHERE fstatus = '2' AND fconvertamtbal = 0 AND famtbal = 0"));
        assertEquals(2L, count("t_ict_cfpuchamt_log WHERE fconvertamt = 80 AND foptype = 'NODIFFCHECK'"));
        // The account cross table stays empty, so the cf audit writes nothing there.
        assertEquals(0L, count("t_ict_cross_record"));
    }

    @Test
    void leavesPairWithDifferenceOrNoRecordsUnchanged() {
        acct(1, 1, 2, 41, "0", "1", 100);
        // 100 against 90 leaves a difference of 10, which the message reports with two decimals.
        acct(2, 2, 1, 41, "0", "-1", 90);

        Map<String, Object> r = run(TestDb.SCHEME, TestDb.CNY);

        assertEquals(1, r.get("skippedCount"));
        assertTrue(detailMessage(r).contains("存在差异") && detailMessage(r).endsWith(": 10.00"), detailMessage(r));
        assertEquals(0L, count("t_ict_cross_record"));
        assertEquals(0L, count("t_ict_acctpuchamt_log"));
        // Both records stay open with their balances.
        assertEquals(2L, count("t_ict_relacctrecord WHERE fstatus = '0' AND famtbal > 0"));
        // No cf records exist, so the cash-flow scheme reports that there is nothing to audit.
        assertEquals("没有需要无差异勾稽的未对账记录", detailMessage(run(TestDb.CF_SCHEME, TestDb.CNY)));
    }

    @Test
    void answersHolderOfBusyPairAndMissingCurrency() {
        acct(1, 1, 2, 41, "0", "1", 100);
        acct(2, 2, 1, 41, "0", "-1", 100);
        // The same key the service builds for this pair; holding it makes the audit skip the pair.
        String key = new OperatorLockKey(LockKey.CheckAcct, TestDb.A, TestDb.BOOKTYPE, TestDb.B, TestDb.CNY, TestDb.SCHEME).getLockKey();
        try (ShareLockResult held = ShareLockService.requireLock(key, false, 1)) {
            CacheHelper.getDistributeCache(CacheModule.ACCTCHECK).put(key, "用户“other”正在执行");
            Map<String, Object> r = run(TestDb.SCHEME, TestDb.CNY);
            assertEquals(1, r.get("skippedCount"));
            // The skip message is the text cached under the key.
            assertEquals("用户“other”正在执行", detailMessage(r));
        } finally {
            CacheHelper.getDistributeCache(CacheModule.ACCTCHECK).remove(key);
        }
        assertEquals(0L, count("t_ict_cross_record"));
        // A null currency is rejected with a parameter error.
        assertEquals("参数错误: currencyId 不能为空", run(TestDb.SCHEME, null).get("message"));
    }
}
