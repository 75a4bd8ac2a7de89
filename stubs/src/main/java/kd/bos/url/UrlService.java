// Stand-in for the platform's kd.bos.url.UrlService: builds the client URLs of the deployment from its address setting (system property "domain.contextUrl"; null when absent).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl");
    }

    /** The URL with the tenant and account it opens in. */
    public static String getAccountCookieUrl(String url, String tenantId, String accountId) {
        return url + (url.contains("?") ? "&" : "?") + "tenantId=" + tenantId + "&accountId=" + accountId;
    }
}
