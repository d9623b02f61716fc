/*
 * Extension point "fi.ict.extpoint.recon.IManyToManyReconciliation": after the built-in automatic
 * check, finds groups of relation records (by id) that check against each other.
 */
package kd.sdk.fi.ict.extpoint.recon;

import java.util.List;

public interface IManyToManyReconciliation {

    List<MatchedGroup<Long>> performReconciliation(ReconciliationCondition condition);
}
