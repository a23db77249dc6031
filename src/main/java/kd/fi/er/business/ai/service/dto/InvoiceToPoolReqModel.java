/*
 * Request input for sending invoices to the billing pool. Its nested InvoicePoolItem describes one
 * invoice to send, and InvoiceToPoolAndReimburseReqModel reuses that item type for its own invoice
 * list instead of declaring one.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 发票同步费用池请求参数
 */
public class InvoiceToPoolReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 同步费用池的单张发票
     */
    public static class InvoicePoolItem implements Serializable {

        private static final long serialVersionUID = 1L;
    }
}
