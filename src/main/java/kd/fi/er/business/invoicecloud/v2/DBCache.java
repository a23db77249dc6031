/*
 * Holds the database data for one invoice import. The invoice type group loads on first read. The
 * user, org and unit groups hold only what the caller sets and stay null otherwise.
 */
package kd.fi.er.business.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;

/**
 * 一次引入发票中缓存的数据库数据，首次读取时从数据库加载，之后复用。
 */
public class DBCache {

    private InvoiceTypeGroup invoiceTypeGroup;

    /**
     * 发票类型组，首次读取时加载全部发票类型。
     */
    public InvoiceTypeGroup getInvoiceTypeGroup() {
        // Loads at most once while the field stays non-null. A group set beforehand is used as is,
        // and setting null makes the next read load again.
        if (invoiceTypeGroup == null) {
            invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        }
        return invoiceTypeGroup;
    }

    /** 引入方已加载的发票类型组，之后读取时直接使用 */
    public void setInvoiceTypeGroup(InvoiceTypeGroup invoiceTypeGroup) {
        this.invoiceTypeGroup = invoiceTypeGroup;
    }

    /** 按乘车（机）人姓名查出的人员，由引入方放入；未放入时为空 */
    private UserGroup userGroup;
    /** 按发票上的购方、销方名称查出的组织与供应商，由引入方放入；未放入时为空 */
    private OrgGroup orgGroup;
    /** 计量单位，由引入方放入；未放入时为空 */
    private UnitGroup unitGroup;

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public OrgGroup getOrgGroup() {
        return orgGroup;
    }

    public void setOrgGroup(OrgGroup orgGroup) {
        this.orgGroup = orgGroup;
    }

    public UnitGroup getUnitGroup() {
        return unitGroup;
    }

    public void setUnitGroup(UnitGroup unitGroup) {
        this.unitGroup = unitGroup;
    }
}
