/*
 * Builds readable text summaries of the current user's fee and travel standards.
 * queryMyFeeStandard turns fee-standard records into DTOs. queryTripStandard asks the per-user
 * trip-standard service for air, train and ship seat rules and for accommodation allowances.
 * queryTripStandardGlobal reads the company's enabled standard base data instead, narrows it by
 * reimbursement level, and keeps one record per key. Both trip paths first resolve the user's
 * company and fail when there is none. Every result is a single localized string per section, with
 * entries numbered from 1.
 */
package kd.fi.er.business.ai.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.ai.service.dto.FeeStandardResultDTO;
import kd.fi.er.business.ai.service.dto.TripStandardResultDTO;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields; each method creates its own ErTripStdServiceImp where one is needed,
 * so nothing carries over between calls.
 */
public class StandardOpenApiService {

    private static final Log logger = LogFactory.getLog(StandardOpenApiService.class);

    /**
     * Produces one DTO per record, in the order FeeStandardHelper returns them. The list is
     * presized to that count, and an empty query gives an empty list.
     */
    public List<FeeStandardResultDTO> queryMyFeeStandard(){
        logger.info("queryMyFeeStandard start");
        List<DynamicObject> myFeeStandard = FeeStandardHelper.queryMyFeeStandard();
        logger.info("queryMyFeeStandard queried {} fee standards", myFeeStandard.size());
        List<FeeStandardResultDTO> resultList = new ArrayList<>(myFeeStandard.size());

        for (DynamicObject dyn : myFeeStandard) {
            FeeStandardResultDTO dto = new FeeStandardResultDTO();
            // The cast needs stardardtype to be a loaded reference; a record without one throws
            // here before any DTO is added.
            dto.setStandardTypeName(((DynamicObject) dyn.get("stardardtype")).getString("name"));
            // String.valueOf turns a null dimension into the text "null" rather than leaving the
            // field empty.
            dto.setDimension(String.valueOf(dyn.get("dimension")));
            dto.setStandardDesc(FeeStandardHelper.getDesc(dyn));
            // When otherstand is false, the other-standard description is never set and keeps the
            // DTO's default.
            if(dyn.getBoolean("otherstand")) {
                dto.setOtherStandardDesc(FeeStandardHelper.getOtherDesc(dyn));
            }
            resultList.add(dto);
        }
        return resultList;
    }

    /**
     * Maps the four period codes to localized words. Null gives an empty string, and any other
     * code comes back unchanged, so "week" is translated but "day" stays "day".
     */
    private String convertCtlPeriod(String ctlPeriod) {
        if(ctlPeriod == null)
            return "";

        switch (ctlPeriod) {
            case "week":
                return ResManager.loadKDString("周", "ER-D-214471", "fi-er-business");
            case "month":
                return ResManager.loadKDString("月", "EM-P-571385", "fi-er-business");
            case "season":
                return ResManager.loadKDString("季度", "EM-P-478380", "fi-er-business");
            case "year":
                return ResManager.loadKDString("年", "EM-P-174780", "fi-er-business");
            default:
                return ctlPeriod;
        }
    }

    /**
     * Uses the per-user service for every section. validateCompany must run before any lookup,
     * because the later comparators call companyId.equals. The high-season flag only changes the
     * accommodation text; the three vehicle lines ignore it.
     */
    public TripStandardResultDTO queryTripStandard(String city) {

        long userID = RequestContext.get().getCurrUserId();
        Long companyId= TripStandardUtils.getCurrentUserCompanyId();
        logger.info("queryTripStandard start, userID:{}, companyId:{}, orgId:{}, city:{}", userID, companyId, RequestContext.get().getOrgId(), city);

        validateCompany(companyId);
        boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        logger.info("queryTripStandard isOpenHighSeason:{}", isOpenHighSeason);

        TripStandardResultDTO tripStandardResultDTO = new TripStandardResultDTO();
        // Each vehicle type is a separate service call and becomes its own sentence, so an unset
        // train rule does not hide a set air rule.
        tripStandardResultDTO.setAirStandard(getVehicleStdByUserIDAndVehicleType(userID, "air", companyId));
        tripStandardResultDTO.setTrainStandard(getVehicleStdByUserIDAndVehicleType(userID, "train", companyId));
        tripStandardResultDTO.setShipStandard(getVehicleStdByUserIDAndVehicleType(userID, "ship", companyId));
        tripStandardResultDTO.setAccommodationStandard(buildAccommodationStandard(userID, companyId, isOpenHighSeason, city));
        return tripStandardResultDTO;
    }

