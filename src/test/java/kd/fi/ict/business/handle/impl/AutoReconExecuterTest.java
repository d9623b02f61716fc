/*
 * Runs AutoReconExecuter over task strings, one per scheme, and checks what its matching rules
 * write. run gives each execution a fresh task id and fetches the ProgressContext recorded for it,
 * whose results hold one outcome and message per task string. checked lists the ids of account
 * records at status '2'. The tests cover account and cash-flow schemes run together, partly
 * checked cash-flow balances, a held pair lock, and three rules: linked vouchers first, offsetting
 * on one side, and the opposite-side date threshold. Each rule test also asserts its own
 * bill-number prefix.
 */
package kd.fi.ict.business.handle.impl;

import static kd.fi.ict.RelRows.acct;
import static kd.fi.ict.RelRows.cf;
import static kd.fi.ict.RelRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.fi.ict.TestDb;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.handle.ProcessUtils;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.lock.LockKey;

class AutoReconExecuterTest {
    /**
     * Task string for the account scheme, passed to the executer as written.
     */
    private static final String ACCT = "1,2,81,11,1,41,21";
    private static final long A = TestDb.A, B = TestDb.B;

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    private static ProgressContext run(String... schemes) {
        // nanoTime keeps task ids distinct, so one run's progress is never read by another.
        String taskId = "task" + System.nanoTime();
        new AutoReconExecuter(taskId, Arrays.asList(schemes)).run();
        return ProcessUtils.getProgressContext(taskId);
    }

    /** The ids of the account records at status "2", in id order. */
    private static String checked() {
        // LISTAGG joins the ids in order, e.g. "1,2", so several ids compare as one string.
        return String.valueOf(TestDb.one("SELECT LISTAGG(fid, ',') WITHIN GROUP (ORDER BY fid) FROM t_ict_relacctrecord WHERE fstatus = '2'"));
    }

    @Test
    void checksAccountAndCashFlowSchemes() {
        acct(1, A, B, 100, "1", "2026-01-05");
        acct(2, B, A, 100, "-1", "2026-01-05");
        cf(11, A, B, 200, "i", "2026-01-05");
        cf(12, B, A, 200, "o", "2026-01-06");
        // The second string is for the cash-flow scheme and runs in the same executer.
        ProgressContext ctx = run(ACCT, "1,2,82,11,4,41,21");

        assertEquals(1, count("t_ict_cross_record"));
        assertEquals(2, count("t_ict_cross_entry WHERE frelrecordid IN (1, 2) AND famtverify = 100"));
        assertEquals("1,2", checked());
        assertEquals(1, count("t_ict_cf_cross_record"));
        assertEquals(2, count("t_ict_cf_cross_entry WHERE frelrecordid IN (11, 12) AND fconvertamtverify = 200"));
        assertEquals(2, count("t_ict_relcfrecord WHERE fstatus = '2' AND fconvertamtbal = 0"));
        assertEquals(2, count("t_ict_cfpuchamt_log WHERE foptype = 'AUTOCHECK'"));
        // Each scheme writes one success entry to the application log.
        assertEquals(2, count("t_bos_applog WHERE fopdescription = '“自动勾稽”成功。'"));
        assertEquals("[true “自动勾稽”成功。, true “自动勾稽”成功。]", results(ctx));
        // Progress reaches 100, and the task is both finished and completed.
        assertEquals(100, ctx.getAllProgress(ctx.getTaskId()));
        assertTrue(ctx.isFinished(ctx.getTaskId()) && ctx.isCompleted(ctx.getTaskId()));
    }

    @Test
    void cashFlowMatchesOnOpenConvertedBalances() {
        cf(11, A, B, 200, "i", "2026-01-05");
        cf(12, B, A, 200, "o", "2026-01-05");
        cf(13, B, A, 120, "o", "2026-01-06");
        // r11 is partly checked already: 120 of its 200 is still open
        TestDb.sql("UPDATE t_ict_relcfrecord SET fstatus = '1', famtbal = 120, fconvertamtbal = 120 WHERE fid = 11");
        // r11's open 120 matches r13's 120 rather than r12's full 200.
        run("1,2,82,11,4,41,21");

        assertEquals(2, count("t_ict_cf_cross_entry WHERE frelrecordid IN (11, 13) AND fconvertamtverify = 120"));
        // r12 stays open with all 200 unmatched.
        assertEquals(1, count("t_ict_relcfrecord WHERE fid = 12 AND fstatus = '0' AND fconvertamtbal = 200"));
    }

