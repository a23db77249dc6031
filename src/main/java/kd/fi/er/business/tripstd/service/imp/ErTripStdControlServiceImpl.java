/*
 * Checks expense claims against travel standards. It works out subsidy days from a day count or a
 * date range, adjusted by a company rule that keeps the count, adds one day or adds half a day. It
 * also checks whether a booked flight cabin or train seat falls outside the traveller's vehicle
 * standard, and whether a reimbursed amount exceeds the standard amount times the days (times the
 * number of travellers in "max" mode). The order-based cabin check loads the order, builds
 * comma-joined air and train standard strings through ErTripStdServiceImp, and hands them to the
 * map-based check. The class keeps no state besides the static logger, and each method that needs
 * the standards service creates its own ErTripStdServiceImp.
 */
package kd.fi.er.business.tripstd.service.imp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.tripstd.model.TripReimEntryValidateItem;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 类功能描述：差旅标准基础控制服务接口实现类
 * </p>
 */
public class ErTripStdControlServiceImpl implements IErTripStdControlService {

    private static final Log log = LogFactory.getLog(ErTripStdControlServiceImpl.class);

    /**
     * <p>
     * 计算补贴天数
     * </p>
     *
     * @param dayCount 请求入参
     * @return 补贴天数
     */
    @Override
    public BigDecimal calDaycount(Object dayCount, Long companyId) {
        // A missing day count or company is logged and yields zero instead of an exception, so
        // callers always get a non-null BigDecimal.
        if (Objects.isNull(dayCount) || Objects.isNull(companyId)) {
            log.warn(
                String.format("方法calDaycount接收到参数dayCount ：%s 为空或者参数companyId：%s 为空", dayCount, companyId));
            return BigDecimal.ZERO;
        }
        // 计算后的补贴天数
        BigDecimal calDayCount = new BigDecimal(Integer.parseInt(dayCount.toString()));
        // 补贴天数
        BigDecimal tripDays = BigDecimal.ZERO;
        // 补贴天数的控制规则
        int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
        // calDayCount comes from Integer.parseInt on dayCount.toString(), so only whole-number
        // text is accepted; for example, dayCount 3 under the add-one rule returns 4, and under
        // the add-half rule returns 3.5.
        tripDays = addDaysBySubsidiesDayControl(calDayCount, subsidiesDayControl);
        return tripDays;
    }

    /**
     * 根据参数控制增加的补贴天数
     * 
     * @param calDayCount
     *            计算出的补贴天数
     * @param subsidiesDayControl
     *            补贴天数控制参数
     * @return tripDays
     */
    @Override
    public BigDecimal addDaysBySubsidiesDayControl(BigDecimal calDayCount, int subsidiesDayControl) {
        // Starts at zero, so a rule value matching none of the three SubsidiesDayParamEnum values
        // returns zero whatever calDayCount is.
        BigDecimal tripDays = BigDecimal.ZERO;
        if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {
            tripDays = calDayCount;
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            tripDays = calDayCount.add(BigDecimal.ONE);
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            // Adds half a day to the computed days; for example, 2 becomes 2.5.
            tripDays = calDayCount.add(BigDecimal.valueOf(0.5));
        }
        return tripDays;
    }

