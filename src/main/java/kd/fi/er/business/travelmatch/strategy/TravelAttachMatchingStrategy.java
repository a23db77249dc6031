/*
 * Picks one TravelRecord out of a candidate list by testing invoice dates against each record's
 * travel period and, in some variants, by comparing destination cities. Implementations supply
 * match and can call the default helpers from it. Every helper keeps the records that pass all its
 * filters and returns the first of them in list order, or null when none qualifies or an input is
 * missing. The city variants apply isSameDestinationCity only after the date filter.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;

public interface TravelAttachMatchingStrategy {
    /**
     * 匹配行程记录
     * @param orderData 待匹配数据
     * @param aiTravelRecord AI行程记录
     * @param otherParams 其他参数
     * @return 匹配到的行程记录
     */
    public TravelRecord match(Object orderData, AITravelRecord aiTravelRecord, Map<String, Object> otherParams);
    /**
     * 车票匹配, 根据行程期间匹配行程单
     * @param date 发票日期
     * @param travelRecords 行程记录列表
     * @return 匹配到的行程记录
     */
    default TravelRecord matchByDateRange(Date date, List<TravelRecord> travelRecords) {
        // A null date or a null or empty list returns null rather than throwing. When several
        // records qualify, list order alone decides which one is returned.
        if (date == null || travelRecords == null || travelRecords.isEmpty()) {
            return null;
        }
        return travelRecords.stream()
                .filter(record -> record.isDateInTravelPeriod(date))
                .findFirst()
                .orElse(null);
    }

    /**
     * 车票匹配, 根据行程期间匹配行程单
     * @param firstDate 发票第一个日期
     * @param lastDate 发票最后一个日期
     * @param travelRecords 行程记录列表
     * @return 匹配到的行程记录
     */
    default TravelRecord matchByTowDateRange(Date firstDate, Date lastDate, List<TravelRecord> travelRecords) {
        // A single record must accept both dates, so a record whose period covers the first date
        // but not the last is skipped, even if another record covers the last.
        if (firstDate == null || lastDate == null || travelRecords == null || travelRecords.isEmpty()) {
            return null;
        }
        return travelRecords.stream()
                .filter(record -> record.isDateInTravelPeriod(firstDate) && record.isDateInTravelPeriod(lastDate))
                .findFirst()
                .orElse(null);
    }

    /**
     * 通过行程日期和目的地城市匹配行程记录
     * @param date 行程日期
     * @param city 目的地城市
     * @param travelRecords 行程记录
     * @return 匹配到的行程记录
     */
    default TravelRecord matchByDateRange(Date date, String city,List<TravelRecord> travelRecords) {
        // The city is not checked in this guard. A null or blank city makes isSameDestinationCity
        // false for every record, so the result is null rather than a date-only match.
        if (date == null || travelRecords == null || travelRecords.isEmpty()) {
            return null;
        }
        return travelRecords.stream()
                .filter(record -> record.isDateInTravelPeriod(date))
                .filter(record -> isSameDestinationCity(record, city))
                .findFirst()
                .orElse(null);
    }

    /**
     * 通过两个日期和目的地城市匹配行程记录
     * @param firstDate 第一个日期
     * @param lastDate 最后一个日期
     * @param city 目的地城市
     * @param travelRecords 行程记录
     * @return 匹配到的行程记录
     */
    default TravelRecord matchByTowDateRange(Date firstDate, Date lastDate, String city, List<TravelRecord> travelRecords) {
        if (firstDate == null || lastDate == null || travelRecords == null || travelRecords.isEmpty()) {
            return null;
        }
        return travelRecords.stream()
                .filter(record -> record.isDateInTravelPeriod(firstDate) && record.isDateInTravelPeriod(lastDate))
                .filter(record -> isSameDestinationCity(record, city))
                .findFirst()
                .orElse(null);
    }

    /**
     * 比较发票目的地城和行程记录目的地城市是否一致
     * @param record 行程记录
     * @param city 发票目的地城市
     * @return 是否一致
     */
    default boolean isSameDestinationCity(TravelRecord record, String city) {
        // A null record or a blank value on either side counts as no match, never as a wildcard.
        if (record== null || city == null || city.trim().isEmpty()) {
            return false;
        }
        String toCity = record.getToCity();
        if (toCity == null || toCity.trim().isEmpty()) {
            return false;
        }
        // Only trimming is applied and the comparison is case-sensitive. For example, "Shanghai"
        // matches "Shanghai Hongqiao" in either direction, but "shanghai" does not match
        // "Shanghai".
        String invoiceCity = city.trim();
        String destCity = toCity.trim();
        // 两边模糊化
        return invoiceCity.equals(destCity) || invoiceCity.contains(destCity) || destCity.contains(invoiceCity);
    }

}
