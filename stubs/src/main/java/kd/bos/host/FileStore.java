/* Stand-in for the host platform: the in-memory file store behind the file service and the temp-file cache. */
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileStore {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private FileStore() {
    }

    public static void put(String path, byte[] bytes) {
        FILES.put(path, bytes);
    }

    public static byte[] get(String path) {
        return path == null ? null : FILES.get(path);
    }

    public static void clear() {
        FILES.clear();
    }
}
