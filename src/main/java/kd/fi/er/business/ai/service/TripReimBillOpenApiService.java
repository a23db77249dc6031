/*
 * Exposes bill-editing operations on er_tripreimburse_cardgrid bills to OpenAPI callers: assigning
 * field values from a JSON card and reporting what changed, saving or submitting, and pushing the
 * bill to cas_paybill or cas_agentpaybill. Each editing entry point first gets a form view, either
 * an existing session view by pageId or a freshly loaded one by billId. assignFields then walks
 * the card's head, entry rows and sub-entry rows, sending each value through setFieldsInOrder,
 * doSetValue and setModelValue. triggerFieldChange diffs snapshots taken before and after
 * assignment; executeWithAssign refreshes trip standards, runs the operation and converts its
 * OperationResult into a response map.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * OpenApi专用业务逻辑。
 */
public class TripReimBillOpenApiService {

    private static final Log logger = LogFactory.getLog(TripReimBillOpenApiService.class);
    
    /**
     * Only IllegalArgumentException and KDBizException messages reach the caller, and
     * NumberFormatException from amount parsing counts as the former. Any other exception yields a
     * fixed generic text, while the catching method logs the full stack.
     */
    private static String safeErrorMsg(Exception e) {
        if (e instanceof IllegalArgumentException || e instanceof KDBizException) {
            return e.getMessage();
        }
        return "Internal server error, please check server logs";
    }

    /**
     * Fields named in an order array are assigned first, in array order, before the remaining keys
     * of the same JSON level. An empty array leaves that level in the order its JSON object yields
     * keys.
     */
    private static final String[] HEAD_FIELD_ORDER = new String[] {
    };

    private static final String[] ENTRY_FIELD_ORDER = new String[] {
    };

    /**
     * In sub-entry rows these three keys, when present, are set first and in this order, so the
     * rest of the row is written after them.
     */
    private static final String[] SUB_ENTRY_FIELD_ORDER = new String[] {
            "orientryamount","to","tripentryarea"
    };

    /**
     * triggerTripStandRefresh matches plugins whose name contains this text and sends them the
     * fixed callback payload below.
     */
    private static final String TRIP_STAND_PLUGIN_KEYWORD = "TripStandControlFormPlugin";
    private static final String REFRESH_TRIP_STAND_CALLBACK = "Re:{d:-1,t:-1}";
    /**
     * Holds the row-addressing keys read by getIndex, plus billId. The free-key pass of
     * setFieldsInOrder never assigns these as field values.
     */
    private static final Set<String> SKIP_KEYS = new HashSet<>();
    static {
        SKIP_KEYS.add("index");
        SKIP_KEYS.add("billId");
        SKIP_KEYS.add("seq");
    }

