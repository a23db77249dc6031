/*
 * Static helpers: calculateSubsidyDays builds on calculateTripDays and adds the company's extra
 * day or half day, and getStdCurrencySet loads one enabled currency setting.
 */
package kd.fi.er.business.tripstd.v2.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.type.SubsidiesDayParamEnum;

/**
 * 差旅标准控制的天数计算与标准币别设置
 */
public class TripStandControlUtils {

    private TripStandControlUtils() {
    }

    /**
     * 补贴天数：起止日期相隔的自然日天数，按公司的补贴天数控制规则加一天或加半天；日期为空时为 0
     */
    public static double calculateSubsidyDays(Date startDate, Date endDate, Long companyId) {
        if (startDate == null || endDate == null) {
            return 0d;
        }
        double days = calculateTripDays(startDate, endDate);
        // Without a company, the NORMAL_CONTROL value is used instead of reading the company
        // parameter. Example: the 1st to the 3rd is 2 days, 3 with add-one and 2.5 with add-half.
        int subsidiesDayControl = companyId == null ? SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()
                : ErCommonUtils.getSubsidiesDays(companyId);
        if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            days += 1d;
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            days += 0.5d;
        }
        return days;
    }

    /**
     * 出差（入住）天数：起止日期相隔的自然日天数，不看时分；日期为空时为 0
     */
    public static double calculateTripDays(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return 0d;
        }
        // Both dates become local dates in the system zone, so the time of day is ignored. 23:00
        // on the 1st to 01:00 on the 2nd counts as 1 day, and an end before the start gives a
        // negative count.
        return ChronoUnit.DAYS.between(startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * 目的地国家与公司的差旅标准币别设置（er_stdcurrencyset，已启用 enable 为 1）：applytoall 为是时所有费用项目用设置的
     * 币别 currency，否则按分录 entry 中费用项目（expenseitem）对应的币别（entrycurrency）；没有设置时为 null
     */
    public static DynamicObject getStdCurrencySet(Long countryId, Long companyId) {
        // A null or 0 country returns null without querying.
        if (countryId == null || countryId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("er_stdcurrencyset", "id,applytoall,currency,entry.expenseitem,entry.entrycurrency",
                new QFilter[]{new QFilter("country", "=", countryId), new QFilter("useorg", "=", companyId),
                        new QFilter("enable", "=", "1")});
    }
}
