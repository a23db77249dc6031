/*
 * Reads the billing-pool configurations (er_billingpoolconfig) of an accounting organisation: the
 * enabled ones whose org is the given org, in id order.
 */
package kd.fi.er.business.billingpool.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;

/**
 * 账单池配置工具
 */
public class BillingPoolConfigUtils {
    private static final String CONFIG_ENTITY = "er_billingpoolconfig";

    private BillingPoolConfigUtils() {
    }

    /**
     * 查询核算组织启用的账单池配置，无组织或无配置时返回空列表
     *
     * @param orgId 核算组织
     * @return 配置列表
     */
    public static List<BillingPoolConfigModel> queryPoolConfigs(Long orgId) {
        List<BillingPoolConfigModel> configs = new ArrayList<>();
        if (orgId == null || orgId == 0L) {
            return configs;
        }
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("enable", "=", "1"));
        for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "id,org,canimport,canmanualadd", new QFilter[] {filter}, "id")) {
            configs.add(new BillingPoolConfigModel(row));
        }
        return configs;
    }

    /**
     * 核算组织是否启用了账单池配置
     */
    public static boolean enablePoolConfig(Long orgId) {
        return !queryPoolConfigs(orgId).isEmpty();
    }

    /**
     * 核算组织启用的第一个账单池配置；没有时为 null
     */
    public static BillingPoolConfigModel queryPoolConfig(Long orgId) {
        List<BillingPoolConfigModel> configs = queryPoolConfigs(orgId);
        return configs.isEmpty() ? null : configs.get(0);
    }
}
