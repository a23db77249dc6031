/*
 * Builds the trip list for an expense form from its travel invoices and business-travel orders,
 * then matches attachments and the remaining invoices against those trips. process reuses a trip
 * map already held on the context's AI travel record. Only when there is none does calcTripData
 * turn invoices and filtered orders into trip tickets, build trips, merge hotel stays and diff the
 * result against the form's trip entries. A first build whose updated trips differ can stop with a
 * confirmation exception after caching the map, so the next call goes straight to matching.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.travelmatch.buildtrip.AccommodationInvoiceProcessor;
import kd.fi.er.business.travelmatch.buildtrip.AccommodationTripIntegrator;
import kd.fi.er.business.travelmatch.buildtrip.BuildTripDateUtil;
import kd.fi.er.business.travelmatch.buildtrip.HotelOrderProcessor;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.business.travelmatch.buildtrip.TripBuilder;
import kd.fi.er.business.travelmatch.buildtrip.TripBuilderConfig;
import kd.fi.er.business.travelmatch.buildtrip.TripTicket;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.VehicleItineraty;
import kd.fi.er.business.travelmatch.service.TravelAttachMatchingService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErGenerateBillByAiUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.AITripConfirmException;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 行程整理和发票匹配
 */

public class BuildTripAndMatchingInvoiceService extends AbstractInvoiceService {

    private static final Log log = LogFactory.getLog(BuildTripAndMatchingInvoiceService.class);

    public BuildTripAndMatchingInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * A new travel record is put on the context before anything else. The computed map is stored
     * on it before the confirmation check, so when the process runs again after the user confirms,
     * the map is reused and no second prompt is raised.
     */
    @Override
    public void process() {

        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        AITravelRecord aiTravelRecord = (AITravelRecord) invoiceContext.getAiTravelRecord();
        TravelRecordMap travelRecordMap = null;
        if (aiTravelRecord != null) {
            travelRecordMap = aiTravelRecord.getTravelRecordMap();
        } else {
            aiTravelRecord = new AITravelRecord();
            invoiceContext.setAiTravelRecord(aiTravelRecord);
        }
        // map为null需要重新生成，
        // 否则使用上次生成的map不变
        if (travelRecordMap == null) {
            travelRecordMap = calcTripData(invoiceEntryBOs);
            aiTravelRecord.setTravelRecordMap(travelRecordMap);

            // The conditions are evaluated left to right. The difference check writes a page-cache
            // flag, so that flag is only written for forms not raised by AI reimbursement and only
            // when NeedTripCompare is on.
            boolean fromAiReimburse = ErGenerateBillByAiUtil.fromAiReimburse(invoiceContext.getView());
            boolean needConfirm = !fromAiReimburse
                    && ErStdConfig.getBoolean("NeedTripCompare")
                    && showTravelRecordConfirm(travelRecordMap);
            // 是否弹出确认页面，只在map生成阶段才可能会弹出，下次再进入直接走map不变
            if (needConfirm) {
                // The serialized map is cached under AITRIPRECORDS for the confirmation page
                // before the exception aborts matching for this call.
                invoiceContext.getView().getPageCache().put("AITRIPRECORDS", JSON.toJSONString(travelRecordMap));
                throw new AITripConfirmException("aiTripRecords needConfirm");
            }
        }

        List<Object> attachs = new ArrayList<>(10);

        IDataModel model = invoiceContext.getView().getModel();
        // Attachment rows of OCR type "1" each become one hotel bill. Rows of type "2" are folded
        // into vehicle itineraries. Rows of any other type take no part in matching.
        DynamicObjectCollection invoiceAttachInfo = model.getEntryEntity("invoiceattachinfo");
        // 将住宿附件单独转换
        invoiceAttachInfo.stream()
                .filter(info -> "1".equals(info.getString("attocrtype")))
                .forEach(info -> attachs.add(this.convert2HotelBill(info)));

        // 将叫车行程单转换
        List<VehicleItineraty> its = new ArrayList<>(5);
        invoiceAttachInfo.stream()
                .filter(info -> "2".equals(info.getString("attocrtype")))
                .forEach(info -> this.convert2VehicleItineraty(info, its));
        attachs.addAll(its);

        // 收集出行票类型
        Map<String, InvoiceTypeModel> vehicleTypeModels = invoiceContext.getDbCache().getInvoiceTypeGroup()
                .loadDetailedTravelInvoiceTypeModels().stream()
                .collect(
                        Collectors.toMap(InvoiceTypeModel::getNumber,
                        invoiceType -> invoiceType,
                        (type1, type2) -> type1)
                );

        // Invoices of a detailed travel type are left out because calcTripData already turned them
        // into trip tickets; only the others are matched next to the attachments. The type map
        // above keeps the first model when two share a number, so duplicate numbers don't throw.
        List<InvoiceEntryBO> invoice = invoiceEntryBOs.stream()
                .filter(invoiceEntryBO -> !vehicleTypeModels.containsKey(invoiceEntryBO.getInvoiceType()))
                .collect(Collectors.toList());
        attachs.addAll(invoice);
        Map<String, Object> customParams = new HashMap<>(2);
        DynamicObject company = (DynamicObject) model.getValue("company");
        // A missing company is passed as a null id, so the company key is always present in the
        // parameters.
        customParams.put("company", company == null ? null : company.getLong("id"));
        TravelAttachMatchingService.matchTravel(attachs, aiTravelRecord, customParams);
    }

