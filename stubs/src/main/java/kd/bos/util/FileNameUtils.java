/* Stand-in for the host platform: the path under which an attachment is stored in the file service. */
package kd.bos.util;

public class FileNameUtils {

    /** "/{tenant}/{account}/attachments/{uuid}/{fileName}". */
    public static String getAttachmentFileName(String tenantId, String accountId, String uuid, String fileName) {
        return "/" + tenantId + "/" + accountId + "/attachments/" + uuid + "/" + fileName;
    }
}
