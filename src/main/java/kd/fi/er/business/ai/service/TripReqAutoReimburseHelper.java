/*
 * Finds the current user's approved travel requests whose trips have ended and turns them into
 * saved travel reimbursement bills. queryAndAutoReimburse queries the candidates: with exactly one
 * it goes straight to pushReimburse, and with more it returns summaries from buildReqBillInfo so
 * the caller can choose. pushReimburse checks that the requests exist, blocks on live downstream
 * bills, pushes and saves through doPush and keeps the fully pushed requests. It then maps the
 * newly created bills back to their requests and runs initSmartReimBill on each one, which drives
 * the AI invoice plugin and saves. Outcomes go back as string-keyed maps with a success flag
 * rather than as exceptions, and saved bills are rendered as VOs with per-trip amount breakdowns.
 */
package kd.fi.er.business.ai.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.ai.service.dto.TripReimburseBillVO;
import kd.fi.er.business.ai.service.dto.TripReimburseTripEntryVO;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceQuickReimService;
import kd.fi.er.business.invoicecloud.v2.service.QuickReimEvent;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能报销辅助类
 * <p>
 * 拆分为两个独立步骤：
 * <ol>
 *   <li>查询可报销的出差申请</li>
 *   <li>执行下推 + 初始化报销单</li>
 * </ol>
 */
public class TripReqAutoReimburseHelper {

    private static final Log logger = LogFactory.getLog(TripReqAutoReimburseHelper.class);

    /**
     * Source entity for the push; it is also queried for existence and downstream checks and
     * passed to the tracker lookups.
     */
    private static final String SOURCE_ENTITY = "er_tripreqbill_inter";
    /**
     * Target entity used as the push target, the form for the initialisation view, the source of
     * the main table id and the type used to load bills for display.
     */
    private static final String TARGET_ENTITY = "er_tripreimburse_cardgrid";

    /** 订票单实体常量 */
    private static final String ORDER_PLANE   = "er_planebill";
    /**
     * Each order constant is compared for equality with a detail's orderformid in
     * buildTripEntryVO; a detail with any other form id adds to none of the four order totals.
     */
    private static final String ORDER_TRAIN   = "er_trainbill";
    private static final String ORDER_HOTEL   = "er_hotelbill";
    private static final String ORDER_VEHICLE = "er_vehiclebill";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private TripReqAutoReimburseHelper() {}

    // ======================== 智能报销：外部入口 ========================

    /**
     * 查询并自动报销
     * <p>
     * 即时查询当前登录人已审核且行程结束的出差申请，查询条件：
     * <ul>
     *   <li>申请人/创建人/项目负责人是当前用户</li>
     *   <li>审核状态为已审核（billstatus=E）</li>
     *   <li>行程结束日期 &lt; 今天</li>
     *   <li>业务类型 biztype=1</li>
     * </ul>
     * 仅查到一张单据时自动下推 + 初始化报销单，查到多张时返回单据列表供选择。
     *
     * @return Map 包含 success, count, pushed（是否已自动下推), message, data
     */
    public static Map<String, Object> queryAndAutoReimburse() {
        // Shared result map; every return path sets success, and the other keys depend on which
        // branch ends the call.
        Map<String, Object> result = new HashMap<>(4);
        try {
            // todayStart is midnight of the current day in the server's default zone, so the
            // renddate filter below keeps only trips that ended on a previous day; a trip ending
            // today is not picked up.
            long userId = RequestContext.get().getCurrUserId();
            Date todayStart = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());

            // 查询条件：当前登录人相关 + 已审核 + 行程结束 + biztype=1
            QFilter filter = new QFilter("applier", "=", userId)
                    .or(new QFilter("creator", "=", userId))
                    .or(new QFilter("projectower.fbasedataid_id", "=", userId));
            // The three user conditions are combined first, and the status, end-date and biztype
            // conditions are then added to that combined filter.
            filter = filter.and(new QFilter("billstatus", "=", "E"))
                    .and(new QFilter("renddate", "<", todayStart))
                    .and(new QFilter("biztype", "=", "1"));

            // Only ids are fetched here; the distinct step below collapses any id that comes back
            // in more than one row.
            DynamicObjectCollection idRows = QueryServiceHelper.query(SOURCE_ENTITY, "id", new QFilter[]{filter});

            // No candidates is still a success: count 0, pushed false and an empty data list, with
            // no message key.
            if (idRows.isEmpty()) {
                result.put("success", Boolean.TRUE);
                result.put("count", 0);
                result.put("pushed", Boolean.FALSE);
                result.put("data", new ArrayList<>());
                return result;
            }

            List<Long> candidateIds = idRows.stream()
                    .map(row -> row.getLong("id"))
                    .distinct()
                    .collect(Collectors.toList());

            // With a single candidate, no choice is needed, so it is pushed at once; count and
            // pushed are written onto pushReimburse's map even when that map reports failure, so
            // callers must read success as well as pushed.
            if (candidateIds.size() == 1) {
                Map<String, Object> pushResult = pushReimburse(candidateIds);
                pushResult.put("count", 1);
                pushResult.put("pushed", Boolean.TRUE);
                return pushResult;
            }

            // Two or more candidates are loaded with only the header and trip-entry fields that
            // buildReqBillInfo reads for route and period.
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    SOURCE_ENTITY,
                    "id,billno,description,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate",
                    new QFilter[]{new QFilter("id", "in", candidateIds)});

