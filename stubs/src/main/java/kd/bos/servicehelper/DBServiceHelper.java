/* Stand-in for the host platform: database ids, taken from the store's sequence. */
package kd.bos.servicehelper;

import kd.bos.host.MemStore;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemStore.get().newId();
        }
        return ids;
    }
}
