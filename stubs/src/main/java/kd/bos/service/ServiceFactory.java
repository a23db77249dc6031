/*
 * Stand-in for the host platform: the factory of platform services. The form service answers the
 * application of a form from the store's "bos_formmeta" rows ("bizappid"), or else from the form
 * id's prefix before the first "_" (er_dailyreimbursebill -> er).
 */
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.mservice.form.FormService;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == FormService.class) {
            return (T) (FormService) ServiceFactory::appIdOf;
        }
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }

    private static String appIdOf(String formId) {
        for (DynamicObject r : MemStore.get().rows("bos_formmeta")) {
            if (formId != null && formId.equals(r.getString("number")) && r.getString("bizappid") != null) {
                return r.getString("bizappid");
            }
        }
        return formId == null || formId.indexOf('_') < 0 ? formId : formId.substring(0, formId.indexOf('_'));
    }
}
