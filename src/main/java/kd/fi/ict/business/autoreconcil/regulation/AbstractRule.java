/*
 * Base of the matching rules: holds the running check whose sides the rule reads, and makes the
 * numbers of the check records it files (today's date, sequence numbers, cross numbers).
 */
package kd.fi.ict.business.autoreconcil.regulation;

import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.common.GenBillNoHelper;

public abstract class AbstractRule implements Rule {

    protected AbstractReconciliation abstractReconciliation;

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
}
