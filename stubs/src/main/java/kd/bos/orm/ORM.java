/*
 * Stand-in for the host platform's ORM query entry.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

/**
 * The algo key is ignored, and any non-null distinct argument asks for distinct rows.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBy, int top, WithDistinctable distinct) {
        return OrmEngine.query(entityName, selectFields, filters, orderBy, top, distinct != null);
    }
}
