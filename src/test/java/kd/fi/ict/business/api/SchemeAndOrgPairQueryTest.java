/*
 * Tests the scheme query and org-pair query services on TestDb's seeded data. Scheme queries
 * return every scheme with its number, transaction type and book type name, or a single scheme by
 * id. Org-pair queries read the pull-amount table, where a pair may be stored from either org's
 * side, and report both the pairs found and the size of the org cross product.
 */
package kd.fi.ict.business.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.ict.TestDb;

class SchemeAndOrgPairQueryTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    void queriesSchemes() {
        Map<String, Object> all = new SchemeQueryApiService().queryAllSchemes();
        // TestDb seeds two schemes, and S01 comes first in the list.
        assertEquals(2, all.get("count"));
        Map<String, Object> first = ((List<Map<String, Object>>) all.get("schemes")).get(0);
        assertEquals("S01", first.get("number"));
        assertEquals("债权债务", first.get("transactionType"));
        assertEquals("主账簿", first.get("bookTypeName"));

        Map<String, Object> one = new SchemeQueryApiService().querySchemeInfo(Collections.singletonMap("schemeId", TestDb.CF_SCHEME));
        assertEquals("现金流量", one.get("transactionType"));
        assertEquals("AT01", one.get("accountTableNumber"));
        assertEquals(false, one.get("bizdateMatch"));
        // An unknown scheme id answers success false.
        assertEquals(false, new SchemeQueryApiService().querySchemeInfo(Collections.singletonMap("schemeId", 9L)).get("success"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void findsOrgPairsStoredInEitherDirection() {
        // Rows 1 and 2 hold orgs 1 and 2 in both directions; row 3 pairs org 1 with org 3 in
        // period 42.
        TestDb.sql("INSERT INTO t_ict_acctpuchamt (fid, forgid, foporgid, fperiodid, fschemeid, fcurrencyid) VALUES "
                + "(1, 2, 1, 41, 81, 11), (2, 1, 2, 41, 81, 11), (3, 1, 3, 42, 81, 11)");
        Map<String, Object> params = new HashMap<>();
        params.put("orgIds", Collections.singletonList(TestDb.A));
        params.put("opOrgIds", Arrays.asList(TestDb.B, TestDb.C));
        params.put("periodId", TestDb.P1);
        Map<String, Object> r = new OrgPairQueryApiService().queryOrgPairs(params);
        List<Map<String, String>> pairs = (List<Map<String, String>>) r.get("orgPairs");
        // The two directions count as a single pair.
        assertEquals(1, r.get("totalPairs"));
        assertEquals("Alpha Co", pairs.get(0).get("orgName"));
        assertEquals("Beta Co", pairs.get(0).get("opOrgName"));
        // cartesianTotal is one org times two opposite orgs, 1 × 2 = 2, whether or not data
        // exists.
        assertEquals(2, r.get("cartesianTotal"));

        params.remove("opOrgIds");
        params.remove("periodId");
        // Without opposite orgs and period, both stored pairs of org A count.
        assertEquals(2, new OrgPairQueryApiService().queryOrgPairs(params).get("totalPairs"));
        // Without orgIds the query fails.
        assertFalse((Boolean) new OrgPairQueryApiService().queryOrgPairs(new HashMap<>()).get("success"));
    }
}
