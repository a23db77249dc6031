/*
 * Runs a paged pull from a supplier. For each page it builds a request from the configured
 * template and calls the supplier through TripCommonUtil.invoke. It then maps the first result
 * into DynamicObject rows of the target entity, saves them and writes one sync log. The fields
 * params, pageIndex, tripSyncLogParam and response carry state between these steps, so
 * querycriteria, pull, fieldmapping and businessIsContinue read what execute set for the current
 * page. execute overwrites those fields, so an instance holds only the state of its latest run.
 */
package kd.fi.er.business.trip.v2.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 商旅集成（新架构）的拉取流程：按查询条件向服务商请求数据，把响应按字段映射转为目标实体的数据并保存，
 * 每次请求记一条同步日志（er_tripsynclog）。
 * <p>
 * 集成引擎传入的参数（params）：
 * <ul>
 * <li>server：服务商编码（Supplier 枚举名），请求发往其服务商配置（er_biz_info）的接口地址</li>
 * <li>function：功能（表单标识），记入同步日志；未给出接口映射编码时也是请求的接口</li>
 * <li>mappingnumber：接口映射编码</li>
 * <li>request：查询条件（JSON 对象），每次请求复制一份</li>
 * <li>serverfields：{查询条件的键: 服务商配置的字段}，请求前按服务商配置填入查询条件</li>
 * <li>pagekey：查询条件中页码（从 1 开始）的键，分页拉取时给出</li>
 * <li>entity：目标实体；datakey：响应中数据行所在的键（数组或对象），未给出时整个响应为一行</li>
 * <li>fieldmap：{响应的键: 目标实体的字段}；fieldvalues：{目标实体的字段: 固定值}</li>
 * <li>traceid：跟踪号，未给出时取当前请求的跟踪号</li>
 * </ul>
 * 子类可改写查询条件（querycriteria）、保存（saveInfos）和是否继续拉取（businessIsContinue）。
 */
public class PullInvoke {

    private static final Log logger = LogFactory.getLog(PullInvoke.class);

    /** 一次执行最多拉取的页数 */
    private static final int MAX_PAGES = 50;

    /** 本次执行的参数 */
    protected Map<String, Object> params;

    /** 本次请求的同步日志参数：请求、响应、状态（A 成功，B 失败）和提示 */
    protected TripSyncLogParam tripSyncLogParam;

    /** 当前页码，从 1 开始 */
    protected int pageIndex;

    /** 最近一次请求的响应 */
    protected JSONObject response;

    /**
     * 执行拉取：逐页请求、映射、保存，businessIsContinue 为真且本页有数据时拉取下一页。
     *
     * @return {status: 最后一次请求的状态, message, count: 保存的行数}
     */
    public Object execute(Map<String, Object> params) {
        this.params = params;
        int count = 0;
        // Set to 0 because the loop increments it before the first request, which makes the first
        // page 1.
        pageIndex = 0;
        List<DynamicObject> page;
        do {
            pageIndex++;
            // A fresh log parameter for each page gives each page its own log record, and the
            // result reports only the last page's status.
            tripSyncLogParam = newLogParam();
            JSONObject request = querycriteria();
            tripSyncLogParam.setRequestdata(request.toJSONString());
            response = pull(request);
            // A failed request yields no rows, so saveInfos returns an empty list and the loop
            // ends after this page.
            List<DynamicObject> infos = "B".equals(tripSyncLogParam.getStatus())
                    ? new ArrayList<>() : fieldmapping(response);
            page = saveInfos(infos);
            // A null return from an overriding saveInfos counts as zero rows.
            count += page == null ? 0 : page.size();
            // The log is saved even when the request failed or nothing was saved.
            saveLog();
        } while (page != null && !page.isEmpty() && pageIndex < MAX_PAGES && Boolean.TRUE.equals(businessIsContinue()));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", tripSyncLogParam.getStatus());
        result.put("message", tripSyncLogParam.getMessage());
        result.put("count", count);
        return result;
    }

    private TripSyncLogParam newLogParam() {
        TripSyncLogParam log = new TripSyncLogParam();
        Object traceId = params.get("traceid");
        // Without a traceid parameter, every page uses the current request's trace id.
        log.setTraceid(traceId == null ? RequestContext.get().getTraceId() : traceId.toString());
        log.setFunctiontype(str(params.get("function")));
        return log;
    }

