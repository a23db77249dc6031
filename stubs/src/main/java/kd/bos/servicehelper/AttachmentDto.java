/* Stand-in for the host platform: the stored facts of one attachment. */
package kd.bos.servicehelper;

public class AttachmentDto {
    private String filename;
    private long size;
    private String resourcePath;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
}
