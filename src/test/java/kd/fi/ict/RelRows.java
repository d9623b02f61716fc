/*
 * Test data: unreconciled relation records (status "0", bill status "A", period 41, currency 11,
 * book type 21) of scheme 81 (account 61) or 82 (cash-flow item 65); voucher 100 + id, entry
 * 1000 + id unless given.
 */
package kd.fi.ict;

public final class RelRows {

    private RelRows() {
    }

    /** An account record: dc "1" debit / "-1" credit, business date yyyy-MM-dd. */
    public static void acct(long id, long org, long opOrg, int amt, String dc, String bizDate) {
        TestDb.sql("INSERT INTO t_ict_relacctrecord (fid, fvoucherid, fvoucherentry, forgid, foporgid, fbooktypeid, fstatus, "
                + "fbillstatus, fperiodid, fschemeid, fcurrencyid, fcurrencylocid, faccountid, famt, famtbal, famtloc, famtballoc, "
                + "fdc, fbizdate, fnumber) VALUES (?, ?, ?, ?, ?, 21, '0', 'A', 41, 81, 11, 11, 61, ?, ?, ?, ?, ?, ?, ?)",
                id, 100 + id, 1000 + id, org, opOrg, amt, amt, amt, amt, dc, bizDate, "V" + id);
    }

    /** A cash-flow record: dc "i" in / "o" out. */
    public static void cf(long id, long org, long opOrg, int amt, String dc, String bizDate) {
        TestDb.sql("INSERT INTO t_ict_relcfrecord (fid, fvoucherid, fvoucherentry, forgid, foporgid, fbooktypeid, fstatus, "
                + "fbillstatus, fperiodid, fschemeid, fcurrencyid, fconcurrencyid, fcashflowitemid, famt, famtbal, fconvertamt, "
                + "fconvertamtbal, fdc, fbizdate, fnumber) VALUES (?, ?, ?, ?, ?, 21, '0', 'A', 41, 82, 11, 11, 65, ?, ?, ?, ?, ?, ?, ?)",
                id, 100 + id, 1000 + id, org, opOrg, amt, amt, amt, amt, dc, bizDate, "V" + id);
    }

    /** Count of rows answering the query. */
    public static long count(String sql, Object... params) {
        return ((Number) TestDb.one("SELECT COUNT(*) FROM " + sql, params)).longValue();
    }
}
