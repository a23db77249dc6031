/*
 * Runs a platform operation on expense-reimbursement objects in this process: the entity is taken
 * from the objects themselves, so callers give only the operation key, the objects and the
 * option. decodeErrorMsg turns an unsuccessful result into one message.
 */
package kd.fi.er.business.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 费用报销操作服务
 */
public class ErOperationServiceHelper {

    private ErOperationServiceHelper() {
    }

    /**
     * 本地执行操作，实体取数据包的实体；无数据时返回成功的空结果
     *
     * @param operationKey 操作编码
     * @param objects      数据包（同一实体）
     * @param option       操作参数
     * @return 操作结果
     */
    public static OperationResult localInvokeOperation_(String operationKey, DynamicObject[] objects, OperateOption option) {
        if (objects == null || objects.length == 0) {
            return new OperationResult();
        }
        String entityNumber = objects[0].getDataEntityType().getName();
        return OperationServiceHelper.localInvokeOperation(operationKey, entityNumber, objects, option);
    }

    /**
     * 操作结果的错误信息
     */
    public static String decodeErrorMsg(OperationResult result) {
        return OperationServiceHelper.decodeErrorMsg(result);
    }
}
