// Stand-in for the platform's kd.bos.open.res.model.ThirdAppApplyDto: the resource-center app credentials (key, code, account, URL).
package kd.bos.open.res.model;

public class ThirdAppApplyDto {
    private String publickey;
    private String thirdcode;
    private String targetaccountid;
    private String targeturl;

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public String getThirdcode() {
        return thirdcode;
    }

    public void setThirdcode(String thirdcode) {
        this.thirdcode = thirdcode;
    }

    public String getTargetaccountid() {
        return targetaccountid;
    }

    public void setTargetaccountid(String targetaccountid) {
        this.targetaccountid = targetaccountid;
    }

    public String getTargeturl() {
        return targeturl;
    }

    public void setTargeturl(String targeturl) {
        this.targeturl = targeturl;
    }
}