    /**
     * <p>
     * 判断仓位差标准
     * </p>
     *
     * @param vehicleStd 交通标准
     * @param cabinclass 仓位
     * @param vehicleType 行程类型
     * @return 是否超出仓位差
     */
    @Override
    public boolean checkCabinIsOver(Map<String, String> vehicleStd, String cabinclass, String vehicleType) {
        // A null cabin is reported as over standard (true) rather than passed.
        if (null == cabinclass) {
            log.info("舱位校验失败, 订单舱位为空");
            return true;
        }
        // A missing standard map or vehicle type is also reported as over (true).
        if (null == vehicleStd || null == vehicleType) {
            return true;
        }
        // 标准舱位为空就不校验舱位范围了
        if (vehicleStd.get(vehicleType) == null) {
            // When the map has no entry for this vehicle type, the result is true, which means
            // over standard.
            return true;
        }
        // 飞机舱位归为经济，商务，头等 三类
        if (StringUtils.equals("air", vehicleType)) {
            // Air cabins are normalised to three resource labels before matching, and the first
            // branch that matches wins: text containing the economy or full-fare label becomes the
            // economy label, official or business becomes the business label, and first becomes
            // the first label. Any other text stays as it was.
            if (cabinclass
                .contains(ResManager.loadKDString("经济", "ErTripStdControlServiceImpl_0", "fi-er-business", new Object[0]))
                || cabinclass.contains(ResManager.loadKDString("全价舱",
                    "ErTripStdControlServiceImpl_1", "fi-er-business", new Object[0]))) {
                cabinclass = ResManager.loadKDString("经济", "ErTripStdControlServiceImpl_0", "fi-er-business", new Object[0]);
            } else if (cabinclass
                .contains(ResManager.loadKDString("公务", "ErTripStdControlServiceImpl_2", "fi-er-business", new Object[0]))
                || cabinclass.contains(
                    ResManager.loadKDString("商务", "ErTripStdControlServiceImpl_3", "fi-er-business", new Object[0]))) {
                cabinclass = ResManager.loadKDString("商务", "ErTripStdControlServiceImpl_3", "fi-er-business", new Object[0]);
            } else if (cabinclass
                .contains(ResManager.loadKDString("头等", "ErTripStdControlServiceImpl_4", "fi-er-business", new Object[0]))) {
                cabinclass = ResManager.loadKDString("头等", "ErTripStdControlServiceImpl_4", "fi-er-business", new Object[0]);
            }
        }
        if (StringUtils.equals("train", vehicleType)) {
            // Each comma-separated standard seat name is translated through
            // TTripPropMapping.trainSeatMap and rejoined. This rewrites the caller's map entry in
            // place, and a name with no mapping is joined as the text "null".
            Map<String, String> trainSeatMap = TTripPropMapping.trainSeatMap();
            vehicleStd.put(vehicleType,
                Arrays.stream(vehicleStd.get(vehicleType).split(",")).map(vhc -> trainSeatMap.get(vhc))
                    .collect(Collectors.joining(",")));
        }
        // The result is over only when neither string contains the other, which is a two-way
        // substring test. For example, standard "A,B" with cabin "B" returns false (within
        // standard); cabin "C" returns true.
        return !(vehicleStd.get(vehicleType)).contains(cabinclass)
            && !cabinclass.contains(vehicleStd.get(vehicleType));
    }

    /**
     * <p>
     * 判断单据明细中的实际舱位是否超过出差人员的仓位差标准
     * </p>
     *
     * @param entry 单据明细
     * @param userId 用户id
     * @param companyId 公司id
     * @return 是否超过标准，false：不超过、true：超过
     */
    @Override
    @SdkDeprecated
    public boolean checkCabinIsOver(DynamicObject entry, Long userId, Long companyId) {
        // Reads the order number and order form id from the entry and delegates to the
        // string-based overload.
        String ordernum = entry.getString("ordernum");
        String orderformid = entry.getString("orderformid");
        return checkCabinIsOver(ordernum, orderformid, userId, companyId);
    }

