/*
 * Builds per-expense-item reimbursement quota summaries for one employee or one department. The
 * two public builders query the current year's quota records that have audit status "1", filtering
 * by owner, by company and optionally by item name, and pass the data set to buildAmountEntry.
 * That method picks a QuotaCtrlMode handler for each row, computes the balance and used amounts,
 * and merges monthly and quarterly rows into one AmountQueryEntity per item, method, currency and
 * owner. getUnreimbursedMonths and getUnreimbursedQuarters scan periods through the same handler
 * and change the happen date of the shared QuotaAmountBO as they go. unionArrays, convert and
 * isCanShowAmtQuery format the period lists and decide whether the quota query is shown.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.report.bean.AmountControlTypeName;
import kd.fi.er.business.amount.report.bean.AmountQueryEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 额度查询工具类
 */
public class AmountQueryUtils {

    /**
     * Shared logger for query conditions and for failures that the builders catch and swallow.
     */
    private static Log logger = LogFactory.getLog(AmountQueryUtils.class);

    /**
     * Delegates with a null item name, so no name filter is added and every item for the
     * department is returned.
     */
    public static Map<String, AmountQueryEntity> buildDeptAmountEntry(Long userId, Long companyId, Long deptId) {
        return buildDeptAmountEntry(userId, companyId, deptId, null);
    }

    /**
     * 查询部门管控的费用额度
     */
    public static Map<String, AmountQueryEntity> buildDeptAmountEntry(Long userId, Long companyId, Long deptId, String expenseItemName) {
        // Returned as is (empty) when the department string is blank or the query throws.
        Map<String, AmountQueryEntity> deptAmountMap = Maps.newHashMap();
        String depts = deptId.toString();


        // 先判断部门是否为空
        if (StringUtils.isBlank(depts)) {
            return deptAmountMap;
        }

        // Splits the id text on commas into Longs for the "in" filter; a single id such as 15
        // yields the one-element list [15].
        List<Long> deptList = Arrays.stream(StringUtils.split(depts, ',')).map((String dept) -> Long.parseLong(dept)).collect(Collectors.toList());

        // 查询年度
        String[] regiom = {Year.now().toString()};

        logger.info("当前部门额度查询条件: companyId->" + companyId + " depts->" + depts);
        String deptCtlCompanyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        // Mutable list so the optional item-name filter can be appended before converting to an
        // array.
        List<QFilter> filterList = new ArrayList<>(Arrays.asList(new QFilter("dept", "in",
                deptList), new QFilter(deptCtlCompanyField, "=", companyId), new QFilter("auditstatus", "=", "1"),
                new QFilter("dateyear", "in", regiom)));

        if (StringUtils.isNotBlank(expenseItemName)) {
            // Matches the trimmed name anywhere in the item name, e.g. " taxi " becomes the
            // pattern %taxi%.
            filterList.add(new QFilter("expenseitem.name", "like", "%" + expenseItemName.trim() + "%"));
        }

        QFilter[] qFilters = filterList.toArray(new QFilter[0]);

        // The aliases (ctrlmode, controlmethod, ctlcount, userdeptid, yeartotalamount,
        // currencyname, deptname) are the column names buildAmountEntry reads, so renaming one
        // here breaks that method; dept is exposed as userdeptid so both builders share one key
        // column.
        String selectClumn = "id,expenseitem,expenseitem.isreimburseamountctl as ctrlmode,expenseitem.reimburseamountctlmethod as controlmethod,expenseitem.reimburseamountctlcount as ctlcount,expenseitem.expenseitemicon as expenseimg,expenseitem.name as expensename,employee,currency,currency.sign as currencyname,dateyear,totalamount as yeartotalamount,company,amounttype,dept as userdeptid,dept.name as deptname";

        try {
            DataSet data = QueryServiceHelper.queryDataSet(AmountQueryUtils.class.getName(), "er_dept_reimctl",
                    selectClumn, qFilters, null);
            // Inner try makes sure the data set is closed even when building the map throws.
            try {
                deptAmountMap = buildAmountEntry(data, companyId);
            } finally {
                if (data != null) {
                    data.close();
                }
            }
        } catch (Exception e) {
            // Failures are logged only; the caller gets the empty map, because the assignment
            // above never completes.
            logger.error("buildAmountEntry error", e);
        }

        return deptAmountMap;
    }

