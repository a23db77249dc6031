/*
 * Runs platform operations on billing-pool records for the billing-pool sync, one operation after
 * the other on the same records (for example unaudit, submit, invalid when a pool is reversed).
 * The first operation that fails stops the chain, and its messages become the error of the
 * returned result.
 */
package kd.fi.er.business.billingpool.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单池同步操作服务
 */
public class AliPayBillingSyncService {
    private static final String ENTITYNAME = "er_billingpool";
    private static final AliPayBillingSyncService INSTANCE = new AliPayBillingSyncService();

    private AliPayBillingSyncService() {
    }

    public static AliPayBillingSyncService getInstance() {
        return INSTANCE;
    }

    /**
     * 按顺序对账单执行操作
     *
     * @param pools      账单
     * @param operations 操作编码，按执行顺序
     * @return 执行结果，失败时带错误信息
     */
    public PoolResultModel doOperations(List<DynamicObject> pools, List<String> operations) {
        PoolResultModel result = new PoolResultModel();
        result.setSuccess(true);
        if (pools == null || pools.isEmpty()) {
            return result;
        }
        DynamicObject[] objects = pools.toArray(new DynamicObject[0]);
        for (String operation : operations) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            option.setVariableValue("er_skipCheckStatus", String.valueOf(true));
            OperationResult operationResult = OperationServiceHelper.executeOperate(operation, ENTITYNAME, objects, option);
            if (!operationResult.isSuccess()) {
                String errorMsg = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                        .collect(Collectors.joining());
                result.setSuccess(false);
                result.setErrorMsg(StringUtils.isEmpty(errorMsg) ? operationResult.getMessage() : errorMsg);
                return result;
            }
        }
        return result;
    }
}
