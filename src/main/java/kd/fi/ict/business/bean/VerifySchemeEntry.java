/*
 * One entry of a verify scheme as a pull needs it: its scheme, the account or cash-flow item
 * (master id) it matches, the item's children (as book type + item keys), the common assist
 * flexfields and the interior assist flexfield that names the opposite party. Its transaction
 * type is the scheme's.
 */
package kd.fi.ict.business.bean;

import java.util.Set;

import kd.fi.ict.business.intertrans.syndata.AcctOrCfItemGroupKey;

public class VerifySchemeEntry {

    private VerifyScheme scheme;
    private Long accountId;
    private Long cashflowitemId;
    private Set<String> commonAssgrps;
    private String interiorAssgrp;
    private Set<AcctOrCfItemGroupKey> childItemIds;

    public VerifyScheme getScheme() {
        return scheme;
    }

    public void setScheme(VerifyScheme scheme) {
        this.scheme = scheme;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCashflowitemId() {
        return cashflowitemId;
    }

    public void setCashflowitemId(Long cashflowitemId) {
        this.cashflowitemId = cashflowitemId;
    }

    public Set<String> getCommonAssgrps() {
        return commonAssgrps;
    }

    public void setCommonAssgrps(Set<String> commonAssgrps) {
        this.commonAssgrps = commonAssgrps;
    }

    public String getInteriorAssgrp() {
        return interiorAssgrp;
    }

    public void setInteriorAssgrp(String interiorAssgrp) {
        this.interiorAssgrp = interiorAssgrp;
    }

    public Set<AcctOrCfItemGroupKey> getChildItemIds() {
        return childItemIds;
    }

    public void setChildItemIds(Set<AcctOrCfItemGroupKey> childItemIds) {
        this.childItemIds = childItemIds;
    }

    /**
     * The scheme's transaction type code, or null without a scheme.
     */
    public String getTransactionType() {
        return scheme == null ? null : scheme.getTransactionType();
    }

    @Override
    public String toString() {
        return "VerifySchemeEntry{scheme=" + scheme + ", accountId=" + accountId + ", cashflowitemId=" + cashflowitemId
                + ", commonAssgrps=" + commonAssgrps + ", interiorAssgrp=" + interiorAssgrp
                + ", childItems=" + (childItemIds == null ? 0 : childItemIds.size()) + '}';
    }
}
