/*
 * Checks that ManyReconciliationImpl, given a plug-in matched group under a cash-flow scheme,
 * writes to the cash-flow tables. Three cf records, 100 on one side against 60 plus 40 on the
 * other, form one group that should be checked in full.
 */
package kd.fi.ict.business.autoreconcil.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.ict.RelRows;
import kd.fi.ict.TestDb;
import kd.fi.ict.business.autoreconcil.IAutoReconciliation;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.business.handle.ProgressContext;
import kd.sdk.fi.ict.extpoint.recon.MatchedGroup;

class ManyReconciliationImplTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    /** Plug-in groups of a cash-flow scheme, as AutoReconExecuter hands them on. */
    @Test
    void checksCashFlowGroupsOnTheCashFlowRecords() {
        RelRows.cf(1, TestDb.A, TestDb.B, 100, "i", "2026-01-05");
        RelRows.cf(2, TestDb.B, TestDb.A, 60, "o", "2026-01-05");
        RelRows.cf(3, TestDb.B, TestDb.A, 40, "o", "2026-01-06");
        // The strategy is created from the code "4", and the single group lists all three ids.
        IAutoReconciliation recon = new ManyReconciliationImpl(ManyReconciliationImpl.createReconciliationStrategy("4"),
                Collections.singletonList(new MatchedGroup<>(Arrays.asList(1L, 2L, 3L))));
        ProgressContext ctx = new ProgressContext();
        // The context gets a task id before it is handed to the reconciliation.
        ctx.setTaskId("t");
        recon.setDataSynContext(ctx);
        recon.autoProcess(new AutoCondition(Collections.singletonList(TestDb.A), TestDb.BOOKTYPE,
                Collections.singletonList(TestDb.B), TestDb.P1, TestDb.CF_SCHEME, TestDb.CNY));
        // One entry per record, and every record is fully used up: 100 = 60 + 40.
        assertEquals(3, RelRows.count("t_ict_cf_cross_entry"));
        assertEquals(3, RelRows.count("t_ict_relcfrecord WHERE fstatus = '2' AND fconvertamtbal = 0"));
    }
}
