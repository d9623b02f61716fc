/*
 * Test fixture: empties every table of the stand-in's database and loads the base data the tests
 * share: orgs A (1, A01 "Alpha Co"), B (2, B01 "Beta Co"), C (3, C01 "Gamma Co"); user 1; currency
 * 11; book type 21; period type 31 with periods 41 (2026-01) and 42 (2026-02); account table 51 with
 * accounts 61 (1122 应收账款), its child 62 (1122.01) and 63 (2202 应付账款); cash-flow item 65;
 * assist types 71 (flex f0001 on bos_org) and 72 (f0002 on bd_customer); an account book of type 21
 * for each org, local currency 11; account scheme 81 (S01, type "1", account 61, interior flex f0001) and cash-flow
 * scheme 82 (S02, type "4", item 65).
 */
package kd.fi.ict;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.H2Store;

public final class TestDb {
    public static final long A = 1L, B = 2L, C = 3L, CNY = 11L, BOOKTYPE = 21L, P1 = 41L, P2 = 42L, SCHEME = 81L, CF_SCHEME = 82L;

    private TestDb() {
    }

    public static void reset() {
        H2Store.call(c -> {
            List<String> tables = new ArrayList<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            try (Statement st = c.createStatement()) {
                for (String t : tables) {
                    st.execute("TRUNCATE TABLE " + t);
                }
            }
            return null;
        });
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'A01', 'Alpha Co'), (2, 'B01', 'Beta Co'), (3, 'C01', 'Gamma Co')");
        sql("INSERT INTO t_sec_user (fid, fnumber, fname) VALUES (1, 'admin', 'admin')");
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (11, 'CNY', '人民币')");
        sql("INSERT INTO t_bd_accountbookstype (fid, fnumber, fname) VALUES (21, 'BT01', '主账簿')");
        sql("INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (31, 'PT01', '自然年')");
        sql("INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fbegindate, fenddate, fperiodyear, fperiodnumber) VALUES "
                + "(41, '202601', '2026年1期', 31, '2026-01-01', '2026-01-31', 2026, 1), "
                + "(42, '202602', '2026年2期', 31, '2026-02-01', '2026-02-28', 2026, 2)");
        sql("INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (51, 'AT01', '科目表')");
        sql("INSERT INTO t_bd_account (fid, fnumber, fname, fmasterid, fparentid, faccounttableid) VALUES "
                + "(61, '1122', '应收账款', 61, NULL, 51), (62, '1122.01', '应收账款-内部', 62, 61, 51), (63, '2202', '应付账款', 63, NULL, 51)");
        sql("INSERT INTO t_gl_cashflowitem (fid, fnumber, fname, fmasterid, fdirection) VALUES (65, 'CF01', '销售收款', 65, 'i')");
        sql("INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesource) VALUES "
                + "(71, 'ORG', '内部公司', 'f0001', 'bos_org'), (72, 'CUST', '客户', 'f0002', 'bd_customer')");
        sql("INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fperiodtypeid, fstartperiodid, fcurperiodid, faccounttableid, "
                + "fbasecurrencyid) VALUES (91, 1, 21, 31, 41, 42, 51, 11), (92, 2, 21, 31, 41, 42, 51, 11), (93, 3, 21, 31, 41, 42, 51, 11)");
        sql("INSERT INTO t_ict_verifyscheme (fid, fnumber, fname, fmasterid, ftransactiontype, fbooktypeid, faccounttableid) VALUES "
                + "(81, 'S01', '往来对账', 81, '1', 21, 51), (82, 'S02', '现金流量对账', 82, '4', 21, 51)");
        sql("INSERT INTO t_ict_verifyschemeentry (fentryid, fid, fseq, faccountid, fcashflowitemid, finteriorassgrpid) VALUES "
                + "(811, 81, 1, 61, NULL, 71), (821, 82, 1, NULL, 65, 71)");
    }

    /** The parameters of the pair A (own org) and B (opposite org) in period 41. */
    public static Map<String, Object> pairParams(long schemeId, Long currencyId) {
        Map<String, Object> p = new HashMap<>();
        p.put("orgIds", Collections.singletonList(A));
        p.put("opOrgIds", Collections.singletonList(B));
        p.put("periodId", P1);
        p.put("schemeId", schemeId);
        p.put("currencyId", currencyId);
        return p;
    }

    /** Runs one statement with its parameters. */
    public static int sql(String sql, Object... params) {
        return H2Store.call(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                H2Store.bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    /** The first column of the first row, or null. */
    public static Object one(String sql, Object... params) {
        return H2Store.call(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                H2Store.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getObject(1) : null;
                }
            }
        });
    }
}
