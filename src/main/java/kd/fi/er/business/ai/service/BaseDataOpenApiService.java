/*
 * Answers F7 base-data lookups for a bill form without a user on screen. It builds a new form view
 * or reuses an open one, resolves the field's BasedataProp, and gathers the filters the F7 control
 * would apply: property filters, data permission, the special control-scheme permission and
 * filters added by BeforeF7Select listeners. It then loads matching records as BaseDataDTO and
 * splits them into frequentlyUsed, ranked by how often the current user chose each id in the past
 * year, and available. A view opened with initFormView is found again by pageId and must be closed
 * with destroyFormView. resolveFieldKey separately maps a display name to field keys, types and
 * combo options through entity metadata.
 */
package kd.fi.er.business.ai.service;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.enums.BillAppEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料获取初始化service
 */
public class BaseDataOpenApiService {
    private static final Log logger = LogFactory.getLog(BaseDataOpenApiService.class);

    /**
     * 默认查询返回的字段集合。
     */
    private static final String SELECT_FIELDS = "id,number,name";

    /**
     * 特殊字段定制器列表。
     * 当某个F7字段需要在默认查询基础上额外返回披露字段时，
     * 在此处注册对应的 {@link BaseDataFieldCustomizer} 即可。
     * 不在此列表中的字段走通用查询逻辑。
     */
    private static final List<BaseDataFieldCustomizer> CUSTOMIZERS = Arrays.asList(
            new PayerFieldCustomizer(),
            new ExpenseItemFieldCustomizer()
    );

    /**
     * 解析entityType，支持格式：
     * - "er_tripapply"         -> [formId, null]
     * - "er_tripapply:expense" -> [formId, bizitemNumber]
     * 用冒号分隔，仅分割首个冒号。
     *
     * @param entityType 原始入参，可为 formId 或 formId:bizitemNumber
     * @return String[] { formId, bizitemNumber }，bizitemNumber 可能为 null
     */
    private String[] parseEntityType(String entityType) {
        // A null input, or one without a colon, yields a null second element, so callers must
        // treat bizitemNumber as optional.
        if (entityType == null || !entityType.contains(":")) {
            return new String[]{entityType, null};
        }
        // The limit of 2 keeps later colons in the second part, so "er_tripapply:a:b" gives
        // ["er_tripapply", "a:b"], and "er_tripapply:" gives an empty second part rather than
        // null.
        String[] parts = entityType.split(":", 2);
        return new String[]{parts[0], parts[1]};
    }

    /**
     * 初始化表单上下文（view），返回 pageId 供后续调用复用。
     * 调用方负责在使用完毕后调用 {@link #destroyFormView(String)} 释放资源。
     *
     * @param entityType 表单类型，支持 formId 或 formId:bizitemNumber 格式
     * @param userId     当前用户ID，用于初始化申请人信息
     * @return pageId，创建失败返回 null
     */
    public String initFormView(String entityType, Long userId) {
        // Only the formId part builds the view; any bizitem suffix is dropped here.
        String[] parsed = parseEntityType(entityType);
        IFormView view = createFormView(parsed[0], userId);
        // The view stays open in the session after this returns; its pageId is the handle that
        // resolveView uses on later calls.
        return view != null ? view.getPageId() : null;
    }

    /**
     * 销毁由 {@link #initFormView(String, Long)} 创建的表单 view。
     *
     * @param pageId 由 initFormView 返回的页面ID
     */
    public void destroyFormView(String pageId) {
        // Blank ids return at once, so cleanup code can call this without checking first.
        if (pageId == null || pageId.trim().isEmpty()) {
            return;
        }
        // A stale pageId makes getViewByPageId log a warning and return null, and closeView
        // accepts null, so no exception reaches the caller.
        IFormView view = getViewByPageId(pageId);
        closeView(view);
    }