    /**
     * <p>
     * 判断单据明细中的实际舱位是否超过出差人员的仓位差标准
     * </p>
     *
     * @param ordernum
     *            订单编号
     * @param orderformid
     *            单据类型
     * @param userId
     *            用户id
     * @param companyId
     *            公司id
     * @return 是否超过标准，false：不超过、true：超过
     */
    @Override
    public boolean checkCabinIsOver(String ordernum, String orderformid, Long userId, Long companyId) {
        log.info(String.format("检查仓位是否超标,订单号:%s,订单表单ID:%s,用户ID:%s,公司ID:%s", ordernum, orderformid, userId, companyId));
        // Defaults to false, so an entry with a blank order number or form id is never reported as
        // over.
        boolean checkCabinIsOver = false;
        // 获取商旅订单，非商旅订单直接过，不做校验
        if (!StringUtils.isBlank(ordernum) && !StringUtils.isBlank(orderformid)) {
            // Loads the single order matching ordernum through the DAO registered for this form
            // id.
            DynamicObject order =
                ErDaoFactory.getInstance(orderformid).queryOne(new QFilter("ordernum", "=", ordernum));
            String cabinclass = null;
            String vehicleType = null;
            // Plane bill forms read the cabinclass field as air, and the train bill form reads
            // trainseat as train. Any other form leaves cabinclass null, which the map-based check
            // reports as over.
            if (StringUtils.equals("er_staffplanebill", orderformid)
                || StringUtils.equals("er_planebill", orderformid)) {
                vehicleType = "air";
                cabinclass = order.getString("cabinclass");
            } else if (StringUtils.equals("er_trainbill", orderformid)) {
                cabinclass = order.getString("trainseat");
                vehicleType = "train";
            }
            // A new standards service is created for every call.
            IErTripStdService tripStdService = new ErTripStdServiceImp();
            // 获取差旅标准
            DynamicObject airVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(userId, "air", companyId);
            String collect = airVehicle == null ? null : (airVehicle.getDynamicObjectCollection("entry")).stream()
                // 存在属性值为null
                .filter(o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null
                    && o.getLocaleString("seat.name").getLocaleValue_zh_CN() != null)
                .map(x -> x.getString("seat.name")).collect(Collectors.joining(","));
            log.info(String.format("查询到用户%s,公司%s的机票标准为%s", userId, companyId, collect));
            // Same filtering and joining as the air standard, applied to the train standard.
            DynamicObject trainVehicle =
                tripStdService.getVehicleStdByUserIdAndVehicleType(userId, "train", companyId);
            String trainCollect = trainVehicle == null ? null : (trainVehicle.getDynamicObjectCollection("entry")).stream().filter(
                // 存在属性值为null
                o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null
                    && o.getLocaleString("seat.name").getLocaleValue_zh_CN() != null)
                .map(x -> x.getString("seat.name")).collect(Collectors.joining(","));
            log.info(String.format("查询到用户%s,公司%s的火车标准为%s", userId, companyId, trainCollect));
            // The map is built fresh for each call, so the in-place train seat remapping in the
            // map-based check never touches shared data.
            Map<String, String> vehicleStd = Maps.newHashMap();
            vehicleStd.put("air", collect);
            vehicleStd.put("train", trainCollect);
            // 检查仓位是否超标
            checkCabinIsOver = this.checkCabinIsOver(vehicleStd, cabinclass, vehicleType);
            log.info(String.format("检查用户%s,公司%s的此次行程是否超标%s", userId, companyId, checkCabinIsOver));
        }
        return checkCabinIsOver;
    }

