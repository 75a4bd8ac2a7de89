/*
 * Checks whether the current user may act on a working plan under a given permission item. It
 * compares the plan's organisations with the organisations where the user holds that permission.
 * The plan is read from cache, and its orgid collection supplies the organisation ids.
 */
package kd.bd.assistant.plugin.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class WorkingPlanPermissionUtil {
    private static final String WORKING_PLAN = "working_plan";
    private static final String ORG_ID = "orgid";
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    private static final String APP_CTS_ID = "18XR3MJ0W0ET";

    public static boolean checkEditPerm(Long workingPlanId, String permId) {
        MulBasedataDynamicObjectCollection coll =
                (MulBasedataDynamicObjectCollection) BusinessDataServiceHelper.loadSingleFromCache(
                                workingPlanId, WORKING_PLAN)
                        .getDynamicObjectCollection(ORG_ID);
        // A plan with no organisations is not restricted, so it falls through to true.
        if (!coll.isEmpty()) {
            Set<Long> applyOrgIdSet = coll.stream()
                    .map(dy -> (Long) dy.get(FBASEDATAID_ID))
                    .collect(Collectors.toSet());

            HasPermOrgResult result =
                    PermissionServiceHelper.getAllPermOrgs(RequestContext.get()
                            .getCurrUserId(), APP_CTS_ID, WORKING_PLAN, permId);
            // Users who hold the permission in all organisations pass; otherwise one shared
            // organisation id is enough.
            if (!result.hasAllOrgPerm()) {
                List<Long> orgs = result.getHasPermOrgs();
                //该用户的权限范围（组织）和工作计划的组织没有交集，就没有权限
                for (Long orgId : orgs) {
                    if (applyOrgIdSet.contains(orgId)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

}
