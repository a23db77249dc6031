/*
 * One billing-pool configuration (er_billingpoolconfig) of an accounting organisation, as read by
 * BillingPoolConfigUtils; the write-off services keep the first one of the pool's org beside the
 * pool they write back to.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 账单池配置
 */
public class BillingPoolConfigModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 配置ID */
    private final Long id;
    /** 核算组织 */
    private final Long orgId;
    /** 报销单允许从账单池导入发票 */
    private final boolean canImport;
    /** 报销单允许手工添加发票行 */
    private final boolean canManualAdd;

    public BillingPoolConfigModel(DynamicObject config) {
        this.id = config.getLong("id");
        this.orgId = config.getLong("org");
        this.canImport = config.getBoolean("canimport");
        this.canManualAdd = config.getBoolean("canmanualadd");
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean canImport() {
        return canImport;
    }

    public boolean canManualAdd() {
        return canManualAdd;
    }
}
