/*
 * Result of sending invoices to the billing pool. Its nested PoolInfoDTO describes one billing pool
 * record; InvoiceToPoolAndReimburseResultDTO and UploadAndReimburseResponse.PoolPhaseResult reuse
 * that type for their pool lists, so a list can be passed between them as is.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 发票同步费用池结果
 */
public class InvoiceToPoolResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 费用池同步信息
     */
    public static class PoolInfoDTO implements Serializable {

        private static final long serialVersionUID = 1L;
    }
}
