/*
 * Merges hotel stays from orders and invoices into an ordered list of travel records and returns a
 * new list, while editing the shared TravelRecord objects in place. integrate removes duplicate
 * stays, with an ORDER beating an INVOICE on the same key, and walks the stays in check-in order.
 * Each stay extends a matching trip, stretches the guest's last trip, fills a free date slot with
 * a new hotel-built trip, or is dropped. After any insert, integrate renumbers, fills blank
 * departure cities, may add transition trips and removes contained trips.
 * integrateNoCheckInInvoices places invoices that carry only an invoice date before or after the
 * guest's trips.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.AccommodationSource;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.VehicleItineraty;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.enums.TripSourceEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A stateless holder of static methods and a logger: callers pass lists in and get lists back, and
 * no state is kept between calls.
 */
public class AccommodationTripIntegrator {

    private static final Log logger = LogFactory.getLog(AccommodationTripIntegrator.class);

    /**
     * 将住宿信息融入行程
     *
     * @param travelRecords 原始行程列表
     * @param accommodationInfos 住宿信息集合
     * @param tripRequestBills 申请单集合，用于补充出发地城市缺失
     * @param isMultiTraveler 是否多人同行
     * @return 融入住宿后的行程列表
     */
    public static List<TravelRecord> integrate(List<TravelRecord> travelRecords, List<AccommodationInfo> accommodationInfos,
                                               DynamicObjectCollection tripRequestBills, boolean isMultiTraveler) {
        // Logs the input sizes with null counted as zero, because any of the three collections may
        // be null.
        logger.info("ATI.integrate start, travelRecords size: {}, accommodationInfos size: {}, tripRequestBills size: {}, isMultiTraveler: {}",
            travelRecords != null ? travelRecords.size() : 0,
            accommodationInfos != null ? accommodationInfos.size() : 0,
            tripRequestBills != null ? tripRequestBills.size() : 0,
            isMultiTraveler);

        // A shallow copy, so inserts and removals never reach the caller's list. The TravelRecord
        // objects are shared, though, so end-date extensions and invoice serial numbers attached
        // below are also visible through the caller's records.
        List<TravelRecord> result = travelRecords != null ? new ArrayList<>(travelRecords) : new ArrayList<>();
        // With no stays, nothing is renumbered or completed and the copy is returned as is; a null
        // travelRecords gives an empty list.
        if (accommodationInfos == null || accommodationInfos.isEmpty()) {
            return result;
        }

        // 1. 去重：ORDER优先，同一组(住宿起止时间+城市+入住人)只保留ORDER，无ORDER才保留INVOICE
        //    多人场景下，入住人不同的住宿不应互相去重
        List<AccommodationInfo> dedupedAccommodations = deduplicateAccommodations(accommodationInfos, isMultiTraveler);
        logger.info("ATI after dedup, size: {} -> {}", accommodationInfos.size(), dedupedAccommodations.size());

        // 2. 按住宿日期排序（从早到晚）
        dedupedAccommodations.sort(Comparator.comparing(AccommodationInfo::getCheckInDate, Comparator.nullsLast(Comparator.naturalOrder())));

        // 3. 逐条住宿处理
        boolean hasInsert = false;
        // 无真实入住人的INVOICE累积列表（排序后统一追加到末尾）
        List<TravelRecord> tailTripsForNoGuest = new ArrayList<>();
        // Stays are processed in check-in order against the result list as earlier stays left it,
        // so a trip created for an early stay can be matched or extended by a later stay in the
        // same city. Stays with a null check-in were sorted last by nullsLast and are skipped just
        // below.
        for (AccommodationInfo accommodation : dedupedAccommodations) {
            // 跳过无效日期的住宿
            if (accommodation.getCheckInDate() == null || accommodation.getCheckOutDate() == null) {
                logger.warn("ATI skip accommodation with null dates: {}", accommodation);
                continue;
            }

            String guestName = accommodation.getGuestName();
            // 多人场景下，无真实入住人的INVOICE不参与入住人继承，插入队尾
            boolean branchB = isMultiTraveler && GuestNameUtils.isBlankGuest(guestName);
            // 单人模式忽略入住人
            List<TravelRecord> relevant = relevantTrips(result, guestName, isMultiTraveler);
            // In multi mode, a blank-guest invoice (branchB) never matches an existing trip. Every
            // other stay is matched only against its relevant trips, which in single mode are the
            // whole result list.
            TravelRecord matchedTrip = branchB ? null : findMatchingTrip(relevant, accommodation);

            // A matched trip absorbs the stay, and no new trip is created. Example: trip days 1–4
            // to 上海 and a stay on days 2–5 in 上海市. The end days differ by 1, the cities match once
            // 市 is stripped, and check-in is 1 day from the start, so the trip matches. Both spans
            // are 3 days, so isSameDaysAsTrip is true and the end stays at day 4.
            if (matchedTrip != null) {
                if (isSameDaysAsTrip(accommodation, matchedTrip)) {
                    logger.info("ATI skip extend due to same days as trip, sourceId: {}, trip endDate: {}",
                        accommodation.getSourceId(), matchedTrip.getEndDateStr());
                } else {
                    // 结束时间以住宿退房日为准
                    extendTripEndDateIfLater(matchedTrip, accommodation.getCheckOutDate());
                }
                // Serial numbers are attached even when the extension is skipped, so the invoice
                // stays linked to the trip that absorbed it.
                attachInvoiceSerialNos(matchedTrip, accommodation);
                logger.info("ATI matched and skipped accommodation: {}, matched trip endDate: {}",
                    accommodation.getSourceId(), matchedTrip.getEndDateStr());
            } else if (branchB || !tryExtendLastTripForGuest(relevant, accommodation)) {
                // 相关行程中目的地已存在，则摒弃
                if (existsSameDestination(relevant, accommodation.getCity())) {
                    logger.info("ATI skip accommodation due to same destination exists in relevant trips, sourceId: {}, city: {}",
                        accommodation.getSourceId(), accommodation.getCity());
                    // A stay whose city is already the destination of any relevant trip is dropped
                    // entirely: no trip is created and its serial numbers are not recorded on any
                    // trip.
                    continue;
                }
                // The new trip gets check-in as start, check-out as end, the stay city as
                // destination and the guest as traveler, but no departure city;
                // completeDepartureCities fills that in after the loop.
                TravelRecord newTrip = createTripFromAccommodation(accommodation);
                // Blank-guest trips are held aside instead of going into result, so they cannot
                // become relevant to, or be matched by, later stays in this loop.
                if (branchB) {
                    // 多人场景下，无真实入住人的INVOICE，插入最后
                    tailTripsForNoGuest.add(newTrip);
                    hasInsert = true;
                } else {
                    // 多人场景下，新增的行程也只插入到当前相关的行程中
                    if (insertTripForGuest(result, newTrip, guestName, isMultiTraveler)) {
                        // hasInsert changes only when a date slot was found. A stay that overlaps
                        // the guest's trips finds no slot and is dropped.
                        hasInsert = true;
                    }
                }
            }
        }

        // 无真实入住人的INVOICE按 endDate 排序后追加
        if (!tailTripsForNoGuest.isEmpty()) {
            // Blank-guest trips are placed after every other trip, ordered by end date with nulls
            // last, wherever their dates fall relative to the existing trips.
            tailTripsForNoGuest.sort(Comparator.comparing(TravelRecord::getEndDate, Comparator.nullsLast(Comparator.naturalOrder())));
            result.addAll(tailTripsForNoGuest);
        }

        logger.info("ATI.insert end, result size: {}", result.size());
        // When stays only matched or extended existing trips, renumbering, city completion,
        // continuity and containment are all skipped, so extensions alone never add transition
        // trips or remove trips.
        if (!hasInsert) {
            return result;
        }

        // 只要有行程被插入，就需要重新编号和补充城市
        resequenceTrips(result);
        // Departure cities must be filled before ensureTripContinuity, which skips any pair whose
        // next trip has an empty from city and takes each guest's first from city as that guest's
        // base city.
        completeDepartureCities(result, tripRequestBills);
        // 按配置保证行程连续性
        // 0-有间隔时插入中转行程，1-有间隔或同日换城时插入中转行程，2-不插入
        int tripContinuityMode = ErStdConfig.getIntValue("tripContinuityMode", 0);
        // The mode defaults to 0 when the setting is absent. Any value other than 1 or 2 behaves
        // like 0, because ensureTripContinuity only tests mode == 2 and mode == 1.
        // removeContainedTrips runs afterwards, so a newly inserted transition trip can itself be
        // removed if another trip with the same cities and travelers covers it.
        ensureTripContinuity(result, isMultiTraveler, tripContinuityMode);
        // 去除被其他行程包含的行程记录
        removeContainedTrips(result, isMultiTraveler);

        // The seq values equal list positions here: resequenceTrips ran above, and both later
        // steps renumber whenever they change the list.
        return result;
    }