    /**
     * 查询基础资料，返回包含常用数据和可用数据的结果
     *
     * @param f7FieldName F7字段Key（如 project）
     * @param entityType  可空，表单类型。支持 formId 或 formId:bizitemNumber 格式，用于未传pageId时的fallback
     * @param pageId      可空，表单唯一标识；不为空则从缓存cache中取view
     * @param userId      可空，当前用户ID
     * @return 包含 frequentlyUsed（常用数据）和 available（可用数据）的Map
     */
    public Map<String, Object> queryBaseData(String f7FieldName, String entityType, String pageId, Long userId, String name, String number) {
        // LinkedHashMap keeps frequentlyUsed, available and any availableHint in insertion order
        // in the returned map.
        Map<String, Object> result = new LinkedHashMap<>();

        String[] parsed = parseEntityType(entityType);
        String realEntityType = parsed[0];
        String bizitemNumber = parsed[1];

        // 1. 解析view：优先使用pageId缓存，否则新建
        boolean viewCreatedHere = false;
        // Ownership rule: only a view created in this call is closed in the finally block. A view
        // found by pageId belongs to the caller and stays open.
        IFormView view = resolveView(pageId);
        if (view == null) {
            // 兜底：未传pageId或缓存已失效，新建view
            view = createFormView(realEntityType, userId);
            viewCreatedHere = true;
        }
        // Both keys are always put, even on failure, so callers can read them without null checks.
        if (view == null) {
            logger.error("无法获取表单视图, entityType={}, pageId={}", entityType, pageId);
            result.put("frequentlyUsed", Collections.emptyList());
            result.put("available", Collections.emptyList());
            return result;
        }

        // The try starts only once a view exists, so the finally block closes an owned view even
        // when resolving or querying throws.
        try {
            IDataModel model = view.getModel();
            MainEntityType mainEntityType = model.getDataEntityType();

            // 2. 解析 BasedataProp
            BasedataProp basedataProp = resolveBasedataProp(mainEntityType, f7FieldName);
            if (basedataProp == null) {
                logger.error("无法解析F7字段的BasedataProp, f7FieldName={}", f7FieldName);
                result.put("frequentlyUsed", Collections.emptyList());
                result.put("available", Collections.emptyList());
                return result;
            }

            // This id names the entity that executeQuery loads from, not the bill entity of the
            // form.
            String baseEntityId = basedataProp.getBaseEntityId();

            // 3. 收集并合并过滤条件
            List<QFilter> allFilters = collectAllFilters(view, model, baseEntityId, basedataProp, f7FieldName, name);
            addBizitemFilter(bizitemNumber, allFilters);

            // 4. 查询可用数据。当提供 number（或 number 子串）时，
            //    先做精确查询（number = ？），命中则直接用它作为可用结果集；
            //    精确查询 0 条时，再追加 number like 再查一次作为兜底。
            List<BaseDataDTO> allItems = null;
            // Number trace: with number " P01 ", the exact query "number = P01" runs first. If it
            // returns rows, those become allItems and the second query is skipped. If it returns
            // none, the query runs again with "number like %P01%" added to the shared filters.
            boolean hasNumber = number != null && !number.trim().isEmpty();
            boolean hasQuery = false;
            if (hasNumber) {
                List<QFilter> exactFilters = new ArrayList<>(allFilters);
                exactFilters.add(new QFilter("number", "=", number.trim()));
                allItems = executeQuery(baseEntityId, exactFilters, f7FieldName);
                if (!allItems.isEmpty()) {
                    hasQuery = true;
                }
                // The like filter is added even when the exact query hit, but it is read only when
                // hasQuery is still false.
                allFilters.add(new QFilter("number", "like", "%" + number.trim() + "%"));
            }
            if (!hasQuery) {
                allItems = executeQuery(baseEntityId, allFilters, f7FieldName);
            }

            // 5. 查询历史使用数据
            String fieldPath = resolveFieldPathInEntity(mainEntityType, f7FieldName);
            // A null fieldPath means the field was not found as a BasedataProp, so no history is
            // queried and every item goes to available.
            String billEntityType = mainEntityType.getName();

            Map<String, Integer> historicalCounts = Collections.emptyMap();
            if (fieldPath != null) {
                historicalCounts = queryHistoricalUsageIds(billEntityType, fieldPath);
            }

            // 6. 拆分 frequentlyUsed 和 available
            List<BaseDataDTO> frequent;
            // With no history, available keeps the order executeQuery returned, copied into a new
            // list.
            List<BaseDataDTO> available;
            if (historicalCounts.isEmpty()) {
                frequent = Collections.emptyList();
                available = new ArrayList<>(allItems);
            } else {
                frequent = new ArrayList<>();
                available = new ArrayList<>();
                // The copy exists because historicalCounts is reassigned above and the sort lambda
                // needs an effectively final variable. List.sort is stable, so with counts {A:5,
                // B:2, C:2} the order is A first, then B and C in their query order.
                Map<String, Integer> finalCounts = historicalCounts;
                for (BaseDataDTO item : allItems) {
                    // Each item lands in exactly one list. Ids in the history that are absent from
                    // allItems, for example because the current filters exclude them, never
                    // appear.
                    if (finalCounts.containsKey(item.getId())) {
                        frequent.add(item);
                    } else {
                        available.add(item);
                    }
                }
                // 逆序常用数据（频率从高到低）
                frequent.sort((a, b) -> Integer.compare(
                        finalCounts.getOrDefault(b.getId(), 0),
                        finalCounts.getOrDefault(a.getId(), 0)));
            }

            result.put("frequentlyUsed", frequent);

            // available 超过上限（默认20条，可配置）时截断并附加提示
            int AVAILABLE_LIMIT = 20;
            // The limit defaults to 20, and the config key, when set, replaces it; it is read on
            // every call. With 35 available items and limit 20, the first 20 are returned with the
            // hint "first 20 of 35". frequentlyUsed is never cut.
            String limit = ErStdConfig.get("basedata.query.limit");
            if (StringUtils.isNotBlank(limit)) {
                AVAILABLE_LIMIT = Integer.parseInt(limit);
            }

            if (available.size() > AVAILABLE_LIMIT) {
                int total = available.size();
                // subList is a view of the full list, so copying it into a new ArrayList detaches
                // the returned list from the full one.
                result.put("available", new ArrayList<>(available.subList(0, AVAILABLE_LIMIT)));
                result.put("availableHint", String.format(
                        "Only the first %d of %d available '%s' entries are returned. "
                                + "Please provide a more specific name via the 'name' parameter "
                                + "to narrow the search if the desired entry is not listed.",
                        AVAILABLE_LIMIT, total, f7FieldName));
            } else {
                result.put("available", available);
            }

        } finally {
            // A view found through pageId is left open for the caller's next call or for
            // destroyFormView.
            if (viewCreatedHere) {
                closeView(view);
            }
        }

        return result;
    }

