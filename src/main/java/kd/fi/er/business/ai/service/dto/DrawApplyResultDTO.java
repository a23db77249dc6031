/*
 * The outcome of drawing one application bill into the reimbursement bill. The reimbursement
 * results (InvoiceToPoolAndReimburseResultDTO and UploadAndReimburseResponse.ReimbursePhaseResult)
 * keep a list of these as drawApplyResults.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 借款申请结果数据传输对象
 */
public class DrawApplyResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