    /**
     * 处理无入住日期但有发票日期的住宿记录，以发票日期（checkOutDate）为 endDate 融入行程。
     * 规则：
     * <ul>
     *   <li>同一入住人 + 同一目的地只保留最晚日期；</li>
     *   <li>相关行程中已存在同一目的地：舍弃；</li>
     *   <li>无相关行程，或位于所有相关行程的开始日期之前：插入前面，若最终位于首位则用申请单的 from 城市 / 开始时间覆盖；</li>
     *   <li>位于所有相关行程的结束日期之后：插入到最后一个相关行程之后；</li>
     *   <li>其余（位于行程日期范围内）：舍弃。</li>
     * </ul>
     *
     * @param travelRecords       融入 ORDER/INVOICE 后的行程列表
     * @param noCheckInInvoices   无入住日期但有发票日期的住宿记录
     * @param tripRequestBills    申请单集合
     * @param isMultiTraveler     是否多人同行
     * @return 处理后的行程列表
     */
    public static List<TravelRecord> integrateNoCheckInInvoices(List<TravelRecord> travelRecords,
                                                                List<AccommodationInfo> noCheckInInvoices,
                                                                DynamicObjectCollection tripRequestBills,
                                                                boolean isMultiTraveler) {
        // Copies the list as integrate does; the records stay shared, and the head record may have
        // its from city and start date overwritten below.
        List<TravelRecord> result = travelRecords != null ? new ArrayList<>(travelRecords) : new ArrayList<>();
        if (noCheckInInvoices == null || noCheckInInvoices.isEmpty()) {
            return result;
        }
        logger.info("ATI.integrateNoCheckInInvoices start, travelRecords size: {}, noCheckInInvoices size: {}, isMultiTraveler: {}",
            result.size(), noCheckInInvoices.size(), isMultiTraveler);

        // 按 invoiceDate 升序，相同 key(guest|destination) 只保留最晚
        List<AccommodationInfo> sorted = pickLatestPerGuestCity(noCheckInInvoices);
        // Invoices go in ascending invoice-date order, so successive front insertions keep date
        // order: each new one lands after the earlier front trips and before the guest's first
        // original trip.
        sorted.sort(Comparator.comparing(AccommodationInfo::getCheckOutDate, Comparator.nullsLast(Comparator.naturalOrder())));

        // Both values come from the same request bill: the one with the earliest applystartdate
        // among bills that have an applyfromcity, with the first bill winning ties.
        String firstTripFromCity = extractFirstTripFromCity(tripRequestBills);
        Date firstTripStartDate = extractFirstTripStartDate(tripRequestBills);

        // 追踪"置于最前"的行程，用于最终覆盖首条行程的 from
        List<TravelRecord> frontTrips = new ArrayList<>();

        for (AccommodationInfo invoice : sorted) {
            Date checkOut = invoice.getCheckOutDate();
            // Never true here, because pickLatestPerGuestCity already drops invoices without an
            // invoice date.
            if (checkOut == null) {
                logger.warn("ATI.integrateNoCheckInInvoices skip invoice with null invoiceDate, sourceId: {}", invoice.getSourceId());
                continue;
            }
            String guestName = invoice.getGuestName();
            // Relevant trips include invoice trips inserted earlier in this loop, so a later
            // invoice for a city already placed is dropped by the next check.
            List<TravelRecord> relevant = relevantTrips(result, guestName, isMultiTraveler);

            // 若同入住人同目的地已存在，则摒弃
            if (existsSameDestination(relevant, invoice.getCity())) {
                logger.info("ATI.integrateNoCheckInInvoices skip due to same destination exists, sourceId: {}, city: {}",
                    invoice.getSourceId(), invoice.getCity());
                continue;
            }

            Date minStart = earliestStartDate(relevant);
            Date maxEnd = latestEndDate(relevant);
            LocalDate checkOutDay = toLocalDate(checkOut);
            // noRelevant is also true when relevant trips exist but none has a start or end date,
            // and such invoices are still placed in front. When only maxEnd is known, the before
            // test cannot pass, and only the after test decides.
            boolean noRelevant = minStart == null && maxEnd == null;

            // Comparisons are by calendar day, and an invoice on the same day as the earliest
            // start or the latest end counts as neither before nor after. Example: trips on days
            // 3–6 and 8–10. Invoices on day 1 go in front and day 11 goes after. Day 7 lies inside
            // the overall range and is discarded, even though it falls in a gap.
            if (noRelevant || (minStart != null && checkOutDay.isBefore(toLocalDate(minStart)))) {
                // 在所有行程开始日期之前 / 无行程 → 插到前面
                TravelRecord trip = buildNoCheckInTrip(invoice);
                // frontTrips is updated only after the insert, because insertBeforeForGuest reads
                // it to step past trips placed in front earlier in this pass.
                insertBeforeForGuest(result, trip, guestName, isMultiTraveler, frontTrips);
                frontTrips.add(trip);
                logger.info("ATI.integrateNoCheckInInvoices insert before, sourceId: {}, checkOut: {}",
                    invoice.getSourceId(), checkOut);
            } else if (maxEnd != null && checkOutDay.isAfter(toLocalDate(maxEnd))) {
                // 在所有行程结束日期之后 → 插到最后
                TravelRecord trip = buildNoCheckInTrip(invoice);
                // Lands right after the guest's last trip in list order, which need not be the
                // trip that holds maxEnd.
                insertAfterForGuest(result, trip, guestName, isMultiTraveler);
                logger.info("ATI.integrateNoCheckInInvoices insert after, sourceId: {}, checkOut: {}",
                    invoice.getSourceId(), checkOut);
            } else {
                // 位于行程日期范围内 → 舍弃
                logger.info("ATI.integrateNoCheckInInvoices discard invoice in trip range, sourceId: {}, checkOut: {}",
                    invoice.getSourceId(), checkOut);
            }
        }

        // 若首条行程来自本步骤插入的"无入住日期发票"，覆盖其 from 城市 / 开始时间
        if (!result.isEmpty() && frontTrips.contains(result.get(0))) {
            // Only when a front-inserted invoice trip ends up first in the whole list does it take
            // the request bill's from city and start date. Front trips placed behind another
            // guest's trip keep no start date and no from city.
            TravelRecord head = result.get(0);
            if (StringUtils.isNotBlank(firstTripFromCity)) {
                head.setFrom(new TravelRecord.Location(firstTripFromCity));
            }
            if (firstTripStartDate != null) {
                head.setStartDateStr(TripBuilder.formatDate(firstTripStartDate));
            }
            logger.info("ATI.integrateNoCheckInInvoices set front trip from/start, fromCity: {}, startDate: {}",
                firstTripFromCity, firstTripStartDate);
        }
        // Renumbers only; unlike integrate, this pass fills no other departure cities, inserts no
        // transition trips and removes nothing.
        resequenceTrips(result);

        logger.info("ATI.integrateNoCheckInInvoices end, result size: {}", result.size());
        return result;
    }

