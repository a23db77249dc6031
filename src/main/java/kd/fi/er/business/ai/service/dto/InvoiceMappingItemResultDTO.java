/*
 * One entry of the mapping that links invoices and attachments to billing pool records.
 * UploadAndReimburseResponse keeps a list of these as its mappingResult.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 发票/附件与费用池的映射结果
 */
public class InvoiceMappingItemResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
