package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import java.io.Serializable;

/**
 * 凭证信息
 */
public class VoucherInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 凭证id */
    private String vouchId;
    /** 凭证号 */
    private String vouchNo;
    /** 业务日期 */
    private java.util.Date businessDate;
    /** 期间 */
    private String period;
    /** 入账日期 */
    private java.util.Date accountDate;

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public String getVouchNo() {
        return vouchNo;
    }

    public void setVouchNo(String vouchNo) {
        this.vouchNo = vouchNo;
    }

    public java.util.Date getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(java.util.Date businessDate) {
        this.businessDate = businessDate;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public java.util.Date getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(java.util.Date accountDate) {
        this.accountDate = accountDate;
    }
}
