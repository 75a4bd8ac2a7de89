// Stand-in for the platform's kd.bos.login.utils.ShaSignUtils: HMAC-SHA256 signature of a text with a key.
package kd.bos.login.utils;

public class ShaSignUtils {
    public static String HMACSHA256StrByKey(String value, String key) {
        return null;
    }
}
