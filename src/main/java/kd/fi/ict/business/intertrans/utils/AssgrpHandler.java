/*
 * First form: settles the operating (opposite) org of pulled records from their neutral assist
 * items. The logic comes with issue 4.
 */
package kd.fi.ict.business.intertrans.utils;

import java.util.List;

import kd.fi.ict.business.bean.RelRecord;

public class AssgrpHandler {

    public void handle(List<RelRecord> relRecords) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }
}