    /**
     * 复用已有的view参数查询接口
     *
     * @param f7FieldName F7字段Key
     * @param view        已有的IFormView
     * @return 包含 frequentlyUsed（常用数据）和 available（可用数据）的Map
     */
    public Map<String, Object> queryBaseData(String f7FieldName, IFormView view) {
        // This overload works on a view the caller owns and never closes it. It passes no name
        // filter, does no number search and does not truncate available.
        Map<String, Object> result = new LinkedHashMap<>();

        if (view == null) {
            result.put("frequentlyUsed", Collections.emptyList());
            result.put("available", Collections.emptyList());
            return result;
        }

        IDataModel model = view.getModel();
        MainEntityType mainEntityType = model.getDataEntityType();

        // 2. 解析 BasedataProp
        BasedataProp basedataProp = resolveBasedataProp(mainEntityType, f7FieldName);
        if (basedataProp == null) {
            logger.error("无法解析F7字段的BasedataProp, f7FieldName={}", f7FieldName);
            result.put("frequentlyUsed", Collections.emptyList());
            result.put("available", Collections.emptyList());
            return result;
        }

        // The null name given to collectAllFilters below means only the form's own filters apply.
        String baseEntityId = basedataProp.getBaseEntityId();

        // 3. 收集并合并过滤条件
        List<QFilter> allFilters = collectAllFilters(view, model, baseEntityId, basedataProp, f7FieldName, null);

        // 4. 查询可用数据
        List<BaseDataDTO> allItems = executeQuery(baseEntityId, allFilters, f7FieldName);

        // 5. 查询历史使用数据，直接返回，不做分页
        String fieldPath = resolveFieldPathInEntity(mainEntityType, f7FieldName);
        // The split and frequency ordering below match the first overload, so a change to one
        // should be mirrored in the other.
        String billEntityType = mainEntityType.getName();

        Map<String, Integer> historicalCounts = Collections.emptyMap();
        if (fieldPath != null) {
            historicalCounts = queryHistoricalUsageIds(billEntityType, fieldPath);
        }

        // 6. 拆分 frequentlyUsed 和 available
        List<BaseDataDTO> frequent;
        List<BaseDataDTO> available;
        if (historicalCounts.isEmpty()) {
            frequent = Collections.emptyList();
            available = new ArrayList<>(allItems);
        } else {
            frequent = new ArrayList<>();
            available = new ArrayList<>();
            Map<String, Integer> finalCounts = historicalCounts;
            for (BaseDataDTO item : allItems) {
                if (finalCounts.containsKey(item.getId())) {
                    frequent.add(item);
                } else {
                    available.add(item);
                }
            }
            // 逆序常用数据（频率从高到低）
            frequent.sort((a, b) -> Integer.compare(
                    finalCounts.getOrDefault(b.getId(), 0),
                    finalCounts.getOrDefault(a.getId(), 0)));
        }

        result.put("frequentlyUsed", frequent);
        result.put("available", available);
        return result;
    }

    // ==================== View 管理 ====================

    /**
     * 根据pageId获取view（当前session内）
     */
    private IFormView resolveView(String pageId) {
        // A blank pageId returns null, which makes queryBaseData fall back to creating its own
        // view.
        if (pageId == null || pageId.trim().isEmpty()) {
            return null;
        }
        return getViewByPageId(pageId);
    }

    /**
     * 根据pageId获取view，并确保监听器已注册
     */
    IFormView getViewByPageId(String pageId) {
        try {
            // Lookup is limited to views in the current session. If getView returns null, the
            // getService call below throws and the catch turns that into a null result.
            IFormView view = SessionManager.getCurrent().getView(pageId);
            FormViewPluginProxy pluginProxy =
                    view.getService(FormViewPluginProxy.class);
            if (pluginProxy != null) {
                // Firing the register event lets the form plugins attach their listeners to
                // controls, and fireBeforeF7SelectListeners later reads those listeners from the
                // F7 control.
                pluginProxy.fireRegisterListener(new EventObject(view));
            }
            return view;
        } catch (Exception e) {
            logger.warn("根据pageId获取view失败, pageId={}", pageId, e);
            return null;
        }
    }

