/* Stand-in for the host platform: the file services; one in-memory store here. */
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        return ATTACHMENTS;
    }
}
