/*
 * Finds the company of the request's current organization through the org service, returning null
 * when the request carries no organization.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 差旅标准界面的公共方法
 */
public class TripStandardUtils {

    /**
     * 当前用户所在组织（请求上下文的当前组织）所属的公司：该组织本身或其最近的上级公司；找不到时为 null
     */
    public static Long getCurrentUserCompanyId() {
        long orgId = RequestContext.get().getOrgId();
        if (orgId == 0L) {
            return null;
        }
        // The service result is read under its id key and cast to Long.
        return (Long) OrgUnitServiceHelper.getCompanyfromOrg(orgId).get("id");
    }
}
