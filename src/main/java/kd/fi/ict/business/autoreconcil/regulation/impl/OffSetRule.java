/*
 * The matching rule that runs second ("再金额配平"): within each side, pairs records of the same
 * open amount that cancel each other out (checkSingle: same org needs the same account or
 * cash-flow item; compareAmt: opposite directions). Check records get type "2".
 */
package kd.fi.ict.business.autoreconcil.regulation.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.regulation.AbstractRule;
import kd.fi.ict.business.bean.RelRecord;

public class OffSetRule extends AbstractRule {

    public OffSetRule(AbstractReconciliation abstractReconciliation) {
        super(abstractReconciliation);
    }

    @Override
    public void deal() {
        offset(abstractReconciliation.getThisAmtByVchEntryIdsMap(), abstractReconciliation.getThisSite());
        offset(abstractReconciliation.getOppAmtByVchEntryIdsMap(), abstractReconciliation.getOppoSite());
    }

    private void offset(Map<BigDecimal, List<Long>> amtGroups, Map<Long, RelRecord> site) {
        for (List<Long> entryIds : amtGroups.values()) {
            pairUp("2", entryIds, site, entryIds, site, (one, other) -> true);
        }
    }
}