    /**
     * <p>
     * 判断报销明细中的实际报销金额是否超过出差人员的差旅标准金额
     * </p>
     *
     * @param tripEntry 含有报销明细字段、出差日期字段、地区字段
     * @param expenseItemEntry 费用明细
     * @param companyId 公司id
     * @param userId 用户id
     * @return true: 超标， false：不超标
     */
    @Override
    public boolean checkTripStandardAmountIsOver(DynamicObject tripEntry,
        DynamicObject expenseItemEntry, Long companyId, Long userId) {
        // 无出差地区时视为超标
        boolean isOver = true;
        // The day multiplier is taken from the entry's caldaycount field as stored, without
        // recalculating it here.
        BigDecimal tripDays = (BigDecimal)expenseItemEntry.get("caldaycount");
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        DynamicObject tripArea = tripEntry.getDynamicObject("tripEntryArea");
        // 单据金额
        BigDecimal oriEntryAmount = expenseItemEntry.getBigDecimal("orientryamount");
        DynamicObject expenseitem = expenseItemEntry.getDynamicObject("expenseitem");
        // 币别
        DynamicObject currency = tripEntry.getDynamicObject("tripcurrency");
        String expenseitemId = expenseitem.getPkValue().toString();
        String currencyId = currency.getPkValue().toString();
        // Fetches all standard details for the user and company once. The lookup below narrows
        // them by area, expense item and currency.
        List<TripStandardDetail> tripStandardDetailList =
            tripStdService.getTripStandardDetailList(userId, companyId);

        // isOver starts as true, so an entry without a trip area is reported as over standard.
        if (tripArea != null) {
            BigDecimal tripStandardAmount = tripStdService.getTripStandardAmountByTripArea(
                tripArea.getPkValue().toString(), expenseitemId, currencyId, tripStandardDetailList);
            // tripStandardAmount is the per-person-per-day amount.
            log.info(String.format("用户：%s 的差旅标准金额为：%s 人天,天数为:%s", userId, tripStandardAmount, tripDays));

            // 差旅标准总金额
            BigDecimal totalAmount = tripStandardAmount.multiply(tripDays);
            log.info(String.format("用户：%s 的差旅标准总金额为：%s,报销金额为：%s", userId, totalAmount, oriEntryAmount));

            // 报销金额大于差旅标准总金额即超标
            if (totalAmount.compareTo(oriEntryAmount) < 0) {
                isOver = true;
            } else {
                isOver = false;
            }
        }
        return isOver;
    }

