// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: checks a user's function permission and permitted orgs.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /**
     * 1 when allowed, 0 when not.
     */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNumber,
                                      String permItemId) {
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        return null;
    }
}
