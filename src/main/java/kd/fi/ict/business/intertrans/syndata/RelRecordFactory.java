/*
 * First form: gives the relation-record kind for a type ("pullacct", ...) working on the filter
 * and reporting into the progress context. The logic comes with issue 4.
 */
package kd.fi.ict.business.intertrans.syndata;

import kd.fi.ict.business.handle.ProgressContext;

public class RelRecordFactory {

    private RelRecordFactory() {
    }

    public static IRelRecord getRelRecordFactory(FilterParam filterParam, String type, ProgressContext pgsCtx) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }
}
