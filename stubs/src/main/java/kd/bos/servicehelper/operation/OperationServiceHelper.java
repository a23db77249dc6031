/*
 * Stand-in for the host platform: an operation saves the objects (delete deletes them) and
 * answers success; where the run's input declares the fields an operation sets on an entity
 * ("operations": {entity: {opKey: {field: value}}}), it sets them first. Run with the option
 * "onlyvalidate", it only validates: nothing is saved or set.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    /**
     * Unlike the platform, which runs the operation's validators and plug-ins and can reject
     * objects, this stub runs neither and reports every object as a success.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
            OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject sets = declared(entityNumber, operationKey);
        // A validate-only run here checks nothing and lists every object as passing, whereas the
        // platform runs its validators and reports the ones that fail.
        if (option != null && "true".equals(option.getVariableValue("onlyvalidate"))) {
            // A validate-only run checks the objects and changes nothing.
            for (DynamicObject obj : objects) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            return result;
        }
        for (DynamicObject obj : objects) {
            if ("delete".equals(operationKey)) {
                MemStore.get().delete(entityNumber, obj.getPkValue());
            } else {
                if (sets != null) {
                    for (Map.Entry<String, Object> e : sets.entrySet()) {
                        obj.set(e.getKey(), e.getValue());
                    }
                }
                MemStore.get().save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        OperationResult missing = new OperationResult();
        for (Object pk : pks) {
            DynamicObject obj = pk instanceof DynamicObject ? (DynamicObject) pk
                    : BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (obj == null) {
                missing.addError(pk, "数据不存在: " + pk);
            } else {
                objects.add(obj);
            }
        }
        if (!missing.isSuccess()) {
            return missing;
        }
        return executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects) {
        return executeOperate(operationKey, entityNumber, objects, OperateOption.create());
    }

    public static OperationResult localInvokeOperation(String operationKey, String entityNumber,
            DynamicObject[] objects, OperateOption option) {
        return executeOperate(operationKey, entityNumber, objects, option);
    }

    public static String decodeErrorMsg(OperationResult result) {
        StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (sb.indexOf(info.getMessage()) < 0) {
                sb.append(info.getMessage());
            }
        }
        return sb.toString();
    }

    private static JSONObject declared(String entityNumber, String operationKey) {
        JSONObject ops = MemStore.get().input().getJSONObject("operations");
        if (ops == null || ops.getJSONObject(entityNumber) == null) {
            return null;
        }
        return ops.getJSONObject(entityNumber).getJSONObject(operationKey);
    }
}
