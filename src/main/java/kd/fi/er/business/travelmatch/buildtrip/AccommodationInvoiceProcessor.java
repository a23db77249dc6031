/*
 * Builds a list of stay records from invoices. An invoice qualifies when it has an accepted type,
 * a destination city and a lodging goods line, and it becomes an AccommodationInfo whose dates
 * come from its remark or from its invoice date and night count. process then fills blank guest
 * names from the source trip request on single-traveler trips, sorts the dated records by
 * check-in, drops duplicates, and joins back-to-back stays in the same city. Records without a
 * check-in date skip deduplication and merging and are appended after the merged list.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.AccommodationSource;
import kd.fi.er.business.travelmatch.strategy.AccommodationInvoiceMatchingStrategy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 住宿发票处理器
 * <p>从发票中识别住宿发票，并抽取入住时间/离店时间/城市信息</p>
 */
public class AccommodationInvoiceProcessor {

    private static final Log logger = LogFactory.getLog(AccommodationInvoiceProcessor.class);

    /**
     * 处理发票列表，识别住宿发票并返回AccommodationInfo列表
     *
     * @param invoiceEntryBOs 发票列表
     * @return 住宿信息列表
     */
    public static List<AccommodationInfo> process(List<InvoiceEntryBO> invoiceEntryBOs,
                                                  DynamicObjectCollection tripRequestBills,
                                                  boolean isMultiTraveler) {
        logger.info("AccommodationInvoiceProcessor.process start, invoiceEntry size: {}",
                invoiceEntryBOs != null ? invoiceEntryBOs.size() : 0);

        List<AccommodationInfo> result = new ArrayList<>();
        // Null or empty input returns a new empty list, never null.
        if (invoiceEntryBOs == null || invoiceEntryBOs.isEmpty()) {
            return result;
        }

        for (InvoiceEntryBO invoice : invoiceEntryBOs) {
            AccommodationInfo info = processInvoice(invoice);
            if (info != null) {
                result.add(info);
            }
        }

        // 非多人行程时，从来源申请单补充出行人信息
        String fallbackTraveler = extractTravelerFromTripRequestBill(tripRequestBills, isMultiTraveler);
        if (StringUtils.isNotEmpty(fallbackTraveler)) {
            for (AccommodationInfo info : result) {
                // Blank covers null, whitespace-only text and the literal text "null" in any case.
                if (GuestNameUtils.isBlankGuest(info.getGuestName())) {
                    info.setGuestName(fallbackTraveler);
                    logger.info("AccommodationInvoiceProcessor filled traveler from tripRequestBill: {}, sourceId: {}",
                            fallbackTraveler, info.getSourceId());
                }
            }
        }

        // Records without a check-in date are split off first because the sort below compares
        // check-in dates and cannot order nulls.
        List<AccommodationInfo> noCheckInList = new ArrayList<>();
        List<AccommodationInfo> withCheckInList = new ArrayList<>();
        for (AccommodationInfo info : result) {
            if (info.getCheckInDate() == null) {
                noCheckInList.add(info);
            } else {
                withCheckInList.add(info);
            }
        }

        // Order matters for both later steps: removeDuplicateInvoices keeps the earliest of
        // matching records, and mergeAdjacentInvoices compares only neighbours.
        withCheckInList.sort(Comparator.comparing(AccommodationInfo::getCheckInDate));

        withCheckInList = removeDuplicateInvoices(withCheckInList, isMultiTraveler);
        withCheckInList = mergeAdjacentInvoices(withCheckInList, isMultiTraveler);
        List<AccommodationInfo> finalResult = new ArrayList<>(withCheckInList);
        // Undated records follow the merged ones in their original invoice order and are never
        // deduplicated or merged.
        finalResult.addAll(noCheckInList);
        return finalResult;
    }

