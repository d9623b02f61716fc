/*
 * Stand-in for the host platform's query service: ORM queries over the stand-in's H2 database.
 * Each row holds its values under the selected path or alias; a selected reference gives its id.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        ListDataSet ds = OrmEngine.query(entityName, selectFields, filters, orderBy, -1, false);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        String[] columns = ds.getColumns();
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < columns.length; i++) {
                o.set(columns[i], r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey argument is ignored in this stub, while the platform's helper uses it as the key
     * that tags the query's data set; the query runs directly over H2.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmEngine.query(entityName, selectFields, filters, orderBy, -1, false);
    }
}