    /**
     * 按单据字段变动, 返回所有受影响的字段值
     * 业务逻辑：
     * 1. 入参并赋值
     * 2. 对比赋值前后的表头与分录快照, 返回发生变化的字段值
     * @param changeData JSONObject, 标准镜像 card 格式
     */
    public Map<String, Object> triggerFieldChange(Long billId, String pageId, JSONObject changeData) {
        // The response always carries "success", plus "message" on failure or "changedValues" on
        // success.
        Map<String, Object> result = new HashMap<>(4);
        IFormView view = null;
        IDataModel model = null;
        try {
            // A missing or zero billId selects pageId mode, which edits a view already open in the
            // current session. Otherwise the bill is loaded into a new card view.
            if (billId == null || billId.longValue() == 0) {
                // pageId 模式
                view = SessionManager.getCurrent().getView(pageId);
                if (view == null) {
                    result.put("success", false);
                    result.put("message", "view not found for pageId: " + pageId);
                    return result;
                }
                model = view.getModel();
            } else {
                // billId 模式
                releaseStaleMutex("er_tripreimburse_cardgrid", billId);
                view = ErAIUtils.getView("er_tripreimburse_cardgrid");
                model = ErAIUtils.getModel(view, billId);
            }
            // 1. 操作单据前:获取单据模型DyObj
            DynamicObject beforeDy = model.getDataEntity(true);
            // 2. 获取表头基本字段值
            Map<String, Object> headMapBefore = OpenApiSnapshotUtils.snapshotHead(beforeDy);
            // 获取执行前所有分录（含子分录）
            Map<String, Object> allEntriesBefore = OpenApiSnapshotUtils.snapshotAllEntries(beforeDy);
            // 3. 按JSONObject入参赋值
            Map<String, Set<String>> inputFieldsMap = new HashMap<>();
            // Records the fields the caller supplied, kept per head and per "entryKey:row" or
            // "entryKey:row:subKey:subRow", and hands them to the diff methods with the snapshots.
            Set<String> inputHeadFields = new HashSet<>();
            assignFields(model, changeData, inputHeadFields, inputFieldsMap);
            // 4. 获取执行后单据模型DyObj
            DynamicObject afterDy = model.getDataEntity(true);
            // 5. 获取执行后表头字段值
            Map<String, Object> headAfter = OpenApiSnapshotUtils.snapshotHead(afterDy);
            Map<String, Object> allEntriesAfter = OpenApiSnapshotUtils.snapshotAllEntries(afterDy);
            // 6. 对比出差异字段值，返回给AI
            Map<String, Object> changedValues = new LinkedHashMap<>();
            // The head difference goes under "head" only when non-empty. diffAllEntries writes
            // entry differences straight into changedValues.
            Map<String, Object> headDiff = OpenApiSnapshotUtils.diffHead(headMapBefore, headAfter, afterDy, inputHeadFields);
            if (!headDiff.isEmpty()) {
                changedValues.put("head", headDiff);
            }

            OpenApiSnapshotUtils.diffAllEntries(allEntriesBefore, allEntriesAfter, afterDy, changedValues, inputFieldsMap);

            // 7. 操作结果不影响返回
            view.getActionResult();
            result.put("success", true);
            result.put("changedValues", changedValues);
            return result;
        } catch (Exception e) {
            logger.error("triggerFieldChange error", e);
            result.put("success", false);
            result.put("message", safeErrorMsg(e));
            return result;
        } finally {
            // Only a view created here in billId mode is closed; a pageId view came from the
            // session and stays open for later calls.
            if (view != null && billId != null && billId.longValue() != 0) {
                view.close();
            }
        }
    }

    /**
     * 提交单据（先赋值后提交）
     */
    public Map<String, Object> submitBill(Long billId, String pageId, JSONObject card) {
        return executeWithAssign(billId, pageId, card, "submit");
    }

    /**
     * 保存单据（先赋值后保存）
     */
    public Map<String, Object> saveBill(Long billId, String pageId, JSONObject card) {
        return executeWithAssign(billId, pageId, card, "save");
    }

    /**
     * 赋值 + 执行操作 的通用方法。
     * <p>
     * 包含：解析窗口/获取模型 -> 赋值 -> 补差旅标准 -> 执行operation -> 构建resp；
     * 保存后额外执行一次仅校验的提交
     * </p>
     *
     * @param billId  单据ID，null或0则走pageId
     * @param pageId  窗口ID
     * @param card    入参 card 结构
     * @param opKey   操作标识: "submit" / "save"
     * @return 响应 map
     */
    private Map<String, Object> executeWithAssign(Long billId, String pageId, JSONObject card, String opKey) {
        Map<String, Object> result = new HashMap<>(4);
        IFormView view = null;
        boolean shouldCloseView = true;
        try {
            if (billId == null || billId.longValue() == 0) {
                view = SessionManager.getCurrent().getView(pageId);
                // A pageId view is borrowed from the session, so it must survive this call.
                shouldCloseView = false;
                if (view == null) {
                    result.put("success", false);
                    result.put("message", "view not found for pageId: " + pageId);
                    return result;
                }
            } else {
                releaseStaleMutex("er_tripreimburse_cardgrid", billId);
                view = ErAIUtils.getView("er_tripreimburse_cardgrid");
                ErAIUtils.getModel(view, billId);
            }

            // The model is read from the view in both modes.
            IDataModel model = view.getModel();
            // The input-tracking sets are thrown away because no diff is built here. Trip
            // standards are refreshed only after every field is assigned.
            assignFields(model, card, new java.util.HashSet<String>(), new HashMap<String, Set<String>>());
            triggerTripStandRefresh(view);

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            // getBooleanValue gives false when the key is absent, so both flags are opt-in,
            // whereas ishasright is always set.
            boolean onlyValidate = card.getBooleanValue("onlyvalidate");
            if (onlyValidate) {
                option.setVariableValue("onlyvalidate", "true");
            }
            boolean ignoreWarnings = card.getBooleanValue("ignoreWarnings");
            if (ignoreWarnings) {
                option.setVariableValue("ignorewarn", "true");
                option.setVariableValue("ignoreinteraction", "true");
            }
            OperationResult opResult = view.invokeOperation(opKey, option);
            buildOperationResult(result, model, opResult, opKey);
            // After a save, a second validate-only submit reports under "submitValidate" whether
            // the saved bill would pass submission. It runs whether or not the save succeeded.
            if ("save".equals(opKey)) {
                OperateOption validateOption = OperateOption.create();
                validateOption.setVariableValue("ishasright", "true");
                validateOption.setVariableValue("onlyvalidate", "true");
                OperationResult validateOpResult = view.invokeOperation("submit", validateOption);
                Map<String, Object> validateResult = new HashMap<>(4);
                buildOperationResult(validateResult, model, validateOpResult, "submit");
                result.put("submitValidate", validateResult);
            }
        } catch (Exception e) {
            logger.error(opKey + "Bill error", e);
            result.put("success", false);
            result.put("message", safeErrorMsg(e));
            return result;
        } finally {
            if (shouldCloseView && view != null) {
                view.close();
            }
        }
        return result;
    }