    /**
     * 同一入住人 + 同一目的地只保留发票日期最晚的一条无入住日期发票
     */
    private static List<AccommodationInfo> pickLatestPerGuestCity(List<AccommodationInfo> group) {
        // The LinkedHashMap keeps first-seen key order. A strictly newer invoice replaces the
        // stored one, and an equal date keeps the earlier entry. All blank guests share the empty
        // guest key, and the city part is normalized, so 杭州 and 杭州市 for one guest collapse into a
        // single entry.
        Map<String, AccommodationInfo> map = new LinkedHashMap<>();
        for (AccommodationInfo info : group) {
            if (info.getCheckOutDate() == null) {
                continue;
            }
            String guestKey = GuestNameUtils.isBlankGuest(info.getGuestName()) ? "" : info.getGuestName();
            String key = guestKey + "|" + normalizeCity(info.getCity());
            AccommodationInfo exist = map.get(key);
            if (exist == null || getInvoiceDay(info).after(getInvoiceDay(exist))) {
                map.put(key, info);
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Returns null for a null or empty list, and also when no trip has a start date; trips with a
     * null start are ignored.
     */
    private static Date earliestStartDate(List<TravelRecord> trips) {
        Date earliest = null;
        if (CollectionUtils.isEmpty(trips)) {
            return null;
        }

        for (TravelRecord trip : trips) {
            Date s = trip.getStartDate();
            if (s != null && (earliest == null || s.before(earliest))) {
                earliest = s;
            }
        }
        return earliest;
    }

    /**
     * The mirror of earliestStartDate for end dates, with the same null handling.
     */
    private static Date latestEndDate(List<TravelRecord> trips) {
        if (CollectionUtils.isEmpty(trips)) {
            return null;
        }
        Date latest = null;
        for (TravelRecord trip : trips) {
            Date e = trip.getEndDate();
            if (e != null && (latest == null || e.after(latest))) {
                latest = e;
            }
        }
        return latest;
    }

    /**
     * 将无入住日期发票构建为行程：仅设置出差目的地 / 结束时间 / 出差人。
     */
    private static TravelRecord buildNoCheckInTrip(AccommodationInfo info) {
        // The trip has no start date and no from city. It is always marked as built from an
        // accommodation invoice, while addInvoiceSerialNos records serials only for INVOICE
        // sources.
        TravelRecord trip = new TravelRecord();
        // 标记为由住宿发票构建
        trip.setAccommodationInvoiceBuilt(true);
        trip.setTripSource(resolveAccommodationTripSource(info));
        trip.setTo(new TravelRecord.Location(info.getCity()));
        // The invoice date, held in checkOutDate, becomes the trip's end date.
        trip.setEndDateStr(TripBuilder.formatDate(getInvoiceDay(info)));
        String guestName = info.getGuestName();
        if (!GuestNameUtils.isBlankGuest(guestName)) {
            trip.getTravelers().add(guestName);
        }
        addInvoiceSerialNos(trip, info);
        return trip;
    }

    /**
     * 在无入住日期发票应被"置于最前"时插入：
     * 优先插入到该入住人第一个非本轮前置插入的行程之前；
     * 若未找到，则插入到该入住人最后一个前置插入的行程之后；
     * 若仍未找到，则插入到队首
     */
    private static void insertBeforeForGuest(List<TravelRecord> trips, TravelRecord newTrip,
                                             String guestName, boolean isMultiTraveler,
                                             List<TravelRecord> frontTrips) {
        int anchorIdx = -1;  // 第一个非前置插入的相关行程位置
        int lastFrontIdx = -1;   // 最后一个前置插入的相关行程位置
        // Scans in list order and stops at the first relevant trip not placed in front during this
        // pass; front trips seen before it only update lastFrontIdx. Example: [F1, T1] with F1 in
        // frontTrips gives lastFrontIdx 0 and anchorIdx 1, so the new trip goes to index 1,
        // between F1 and T1.
        for (int i = 0; i < trips.size(); i++) {
            TravelRecord t = trips.get(i);
            // 单人模式或无入住人时所有行程都相关，多人模式下须包含该入住人
            boolean belongs = !isMultiTraveler
                || GuestNameUtils.isBlankGuest(guestName)
                || travelersContainsGuest(t.getTravelers(), guestName);
            if (belongs) {
                if (!frontTrips.contains(t)) {
                    anchorIdx = i;
                    break;
                }
                lastFrontIdx = i;
            }
        }
        // lastFrontIdx is used only when every relevant trip is a front trip; index 0 is used only
        // when the guest has no trip at all.
        if (anchorIdx != -1) {
            trips.add(anchorIdx, newTrip);
        } else if (lastFrontIdx != -1) {
            trips.add(lastFrontIdx + 1, newTrip);
        } else {
            trips.add(0, newTrip);
        }
    }

    /**
     * 在无入住日期发票应被"置于最后"时，插入到该入住人最后一个相关行程之后；无相关行程时追加到队尾
     */
    private static void insertAfterForGuest(List<TravelRecord> trips, TravelRecord newTrip,
                                            String guestName, boolean isMultiTraveler) {
        // In single mode, or for a blank guest, every trip counts, so lastIdx becomes the final
        // index and the trip is simply appended.
        int lastIdx = -1;
        for (int i = 0; i < trips.size(); i++) {
            if (!isMultiTraveler || GuestNameUtils.isBlankGuest(guestName)
                || travelersContainsGuest(trips.get(i).getTravelers(), guestName)) {
                lastIdx = i;
            }
        }
        if (lastIdx == -1) {
            trips.add(newTrip);
        } else {
            trips.add(lastIdx + 1, newTrip);
        }
    }

    /**
     * 规范化城市用于 key 比较：去末尾"市"，统一小写
     */
    private static String normalizeCity(String city) {
        // Null or empty cities become the empty string, so all city-less invoices of one guest
        // share a key. The regex is anchored with $, so only one trailing 市 is removed before
        // lowercasing.
        if (kd.bos.util.StringUtils.isEmpty(city)) {
            return "";
        }
        return city.replaceAll("市$", "").toLowerCase();
    }

    /**
     * 取发票日期（存于 checkOutDate）
     */
    private static Date getInvoiceDay(AccommodationInfo info) {
        return info.getCheckOutDate();
    }

    /**
     * INVOICE 来源登记 serialNo，ORDER 来源留空
     */
    private static void addInvoiceSerialNos(TravelRecord trip, AccommodationInfo info) {
        // Merged invoices contribute all their merged source ids instead of the single sourceId.
        // If isMerged is true but the id list is null, sourceId is used.
        if (AccommodationSource.INVOICE != info.getSource()) {
            return;
        }
        if (info.isMerged() && info.getMergedSourceIds() != null) {
            trip.getInvoiceSerialNos().addAll(info.getMergedSourceIds());
        } else {
            trip.addInvoiceSerialNo(info.getSourceId());
        }
    }

    /**
     * Delegates to extractEarliestDepartureCity, so the city comes from the same bill that
     * extractFirstTripStartDate picks.
     */
    private static String extractFirstTripFromCity(DynamicObjectCollection tripRequestBills) {
        return extractEarliestDepartureCity(tripRequestBills);
    }

    /**
     * Bills without an applyfromcity are ignored even when their start is earlier. The test uses
     * the same strict before as extractEarliestDepartureCity, so both methods settle on one bill.
     */
    private static Date extractFirstTripStartDate(DynamicObjectCollection tripRequestBills) {
        if (tripRequestBills == null || tripRequestBills.isEmpty()) {
            return null;
        }
        Date earliestDate = null;
        for (DynamicObject bill : tripRequestBills) {
            Date startDate = bill.getDate("applystartdate");
            DynamicObject fromcity = bill.getDynamicObject("applyfromcity");
            if (startDate != null && (earliestDate == null || startDate.before(earliestDate)) && fromcity != null) {
                earliestDate = startDate;
            }
        }
        return earliestDate;
    }

    /**
     * 去除包含关系（不去除重复）
     * 如果行程A和行程B满足以下所有条件，则移除行程A：
     * 1. 行程A的开始和结束日期完全在行程B的开始和结束日期内
     * 2. 行程A和B的出发地和目的地名称相同
     * 3. 如果是多人模式，需要行程A和B的入住人相同
     * 说明：
     * - 同一天开始和结束的行程，算作行程A包含于行程B
     * - 如果开始结束时间完全相同，算作提前出现的一方包含后一方
     * - 不参与对比的行程保持原样，参与对比的行程中，剔除被包含的
     *
     * @param trips 行程列表（会被原地修改，被包含的行程会被移除）
     * @param isMultiTraveler 是否多人同行
     */
    private static void removeContainedTrips(List<TravelRecord> trips, boolean isMultiTraveler) {
        if (trips == null || trips.size() <= 1) {
            return;
        }

        // 记录要移除的行程索引
        Set<Integer> toRemove = new HashSet<>();

        // 遍历所有行程对，找出包含关系
        for (int i = 0; i < trips.size(); i++) {
            // 如果行程已被标记为移除，跳过
            if (toRemove.contains(i)) {
                continue;
            }

            // For each trip a not yet removed, the inner loop looks for another unremoved trip b
            // with the same travelers (multi mode only), the same from city and the same to city,
            // whose day range covers a's. Both city names must be non-empty, because isCityMatch
            // returns false on empty, so a trip with a blank from city is never removed.
            TravelRecord a = trips.get(i);
            Date aStart = a.getStartDate();
            Date aEnd = a.getEndDate();

            // 如果行程A的时间无效，跳过
            if (aStart == null || aEnd == null) {
                continue;
            }

            // j covers the whole list, so a trip can be contained by one placed before or after
            // it.
            for (int j = 0; j < trips.size(); j++) {
                // 跳过自身和已标记移除的行程
                if (i == j || toRemove.contains(j)) {
                    continue;
                }

                TravelRecord b = trips.get(j);

                // 检查入住人是否相同（多人模式）
                if (isMultiTraveler && !isSameTravelers(a.getTravelers(), b.getTravelers())) {
                    continue;
                }

                // 检查出发地是否相同
                if (!isCityMatch(a.getFromCity(), b.getFromCity())) {
                    continue;
                }

                // 检查目的地是否相同
                if (!isCityMatch(a.getToCity(), b.getToCity())) {
                    continue;
                }

                Date bStart = b.getStartDate();
                Date bEnd = b.getEndDate();

                // 如果行程B的时间无效，跳过
                if (bStart == null || bEnd == null) {
                    continue;
                }

                // 将日期转换为 LocalDate 便于比较（忽略时分秒）
                LocalDate aStartDay = toLocalDate(aStart);
                LocalDate aEndDay = toLocalDate(aEnd);
                LocalDate bStartDay = toLocalDate(bStart);
                LocalDate bEndDay = toLocalDate(bEnd);

                // 检查行程A的开始和结束日期是否都在行程B的开始和结束日期内
                boolean contained = !aStartDay.isBefore(bStartDay) && !aEndDay.isAfter(bEndDay);
                // Both bounds are inclusive and compared by day. Example: a on days 2–3 and b on
                // days 1–5 with the same cities; a starts no earlier and ends no later than b, so
                // a is contained. A single-day trip on day 5 is also contained in b.
                if (contained) {
                    // 特殊处理：如果开始结束时间完全相同，算作提前出现的一方包含后一方
                    boolean equalRange = aStartDay.equals(bStartDay) && aEndDay.equals(bEndDay);
                    // For identical day ranges, the later trip is the one removed. When i is the
                    // earlier index, the pair is skipped here. When the outer loop reaches the
                    // later trip, it finds the earlier one as its container and merges into it, so
                    // the first copy survives.
                    if (equalRange && j > i) {
                        continue;   // 行程B在后，留待处理行程B时将其移除
                    }

                    // 合并发票和费用明细，避免数据丢失
                    mergeTripData(a, b);
                    // 标记行程A要被移除
                    toRemove.add(i);
                    logger.info("ATI.removeContainedTrips, remove trip seq: {}, contained by trip seq: {}, merged data to b",
                        a.getSeq(), b.getSeq());
                    // Stops at the first container found, so a's data is merged into exactly one
                    // trip.
                    break;
                }
            }
        }

        // 移除被包含的行程
        if (!toRemove.isEmpty()) {
            // The list is rebuilt in place, so the caller's list object, result in integrate,
            // reflects the removals.
            List<TravelRecord> filtered = new ArrayList<>(trips.size() - toRemove.size());
            for (int i = 0; i < trips.size(); i++) {
                if (!toRemove.contains(i)) {
                    filtered.add(trips.get(i));
                }
            }

            trips.clear();
            trips.addAll(filtered);

            // 重新排序序号
            resequenceTrips(trips);

            logger.info("ATI.removeContainedTrips, removed count: {}, result size: {}", toRemove.size(), trips.size());
        }
    }

    /**
     * 将源行程的发票和费用明细合并到目标行程中
     * 避免在移除被包含行程时丢失数据
     *
     * @param src 源行程（将被移除的行程）
     * @param dst 目标行程（保留的行程）
     */
    private static void mergeTripData(TravelRecord src, TravelRecord dst) {
        // src is the trip being removed and dst the one kept; only dst gains data, and src is left
        // as it was.
        if (src == null || dst == null) {
            return;
        }

        // 1. 合并发票序号（Set 去重）
        if (CollectionUtils.isNotEmpty(src.getInvoiceSerialNos())) {
            // Blank serials, serials already on dst and repeats within src are skipped; new ones
            // go through dst.addInvoiceSerialNo in src's order.
            Set<String> existing = new HashSet<>(dst.getInvoiceSerialNos());
            for (String serialNo : src.getInvoiceSerialNos()) {
                if (StringUtils.isNotBlank(serialNo) && existing.add(serialNo)) {
                    dst.addInvoiceSerialNo(serialNo);
                }
            }
        }

        // 2. 合并酒店费用明细
        List<HotelBill> srcHotelBills = src.getHotelBills();
        if (CollectionUtils.isNotEmpty(srcHotelBills)) {
            // Hotel and vehicle lines are appended as they are, with no duplicate check.
            dst.getHotelBills().addAll(srcHotelBills);
        }

        // 3. 合并行程交通费用明细
        List<VehicleItineraty> srcVehicleItineratys = src.getVehicleItineratys();
        if (CollectionUtils.isNotEmpty(srcVehicleItineratys)) {
            dst.getVehicleItineratys().addAll(srcVehicleItineratys);
        }

        // 4. 合并发票Map（目标已有的key不覆盖）
        if (src.getInvoiceMap() != null && !src.getInvoiceMap().isEmpty()) {
            // Entries already on dst win, and null keys from src are skipped.
            Map<String, Object> dstMap = dst.getInvoiceMap();
            for (Map.Entry<String, Object> entry : src.getInvoiceMap().entrySet()) {
                if (entry.getKey() != null && !dstMap.containsKey(entry.getKey())) {
                    dst.addInvoiceMap(entry.getKey(), entry.getValue());
                }
            }
        }

        // 5. 合并 from/to Location 的发票序号列表
        // from 合并
        mergeLocationInvoices(src.getFrom(), dst.getFrom());
        // to 合并
        mergeLocationInvoices(src.getTo(), dst.getTo());
    }

    /**
     * 合并两个 Location 的发票序号列表
     *
     * @param src 源位置（将被合并的位置）
     * @param dst 目标位置（保留的位置）
     */
    private static void mergeLocationInvoices(TravelRecord.Location src, TravelRecord.Location dst) {
        // Merges only when both trips have that Location; if dst has none, src's location invoices
        // are not carried over.
        if (src == null || dst == null) {
            return;
        }

        // 合并 fromInvoices
        if (src.fromInvoices != null && !src.fromInvoices.isEmpty()) {
            // New entries are appended to the list returned by dst's getter, skipping blanks and
            // values already present.
            List<String> dstFrom = dst.getfromInvoices();
            Set<String> existing = new HashSet<>(dstFrom);
            for (String s : src.fromInvoices) {
                if (StringUtils.isNotBlank(s) && existing.add(s)) {
                    dstFrom.add(s);
                }
            }
        }

        // 合并 toInvoices
        if (src.toInvoices != null && !src.toInvoices.isEmpty()) {
            List<String> dstTo = dst.gettoInvoices();
            Set<String> existing = new HashSet<>(dstTo);
            for (String s : src.toInvoices) {
                if (StringUtils.isNotBlank(s) && existing.add(s)) {
                    dstTo.add(s);
                }
            }
        }
    }

    /**
     * 将 Date 转换为 LocalDate（忽略时分秒）
     *
     * @param date 日期
     * @return LocalDate
     */
    private static LocalDate toLocalDate(Date date) {
        // Uses the JVM default time zone, the same zone Calendar.getInstance uses in
        // formatDateToDay and calculateDaysDiff, so all day comparisons agree. A null date throws
        // NullPointerException, which is why every caller checks for null first.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 判断两组入住人是否相同
     * 相同包括：①完全同一个人 ②同一批多人
     *
     * @param a 入住人列表A
     * @param b 入住人列表B
     * @return 两组入住人是否相同
     */
    private static boolean isSameTravelers(List<String> a, List<String> b) {
        // Null or empty lists never count as the same, so trips without travelers are never paired
        // in multi mode. After the size check the lists are compared as sets, so order is ignored.
        // Names are compared exactly, not through GuestNameUtils.isSameGuestName.
        if (CollectionUtils.isEmpty(a) || CollectionUtils.isEmpty(b)) {
            return false;
        }
        if (a.size() != b.size()) {
            return false;
        }
        return new HashSet<>(a).equals(new HashSet<>(b));
    }

    /**
     * 去重：ORDER优先，同一组(checkInDate+checkOutDate+city+入住人)只保留ORDER，无ORDER才保留INVOICE
     */
    private static List<AccommodationInfo> deduplicateAccommodations(List<AccommodationInfo> accommodations, boolean isMultiTraveler) {
        List<AccommodationInfo> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // 第一遍：优先处理ORDER
        for (AccommodationInfo info : accommodations) {
            if (info.getSource() == AccommodationSource.ORDER) {
                String key = buildDedupeKey(info, isMultiTraveler);
                if (seen.add(key)) {
                    result.add(info);
                } else {
                    logger.info("ATI dedup skip ORDER, key: {}, sourceId: {}", key, info.getSourceId());
                }
            }
        }

        // 第二遍：处理INVOICE（跳过已被ORDER替代的）
        for (AccommodationInfo info : accommodations) {
            if (info.getSource() == AccommodationSource.INVOICE) {
                String key = buildDedupeKey(info, isMultiTraveler);
                if (seen.add(key)) {
                    result.add(info);
                } else {
                    logger.info("ATI dedup skip INVOICE, key: {}, sourceId: {}", key, info.getSourceId());
                }
            }
        }

        return result;
    }

    /**
     * 构建去重key：checkInDate + checkOutDate + city
     * 多人场景下附加入住人姓名，单人模式忽略入住人
     */
    private static String buildDedupeKey(AccommodationInfo info, boolean isMultiTraveler) {
        // The key has the shape checkInDay_checkOutDay_city, plus _guest in multi mode. The city
        // is used raw, not normalized, so 上海 and 上海市 give different keys.
        StringBuilder sb = new StringBuilder();
        if (info.getCheckInDate() != null) {
            sb.append(formatDateToDay(info.getCheckInDate()));
        }
        sb.append("_");
        if (info.getCheckOutDate() != null) {
            sb.append(formatDateToDay(info.getCheckOutDate()));
        }
        sb.append("_");
        sb.append(info.getCity() != null ? info.getCity() : "");
        if (isMultiTraveler) {
            sb.append("_");
            String guestName = info.getGuestName();
            // Appending # and the sourceId makes each blank-guest invoice's key depend on its own
            // source id, so such invoices collapse only with ones sharing that id.
            if (GuestNameUtils.isBlankGuest(guestName)) {
                // 无真实入住人的INVOICE：以 sourceId 参与去重，避免不同身份被误去重
                sb.append("#").append(info.getSourceId());
            } else {
                sb.append(guestName.trim());
            }
        }
        return sb.toString();
    }

    /**
     * 格式化日期到天（用于去重key，忽略时分秒）
     */
    private static String formatDateToDay(Date date) {
        // Calendar months are zero-based, hence the +1; the default time zone matches toLocalDate.
        if (date == null) {
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return String.format("%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 获取与给定入住人相关的行程列表
     * - 单人模式或住宿入住人为空：返回所有行程
     * - 多人模式：筛选出包含该入住人的行程
     */
    private static List<TravelRecord> relevantTrips(List<TravelRecord> trips, String guestName, boolean isMultiTraveler) {
        // Single mode and blank guests get the passed list itself, not a copy. Multi mode builds a
        // new filtered list on every call.
        if (!isMultiTraveler) {
            return trips;
        }
        if (GuestNameUtils.isBlankGuest(guestName)) {
            return trips;
        }
        List<TravelRecord> relevant = new ArrayList<>();
        for (TravelRecord trip : trips) {
            if (travelersContainsGuest(trip.getTravelers(), guestName)) {
                relevant.add(trip);
            }
        }
        return relevant;
    }

    /**
     * 判断行程的travelers中是否包含指定入住人
     */
    private static boolean travelersContainsGuest(List<String> travelers, String guestName) {
        // Each traveler is compared through GuestNameUtils.isSameGuestName, unlike the exact set
        // comparison in isSameTravelers; a blank guest never matches.
        if (CollectionUtils.isEmpty(travelers) || GuestNameUtils.isBlankGuest(guestName)) {
            return false;
        }
        for (String t : travelers) {
            if (GuestNameUtils.isSameGuestName(t, guestName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断relevant的行程中目的地是否已存在（去除"市"后缀后比较）
     */
    private static boolean existsSameDestination(List<TravelRecord> relevant, String city) {
        // Only destinations count, not departure cities, and an empty city never matches.
        if (CollectionUtils.isEmpty(relevant) || kd.bos.util.StringUtils.isEmpty(city)) {
            return false;
        }
        for (TravelRecord trip : relevant) {
            if (isCityMatch(trip.getToCity(), city)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将新行程按日期插入到该入住人相关行程之前、之间或之后的空档中；
     * 无合适空档时不插入并返回false
     */
    private static boolean insertTripForGuest(List<TravelRecord> trips, TravelRecord newTrip, String guestName, boolean isMultiTraveler) {
        Date checkInDate = newTrip.getStartDate();
        Date checkOutDate = newTrip.getEndDate();
        // An empty list, or a trip missing either date, is appended at the end and reported as
        // inserted.
        if (trips.isEmpty() || checkInDate == null || checkOutDate == null) {
            trips.add(newTrip);
            return true;
        }
        // These are positions in the full list, so the new trip is placed among all trips while
        // only the guest's own trips decide the slot.
        List<Integer> relevantIndexes = new ArrayList<>();
        for (int i = 0; i < trips.size(); i++) {
            if (!isMultiTraveler || travelersContainsGuest(trips.get(i).getTravelers(), guestName)) {
                relevantIndexes.add(i);
            }
        }
        if (relevantIndexes.isEmpty()) {
            // 该入住人原无任何行程，追加到队尾
            trips.add(newTrip);
            logger.info("ATI.insertTripForGuest no existing trip for guest, append to tail, guest: {}", guestName);
            return true;
        }
        // 尝试插入前面
        int insertIndex = -1;
        int firstIdx = relevantIndexes.get(0);
        Date firstStart = trips.get(firstIdx).getStartDate();
        // Before-slot: check-out no later than the first relevant trip's start, compared as full
        // Date values. Example: relevant trips on days 5–7 and 10–12; a stay on days 2–5 ends no
        // later than day 5, so it goes in at the first relevant index.
        if (firstStart != null && !checkOutDate.after(firstStart)) {
            insertIndex = firstIdx;
        }
        // 尝试插入中间
        if (insertIndex == -1) {
            // Between-slot: check-in not before the current end and check-out not after the next
            // start. A stay on days 7–10 fits the example and lands right after the first trip
            // (cur + 1), even when other guests' trips sit between the two.
            for (int k = 0; k + 1 < relevantIndexes.size(); k++) {
                int cur = relevantIndexes.get(k);
                int next = relevantIndexes.get(k + 1);
                Date curEnd = trips.get(cur).getEndDate();
                Date nextStart = trips.get(next).getStartDate();
                boolean afterCur = curEnd != null && !checkInDate.before(curEnd);
                boolean beforeNext = nextStart != null && !checkOutDate.after(nextStart);
                if (afterCur && beforeNext) {
                    insertIndex = cur + 1;
                    break;
                }
            }
        }
        // 尝试插入后面
        if (insertIndex == -1) {
            // After-slot: check-in no earlier than the last relevant end. A stay overlapping any
            // relevant trip, such as days 6–8, finds no slot and the method returns false.
            int lastIdx = relevantIndexes.get(relevantIndexes.size() - 1);
            Date lastEnd = trips.get(lastIdx).getEndDate();
            if (lastEnd != null && !checkInDate.before(lastEnd)) {
                insertIndex = lastIdx + 1;
            }
        }
        if (insertIndex == -1) {
            logger.info("ATI.insertTripForGuest skip (no valid slot), guest: {}, checkInDate: {}, checkOutDate: {}",
                guestName, checkInDate, checkOutDate);
            return false;
        }
        trips.add(insertIndex, newTrip);
        logger.info("ATI.insertTripForGuest at index: {}, guest: {}, checkInDate: {}, checkOutDate: {}",
            insertIndex, guestName, checkInDate, checkOutDate);
        return true;
    }

    /**
     * 若住宿城市与最后一个相关行程的目的地相同、入住日落在该行程期间且退房日晚于其结束日，
     * 则将该行程结束日期延长到退房日
     */
    private static boolean tryExtendLastTripForGuest(List<TravelRecord> relevant, AccommodationInfo accommodation) {
        if (CollectionUtils.isEmpty(relevant)) {
            return false;
        }
        // 只检查最后一个行程
        TravelRecord lastTrip = relevant.get(relevant.size() - 1);
        Date startDate = lastTrip.getStartDate();
        Date endDate = lastTrip.getEndDate();
        Date checkInDate = accommodation.getCheckInDate();
        Date checkOutDate = accommodation.getCheckOutDate();
        if (startDate == null || endDate == null || checkInDate == null || checkOutDate == null) {
            return false;
        }
        if (!isCityMatch(lastTrip.getToCity(), accommodation.getCity())) {
            return false;
        }
        // 只扩展：startDate <= checkInDate <= endDate < checkOutDate 的情况
        LocalDate startDay = toLocalDate(startDate);
        LocalDate endDay = toLocalDate(endDate);
        LocalDate checkInDay = toLocalDate(checkInDate);
        LocalDate checkOutDay = toLocalDate(checkOutDate);
        boolean inRange = !checkInDay.isBefore(startDay) && !checkInDay.isAfter(endDay);
        if (!inRange) {
            return false;
        }
        if (!checkOutDay.isAfter(endDay)) {
            return false;
        }
        extendTripEndDateIfLater(lastTrip, checkOutDate);
        attachInvoiceSerialNos(lastTrip, accommodation);
        logger.info("ATI.tryExtendLastTripForGuest extended last trip endDate to: {}, city: {}, sourceId: {}",
            lastTrip.getEndDateStr(), accommodation.getCity(), accommodation.getSourceId());
        return true;
    }

    /**
     * 若住宿退房日晚于行程结束日期，则将行程结束日期延后到退房日
     *
     * @param trip 行程
     * @param checkOutDate 住宿退房日
     */
    private static void extendTripEndDateIfLater(TravelRecord trip, Date checkOutDate) {
        // Moves the end only later, never earlier, and compares by day, so a later time on the
        // same day does not count.
        if (trip == null || checkOutDate == null || trip.getEndDate() == null) {
            return;
        }
        if (toLocalDate(checkOutDate).isAfter(toLocalDate(trip.getEndDate()))) {
            trip.setEndDateStr(TripBuilder.formatDate(checkOutDate));
            logger.info("ATI extended trip endDate to accommodation checkOut: {}", trip.getEndDateStr());
        }
    }

    /**
     * 住宿记录是INVOICE来源时，把住宿的 sourceId 关联到行程（invoiceSerialNos）
     */
    private static void attachInvoiceSerialNos(TravelRecord trip, AccommodationInfo accommodation) {
        // Follows the same rule as addInvoiceSerialNos: merged source ids when present, otherwise
        // the single sourceId. ORDER stays attach nothing.
        if (trip == null || AccommodationSource.INVOICE != accommodation.getSource()) {
            return;
        }
        if (accommodation.isMerged() && accommodation.getMergedSourceIds() != null) {
            trip.getInvoiceSerialNos().addAll(accommodation.getMergedSourceIds());
        } else {
            trip.addInvoiceSerialNo(accommodation.getSourceId());
        }
    }

    /**
     * 查找匹配的行程
     * 匹配条件：1. 行程结束日期与住宿结束日期相差不超过1天 2. 行程目的地与住宿城市相同
     * 3. 入住日期与行程开始日期或结束日期相差不超过1天
     */
    private static TravelRecord findMatchingTrip(List<TravelRecord> trips, AccommodationInfo accommodation) {
        // Returns the first trip in list order that passes every check. Example: trip on days
        // 10–14 to 上海 and a stay on days 12–15 in 上海. The end days differ by 1 and the cities
        // match, but check-in is 2 days from both start and end, so there is no match. A stay on
        // days 13–15 matches, being 1 day from the end.
        for (TravelRecord trip : trips) {
            Date tripEndDate = trip.getEndDate();
            Date accommodationCheckOut = accommodation.getCheckOutDate();

            // 如果日期字段为空，跳过
            if (tripEndDate == null || accommodationCheckOut == null) {
                continue;
            }

            // 计算结束日期的天数差
            int daysDiff = calculateDaysDiff(tripEndDate, accommodationCheckOut);
            // The difference counts in either direction, because calculateDaysDiff returns an
            // absolute value.
            if (daysDiff > 1) {
                continue;
            }

            String tripToCity = trip.getToCity();
            String accommodationCity = accommodation.getCity();
            if (!isCityMatch(tripToCity, accommodationCity)) {
                continue;
            }

            // 入住日期与行程开始或结束日期相差不超过1天
            Date tripStartDate = trip.getStartDate();
            Date accommodationCheckIn = accommodation.getCheckInDate();
            if (tripStartDate == null || accommodationCheckIn == null) {
                continue;
            }

            int checkInDiffFromStart = calculateDaysDiff(tripStartDate, accommodationCheckIn);
            int checkInDiffFromEnd = calculateDaysDiff(tripEndDate, accommodationCheckIn);
            if (checkInDiffFromStart <= 1 || checkInDiffFromEnd <= 1) {
                return trip;
            }
        }
        return null;
    }

    /**
     * 计算两个日期之间的天数差
     */
    private static int calculateDaysDiff(Date date1, Date date2) {
        // A null input returns Integer.MAX_VALUE, which fails every '<= 1' test in
        // findMatchingTrip.
        if (date1 == null || date2 == null) {
            return Integer.MAX_VALUE;
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // 计算天数差
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        // Starts from the day-of-year difference, then adds the length of each whole year from
        // year1 up to year2, or subtracts when date1's year is later. Example: date1 on 31
        // December of a common year (day 365) and date2 on 2 January of the next (day 2) give 2 -
        // 365 + 365 = 2. Time of day is ignored.
        int daysDiff = day2 - day1;
        for (int year = year1; year < year2; year++) {
            boolean isLeapYear = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
            daysDiff += isLeapYear ? 366 : 365;
        }
        // date1 晚于 date2 所在年份时反向扣减
        for (int year = year2; year < year1; year++) {
            boolean isLeapYear = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
            daysDiff -= isLeapYear ? 366 : 365;
        }

        return Math.abs(daysDiff);
    }

    /**
     * 判断两个城市名称是否匹配（去除"市"后缀后比较）
     */
    private static boolean isCityMatch(String city1, String city2) {
        // Empty names never match, not even two empty ones. One trailing 市 is stripped from each
        // side before a case-insensitive compare, so 北京 matches 北京市.
        if (kd.bos.util.StringUtils.isEmpty(city1) || kd.bos.util.StringUtils.isEmpty(city2)) {
            return false;
        }

        // 去除"市"后缀
        city1 = city1.replaceAll("市$", "");
        city2 = city2.replaceAll("市$", "");

        return city1.equalsIgnoreCase(city2);
    }

    /**
     * 判断住宿天数是否与行程天数相同
     */
    private static boolean isSameDaysAsTrip(AccommodationInfo accommodation, TravelRecord trip) {
        // Compares day counts only, not which days: a stay on days 2–5 and a trip on days 1–4 both
        // span 3 days and count as the same, which makes integrate skip the extension.
        if (accommodation == null || trip == null) {
            return false;
        }

        Date checkIn = accommodation.getCheckInDate();
        Date checkOut = accommodation.getCheckOutDate();
        if (checkIn == null || checkOut == null || trip.getStartDate() == null || trip.getEndDate() == null) {
            return false;
        }

        // 计算住宿天数
        int stayDays = calculateDaysDiff(checkIn, checkOut);

        // 计算行程天数
        int tripDays = calculateTripDays(trip);

        return stayDays == tripDays;
    }

    /**
     * 计算行程天数
     */
    private static int calculateTripDays(TravelRecord trip) {
        // Returns 0 without dates, and a trip that starts and ends on the same day also gives 0.
        Date startDate = trip.getStartDate();
        Date endDate = trip.getEndDate();
        if (startDate == null || endDate == null) {
            return 0;
        }
        return calculateDaysDiff(startDate, endDate);
    }

    /**
     * 根据住宿信息创建行程
     */
    private static TravelRecord createTripFromAccommodation(AccommodationInfo accommodation) {
        // Unlike buildNoCheckInTrip, this sets a start date and marks the trip invoice-built only
        // for INVOICE sources; the from city is left empty.
        TravelRecord trip = new TravelRecord();
        trip.setTripSource(resolveAccommodationTripSource(accommodation));

        // 设置日期
        trip.setStartDateStr(TripBuilder.formatDate(accommodation.getCheckInDate()));
        trip.setEndDateStr(TripBuilder.formatDate(accommodation.getCheckOutDate()));

        // 设置目的地
        trip.setTo(new TravelRecord.Location(accommodation.getCity()));

        // 设置入住人
        if (!GuestNameUtils.isBlankGuest(accommodation.getGuestName())) {
            trip.getTravelers().add(accommodation.getGuestName());
        }

        // INVOICE 来源：标记为由住宿发票构建，并登记发票序号
        if (AccommodationSource.INVOICE == accommodation.getSource()) {
            trip.setAccommodationInvoiceBuilt(true);
            if (accommodation.isMerged() && accommodation.getMergedSourceIds() != null) {
                trip.getInvoiceSerialNos().addAll(accommodation.getMergedSourceIds());
            } else {
                trip.addInvoiceSerialNo(accommodation.getSourceId());
            }
        }

        return trip;
    }

    /**
     * 行程来源：ORDER -> HOTEL_ORDER，其它 -> HOTEL_INVOICE
     */
    private static String resolveAccommodationTripSource(AccommodationInfo info) {
        // Null info, or any source other than ORDER, maps to HOTEL_INVOICE.
        if (info != null && AccommodationSource.ORDER == info.getSource()) {
            return TripSourceEnum.HOTEL_ORDER.getValue();
        }
        return TripSourceEnum.HOTEL_INVOICE.getValue();
    }

    /**
     * 将新行程插入到合适位置
     */
    private static void insertTrip(List<TravelRecord> trips, TravelRecord newTrip) {
        // Appends when the list is empty or the new trip lacks a date. Otherwise it takes the
        // first i where the trip fits after trip i and before trip i + 1, with a missing date
        // counting as no limit, and appends when nothing fits. The trip is never placed at index 0
        // and never refused.
        if (trips.isEmpty()) {
            trips.add(newTrip);
            return;
        }

        Date checkInDate = newTrip.getStartDate();
        Date checkOutDate = newTrip.getEndDate();
        if (checkInDate == null || checkOutDate == null) {
            trips.add(newTrip);
            return;
        }

        int insertIndex = -1;

        // 找到合适的插入位置
        for (int i = 0; i < trips.size(); i++) {
            TravelRecord currentTrip = trips.get(i);
            Date currentEndDate = currentTrip.getEndDate();
            Date nextStartDate = (i + 1 < trips.size()) ? trips.get(i + 1).getStartDate() : null;

            // 条件：入住日期不早于当前行程结束日期，退房日期不晚于下一行程开始日期
            boolean validWithCurrent = (currentEndDate == null || !checkInDate.before(currentEndDate));
            boolean validWithNext = (nextStartDate == null || !checkOutDate.after(nextStartDate));

            if (validWithCurrent && validWithNext) {
                insertIndex = i + 1;
                break;
            }
        }

        if (insertIndex == -1) {
            insertIndex = trips.size();
        }

        trips.add(insertIndex, newTrip);
        logger.info("ATI.insertTrip at index: {}, checkInDate: {}, checkOutDate: {}", insertIndex, checkInDate, checkOutDate);
    }

    /**
     * 按开始日期排序
     */
    private static void sortByStartDate(List<TravelRecord> trips) {
        // Null start dates sort last; List.sort is stable, so trips with equal starts keep their
        // relative order.
        trips.sort(Comparator.comparing(TravelRecord::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())));
    }

    /**
     * 重新排序行程序号
     */
    private static void resequenceTrips(List<TravelRecord> trips) {
        // Seq is set to the list index, starting at 0.
        for (int i = 0; i < trips.size(); i++) {
            trips.get(i).setSeq(i);
        }
    }

    /**
     * 完整补充所有空白的出发地城市
     * 补充逻辑：
     * - 第一个行程的fromCity使用firstDepartureCity
     * - 其它行程的fromCity使用前一个行程的toCity
     *
     * @param trips 行程列表
     * @param tripRequestBills 差旅申请单列表
     */
    private static void completeDepartureCities(List<TravelRecord> trips, DynamicObjectCollection tripRequestBills) {
        if (trips.isEmpty()) {
            return;
        }

        // 从申请单提取最早日期的第一个出行的出发城市
        String firstDepartureCity = extractEarliestDepartureCity(tripRequestBills);

        // 补充所有空白的from城市（遵循"上一行程目的地 = 本行程出发地"）
        // 按 traveler 独立沿袭目的地，避免多人模式下“这个人去上海，那个人去北京，后续行程的from不知如何补齐”
        Map<String, String> lastDestinationByGuest = Maps.newHashMapWithExpectedSize(trips.size());
        // State is kept per traveler key. A guest's first trip takes the request-bill city, and
        // later trips take that guest's previous destination. Example: [A →上海], [B →北京], then [A
        // with a blank from →杭州]; the third trip gets from 上海, not 北京.
        Set<String> guestSeen = Sets.newHashSetWithExpectedSize(trips.size());
        for (int i = 0; i < trips.size(); i++) {
            TravelRecord currentTrip = trips.get(i);
            String guestKey = travelerKey(currentTrip);
            String currentFromCity = currentTrip.getFromCity();

            // 补齐 from 城市
            if (kd.bos.util.StringUtils.isBlank(currentFromCity)) {
                // Only blank from cities are filled. A trip that already has a from city still
                // marks its guest as seen and updates that guest's last destination.
                if (!guestSeen.contains(guestKey)) {
                    // 该 traveler 第一次出现，使用全局 firstDepartureCity
                    if (StringUtils.isNotBlank(firstDepartureCity)) {
                        currentTrip.setFrom(new TravelRecord.Location(firstDepartureCity));
                        logger.info("ATI.completeDepartureCities, guest: {}, first trip set from to firstDepartureCity: {}",
                            guestKey, firstDepartureCity);
                    } else {
                        logger.warn("ATI.completeDepartureCities, guest: {}, first trip firstDepartureCity is null, from city remains empty",
                            guestKey);
                    }
                } else {
                    // 该 traveler 已见过之前行程，from = 该 traveler 最近一次 toCity
                    String previousDestination = lastDestinationByGuest.get(guestKey);
                    if (StringUtils.isNotBlank(previousDestination)) {
                        currentTrip.setFrom(new TravelRecord.Location(previousDestination));
                        logger.info("ATI.completeDepartureCities, guest: {}, trip seq: {}, set from to previousDestination: {}",
                            guestKey, i, previousDestination);
                    } else {
                        logger.warn("ATI.completeDepartureCities, guest: {}, trip seq: {}, previousDestination is null, from city remains empty",
                            guestKey, i);
                    }
                }
            }

            guestSeen.add(guestKey);
            // Recorded even when toCity is null or blank, in which case the guest's next blank
            // from city stays empty.
            lastDestinationByGuest.put(guestKey, currentTrip.getToCity());
        }

        // 警告：列举所有仍为空的from城市行程
        checkEmptyDepartureCities(trips);
    }

    /**
     * 取第一个 traveler 的姓名作为沿袭目的地的 key；travelers 为空时使用空串
     */
    private static String travelerKey(TravelRecord trip) {
        // Multi-person trips are keyed by their first traveler only, so a trip [A, B] shares state
        // with A's solo trips but not with B's. Trips with no travelers all share the empty key.
        List<String> travelers = trip.getTravelers();
        if (CollectionUtils.isEmpty(travelers)) {
            return "";
        }
        String first = travelers.get(0);
        return StringUtils.isNotBlank(first) ? first : "";
    }

    /**
     * 从申请单中提取最早日期的第一个出行的出发城市
     */
    private static String extractEarliestDepartureCity(DynamicObjectCollection tripRequestBills) {
        if (tripRequestBills == null || tripRequestBills.isEmpty()) {
            logger.info("ATI.extractEarliestDepartureCity, tripRequestBills is empty");
            return null;
        }

        Date earliestDate = null;
        String earliestCity = null;

        for (DynamicObject bill : tripRequestBills) {
            // 获取申请单的开始日期和出发城市
            Date startDate = bill.getDate("applystartdate");
            DynamicObject fromcity = bill.getDynamicObject("applyfromcity");

            // Ties on the start date keep the first bill. Bills without a from city never become
            // the earliest, even when their date is earlier.
            if (startDate != null && (earliestDate == null || startDate.before(earliestDate))) {
                // 只采用出发城市非空的申请单
                if (fromcity != null) {
                    earliestDate = startDate;
                    earliestCity = fromcity.getLocaleString("name").getLocaleValue();
                }
            }
        }
        logger.info("ATI.extractEarliestDepartureCity, result: {}, earliestDate: {}", earliestCity, earliestDate);
        return earliestCity;
    }

    /**
     * 警告：列举所有出发地为空的行程
     */
    private static void checkEmptyDepartureCities(List<TravelRecord> trips) {
        // Only logs; the list is not changed.
        for (TravelRecord trip : trips) {
            if (kd.bos.util.StringUtils.isBlank(trip.getFromCity())) {
                logger.warn("ATI.checkEmptyDepartureCities, trip seq: {} has empty fromCity, startDate: {}, endDate: {}, toCity: {}",
                    trip.getSeq(), trip.getStartDate(), trip.getEndDate(), trip.getToCity());
            }
        }
    }

    /**
     * 确保行程连续性：相邻行程的目的地与出发地不一致时，按模式插入中转行程
     *
     * <p>支持三种模式：
     * <ul>
     *     <li>模式0（默认）：仅当相邻行程之间有间隔时插入中转行程</li>
     *     <li>模式1：当相邻行程之间有间隔，或同一天出现多个目的地时插入中转行程</li>
     *     <li>模式2：不插入中转行程（直接return）</li>
     * </ul>
     *
     * @param trips 行程列表
     * @param isMultiTraveler 是否多人同行
     * @param mode 连续性模式（0-间隔时插入，1-间隔或同日时插入，2-不插入）
     */
    private static void ensureTripContinuity(List<TravelRecord> trips, boolean isMultiTraveler, int mode) {
        // 模式2 在入口处直接返回
        if (mode == 2) {
            // With mode 2 there is no renumbering here either; integrate already renumbered before
            // this call.
            return;
        }
        if (trips == null || trips.size() <= 1) {
            return;
        }
        // 记录每个入住人第一个行程的出发地，作为其出差起点城市
        Map<String, String> baseCityByGuest = Maps.newHashMapWithExpectedSize(trips.size());
        // The base city is the from city of each traveler key's first trip in list order. It is
        // read after completeDepartureCities, so it may hold the request-bill city, or null.
        for (TravelRecord trip : trips) {
            String guestKey = travelerKey(trip);
            if (!baseCityByGuest.containsKey(guestKey)) {
                baseCityByGuest.put(guestKey, trip.getFromCity());
            }
        }

        // 从后往前遍历，避免插入后影响索引
        for (int i = trips.size() - 2; i >= 0; i--) {
            // Walking backwards means an insert at i + 1 shifts only pairs already handled, so
            // lower indexes still point at unprocessed pairs. Pairs are adjacent in list order, so
            // in multi mode two trips of one guest with another guest's trip between them are
            // never compared.
            TravelRecord current = trips.get(i);
            TravelRecord next = trips.get(i + 1);

            // 多人模式检查：入住人必须相同，否则跳过
            if (isMultiTraveler && !isSameTravelers(current.getTravelers(), next.getTravelers())) {
                continue;
            }

            String currentToCity = current.getToCity();
            String nextFromCity = next.getFromCity();
            Date currentEnd = current.getEndDate();
            Date nextStart = next.getStartDate();

            // 必须两者都有城市和日期信息
            if (kd.bos.util.StringUtils.isEmpty(currentToCity)
                || kd.bos.util.StringUtils.isEmpty(nextFromCity)
                || currentEnd == null
                || nextStart == null) {
                continue;
            }

            // 当前行程目的地与下一行程出发地一致，说明是连续行程，不用处理
            if (isCityMatch(currentToCity, nextFromCity)) {
                continue;
            }

            // 下一行程从该入住人的出差起点城市出发，视为新一段出差，不补中转
            String baseCity = baseCityByGuest.get(travelerKey(current));
            // Example: base city 深圳, the current trip ends in 上海 and the next leaves from 深圳. This
            // is treated as a new journey, and no transition trip is added.
            if (kd.bos.util.StringUtils.isNotEmpty(baseCity) && isCityMatch(nextFromCity, baseCity)) {
                logger.info("ATI.ensureTripContinuity skip cross-trip boundary, next from {} == baseCity {}",
                    nextFromCity, baseCity);
                continue;
            }

            LocalDate currentEndDay = toLocalDate(currentEnd);
            LocalDate nextStartDay = toLocalDate(nextStart);

            // 场景1：两个行程的时间有间隔（current.endDate < next.startDate）
            boolean hasGap = currentEndDay.isBefore(nextStartDay);

            // 场景2：同一天开始结束，出现多个目的城市，仅模式1插入中转
            boolean sameDay = currentEndDay.isEqual(nextStartDay);

            // Example in mode 0: the current trip ends on day 5 in 上海 and the next starts on day 8
            // from 杭州. There is a gap, so a 上海→杭州 transition for days 5–8 is inserted. If the next
            // trip started on day 5, only mode 1 would insert; if it started on day 4, no mode
            // would.
            boolean shouldInsert = hasGap || (sameDay && mode == 1);

            if (shouldInsert) {
                TravelRecord transitionTrip = createTransitionTrip(current, next);
                // Goes between current and next and is not revisited, because the loop moves on to
                // i - 1.
                trips.add(i + 1, transitionTrip);
                logger.info("ATI.ensureTripContinuity, insert transition trip at index: {}, from {} to {}, mode: {}, sameDay: {}",
                    i + 1, currentToCity, nextFromCity, mode, sameDay);
            }
        }

        // 重新编号
        resequenceTrips(trips);
    }

    /**
     * 创建一个中转行程：从当前行程的目的地到下一个行程的出发地。
     */
    private static TravelRecord createTransitionTrip(TravelRecord current, TravelRecord next) {
        // Dates are copied as strings from the current trip's end and the next trip's start, and
        // travelers from the current trip. No invoices or serial numbers are attached, and the
        // source is TripSourceEnum.AI.
        TravelRecord transition = new TravelRecord();

        // 设置出发地（当前行程的目的地）
        transition.setFrom(new TravelRecord.Location(current.getToCity()));

        // 设置目的地（下一个行程的出发地）
        transition.setTo(new TravelRecord.Location(next.getFromCity()));

        // 设置日期（中转行程从当前行程结束到下一个行程开始）
        transition.setStartDateStr(current.getEndDateStr());
        transition.setEndDateStr(next.getStartDateStr());

        // 设置人员：沿用当前行程的全部人员
        if (!current.getTravelers().isEmpty()) {
            transition.getTravelers().addAll(current.getTravelers());
        }

        transition.setTripSource(TripSourceEnum.AI.getValue());

        return transition;
    }
}
