/*
 * Drives the newer pull path directly. VoucherSyncIdQuery lists, per assist flexfield, the
 * (voucher, entry) id pairs of org A's book that have no relation record yet.
 * RelRecordBuildService turns such pairs into relation records of the verify scheme. One context,
 * built from the book, a date range and a schedule flag, goes to both steps.
 */
package kd.fi.ict.business.intertrans.syndata.newver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Lists;

import kd.bos.dataentity.Tuple;
import kd.fi.ict.TestDb;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.business.bean.RelAcctRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.business.intertrans.syndata.newver.ctx.AccountPullContext;

class NewPullTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
        // Both vouchers are posted, have source type '0' and lie in period 41 of org 1.
        TestDb.sql("INSERT INTO t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid, fbookeddate, fbillstatus, fsourcetype, flocalcurid) VALUES "
                + "(1001, 'V1', 1, 21, 41, '2026-01-10', 'C', '0', 11), (1002, 'V2', 1, 21, 41, '2026-01-12', 'C', '0', 11)");
        // 2001 debit 100 and 2003 credit 40 name org B; 2002 is recorded already
        TestDb.sql("INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fassgrpid, fcurrencyid, fdebitori, fdebitlocal, fcreditori, fcreditlocal, fentrydc) VALUES "
                + "(2001, 1001, 61, 501, 11, 100, 100, 0, 0, '1'), (2002, 1001, 62, 501, 11, 0, 0, 100, 100, '-1'), "
                + "(2003, 1002, 61, 501, 11, 0, 0, 40, 40, '-1')");
        TestDb.sql("INSERT INTO t_gl_assist (fid, fassvals) VALUES (501, '{\"f0001\":\"2\",\"f0002\":\"701\"}'), (502, '{\"f0001\":\"1\"}')");
        TestDb.sql("INSERT INTO t_gl_assist_bd (fid, fhg, fasstype, fassval) VALUES (1, 501, 'f0001', 2), (2, 501, 'f0002', 701), (3, 502, 'f0001', 1)");
        TestDb.sql("INSERT INTO t_ict_verifyscheme_cag (fpkid, fentryid, fbasedataid) VALUES (1, 811, 72)");
        // Existing relation record for entry 2002, so that entry must not be listed as unsynced.
        TestDb.sql("INSERT INTO t_ict_relacctrecord (fid, fvoucherentry, forgid, fbooktypeid, faccountid, fbookeddate, fperiodid, foriperiodid, fcreatetime) "
                + "VALUES (9, 2002, 1, 21, 62, '2026-01-10', 41, 41, ?)", new Date());
    }

    /**
     * The book is looked up from the account system for org A and the test book type.
     */
    private static AccountPullContext context(Date begin, Date end, boolean bySchedule) {
        return new AccountPullContext(AccSysUtil.getBookFromAccSys(TestDb.A, TestDb.BOOKTYPE), begin, end, bySchedule);
    }

    private static AccountPullContext january() {
        // January as a range up to midnight of the first of February.
        return context(Timestamp.valueOf("2026-01-01 00:00:00"), Timestamp.valueOf("2026-02-01 00:00:00"), false);
    }

    private static List<Tuple<Long, Long>> notSynced(AccountPullContext ctx, String flex) {
        // Copies the pairs found for one flexfield into a list so they can be counted and
        // compared.
        return Lists.newArrayList(new VoucherSyncIdQuery().getNotSyncedPkItr(ctx).get(flex));
    }

    /** Each pair as [item1, item2]. */
    private static List<List<Long>> items(List<Tuple<Long, Long>> pks) {
        // Turns tuples into plain lists so the expected values can be written as lists.
        return pks.stream().map(pk -> Arrays.asList(pk.item1, pk.item2)).collect(Collectors.toList());
    }

    @Test
    void yieldsUnrecordedEntriesInEntryOrder() {
        // Entry 2002 is skipped as recorded; 2001 and 2003 follow in entry order, each pair led by
        // its voucher id.
        List<List<Long>> unrecorded = Arrays.asList(Arrays.asList(1001L, 2001L), Arrays.asList(1002L, 2003L));
        assertEquals(unrecorded, items(notSynced(january(), "f0001")));
        // without dates: all that was modified until now
        assertEquals(unrecorded, items(notSynced(context(null, null, false), "f0001")));
    }

    @Test
    void buildsRecordsOfTheSchemeAndDropsOwnOrg() {
        // Entry 2004 uses assist group 502, whose f0001 value is org 1, the book's own org.
        TestDb.sql("INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fassgrpid, fdebitori, fdebitlocal, fentrydc) VALUES (2004, 1002, 61, 502, 5, 5, '1')");
        AccountPullContext ctx = january();
        List<Tuple<Long, Long>> pks = notSynced(ctx, "f0001");
        // The id query still lists 2004; the own-org entry is dropped only when records are built.
        assertEquals(3, pks.size());

        List<RelRecord> records = new RelRecordBuildService().pullVoucher("f0001", pks, ctx);
        // Two records, because 2004 names org A itself.
        assertEquals(2, records.size());
        RelAcctRecord debit = (RelAcctRecord) records.get(0);
        RelAcctRecord credit = (RelAcctRecord) records.get(1);
        assertEquals(Arrays.asList(2001L, 2003L), Arrays.asList(debit.getVoucherEntryId(), credit.getVoucherEntryId()));
        for (RelAcctRecord r : Arrays.asList(debit, credit)) {
            assertEquals(TestDb.B, r.getOporg());
            assertEquals(TestDb.SCHEME, r.getReconscheme());
            assertEquals("1", r.getRelevanceType());
            // The common assist text holds only group 501's f0002 value, while its f0001 value
            // became the opposite org.
            assertEquals("f0002=701", r.getCommonAssgrp());
            assertEquals(51L, r.getAccounttable());
        }
        // Debit amount 100 and credit local amount 40 come from the entry columns; the credit
        // keeps -1 as both dc and balance dc.
        assertEquals(0, new BigDecimal("100").compareTo(debit.getAmt()));
        assertEquals("1", debit.getDc());
        assertEquals(0, new BigDecimal("40").compareTo(credit.getAmtloc()));
        assertEquals("-1", credit.getDc());
        assertEquals("-1", credit.getBaldc());
    }

    @Test
    void scheduleRunsTakeModificationWindow() {
        // Voucher 1001 is marked as modified long ago, outside the window set below.
        TestDb.sql("UPDATE t_gl_voucher SET fmodifytime = '2025-01-01' WHERE fid = 1001");
        long now = System.currentTimeMillis();
        // A schedule run selects by modification time, here one hour either side of now, so only
        // voucher 1002 remains.
        AccountPullContext ctx = context(new Date(now - 3_600_000), new Date(now + 3_600_000), true);
        assertEquals(Arrays.asList(Arrays.asList(1002L, 2003L)), items(notSynced(ctx, "f0001")));
    }

    @Test
    void customerFlexCountsOnlyCustomersOfAnInternalCompany() {
        // Account 63 joins the scheme through a second entry.
        TestDb.sql("INSERT INTO t_ict_verifyschemeentry (fentryid, fid, fseq, faccountid, finteriorassgrpid) VALUES (812, 81, 2, 63, 72)");
        // Two customers, neither of them tied to an internal company yet.
        TestDb.sql("INSERT INTO t_bd_customer (fid, fnumber, fname, finternalcompanyid) VALUES (701, 'K1', 'Beta as customer', NULL), (702, 'K2', 'Outsider', NULL)");
        TestDb.sql("INSERT INTO t_gl_assist (fid, fassvals) VALUES (503, '{\"f0002\":\"701\"}'), (504, '{\"f0002\":\"702\"}')");
        TestDb.sql("INSERT INTO t_gl_assist_bd (fid, fhg, fasstype, fassval) VALUES (4, 503, 'f0002', 701), (5, 504, 'f0002', 702)");
        // Entries 2005 and 2006 on account 63 name customers 701 and 702.
        TestDb.sql("INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fassgrpid, fdebitori, fdebitlocal, fentrydc) VALUES "
                + "(2005, 1002, 63, 503, 7, 7, '1'), (2006, 1002, 63, 504, 8, 8, '1')");
        // no customer stands for an org yet: nothing to pull on that flexfield
        assertEquals(0, notSynced(january(), "f0002").size());

        // Customer 701 now stands for org 2, so 2005 is listed; 702 still has no company, and 2001
        // and 2003 are not listed even though group 501 also carries 701.
        TestDb.sql("UPDATE t_bd_customer SET finternalcompanyid = 2 WHERE fid = 701");
        AccountPullContext ctx = january();
        List<Tuple<Long, Long>> pks = notSynced(ctx, "f0002");
        assertEquals(Arrays.asList(Arrays.asList(1002L, 2005L)), items(pks));
        // The opposite org is resolved through the customer's internal company, giving B.
        assertEquals(TestDb.B, new RelRecordBuildService().pullVoucher("f0002", pks, ctx).get(0).getOporg());
    }
}
