// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: gives the default text of a resource; formats it only when arguments are given.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
