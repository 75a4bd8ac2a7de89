// Stand-in for the platform's kd.bos.orm.util.StringUtils: null-safe empty check.
package kd.bos.orm.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
