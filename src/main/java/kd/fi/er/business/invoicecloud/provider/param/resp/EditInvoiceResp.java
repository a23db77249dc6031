/*
 * Serializable reply for an invoice edit; it carries no fields of its own.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.io.Serializable;

/**
 * 编辑发票的应答（编辑在后台任务中进行）
 */
public class EditInvoiceResp implements Serializable {

    private static final long serialVersionUID = 1L;
}
