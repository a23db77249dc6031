/*
 * Stand-in for the host platform: the local operation service. "checkmustinput" checks the
 * fields the run's input declares must-input ("kinds": {entity: {field: {"kind": .., "mustInput":
 * true}}}, "entry.field" for entry rows) on the objects and their entry rows, saves nothing, and
 * answers one prompt field per empty value. Other operations go through OperationServiceHelper.
 */
package kd.bos.service.operation;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.result.PromptFieldInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (!"checkmustinput".equals(operationKey)) {
            String entity = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
            return OperationServiceHelper.localInvokeOperation(operationKey, entity, dataEntities, option);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            checkMustInput(obj, "", result);
        }
        return result;
    }

    /** Adds a prompt for each must-input field left empty on the object, then on its entry rows. */
    private static void checkMustInput(DynamicObject obj, String rowTitle, OperationResult result) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = obj.values().get(p.getName().toLowerCase());
            if (p instanceof EntryProp) {
                if (value instanceof DynamicObjectCollection) {
                    int row = 1;
                    for (DynamicObject r : (DynamicObjectCollection) value) {
                        checkMustInput(r, rowTitle + String.format("“%s”第%d行：", caption(p), row++), result);
                    }
                }
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).isMustInput() && isEmpty(value)) {
                String msg = rowTitle + String.format("请填写“%s”。", caption(p));
                result.getPromptField().add(new PromptFieldInfo(p.getName(), msg));
                result.setSuccess(false);
            }
        }
    }

    /** Empty: no value, blank text, no rows selected, or zero. */
    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString()).signum() == 0;
        }
        return false;
    }

    private static String caption(IDataEntityProperty p) {
        ILocaleString name = p instanceof DynamicProperty ? ((DynamicProperty) p).getDisplayName() : null;
        return name == null || name.getLocaleValue() == null ? p.getName() : name.getLocaleValue();
    }
}
