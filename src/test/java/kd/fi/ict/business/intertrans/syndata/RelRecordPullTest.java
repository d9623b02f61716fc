/*
 * Tests the extraction of intercompany relation records for org A's book along two paths. One path
 * pulls posted general-ledger vouchers through the pull-data API service. The other initialises
 * records from opening balances through the factory's "initacct" runner. Each test starts from a
 * reset database seeded with assist groups, assist types, a customer tied to internal company C
 * and a bookless org D. It then inserts vouchers or balances and compares the saved records as
 * account:oporg:dc:amount strings. Run errors are read back from the distributed cache under one
 * key, which setUp clears.
 */
package kd.fi.ict.business.intertrans.syndata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.TestDb;
import kd.fi.ict.accsys.AccountBookInfo;
import kd.fi.ict.business.api.PullDataApiService;
import kd.fi.ict.business.handle.ProgressContext;
import kd.fi.ict.business.intertrans.syndata.plugin.InitRelAcctRecord;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;

class RelRecordPullTest {

    /**
     * Joins every saved record as account:oporg:dc:amount, ordered by voucher entry and then by
     * opposite org, so a whole table is compared as one string; amounts come back with two
     * decimals, as in 100.00.
     */
    private static final String ROWS = "SELECT LISTAGG(faccountid || ':' || foporgid || ':' || fdc || ':' || famt, ',') "
            + "WITHIN GROUP (ORDER BY fvoucherentry, foporgid) FROM t_ict_relacctrecord";
    /**
     * Cache of the pull module; the tests clear run errors in it and read them back.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.PUCHDATA);

    @BeforeEach
    void setUp() {
        TestDb.reset();
        // Clears any run error left by an earlier test, because the error assertions check only a
        // prefix of whatever text is stored.
        cache.remove("1_1_21_error");
        // Voucher type that every voucher inserted by the voucher helper refers to.
        TestDb.sql("INSERT INTO t_gl_vouchertype (fid, fnumber, fname) VALUES (1, 'JZ', '记')");
        // assist groups: 1001 names org B, 1002 customer 601 (internal company C), 1003 org D (no book),
        // 1004 org A, 1005 org B with project 7 and department 8 (common assist types 73, 74 of scheme entry 811)
        TestDb.sql("INSERT INTO t_gl_assist (fid, fassvals) VALUES (1001, '{\"f0001\":\"2\"}'), "
                + "(1002, '{\"f0002\":\"601\"}'), (1003, '{\"f0001\":\"4\"}'), (1004, '{\"f0001\":\"1\"}'), "
                + "(1005, '{\"f0001\":\"2\",\"f0003\":\"7\",\"f0004\":\"8\"}')");
        // One row per flexfield value of the same assist groups; group 1005 has three.
        TestDb.sql("INSERT INTO t_gl_assist_bd (fid, fhg, fasstype, fassval) VALUES (1, 1001, 'f0001', 2), "
                + "(2, 1002, 'f0002', 601), (3, 1003, 'f0001', 4), (4, 1004, 'f0001', 1), (5, 1005, 'f0001', 2), (6, 1005, 'f0003', 7), (7, 1005, 'f0004', 8)");
        TestDb.sql("INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesource) VALUES (73, 'PROJ', '项目', 'f0003', 'bd_project'), (74, 'DEPT', '部门', 'f0004', 'bd_project')");
        // Links scheme entry 811 to assist types 73 and 74, whose flexfields f0003 and f0004 then
        // appear in the common assist text.
        TestDb.sql("INSERT INTO t_ict_verifyscheme_cag (fpkid, fentryid, fbasedataid) VALUES (1, 811, 73), (2, 811, 74)");
        // Customer 601 stands for internal company C, so an entry on assist group 1002 gets C as
        // its opposite org.
        TestDb.sql("INSERT INTO t_bd_customer (fid, fnumber, fname, finternalcompanyid) VALUES (601, 'K1', 'Gamma Trade', 3)");
        // Org D exists but has no book, which the filteroporg test relies on.
        TestDb.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (4, 'D01', 'Delta Co')");
    }

    /** A posted voucher of org A, loaded without a source type. */
    private static void voucher(long id, long period, String date, Object... entries) {
        // Inserts a posted header ('C') for org 1, book type 21 and local currency 11, with equal
        // booked and business dates.
        TestDb.sql("INSERT INTO t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid, fbookeddate, fbizdate, "
                + "fbillstatus, fvouchertypeid, fcreatorid, flocalcurid) VALUES (?, ?, 1, 21, ?, ?, ?, 'C', 1, 1, 11)",
                id, "V" + id, period, Date.valueOf(date), Date.valueOf(date));
        // Entries come in groups of four: account, assist group, amount and direction. Entry ids
        // are id*10+i with i stepping by four, so voucher 501's entries get 5010, 5014 and 5018,
        // and fseq keeps the input order.
        for (int i = 0; i < entries.length; i += 4) {
            // Any direction other than "1" counts as a credit; the amount fills both debit columns
            // or both credit columns, with zeros on the other side.
            boolean debit = "1".equals(entries[i + 3]);
            TestDb.sql("INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, fassgrpid, fcurrencyid, fdebitori, "
                    + "fdebitlocal, fcreditori, fcreditlocal, fentrydc) VALUES (?, ?, ?, ?, ?, 11, ?, ?, ?, ?, ?)",
                    id * 10 + i, id, i, entries[i], entries[i + 1], debit ? entries[i + 2] : 0, debit ? entries[i + 2] : 0,
                    debit ? 0 : entries[i + 2], debit ? 0 : entries[i + 2], entries[i + 3]);
        }
    }

