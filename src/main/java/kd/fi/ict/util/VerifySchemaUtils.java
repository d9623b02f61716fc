/*
 * First form: the enabled verify schemes of an org and book type for a verify type (optionally
 * of one account table). The logic comes with issue 4.
 */
package kd.fi.ict.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.enums.VerifyType;

public class VerifySchemaUtils {

    private VerifySchemaUtils() {
    }

    public static DynamicObject[] getVerifySchema(Long orgId, Long bookTypeId, long accountTableId, VerifyType verifyType) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }

    public static DynamicObject[] getVerifySchemaByOrg(Long orgId, Long bookTypeId, VerifyType verifyType) {
        throw new UnsupportedOperationException("not yet: issue 4");
    }
}
