/*
 * Holds the parameters of an invoice detail query as a serializable bean: bill type, entity, bill
 * id, organization, a list of serial numbers and a list of company name and tax number pairs. Both
 * lists start empty rather than null, so callers can add to them straight away. A setter replaces
 * the whole list, and passing null makes the matching getter return null.
 */
package kd.fi.er.common.model.invoice.xh;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 发票云查询发票明细的参数：单据类型与实体、单据 id、收票组织、发票流水号，以及收票组织的企业抬头与税号
 */
public class QueryInvoiceDetailParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String billType;
    private String entityId;
    private String billId;
    private String orgId;
    /**
     * The getter hands out this live list, so adding to the returned list changes the parameter
     * itself.
     */
    private List<String> serialNos = new ArrayList<>();
    private List<CompanyInfo> companyInfo = new ArrayList<>();

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    /**
     * 企业抬头与纳税人识别号
     */
    public static class CompanyInfo implements Serializable {
        /**
         * The nested pair is serializable too, because the outer object holds a list of them and
         * Java serialization needs every element to be serializable.
         */
        private static final long serialVersionUID = 1L;

        private String name;
        private String taxNo;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTaxNo() {
            return taxNo;
        }

        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }
    }
}
