/*
 * Holds two mutable values and prints them as id/serial text, for example 1001 and "S1" print as
 * 1001/S1.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;

/**
 * 费用行所关联的一张发票：发票信息分录 id 与发票流水号
 */
public class PropBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long invoiceEntryId;
    private String serialNo;

    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    @Override
    public String toString() {
        // Plain concatenation, so an unset part prints as the word null, for example null/S1.
        return invoiceEntryId + "/" + serialNo;
    }
}