    private void buildOperationResult(Map<String, Object> result, IDataModel model, OperationResult opResult, String opKey) {
        // The bill id is read from the model on every path, so failed results carry it too.
        String billIdStr = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));
        if (opResult.isSuccess()) {
            result.put("success", true);
            result.put("billId", billIdStr);
            result.put("billNo", model.getValue("billno"));
            // Only a successful save appends the bill snapshot; a successful submit returns just
            // the id and bill number.
            if ("save".equals(opKey)) {
                BillSnapshotHelper.appendSnapshot(result, billIdStr, "er_tripreimburse_cardgrid");
            }
            return;
        }

        List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
        // With no detailed infos, the operation's own message is used, or "<opKey> failed" such as
        // "submit failed" when that message is empty.
        if (errorInfos == null || errorInfos.isEmpty()) {
            String fallbackMsg = opResult.getMessage();
            result.put("success", false);
            result.put("message", StringUtils.isNotEmpty(fallbackMsg) ? fallbackMsg : opKey + " failed");
            result.put("billId", billIdStr);
            return;
        }

        List<String> errors = new ArrayList<>(errorInfos.size());
        List<String> warnings = new ArrayList<>(errorInfos.size());
        for (IOperateInfo info : errorInfos) {
            // Only an OperateErrorInfo at Warning level counts as a warning; every other info,
            // including ones of other types, is treated as an error.
            if (info instanceof OperateErrorInfo) {
                OperateErrorInfo errorInfo = (OperateErrorInfo) info;
                if (errorInfo.getLevel() == ErrorLevel.Warning) {
                    warnings.add(info.getMessage());
                    continue;
                }
                errors.add(info.getMessage());
                continue;
            }
            errors.add(info.getMessage());
        }

        result.put("success", false);
        result.put("billId", billIdStr);
        // Errors take priority. With one error and two warnings, the response has level "error"
        // and only the error text, so warnings are reported only when there are no errors.
        // Messages are joined with "; ".
        if (!errors.isEmpty()) {
            result.put("level", "error");
            result.put("message", String.join("; ", errors));
        } else if (!warnings.isEmpty()) {
            result.put("level", "warning");
            result.put("message", String.join("; ", warnings));
        } else {
            String fallbackMsg = opResult.getMessage();
            result.put("message", StringUtils.isNotEmpty(fallbackMsg) ? fallbackMsg : opKey + " failed");
        }
    }

    private void assignFields(IDataModel model, JSONObject card, Set<String> inputHeadFields, Map<String, Set<String>> inputFieldsMap) {
        // Head fields are assigned before any entry row is touched.
        JSONObject head = card.getJSONObject("head");
        if (head != null) {
            setFieldsInOrder(model, head, HEAD_FIELD_ORDER, -1, -1, inputHeadFields);
        }

        // Every other top-level key whose value is a JSON array is treated as an entry, and every
        // array inside a row as a sub-entry of that row. Scalar top-level keys are not assigned.
        for (Map.Entry<String, Object> entry : card.entrySet()) {
            String entryKey = entry.getKey();
            if ("head".equals(entryKey) || "billId".equals(entryKey)) {
                continue;
            }
            if (!(entry.getValue() instanceof JSONArray)) {
                continue;
            }
            JSONArray entryArray = (JSONArray) entry.getValue();
            for (int i = 0; i < entryArray.size(); i++) {
                JSONObject rowJson = entryArray.getJSONObject(i);
                // getIndex picks the model row. For example, a row {"seq":2} in array "e" targets
                // row 1, and its fields are recorded under "e:1".
                int parentIdx = getIndex(rowJson, i);
                Set<String> parentFields = new HashSet<>();
                setFieldsInOrder(model, rowJson, ENTRY_FIELD_ORDER, parentIdx, -1, parentFields);
                inputFieldsMap.computeIfAbsent(entryKey + ":" + parentIdx, k -> new HashSet<>()).addAll(parentFields);
                for (Map.Entry<String, Object> subEntry : rowJson.entrySet()) {
                    if (!(subEntry.getValue() instanceof JSONArray)) {
                        continue;
                    }
                    String subEntryKey = subEntry.getKey();
                    JSONArray subArray = (JSONArray) subEntry.getValue();
                    for (int j = 0; j < subArray.size(); j++) {
                        JSONObject subRowJson = subArray.getJSONObject(j);
                        int subIdx = getIndex(subRowJson, j);
                        Set<String> subFields = new HashSet<>();
                        // Sub-entry values go to row subIdx beneath parent row parentIdx.
                        // Continuing the example, a sub-row {"index":0} in array "sub" is recorded
                        // under "e:1:sub:0".
                        setFieldsInOrder(model, subRowJson, SUB_ENTRY_FIELD_ORDER, subIdx, parentIdx, subFields);
                        String mapKey = entryKey + ":" + parentIdx + ":" + subEntryKey + ":" + subIdx;
                        inputFieldsMap.computeIfAbsent(mapKey, k -> new HashSet<>()).addAll(subFields);
                    }
                }
            }
        }
    }

    /**
     * index is already zero-based and wins over seq. seq is one-based, so seq 3 gives row 2. With
     * neither key, the row's position in its JSON array is used.
     */
    private int getIndex(JSONObject json, int defaultIdx) {
        Integer idx = json.getInteger("index");
        if (idx != null) return idx;
        Integer seq = json.getInteger("seq");
        if (seq != null) return seq - 1;
        return defaultIdx;
    }
    
    /**
     * 释放该单据残留的修改互斥锁，失败时忽略
     */
    private void releaseStaleMutex(String entityNumber, Long billId) {
        try {
            // Releases the "modify" mutex keyed by entity number and bill id. Any exception is
            // logged as a warning and swallowed, so a failed release never aborts the request.
            MutexHelper.release(entityNumber, "modify", String.valueOf(billId));
        } catch (Exception ex) {
            logger.warn("release stale mutex failed, ignore: entity={}, billId={}", entityNumber, billId, ex);
        }
    }

    /**
     * 按顺序遍历key，赋值到指定模型
     * @param row 表头传-1，分录/子分录传实际行号
     * @param parentRow 分录传-1，子分录传父分录行号
     */
    private void setFieldsInOrder(IDataModel model, JSONObject json, String[] order, int row, int parentRow, Set<String> inputFields) {
        // The first pass sets the listed fields through getString, so non-string values there are
        // assigned as text. The second pass sets the remaining non-SKIP_KEYS keys only when their
        // value is a String, skipping numbers, booleans and nested arrays. For example,
        // {"to":"x","amount":100} with only "to" listed sets just "to".
        Set<String> done = new HashSet<>();
        for (String field : order) {
            if (json.containsKey(field)) {
                doSetValue(model, field, json.getString(field), row, parentRow);
                done.add(field);
                // A field is recorded as input even when doSetValue later ignores it for lack of a
                // property or a basedata match.
                inputFields.add(field);
            }
        }
        for (String field : json.keySet()) {
            if (!done.contains(field) && !SKIP_KEYS.contains(field)) {
                Object val = json.get(field);
                if (val instanceof String) {
                    doSetValue(model, field, (String) val, row, parentRow);
                    inputFields.add(field);
                }
            }
        }
    }

    /**
     * 对单个字段执行赋值（含基础数据解析和日期/金额类型转换）
     */
    private void doSetValue(IDataModel model, String field, String value, int row, int parentRow) {
        // Unknown field names are ignored without error.
        IDataEntityProperty property = model.getProperty(field);
        if (property == null) {
            return;
        }
        if (property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp) property;
            String baseEntityId = bdProp.getBaseEntityId();
            // When no single record resolves, the field keeps its current value.
            DynamicObject matched = resolveBasedata(baseEntityId, value);
            if (matched != null) {
                setModelValue(model, field, matched, row, parentRow);
            }
        } else if (property instanceof DateTimeProp) {
            // Date text is parsed with the pattern yyyy-MM-dd.
            Date date = TripCommonUtil.strToDate(value, "yyyy-MM-dd");
            setModelValue(model, field, date, row, parentRow);
        } else if (property instanceof DecimalProp || property instanceof AmountProp) {
            // Non-numeric text throws NumberFormatException, which aborts the whole request.
            // Because it is an IllegalArgumentException, its message is returned to the caller.
            setModelValue(model, field, new BigDecimal(value), row, parentRow);
        } else {
            // All other property types receive the raw string.
            setModelValue(model, field, value, row, parentRow);
        }
    }

    /**
     * 解析基础资料：纯数字按ID精确查询，其他按number/name匹配
     */
    private DynamicObject resolveBasedata(String baseEntityId, String value) {
        // Blank values and values over 200 characters resolve to nothing without any query.
        if (StringUtils.isBlank(value) || value.length() > 200) {
            return null;
        }
        try {
            // Lookup runs in three stages, each reached only if the previous one found nothing:
            // numeric text as an exact id, then exact number or name, then a contains-match. For
            // example, "1024" with no such id goes on to match number or name "1024".
            long idValue = Long.parseLong(value);
            DynamicObject[] load = BusinessDataServiceHelper
                    .load(baseEntityId, "id", new QFilter[]{ new QFilter("id", "=", idValue) });
            if (load != null && load.length > 0) {
                return load[0];
            }
        } catch (NumberFormatException e) {
            // not a number, fall through
        }
        QFilter exactFilter = new QFilter("number", "=", value).or(new QFilter("name", "=", value));
        DynamicObject[] exact = BusinessDataServiceHelper
                .load(baseEntityId, "id", new QFilter[]{ exactFilter });
        if (exact != null && exact.length > 0) {
            return exact[0];
        }
        // % and _ are escaped so they match literally inside the LIKE pattern.
        String escaped = value.replace("%", "\\%").replace("_", "\\_");
        QFilter fuzzyFilter = new QFilter("number", "like", "%" + escaped + "%")
                .or(new QFilter("name", "like", "%" + escaped + "%"));
        DynamicObject[] fuzzy = BusinessDataServiceHelper
                .load(baseEntityId, "id", new QFilter[]{ fuzzyFilter });
        // The fuzzy stage accepts only a unique hit; two or more matches resolve to null, the same
        // as none.
        return (fuzzy != null && fuzzy.length == 1) ? fuzzy[0] : null;
    }

    /**
     * 统一赋值入口：根据 row/parentRow 自动选择对应的 model.setValue 重载
     */
    private void setModelValue(IDataModel model, String field, Object val, int row, int parentRow) {
        // A row below zero writes a head field. A parentRow below zero writes entry row "row".
        // Otherwise the value goes to sub-entry row "row" under entry row parentRow.
        if (row < 0) {
            model.setValue(field, val);
        } else if (parentRow < 0) {
            model.setValue(field, val, row);
        } else {
            model.setValue(field, val, row, parentRow);
        }
    }

    /**
     * 向差旅标准插件发送回调，触发差旅标准刷新
     */
    private void triggerTripStandRefresh(IFormView view) {
        // Without a plugin proxy, no refresh is attempted.
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
        if (pluginProxy == null) {
            return;
        }
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            // Only the first plugin whose name contains the keyword receives the callback, with a
            // new plain Object as the event source.
            if (plugin.getPluginName().contains(TRIP_STAND_PLUGIN_KEYWORD)) {
                ClientCallBackEvent callBackEvent =
                        new ClientCallBackEvent(new Object(), REFRESH_TRIP_STAND_CALLBACK);
                plugin.clientCallBack(callBackEvent);
                return;
            }
        }
    }

    /**
     * 源单出纳付款
     * @param sourceBillId 单据ID
     * @return 下推结果
     */
    public Map<String, Object> pushPaymentBill(Long sourceBillId){
        // Delegates to OpenApiBotpPushHelper with this entity as source and cas_paybill as target,
        // and returns its map unchanged.
        return OpenApiBotpPushHelper.checkAndPush(
            "er_tripreimburse_cardgrid",
            "cas_paybill",
            sourceBillId
        );
    }

    /**
     * 源单员工代付
     * @param sourceBillId 单据ID
     * @return 下推结果
     */
    public Map<String, Object> pushAgentPayBill(Long sourceBillId){
        // Works like pushPaymentBill but targets cas_agentpaybill.
        return OpenApiBotpPushHelper.checkAndPush(
            "er_tripreimburse_cardgrid",
            "cas_agentpaybill",
            sourceBillId
        );
    }

}