    /**
     * Delegates with a null item name, so the person's quota rows are not narrowed by item.
     */
    public static Map<String, AmountQueryEntity> buildPersonAmountEntry(Long userId, Long companyId, Long deptId) {
        return buildPersonAmountEntry(userId, companyId, deptId, null);
    }

    /**
     * 查询员工个人管控的费用额度
     */
    public static Map<String, AmountQueryEntity> buildPersonAmountEntry(Long userId, Long companyId, Long deptId, String expenseItemName) {
        // Stays empty if the query or building fails, since the exception is caught below.
        Map<String, AmountQueryEntity> personAmountMap = Maps.newHashMap();
        String[] regiom = {Year.now().toString()};
        String companyField = ReimburseControlUtils.getPersonReimCtlCompanyField();
        // 选择条件
        List<QFilter> filterList = new ArrayList<>(Arrays.asList(new QFilter("employee", "=", userId), new QFilter(companyField, "=",
                companyId), new QFilter("auditstatus", "=", "1"), new QFilter("dateyear", "in", regiom)));

        if (StringUtils.isNotBlank(expenseItemName) && null != expenseItemName) {
            filterList.add(new QFilter("expenseitem.name", "like", "%" + expenseItemName.trim() + "%"));
        }

        QFilter[] qFilters = filterList.toArray(new QFilter[0]);

        // 查询字段
        String selectClumn = "id,expenseitem,expenseitem.isreimburseamountctl as ctrlmode,expenseitem.reimburseamountctlmethod as controlmethod,expenseitem.reimburseamountctlcount as ctlcount,expenseitem" +
                ".expenseitemicon " +
                "as " +
                "expenseimg,expenseitem.name " +
                "as expensename,employee as userdeptid,currency,dateyear,totalamount as yeartotalamount,company,amounttype,currency.sign as currencyname ";

        try {
            DataSet data = QueryServiceHelper.queryDataSet(AmountQueryUtils.class.getName(), "er_reimburseamount",
                    selectClumn, qFilters, null);
            try {
                // Keeps rows of the current year or rows whose control method is Monthly or
                // MonthlyAndIndex; the filter is applied to the in-memory data set as a string
                // expression, producing a second data set that must also be closed.
                DataSet amountData = data.filter(new QFilter("dateyear", "=", Year.now()).or("controlmethod",
                        "=", ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())
                        .or("controlmethod", "=", ErExpenseItemConstant.ReimburseAmountCtlMethod.MonthlyAndIndex.getValue()).toString());
                try {
                    // Nested finally blocks close the filtered set first and then the source set,
                    // whichever step fails.
                    personAmountMap = buildAmountEntry(amountData, companyId);
                } finally {
                    if (amountData != null) {
                        amountData.close();
                    }
                }
            } finally {
                if (data != null) {
                    data.close();
                }
            }

        } catch (Exception e) {
            logger.error("buildPersonAmountEntry error", e);
        }

        return personAmountMap;
    }

