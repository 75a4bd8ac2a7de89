// Stand-in for the platform's kd.bos.servicehelper.permission.PermissionServiceHelper: answers a user's function permission and permitted orgs from the grants a run sets (none at start: every check is refused).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final List<Object[]> GRANTS = new ArrayList<>();

    /** The stand-in's grant: the user may use the permission item of the entity in the org (null: in every org). */
    public static synchronized void grant(long userId, String entityNumber, String permItemId, Long orgId) {
        GRANTS.add(new Object[]{userId, entityNumber, permItemId, orgId});
    }

    public static synchronized void revokeAll() {
        GRANTS.clear();
    }

    /**
     * 1 when allowed, 0 when not.
     */
    public static synchronized int checkPermission(long userId, String dimType, long orgId, String appId,
                                                   String entityNumber, String permItemId) {
        for (Object[] grant : GRANTS) {
            if (matches(grant, userId, entityNumber, permItemId) && (grant[3] == null || (Long) grant[3] == orgId)) {
                return 1;
            }
        }
        return 0;
    }

    public static synchronized HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber,
                                                               String permItemId) {
        HasPermOrgResult result = new HasPermOrgResult();
        for (Object[] grant : GRANTS) {
            if (matches(grant, userId, entityNumber, permItemId)) {
                if (grant[3] == null) {
                    result.setAllOrgPerm(true);
                } else {
                    result.getHasPermOrgs().add((Long) grant[3]);
                }
            }
        }
        return result;
    }

    private static boolean matches(Object[] grant, long userId, String entityNumber, String permItemId) {
        return (Long) grant[0] == userId && grant[1].equals(entityNumber) && grant[2].equals(permItemId);
    }
}
