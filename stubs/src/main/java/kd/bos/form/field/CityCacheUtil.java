// Stand-in for the platform's kd.bos.form.field.CityCacheUtil: the server-side cache of city/admin-division data that city fields read; here it counts its clears so a caller can see them.
package kd.bos.form.field;

import java.util.concurrent.atomic.AtomicInteger;

public class CityCacheUtil {
    private static final AtomicInteger CLEARS = new AtomicInteger();

    public static void clearCityCache() {
        CLEARS.incrementAndGet();
    }

    /** How many times the cache was cleared since the JVM started. */
    public static int getClearCount() {
        return CLEARS.get();
    }
}
