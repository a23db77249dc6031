/*
 * Checks whether selected source bills may be pushed to a downstream bill from the mobile AI
 * assistant, builds and sends the travel single-sign-on card, and prepares mobile list display
 * parameters. checkToDoReimLogic loads the selected bills, runs checks chosen by source bill type
 * and returns the first failure message, or an empty string when pushing may go ahead.
 * sendTripLoginInfoMsg optionally gates on an approval whitelist, then relies on
 * genTripLoginInfoMsg to turn enabled workbench menus into a single jump card. showMobileList is
 * independent and only fills a MobileListShowParameter.
 */
package kd.fi.er.business.utils;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * AI助手工具类
 */
public class ErAIUtils {

    /**
     * Shared by the static methods to record why a check or message build stopped early.
     */
    private static final Log logger = LogFactory.getLog(ErAIUtils.class);
    /**
     * AI推下游单据支持性校验
     *
     * @param srcBilltype 来源单据实体标识
     * @param targetBillType 目标单据实体标识
     * @param billIdNoMap 待推的单据id
     * @return 校验不通过时的提示信息，校验通过时为空串
     */
    public static String checkToDoReimLogic(String srcBilltype, String targetBillType, Map<Long, String> billIdNoMap) {
        // A blank type or empty id map returns a generic request-error message rather than an
        // empty string, so the caller treats it as a failure instead of a pass.
        if (org.apache.commons.lang3.StringUtils.isBlank(srcBilltype) || billIdNoMap == null || billIdNoMap.isEmpty()) {
            logger.info("billtype or billids is null {}", srcBilltype);
            return ResManager.loadKDString("请求连接出现异常。", "ErrorHandle_9", "fi-er-business");
        }
        // The map keys are the bill ids; the values are bill numbers, used only in the daily-apply
        // message.
        List<Long> idList = new ArrayList<>();
        billIdNoMap.keySet().forEach(id -> idList.add(id));
        QFilter qFilter = new QFilter("id", "in", idList);
        // The result is keyed by primary key; if none of the ids load, the method returns an empty
        // string and the push is allowed.
        Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache(srcBilltype, new QFilter[]{qFilter});
        if (billMap == null || billMap.size() <= 0) {
            return "";
        }
        List<DynamicObject> bills = billMap.values().stream().collect(Collectors.toList());
        // Each case returns at the first failed rule; falling out of the switch means every rule
        // for that type passed.
        switch (srcBilltype) {
            case "er_tripreqbill":
                // When this helper returns true for the selected ids, the whole selection is
                // rejected before any per-bill check runs.
                if (TripReimburseTypeControlUtils.companyIsSame(idList)) {
                    return ResManager.loadKDString("当前选择的出差申请单的申请人公司不一致，请重新选择。", "TripReqList_9", "fi-er-formplugin");
                }
                for (DynamicObject tripReqBill : bills) {
                    // The parameter is read per bill, using that bill's company, so bills from
                    // different companies may take different paths.
                    int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(tripReqBill.getDynamicObject("company")),
                            "reqbilltoreimbursecount");
                    // Only when the parameter is 0 does the unused-order warning apply; a
                    // non-blank warning for any one bill stops the check.
                    if (reqbilltoreimbursecount == 0) {
                        List<Object> reqBillList = new ArrayList<>();
                        reqBillList.add(tripReqBill);
                        String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(warningStr)) {
                            return warningStr;
                        }
                    }
                    DynamicObject company = tripReqBill.getDynamicObject("company");
                    // Falls back to the default root org when the bill has no company, so the loan
                    // check type lookup always gets an id.
                    Long companyid = OrgRootOrgUtil.getDefaultRootOrgId(1L);
                    if (company != null) {
                        companyid = company.getLong("id");
                    }
                    Object LoanCheckType = ErCommonUtils.getLoanCheckType(companyid);
                    // A missing loan check type is treated as "1", which turns on the
                    // multi-currency test below.
                    String loanType = (LoanCheckType == null ? "1" : LoanCheckType.toString());
                    if (org.apache.commons.lang3.StringUtils.equals(loanType, "1")) {
                        DynamicObjectCollection tripEntry = tripReqBill.getDynamicObjectCollection("tripentry");
                        Set<Object> tripCurrencySet = new HashSet<>();
                        for (DynamicObject tripEntryItem : tripEntry) {
                            // A null currency is added as its own value, so one entry with a
                            // currency and one without make the set size 2 and reject the bill.
                            Object tripCurrency = tripEntryItem.get("tripcurrency");
                            tripCurrencySet.add(tripCurrency);
                        }
                        if (tripCurrencySet.size() > 1) {
                            return ResManager.loadKDString("多币种出差申请借款单的报销，请使用PC端操作。", "TripReqList_3", "fi-er-formplugin");
                        }
                    }
                }
                break;
            case "er_dailyapplybill":
                for (DynamicObject dailyApplyBill : bills) {
                    DynamicObjectCollection entries = dailyApplyBill.getDynamicObjectCollection("expenseentryentity");
                    if (entries != null && entries.size() > 0) {
                        // A missing entry currency maps to 0L, so entries with currency 7 and no
                        // currency give {7, 0} and the bill is rejected as multi-currency.
                        Set<Long> currencyIdSet = entries.stream().map(v -> v.getDynamicObject("entrycurrency") == null
                                ? 0L : (Long) v.getDynamicObject("entrycurrency").getPkValue()).collect(Collectors.toSet());
                        if (currencyIdSet != null && currencyIdSet.size() > 1) {
                            // 费用申请单存在多个币种。移动端不支持多币种报销，请前往PC端报销。
                            return ResManager.loadKDString("费用申请单存在多个币种。移动端不支持多币种报销，请前往PC端报销。",
                                    "ErDailyApplyBillListPlugin_4", "fi-er-formplugin");
                        }
                    }
                }
                // This runs once over all selected ids after the currency loop; when any of them
                // has a daily loan downstream, the message is built from the whole collection of
                // bill numbers.
                boolean flag = BotpDrawServiceUtil.existDownBill(billIdNoMap, "er_dailyapplybill", "er_dailyloanbill");
                if (flag) {
                    // 单据%s关联有借款，请从对应借款单下推。
                    return String.format(ResManager.loadKDString("%s关联有借款，请从对应借款单下推。", "ErDailyApplyBillListPlugin_5", "fi-er-formplugin"),
                            billIdNoMap.values());
                }
                break;
            case "er_applyprojectbill":
                // Both sets live outside the bill loop, so units and cost companies are compared
                // across all selected project bills, not just within one.
                Set<Long> unitIdSet = new HashSet<>();
                Set<Long> companyIdSet = new HashSet<>();
                for (DynamicObject projectBill : bills) {
                    DynamicObjectCollection entityCollection = projectBill.getDynamicObjectCollection("expenseentryentity");
                    if (entityCollection != null && entityCollection.size() > 0) {
                        // Missing units map to 0L, so an entry without a unit next to one with
                        // unit 5 already counts as two units.
                        Set<Long> idSet = entityCollection.stream().map(v -> v.getDynamicObject("entrywlunit") == null
                                ? 0L : (Long) v.getDynamicObject("entrywlunit").getPkValue()).collect(Collectors.toSet());
                        if (idSet != null && !idSet.isEmpty()) {
                            unitIdSet.addAll(idSet);
                        }
                        if (unitIdSet.size() > 1) {
                            // 移动端不支持立项多往来单位报销，请前往PC端进行操作。
                            return ResManager.loadKDString("移动端不支持立项多往来单位报销，请前往PC端进行操作。",
                                    "ERDailyloanMobileListPlugin_5", "fi-er-formplugin");
                        }
                        Set<Long> idSet1 = entityCollection.stream().map(v -> v.getDynamicObject("entrycostcompany") == null
                                ? 0L : (Long) v.getDynamicObject("entrycostcompany").getPkValue()).collect(Collectors.toSet());
                        if (idSet1 != null && !idSet1.isEmpty()) {
                            companyIdSet.addAll(idSet1);
                        }
                        if (companyIdSet.size() > 1) {
                            // 移动端不支持立项多核算组织报销，请前往PC端进行操作。
                            return ResManager.loadKDString("移动端不支持立项多核算组织报销，请前往PC端进行操作。",
                                    "ERDailyloanMobileListPlugin_6", "fi-er-formplugin");
                        }
                    }
                    // The bill number is passed as the argument that fills the %s placeholder in
                    // the message.
                    if (PublicUpBillUtil.publicreimHasDownBill((Long) projectBill.getPkValue())) {
                        // 单据“%s”已存在在途下游单据，不允许再推对公报销单。
                        return ResManager.loadKDString("单据“%s”已存在在途下游单据，不允许再推对公报销单。",
                                "ProjectPushValidatePlugin_1", "fi-er-formplugin", projectBill.getString("billno"));
                    }
                    // Checked after the public reimbursement test, so a bill with both kinds of
                    // downstream bill reports the first message.
                    if (PublicUpBillUtil.hasDownOnwayRepayBills(srcBilltype, (Long) projectBill.getPkValue())) {
                        // 单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。
                        return ResManager.loadKDString("单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。",
                                "ProjectPushValidatePlugin_2", "fi-er-formplugin", projectBill.getString("billno"));
                    }
                }
                break;
            case "er_contractbill":
                // One call covers all selected contracts; any on-way public reimbursement among
                // them blocks the entire selection.
                List listpub = ContractUtil.checkHasOnWayBills(idList.toArray(new Long[idList.size()]), "publicreimburse");
                if (listpub.size() > 0) {
                    //存在未完成的下游单据，请先完成流程后再进行操作报销。
                    return ResManager.loadKDString("存在未完成的下游单据，请先完成流程后再进行操作报销。"
                            , "ER-P-753562", "fi-er-business");
                }
                // These sets collect values that must match across several contracts; a size above
                // 1 means the selection mixes values.
                Set<Boolean> frameContractSet = Sets.newHashSetWithExpectedSize(1);
                Set<Boolean> iscurencySet = Sets.newHashSetWithExpectedSize(1);
                Set<Long> companySet = Sets.newHashSetWithExpectedSize(1);
                Set<Long> costcompanySet = Sets.newHashSetWithExpectedSize(1);
                Set<String> partbtypeSet = Sets.newHashSetWithExpectedSize(1);
                Set<String> partb = Sets.newHashSetWithExpectedSize(1);
                Set<String> errFields = new HashSet<>();
                // Row counter for the project-contract message; it only advances after a bill
                // passes every per-bill check.
                int i = 0;
                for (DynamicObject contractbill : bills) {
                    String contractType = SystemParamterUtil.getRelationContract(contractbill.getDynamicObject("company") != null
                            ? (Long) contractbill.getDynamicObject("company").getPkValue() : 0L);
                    frameContractSet.add(contractbill.getBoolean("frameworkcontract"));
                    // Counting from the loop, if the third bill has relation type "0", i is 2 and
                    // the message names row 3.
                    if ("0".equals(contractType)) {
                        return String.format(ResManager.loadKDString("第%1$s行单据，集成设置关联合同为项目云合同，合同台账不允许下推对公单据。"
                                , "ContractBillList_5", "fi-er-formplugin"), i + 1);
                    }
                    // The end-date rule applies only when the configuration returns false.
                    Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
                    if (!contractdeadlinecontrol && contractbill.getDate("enddate") != null) {
                        // Both dates go through a string round trip to drop the time of day, so a
                        // contract ending today still passes and one that ended yesterday fails.
                        Date enddate = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(contractbill.getDate("enddate"))
                                , "yyyy-MM-dd");
                        Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date())
                                , "yyyy-MM-dd");
                        if (now.after(enddate)) {
                            return String.format(ResManager.loadKDString("单据“%1$s”已超过合同截止日期，无法下推“%2$s”。"
                                    , "ContractBillList_21", "fi-er-formplugin"), contractbill.getString("billno")
                                    , ResManager.loadKDString("对公报销单", "ApplyPayMobEdit_1", "fi-er-formplugin"));
                        }
                    }
                    // Tested inside the loop, so a mix of framework and non-framework contracts is
                    // reported as soon as the second kind appears.
                    if (frameContractSet.size() > 1) {
                        return String.format(ResManager.loadKDString("不允许同时选择框架合同与非框架合同下推%1$s。"
                                , "ContractBillList_29", "fi-er-formplugin"), ResManager.loadKDString("对公报销单", "ApplyPayMobEdit_1", "fi-er-formplugin"));
                    }
                    if (PublicUpBillUtil.hasDownOnwayRepayBills(srcBilltype, (Long) contractbill.getPkValue())) {
                        // 单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。
                        return ResManager.loadKDString("单据“%s”已存在在途下游还款单，不允许同时关联预付/借款/报销。",
                                "ProjectPushValidatePlugin_2", "fi-er-formplugin", contractbill.getString("billno"));
                    }
                    // With a single contract there is nothing to compare, so it passes right after
                    // its own checks and the consistency sets stay unused.
                    if (bills.size() == 1) {
                        return "";
                    }
                    // 多张合同时收集需一致的字段
                    iscurencySet.add(contractbill.getBoolean("iscurrency"));
                    // Missing company or cost company is recorded as 0L, so a contract without one
                    // differs from a contract that has one.
                    companySet.add(contractbill.getDynamicObject("company") != null
                            ? (Long) contractbill.getDynamicObject("company").getPkValue() : 0L);
                    costcompanySet.add(contractbill.getDynamicObject("costcompany") != null
                            ? (Long) contractbill.getDynamicObject("costcompany").getPkValue() : 0L);
                    partbtypeSet.add(contractbill.getString("partbtype"));
                    partb.add(contractbill.getString("partb"));
                    i++;
                }
                // All mismatching fields are gathered before returning, so one message can name
                // several fields joined by commas.
                if (companySet.size() > 1) {
                    errFields.add(ResManager.loadKDString("申请人公司", "ContractUtil_42", "fi-er-business"));
                }
                if (costcompanySet.size() > 1) {
                    errFields.add(ResManager.loadKDString("核算组织", "ContractUtil_3", "fi-er-business"));
                }
                if (iscurencySet.size() > 1) {
                    errFields.add(ResManager.loadKDString("多币种", "ContractUtil_4", "fi-er-business"));
                }
                if (partbtypeSet.size() > 1) {
                    errFields.add(ResManager.loadKDString("乙方类型", "ContractUtil_5", "fi-er-business"));
                }
                if (partb.size() > 1) {
                    errFields.add(ResManager.loadKDString("乙方", "ContractUtil_6", "fi-er-business"));
                }
                if (errFields.size() > 0) {
                    String msg = String.join(",", errFields);
                    return String.format(ResManager.loadKDString("已选单据%1$s不一致，请检查。", "ContractUtil_1",
                            "fi-er-business"), msg);
                }
                break;
            // Daily loan bills and any other source type have no mobile checks here and always
            // pass.
            case "er_dailyloanbill":
            default:
                break;
        }
        // An empty string signals that no rule rejected the selection.
        return "";
    }

    /**
     * 点击AI助手推送差旅一键登录消息
     *
     * @param identifytype
     * @param approveType
     */
    public static boolean sendTripLoginInfoMsg(String identifytype, String approveType) {
        // Read once and used only for the whitelist lookup.
        long currUserId = RequestContext.get().getCurrUserId();
        // Only the "checkIsVip" approve type is gated; any other value skips the whitelist check
        // and goes straight to building the card.
        if ("checkIsVip".equals(approveType)) {
            Boolean isNoApprova = CommonServiceHelper.noApprovaWhiteList(currUserId, "1");
            if (!isNoApprova) {
                return false;
            }
        }
        // A null or empty card list means no usable travel menu, so nothing is sent and false is
        // returned.
        List<Object> dataList = genTripLoginInfoMsg();
        if (dataList == null || dataList.isEmpty()) {
            return false;
        }
        // Sends the card with the "tipsCard" type and an empty extra JSON object; true is returned
        // after this call.
        sendMsgToErAssistant(identifytype, "tipsCard", dataList, new JSONObject());
        return true;
    }

    /**
     * 生成差旅一键登录消息
     *
     * @return 消息数据，没有可用的商旅工作台菜单时为null
     */
    public static List<Object> genTripLoginInfoMsg() {
        // Only these fields are read from the cached workbench settings; the loop below uses
        // number, name, icon, supplier and the primary key.
        String selectfileds = "id,number,name,status,enable,formid,billtypename,opentype,operationtype,parameter,ismobile,url,color,icon,isvisible,supplier,appnum,appnumname";
        // Every Supplier value goes into the in filter, so only enabled menus tied to a known
        // supplier are loaded.
        Supplier[] values = Supplier.values();
        Map<Object, DynamicObject> allcustomItems = BusinessDataServiceHelper.loadFromCache("er_workbench_setting", selectfileds,
                new QFilter[]{new QFilter("enable", "=", true), new QFilter("supplier", "in", values)});
        // A menu passes the loop only when its supplier code is a key of this map; the Boolean
        // values are not read.
        Map<String, Boolean> booleanMap = TripCommonUtil.isEnbleServer(getSupplierKeyList());
        ArrayList<JSONObject> supplierList = new ArrayList<>();
        for (DynamicObject item : allcustomItems.values()) {
            if (!booleanMap.containsKey(item.getString("supplier"))) {
                logger.info("商旅单点登录信息发送失败，菜单{}对应服务商{}未启用。", item.getString("number"), item.getString("supplier"));
                continue;
            }
            JSONObject supplierInfo = new JSONObject();
            // Each passing menu becomes a small JSON with id, localized name as text, icon and
            // supplier code, reused by both card layouts below.
            supplierInfo.put("id", ErCommonUtils.getPk(item).toString());
            supplierInfo.put("text", item.getLocaleString("name").getLocaleValue());
            supplierInfo.put("icon", item.getString("icon"));
            supplierInfo.put("supplierNumber", item.getString("supplier"));
            supplierList.add(supplierInfo);
        }
        if (supplierList.isEmpty()) {
            logger.info("商旅单点登录信息发送失败，没有可用的商旅工作台菜单。");
            // Callers must handle null here; sendTripLoginInfoMsg treats it as nothing to send.
            return null;
        }
        List<Object> dataList = new ArrayList<>();
        // 组装跳转卡片数据
        JSONObject json = new JSONObject();
        {
            ResManager.loadKDString("帮我生成机酒方案", "ErAIUtils_4", "fi-er-business");
            // The card object is added before it is filled; later puts still show in the list
            // because the list holds the same object.
            dataList.add(json);
            json.put("returnType", "itemclick");
            json.put("type", "jump");
            json.put("subtitle", ResManager.loadKDString("跳转至第三方平台将结束当前对话", "ErAIUtils_6", "fi-er-business"));
            // One supplier gives a direct jump card; two or more give one card whose list holds
            // every supplier entry.
            if (supplierList.size() == 1) {
                // 单个服务商：直接跳转至该服务商
                JSONObject supplierInfo = supplierList.get(0);
                // Copies id, text, icon and supplierNumber into the card; text is then replaced by
                // the "go to supplier" caption.
                json.putAll(supplierInfo);
                // The supplier's display name is looked up by its number; if none is found the
                // caption is built with an empty name.
                DynamicObject supplier = BusinessDataServiceHelper.loadSingle("er_biz_info",
                        "name", new QFilter[]{new QFilter("number", "=", supplierInfo.getString("supplierNumber"))});
                json.put("text", String.format(ResManager.loadKDString("前往%1$s预订机酒", "ErAIUtils_7", "fi-er-business"), supplier == null ? "" : supplier.getLocaleString("name").getLocaleValue()));
                json.put("title", String.format(ResManager.loadKDString("前往%1$s预订机酒", "ErAIUtils_7", "fi-er-business"), supplier == null ? "" : supplier.getLocaleString("name").getLocaleValue()));
                // Reads the text set just above, so this line must stay after the text put.
                json.put("warning", String.format(ResManager.loadKDString("即将结束对话并跳转至%1$s", "ErAIUtils_8", "fi-er-business"), json.getString("text")));
            } else {
                // 多个服务商：以列表展示全部服务商
                json.put("text", ResManager.loadKDString("前往第三方平台预订机酒", "ErAIUtils_9", "fi-er-business"));
                json.put("title", ResManager.loadKDString("前往第三方平台预订机酒", "ErAIUtils_9", "fi-er-business"));
                // The list shares the same supplier JSON objects built in the loop.
                json.put("list", supplierList);
            }
        }
        return dataList;

    }


    /**
     * 构建移动端列表展示参数
     *
     * @param billFormId
     * @param formId
     * @param appId
     * @param hasRight
     */
    public static MobileListShowParameter showMobileList(String billFormId, String formId, String appId, boolean hasRight) {
        MobileListShowParameter mobileListShowParameter = new MobileListShowParameter();
        // A null or blank argument leaves that property unset on the new parameter instead of
        // overwriting it with an empty value.
        if (billFormId != null && !org.apache.commons.lang3.StringUtils.isBlank(billFormId)) {
            mobileListShowParameter.setBillFormId(billFormId);
        }
        if (formId != null && !org.apache.commons.lang3.StringUtils.isBlank(formId)) {
            mobileListShowParameter.setFormId(formId);
        }
        if (appId != null && !org.apache.commons.lang3.StringUtils.isBlank(appId)) {
            mobileListShowParameter.setAppId(appId);
        }
        mobileListShowParameter.setHasRight(hasRight);
        // Every list built here opens as a floating view, whatever the other arguments are.
        mobileListShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        return mobileListShowParameter;
    }
}
