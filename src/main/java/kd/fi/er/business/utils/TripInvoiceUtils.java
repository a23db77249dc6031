/*
 * Derives a lower-case file extension from an invoice file name.
 */
package kd.fi.er.business.utils;

/**
 * 差旅发票文件的处理
 */
public class TripInvoiceUtils {

    private TripInvoiceUtils() {
    }

    /**
     * 文件类型：文件名的扩展名，小写（"行程单.PDF" 为 pdf，jpeg 记为 jpg）；没有扩展名时为空串
     */
    public static String getFileType(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0 || fileName.endsWith(".")) {
            return "";
        }
        // Only the text after the last dot counts, so "a.tar.GZ" gives "gz".
        String type = fileName.substring(fileName.lastIndexOf('.') + 1).trim().toLowerCase();
        return "jpeg".equals(type) ? "jpg" : type;
    }
}
