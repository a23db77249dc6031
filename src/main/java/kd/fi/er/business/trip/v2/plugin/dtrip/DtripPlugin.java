/*
 * Supplies the values for the fields of a trip-integration data mapping, where each public method
 * takes the same pair: a context map and the sync log of the current run. The context map carries
 * the inputs under fixed keys: "params" holds the request or response data, "jsonfield" and
 * "jsonvalue" give the mapped field name and its value, "dynamicObject" is the record being
 * filled, "bill" is the request bill, "billValue" is the bill field's value and "billfield" is its
 * path. Methods that fail return null or "", and many of them also mark the log with status "B"
 * and a message instead of throwing. Several methods load the request bill again through
 * ReqBillPlugin and read its first trip entry. State that lives across calls sits in the
 * application cache (paging offset and length) and in ActionLocalCache (geocoding, country codes,
 * car regulations). Mapping order matters: getBillIdByJsonValue needs the record's operationtype
 * to be filled by an earlier mapping step.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.common.MapEnum;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.AesUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.plugin.BizInfoPlugin;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.ctrip.mapper.BusinessTypeMapper;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.trip.v2.server.dtrip.utils.DtripDistributionUtils;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.MD5;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DtripPlugin {
    private static final Log logger = LogFactory.getLog(DtripPlugin.class);


    /**
     * Cache region in ActionLocalCache that getLat and getLng share; entries are keyed by the MD5
     * of landmark plus city name, so one geocoder reply serves both the latitude and the longitude
     * lookup.
     */
    public static final String ADDRESS_CITY_LAT_LNG = "kd.fi.er.business.trip.v2.plugin.dtrip.DtripPlugin.ADDRESS_CITY_LAT_LNG";


    /**
     * Cache region under which getIsOversea, getCheckinDate and getCheckoutDate store the
     * two-letter country code for each destination primary key; the string is only used as a
     * region name.
     */
    public static final String TWO_COUNTRY_CODE_MAP = "MTripPlugin.MEIYA_COSTCENTER_NAME_MAP";

    /**
     * Cache region for the car-regulation query in getUserRegulation; entries are keyed by the
     * phone value plus the trace id, so each sync run queries once per phone.
     */
    public static final String GETUSERREGULATION = "kd.fi.er.business.trip.v2.plugin.dtrip.DtripPlugin#getUserRegulation";

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches this class,
     * which gives lazy and thread-safe creation without explicit locking.
     */
    private static class loadClass {
        private static DtripPlugin service = new DtripPlugin();
    }

    /**
     * Returns the one shared instance; the class keeps no per-call fields, so callers can share it
     * freely.
     */
    public static DtripPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * Looks up the cached last id for one bill and operation type within this trace; "9999" comes
     * back only when the field mapping or params are missing, and a cache miss or blank value
     * yields null.
     */
    public Object getLastId(final Map<String, Object> map,
                            final TripSyncLogParam tripSyncLogParam) {
        final DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
        String last_id = "9999";
        if (null == fieldmapping) {
            return last_id;
        }
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return last_id;
        }

        // The parts run together with one underscore only after the mapping number; for example
        // number "M1", trace "t1", bill_id 42 and operationtype 2 give the key "M1_t1422".
        final String lastidkey = fieldmapping.getString("number") + "_" + tripSyncLogParam.getTraceid() + params.get("bill_id") + params.get("operationtype");
        last_id = ErCommonUtils.getKeyValueFromAppCache(lastidkey, String.class);
        if (StringUtils.isNotBlank(last_id)) {
            return last_id;
        } else {
            return null;
        }
    }

    /**
     * 获取同步offset
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getOffset(final Map<String, Object> map,
                            final TripSyncLogParam tripSyncLogParam) {
        // Advances a paging offset kept in the application cache under "<index>_offset" and
        // returns it, so repeated calls in one trace walk through the pages: 0 on the first call,
        // then 100 and 200 with the default length.
        final String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        Integer offsetIndex = 0;
        final String offsetKey = index + "_offset";
        final String lengthKey = index + "_length";
        final String offsetcache = ErCommonUtils.getKeyValueFromAppCache(offsetKey,
                String.class);
        final String lengthcache = ErCommonUtils.getKeyValueFromAppCache(lengthKey,
                String.class);
        // Page length defaults to 100 unless a length is cached under "<index>_length"; with a
        // cached 50 the offsets go 0, 50, 100.
        Integer lengthIndex = 100;
        if (StringUtils.isNotBlank(lengthcache)) {
            lengthIndex = Integer.parseInt(lengthcache);
        }
        if (StringUtils.isNotBlank(offsetcache)) {
            // Throws NumberFormatException if either cached value is not an integer string.
            offsetIndex = Integer.parseInt(offsetcache) + lengthIndex;
        }
        // Writing the new offset back is what makes the next call move forward; calling this twice
        // for one page skips a page.
        ErCommonUtils.putKeyValueToAppCache(offsetKey, offsetIndex);
        return offsetIndex;
    }

    /**
     * 获取同步length
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object putLength(final Map<String, Object> map,
                            final TripSyncLogParam tripSyncLogParam) {
        // Always returns 100 as the page size; the value is written under "<index>_length" only
        // when a non-blank value is already cached there.
        final String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        // 每页数据量
        Integer lengthIndex = 100;
        final String lengthKey = index + "_length";
        final String lengthcache = ErCommonUtils.getKeyValueFromAppCache(lengthKey,
                String.class);
        if (StringUtils.isNotBlank(lengthcache)) {
            ErCommonUtils.putKeyValueToAppCache(lengthKey, lengthIndex);
        }
        return lengthIndex;
    }

    /**
     * 获取billid
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getBillId(final Map<String, Object> map,
                            final TripSyncLogParam tripSyncLogParam) {
        // Resolves the bill id, first from params and then from checkMapping; every failure path
        // returns "" rather than null.
        logger.info(tripSyncLogParam.getTraceid());

        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return "";
        }
        final DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            // A missing field mapping is reported on the log with status "B" before returning.
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                    ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return "";
        }

        if (null == map.get("jsonfield")) {
            logger.info("查询条件 jsonfield 为空。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonfield 的值为空。", "ParamsPlugin_02", "fi-er-business"));
            return "";
        }

        // "jsonfield" names a key inside params; a non-blank value there wins, trimmed, so
        // {order_id:" 123 "} with jsonfield "order_id" gives "123".
        if (null != params.get((map.get("jsonfield")).toString())
                && !params.get((map.get("jsonfield")).toString()).toString().trim().isEmpty()) {
            return params.get((map.get("jsonfield")).toString()).toString().trim();
        }

        // 如果参数中没有该字段的值，则获取checkMapping中的值
        if (params.containsKey("checkMapping") && null != params.get("checkMapping")) {
            final Map<String, Object> checkMapping = (Map<String, Object>) params.get("checkMapping");
            if (null == checkMapping) {
                return "";
            }
            String bill_id = "";
            for (final Iterator<Object> iterator = checkMapping.values().iterator(); iterator.hasNext(); ) {
                final DynamicObject o = (DynamicObject) iterator.next();
                // The comparison uses String.equals on the params value, so an Integer 2 in params
                // never matches an entry whose operationtype is "2"; when several entries match,
                // the last one in iteration order wins, and no match leaves "".
                if (params.get("operationtype").equals(o.getString("operationtype"))) {
                    bill_id = o.getString("billnum").split("-")[0];
                }
            }
            return bill_id;
        }
        return "";
    }

    /**
     * 获取billid
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getBillIdByJsonValue(final Map<String, Object> map,
                                       final TripSyncLogParam tripSyncLogParam) {
        // Builds "<jsonvalue>-<operationtype>" from the mapped value and the record being filled,
        // for example "A100" and "2" give "A100-2"; the suffix keeps one bill number distinct
        // across operation types.
        logger.info(tripSyncLogParam.getTraceid());

        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return "";
        }
        final DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                    ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return "";
        }

        // A blank or missing jsonvalue returns "" without touching the log.
        if (null == map.get("jsonvalue") || map.get("jsonvalue").toString().trim().isEmpty()) {
            return "";
        }

        final String jsonvalue = map.get("jsonvalue").toString().trim();

        // A missing record returns null, unlike the "" returned by the other failure paths.
        if (!map.containsKey("dynamicObject") || null == map.get("dynamicObject")) {
            return null;
        }
        final DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        if (null == dynamicObject) {
            return "";
        }

        // operationtype has to be filled on the record by an earlier mapping step; if it is absent
        // the log gets status "B" and a message naming the required order.
        if (!dynamicObject.containsProperty("operationtype") || null == dynamicObject.getString("operationtype")) {
            tripSyncLogParam.setStatus("B");
            final String msg = ResManager.loadKDString("字段映射，业务类型为空或者未提前获取，请检查字段映射【业务类型】，" +
                            "并保证在【结算批次号】前面执行。",
                    "DtripPlugin_01", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return "";
        }

        return jsonvalue + "-" + dynamicObject.getString("operationtype");
    }

    /**
     * 获取命中日期
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getHappenddate(final Map<String, Object> map,
                                 final TripSyncLogParam tripSyncLogParam) {
        // Gives the occurrence date; when the config flag ttrip_period_value is true (the
        // default), the parsed jsonvalue is returned, otherwise params "happenddate" is used and
        // the parsed date is discarded.
        if (null == map.get("jsonvalue")) {
            return null;
        }
        final String happenddate = (map.getOrDefault("jsonvalue", 0)).toString();

        Date date;

        // The conversion runs on both branches, even when its result is then ignored.
        date = TripCommonUtil.convertToDate(happenddate);
        if (TripSyncConfigUtil.getBoolean("ttrip_period_value", true)) {
            return date;
        } else {
            final Map<String, Object> params = (Map<String, Object>) map.get("params");
            if (null == params) {
                return null;
            }
            // With the flag off, the date must have been put into params earlier; otherwise this
            // logs that the monthly bill or period was not found and returns null.
            if (params.containsKey("happenddate") && null != params.get("happenddate")) {
                return params.get("happenddate");
            } else {
                logger.info("月结账单未获取，未获取到账期。");
                return null;
            }
        }
    }

    /**
     * 获取车辆对应账期
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getVehiclePeriod(final Map<String, Object> map,
                                   final TripSyncLogParam tripSyncLogParam) {
        // Turns a dash-separated value into its first two parts joined by a dot, for example
        // "aaaa-bb-cc" gives "aaaa.bb"; a value with fewer than three parts yields null.
        if (null == map.get("jsonvalue")) {
            return null;
        }
        final String vehiclePeriod = (map.getOrDefault("jsonvalue", 0)).toString();
        final String[] split = vehiclePeriod.split("-");
        if(split.length < 3) {
            return null;
        }
        return split[0] + "." + split[1];
    }

    /**
     * 获取 结算账期 -> 开始时间
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getPeriodStart(final Map<String, Object> map,
                                 final TripSyncLogParam tripSyncLogParam) {
        // Formats params "beginDate" as yyyy-MM-dd; the value is cast, so it must be a
        // java.util.Date, and a missing value sets status "B" with a settlement-period message.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }
        final Object beginDate = params.get("beginDate");
        if (beginDate == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，获取月结账单接口，结算周期获取为空。", "DtripPlugin_03", "fi-er-business"));
            return null;
        }
        return TripCommonUtil.date2TimeStamp((Date) beginDate, "yyyy-MM-dd");
    }

    /**
     * 获取 结算账期 -> 结束时间
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getPeriodEnd(final Map<String, Object> map,
                               final TripSyncLogParam tripSyncLogParam) {
        // Same as getPeriodStart but reads params "endDate".
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }
        final Object endDate = params.get("endDate");
        if (endDate == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，获取月结账单接口，结算周期获取为空。", "DtripPlugin_03", "fi-er-business"));
            return null;
        }
        return TripCommonUtil.date2TimeStamp((Date) endDate, "yyyy-MM-dd");
    }

    /**
     * 获取 结算账期
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getPaymentPeriod(final Map<String, Object> map,
                                   final TripSyncLogParam tripSyncLogParam) {
        // Joins the two formatted period bounds with "~", giving "<begin>~<end>" in yyyy-MM-dd; if
        // either bound is missing the log gets status "B" and null is returned.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }
        final Object beginDate = params.get("beginDate");
        final Object endDate = params.get("endDate");

        if (beginDate != null && endDate != null) {
            final String beginDateStr = TripCommonUtil.date2TimeStamp((Date) beginDate, "yyyy-MM-dd");
            final String endDateStr = TripCommonUtil.date2TimeStamp((Date) endDate, "yyyy-MM-dd");
            return beginDateStr + "~" + endDateStr;
        } else {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，获取月结账单接口，结算周期获取为空。", "DtripPlugin_03", "fi-er-business"));
            return null;
        }
    }

    /**
     * 获取外部账单查重号
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getBillNum(final Map<String, Object> map,
                             final TripSyncLogParam tripSyncLogParam) {
        // Gives the duplicate-check number; it is jsonvalue with "-<operationtype>" appended
        // unless the params operationtype is "3", "9" or "7".
        if (map == null) {
            return null;
        }
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("operationtype")) {
            return null;
        }
        final String operationtype = params.get("operationtype").toString();
        if (map.containsKey("jsonvalue")) {
            final Object jsonValue = map.get("jsonvalue");
            // With no record in the map, the raw jsonvalue is returned unchanged, null included.
            final DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
            if (null == dynamicObject) {
                return jsonValue;
            }
            // 如果业务类型不为空，且账单类型不是 3、9、7，则返回账单编号+业务类型。
            if (jsonValue != null && StringUtils.isNotBlank(dynamicObject.getString("operationtype"))
                    && !StringUtils.equalsAny(operationtype, "3", "9", "7")) {
                return jsonValue + "-" + dynamicObject.get("operationtype");
            }
            return jsonValue;
        }
        // The map has no "jsonvalue" key at all, so there is nothing to number.
        return null;
    }

    /**
     * 获取业务类型
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getOperationtype(final Map<String, Object> map,
                                   final TripSyncLogParam tripSyncLogParam) {
        // Returns the params operationtype as a string and falls back to "2" when the map, params
        // or the value is absent.
        if (map == null) {
            return "2";
        }
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("operationtype")) {
            return "2";
        }
        return params.get("operationtype").toString();
    }

    /**
     * 获取formid
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getFormid(final Map<String, Object> map,
                            final TripSyncLogParam tripSyncLogParam) {
        // Picks the checking form id of the trip type that matches the params operationtype, and
        // uses the plane type when no operationtype is present.
        if (map == null) {
            return TripType.PLANE.getChecking();
        }
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("operationtype")) {
            return TripType.PLANE.getChecking();
        }
        final String operationtype = params.get("operationtype").toString();
        return TripType.getTripOperationtype(operationtype).getChecking();
    }

    /**
     * 获取申请单 差旅开始时间
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getReqStartDate(final Map<String, Object> map,
                                  final TripSyncLogParam tripSyncLogParam) {

        // A value already in params under the jsonfield key takes precedence; otherwise the
        // request bill is loaded and the start date of its first trip entry is formatted as
        // yyyy-MM-dd.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        final Object o = params.get(map.getOrDefault("jsonfield", ""));
        if (o != null) {
            return o;
        }

        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();

        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        // Both a null and a non-DynamicObject result from getBillById count as a missing bill.
        if (null == req || !(req instanceof DynamicObject)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        // An empty trip entry list fails in the same way as a missing bill, before get(0) is
        // reached.
        if (reqBill.getDynamicObjectCollection("tripentry").isEmpty()) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        return TripCommonUtil.date2TimeStamp(tripEntry.getDate("startdate"), "yyyy-MM-dd");
    }

    /**
     * 获取申请单 差旅结束时间
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getReqEndDate(final Map<String, Object> map,
                                final TripSyncLogParam tripSyncLogParam) {

        // Mirrors getReqStartDate but returns the first trip entry's end date.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        final Object o = params.get(map.getOrDefault("jsonfield", ""));
        if (o != null) {
            return o;
        }

        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();

        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        if (reqBill.getDynamicObjectCollection("tripentry").isEmpty()) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        return TripCommonUtil.date2TimeStamp(tripEntry.getDate("enddate"), "yyyy-MM-dd");
    }

    /**
     * 获取申请单项目到达城市
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getReqCity(final Map<String, Object> map,
                             final TripSyncLogParam tripSyncLogParam) {
        // Looks up the first trip entry's destination in er_city and returns its didicityid; there
        // is no params shortcut here.
        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();

        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        if (reqBill.getDynamicObjectCollection("tripentry").isEmpty()) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        // getPk reduces the destination base data to its primary key, which then filters er_city
        // by id.
        final Long toId = ErCommonUtils.getPk(tripEntry.get("to"));
        final DynamicObject tripcity = BusinessDataServiceHelper.loadSingleFromCache("er_city", "didicityid",
                new QFilter[]{new QFilter("id", "=", toId)});
        return tripcity.getString("didicityid");
    }

    /**
     * 获取申请单 住宿标准
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getCurrentUserHotelStd(final Map<String, Object> map,
                                         final TripSyncLogParam tripSyncLogParam) {
        // Finds the current user's accommodation limit for the bill's destination; a value in
        // params under jsonfield is returned as is and skips the lookup.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        final Object o = params.get(map.getOrDefault("jsonfield", ""));
        if (o != null) {
            return o;
        }
        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        // Starts at 1, which is also what comes back, as a BigDecimal and not a String, on the
        // early failure paths.
        BigDecimal standardamount = BigDecimal.ONE;

        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return standardamount;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        final DynamicObject currency = reqBill.getDynamicObject("currency");
        // Only the first trip entry's destination is matched against the standards.
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        final Long toId = ErCommonUtils.getPk(tripEntry.get("to"));
        if (null == toId) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("toId is null");
            return standardamount;
        }

        final IErTripStdService tripStdService = new ErTripStdServiceImp();
        final Long companyId = TripStandardUtils.getCurrentUserCompanyId();
        // Standards are fetched for the current request user and the current user's company, not
        // for the bill's applier.
        final DynamicObject[] accStdDyns = tripStdService.getAccmodationStdByUserId(RequestContext.get().getCurrUserId(), companyId);
        if (accStdDyns != null) {
            for (final DynamicObject accStdDyn : accStdDyns) {
                final DynamicObjectCollection entrys = accStdDyn.getDynamicObjectCollection("entryentity");
                for (final DynamicObject entry : entrys) {
                    final DynamicObject tripstandardtype = entry.getDynamicObject("tripstandardtype");
                    // Only entries whose standard type attribute is "5" are considered.
                    if (!"5".equals(tripstandardtype.getString("attribute"))) {
                        continue;
                    }
                    final DynamicObject triparea = entry.getDynamicObject("triparea");
                    final DynamicObjectCollection citysf7 = triparea.getDynamicObjectCollection("citysf7");
                    if (citysf7.isEmpty()) {
                        continue;
                    }
                    Boolean isCityMatch = false;
                    // The entry applies when the destination id is among the area's cities,
                    // compared by primary key.
                    for (final DynamicObject city : citysf7) {
                        if (toId.equals(ErCommonUtils.getPk(city.getDynamicObject("fbasedataid")))) {
                            isCityMatch = true;
                            break;
                        }
                    }
                    if (!isCityMatch) {
                        continue;
                    }
                    final DynamicObject entrycurrency = entry.getDynamicObject("currency");
                    // The currency must match the bill's currency by primary key; Objects.equals
                    // treats two null keys as equal.
                    if (Objects.equals(ErCommonUtils.getPk(currency), ErCommonUtils.getPk(entrycurrency))) {
                        standardamount = entry.getBigDecimal("standardamount");
                        // This break leaves only the inner loop, so a later standard in accStdDyns
                        // that also matches overwrites the amount; the last match wins.
                        break;
                    }
                }
            }
        }
        // Truncates toward zero and returns a string, for example 450.80 gives "450".
        return standardamount.setScale(0, RoundingMode.DOWN).toString();
    }


    /**
     * 获取价格列表详情json
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getPriceJson(final Map<String, Object> map,
                               final TripSyncLogParam tripSyncLogParam) {
        // Parses the JSON array text in params "daily_rates" and maps each night to {biz_date,
        // tax_price}, with customer_price copied as its original string.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("daily_rates")) {
            return null;
        }
        // Each element is cast to JSONObject, so the array must hold objects.
        final JSONArray dailyRates = JSON.parseArray(params.get("daily_rates").toString());

        final List<Map<String, String>> list = new ArrayList(8);
        for (final Object dailyRate : dailyRates) {
            final JSONObject json = (JSONObject) dailyRate;
            final String date = json.getString("date");
            final Map<String, String> pricemap = new HashMap(2);
            final String customer_price = json.getString("customer_price");
            pricemap.put("biz_date", date);
            pricemap.put("tax_price", customer_price);
            list.add(pricemap);
        }
        return list;
    }

    /**
     * 获取总成本价
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getTotalPrice(final Map<String, Object> map,
                                final TripSyncLogParam tripSyncLogParam) {
        // Sums customer_price over all nights with exact decimals, for example "100.5" and "200"
        // give 300.5; an empty array gives 0.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("daily_rates")) {
            return null;
        }
        final JSONArray dailyRates = JSON.parseArray(params.get("daily_rates").toString());

        BigDecimal total = BigDecimal.ZERO;
        for (final Object dailyRate : dailyRates) {
            final JSONObject json = (JSONObject) dailyRate;
            final String customer_price = json.getString("customer_price");

            total = total.add(new BigDecimal(customer_price));
        }
        return total;
    }

    /**
     * 获取总成本价 分
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getTotalPriceFen(final Map<String, Object> map,
                                   final TripSyncLogParam tripSyncLogParam) {
        // Like getTotalPrice but scales each night by 100 before summing, with no rounding:
        // "100.5" and "200" give 10050.0 + 20000 = 30050.0.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("daily_rates")) {
            return null;
        }
        final JSONArray dailyRates = JSON.parseArray(params.get("daily_rates").toString());

        BigDecimal total = BigDecimal.ZERO;
        for (final Object dailyRate : dailyRates) {
            final JSONObject json = (JSONObject) dailyRate;
            final String customer_price = json.getString("customer_price");

            total = total.add(new BigDecimal(customer_price).multiply(new BigDecimal(100)));
        }
        return total;
    }

    /**
     * 获取总成本价 价格+服务费
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getSubmitTotalPriceFen(final Map<String, Object> map,
                                         final TripSyncLogParam tripSyncLogParam) {
        // Total in fen plus params "service_fee_fen", which is added as is and not scaled.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("daily_rates")) {
            return null;
        }
        final JSONArray dailyRates = JSON.parseArray(params.get("daily_rates").toString());

        BigDecimal total = BigDecimal.ZERO;
        for (final Object dailyRate : dailyRates) {
            final JSONObject json = (JSONObject) dailyRate;
            final String customer_price = json.getString("customer_price");

            total = total.add(new BigDecimal(customer_price).multiply(new BigDecimal(100)));
        }

        final Object serviceFeeFen = params.get("service_fee_fen");
        if (null != serviceFeeFen) {
            // For example nights "100.5" and "200" with a fee of 300 give 30050.0 + 300 = 30350.0;
            // a missing fee adds nothing.
            total = total.add(new BigDecimal(serviceFeeFen.toString()));
        }
        return total;
    }

    /**
     * 获取订单间量
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getRoomCount(final Map<String, Object> map,
                               final TripSyncLogParam tripSyncLogParam) {
        // Reads the room count from "billValue", not from params; params only has to be present,
        // and a missing or non-numeric value gives null.
        if (null == map.get("params")) {
            return null;
        }
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        final Object o = map.get("billValue");
        if (o == null) {
            return null;
        }
        if (NumberUtils.isParsable(o.toString())) {
            return Long.parseLong(o.toString());
        }
        return null;
    }

    /**
     * 获取入住时间
     * <p>
     * 参数中无日期时，通过申请单获取开始日期；时间固定为 18:00
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getArrivalTime(final Map<String, Object> map,
                                 final TripSyncLogParam tripSyncLogParam) {
        // Check-in time is a date with " 18:00" appended; the params key is the literal flat
        // string "req_json.date", not a nested lookup.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        final Object o = params.get("req_json.date");
        if (o != null) {
            return o + " 18:00";
        }
        // The fallback may itself return a params value or the yyyy-MM-dd start date of the first
        // trip entry, and it already logs the failure when the bill is missing.
        final Object reqStartDate = getReqStartDate(map, tripSyncLogParam);
        if (reqStartDate == null) {
            return null;
        }
        return (reqStartDate.toString()) + " 18:00";
    }

    /**
     * 生成请求号
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getRequestNo(final Map<String, Object> map,
                               final TripSyncLogParam tripSyncLogParam) {
        // Produces "DIDI" followed by 18 random letters and digits, 22 characters in all; nothing
        // is stored, so each call gives a new number.
        return "DIDI" + RandomStringUtils.random(18, true, true);
    }

    /**
     * 获取房间列表json
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getOrderRooms(final Map<String, Object> map,
                                final TripSyncLogParam tripSyncLogParam) {
        // Builds one room numbered 1 whose only guest is the current user, with name and phone
        // taken from UserPlugin.
        final List<Map<String, Object>> list = new ArrayList(1);
        final Map<String, Object> room = new HashMap(1);
        room.put("room_no", 1);
        final List<Map<String, String>> guests = new ArrayList(1);
        final Map<String, String> guest = new HashMap(1);
        final UserPlugin userPlugin = new UserPlugin();
        guest.put("name", userPlugin.getCurrentUserName(map, tripSyncLogParam));
        guest.put("phone", userPlugin.getCurrentUserPhone(map, tripSyncLogParam));
        // This loads the request bill again; when no cost company name is found, an empty
        // budget_center_id is sent.
        final Object costcompanyName = getCostcompanyName(map, tripSyncLogParam);
        guest.put("budget_center_id", costcompanyName == null ? "" : costcompanyName.toString());
        guests.add(guest);
        room.put("guests", guests);
        list.add(room);
        return list;
    }

    /**
     * 获取价格列表详情json
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getNightPrices(final Map<String, Object> map,
                                 final TripSyncLogParam tripSyncLogParam) {
        // Like getPriceJson but puts a BigDecimal price_fen = customer_price × 100, for example
        // "99.9" gives 9990.0.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("daily_rates")) {
            return null;
        }
        final JSONArray dailyRates = JSON.parseArray(params.get("daily_rates").toString());
        final List<Map<String, Object>> list = new ArrayList(8);
        for (final Object dailyRate : dailyRates) {
            final JSONObject json = (JSONObject) dailyRate;
            final String date = json.getString("date");
            final Map<String, Object> pricemap = new HashMap(2);
            final String customer_price = json.getString("customer_price");
            pricemap.put("biz_date", date);
            pricemap.put("price_fen", new BigDecimal(customer_price).multiply(new BigDecimal(100)));
            list.add(pricemap);
        }
        return list;
    }

    /**
     * 获取定位纬度
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getLat(final Map<String, Object> map,
                         final TripSyncLogParam tripSyncLogParam) {
        // Geocodes params "landmark" within the city named by the first trip entry's destination
        // and returns the latitude as a string; a blank landmark returns null at once.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("landmark") || params.get("landmark").toString().trim().isEmpty()) {
            return null;
        }
        final String landmark = params.get("landmark").toString();
        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        // The city's localized name, not its id, is passed to the geocoder and is part of the
        // cache key.
        final String city = tripEntry.getDynamicObject("to").getLocaleString("name").getLocaleValue();
        // The supplier runs only on a cache miss; an answer counts only when status is "0" and a
        // result is present, and then its "location" object is cached.
        final JSONObject location = (JSONObject) ActionLocalCache.get().get(ADDRESS_CITY_LAT_LNG, MD5.getMD5Sign(landmark + city), () -> {
            final String geocoder = MapEnum.BAIDU.geocoder(landmark, city);
            logger.info("baidu result : {}", geocoder);
            if (null == geocoder) {
                logger.info("jsonObject is null");
                return null;
            }
            final JSONObject jsonObject = JSON.parseObject(geocoder);
            if (null != jsonObject && "0".equals(jsonObject.getString("status"))
                    && null != jsonObject.get("result")) {
                final JSONObject result = jsonObject.getJSONObject("result");
                return result.getJSONObject("location");
            } else {
                logger.info("jsonObject {}", jsonObject);
                return null;
            }
        });
        if (location == null) {
            return null;
        }
        return location.getString("lat");
    }

    /**
     * 获取经营单位名称
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getCostcompanyName(final Map<String, Object> map,
                                     final TripSyncLogParam tripSyncLogParam) {
        // Returns the localized name of the request bill's cost company; params only has to be
        // present.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }
        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        return reqBill.getDynamicObject("costcompany").getLocaleString("name").getLocaleValue();
    }

    /**
     * 获取是否为境外订单
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getIsOversea(final Map<String, Object> map,
                               final TripSyncLogParam tripSyncLogParam) {
        // Returns 0 when the destination's two-letter country code is "CN" and 1 for any other
        // code; unlike getLat, a missing bill returns null without marking the log.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }

        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        final DynamicObject city = tripEntry.getDynamicObject("to");
        if (null == city) {
            return null;
        }

        // The code is cached per destination primary key, and a missing bd_country row counts as
        // "CN", so the order is then treated as domestic (0).
        final String countryCode = (String) ActionLocalCache.get().get(TWO_COUNTRY_CODE_MAP,
                ErCommonUtils.getPk(city),
                () -> {
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country",
                            "twocountrycode",
                            new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(city))});
                    return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
                });

        return "CN".equals(countryCode) ? 0 : 1;
    }

    /** 获取入住时间 **/
    public Object getCheckinDate(final Map<String, Object> map,
                                 final TripSyncLogParam tripSyncLogParam) {
        // Gives the check-in date only for orders whose code is not "CN"; it repeats the country
        // lookup of getIsOversea and shares its cache entries.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }

        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        final DynamicObject city = tripEntry.getDynamicObject("to");
        if (null == city) {
            return null;
        }

        final String countryCode = (String) ActionLocalCache.get().get(TWO_COUNTRY_CODE_MAP,
                ErCommonUtils.getPk(city),
                () -> {
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country",
                            "twocountrycode",
                            new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(city))});
                    return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
                });
        if ("CN".equals(countryCode)) {
            // 境内订单时不传递该入住时间
            return null;
        }

        // Delegates to getReqStartDate, which loads the bill a second time and may return the
        // params value under jsonfield.
        return getReqStartDate(map, tripSyncLogParam);
    }

    /**
     * 获取离店时间
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getCheckoutDate(final Map<String, Object> map,
                                  final TripSyncLogParam tripSyncLogParam) {
        // Mirror of getCheckinDate for the end date, delegating to getReqEndDate after the same
        // country check.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }

        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        final DynamicObject city = tripEntry.getDynamicObject("to");
        if (null == city) {
            return null;
        }

        final String countryCode = (String) ActionLocalCache.get().get(TWO_COUNTRY_CODE_MAP,
                ErCommonUtils.getPk(city),
                () -> {
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country",
                            "twocountrycode",
                            new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(city))});
                    return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
                });
        if ("CN".equals(countryCode)) {
            // 境内订单时不传递该离店时间
            return null;
        }

        return getReqEndDate(map, tripSyncLogParam);
    }

    /**
     * 获取定位经度
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getLng(final Map<String, Object> map,
                         final TripSyncLogParam tripSyncLogParam) {
        // Mirrors getLat and uses the same cache region and key, so whichever of the two runs
        // second reuses the first geocoder reply and returns its "lng".
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("landmark") || params.get("landmark").toString().trim().isEmpty()) {
            return null;
        }
        final String landmark = params.get("landmark").toString();
        final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        final Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null == req || !(req instanceof DynamicObject)) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
        final DynamicObject reqBill = (DynamicObject) req;
        final DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
        final String city = tripEntry.getDynamicObject("to").getLocaleString("name").getLocaleValue();
        final JSONObject location = (JSONObject) ActionLocalCache.get().get(
                ADDRESS_CITY_LAT_LNG,
                MD5.getMD5Sign(landmark + city),
                () -> {
                    final String geocoder = MapEnum.BAIDU.geocoder(landmark, city);
                    if (null == geocoder) {
                        logger.info("jsonObject is null");
                        return null;
                    }
                    final JSONObject jsonObject = JSON.parseObject(geocoder);
                    if (null != jsonObject && "0".equals(jsonObject.getString("status"))
                            && null != jsonObject.get("result")) {
                        final JSONObject result = jsonObject.getJSONObject("result");
                        return result.getJSONObject("location");
                    } else {
                        logger.info("jsonObject {}", jsonObject);
                        return null;
                    }
                });
        if (location == null) {
            return null;
        }
        return location.getString("lng");
    }

    /**
     * 获取用车制度
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getUserRegulation(final Map<String, Object> map,
                                    final TripSyncLogParam tripSyncLogParam) {
        // Finds the first usable car-regulation id for the phone passed as "billValue"; the bill
        // only has to exist, and its number appears in the error messages.
        final Object billValue = map.get("billValue");
        final DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) {
            return null;
        }

        // The remote query runs at most once per phone and trace; its result map must hold "data"
        // as a JSONObject with errno, data.records and data.total.
        final Map<String, Object> result = (Map<String, Object>) ActionLocalCache.get().get(
                GETUSERREGULATION,
                billValue + tripSyncLogParam.getTraceid(),
                () -> {
                    final Map<String, Object> params = new HashMap(1);
                    params.put("phone", billValue);
                    return DtripDistributionUtils.getFieldMapResult(params, "D_Regulation");
                });

        if (result == null || result.size() == 0) {
            tripSyncLogParam.setMessage(String.format(
                    ResManager.loadKDString(
                            "商旅集成，出差单号：%s，获取出差用车制度为空，请检查配置!",
                            "DiDiTripReqBillInvoke_1", "fi-er-business"),
                    req.getString("billno")));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        final JSONObject data = (JSONObject) result.get("data");
        final JSONArray regulationIds = new JSONArray(8);
        // Reads regulation_id only when errno is 0 and exactly one user record matches; a total of
        // 0 or more than 1 leaves the list empty and leads to the error below.
        if (Integer.parseInt(String.valueOf(data.get("errno"))) == 0) {
            final JSONObject userInfoMap = (JSONObject) data.get("data");
            final JSONArray records = (JSONArray) userInfoMap.get("records");
            final int total = (Integer) userInfoMap.get("total");
            if (total == 1) {
                final JSONObject didiUser = (JSONObject) records.get(0);
                if (null != didiUser.get("regulation_id")) {
                    regulationIds.addAll((JSONArray) didiUser.get("regulation_id"));
                }
            }
        }

        // No regulation ids means status "B" and a message carrying the bill number.
        if (regulationIds.isEmpty()) {
            tripSyncLogParam.setMessage(String.format(
                    ResManager.loadKDString(
                            "商旅集成，出差单号：%s，获取出差用车制度为空，请检查配置!",
                            "DiDiTripReqBillInvoke_1", "fi-er-business"),
                    req.getString("billno")));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // Loads all car regulations for the argument "2", keyed by their outer id, which is the
        // same id form the user record carries.
        final Map<String, DynamicObject> tripRegulationObjOutIdMap = DiDiTripCarRegulationUtil.getAllTripCarRegulation("2");
        if (tripRegulationObjOutIdMap == null || tripRegulationObjOutIdMap.isEmpty()) {
            tripSyncLogParam.setMessage(String.format(
                    ResManager.loadKDString(
                            "商旅集成，出差单号：%s，获取出差用车制度为空，请检查配置!",
                            "DiDiTripReqBillInvoke_1", "fi-er-business"),
                    req.getString("billno")));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        List curUserTripRegulationList = new ArrayList();
        for (int i = 0; i < regulationIds.size(); i++) {
            if (!tripRegulationObjOutIdMap.containsKey(regulationIds.get(i))) {
                continue;
            }
            final DynamicObject tripRegulation = tripRegulationObjOutIdMap.get(regulationIds.get(i));
            // A regulation is kept only if enable is "1" and approvaltype is not "0"; ids with no
            // local regulation are skipped.
            if (!"1".equals(tripRegulation.getString("enable"))
                    || "0".equals(tripRegulation.getString("approvaltype"))) {
                continue;
            }
            curUserTripRegulationList.add(regulationIds.get(i));
        }

        String userTripRegulationOutId = null;
        if (!curUserTripRegulationList.isEmpty()) {
            // Returns the first kept id in the user's regulation_id order; the cast means ids must
            // be strings, and an empty list returns null without a message.
            userTripRegulationOutId = (String) curUserTripRegulationList.get(0);
        }

        return userTripRegulationOutId;
    }

    /**
     * 映射预算中心
     */
    public Object getBudgetCenterId(final Map<String, Object> map,
                                    final TripSyncLogParam tripSyncLogParam) {
        // Maps the bill's organisations to an outer budget-center id through the data mappings for
        // the DIDI server with datatype bos_org.
        final DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) {
            return null;
        }
        final QFilter uFilter = new QFilter("server", "=", Supplier.DIDI.getValue());
        uFilter.and(new QFilter("datatype", "=", "bos_org"));
        // Company, org, cost company and cost department ids go into a set, so duplicate ids
        // collapse into one filter value.
        final Set<Long> orgIds = new HashSet(8);
        orgIds.add(ErCommonUtils.getPk(req.get("company")));
        orgIds.add(ErCommonUtils.getPk(req.get("org")));
        orgIds.add(ErCommonUtils.getPk(req.get("costcompany")));
        orgIds.add(ErCommonUtils.getPk(req.get("costdept")));
        uFilter.and(new QFilter("innerdataid", "in", orgIds));
        // The result maps each inner org id to its outer id; with no mapping at all, null is
        // returned without calling getBudgetCenterId.
        final Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");

        final TripReqbillModel tripReqbillModel = new TripReqbillModel();
        tripReqbillModel.setCompanyId(ErCommonUtils.getPk(req.get("company")));
        tripReqbillModel.setCostCompanyId(ErCommonUtils.getPk(req.get("costcompany")));
        tripReqbillModel.setCostdeptId(ErCommonUtils.getPk(req.get("costdept")));
        tripReqbillModel.setDeptId(ErCommonUtils.getPk(req.get("org")));
        Object budgetCenterId = null;
        if (!dataOrgMappingMap.isEmpty()) {
            budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(null, tripReqbillModel, dataOrgMappingMap);
        }
        return budgetCenterId;
    }

    /**
     * 根据城市获取滴滴城市id
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getDIDICityId(final Map<String, Object> map,
                                final TripSyncLogParam tripSyncLogParam) {
        final Object billValue = map.get("billValue");
        // Parses "billValue" as a Long city id and returns that id's entry from the map built by
        // TripCityUtil; a value that is not numeric throws.
        return TripCityUtil.getDiDiCityId(Long.valueOf(billValue.toString())).get(Long.valueOf(billValue.toString()));
    }

    /**
     * 根据地点租车规则
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getDIDICityRule(final Map<String, Object> map,
                                  final TripSyncLogParam tripSyncLogParam) {
        // Returns the city rule from the trip control settings of the bill's company for the DIDI
        // supplier: endcityrule when billfield is "tripentry.to", otherwise startcityrule.
        final DynamicObject req = (DynamicObject) map.get("bill");
        final String billfield = (map.getOrDefault("billfield", "")).toString();
        if (null == req) {
            return null;
        }
        final DynamicObject tripControlsetting = TripCommonUtil.getTripControlSettings(ErCommonUtils.getPk(req.get("company")),
                Supplier.DIDI.getValue());
        if ("tripentry.to".equals(billfield)) {
            // Both rules default to 1 when the settings row or the field is missing; a stored
            // value must be integer text.
            int end_city_rule = 1;
            if (null != tripControlsetting && null != tripControlsetting.getString("endcityrule")) {
                end_city_rule = Integer.parseInt(tripControlsetting.getString("endcityrule"));
            }
            return end_city_rule;
        }

        int start_city_rule = 1;
        if (null != tripControlsetting && null != tripControlsetting.getString("startcityrule")) {
            start_city_rule = Integer.parseInt(tripControlsetting.getString("startcityrule"));
        }
        return start_city_rule;
    }

    public Object getPassengerList(final Map<String, Object> map,
                                   final TripSyncLogParam tripSyncLogParam) {
        // Builds the passenger list: travelers from the bill field when the config flag is on,
        // then the creator and the applier, each added once by employee number.
        final DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) {
            return null;
        }
        // 参数开启时，按单据字段加入预订人员
        final boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range", false);
        final JSONArray jsonArray = new JSONArray();
        final Set<String> passengerNumbers = new HashSet<>();
        if (paramValue) {
            final String billfield = (map.getOrDefault("billfield", "")).toString();
            // The bill field's value is expected as an Object[] whose elements are multi-select
            // collections; elements of any other type are skipped.
            final Object ctx = TripCommonUtil.getDValueByfield(req, billfield);
            if (ctx == null) {
                return null;
            }

            Object[] os;
            if (ctx instanceof Object[]) {
            }
            os = (Object[]) ctx;
            for (final Object o : os) {
                if (o instanceof DynamicObjectCollection) {
                    final DynamicObjectCollection travelers = (DynamicObjectCollection) o;
                    for (final DynamicObject traveler : travelers) {
                        final DynamicObject user = traveler.getDynamicObject("fbasedataid");
                        // Travelers are deduplicated by employee number, and blank numbers are
                        // skipped.
                        if (!passengerNumbers.contains(user.getString("number")) && !user.getString("number").trim().isEmpty()) {
                            passengerNumbers.add(user.getString("number"));
                            final JSONObject jsonObject = new JSONObject();
                            jsonObject.put("member_type", "1");
                            jsonObject.put("passenger_type", "0");
                            jsonObject.put("employee_number", user.getString("number"));
                            jsonObject.put("passenger_name", user.getLocaleString("name").getLocaleValue());
                            jsonArray.add(jsonObject);
                        }
                    }
                }
            }
        }

        // 获取创建人
        final DynamicObject creator = req.getDynamicObject("creator");
        if (!passengerNumbers.contains(creator.getString("number"))) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("member_type", "1");
            jsonObject.put("passenger_type", "0");
            jsonObject.put("employee_number", creator.getString("number"));
            jsonObject.put("passenger_name", creator.getLocaleString("name").getLocaleValue());
            jsonArray.add(jsonObject);
            passengerNumbers.add(creator.getString("number"));
        }

        // 获取申请人
        final DynamicObject applier = req.getDynamicObject("applier");
        if (!passengerNumbers.contains(applier.getString("number"))) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("member_type", "1");
            jsonObject.put("passenger_type", "0");
            jsonObject.put("employee_number", applier.getString("number"));
            jsonObject.put("passenger_name", applier.getLocaleString("name").getLocaleValue());
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /*
     * 超标标识是否
     */
    public Object getOverFlag(final Map<String, Object> map,
                              final TripSyncLogParam tripSyncLogParam) {
        // Any value that ObjectUtils.isEmpty does not report as empty gives the localized word for
        // yes; an empty value gives null.
        final Object o = map.get("jsonvalue");
        return ObjectUtils.isEmpty(o) ? null : ResManager.loadKDString("是", "CalculateTripSumUtil_0", "fi-er-business");
    }

    /*
     * 不降级原因
     */
    public Object getNotLowerPriceReason(final Map<String, Object> map,
                                         final TripSyncLogParam tripSyncLogParam) {
        // Returns the reason, cut to at most 33 characters; an empty value gives "".
        final Object o = map.get("jsonvalue");
        if(ObjectUtils.isEmpty(o)){
            return "";
        }

        final String lowPriceReason = o.toString();

        // For example a 40-character reason keeps its first 33 characters, and one of exactly 33
        // is returned whole.
        if (lowPriceReason.length() >= 33) {
            return lowPriceReason.substring(0, 33);
        }
        return lowPriceReason;
    }

    /*
     * 获取第一个逗号左侧内容
     */
    public String getFirstLeft(final Map<String, Object> map,
                               final TripSyncLogParam tripSyncLogParam) {
        // Returns the trimmed text before the first comma, so "a , b , c" gives "a"; text without
        // a comma comes back trimmed and whole.
        final Object o = map.get("jsonvalue");
        if (o == null || o.toString().trim().isEmpty()) {
            return "";
        }
        final String value = o.toString().trim();
        final int firstComma = value.indexOf(",");
        if (firstComma != -1) {
            return value.substring(0, firstComma).trim();
        } else {
            return value;
        }
    }

    /*
     * 获取最后一个逗号右侧内容
     */
    public Object getFirstRight(final Map<String, Object> map,
                                final TripSyncLogParam tripSyncLogParam) {
        // Takes the text after the last comma, not the first: "a, b, c" gives "c"; without a comma
        // the trimmed value is returned.
        final Object o = map.get("jsonvalue");
        if(ObjectUtils.isEmpty(o)){
            return "";
        }

        final String value = o.toString().trim();
        final int lastComma = value.lastIndexOf(",");
        if (lastComma != -1) {
            return value.substring(lastComma + 1).trim();
        } else {
            return value;
        }
    }

    /**
     * Maps the current user's gender to 1 when it is "1" and to 2 for any other stored value; with
     * no current user it returns 1.
     */
    public Object getUserGender(final Map<String, Object> map,
                                final TripSyncLogParam tripSyncLogParam) {
        final UserPlugin userPlugin = UserPlugin.getInstance();
        final DynamicObject currentUser = userPlugin.getCurrentUser(map, tripSyncLogParam);
        if (currentUser != null) {
            if ("1".equals(currentUser.getString("gender"))) {
                return 1;
            }
            return 2;
        }
        return 1;
    }

    /*
     * 获取当前用户身份证号码并加密
     */
    public String getCardNoEncrypted(final Map<String, Object> map,
                                     final TripSyncLogParam tripSyncLogParam) {
        // Encrypts the current user's idcard with AesUtil, using as key the MD5 sign of reserved
        // field 1 from BizInfoPlugin; returns null when there is no current user.
        final UserPlugin userPlugin = UserPlugin.getInstance();
        final DynamicObject currentUser = userPlugin.getCurrentUser(map, tripSyncLogParam);
        if (currentUser != null) {
            final String idcard = currentUser.getString("idcard");
            final BizInfoPlugin bizInfoPlugin = BizInfoPlugin.getInstance();
            final String signkey = (String) bizInfoPlugin.getReservedfield1(map, tripSyncLogParam);
            final String md5Sign = MD5.getMD5Sign(signkey);
            return AesUtil.encrypt(idcard, md5Sign);
        }
        return null;
    }

    /*
     * 获取当前用户手机号码并加密
     */
    public String getPhoneEncrypted(final Map<String, Object> map,
                                    final TripSyncLogParam tripSyncLogParam) {
        // Encrypts the current user's phone with the same key derivation as getCardNoEncrypted, so
        // both values share one key per configuration.
        final UserPlugin userPlugin = UserPlugin.getInstance();
        final DynamicObject currentUser = userPlugin.getCurrentUser(map, tripSyncLogParam);
        if (currentUser != null) {
            final String phone = currentUser.getString("phone");
            final BizInfoPlugin bizInfoPlugin = BizInfoPlugin.getInstance();
            final String signkey = (String) bizInfoPlugin.getReservedfield1(map, tripSyncLogParam);
            final String md5Sign = MD5.getMD5Sign(signkey);
            return AesUtil.encrypt(phone, md5Sign);
        }
        return null;
    }

    public Object getNotifyUrl(final Map<String, Object> map,
                               final TripSyncLogParam tripSyncLogParam) {
        // Callback address built from the deployment's domain context URL plus a fixed API path;
        // it ignores both arguments.
        return UrlService.getDomainContextUrl() + "/kapi/v2/em/notifySync";
    }

    public Object getBusinessType(final Map<String, Object> map,
                                  final TripSyncLogParam tripSyncLogParam) {
        // Operation types "3", "9" and "7", the same set that getBillNum excludes from its suffix,
        // are translated from the DIDI supplier code through BusinessTypeMapper; any other or
        // missing type gives "2".
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        final Object operationtype = params.get("operationtype");
        if (operationtype != null && StringUtils.equalsAny(operationtype.toString(), "3", "9", "7")) {
            final BusinessTypeMapper mapper = new BusinessTypeMapper();
            return mapper.toSystemA(BusinessTypeMapper.fromSystemB(Integer.parseInt(operationtype.toString()), Supplier.DIDI.name()));
        }
        return "2";
    }
}
