/*
 * Creates, updates, submits, unsubmits and invalidates bills of the form that a subclass names,
 * and reads their approval process, all driven by JSON cards. A card carries a "head" object and
 * one or more entry arrays. Values are written into a form model by property type: basedata is
 * looked up by id, number or name, combo by stored value or display name, dates as yyyy-MM-dd, and
 * decimals as BigDecimal. The applier is always handled first, because it sets the company,
 * department and currency that later fields and new entry rows read. executeOperation runs the
 * form operation and returns a map with success plus billId/billNo or message. Every path closes
 * the view, whether filling fails or the operation finishes.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply the form id and the entry key, and can override the fill hooks,
 * initEntryDefaults and the per-row field setters to handle special fields.
 */
public abstract class AbstractBillOpenApiService {

    /**
     * Built from getClass(), so log lines appear under the concrete subclass name rather than this
     * abstract class.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /** 获取单据 formId */
    protected abstract String getFormId();

    /** 获取明细分录 key */
    protected abstract String getEntryKey();

    // ==================== 新增单据 ====================

    public Map<String, Object> saveBill(JSONObject card) {
        // A fresh add view is used for a new bill; it is closed either in the catch below or in
        // executeOperation's finally block.
        IFormView addView = ErAIUtils.getAddView(getFormId());
        IDataModel model = addView.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        try {
            // Order matters: beforeFillFields sees the model before any setValue, and
            // afterFillFields sees all values already written.
            beforeFillFields(card, model, dataEntity);
            // 1. 填充单据，可在子类中重写，相关部分放到afterFillFields中
            fillBillFields(card, model, dataEntity);
            afterFillFields(card, model, dataEntity);
        } catch (RuntimeException e) {
            // executeOperation will not run on this path, so the view is closed here before
            // rethrowing to avoid leaving it open.
            addView.close();
            throw e;
        }
        // 2. 执行保存
        return executeOperation(addView, model, "save");
    }

    // ==================== 提交单据 ====================

    public Map<String, Object> submitBill(Long id, JSONObject card) {
        // Loads the stored bill by id and submits it as stored; no field from the card is written
        // before the operation.
        IFormView view = ErAIUtils.getView(getFormId());
        IDataModel model = ErAIUtils.getModel(view, id);
        return executeOperation(view, model, "submit");
    }

