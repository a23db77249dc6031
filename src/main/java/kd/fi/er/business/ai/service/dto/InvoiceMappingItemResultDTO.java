/*
 * One entry of the mapping that links invoices and attachments to billing pool records.
 * UploadAndReimburseResponse keeps a list of these as its mappingResult.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票/附件与费用池的映射结果
 */
public class InvoiceMappingItemResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票基本信息 */
    private InvoiceInfoDTO invoiceInfo;

    /** 映射出的业务事项 */
    private List<BizItemDTO> bizItems;

    public InvoiceInfoDTO getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(InvoiceInfoDTO invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public List<BizItemDTO> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<BizItemDTO> bizItems) {
        this.bizItems = bizItems;
    }
}
