/* Stand-in for the host platform: the address the platform is reached at, from the request context. */
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {

    /** The context address of the platform, without a trailing slash. */
    public static String getDomainContextUrl() {
        String path = RequestContext.get().getClientFullContextPath();
        return path != null && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The context address of a tenant's platform; one tenant here, so the same address. */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }
}