    /**
     * 创建新的FormView，使用 ErAIUtils.getAddView
     */
    IFormView createFormView(String entityType, Long userId) {
        IFormView view = null;
        try {
            // Order matters: listeners are registered first, then loadData, then the applier value
            // is set, then getActionResult is called. A null view from getAddView returns null at
            // once.
            view = ErAIUtils.getAddView(entityType);
            if (view == null) {
                return null;
            }
            FormViewPluginProxy pluginProxy =
                    view.getService(FormViewPluginProxy.class);
            if (pluginProxy != null) {
                pluginProxy.fireRegisterListener(new EventObject(view));
            }
            ((IFormController) view.getService(IFormController.class)).loadData();
            // 初始化申请人信息
            if (userId != null) {
                IDataModel model = view.getModel();
                // The applier property is checked first, so forms without that field still load,
                // just without the user id set.
                if (model.getProperty("applier") != null) {
                    model.setValue("applier", userId);
                }
            }
            // 触发初始化事件
            view.getActionResult();
            return view;
        } catch (Exception e) {
            // Any failure while building the view is logged and becomes null, which queryBaseData
            // turns into empty lists.
            logger.error("创建表单视图异常, entityType={}", entityType, e);
            closeView(view);
            return null;
        }
    }

    /**
     * 按业务项目编码追加费用项目过滤条件
     *
     * @param bizitemNumber 业务项目编码
     * @param allFilters    过滤条件累积容器
     */
    private void addBizitemFilter(String bizitemNumber, List<QFilter> allFilters) {
        // Blank numbers leave the filter list untouched.
        if (bizitemNumber == null || bizitemNumber.trim().isEmpty()) {
            return;
        }
        // If no business item exists with this number, no restriction is added, so all expense
        // items stay visible rather than none.
        DynamicObject bizItem = FeeStandardHelper.queryBizItem(bizitemNumber.trim());
        if (bizItem == null) {
            logger.info("addBizitemFilter: bizitem not found, number={}", bizitemNumber);
            return;
        }
        Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(bizItem);
        // An empty configured set also adds no restriction, because "number in" an empty set would
        // match nothing.
        if (nums.isEmpty()) {
            logger.info("addBizitemFilter: no expense items configured for bizitem={}", bizitemNumber);
            return;
        }
        // The restriction is by expense-item number, so it is meaningful only when the queried
        // base entity has a number property matching these values.
        allFilters.add(new QFilter("number", "in", nums));
        logger.info("addBizitemFilter: added filter for bizitem={}, expenseItemCount={}",
                bizitemNumber, nums.size());
    }

    /**
     * 关闭view
     */
    void closeView(IFormView view) {
        // Exceptions are swallowed so that closing in a finally block cannot hide the result or an
        // earlier exception.
        try {
            if (view != null) {
                view.close();
            }
        } catch (Exception e) {
            logger.warn("关闭表单视图异常", e);
        }
    }

    // ==================== 过滤条件收集 ====================

    /**
     * 收集完整的F7查询过滤条件
     */
    private List<QFilter> collectAllFilters(IFormView view, IDataModel model,
                                             String baseEntityId, BasedataProp basedataProp,
                                             String f7FieldName, String name) {
        // All collected filters are later ANDed by combineFilters, so the order of the steps below
        // does not change which records match; null entries are skipped at every step.
        List<QFilter> allFilters = new ArrayList<>();

        // --- 步骤1: F7控件自身配置的基础过滤 ---
        String appId = view.getFormShowParameter().getFormConfig().getAppId();
        // The appId comes from the form config while the permission item comes from the show
        // parameter; FilterUtil uses both to build the control's property filters.
        String permissionItemId = view.getFormShowParameter().getPermissionItemId();
        List<QFilter> basePropertyFilters =
                FilterUtil.buildBaseDataPropertyQFilters(model, baseEntityId, basedataProp, appId, permissionItemId);
        addNonNullFilters(allFilters, basePropertyFilters);

        // --- 步骤2: 数据权限过滤 ---
        List<QFilter> dataPermFilters = FilterUtil.buildDataPermissionFilter(baseEntityId, true, true);
        addNonNullFilters(allFilters, dataPermFilters);

        // --- 步骤2.1: 特殊数据权限过滤（管控方案） ---
        QFilter specialPermFilter = getSpecialDataPermissionFilter(view, baseEntityId);
        // A null result means no special data permission applies to this entity.
        if (specialPermFilter != null) {
            allFilters.add(specialPermFilter);
        }

        // --- 步骤3: BeforeF7Select 监听器触发的过滤逻辑 ---
        List<QFilter> f7Filters = fireBeforeF7SelectListeners(view, f7FieldName);
        addNonNullFilters(allFilters, f7Filters);

        // --- 步骤4: 名称模糊过滤条件 ---
        if (name != null && !name.trim().isEmpty()) {
            // The name is trimmed and wrapped as a contains match, so " taxi " becomes "%taxi%".
            allFilters.add(new QFilter("name", "like", "%" + name.trim() + "%"));
        }

        return allFilters;
    }

