// Stand-in for the platform's kd.bos.url.UrlService: builds the client URLs of the deployment.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return null;
    }

    public static String getAccountCookieUrl(String url, String tenantId, String accountId) {
        return null;
    }
}
