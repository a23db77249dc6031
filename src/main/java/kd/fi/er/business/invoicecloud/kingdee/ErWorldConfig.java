/*
 * Answers, per organisation, whether an enabled er_worldconfig row exists and builds a
 * WorldConfigBo from it. Both queries use the same org and enable filters.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;

/**
 * 组织的全球配置：实体 er_worldconfig 中组织（org）对应的、已启用（enable 为 1）的一条配置
 */
public class ErWorldConfig {

    private static final String ENTITY = "er_worldconfig";

    private ErWorldConfig() {
    }

    /**
     * 组织是否有可用的全球配置
     */
    public static boolean hasConfig(Long orgId) {
        // Null or 0 returns false without querying. getConfigBO checks only null, so id 0 is still
        // queried there.
        return orgId != null && orgId != 0L && QueryServiceHelper.exists(ENTITY, filters(orgId));
    }

    /**
     * 组织可用的全球配置；没有时为 null
     */
    public static WorldConfigBo getConfigBO(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject config = QueryServiceHelper.queryOne(ENTITY, "org,isprofitcenter", filters(orgId));
        // Only the isprofitcenter flag is read. The orgId in the result is the argument passed in,
        // not the queried org field.
        return config == null ? null : new WorldConfigBo(orgId, config.getBoolean("isprofitcenter"));
    }

    private static QFilter[] filters(Long orgId) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", "1")};
    }
}
