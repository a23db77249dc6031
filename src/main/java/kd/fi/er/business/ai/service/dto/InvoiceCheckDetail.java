/*
 * Holds the check outcome of one invoice, identified by its serial number, as plain bean state
 * with no validation of its own.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 一张发票的查验结果
 */
public class InvoiceCheckDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;

    /** 是否查验通过 */
    private boolean pass;

    /** 查验说明 */
    private String msg;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * pass is a primitive boolean, so a detail whose flag was never set reports false, which reads
     * as not passed.
     */
    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
