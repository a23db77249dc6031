/*
 * Checked exception for invoice cloud failures; the two-argument constructor keeps the underlying
 * cause, so its stack trace stays attached.
 */
package kd.fi.er.common.exception.invoice;

/**
 * 发票云请求失败（连不上、应答异常或应答为失败）时抛出，调用方决定提示、重试或转为业务异常
 */
public class InvoiceCloudException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvoiceCloudException(String message) {
        super(message);
    }

    public InvoiceCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
