/*
 * Tests PullUpdateAmtUtil, which sums pulled relation records into per-org-pair summary rows.
 * Writing a check log through PuchLogFactory marks an org as not calculated. getNotCalculatedOrgs
 * lists marked orgs, and a successful calculation clears the mark. Account records feed
 * t_ict_acctpuchamt and cash-flow records feed t_ict_cfpuchamt. Each calculation takes a
 * distributed lock per org, book type and kind, and the tests take that lock themselves to force a
 * timeout or an interrupted wait.
 */
package kd.fi.ict.business.intertrans.syndata.newver;

import static kd.fi.ict.TestDb.A;
import static kd.fi.ict.TestDb.B;
import static kd.fi.ict.TestDb.BOOKTYPE;
import static kd.fi.ict.TestDb.C;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.TestDb;
import kd.fi.ict.business.api.OrgPairQueryApiService;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.lock.LockKey;
import kd.fi.ict.pullcheck.PuchLogFactory;

class PullUpdateAmtUtilTest {
    /**
     * System property that the cash-flow test sets to true; tearDown clears it so it cannot leak
     * into other tests.
     */
    private static final String NEW_VERSION = "fi.ict.pulldata.newVersion";

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(NEW_VERSION);
    }

    /** The check log a write-back writes for one entry of org on relation record relId. */
    private static void checkLog(String formKey, long org, long relId) {
        // Builds a check record of the book type and period P1 with one entry for the org and the
        // relation record, then writes it as an auto-check log of the given form.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ict_check_record");
        record.set("booktype", BOOKTYPE);
        record.set("period", TestDb.P1);
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entry.set("org", org);
        entry.set("relrecordid", relId);
        entries.add(entry);
        PuchLogFactory.getPuchLog(formKey).setAddCheckLog(new DynamicObject[]{record}, OperationType.AUTOCHECK);
    }

    private static List<Long> notCalculated(long[] orgs, boolean acct) {
        // The cash-flow test passes null orgs and gets the marked orgs across all orgs.
        return PullUpdateAmtUtil.getNotCalculatedOrgs(orgs, BOOKTYPE, acct);
    }

    @Test
    @SuppressWarnings("unchecked")
    void calculatesPulledAmountsOfAnOrg() throws Exception {
        // Three records of A towards B (two debits and one credit) and one of B towards A that A's
        // sum must leave out.
        TestDb.sql("INSERT INTO t_ict_relacctrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, fschemeid, fcurrencyid, fdc, "
                + "famt, famtbal, famtloc, famtballoc) VALUES (101, 1, 2, 21, 41, 81, 11, '1', 100, 60, 700, 420), "
                + "(102, 1, 2, 21, 41, 81, 11, '1', 30, 30, 210, 210), (104, 1, 2, 21, 41, 81, 11, '-1', 25, 25, 175, 175), "
                + "(103, 2, 1, 21, 41, 81, 11, '-1', 130, 130, 910, 910)");
        // a stale summary row of A that the current records no longer give
        TestDb.sql("INSERT INTO t_ict_acctpuchamt (fid, forgid, foporgid, fperiodid, fschemeid, fcurrencyid, fbooktypeid) VALUES (1, 1, 3, 41, 81, 11, 21)");
        // The log on record 101 marks A.
        checkLog("ict_relacctrecord", A, 101L);
        assertEquals(List.of(A), notCalculated(new long[]{A}, true));

        // Credits subtract: amount 100+30-25=105, balance 60+30-25=65, local 700+210-175=735 and
        // local balance 420+210-175=455. The stale row towards C goes, leaving one row.
        assertTrue(PullUpdateAmtUtil.calculateSync(A, BOOKTYPE, true));
        assertEquals(1L, TestDb.one("SELECT COUNT(*) FROM t_ict_acctpuchamt"));
        assertEquals(1L, TestDb.one("SELECT COUNT(*) FROM t_ict_acctpuchamt WHERE forgid = 1 AND foporgid = 2 AND fperiodid = 41 "
                + "AND fschemeid = 81 AND fcurrencyid = 11 AND fbooktypeid = 21 AND famt = 105 AND famtbal = 65 AND famtloc = 735 AND famtballoc = 455"));
        assertEquals(List.of(), notCalculated(new long[]{A}, true));
        Map<String, Object> params = new HashMap<>();
        params.put("orgIds", Collections.singletonList(A));
        // The org pair query then finds A's single pair, towards B.
        Map<String, Object> pairs = new OrgPairQueryApiService().queryOrgPairs(params);
        assertEquals(1, pairs.get("totalPairs"));
        assertEquals("Beta Co", ((List<Map<String, String>>) pairs.get("orgPairs")).get(0).get("opOrgName"));

        // While the test holds A's account-amount lock, the sync call gives up after its 100 ms
        // wait and returns false.
        DLock other = DLock.create(A + "_" + BOOKTYPE + "_" + LockKey.UpdateAccAmt);
        assertTrue(other.tryLock());
        try {
            assertFalse(PullUpdateAmtUtil.calculateSync(A, BOOKTYPE, true, 100L));
        } finally {
            other.unlock();
        }

        checkLog("ict_relacctrecord", A, 102L);
        // The asynchronous call returns at once; the loop polls up to 100 times at 50 ms for the
        // mark to clear.
        PullUpdateAmtUtil.calculateAsync(A, BOOKTYPE, true);
        for (int i = 0; i < 100 && !notCalculated(new long[]{A}, true).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(), notCalculated(new long[]{A}, true));
    }

    @Test
    void calculatesSelectedOwnerOrgsAndTheirChildrenForCashFlow() {
        // Makes C a child of A, so selecting A also covers C.
        TestDb.sql("UPDATE t_org_org SET fparentid = 1 WHERE fid = 3");
        // Cash-flow records of C towards B are inflows of 50 and 20 (balance 0) and an outflow of
        // 10; the last row is B's outflow towards C.
        TestDb.sql("INSERT INTO t_ict_relcfrecord (fid, forgid, foporgid, fbooktypeid, fperiodid, fschemeid, fcurrencyid, fconcurrencyid, "
                + "fdc, famt, famtbal, fconvertamt, fconvertamtbal) VALUES (201, 3, 2, 21, 41, 82, 11, 11, 'i', 50, 50, 350, 350), "
                + "(202, 3, 2, 21, 41, 82, 11, 11, 'i', 20, 0, 140, 0), (204, 3, 2, 21, 41, 82, 11, 11, 'o', 10, 10, 70, 70), "
                + "(203, 2, 3, 21, 41, 82, 11, 11, 'o', 70, 70, 490, 490)");
        checkLog("ict_relcfrecord", C, 201L);
        checkLog("ict_relcfrecord", B, 203L);
        // Filter choosing only A as owner org, for the test book type.
        FilterInfo filter = new FilterInfo();
        filter.put("ownorgfield", QueryServiceHelper.query("bos_org", "id", new QFilter("id", "=", A).toArray()));
        filter.put("booktype", BOOKTYPE);

        // Without the property nothing is calculated and both marked orgs remain.
        PullUpdateAmtUtil.calculateAllOrgSync(filter, false);
        assertEquals(2, notCalculated(null, false).size());

        System.setProperty(NEW_VERSION, "true");
        // With the property, C is calculated as A's child, and B, which is not selected, stays
        // marked.
        PullUpdateAmtUtil.calculateAllOrgSync(filter, false);
        assertEquals(List.of(B), notCalculated(null, false));
        // Outflows subtract: 50+20-10=60, balances 50+0-10=40, converted 350+140-70=420 and
        // converted balances 350+0-70=280.
        assertEquals(1L, TestDb.one("SELECT COUNT(*) FROM t_ict_cfpuchamt WHERE forgid = 3 AND foporgid = 2 AND fconcurrencyid = 11 "
                + "AND famt = 60 AND famtbal = 40 AND fconvertamt = 420 AND fconvertamtbal = 280"));
        assertEquals(1L, TestDb.one("SELECT COUNT(*) FROM t_ict_cfpuchamt"));

        // the three-minute wait for C's lock is cut short by interrupting the waiting thread
        checkLog("ict_relcfrecord", C, 202L);
        DLock other = DLock.create(C + "_" + BOOKTYPE + "_" + LockKey.UpdateCfAmt);
        assertTrue(other.tryLock());
        // With the flag set, the wait for C's lock is broken off and ends in a KDBizException
        // whose message is checked below.
        Thread.currentThread().interrupt();
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> PullUpdateAmtUtil.calculateAllOrgSync(filter, false));
            assertTrue(e.getMessage().contains("“现金流量对账”数据查询失败"), e.getMessage());
        } finally {
            // Clears the interrupt flag so later code on this thread is not interrupted.
            Thread.interrupted();
            other.unlock();
        }
        // The failed run leaves C marked again, alongside B.
        assertEquals(Arrays.asList(B, C), notCalculated(null, false).stream().sorted().toList());
    }
}
