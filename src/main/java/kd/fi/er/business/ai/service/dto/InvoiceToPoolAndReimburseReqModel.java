/*
 * Request input that gathers invoice items, a target bill type, an optional bill id, attachment
 * file URLs and applier and organisation ids in one object. It reuses
 * InvoiceToPoolReqModel.InvoicePoolItem for each invoice rather than declaring its own item type.
 * Fields are only stored, with no defaults or checks applied.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

public class InvoiceToPoolAndReimburseReqModel implements Serializable {

    /**
     * Each element is the nested InvoicePoolItem type of InvoiceToPoolReqModel, so that type's
     * shape governs what an item carries here.
     */
    private List<InvoiceToPoolReqModel.InvoicePoolItem> invoiceItems;
    private String targetEntityId;
    private Long billId;
    /**
     * Boxed Boolean with three states: true, false, or null when never set. Unboxing null in a
     * condition throws NullPointerException, so compare with Boolean.TRUE or check for null first.
     */
    private Boolean immediateReim;
    private List<ApplyBillRef> applyBillRefs;
    /**
     * Kept as plain strings with no format check. The list is stored as given and may be null.
     */
    private List<String> attachmentFileUrls;
    /**
     * Free text, and no set of allowed values is enforced here.
     */
    private String invoiceFrom;
    /**报销人*/
    private Long applierId;
    /**报销部门*/
    private Long deptId;
    /**报销公司*/
    private Long companyId;
    /**承担公司*/
    private Long costCompanyId;


    public Boolean getImmediateReim() {
        return immediateReim;
    }

    public void setImmediateReim(Boolean immediateReim) {
        this.immediateReim = immediateReim;
    }

    public List<InvoiceToPoolReqModel.InvoicePoolItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setInvoiceItems(List<InvoiceToPoolReqModel.InvoicePoolItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }

    public String getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(String targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public List<ApplyBillRef> getApplyBillRefs() {
        return applyBillRefs;
    }

    public void setApplyBillRefs(List<ApplyBillRef> applyBillRefs) {
        this.applyBillRefs = applyBillRefs;
    }

    public List<String> getAttachmentFileUrls() {
        return attachmentFileUrls;
    }

    public void setAttachmentFileUrls(List<String> attachmentFileUrls) {
        this.attachmentFileUrls = attachmentFileUrls;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }
}
