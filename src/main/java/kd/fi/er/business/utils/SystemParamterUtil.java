/*
 * Reads expense-management parameters for a company through ErCommonUtils.getEMParameter and
 * converts them into booleans, ints, strings, enums or lists. The private helpers getBoolean,
 * getIntParam, getString and getCtlBillList hold the conversion rules, and most public getters are
 * one-line wrappers that name a parameter key. A null company id makes these helpers return their
 * default without a lookup, while getters taking a primitive long always look up.
 * getTripReimburseTypeByCurrentUser alone derives the company from the current user; no state is
 * kept between calls.
 */
package kd.fi.er.business.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.ControlMethodEnum;

/**
 * 费用参数读取：按公司（组织）取费控参数并转为所需类型
 */
public class SystemParamterUtil {

    /** 单据关闭延迟天数 */
    private static final String BILL_CLOSE_DELAY_DAYS = "billclosedelaydays";
    /** 启用差旅标准 */
    private static final String ENABLE_TRIP_STANDARD = "enabletripstandard";
    /** 差旅报销行程编辑方式 */
    private static final String TRIP_REIMBURSE_TYPE = "tripreimbursetype";
    /** 无纸化报账 */
    private static final String PAPERLESS_REPORT = "paperlessreport";
    /** 差旅标准超标控制方式 */
    private static final String TRIP_STANDARD_CONTROL_LEVEL = "tripstandardcontrollevel";
    /** 允许修改计算天数 */
    private static final String CAL_DAY_COUNT_CHANGE = "caldaycountchange";
    /** 启用行程日期控制（行程日期不得交叉） */
    private static final String TRIP_DATE_CONTROL = "tripdatecontrol";

