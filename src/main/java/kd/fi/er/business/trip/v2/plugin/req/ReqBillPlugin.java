/*
 * Turns a trip request bill into the single values that a travel-supplier sync mapping asks for:
 * city ids, codes and names, start and end times, passenger lists, booking-control flags and skip
 * values, organization, cost center and employee numbers. Every public getter takes the same map.
 * It reads the bill from "bill" and options such as "billfield", "billValue", "params",
 * "jsonvalue" and "jsonfield", takes a TripSyncLogParam for status and trace id, and returns a
 * plain Object or null. Costly work is memoized in ActionLocalCache under the namespace constants
 * below, keyed mostly by bill number. Getters called for the same bill therefore share one city
 * lookup, one control-settings load and one rank context. The static helpers at the end read or
 * set up trip ids and entry-level organization fields on bill objects.
 */
package kd.fi.er.business.trip.v2.plugin.req;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.ReimburseLevelContext;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CTripTripSettingCalcUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.trip.v2.plugin.OrgPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ReqBillPlugin {
    private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);

    /**
     * Namespace for converted city id strings, keyed by the id set's text plus the sync trace id.
     * getCIds and getCIdStrByBill both use it, so equal id sets within one trace are resolved
     * once.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_ID = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID";
    /**
     * Namespace for the two-element city code and id list, keyed by bill number plus billfield.
     * getIdsByBill and getCodesByBill read different elements of the same entry.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_ID_CODE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID_CODE";
    /**
     * The date namespaces here and below are keyed by bill number alone. The first billfield used
     * for a bill therefore decides the cached value for every later call on that bill within the
     * cache scope.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_STARTDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STARTDATE";
    public static final String REQ_BILL_DYNAMIC_OBJECT_LONGSTARTDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_LONGSTARTDATE";
    public static final String REQ_BILL_DYNAMIC_OBJECT_STSTARTDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STSTARTDATE";
    public static final String REQ_BILL_DYNAMIC_OBJECT_ENDDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ENDDATE";
    public static final String REQ_BILL_DYNAMIC_OBJECT_LONGENDDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_LONGENDDATE";
    public static final String REQ_BILL_DYNAMIC_OBJECT_STENDDATE = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STENDDATE";
    /**
     * Namespace for the control-settings map built by getTripSetting, keyed by bill number.
     * getBillById also stores loaded bills here, under keys made of billId, a hyphen and the trace
     * id.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_CRL = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL";
    /**
     * Namespace for two-letter country codes keyed by country id, filled by getCountryCode.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP";
    /**
     * Cost center namespaces: the first is keyed by request trace id plus settlement department
     * id, the second by trace id plus cost center number.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_COSTTENTER = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_COSTTENTER";
    public static final String REQ_BILL_DYNAMIC_OBJECT_COSTTENTER_NUMBER = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_COSTTENTER_NUMBER";
    /**
     * Namespace for the ReimburseLevelContext, keyed by bill number only. The traveler set passed
     * by the first passenger getter called for a bill fixes the ranks that every later getter
     * sees.
     */
    public static final String REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT = "kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT";

    /**
     * The class has no instance fields, so instances made with this public constructor
     * (getHotelStd makes one) behave the same as the shared instance.
     */
    public ReqBillPlugin() {
    }

    /**
     * Returns the shared instance; the JVM initializes the nested holder class only on first use,
     * which makes the lazy creation thread-safe without locking.
     */
    public static ReqBillPlugin getInstance() {
        return ReqBillPluginHolder.reqBillPlugin;
    }

    private static class ReqBillPluginHolder {
        private static final ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
    }

    /**
     * Returns the element at index 1 of the list built by getIdsAndCodes, or null when no bill is
     * present. The cache key joins bill number and billfield, so a departure-based call and a
     * destination-based call on the same bill keep separate lists.
     */
    public Object getIdsByBill(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        // An absent billfield becomes the empty string, which getBillCityIds handles like any
        // non-destination field.
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();

        List<Set<String>> cityCodeAndIds = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID_CODE,
                        req.getString("billno") + billfield,
                        () -> getIdsAndCodes(req, dynamicValue, tripSyncLogParam)
                );
        return cityCodeAndIds.get(1);
    }

    /**
     * Returns the raw value of billfield on the bill, with no caching or conversion. Its shape, a
     * single value or an array across entries, is whatever TripCommonUtil.getDValueByfield yields.
     */
    public Object getTime(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();

        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        return fieldValue;
    }

    /**
     * Builds the ordered city id set and hands it to TripCityUtil.getCityCodeAndIds.
     * getCodesByBill reads index 0 and getIdsByBill reads index 1, so the order of the returned
     * list is part of the contract.
     */
    private List<Set<String>> getIdsAndCodes(DynamicObject req, Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        Set<Long> ids = getBillCityIds(req,dynamicValue);
        return TripCityUtil.getCityCodeAndIds(ids);
    }

    /**
     * Wraps the text of billValue in a one-element set. The null check fires only when billValue
     * is present but mapped to null; an absent key yields a set holding the empty string.
     */
    public Object getBillValuess(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        if(null == dynamicValue.getOrDefault("billValue", "")){
            return null;
        }
        String billValue = dynamicValue.getOrDefault("billValue", "").toString();
        Set<String> strs = new HashSet<>(1);
        strs.add(billValue);
        return strs;
    }

    /**
     * Gathers city ids from three fields into one ordered LinkedHashSet without duplicates. The
     * billfield's cities and the opposite endpoint's cities are interleaved first; the pass-way
     * cities are appended at the end, and only when the ctrip_PassWay_Push switch is on.
     */
    private Set<Long> getBillCityIds(DynamicObject req,Map<String, Object> dynamicValue) {
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        Set<Long> cityIds1 = new HashSet<>(16);
        Set<Long> cityIds2 = new HashSet<>(16);
        Set<Long> cityIds3 = new HashSet<>(16);
        // getCityIdInfo keeps only the Long elements of an Object[]; any other value shape leaves
        // the set empty.
        if(fieldValue != null && !fieldValue.toString().isEmpty()) {
            //出发地_集合
            cityIds1 = getCityIdInfo(fieldValue);
        }
        //目的地（途径地）,目前是一对多
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");
        if(ispasswaypush){
            // Pass-way cities are read from the multi-select field across all entries. They are
            // added only after the ordering below, so they never take part in the interleaving.
            Object passWayValue = TripCommonUtil.getDValueByfield(req, "tripentry.mulwayto.id");
            if(passWayValue != null && !passWayValue.toString().isEmpty()) {
                cityIds2 = getCityIdInfo(passWayValue);
            }
        }

        // The opposite endpoint is "from" when billfield is the destination id field, and "to" in
        // every other case, including an empty billfield.
        String field = "";
        if("tripentry.to.id".equals(billfield)){
            field = "tripentry.from.id";
        }else {
            field = "tripentry.to.id";
        }
        Object otherFieldValue = TripCommonUtil.getDValueByfield(req,field);
        if(otherFieldValue != null && !otherFieldValue.toString().isEmpty()){
            cityIds3 = getCityIdInfo(otherFieldValue);
        }
        // After duplicate removal the two endpoint sets can differ in size. The loop therefore
        // runs to the larger size and skips indexes past the end of the shorter set.
        int size1 = cityIds1.size();
        int size3 = cityIds3.size();
        int max = Math.max(size1, size3);
        Set<Long> ids = new LinkedHashSet<>(64);
        // Destination branch, traced for entries A to B and B to C: from = {A, B}, to = {B, C}.
        // Interleaving from, then to, gives A, B, then B again (ignored), then C, i.e. [A, B, C].
        // Moving the first element to the end then yields [B, C, A].
        if("tripentry.to.id".equals(billfield)) {
            //先出发地再到目的地
            for (int i = 0; i < max; i++) {
                if (i < size3) {
                    ids.add((Long) cityIds3.toArray()[i]);
                }
                if (i < size1) {
                    ids.add((Long) cityIds1.toArray()[i]);
                }
            }
            //将第一个移动到最后
            if (!ids.isEmpty()) {
                // Removing and re-adding works because a LinkedHashSet puts a re-inserted element
                // at the tail. The empty check is needed because element 0 would not exist in an
                // empty set.
                Long firstid = (Long) ids.toArray()[0];
                ids.remove(firstid);
                ids.add(firstid);
            }
        }else{
            // Any other billfield, with the same entries: billfield cities {A, B} lead and {B, C}
            // follow, giving A, B, B ignored, C, i.e. [A, B, C], with no rotation.
            for (int i = 0; i < max; i++) {
                if (i < size1) {
                    ids.add((Long) cityIds1.toArray()[i]);
                }
                if (i < size3) {
                    ids.add((Long) cityIds3.toArray()[i]);
                }
            }
        }
        // addAll keeps existing positions, so a pass-way city already present stays where the
        // interleaving put it; only new cities go to the end.
        ids.addAll(cityIds2);
        return ids;
    }


    /**
     * Joins the names from getBillCityNames with commas. Unlike the id getters, names are neither
     * cached nor interleaved.
     */
    public Object getCityNamesStr(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Set<String> billCityNames = getBillCityNames(req, dynamicValue);
        return StringUtils.join(billCityNames,",");
    }

    /**
     * Collects names group by group: billfield cities, then pass-way cities when
     * ctrip_PassWay_Push is on, then the opposite endpoint, dropping duplicates. The field paths
     * here are the object fields (tripentry.to, tripentry.from), not the id paths used by
     * getBillCityIds.
     */
    private Set<String> getBillCityNames(DynamicObject req, Map<String, Object> dynamicValue) {
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        Set<String> cityNames1 = new HashSet<>(16);
        Set<String> cityNames2 = new HashSet<>(16);
        Set<String> cityNames3 = new HashSet<>(16);

        //出发地_集合
        if(fieldValue != null && !fieldValue.toString().isEmpty()) {
            cityNames1 = getCityNameInfo(fieldValue);
        }
        //目的地及其他_集合
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");
        if(ispasswaypush){
            Object passWayValue = TripCommonUtil.getDValueByfield(req, "tripentry.mulwayto");
            if(passWayValue != null && !passWayValue.toString().isEmpty()) {
                cityNames2 = getCityNameInfo(passWayValue);
            }
        }

        // Same switch as in getBillCityIds: a destination billfield pairs with "from", anything
        // else pairs with "to".
        String field = "";
        if("tripentry.to".equals(billfield)){
            field = "tripentry.from";
        }else {
            field = "tripentry.to";
        }
        Object otherFieldValue = TripCommonUtil.getDValueByfield(req,field);
        if(otherFieldValue != null && !otherFieldValue.toString().isEmpty()){
            cityNames3 = getCityNameInfo(otherFieldValue);
        }
        // getCityNameInfo returns a HashSet, so the order within a group is not defined; this
        // LinkedHashSet keeps only the order between groups.
        Set<String> names = new LinkedHashSet<>(64);
        names.addAll(cityNames1);
        names.addAll(cityNames2);
        names.addAll(cityNames3);
        return names;
    }



    /**
     * Converts one city id, given as billValue, to its string form through
     * TripCityUtil.getCityIds. billValue must parse as a long; an absent key becomes the empty
     * string, and parseLong then throws NumberFormatException.
     */
    public Object getCIds(Map<String, Object> dynamicValue,TripSyncLogParam tripSyncLogParam){
        if(null == dynamicValue.getOrDefault("billValue", "")){
            return null;
        }
        String billValue = dynamicValue.getOrDefault("billValue", "").toString();
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Set<Long> ids = new HashSet<>(64);
        ids.add(Long.parseLong(billValue));
        // The key is the set's text, e.g. "[42]", plus the trace id. getCIdStrByBill uses the same
        // namespace, so equal sets share one result within a trace.
        Set<String> cityCodeAndIds = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID,
                        ids + tripSyncLogParam.getTraceid(),
                        () -> TripCityUtil.getCityIds(ids)
                );
        return StringUtils.join(cityCodeAndIds, ",");
    }

    /**
     * Accepts only Object[] input and keeps only Long elements. The LinkedHashSet keeps first-seen
     * order, which the interleaving in getBillCityIds relies on.
     */
    private Set<Long> getCityIdInfo(Object fieldValue) {
        if (fieldValue instanceof Object[]) {
            Object[] items = (Object[]) fieldValue;
            Set<Long> ids = new LinkedHashSet<>(items.length);
            for (Object o : items) {
                if (o instanceof Long) {
                    ids.add(Long.valueOf(o.toString()));
                }
            }
            return ids;
        }
        return new HashSet<>();
    }

    /**
     * Reads localized names from either single base-data objects or multi-select collections,
     * where each row holds the city under fbasedataid. A missing name adds the empty string, which
     * then shows up as an empty item in the joined output.
     */
    private Set<String> getCityNameInfo(Object fieldValue) {
        if (fieldValue instanceof Object[]) {
            Object[] items = (Object[]) fieldValue;
            Set<String> names = new HashSet<>(items.length);
            for (Object o : items) {
                if (o instanceof DynamicObject) {
                    ILocaleString name = ((DynamicObject) o).getLocaleString("name");
                    names.add(name == null ? "" : name.getLocaleValue());
                } else if (o instanceof MulBasedataDynamicObjectCollection) {
                    for (DynamicObject dynamicObject : (DynamicObjectCollection) o) {
                        DynamicObject mulwayto = dynamicObject.getDynamicObject("fbasedataid");
                        ILocaleString name = mulwayto.getLocaleString("name");
                        names.add(name == null ? "" : name.getLocaleValue());
                    }
                }
            }
            return names;
        }
        return new HashSet<>();
    }

    /**
     * Returns element 0 of the same cached list that getIdsByBill reads element 1 from. Whichever
     * getter runs first for a bill and billfield builds the list.
     */
    public Object getCodesByBill(Map<String, Object> dynamicValue,TripSyncLogParam tripSyncLogParam){

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        List<Set<String>> cityCodeAndIds = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID_CODE,
                        req.getString("billno") + billfield,
                        () -> getIdsAndCodes(req, dynamicValue, tripSyncLogParam)
                );
        return cityCodeAndIds.get(0);
    }

    /**
     * Earliest date of billfield as yyyy-MM-dd text. The cache key is the bill number only, so the
     * first billfield queried for a bill wins for later calls in the same scope.
     */
    public Object getStartTime(Map<String, Object> dynamicValue,TripSyncLogParam tripSyncLogParam){

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        return (String) ActionLocalCache.get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STARTDATE,
                        req.getString("billno"),
                        () -> getMixTime(req, dynamicValue, tripSyncLogParam, "yyyy-MM-dd")
                );
    }

    /**
     * Same earliest date, formatted with a time part, under its own namespace so it does not
     * collide with the date-only value.
     */
    public Object getLongStartTime(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        return (String) ActionLocalCache.get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_LONGSTARTDATE,
                        req.getString("billno"),
                        () -> getMixTime(req, dynamicValue, tripSyncLogParam, "yyyy-MM-dd HH:mm:ss")
                );
    }

    /**
     * Earliest date as epoch milliseconds; the "ss" format makes getMixTime return a long instead
     * of text.
     */
    public Object getSTStartTime(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        return ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STSTARTDATE,
                        req.getString("billno"),
                        () -> getMixTime(req, dynamicValue, tripSyncLogParam, "ss")
                );
    }

    /**
     * Latest date as epoch milliseconds, via getMaxTime with the "ss" marker.
     */
    public Object getSTEndTime(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        if(null == dynamicValue.get("bill")){
            return null;
        }
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        return ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_STENDDATE,
                        req.getString("billno"),
                        () -> getMaxTime(req, dynamicValue, tripSyncLogParam, "ss")
                );
    }


    /**
     * Collects every Date found in billfield, whether a single value or the Date elements of an
     * array, and returns the smallest. At least one Date must be found: if the field holds only
     * nulls or non-dates, Collections.min on the empty set throws NoSuchElementException.
     */
    private Object getMixTime(DynamicObject req, Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam,String format) {
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        if(null == fieldValue){
            return null;
        }
        Set<Date> dates = new HashSet<>(32);
        if (fieldValue instanceof Object[]) {
            Object[] items = (Object[]) fieldValue;
            for (Object o : items) {
                if (o instanceof Date) {
                    dates.add((Date) o);
                }
            }
        }else if (fieldValue instanceof Date) {
            dates.add((Date) fieldValue);
        }
        // Here "ss" is a marker, not a pattern: the result is Date.getTime(), the milliseconds
        // since the epoch.
        if("ss".equals(format)) {
            return Collections.min(dates).getTime();
        }
        return TripCommonUtil.date2TimeStamp(Collections.min(dates),format);
    }

    /**
     * Latest date as yyyy-MM-dd text, cached per bill number.
     */
    public Object getEndTime(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        if(null == dynamicValue.get("bill")){
            return null;
        }
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        return ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ENDDATE,
                        req.getString("billno"),
                        () -> getMaxTime(req, dynamicValue, tripSyncLogParam, "yyyy-MM-dd")
                );
    }

    /**
     * Latest date with a time part; getMaxTime fixes the time at the end of that day rather than
     * using the stored time.
     */
    public Object getLongEndTime(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        if (null == dynamicValue.get("bill")) {
            return null;
        }
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        return ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_LONGENDDATE,
                        req.getString("billno"),
                        () -> getMaxTime(req, dynamicValue, tripSyncLogParam, "yyyy-MM-dd HH:mm:ss")
                );
    }

    /**
     * Mirror of getMixTime that takes the maximum, with the same rule that at least one Date must
     * be present.
     */
    private Object getMaxTime(DynamicObject req, Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam,String format) {
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        if(null == fieldValue){
            return null;
        }
        Set<Date> dates = new HashSet<>(32);
        if (fieldValue instanceof Object[]) {
            Object[] items = (Object[]) fieldValue;
            for (Object o : items) {
                if (o instanceof Date) {
                    dates.add((Date) o);
                }
            }
        }else if (fieldValue instanceof Date) {
            dates.add((Date) fieldValue);
        }
        if("ss".equals(format)) {
            return Collections.max(dates).getTime();
        }
        // For the long format the date is formatted alone and " 23:59:59" is appended. A latest
        // date D therefore yields D as yyyy-MM-dd followed by 23:59:59, covering the whole last
        // day.
        if ("yyyy-MM-dd HH:mm:ss".equals(format)) {
            return TripCommonUtil.date2TimeStamp(Collections.max(dates),"yyyy-MM-dd") + " 23:59:59";
        }
        return TripCommonUtil.date2TimeStamp(Collections.max(dates),format);
    }

    /**
     * Reads the domestic air round-trip control from the cached settings; returns "2" when the
     * bill has no control settings.
     */
    public Object getFlightWay(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        // The first call for a bill number builds the settings through getTripSetting; later
        // flight, hotel, car and train getters reuse the same map.
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        // An empty map fails this check and takes the fallback. getTripSetting returns one when
        // company, params or settings are missing.
        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");

                return tripCtrlObject.getString("domairroundtripctrl");
            }
        }
        return "2";
    }

    /**
     * Returns the domestic air discount control as BigDecimal text, or null when no settings
     * exist.
     */
    public Object getDiscount(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                return tripCtrlObject.getBigDecimal("domairdiscountctrl").toString();
            }
        }
        return null;
    }

    /**
     * Flight passenger list. Builds three variants from the travelers in billfield: full entries
     * with Name, EID and RankName, EID with rank, and name with rank. It picks one by
     * domairtrippeoplectrl, and returns null early when billfield has no value.
     */
    public Object getFPassengerList(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        List<Map<String,Object>> listNumber = new ArrayList<>(64);
        List<Map<String,Object>> listName = new ArrayList<>(64);
        List<Map<String,Object>> list = new ArrayList<>(64);
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        if(null == fieldValue){
            return null;
        }
        // The rank context is cached per bill number, so the traveler set from the first passenger
        // getter called for a bill decides the ranks for all of them.
        ReimburseLevelContext reimburseLevelContext = ActionLocalCache.get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT,
                        req.getString("billno"),
                        () -> buildCtripReimburseLevelContext(dynamicValue, fieldValue)
                );
        getUserInfoList(fieldValue, listNumber, listName, list, reimburseLevelContext);
        // Control "1" or "2" returns the full list, "0" the name-and-rank list, and any other
        // value, including empty, returns null. With no settings at all, the full list is
        // returned.
        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");
                if(StringUtils.isNotEmpty(domPeopleCtr) && "1".equals(domPeopleCtr)){
                    return list;
                }else if(StringUtils.isNotEmpty(domPeopleCtr) && "0".equals(domPeopleCtr)){
                    return listName;
                }else if(StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)){
                    return list;
                }else {
                    return null;
                }
            }
        }
        return list;
    }


    /**
     * Walks the DynamicObjectCollection elements of an Object[] and appends one entry per
     * distinct, non-blank user number to each of the three lists. All three lists therefore stay
     * the same length and order. Input that is not an array leaves them untouched.
     */
    private void getUserInfoList(Object fieldValue, List<Map<String, Object>> listNumber, List<Map<String, Object>> listName, List<Map<String, Object>> list, ReimburseLevelContext context) {
        if (!(fieldValue instanceof Object[])) {
            return;
        }
        Object[] items = (Object[]) fieldValue;
        // Each traveler is checked against every number already added, so a traveler who appears
        // on several entries is listed once, at the first appearance.
        List<String> numbersSeen = new ArrayList<>(64);
        // The rank mode comes from ctrip_req_personnel_rank, with default 0 and the allowed values
        // 0 to 5 passed along. In mode 0, setCtripReqTravelerReimburse returns an empty map, so
        // RankName is null for everyone.
        int reqPersonnelRankParamValue = TripSyncConfigUtil.getIntValue("ctrip_req_personnel_rank", 0, Arrays.asList(0,1,2,3,4,5));
        Map<Long, String> reimburseMap = setCtripReqTravelerReimburse(reqPersonnelRankParamValue, context);
        for (Object o : items) {
            if (o instanceof DynamicObjectCollection) {
                DynamicObjectCollection travelers = (DynamicObjectCollection) o;
                for (DynamicObject traveler : travelers) {
                    Map<String, Object> number = new HashMap<>(2);
                    Map<String, Object> name = new HashMap<>(2);
                    Map<String, Object> personInfo = new HashMap<>(2);
                    DynamicObject user = traveler.getDynamicObject("fbasedataid");
                    // Every traveler must carry a user with a non-null number. A number that is
                    // blank after trimming is skipped before it is recorded.
                    if(numbersSeen.contains(user.getString("number")) || user.getString("number").trim().isEmpty()){
                        continue;
                    }
                    // Ranks are looked up by the user's primary key, matching the keys that
                    // buildCtripReimburseLevelContext put into the context.
                    String reimburseName = reimburseMap.get(ErCommonUtils.getPk(user));
                    numbersSeen.add(user.getString("number"));

                    personInfo.put("Name", user.getString("name"));
                    personInfo.put("EID", user.getString("number"));
                    personInfo.put("RankName", reimburseName);

                    number.put("EID", user.getString("number"));
                    number.put("RankName", reimburseName);

                    name.put("Name", user.getString("name"));
                    name.put("RankName", reimburseName);

                    list.add(personInfo);
                    listNumber.add(number);
                    listName.add(name);
                }
            }
        }
    }

    /**
     * Flight skip value from the cached settings; 32 is added to the computed value when
     * domairtrippeoplectrl is "2". Without settings the String "64991" is returned, so callers get
     * an Integer in one case and a String in the other.
     */
    public Object getFSkipFields(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get()
                .get(ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> {
                    return this.getTripSetting(dynamicValue, tripSyncLogParam);
                });

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");
                // The cast relies on getTripSetting having stored the Integer from
                // CTripTripSettingCalcUtil.computeFlightSkip under this key.
                Integer flightSkipFields = (Integer) tripControlSettingMap.get("flightSkipFields");
                if(StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)){
                    flightSkipFields = flightSkipFields + 32;
                }
                return flightSkipFields;
            }
        }
        return "64991";
    }

    /**
     * Maximum hotel star class from the settings, or null when there are none.
     */
    public Object getMaxStart(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get()
                .get(ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> {
                    return this.getTripSetting(dynamicValue, tripSyncLogParam);
                });

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                return tripCtrlObject.getInt("maxstarclass");
            }
        }
        return null;
    }

    /**
     * Minimum star class, read from the mixstarclass field, or null without settings.
     */
    public Object getMinStart(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get()
                .get(ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> {
                    return this.getTripSetting(dynamicValue, tripSyncLogParam);
                });

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                return tripCtrlObject.getInt("mixstarclass");
            }
        }
        return null;
    }

    /**
     * Rooms per day from the settings, capped at 8: a setting of 10 returns 8, a setting of 3
     * returns 3. Null without settings.
     */
    public Object getRoomCount(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache.get()
                .get(ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL, req.getString("billno"), () -> {
                    return this.getTripSetting(dynamicValue, tripSyncLogParam);
                });

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                int dayroomcount=tripCtrlObject.getInt("dayroomcount");
                dayroomcount=(dayroomcount>=8)?(dayroomcount=8):dayroomcount;
                return dayroomcount;
            }
        }
        return null;
    }
    //酒店人员
    public Object getHPassengerList(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        // Hotel passenger list, chosen by hoteltrippeoplectrl with the same mapping as the flight
        // list. There is no early return for an empty billfield; getUserInfoList then leaves all
        // lists empty, and an empty list or null comes back.
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        List<Map<String,Object>> listNumber = new ArrayList<>(64);
        List<Map<String,Object>> listName = new ArrayList<>(64);
        List<Map<String,Object>> list = new ArrayList<>(64);

        ReimburseLevelContext reimburseLevelContext = ActionLocalCache.get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT,
                        req.getString("billno"),
                        () -> buildCtripReimburseLevelContext(dynamicValue, fieldValue)
                );
        getUserInfoList(fieldValue, listNumber, listName, list, reimburseLevelContext);
        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");
                if(StringUtils.isNotEmpty(hotelPeopleCtr) && "1".equals(hotelPeopleCtr)){
                    return list;
                }else if(StringUtils.isNotEmpty(hotelPeopleCtr) && "0".equals(hotelPeopleCtr)){
                    return listName;
                }else if(StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)){
                    return list;
                }else {
                    return null;
                }
            }
        }
        return list;
    }

    /**
     * Hotel skip value; 16 is added when hoteltrippeoplectrl is "2". Falls back to the String
     * "16367" when the bill has no settings.
     */
    public Object getHSkipFields(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");
                Integer hotelSkipFields = (Integer) tripControlSettingMap.get("hotelSkipFields");
                if(StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)){
                    hotelSkipFields = hotelSkipFields + 16;
                }
                return hotelSkipFields;
            }
        }
        return "16367";
    }

    /**
     * Loads the booking-control settings for the bill's company and for the supplier named by
     * params.fieldmap.server.number. Returns an empty map, never null, when anything is missing.
     * When settings are found, the map holds tripCtrlObject plus four precomputed skip values.
     * Callers cache the result per bill number, so the B status below is written only on the first
     * computation.
     */
    private Map<String,Object> getTripSetting(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> tripControlSettingMap = new HashMap<>(16);
        DynamicObject bill = (DynamicObject) dynamicValue.get("bill");
        if(null == bill) {
            return tripControlSettingMap;
        }
        Object paramsob = dynamicValue.get("params");
        // Missing or non-map params mark the sync log with status B and an empty message, and
        // yield no settings.
        if (!(paramsob instanceof Map)) {
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");
            return tripControlSettingMap;
        }
        Map<String,Object> params = (Map<String,Object>) paramsob;
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
        DynamicObject company = bill.getDynamicObject("company");

        if(null == company){
            tripSyncLogParam.setMessage("");
            tripSyncLogParam.setStatus("B");
            return tripControlSettingMap;
        }
        Long orgId = company.getLong("id");
        // params must hold a fieldmap with a server; both are dereferenced without checks.
        String server=fieldmapping.getDynamicObject("server").getString("number");
        if (orgId != null) {
            DynamicObject tripCtrlObject = TripCommonUtil.getTripControlSettings(orgId,server);
            if(tripCtrlObject != null) {
                tripControlSettingMap.put("orgId",orgId);
                tripControlSettingMap.put("tripCtrlObject",tripCtrlObject);
                // All four skip values are computed once here, so every product getter reads the
                // same numbers from the map instead of recomputing them.
                tripControlSettingMap.put("flightSkipFields", CTripTripSettingCalcUtil.computeFlightSkip(tripCtrlObject));
                tripControlSettingMap.put("hotelSkipFields", CTripTripSettingCalcUtil.computeHotelSkip(tripCtrlObject));
                tripControlSettingMap.put("carSkipFields", CTripTripSettingCalcUtil.computeCarSkip(tripCtrlObject));
                tripControlSettingMap.put("trainSkipFields", CTripTripSettingCalcUtil.computeTrainSkip(tripCtrlObject));
            }
        }
        return tripControlSettingMap;
    }

    // 行程城市Id字符串
    public Object getCIdStrByBill(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        // City ids as a comma-joined string. The id set from getBillCityIds is recomputed on each
        // call, then converted through TripCityUtil.getCityIds, which is cached by set text plus
        // trace id.
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Set<Long> ids = getBillCityIds(req, dynamicValue);
        Set<String> cityCodeAndIds = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_ID,
                        ids + tripSyncLogParam.getTraceid(),
                        () -> TripCityUtil.getCityIds(ids)
                );
        return StringUtils.join(cityCodeAndIds, ",");
    }

    //城市用车人员
    public Object getCPassengerList(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        // Car passenger list, chosen by cartrippeoplectrl with the same mapping as the flight
        // list: "1" or "2" gives the full list, "0" the name-and-rank list, other values null.
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        List<Map<String,Object>> listNumber = new ArrayList<>(64);
        List<Map<String,Object>> listName = new ArrayList<>(64);
        List<Map<String,Object>> list = new ArrayList<>(64);
        ReimburseLevelContext reimburseLevelContext = ActionLocalCache.get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT,
                        req.getString("billno"),
                        () -> buildCtripReimburseLevelContext(dynamicValue, fieldValue)
                );
        getUserInfoList(fieldValue, listNumber, listName, list, reimburseLevelContext);
        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
                if(StringUtils.isNotEmpty(carPeopleCtr) && "1".equals(carPeopleCtr)){
                    return list;
                }else if(StringUtils.isNotEmpty(carPeopleCtr) && "0".equals(carPeopleCtr)){
                    return listName;
                }else if(StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)){
                    return list;
                }else {
                    return null;
                }
            }
        }
        return list;
    }

    /**
     * Car skip value; 1 is added when cartrippeoplectrl is "2", otherwise the computed value is
     * returned as is. Without settings it returns the String "2046".
     */
    public Object getCSkipFields(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                Integer carSkipFields = (Integer) tripControlSettingMap.get("carSkipFields");
                String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
                if(StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)){
                    carSkipFields = carSkipFields + 1;
                }
                return carSkipFields;
            }
        }
        return "2046";
    }

    // 火车出行人员
    public Object getTPassengerList(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        // Train passenger list, chosen by traintrippeoplectrl. Unlike flight, hotel and car, an
        // unrecognized or empty control value returns the full list, so once a bill is present
        // this getter never returns null.
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        List<Map<String,Object>> listNumber = new ArrayList<>(64);
        List<Map<String,Object>> listName = new ArrayList<>(64);
        List<Map<String,Object>> list = new ArrayList<>(64);
        ReimburseLevelContext reimburseLevelContext = ActionLocalCache.get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT,
                        req.getString("billno"),
                        () -> buildCtripReimburseLevelContext(dynamicValue, fieldValue)
                );
        getUserInfoList(fieldValue, listNumber, listName, list, reimburseLevelContext);
        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                String trainPeopleCtr = tripCtrlObject.getString("traintrippeoplectrl");
                if(StringUtils.isNotEmpty(trainPeopleCtr) && "1".equals(trainPeopleCtr)){
                    return list;
                }else if(StringUtils.isNotEmpty(trainPeopleCtr) && "0".equals(trainPeopleCtr)){
                    return listName;
                }else if(StringUtils.isNotEmpty(trainPeopleCtr) && "2".equals(trainPeopleCtr)){
                    return list;
                }else {
                    return list;
                }
            }
        }
        return list;
    }

    //用trip确定出差人员
    public Object getTripPassengerList(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        // Passenger list built from billValue instead of a bill field, always in the full form and
        // ignoring control settings. billValue is turned into an array so getUserInfoList can
        // iterate it; only elements that are traveler collections contribute.
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        List<Object> billValues = new ArrayList<>(8);
        if(dynamicValue.get("billValue") instanceof Object[]) {
            Object[] items = (Object[])dynamicValue.get("billValue");
            billValues.addAll(Arrays.asList(items));
        }else{
            billValues.add(dynamicValue.get("billValue"));
        }

        List<Map<String, Object>> listNumber = new ArrayList<>(64);
        List<Map<String, Object>> listName = new ArrayList<>(64);
        List<Map<String, Object>> list = new ArrayList<>(64);
        // The context is built from the same array, but it takes effect only if no other passenger
        // getter has already cached one for this bill number.
        ReimburseLevelContext reimburseLevelContext = ActionLocalCache.get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_REIMBURSE_LEVEL_CONTEXT,
                        req.getString("billno"),
                        () -> buildCtripReimburseLevelContext(dynamicValue, billValues.toArray())
                );
        getUserInfoList(billValues.toArray(), listNumber, listName, list, reimburseLevelContext);
        return list;
    }

    //取第一个billValue作为行程id
    public Object getFTripId(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        // Returns the first billValue. An absent billValue gives a one-element list holding null,
        // so null is returned; an empty array makes get(0) throw IndexOutOfBoundsException.
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        List<Object> billValues = new ArrayList<>(8);
        if(dynamicValue.get("billValue") instanceof Object[]) {
            Object[] items = (Object[])dynamicValue.get("billValue");
            billValues.addAll(Arrays.asList(items));
        }else{
            billValues.add(dynamicValue.get("billValue"));
        }
        return billValues.get(0);
    }


    /**
     * Collects the employee numbers sent with a booking: the billfield value, the creator's number
     * when ctrip_reqbill_DocumentMaker is on, and every traveler number when the personnel-range
     * switch is on. Duplicates collapse in a HashSet, so the order of the joined output is not
     * defined.
     */
    public Object getEmployeeIDByBill(Map<String, Object> dynamicValue,TripSyncLogParam tripSyncLogParam){

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Set<String> numbers = new HashSet<>(8);

        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        if(fieldValue != null && !fieldValue.toString().trim().isEmpty()) {
            numbers.add(fieldValue.toString());
        }

        Boolean isdoc = TripSyncConfigUtil.getBoolean("ctrip_reqbill_DocumentMaker");

        if(isdoc) {
            //经办人
            Object creatorValue = TripCommonUtil.getDValueByfield(req, "creator.number");
            if (null != creatorValue && !creatorValue.toString().trim().isEmpty()) {
                numbers.add(creatorValue.toString());
            }
        }
        //人员范围
        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        // The switch name is read exactly as written, space included; any other spelling would
        // read a different setting.
        if(paramValue){
            Object travelersValue = TripCommonUtil.getDValueByfield(req, "tripentry.travelers");
            if (travelersValue instanceof Object[]) {
                Object[] items = (Object[]) travelersValue;
                for (Object o : items) {
                    if (o instanceof DynamicObjectCollection) {
                        DynamicObjectCollection travelers = (DynamicObjectCollection) o;
                        for (DynamicObject dynamicObject : travelers) {
                            String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                            if(null != number && !number.trim().isEmpty()){
                                numbers.add(number);
                            }

                        }
                    }
                }
            }
        }
        return StringUtils.join(numbers, ",");
    }

    /**
     * Distinct area codes of every entry's from and to cities plus all pass-way cities, returned
     * as a List. Every entry must have both from and to set, because they are dereferenced
     * directly. A city without an area code adds null to the set.
     */
    public Object getCityAreaCodeByBill(Map<String, Object> dynamicValue,TripSyncLogParam tripSyncLogParam){

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        Set<String> cityAreaCodeset = new HashSet<>();
        List<String> cityAreaCodes = new ArrayList<>();
        if (null == req) {
            logger.info("getCityAreaCodeByBill req为空");
            return null;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        for(DynamicObject entry : tripentry){
            DynamicObject from = entry.getDynamicObject("from");
            DynamicObject to = entry.getDynamicObject("to");
            cityAreaCodeset.add(from.getString("areacode"));
            cityAreaCodeset.add(to.getString("areacode"));
        }
        // The pass-way value may be an array across entries or a single value; empty codes are
        // skipped in both shapes.
        Object mulwaytoAreaCodes = TripCommonUtil.getDValueByfield(req, "tripentry.mulwayto.areacode");
        if (mulwaytoAreaCodes != null) {
            if (mulwaytoAreaCodes instanceof Object[]) {
                for (Object code : (Object[]) mulwaytoAreaCodes) {
                    if (code != null && !code.toString().isEmpty()) {
                        cityAreaCodeset.add(code.toString());
                    }
                }
            } else if (!mulwaytoAreaCodes.toString().isEmpty()) {
                cityAreaCodeset.add(mulwaytoAreaCodes.toString());
            }
        }
        cityAreaCodes.addAll(cityAreaCodeset);
        return cityAreaCodes;
    }

    /**
     * Like getCityAreaCodeByBill, but for each city it chooses between the two-letter country code
     * and the area code through getTwoCountryCode with isAddCN false. It ignores pass-way cities
     * and returns a comma-joined String.
     */
    public Object getAllCityAreaCodeByBill(Map<String, Object> dynamicValue,TripSyncLogParam tripSyncLogParam){

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        Set<String> cityAreaCodeset = new HashSet<>();
        List<String> cityAreaCodes = new ArrayList<>();
        if (null == req) {
            logger.info("getCityAreaCodeByBill req为空");
            return null;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        for(DynamicObject entry : tripentry){
            DynamicObject from = entry.getDynamicObject("from");
            DynamicObject to = entry.getDynamicObject("to");
            getTwoCountryCode(from, cityAreaCodeset,false);
            getTwoCountryCode(to, cityAreaCodeset,false);
        }
        cityAreaCodes.addAll(cityAreaCodeset);
        return StringUtils.join(cityAreaCodes.toArray(), ",");
    }

    /**
     * Adds one code for a city. It adds the area code when the country is CN and CN is not wanted,
     * or when there is no country code; otherwise it adds the country code. A city in JP adds "JP"
     * in both modes, while a CN city adds its area code with isAddCN false and "CN" with true. A
     * blank area code adds nothing.
     */
    private static void getTwoCountryCode(DynamicObject to, Set<String> cityAreaCodeset,Boolean isAddCN) {
        if(null != to){
            String countryCode = getCountryCode(to);
            // 国内城市（不要求加CN时）或无国家二字码时取城市区号
            if(("CN".equals(countryCode) && !isAddCN) || countryCode.trim().isEmpty()){
                if(null != to.getString("areacode") && !to.getString("areacode").trim().isEmpty()){
                    cityAreaCodeset.add(to.getString("areacode"));
                }
            }else{
                cityAreaCodeset.add(countryCode);
            }
        }
    }

    /**
     * Resolves a city's two-letter country code from bd_country, cached per country id for the
     * cache scope. A country with no bd_country row counts as "CN". The city must carry a country,
     * since it is dereferenced without a check.
     */
    private static String getCountryCode(DynamicObject to) {
        DynamicObject country = to.getDynamicObject("country");
        return ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_TWO_COUNTRY_CODE_MAP, country.getString("id"), () -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "twocountrycode", new QFilter[]{new QFilter("id", "=", country.getLong("id"))});
            return dynamicObject == null ? "CN" : dynamicObject.getString("twocountrycode");
        });
    }

    /**
     * Resolves an organization id, checking sources in this order. Missing params or dynamicObject
     * give 0, and a non-zero id from OrgPlugin.getApplyBillOrgId wins. Next comes jsonvalue, read
     * as a number, as JSON, or as an organization number. Last comes the user's department, or its
     * company when billfield is not "org".
     */
    public Object getReqCompanyId(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        Long deptId = 0L;
        String billfield = (String) dynamicValue.getOrDefault("billfield", "");
        Object paramsObj = dynamicValue.get("params");
        if(null == paramsObj) {
            return deptId;
        }
        DynamicObject dynamicObject = (DynamicObject) dynamicValue.get("dynamicObject");
        if (null == dynamicObject) {
            return deptId;
        }
        Long applyBillOrgId = OrgPlugin.getApplyBillOrgId(dynamicValue, billfield);
        if (0L != applyBillOrgId) {
            return applyBillOrgId;
        }
        if(null != dynamicValue.get("jsonvalue") && !dynamicValue.get("jsonvalue").toString().trim().isEmpty()){
            //jsonvalue可能是数字、json对象或组织编码
            if(NumberUtils.isCreatable(dynamicValue.get("jsonvalue").toString())){
                return Long.parseLong(dynamicValue.get("jsonvalue").toString());
            }else{
                String jsonvalue = dynamicValue.get("jsonvalue").toString();
                // JSON text is detected by a brace. deptId is read when billfield is "org",
                // otherwise companyId, each defaulting to 0. The value is returned as fastjson
                // parsed it, without conversion to Long.
                if(jsonvalue.contains("{")) {
                    JSONObject json = JSON.parseObject(jsonvalue);
                    if(billfield.equals("org")){
                        return json.getOrDefault("deptId",deptId);
                    }
                    return json.getOrDefault("companyId",deptId);
                }else {
                    // Text that is neither numeric nor JSON is treated as an organization number;
                    // an unknown number gives 0.
                    DynamicObject org = OrgPlugin.getOrgByNumber(jsonvalue);
                    return org == null ? deptId : ErCommonUtils.getPk(org);
                }
            }
        }
        //没有jsonvalue时取人员部门
        deptId = OrgPlugin.getUserDeptId(dynamicValue, true);
        // billfield "org" asks for the department itself; any other field asks for the company
        // that owns it.
        if(billfield.equals("org")){
            return deptId;
        }
        // 根据部门取公司
        return OrgPlugin.getCompanyByDeptId(deptId, tripSyncLogParam.getTraceid());
    }

    /**
     * Resolves a standard cost center id. The apply-bill org comes first. Next comes jsonvalue,
     * read as a number, as JSON with stdCostcenterId, or as a cost center number. Last comes the
     * cost center linked to the settlement department, and 0 is returned when every source fails.
     */
    public Object getReqCostcenter(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        Long std_costcenter = 0L;
        Long applyBillOrgId = OrgPlugin.getApplyBillOrgId(dynamicValue, "std_costcenter");
        if (0L != applyBillOrgId) {
            return applyBillOrgId;
        }
        if (null != dynamicValue.get("jsonvalue") && !dynamicValue.get("jsonvalue").toString().trim().isEmpty()) {
            //jsonvalue可能是数字、json对象或成本中心编码
            if (NumberUtils.isCreatable(dynamicValue.get("jsonvalue").toString())) {
                return Long.parseLong(dynamicValue.get("jsonvalue").toString());
            } else {
                String jsonvalue = dynamicValue.get("jsonvalue").toString();
                // Both the key name and a brace must appear before the text is parsed as JSON; any
                // other non-numeric text is looked up as an enabled cost center number.
                if (jsonvalue.contains("stdCostcenterId") && jsonvalue.contains("{")) {
                    JSONObject json = JSON.parseObject(jsonvalue);
                    return json.getOrDefault("stdCostcenterId", 0L);
                } else {
                    DynamicObject costCenterByCostDept = getCostcenterByNumber(jsonvalue);
                    return null == costCenterByCostDept ? std_costcenter : ErCommonUtils.getPk(costCenterByCostDept.get(0));
                }
            }
        }
        //没有jsonvalue时按结算部门取成本中心
        OrgPlugin orgplugin = OrgPlugin.getInstance();
        Object deptId = orgplugin.getSettleDept(dynamicValue, tripSyncLogParam);
        if(deptId == null){
            return std_costcenter;
        }
        // Keyed by the request trace id plus the department id, so repeated lookups for one
        // department in the same request hit the database once.
        DynamicObject costCenterByCostDept = (DynamicObject)ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_COSTTENTER, RequestContext.get().getTraceId() + deptId, () -> {
            return ErCostCenterUtil.getCostCenterByCostDept(Long.parseLong(deptId.toString()));
        });
        return null == costCenterByCostDept ? std_costcenter : costCenterByCostDept.getLong("id");
    }


    /**
     * Loads the enabled cost center with the given number, cached per request trace id and number;
     * null when none matches.
     */
    public static DynamicObject getCostcenterByNumber(String jsonvalue) {
        return ActionLocalCache.get().get(REQ_BILL_DYNAMIC_OBJECT_COSTTENTER_NUMBER, RequestContext.get().getTraceId() + jsonvalue, () -> {
            QFilter qFilter = new QFilter("number", "=", jsonvalue);
            return BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", new QFilter[]{qFilter, new QFilter("enable", "=", "1")});
        });
    }


    /**
     * Comma-joined distinct numbers of the applier, the creator and all travelers on every entry.
     * Applier and creator must be set, since they are dereferenced directly. The HashSet leaves
     * the output order undefined.
     */
    public Object getEmployeeID(Map<String, Object> dynamicValue,TripSyncLogParam tripSyncLogParam){

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Set<String> numbers = new HashSet<>(64);
        DynamicObject applierDynamic = req.getDynamicObject("applier");
        DynamicObject creatorDynamic = req.getDynamicObject("creator");
        numbers.add(applierDynamic.getString("number"));
        numbers.add(creatorDynamic.getString("number"));
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if(null != tripentry){
            for(DynamicObject trip:tripentry){
                DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
                if(null != travelers){
                    for(DynamicObject traveler:travelers){
                        numbers.add(traveler.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            }
        }
        return StringUtils.join(numbers.toArray(), ",");
    }

    /**
     * Same set of people as getEmployeeID, but joined as primary keys instead of numbers.
     */
    public Object getTravelersId(Map<String, Object> dynamicValue,TripSyncLogParam tripSyncLogParam){

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Set<Long> ids = new HashSet<>(64);
        Long applier = ErCommonUtils.getPk(req.get("applier"));
        Long creator = ErCommonUtils.getPk(req.get("creator"));
        ids.add(applier);
        ids.add(creator);
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if(null != tripentry){
            for(DynamicObject trip:tripentry){
                DynamicObjectCollection travelers = trip.getDynamicObjectCollection("travelers");
                if(null != travelers){
                    for(DynamicObject traveler:travelers){
                        ids.add(ErCommonUtils.getPk(traveler.get("fbasedataid")));
                    }
                }
            }
        }
        return StringUtils.join(ids.toArray(), ",");
    }

    /**
     * Reads the company from billfield, loads it through OrgPlugin.getOrg with params, and returns
     * its tax registration number field; returns null at each missing step.
     */
    public Object getReqTaxregnum(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        if(fieldValue == null){
            return null;
        }
        Long companyId = ErCommonUtils.getPk(fieldValue);
        if(null == companyId || companyId.toString().trim().isEmpty()){
            return null;
        }
        DynamicObject org = OrgPlugin.getOrg(Long.parseLong(companyId.toString()), (Map<String, Object>) dynamicValue.get("params"));
        if(null == org){
            return null;
        }
        return org.getString("ftaxregnum");
    }


    /**
     * Train skip value taken straight from the cached settings. Unlike flight, hotel and car there
     * is no people-control adjustment. Without settings it returns the String "1792".
     */
    public Object getTrainSkipFields(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                return tripControlSettingMap.get("trainSkipFields");
            }
        }
        return "1792";
    }

    /**
     * Train round-trip control from the settings; "2" when the setting is empty or no settings
     * exist.
     */
    public Object getTrainTripType(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Map<String,Object> tripControlSettingMap = ActionLocalCache
                .get()
                .get(
                        ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                        req.getString("billno"),
                        () -> getTripSetting(dynamicValue, tripSyncLogParam)
                );

        if(null != tripControlSettingMap && null != tripControlSettingMap.get("tripCtrlObject")){
            if(tripControlSettingMap.get("tripCtrlObject") instanceof DynamicObject) {
                DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
                String tripType = tripCtrlObject.getString("trainroundtripctrl");
                return (StringUtils.isEmpty(tripType))?"2":tripType;
            }
        }
        return "2";
    }

    /**
     * Loads the full er_tripreqbill for params.billId, cached under the control-settings namespace
     * with the key billId, hyphen, trace id. Returns null without a billId.
     */
    public Object getBillById(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {

        Map<String,Object> params = (Map<String,Object>)dynamicValue.get("params");
        if(null != params && null != params.get("billId")){
            Object billId = params.get("billId");
            return ActionLocalCache
                    .get()
                    .get(
                            ReqBillPlugin.REQ_BILL_DYNAMIC_OBJECT_CRL,
                            billId + "-" + tripSyncLogParam.getTraceid(),
                            () -> BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill")
                    );
        }
        return null;
    }

    //行程单是否存在国际城市
    public Object getIsHaveForeignCity(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        // True when any checked entry has a from or to city whose country code is not "CN". With a
        // billValue, only the entry whose id text equals it is checked; without one, all entries
        // are. A missing bill gives false. Through getCountryCode, a country absent from
        // bd_country counts as domestic.
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        Object billValue = dynamicValue.get("billValue");
        if (null == req) {
            logger.info("getIsHaveForeignCity req为空");
            return false;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        for(DynamicObject entry : tripentry){
            if(null == billValue || billValue.toString().equals(entry.getString("id"))) {
                DynamicObject from = entry.getDynamicObject("from");
                DynamicObject to = entry.getDynamicObject("to");
                if (null != from) {
                    String countryCode = getCountryCode(from);
                    if (!"CN".equals(countryCode)) {
                        return true;
                    }
                }
                if (null != to) {
                    String countryCode = getCountryCode(to);
                    if (!"CN".equals(countryCode)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 设置返回给携程的出差人的职级
     */
    public static Map<Long, String> setCtripReqTravelerReimburse(int paramValue, ReimburseLevelContext context) {
        // Maps each user in the context to a rank text according to paramValue. For company number
        // C and a user with level L, modes 1, 3 and 5 give C followed by L, and modes 2 and 4 give
        // L. A user without a level gets nothing in modes 1 and 2, C plus the default name in mode
        // 3, and the default name alone in modes 4 and 5. A null context or mode 0 returns an
        // immutable empty map.
        if (context == null | paramValue == 0) {
            return Collections.emptyMap();
        }
        Map<Long, String> returnMap = new HashMap<>(16);
        Map<Long, String> userAndReimburseNameMap = context.getUserAndReimburseLevelNameMap();
        String orgNumber = context.getCompanyNumber();
        // The default rank name is loaded through ResManager, so its text follows the current
        // locale.
        String defaultReimburseName = ResManager.loadKDString("普通员工", "CTripUserInvoke_0", "fi-er-business");
        Set<Long> userIdSet = context.getUserIdSet();
        for (Long userId : userIdSet) {
            String reimburseName = userAndReimburseNameMap.get(userId);
            boolean hasReimburse = StringUtils.isNotEmpty(reimburseName);
            switch (paramValue) {
                case 0:
                    break;
                case 1:
                case 3:
                case 5:
                    if (hasReimburse) {
                        returnMap.put(userId, orgNumber + reimburseName);
                    } else if (paramValue == 3) {
                        returnMap.put(userId, orgNumber + defaultReimburseName);
                    } else if (paramValue == 5) {
                        returnMap.put(userId, defaultReimburseName);
                    }
                    break;
                case 2:
                case 4:
                    if (hasReimburse) {
                        returnMap.put(userId, reimburseName);
                    } else if (paramValue == 4) {
                        returnMap.put(userId, defaultReimburseName);
                    }
                    break;
                default:
                    break;
            }
        }
        return returnMap;
    }

    /**
     * Builds the rank context for the travelers in fieldValue. It takes the primary keys from
     * every traveler collection in an array, or the key of a single user object. Company number
     * and id come from the bill header, and buildReimburseLevelMap is called with the collected
     * ids. A missing bill returns null, which turns rank lookup off downstream.
     */
    public ReimburseLevelContext buildCtripReimburseLevelContext(Map<String, Object> dynamicValue, Object fieldValue) {
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        if (null == req) {
            return null;
        }
        Set<Long> allUserIdSet = new HashSet<>(16);
        if (fieldValue instanceof Object[]) {
            Object[] items = (Object[]) fieldValue;
            for (Object o : items) {
                if (o instanceof DynamicObjectCollection) {
                    DynamicObjectCollection travelers = (DynamicObjectCollection) o;
                    allUserIdSet.addAll(travelers.stream().map((traveler) -> {
                        return ErCommonUtils.getPk(traveler.getDynamicObject("fbasedataid"));
                    }).collect(Collectors.toSet()));
                }
            }
        } else if (fieldValue instanceof DynamicObject) {
            allUserIdSet.add(ErCommonUtils.getPk(fieldValue));
        }
        ReimburseLevelContext context = new ReimburseLevelContext();
        context.setCompanyNumber(req.getString("company.number"));
        context.setCompanyId(ErCommonUtils.getPk(req.get("company")));
        context.setUserIdSet(allUserIdSet);
        context.buildReimburseLevelMap(allUserIdSet);
        return context;
    }

    /**
     * Fetches the bill through getBillById. It returns null in both branches; only when no bill is
     * found does it mark the sync log with status B and a message.
     */
    public Object getHotelStd(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        Object req = reqBillPlugin.getBillById(dynamicValue, tripSyncLogParam);
        if(null != req && req instanceof DynamicObject){
            DynamicObject reqBill = (DynamicObject)req;
            return null;
        }
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage("applybill is null");
        return null;
    }

    //返回行程城市的国家二字码（或城市区号）集合
    public Object returnReqTwoCountryCode(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam){
        // Country-code set for all from and to cities, using getTwoCountryCode with isAddCN true.
        // Domestic cities contribute "CN", and only cities without a country code contribute area
        // codes. Returns a HashSet, not a joined string.
        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        Set<String> cityAreaCodeset = new HashSet<>();
        if (null == req) {
            logger.info("returnReqTwoCountryCode req为空");
            return null;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        for(DynamicObject entry : tripentry){
            DynamicObject from = entry.getDynamicObject("from");
            DynamicObject to = entry.getDynamicObject("to");
            getTwoCountryCode(from, cityAreaCodeset,true);
            getTwoCountryCode(to, cityAreaCodeset,true);
        }
        return cityAreaCodeset;
    }

    /**
     * Picks the passenger getter by jsonfield, then adds English name fields from bos_user to each
     * passenger. Flight, hotel and train accept the path with or without the "request." prefix;
     * the travel-plan path is matched only with it and the car path only without. An unknown path
     * or a null list gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public Object returnTripBizPassengerList(Map<String, Object> dynamicValue, TripSyncLogParam tripSyncLogParam) {
        // 根据jsonField 不同判断当前是哪个业务
        String jsonfield = dynamicValue.get("jsonfield").toString();
        Object passengerListObj;
        switch (jsonfield) {
            case "request.FlightEndorsementDetails.[0].PassengerList":
            case "FlightEndorsementDetails.[0].PassengerList":
                passengerListObj = this.getFPassengerList(dynamicValue, tripSyncLogParam);
                break;
            case "request.HotelEndorsementDetails.[0].PassengerList":
            case "HotelEndorsementDetails.[0].PassengerList":
                passengerListObj = this.getHPassengerList(dynamicValue, tripSyncLogParam);
                break;
            case "request.TrainEndorsementDetails.[0].PassengerList":
            case "TrainEndorsementDetails.[0].PassengerList":
                passengerListObj = this.getTPassengerList(dynamicValue, tripSyncLogParam);
                break;
            case "request.TravelPlanEndorsementDetails.[0].PassengerList":
                passengerListObj = this.getTripPassengerList(dynamicValue, tripSyncLogParam);
                break;
            case "CarQuickEndorsementDetails.[0].PassengerList":
                passengerListObj = this.getCPassengerList(dynamicValue, tripSyncLogParam);
                break;
            default:
                passengerListObj = null;
                break;
        }

        if (passengerListObj == null) {
            return new ArrayList<>();
        }

        DynamicObject req = (DynamicObject) dynamicValue.get("bill");
        List<Map<String, Object>> passengerList = (List<Map<String, Object>>) passengerListObj;

        // 人员工号集合
        Set<String> userNoSet = new HashSet<>();
        // 是否澄曦供应商
        Map<String, Object> params = (Map<String, Object>) dynamicValue.get("params");
        // params.fieldmap.server must exist; its number is compared with the Supplier.CHENGXI
        // value to decide the output shape below.
        DynamicObject fieldMap = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldMap.getDynamicObject("server");
        boolean isCX = Supplier.CHENGXI.getValue().equals(server.getString("number"));
        String billfield = dynamicValue.getOrDefault("billfield", "").toString();
        // User numbers are gathered from billfield so that the bos_user query is limited to these
        // users; blank numbers are skipped.
        Object fieldValue = TripCommonUtil.getDValueByfield(req, billfield);
        if (fieldValue instanceof Object[]) {
            Object[] items = (Object[]) fieldValue;
            for (Object o : items) {
                if (o instanceof DynamicObjectCollection) {
                    DynamicObjectCollection travelers = (DynamicObjectCollection) o;
                    for (DynamicObject traveler : travelers) {
                        DynamicObject user = traveler.getDynamicObject("fbasedataid");
                        String number = user.getString("number");
                        if(number == null || StringUtils.isEmpty(number)){
                            continue;
                        }
                        userNoSet.add(number);
                    }
                }
            }
        }else if(fieldValue instanceof DynamicObject){
            DynamicObject user = (DynamicObject)fieldValue;
            userNoSet.add(user.getString("number"));
        }
        //查询人员信息，再根据人员姓名设置英文名称
        Map<Object, DynamicObject> userDBMap = BusinessDataServiceHelper.loadFromCache("bos_user", "ns_lastname,ns_firstname,ns_middlename,number", new QFilter[]{new QFilter("number", "in", userNoSet)});

        // Maps each user number to the name tuple built by getMap; its items become NameEn,
        // FirstName and LastName.
        Map<String, ThreeTuple<String, String,String>> numberAndNameEnMap = getMap(userDBMap);

        // Each passenger's EID must match a loaded user; a number missing from bos_user yields a
        // null tuple. For the Supplier.CHENGXI server, FirstName and LastName are not added and
        // RankName is removed. For other servers both names are added and RankName is kept.
        for (Map<String, Object> userMap : passengerList) {
            String eid = userMap.get("EID") == null ? "" : userMap.get("EID").toString();
            if(StringUtils.isEmpty(eid)){
                continue;
            }
            ThreeTuple<String,String, String> tuple = numberAndNameEnMap.get(eid);
            userMap.put("NameEn", tuple.item1);

            if(!isCX){
                userMap.put("FirstName", tuple.item2);
                userMap.put("LastName", tuple.item3);
            }
            if(isCX){
                userMap.remove("RankName");
            }
        }
        return passengerList;
    }
    /**
     * Builds the name tuple for each user that has a number. With last name L, first name F and
     * middle name M, the tuple is ("L/F M", "F M", "L"), used as NameEn, FirstName and LastName.
     */
    private static Map<String, ThreeTuple<String, String,String>> getMap(Map<Object, DynamicObject> userDBMap) {
        Map<String,ThreeTuple<String, String,String>> numberAndNameEnMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : userDBMap.entrySet()) {
            DynamicObject user = entry.getValue();
            if (user.get("number") == null || StringUtils.isEmpty(user.getString("number"))) {
                continue;
            }
            String nsLastname = user.getString("ns_lastname");
            String nsFirstname = user.getString("ns_firstname");
            String nsMiddlename = user.getString("ns_middlename");
            ThreeTuple<String, String,String> tuple = new ThreeTuple(nsLastname+"/"+nsFirstname+" "+nsMiddlename,nsFirstname+" "+nsMiddlename, nsLastname);
            numberAndNameEnMap.put(user.getString("number"), tuple);
        }
        return numberAndNameEnMap;
    }


    /**
     * Returns the object's tripid. When it is blank, it is computed once from the apply bill's
     * trip entries and written back onto the object, so later calls on the same object reuse it.
     */
    public static Object getOrInitTripId(DynamicObject dynamicObject, String formId, DynamicObject appBill) {
        Object tripId = dynamicObject.get("tripid");

        if (tripId == null || org.apache.commons.lang3.StringUtils.isEmpty(tripId.toString())) {
            tripId = TripGetOrderTripIdUtil.getOrderTripId(formId, dynamicObject, appBill.getDynamicObjectCollection("tripentry"));
            dynamicObject.set("tripid", tripId);
        }

        return tripId;
    }


    /**
     * 根据id取单据上的字段
     *
     * @param dynamicObject
     * @param tripId
     */
    public static Long getReqBillFieldValue(DynamicObject dynamicObject, Object tripId, String reqHeaderOrgKey, String reqEntryOrgKey) {
        // With a trip id, finds the entry whose primary key text equals it and returns the primary
        // key of that entry's reqEntryOrgKey value. No match, or a match without that property,
        // gives 0. Without a trip id, returns the primary key of the header field reqHeaderOrgKey,
        // or 0 when that key is blank.
        Long fieldValue;

        if (tripId != null && !org.apache.commons.lang3.StringUtils.isEmpty(tripId.toString())) {
            String tripPKStr = String.valueOf(tripId);
            DynamicObjectCollection tripEntry = dynamicObject.getDynamicObjectCollection("tripentry");

            for (DynamicObject entry : tripEntry) {
                String entryPk = String.valueOf(ErCommonUtils.getPk(entry));
                if (StringUtils.equals(entryPk, tripPKStr)) {
                    if (entry.containsProperty(reqEntryOrgKey)) {
                        return ErCommonUtils.getPk(entry.get(reqEntryOrgKey));
                    }
                }
            }
            fieldValue = 0L;
        } else {
            if (reqHeaderOrgKey == null || org.apache.commons.lang3.StringUtils.isEmpty(reqHeaderOrgKey)) {
                fieldValue = 0L;
            } else {
                fieldValue = ErCommonUtils.getPk(dynamicObject.get(reqHeaderOrgKey));
            }
        }
        return fieldValue;
    }

    /**
     * True only when the object has an oabillnum property that holds non-blank text.
     */
    public static boolean hasValidOABillNum(DynamicObject obj) {
        return obj.containsProperty("oabillnum") && obj.get("oabillnum") != null && !obj.getString("oabillnum").trim().isEmpty();
    }

}