            List<Map<String, Object>> dataList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                dataList.add(buildReqBillInfo(bill));
            }

            result.put("success", Boolean.TRUE);
            // count comes from the loaded bills, not from candidateIds.
            result.put("count", dataList.size());
            result.put("pushed", Boolean.FALSE);
            result.put("data", dataList);

        } catch (Exception e) {
            // On any exception the map holds only success false and the exception message; count,
            // pushed and data are absent.
            logger.error("queryAndAutoReimburse error", e);
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 下推并初始化报销单（第二步）
     * <p>
     * 根据出差申请单 ID 执行智能下推并初始化、保存生成的报销单，
     * 返回报销单 ID 和前端展示所需的出差行程信息。
     *
     * @param reqBillIds 出差申请单数据库 ID 列表，必填
     * @return Map 包含 success, billIds/reimBillInfos/partialErrors(成功时), message(失败时), existDownstreamBills(已有下游时)
     */
    public static Map<String, Object> pushReimburse(List<Long> reqBillIds) {
        Map<String, Object> result = new HashMap<>(4);

        // A null or empty list fails at once, before any query runs.
        if (reqBillIds == null || reqBillIds.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "reqBillIds is required");
            return result;
        }

        try {
            // 1) 校验出差申请单存在性（批量）
            Set<Long> existingIds = QueryServiceHelper.query(SOURCE_ENTITY, "id",
                            new QFilter[]{new QFilter("id", "in", reqBillIds)})
                    .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
            // Any requested id not found rejects the whole batch; for input 5,7 with only 5
            // stored, the message is "bill not found: 7".
            List<Long> missingIds = reqBillIds.stream().filter(id -> !existingIds.contains(id))
                    .collect(Collectors.toList());
            if (!missingIds.isEmpty()) {
                result.put("success", Boolean.FALSE);
                result.put("message", "bill not found: " + ErCommonUtils.join(missingIds, ","));
                return result;
            }

            // 2a) 下游存在性校验（不允许重复下推）：任一申请单已有关联有效报销单则整批阻断
            if (checkExistDownstream(reqBillIds, result)) {
                // checkExistDownstream has already written success, message and
                // existDownstreamBills into result.
                return result;
            }

            logger.info("auto reimburse push start, reqBillIds={}", reqBillIds);

            // 2b) 执行下推
            ConvertOperationResult convertResult = doPush(reqBillIds);
            // A null return means collectSuccessIds wrote the failure into result; a non-null list
            // holds only requests whose push fully succeeded, so partly failed requests drop out
            // of every later step.
            List<Long> successIds = collectSuccessIds(convertResult, result);
            if (successIds == null) {
                return result;
            }

            // 3) 映射【当次下推】生成的报销单与对应的出差申请单
            Set<Long> currentTargetBillIds = convertResult.getTargetBillIds().stream()
                    .map(id -> Long.valueOf(id.toString()))
                    .collect(Collectors.toSet());
            // Target ids from the push are converted through toString into Longs; the main table
            // id lets mapCurrentReimburseToReqs ignore tracker rows that point at other tables of
            // the bill.
            TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(TARGET_ENTITY);
            Map<Long, List<Long>> reimToReqIds = mapCurrentReimburseToReqs(
                    successIds, tableDefine.getTableId(), currentTargetBillIds);
            // The push returned success but no newly created bill could be traced back to a
            // request, which is reported as a failure.
            if (reimToReqIds.isEmpty()) {
                result.put("success", Boolean.FALSE);
                result.put("message", "downstream reimburse bill not found after push");
                return result;
            }

            // 4) 初始化报销单
            //    - 成功：收集报销单 id
            //    - 失败：按报销单关联的 req id 记录错误信息
            HashMap<Long, String> errorMap = new HashMap<>(reimToReqIds.size());
            List<Long> successReimBillIds = new ArrayList<>(reimToReqIds.size());
            // Each reimbursement bill is initialised on its own, so one failure does not stop the
            // others; its error is recorded against every request mapped to that bill, keying
            // errorMap by request id.
            for (Map.Entry<Long, List<Long>> entry : reimToReqIds.entrySet()) {
                String errMsg = initSmartReimBill(entry.getKey());
                if (errMsg == null) {
                    successReimBillIds.add(entry.getKey());
                } else {
                    for (Long reqId : entry.getValue()) {
                        errorMap.put(reqId, errMsg);
                    }
                }
            }

            // When every bill fails, the message is the first value of a HashMap, so which message
            // is returned is not fixed when several bills fail differently.
            if (successReimBillIds.isEmpty()) {
                // 全部失败，取第一条错误信息返回
                result.put("success", Boolean.FALSE);
                result.put("message", errorMap.isEmpty()
                        ? "init reimburse bill failed"
                        : errorMap.values().iterator().next());
                return result;
            }

            // 5) 加载报销单并组装展示信息
            DynamicObject[] bills = BusinessDataServiceHelper.load(successReimBillIds.toArray(),
                    EntityMetadataCache.getDataEntityType(TARGET_ENTITY));
            // Only bills that initialised without error are loaded, with the full entity type so
            // buildReimBillVO can read trip entries and their nested details.
            List<TripReimburseBillVO> reimBillInfos = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                reimBillInfos.add(buildReimBillVO(bill));
            }

            result.put("success", Boolean.TRUE);
            // billIds is a comma-joined string; partialErrors is added only when some bills failed
            // while at least one succeeded.
            result.put("billIds", ErCommonUtils.join(successReimBillIds, ","));
            result.put("reimBillInfos", reimBillInfos);
            if (!errorMap.isEmpty()) {
                result.put("partialErrors", errorMap);
            }

        } catch (Exception e) {
            // Failures after the push become a failure result here; steps already carried out are
            // not undone by this method.
            logger.error("pushReimburse error, reqBillIds={}", reqBillIds, e);
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 下游存在性校验：若传入的出差申请单已存在有效的下游报销单（非废弃态），则阻断下推
     *
     * @return true 表示存在有效下游 → 调用方应直接返回 result
     */
    private static boolean checkExistDownstream(List<Long> reqBillIds, Map<String, Object> result) {
        // company is read per request because the duplicate-push parameter is looked up per
        // company.
        DynamicObjectCollection bills = QueryServiceHelper.query(SOURCE_ENTITY, "id,billno,company",
                new QFilter[]{new QFilter("id", "in", reqBillIds)});
        List<String> billNos = new ArrayList<>();
        List<Map<String, Object>> existDownstreamBills = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // 参数 reqbilltoreimbursecount 为 0 时才校验已有下游报销单
            int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(bill.getLong("company"),"reqbilltoreimbursecount");
            // A bill whose company parameter is nonzero is skipped and can never block the batch.
            if (reqbilltoreimbursecount !=0) {
                continue;
            }
            // The tracker is queried one request at a time, and only links to the reimbursement
            // entity are considered.
            Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills(
                    "er_tripreqbill_inter",
                    new Long[]{bill.getLong("id")});
            HashSet<Long> targetIds = targetBillGroup.get(TARGET_ENTITY);
            if (targetIds == null || targetIds.isEmpty()) {
                continue;
            }
            // A linked reimbursement bill counts as live when its billstatus is anything other
            // than "H".
            DynamicObjectCollection existReimburseBills = QueryServiceHelper.query(TARGET_ENTITY, "id,billno",
                    new QFilter[]{new QFilter("id", "in", targetIds)
                            .and(new QFilter("billstatus", "!=", "H"))});
            if (existReimburseBills.isEmpty()) {
                continue;
            }
            // The request's bill number is listed once, but every live downstream bill gets its
            // own entry; one request with two live reimbursements adds one billNo and two
            // existDownstreamBills entries.
            billNos.add(bill.getString("billno"));
            for (DynamicObject reim : existReimburseBills) {
                Map<String, Object> downstream = new HashMap<>(2);
                downstream.put("billId", String.valueOf(reim.getLong("id")));
                downstream.put("billNo", reim.getString("billno"));
                existDownstreamBills.add(downstream);
            }
        }
        // Nothing blocks, so result is left untouched and the caller continues.
        if (existDownstreamBills.isEmpty()) {
            return false;
        }
        logger.info("pushReimburse blocked: reqBills={} already have downstream reimburse bills={}",
                billNos, existDownstreamBills);
        // A single blocked request stops the whole batch, including requests that have no
        // downstream bill.
        result.put("success", Boolean.FALSE);
        result.put("message", String.format("Tripreq \"%s\" already reimbursed.", ErCommonUtils.join(billNos, ",")));
        result.put("existDownstreamBills", existDownstreamBills);
        return true;
    }

    /**
     * 把单张报销单对象组装为强类型 VO。
     * 出差行程按分录顺序编号，每段含各项费用汇总 + 补贴 + 企业支付合计。
     */
    private static TripReimburseBillVO buildReimBillVO(DynamicObject bill) {
        // The current user's id and the bill currency drive every amount formatted for this bill
        // and its trip entries.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject currency = bill.getDynamicObject("currency");

        TripReimburseBillVO vo = new TripReimburseBillVO();
        vo.setReimBillId(String.valueOf(ErCommonUtils.getPk(bill)));
        vo.setReimBillNo(bill.getString("billno"));
        vo.setDescription(bill.getString("description"));
        vo.setReimAmount(AmountFormatsUtil.formatMoneyByUser(currUserId, currency,
                bill.getBigDecimal("amount")));

        DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
        List<TripReimburseTripEntryVO> entryVOs = new ArrayList<>(tripEntries.size());
        // index is the 1-based entry position, so the first trip entry is numbered 1.
        for (int i = 0; i < tripEntries.size(); i++) {
            entryVOs.add(buildTripEntryVO(tripEntries.get(i), i + 1, currUserId, currency));
        }
        vo.setTripEntries(entryVOs);
        return vo;
    }

    /**
     * Expense item attribute codes whose detail amounts are summed into the subsidy total.
     */
    private static final Set<String> SUBSIDY_ATTRIBUTES = new HashSet<>(
            Arrays.asList("1", "9", "10"));

    private static TripReimburseTripEntryVO buildTripEntryVO(DynamicObject tripEntry,
            int index, long currUserId, DynamicObject currency) {
        TripReimburseTripEntryVO vo = new TripReimburseTripEntryVO();
        vo.setIndex(index);

        vo.setFromPlace(ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from")));
        vo.setToPlace(ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to")));

        String startDate = TripCommonUtil.DateToShortStr(tripEntry.getDate("startdate"));
        String endDate = TripCommonUtil.DateToShortStr(tripEntry.getDate("enddate"));
        vo.setStartDate(startDate);
        vo.setEndDate(endDate);

        // days stays 0 when either date renders empty; otherwise the count is inclusive: start on
        // the 1st and end on the 3rd gives a difference of 2, plus 1, for 3 days.
        long days = 0;
        if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)) {
            // Parsing with ISO_LOCAL_DATE requires DateToShortStr to produce ISO year-month-day
            // text, or LocalDate.parse throws.
            DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE;
            days = ChronoUnit.DAYS.between(
                    LocalDate.parse(startDate, formatter),
                    LocalDate.parse(endDate, formatter)) + 1;
        }
        vo.setDays(days);

        // All six totals start at zero, so an entry without details still formats six zero
        // amounts.
        BigDecimal planeMonth = BigDecimal.ZERO;
        BigDecimal trainMonth = BigDecimal.ZERO;
        BigDecimal hotelMonth = BigDecimal.ZERO;
        BigDecimal vehicleMonth = BigDecimal.ZERO;
        BigDecimal subsidy = BigDecimal.ZERO;
        BigDecimal enterprisePayTotal = BigDecimal.ZERO;

        DynamicObjectCollection details = tripEntry.getDynamicObjectCollection("entryentity");
        for (DynamicObject detail : details) {
            BigDecimal amount = detail.getBigDecimal("entryappamount");

            // Only details whose itemfrom is "3" are sorted by order form, while the settlement
            // and subsidy checks below run for every detail; one detail can therefore count in
            // several totals, such as a hotel order detail with settlementtype "2" adding to both
            // the hotel and enterprise totals.
            if ("3".equals(detail.getString("itemfrom"))) {
                String orderFormId = detail.getString("orderformid");
                if (ORDER_PLANE.equals(orderFormId)) {
                    planeMonth = planeMonth.add(amount);
                } else if (ORDER_TRAIN.equals(orderFormId)) {
                    trainMonth = trainMonth.add(amount);
                } else if (ORDER_HOTEL.equals(orderFormId)) {
                    hotelMonth = hotelMonth.add(amount);
                } else if (ORDER_VEHICLE.equals(orderFormId)) {
                    vehicleMonth = vehicleMonth.add(amount);
                }
            }

            // The enterprise-pay total adds every detail with settlementtype "2", whatever its
            // source or order form.
            if ("2".equals(detail.getString("settlementtype"))) {
                enterprisePayTotal = enterprisePayTotal.add(amount);
            }

            DynamicObject expenseItem = detail.getDynamicObject("expenseitem");
            // Details without an expense item never add to the subsidy.
            if (expenseItem != null
                    && SUBSIDY_ATTRIBUTES.contains(expenseItem.getString("attribute"))) {
                subsidy = subsidy.add(amount);
            }
        }

        // Every total uses the bill's currency and the current user's formatting, so the VO
        // carries display strings rather than numbers.
        vo.setPlaneAmount(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, planeMonth));
        vo.setTrainAmount(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, trainMonth));
        vo.setHotelAmount(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, hotelMonth));
        vo.setVehicleAmount(
                AmountFormatsUtil.formatMoneyByUser(currUserId, currency, vehicleMonth));
        vo.setSubsidyAmount(AmountFormatsUtil.formatMoneyByUser(currUserId, currency, subsidy));
        vo.setEnterprisePayTotal(
                AmountFormatsUtil.formatMoneyByUser(currUserId, currency, enterprisePayTotal));
        return vo;
    }

    // ======================== 内部方法 ========================

    /** AI 插件名称，用于从插件代理中查找智能导入发票插件 */
    private static final String AI_PLUGIN_NAME =
            "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForNewTripReimPCAiPlugin";
    /** 行程标准控制插件名称关键字，智能报销后通过 ClientCallBack 通知其刷新 */
    private static final String TRIP_STAND_PLUGIN_KEYWORD = "TripStandControlFormPlugin";
    /**
     * Sent unchanged as the callback content to the trip standard plugin in triggerSmartReimburse.
     */
    private static final String REFRESH_TRIP_STAND_CALLBACK = "Re:{d:-1,t:-1}";

    /**
     * 初始化智能报销单并保存。
     * <p>
     * 构建报销单视图 → 加载报销单 → 触发 {@code afterBindData} →
     * 调用 {@link #triggerSmartReimburse} 触发智能报销流程 →
     * 通过 {@code view.invokeOperation("save", option)} 保存。
     *
     * @param reimBillId 报销单 id
     * @return 成功返回 null，失败返回错误信息
     */
    private static String initSmartReimBill(Long reimBillId) {
        Map<String, Object> customParams = new HashMap<>(2);
        // 添加随请求发送的自定义变量
        customParams.put("enablestep", 2);

        // The view is created before the try block so the finally block closes it on every path,
        // including failures.
        IFormView view = ErAIUtils.createView(TARGET_ENTITY, customParams);
        try {
            // 加载报销单模型
            IDataModel model = ErAIUtils.getModel(view, reimBillId);
            // Steps run in a fixed order on this view: load the bill, flag the entity state, fire
            // afterBindData, run the AI plugin, then save, so the save writes whatever the plugins
            // changed on the model.
            model.getDataEntity().getDataEntityState().setPushChanged(true);

            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view
                    .getService(FormViewPluginProxy.class);
            // 触发afterbinddata
            pluginProxy.fireAfterBindData(new EventObject(view));
            triggerSmartReimburse(pluginProxy);

            // step1： 添加操作参数 - 忽略模态框提示，直接进行保存操作
            OperateOption option = OperateOption.create();
            // These three option variables travel with the save operation; the existing step
            // comment gives their purpose.
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("ignoreinteraction", "true");

            // step2： 执行保存操作
            OperationResult saveResult = view.invokeOperation("save", option);
            // A failed save returns, in order of preference, the first error or validation
            // message, then a non-blank result message, then "save failed".
            if (!saveResult.isSuccess()) {

                // 获取第一条操作错误信息
                List<IOperateInfo> errorInfos = saveResult.getAllErrorOrValidateInfo();
                if (errorInfos != null && !errorInfos.isEmpty()) {
                    return errorInfos.get(0).getMessage();
                }

                // 获取操作结果消息
                if (StringUtils.isNotBlank(saveResult.getMessage())) {
                    return saveResult.getMessage();
                }
                return "save failed";
            }

            // Returning null signals success; pushReimburse treats any non-null value as this
            // bill's error.
            return null;

        } catch (Exception e) {
            // Exceptions are logged and returned as their message, so one bad bill does not stop
            // the loop in pushReimburse.
            logger.error("initSmartReimBill error, reimBillId={}", reimBillId, e);
            return e.getMessage();
        } finally {
            view.close();
        }
    }

    /**
     * 触发智能报销流程
     * <p>
     * 先调用 AI 插件的 {@code beforeItemClick} 做前置校验，未取消时通过
     * {@link IInvoiceQuickReimService#quickReim} 触发智能报销。
     * <p>
     * 完成后通知行程标准控制插件刷新。
     *
     * @param pluginProxy 报销单表单的插件代理
     */
    private static void triggerSmartReimburse(FormViewPluginProxy pluginProxy) {
        // The plugin is looked up by its full class name; when it is absent or does not implement
        // the quick reimbursement interface, the method returns and the bill is saved without
        // smart reimbursement.
        IFormPlugin aiPlugin = pluginProxy.getPlugin(AI_PLUGIN_NAME);
        if (!(aiPlugin instanceof IInvoiceQuickReimService)) {
            logger.info("triggerSmartReimburse: AI plugin not found, skip, plugin={}", AI_PLUGIN_NAME);
            return;
        }

        // 前置校验：被取消则跳过
        BeforeItemClickEvent beforeEvent = new BeforeItemClickEvent(aiPlugin,
                "ainewimportinvoice", "ainewimportinvoice");
        // beforeItemClick is called directly with an event built for the "ainewimportinvoice"
        // item, letting the plugin's own checks cancel the run.
        aiPlugin.beforeItemClick(beforeEvent);
        if (beforeEvent.isCancel()) {
            logger.info("triggerSmartReimburse: pre-check cancelled, skip smart reimburse");
            return;
        }

        // A quickReim failure is logged and swallowed so the caller still goes on to save.
        try {
            ((IInvoiceQuickReimService) aiPlugin).quickReim(new QuickReimEvent("ainewimportinvoice"));
            logger.info("triggerSmartReimburse: smart reimburse triggered");
        } catch (Exception e) {
            logger.error("triggerSmartReimburse: quickReim failed, skip smart reimburse", e);
        }

        // Reached after quickReim succeeds or fails, but not after an early return; only the first
        // plugin whose name contains the keyword gets the callback.
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            if (plugin.getPluginName().contains(TRIP_STAND_PLUGIN_KEYWORD)) {
                plugin.clientCallBack(new ClientCallBackEvent(new Object(), REFRESH_TRIP_STAND_CALLBACK));
                break;
            }
        }
    }

    /**
     * 基于 botp 的 dirtTargetBills 把【当次下推】产生的报销单映射到对应 req。
     * <p>
     * 仅保留报销单主表的行，且报销单 id 须在当次下推实际创建的报销单 id 中；
     * 每个 req 只取第一条满足条件的报销单。
     *
     * @param successIds           本次下推成功的 req id
     * @param reimburseTableId     报销单主表 id（用于过滤非主表）
     * @param currentReimburseIds  当次下推实际创建的报销单 id（来自 convertResult.getTargetBillIds()）
     * @return key=报销单 id, value=对应的出差申请单 id 列表
     */
    private static Map<Long, List<Long>> mapCurrentReimburseToReqs(List<Long> successIds,
            Long reimburseTableId, Set<Long> currentReimburseIds) {
        // The tracker result is keyed by source request id, each with the target rows that request
        // produced.
        Map<Long, List<BFRow>> dirtMap = BFTrackerServiceHelper.findDirtTargetBills(SOURCE_ENTITY,
                successIds.toArray(new Long[0]));
        Map<Long, List<Long>> reimToReqIds = new HashMap<>();
        // With no tracker data or no ids from this push, an empty map is returned, which
        // pushReimburse reports as failure.
        if (dirtMap == null || dirtMap.isEmpty() || currentReimburseIds.isEmpty()) {
            return reimToReqIds;
        }
        for (Map.Entry<Long, List<BFRow>> entry : dirtMap.entrySet()) {
            for (BFRow bfRow : entry.getValue()) {
                BFRowId idRow = bfRow.getId();
                Long reimBillId = idRow.getBillId();
                // Rows from other tables of a bill are skipped, so only main-table rows can map a
                // bill.
                if (!Objects.equals(reimburseTableId, idRow.getMainTableId())) {
                    continue;
                }
                // 仅纳入本次下推创建的报销单 id
                if (!currentReimburseIds.contains(reimBillId)) {
                    continue;
                }
                // After the first matching row a request stops, so each request maps to at most
                // one bill, while requests merged into one bill share its key: requests 1 and 2
                // both pushed into bill 9 give {9: [1, 2]}.
                reimToReqIds.computeIfAbsent(reimBillId, k -> new ArrayList<>()).add(entry.getKey());
                break;
            }
        }
        return reimToReqIds;
    }

    private static ConvertOperationResult doPush(List<Long> reqBillIds) {
        // Push arguments carry the app id, the source and target entities and one selected row per
        // request id.
        PushArgs pushArgs = PushArgsFactory.newInstances();
        pushArgs.setAppId("tra");
        pushArgs.setSourceEntityNumber(SOURCE_ENTITY);
        pushArgs.setTargetEntityNumber(TARGET_ENTITY);

        List<ListSelectedRow> selectedRows = Lists.newArrayListWithCapacity(reqBillIds.size());
        for (Long billId : reqBillIds) {
            // Null ids are skipped, so they produce no selected row.
            if (billId != null) {
                selectedRows.add(new ListSelectedRow(billId));
            }
        }
        pushArgs.setSelectedRows(selectedRows);
        // The conversion report must be built, or collectSuccessIds would find no billReports to
        // read.
        pushArgs.setBuildConvReport(true);

        Map<String, String> customParams = pushArgs.getCustomParams();
        // These custom parameters pass the push operation key and an automatic-push flag along
        // with the conversion.
        customParams.put("botp_push_op_key", "pushtoreimburse");
        customParams.put("cosmicAutoPush", "true");

        // The result carries both the per-source reports read by collectSuccessIds and the target
        // ids read in pushReimburse.
        return ConvertServiceHelper.pushAndSave(pushArgs);
    }

    /**
     * 从下推结果的 billReports 中收集下推成功的出差申请单 ID。
     * <p>
     * 全部失败时把失败信息写入 result 并返回 null。
     */
    private static List<Long> collectSuccessIds(ConvertOperationResult convertResult,
            Map<String, Object> result) {
        // A null result is treated as a failed push.
        if (convertResult == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "push result is null");
            return null;
        }

        List<Long> successIds = new ArrayList<>();
        StringBuilder errorMsg = new StringBuilder();
        List<SourceBillReport> billReports = convertResult.getBillReports();
        // The source entity type is needed so each failed report can build its summary text.
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(SOURCE_ENTITY);
        if (billReports != null) {
            for (SourceBillReport billReport : billReports) {
                // Only fully successful reports count; each failure summary is appended with no
                // separator between them.
                if (billReport.isFullSuccess()) {
                    successIds.add(Long.valueOf(billReport.getBillId().toString()));
                } else {
                    String failMsg = billReport.buildSummary(srcType);
                    logger.info("smart reimburse push failed: {}", failMsg);
                    errorMsg.append(failMsg);
                }
            }
        }

        if (successIds.isEmpty()) {
            result.put("success", Boolean.FALSE);
            // The message prefers the joined failure summaries, then the push result's own
            // message, then "push failed".
            String msg = errorMsg.length() > 0 ? errorMsg.toString() : convertResult.getMessage();
            result.put("message", StringUtils.isNotBlank(msg) ? msg : "push failed");
            return null;
        }

        return successIds;
    }

    /**
     * 构建出差申请单展示信息（billId, billNo, description, tripCity, tripPeriod）
     */
    private static Map<String, Object> buildReqBillInfo(DynamicObject bill) {
        Map<String, Object> info = new HashMap<>(8);
        info.put("billId", String.valueOf(bill.getLong("id")));
        info.put("billNo", bill.getString("billno"));
        info.put("description", bill.getString("description"));

        DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
        StringBuilder cityBuilder = new StringBuilder();
        Date minStart = null;
        Date maxEnd = null;
        for (DynamicObject entry : tripEntry) {
            String from = ErCommonUtils.getDynObjLocalName(entry.getDynamicObject("from"));
            String to = ErCommonUtils.getDynObjLocalName(entry.getDynamicObject("to"));
            // An entry with both place names blank is left out; the others are joined with a
            // full-width semicolon, so entries A→B and B→C give "A→B；B→C".
            if (StringUtils.isNotBlank(from) || StringUtils.isNotBlank(to)) {
                if (cityBuilder.length() > 0) {
                    cityBuilder.append("；");
                }
                cityBuilder.append(from).append("→").append(to);
            }
            Date start = entry.getDate("startdate");
            Date end = entry.getDate("enddate");
            // Across all entries the earliest start and latest end are kept, ignoring null dates,
            // so the period covers the whole trip.
            if (start != null && (minStart == null || start.before(minStart))) {
                minStart = start;
            }
            if (end != null && (maxEnd == null || end.after(maxEnd))) {
                maxEnd = end;
            }
        }
        info.put("tripCity", cityBuilder.toString());
        info.put("tripPeriod", formatPeriod(minStart, maxEnd));
        return info;
    }

    private static String formatPeriod(Date start, Date end) {
        String s = TripCommonUtil.DateToShortStr(start);
        String e = TripCommonUtil.DateToShortStr(end);
        // When both dates render empty the period is blank; otherwise both sides are joined with "
        // ~ ", even if one side is empty.
        if (s.isEmpty() && e.isEmpty()) {
            return "";
        }
        return s + " ~ " + e;
    }
}
