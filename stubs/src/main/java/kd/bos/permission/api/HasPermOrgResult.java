// Stand-in for the platform's kd.bos.permission.api.HasPermOrgResult: whether a user has a permission on all orgs, else on which.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {
    private boolean allOrgPerm;
    private List<Long> hasPermOrgs = new ArrayList<>();

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public void setAllOrgPerm(boolean allOrgPerm) {
        this.allOrgPerm = allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }
}