    // ==================== 修改未保存单据 ====================

    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        // Same load, update and operate flow as updateAndExecute, ending in a save.
        return updateAndExecute(id, card, "save");
    }

    // ==================== 公共执行方法 ====================

    /**
     * 加载单据 → 更新数据 → 执行操作
     */
    protected Map<String, Object> updateAndExecute(Long id, JSONObject card, String opKey) {
        // Unlike saveBill, this loads an existing bill by id, so rows and head values already
        // stored are the starting point.
        IFormView view = ErAIUtils.getView(getFormId());
        IDataModel model = ErAIUtils.getModel(view, id);
        DynamicObject dataEntity = model.getDataEntity(true);

        try {
            JSONObject head = card.getJSONObject("head");
            if (head != null) {
                // The applier is processed before the other head fields, so company, org, cost
                // department and currency are set first; updateHeadFields then skips applier and
                // deptId.
                if (head.containsKey("applier")) {
                    handleApplierChange(model, dataEntity, head);
                }
                updateHeadFields(model, head, dataEntity);
                // Runs after the head fields are written, so it reads the bizitem that was just
                // resolved into the model.
                syncReimburseType(model, head);
            }
            // Only the entry named by getEntryKey is updated here, whereas fillBillFields walks
            // every array-valued key of the card.
            JSONArray entry = card.getJSONArray(getEntryKey());
            if (entry != null) {
                updateEntryFields(model, entry, dataEntity);
            }
            // The data entity is fetched again, so the hook receives the entity as it stands after
            // all updates.
            afterFillFields(card, model, model.getDataEntity(true));
        } catch (RuntimeException e) {
            // On a fill error the view is closed and the exception propagates; no operation is
            // attempted.
            view.close();
            throw e;
        }
        return executeOperation(view, model, opKey);
    }

    /**
     * 字段填充前的前置处理（先于 model 属性设值）。子类可重写，默认空实现。
     * <p>与 {@link #afterFillFields} 配对：前者跑在 setValue 之前、后者跑在 setValue 之后。
     */
    protected void beforeFillFields(JSONObject card, IDataModel model, DynamicObject dataEntity) {
    }

    /**
     * 字段填充完成后的后置处理钩子。子类可重写，默认空实现。
     */
    protected void afterFillFields(JSONObject card, IDataModel model, DynamicObject dataEntity) {
    }

    // 报销类型字段名，入参含 bizitem 时用其编号同步该字段
    private static final String FIELD_REIMBURSETYPE = "reimbursetype";

    /**
     * Copies the bizitem number into reimbursetype only when the head mentions bizitem and the
     * form has that field. The value comes from the model, not the JSON, so a name such as
     * "Travel" that resolved to an item numbered "B01" writes "B01". If the item is absent or has
     * a blank number, nothing changes.
     */
    private void syncReimburseType(IDataModel model, JSONObject head) {
        if (!head.containsKey("bizitem") || model.getProperty(FIELD_REIMBURSETYPE) == null) {
            return;
        }
        DynamicObject bizitem = (DynamicObject) model.getValue("bizitem");
        if (bizitem == null) {
            return;
        }
        String bizitemNumber = bizitem.getString("number");
        if (bizitemNumber == null || bizitemNumber.isEmpty()) {
            return;
        }
        model.setValue(FIELD_REIMBURSETYPE, bizitemNumber);
    }

    // ==================== 新增单据：填充字段 ====================

    // 初始化明细行默认值。子类可重写。
    protected void initEntryDefaults(IDataModel model, int row, Object costDept, Object costCompany, Object currency) {
    }

    /**
     * Default fill for a new bill: applier linkage first, then head fields, then every entry array
     * found at the top level of the card.
     */
    protected void fillBillFields(JSONObject card, IDataModel model, DynamicObject dataEntity) {
        // 1. 先处理申请人，触发分摊、公司填充联动
        JSONObject head = card.getJSONObject("head");
        if (head != null && head.containsKey("applier")) {
            handleApplierChange(model, dataEntity, head);
        }

        // 2. 填充表头通用字段，跳过 applier（已处理）和 deptId（handleApplierChange 已消费）
        if (head != null) {
            for (Map.Entry<String, Object> entry : head.entrySet()) {
                String key = entry.getKey();
                if ("applier".equals(key) || "deptId".equals(key)) {
                    continue;
                }
                Object value = entry.getValue();
                // Only string values are applied here; numbers or booleans in the head are ignored
                // on create, while updateHeadFields stringifies any non-null value.
                if (value instanceof String && dataEntity.containsProperty(key)) {
                    setHeadField(model, key, (String) value);
                }
            }
            syncReimburseType(model, head);
        }

        // 3. 填充分录（分摊在申请人处理后已填入 model）
        Object costDept = model.getValue("costdept");
        Object costCompany = model.getValue("costcompany");
        Object currency = model.getValue("currency");

        for (Map.Entry<String, Object> entry : card.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Any top-level array whose key is a model property is treated as an entry; "head" is
            // an object and is skipped.
            if (!(value instanceof JSONArray) || model.getProperty(key) == null) {
                continue;
            }

            DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(key);
            if (entryColl == null) {
                continue;
            }
            DynamicObjectType entryType = entryColl.getDynamicObjectType();
            fillEntryRows(model, key, (JSONArray) value, entryType, costDept, costCompany, currency);
        }
    }

    /**
     * 处理申请人变更的联动逻辑（全变更）
     */
    protected void handleApplierChange(IDataModel model, DynamicObject dataEntity, JSONObject head) {
        // Resolves the applier, checks that the operator may apply on their behalf, and then sets
        // applier, phone, position, company, org, cost department, cost assignment and currency.
        // Each failed check logs and returns without changing the model, so the bill keeps its
        // previous applier.
        String applierValue = head.getString("applier");
        Long applierId = resolveApplier(applierValue);
        if (applierId == null) {
            logger.info("handleApplierChange: applier not found, value={}", applierValue);
            return;
        }
        // The range check uses the bill's current org, or the current user's main department when
        // org is empty or 0.
        Long curDeptId = ErCommonUtils.getPk(dataEntity.getDynamicObject("org"));
        if (curDeptId == null || curDeptId == 0L) {
            curDeptId = getMainDeptId(CommonServiceHelper.getCurrentUserID());
        }
        if (!isApplierInRange(applierId, curDeptId, getFormId())) {
            logger.info("handleApplierChange: applier {} not in range for user", applierId);
            return;
        }

        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(applierId, "bos_user");
        if (user == null) {
            return;
        }

        // 部门：优先使用 head 中显式传入的 deptId，否则取主岗部门
        Long deptId;
        // An explicit deptId must match the department of one of the applier's posts, part-time
        // posts included; otherwise the whole change is abandoned.
        if (head.containsKey("deptId")) {
            Long reqDeptId = head.getLong("deptId");
            deptId = user.getDynamicObjectCollection("entryentity").stream()
                    .map(e -> ErCommonUtils.getPk(e.getDynamicObject("dpt")))
                    .filter(d -> Objects.equals(d, reqDeptId))
                    .findFirst().orElse(null);
            if (deptId == null) {
                logger.info("handleApplierChange: dept {} not found for applier {}", reqDeptId, applierId);
                return;
            }
        } else {
            // Without deptId, the first non-part-time post is used, or 0 when the applier has
            // none.
            deptId = user.getDynamicObjectCollection("entryentity").stream()
                    .filter(e -> !e.getBoolean("ispartjob"))
                    .map(e -> ErCommonUtils.getPk(e.getDynamicObject("dpt")))
                    .findFirst().orElse(0L);
        }

        // Position text comes from the first post in the chosen department, or "" when none
        // matches.
        String position = user.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> Objects.equals(ErCommonUtils.getPk(e.getDynamicObject("dpt")), deptId))
                .map(e -> e.getString("position"))
                .findFirst().orElse("");

        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);

        model.setValue("applier", applierId);
        model.setValue("tel", user.getString("phone"));
        model.setValue("applierpositionstr", position);
        model.setValue("company", companyId);
        model.setValue("org", deptId);
        model.setValue("costdept", deptId);

        // 分摊处理
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
        if (showType == 3) {
            model.setValue("costcompany", costCompanyId);
        } else if (showType == 2 && model.getEntryRowCount(getEntryKey()) > 0) {
            model.setValue("entrycostdept", deptId, 0);
            model.setValue("entrycostcompany", costCompanyId, 0);
        }

        // Currency is derived from both the company and the cost company computed above.
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
        model.setValue("currency", currencyId);

        logger.info("handleApplierChange: applier={}, dept={}, company={}", applierId, deptId, companyId);
    }

    /**
     * 从参数中解析申请人 ID。
     * <p>
     * 支持：ID（数字）、工号(number)、姓名(name，全库唯一才命中）
     */
    protected Long resolveApplier(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // 优先按 ID 验证
        try {
            // A numeric string is first tried as a user id. If no user has that id, it falls
            // through, so "1001" can still match a user whose number is "1001".
            long id = Long.parseLong(value);
            if (QueryServiceHelper.exists("bos_user", new QFilter[]{new QFilter("id", "=", id)})) {
                return id;
            }
        } catch (NumberFormatException ignored) {
        }
        // 按 number 查找
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter("number", "=", value)});
        if (user != null) {
            return user.getLong("id");
        }
        // 按 name 查找（全库匹配：无任何过滤，唯一才用）
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id", new QFilter[]{
                new QFilter("name", "=", value)});
        // The name match has no filter beyond the name; two users sharing a name give null rather
        // than either one.
        if (users != null && users.size() == 1) {
            return users.get(0).getLong("id");
        }
        return null;
    }

    /**
     * 从参数中解析基础资料 DynamicObject。
     * <p>
     * 匹配顺序：ID 精确 → 编号/名称精确 → 编号/名称模糊（唯一才命中）。
     * 入参为空或超过 200 个字符时返回 null。
     */
    protected DynamicObject resolveBasedata(String baseEntityId, String value) {
        // Blank input or input longer than 200 characters returns null before any query runs.
        if (StringUtils.isBlank(value) || value.length() > 200) {
            return null;
        }

        // 1. ID 精确匹配
        try {
            long idValue = Long.parseLong(value);
            DynamicObject[] load = BusinessDataServiceHelper.load(baseEntityId, "id",
                    new QFilter[]{new QFilter("id", "=", idValue)});
            if (load != null && load.length > 0) {
                return load[0];
            }
        } catch (NumberFormatException ignored) {
        }

        // 2. 编号或名称精确匹配
        QFilter exactFilter = new QFilter("number", "=", value)
                .or(new QFilter("name", "=", value));
        // Exact number or name matches take the first hit, even when several records match.
        DynamicObject[] exact = BusinessDataServiceHelper.load(baseEntityId, "id", new QFilter[]{exactFilter});
        if (exact != null && exact.length > 0) {
            return exact[0];
        }

        // 3. 编号或名称模糊匹配（需唯一命中）；转义通配符防止用户输入 % 或 _ 匹配全表
        String escaped = escapeLike(value);
        QFilter fuzzyFilter = new QFilter("number", "like", "%" + escaped + "%")
                .or(new QFilter("name", "like", "%" + escaped + "%"));
        DynamicObject[] fuzzy = BusinessDataServiceHelper.load(baseEntityId, "id", new QFilter[]{fuzzyFilter});
        // Fuzzy matches must be unique: "Bei" hitting both "Beijing" and "Beihai" gives 2 results
        // and returns null.
        if (fuzzy != null && fuzzy.length == 1) {
            return fuzzy[0];
        }

        return null;
    }

    /** 转义 LIKE 通配符 */
    private static String escapeLike(String value) {
        // Prefixes each % and _ with a backslash, e.g. "50%_off" becomes "50\%\_off", so the
        // user's text is matched literally inside the surrounding % wildcards.
        return value.replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * 解析 ComboProp 输入值，同时支持存储值（"1"）和显示名（"禁止关联"）。
     * LLM 有时会传入显示名而非存储值，此方法统一转为存储值。
     */
    protected String resolveComboValue(ComboProp comboProp, String input) {
        // 优先匹配存储值
        for (ValueMapItem item : comboProp.getComboItems()) {
            // Stored values are checked across all items before any display name. An input equal
            // to one item's value and another item's name therefore resolves to the value. Callers
            // in this class pass non-null strings, which input.equals needs.
            if (input.equals(item.getValue())) {
                return input;
            }
        }
        // 再匹配显示名
        for (ValueMapItem item : comboProp.getComboItems()) {
            if (input.equals(item.getName().getLocaleValue())) {
                return item.getValue();
            }
        }
        // 都没匹配上，返回原值（由框架后续校验拦截）
        return input;
    }

    /**
     * 校验申请人是否在操作人可申请范围内
     */
    protected boolean isApplierInRange(Long applierId, Long deptId, String billtype) {
        // Takes the applier filter derived from the operator's department and bill type, narrowed
        // to the one applier id; true only if that user passes the filter.
        QFilter filter = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype);
        filter = filter.and(new QFilter("id", "=", applierId));
        return QueryServiceHelper.exists("bos_user", new QFilter[]{filter});
    }

    /**
     * 从用户主岗获取部门 ID
     */
    protected Long getMainDeptId(Long userId) {
        // Returns 0 both when the user is missing and when the user has no non-part-time post.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user == null) return 0L;
        return user.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> !e.getBoolean("ispartjob"))
                .map(e -> ErCommonUtils.getPk(e.getDynamicObject("dpt")))
                .findFirst().orElse(0L);
    }

    /**
     * 设置表头字段值，根据属性类型自动处理。
     * 子类可重写自定义字段。
     */
    protected void setHeadField(IDataModel model, String key, String value) {
        IDataEntityProperty property = model.getProperty(key);
        if (property == null) {
            return;
        }

        if (property instanceof BasedataProp) {
            // Row -1 tells setBasedataValue to write the head field.
            setBasedataValue(model, key, value, (BasedataProp) property, -1);
        } else if (property instanceof ComboProp) {
            model.setValue(key, resolveComboValue((ComboProp) property, value));
        } else if (property instanceof DateTimeProp) {
            Date date = TripCommonUtil.strToDate(value, "yyyy-MM-dd");
            model.setValue(key, date);
        } else if (property instanceof DecimalProp) {
            // Non-numeric text such as "12元" makes new BigDecimal throw NumberFormatException,
            // which reaches saveBill or updateAndExecute, closes the view and propagates.
            model.setValue(key, new BigDecimal(value));
        } else {
            model.setValue(key, value);
        }
    }

    /**
     * 设置基础资料字段值。row &gt;= 0 时用于分录行赋值，-1 表示表头赋值。
     * "from"/"to" 字段按城市解析。子类可重写。
     */
    protected void setBasedataValue(IDataModel model, String key, String value, BasedataProp property, int row) {
        // from/to 为城市基础资料
        if ("from".equals(key) || "to".equals(key)) {
            // from/to are looked up as cities; an unknown city leaves the field unchanged.
            DynamicObject city = ErAIUtils.getCity(value);
            if (city != null) {
                model.setValue(key, city, row);
            }
            return;
        }

        String baseEntityId = property.getBaseEntityId();
        // When nothing resolves, the field keeps its previous value and no error is reported.
        DynamicObject matched = resolveBasedata(baseEntityId, value);
        if (matched != null) {
            if (row >= 0) {
                model.setValue(key, matched, row);
            } else {
                model.setValue(key, matched);
            }
        }
    }

    /**
     * 填充分录集合（JSONArray 转行）。子类可重写自定义分录字段。
     */
    protected void fillEntryRows(IDataModel model, String entryKey, JSONArray entryArray,
                                   DynamicObjectType entryType,
                                   Object costDept, Object costCompany, Object currency) {
        for (int i = 0; i < entryArray.size(); i++) {
            JSONObject rowJson = entryArray.getJSONObject(i);
            // index or seq can target any row; the loop creates rows until that index exists. For
            // example, seq 3 on an empty entry creates rows 0 to 2, but defaults are applied only
            // to row 2.
            int row = resolveEntryIndex(rowJson, i);
            while (model.getEntryRowCount(entryKey) <= row) {
                model.createNewEntryRow(entryKey);
            }
            // Defaults are applied before the JSON fields, so values in the card override them.
            initEntryDefaults(model, row, costDept, costCompany, currency);
            fillEntryRowFields(model, rowJson, entryType, row);
        }
    }

    // 解析分录行索引，兼容 index（0起）和 seq（1起）两种传入方式，默认使用 defaultIdx
    protected int resolveEntryIndex(JSONObject rowJson, int defaultIdx) {
        // index takes priority over seq, e.g. {"seq":2} maps to row 1 and {"index":0,"seq":5} maps
        // to row 0.
        Integer idx = rowJson.getInteger("index");
        if (idx != null) {
            return idx;
        }
        Integer seq = rowJson.getInteger("seq");
        if (seq != null) {
            return seq - 1;  // seq 从 1 起，行索引从 0 起
        }
        return defaultIdx;
    }

    // 创建分录行。子类可重写以跳过自动创建的空行。
    protected int createEntryRow(IDataModel model, String entryKey, int index) {
        // Returns row 0 instead of adding a row when the entry already has rows and index 0 is
        // requested; any other case appends a new row and returns its index.
        if (model.getEntryRowCount(entryKey) > 0 && index == 0) {
            return 0;
        }
        return model.createNewEntryRow(entryKey);
    }

    // 设置分录行的字段值。子类可重写以处理特殊字段。
    protected void fillEntryRowFields(IDataModel model, JSONObject rowJson,
                                       DynamicObjectType entryType, int row) {
        for (Map.Entry<String, Object> field : rowJson.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();

            // id, index and seq only locate rows and are never written as fields; null values
            // leave the field as is.
            if (value == null || "id".equals(key) || "index".equals(key) || "seq".equals(key)) {
                continue;
            }

            // Every value is turned into text before the type-based dispatch, e.g. the number 12.5
            // becomes "12.5" and then a BigDecimal.
            String strValue = String.valueOf(value);
            IDataEntityProperty property = model.getProperty(key);
            if (property == null) {
                continue;
            }

            if (property instanceof BasedataProp) {
                setBasedataValue(model, key, strValue, (BasedataProp) property, row);
            } else if (property instanceof ComboProp) {
                model.setValue(key, resolveComboValue((ComboProp) property, strValue), row);
            } else if (property instanceof DateTimeProp) {
                Date date = TripCommonUtil.strToDate(strValue, "yyyy-MM-dd");
                model.setValue(key, date, row);
            } else if (property instanceof DecimalProp) {
                model.setValue(key, new BigDecimal(strValue), row);
            } else {
                model.setValue(key, strValue, row);
            }
        }
    }

    // ==================== 修改未保存单据：更新字段 ====================

    /**
     * 更新表头字段（根据属性类型自动分配处理方式：基础资料、下拉框、日期、数字、文本）。
     * 子类可重写以处理特殊表头字段。
     */
    protected void updateHeadFields(IDataModel model, JSONObject head, DynamicObject dataEntity) {
        // The id key is also skipped, so the bill's primary key cannot be rewritten through the
        // head.
        for (Map.Entry<String, Object> entry : head.entrySet()) {
            String key = entry.getKey();
            if ("id".equals(key) || "applier".equals(key) || "deptId".equals(key)) {
                continue;
            }
            Object value = entry.getValue();
            // Keys that are not properties of the head entity, such as entry field names, are
            // ignored.
            if (value == null || !dataEntity.containsProperty(key)) {
                continue;
            }
            String strValue = String.valueOf(value);
            setHeadField(model, key, strValue);
        }
    }

    /**
     * 更新分录字段（按行号对齐，超出现有行数时新增行）。
     */
    protected void updateEntryFields(IDataModel model, JSONArray entryArray,
                                      DynamicObject dataEntity) {
        // Rows are matched by array position; index and seq are skipped as fields and not used
        // here. With 2 stored rows and 3 items, rows 0 and 1 are updated, one row is added, and
        // stored rows beyond the array are kept.
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(getEntryKey());
        DynamicObjectType entryType = entryColl.getDynamicObjectType();
        int existingRows = entryColl.size();

        for (int i = 0; i < entryArray.size(); i++) {
            JSONObject rowJson = entryArray.getJSONObject(i);

            if (i >= existingRows) {
                model.createNewEntryRow(getEntryKey());
                // New rows take defaults from the head values current at this point, after the
                // applier and head updates.
                initEntryDefaults(model, i,
                        model.getValue("costdept"), model.getValue("costcompany"), model.getValue("currency"));
            }

            fillEntryRowFields(model, rowJson, entryType, i);
        }
    }

    // ==================== 公共操作执行 ====================

    /**
     * 执行单据操作
     *
     * @return 结果 Map，成功含 billId/billNo，失败含 message
     */
    protected Map<String, Object> executeOperation(IFormView view, IDataModel model, String opKey) {
        Map<String, Object> result = new HashMap<>(8);
        OperateOption option = OperateOption.create();
        // invalidBill sets the same three option variables before its operation.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");

        try {
            OperationResult opResult = view.invokeOperation(opKey, option);
            if (!opResult.isSuccess()) {
                String message;
                // Only the first error or validation message is returned; if there is none, the
                // result message is used, then "request failed".
                List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
                if (errorInfos != null && !errorInfos.isEmpty()) {
                    message = errorInfos.get(0).getMessage();
                } else {
                    String fallbackMsg = opResult.getMessage();
                    message = StringUtils.isNotEmpty(fallbackMsg) ? fallbackMsg : "request failed";
                }
                result.put("success", false);
                result.put("message", message);
            }else {
                // The id is read from the model after the operation, so a save of a new bill
                // reports the key it was just given.
                String billId = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));
                result.put("success", true);
                result.put("billId", billId);
                result.put("billNo", model.getValue("billNo"));

                // Only save results carry the snapshot; submit and unsubmit return just id and
                // number.
                if ("save".equals(opKey)) {
                    BillSnapshotHelper.appendSnapshot(result, billId, getFormId());
                }

            }
        } finally {
            // Closes the view on success, on failure and when invokeOperation throws.
            view.close();
        }
        return result;
    }

    // ==================== 撤销提交 ====================

    /**
     * 撤销提交。
     * <p>走表单透传 unsubmit，与 submitBill 保持对称。
     */
    public Map<String, Object> unsubmitBill(Long id) {
        // Mirrors submitBill: loads the bill into a view and runs unsubmit through
        // executeOperation.
        IFormView view = ErAIUtils.getView(getFormId());
        IDataModel model = ErAIUtils.getModel(view, id);
        return executeOperation(view, model, "unsubmit");
    }

    // ==================== 作废单据 ====================

    /**
     * 作废单据：加载单据后通过 OperationServiceHelper.executeOperate 执行 invalid 操作。
     */
    public Map<String, Object> invalidBill(Long id) {
        // Works without a form view: the entity is loaded directly and the operation runs through
        // the service helper.
        Map<String, Object> result = new HashMap<>(8);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");

        // A missing bill gives a failure map instead of an exception.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, getFormId());
        if (bill == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "bill not found: " + id);
            return result;
        }

        OperationResult opResult = OperationServiceHelper.executeOperate("invalid", getFormId(),
                new DynamicObject[]{bill}, option);
        // Message precedence matches executeOperation, but the final fallback text here is
        // "invalidbtn failed".
        if (!opResult.isSuccess()) {
            String message;
            List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
            if (errorInfos != null && !errorInfos.isEmpty()) {
                message = errorInfos.get(0).getMessage();
            } else if (opResult.getMessage() != null && !opResult.getMessage().isEmpty()) {
                message = opResult.getMessage();
            } else {
                message = "invalidbtn failed";
            }
            result.put("success", Boolean.FALSE);
            result.put("message", message);
        } else {
            result.put("success", Boolean.TRUE);
            result.put("billId", String.valueOf(id));
            result.put("billNo", bill.getString("billno"));
        }
        return result;
    }

    // ==================== 查询流程状态 ====================

    /**
     * 查询单据的审批流程信息，委托 CommonQueryService 处理。
     */
    public Map<String, Object> queryProcessInfo(Long id) {
        // A new CommonQueryService is created for each call; it gets this class's form id and the
        // bill id.
        return new CommonQueryService().queryProcessInfo(getFormId(), id);
    }
}