    /**
     * 从来源申请单的第一条 applybillno 查询 er_tripreqbill_inter，读取其第一个出行人。
     */
    private static String extractTravelerFromTripRequestBill(DynamicObjectCollection tripRequestBills,
                                                             boolean isMultiTraveler) {
        // Returns null for multi-traveler trips, a missing trip request, a first entry without
        // applybillno, a request with no travelers, or a first traveler with no linked user. Only
        // the first request row and the first traveler are read.
        if (isMultiTraveler || tripRequestBills == null || tripRequestBills.isEmpty()) {
            return null;
        }
        DynamicObject firstEntry = tripRequestBills.get(0);
        String applyBillNo = firstEntry != null ? firstEntry.getString("applybillno") : null;
        if (StringUtils.isEmpty(applyBillNo)) {
            return null;
        }
        try {
            QFilter filter = new QFilter("billno", "=", applyBillNo);
            // Only the multitravelers field is loaded, since nothing else from the request is
            // read.
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(
                    "er_tripreqbill_inter",
                    "multitravelers",
                    new QFilter[]{filter});
            DynamicObjectCollection multiTravelers = bill != null
                    ? bill.getDynamicObjectCollection("multitravelers") : null;
            if (multiTravelers == null || multiTravelers.isEmpty()) {
                return null;
            }
            DynamicObject user = multiTravelers.get(0).getDynamicObject("fbasedataid");
            if (user == null) {
                return null;
            }
            // A missing name property gives null instead of an exception.
            String name = user.getLocaleString("name") != null
                    ? user.getLocaleString("name").getLocaleValue() : null;
            logger.info("AccommodationInvoiceProcessor.extractTravelerFromTripRequestBill, billno: {}, traveler: {}",
                    applyBillNo, name);
            return name;
        } catch (Exception e) {
            logger.error("AccommodationInvoiceProcessor.extractTravelerFromTripRequestBill error, billno: {}",
                    applyBillNo, e);
            return null;
        }
    }

    /**
     * 处理单张发票
     */
    private static AccommodationInfo processInvoice(InvoiceEntryBO invoice) {
        // 1. 判断是否为住宿发票（invoicetype = 26 或 27）
        String invoiceType = invoice.getInvoiceType();
        // Only invoice types "26" and "27" are considered. Any other type returns null without
        // logging.
        if (!"26".equals(invoiceType) && !"27".equals(invoiceType)) {
            return null;
        }

        // 2. 获取目的地城市（公共字段destCity）
        String destCity = invoice.getDestCity();
        // Deduplication and merging compare cities, so an invoice without a destination city is
        // dropped with a warning.
        if (StringUtils.isEmpty(destCity)) {
            logger.warn("AccommodationInvoiceProcessor skip invoice due to empty destCity, serialNo: {}", invoice.getSerialNo());
            return null;
        }

        // 3. 判断发票 invoiceitementry 的 goodsname 是否含 "住宿服务"，并获取入住天数（num）
        List<InvoiceItemEntryBO> invoiceItemEntry = invoice.getInvoiceItemEntryBOs();
        if (invoiceItemEntry == null || invoiceItemEntry.isEmpty()) {
            logger.debug("AccommodationInvoiceProcessor skip invoice, no invoiceitementry, serialNo: {}", invoice.getSerialNo());
            return null;
        }
        boolean isAccommodationInvoice = false;
        BigDecimal stayDays = null;
        String unit = null;
        // The first goods line whose name contains 住宿服务 or 住宿费, and neither 代订 nor 经纪代理, supplies
        // the unit and the night count. Later lines are ignored.
        for (InvoiceItemEntryBO item : invoiceItemEntry) {
            String goodsName = item.getGoodsName();
            // 排除代订服务/经纪代理
            if (StringUtils.isNotEmpty(goodsName) && (goodsName.contains("住宿服务") || goodsName.contains("住宿费"))
                    && !goodsName.contains("代订") && !goodsName.contains("经纪代理")) {
                isAccommodationInvoice = true;
                unit = item.getUnit();
                stayDays = item.getNum();
                break;
            }
        }
        if (!isAccommodationInvoice) {
            logger.debug("AccommodationInvoiceProcessor skip invoice, goodsname not contains 住宿服务/住宿费, serialNo: {}", invoice.getSerialNo());
            return null;
        }
        logger.info("AccommodationInvoiceProcessor found accommodation invoice, serialNo: {}, invoicetype: {}, stayDays: {}, unit: {}",
                invoice.getSerialNo(), invoiceType, stayDays, unit);

        // 4. 抽取入住时间/离店时间
        String remarkInvoice = invoice.getRemark_Invoice();
        Pair<Date, Date> remarkDate = AccommodationInvoiceMatchingStrategy.remarkDate(remarkInvoice, invoice.getInvoiceDate());

        Date checkInDate, checkOutDate;
        // Remark dates are used only when both ends were found. Otherwise the invoice date decides
        // the stay.
        if (remarkDate.getKey() != null && remarkDate.getValue() != null) {
            checkInDate = remarkDate.getKey();
            checkOutDate = remarkDate.getValue();
            logger.info("AccommodationInvoiceProcessor extract dates from remark, serialNo: {}, checkInDate: {}, checkOutDate: {}",
                    invoice.getSerialNo(), checkInDate, checkOutDate);
        } else {
            Date invoiceDate = invoice.getInvoiceDate();
            if (invoiceDate == null) {
                logger.warn("AccommodationInvoiceProcessor skip invoice, null invoicedate, serialNo: {}", invoice.getSerialNo());
                return null;
            }
            // 当 unit 为晚/天/夜 且 num 为正整数时，离店=invoicedate，入住=invoicedate-num天
            // 非晚单位或 num 非法 → 只有 checkOutDate，无 checkInDate，后续走 noCheckInList 保留
            if (isNightUnit(unit) && isPositiveInteger(stayDays)) {
                checkOutDate = invoiceDate;
                // intValue is exact here because isPositiveInteger has already ruled out
                // fractions.
                checkInDate = calculateCheckInDate(checkOutDate, stayDays.intValue());
                logger.info("AccommodationInvoiceProcessor calculate dates from invoicedate(night unit), serialNo: {}, invoicedate: {}, stayDays: {}, checkInDate: {}, checkOutDate: {}",
                        invoice.getSerialNo(), invoiceDate, stayDays, checkInDate, checkOutDate);
            } else {
                checkOutDate = invoiceDate;
                checkInDate = null;
                logger.info("AccommodationInvoiceProcessor noCheckIn invoice(non-night unit), serialNo: {}, invoicedate: {}, unit: {}",
                        invoice.getSerialNo(), invoiceDate, unit);
            }
        }

        // 5. 创建AccommodationInfo
        AccommodationInfo info = new AccommodationInfo();
        info.setCheckInDate(checkInDate);
        info.setCheckOutDate(checkOutDate);
        info.setCity(destCity);
        info.setGuestName(invoice.getPassengerName());
        info.setSource(AccommodationSource.INVOICE);
        info.setSourceId(invoice.getSerialNo());

        return info;
    }

