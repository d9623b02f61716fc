/*
 * First form: cancels check records (ict_check_record / ict_check_cash_record) and answers, per
 * record that could not be cancelled, its pk and the reason. The logic comes with issue 7.
 */
package kd.fi.ict.business.cancelcheck.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractCancelCheckService {

    public Map<Object, String> cancelCheck(String checkEntityName, DynamicObject[] checkRecords, List<?> params) {
        throw new UnsupportedOperationException("not yet: issue 7");
    }
}
