/*
 * Turns each matched group of relation-record ids into a checked group when its records satisfy
 * the group rules. deal takes each id out of the reconciliation's this-side and opposite-side
 * maps, validates the collected records, and files them in the checked list under a generated
 * cross number. A group passes when it spans at most two orgs, has one currency, period and
 * scheme, keeps its business dates within the reconciliation's threshold and contains no record
 * already checked. For account reconciliation the signed amounts must also total zero.
 */
package kd.fi.ict.business.autoreconcil.regulation.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.ict.business.autoreconcil.AbstractReconciliation;
import kd.fi.ict.business.autoreconcil.impl.ManyReconciliationImpl;
import kd.fi.ict.business.autoreconcil.regulation.AbstractRule;
import kd.fi.ict.business.autoreconcil.util.BuildCrossRecordUtils;
import kd.fi.ict.business.bean.RelCFRecord;
import kd.fi.ict.business.bean.RelRecord;
import kd.fi.ict.enums.CheckStatus;
import kd.sdk.fi.ict.extpoint.recon.MatchedGroup;

public class ManyRule extends AbstractRule {
    private static final Log LOGGER = LogFactory.getLog(ManyRule.class);
    /**
     * Starts empty, so deal produces nothing until setMatchedGroups is called.
     */
    private List<MatchedGroup<Long>> matchedGroups = new ArrayList<>(0);

    public void setMatchedGroups(List<MatchedGroup<Long>> matchedGroups) {
        this.matchedGroups = matchedGroups;
    }

    public ManyRule(AbstractReconciliation abstractReconciliation) {
        super(abstractReconciliation);
    }

    @Override
    public void deal() {
        String dateStr = toFormatDate();
        // Numbers are generated up front, one per group; seq advances only for a group that
        // passes, and the bounds check stops assignment if fewer numbers came back than groups.
        String[] numbers = genNumbers(matchedGroups.size());
        int seq = 0;
        Long orgId = 0L;

        for (MatchedGroup<Long> matchedGroup : matchedGroups) {
            List<RelRecord> checkRecords = new ArrayList<>();
            for (Long relRecordId : matchedGroup.getMatchedElements()) {
                // Removing rather than reading means an id can be claimed by one group only; a
                // later group naming it finds nothing.
                RelRecord thisDyObj = abstractReconciliation.getThisSite().remove(relRecordId);
                RelRecord oppoDyObj = abstractReconciliation.getOppoSite().remove(relRecordId);
                if (thisDyObj != null) {
                    checkRecords.add(thisDyObj);
                    // The org of the last record found decides the org passed to genCrossNumber.
                    orgId = thisDyObj.getOrg();
                }
                if (oppoDyObj != null) {
                    checkRecords.add(oppoDyObj);
                    orgId = oppoDyObj.getOrg();
                }
            }
            // A group with no loaded records, such as ids from another batch, is skipped without
            // using a number.
            if (!checkRecords.isEmpty() && seq < numbers.length && isValidMultiRecordConstraints(checkRecords)) {
                String crossNumber = genCrossNumber(orgId, dateStr, "4", numbers[seq++]);
                abstractReconciliation.getCheckedList().put(crossNumber, checkRecords);
            }
        }
    }

    private boolean isValidMultiRecordConstraints(List<RelRecord> relRecords) {
        Set<Long> orgIds = new HashSet<>(2);
        Set<Long> currencyIds = new HashSet<>(1);
        Set<Long> periodIds = new HashSet<>(1);
        Set<Long> reconSchemeIds = new HashSet<>(1);
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (RelRecord relRecord : relRecords) {
            orgIds.add(relRecord.getOrg());
            // Both org and opposite org are counted, so records between A and B give {A, B} and
            // pass; a third org anywhere fails the group.
            orgIds.add(relRecord.getOporg());
            currencyIds.add(relRecord.getCurrency());
            periodIds.add(relRecord.getPeriod());
            reconSchemeIds.add(relRecord.getReconscheme());

            // Amounts are summed only for account reconciliation; otherwise totalAmount stays zero
            // and the balance test always passes.
            if (((ManyReconciliationImpl) abstractReconciliation).isManyAccountReconciliation()) {
                if (relRecord instanceof RelCFRecord) {
                    // A dc of "i" maps to "1" and any other value to "-1", and convertamt is used
                    // in place of amtbal.
                    String dc = relRecord.getDc().equals("i") ? "1" : "-1";
                    totalAmount = totalAmount.add(((RelCFRecord)relRecord).getConvertamt()
                            .multiply(BuildCrossRecordUtils.toBigDecimalByDc(dc)));
                } else {
                    // Signed products of +100 and -100 sum to zero and pass; +100 and -90 leave 10
                    // and fail.
                    totalAmount = totalAmount.add(relRecord.getAmtbal()
                            .multiply(BuildCrossRecordUtils.toBigDecimalByDc(relRecord.getDc())));
                }
            }
        }

        // An empty list would give 0, but deal only validates non-empty lists.
        long minBizDate = relRecords.stream()
                .mapToLong(RelRecord::getBizDateInt)
                .min()
                .orElse(0L);
        long maxBizDate = relRecords.stream()
                .mapToLong(RelRecord::getBizDateInt)
                .max()
                .orElse(0L);
        // Any record whose status differs from NONE already carries a check state and rejects the
        // whole group.
        long nonZeroBillStatusCount = relRecords.stream()
                .filter(x -> !Objects.equals(x.getStatus(), CheckStatus.NONE.getValue()))
                .count();
        DebugTrace.action(() -> LOGGER.info("orgIds:{}, currencyIds:{}, periodIds:{}, reconSchemeIds:{}, " +
                        "minBizDate:{}, maxBizDate:{}, nonZeroBillStatusCount:{}, relRecords:{}",
                orgIds, currencyIds, periodIds, reconSchemeIds, minBizDate, maxBizDate, nonZeroBillStatusCount, relRecords));

        // compareTo ignores scale, so a total of 0.00 counts as balanced where equals would not.
        return orgIds.size() <= 2 && currencyIds.size() == 1 && periodIds.size() == 1 && reconSchemeIds.size() == 1
                // 判断多条记录的勾稽规则限制日期阈值
                && abstractReconciliation.isDateWithinThreshold(maxBizDate, minBizDate)
                // 多条记录的勾稽满足：借贷金额平衡
                && totalAmount.compareTo(BigDecimal.ZERO) == 0
                // 单据勾稽状态均为 NONE
                && nonZeroBillStatusCount == 0;
    }

}