    /** Each progress result as "result msg", in task order. */
    private static String results(ProgressContext ctx) {
        return ctx.getResults().stream().map(r -> r.getResult() + " " + r.getMsg()).collect(Collectors.toList()).toString();
    }

    @Test
    void reportsFailureWhileTheLockIsHeld() {
        acct(1, A, B, 100, "1", "2026-01-05");
        acct(2, B, A, 100, "-1", "2026-01-05");
        String key = new OperatorLockKey(LockKey.CheckAcct, A, TestDb.BOOKTYPE, B, TestDb.CNY, TestDb.SCHEME).getLockKey();
        ProgressContext ctx;
        // With the lock held and no cached message, the account scheme fails with the general busy
        // message while the cash-flow scheme still succeeds.
        try (ShareLockResult held = ShareLockService.requireLock(key, false, 0)) {
            ctx = run(ACCT, "1,2,82,11,4,41,21");
        }
        assertEquals("[false 有其他方案正在对账，请稍后再试。, true “自动勾稽”成功。]", results(ctx));
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.ACCTCHECK);
        // Once a message is cached under the key, that message is reported instead.
        cache.put(key, "用户“other”正在执行自动勾稽操作，请稍后再试。");
        try (ShareLockResult held = ShareLockService.requireLock(key, false, 0)) {
            ctx = run(ACCT);
        } finally {
            cache.remove(key);
        }
        assertEquals("[false 用户“other”正在执行自动勾稽操作，请稍后再试。]", results(ctx));
        // Both failed runs are logged.
        assertEquals(2, count("t_bos_applog WHERE fopdescription LIKE '%失败%'"));
        assertEquals(0, count("t_ict_cross_record"));
    }

    @Test
    void relationRulePairsLinkedVouchersFirst() {
        // Sets a 3-day business-date limit, which r4 and r5 (Jan 20) break against r1 and r2 (Jan
        // 1).
        TestDb.sql("UPDATE t_ict_verifyscheme SET fbizdateceron = TRUE, fdays = 3 WHERE fid = 81");
        acct(1, A, B, 100, "1", "2026-01-01");
        acct(2, A, B, 70, "1", "2026-01-01");
        acct(3, B, A, 100, "-1", "2026-01-01");
        acct(4, B, A, 100, "-1", "2026-01-20");
        acct(5, B, A, 70, "-1", "2026-01-20");
        // The link rows join 101 with 104 and 105 with 102; the result 1,2,4,5 leaves r3 open
        // although it is within the date limit of r1.
        TestDb.sql("INSERT INTO t_gl_acnotice_logentry VALUES (1, 101, 104)");
        TestDb.sql("INSERT INTO t_gl_acnotice_oplogentry VALUES (1, 105, 102)");
        run(ACCT);

        assertEquals("1,2,4,5", checked());
        // Two cross records carry the prefix 1.
        assertEquals(2, count("t_ict_cross_record WHERE fbillno LIKE '1%'"));
    }

    @Test
    void offSetRuleOffsetsOneSideOnOneAccount() {
        // All four records are on A's side; r1/r2 offset 60 against 60, while r4 is moved to
        // account 63 so that r3/r4 no longer share an account.
        acct(1, A, B, 60, "1", "2026-01-05");
        acct(2, A, B, 60, "-1", "2026-01-05");
        acct(3, A, B, 30, "1", "2026-01-05");
        acct(4, A, B, 30, "-1", "2026-01-05");
        TestDb.sql("UPDATE t_ict_relacctrecord SET faccountid = 63 WHERE fid = 4");
        run(ACCT);

        assertEquals("1,2", checked());
        assertEquals(1, count("t_ict_cross_record WHERE fbillno LIKE '2%'"));
    }

    @Test
    void oppSiteRuleKeepsToTheDateThreshold() {
        // r1/r2 are ten days apart, beyond the 3-day limit; r3/r4 are two days apart.
        TestDb.sql("UPDATE t_ict_verifyscheme SET fbizdateceron = TRUE, fdays = 3 WHERE fid = 81");
        acct(1, A, B, 100, "1", "2026-01-01");
        acct(2, B, A, 100, "-1", "2026-01-11");
        acct(3, A, B, 80, "1", "2026-01-01");
        acct(4, B, A, 80, "-1", "2026-01-03");
        run(ACCT);

        assertEquals("3,4", checked());
        assertEquals(1, count("t_ict_cross_record WHERE fbillno LIKE '3%'"));
    }
}
