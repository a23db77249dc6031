/*
 * Reverses billing-pool records by id. It loads them, saves them with the status that the class
 * comment describes, then runs unaudit, submit and invalid in that order through
 * AliPayBillingSyncService. An unsuccessful result becomes a KDBizException. The static
 * reversePools is the only entry point, and the class cannot be instantiated.
 */
package kd.fi.er.business.billingpool.service;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;

/**
 * 把ER台账恢复为已审核，再执行撤销、提交、作废操作
 */
final class BillingPoolTargetActionExecutor {
    private static final String ENTITYNAME = "er_billingpool";

    private BillingPoolTargetActionExecutor() {
    }

    static void reversePools(Collection<Long> poolIds) {
        // Null or empty input returns at once, so callers may pass lists they have not checked.
        if(poolIds==null || poolIds.isEmpty()){
            return;
        }
        DynamicObject[] pools = BusinessDataServiceHelper.load(poolIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITYNAME));
        resetToAudited(pools);
        // The operations run in the order listed, and the whole outcome is judged by one result.
        PoolResultModel result = AliPayBillingSyncService.getInstance().doOperations(Arrays.asList(pools), Arrays.asList("unaudit","submit", "invalid"));
        if (!result.getSuccess()) {
            throw new KDBizException(result.getErrorMsg());
        }
    }

    /**
     * 审核状态更新为已审核
     */
    private static void resetToAudited(DynamicObject[] pools){
        if(pools == null || pools.length == 0){
            return;
        }
        for(DynamicObject pool : pools){
            // The status is set in memory on every loaded pool and then saved in one call. The
            // unaudit step therefore starts from the saved state.
            pool.set("billstatus", "E");
        }
        SaveServiceHelper.save(pools);
    }

}