    /**
     * 触发 BeforeF7Select 监听器，收集自定义过滤条件
     */
    List<QFilter> fireBeforeF7SelectListeners(IFormView view, String f7FieldName) {
        // Every failure path returns this list, possibly empty, so callers never receive null.
        List<QFilter> collectedFilters = new ArrayList<>();
        try {
            // A control that is not a BasedataEdit makes the cast throw, and the outer catch then
            // returns no filters.
            BasedataEdit basedataEdit = (BasedataEdit) view.getControl(f7FieldName);
            if (basedataEdit == null) {
                logger.info("未找到F7控件, f7FieldName={}", f7FieldName);
                return collectedFilters;
            }
            List<BeforeF7SelectListener> listeners = getBeforeF7SelectListeners(basedataEdit);
            if (listeners == null || listeners.isEmpty()) {
                return collectedFilters;
            }

            // A detached ListShowParameter with an empty filter parameter gives listeners a place
            // to put filters without opening a real list.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setListFilterParameter(new ListFilterParameter());

            BeforeF7SelectEvent event = new BeforeF7SelectEvent(basedataEdit, 0, null);
            event.setFormShowParameter(listShowParameter);

            // All listeners share one event, so each one sees what earlier ones changed. A
            // listener that throws is logged and skipped without stopping the rest.
            for (BeforeF7SelectListener listener : listeners) {
                try {
                    listener.beforeF7Select(event);
                } catch (Exception e) {
                    logger.warn("触发BeforeF7SelectListener异常, listener={}",
                            listener.getClass().getName(), e);
                }
            }

            // Filters are read only after every listener has run.
            collectFiltersFromEvent(collectedFilters, event, listShowParameter);

        } catch (Exception e) {
            logger.error("触发F7过滤事件异常, f7FieldName={}", f7FieldName, e);
        }

        return collectedFilters;
    }

    /**
     * 从 BeforeF7SelectEvent 和 ListShowParameter 中收集过滤条件
     */
    private void collectFiltersFromEvent(List<QFilter> target,
                                          BeforeF7SelectEvent event,
                                          ListShowParameter listShowParameter) {
        // 2.1 从event获取自定义过滤条件
        List<QFilter> customQFilters = event.getCustomQFilters();
        // Filters come from three places: the event's custom filters, the list filter parameter's
        // QFilters, and a "range" custom parameter.
        if (customQFilters != null && !customQFilters.isEmpty()) {
            target.addAll(customQFilters);
        }

        // 2.2 从listShowParameter获取过滤条件
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        if (qFilters != null && !qFilters.isEmpty()) {
            target.addAll(qFilters);
        }

        // 2.3 从listShowParameter的customParams获取自定义过滤条件
        Map<String, Object> customParams = listShowParameter.getCustomParams();
        // A "range" value that is a Collection becomes an "id in range" filter; any other type is
        // ignored.
        if (customParams != null && customParams.containsKey("range")) {
            Object range = customParams.get("range");
            if (range instanceof Collection) {
                target.add(new QFilter("id", "in", range));
            }
        }
    }

    // ==================== BasedataProp 解析 ====================

