/*
 * Immutable pair of an organization id and its profit-centre switch, both fixed by the
 * constructor; enableisprofitcenter only returns the stored flag, and orgId may be null if passed
 * so.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

/**
 * 组织的全球配置（er_worldconfig）中与费用相关的开关
 */
public class WorldConfigBo {

    /** 配置所属组织 */
    private final Long orgId;
    /** 是否启用利润中心 */
    private final boolean profitcenter;

    public WorldConfigBo(Long orgId, boolean profitcenter) {
        this.orgId = orgId;
        this.profitcenter = profitcenter;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * 是否启用利润中心
     */
    public boolean enableisprofitcenter() {
        return profitcenter;
    }
}
