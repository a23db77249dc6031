/*
 * Exposes save and submit of a daily reimbursement bill (entity er_dailyreimbursebill) through a
 * form view, driven by a JSON card holding a head object and entry arrays. Both public calls go
 * through executeOperation. It first rejects repeated new-bill requests using a per-tenant
 * distributed cache window. It then obtains a view (loaded by billId, taken from the session by
 * pageId, or newly created) and writes head and entry fields into its model. Next it asks the
 * fee-standard plugin to recompute, runs the operation, and converts the OperationResult into a
 * map. Expense entries may only update existing rows and never touch invoice fields; other entry
 * arrays may grow rows.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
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
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 开放API日常报销单服务。
 * <p>
 * 负责 view 获取、字段写回、OperateOption 挂载与操作结果封装。
 * <p>
 * 公开方法：
 * <ul>
 *   <li>{@link #saveBill} — 新建保存；或对已存在单据更新费用行（仅按行索引更新已有行，
 *       新增行被拒绝，明细由 smartReimburse 填写）</li>
 *   <li>{@link #submitBill} — 提交单据</li>
 * </ul>
 *
 * <p>
 * <b>view 获取：</b>
 * <ol>
 *   <li>billId 非空且非 0 → 加载该单据修改</li>
 *   <li>billId 为空/0 且 pageId 非空 → 取会话中的 view，承接 smartReimburse 已写入的表单状态</li>
 *   <li>billId 为空/0 且 pageId 为空 → 新建（仅 save 支持）</li>
 * </ol>
 * <p>
 * <b>表体行契约：</b> 每行可含 {@code index}（零基）或 {@code seq}（1 基），都没有时按行在数组中的位置。
 */
public class DailyReimBillOpenApiService {

    private static final Log logger = LogFactory.getLog(DailyReimBillOpenApiService.class);

    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";

