/*
 * Stand-in for the host platform's permission service: the stand-in permits every org.
 */
package kd.bos.servicehelper.permission;

import java.util.Collections;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {
        return new HasPermOrgResult(true, Collections.emptyList());
    }
}
