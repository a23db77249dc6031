/*
 * Shared helpers for supplier integration: date text conversion, reading er_biz_info supplier
 * configurations, resolving parent order numbers, and reading field paths from bills. It also
 * holds a plain HTTP POST client that calls a supplier endpoint built from the configuration.
 * Single-record configuration reads go through loadSingleFromCache, while existence checks and
 * list queries use QueryServiceHelper. The methods hold no mutable shared state; a date formatter
 * is created on each call.
 */
package kd.fi.er.business.trip.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅公共工具：商旅供应商对接时的日期等取值转换
 */
public class TripCommonUtil {

    private static final Log logger = LogFactory.getLog(TripCommonUtil.class);

    /** 调用服务商接口的连接、读取超时（毫秒） */
    private static final int TIMEOUT = 30000;

    /** 商旅服务商配置 */
    private static final String BIZ_INFO = "er_biz_info";

    private TripCommonUtil() {
    }

    /**
     * 按格式把日期转为文本，如 yyyy-MM 得到 2026-01；日期为空时返回 null
     *
     * @param date   日期
     * @param format 日期格式
     * @return 日期文本
     */
    public static String date2TimeStamp(Date date, String format) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat per call is needed because the class is not thread-safe. An
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * 日期转为 yyyy-MM-dd 文本；日期为空时返回空串
     */
    public static String DateToShortStr(Date date) {
        // Same pattern as DateToStr, but a null date gives an empty string here and null there.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 服务商是否启用：存在编码为该服务商、已启用的商旅服务商配置（er_biz_info）
     *
     * @param server 服务商编码（Supplier 枚举名）
     */
    public static boolean isEnbleServer(String server) {
        // The enable flag is matched against the text "1".
        return QueryServiceHelper.exists(BIZ_INFO, new QFilter[]{new QFilter("number", "=", server),
                new QFilter("enable", "=", "1")});
    }

    /**
     * 单据是否需要同步给该服务商：服务商配置的同步单据类型（syncbilltype，多选，以逗号分隔的单据标识）
     * 含该单据；服务商按多公司对接（multicompanyid）时，单据的公司或组织还须在公司信息分录
     * （companyinfoentity.accountorg）中
     *
     * @param server              服务商编码
     * @param orgIdAndCompanyIdMap 单据的组织 orgId 与公司 companyId
     * @param entityId            单据标识
     */
    public static boolean checkIsNeedBill(String server, Map<String, Long> orgIdAndCompanyIdMap, String entityId) {
        // Unlike invoke and getTripServiceInfo, this read has no enable filter, so the rules below
        // are evaluated even for a disabled supplier.
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingleFromCache(BIZ_INFO,
                new QFilter[]{new QFilter("number", "=", server)});
        if (bizInfo == null) {
            return false;
        }
        String syncBillType = bizInfo.getString("syncbilltype");
        boolean typeMatched = false;
        if (syncBillType != null) {
            // Each comma-separated item is trimmed and then compared exactly and case-sensitively,
            // so "a, b" matches entityId "b".
            for (String type : syncBillType.split(",")) {
                if (type.trim().equals(entityId)) {
                    typeMatched = true;
                    break;
                }
            }
        }
        if (!typeMatched) {
            return false;
        }
        // When the supplier is not multi-company, a matching bill type is enough, whatever the
        // organization.
        if (!bizInfo.getBoolean("multicompanyid")) {
            return true;
        }
        for (DynamicObject entry : bizInfo.getDynamicObjectCollection("companyinfoentity")) {
            Long accountOrgId = ErCommonUtils.getPk(entry.get("accountorg"));
            // A match on either the company id or the org id is enough. A missing key yields null,
            // which never equals a non-null Long.
            if (accountOrgId != null && (accountOrgId.equals(orgIdAndCompanyIdMap.get("companyId"))
                    || accountOrgId.equals(orgIdAndCompanyIdMap.get("orgId")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 标准对接（旧架构）的服务商及其服务名称：服务商编码（Supplier 枚举名）-> 服务名称
     */
    public static Map<String, String> getStandtripname() {
        // Only these two suppliers are listed. A new map is built on each call, so callers may
        // change it.
        Map<String, String> names = new java.util.HashMap<>(4);
        names.put("CHAILVYIHAO", "TTripService");
        names.put("XIECHENG", "CTripService");
        return names;
    }

    /**
     * 向服务商请求更新的订单号：改签、退票等派生订单（商旅订单 er_allorderbill 上有原订单号
     * parentordernum）由服务商按原订单一并更新，换成原订单号；空的订单号不请求
     *
     * @param orderNums 订单号
     * @return 去重后的订单号
     */
    public static java.util.Set<String> getOrderNums(java.util.Set<String> orderNums) {
        java.util.Set<String> result = new java.util.LinkedHashSet<>();
        // Null or empty input returns an empty, mutable set without running a query.
        if (orderNums == null || orderNums.isEmpty()) {
            return result;
        }
        Map<String, String> parents = new java.util.HashMap<>();
        for (DynamicObject order : QueryServiceHelper.query("er_allorderbill", "ordernum,parentordernum",
                new QFilter[]{new QFilter("ordernum", "in", orderNums)})) {
            String parent = order.getString("parentordernum");
            if (parent != null && !parent.trim().isEmpty()) {
                // Only orders with a non-blank parent enter the map. If two rows share an
                // ordernum, the later row's parent wins.
                parents.put(order.getString("ordernum"), parent.trim());
            }
        }
        for (String orderNum : orderNums) {
            if (orderNum != null && !orderNum.trim().isEmpty()) {
                // With input {A2, B1} where A2's parent is A1, the result is {A1, B1}. Passing A1
                // as well would collapse it into the same entry. Lookup uses the untrimmed number.
                result.add(parents.getOrDefault(orderNum, orderNum));
            }
        }
        return result;
    }

    /**
     * 按格式把日期文本转为时间戳（毫秒数）文本，如 yyyy-MM-dd HH:mm:ss 格式的 2026-01-05 10:00:00；
     * 文本为空时返回 null
     *
     * @param dateStr 日期文本
     * @param format  日期格式
     * @return 时间戳文本
     */
    public static String date2TimeStamp(String dateStr, String format) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        try {
            // The text is read in the JVM's default time zone with SimpleDateFormat's default
            // lenient parsing, and the result is epoch milliseconds.
            return String.valueOf(new SimpleDateFormat(format).parse(dateStr.trim()).getTime());
        } catch (ParseException e) {
            // Bad text throws here, whereas strToDate returns null for the same input.
            throw new IllegalArgumentException("日期 " + dateStr + " 不是 " + format + " 格式", e);
        }
    }

    /**
     * 一次集成调用中按服务商区分的跟踪序号：跟踪号（同步日志参数的 traceid，没有时取当前请求的 traceId）
     * 加映射参数中字段映射（params.fieldmap）的服务商编码。同一次调用、同一服务商的各个取值得到同一个序号，
     * 用作本次调用内缓存的键。
     *
     * @param map              映射参数
     * @param tripSyncLogParam 同步日志参数
     * @return 跟踪序号
     */
    public static String getTraceidIndex(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String traceId = tripSyncLogParam == null ? null : tripSyncLogParam.getTraceid();
        if (traceId == null || traceId.trim().isEmpty()) {
            // Falls back to the current request's trace id when the log parameter has none.
            traceId = RequestContext.get().getTraceId();
        }
        String server = "";
        Object params = map == null ? null : map.get("params");
        // When the fieldmap or its server is missing, the supplier part stays empty and the key
        // ends with "_".
        if (params instanceof Map && ((Map<?, ?>) params).get("fieldmap") instanceof DynamicObject) {
            DynamicObject serverObj = ((DynamicObject) ((Map<?, ?>) params).get("fieldmap")).getDynamicObject("server");
            if (serverObj != null) {
                // Uses the supplier number, or its primary key if it has no number. Trace "t1"
                // with supplier XIECHENG gives "t1_XIECHENG".
                server = serverObj.getString("number") != null ? serverObj.getString("number")
                        : String.valueOf(serverObj.getPkValue());
            }
        }
        return traceId + "_" + server;
    }

    /**
     * 调用商旅服务商的接口。
     * <p>
     * 地址取已启用的服务商配置（er_biz_info，编码为 server）的接口地址（serverurl），其后接接口映射编码，
     * 没有编码时接功能（表单标识），如 serverurl/er_biz_info。以 POST 发送 JSON：params 的各项，data 不为空时
     * 加 data，params 未给出时加服务商配置的 appkey、appsecret。
     * <p>
     * 返回每次请求的结果（Map 的列表）：服务商返回 JSON 对象时为该对象，返回 JSON 数组时为其中各个对象；
     * 请求失败、返回非 2xx 或不是 JSON 时为 {success: false, message}。服务商未启用或未配置地址时返回空列表。
     *
     * @param server        服务商编码（Supplier 枚举值）
     * @param function      功能（表单标识）
     * @param data          随请求发送的数据，可为空
     * @param mappingNumber 接口映射编码，可为空
     * @param params        请求参数
     * @return 结果列表
     */
    public static Object invoke(String server, String function, Object data, String mappingNumber,
            Map<String, Object> params) {
        List<Map<String, Object>> results = new ArrayList<>();
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingleFromCache(BIZ_INFO,
                new QFilter[]{new QFilter("number", "=", server), new QFilter("enable", "=", "1")});
        String base = bizInfo == null ? null : bizInfo.getString("serverurl");
        // A non-blank mapping number takes precedence over the function.
        String path = mappingNumber != null && !mappingNumber.trim().isEmpty() ? mappingNumber : function;
        // The call is skipped with an empty list. An empty list can also come from a 2xx JSON
        // array that holds no objects.
        if (base == null || base.trim().isEmpty() || path == null) {
            logger.info("TripCommonUtil.invoke 服务商{}未启用或未配置接口地址，接口：{}", server, path);
            return results;
        }
        // Backed by a LinkedHashMap so the JSON body keeps insertion order.
        JSONObject body = new JSONObject(new LinkedHashMap<>());
        if (params != null) {
            body.putAll(params);
        }
        // Added after params, so data replaces any "data" key already in params.
        if (data != null) {
            body.put("data", data);
        }
        // putIfAbsent lets caller-supplied credentials win. Note that the configuration's
        // appsecurity value is sent under the key "appsecret".
        body.putIfAbsent("appkey", bizInfo.getString("appkey"));
        body.putIfAbsent("appsecret", bizInfo.getString("appsecurity"));
        // Trailing slashes are stripped so exactly one slash joins base and path; "api//" becomes
        // "api/" plus path.
        String url = base.trim().replaceAll("/+$", "") + "/" + path;
        // Only IOException is caught here, which includes malformed URLs and socket timeouts. Any
        // other exception propagates to the caller.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The request body stream is closed before the response code is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Status 400 and above read the error stream, which may be null; read turns null into
            // an empty string.
            String text = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            conn.disconnect();
            // Only 2xx replies are parsed. Any other status, including 3xx, becomes a failure
            // entry with the status code and body text.
            Object parsed = code / 100 == 2 ? parse(text) : null;
            if (parsed instanceof JSONObject) {
                results.add((JSONObject) parsed);
            } else if (parsed instanceof JSONArray) {
                // Array items that are not JSON objects, such as numbers or strings, are dropped
                // without a failure entry.
                for (Object item : (JSONArray) parsed) {
                    if (item instanceof JSONObject) {
                        results.add((JSONObject) item);
                    }
                }
            } else {
                // Also reached by 2xx bodies that are not JSON or are a JSON scalar.
                results.add(failure("HTTP " + code + ": " + text));
            }
        } catch (IOException e) {
            logger.error("TripCommonUtil.invoke 调用服务商" + server + "接口" + path + "失败", e);
            results.add(failure(e.getMessage()));
        }
        return results;
    }

    private static Object parse(String text) {
        try {
            // Fastjson parse errors are runtime exceptions. They are swallowed here so that invoke
            // records a failure instead of throwing.
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // Takes over the given stream and closes it. The whole body is decoded as UTF-8 whatever
        // charset the response declares.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 服务商的启用状态：列出的服务商中已配置（er_biz_info 有编码为该服务商的记录）的，按是否启用给出 true / false；
     * 未配置的服务商不在结果中
     *
     * @param servers 服务商编码（Supplier 枚举名）
     */
    public static Map<String, Boolean> isEnbleServer(java.util.List<String> servers) {
        Map<String, Boolean> enabled = new java.util.HashMap<>();
        if (servers == null || servers.isEmpty()) {
            return enabled;
        }
        for (DynamicObject bizInfo : QueryServiceHelper.query(BIZ_INFO, "number,enable",
                new QFilter[]{new QFilter("number", "in", servers)})) {
            // When several records share a number, merge with logicalOr reports true if any of
            // them is enabled.
            enabled.merge(bizInfo.getString("number"), bizInfo.getBoolean("enable"), Boolean::logicalOr);
        }
        return enabled;
    }

    /**
     * 日期转为 yyyy-MM-dd 文本；日期为空时为 null
     */
    public static String DateToStr(Date date) {
        // Null in gives null out, unlike DateToShortStr.
        return date2TimeStamp(date, "yyyy-MM-dd");
    }

    /**
     * 按格式把文本转为日期；文本为空或不合格式时为 null
     */
    public static Date strToDate(String text, String format) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Parsing is lenient and returns null on failure rather than throwing.
            return new SimpleDateFormat(format).parse(text.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * 已启用的服务商配置（er_biz_info，编码为 server）的对接信息：编码、名称、接口地址、appkey、appsecurity、
     * 企业编号（orationid）；服务商未配置或未启用时为 null
     *
     * @param server 服务商编码（Supplier 枚举名）
     */
    public static Map<String, String> getTripServiceInfo(String server) {
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingleFromCache(BIZ_INFO,
                new QFilter[]{new QFilter("number", "=", server), new QFilter("enable", "=", "1")});
        if (bizInfo == null) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        // Keys keep the configuration's field names, including appsecurity, and values may be
        // null.
        for (String field : new String[]{"number", "name", "serverurl", "appkey", "appsecurity", "orationid"}) {
            info.put(field, bizInfo.getString(field));
        }
        return info;
    }

    /**
     * 映射参数中的字段映射（params.fieldmap）；映射参数或字段映射缺失时为 null
     *
     * @param map              映射参数
     * @param tripSyncLogParam 同步日志参数
     */
    public static DynamicObject getFieldmap(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object params = map == null ? null : map.get("params");
        if (!(params instanceof Map)) {
            return null;
        }
        Object fieldmap = ((Map<?, ?>) params).get("fieldmap");
        // Returns null when the fieldmap is present but is not a DynamicObject.
        return fieldmap instanceof DynamicObject ? (DynamicObject) fieldmap : null;
    }

    /**
     * 服务商返回的日期文本转为日期：毫秒或秒的时间戳（纯数字，10 位为秒），或 yyyy-MM-dd[ HH:mm[:ss]]
     * （也接受 / 分隔）；为空或不能识别时为 null
     */
    public static Date convertToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        // Exactly 10 digits are read as seconds and multiplied by 1000. Eleven or more are
        // milliseconds. Shorter digit strings fall through to date parsing and normally give null.
        if (value.matches("\\d{10}")) {
            return new Date(Long.parseLong(value) * 1000L);
        }
        if (value.matches("\\d{11,}")) {
            return new Date(Long.parseLong(value));
        }
        // '/' and 'T' are normalized first. Length above 16 selects seconds, 11 to 16 selects
        // minutes, and anything else is date only. Text is cut to 19 characters, so fractional
        // seconds or a zone suffix are dropped.
        value = value.replace('/', '-').replace('T', ' ');
        String format = value.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : value.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        return strToDate(value.length() > 19 ? value.substring(0, 19) : value, format);
    }

    /**
     * 单据字段的取值。字段可为带点的路径，如 creator.number、tripentry.to.id：经过基础资料时取其属性；
     * 经过分录或多选基础资料时对每一行取值，结果为各行取值依次组成的数组（Object[]，下一层的数组展开并入），
     * 多选基础资料的行取其资料（fbasedataid）的属性；路径止于分录或多选基础资料时为该集合本身，
     * 如 tripentry.travelers 为各行出差人集合组成的数组。单据或字段为空、中途取值为空时为 null（数组中为该行的 null）。
     *
     * @param bill  单据
     * @param field 字段或字段路径
     * @return 取值、数组或 null
     */
    public static Object getDValueByfield(DynamicObject bill, String field) {
        if (bill == null || field == null || field.trim().isEmpty()) {
            return null;
        }
        // The path is split on every dot, with no escaping, and walked from segment 0.
        return valueByPath(bill, field.trim().split("\\."), 0);
    }

    private static Object valueByPath(Object current, String[] path, int index) {
        // At the end of the path the current value is returned as is, which can be a collection or
        // null.
        if (index == path.length) {
            return current;
        }
        // Reaching a value that is not a DynamicObject before the path ends gives null.
        if (!(current instanceof DynamicObject)) {
            return null;
        }
        Object value = ((DynamicObject) current).get(path[index]);
        // A collection is expanded only when more segments follow. Otherwise it is returned as the
        // value itself.
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection && index + 1 < path.length) {
            boolean basedataRows = value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                // Multi-basedata rows step into their fbasedataid object before the next segment
                // is applied.
                Object rowValue = valueByPath(basedataRows ? row.get("fbasedataid") : row, path, index + 1);
                if (rowValue instanceof Object[]) {
                    // Nested results are flattened. For tripentry.travelers.name, two rows with
                    // two travelers each give one 4-element array.
                    values.addAll(java.util.Arrays.asList((Object[]) rowValue));
                } else {
                    values.add(rowValue);
                }
            }
            // Always an Object[], and an empty collection gives an empty array, so callers must
            // check for arrays before using the value.
            return values.toArray();
        }
        return valueByPath(value, path, index + 1);
    }

    /**
     * 公司在该服务商下的商旅管控设置（er_tripcontrolsetting：组织 org、服务商编码 server，及各产品的管控项）；
     * 公司或服务商为空、没有设置时为 null
     *
     * @param orgId  公司 id
     * @param server 服务商编码（Supplier 枚举值）
     */
    public static DynamicObject getTripControlSettings(Long orgId, String server) {
        // Returns null early so no query runs with a null org or server.
        if (orgId == null || server == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("er_tripcontrolsetting",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("server", "=", server)});
    }
}
