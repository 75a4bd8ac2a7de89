/*
 * Posts JSON through HttpClientUtils and passes the response through validLog into an info log,
 * unless it contains an app_token or access_token field. postJson lets IOException reach the
 * caller, while postJsonWithRetry catches failures itself.
 */
package kd.bd.assistant.plugin.util;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class HttpUtils {

    private final static Log logger = LogFactory.getLog(HttpUtils.class);

    public static String postJson(String url, Map<String, String> header, String json) throws IOException {

        String responseStr = HttpClientUtils.postjson(url, header, json);
        // 响应中含有令牌时不记录日志
        if(responseStr != null && !responseStr.contains("\"app_token\":") && !responseStr.contains("\"access_token\":"))
        {
            logger.info("HttpUtils.doPost: url = " + url + ",resultObj = " + validLog(responseStr));
        }

        return responseStr;
    }

    public static String postJsonWithRetry(String url, Map<String, String> header, String json) {
        String responseStr = null;
        int count = 0;
        // Makes at most three attempts and breaks out at the first success; if all three throw,
        // null is returned and no info log is written.
        while(count < 3){
            try {
                responseStr = HttpClientUtils.postjson(url, header, json, 60000, 60000);
                break;
            } catch (Exception e) {
                logger.error("HttpUtils.doPost:error, retry " + count, e);
                count++;
            }
        }

        if(responseStr != null && !responseStr.contains("\"app_token\":") && !responseStr.contains("\"access_token\":"))
        {
            logger.info("HttpUtils.doPost: url = " + url + ",resultObj = " + validLog(responseStr));
        }

        return responseStr;
    }

    /**
     * Applies NFKC normalization first, then deletes every occurrence of each listed sequence,
     * exactly as written in the list. A null argument reaches Normalizer.normalize, which throws,
     * so the callers here check for null first.
     */
    public static String validLog(String logs){
        //去除输入数据中的敏感字符"%0a","%0b","%0c","%0d","%7f","%08","%0A","%0D","\r","\n"
        List<String> list = new ArrayList<>();
        list.add("%0a");
        list.add("%0b");
        list.add("%0c");
        list.add("%0d");
        list.add("%7f");
        list.add("%08");
        list.add("%0A");
        list.add("%0D");
        list.add("\r");
        list.add("\n");
        String normalize = Normalizer.normalize(logs, Normalizer.Form.NFKC);
        for (String str : list) {
            normalize = normalize.replace(str, "");
        }
        return normalize;
    }
}