    /**
     * 解析F7字段对应的BasedataProp
     *
     * 解析顺序：
     * 1. 优先从单据主实体查找（f7FieldName 本身就是实体属性）
     * 2. 遍历所有子实体查找
     */
    BasedataProp resolveBasedataProp(MainEntityType mainEntityType, String f7FieldName) {
        try {
            // 1. 优先从主实体查
            DynamicProperty property = mainEntityType.getProperty(f7FieldName);
            // instanceof also rejects null, so a missing property falls through to the sub-entity
            // search.
            if (property instanceof BasedataProp) {
                return (BasedataProp) property;
            }

            // 2. 遍历子实体
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            // The first sub-entity in map order whose property is a BasedataProp wins, so a key
            // repeated across entry entities resolves to whichever comes first.
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                try {
                    // An entity whose lookup throws is skipped so the search can continue with the
                    // next one.
                    DynamicProperty property1 = entry.getValue().getProperty(f7FieldName);
                    if (property1 instanceof BasedataProp) {
                        return (BasedataProp) property1;
                    }
                } catch (Exception ignore) {
                    // 忽略
                }
            }

            // Null here and in the catch both lead queryBaseData to return empty lists.
            return null;
        } catch (Exception e) {
            logger.error("解析BasedataProp异常, f7FieldName={}", f7FieldName, e);
        }
        return null;
    }

    /**
     * 解析F7字段在单据主实体中的完整路径
     * 如果f7FieldName直接是主实体属性，返回字段名本身
     * 如果在子实体中，返回 "子实体名.字段名" 格式
     */
    String resolveFieldPathInEntity(MainEntityType mainEntityType, String f7FieldName) {
        try {
            // 1. 先检查主实体
            DynamicProperty property = mainEntityType.getProperty(f7FieldName);
            // A property on the main entity needs no prefix; for example "project" stays
            // "project".
            if (property instanceof BasedataProp) {
                return f7FieldName;
            }
        } catch (Exception ignore) {
            // 忽略
        }

        // 2. 遍历子实体
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        // A field on an entry entity keyed "expenseentryentity" gives
        // "expenseentryentity.project", the path the history query selects through.
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            // The main entity is skipped by identity because it was already checked above.
            if (entry.getValue() == mainEntityType) {
                continue;
            }
            try {
                DynamicProperty property = entry.getValue().getProperty(f7FieldName);
                if (property instanceof BasedataProp) {
                    return entry.getKey() + "." + f7FieldName;
                }
            } catch (Exception ignore) {
                // 忽略
            }
        }

        return null;
    }

    // ==================== 查询方法 ====================

    /**
     * 查询当前用户近一年单据中该字段的使用次数，按基础资料ID计数
     */
    private Map<String, Integer> queryHistoricalUsageIds(
            String entityType, String fieldPath) {
        // Keys are String.valueOf of a long, the same form executeQuery uses for BaseDataDTO ids,
        // so containsKey in queryBaseData matches them.
        Map<String, Integer> countMap = new LinkedHashMap<>();
        try {
            // The user comes from the request context, not from the userId parameter of
            // queryBaseData.
            long userId = RequestContext.get().getCurrUserId();
            QFilter userFilter = new QFilter("applier", "=", userId);
            QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"E", "F", "G", "I"});
            // The cutoff is midnight on the same calendar day one year earlier, so bills dated any
            // time on that day still count.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            QFilter dateFilter = new QFilter("bizdate", ">=", calendar.getTime());

            // 查询字段 id，在 Java 端逐行计数
            String selectField = fieldPath + ".id";
            QFilter[] filters = new QFilter[]{userFilter, statusFilter, dateFilter};
            // At most 5000 rows are read, so counts reflect only the rows returned.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "BaseDataOpenApiService_history", entityType, selectField, filters, null, 5000)) {
                // Each returned row adds one to its id, so the same value on several rows counts
                // several times.
                for (Row row : ds) {
                    Object idObj = row.get(0);
                    if (idObj != null) {
                        long id = ((Number) idObj).longValue();
                        // An id of 0 means the field was left empty and is not counted.
                        if (id != 0) {
                            countMap.merge(String.valueOf(id), 1, Integer::sum);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure the counts gathered so far are still returned, and an empty map sends
            // every item to available.
            logger.warn("查询历史使用数据异常, entityType={}, fieldPath={}", entityType, fieldPath, e);
        }
        return countMap;
    }

    /**
     * 执行查询，返回所有匹配的基础资料数据
     * 如果该 f7FieldName 在 {@link #CUSTOMIZERS} 中注册了定制器，
     * 会额外调用 {@link BaseDataFieldCustomizer#fillExtFields} 填充披露字段。
     */
    private List<BaseDataDTO> executeQuery(String baseEntityId, List<QFilter> filters, String f7FieldName) {
        // combineFilters never returns null, so the null check in the log message only guards the
        // toString call.
        QFilter combinedFilter = combineFilters(filters);
        logger.info("查询基础资料最终过滤条件, baseEntityId={}, f7FieldName={}, filter={}",
                baseEntityId,
                f7FieldName,
                combinedFilter == null ? null : combinedFilter.toString());
        // 查找定制器，有定制器则加载全部字段（含披露字段）
        BaseDataFieldCustomizer customizer = findCustomizer(f7FieldName);
        Map<Object, DynamicObject> results;
        // With a customizer, whole objects are loaded so fillExtFields can read properties beyond
        // id, number and name; otherwise only SELECT_FIELDS are fetched.
        if (customizer != null) {
            results = BusinessDataServiceHelper.loadFromCache(baseEntityId, new QFilter[]{combinedFilter});
        } else {
            results = BusinessDataServiceHelper.loadFromCache(baseEntityId, SELECT_FIELDS, new QFilter[]{combinedFilter});
        }
        // The empty result is Collections.emptyList, which callers copy before changing.
        if (results == null || results.isEmpty()) {
            logger.info("未查询到基础资料数据, baseEntityId={}, f7FieldName={}", baseEntityId, f7FieldName);
            return Collections.emptyList();
        }

        List<BaseDataDTO> list = new ArrayList<>(results.size());
        // Item order follows the map returned by loadFromCache, and the frequency ordering and
        // truncation in queryBaseData build on that order.
        for (DynamicObject obj : results.values()) {
            BaseDataDTO dto = new BaseDataDTO();
            dto.setId(String.valueOf(obj.getLong("id")));
            dto.setNumber(obj.getString("number"));
            dto.setName(obj.getString("name"));
            // 如果有定制器，填充额外披露字段
            if (customizer != null) {
                try {
                    // If a customizer fails, the DTO is still added with its base fields.
                    customizer.fillExtFields(obj, dto);
                } catch (Exception e) {
                    logger.warn("fillExtFields 异常, id={}", dto.getId(), e);
                }
            }
            list.add(dto);
        }

        return list;
    }

    /**
     * 根据 f7FieldName 查找匹配的定制器。
     * 遍历 {@link #CUSTOMIZERS} ，第一个 supports 返回 true 的定制器生效。
     *
     * @param f7FieldName F7字段Key
     * @return 匹配的定制器，无匹配返回 null
     */
    private BaseDataFieldCustomizer findCustomizer(String f7FieldName) {
        // List order sets priority, so an earlier customizer that also supports the field hides
        // later ones.
        for (BaseDataFieldCustomizer c : CUSTOMIZERS) {
            if (c.supports(f7FieldName)) {
                return c;
            }
        }
        return null;
    }

    // ==================== 工具方法 ====================

    /**
     * 合并多个QFilter为一个
     */
    private QFilter combineFilters(List<QFilter> filters) {
        // The "1 = 1" seed gives an always-true base, so an empty or all-null list still yields a
        // filter that matches every row, and each non-null filter is ANDed onto it.
        QFilter combined = new QFilter("1", "=", 1);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    combined.and(f);
                }
            }
        }
        return combined;
    }

    /**
     * 将source中非null的QFilter添加到target
     */
    private void addNonNullFilters(List<QFilter> target, List<QFilter> source) {
        // A null source adds nothing, and null entries inside it are dropped.
        if (source != null) {
            for (QFilter f : source) {
                if (f != null) {
                    target.add(f);
                }
            }
        }
    }

    /**
     * 通过反射获取BasedataEdit的beforeF7SelectListeners
     */
    @SuppressWarnings("unchecked")
    List<BeforeF7SelectListener> getBeforeF7SelectListeners(BasedataEdit basedataEdit) {
        try {
            // The listener list is read from a private field of BasedataEdit through reflection,
            // and the control's own list object is returned. A missing field or denied access
            // returns an empty list.
            Field field = BasedataEdit.class.getDeclaredField("beforeF7SelectListeners");
            ReflectionUtils.makeAccessible(field);
            return (List<BeforeF7SelectListener>) field.get(basedataEdit);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            logger.error("反射获取beforeF7SelectListeners失败", e);
            return Collections.emptyList();
        }
    }

    /**
     * 获取特殊数据权限过滤条件（管控方案）
     */
    private QFilter getSpecialDataPermissionFilter(IFormView view, String entityName) {
        // The app id is resolved in order: the show parameter's app id; if that is empty and the
        // "datapermission" custom param is "true", an app key derived from the entity; otherwise
        // the form config's app number mapped to an app id.
        ITimeService timeService = (ITimeService) view.getService(ITimeService.class);
        IUserService userService = (IUserService) view.getService(IUserService.class);
        String appId = view.getFormShowParameter().getAppId();
        if (kd.bos.util.StringUtils.isEmpty(appId)) {
            if ("true".equals(view.getFormShowParameter().getCustomParam("datapermission"))) {
                appId = BillAppEnum.getAppKeyByEntityId(entityName);
            } else {
                String appNum = view.getFormShowParameter().getFormConfig().getAppId();
                appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
            }
        }
        // 特殊数据权限(管控方案)
        return PermissionFilterUtil.getSpecialDataPermissionFilter(appId, entityName, "view", timeService, userService);
    }

    // ==================== F7字段标识解析 ====================

    /**
     * 根据字段名称反查字段标识
     *
     * 支持两层查找：
     * <ol>
     *   <li>精确匹配：fieldName 与字段 DisplayName 完全一致，优先使用首个命中</li>
     *   <li>模糊匹配：字段 DisplayName 包含 fieldName，返回所有命中项
     *       （典型例如 fieldName="开始日期"，可同时命中 begindate / companybegindate 等多个字段）</li>
     * </ol>
     *
     * @param fieldName  字段名称（可能不完整，如"开始日期"）
     * @param entityType 实体类型ID，如 er_tripapply
     * @return 字段信息列表；无命中返回空列表。每项 Map 含 fieldKey / fieldName / fieldType，可选 baseEntityId / comboItems
     */
    public List<Map<String, Object>> resolveFieldKey(String fieldName, String entityType) {
        // A blank name or null entity type returns an empty list at once, which also keeps the
        // empty display name from ever matching below.
        if (fieldName == null || fieldName.trim().isEmpty() || entityType == null) {
            return Collections.emptyList();
        }
        String trimmedName = fieldName.trim();
        // Metadata comes from the entity type id alone, so no form view is needed here.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        if (mainEntityType == null) {
            logger.error("resolveFieldKey: entityType not found, entityType={}", entityType);
            return Collections.emptyList();
        }

        // 第一轮：主实体精确匹配（优先）
        Map<String, Object> exactResult = matchField(mainEntityType.getFields(), trimmedName, true);
        // Search order: an exact match on the main entity, then an exact match in each sub-entity,
        // then contains-matches everywhere. The first exact hit returns a single-element list.
        if (exactResult != null) {
            return Collections.singletonList(exactResult);
        }

        // 第二轮：子实体精确匹配
        for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
            // Sub-entities are compared to the main entity by key and skipped, so main-entity
            // fields are not searched twice.
            if (entry.getKey().equals(mainEntityType.getName())) {
                continue;
            }
            exactResult = matchField(entry.getValue().getFields(), trimmedName, true);
            if (exactResult != null) {
                return Collections.singletonList(exactResult);
            }
        }

        // 第三轮：模糊匹配，收集所有命中项（如"开始日期"命中多个字段）
        List<Map<String, Object>> fuzzyResults = new ArrayList<>();
        // 主实体模糊匹配
        collectMatchFields(fuzzyResults, mainEntityType.getFields(), trimmedName);
        // 子实体模糊匹配
        for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
            // Fuzzy results gather across every entity. For example, "开始日期" can return both
            // begindate and companybegindate, and an empty list means nothing matched.
            if (entry.getKey().equals(mainEntityType.getName())) {
                continue;
            }
            collectMatchFields(fuzzyResults, entry.getValue().getFields(), trimmedName);
        }

        return fuzzyResults;
    }

    /**
     * 匹配字段：exact 为 true 时字段显示名与 fieldName 完全一致，否则显示名包含 fieldName 即可，命中即返回。
     *
     * @param fields    待匹配字段集合
     * @param fieldName 字段名称
     * @param exact     是否精确匹配
     * @return 命中的字段信息，无命中返回 null
     */
    private Map<String, Object> matchField(Map<String, IDataEntityProperty> fields, String fieldName, boolean exact) {
        // The first field in map order whose display name matches is returned. A missing display
        // name becomes "", which the non-empty trimmed name never equals or is contained in.
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            IDataEntityProperty prop = entry.getValue();
            String displayName = prop.getDisplayName() != null
                    ? prop.getDisplayName().getLocaleValue() : "";
            boolean matched = exact ? fieldName.equals(displayName) : displayName.contains(fieldName);
            if (matched) {
                return buildFieldResult(prop, displayName);
            }
        }
        return null;
    }

    /**
     * 模糊匹配字段：收集所有显示名包含 fieldName 的字段信息。
     * 用户输入不完整时（如"开始日期"），可命中 begindate、companybegindate 等多个字段，
     * 由调用方展示给用户或 AI 自行选择。
     *
     * @param results   结果累积容器
     * @param fields    待匹配字段集合
     * @param fieldName 字段名称（子串）
     */
    private void collectMatchFields(List<Map<String, Object>> results,
                                    Map<String, IDataEntityProperty> fields,
                                    String fieldName) {
        // Unlike matchField, this keeps every hit instead of stopping at the first.
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            IDataEntityProperty prop = entry.getValue();
            String displayName = prop.getDisplayName() != null
                    ? prop.getDisplayName().getLocaleValue() : "";
            if (displayName.contains(fieldName)) {
                results.add(buildFieldResult(prop, displayName));
            }
        }
    }

    /**
     * 构建字段信息 Map。基础字段（fieldKey/fieldName/fieldType）固定包含；
     * BasedataProp 场景补 baseEntityId；ComboProp 场景补 comboItems 供 AI 后续选值。
     *
     * @param prop        字段属性
     * @param displayName 字段显示名称（调用方已取好，避免重复取）
     * @return 字段信息 Map
     */
    private Map<String, Object> buildFieldResult(IDataEntityProperty prop, String displayName) {
        // fieldKey, fieldName and fieldType are always present; baseEntityId is added only for
        // BasedataProp, and comboItems only for ComboProp.
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("fieldKey", prop.getName());
        result.put("fieldName", displayName);
        result.put("fieldType", resolveFieldType(prop));
        // BasedataProp：补 baseEntityId 供后续 F7 查询直接使用
        if (prop instanceof BasedataProp) {
            result.put("baseEntityId", ((BasedataProp) prop).getBaseEntityId());
        }
        // ComboProp：补 comboItems，供 AI 选择下拉取值
        if (prop instanceof ComboProp) {
            List<Map<String, String>> items = new ArrayList<>(16);
            // Each option becomes a {value, caption} pair, with an empty caption when the option
            // has no name.
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                Map<String, String> m = new LinkedHashMap<>(2);
                m.put("value", item.getValue());
                m.put("caption", item.getName() != null ? item.getName().getLocaleValue() : "");
                items.add(m);
            }
            result.put("comboItems", items);
        }
        return result;
    }

    /**
     * 根据属性类型返回简易字段类型标识：
     * basedata / combo / text / date / decimal / integer / boolean / other
     *
     * @param prop 字段属性
     * @return 字段类型字符串
     */
    private String resolveFieldType(IDataEntityProperty prop) {
        // The checks run in a fixed order and the first matching type wins; any other property
        // type is reported as "other".
        if (prop instanceof BasedataProp) {
            return "basedata";
        } else if (prop instanceof ComboProp) {
            return "combo";
        } else if (prop instanceof TextProp) {
            return "text";
        } else if (prop instanceof DateTimeProp) {
            return "date";
        } else if (prop instanceof DecimalProp) {
            return "decimal";
        } else if (prop instanceof IntegerProp) {
            return "integer";
        } else if (prop instanceof BooleanProp) {
            return "boolean";
        }
        return "other";
    }

}
