/*
 * Computes the amounts for pulled data per org and book type, using either the account calculator
 * or the cash-flow calculator depending on isAccData. Every calculation runs under a per-org,
 * per-book-type lock with a timeout, and the boolean result reports whether it ran. The timeout is
 * 500 ms for the async call and three minutes for the default sync call. The multi-org variants
 * first query the calculation log for orgs whose pulled amounts are still marked as not
 * calculated, and they compute only those orgs.
 */
package kd.fi.ict.business.intertrans.syndata.newver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.util.CollectionUtils;
import kd.fi.ict.business.config.ICTConfiguration;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.lock.Lock;
import kd.fi.ict.lock.LockKey;
import kd.fi.ict.pullcheck.ICalculatorPuchAmt;
import kd.fi.ict.pullcheck.acct.AcctCalculatorPullAmt;
import kd.fi.ict.pullcheck.cf.CfCalculatorPullAmt;
import kd.fi.ict.util.ICTUtils;

/**
 * @Description 更新拉取数据金额
 */
public class PullUpdateAmtUtil {

    /**
     * 同步计算拉取数据金额
     * @param orgId 组织id
     * @param bookTypeId 账簿类型id
     * @param isAccData 是否是科目对账
     * @param timeOutMillis 超时时间
     * @return 是否计算成功
     */
    public static boolean calculateSync(Long orgId, Long bookTypeId, boolean isAccData, long timeOutMillis) {
        // Account data and cash-flow data use different lock keys, so both kinds can be calculated
        // for the same org at the same time.
        LockKey lockKey = isAccData ? LockKey.UpdateAccAmt : LockKey.UpdateCfAmt;
        // The calculator is created and run only inside the lock callback, and a false return
        // means the lock was not obtained within timeOutMillis.
        return Lock.tryLock(orgId, bookTypeId, lockKey, timeOutMillis, () -> {
            ICalculatorPuchAmt calculator = isAccData ? new AcctCalculatorPullAmt(OperationType.PULLDATA) :
                new CfCalculatorPullAmt(OperationType.PULLDATA);
            calculator.calculate(orgId, bookTypeId);
        });
    }

    /**
     * 异步计算拉取数据金额
     * @param orgId 组织id
     * @param bookTypeId 账簿类型id
     * @param isAccData 是否是科目对账
     */
    public static void calculateAsync(Long orgId, Long bookTypeId, boolean isAccData) {
        // The async call uses a short 500 ms lock wait and discards the boolean, so it does
        // nothing when another calculation already holds the lock.
        ThreadService.execute(() -> calculateSync(orgId, bookTypeId, isAccData, 500L), TaskType.ICT_DATA_STORE);
    }

    /**
     * 同步计算拉取数据金额
     * @param orgId 组织id
     * @param bookTypeId 账簿类型id
     * @param isAccData 是否是科目对账
     * @return 是否计算成功
     */
    public static boolean calculateSync(Long orgId, Long bookTypeId, boolean isAccData) {

        // 3分钟超时，超时后返回false
        return  calculateSync(orgId, bookTypeId, isAccData, 3 * 60 * 1000L);
    }

    /**
     * 同步计算拉取数据金额(多个组织)
     * @param orgIds 组织ids
     * @param bookTypeId 账簿类型id
     * @param isAccData 是否是科目对账
     * @return 是否全部计算完成
     */
    public static boolean calculateSync(long[] orgIds, Long bookTypeId, boolean isAccData) {
        // Only orgs the log still marks as not calculated are processed, so orgs that are already
        // done cost only the query.
        List<Long> notCalculatedOrgs = getNotCalculatedOrgs(orgIds, bookTypeId, isAccData);
        for (Long notCalculatedOrg : notCalculatedOrgs) {
            // The first org that cannot get its lock stops the loop with false, and later orgs are
            // left uncalculated.
            if (!calculateSync(notCalculatedOrg, bookTypeId, isAccData)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取未计算的组织
     * @param orgIds 组织ids
     * @param bookTypeId 账簿类型id
     * @param isAccData 是否是科目对账
     * @return 未计算的组织
     */
    public static List<Long> getNotCalculatedOrgs(long[] orgIds, Long bookTypeId, boolean isAccData) {
        List<Long> res = new ArrayList<>(8);
        String logEntity = isAccData ? "ict_acctpuchamt_log" : "ict_cfpuchamt_log";
        // The query reads the account or cash-flow log entity, keeps rows for the given orgs and
        // book type whose pullamtcaled flag is false, and returns only their org values, with the
        // distinct option set.
        ORM.create().queryDataSet(PullUpdateAmtUtil.class.getSimpleName(), logEntity, "org"
                , new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("booktype",
                    "=", bookTypeId), new QFilter("pullamtcaled", "=", false)}
                   , null, -1, WithDistinctable.get())
                .forEach(r -> res.add(r.getLong("org")));
        return res;
    }

    /**
     * Does nothing unless ENABLE_NEW_PULL_DATA is on; otherwise it makes sure the pulled amounts
     * for the filter's owner orgs are calculated before the data is queried.
     */
    public static void calculateAllOrgSync(FilterInfo filter, boolean isAccData) {
        // 需要先计算拉取金额
        if(ICTConfiguration.ENABLE_NEW_PULL_DATA.getBoolean()){
            // 1. 先计算所有控制方组织未计算的数据
            DynamicObjectCollection ownorgDyns = filter.getDynamicObjectCollection("ownorgfield");
            long bookTypeId = filter.getLong("booktype");
            // The orgs argument is null here, so only the book type and the not-calculated flag
            // narrow the query.
            List<Long> allNotCalculatedOrgs = PullUpdateAmtUtil.getNotCalculatedOrgs(null, bookTypeId, isAccData);
            // 有未计算的拉取数据
            if(CollectionUtils.isNotEmpty(allNotCalculatedOrgs)){
                Set<Long> ownorg = ownorgDyns.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                // The selected owner orgs are expanded through ICTUtils.getChildOrgId, so
                // uncalculated child orgs are handled as well.
                Set<Long> selectOrgs = new HashSet<>(ICTUtils.getChildOrgId(ownorg, true));
                // Only orgs that are both selected and still uncalculated are kept; for example,
                // selected {1, 2, 3} with uncalculated {2, 5} gives {2}.
                long[] orgIds = selectOrgs.stream().filter(allNotCalculatedOrgs::contains)
                        .mapToLong(x -> x).toArray();
                // A lock timeout on any org becomes a business exception whose message depends on
                // whether account or cash-flow reconciliation was being queried.
                if(orgIds.length > 0 && !PullUpdateAmtUtil.calculateSync(orgIds, bookTypeId, isAccData)){
                    if(isAccData){// 科目
                        throw new KDBizException(ResManager.loadKDString("“科目对账”数据查询失败，请稍候再试。", "AcctPuchAmtQueryExecutorImpl_10", "fi-ict-business"));
                    }else{
                        // 现金流量
                        throw new KDBizException(ResManager.loadKDString("“现金流量对账”数据查询失败，请稍候再试。", "AcctPuchAmtQueryExecutorImpl_11", "fi-ict-business"));
                    }
                }
            }
        }
    }
}
