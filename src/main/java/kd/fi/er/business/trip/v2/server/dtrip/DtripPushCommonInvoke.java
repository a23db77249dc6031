/*
 * Loads the bills named in the call parameters, maps each one into a JSON payload as the fieldmap
 * setting directs, and pushes each payload to the DIDI supplier through TripCommonUtil.invoke,
 * saving a sync log for every push. execute stores the parameters in a field that fieldmapping and
 * batpush both read, so those public methods need params set before they are called. mapObject
 * recurses into entry rows and builds nested objects from dotted keys, and plain converts raw
 * field values. batpush turns the supplier's first answer into an A or B status, and execute folds
 * these statuses into one overall result.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 滴滴（DIDI）推送流程：读取要同步的单据，逐张按字段映射转为滴滴接口的数据并推送，每次推送记一条同步日志
 * （er_tripsynclog）。
 * <p>
 * 集成引擎传入的参数（params）：
 * <ul>
 * <li>entity：单据标识，默认 er_tripreqbill；billIds：单据 id 列表</li>
 * <li>function：功能（表单标识），记入同步日志；未给出接口映射编码时也是推送的接口</li>
 * <li>mappingnumber：接口映射编码</li>
 * <li>fieldmap：{数据的键: 单据字段}。键可带点号表示嵌套对象（如 travel_detail.start_date）；
 * 值为 {entry: 分录, fields: {键: 分录字段}} 时按分录每行生成一个对象，组成数组</li>
 * <li>traceid：跟踪号，未给出时取当前请求的跟踪号</li>
 * </ul>
 * 字段值中的日期为 yyyy-MM-dd 文本，基础资料为其 id。滴滴的响应 errno 为 0 时推送成功（状态 A），
 * 否则失败（状态 B，提示为 errmsg）。
 */
public class DtripPushCommonInvoke {

    private static final Log logger = LogFactory.getLog(DtripPushCommonInvoke.class);

    /** 本次执行的参数 */
    protected Map<String, Object> params;

    /** 最近一次推送的同步日志参数 */
    protected TripSyncLogParam tripSyncLogParam;

    /**
     * 读取单据、映射并逐条推送。
     *
     * @return {status: 有一条失败即为 B, message: 最后一条失败的提示, results: 每条推送的 {status, message, response}}
     */
    public Object execute(Map<String, Object> params) {
        // fieldmapping and batpush read their settings from this field.
        this.params = params;
        Map<String, Object> result = new LinkedHashMap<>();
        List<Object> results = new ArrayList<>();
        String status = "A";
        String message = null;
        DynamicObject[] bills = loadBills();
        // With no bills the result is B with an empty results list, since the loop below never
        // runs.
        if (bills.length == 0) {
            status = "B";
            message = "未找到需要同步的单据：" + params.get("billIds");
        }
        // 逐张单据映射后推送
        for (DynamicObject bill : bills) {
            // Wrapping the bill in a one-element array makes fieldmapping return a single payload,
            // so each bill gets its own push and its own log entry.
            for (Object item : (List<?>) fieldmapping(new DynamicObject[]{bill})) {
                @SuppressWarnings("unchecked")
                Map<String, Object> pushed = (Map<String, Object>) batpush(item);
                results.add(pushed);
                // Once any push fails the status stays B. The message is overwritten on each
                // failure, so it ends up holding the text of the last failure.
                if ("B".equals(pushed.get("status"))) {
                    status = "B";
                    message = (String) pushed.get("message");
                }
            }
        }
        result.put("status", status);
        result.put("message", message);
        result.put("results", results);
        return result;
    }

    private DynamicObject[] loadBills() {
        Object ids = params.get("billIds");
        // billIds must be a non-empty List; a lone id or any other type counts as no bills.
        if (!(ids instanceof List) || ((List<?>) ids).isEmpty()) {
            return new DynamicObject[0];
        }
        Object entity = params.get("entity");
        return BusinessDataServiceHelper.load(((List<?>) ids).toArray(),
                EntityMetadataCache.getDataEntityType(entity == null ? "er_tripreqbill" : entity.toString()));
    }

    /**
     * 单据（DynamicObject[]）按 fieldmap 转为推送数据，每张单据一个 JSON 对象
     */
    public Object fieldmapping(Object datas) {
        List<JSONObject> items = new ArrayList<>();
        // A missing or non-map fieldmap becomes an empty map, so each bill maps to an empty
        // object.
        Map<String, Object> fieldMap = map(params.get("fieldmap"));
        for (DynamicObject bill : (DynamicObject[]) datas) {
            items.add(mapObject(bill, fieldMap));
        }
        return items;
    }

