/*
 * Carries what checking whether one invoice may be used needs: callback keys, the bill as both a
 * String id and a Long primary key, the receiving company, the bill entity and one serial number.
 * It is a serializable bean with no checks, so any field may be null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 校验发票是否可用的请求参数（扩展版）
 */
public class ValidateInvoiceReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 单据id */
    private String billId;
    /** 收票公司id */
    private Long invoiceCompanyId;
    /** 单据实体 */
    private String entityName;
    /** 单据主键 */
    private Long realBillId;
    /** 发票流水号 */
    private String serialNo;

    public String getCurrentPluginClassName() {
        return currentPluginClassName;
    }

    public void setCurrentPluginClassName(String currentPluginClassName) {
        this.currentPluginClassName = currentPluginClassName;
    }

    public String getFireKey() {
        return fireKey;
    }

    public void setFireKey(String fireKey) {
        this.fireKey = fireKey;
    }

    public String getBillId() {
        return billId;
    }

    /**
     * This String id and realBillId are set separately. Nothing here derives one from the other or
     * keeps them in step.
     */
    public void setBillId(String billId) {
        this.billId = billId;
    }

    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getRealBillId() {
        return realBillId;
    }

    /**
     * Boxed Long, so it is null until set.
     */
    public void setRealBillId(Long realBillId) {
        this.realBillId = realBillId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