    /**
     * Calls the API as an outside caller would, with one org number, the main book type name and
     * the dates as text.
     */
    private static Map<String, Object> pull(String org, String begin, String end) {
        return new PullDataApiService().pullData(Map.of("orgs", List.of(org), "bookType", "主账簿",
                "beginDate", begin, "endDate", end));
    }

    /**
     * Filter for org A's book from the given begin booked date; callers widen the org list when
     * needed.
     */
    private static FilterParam filter(String begin) {
        FilterParam param = new FilterParam();
        param.setOrgIdLst(List.of(TestDb.A));
        param.setBooktypeIdLst(List.of(TestDb.BOOKTYPE));
        param.setBeginBookDate(Date.valueOf(begin));
        return param;
    }

    /**
     * Progress context carrying a task id, which the runners take.
     */
    private static ProgressContext task() {
        ProgressContext ctx = new ProgressContext();
        ctx.setTaskId("t1");
        return ctx;
    }

    @Test
    void pullsPostedVouchersOnce() {
        // Vouchers 501 and 502 are a debit and a credit on account 61, 503 is on account 63, 504
        // lies in February, and 505 is booked in January.
        voucher(501, 41, "2026-01-10", 61L, 1001L, 100, "1");
        voucher(502, 41, "2026-01-15", 61L, 1001L, 40, "-1");
        voucher(503, 41, "2026-01-20", 63L, 1001L, 70, "1");
        voucher(504, 42, "2026-02-10", 61L, 1001L, 10, "1");
        voucher(505, 41, "2026-01-12", 61L, 1001L, 20, "1");
        // Only the business date of 505 moves to December, and 505 is still expected among
        // January's records.
        TestDb.sql("UPDATE t_gl_voucher SET fbizdate = '2025-12-29' WHERE fid = 505");

        Map<String, Object> first = pull("A01", "2026-01-01", "2026-01-31");
        assertEquals(true, first.get("success"));
        // Three of the five vouchers: 501, 502 and 505; account 63 gets a scheme entry only in
        // other tests, and 504 falls outside the range.
        assertEquals(3, first.get("extractedCount"));
        assertEquals("2026年1期", first.get("period"));
        // Opposite org 2 comes from assist group 1001; the credit of 502 is stored as dc -1 with a
        // positive 40.
        assertEquals("61:2:1:100.00,61:2:-1:40.00,61:2:1:20.00", TestDb.one(ROWS));
        // Each new record has status 0, bill status A, scheme 81, local currency 11 and a local
        // balance equal to its amount.
        assertEquals(3L, TestDb.one("SELECT COUNT(*) FROM t_ict_relacctrecord WHERE fstatus = '0' AND fbillstatus = 'A' "
                + "AND fschemeid = 81 AND famtballoc = famt AND fcurrencylocid = 11"));

        // Pulling the same range again must find nothing new and add no rows.
        Map<String, Object> second = pull("A01", "2026-01-01", "2026-01-31");
        assertEquals(0, second.get("extractedCount"));
        assertEquals("没有未抽取的数据", second.get("message"));
        assertEquals(3L, TestDb.one("SELECT COUNT(*) FROM t_ict_relacctrecord"));
        // a success row per saved record, then a warning row per entry already pulled
        assertEquals("1,1,1,2,2,2", TestDb.one("SELECT LISTAGG(fstatus, ',') WITHIN GROUP (ORDER BY fstatus) FROM t_ict_pullacctdetail_log"));

        // An org number that matches no org is answered with a message, not an exception.
        assertTrue(pull("Nobody", "2026-01-01", "2026-01-31").get("message").toString().startsWith("未找到匹配的组织"));
    }

