/*
 * Builds the pieces of an automatic reconciliation run: a new header DynamicObject filled from an
 * AutoCondition, positional parameter arrays for updating ledger (acct) and cash-flow (cf)
 * reconciliation records, a one-column DataSet of ids, and sign and time conversions. The methods
 * share no mutable state; the only field is a constant pair of signs. Each parameter builder
 * stamps its own new Date, so two arrays built in one run can carry slightly different times.
 */
package kd.fi.ict.business.autoreconcil.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.business.bean.AutoCondition;

/**
 * @Description: 获取自动对账DynamicObject数据
 */
public class BuildCrossRecordUtils {

    /**
     * Index 0 holds +1 and index 1 holds -1; BigDecimal is immutable, so every caller gets these
     * same two instances instead of new objects.
     */
    private static final BigDecimal[] toDc = new BigDecimal[]{new BigDecimal("1"),new BigDecimal("-1")};

    /**
     * 生成自动对账表头
     * @param entity
     * @param autoCondition
     * @param billNo
     * @return
     */
    public static DynamicObject buildHead(String entity,AutoCondition autoCondition,String billNo){
        // 返回表头结果
        DynamicObject dt = BusinessDataServiceHelper.newDynamicObject(entity);
        dt.set("billno",billNo);
        dt.set("period",autoCondition.getPeriodId());
        // 自动对账
        dt.set("checktype","1");
        dt.set("checkstatus","2");
        dt.set("verifyscheme",autoCondition.getSchemeId());
        // 当前核算组织
        dt.set("curorg",autoCondition.getOrgIds().get(0));
        dt.set("oporg",autoCondition.getOpOrgIds().get(0));
        // 备注
        dt.set("remark","");
        // The time is taken when the header object is built.
        dt.set("createtime",new Date());
        dt.set("booktype",autoCondition.getBookTypeId());
        // The operator comes from RequestContext, so this must run where a request context is
        // present.
        dt.set("checkoperator", RequestContext.get().getCurrUserId());
        return dt;
    }


    /**
     * 更新账务对账表参数
     * @param id
     * @return
     */
    public static Object[] buildAcctParam(long id){
        // Every array is ordered status code, timestamp, amounts, then id last; the acct form has
        // two amount slots (amt, amtloc) and five elements, the cf form one slot (amtloc) and
        // four. These id-only variants write code "2" with zero amounts, the amount variants below
        // write code "1".
        return new Object[]{"2", new Date(), 0, 0, id};
    }

    /**
     * 更新现金流量表参数
     * @param id
     * @return
     */
    public static Object[] buildCfParam(long id){
        return new Object[]{"2", new Date(), 0, id};
    }

    /**
     * 更新账务对账记录
     * @param amt
     * @param amtloc
     * @param id
     * @return
     */
    public static Object[] buildAcctParam(BigDecimal amt, BigDecimal amtloc, long id){
        return new Object[]{"1", new Date(), amt, amtloc, id};
    }

    /**
     * 更新现金流量对账记录
     * @param amtloc
     * @param id
     * @return
     */
    public static Object[] buildCfParam(BigDecimal amtloc, long id){
        return new Object[]{"1", new Date(), amtloc, id};
    }


    /**
     * 把ID拼成的字符串转换成DataSet
     * @param ids
     * @return
     */
    public static DataSet toDataSetByIds(String ids){
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"fid"},
                new DataType[]{DataType.LongType});
        DataSetBuilder builder = Algo.create(BuildCrossRecordUtils.class.getName()).createDataSetBuilder(rowMeta);
        // Each id is parsed, so "101,102" gives two rows holding 101L and 102L in the Long column;
        // a null ids throws NullPointerException.
        String[] split = ids.split(",");
        for (int i =0 ;i < split.length; i++) {
            builder.append(new Object[]{Long.valueOf(split[i])});
        }
        return builder.build();
    }

    /**
     * 按借贷方向返回 1 或 -1，其他方向按 1 处理
     * @param dc
     * @return
     */
    public static BigDecimal toBigDecimalByDc(String dc){
        // A null dc throws NullPointerException here; any string other than "-1", for example "0",
        // yields +1.
        if (dc.equals("1")){
            return toDc[0];
        }else if(dc.equals("-1")){
            return toDc[1];
        }
        return toDc[0];
    }

    public static Long toLongByDate(Date date){
      // Milliseconds since the epoch, autoboxed to Long; a null date throws NullPointerException.
      return date.getTime() ;
    }
}
