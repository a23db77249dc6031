/*
 * Stand-in for the host platform: user permissions. A user is an administrator when their row of
 * "bos_user" in the in-memory store has "isadmin" set; unknown users are not.
 */
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        DynamicObject user = MemStore.get().find("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }
}
