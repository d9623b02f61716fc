/*
 * The matching rule that runs last ("最后对方金额配平"): pairs each remaining own-side record with
 * a remaining opposite-side record of the same open amount that offsets it (checkSingle,
 * compareAmt) and whose business date lies within the scheme's threshold (calculateBizDate).
 * Check records get type "3".
 */
package kd.fi.ict.business.autoreconcil.regulation.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.regulation.AbstractRule;

public class OppSiteRule extends AbstractRule {

    public OppSiteRule(AbstractReconciliation abstractReconciliation) {
        super(abstractReconciliation);
    }

    @Override
    public void deal() {
        Map<BigDecimal, List<Long>> oppAmtGroups = abstractReconciliation.getOppAmtByVchEntryIdsMap();
        for (Map.Entry<BigDecimal, List<Long>> group : abstractReconciliation.getThisAmtByVchEntryIdsMap().entrySet()) {
            List<Long> oppEntryIds = oppAmtGroups.get(group.getKey());
            if (oppEntryIds != null) {
                pairUp("3", group.getValue(), abstractReconciliation.getThisSite(), oppEntryIds,
                        abstractReconciliation.getOppoSite(), abstractReconciliation::calculateBizDate);
            }
        }
    }
}
