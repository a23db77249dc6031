/*
 * An immutable width and height pair of ints, fixed by the constructor.
 */
package kd.fi.er.business.utils;

/**
 * 页面尺寸（宽、高），如导入发票页面的大小，见 ErStdConfig.getImportInvoicePageSize。
 */
public class PageSize {

    /** 宽 */
    public final int width;
    /** 高 */
    public final int height;

    public PageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
