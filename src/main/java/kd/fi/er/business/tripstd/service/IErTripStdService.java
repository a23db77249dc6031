package kd.fi.er.business.tripstd.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.model.TripStandardDetail;

/**
 * 差旅标准服务：按人员和公司查询交通工具标准、住宿标准、标准明细及出差地区
 */
public interface IErTripStdService {

    /**
     * 人员在公司下某种交通工具（air、train、ship 等）的交通标准，没有时为 null
     */
    DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType, Long companyId);

    /**
     * 人员适用的全部住宿标准（特殊标准与按报销级别的标准合并）
     */
    DynamicObject[] getAccmodationStdByUserId(Long userId, Long companyId);

    /**
     * 人员的住宿标准明细（每行一个币别、消费标准类型、出差地区的标准金额）
     */
    List<TripStandardDetail> getTripStandardDetailList(Long userId, Long companyId);

    /**
     * 标准明细中出差地区、消费标准类型、币别都相同的一行的标准金额，没有时为 0
     */
    BigDecimal getTripStandardAmountByTripArea(String tripAreaId, String expenseitemId, String currencyId,
            List<TripStandardDetail> tripStandardDetails);

    /**
     * 国家的非默认出差地区（包含该国家且标为其他城市的地区）
     */
    DynamicObject getTripAreaByCountryIdAndCompanyId(Long countryId, Long companyId);

    /**
     * 城市所在的国内或国际出差地区
     */
    DynamicObject getNationalTripAreaByCityIdAndCompanyId(Long cityId, Long companyId, boolean isinternational);
}
