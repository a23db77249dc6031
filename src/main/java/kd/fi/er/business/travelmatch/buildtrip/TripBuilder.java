/*
 * Builds per-day travel records from long-distance transport tickets, and converts and compares
 * record lists. build groups tickets by passenger in the order set by ChineseNameComparator and
 * sorts each group by parsed start time. It passes each group to TripSequenceTracker for chains,
 * and buildTravelRecord splits every chain into records between consecutive travel days, with
 * special handling for the last day. The diff methods pair new and existing records by list index,
 * and the JSON helpers map records to and from a fixed set of keys. All members are static and
 * stateless.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.TripChain;
import kd.fi.er.common.enums.TripSourceEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 行程构建器
 * 负责从大交通票据中识别行程链，构建按天分割的行程记录
 */
public class TripBuilder {

    /**
     * Every ticket start time must match this pattern; LocalDateTime.parse throws
     * DateTimeParseException otherwise, which aborts the whole build.
     */
    private static final String formatPattern = "yyyy-MM-dd HH:mm:ss";

    /**
     * 根据用户数据和配置构建行程记录
     * @param tickets 大交通票据列表，无需按用户分组
     * @param config 行程构建配置
     * @return 构建的行程记录列表
     */
    public static List<TravelRecord> build(List<TripTicket> tickets, TripBuilderConfig config) {
        // 1. 按用户分组 传入比较器,用于控制key（即用户名）的顺序
        Map<String, List<TripTicket>> grouped = tickets.stream()
            .collect(Collectors.groupingBy(TripTicket::getPassenger, () -> new TreeMap<>(new ChineseNameComparator())
            ,Collectors.toList()));
        // One formatter is created per build call and shared by sorting and day bucketing.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(formatPattern);
        List<TravelRecord> result = new ArrayList<>(4);
        // 2. 遍历每个用户
        for (Map.Entry<String, List<TripTicket>> entry : grouped.entrySet()) {
            String passenger = entry.getKey();
            // This list is the grouping collector's own list, so the in-place sort that follows
            // does not reorder the caller's tickets list.
            List<TripTicket> userTickets = entry.getValue();
            // 3. 构建用户自己的所有行程链
            // 按开始时间排序
            userTickets.sort(Comparator.comparing(t -> LocalDateTime.parse(t.getStartTime(), fmt)));
            // 调用行程跟踪器
            TripSequenceTracker tracker = new TripSequenceTracker(userTickets);
            // 获取行程链
            List<TripChain> tripChains = tracker.buildChains(null); //这里不传日期，在TripBuilder中处理
            // All chains of all passengers append to the same result list; seq numbering restarts
            // at 0 for each chain.
            for (int i = 0; i < tripChains.size(); i++) {
                TripChain chain = tripChains.get(i);
                buildTravelRecord(config, chain, fmt, passenger, result);
            }
        }
        //设置行程来源
        result.forEach(x -> x.setTripSource(TripSourceEnum.BIG_TRAFFIC.getValue()));
        // The source is stamped after all records exist, so every record from this method carries
        // the big-traffic value.
        return result;
    }

