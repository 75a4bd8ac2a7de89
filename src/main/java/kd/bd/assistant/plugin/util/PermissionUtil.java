/*
 * Reports whether the current user holds a permission item on an entity of an app, asked in the
 * DIM_ORG dimension with org id 0; only a result of 1 counts.
 */
package kd.bd.assistant.plugin.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionUtil {
    private static final String DIM_TYPE = "DIM_ORG";

    public static boolean hasRight(String appId, String entityNum,String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasRight = PermissionServiceHelper.checkPermission(userId, DIM_TYPE, 0L, appId, entityNum, permItem) == 1;
        return hasRight;
    }
}
