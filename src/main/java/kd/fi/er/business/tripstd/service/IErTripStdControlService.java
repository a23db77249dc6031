package kd.fi.er.business.tripstd.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.model.TripReimEntryValidateItem;

/**
 * 差旅标准基础控制服务：补贴天数、舱位是否超标、报销金额是否超过差旅标准、出差人员的交通标准舱位
 */
public interface IErTripStdControlService {

    /**
     * 按公司的补贴天数控制规则计算补贴天数
     */
    BigDecimal calDaycount(Object dayCount, Long companyId);

    /**
     * 按补贴天数控制规则（保持、加一天、加半天）调整天数
     */
    BigDecimal addDaysBySubsidiesDayControl(BigDecimal calDayCount, int subsidiesDayControl);

    /**
     * 舱位是否超出交通标准（vehicleStd：交通工具类型 -> 逗号分隔的标准舱位）
     */
    boolean checkCabinIsOver(Map<String, String> vehicleStd, String cabinclass, String vehicleType);

    /**
     * 单据明细关联的商旅订单舱位是否超出人员的交通标准
     */
    boolean checkCabinIsOver(DynamicObject entry, Long userId, Long companyId);

    /**
     * 商旅订单的舱位是否超出人员的交通标准
     */
    boolean checkCabinIsOver(String ordernum, String orderformid, Long userId, Long companyId);

    /**
     * 报销明细金额是否超过人员的差旅标准金额乘天数
     */
    boolean checkTripStandardAmountIsOver(DynamicObject tripEntry, DynamicObject expenseItemEntry, Long companyId,
            Long userId);

    /**
     * 报销明细金额是否超过明细上的标准金额乘天数（取最高时再乘人数）
     */
    boolean checkTripStandardAmountIsOver(List<Long> travelerIds, Long companyId, String tripStdCtrlType,
            DynamicObject tripEntry, DynamicObject expenseItemEntry);

    /**
     * 按人员分组后的报销金额是否超过标准金额乘天数（取最高时再乘人数）
     */
    boolean checkTripStandardGroupedAmountIsOver(List<Long> travelerIds, TripReimEntryValidateItem validateItem,
            String tripStdCtrlType, DynamicObject tripEntry);

    /**
     * 出差起止日期之间的补贴天数：实际间隔天数加补贴策略
     */
    BigDecimal getSubsidyDaysBetween(Date start, Date end, Long companyId);

    /**
     * 出差人员某种交通工具的标准舱位的并集
     */
    List<String> hasTripVhc(List<Object> allTravlerId, String vehicleType, Long companyId);
}
