/*
 * Reshapes and sends travel request data through the DIDI push flow built on
 * DtripPushCommonInvoke. fieldmapping stores the incoming bills in cachedBills, and batpush later
 * reads them to rebuild the trips of travel_detail. When the dtrip_to_citys setting is 1, the
 * trips collapse into one trip whose to_citys list every city on the bills, found through er_city.
 * If the cache yields no city, that list comes from the cities already in the trips instead. For
 * any other setting, a return leg is appended when the journey does not end where it began.
 * execute runs the base flow and then, once per params map, calls the DIDI update mapping with
 * updateflag set. cachedBills is per-instance state, so batpush only sees bills from a
 * fieldmapping call made earlier on the same object.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripSyncReqInvoke extends DtripPushCommonInvoke {
    private static final Log logger = LogFactory.getLog(DtripSyncReqInvoke.class);
    /**
     * Set only by fieldmapping and never cleared, so it holds the last array passed in. While it
     * is null, the light control path falls back to the trips JSON.
     */
    private DynamicObject[] cachedBills;


    @Override
    public Object execute(Map<String, Object> params) {
        Object execute = super.execute(params);
        //未标记updateflag时，标记后调用一次滴滴申请单更新接口
        if (null == params.get("updateflag")) {
            params.put("updateflag", true);
            TripCommonUtil.invoke(Supplier.DIDI.getValue(), null, null, TripMappingNumber.D_SYNCREQINTER_UPDATE.getCode(), params);
        }
        return execute;
    }

    @Override
    public Object fieldmapping(Object datas) {
        // 获取缓存的单据对象，用于后续轻控制逻辑判断
        if (datas instanceof DynamicObject[]) {
            cachedBills = (DynamicObject[]) datas;
        }
        return super.fieldmapping(datas);
    }

    @Override
    public Object batpush(Object t) {
        // 处理travel_detail字段：需要从JSON字符串转换为FastJSON对象
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(t));
        if (null != jsonObject.get("travel_detail")) {
            JSONObject travelDetail = jsonObject.getJSONObject("travel_detail");

            if (null != travelDetail.get("trips")) {
                JSONArray trips = travelDetail.getJSONArray("trips");
                //是否对滴滴的出差单据中间城市处理 1滴滴取所有城市 其他值补全返程
                int dtripToCitys = TripSyncConfigUtil.getIntValue("dtrip_to_citys", 0);
                if(dtripToCitys==1){
                    trips = convertToLightControlTrips(trips, travelDetail);
                    travelDetail.put("trips", trips);
                }else{
                    //如果出发城市和最后行程的结束城市不相等则往返该行程
                    if(trips.size() > 1 && !trips.getJSONObject(0).getString("departure_city").equals(trips.getJSONObject(trips.size() - 1).getString("destination_city"))) {
                        JSONObject tripObj = new JSONObject();
                        //填入出发城市和 结束的城市
                        tripObj.put("departure_city_id", trips.getJSONObject(trips.size() - 1).getString("destination_city_id"));
                        tripObj.put("destination_city_id", trips.getJSONObject(0).getString("departure_city_id"));
                        tripObj.put("departure_city", trips.getJSONObject(trips.size() - 1).getString("destination_city"));
                        tripObj.put("destination_city", trips.getJSONObject(0).getString("departure_city"));
                        //填入出发时间和结束时间，均取最后行程的结束日期
                        tripObj.put("start_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
                        tripObj.put("end_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
                        tripObj.put("trip_type", trips.getJSONObject(trips.size() - 1).getString("trip_type"));
                        trips.add(tripObj);
                    }
                }
                // travel_detail goes back as a JSON string rather than an object before the base
                // batpush runs.
                jsonObject.put("travel_detail", travelDetail.toString());
            }
        }
        return super.batpush(jsonObject);
    }

    /**
     * 轻控制单据：对trips进行特殊处理
     * 将所有行程的城市合并到to_citys中，departure_city保持不变
     * @param trips 原始trips数据
     * @param travelDetail travel_detail对象
     * @return 处理后的trips数组
     */
    private JSONArray convertToLightControlTrips(JSONArray trips, JSONObject travelDetail) {
        JSONArray lightTrips = new JSONArray();

        // 从缓存的单据中获取所有城市ID（真正的源单数据）
        Set<Long> allCityIds = new LinkedHashSet<>();
        // Boxed types let null mark that no departure city has been seen yet.
        Long firstFromCityId = null;
        String firstFromCityName = null;
        // Ids come from from, to and every mulwayto row of every trip entry on every bill. The
        // LinkedHashSet keeps first-seen order and drops repeats, so entries A to B and B to C
        // give A, B, C, with A as departure.
        if (cachedBills != null && cachedBills.length > 0) {
            for (DynamicObject bill : cachedBills) {
                DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
                if (tripEntries != null) {
                    for (DynamicObject entry : tripEntries) {
                        DynamicObject from = entry.getDynamicObject("from");
                        if (from != null && from.getPkValue() != null) {
                            // Primary keys are cast to Long, so a key of another type throws
                            // ClassCastException.
                            allCityIds.add((Long) from.getPkValue());
                            // 记录第一个from作为departure_city
                            if (firstFromCityId == null) {
                                firstFromCityId = (Long)from.getPkValue();
                                firstFromCityName = from.getString("name");
                            }
                        }
                        // 处理to字段（单程）和mulwayto字段（多程）
                        DynamicObject to = entry.getDynamicObject("to");
                        if (to != null && to.getPkValue() != null) {
                            allCityIds.add((Long) to.getPkValue());
                        }
                        // 多程城市
                        DynamicObjectCollection mulwaytos = entry.getDynamicObjectCollection("mulwayto");
                        if (mulwaytos != null) {
                            for (DynamicObject mulwaytoEntry : mulwaytos) {
                                if (mulwaytoEntry != null && mulwaytoEntry.getPkValue() != null) {
                                    allCityIds.add((Long) mulwaytoEntry.getPkValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        // 如果没有从源单提取到城市，使用降级流程（从trips中提取）
        if(allCityIds.isEmpty()){
            logger.info("商旅集成,滴滴轻度管控,源单缓存为空,降级从trips提取城市");
            return buildLightControlTripsFromJson(trips, travelDetail);
        }

        // 从缓存中批量查询城市信息
        Map<Long, DynamicObject> cityMap = queryCityMap(allCityIds);

        // 构建轻控制单据的trips数组（只包含一条记录）
        JSONObject tripObj = new JSONObject();

        // departure_city
        tripObj.put("departure_city", firstFromCityName);
        // departure_city_id is set only when the first city has an er_city record, and it takes
        // that record's didicityid. The departure_city name comes from the bill itself.
        DynamicObject firstCity = firstFromCityId==null?null:cityMap.get(firstFromCityId);
        if (firstCity != null) {
            tripObj.put("departure_city_id", firstCity.getLong("didicityid"));
        }

        // start_date, end_date
        tripObj.put("start_date", travelDetail.getString("start_date"));
        tripObj.put("end_date", travelDetail.getString("end_date"));

        // trip_type = "1,2"
        tripObj.put("trip_type", "1,2");

        // 构建to_citys数组
        tripObj.put("to_citys", buildToCitysFromCityMap(allCityIds, cityMap));

        lightTrips.add(tripObj);
        return lightTrips;
    }

    /**
     * 根据城市ID集合从缓存查询城市信息（使用 BusinessDataServiceHelper.loadFromCache）
     * @param admindivisionIds 城市ID集合
     * @return Map<城市ID, 城市DynamicObject>
     */
    private Map<Long, DynamicObject> queryCityMap(Set<Long> admindivisionIds) {
        Map<Long, DynamicObject> cityMap = new LinkedHashMap<>();
        // Null or empty ids return an empty map without querying.
        if (admindivisionIds == null || admindivisionIds.isEmpty()) {
            return cityMap;
        }
        QFilter filter = new QFilter("id", "in", admindivisionIds);
        Map<Object, DynamicObject> cities = BusinessDataServiceHelper.loadFromCache(
                "er_city",
                "id,didicityid,admindivisionid.name",
                new QFilter[]{filter}
        );
        if (cities == null || cities.isEmpty()) {
            return cityMap;
        }
        // Results are rekeyed by their Long primary key. Ids with no er_city record are simply
        // absent, and buildToCitysFromCityMap skips them.
        for (DynamicObject city : cities.values()) {
            if (city.getPkValue() != null) {
                cityMap.put((Long)city.getPkValue(), city);
            }
        }
        return cityMap;
    }

    /**
     * 从查询到的城市信息构建to_citys数组
     */
    private JSONArray buildToCitysFromCityMap(Set<Long> admindivisionIds, Map<Long, DynamicObject> cityMap) {
        JSONArray toCitys = new JSONArray();
        // Follows the set's order, so to_citys keeps the order in which the cities were found. Ids
        // without a record, or whose admindivision name is missing or empty, are left out, so the
        // array can be shorter than the set.
        for (Long cityId : admindivisionIds) {
            DynamicObject city = cityMap.get(cityId);
            if (city == null) {
                continue;
            }
            // 从 admindivisionid 取城市名称
            DynamicObject admindivisionid = city.getDynamicObject("admindivisionid");
            if (admindivisionid != null && admindivisionid.getString("name") != null && !admindivisionid.getString("name").isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                // id carries didicityid, not the er_city key used for the lookup.
                jsonObject.put("id", city.getLong("didicityid"));
                jsonObject.put("name", admindivisionid.getString("name"));
                toCitys.add(jsonObject);
            }
        }
        return toCitys;
    }

    /**
     * 降级方法：从processed trips构建轻控制单据（当源单未提取到城市时使用）
     * @param trips 处理后的trips数据（已转换为FastJSON对象）
     * @param travelDetail travel_detail对象
     * @return 轻控制单据的trips数组
     */
    private JSONArray buildLightControlTripsFromJson(JSONArray trips, JSONObject travelDetail) {
        JSONArray lightTrips = new JSONArray();

        // No trips gives an empty array, which then replaces trips in travel_detail.
        if (trips == null || trips.isEmpty()) {
            return lightTrips;
        }

        // 1. 构建单条trips记录
        JSONObject tripObj = new JSONObject();

        // 2. departure_city - 使用第一条行程的出发城市（name）
        JSONObject firstTrip = trips.getJSONObject(0);
        tripObj.put("departure_city", firstTrip.getString("departure_city"));
        // Ids here stay as the strings read from the JSON, unlike the Long didicityid used on the
        // cache path.
        tripObj.put("departure_city_id", firstTrip.getString("departure_city_id"));

        // 3. start_date, end_date - 使用travel_detail的起止日期
        tripObj.put("start_date", travelDetail.getString("start_date"));
        tripObj.put("end_date", travelDetail.getString("end_date"));

        // 4. trip_type = "1,2"
        tripObj.put("trip_type", "1,2");

        // 5. 构建to_citys数组
        JSONArray toCitys = new JSONArray();
        Set<String> addedCityIds = new HashSet<>();

        // 5.1 遍历所有行程，收集departure_city和destination_city的对象
        for (int i = 0; i < trips.size(); i++) {
            JSONObject trip = trips.getJSONObject(i);

            // 5.2 收集departure_city
            String depCityId = trip.getString("departure_city_id");
            String depCityName = trip.getString("departure_city");
            // Set.add returns false for an id already seen, so each city appears once, and null
            // ids are skipped. Trips A to B and B to A give to_citys A, B.
            if (depCityId != null && addedCityIds.add(depCityId)) {
                JSONObject cityObj = new JSONObject();
                cityObj.put("id", depCityId);
                cityObj.put("name", depCityName);
                toCitys.add(cityObj);
            }

            // 5.3 收集destination_city
            String destCityId = trip.getString("destination_city_id");
            String destCityName = trip.getString("destination_city");
            if (destCityId != null && addedCityIds.add(destCityId)) {
                JSONObject cityObj = new JSONObject();
                cityObj.put("id", destCityId);
                cityObj.put("name", destCityName);
                toCitys.add(cityObj);
            }
        }

        tripObj.put("to_citys", toCitys);

        lightTrips.add(tripObj);
        return lightTrips;
    }

}
