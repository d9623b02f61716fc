/*
 * Tests querying a pair's open account records into CSV attachments and reading them back. setUp
 * points kd.file.root at a JUnit temp directory and seeds five records, of which only 1001 to 1003
 * are open with bill status 'A', plus a voucher with two entries. tearDown clears the property.
 * queryAndUpload writes one file per side and returns their paths, which download hands to
 * ReconDownloadApiService to get the text.
 */
package kd.fi.ict.business.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.ict.TestDb;

class ReconQueryDownloadTest {

    @TempDir
    Path root;

    @BeforeEach
    void setUp() {
        TestDb.reset();
        // Each test writes its attachments under its own temp directory.
        System.setProperty("kd.file.root", root.toString());
        String ins = "INSERT INTO t_ict_relacctrecord (fid, forgid, foporgid, fstatus, fbillstatus, fperiodid, fschemeid, fcurrencyid,"
                + " famtbal, fdc, fnumber, faccountid, fbizdate, fvoucherid, fvoucherentry) VALUES (?, ?, ?, ?, ?, 41, 81, 11, ?, ?, ?, 61, '2026-01-05', 501, ?)";
        // 1001 and 1002 are on A's side and 1003 on B's; 1004 at status '2' and 1005 with bill
        // status 'B' are kept out of both files.
        TestDb.sql(ins, 1001, 1, 2, "0", "A", 100, "1", "V-1", 5011);
        TestDb.sql(ins, 1002, 1, 2, "0", "A", 50.5, "-1", "V-2", 5012);
        TestDb.sql(ins, 1003, 2, 1, "0", "A", 150.5, "1", "V-3", 5011);
        TestDb.sql(ins, 1004, 1, 2, "2", "A", 10, "1", "V-4", 5011);
        TestDb.sql(ins, 1005, 1, 2, "0", "B", 10, "1", "V-5", 5011);
        TestDb.sql("INSERT INTO t_gl_voucher (fid, fbillno) VALUES (501, 'V-1')");
        // Entry descriptions for entries 5011 and 5012, which are exported when voucher fields are
        // configured.
        TestDb.sql("INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, fedescription) VALUES (5011, 501, 1, '收款A'), (5012, 501, 2, '付款B')");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("kd.file.root");
    }

    private static String download(Object path) {
        // The cast requires the attachment id in the result to be a String.
        Map<String, Object> d = new ReconDownloadApiService().downloadAsText((String) path);
        assertEquals(true, d.get("success"), String.valueOf(d));
        return (String) d.get("content");
    }

    @Test
    void uploadsBothSidesAndDownloadsThemBack() {
        Map<String, Object> r = new ReconQueryApiService().queryAndUpload(TestDb.pairParams(TestDb.SCHEME, TestDb.CNY));
        assertEquals(true, r.get("success"), String.valueOf(r));
        assertEquals(2, r.get("countA"));
        assertEquals(1, r.get("countB"));
        // The path holds an eight-digit folder, the org name, an eight-character token and the
        // side.
        assertTrue(((String) r.get("attachmentIdA")).matches("/tenant/account/\\d{8}/ict/Alpha Co_\\w{8}_side_a\\.csv"), String.valueOf(r));
        // Amounts have two decimals, directions '1' and '-1' become debit and credit labels, and
        // rows end in CRLF.
        assertEquals("序号,原币金额,借贷方向,凭证编码\r\n1001,100.00,借,V-1\r\n1002,50.50,贷,V-2\r\n", download(r.get("attachmentIdA")));
        assertEquals("序号,原币金额,借贷方向,凭证编码\r\n1003,150.50,借,V-3\r\n", download(r.get("attachmentIdB")));
    }

    @Test
    void configuredColumnsShowDisplayTextAndVoucherEntryFields() {
        // Extra columns are given by field name; amtbal has no display header and is exported
        // under its own name.
        System.setProperty("fi.ict.airecon.extraFields", "fnumber,faccountid,fbizdate,amtbal");
        System.setProperty("fi.ict.airecon.voucherFields", "edescription");
        try {
            Map<String, Object> r = new ReconQueryApiService().queryAndUpload(TestDb.pairParams(TestDb.SCHEME, TestDb.CNY));
            assertEquals(Arrays.asList("序号", "原币金额", "借贷方向", "凭证编码", "科目", "业务日期", "amtbal", "分录摘要"), r.get("exportedFields"));
            List<String> lines = Arrays.asList(download(r.get("attachmentIdA")).split("\r\n"));
            // The account and date appear as display text, and the voucher entry description comes
            // last.
            assertEquals("1001,100.00,借,V-1,1122 应收账款,2026-01-05,100.00,收款A", lines.get(1));
            assertEquals("1002,50.50,贷,V-2,1122 应收账款,2026-01-05,50.50,付款B", lines.get(2));
        } finally {
            // Cleared in finally so that the columns do not carry into other tests.
            System.clearProperty("fi.ict.airecon.extraFields");
            System.clearProperty("fi.ict.airecon.voucherFields");
        }
    }

    @Test
    void reportsMissingPeriodAndMissingFile() {
        Map<String, Object> p = TestDb.pairParams(TestDb.SCHEME, TestDb.CNY);
        // Without a period the query stops with a parameter message.
        p.remove("periodId");
        assertEquals("参数错误: periodId 不能为空", new ReconQueryApiService().queryAndUpload(p).get("message"));
        // A path with no file behind it fails with a not-found message.
        Map<String, Object> d = new ReconDownloadApiService().downloadAsText("/tenant/account/none.csv");
        assertEquals(false, d.get("success"));
        assertTrue(((String) d.get("message")).startsWith("附件未找到"), String.valueOf(d));
    }
}
