/*
 * Calls cloud resource service endpoints with signed JSON POST requests. Each public method hands
 * its body map to generateResourceInfo, which reads the resource client registration, serializes
 * and signs the body, and returns the headers and base URL in a ResourceInfo. The method then
 * appends its fixed path and posts. The two working-calendar calls pass the reply through
 * checkResult, while the exchange-rate call returns the raw string.
 */
package kd.bd.assistant.plugin.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.util.ResourceClientUtil;

public class PublicResourceUtil {

    /**
     * 获取人民币汇率列表
     * @param body 请求参数
     */
    public static String getCnyCurRateList(Map<String, Object> body) throws Exception {
        ResourceInfo resourceInfo = generateResourceInfo(body);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getCnyCurRateList";
        String url = resourceInfo.serverUrl + path;
        // The response comes back unparsed, so unlike the calendar calls, a false status or a
        // missing data node is left to the caller to detect.
        return HttpUtils.postJsonWithRetry(url, resourceInfo.header, resourceInfo.bodyJson);
    }

    /**
     * 获取工作日历列表
     */
    public static JsonNode getWorkingPlanList(Map<String, Object> body) throws Exception {
        ResourceInfo resourceInfo = generateResourceInfo(body);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getWorkingPlanList";
        String url = resourceInfo.serverUrl + path;
        String response = HttpUtils.postJson(url, resourceInfo.header, resourceInfo.bodyJson);
        return checkResult(response);
    }

    /**
     * 获取工作日历详情
     */
    public static JsonNode getWorkingPlanListDetail(Map<String, Object> body) throws Exception {
        ResourceInfo resourceInfo = generateResourceInfo(body);
        String path = "kapi/v2/kdec/kdec_basedata_resource/getWorkingPlanListDetail";
        String url = resourceInfo.serverUrl + path;
        String response = HttpUtils.postJson(url, resourceInfo.header, resourceInfo.bodyJson);
        return checkResult(response);
    }

    /**
     * findValue searches the whole tree, so a data field nested at any depth passes the first
     * check. Status is then read only at the top level, and a false value throws with the
     * top-level message text put into the localized template.
     */
    private static JsonNode checkResult(String response) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode resultObj = objectMapper.readValue(response, JsonNode.class);
        if (resultObj == null || resultObj.findValue("data") == null) {
            String msg = ResManager.loadKDString("返回数据异常: 为空。", "PublicResourceUtil_002", "bos-i18nbd-formplugin");
            throw new KDException(new ErrorCode("PublicResourceUtil_002", msg));
        }

        if (resultObj.get("status").asBoolean() == false) {
            String msg = ResManager.loadKDString("返回数据状态异常: %s", "PublicResourceUtil_003", "bos-i18nbd-formplugin");
            throw new KDException(new ErrorCode("PublicResourceUtil_003", String.format(msg,resultObj.get("message").asText())));
        }
        return resultObj;
    }

    private static ResourceInfo generateResourceInfo(Map<String, Object> body) throws Exception {
        // Serialized once, and this same string is both signed and sent, so the signed text and
        // the request body always match.
        String bodyJson = JSON.toJSONString(body);

        // 检查云资源应用是否已启用
        ThirdAppApplyDto thirdAppApplyDto = ResourceClientUtil.findResourceClientInfo();
        // Without a registration the call stops here, before any signing or network traffic, with
        // a localized hint to apply for a resource key.
        if (thirdAppApplyDto == null) {
            String msg = ResManager.loadKDString("失败。原因：云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                    "PublicResourceUtil_001", "bos-i18nbd-formplugin");
            throw new KDException(new ErrorCode("PublicResourceUtil_001", msg));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());
        String signatureNonce = UUID.randomUUID().toString();
        // Signed value order is body JSON, then the second-precision local timestamp, then the
        // random nonce; the timestamp and nonce are also sent as headers below.
        String value = bodyJson + timestamp + signatureNonce;
        String signature = ShaSignUtils.HMACSHA256StrByKey(value, thirdAppApplyDto.getPublickey());

        // The application's third-party code fills both appId and user, and the map keeps headers
        // in insertion order.
        Map<String, String> header = new LinkedHashMap<>(16);
        String appNumber = thirdAppApplyDto.getThirdcode();
        header.put("appId", appNumber);
        header.put("signature", signature);
        header.put("timestamp", timestamp);
        header.put("signatureNonce", signatureNonce);
        header.put("user", appNumber);
        header.put("usertype", "UserName");
        header.put("Content-Type", "application/json");
        header.put("accountId",  thirdAppApplyDto.getTargetaccountid());

        String serverUrl = thirdAppApplyDto.getTargeturl();
        // Ensures exactly one trailing slash so the endpoint paths, which start without one, can
        // be appended directly; a URL already ending in a slash is kept.
        serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";

        return new ResourceInfo(bodyJson, serverUrl, header);
    }

    /**
     * Per-call holder, built fresh each time because every request needs a new timestamp, nonce
     * and signature.
     */
    private static class ResourceInfo {
        private final String bodyJson;
        private final String serverUrl;

        private final Map<String, String> header;

        private ResourceInfo(String bodyJson, String serverUrl, Map<String, String> header) {
            this.bodyJson = bodyJson;
            this.serverUrl = serverUrl;
            this.header = header;
        }
    }
}
