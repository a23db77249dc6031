/*
 * Names one invoice to be checked by its serial number alone and holds no other state.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 待查验的一张发票
 */
public class InvoiceQueryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
