/*
 * Field names of the pull-data log (ict_pulldatalog). id_ names the id of a reference field, the
 * form under which a reference is set from a bare id.
 */
package kd.fi.ict.constant;

public class PullDataLogField {

    private PullDataLogField() {
    }

    /**
     * The id name of a reference field, e.g. "org" gives "org_id".
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
