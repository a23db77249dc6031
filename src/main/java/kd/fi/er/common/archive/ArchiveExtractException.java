/*
 * Checked exception raised by ArchiveExtractService when extraction stops, carrying a message and
 * optionally the underlying cause.
 */
package kd.fi.er.common.archive;

/**
 * 压缩包解压失败：内容不是可读的压缩包、没有文件或嵌套过深
 */
public class ArchiveExtractException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArchiveExtractException(String message) {
        super(message);
    }

    public ArchiveExtractException(String message, Throwable cause) {
        super(message, cause);
    }
}
