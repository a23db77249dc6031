/*
 * Finds a company's travel expense item for a transport mode by scanning the items from
 * CoreBaseBillServiceHelper.getTripExpenseItems, which come ordered by number.
 */
package kd.fi.er.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅费用项目（er_tripexpenseitem）的查询
 */
public class TripExpenseItemServiceHelper {

    private TripExpenseItemServiceHelper() {
    }

    /**
     * 公司按交通工具对应的差旅费用项目：公司的差旅费用项目中交通工具（vehicle，逗号分隔的多个交通工具）含该交通工具的，
     * 有多个时取编码最小的；没有时为 null
     *
     * @param companyId 公司
     * @param vehicle   交通工具
     */
    public static Long getSingleTripExpItemByCompanyAndVehicle(Long companyId, String vehicle) {
        if (vehicle == null) {
            return null;
        }
        for (DynamicObject item : CoreBaseBillServiceHelper.getTripExpenseItems(companyId)) {
            String vehicles = item.getString("vehicle");
            // The vehicle field is split on commas and each part is trimmed, so "train, plane"
            // matches plane. The first match in number order wins.
            if (vehicles != null && Arrays.stream(vehicles.split(",")).anyMatch(v -> vehicle.equals(v.trim()))) {
                return (Long) item.getPkValue();
            }
        }
        return null;
    }
}
