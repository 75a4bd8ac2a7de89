// Stand-in for the platform's kd.bos.form.field.CityCacheUtil: cache of city/admin-division data used by city fields.
package kd.bos.form.field;

public class CityCacheUtil {
    public static void clearCityCache() {
    }
}
