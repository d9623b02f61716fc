/*
 * Account and cash-flow item lookups for the pull. getValueSource lists the base data whose
 * assist values can name the opposite party; the child-item lookups give the master ids of an
 * item and of every item below it (through parent) in bd_accountview or gl_cashflowitem.
 */
package kd.fi.ict.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountServiceHelper {

    private AccountServiceHelper() {
    }

    /**
     * Entities whose assist values can name the opposite party: orgs, customers, suppliers.
     */
    public static List<String> getValueSource() {
        return Arrays.asList("bos_org", "bd_customer", "bd_supplier");
    }

    /**
     * Master ids of the account's descendants, and of the account itself when includeSelf is set.
     * Accounts are shared by all orgs, so orgId and the last flag do not narrow the result.
     */
    public static Set<Long> getChildrenIdsByAcctNumber(Long orgId, Long accountMasterId, boolean includeSelf, boolean flag) {
        return getChildrenMasterIds("bd_accountview", accountMasterId, includeSelf);
    }

    /**
     * Master ids of the cash-flow item's descendants, and of the item itself when includeSelf is
     * set; orgId and the last flag do not narrow the result.
     */
    public static Set<Long> getChildrenIdsByCfItemNumber(Long orgId, Long cfItemMasterId, boolean includeSelf, boolean flag) {
        return getChildrenMasterIds("gl_cashflowitem", cfItemMasterId, includeSelf);
    }

    /** Walks down the parent links from every version (row) of the master id. */
    private static Set<Long> getChildrenMasterIds(String entity, Long masterId, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.add(masterId);
        }
        Set<Long> parents = new HashSet<>();
        for (DynamicObject item : QueryServiceHelper.query(entity, "id", new QFilter("masterid", "=", masterId).toArray())) {
            parents.add(item.getLong("id"));
        }
        Set<Long> seen = new HashSet<>(parents);
        while (!parents.isEmpty()) {
            Set<Long> children = new HashSet<>();
            for (DynamicObject item : QueryServiceHelper.query(entity, "id,masterid", new QFilter("parent", "in", parents).toArray())) {
                if (seen.add(item.getLong("id"))) {
                    children.add(item.getLong("id"));
                    result.add(item.getLong("masterid"));
                }
            }
            parents = children;
        }
        return result;
    }
}
