// Stand-in for the platform's kd.bos.util.HttpClientUtils: posts a JSON body with headers and returns the response text.
package kd.bos.util;

import java.io.IOException;
import java.util.Map;

public class HttpClientUtils {
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return null;
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectTimeout,
                                  int readTimeout) throws IOException {
        return null;
    }
}
