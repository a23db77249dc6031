/*
 * Names one application bill that a reimbursement request refers to. BillingPoolReimburseReqModel
 * and InvoiceToPoolAndReimburseReqModel each keep a list of these as given by the caller; neither
 * reads into an element, so the reference carries no fields of its own yet.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 关联申请单引用
 */
public class ApplyBillRef implements Serializable {

    private static final long serialVersionUID = 1L;
}