    @Test
    void initialisesFromOpeningBalancesOnce() {
        // With a begin date of June 2025 the initialisation fails; the cast to AbstractRelRecord
        // gives access to the cache holding the failure text.
        AbstractRelRecord outside = (AbstractRelRecord) RelRecordFactory.getRelRecordFactory(filter("2025-06-01"), "initacct", task());
        outside.initRelRecord();
        assertTrue(outside.getCache().get("1_1_21_error").startsWith("初始化失败"));

        // Adds a second entry to scheme 81 for account 63.
        TestDb.sql("INSERT INTO t_ict_verifyschemeentry (fentryid, fid, fseq, faccountid, finteriorassgrpid) VALUES (812, 81, 2, 63, 72)");
        // Period-42 balances are org A on 62 with group 1005, org A on 63 with group 1002 (a
        // negative 50) and org B on 61 with group 1004. The period-41 row of 9 lies before the
        // February begin date.
        TestDb.sql("INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, faccountid, fassgrpid, fcurrencyid, fbeginfor, fbeginlocal) "
                + "VALUES (1, 1, 21, 42, 62, 1005, 11, 300, 300), (2, 1, 21, 42, 63, 1002, 11, -50, -50), (3, 1, 21, 41, 61, 1001, 11, 9, 9), "
                + "(4, 2, 21, 42, 61, 1004, 11, 80, 80)");
        FilterParam both = filter("2026-02-01");
        both.setOrgIdLst(List.of(TestDb.A, TestDb.B));
        // The second run must add nothing, leaving one record per qualifying balance.
        RelRecordFactory.getRelRecordFactory(both, "initacct", task()).initRelRecord();
        RelRecordFactory.getRelRecordFactory(both, "initacct", task()).initRelRecord();
        // Ordered by account: org B's 80 opposite org 1, org A's 300 opposite B, and the negative
        // 50 turned into a credit of 50 opposite C through customer 601.
        assertEquals("61:1:1:80.00,62:2:1:300.00,63:3:-1:50.00", TestDb.one(ROWS.replace("fvoucherentry", "faccountid")));
        // All three are flagged as opening records of period 42 in local currency 11.
        assertEquals(3L, TestDb.one("SELECT COUNT(*) FROM t_ict_relacctrecord WHERE fisinitrecord = '1' AND foriperiodid = 42 "
                + "AND fperiodid = 42 AND fcurrencylocid = 11"));

        // a pulled record of the same assist group carries the same common assist text, of both types
        voucher(501, 42, "2026-02-10", 62L, 1005L, 100, "1");
        pull("A01", "2026-02-01", "2026-02-28");
        // Values 8 and 7 are the f0004 and f0003 entries of group 1005, the flexfields of common
        // assist types 74 and 73.
        assertEquals("f0004=8,f0003=7,f0004=8,f0003=7", TestDb.one("SELECT LISTAGG(fcommonassgrp, ',') FROM t_ict_relacctrecord WHERE fassgrpid = 1005"));
    }

    @Test
    void aRunHoldsItsOrgLockUntilItsBooksEnd() {
        // Counts how often any run reaches its balance import.
        AtomicInteger imports = new AtomicInteger();
        // Each run imports nothing; the first import starts a second run for the same org and book
        // inside it.
        class NestedRun extends InitRelAcctRecord {
            NestedRun() {
                super(filter("2026-02-01"), task());
            }

            @Override
            protected String importBalance(AccountBookInfo accountBook, DynamicObject[] verifySchemaLst) {
                // a second run for the same org starts while this book is imported
                if (imports.incrementAndGet() == 1) {
                    // If this nested run got past the outer run's org lock, it would import too
                    // and the count would reach two.
                    new NestedRun().initRelRecord();
                }
                return null;
            }
        }
        new NestedRun().initRelRecord();
        assertEquals(1, imports.get());
    }

    @Test
    void pullMatchesChildAccountsAndInternalCompaniesAndDropsOrgsWithoutBook() {
        // Gives account 63 a scheme entry so that its customer-assist entry can be pulled.
        TestDb.sql("INSERT INTO t_ict_verifyschemeentry (fentryid, fid, fseq, faccountid, finteriorassgrpid) VALUES (812, 81, 2, 63, 72)");
        // One voucher with three entries: 62 debit 100 opposite B, 63 credit 30 on customer 601 of
        // C, and 61 debit 5 opposite bookless org D.
        voucher(501, 41, "2026-01-10", 62L, 1001L, 100, "1", 63L, 1002L, 30, "-1", 61L, 1003L, 5, "1");

        pull("A01", "2026-01-01", "2026-01-31");
        assertEquals("62:2:1:100.00,63:3:-1:30.00", TestDb.one(ROWS));

        // With filteroporg set to false, orgs without a book are kept; finally clears the property
        // so later tests see the default.
        System.setProperty("filteroporg", "false");
        try {
            pull("A01", "2026-01-01", "2026-01-31");
        } finally {
            System.clearProperty("filteroporg");
        }
        // The second pull adds only D's entry and does not repeat the two records already saved.
        assertEquals("62:2:1:100.00,63:3:-1:30.00,61:4:1:5.00", TestDb.one(ROWS));
    }

    @Test
    void pullRefusesBeginDateBeforeInitialisation() {
        // An opening record of org A booked on 1 February marks the book as initialised from
        // February.
        TestDb.sql("INSERT INTO t_ict_relacctrecord (fid, forgid, fbooktypeid, fisinitrecord, fbookeddate, foriperiodid) "
                + "VALUES (9, 1, 21, '1', '2026-02-01', 42)");
        voucher(501, 41, "2026-01-10", 61L, 1001L, 100, "1");

        // A January range starts before that date, so nothing is extracted and the reason is left
        // in the cache.
        assertEquals(0, pull("A01", "2026-01-01", "2026-01-31").get("extractedCount"));
        assertTrue(cache.get("1_1_21_error").startsWith("已抽取过总账业务数据"));
    }
}
