/*
 * Account and cash-flow item lookups for the pull. getValueSource lists the base data whose
 * assist values can name the opposite party; the child-item lookups are a first form whose logic
 * comes with issue 4.
 */
package kd.fi.ict.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AccountServiceHelper {

    private AccountServiceHelper() {
    }

    /**
     * Entities whose assist values can name the opposite party: orgs, customers, suppliers.
     */
    public static List<String> getValueSource() {
        return Arrays.asList("bos_org", "bd_customer", "bd_supplier");
    }

    /** First form: the account and its children visible to the org. */
    public static Set<Long> getChildrenIdsByAcctNumber(Long orgId, Long accountMasterId, boolean includeSelf, boolean flag) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }

    /** First form: the cash-flow item and its children visible to the org. */
    public static Set<Long> getChildrenIdsByCfItemNumber(Long orgId, Long cfItemMasterId, boolean includeSelf, boolean flag) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }
}