    /**
     * A parameter counts as true only when its text is "true" in any case or exactly "1"; null,
     * "0", "false" and any other text give false.
     */
    private static boolean getBoolean(Long companyId, String name) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, name);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 公司是否启用差旅标准
     */
    public static boolean isEnableTripStandard(long companyId) {
        // The primitive long is boxed on the way in, so the null check in getBoolean never applies
        // here.
        return getBoolean(companyId, ENABLE_TRIP_STANDARD);
    }

    /**
     * 公司是否启用无纸化报账
     */
    public static boolean isPaperlessReport(Long companyId) {
        return getBoolean(companyId, PAPERLESS_REPORT);
    }

    /**
     * 差旅标准超标的控制方式，未设置或取值不认识时为 null（不控制）
     */
    public static ControlMethodEnum getTripStandardControlLevel(long companyId) {
        // The trimmed text is matched against each constant's value: "2" gives DESC_CONTROL, while
        // "4" or an empty string fall through to null.
        Object value = ErCommonUtils.getEMParameter(companyId, TRIP_STANDARD_CONTROL_LEVEL);
        if (value != null) {
            for (ControlMethodEnum method : ControlMethodEnum.values()) {
                if (method.getValue().equals(value.toString().trim())) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * 报销明细的计算天数是否允许修改
     */
    public static boolean isCalDayCountChange(long companyId) {
        return getBoolean(companyId, CAL_DAY_COUNT_CHANGE);
    }

    /**
     * 公司是否启用行程日期控制
     */
    public static boolean isOpenTripDateControl(Long companyId) {
        return getBoolean(companyId, TRIP_DATE_CONTROL);
    }

    /** 人员额度适用单据 */
    private static final String EMP_QUOTA_APPLICABLE_BILL = "empquotaapplicablebill";
    /** 部门额度适用单据 */
    private static final String DEPT_QUOTA_APPLICABLE_BILL = "deptquotaapplicablebill";
    /** 部门额度管控币别 */
    private static final String DEPT_CTL_CURRENCY = "deptctlcurrency";

    /**
     * 额度适用单据参数（单据类型编码，以逗号或顿号分隔：1 日常报销单、2 差旅报销单、3 对公报销单），未设置时为空列表
     */
    private static java.util.List<String> getCtlBillList(Long companyId, String name) {
        // Always returns a new mutable list, empty when the company id is null or the parameter is
        // unset.
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, name);
        java.util.List<String> bills = new java.util.ArrayList<>();
        if (value != null) {
            // The pattern splits on an ASCII comma, a full-width comma or the Chinese enumeration
            // comma, so "1，2、3" gives ["1", "2", "3"]; blank pieces from doubled or trailing
            // separators are dropped, and duplicates are kept.
            for (String bill : value.toString().split("[,，、]")) {
                if (!bill.trim().isEmpty()) {
                    bills.add(bill.trim());
                }
            }
        }
        return bills;
    }

    /**
     * 人员额度适用单据
     */
    public static java.util.List<String> getEmpCltBillList(Long companyId) {
        return getCtlBillList(companyId, EMP_QUOTA_APPLICABLE_BILL);
    }

    /**
     * 部门额度适用单据
     */
    public static java.util.List<String> getDeptCltBillList(Long companyId) {
        return getCtlBillList(companyId, DEPT_QUOTA_APPLICABLE_BILL);
    }

    /**
     * 公司是否启用报销额度控制：人员或部门额度适用单据设置了任一单据
     */
    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        // || short-circuits, so the department list is read only when the employee list is empty.
        return !getEmpCltBillList(companyId).isEmpty() || !getDeptCltBillList(companyId).isEmpty();
    }

    /**
     * 部门额度管控币别：0 原币，其他为本位币
     */
    public static String getDeptCtlCurrency(Long companyId) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, DEPT_CTL_CURRENCY);
        // Returned as stored, without trimming; null when the id is null or the parameter is
        // unset.
        return value == null ? null : value.toString();
    }

    /** 人员额度管控币别 */
    private static final String PERSON_CTL_CURRENCY = "personctlcurrency";
    /** 启用差旅标准旺季标准 */
    private static final String ENABLE_HIGH_SEASON_TRIP_STANDARD = "enablehighseasontripstandard";

    /**
     * 人员额度管控币别：0 原币，其他为本位币
     */
    public static String getPersonCtlCurrency(Long companyId) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, PERSON_CTL_CURRENCY);
        // Same rule as the department currency: untrimmed text, or null when unset or the id is
        // null.
        return value == null ? null : value.toString();
    }

    /**
     * 公司是否启用差旅标准的旺季标准（住宿标准另按旺季标准金额）
     */
    public static boolean isEnableHighSeasonTripStandard(Long companyId) {
        return getBoolean(companyId, ENABLE_HIGH_SEASON_TRIP_STANDARD);
    }

    /**
     * 已付款单据自动关闭的延迟天数，未设置时为 0
     */
    public static int getBilllCloseDelayDays(long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, BILL_CLOSE_DELAY_DAYS);
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        // Integer.parseInt throws NumberFormatException for text that is not a whole number, such
        // as "1.5".
        return Integer.parseInt(value.toString().trim());
    }

    /**
     * 当前用户所在公司（主属部门所属公司）的差旅报销行程编辑方式，取不到公司时为 null
     */
    public static String getTripReimburseTypeByCurrentUser() {
        // The "org" entry of the user map is taken as the user's department, and
        // OrgUnitServiceHelper.getCompanyfromOrg maps it to a company map holding "id".
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(RequestContext.get().getCurrUserId());
        DynamicObject dept = (DynamicObject) userMap.get("org");
        // A missing department and a company map without "id" both end in null; a present id is
        // cast to Long, so it must be stored as a Long.
        Object companyId = dept == null ? null : OrgUnitServiceHelper.getCompanyfromOrg(dept.getPkValue()).get("id");
        if (companyId == null) {
            return null;
        }
        Object value = ErCommonUtils.getEMParameter((Long) companyId, TRIP_REIMBURSE_TYPE);
        return value == null ? null : value.toString();
    }

    /** 费用金额（申请金额）允许修改 */
    private static final String EXPENSE_AMOUNT_EDIT = "expenseamountedit";

    /**
     * 整数型的费控参数，未设置或为空时为 0
     */
    private static int getIntParam(Long companyId, String name) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, name);
        // A stored Boolean maps to 1 or 0; other values are parsed as decimals and truncated
        // toward zero, so "2.9" gives 2 and "-1.5" gives -1, while non-numeric text throws
        // NumberFormatException.
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return new java.math.BigDecimal(value.toString().trim()).intValue();
    }

    /**
     * 借款、申请关联等校验类参数（如 reqbilltoreimbursecount 出差申请可关联报销单的次数），未设置时为 0
     */
    public static int getloancheckparam(Long companyId, String name) {
        // Same conversion as getcheckparamDefaute; the two methods differ only in name.
        return getIntParam(companyId, name);
    }

    /**
     * 校验类参数，未设置时取默认值 0（如 ordertripreimburse 商旅订单报销控制，0 为不控制）
     */
    public static int getcheckparamDefaute(Long companyId, String name) {
        return getIntParam(companyId, name);
    }

    /**
     * 费用明细的金额是否允许修改
     */
    public static boolean getExpenseAmountEdit(Long companyId) {
        return getBoolean(companyId, EXPENSE_AMOUNT_EDIT);
    }

    /** 收款币别取自收款账户（控制收款账户） */
    private static final String IS_GET_ACCOUNT_CURRENCY = "isgetaccountcurrency";
    /** 发票带出的费用明细金额允许修改 */
    private static final String ITEM_AMOUNT_EDIT = "itemamountedit";
    /** 费用承担公司允许修改 */
    private static final String COST_COMPANY_EDIT = "costcompanyedit";

    /**
     * 收款币别是否取自收款账户："1" 取收款账户的币别，"0" 取单据本位币；未设置时为 "0"
     */
    public static String isgetaccountcurrency(Long companyId) {
        // Maps the getBoolean rule onto text, so a stored "true" also yields "1".
        return getBoolean(companyId, IS_GET_ACCOUNT_CURRENCY) ? "1" : "0";
    }

    /**
     * 发票带出的费用明细金额（税额）是否允许修改
     */
    public static boolean isEnableItemAmountEdit(Long companyId) {
        return getBoolean(companyId, ITEM_AMOUNT_EDIT);
    }

    /**
     * 费用承担公司是否允许修改："1" 允许，"0" 不允许；未设置时为 "0"
     */
    public static String enableCostCompanyEdit(Long companyId) {
        return getBoolean(companyId, COST_COMPANY_EDIT) ? "1" : "0";
    }

    /** 手工新增的费用明细按费用项目判断是否抵扣 */
    private static final String MANUALLY_ADD_EXPENSE_OFFSET = "manuallyaddexpenseoffset";
    /** 超额报销（费用金额超出发票金额）的提示方式 */
    private static final String EXCESS_REIM = "excessreim";
    /** 关联发票时的币种一致性校验方式 */
    private static final String CHECK_INVOICE_CURRENCY = "checkinvoicecurrency";

    private static String getString(Long companyId, String name, String defaultValue) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, name);
        // Values are trimmed, and blank or whitespace-only text gives the default: "  2 " gives
        // "2", "   " gives defaultValue.
        return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString().trim();
    }

    /**
     * 手工新增的费用明细是否按费用项目判断抵扣
     */
    public static Boolean manuallyaddexpenseoffset(Long companyId) {
        // The primitive result is boxed, so this never returns null.
        return getBoolean(companyId, MANUALLY_ADD_EXPENSE_OFFSET);
    }

    /**
     * 整单报销金额超出发票金额时的提示方式："1" 提示后可提交，"2" 不允许提交；未设置时为 "1"
     */
    public static String isExcessReim(Long companyId) {
        return getString(companyId, EXCESS_REIM, "1");
    }

    /**
     * 关联发票时的币种校验："0" 不校验，"1" 提示，"2" 不允许关联；未设置时为 "0"
     */
    public static String checkInvoiceCurrencyType(Long companyId) {
        // Only trimming and the default are applied; values outside "0" to "2" are passed through
        // unchecked.
        return getString(companyId, CHECK_INVOICE_CURRENCY, "0");
    }

    /** 差旅单据多出差人的选择范围 */
    private static final String MUL_TRAVELERS_RANGE = "multravelersrange";

    /**
     * 布尔型的费控参数（如 travelersrelationtripreq 出差人取关联申请单的出差人），未设置时为 false
     */
    public static boolean getBoolParamResult(Long companyId, String name) {
        return getBoolean(companyId, name);
    }

    /**
     * 多出差人的选择范围：0 本部门（默认），1 本公司，2 集团
     */
    public static int getMulTravelersRange(Long companyId) {
        // Unset gives 0, which is the own-department range; a stored Boolean becomes 1 or 0
        // through getIntParam.
        return getIntParam(companyId, MUL_TRAVELERS_RANGE);
    }

    /** 出差申请预造（商旅预订前是否需要出差申请）的控制方式 */
    private static final String TRIP_RESERVE_CONTROL_TYPE = "tripreservecontroltype";
    /** 集成设置关联的合同 */
    private static final String RELATION_CONTRACT = "relationcontract";

    /**
     * 商旅预订的出差申请控制方式："0" 不需要出差申请（默认），"1" 白名单外的人员需要，"2" 都需要
     */
    public static String getTripReserveControlType(Long companyId) {
        return getString(companyId, TRIP_RESERVE_CONTROL_TYPE, "0");
    }

    /**
     * 集成设置关联的合同："0" 为项目云合同，未设置时为 null
     */
    public static String getRelationContract(long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, RELATION_CONTRACT);
        // Unlike getString, a blank value comes back as an empty string rather than null.
        return value == null ? null : value.toString().trim();
    }

    /** 对公单据往来单位的取值范围 */
    private static final String PUBLIC_CURRENT_UNIT = "publiccurrentunit";
    /** 往来单位的展示方式 */
    private static final String UNIT_SHOW_TYPE = "unitshowtype";

    /**
     * 对公单据往来单位（供应商、客户）的取值范围："1" 成本归属公司可用的往来单位，"2" 报账公司可用的往来单位；未设置时为 null
     */
    public static String getPublicCurrentUnit(Long companyId) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, PUBLIC_CURRENT_UNIT);
        // Blank text is treated as unset, so callers see null rather than "".
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    /**
     * 往来单位的展示方式；未设置或取值不认识时为 null
     */
    public static kd.fi.er.common.sysparam.UnitShowTypeEnum getUnitShowTypes(Long companyId) {
        // The value is trimmed before matching, so " 1 " matches a constant whose value is "1".
        String value = getString(companyId, UNIT_SHOW_TYPE, null);
        for (kd.fi.er.common.sysparam.UnitShowTypeEnum type : kd.fi.er.common.sysparam.UnitShowTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** 发票分录的币别 */
    private static final String INVOICE_ENTRY_CURRENCY = "invoiceentrycurrency";

    /**
     * 发票分录的币别 id（费用参数，基础资料或 id）；参数未设置时为 null
     */
    public static Long getInvoiceEntryCurrency(Long companyId) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, INVOICE_ENTRY_CURRENCY);
        return ErCommonUtils.getPk(value);
    }
}
