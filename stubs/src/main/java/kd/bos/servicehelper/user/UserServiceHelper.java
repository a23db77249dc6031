/* Stand-in for the host platform: user services over the store's "bos_user" rows. */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;

public class UserServiceHelper {

    /** The avatar path of each user that has one ("picturefield"). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean thumbnail) {
        Map<Long, String> out = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject user = MemStore.get().find("bos_user", id);
            if (user != null && user.getString("picturefield") != null) {
                out.put(id, user.getString("picturefield"));
            }
        }
        return out;
    }

    /** The user of the current request. */
    public static long getCurrentUserId() {
        return kd.bos.context.RequestContext.get().getCurrUserId();
    }
}
