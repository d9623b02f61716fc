/*
 * Base of the matching rules: holds the running check whose sides the rule reads, makes the
 * numbers of the check records it files (today's date, sequence numbers, cross numbers), and
 * pairs records of the sides into the check's checked list.
 */
package kd.fi.ict.business.autoreconcil.regulation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.common.GenBillNoHelper;

public abstract class AbstractRule implements Rule {

    protected AbstractReconciliation abstractReconciliation;
    /** Date part and last sequence number of the cross numbers pairUp gives. */
    private final String dateStr = GenBillNoHelper.toFormatDate();
    private int seq;

    protected AbstractRule(AbstractReconciliation abstractReconciliation) {
        this.abstractReconciliation = abstractReconciliation;
    }

    /**
     * Today as yyyyMMdd.
     */
    protected String toFormatDate() {
        return GenBillNoHelper.toFormatDate();
    }

    /**
     * The sequence numbers "1" to count.
     */
    protected String[] genNumbers(int count) {
        String[] numbers = new String[Math.max(count, 0)];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = String.valueOf(i + 1);
        }
        return numbers;
    }

    /**
     * The number of a check record; see GenBillNoHelper.genCrossNumber.
     */
    protected String genCrossNumber(Long orgId, String dateStr, String type, String number) {
        return GenBillNoHelper.genCrossNumber(orgId, dateStr, type, number);
    }

    /**
     * Pairs each record of ids (entry ids, looked up in site) with the first record of
     * candidateIds (looked up in candidateSite) that passes checkSingle, compareAmt and fits. Ids
     * no longer in their map are skipped. Each pair is filed in the checked list under a new cross
     * number of the given type and taken off its maps, so no record is checked twice.
     */
    protected void pairUp(String type, List<Long> ids, Map<Long, RelRecord> site, List<Long> candidateIds,
            Map<Long, RelRecord> candidateSite, BiPredicate<RelRecord, RelRecord> fits) {
        for (Long id : ids) {
            RelRecord record = site.get(id);
            if (record == null) {
                continue;
            }
            for (Long candidateId : candidateIds) {
                RelRecord candidate = candidateSite.get(candidateId);
                if (candidate == null || candidate == record
                        || !abstractReconciliation.checkSingle(record, candidate)
                        || !abstractReconciliation.compareAmt(record, candidate) || !fits.test(record, candidate)) {
                    continue;
                }
                String crossNumber = genCrossNumber(record.getOrg(), dateStr, type, String.valueOf(++seq));
                abstractReconciliation.getCheckedList().put(crossNumber, new ArrayList<>(Arrays.asList(record, candidate)));
                site.remove(id, record);
                candidateSite.remove(candidateId, candidate);
                break;
            }
        }
    }
}
