/*
 * Gathers expense helpers for people and money. getUserMap loads a bos_user and picks one of its
 * job entries as the department, and getCompanyIdByUserId builds on it to reach the company. When
 * a travel-standard precalculation context is given, the user and company come from that context
 * instead of fresh loads. The other methods check the no-approval whitelist, push a vehicle bill
 * to a travel provider (throwing a business exception on failure), look up exchange rates from the
 * company's expense parameters, and turn date ranges into day counts. Calls share no state apart
 * from the logger.
 */
package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用公共服务：人员、部门等信息
 */
public class CommonServiceHelper {

    private static final Log logger = LogFactory.getLog(CommonServiceHelper.class);

    /** 免审批白名单 */
    private static final String NO_APPROVAL_WHITELIST = "er_noapprovalwhitelist";

    /**
     * 人员信息：user 为人员，org 为主属部门（任职分录中非兼职的一行，没有时取第一行）
     */
    public static Map<String, Object> getUserMap(Long userId) {
        // Delegates with no department and fromCache false, so the user is loaded fresh and the
        // primary job entry is picked.
        return getUserMap(userId, null, false);
    }

    /**
     * 人员（bos_user，含任职分录），不存在时为 null
     */
    public static DynamicObject getUser(Long userId) {
        return userId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
    }