    /**
     * Appends this chain's records to result, and only when the last day has tickets.
     */
    private static void buildTravelRecord(TripBuilderConfig config, TripChain chain, DateTimeFormatter fmt, String passenger, List<TravelRecord> result) {
        //初始化每人每天的tickets
        Map<LocalDate,List<TripTicket>> dailyTickets = new TreeMap<>();
        // Tickets are bucketed by the calendar day of their start time only; the TreeMap keeps
        // days ascending, and every key holds at least one ticket.
        for (TripTicket ticket : chain.getTickets()) {
            LocalDate date = LocalDateTime.parse(ticket.getStartTime(), fmt).toLocalDate();
            if(! dailyTickets.containsKey(date)){
                dailyTickets.put(date, new ArrayList<>());
            }
            dailyTickets.get(date).add(ticket);
        }
        //提取所有天日期
        List<LocalDate> dates = new ArrayList<>(dailyTickets.keySet());
        //同一天多个票据需要单独处理,对于多程的可以放到一个行程记录中，对于往返的放到另外一条行程记录
        List<TravelRecord> curResult = Lists.newArrayListWithExpectedSize(8);
        // i is declared outside the loop because after it ends i equals dates.size() - 1, which
        // becomes the seq of the last-day record.
        int i;
        //暂时假设一段行程不超过一天 且endTime > startTime
        // 生成按天分割的行程记录
        for (i = 0; i < dates.size() - 1; i++) {
            LocalDate startDate = dates.get(i);
            LocalDate endDate = dates.get(i+1);
            List<TripTicket> startDateTickets = dailyTickets.get(startDate);
            TravelRecord trip = new TravelRecord();
            trip.setSeq(i);
            trip.getTravelers().add(passenger);
            if (startDateTickets != null && startDateTickets.size() > 0) {
                // The origin is the first ticket's departure place on day i, and all of that day's
                // invoices go to both the origin and the record's serial numbers.
                TravelRecord.Location from = new TravelRecord.Location(startDateTickets.get(0).getFrom());
                List<String> invoices = startDateTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList());
                from.getfromInvoices().addAll(invoices);
                trip.setFrom(from);
                trip.setVehicles(startDateTickets.get(0).getType());
                trip.setStartDateStr(startDateTickets.get(0).getStartTime());
                trip.getInvoiceSerialNos().addAll(invoices);
            }
            List<TripTicket> endDateTickets = dailyTickets.get(endDate);
            if (endDateTickets != null && endDateTickets.size() > 0) {
                // The destination is built from the departure place of the first ticket on the
                // next day; that day's invoices are listed on the destination only, not in this
                // record's serial numbers.
                TravelRecord.Location to = new TravelRecord.Location(endDateTickets.get(0).getFrom());
                List<String> invoices = endDateTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList());
                to.gettoInvoices().addAll(invoices);
                trip.setTo(to);
                trip.setEndDateStr(endDateTickets.get(0).getStartTime());
            }
            curResult.add(trip);
        }
        //直接取当天的tickets
        List<TripTicket> curDayTickets = dailyTickets.get(dates.get(dates.size() - 1));
        //最后一天单独处理
        if (curDayTickets != null && curDayTickets.size() > 0) {
            //整条行程链是否为往返行程
            boolean isClosedLoop = chain.isClosedLoop();
            //当数组中有值 且是往返行程 或者 当天的行程链是一个往返，将最后一天合并为返程
            if (curResult.size() != 0 && (isClosedLoop || isCurDayClosedLoop(curDayTickets))) {
                // This branch is reached only when earlier-day records exist and either the whole
                // chain or the last day alone is a round trip. A separate return record (seq i)
                // is added only if the chain itself is closed and the config asks for one.
                if(isClosedLoop && config.isGenerateReturnTrip()) {
                    TravelRecord returnTrip = new TravelRecord();
                    returnTrip.setSeq(i);
                    returnTrip.getTravelers().add(passenger);
                    returnTrip.getInvoiceSerialNos().addAll(curDayTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList()));
                    returnTrip.setFrom(new TravelRecord.Location(curDayTickets.get(0).getFrom()));
                    returnTrip.setTo(new TravelRecord.Location(curDayTickets.get(curDayTickets.size() - 1).getTo()));
                    returnTrip.setStartDateStr(curDayTickets.get(0).getStartTime());
                    returnTrip.setEndDateStr(curDayTickets.get(curDayTickets.size() - 1).getEndTime());
                    returnTrip.setVehicles(curDayTickets.get(curDayTickets.size() - 1).getType());
                    curResult.add(returnTrip);
                }else{
                    // Otherwise the last day's invoices are folded into the previous record
                    // instead of creating a new one.
                    curResult.get(curResult.size() - 1).getInvoiceSerialNos().addAll(curDayTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList()));
                }
            }else {
                //其他情况：最后一天的全部票据生成一条行程记录，起点取第一张票据，终点取最后一张票据
                TravelRecord trip = new TravelRecord();
                // This also covers single-day chains: the loop never ran, so i is 0 and this is
                // the only record.
                trip.setSeq(i);
                trip.getTravelers().add(passenger);
                trip.getInvoiceSerialNos().addAll(curDayTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList()));
                trip.setFrom(new TravelRecord.Location(curDayTickets.get(0).getFrom()));
                trip.setStartDateStr(curDayTickets.get(0).getStartTime());
                // For a closed-loop chain the endpoint is the last ticket's departure place rather
                // than its arrival place.
                if(isClosedLoop) {
                    trip.setTo(new TravelRecord.Location(curDayTickets.get(curDayTickets.size() - 1).getFrom()));
                }else{
                    trip.setTo(new TravelRecord.Location(curDayTickets.get(curDayTickets.size() - 1).getTo()));
                }
                trip.setEndDateStr(curDayTickets.get(curDayTickets.size() - 1).getEndTime());
                trip.setVehicles(curDayTickets.get(curDayTickets.size() - 1).getType());
                curResult.add(trip);
            }
            result.addAll(curResult);
        }
    }

    private static boolean isCurDayClosedLoop(List<TripTicket> curDayTickets) {
        boolean curDayClosedLoop = false;
        // A single ticket can never form a round trip, so the tracker is only consulted for two or
        // more tickets, and only its first chain is checked.
        if (curDayTickets.size() > 1) {
            //使用 TripSequenceTracker 检测往返
            TripSequenceTracker tripSequenceTracker = new TripSequenceTracker(curDayTickets);
            List<TripChain> tripChains = tripSequenceTracker.buildChains(null);
            if (tripChains.size() > 0) {
                curDayClosedLoop = tripChains.get(0).isClosedLoop();
            }
        }
        return curDayClosedLoop;
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Uses the JVM default zone and the same pattern as formatPattern.
        return date.toInstant().atZone(ZoneId.systemDefault()).format(formatter);
    }

    /**
     * Pairs new and existing records by position; the unmatched tail of either list becomes
     * srcExtra or tarExtra, which stay null when empty.
     */
    public static TravelRecordMap checkTravelRecordsDiff(List<TravelRecord> aiTrips, List<TravelRecord> manualTrips){
        if(CollectionUtils.isEmpty(aiTrips)){
            // With no new records, each existing record is paired with itself so it shows as
            // unchanged.
            if(manualTrips != null && !manualTrips.isEmpty()) {
                List<TravelRecord[]> commonPart = Lists.newArrayListWithExpectedSize(manualTrips.size());
                for (TravelRecord manualTrip : manualTrips) {
                    commonPart.add(new TravelRecord[]{manualTrip, manualTrip});
                }
                return new TravelRecordMap(commonPart, null, null);
            }
            // Null is returned only when both lists are null or empty.
            return null;
        }
        int size = aiTrips.size();
        int existTravelRecordsSize = manualTrips == null ? 0 : manualTrips.size();
        int minSize = Math.min(size, existTravelRecordsSize);
        //交叉部分
        List<TravelRecord[]> commonPart = Lists.newArrayListWithExpectedSize(minSize);
        for (int i = 0; i < minSize; i++) {
            // Three new and one existing record give one pair, a srcExtra of two and a null
            // tarExtra.
            commonPart.add(new TravelRecord[]{aiTrips.get(i), manualTrips == null ? null :  manualTrips.get(i)});
        }
        //新生成的可能比之前多
        List<TravelRecord> srcExtra = null;
        if(size > minSize){
            srcExtra = Lists.newArrayListWithExpectedSize(size - minSize);
            srcExtra.addAll(aiTrips.subList(minSize, size));
        }
        //之前的可能比现在多
        List<TravelRecord> tarExtra = null;
        if(existTravelRecordsSize > minSize && manualTrips != null){
            tarExtra = Lists.newArrayListWithExpectedSize(existTravelRecordsSize - minSize);
            tarExtra.addAll(manualTrips.subList(minSize, existTravelRecordsSize));
        }
        return new TravelRecordMap(commonPart, srcExtra, tarExtra);
    }

    /**
     * 比较两个行程列表
     * @param aiTrips 新生成的行程
     * @param manualTrips 已有的行程
     * @return 比较结果，aiTrips为null时返回null
     */
    public static TravelRecordMap checkTravelRecordsDiff(JSONArray aiTrips, JSONArray manualTrips){
        // Unlike the List overload, an empty but non-null aiTrips is not special-cased: all manual
        // entries land in tarExtra, and only a null aiTrips returns null.
        if(aiTrips != null) {
            int size = aiTrips.size();
            int existTravelRecordsSize = manualTrips == null ? 0 : manualTrips.size();
            int minSize = Math.min(size, existTravelRecordsSize);
            //交叉部分
            List<TravelRecord[]> commonPart = Lists.newArrayListWithExpectedSize(minSize);
            for (int i = 0; i < minSize; i++) {
                commonPart.add(new TravelRecord[]{convertToTravelRecord(aiTrips.getJSONObject(i)), convertToTravelRecord(manualTrips == null ? null :  manualTrips.getJSONObject(i))});
            }
            //新生成的可能比之前多
            List<TravelRecord> srcExtra = null;
            if(size > minSize){
                srcExtra = Lists.newArrayListWithExpectedSize(size - minSize);
                srcExtra.addAll(convertToTravelRecord(aiTrips,minSize, size));
            }
            //之前的可能比现在多
            List<TravelRecord> tarExtra = null;
            if(existTravelRecordsSize > minSize){
                tarExtra = Lists.newArrayListWithExpectedSize(existTravelRecordsSize - minSize);
                tarExtra.addAll(convertToTravelRecord(manualTrips,minSize, existTravelRecordsSize));
            }
            return new TravelRecordMap(commonPart, srcExtra, tarExtra);
        }
        return null;
    }

    private static Collection<? extends TravelRecord> convertToTravelRecord(JSONArray trips,int minSize, int size) {
        List<TravelRecord> result = Lists.newArrayListWithExpectedSize(size - minSize);
        if(trips != null){
            // The range is also bounded by trips.size(), so an oversized upper bound cannot index
            // past the array.
            for (int i = minSize; i < size && i < trips.size(); i++) {
                result.add(convertToTravelRecord(trips.getJSONObject(i)));
            }
        }
        return result;
    }

    private static TravelRecord convertToTravelRecord(JSONObject jsonObject) {
        if(jsonObject == null){
            return null;
        }
        TravelRecord travelRecord = new TravelRecord();
        travelRecord.setStartDateStr(jsonObject.getString("startDate"));
        travelRecord.setEndDateStr(jsonObject.getString("endDate"));
        travelRecord.setFrom(new TravelRecord.Location(jsonObject.getString("from")));
        travelRecord.setTo(new TravelRecord.Location(jsonObject.getString("to")));
        travelRecord.setVehicles(jsonObject.getString("vehicletype"));
        // The stored JSON holds a single traveler string, so at most one traveler is restored.
        travelRecord.getTravelers().add(jsonObject.getString("travels"));
        travelRecord.getInvoiceSerialNos().addAll(jsonObject.getJSONArray("invoiceSerialNos").toJavaList(String.class));
        travelRecord.setTripSource(jsonObject.getString("tripsource"));
        return travelRecord;
    }

    public static JSONObject convertJSONObject(TravelRecord travelRecord) {
        JSONObject jsonObject = new JSONObject();
        if(travelRecord != null) {
            // The output key id carries seq; convertToTravelRecord does not read it back.
            jsonObject.put("id", travelRecord.getSeq());
            jsonObject.put("startDate", nullFormat(travelRecord.getStartDateStr()));
            jsonObject.put("endDate", nullFormat(travelRecord.getEndDateStr()));
            jsonObject.put("from", nullFormat(travelRecord.getFromCity()));
            jsonObject.put("to", nullFormat(travelRecord.getToCity()));
            jsonObject.put("vehicletype", nullFormat(travelRecord.getVehicles()));
            // Only the first traveler is written, or an empty string when there is none.
            jsonObject.put("travels", travelRecord.getTravelers() == null ? "" : travelRecord.getTravelers().stream().findFirst().orElse(""));
            jsonObject.put("invoiceSerialNos", travelRecord.getInvoiceSerialNos());
            //设置行程来源
            jsonObject.put("tripsource", travelRecord.getTripSource());
        }
        return jsonObject;
    }

    /**
     * Replaces null or blank strings with a non-breaking-space HTML placeholder; other non-null
     * values are returned unchanged.
     */
    private static Object nullFormat(Object obj){
        if(obj instanceof String){
            return StringUtils.isNotBlank(obj.toString()) ? obj : "&nbsp;&nbsp;";
        }else {
            return obj == null ? "&nbsp;&nbsp;" : obj;
        }
    }
}