    /**
     * The company from TripStandardUtils is only validated and used for the high-season flag. The
     * queries run against the company from CommonServiceHelper.getCompanyIdByUserId, which can
     * differ. If that second lookup is null, both sections come back as empty strings instead of
     * throwing.
     */
    public TripStandardResultDTO queryTripStandardGlobal(String city) {
        long userID = RequestContext.get().getCurrUserId();
        Long companyId = TripStandardUtils.getCurrentUserCompanyId();
        logger.info("queryTripStandardGlobal start, userID:{}, companyId:{}, orgId:{}, city:{}", userID, companyId, RequestContext.get().getOrgId(), city);

        validateCompany(companyId);
        boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        Long actualCompanyId = CommonServiceHelper.getCompanyIdByUserId(userID);
        logger.info("queryTripStandardGlobal actualCompanyId:{}, isOpenHighSeason:{}", actualCompanyId, isOpenHighSeason);

        TripStandardResultDTO result = new TripStandardResultDTO();
        result.setAccommodationStandard(queryGlobalAccommodationStandard(actualCompanyId, isOpenHighSeason, city));
        result.setVehicleStandard(queryGlobalVehicleStandard(actualCompanyId, isOpenHighSeason));
        return result;
    }

    /**
     * Throws IllegalStateException with a localized message naming the request's org id. This is
     * the only check that stops a null company from reaching the queries.
     */
    private void validateCompany(Long companyId) {
        if (companyId == null) {
            String errorMsg = String.format(ResManager.loadKDString("您所在组织“%s”未查询到其所在的公司，请设置公司。",  "ER-P-656725", "fi-er-business"), RequestContext.get().getOrgId());
            throw new IllegalStateException(errorMsg);
        }
    }
    /**
     * Turns one vehicle type's rule into a sentence. Seat names are joined with "、 ", so seats A
     * and B give "A、 B". No rule or an empty seat list gives the "not set" sentence. A type other
     * than air, train or ship gives "".
     */
    private String getVehicleStdByUserIDAndVehicleType(Long userId, String vehicleType, Long companyId) {
        //统一获取飞机、火车、轮船标准
        logger.info("getVehicleStdByUserIDAndVehicleType userId:{}, vehicleType:{}, companyId:{}", userId, vehicleType, companyId);
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        DynamicObject vehicleStd = tripStdService.getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
        String title = "";
        if(vehicleStd != null && !CollectionUtils.isEmpty(vehicleStd.getDynamicObjectCollection("seats"))) {
            ArrayList<String> strings = new ArrayList<>();
            for (DynamicObject seat : vehicleStd.getDynamicObjectCollection("seats")) {
                DynamicObject fbasedataid = (DynamicObject) seat.get("fbasedataid");
                // Seat rows without a referenced record are skipped. If every row is skipped, the
                // "standard:" sentence is still produced, with nothing after the colon.
                if(fbasedataid != null) {
                    strings.add(fbasedataid.getLocaleString("name").toString());
                }
            }
            String msg = unionArrays(strings, "、 ");
            if("air".equals(vehicleType)) {
                title = String.format(ResManager.loadKDString("机票标准：%s。", "ER-P-561862", "fi-er-business"), msg);
            }else if("train".equals(vehicleType)) {
                title = String.format(ResManager.loadKDString("火车票标准：%s。", "ER-P-842823", "fi-er-business"), msg);
            }else if("ship".equals(vehicleType)) {
                title = String.format(ResManager.loadKDString("轮船标准：%s。", "ER-P-512888", "fi-er-business"), msg);
            }
        }else {
            if("air".equals(vehicleType)) {
                title = ResManager.loadKDString("机票标准：未设置。", "ER-P-240063", "fi-er-business");
            }else if("train".equals(vehicleType)) {
                title = ResManager.loadKDString("火车票标准：未设置。", "ER-P-761884", "fi-er-business");
            }else if("ship".equals(vehicleType)) {
                title = ResManager.loadKDString("轮船标准：未设置。", "ER-P-152061", "fi-er-business");
            }
        }
        return title;
    }
    /**
     * 组装住宿标准
     *
     * @param isOpenHighSeason 是否开启旺季
     */
    private String buildAccommodationStandard(long userID, Long companyId, boolean isOpenHighSeason, String city) {
        String accStdMsg;
        logger.info("buildAccommodationStandard userID:{}, companyId:{}, isOpenHighSeason:{}, city:{}", userID, companyId, isOpenHighSeason, city);
        IErTripStdService tripStdService = new ErTripStdServiceImp();

        DynamicObject[] accStdDyns = tripStdService.getAccmodationStdByUserId(userID, companyId);
        logger.info("buildAccommodationStandard accStdDyns count:{}", accStdDyns != null ? accStdDyns.length : 0);

        if (accStdDyns != null && accStdDyns.length != 0) {
            // Filtering on the returned primary keys loads exactly those records with the listed
            // fields; the result is ordered by number.
            QFilter idFilter = new QFilter("id", "in", Arrays.stream(accStdDyns).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            DynamicObject[] accmodations = BusinessDataServiceHelper.load("er_tripstand_accmodation", "number,triparea.id,triparea.name,triparea.citysf7.name,tripstandardtype.id,tripstandardtype.name,currency.id,currency.name,createorg.id,modifytime,standardamount,highseasonstandardamount", new QFilter[]{idFilter}, "number");
            List<AccStdItem> standards = new ArrayList<>();
            for (DynamicObject acc : accmodations) {
                // createorg and modifytime live on the header, so they are copied into every row's
                // item. This lets rows from different records be compared when deduplicating.
                Long createOrgId = acc.getLong("createorg.id");
                Date modifytime = acc.getDate("modifytime");
                DynamicObjectCollection entrys = acc.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    standards.add(new AccStdItem(
                            entry.getDynamicObject("triparea"),
                            entry.getDynamicObject("tripstandardtype"),
                            entry.getDynamicObject("currency"),
                            entry.getBigDecimal("standardamount"),
                            entry.getBigDecimal("highseasonstandardamount"),
                            modifytime, createOrgId
                    ));
                }
            }
            // Groups rows by the ids of area, standard type and currency. In each group,
            // own-company rows sort first (false sorts before true), then newer modifytime.
            // Example: an older row created by companyId beats a newer row from another org.
            // Groups come from a HashMap, so output order does not follow the load order.
            List<AccStdItem> filteredStd = standards.stream().collect(
                    Collectors
                            .groupingBy(obj -> Arrays.asList(obj.tripArea.getLong("id"), obj.tripStandardType.getLong("id"), obj.currency.getLong("id")),
                                    Collectors.collectingAndThen(Collectors.toList(),
                                            groupList -> groupList.stream()
                                                    .sorted(Comparator
                                                            .comparing((AccStdItem o) -> !companyId.equals(o.createOrgId))
                                                            .thenComparing(o -> o.modifyTime, Comparator.reverseOrder()))
                                                    .findFirst().orElse(null)
                                    )
                            )
            ).values().stream().filter(Objects::nonNull).collect(Collectors.toList());

            // 按照城市过滤
            if(StringUtils.isNotEmpty(city)) {
                // Matches by substring on the area's city names. If no area matches, the full list
                // is kept rather than returning nothing.
                List<AccStdItem> matchTripArea = filteredStd.stream().filter(acc -> matchCityInArea(city, acc.tripArea)).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(matchTripArea)) {
                    // 如果有指定城市规则，则显示。如果没有指定城市规则，则显示全部
                    filteredStd = matchTripArea;
                }
            }

            // Numbering starts at 1 and each entry ends with its template's full stop, so entries
            // are joined with no other separator.
            int i = 1;
            StringBuilder accStdMsgBuilder = new StringBuilder();
            for (AccStdItem acc : filteredStd) {
                accStdMsgBuilder.append(i++).append(".");
                // The high-season amount is shown only when the company enables it and the amount
                // is non-zero. A zero amount means the row uses the plain template.
                if (isOpenHighSeason && acc.highSeasonAmount.compareTo(BigDecimal.ZERO) != 0) {
                    accStdMsgBuilder.append(String.format(ResManager.loadKDString("出差地域：%1$s  " +
                            "标准类型：%2$s  币种：%3$s  " +
                            "标准（人天）：%4$s  旺季标准（人天）：%5$s。", "ER-P-337648", "fi-er-business"), acc.tripArea.getString("name"), acc.tripStandardType.getString("name"), acc.currency.getString("name"), acc.standardAmount, acc.highSeasonAmount));
                }   else {
                    accStdMsgBuilder.append(String.format(ResManager.loadKDString("出差地域：%1$s  标准类型：%2$s  币种：%3$s  标准（人天）：%4$s。", "ER-P-447082", "fi-er-business"), acc.tripArea.getString("name"), acc.tripStandardType.getString("name"), acc.currency.getString("name"), acc.standardAmount));
                }
            }
            // The whole numbered list is wrapped in one "accommodation allowance standard"
            // sentence.
            accStdMsg = String.format(ResManager.loadKDString("住宿补助标准：%s。", "ER-P-563114", "fi-er-business"), accStdMsgBuilder);
        } else {
            accStdMsg = ResManager.loadKDString("住宿补助标准：未设置。", "ER-P-004520", "fi-er-business");
        }
        return accStdMsg;
    }

    /**
     * 查询全局住宿标准（不走人员个人策略）
     */
    private String queryGlobalAccommodationStandard(Long actualCompanyId, boolean isOpenHighSeason, String city) {
        logger.info("queryGlobalAccommodationStandard companyId:{}, isOpenHighSeason:{}, city:{}", actualCompanyId, isOpenHighSeason, city);
        if(actualCompanyId == null) {
            logger.info("queryGlobalAccommodationStandard companyId is null, return empty");
            return "";
        }
        String selectProps = "stardardtype.id,stardardtype.name,reimburselevel_bill,tripexpenseitem.id,tripexpenseitem.name,tripexpenseitem.attribute,triparea.id,triparea.name,triparea.citysf7.name,currency.id,currency.name,actualreimtrip,standardamount,peakseasonamount,createorg.id,effectivedate";
        QFilter enableFilter = new QFilter("enable", "=", "1");

        // The map is keyed by primary key and holds only records whose enable field is "1".
        Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache("er_trip_standard", actualCompanyId, enableFilter, selectProps);
        Collection<DynamicObject> stdDyn = filterReimburseLevel(actualCompanyId, queryBaseDataFromCache);
        logger.info("queryGlobalAccommodationStandard after filterReimburseLevel, count:{}", stdDyn.size());

        // filter逻辑: 过滤【标准类型，地域，费用项目，币种】一样的标准，
        // 优先显示本公司标准，然后取生效日期最晚的一条记录
        List<DynamicObject> filteredStd = stdDyn.stream()
                .collect(
                        Collectors.groupingBy(
                                obj -> Arrays.asList(obj.getLong("stardardtype.id"), obj.getLong("triparea.id"), obj.getLong("tripexpenseitem.id"), obj.getLong("currency.id")),
                                Collectors.collectingAndThen(Collectors.toList(),
                                        groupList -> groupList.stream()
                                                .sorted(Comparator.comparing((DynamicObject o) -> !actualCompanyId.equals(o.getLong("createorg.id")))
                                                        .thenComparing(o -> o.getDate("effectivedate"), Comparator.reverseOrder()))
                                                .findFirst().orElse(null)
                                )
                        )
                ).values().stream().filter(Objects::nonNull).collect(Collectors.toList());

        // Same city narrowing as the per-user path, matching against the area referenced by each
        // standard record.
        if(StringUtils.isNotEmpty(city)) {
            List<DynamicObject> matchTripArea = filteredStd.stream().filter(acc -> matchCityInGlobalArea(city, acc)).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(matchTripArea)) {
                // 如果有指定城市规则，则显示。如果没有指定城市规则，则显示全部
                filteredStd = matchTripArea;
            }
        }

        // Starts empty and is filled once, from the combo items of the first row's expense-item
        // attribute. It maps stored codes to display names and is reused for every later row.
        Map<String, LocaleString> attributeNames = new HashMap<>(16);
        int i = 1;
        StringBuilder std = new StringBuilder();
        for (DynamicObject dyn : filteredStd) {
            std.append(i++).append(".");
            String attributeCode = dyn.getDynamicObject("tripexpenseitem").getString("attribute");
            if (attributeNames.isEmpty()) {
                attributeNames = ((ComboProp) dyn.getDynamicObject("tripexpenseitem").getDataEntityType().getProperties().get("attribute")).getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
            }
            // Converts the stored attribute code to its localized label, which is shown together
            // with the expense item name in full-width brackets.
            String attributeName = attributeNames.get(attributeCode).getLocaleValue();
            // Standards reimbursed at actual cost show no amounts; continue skips the amount
            // templates for that entry.
            if(dyn.getBoolean("actualreimtrip")) {
                std.append(String.format(ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  " +
                        "标准类型：%3$s  币种：%4$s  （实报实销）。", "ER-P-417575", "fi-er-business"),dyn.getString("stardardtype.name"), dyn.getString("triparea.name"), attributeName + "（" + dyn.getString("tripexpenseitem.name") + "）", dyn.getString("currency.name")));
                continue;
            }

            // Same high-season rule as the per-user path, here using peakseasonamount.
            if (isOpenHighSeason && dyn.getBigDecimal("peakseasonamount").compareTo(BigDecimal.ZERO) != 0) {
                std.append(String.format(ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  " +
                        "标准类型：%3$s  币种：%4$s  " +
                        "标准（人天）：%5$s  旺季标准（人天）：%6$s。", "ER-P-027040", "fi-er-business"), dyn.getString("stardardtype.name"), dyn.getString("triparea.name"), attributeName + "（" + dyn.getString("tripexpenseitem.name") + "）", dyn.getString("currency.name"), dyn.getBigDecimal("standardamount"), dyn.getBigDecimal("peakseasonamount")));
            }   else {
                std.append(String.format(ResManager.loadKDString("业务事项：%1$s  出差地域：%2$s  " +
                        "标准类型：%3$s  币种：%4$s  " +
                        "标准（人天）：%5$s。", "ER-P-464634", "fi-er-business"), dyn.getString("stardardtype.name"), dyn.getString("triparea.name"), attributeName + "（" + dyn.getString("tripexpenseitem.name") + "）", dyn.getString("currency.name"), dyn.getBigDecimal("standardamount")));
            }
        }
        return std.toString();
    }

    /**
     * Reads enabled vehicle standards for the company and applies the same level filter. It keeps
     * one record per standard type and vehicle, own-company first, then the latest effective date.
     * Seat names are joined with "、" and no space. No city narrowing applies, and a null company
     * gives "".
     */
    private String queryGlobalVehicleStandard(Long companyId, boolean isOpenHighSeason) {
        logger.info("queryGlobalVehicleStandard companyId:{}, isOpenHighSeason:{}", companyId, isOpenHighSeason);

        if(companyId == null) {
            logger.info("queryGlobalVehicleStandard companyId is null, return empty");
            return "";
        }

        String selectProps = "stardardtype.id,stardardtype.name,reimburselevel_bill,vehicle.id,createorg.id,effectivedate,vehicle.name,seats.name";
        QFilter enableFilter = new QFilter("enable", "=", "1");

        Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache("er_trip_vehicle_standard", companyId, enableFilter, selectProps);
        Collection<DynamicObject> stdDyn = filterReimburseLevel(companyId, queryBaseDataFromCache);
        logger.info("queryGlobalVehicleStandard after filterReimburseLevel, count:{}", stdDyn.size());

        // filter逻辑: 过滤【标准类型，交通工具】一样的标准，
        // 优先显示本公司标准，然后取生效日期最晚的一条记录
        List<DynamicObject> filteredStd = stdDyn.stream()
                .collect(
                        Collectors.groupingBy(
                                obj -> Arrays.asList(obj.getLong("stardardtype.id"), obj.getLong("vehicle.id")),
                                Collectors.collectingAndThen(Collectors.toList(),
                                        groupList -> groupList.stream()
                                                .sorted(Comparator.comparing((DynamicObject o) -> !companyId.equals(o.getLong("createorg.id")))
                                                        .thenComparing(o -> o.getDate("effectivedate"), Comparator.reverseOrder()))
                                                .findFirst().orElse(null)
                                )
                        )
                ).values().stream().filter(Objects::nonNull).collect(Collectors.toList());

        int i = 1;
        StringBuilder std = new StringBuilder();
        for (DynamicObject dyn : filteredStd) {
            std.append(i++).append(".");
            // Seat rows are read through their fbasedataid reference, the same way as in the
            // per-user vehicle path.
            DynamicObjectCollection seats = dyn.getDynamicObjectCollection("seats");
            ArrayList<String> strings = new ArrayList<>();
            for (DynamicObject seat : seats) {
                DynamicObject fbasedataid = (DynamicObject) seat.get("fbasedataid");
                if(fbasedataid != null) {
                    strings.add(fbasedataid.getLocaleString("name").toString());
                }
            }
            std.append(String.format(ResManager.loadKDString("业务事项：%1$s  交通工具：%2$s  座位等级：%3$s。", "ER-P-160363", "fi-er-business"), dyn.getString("stardardtype.name"), dyn.getString("vehicle.name"), unionArrays(strings, "、")));
        }
        return std.toString();
    }

    /**
     * 过滤逻辑: 并集去重 + 若符合当前人员方案的反应单位费用标准, 则保留；
     * 若未查询人员方案，则全部保留
     */
    private Collection<DynamicObject> filterReimburseLevel(Long companyId, Map<Object, DynamicObject> queryBaseDataFromCache) {
        // Returns the cached records to show. Level filtering is active only when the config key
        // "tripstand.query.filter" equals "reimburselevel". The user's reimbursement level is then
        // looked up for the company. If the config is off or no level is found, every record is
        // kept.
        List<DynamicObject> lists = Lists.newArrayListWithCapacity(16);

        // 反应单位
        Object defaultReimlevel = null;
        if ("reimburselevel".equals(ErStdConfig.get("tripstand.query.filter"))) {
            ErTripStdServiceImp tripStdService = new ErTripStdServiceImp();
            DynamicObject reimburseLevel = tripStdService.queryReimburseLevel(RequestContext.get().getCurrUserId(), companyId, null);
            defaultReimlevel = reimburseLevel != null ? reimburseLevel.getPkValue() : null;
        }

        // Tracks primary keys already seen, so a record appears at most once.
        Set<Object> pkSet = Sets.newHashSet(16);

        Iterator<Map.Entry<Object, DynamicObject>> iterator = queryBaseDataFromCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            DynamicObject v = entry.getValue();
            MulBasedataDynamicObjectCollection reimburseLevels = (MulBasedataDynamicObjectCollection) v.get("reimburselevel_bill");
            Set<Object> levelSet = null;
            if (reimburseLevels != null) {
                levelSet =  reimburseLevels.stream().map(level -> level.get("fbasedataid_id")).collect(Collectors.toSet());
            }
            // add runs first, so a key counts as seen even if the level check rejects it. With
            // level L1 active, a record with levels {L1, L2} is kept, one with {L2} is dropped,
            // and one with no level collection is dropped.
            if (pkSet.add(v.getPkValue()) && (defaultReimlevel == null ||(levelSet != null && levelSet.contains(defaultReimlevel)))) {
                lists.add(v);
            }
        }
        return lists;
    }

    /**
     * Returns true when any city in the standard's area contains the text; for example, "Guang"
     * matches "Guangzhou". An empty city always returns false.
     */
    private boolean matchCityInGlobalArea(String city, DynamicObject acc) {
        if(StringUtils.isNotEmpty(city)) {
            DynamicObjectCollection citysf7 = acc.getDynamicObject("triparea").getDynamicObjectCollection("citysf7");
            for (DynamicObject cityObj : citysf7) {
                if(cityObj.getDynamicObject("fbasedataid").getString("name").contains(city)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same substring rule as matchCityInGlobalArea, applied to an area object that is passed in
     * directly.
     */
    private boolean matchCityInArea(String city, DynamicObject tripArea) {
        if(StringUtils.isNotEmpty(city)) {
            DynamicObjectCollection citysf7 = tripArea.getDynamicObjectCollection("citysf7");
            for (DynamicObject cityObj : citysf7) {
                if(cityObj.getDynamicObject("fbasedataid").getString("name").contains(city)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A fixed snapshot of one accommodation entry row, plus its header's creating org and modify
     * time, which are used for grouping and ranking.
     */
    private static class AccStdItem {
        final DynamicObject tripArea;
        final DynamicObject tripStandardType;
        final DynamicObject currency;
        final BigDecimal standardAmount;
        final BigDecimal highSeasonAmount;
        final Date modifyTime;
        final Long createOrgId;

        AccStdItem(DynamicObject tripArea, DynamicObject tripStandardType, DynamicObject currency, BigDecimal standardAmount, BigDecimal highSeasonAmount, Date modifyTime, Long createOrgId) {
        this.tripArea = tripArea;
        this.tripStandardType = tripStandardType;
        this.currency = currency;
        this.standardAmount = standardAmount;
        this.highSeasonAmount = highSeasonAmount;
        this.modifyTime = modifyTime;
        this.createOrgId = createOrgId;
    }
    }

    /**
     * A null or empty list gives "", and a single element is returned as is. Otherwise each
     * element gets the separator appended, and the text is cut at the last separator. Example:
     * ["A","B"] with "、" becomes "A、B、" and then "A、B".
     */
    private static String unionArrays(List<String> strs, String split) {
        StringBuilder sb = new StringBuilder();

        if(strs == null || strs.isEmpty()) {
            return "";
        }else if(strs.size() == 1) {
            return strs.get(0);
        }else {
            strs.forEach(s -> {
                sb.append(s).append(split);
            });
            return sb.substring(0,sb.lastIndexOf(split));
        }
    }
}
