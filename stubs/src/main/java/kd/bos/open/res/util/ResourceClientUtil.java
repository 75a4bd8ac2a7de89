// Stand-in for the platform's kd.bos.open.res.util.ResourceClientUtil: looks up the resource-center app credentials (null = not opened).
package kd.bos.open.res.util;

import kd.bos.open.res.model.ThirdAppApplyDto;

public class ResourceClientUtil {
    public static ThirdAppApplyDto findResourceClientInfo() {
        return null;
    }
}
