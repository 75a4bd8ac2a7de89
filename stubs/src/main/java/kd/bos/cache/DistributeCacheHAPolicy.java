// Stand-in for the platform's kd.bos.cache.DistributeCacheHAPolicy: the two high-availability switches of a distributed cache region.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean haEnabled;
    private final boolean failoverEnabled;

    public DistributeCacheHAPolicy(boolean haEnabled, boolean failoverEnabled) {
        this.haEnabled = haEnabled;
        this.failoverEnabled = failoverEnabled;
    }

    public boolean isHaEnabled() {
        return haEnabled;
    }

    public boolean isFailoverEnabled() {
        return failoverEnabled;
    }
}