    /** body 中需跳过的元数据 key（行索引/业务键），不做字段赋值 */
    private static final Set<String> SKIP_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("index", "billId", "seq")));

    private static final String FEE_STANDARD_PLUGIN_KEYWORD = "FeeStandardControlFormPlugin";
    /**
     * Callback key passed to the fee-standard plugin; the value must match what that plugin
     * handles in clientCallBack.
     */
    private static final String REFRESH_FEE_CALLBACK = "refreshFee:-1";

    /**
     * 表体字段赋值顺序：存在才赋值，按本列表顺序赋值，列表外的字段随后赋值。
     */
    private static final List<String> ENTRY_FIELD_ORDER = Collections.unmodifiableList(Arrays.asList(
            "entrycurrency",          // 表体币别
            "invoicetypeitem",        // 发票类型
            "invoicetypeiditem",
            "happendate",             // 费用发生日期
            "expenseitem",            // 费用项目
            "offset",
            "expenseamount",          // 费用金额
            "airportconstructionfee", // 机建燃油费
            "taxrate",                // 税率
            "taxamount",              // 税额
            "orientryamount",
            "approvetax",
            "deductibletax",
            "iteminoutamount",
            "is_special_invoice",     // 是否专票
            "taxclasscode",           // 税收分类编码
            "invoicelink",            // 发票链接
            "invoiceno_entry",        // 发票号
            "expensegoodsname",       // 货物和服务名称
            "entrycostcompany",       // 费用承担公司
            "entrycostdept",          // 费用承担部门
            "remark"                  // 备注
    ));

    /** 费用明细表体标识 */
    private static final String EXPENSE_ENTRY_KEY = "expenseentryentity";

    /** 去重缓存 region 前缀；实际 region 按租户隔离（er_openapi_dedup_<tenantId>） */
    private static final String DEDUP_CACHE_REGION_PREFIX = "er_openapi_dedup";

    /** 新建日常报销单默认去重窗口；可被配置覆盖 */
    private static final int DEFAULT_NEW_BILL_COOLDOWN_SECONDS = 300;

    /** 新建单据去重窗口配置键 */
    private static final String CONFIG_KEY_NEW_BILL_COOLDOWN =
            "er_openapi_newbill_cooldown_seconds";

    /**
     * Returned under errorCode only when the new-bill cooldown rejects a request, so callers can
     * tell it apart from operation failures.
     */
    private static final String ERROR_CODE_DUPLICATE_CREATE = "DUPLICATE_CREATE_REJECTED";

    /**
     * 由 smartReimburse 管理的发票锁定字段集合。
     * 费用明细行更新时拒收这些字段的改写。
     */
    private static final Set<String> INVOICE_LOCKED_FIELDS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "invoicetypeitem",
                    "invoicetypeiditem",
                    "offset",
                    "airportconstructionfee",
                    "taxrate",
                    "taxamount",
                    "orientryamount",
                    "approvetax",
                    "deductibletax",
                    "iteminoutamount",
                    "is_special_invoice",
                    "taxclasscode",
                    "invoicelink",
                    "invoiceno_entry",
                    "expensegoodsname"
            )));

    // ==========================================================================
    // Public API
    // ==========================================================================

    /**
     * 保存单据：新建并保存，或更新已有单据后保存。
     *
     * @param billId null / 0 表示新建或承接 pageId 对应的 view；其他值表示修改该单据
     * @param pageId   会话中已有 view 的 pageId，可为空
     * @param card     卡片结构：{head:{...}, expenseentryentity:[{index, ...}, ...]}
     * @return success/message/billId/billNo/submitValidate
     */
    public Map<String, Object> saveBill(Long billId, String pageId, JSONObject card) {
        // Save is the only operation that may create a bill; with no billId and no pageId,
        // resolveView builds an add view only for OP_SAVE.
        return executeOperation(billId, pageId, card, OP_SAVE);
    }

    /**
     * 提交单据：对已有单据或 pageId 对应的 view 提交；不支持新建。
     *
     * @param billId null / 0 表示按 pageId 取 view；其他值表示对该单据提交
     * @param pageId   会话中已有 view 的 pageId，可为空
     * @param card     卡片结构，同 {@link #saveBill}
     * @return success/message/billId/billNo
     */
    public Map<String, Object> submitBill(Long billId, String pageId, JSONObject card) {
        // Submit without billId or pageId still passes the new-bill cooldown check first, then
        // fails with "view not found" because resolveView returns null for non-save operations.
        return executeOperation(billId, pageId, card, OP_SUBMIT);
    }

    // ==========================================================================
    // 核心执行
    // ==========================================================================

    /**
     * 执行 save/submit 操作。两种操作共用同一套 view 获取与字段赋值逻辑；
     * save 后额外以 {@code onlyvalidate} 执行一次 submit 校验，结果放入 submitValidate。
     */
    private Map<String, Object> executeOperation(Long billId, String pageId, JSONObject card, String opKey) {
        Map<String, Object> result = new HashMap<>(4);
        // 新建 = billId 为空/0 且 pageId 为空
        boolean isNewBill = (billId == null || billId == 0L) && StringUtils.isEmpty(pageId);

        // 1. 去重护栏：只拦截短窗口内重复新建
        if (isNewBill && checkAndMarkNewBillCooldown("er_dailyreimbursebill", result)) {
            // The cooldown has already filled result with success=false, errorCode and message, so
            // it is returned as is.
            return result;
        }

        // 2. 取 view
        IFormView view = null;
        try {
            // A billId of 0 is treated like null, so {billId:0, pageId:""} is a new bill and
            // {billId:0, pageId:"p1"} reuses the session view.
            if (billId != null && billId != 0L) {
                // 修改已有单据，加载失败直接报错
                view = resolveView(billId, opKey);
            } else if (StringUtils.isNotEmpty(pageId)) {
                // 承接会话中的 view（含 smartReimburse 已写入的明细）
                view = SessionManager.getCurrent().getView(pageId);
            } else {
                // 新建
                view = resolveView(null, opKey);
            }
            // A session lookup with an unknown pageId yields null here; loading by billId throws
            // instead and lands in the catch below.
            if (view == null) {
                result.put("success", false);
                result.put("message", "view not found, billId and pageId are both invalid for " + opKey);
                return result;
            }

            // 3. 写入字段
            IDataModel model = view.getModel();
            // A session view gets isNewBill=false, so expense rows already written by
            // smartReimburse can be updated; a brand-new view gets no expense rows at all.
            assignFields(model, card, isNewBill);

            // 3b. 触发费用标准管控插件的 refreshFee:-1，重算费用标准
            triggerFeeStandardRefresh(view);

            // 4. 组装操作选项并执行
            boolean onlyvalidate = card.getBooleanValue("onlyvalidate");
            // The onlyvalidate and ignoreWarnings flags are scalars on the card, so assignFields
            // skips them as non-array values; missing flags read as false.
            OperateOption option = OperateOption.create();
            if (onlyvalidate) {
                option.setVariableValue("onlyvalidate", "true");
            }
            // 按请求忽略告警与交互提示
            boolean ignoreWarnings = card.getBooleanValue("ignoreWarnings");
            if (ignoreWarnings) {
                option.setVariableValue("ignorewarn", "true");
                option.setVariableValue("ignoreinteraction", "true");
            }
            OperationResult opResult;
            // Without either flag the plain invokeOperation overload is used, so no option
            // variables are sent.
            if (onlyvalidate || ignoreWarnings) {
                opResult = view.invokeOperation(opKey, option);
            } else {
                opResult = view.invokeOperation(opKey);
            }
            buildOperationResult(result, model, opResult, opKey);

            // 5. save：附带 onlyvalidate 的 submit 校验结果，供上层预判是否可直接提交
            if (OP_SAVE.equals(opKey)) {
                // Runs only after save, on the same view, whether or not the save succeeded; its
                // result map has the same shape but never carries a snapshot.
                OperateOption submitOption = OperateOption.create();
                submitOption.setVariableValue("onlyvalidate", "true");
                OperationResult submitOpResult = view.invokeOperation(OP_SUBMIT, submitOption);
                Map<String, Object> subResult = new HashMap<>(4);
                buildOperationResult(subResult, model, submitOpResult, OP_SUBMIT);
                result.put("submitValidate", subResult);
            }
        } catch (Exception e) {
            // Any exception, including the IllegalArgumentException from resolveView or a bad
            // number in setFieldValue, becomes success=false with the exception message.
            logger.error("{} bill error, billId={}", opKey, billId, e);
            result.put("success", false);
            result.put("message", e.getMessage());
            return result;
        } finally {
            // A view taken from the session by pageId is left open so later calls on that page can
            // keep using it; views this method loaded or created are closed.
            if (view != null && !((billId == null || billId == 0L) && StringUtils.isNotEmpty(pageId))) {
                view.close();
            }
        }
        return result;
    }

    // ==========================================================================
    // View & 数据准备
    // ==========================================================================

    /**
     * 取得待写入 view。
     * <ul>
     *   <li>billId 为空 → save 时 {@code ErAIUtils.getAddView(entity)} 新建，其他操作返回 null</li>
     *   <li>billId 非空 → 先释放残留互斥锁，再 {@code ErAIUtils.getView}+{@code getModel(view, billId)} 加载</li>
     * </ul>
     * 加载失败时关闭 view 并抛出 IllegalArgumentException。
     */
    private IFormView resolveView(Long billId, String op) {
        // Callers pass null for both billId null and 0, so a non-null billId here is always a real
        // id.
        if (billId == null) {
            // 新建只支持 save
            return OP_SAVE.equals(op) ? ErAIUtils.getAddView("er_dailyreimbursebill") : null;
        }

        // 清理可能遗留的互斥锁，避免加载被拒
        releaseStaleMutex(billId);

        // Once ErAIUtils.getView succeeds the view must be closed if getModel fails, since the
        // caller never receives it.
        IFormView view = null;
        try {
            view = ErAIUtils.getView("er_dailyreimbursebill");
            ErAIUtils.getModel(view, billId);
            return view;
        } catch (Exception e) {
            if (view != null) {
                view.close();
            }
            // 加载失败直接报错，避免写错单
            logger.warn("load bill failed: billId={}, op={}", billId, op, e);
            throw new IllegalArgumentException("billId=" + billId + " not found or cannot be loaded. "
                    + "To create a new bill, call with billId=null; to edit an existing bill, pass a valid billId.", e);
        }
    }

    /**
     * 释放单据残留的 modify 互斥锁；释放失败仅告警。
     */
    private void releaseStaleMutex(Long billId) {
        try {
            // The lock key is entity, operation "modify" and the bill id as a string; releasing it
            // before loading lets a lock left by an earlier request not block this load.
            MutexHelper.release("er_dailyreimbursebill", "modify", String.valueOf(billId));
        } catch (Exception ex) {
            logger.warn("release stale mutex failed, ignore: entity={}, billId={}", "er_dailyreimbursebill", billId, ex);
        }
    }

    /**
     * 写入单头与表体数据。
     */
    private void assignFields(IDataModel model, JSONObject card, boolean isNewBill) {
        // 单据级字段
        JSONObject head = card.getJSONObject("head");
        // Head values are written with an empty order list, so only head values that are JSON
        // strings are set; {"remark":"x"} is written, but {"count":3} is ignored. rowIdx -1
        // targets the header.
        if (head != null) {
            setFieldsByOrder(model, head, Collections.emptyList(), -1);
        }

        // 表体行
        for (Map.Entry<String, Object> entry : card.entrySet()) {
            // Every top-level key whose value is a JSON array is treated as an entry entity name;
            // keys in SKIP_KEYS are ignored even if they hold arrays.
            String key = entry.getKey();
            if ("head".equals(key) || SKIP_KEYS.contains(key)) {
                continue;
            }
            Object value = entry.getValue();
            if (!(value instanceof JSONArray)) {
                continue;
            }
            JSONArray rows = (JSONArray) value;
            // 费用明细只更新已有行，其他表体按需补建行
            if (EXPENSE_ENTRY_KEY.equals(key)) {
                assignExpenseEntries(model, key, rows, isNewBill);
            } else {
                assignGenericEntries(model, key, rows);
            }
        }
    }

    /**
     * 费用明细（expenseentryentity）：仅更新已存在的行。
     * 新建单据不写表体；0≤index&lt;现有行数 → 过滤发票锁定字段后更新；
     * 其他 index → 拒绝（明细由 smartReimburse 添加）。
     */
    private void assignExpenseEntries(IDataModel model, String key, JSONArray rows, boolean isNewBill) {
        // A new bill gets no expense rows from this call; the request is logged and dropped rather
        // than failing the operation.
        if (isNewBill) {
            logger.info("reject entries on new bill: entry={}, requestRows={} (billId and pageId are both empty, use smartReimburse to add entries)",
                    key, rows.size());
            return;
        }
        // Taken once before the loop; this method never adds rows, so the count stays valid.
        int existingCount = model.getEntryRowCount(key);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row == null) {
                continue;
            }
            // Example: with 3 existing rows, {seq:2} maps to index 1 and is updated, {index:3} is
            // rejected and only logged, and a row with neither key at array position 0 updates row
            // 0.
            int rowIdx = resolveRowIndex(row, i);
            if (rowIdx >= 0 && rowIdx < existingCount) {
                // 已有行：过滤发票锁定字段后按序赋值
                setFieldsByOrder(model, filterInvoiceLockedFields(row, key), ENTRY_FIELD_ORDER, rowIdx);
            } else {
                // 超出现有行范围 → 拒绝
                logger.info("reject out-of-range entry row: entry={}, index={}, existing={} (use smartReimburse to add entries)",
                        key, rowIdx, existingCount);
            }
        }
    }

    /**
     * 其他表体：行不足时补建到 rowIdx，再按序赋值。
     */
    private void assignGenericEntries(IDataModel model, String key, JSONArray rows) {
        // 一次请求最多补建与请求行数相同的行
        int maxRowCount = model.getEntryRowCount(key) + rows.size();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row == null) {
                continue;
            }
            int rowIdx = resolveRowIndex(row, i);
            if (rowIdx < 0 || rowIdx >= maxRowCount) {
                logger.info("reject out-of-range entry row: entry={}, index={}, max={}", key, rowIdx, maxRowCount);
                continue;
            }
            // Creating missing rows first keeps setValue from targeting a row that does not exist.
            // Index 4 on a 2-row entry adds rows 2, 3 and 4.
            ensureEntryRow(model, key, rowIdx);
            // Generic entries are not filtered for invoice fields; only the expense entry is.
            setFieldsByOrder(model, row, ENTRY_FIELD_ORDER, rowIdx);
        }
    }

    /**
     * 确保表体存在第 rowIdx 行（不足则逐行新建补齐）。
     */
    private void ensureEntryRow(IDataModel model, String entryKey, int rowIdx) {
        int currentCount = model.getEntryRowCount(entryKey);
        // Appends one row at a time until the count exceeds rowIdx; if the row already exists
        // nothing is created.
        while (currentCount <= rowIdx) {
            model.createNewEntryRow(entryKey);
            currentCount++;
        }
    }

    /**
     * 去掉元数据 key 与发票锁定字段，返回其余可写字段；发票锁定字段由 smartReimburse 管理。
     */
    private JSONObject filterInvoiceLockedFields(JSONObject row, String entryKey) {
        // A new object is built, so the request row itself is not changed.
        JSONObject writable = new JSONObject();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String field = e.getKey();
            if (SKIP_KEYS.contains(field)) {
                continue;
            }
            if (INVOICE_LOCKED_FIELDS.contains(field)) {
                // Locked fields are skipped with a log line rather than an error, so the rest of
                // the row is still written.
                logger.info("reject invoice-locked field: entry={}, field={} (managed by smartReimburse)", entryKey, field);
                continue;
            }
            writable.put(field, e.getValue());
        }
        return writable;
    }

    /**
     * 先按 {@code order} 顺序赋值存在的字段，再补赋 {@code order} 之外、值为字符串的字段。
     */
    private void setFieldsByOrder(IDataModel model, JSONObject row, List<String> order, int rowIdx) {
        // The done set stops a field written in the ordered pass from being written again in the
        // second pass.
        Set<String> done = new HashSet<>(order.size());
        for (String field : order) {
            if (row.containsKey(field)) {
                // In the ordered pass getString converts any JSON value to text, so a numeric
                // expenseamount of 120.5 becomes "120.5" and is parsed again by setFieldValue.
                setFieldValue(model, field, row.getString(field), rowIdx);
                done.add(field);
            }
        }
        // 列表外的字段，仅处理字符串值
        for (String field : row.keySet()) {
            if (done.contains(field) || SKIP_KEYS.contains(field)) {
                continue;
            }
            Object v = row.get(field);
            // Outside the order list only string values are written; numbers, booleans, objects
            // and nulls there are silently ignored.
            if (!(v instanceof String)) {
                continue;
            }
            setFieldValue(model, field, row.getString(field), rowIdx);
        }
    }

    /**
     * 向费用标准管控插件发送 refreshFee:-1 回调，重算费用标准。
     *
     * <p>遍历 view 已挂载的插件，按 pluginName 包含「FeeStandardControlFormPlugin」定位；
     * 找不到则跳过。
     */
    private void triggerFeeStandardRefresh(IFormView view) {
        // If the view has no plugin proxy service, no fee-standard refresh happens and the
        // operation still runs.
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        if (pluginProxy == null) {
            return;
        }
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            // Matches by substring of the plugin name, and only the first matching plugin receives
            // the callback.
            if (plugin.getPluginName().contains(FEE_STANDARD_PLUGIN_KEYWORD)) {
                // The event source is a throwaway object; only the callback name carries meaning
                // for the plugin.
                ClientCallBackEvent event = new ClientCallBackEvent(new Object(), REFRESH_FEE_CALLBACK);
                plugin.clientCallBack(event);
                return;
            }
        }
    }

    /** 按字段类型赋值：基础资料 → 缓存查回；日期/数值按类型转换；docId>=0 操作表体该行，<0 操作表头 */
    private void setFieldValue(IDataModel model, String key, String value, int docId) {
        IDataEntityProperty prop = model.getProperty(key);
        // Keys that are not properties of the model, including unknown head or entry names, are
        // dropped without error.
        if (prop == null) {
            return;
        }
        Object val;
        if (prop instanceof BasedataProp) {
            val = loadBasedata((BasedataProp) prop, value);
            // A base-data value that matches nothing by id, number or name leaves the field
            // unchanged instead of clearing it.
            if (val == null) {
                // 基础资料未匹配，跳过该字段
                return;
            }
        } else if (prop instanceof DateTimeProp) {
            // Only the yyyy-MM-dd pattern is applied; the result of other formats depends on
            // TripCommonUtil.strToDate.
            val = TripCommonUtil.strToDate(value, "yyyy-MM-dd");
        } else if (prop instanceof DecimalProp || prop instanceof AmountProp) {
            // A non-numeric or null value throws here, which aborts the whole request through
            // executeOperation's catch with success=false.
            val = new BigDecimal(value);
        } else {
            val = value;
        }
        // A negative docId writes the header field; the head pass passes -1 for this.
        if (docId < 0) {
            model.setValue(key, val);
        } else {
            model.setValue(key, val, docId);
        }
    }

    /**
     * 按 id 或 number/name 从缓存加载基础资料；未命中返回 null。
     */
    private DynamicObject loadBasedata(BasedataProp prop, String value) {
        String entityId = prop.getBaseEntityId();
        QFilter filter;
        boolean byId = false;
        // Any value Long.parseLong accepts is tried as a primary key first, so "1001" is looked up
        // as id 1001 before number or name "1001".
        try {
            // 数字先按主键查，未命中再按编码或名称查
            long id = Long.parseLong(value);
            filter = new QFilter("id", "=", id);
            byId = true;
        } catch (NumberFormatException ignore) {
            // 非数字按编码或名称查
            filter = new QFilter("number", "=", value)
                    .or(new QFilter("name", "=", value));
        }
        // The lookup goes through the platform cache and returns a map keyed by primary key.
        Map<Object, DynamicObject> dos = BusinessDataServiceHelper.loadFromCache(entityId, new QFilter[]{filter});
        // An id miss falls back to number-or-name with the same text, so codes made only of digits
        // still resolve.
        if (byId && (dos == null || dos.isEmpty())) {
            QFilter codeFilter = new QFilter("number", "=", value).or(new QFilter("name", "=", value));
            dos = BusinessDataServiceHelper.loadFromCache(entityId, new QFilter[]{codeFilter});
        }
        // When several records match a number or name, the first entry the map yields is used.
        return (dos != null && !dos.isEmpty()) ? dos.values().iterator().next() : null;
    }

    // ==========================================================================
    // 去重护栏
    // ==========================================================================

    /**
     * 校验并登记新建单据去重窗口。
     *
     * <p>key 维度为 tenant + user + entityNumber：窗口内再次新建视为重复并拒绝；
     * 每次请求都会重新登记。</p>
     */
    private boolean checkAndMarkNewBillCooldown(String entityNumber, Map<String, Object> result) {
        // The key uses the tenant, current user and entity, so different users or tenants never
        // block each other.
        RequestContext ctx = RequestContext.get();
        long userId = ctx.getCurrUserId();
        String tenantId = ctx.getTenantId();
        int cooldownSeconds = resolveNewBillCooldownSeconds();
        String region = DEDUP_CACHE_REGION_PREFIX + "_" + tenantId;
        String cacheKey = "newBill:" + userId + ":" + entityNumber;
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
        // The existence check and the write are two separate cache calls, not one atomic step.
        boolean duplicate = cache.contains(cacheKey);
        // The key is rewritten on every request, duplicate or not, and before any view is built.
        // With the default 300 s, a first call at t=0 and a retry at t=100 rejects the retry and
        // moves expiry to t=400.
        cache.put(cacheKey, String.valueOf(System.currentTimeMillis()), cooldownSeconds, TimeUnit.SECONDS);
        // Only the second and later requests within the window are rejected; the first always
        // proceeds to create.
        if (duplicate) {
            logger.info("reject duplicate create bill: tenant={}, userId={}, entity={}, cooldown={}s",
                    tenantId, userId, entityNumber, cooldownSeconds);
            result.put("success", false);
            result.put("errorCode", ERROR_CODE_DUPLICATE_CREATE);
            result.put("message", "Duplicate create-bill request detected within " + cooldownSeconds
                    + " seconds. If a previous submit failed, call submit again with the billId from the last response; "
                    + "if a new bill is truly needed, retry later.");
            return true;
        }
        return false;
    }

    /** 读取新建单据去重窗口（秒）；未配置或非法时用默认值。 */
    private int resolveNewBillCooldownSeconds() {
        String configValue = ErStdConfig.get(CONFIG_KEY_NEW_BILL_COOLDOWN);
        // A missing or empty setting gives the default of 300 seconds.
        if (StringUtils.isEmpty(configValue)) {
            return DEFAULT_NEW_BILL_COOLDOWN_SECONDS;
        }
        try {
            // Surrounding blanks are trimmed, so " 60 " gives 60; "0" or "-5" fall back to 300,
            // and "abc" or an all-blank value logs a warning and gives 300.
            int seconds = Integer.parseInt(configValue.trim());
            return seconds > 0 ? seconds : DEFAULT_NEW_BILL_COOLDOWN_SECONDS;
        } catch (NumberFormatException e) {
            logger.warn("invalid {}={}, fallback to default {}s", CONFIG_KEY_NEW_BILL_COOLDOWN,
                    configValue, DEFAULT_NEW_BILL_COOLDOWN_SECONDS);
            return DEFAULT_NEW_BILL_COOLDOWN_SECONDS;
        }
    }

    // ==========================================================================
    // 结果构建
    // ==========================================================================

    /**
     * 操作结果 → 返回体。
     * <p>
     * 成功时返回 billId/billNo，save 成功时附加单据快照；失败时返回 billId/level，
     * 并将错误（或警告）信息连缀填入 message。
     */
    private void buildOperationResult(Map<String, Object> result, IDataModel model, OperationResult opResult, String opKey) {
        // The id is read from the model's data entity, so it reflects whatever primary key the
        // view holds after the operation.
        String billId = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));

        if (opResult.isSuccess()) {
            result.put("success", true);
            result.put("billId", billId);
            // On success the map has no message key; billNo is read from the model's billno field.
            result.put("billNo", model.getValue("billno"));
            if (OP_SAVE.equals(opKey)) {
                // The snapshot is added only for save, so the submitValidate map from saveBill and
                // the submitBill result do not include one.
                BillSnapshotHelper.appendSnapshot(result, billId, "er_dailyreimbursebill");
            }
        } else {
            List<IOperateInfo> errors = opResult.getAllErrorOrValidateInfo();
            // When no detail infos are present, the operation's own message is used, or "<opKey>
            // failed" if it is empty; no level key is set.
            if (errors == null || errors.isEmpty()) {
                String msg = opResult.getMessage();
                result.put("success", false);
                result.put("message", StringUtils.isNotEmpty(msg) ? msg : opKey + " failed");
                result.put("billId", billId);
                return;
            }
            List<String> errs = new ArrayList<>(errors.size());
            List<String> warns = new ArrayList<>(errors.size());
            for (IOperateInfo info : errors) {
                if (info instanceof OperateErrorInfo) {
                    OperateErrorInfo e = (OperateErrorInfo) info;
                    // Only OperateErrorInfo at Warning level counts as a warning; every other
                    // info, including non-OperateErrorInfo types, counts as an error.
                    if (e.getLevel() == ErrorLevel.Warning) {
                        warns.add(info.getMessage());
                    } else {
                        errs.add(info.getMessage());
                    }
                } else {
                    errs.add(info.getMessage());
                }
            }
            result.put("success", false);
            result.put("billId", billId);
            // Errors take precedence: two errors A and B plus warning W give level "error" and
            // message "A; B", and W is dropped.
            if (!errs.isEmpty()) {
                result.put("level", "error");
                result.put("message", String.join("; ", errs));
            } else if (!warns.isEmpty()) {
                // The level is "warning" only when every info is a warning, which lets callers
                // retry with ignoreWarnings.
                result.put("level", "warning");
                result.put("message", String.join("; ", warns));
            } else {
                String msg = opResult.getMessage();
                result.put("message", StringUtils.isNotEmpty(msg) ? msg : opKey + " failed");
            }
        }
    }

    // ==========================================================================
    // 工具
    // ==========================================================================

    /** 行索引（零基）：index → seq-1 → fallback */
    private int resolveRowIndex(JSONObject row, int fallback) {
        // An explicit index is used exactly as sent, even if negative; the callers' range checks
        // reject such rows.
        Integer idx = row.getInteger("index");
        if (idx != null) {
            return idx;
        }
        Integer seq = row.getInteger("seq");
        // seq is one-based, so seq 1 gives index 0; with neither key the row's position in the
        // request array is used.
        return seq != null ? seq - 1 : fallback;
    }
}
