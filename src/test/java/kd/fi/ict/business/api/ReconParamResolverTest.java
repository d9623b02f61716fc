/*
 * Tests ReconParamResolver, which turns user-entered texts for organizations, period, scheme and
 * currency into ids. A text is matched by number, then by name, then by a like search that must be
 * unique. Opposite organizations without a general-ledger book of the book type are dropped, and
 * the period is read for that book type. Failures surface as IllegalArgumentException with the
 * unmatched text in the message, while resolveOrgPairParams leaves out whatever is blank or
 * unmatched.
 */
package kd.fi.ict.business.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.ict.TestDb;

class ReconParamResolverTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    @Test
    void resolvesTextsToIds() {
        // Mixes the number A01 and the name Beta Co; org results come back as lists even for one
        // org.
        Map<String, Object> p = ReconParamResolver.resolveReconParams("A01", "Beta Co", "2026年1期", "S01", "CNY");
        assertEquals(Collections.singletonList(TestDb.A), p.get("orgIds"));
        assertEquals(Collections.singletonList(TestDb.B), p.get("opOrgIds"));
        assertEquals(TestDb.P1, p.get("periodId"));
        assertEquals(TestDb.SCHEME, p.get("schemeId"));
        assertEquals(TestDb.CNY, p.get("currencyId"));
    }

    @Test
    void matchesNumberThenNameThenUniqueLike() {
        // Org 4's number is 'Beta Co', the same as B's name, and orgs 5 and 6 both contain 'East'
        // in their names.
        TestDb.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (4, 'Beta Co', 'Delta'), (5, 'E01', 'East Branch'), (6, 'E02', 'North East')");
        // A number match wins over a name match, so 'Beta Co' resolves to org 4 rather than to B.
        assertEquals(Long.valueOf(4), ReconParamResolver.resolveIdentifier("bos_org", "number", "name", "Beta Co"));
        // 'Gam' matches no number or name exactly and resolves to org 3 through the unique like
        // match.
        assertEquals(Long.valueOf(3), ReconParamResolver.resolveIdentifier("bos_org", "number", "name", "Gam"));
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> ReconParamResolver.resolveIdentifier("bos_org", "number", "name", "East"));
        // 'East' like-matches two orgs, and the error lists both names.
        assertTrue(ex.getMessage().contains("East Branch") && ex.getMessage().contains("North East"), ex.getMessage());
        // fuzzyMatchOrg returns all like matches, here 3 for 'Co'.
        assertEquals(3, ReconParamResolver.fuzzyMatchOrg("Co").size());
    }

    @Test
    void dropsOrgsWithoutBookAndReadsPeriodOfTheBooksType() {
        TestDb.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (4, 'D01', 'No Book Co')");
        // A second period with the same name but period type 39 must not be chosen.
        TestDb.sql("INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid) VALUES (49, 'X', '2026年1期', 39)");
        // D01 has no book and is dropped, which leaves B.
        Map<String, Object> p = ReconParamResolver.resolveReconParams("A01", "D01,B01", "2026年1期", "S01", "CNY");
        assertEquals(Collections.singletonList(TestDb.B), p.get("opOrgIds"));
        assertEquals(TestDb.P1, p.get("periodId"));
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> ReconParamResolver.resolveReconParams("A01", "D01", "2026年1期", "S01", "CNY"));
        assertTrue(ex.getMessage().startsWith("对方组织均未配置对应账簿类型的总账账簿"), ex.getMessage());
    }

    @Test
    void reportsWhatDoesNotMatch() {
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> ReconParamResolver.resolveReconParams("Alhpa", "B01", "2026年1期", "S01", "CNY"));
        // A misspelled org text fails and is echoed back in the message.
        assertEquals("未找到匹配的本方组织: Alhpa", ex.getMessage());
        ex = assertThrows(IllegalArgumentException.class,
                () -> ReconParamResolver.resolveReconParams("A01", "B01", "2030年9期", "S01", "CNY"));
        assertEquals("未找到匹配的会计期间: 2030年9期", ex.getMessage());
    }

    @Test
    void orgPairParamsLeaveOutWhatIsBlankOrUnmatched() {
        // Uses a full-width comma between the org numbers, a blank opposite list, an unknown
        // period and an empty currency.
        Map<String, Object> p = ReconParamResolver.resolveOrgPairParams("A01，C01", " ", "2030年9期", "S01", "");
        assertEquals(Arrays.asList(TestDb.A, TestDb.C), p.get("orgIds"));
        assertEquals(Collections.emptyList(), p.get("opOrgIds"));
        assertEquals(TestDb.SCHEME, p.get("schemeId"));
        // The unmatched period and the blank currency leave their keys out rather than holding
        // null.
        assertFalse(p.containsKey("periodId") || p.containsKey("currencyId"));
    }
}