    private static JSONObject mapObject(DynamicObject source, Map<String, Object> fieldMap) {
        JSONObject item = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, Object> e : fieldMap.entrySet()) {
            Object value;
            // A map value describes an entry: each row of the named collection is mapped
            // recursively with the nested fields map, and the key ends up holding an array with
            // one object per row.
            if (e.getValue() instanceof Map) {
                Map<String, Object> spec = map(e.getValue());
                List<JSONObject> rows = new ArrayList<>();
                for (DynamicObject row : source.getDynamicObjectCollection(spec.get("entry").toString())) {
                    rows.add(mapObject(row, map(spec.get("fields"))));
                }
                value = rows;
            } else {
                value = plain(source.get(e.getValue().toString()));
            }
            JSONObject target = item;
            // Dotted keys build nested objects. travel_detail.start_date splits into two parts,
            // the loop finds or creates the travel_detail object, and start_date is put inside it,
            // so keys sharing a prefix fill one object. A key without a dot goes straight to the
            // top level.
            String[] keys = e.getKey().split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                JSONObject next = target.getJSONObject(keys[i]);
                if (next == null) {
                    next = new JSONObject(new LinkedHashMap<>());
                    target.put(keys[i], next);
                }
                target = next;
            }
            target.put(keys[keys.length - 1], value);
        }
        return item;
    }

    /**
     * Dates become text via TripCommonUtil.DateToStr, base data becomes its primary key, and
     * multilingual text becomes its current-locale value; anything else, null included, passes
     * through unchanged.
     */
    private static Object plain(Object value) {
        if (value instanceof Date) {
            return TripCommonUtil.DateToStr((Date) value);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /**
     * 推送一条数据给滴滴并记同步日志
     *
     * @return {status, message, response}
     */
    public Object batpush(Object t) {
        // A fresh log parameter for each push keeps values from an earlier push out of this log.
        tripSyncLogParam = new TripSyncLogParam();
        Object traceId = params.get("traceid");
        tripSyncLogParam.setTraceid(traceId == null ? RequestContext.get().getTraceId() : traceId.toString());
        tripSyncLogParam.setFunctiontype(str(params.get("function")));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = t instanceof Map ? (Map<String, Object>) t : JSON.parseObject(JSON.toJSONString(t));
        tripSyncLogParam.setRequestdata(JSON.toJSONString(data));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> answers = (List<Map<String, Object>>) TripCommonUtil.invoke(Supplier.DIDI.getValue(),
                str(params.get("function")), null, str(params.get("mappingnumber")), data);
        // Only the first answer is read; an empty list is logged as DIDI not enabled or not
        // configured.
        JSONObject response = answers.isEmpty() ? null : new JSONObject(answers.get(0));
        if (response == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("滴滴未启用或未配置接口地址");
        } else {
            tripSyncLogParam.setResponsedata(response.toJSONString());
            // Success needs success not explicitly false and errno present and equal to 0. {errno:
            // 0} gives A, {success: false, errno: 0} gives B, and {errno: 1001, errmsg: x} gives B
            // with message x; an answer without errno also gives B.
            boolean ok = !Boolean.FALSE.equals(response.get("success")) && response.get("errno") != null
                    && response.getIntValue("errno") == 0;
            tripSyncLogParam.setStatus(ok ? "A" : "B");
            tripSyncLogParam.setMessage(ok ? null
                    : response.getString(response.containsKey("errmsg") ? "errmsg" : "message"));
        }
        // The log is saved for every outcome, the no-answer case included.
        TripSyncLogUtils.saveSyncLog(Supplier.DIDI.getValue(), tripSyncLogParam);
        logger.info("滴滴推送 {}：{} {}", tripSyncLogParam.getFunctiontype(), tripSyncLogParam.getStatus(),
                tripSyncLogParam.getMessage());
        Map<String, Object> pushed = new LinkedHashMap<>();
        pushed.put("status", tripSyncLogParam.getStatus());
        pushed.put("message", tripSyncLogParam.getMessage());
        pushed.put("response", response);
        return pushed;
    }

    private static String str(Object value) {
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }
}
