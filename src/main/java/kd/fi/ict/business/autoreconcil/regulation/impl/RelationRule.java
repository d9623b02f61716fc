/*
 * The matching rule that runs first ("先关联关系配平"): pairs own-side and opposite-side records
 * whose vouchers are linked in the voucher notice relation tables. The own side's table links an
 * own voucher (fvoucherid) to an opposite voucher (fopvoucherid), the opposite side's table the
 * other way round. Records of linked vouchers pair when checkSingle and compareAmt pass; the
 * scheme's date threshold does not apply to linked vouchers. Check records get type "1".
 */
package kd.fi.ict.business.autoreconcil.regulation.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.regulation.AbstractRule;

public class RelationRule extends AbstractRule {

    public RelationRule(AbstractReconciliation abstractReconciliation) {
        super(abstractReconciliation);
    }

    @Override
    public void deal() {
        Map<Long, List<Long>> thisVch = abstractReconciliation.getThisVchIdByVchEntryIds();
        Map<Long, List<Long>> oppVch = abstractReconciliation.getOppVchIdByVchEntryIds();
        if (thisVch.isEmpty() || oppVch.isEmpty()) {
            return;
        }
        for (Long[] link : queryLinks(abstractReconciliation.getNotifyRelationTable(), thisVch.keySet(), oppVch.keySet())) {
            pair(thisVch.get(link[0]), oppVch.get(link[1]));
        }
        for (Long[] link : queryLinks(abstractReconciliation.getOppNotifyRelationTable(), oppVch.keySet(), thisVch.keySet())) {
            pair(thisVch.get(link[1]), oppVch.get(link[0]));
        }
    }

    private void pair(List<Long> thisEntryIds, List<Long> oppEntryIds) {
        pairUp("1", thisEntryIds, abstractReconciliation.getThisSite(), oppEntryIds, abstractReconciliation.getOppoSite(),
                (thisRecord, oppoRecord) -> true);
    }

    /**
     * The (voucher, opposite voucher) links of the table between the given vouchers.
     */
    private List<Long[]> queryLinks(String table, Collection<Long> vchIds, Collection<Long> opVchIds) {
        SqlBuilder sql = new SqlBuilder().append("select fvoucherid, fopvoucherid from " + table + " where")
                .appendIn("fvoucherid", vchIds).appendIn("and fopvoucherid", opVchIds);
        return DB.query(DBRoute.of("gl"), sql, rs -> {
            List<Long[]> links = new ArrayList<>();
            while (rs.next()) {
                links.add(new Long[]{rs.getLong("fvoucherid"), rs.getLong("fopvoucherid")});
            }
            return links;
        });
    }
}