    /**
     * Each update entry is an old/new pair. The first pair whose details differ sets AITRIPCONFIRM
     * to "need" in the page cache and returns true. A null map, no updates, or pairs whose details
     * are all equal give false and leave the cache untouched.
     */
    private boolean showTravelRecordConfirm(TravelRecordMap travelRecordMap) {
        if (travelRecordMap != null) {
            List<TravelRecord[]> updateRecord = travelRecordMap.getUpdateRecord();
            if(updateRecord != null && !updateRecord.isEmpty()) {
                for (TravelRecord[] travelRecord : updateRecord) {
                    if(!TravelRecordMap.compareDetail(travelRecord[0], travelRecord[1])) { // 相同就算有变化也可以不需要人工确认
                        invoiceContext.getView().getPageCache().put("AITRIPCONFIRM", "need");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 将单据信息按照AI构建行程的数据格式进行整理
     *
     * @param invoiceEntryBOs 发票BO
     * @return 行程
     */
    private TravelRecordMap calcTripData(List<InvoiceEntryBO> invoiceEntryBOs) {

        // 将单据转换成行程单进行行程整理
        List<TripTicket> tripTickets = Lists.newArrayListWithExpectedSize(invoiceEntryBOs.size());
        // 转换不成功的发票
        List<String> unValidInvoices = Lists.newArrayListWithExpectedSize(invoiceEntryBOs.size());
        // Invoice tickets are added first and order tickets appended after them. Invoices that
        // cannot become tickets are collected by serial number instead of being dropped.
        this.convertInvoiceEntryBoToTripTicket(invoiceEntryBOs, tripTickets, unValidInvoices);
        DynamicObjectCollection orderEntry = invoiceContext.getView().getModel().getEntryEntity("orderentry");
        if (!orderEntry.isEmpty()) {
            this.convertOrderEntryToTripTicket(invoiceContext.getView(), orderEntry, tripTickets);
        }

        log.info(tripTickets.toString());

        TripBuilderConfig config = TripBuilderConfig.create();
        // 回程自动补全
        config.setGenerateReturnTrip(ErStdConfig.getBoolean("ai.tripbuild.generateReturnTrip"));
        List<TravelRecord> travelRecords = TripBuilder.build(tripTickets, config);

        log.info(travelRecords.toString());

        DynamicObjectCollection tripRequestBills = invoiceContext.getView().getModel().getEntryEntity("writeoffapply");

        // 酒店订单转换处理
        IDataModel model = invoiceContext.getView().getModel();
        // The flag is read only when the form has the ismultravelers property, so forms without it
        // count as single-traveler. The same flag steers both hotel processors and both
        // integrators.
        boolean isMultiTraveler = ErCommonUtils.hasProperties(model, "ismultravelers") &&
                (Boolean) model.getValue("ismultravelers");

        List<AccommodationInfo> accommodationInfos = HotelOrderProcessor.process(orderEntry, isMultiTraveler);
        log.info("HotelOrderProcessor result size: {}", accommodationInfos.size());

        List<AccommodationInfo> invoiceAccommodations = AccommodationInvoiceProcessor.process(invoiceEntryBOs, tripRequestBills, isMultiTraveler);
        log.info("AccommodationInvoiceProcessor result size: {}", invoiceAccommodations.size());

        // Stays from invoices are appended to the list returned for orders, so one pool is split
        // by check-in date below.
        accommodationInfos.addAll(invoiceAccommodations);

        // 区分住宿信息：有入住日期的和没有入住日期的
        List<AccommodationInfo> withCheckInAccommodations = new ArrayList<>();
        List<AccommodationInfo> noCheckInAccommodations = new ArrayList<>();

        // Dated stays are integrated first. The undated ones are then integrated into that result,
        // so the second pass already sees the dated stays.
        for (AccommodationInfo info : accommodationInfos) {
            if (info.getCheckInDate() == null) {
                noCheckInAccommodations.add(info);
            } else {
                withCheckInAccommodations.add(info);
            }
        }

        // 处理有入住日期的住宿信息
        if (!withCheckInAccommodations.isEmpty()) {
            travelRecords = AccommodationTripIntegrator.integrate(travelRecords, withCheckInAccommodations, tripRequestBills, isMultiTraveler);
            log.info("After AccommodationTripIntegrator(withCheckIn), travelRecords size: {}", travelRecords.size());
        }

        // 处理没有入住日期的住宿信息
        if (!noCheckInAccommodations.isEmpty()) {
            travelRecords = AccommodationTripIntegrator.integrateNoCheckInInvoices(travelRecords, noCheckInAccommodations, tripRequestBills, isMultiTraveler);
            log.info("After AccommodationTripIntegrator(noCheckIn), travelRecords size: {}", travelRecords.size());
        }

        DynamicObjectCollection tripEntries = invoiceContext.getView().getModel().getEntryEntity("tripentry");
        // This list is null when the form has no trip entries, and that null is what the diff
        // receives.
        List<TravelRecord> existTravelRecords = convertDynamicObjectCollectionToTravelRecord(tripEntries);

        TravelRecordMap travelRecordMap = TripBuilder.checkTravelRecordsDiff(travelRecords, existTravelRecords);

        if (travelRecordMap != null) {
            List<TravelRecord> allTravelRecords = travelRecordMap.getAllRecord();
            // 转换不成功的发票，集中放在第一个行程里
            if (allTravelRecords != null && !allTravelRecords.isEmpty()) {
                // The serial numbers of invoices that could not become tickets join the first
                // trip's invoice list. They are attached only when the diff yields at least one
                // record.
                allTravelRecords.get(0).getInvoiceSerialNos().addAll(unValidInvoices);
            }
        }

        return travelRecordMap;
    }

    /**
     * AI框架的行程单据转换
     * @param view                  界面
     * @param orderEntry            订单
     * @param tripTickets           行程单据
     */
    private void convertOrderEntryToTripTicket(IFormView view,
                                               DynamicObjectCollection orderEntry,
                                               List<TripTicket> tripTickets) {
        // Only filtered orders with both places and both times become tickets. The rest are
        // skipped without being reported, unlike invoices.
        List<DynamicObject> validOrder = filterValidOrders(view, orderEntry);
        for (int i = 0; i < validOrder.size(); i++) {
            DynamicObject order = validOrder.get(i);

            String operationtype = order.getString("operationtype");

            DynamicObject traveler = order.getDynamicObject("travelerid");
            String from = order.getString("fromplace");
            String to = order.getString("toplace");
            Date begintime = order.getDate("begintime");
            Date endtime = order.getDate("endtime");

            if (StringUtils.isNotBlank(from)
                    && StringUtils.isNotBlank(to)
                    && begintime != null
                    && endtime != null) {

                TripTicket tripTicket = new TripTicket();
                tripTicket.setSource(TripTicket.TicketResource.ORDER);
                tripTicket.setFrom(replaceEndSuffix(from));
                tripTicket.setTo(replaceEndSuffix(to));
                tripTicket.setStartTime(BuildTripDateUtil.getDateStr(begintime));
                tripTicket.setEndTime(BuildTripDateUtil.getDateStr(endtime));
                // A missing traveler gives the literal passenger "null", the same placeholder used
                // in the order grouping key.
                tripTicket.setPassenger(traveler != null ? traveler.getString("name") : "null");
                // Operation types "2" and "4" give ticket type "1" and "6" gives "2", the same
                // codes getVehicleType uses for invoices. Any other operation type leaves the type
                // unset.
                if ("2".equals(operationtype) || "4".equals(operationtype)) {
                    tripTicket.setType("1");
                } else if ("6".equals(operationtype)) {
                    tripTicket.setType("2");
                }
                tripTickets.add(tripTicket);
            }
        }
    }

    /**
     * Two orders form a round trip when each one's departure equals the other's destination, e.g.
     * A→B and B→A, compared by exact string equality.
     */
    private static boolean isRoundTrip(DynamicObject first, DynamicObject second) {
        return first.getString("fromplace").equals(second.getString("toplace")) &&
                first.getString("toplace").equals(second.getString("fromplace"));
    }

    /**
     * Every unordered pair is checked once, so 4 orders cost 6 comparisons. The first match
     * returns.
     */
    private static boolean containsRoundTrip(List<DynamicObject> orders) {
        for (int i = 0; i < orders.size(); i++) {
            for (int j = i + 1; j < orders.size(); j++) {
                if (isRoundTrip(orders.get(i), orders.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A tip is shown when any order has a blank parent order number, but such orders are still
     * kept. After refund orders ("T") and refunded tickets are dropped, orders are grouped by
     * parent order number plus traveler name; a null parent number becomes "null" in the key.
     * Round-trip groups keep every order. In any other group that holds a change order ("G"), the
     * original ("O") is skipped, e.g. O and G for one trip leave only G.
     */
    private static List<DynamicObject> filterValidOrders(IFormView view, DynamicObjectCollection orderEntry) {

        boolean existUnValidOrder = orderEntry.stream().anyMatch(order -> StringUtils.isBlank(order.getString("parentordernum")));
        if (existUnValidOrder) {
            view.showTipNotification(ResManager.loadKDString("检查到存在商旅订单的父订单号为空，将影响行程正确性，建议商旅平台优化并同步父订单号后，再使用智能报销功能。",
                    "ER-W-763405", "fi-er-business", new Object[0]));
        }

        // 过滤掉退票单和已退票的订单
        List<DynamicObject> alive = orderEntry
                .stream()
                .filter(order -> !"T".equals(order.getString("oordertype")))
                .filter(order -> !"REFOUND".equals(order.getString("ticketstatus")))
                .collect(Collectors.toList());

        // 按父订单号和出行人分组
        Map<String, List<DynamicObject>> group = alive.stream().
                collect(Collectors.groupingBy(order -> order.getString("parentordernum") + "_"+
                        (order.getDynamicObject("travelerid") != null ? order.getDynamicObject("travelerid").getString("name") : "null"))
                );

        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(8);

        for (List<DynamicObject> orders : group.values()) {
            // 是否有改签
            boolean hasChange = orders.stream().anyMatch(o -> "G".equals(o.getString("oordertype")));
            // 是否有退票
            boolean hasRefund = orders.stream().anyMatch(o -> "T".equals(o.getString("oordertype")));
            boolean isRoundTripGroup = containsRoundTrip(orders);

            for (DynamicObject order : orders) {
                // 非往返组中存在改签或退票时跳过原单，存在退票时跳过改签单
                if (!isRoundTripGroup && "O".equals(order.getString("oordertype")) && (hasChange || hasRefund)
                        || "G".equals(order.getString("oordertype")) && hasRefund) {
                    continue;
                }
                result.add(order);
            }
        }

        return result;
    }

    /**
     * Only invoices of a detailed travel type are considered. From, to and passenger come from the
     * form's invoice row when that row has the field, otherwise from the BO. A ticket is made only
     * for business type null or "1" with all four values non-blank, and its start and end are both
     * the carrier time. Every other travel invoice is recorded as invalid.
     */
    private void convertInvoiceEntryBoToTripTicket(List<InvoiceEntryBO> invoiceEntryBOs,
                                                   List<TripTicket> tripTickets,
                                                   List<String> unValidInvoices) {

        IFormView view = invoiceContext.getView();
        IDataModel model = view.getModel();

        Map<String, DynamicObject> invoiceEntryMap = new HashMap<>();
        if (ErCommonUtils.hasProperties(model, "invoiceentry")) {
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            // Rows are keyed by serial number. Collectors.toMap throws IllegalStateException when
            // two rows share one, so serial numbers must be unique on the form.
            invoiceEntryMap = invoiceEntry.stream().collect(Collectors.toMap(o -> o.getString("serialno"), o -> o));
        }


        Set<String> vehicleTypeModels =
                invoiceContext.getDbCache().getInvoiceTypeGroup().loadDetailedTravelInvoiceTypes();

        for (InvoiceEntryBO invoiceEntryBO : invoiceEntryBOs) {
            if (vehicleTypeModels.contains(invoiceEntryBO.getInvoiceType())) {

                DynamicObject invoiceEntity = invoiceEntryMap.get(invoiceEntryBO.getSerialNo());
                String from = ErCommonUtils.hasProperties(invoiceEntity, "istartcity") ?
                        invoiceEntity.getString("istartcity") : invoiceEntryBO.getStartCity();
                String to = ErCommonUtils.hasProperties(invoiceEntity, "idestcity") ?
                        invoiceEntity.getString("idestcity") : invoiceEntryBO.getDestCity();

                String carrierTime = getFullTime(invoiceEntryBO, invoiceEntity);
                String passenger = ErCommonUtils.hasProperties(invoiceEntity, "passengername") ?
                        invoiceEntity.getString("passengername") : invoiceEntryBO.getPassengerName();

                // 业务类型为空或为1视为常规发票
                String businessType = invoiceEntryBO.getBusinessType();
                boolean normal = businessType == null || "1".equals(businessType);

                if (normal && StringUtils.isNotBlank(from)
                        && StringUtils.isNotBlank(to)
                        && StringUtils.isNotBlank(carrierTime)
                        && StringUtils.isNotBlank(passenger)) {

                    TripTicket tripTicket = new TripTicket();
                    tripTicket.setFrom(replaceEndSuffix(from));
                    tripTicket.setTo(replaceEndSuffix(to));
                    tripTicket.setStartTime(carrierTime);
                    tripTicket.setEndTime(carrierTime);
                    tripTicket.setPassenger(passenger);
                    tripTicket.setInvoice(invoiceEntryBO.getSerialNo());
                    tripTicket.setType(this.getVehicleType(invoiceEntryBO));

                    tripTickets.add(tripTicket);
                } else {
                    unValidInvoices.add(invoiceEntryBO.getSerialNo());
                }
            }
        }
    }

    /**
     * 交通工具类型编码（1、2、4，其余为5）
     */
    private String getVehicleType(InvoiceEntryBO invoiceEntryBO) {

        invoiceEntryBO.getInvoiceType();

        // Types 10 and 28 give "1", types 9 and 29 give "2" and type 20 gives "4". Any other
        // result falls through to "5".
        InvoiceTypeEnum invoceTypeEnum = InvoiceTypeEnum.getByValue(invoiceEntryBO.getInvoiceType());
        if (InvoiceTypeEnum.key_10 == invoceTypeEnum
                || InvoiceTypeEnum.key_28 == invoceTypeEnum) {
            return "1";
        }
        if (InvoiceTypeEnum.key_9 == invoceTypeEnum
                || InvoiceTypeEnum.key_29 == invoceTypeEnum) {
            return "2";
        }
        if (InvoiceTypeEnum.key_20 == invoceTypeEnum) {
            return "4";
        }

        return "5";
    }

    /**
     * Removes every "市" in the name, not only a trailing one, e.g. "上海市" becomes "上海", and null
     * passes through. New tickets and existing trip entries both go through it, so the diff
     * compares names in the same form.
     */
    private String replaceEndSuffix(String city) {
        if (city != null) {
            city = city.replaceAll("市", "");
        }
        
        return  city;
    }

    /**
     * Returns null rather than an empty list when there are no rows. Places are stripped like
     * ticket places, a missing place becomes "", and seq counts 0, 1, 2 in row order. Traveler
     * names are collected into a set, so duplicates collapse.
     */
    private List<TravelRecord> convertDynamicObjectCollectionToTravelRecord(DynamicObjectCollection tripEntries) {

        if (tripEntries == null || tripEntries.isEmpty()) {
            return null;
        }

        List<TravelRecord> travelRecords = Lists.newArrayListWithExpectedSize(tripEntries.size());
        int i = 0;
        for (DynamicObject tripEntry : tripEntries) {
            TravelRecord travelRecord = new TravelRecord();
            travelRecord.setStartDateStr(TripBuilder.formatDate(tripEntry.getDate("startdate")));
            travelRecord.setEndDateStr(TripBuilder.formatDate(tripEntry.getDate("enddate")));
            DynamicObject from = tripEntry.getDynamicObject("from");
            DynamicObject to = tripEntry.getDynamicObject("to");
            travelRecord.setFrom(new TravelRecord.Location(replaceEndSuffix(from != null ? from.getString("name") : "")));
            travelRecord.setTo(new TravelRecord.Location(replaceEndSuffix(to != null ? to.getString("name") : "")));
            travelRecord.setVehicles(tripEntry.getString("vehicles"));

            travelRecord.setSeq(i++);

            DynamicObjectCollection travelers = (DynamicObjectCollection) tripEntry.get("travelers");
            if (travelers != null) {
                Set<String> travelersIdSet = travelers.stream()
                        .map(v -> v.getDynamicObject("fbasedataid").getString("name"))
                        .collect(Collectors.toSet());

                travelRecord.getTravelers().addAll(travelersIdSet);
            }

            travelRecords.add(travelRecord);
        }
        return travelRecords;
    }

    /**
     * 构建至分钟粒度的时间（火车/飞机时刻表）
     */
    private static String getFullTime(InvoiceEntryBO invoiceEntryBO, DynamicObject invoiceEntity) {
        // Joins the carrier date, taken from the form row if it has the field and otherwise from
        // the BO, with HH:mm from the air time. A carrier day with "14:30" gives that day at
        // 14:30:00 as yyyy-MM-dd HH:mm:ss, in the JVM's default zone. No carrier date returns
        // null, which makes the invoice invalid.
        String startTime = invoiceEntryBO.getAirTime();
        Date carrierDate = ErCommonUtils.hasProperties(invoiceEntity, "carrierdate") ?
                invoiceEntity.getDate("carrierdate") : invoiceEntryBO.getCarrierDate();

        String fullTime = null;
        if (carrierDate == null) {
            return fullTime;
        }
        try {
            // 初始化时间变量，如果startTime为空，使用默认时间0:00
            int hour = 0;
            int minute = 0;

            // A null air time, or one with no colon such as "9", keeps 00:00. In "14:30:15" only
            // the first two parts are used. A non-numeric part or an hour such as "25" throws, is
            // logged, and the method returns null.
            if (startTime != null) {
                String[] timeParts = startTime.split(":");
                if (timeParts.length >= 2) {
                    hour = Integer.parseInt(timeParts[0]);
                    minute = Integer.parseInt(timeParts[1]);
                }
            }

            // 将Date按系统时区转换为LocalDateTime
            LocalDateTime localDateTime = carrierDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
                    .withHour(hour)
                    .withMinute(minute)
                    .withSecond(0);

            // 格式化为所需的时间格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            fullTime = localDateTime.format(formatter);
        } catch (Exception e) {
            log.error("full time error", e);
        }
        return fullTime;
    }

    /**
     * 转换出行单据
     */
    private void convert2VehicleItineraty(DynamicObject info, List<VehicleItineraty> its) {

        // Rows sharing one attachment URL build a single itinerary: the first row supplies the id,
        // name, date range and total, and every row adds one item with its own time, city, from,
        // to and amount. The lookup scans the list once for each row.
        String attachurl = info.getString("attachurl");
        VehicleItineraty iti = its.stream().filter(it -> it.getId().equals(attachurl)).findFirst().orElse(null);
        if (iti == null) {
            String attachname = info.getString("attachname");
            Date startDate = info.getDate("attstartdate");
            Date endDate = info.getDate("attenddate");
            BigDecimal totalAmount = info.getBigDecimal("atttotalamount");
            iti = new VehicleItineraty(attachurl, attachname, startDate, endDate, totalAmount);
            its.add(iti);
        }
        // 各个城市出行的明细
        Date attstarttime = info.getDate("attstarttime");
        String city = info.getString("attcity");
        String attfrom = info.getString("attfrom");
        String attto = info.getString("attto");
        BigDecimal amount = info.getBigDecimal("attamount");
        iti.addItineratyItem(new VehicleItineraty.ItineratyItem(attstarttime, city, attfrom, attto, amount));
    }

    /**
     * 转换住宿报销单
     */
    private HotelBill convert2HotelBill(DynamicObject info) {
        // The check-in and check-out dates come from the attachment's start and end dates and the
        // amount from its total. The first constructor argument is always null.
        Date checkInDate = info.getDate("attstartdate");
        Date checkOutDate = info.getDate("attenddate");
        String city = info.getString("attcity");
        BigDecimal taxIncludedAmount = info.getBigDecimal("atttotalamount");
        return new HotelBill(null, checkInDate, checkOutDate, city, taxIncludedAmount);
    }
}