    /**
     * <p>
     * 判断报销明细中的实际报销金额是否超过出差人员的差旅标准
     * </p>
     *
     * @param travelerIds 出差人员id
     * @param companyId 公司id
     * @param tripStdCtrlType 差旅标准设置方式 max:取最高 sum：人天
     * @param tripEntry 差旅信息
     * @param expenseItemEntry 费用明细
     * @return 是否超标
     */
    @SuppressWarnings("checkstyle:LocalVariableName")
    @Override
    public boolean checkTripStandardAmountIsOver(List<Long> travelerIds, Long companyId,
                                                 String tripStdCtrlType, DynamicObject tripEntry, DynamicObject expenseItemEntry) {
        // This overload uses the standard amount already stored on the entry instead of querying
        // it.
        BigDecimal tripDays = (BigDecimal)expenseItemEntry.get("caldaycount");
        boolean isOver = false;
        // 单据金额
        BigDecimal oriEntryAmount = expenseItemEntry.getBigDecimal("orientryamount");
        DynamicObject expenseitem = expenseItemEntry.getDynamicObject("expenseitem");
        boolean userOutStdCtrl = expenseItemEntry.getBoolean("useroutstdctrl");
        // An entry with no expense item, or one flagged useroutstdctrl, is never reported as over.
        if (expenseitem == null || userOutStdCtrl) {
            return isOver;
        }
        BigDecimal stdAmount = expenseItemEntry.getBigDecimal("tripstandardamount");
        // In the condition below, && binds tighter than ||, so attribute "1" always uses standard
        // × days, while attribute "5" uses it only in "sum" mode. Other attributes keep isOver
        // false.
        String expenseAttribute = expenseitem.getString("attribute");

        // 按标准金额 * 天数校验
        if (StringUtils.equals(expenseAttribute, "1")
                || StringUtils.equals(expenseAttribute, "5")
                && StringUtils.equals(tripStdCtrlType, "sum")) {
            // 差旅标准总金额
            BigDecimal totalAmount = stdAmount.multiply(tripDays);
            log.info("GroupedTripStandardValidate>>> reimburseAmount: " +
                    oriEntryAmount + "; totalAmount: " + totalAmount);
            if (oriEntryAmount.compareTo(totalAmount) > 0) {
                isOver = true;
            } else {
                isOver = false;
            }
        } else if (StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "max")) {
            // In "max" mode the per-day standard is scaled by the number of travellers; for
            // example, 200 × 3 days × 2 travellers gives 1200.
            BigDecimal totalAmount = stdAmount.multiply(tripDays.multiply(new BigDecimal(travelerIds.size())));
            log.info("GroupedTripStandardValidate>>> reimburseAmount: "
                    + oriEntryAmount + "; totalAmount: " + totalAmount);
            if (oriEntryAmount.compareTo(totalAmount) > 0) {
                isOver = true;
            } else {
                isOver = false;
            }
        }
        return isOver;
    }

    /**
     * (补贴)根据人员分组后的标准限额校验
     * 费用金额 大于 标准金额 * 天数(取最高时再乘人数) 即为超标
     * @param tripEntry 差旅信息
     * @param tripStdCtrlType 差旅标准设置方式 max:取最高 sum：人天
     * @param travelerIds 出差人员id
     * @param validateItem 需要校验的子项数据
     */
    @SuppressWarnings("checkstyle:LocalVariableName")
    @Override
    public boolean checkTripStandardGroupedAmountIsOver(List<Long> travelerIds,
                                                        TripReimEntryValidateItem validateItem, String tripStdCtrlType, DynamicObject tripEntry) {
        boolean isOver = false;
        Long companyId = validateItem.getCompanyId();
        // Days default to the date gap adjusted by the company's subsidy-day rule, taken from
        // getTripDays.
        BigDecimal tripDays = new BigDecimal(this.getTripDays(tripEntry, companyId));
        BigDecimal reimburseAmount = validateItem.getReimAmount();
        BigDecimal stdAmount = validateItem.getStdAmount();
        DynamicObject tripExpenseItem = validateItem.getTripExpenseItem();
        String expenseAttribute = tripExpenseItem.getString("attribute");
        // When company parameter tripstdsummarycheck is "yes" for an attribute "5" item, the days
        // become the raw date gap with no rule adjustment. For example, a 3-day gap under the
        // add-one rule counts as 4 by default but as 3 here.
        String travelersStdControlType = (String) ErCommonUtils.getEMParameter(companyId, "tripstdsummarycheck");
        if (StringUtils.equals(expenseAttribute, "5") && StringUtils.equals("yes", travelersStdControlType)) {
            Date endDate = tripEntry.getDate("enddate");
            Date startdate = tripEntry.getDate("startdate");
            tripDays = new BigDecimal(differentDaysByMillisecond(startdate, endDate));
        }
        // 按标准金额 * 天数校验
        if (StringUtils.equals(expenseAttribute, "1")
                || StringUtils.equals(expenseAttribute, "5")
                && StringUtils.equals(tripStdCtrlType, "sum")) {
            // 差旅标准总金额
            BigDecimal totalAmount = stdAmount.multiply(tripDays);
            log.info("GroupedTripStandardValidate>>> tripDays: " + tripDays +
                    "; reimburseAmount: " + reimburseAmount + "; totalAmount: " + totalAmount);
            // Strictly greater is over, so a claim equal to standard × days passes.
            if (reimburseAmount.compareTo(totalAmount) > 0) {
                isOver = true;
            } else {
                isOver = false;
            }
        } else if (StringUtils.equals(expenseAttribute, "5") && StringUtils.equals(tripStdCtrlType, "max")) {
            // Same traveller scaling as the entry-based overload: standard × days × number of
            // travellers.
            BigDecimal totalAmount = stdAmount.multiply(tripDays.multiply(new BigDecimal(travelerIds.size())));
            log.info("GroupedTripStandardValidate>>> tripDays: " + tripDays +
                    " reimburseAmount: " + reimburseAmount + "; totalAmount: " + totalAmount);
            if (reimburseAmount.compareTo(totalAmount) > 0) {
                isOver = true;
            } else {
                isOver = false;
            }
        }

        return isOver;
    }

    /**
     * Returns 0 when the rule value matches none of the three enum values. The day gap arrives as
     * text and is parsed back into a float before the one-day or half-day addition.
     */
    private float getTripDays(DynamicObject tripEntry, Long companyId) {
        float tripDays = 0.0f;
        int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
        Date endDate = tripEntry.getDate("enddate");
        Date startdate = tripEntry.getDate("startdate");
        if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate));
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate)) + 1.0f;
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            tripDays = Float.parseFloat(differentDaysByMillisecond(startdate, endDate)) + 0.5f;
        }
        return tripDays;
    }

    /**
     * Integer division by the milliseconds in a day truncates toward zero, so a 47-hour gap counts
     * as 1 day, an end before the start gives a negative count, and a null date gives "0".
     */
    public static String differentDaysByMillisecond(Date date1, Date date2) {
        // 入参校验
        if (date1 == null || date2 == null) {
            return "0";
        }
        int days = (int) ((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));
        return Integer.toString(days);
    }

    /**
     * <p>
     * 计算出差天数，使用出差时间开始到结束的天数间隔，按照实际天数 + 补贴策略
     * </p>
     * 
     * @param start
     *            开始时间
     * @param end
     *            结束时间
     * @return 出差间隔天数
     */
    @Override
    public BigDecimal getSubsidyDaysBetween(Date start, Date end, Long companyId) {
        // Both dates are cut to calendar dates in the system default time zone, so the time of day
        // is ignored. For example, 23:00 on one day to 01:00 the next counts as 1 day here, but 0
        // in differentDaysByMillisecond. Null dates are not handled.
        LocalDate startLocalDate = dateToLocalDate(start);
        LocalDate endLocalDate = dateToLocalDate(end);

        long days = startLocalDate.until(endLocalDate, ChronoUnit.DAYS);

        // 补贴天数 = 实际天数 + 补贴策略
        BigDecimal subsidyDays = BigDecimal.valueOf(days);

        int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
        if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {
            // Adding zero leaves the count unchanged under the normal rule; an unmatched rule
            // value also returns the plain day count.
            subsidyDays = subsidyDays.add(BigDecimal.ZERO);
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_ONE_CONTROL.getValue()) {
            subsidyDays = subsidyDays.add(new BigDecimal("1"));
        } else if (subsidiesDayControl == SubsidiesDayParamEnum.ADD_HALF_CONTROL.getValue()) {
            subsidyDays = subsidyDays.add(new BigDecimal("0.5"));
        }

        return subsidyDays;
    }

    /**
     * <p>
     * Date 转 LocalDate
     * </p>
     * 
     * @param date
     *            需要转换的时间对象
     * @return 返回转换后的LocalDate
     */
    private LocalDate dateToLocalDate(Date date) {
        Instant instant = date.toInstant();
        // The conversion uses the JVM's default zone, so the same instant can map to different
        // dates on servers set to different zones.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        return localDateTime.toLocalDate();
    }

    /**
     * <p>
     * 查询出差人员的交通标准舱位
     * </p>
     *
     * @return 所有出差人员交通标准舱位的并集
     */
    @Override
    public List<String> hasTripVhc(List<Object> allTravlerId, String vehicleType, Long companyId) {
        // Each traveller id is cast to Long, so the list must hold Long values.
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        // 查询当前出差人员的交通标准，取并集
        log.info("出差人id：" + allTravlerId + ",公司：" + companyId);
        Set<String> allVhcStd = Sets.newHashSet();
        for (Object travelerId : allTravlerId) {
            DynamicObject dObjVhcStd =
                    tripStdService.getVehicleStdByUserIdAndVehicleType((Long)travelerId, vehicleType, companyId);
            // A traveller with no vehicle standard adds nothing. Seat rows with a null row, a null
            // seat or a null seat name are dropped; this check uses getString, not the zh_CN value
            // used in the order-based cabin check.
            if (dObjVhcStd != null) {
                // 有标准才进行校验，过滤掉舱位为空的数据
                List<String> vhcStd = dObjVhcStd.getDynamicObjectCollection("entry").stream()
                    .filter(o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null
                        && o.getString("seat.name") != null)
                    .map(x -> x.getString("seat.name")).collect(Collectors.toList());
                allVhcStd.addAll(vhcStd);
            }
        }
        // The HashSet merges duplicate seat names across travellers, so the list order is
        // unspecified, and an empty traveller list gives an empty result.
        return Lists.newArrayList(allVhcStd);
    }

}
