/*
 * First form: the matching rule that runs first and balances records by their relation
 * (voucher). The logic comes with issue 8.
 */
package kd.fi.ict.business.autoreconcil.regulation.impl;

import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.regulation.AbstractRule;

public class RelationRule extends AbstractRule {

    public RelationRule(AbstractReconciliation abstractReconciliation) {
        super(abstractReconciliation);
    }

    @Override
    public void deal() {
        throw new UnsupportedOperationException("not yet: issue 8");
    }
}