    /**
     * 判断 BigDecimal 是否为正整数（大于 0 且无小数部分）
     */
    private static boolean isPositiveInteger(BigDecimal value) {
        // stripTrailingZeros lets 3.00 pass as scale 0. 10 strips to 1E+1 with scale -1, which is
        // why the test is <= 0 and not == 0. 1.5 keeps scale 1 and fails.
        return value != null
                && value.compareTo(BigDecimal.ZERO) > 0
                && value.stripTrailingZeros().scale() <= 0;
    }

    /**
     * 判断计费单位是否为"晚/天/夜"之一
     */
    private static boolean isNightUnit(String unit) {
        if (StringUtils.isEmpty(unit)) {
            return false;
        }
        // This is a contains test, so compound units that include one of these characters also
        // count.
        return unit.contains("晚") || unit.contains("天") || unit.contains("夜");
    }

    /**
     * 通过离店日期和天数反推入住日期
     *
     * @param checkOutDate 离店日期
     * @param stayDays     入住天数
     * @return 入住日期
     */
    private static Date calculateCheckInDate(Date checkOutDate, int stayDays) {
        // Non-positive days return the check-out date unchanged; processInvoice passes only
        // positive values.
        if (checkOutDate == null || stayDays <= 0) {
            return checkOutDate;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(checkOutDate);
        // Calendar uses the default time zone and keeps the time of day, so the result is the same
        // clock time stayDays calendar days earlier.
        calendar.add(Calendar.DAY_OF_MONTH, -stayDays);
        return calendar.getTime();
    }

    /**
     * 处理重复发票，保留先归集的那一张，去除后续重复发票
     *
     * @param invoices 按入住日期排序的发票列表
     * @return 去重后的发票列表
     */
    private static List<AccommodationInfo> removeDuplicateInvoices(List<AccommodationInfo> invoices, boolean isMultiTraveler) {
        // Lists of size 0 or 1 are returned as the same instance, not copied.
        if (invoices == null || invoices.size() <= 1) {
            return invoices;
        }
        int beforeSize = invoices.size();
        List<AccommodationInfo> result = new ArrayList<>();
        List<AccommodationInfo> seen = new ArrayList<>();
        for (AccommodationInfo info : invoices) {
            boolean duplicate = false;
            for (AccommodationInfo s : seen) {
                // A record is a duplicate if a kept record has the same check-in day, the same
                // check-out day and the same city ignoring case. In multi-traveler mode the guest
                // must also be the same non-blank name. Each record is compared with all kept
                // records, not only the previous one.
                if (isSameDay(info.getCheckInDate(), s.getCheckInDate())
                        && isSameDay(info.getCheckOutDate(), s.getCheckOutDate())
                        && isSameCity(info.getCity(), s.getCity())
                        && isSameGuest(info.getGuestName(), s.getGuestName(), isMultiTraveler)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) {
                logger.info("ATI removeDuplicateInvoices, duplicate invoice removed, sourceId: {}", info.getSourceId());
            } else {
                seen.add(info);
                result.add(info);
            }
        }
        logger.info("ATI removeDuplicateInvoices complete, before: {}, after: {}", beforeSize, result.size());
        return result;
    }

    /**
     * 处理相邻住宿发票合并
     * <p>连续发票合并规则：
     * 1. 上一发票离店日期 == 和下一发票入住日期
     * 2. 上一发票和下一发票city相同</p>
     * <p>
     * <p>invoices已按入住日期排序，所以只需要检查相邻的两张发票</p>
     *
     * @param invoices 已按入住日期排序的发票列表
     * @return 合并后的发票列表
     */
    private static List<AccommodationInfo> mergeAdjacentInvoices(List<AccommodationInfo> invoices, boolean isMultiTraveler) {
        List<AccommodationInfo> result = new ArrayList<>();
        if (invoices == null || invoices.isEmpty()) {
            return result;
        }

        // 当前正在处理的发票（可能被合并）
        AccommodationInfo current = invoices.get(0);
        // 用于跟踪合并后的source ids
        List<String> mergedSourceIds = new ArrayList<>();
        mergedSourceIds.add(current.getSourceId());

        for (int i = 1; i < invoices.size(); i++) {
            AccommodationInfo next = invoices.get(i);

            // 检查城市是否相同（忽略大小写）
            String currentCity = current.getCity();
            String nextCity = next.getCity();

            Date currentCheckOut = current.getCheckOutDate();
            Date nextCheckIn = next.getCheckInDate();

            // 上一发票离店日期 == 下一发票入住日期(同一天) && 城市相同 && 出行人相同(仅多人行程) → 合并
            if (isSameCity(currentCity, nextCity) && isSameDay(currentCheckOut, nextCheckIn)
                    && isSameGuest(current.getGuestName(), next.getGuestName(), isMultiTraveler)) {
                // 合并：更新离店日期
                current.setCheckOutDate(next.getCheckOutDate());
                // 记录被合并的source id
                mergedSourceIds.add(next.getSourceId());
                logger.info("ATI merge adjacent invoices, current serialNo: {}, next serialNo: {}, mergedSourceIds: {}",
                        current.getSourceId(), next.getSourceId(), mergedSourceIds);
            } else {
                // 不需要合并，标记当前是否合并了多张
                if (mergedSourceIds.size() > 1) {
                    current.setMerged(true);
                    current.setMergedSourceIds(new ArrayList<>(mergedSourceIds));
                }
                result.add(current);
                // 开始处理下一张
                current = next;
                mergedSourceIds = new ArrayList<>();
                mergedSourceIds.add(current.getSourceId());
            }
        }

        // 处理最后一张发票
        if (mergedSourceIds.size() > 1) {
            current.setMerged(true);
            current.setMergedSourceIds(new ArrayList<>(mergedSourceIds));
        }
        result.add(current);

        logger.info("ATI mergeAdjacentInvoices complete, before merge: {}, after merge: {}", invoices.size(), result.size());
        return result;
    }

    /**
     * 判断两个住客姓名是否相同；非多人行程时视为相同（不做归属校验）。
     */
    private static boolean isSameGuest(String guest1, String guest2, boolean isMultiTraveler) {
        // Without multiple travelers, guest names never block deduplication or merging.
        if (!isMultiTraveler) {
            return true;
        }
        return GuestNameUtils.isSameGuestName(guest1, guest2);
    }

    /**
     * 检查两个城市是否相同（忽略大小写）
     */
    private static boolean isSameCity(String city1, String city2) {
        // A null city never matches, so such records are neither treated as duplicates nor merged.
        if (city1 == null || city2 == null) {
            return false;
        }
        return city1.equalsIgnoreCase(city2);
    }

    /**
     * 检查两个日期是否是同一天
     */
    private static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // 使用 LocalDate 比较，忽略时分秒
        LocalDate ld1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate ld2 = date2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return ld1.equals(ld2);
    }
}
