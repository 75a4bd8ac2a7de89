// Stand-in for the platform's kd.bos.open.res.util.ResourceClientUtil: the resource-center app's credentials, from the settings (system properties) kd.resource.url, kd.resource.publickey, kd.resource.thirdcode, kd.resource.accountid; none (not opened) when kd.resource.url is absent.
package kd.bos.open.res.util;

import kd.bos.open.res.model.ThirdAppApplyDto;

public class ResourceClientUtil {
    public static ThirdAppApplyDto findResourceClientInfo() {
        String url = System.getProperty("kd.resource.url");
        if (url == null || url.isEmpty()) {
            return null;
        }
        ThirdAppApplyDto dto = new ThirdAppApplyDto();
        dto.setTargeturl(url);
        dto.setPublickey(System.getProperty("kd.resource.publickey", ""));
        dto.setThirdcode(System.getProperty("kd.resource.thirdcode", ""));
        dto.setTargetaccountid(System.getProperty("kd.resource.accountid", ""));
        return dto;
    }
}
