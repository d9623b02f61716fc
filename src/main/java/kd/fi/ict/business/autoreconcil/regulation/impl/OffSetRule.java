/*
 * First form: the matching rule that runs second and balances records by amount. The logic
 * comes with issue 8.
 */
package kd.fi.ict.business.autoreconcil.regulation.impl;

import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.regulation.AbstractRule;

public class OffSetRule extends AbstractRule {

    public OffSetRule(AbstractReconciliation abstractReconciliation) {
        super(abstractReconciliation);
    }

    @Override
    public void deal() {
        throw new UnsupportedOperationException("not yet: issue 8");
    }
}