    /**
     * 人员信息：user 为人员，tel 为电话，org 为部门，applierpositionstr 为在该部门的职位。指定部门且人员在该部门
     * 任职时取该部门，否则取主属部门（任职分录中非兼职的一行，没有时取第一行）
     *
     * @param userId    人员
     * @param deptId    指定部门，可为空
     * @param fromCache 是否从缓存读取人员
     */
    public static Map<String, Object> getUserMap(Long userId, Long deptId, boolean fromCache) {
        Map<String, Object> userMap = new HashMap<>();
        DynamicObject user = null;
        // A null id skips the load and yields an empty map, the same result as a user that does
        // not exist.
        if (userId != null) {
            user = fromCache ? BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user")
                    : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        }
        if (user == null) {
            return userMap;
        }
        userMap.put("user", user);
        userMap.put("tel", user.getString("phone"));
        DynamicObject primary = null;
        // A job entry whose department equals deptId wins and stops the loop. Otherwise the first
        // non-part-time entry is kept, or else the first entry. For entries [part-time A,
        // full-time B, full-time C] with no match, primary goes from A to B and stays B, because C
        // only replaces a part-time primary.
        for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
            if (deptId != null && deptId.equals(ErCommonUtils.getPk(entry.getDynamicObject("dpt")))) {
                primary = entry;
                break;
            }
            if (primary == null || (primary.getBoolean("ispartjob") && !entry.getBoolean("ispartjob"))) {
                primary = entry;
            }
        }
        // A user with no job entries gets no org or position keys, so callers reading org must
        // allow null.
        if (primary != null) {
            userMap.put("org", primary.getDynamicObject("dpt"));
            userMap.put("applierpositionstr", primary.getString("position"));
        }
        return userMap;
    }

    /**
     * 同 getUserMap(userId, deptId, fromCache)；给了差旅标准预计算上下文且其中有该人员时，人员取自上下文
     */
    public static Map<String, Object> getUserMap(Long userId, Long deptId, boolean fromCache,
            StdPreCalContext stdPreCalContext) {
        // With no context, or a context that yields no user, the call falls back to the
        // three-argument load. The map built from the context holds only user and org; it has no
        // tel or position.
        DynamicObject user = stdPreCalContext == null ? null
                : stdPreCalContext.getUserDynamicObj().getUserObjByUserId(userId);
        if (user == null) {
            return getUserMap(userId, deptId, fromCache);
        }
        Map<String, Object> userMap = new HashMap<>();
        userMap.put("user", user);
        DynamicObject primary = null;
        // Uses the same selection rule as the other overload: a department match first, then the
        // first non-part-time entry, then the first entry.
        for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
            if (deptId != null && deptId.equals(ErCommonUtils.getPk(entry.getDynamicObject("dpt")))) {
                primary = entry;
                break;
            }
            if (primary == null || (primary.getBoolean("ispartjob") && !entry.getBoolean("ispartjob"))) {
                primary = entry;
            }
        }
        if (primary != null) {
            userMap.put("org", primary.getDynamicObject("dpt"));
        }
        return userMap;
    }

    /**
     * 人员主属部门所属的公司，取不到时为 null
     */
    public static Long getCompanyIdByUserId(Long userId) {
        return getCompanyIdByUserId(userId, null);
    }

    /**
     * 人员主属部门所属的公司，取不到时为 null；给了差旅标准预计算上下文时人员和部门所属公司取自上下文
     */
    public static Long getCompanyIdByUserId(Long userId, StdPreCalContext stdPreCalContext) {
        // When the context does not supply the user, the user is read through the cache (fromCache
        // is true here).
        Object dept = getUserMap(userId, null, true, stdPreCalContext).get("org");
        if (dept == null) {
            return null;
        }
        Long deptId = ErCommonUtils.getPk(dept);
        // The company map comes either from the org service or from the context's
        // department-to-company lookup; its id entry is cast to Long.
        Map<String, Object> company = stdPreCalContext == null ? OrgUnitServiceHelper.getCompanyfromOrg(deptId)
                : stdPreCalContext.getDepCompanyObj().getComByOrgs(deptId);
        return company == null ? null : (Long) company.get("id");
    }

    /**
     * 人员是否在免审批白名单内（已启用且类型相同的白名单记录）
     *
     * @param userId 人员
     * @param type   白名单类型，如 "1" 商旅
     */
    public static Boolean noApprovaWhiteList(Long userId, String type) {
        // All three conditions must hold, so a disabled row or a row of another type does not
        // place the user on the whitelist.
        return QueryServiceHelper.exists(NO_APPROVAL_WHITELIST, new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("type", "=", type), new QFilter("enable", "=", Boolean.TRUE)});
    }

    /**
     * 用车申请单推送给商旅服务商：经服务商的接口（TripCommonUtil.invoke，功能 er_dailyvehiclebill）推送，
     * 服务商未启用、未配置地址或返回 success 不为 true 时抛出业务异常
     *
     * @param userId     申请人
     * @param billNo     单据编号
     * @param billId     单据id
     * @param server     服务商编码
     * @param syncStatus 同步状态：1 同步，2 取消
     */
    public static void dailyVehicleBillPush(Long userId, String billNo, String billId, String server,
            String syncStatus) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("server", server);
        param.put("billId", billId);
        param.put("billNo", billNo);
        param.put("userId", userId);
        param.put("syncStatus", syncStatus);
        // The provider reply is read as a list of maps, and only the first map is used.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> answers = (List<Map<String, Object>>) TripCommonUtil.invoke(server,
                "er_dailyvehiclebill", null, null, param);
        // An empty reply list makes result null, which falls into the failure branch.
        Map<String, Object> result = answers.isEmpty() ? null : answers.get(0);
        if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
            // A missing message appears as empty text in the exception.
            Object message = result == null ? null : result.get("message");
            throw new KDBizException(ResManager.loadKDString("用车申请单%1$s推送服务商%2$s失败：%3$s",
                    "CommonServiceHelper_0", "fi-er-business", billNo, server, message == null ? "" : message));
        }
        logger.info("用车申请单{}推送服务商{}成功", billNo, server);
    }

    /**
     * 按费用参数取币别之间的汇率：费用承担公司（没有时为公司）的参数 exratetable 指定的汇率表（bd_exrate_tree）中，原币 orgcur 到目标币 cur、
     * 生效日期（effdt）不晚于业务日期的最新一条的汇率（excval）；汇率的换算方式为参数 quotetype（0 直接汇率，
     * 1 间接汇率，默认 0）。原币与目标币相同时汇率为 1；找不到汇率时返回空的结果，调用方按汇率 1 处理
     *
     * @param company          公司（公司对象或 id）
     * @param costCompany      费用承担公司（对象或 id），可为空
     * @param srcCurrencyId    原币
     * @param targetCurrencyId 目标币
     * @param entry            取汇率的分录或模型（不参与取值）
     * @param bizDate          业务日期，为空时取当天
     * @param rateType         取汇率的场景（如 0 订单分录、1 行程分录、3 收款币别），只用于日志
     * @return exchangeRate 汇率，quoteType 换算方式
     */
    public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany,
            Long srcCurrencyId, Long targetCurrencyId, Object entry, Object bizDate, int rateType) {
        Map<String, Object> result = new HashMap<>(2);
        // The cost-bearing company wins. A null or zero id falls back to the bill company, and the
        // chosen id is used for both parameters read below.
        Long companyId = ErCommonUtils.getPk(costCompany);
        if (companyId == null || companyId == 0L) {
            companyId = ErCommonUtils.getPk(company);
        }
        Object quoteType = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, "quotetype");
        // quoteType defaults to "0" when there is no company or no parameter. It is put before the
        // rate lookup so that a same-currency result still carries it.
        result.put("quoteType", quoteType == null ? "0" : quoteType.toString());
        // A missing currency, or two equal currencies, short-circuits to a rate of 1 without a
        // query.
        if (srcCurrencyId == null || targetCurrencyId == null || srcCurrencyId.equals(targetCurrencyId)) {
            result.put("exchangeRate", java.math.BigDecimal.ONE);
            return result;
        }
        // Any bizDate that is not a java.util.Date, including null, means today.
        java.util.Date date = bizDate instanceof java.util.Date ? (java.util.Date) bizDate : new java.util.Date();
        QFilter filter = new QFilter("orgcur", "=", srcCurrencyId).and(new QFilter("cur", "=", targetCurrencyId))
                .and(new QFilter("effdt", "<=", date));
        // The rate-table parameter may be an object or a bare id; an object contributes its
        // primary key. When the parameter is absent, no table condition is added.
        Object rateTable = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, "exratetable");
        if (rateTable != null) {
            filter.and(new QFilter("exratetable", "=",
                    rateTable instanceof DynamicObject ? ((DynamicObject) rateTable).getPkValue() : rateTable));
        }
        // The rows are sorted by effdt descending, so the first row is the latest rate effective
        // on or before the date. For example, rates effective on the 1st and the 15th with a
        // business date of the 10th give the rate from the 1st.
        java.util.List<DynamicObject> rates = QueryServiceHelper.query("bd_exrate_tree", "excval,effdt",
                new QFilter[]{filter}, "effdt desc");
        if (rates.isEmpty()) {
            logger.info("费用取汇率,没有找到汇率 company=" + companyId + ", " + srcCurrencyId + "->" + targetCurrencyId
                    + ", rateType=" + rateType);
            // This empty map carries neither key, not even quoteType, so callers must handle a
            // missing exchangeRate.
            return new HashMap<>(2);
        }
        result.put("exchangeRate", rates.get(0).getBigDecimal("excval"));
        return result;
    }

    /**
     * 按费用参数取单据上两个币别之间的汇率，规则同 7 个参数的方法；业务日期取自模型的 bizdate（没有时为当天）
     *
     * @param company          公司（公司对象或 id）
     * @param costCompany      费用承担公司（对象或 id），可为空
     * @param srcCurrencyId    原币
     * @param targetCurrencyId 目标币
     * @param model            单据模型
     * @return exchangeRate 汇率，quoteType 换算方式
     */
    public static Map<String, Object> getExchangeRateFromSysParams(Object company, Object costCompany,
            Long srcCurrencyId, Long targetCurrencyId, kd.bos.entity.datamodel.IDataModel model) {
        // A model without a bizdate property passes null, which becomes today. rateType 0 only
        // appears in the log.
        Object bizDate = model.getProperty("bizdate") == null ? null : model.getValue("bizdate");
        return getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model, bizDate, 0);
    }

    /**
     * 当前登录用户
     */
    public static Long getCurrentUserID() {
        return kd.bos.context.RequestContext.get().getCurrUserId();
    }

    /**
     * 单据费用承担组织的带出方式（单据公司的费用参数 costorgshowtype），如 "3" 时费用承担公司取费用承担部门的核算组织；
     * 单据没有公司或未设置时为 null
     */
    public static String getBillCostOrgShowType(kd.bos.form.IFormView view) {
        Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, "costorgshowtype");
        return value == null ? null : value.toString();
    }

    /**
     * 住宿天数：起止日期相隔的自然日天数（不看时分）；日期为空时为 0
     */
    public static java.math.BigDecimal getLiveDaysByDate(java.util.Date startDate, java.util.Date endDate) {
        return java.math.BigDecimal.valueOf(
                kd.fi.er.business.tripstd.v2.util.TripStandControlUtils.calculateTripDays(startDate, endDate));
    }

    /**
     * 补贴天数：起止日期相隔的自然日天数，按公司的补贴天数控制规则加一天或加半天；日期为空时为 0
     */
    public static java.math.BigDecimal getSubsidyDaysByDate(java.util.Date startDate, java.util.Date endDate,
            Long companyId) {
        return java.math.BigDecimal.valueOf(
                kd.fi.er.business.tripstd.v2.util.TripStandControlUtils.calculateSubsidyDays(startDate, endDate, companyId));
    }

    /**
     * 出差天数：起止日期之间的自然日天数，含首尾两天（如 1 日至 5 日为 5 天，不看时分）；日期为空时为 0
     */
    public static Long calcDays(java.util.Date startDate, java.util.Date endDate) {
        // Null dates return 0 before the utility is called. The +1 turns the gap returned by
        // calculateTripDays into an inclusive count.
        if (startDate == null || endDate == null) {
            return 0L;
        }
        return (long) kd.fi.er.business.tripstd.v2.util.TripStandControlUtils.calculateTripDays(startDate, endDate) + 1;
    }
}
