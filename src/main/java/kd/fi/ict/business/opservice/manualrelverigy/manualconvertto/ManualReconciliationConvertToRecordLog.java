/*
 * Builds an unsaved record object of the entity named in the constructor from a manual
 * reconciliation info, for the caller to save. convert fills the header from the info, then calls
 * buildLogEntry twice so that both sides' entries land in one "entryentity" collection. After that
 * it reads the finished entries to pick a check status. buildLogEntry chooses one of two field
 * mappings by entity name, so the same info type can feed either record entity.
 */
package kd.fi.ict.business.opservice.manualrelverigy.manualconvertto;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ict.common.GenBillNoHelper;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationEntityInfo;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;

/**
 * One instance serves a single entity name, which fixes both the entity created in convert and the
 * entry mapping used in buildLogEntry.
 */
public class ManualReconciliationConvertToRecordLog {
    private String entityName;

    public ManualReconciliationConvertToRecordLog(String entityName){
        this.entityName = entityName;
    }

    public DynamicObject convert(ManualReconciliationInfo manualReconciliationInfo){
        DynamicObject relverifyObj = BusinessDataServiceHelper.newDynamicObject(entityName);
        // The bill number is generated per current org with a date string from toFormatDate plus
        // the fixed arguments "0" and "1", so numbering follows the org on the info.
        relverifyObj.set("billno", GenBillNoHelper.genCrossNumber(manualReconciliationInfo.getOrg(),GenBillNoHelper.toFormatDate(),"0","1"));
        relverifyObj.set("period",manualReconciliationInfo.getPeriod());
        relverifyObj.set("checktype", "2");
        relverifyObj.set("verifyscheme",manualReconciliationInfo.getVerifyscheme());
        relverifyObj.set("curorg",manualReconciliationInfo.getOrg());
        relverifyObj.set("booktype",manualReconciliationInfo.getBooktype());
        relverifyObj.set("oporg",manualReconciliationInfo.getOppoorg());
        relverifyObj.set("remark",manualReconciliationInfo.getRemark());
        relverifyObj.set("createtime",new Date());
        relverifyObj.set("checkoperator", RequestContext.get().getCurrUserId());
        // Org and oppoorg are passed in swapped order for the second call, so each entry's org is
        // the side that owns it: B entries take the current org and D entries take the opposing
        // org.
        buildLogEntry(relverifyObj,manualReconciliationInfo.getBentityInfo(),manualReconciliationInfo.getOrg(),manualReconciliationInfo.getOppoorg());
        buildLogEntry(relverifyObj,manualReconciliationInfo.getDentityInfo(),manualReconciliationInfo.getOppoorg(),manualReconciliationInfo.getOrg());
        String checkStatus = "2";

        // A non-empty remark always yields status "3" and skips the amount scan. Otherwise the
        // status is "2" unless some entry's amt differs from its amtverify, which gives "4".
        // compareTo is used, so 10.0 and 10.00 count as equal.
        if(!StringUtils.isNotEmpty(manualReconciliationInfo.getRemark())){
            DynamicObjectCollection  entries = relverifyObj.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry :  entries){
                if(entry.getBigDecimal("amt").compareTo(entry.getBigDecimal("amtverify")) != 0){
                    checkStatus = "4";
                    break;
                }
            }

        }else{
            checkStatus = "3";

        }
        relverifyObj.set("checkstatus",checkStatus);


        return relverifyObj;
    }



    /**
     * Appends one entry per info to the existing collection rather than replacing it, so repeated
     * calls accumulate entries. An empty list adds nothing.
     */
    public void buildLogEntry(DynamicObject relverifyObj, List<ManualReconciliationEntityInfo> entityInfos,Long org,Long oppoorg){
        DynamicObjectCollection entries = relverifyObj.getDynamicObjectCollection("entryentity");
        DynamicObjectType entriesDynamicObjectType = entries.getDynamicObjectType();

        for(ManualReconciliationEntityInfo entryObj : entityInfos) {
            DynamicObject entry = new DynamicObject(entriesDynamicObjectType);
            entry.set("relrecordid", entryObj.getRelacctrecordid());
            entry.set("voucherentry",entryObj.getVoucherentry());
            entry.set("voucherid",entryObj.getVoucherid());
            // For "ict_check_record", amt holds the original-currency amount and the local amounts
            // go into the *loc fields. For any other entity, amt holds the local amount and the
            // original amounts go into the convert* fields.
            if (entityName.equals("ict_check_record")) {
                entry.set("currency",entryObj.getCurrency());
                entry.set("dc", entryObj.getEntrydc());
                entry.set("loccur", entryObj.getCurrencyloc());
                entry.set("account", entryObj.getAccount());
                entry.set("amtloc", entryObj.getLocalcur());
                entry.set("amtverifyloc", entryObj.getTlocalcur());
                // Each balance is the total minus the verified amount minus the amount from the
                // matching getA* getter; the same formula is used in both branches.
                entry.set("amtballoc", entryObj.getLocalcur().subtract(entryObj.getTlocalcur()).subtract(entryObj.getAlocalcur()));
                entry.set("amt", entryObj.getOriamount());
                entry.set("amtverify", entryObj.getTaoriamount());
                // For example, oriamount 100, taoriamount 30 and aoriamount 20 give amtbal 100 -
                // 30 - 20 = 50.
                entry.set("amtbal", entryObj.getOriamount().subtract(entryObj.getTaoriamount()).subtract(entryObj.getAoriamount()));
            } else {
                entry.set("dc", entryObj.getEntryCashDc());
                entry.set("cashflowitem", entryObj.getCfitem());
                entry.set("currency", entryObj.getCurrencyloc());
                entry.set("concurrency", entryObj.getCurrency());
                entry.set("convertamt", entryObj.getOriamount());
                entry.set("convertamtverify", entryObj.getTaoriamount());
                entry.set("convertamtbal", entryObj.getOriamount().subtract(entryObj.getTaoriamount()).subtract(entryObj.getAoriamount()));
                entry.set("amt", entryObj.getLocalcur());
                entry.set("amtverify", entryObj.getTlocalcur());
                entry.set("amtbal", entryObj.getLocalcur().subtract(entryObj.getTlocalcur()).subtract(entryObj.getAlocalcur()));
            }
            entry.set("assgrp",entryObj.getAssGrp());
            entry.set("desc", entryObj.getVchdesc());
            entry.set("voucherno", entryObj.getBillno());
            entry.set("bookeddate", entryObj.getVchdate());
            entry.set("org",org);
            entry.set("opporg",oppoorg);
            entries.add(entry);
        }
    }
}
