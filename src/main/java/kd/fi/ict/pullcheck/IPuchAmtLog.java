/*
 * Logs the amounts that check records take off the pulled amounts, one row per check-record
 * entry, to be summed up later.
 */
package kd.fi.ict.pullcheck;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.enums.OperationType;

public interface IPuchAmtLog {

    void setAddCheckLog(DynamicObject[] crossRecords, OperationType type);
}
