/*
 * Seller and buyer of the invoice behind a billing-pool record: the matched buyer and seller
 * organisation ids (when a name matched) with the names and tax numbers as printed.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;

/**
 * 账单池生成模型-销售方/购买方
 */
public class PoolSellerPurchaserModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 购买方组织 */
    private Long buyerOrgId;

    /** 购买方名称 */
    private String buyerOrgName;

    /** 购买方税号 */
    private String buyerTaxNo;

    /** 销售方组织 */
    private Long sellerOrgId;

    /** 销售方名称 */
    private String makeOutCompName;

    /** 销售方税号 */
    private String salerTaxNo_h;

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public Long getSellerOrgId() {
        return sellerOrgId;
    }

    public void setSellerOrgId(Long sellerOrgId) {
        this.sellerOrgId = sellerOrgId;
    }

    public String getMakeOutCompName() {
        return makeOutCompName;
    }

    public void setMakeOutCompName(String makeOutCompName) {
        this.makeOutCompName = makeOutCompName;
    }

    public String getSalerTaxNo_h() {
        return salerTaxNo_h;
    }

    public void setSalerTaxNo_h(String salerTaxNo_h) {
        this.salerTaxNo_h = salerTaxNo_h;
    }
}