    /**
     * Turns each quota row into an AmountQueryEntity keyed by item id, control method, currency id
     * and owner id. Monthly and quarterly rows that share a key update one entity, whose period
     * lists and balance lists grow. Other methods replace any earlier entry with the same key.
     */
    public static Map<String, AmountQueryEntity> buildAmountEntry(DataSet amountInfo, Long companyId) {

        Map<String, AmountQueryEntity> amountMap = new HashMap<>();

        // Company-level settings are read once, before the loop, and apply to every row.
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(companyId);
        String deptCtrlCurrency = SystemParamterUtil.getDeptCtlCurrency(companyId);
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();

        // Comma-separated bill-type parameters are split into lists and given to each row's BO for
        // the employee and department used-amount lookups.
        String empCltBillStr = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
        String deptCltBillStr = (String) ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill");
        List<String> empCltList = Arrays.asList(empCltBillStr.split(","));
        List<String> deptCltList = Arrays.asList(deptCltBillStr.split(","));
        Iterator<Row> iter = amountInfo.iterator();
        while (iter.hasNext()) {
            String yearTotalLab = "";
            String balanceLab = "";
            String usedLabe = "";
            Row row = iter.next();
            // 查询人额度、部门额度的已用金额
            QuotaAmountBO reimAmountBO = new QuotaAmountBO();
            reimAmountBO.setCompanyId(companyId);
            Long userdeptid = row.getLong("userdeptid");
            reimAmountBO.setUserOrDeptId(userdeptid);
            reimAmountBO.setEmpCtlBill(empCltList);
            reimAmountBO.setDeptCtlBill(deptCltList);
            Long expenseItemId = row.getLong("expenseitem");
            reimAmountBO.setExpenseItemId(expenseItemId);
            String ctrlmode = row.getString("ctrlmode");
            reimAmountBO.setCtrlMode(ctrlmode);
            String controlmethod = row.getString("controlmethod");
            reimAmountBO.setCtrlMethod(controlmethod);
            Long currencyId = row.getLong("currency");
            // Control mode "1" takes the person control currency parameter and "2" the department
            // one; any other mode leaves the BO's currency unset here.
            if ("1".equals(ctrlmode)) {
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, currencyId, currencyId);
            } else if ("2".equals(ctrlmode)) {
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, deptCtrlCurrency, currencyId, currencyId);
            }
            // 根据额度管控信息获得相应的处理类
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
            String year = row.getString("dateyear");
            // Default happen date is the current month; only the non-monthly, non-quarterly branch
            // keeps it.
            YearMonth yearMonth = YearMonth.from(LocalDate.now());
            reimAmountBO.setHappenDate(yearMonth);
            BigDecimal balanceAmount;
            if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue().equals(controlmethod)) {
                yearTotalLab = ResManager.loadKDString("可报月(去年)", "EmployeeAmountQueryListMob_3", "fi-er-formplugin");
                balanceLab = ResManager.loadKDString("月额度", "EmployeeAmountQueryListMob_4", "fi-er-formplugin");
                usedLabe = ResManager.loadKDString("可报月(今年)", "EmployeeAmountQueryListMob_5", "fi-er-formplugin");

                // Current-year monthly quotas are evaluated for the previous month, e.g. in May
                // the happen date becomes April.
                yearMonth = yearMonth.minusMonths(1);
                //如果非跨年可报销，则只显示今年的
                if (!allowPreviousYear && year.equals(Year.now().minusYears(1).toString())) {
                    continue;
                }
                //去年的数据在当前月份超过截止月份后不再显示
                if (year.equals(Year.now().minusYears(1).toString())) {
                    // Last-year rows disappear once the current month passes the deadline month,
                    // e.g. deadline 3 and current month 4 gives 4 > 3, so the row is skipped.
                    if (currentLocalDate.getMonthValue() > deadlineMonth.getValue()) {
                        continue;
                    }
                    //去年的数据按去年12月计算
                    yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                }
                reimAmountBO.setHappenDate(yearMonth);
                balanceAmount = quotaCtrlMode != null ? quotaCtrlMode.getQuotaAmount(reimAmountBO) : BigDecimal.ZERO;
            } else if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)) {
                yearTotalLab = ResManager.loadKDString("可报季(去年)", "EmployeeAmountQueryListMob_10", "fi-er-formplugin");
                balanceLab = ResManager.loadKDString("季额度", "EmployeeAmountQueryListMob_11", "fi-er-formplugin");
                usedLabe = ResManager.loadKDString("可报季(今年)", "EmployeeAmountQueryListMob_12", "fi-er-formplugin");
                //如果非跨年可报销，则只显示今年的
                if (!allowPreviousYear && year.equals(Year.now().minusYears(1).toString())) {
                    continue;
                }
                //去年的数据在当前季度超过截止月份所在季度后不再显示
                if (year.equals(Year.now().minusYears(1).toString())) {
                    // Quarter number is (first month of quarter + 2) / 3, e.g. May has first month
                    // 4, giving (4 + 2) / 3 = 2; the row is skipped when the current quarter is
                    // later than the deadline month's quarter.
                    if ((currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 > (deadlineMonth.firstMonthOfQuarter().getValue() + 2) / 3) {
                        continue;
                    }
                    //去年的数据按去年12月计算
                    yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                }
                reimAmountBO.setHappenDate(yearMonth);
                balanceAmount = quotaCtrlMode != null ? quotaCtrlMode.getQuotaAmount(reimAmountBO) : BigDecimal.ZERO;
            } else {
                yearTotalLab = ResManager.loadKDString("年总额", "EmployeeAmountQueryListMob_0", "fi-er-formplugin");
                balanceLab = ResManager.loadKDString("可报销", "EmployeeAmountQueryListMob_1", "fi-er-formplugin");
                usedLabe = ResManager.loadKDString("已报销", "EmployeeAmountQueryListMob_2", "fi-er-formplugin");

                // For every other method the remaining balance comes from getBalanceAmount at the
                // current month, not getQuotaAmount.
                balanceAmount = quotaCtrlMode != null ? quotaCtrlMode.getBalanceAmount(reimAmountBO) : BigDecimal.ZERO;
            }
            // The used amount is computed from whatever happen date the branch left on the BO.
            BigDecimal usedAmount = quotaCtrlMode != null ? quotaCtrlMode.getReimedAmount(reimAmountBO) : BigDecimal.ZERO;


            String expenseImgUrl = row.getString("expenseimg");
            String expenseNameLab = row.getString("expensename");
            String controlMethodLab = AmountControlTypeName.getName(controlmethod);
            Integer ctlcount = row.getInteger("ctlcount");
            // A missing count is treated as 0, meaning no limit on the number of claims; the
            // period scans rely on this.
            if (ctlcount == null) {
                ctlcount = 0;
            }

            if (ctlcount > 0) {
                // A positive count is appended to the method label, e.g. 3 appends the localized
                // "(3次)".
                String ctlcountstr = String.format(ResManager.loadKDString("(%s次)", "EmployeeAmountQueryListMob_13", "fi-er-formplugin"), ctlcount);
                controlMethodLab = controlMethodLab + ctlcountstr;
            }

            // Must be set before the period scans below, which skip any period whose reimbursed
            // bill count reaches this value.
            reimAmountBO.setCtrlCount(ctlcount);
            BigDecimal yearTotalAmount = row.getBigDecimal("yeartotalamount");

            // Plain concatenation without separators, e.g. item 10, method "B", currency 1 and
            // owner 7 give "10B17".
            String key = String.valueOf(expenseItemId).concat(controlmethod).concat(String.valueOf(currencyId)).concat(String.valueOf(userdeptid));
            AmountQueryEntity amountRow;
            if (controlmethod.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())) {
                // An existing entity keeps its first amounts and labels; the current row only adds
                // its month lists.
                if (amountMap.get(key) != null) {
                    amountRow = (AmountQueryEntity) amountMap.get(key);
                } else {
                    amountRow = new AmountQueryEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount, yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
                }
                //如果允许跨年且当前月份不晚于截止月份则显示去年的可报剩余
                if (allowPreviousYear && currentLocalDate.getMonthValue() <= deadlineMonth.getValue()) {
                    // Last year's open months are added only while cross-year claims are allowed
                    // and the current month is not past the deadline month.
                    amountRow.addLastyearmonths(getUnreimbursedMonths(reimAmountBO, Year.now().minusYears(1), amountRow));
                }
                amountRow.addThisyearmonths(getUnreimbursedMonths(reimAmountBO, Year.now(), amountRow));
            } else if (ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)) {
                if (amountMap.get(key) != null) {
                    amountRow = (AmountQueryEntity) amountMap.get(key);
                } else {
                    amountRow = new AmountQueryEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount, yearTotalLab, yearTotalAmount, ctrlmode, userdeptid);
                }
                //如果允许跨年且当前季度不晚于截止月份所在季度则显示去年的可报剩余
                if (allowPreviousYear && ((currentLocalDate.getMonth().firstMonthOfQuarter().getValue() + 2) / 3 <= (deadlineMonth.firstMonthOfQuarter().getValue() + 2) / 3)) {
                    amountRow.addLastyearmonths(getUnreimbursedQuarters(reimAmountBO, Year.now().minusYears(1), amountRow));
                }
                amountRow.addThisyearmonths(getUnreimbursedQuarters(reimAmountBO, Year.now(), amountRow));
            } else {
                // Non-periodic methods always build a new entity, so a later row with the same key
                // overwrites the earlier one.
                amountRow = new AmountQueryEntity(expenseImgUrl, expenseItemId, currencyId, expenseNameLab, controlMethodLab, controlmethod, balanceLab, balanceAmount, usedLabe, usedAmount, yearTotalLab, yearTotalAmount, ctrlmode,
                        userdeptid);
            }
            // These setters run for new and reused entities alike, so the last row with a key
            // decides them.
            amountRow.setCtlcount(ctlcount);
            //币种
            if (!StringUtils.isBlank(row.getString("currencyname"))) {
                amountRow.setCurrencyname(row.getString("currencyname"));
            }
            //部门
            if ("2".equals(ctrlmode) && !StringUtils.isBlank(row.getString("deptname"))) {
                amountRow.setDeptname(row.getString("deptname"));
            }

            amountRow.setDeptlabe(ResManager.loadKDString("部门", "", "fi-er-business"));

            amountMap.put(key, amountRow);
        }
        // Closes the set after the last row is read; the callers' finally blocks also close it,
        // which releases it when iteration throws.
        amountInfo.close();
        return amountMap;
    }

    /**
     * 获取某年有可报金额的月份集合
     */
    public static List<String> getUnreimbursedMonths(QuotaAmountBO reimAmountBO, Year year, AmountQueryEntity amountRow) {
        List<AmountQueryEntity.MonthQuota> balanceList = new ArrayList<>(5);
        //往年获取12个月的可报，当年则获取1至上一月的可报金额
        int region = year.isBefore(Year.now()) ? 12 : YearMonth.now().getMonth().getValue() - 1;
        // Without a handler for the BO no month is listed.
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        List<String> list = new ArrayList<>();
        if (quotaCtrlMode == null) {
            return list;
        }
        for (int i = 1; i <= region; i++) {
            YearMonth yearMonth = year.atMonth(i);
            reimAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            // A nonzero control count caps the bills per month; once that many are reimbursed, the
            // month is not listed even if money remains.
            if (reimAmountBO.getCtrlCount() != 0 && reimbursedBills.size() >= reimAmountBO.getCtrlCount()) {
                //超过管控次数的就不允许报销了
                continue;
            }

            BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
            // Only strictly positive balances are listed; null, zero or negative balances are
            // dropped.
            if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                list.add(String.valueOf(i));
                //月份补0处理
                String monthStr = String.valueOf(i);
                if (i < 10) {
                    monthStr = "0" + monthStr;
                }
                // The period code is the year followed by a two-digit month, e.g. month 3 gives
                // the suffix "03".
                balanceList.add(new AmountQueryEntity.MonthQuota(year.getValue() + monthStr, balanceAmount));
            }
        }
        // Appends to the entity's own list, so repeated calls for the same key accumulate entries.
        amountRow.getBalanceList().addAll(balanceList);
        return list;
    }


    /**
     * 获取某年有可报金额的季度集合
     */
    public static List<String> getUnreimbursedQuarters(QuotaAmountBO reimAmountBO, Year year, AmountQueryEntity amountRow) {
        List<AmountQueryEntity.MonthQuota> balanceList = new ArrayList<>(2);
        //往年获取4个季度的可报，当年则获取1至当前季度的可报金额
        int region = year.isBefore(Year.now()) ? 4 : (YearMonth.now().getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
        // Without a handler for the BO no quarter is listed.
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        List<String> list = new ArrayList<>();
        if (quotaCtrlMode == null) {
            return list;
        }
        for (int i = 1; i <= region; i++) {
            // Each quarter is evaluated at its last month, e.g. quarter 2 uses month 6.
            YearMonth yearMonth = year.atMonth(i * 3);
            reimAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            if (reimAmountBO.getCtrlCount() != 0 && reimbursedBills.size() >= reimAmountBO.getCtrlCount()) {
                //超过管控次数的就不允许报销了
                continue;
            }

            BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
            if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                list.add(String.valueOf(i));
                //季度首月补0处理
                int m = i * 3 - 2;
                String monthStr = String.valueOf(m);
                if (m < 10) {
                    monthStr = "0" + monthStr;
                }
                balanceList.add(new AmountQueryEntity.MonthQuota(year.getValue() + monthStr, balanceAmount));
            }
        }
        amountRow.getBalanceList().addAll(balanceList);
        return list;
    }

    /**
     * 拼接字符串
     */
    public static String unionArrays(List<String> strs, String split) {
        StringBuilder sb = new StringBuilder();
        if (strs == null || strs.size() == 0) {
            return "";
        }
        if (strs.size() == 1) {
            return strs.get(0);
        }
        strs.forEach((s) -> {
            sb.append(s);
            sb.append(split);
        });
        // Cuts at the last separator to drop the trailing one appended after the final item.
        return sb.subSequence(0, sb.lastIndexOf(split)).toString();
    }

    /**
     * 格式化月份或季度
     */
    public static List<String> convert(List<String> strs, String controlmethod, int year) {
        if (strs != null && strs.size() > 0) {
            String yearab = ResManager.loadKDString("年", "EM-P-174780", "fi-er-business");
            String monthab = ResManager.loadKDString("月", "EM-P-571385", "fi-er-business");
            String quarterab = ResManager.loadKDString("季度", "EM-P-478380", "fi-er-business");

            List<String> result = new ArrayList<>(strs.size());
            for (String str : strs) {
                if (controlmethod.equals("B") || controlmethod.equals("D")) {
                    str = year + yearab + str + monthab;
                } else if (controlmethod.equals("E")) {
                    str = year + yearab + str + quarterab;
                }
                result.add(str);
            }
            return result;
        }
        return strs;
    }

    /**
     * 额度查询是否显示：当前用户所在部门对应的公司中有启用报销额度管控的则显示
     *
     * @return Boolean
     */
    public static Boolean isCanShowAmtQuery() {
        Long userid = CommonServiceHelper.getCurrentUserID();
        DynamicObject user = CommonServiceHelper.getUser(userid);
        Set<Long> allCompanyList = Sets.newHashSet();
        if (user != null) {
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            // dpt
            List<Long> allOrgList = userEntrys.stream().map(userEntry -> (Long) userEntry.getDynamicObject("dpt").getPkValue())
                    .collect(Collectors.toList());
            // 获取所有部门对应的公司ID


            for (Long deptId : allOrgList) {
                Long copanyid = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
                // Null or zero company ids from the department lookup are ignored.
                if (copanyid != null && copanyid != 0L) {
                    allCompanyList.add(copanyid);
                }
            }
        }
        //排除掉不启用额度管控的公司
        allCompanyList.removeAll(allCompanyList.stream()
                .filter((companyid) ->
                        !SystemParamterUtil.isEnableReimburseControlByCompany(companyid)
                ).collect(Collectors.toSet()));

        if (allCompanyList.isEmpty()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
