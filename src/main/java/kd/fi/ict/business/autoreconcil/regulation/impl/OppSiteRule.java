/*
 * First form: the matching rule that runs last and balances records against the opposite
 * side's amounts. The logic comes with issue 8.
 */
package kd.fi.ict.business.autoreconcil.regulation.impl;

import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.regulation.AbstractRule;

public class OppSiteRule extends AbstractRule {

    public OppSiteRule(AbstractReconciliation abstractReconciliation) {
        super(abstractReconciliation);
    }

    @Override
    public void deal() {
        throw new UnsupportedOperationException("not yet: issue 8");
    }
}
