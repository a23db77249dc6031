/*
 * Loads one type of car regulation and indexes it by the trimmed DiDi regulation id, in the order
 * the load returns.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 从滴滴同步到本地的用车制度（er_tripcarregulation：滴滴的制度 id outid、制度类型 type、
 * 是否启用 enable、审批类型 approvaltype）
 */
public class DiDiTripCarRegulationUtil {

    private static final String CAR_REGULATION = "er_tripcarregulation";

    private DiDiTripCarRegulationUtil() {
    }

    /**
     * 某一类型的全部用车制度，以滴滴的制度 id（outid）为键；没有 outid 的不在其中
     *
     * @param type 制度类型，如 2（出差用车）
     */
    public static Map<String, DynamicObject> getAllTripCarRegulation(String type) {
        Map<String, DynamicObject> regulations = new LinkedHashMap<>();
        // Only the listed fields are loaded, so other properties are not available on the returned
        // objects.
        for (DynamicObject regulation : BusinessDataServiceHelper.load(CAR_REGULATION, "id,outid,type,enable,approvaltype",
                new QFilter[]{new QFilter("type", "=", type)})) {
            String outId = regulation.getString("outid");
            // Null, empty and whitespace-only ids are dropped. Keys are trimmed, so " 12" and "12"
            // share one key, and the later row replaces the earlier one.
            if (outId != null && !outId.trim().isEmpty()) {
                regulations.put(outId.trim(), regulation);
            }
        }
        return regulations;
    }
}
