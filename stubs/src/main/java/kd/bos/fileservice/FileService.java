/* Stand-in for the host platform: the file service, over the in-memory file store. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.host.FileStore;

public class FileService {

    /** Stores the file under its path and answers the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            FileStore.put(item.getPath(), out.toByteArray());
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file's content; null when there is no file at the path. */
    public InputStream getInputStream(String path) {
        byte[] bytes = FileStore.get(path);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /** Whether a file is stored at the path. */
    public boolean exists(String path) {
        return FileStore.get(path) != null;
    }

    /** The size in bytes of the file at the path. */
    public long getFileSize(String path) {
        byte[] bytes = FileStore.get(path);
        if (bytes == null) {
            throw new IllegalArgumentException("no file at " + path);
        }
        return bytes.length;
    }
}
