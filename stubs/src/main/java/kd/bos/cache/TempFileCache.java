/* Stand-in for the host platform: temporary files, kept in the in-memory file store under a cache url. */
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    /**
     * This stub ignores timeoutSeconds; the platform's cache expires the file after that time.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID() + "&name=" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, url, in));
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return kd.bos.context.RequestContext.get().getClientFullContextPath() + saveAsUrl(name, in, timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
