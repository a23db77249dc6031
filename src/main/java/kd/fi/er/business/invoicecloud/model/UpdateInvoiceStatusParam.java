/*
 * Carries the request data for switching invoice status on a bill: bill identity, organization,
 * target status, invoice owner, the invoices and company tax titles, an operation record,
 * attachments, a cover document, and free-form extra parameters. Callers fill it through setters
 * and then serialize it. The nested CoverData filter lets a fastjson serializer print the cover as
 * a short summary instead of its base64 body. Nothing is validated here, so every field keeps
 * whatever value, including null, the caller sets.
 */
package kd.fi.er.business.invoicecloud.model;

import com.alibaba.fastjson.serializer.ContextValueFilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 切换发票状态接口参数
 *
 */
@Deprecated
public class UpdateInvoiceStatusParam implements Serializable {

    // 借款单、报销单
    private String billType;

    // 单据编号
    private String billNo;

    // 单据id
    private String billId;

    // 实体
    private String entityId;

    // 页面
    private String viewPage;

    // 子系统
    private String appId;

    // 发票云来源
    private String resource = "4";

    // 组织id
    private String orgId;

    // 切换状态
    private String status;

    // 人员id(发票所有人id)
    private String billUser;

    // 是否需要占用录入发票
    private String verifyFlag;

    // 所有发票信息
    private List<InvoiceData> invoiceData;

    // 单据公司税号-抬头信息
    private List<CompanyInfo> companyInfo;

    // 单据操作记录信息
    private BillOperationInfo billOperation;

    /**
     * Attachment ids are kept as one String; this class does not split or check it.
     */
    private String attachmentFids;

    /**
     * Each map is an untyped attachment record; the setter stores the given list itself, neither
     * copying nor checking it.
     */
    private List<Map<String, Object>> attachData;

    private CoverData coverData;

    /**
     * Created eagerly so getExtParamMap never returns null. There is no setter, so extra
     * parameters are added by writing into the map that the getter returns.
     */
    private Map<String, Object> extParamMap = new HashMap<>();

    /**
     * Returns the live map, not a copy, so entries a caller puts here become part of this
     * parameter object.
     */
    public Map<String, Object> getExtParamMap() {
        return extParamMap;
    }

    @SdkDeprecated
    public String getBillType() {
        return billType;
    }

    @SdkDeprecated
    public void setBillType(String billType) {
        this.billType = billType;
    }

    @SdkDeprecated
    public String getBillNo() {
        return billNo;
    }

    @SdkDeprecated
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @SdkDeprecated
    public String getBillId() {
        return billId;
    }

    @SdkDeprecated
    public void setBillId(String billId) {
        this.billId = billId;
    }

    @SdkDeprecated
    public String getVerifyFlag() {
        return verifyFlag;
    }

    @SdkDeprecated
    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    @SdkDeprecated
    public String getEntityId() {
        return entityId;
    }

    @SdkDeprecated
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @SdkDeprecated
    public String getViewPage() {
        return viewPage;
    }

    @SdkDeprecated
    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    @SdkDeprecated
    public String getResource() {
        return resource;
    }

    /**
     * Replaces the default source "4" assigned when the object is created. Unlike the getter, this
     * setter carries no SdkDeprecated mark.
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    @SdkDeprecated
    public String getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @SdkDeprecated
    public String getStatus() {
        return status;
    }

    @SdkDeprecated
    public void setStatus(String status) {
        this.status = status;
    }

    @SdkDeprecated
    public String getBillUser() {
        return billUser;
    }

    @SdkDeprecated
    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    @SdkDeprecated
    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    @SdkDeprecated
    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    @SdkDeprecated
    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    @SdkDeprecated
    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public List<Map<String, Object>> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<Map<String, Object>> attachData) {
        this.attachData = attachData;
    }

    @SdkDeprecated
    public CoverData getCoverData() {
        return coverData;
    }

    @SdkDeprecated
    public void setCoverData(CoverData coverData) {
        this.coverData = coverData;
    }

    @SdkDeprecated
    public String getAppId() {
        return appId;
    }

    @SdkDeprecated
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Holds a cover document as base64 text together with a number and a type.
     */
    public static class CoverData {

        /**
         * Value filter for fastjson. Any property named coverData, or any value that is a
         * CoverData, is written as its toString summary, so the base64 body never reaches the
         * output; all other values pass unchanged. For a cover whose base64 text is 2048
         * characters, the output holds the builder text with base64=2048.
         */
        public static ContextValueFilter valueFilter = (beanContext, object, key, value) -> {
            if (key.equals("coverData") || value instanceof CoverData) {
                // A null cover is written as an empty string rather than null.
                return value != null ? value.toString() : "";
            } else {
                return value;
            }
        };

        private String base64;

        private String coveNo;

        /**
         * Defaults to pdf until a caller sets another type.
         */
        private String coveType = "pdf";

        @SdkDeprecated
        public String getBase64() {
            return base64;
        }

        @SdkDeprecated
        public void setBase64(String base64) {
            this.base64 = base64;
        }

        @SdkDeprecated
        public String getCoveNo() {
            return coveNo;
        }

        @SdkDeprecated
        public void setCoveNo(String coveNo) {
            this.coveNo = coveNo;
        }

        @SdkDeprecated
        public String getCoveType() {
            return coveType;
        }

        @SdkDeprecated
        public void setCoveType(String coveType) {
            this.coveType = coveType;
        }

        @Override
        public String toString() {
            // Reports only the length of base64, with null counted as 0, so neither logging nor
            // the filter above prints the encoded content.
            return new ToStringBuilder(this).append("base64", String.format("%d", this.base64 == null ? 0 : this.base64.length()))
                    .append("coveNo", coveNo)
                    .append("coveType", coveType).toString();
        }
    }

    /**
     * Company tax title for the bill: a tax number and a company name, both stored as given.
     */
    public static class CompanyInfo implements Serializable {

        private String taxNo;
        private String name;

        public String getTaxNo() {
            return taxNo;
        }

        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @SdkDeprecated
        public CompanyInfo(String taxNo, String name) {
            this.taxNo = taxNo;
            this.name = name;
        }

        /**
         * No-argument constructor, so an instance can be created empty and then filled through
         * setters.
         */
        public CompanyInfo() {
        }
    }

    /**
     * Operation record sent with the request; the setter stores the reference it is given.
     */
    @SdkDeprecated
    public BillOperationInfo getBillOperation() {
        return billOperation;
    }

    @SdkDeprecated
    public void setBillOperation(BillOperationInfo billOperation) {
        this.billOperation = billOperation;
    }
}
