/*
 * Stand-in for the host platform: special data permission (control schemes). None is configured
 * here, so there is no filter (null) for any entity.
 */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class PermissionFilterUtil {

    public static QFilter getSpecialDataPermissionFilter(String appId, String entityNumber, String permissionItem,
            ITimeService timeService, IUserService userService) {
        return null;
    }
}
