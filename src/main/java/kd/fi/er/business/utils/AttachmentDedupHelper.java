/*
 * Decides whether an attachment about to be uploaded matches a row already in the bill's
 * attachment panel. It scans the rows in order and stops at the first one whose url equals the
 * upload's url, or whose name and size both equal the upload's.
 */
package kd.fi.er.business.utils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 附件去重：判断待上传的附件是否已在单据附件面板中
 */
public class AttachmentDedupHelper {

    /**
     * 与已有附件重复：地址相同，或文件名与文件大小都相同
     *
     * @param fileName            待上传附件的文件名
     * @param fileSize            待上传附件的大小(byte)
     * @param fileUrl             待上传附件的地址
     * @param existingAttachments 单据已有附件（附件面板数据：name、size、url）
     * @return 重复返回 true
     */
    public static boolean isDuplicate(String fileName, long fileSize, String fileUrl,
            List<Map<String, Object>> existingAttachments) {
        // Without a panel list there is nothing to compare, so the upload is never reported as a
        // duplicate.
        if (existingAttachments == null) {
            return false;
        }
        for (Map<String, Object> existing : existingAttachments) {
            String url = existing.get("url") == null ? null : String.valueOf(existing.get("url"));
            // A blank incoming url skips the address test, so two files that both lack a url are
            // compared only by name and size.
            if (StringUtils.isNotBlank(fileUrl) && fileUrl.equals(url)) {
                return true;
            }
            String name = existing.get("name") == null ? null : String.valueOf(existing.get("name"));
            Object size = existing.get("size");
            // A size held as a Number is read directly and any other value is parsed from its
            // text. A missing or unparsable size becomes -1, so such a row cannot match a real
            // file size of 0 or more.
            long existingSize = size instanceof Number ? ((Number) size).longValue()
                    : NumberUtils.toLong(size == null ? null : String.valueOf(size), -1L);
            // Example: a row with name "a.pdf" and size "1024" stored as text matches an upload
            // named "a.pdf" of 1024 bytes, even when the urls differ.
            if (StringUtils.isNotBlank(fileName) && fileName.equals(name) && existingSize == fileSize) {
                return true;
            }
        }
        return false;
    }
}