    /**
     * 查询条件：参数 request 的副本，填入 serverfields 所指的服务商配置字段和页码
     */
    protected JSONObject querycriteria() {
        Object template = params.get("request");
        // The round trip through JSON text builds a new object, so writing server fields and page
        // numbers into it leaves the template in params unchanged.
        JSONObject request = template == null ? new JSONObject(new LinkedHashMap<>())
                : JSON.parseObject(JSON.toJSONString(template));
        Map<String, Object> serverFields = map(params.get("serverfields"));
        if (!serverFields.isEmpty()) {
            DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info",
                    new QFilter[]{new QFilter("number", "=", str(params.get("server")))});
            // If no er_biz_info record has the server number, the server-field keys keep their
            // template values.
            if (server != null) {
                for (Map.Entry<String, Object> e : serverFields.entrySet()) {
                    // Each value in serverfields names a field of the er_biz_info record, and that
                    // field's value is written under the query key.
                    request.put(e.getKey(), server.get(e.getValue().toString()));
                }
            }
        }
        String pageKey = str(params.get("pagekey"));
        if (pageKey != null) {
            // The page number is written after the server fields, so it wins when both use the
            // same key.
            request.put(pageKey, pageIndex);
        }
        return request;
    }

    /** 请求服务商，记下响应和状态 */
    private JSONObject pull(JSONObject request) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> results = (List<Map<String, Object>>) TripCommonUtil.invoke(str(params.get("server")),
                str(params.get("function")), null, str(params.get("mappingnumber")), request);
        // An empty result list marks the page failed and returns null. fieldmapping and
        // businessIsContinue both treat null as no data.
        if (results.isEmpty()) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("服务商未启用或未配置接口地址：" + params.get("server"));
            return null;
        }
        // Only the first result is used.
        JSONObject answer = new JSONObject(results.get(0));
        tripSyncLogParam.setResponsedata(answer.toJSONString());
        // Only an explicit false counts as failure. A missing or non-boolean success field leaves
        // the page marked A.
        if (Boolean.FALSE.equals(answer.get("success"))) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(answer.getString("message"));
        } else {
            tripSyncLogParam.setStatus("A");
        }
        return answer;
    }

    /**
     * 把响应按 fieldmap 转为目标实体的数据行，再设上 fieldvalues 的固定值
     */
    protected List<DynamicObject> fieldmapping(JSONObject answer) {
        List<DynamicObject> rows = new ArrayList<>();
        String entity = str(params.get("entity"));
        if (answer == null || entity == null) {
            return rows;
        }
        String dataKey = str(params.get("datakey"));
        // Without datakey the whole response is one row. With datakey, an array gives one row per
        // element, any other non-null value gives one row, and a missing key gives none.
        Object data = dataKey == null ? answer : answer.get(dataKey);
        List<Object> items = data instanceof JSONArray ? (JSONArray) data
                : data == null ? Collections.emptyList() : Collections.singletonList(data);
        Map<String, Object> fieldMap = map(params.get("fieldmap"));
        Map<String, Object> fieldValues = map(params.get("fieldvalues"));
        for (Object item : items) {
            // Array elements that are not objects, such as plain strings or numbers, are skipped.
            if (!(item instanceof Map)) {
                continue;
            }
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            for (Map.Entry<String, Object> e : fieldMap.entrySet()) {
                // fieldmap goes from response key to entity field. A response key that is missing
                // sets the field to null.
                row.set(e.getValue().toString(), ((Map<?, ?>) item).get(e.getKey()));
            }
            for (Map.Entry<String, Object> e : fieldValues.entrySet()) {
                // Fixed values are set after the mapped ones, so they win when both name the same
                // field.
                row.set(e.getKey(), e.getValue());
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * 保存映射出的数据行，返回保存的行；没有数据时为空列表
     */
    @SuppressWarnings("unchecked")
    protected List<DynamicObject> saveInfos(Object infos) {
        // This default casts the argument to a list of DynamicObject.
        List<DynamicObject> rows = (List<DynamicObject>) infos;
        if (rows == null || rows.isEmpty()) {
            return new ArrayList<>();
        }
        // All rows of the page are saved in one call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }

    /**
     * 是否继续拉取下一页：默认在给出页码键且服务商响应 hasMore 为真时继续
     */
    public Boolean businessIsContinue() {
        // Without a pagekey this is false, so the pull makes one request. getBooleanValue treats a
        // missing hasMore as false.
        return params.get("pagekey") != null && response != null && response.getBooleanValue("hasMore");
    }

    /** 本次请求的同步日志 */
    private void saveLog() {
        TripSyncLogUtils.saveSyncLog(str(params.get("server")), tripSyncLogParam);
        logger.info("商旅集成拉取 {} 第{}页：{} {}", tripSyncLogParam.getFunctiontype(), pageIndex,
                tripSyncLogParam.getStatus(), tripSyncLogParam.getMessage());
    }

    private static String str(Object value) {
        // Whitespace-only values count as absent, and present values come back trimmed.
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // Anything that is not a Map, including null or a JSON string, gives an empty immutable
        // map.
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }
}
