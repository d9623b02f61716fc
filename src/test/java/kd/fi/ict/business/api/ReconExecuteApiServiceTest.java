/*
 * Drives ReconExecuteApiService.executeReconciliation, which checks caller-supplied groups of
 * account relation record ids. params builds TestDb's pair parameters and optionally adds the
 * groups under a given key. ids wraps ids into the {"ids": [...]} map the service reads, and
 * RelRows.acct seeds the records. The tests cover write-back of a balanced group, the error when
 * no groups are given, and groups that break a scheme rule being rejected while the valid group is
 * still checked.
 */
package kd.fi.ict.business.api;

import static kd.fi.ict.RelRows.acct;
import static kd.fi.ict.RelRows.count;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.fi.ict.TestDb;

class ReconExecuteApiServiceTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    private static Map<String, Object> params(String key, Object groups) {
        Map<String, Object> p = TestDb.pairParams(TestDb.SCHEME, TestDb.CNY);
        // A null key leaves the groups out entirely, which asksForGroups relies on.
        if (key != null) {
            p.put(key, groups);
        }
        return p;
    }

    private static Map<String, Object> ids(Long... ids) {
        return Collections.singletonMap("ids", Arrays.asList(ids));
    }

    /**
     * Runs once with a list of maps under matchedGroups and once with the same groups as a JSON
     * string under matchedGroupsJson.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void writesBackTheBalancedGroup(boolean json) {
        // Group [1,2] balances at 100 each; [3,4] is 50 against 40; [1] reuses a record already in
        // the first group.
        acct(1, TestDb.A, TestDb.B, 100, "1", "2026-01-05");
        acct(2, TestDb.B, TestDb.A, 100, "-1", "2026-01-05");
        acct(3, TestDb.A, TestDb.B, 50, "1", "2026-01-05");
        acct(4, TestDb.B, TestDb.A, 40, "-1", "2026-01-05");
        Map<String, Object> r = new ReconExecuteApiService().executeReconciliation(json
                ? params("matchedGroupsJson", "{\"groups\":[{\"ids\":[1,2]},{\"ids\":[3,4]},{\"ids\":[1]}]}")
                : params("matchedGroups", Arrays.asList(ids(1L, 2L), ids(3L, 4L), ids(1L))));

        assertEquals(true, r.get("success"));
        // Three groups go in; the assertions expect totalGroups 2 with one error, and only r1/r2
        // checked while r3/r4 stay open.
        assertEquals(2, r.get("totalGroups"));
        assertEquals(1, ((List<?>) r.get("errors")).size());
        // The cross record carries check type '1', status '2', operator 1 and a bill number
        // starting with '4'.
        assertEquals(1, count("t_ict_cross_record WHERE fchecktype = '1' AND fcheckstatus = '2' AND fcheckoperatorid = 1 "
                + "AND fcurorgid = 1 AND foporgid = 2 AND fbooktypeid = 21 AND fbillno LIKE '4%'"));
        assertEquals(2, count("t_ict_cross_entry WHERE frelrecordid IN (1, 2) AND famtverify = 100"));
        assertEquals(2, count("t_ict_relacctrecord WHERE fid IN (1, 2) AND fstatus = '2' AND famtbal = 0"));
        assertEquals(2, count("t_ict_relacctrecord WHERE fid IN (3, 4) AND fstatus = '0' AND famtbal > 0"));
        // One AUTOCHECK log row for each checked record.
        assertEquals(2, count("t_ict_acctpuchamt_log WHERE fpullamtcaled = FALSE AND foptype = 'AUTOCHECK' AND fbooktypeid = 21"));
    }

    @Test
    void asksForGroups() {
        // With neither key present, the parameter message is the only error.
        assertEquals(Collections.singletonList("参数错误: matchedGroups 或 matchedGroupsJson 必须提供其一"),
                new ReconExecuteApiService().executeReconciliation(params(null, null)).get("errors"));
    }

    @Test
    void rejectsGroupsBreakingTheRules() {
        // Turns on a 3-day business-date limit for scheme 81; r1 (Jan 5) and r2 (Jan 7) are two
        // days apart and still pass.
        TestDb.sql("UPDATE t_ict_verifyscheme SET fbizdateceron = TRUE, fdays = 3 WHERE fid = 81");
        acct(1, TestDb.A, TestDb.B, 100, "1", "2026-01-05");
        acct(2, TestDb.B, TestDb.A, 100, "-1", "2026-01-07");
        // Builds balanced pairs 3/4 through 13/14 of 20 each; the updates below break one rule in
        // each pair.
        for (long id = 3; id <= 13; id += 2) {
            acct(id, TestDb.A, TestDb.B, 20, "1", "2026-01-05");
            acct(id + 1, TestDb.B, TestDb.A, 20, "-1", "2026-01-05");
        }
        TestDb.sql("UPDATE t_ict_relacctrecord SET foporgid = 3 WHERE fid = 3");      // three orgs
        TestDb.sql("UPDATE t_ict_relacctrecord SET fperiodid = 42 WHERE fid = 6");    // two periods
        TestDb.sql("UPDATE t_ict_relacctrecord SET fcurrencyid = 12 WHERE fid = 8");  // two currencies
        TestDb.sql("UPDATE t_ict_relacctrecord SET fschemeid = 83 WHERE fid = 10");   // two schemes
        TestDb.sql("UPDATE t_ict_relacctrecord SET fbizdate = '2026-01-15' WHERE fid = 12"); // 10 days apart
        TestDb.sql("UPDATE t_ict_relacctrecord SET fstatus = '1' WHERE fid = 13");    // already checked
        Map<String, Object> r = new ReconExecuteApiService().executeReconciliation(params("matchedGroups", Arrays.asList(
                ids(1L, 2L), ids(3L, 4L), ids(5L, 6L), ids(7L, 8L), ids(9L, 10L), ids(11L, 12L), ids(13L, 14L))));

        assertEquals(true, r.get("success"));
        // Only the 1/2 group is checked; none of the six broken groups leaves anything behind.
        assertEquals(1, count("t_ict_cross_record"));
        assertEquals(2, count("t_ict_relacctrecord WHERE fstatus = '2'"));
        assertEquals(2, count("t_ict_cross_entry WHERE frelrecordid IN (1, 2)"));
    }
}
