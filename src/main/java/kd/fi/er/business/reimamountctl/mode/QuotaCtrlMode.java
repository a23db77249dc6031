/*
 * Works out the quota, the amount already reimbursed and the remaining balance for one expense
 * item over the control period that contains a given month, and checks a new claim against them.
 * getPeriod maps a control method and a month to the first and last month of its period.
 * getQuotaAmount reads the matching audited quota record, while getReimedRows walks the applicable
 * bills and collects {claim object, amount, bill} rows that getReimedAmount, getBalanceAmount,
 * getReimbursedBills and validate each reduce in their own way. Every query is keyed by the
 * happenDate on the passed QuotaAmountBO, which validate overwrites period by period. Instances
 * hold only the control method and are built through QuotaCtrlModeFactory.
 */
package kd.fi.er.business.reimamountctl.mode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.strategy.QuotaValidateStrategy;
import kd.fi.er.business.reimamountctl.strategy.QuotaValidateStrategyFactory;
import kd.fi.er.business.reimamountctl.strategy.TripQuotaValidateStrategy;
import kd.fi.er.business.reimamountctl.strategy.TripQuotaValidateStrategyFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * 额度控制周期下的额度查询与校验。
 * <p>
 * 控制周期取自费用项目的 reimburseamountctlmethod：A 累计、C 按年以年度为期，额度取年度合计；
 * B 按月、D 按月（指标）以月为期，额度取当月额度；E 按季以季度为期，额度取季度三个月之和。
 * <p>
 * 额度取自已审核（auditstatus=1）的额度记录：个人额度 er_reimburseamount（employee），
 * 部门额度 er_dept_reimctl（dept，amounttype=2），按管控公司、费用项目、币别、年度匹配。
 * 已报销金额取自适用单据（1 日常报销单、2 差旅报销单、3 对公报销单）中非暂存、不在排除单据内、
 * 属同一管控公司的费用明细，按费用项目、管控对象、管控币别和期间匹配，取数口径与校验策略一致。
 */
public class QuotaCtrlMode {

    /** 额度适用单据编码与单据实体 */
    private static final Map<String, String> BILL_ENTITIES = new HashMap<>(4);

    static {
        // Bill codes as found in the applicable-bill lists; code 2 is handled on the trip path,
        // codes 1 and 3 on the expense-entry path.
        BILL_ENTITIES.put("1", "er_dailyreimbursebill");
        BILL_ENTITIES.put("2", "er_tripreimbursebill");
        BILL_ENTITIES.put("3", "er_publicreimbursebill");
    }

    private final String ctrlMethod;

    /**
     * Package-private, so instances are normally obtained from QuotaCtrlModeFactory, which first
     * checks that getPeriod accepts the method.
     */
    QuotaCtrlMode(String ctrlMethod) {
        this.ctrlMethod = ctrlMethod;
    }

    /**
     * 控制周期下某月所在期间的首月和末月；控制周期未知时为 null
     */
    public static YearMonth[] getPeriod(String ctrlMethod, YearMonth month) {
        if (ctrlMethod == null || month == null) {
            return null;
        }
        switch (ctrlMethod) {
            case "A":
            case "C":
                return new YearMonth[]{month.withMonth(1), month.withMonth(12)};
            case "B":
            case "D":
                return new YearMonth[]{month, month};
            case "E":
                // Rounds down to the quarter's first month: for August, (8-1)/3*3+1 = 7, so the
                // period runs July to September.
                YearMonth first = month.withMonth((month.getMonthValue() - 1) / 3 * 3 + 1);
                return new YearMonth[]{first, first.plusMonths(2)};
            default:
                return null;
        }
    }

    /**
     * 按期间校验本次报销金额：本单金额已超额度时记入 selfMsg；连同已报销金额超额度，
     * 或已报销次数加本单次数（size）超过每期可报销次数时记入 overDesc（overDesc 含全部超额提示）。
     * 没有额度记录的期间额度按 0 计。
     */
    public ReimburseAmountControlResultBO validate(List<ExpItemAmountBO> amounts, QuotaAmountBO quotaAmountBO, int size) {
        // TreeMap keeps period keys in ascending order, so periods are checked and reported from
        // earliest to latest.
        Map<YearMonth, BigDecimal> periodAmounts = new TreeMap<>();
        for (ExpItemAmountBO amount : amounts) {
            YearMonth month = amount.getHappenDate() == null ? YearMonth.now() : YearMonth.from(amount.getHappenDate());
            BigDecimal value = amount.getAmount() == null ? BigDecimal.ZERO : amount.getAmount();
            // The period's first month serves as the key, so under method E amounts dated February
            // and March both add into the January quarter. getPeriod is non-null here for any
            // method the factory accepts, because the month is never null.
            periodAmounts.merge(getPeriod(ctrlMethod, month)[0], value, BigDecimal::add);
        }
        String itemName = quotaAmountBO.getExpenseItemName();
        List<String> selfMsgs = new ArrayList<>();
        List<String> overMsgs = new ArrayList<>();
        for (Map.Entry<YearMonth, BigDecimal> entry : periodAmounts.entrySet()) {
            // Points the shared query object at the period being checked, so getQuotaAmount and
            // getReimedRows read that period; afterwards the caller's object holds the latest
            // period.
            quotaAmountBO.setHappenDate(entry.getKey());
            String period = periodName(entry.getKey());
            BigDecimal quota = getQuotaAmount(quotaAmountBO);
            if (quota == null) {
                quota = BigDecimal.ZERO;
            }
            BigDecimal current = entry.getValue();
            // Loaded once per period and reused for both the reimbursed sum and the claim count
            // below.
            List<Object[]> reimedRows = getReimedRows(quotaAmountBO);
            BigDecimal reimed = sum(reimedRows);
            // A self-excess takes priority over a cumulative excess. With quota 100 and this claim
            // 120, the message goes into both lists. With quota 100, reimbursed 50 and this claim
            // 60, only overMsgs gets an entry, reporting an excess of 10. A missing record counts
            // as 0, so any positive amount exceeds it.
            if (current.compareTo(quota) > 0) {
                String msg = String.format(ResManager.loadKDString("费用项目%1$s%2$s的额度为%3$s，本单报销%4$s，超出%5$s。",
                        "QuotaCtrlMode_0", "fi-er-business"), itemName, period, fmt(quota), fmt(current),
                        fmt(current.subtract(quota)));
                selfMsgs.add(msg);
                overMsgs.add(msg);
            } else if (reimed.add(current).compareTo(quota) > 0) {
                overMsgs.add(String.format(ResManager.loadKDString("费用项目%1$s%2$s的额度为%3$s，已报销%4$s，本单报销%5$s，超出%6$s。",
                        "QuotaCtrlMode_1", "fi-er-business"), itemName, period, fmt(quota), fmt(reimed), fmt(current),
                        fmt(reimed.add(current).subtract(quota))));
            }
            // A count of 0 or below means no limit on the number of claims per period.
            int ctrlCount = quotaAmountBO.getCtrlCount();
            if (ctrlCount > 0) {
                // Earlier claims are the distinct row[0] objects, so several travel lines of one
                // trip count once. For example, with a limit of 3, two earlier claims and size 2
                // give 4, which exceeds the limit.
                Set<Object> claims = new HashSet<>();
                for (Object[] row : reimedRows) {
                    claims.add(row[0]);
                }
                if (claims.size() + size > ctrlCount) {
                    overMsgs.add(String.format(ResManager.loadKDString("费用项目%1$s%2$s可报销%3$s次，已报销%4$s次，本单%5$s次，超过报销次数。",
                            "QuotaCtrlMode_2", "fi-er-business"), itemName, period, ctrlCount, claims.size(), size));
                }
            }
        }
        ReimburseAmountControlResultBO result = new ReimburseAmountControlResultBO();
        // over depends only on overMsgs; every self message is also added there, so a self excess
        // always sets it.
        result.setOver(!overMsgs.isEmpty());
        result.setSelfMsg(selfMsgs.isEmpty() ? null : String.join("；", selfMsgs));
        result.setOverDesc(overMsgs.isEmpty() ? null : String.join("；", overMsgs));
        return result;
    }

    /**
     * 业务发生期间内已报销的金额（不含排除单据）
     */
    public BigDecimal getReimedAmount(QuotaAmountBO quotaAmountBO) {
        return sum(getReimedRows(quotaAmountBO));
    }

    /**
     * 业务发生期间内的可报销余额：期间额度减已报销金额（不含排除单据），可为负；没有已审核的额度记录时为 null
     */
    public BigDecimal getBalanceAmount(QuotaAmountBO quotaAmountBO) {
        // Returns null rather than a balance when there is no audited record, so callers can tell
        // no quota from a zero balance; otherwise the result can go negative, e.g. quota 100 minus
        // reimbursed 130 gives -30.
        BigDecimal quota = getQuotaAmount(quotaAmountBO);
        return quota == null ? null : quota.subtract(getReimedAmount(quotaAmountBO));
    }

    /**
     * 业务发生期间内已报销的各次报销（不含排除单据），每个计报销次数的明细一条，金额为其在期间内的合计
     */
    public List<ReimburseAmountDetailBean> getReimbursedBills(QuotaAmountBO quotaAmountBO) {
        // Keyed by claim object in first-seen order. A claim hit by several rows is merged into
        // one bean whose amount is the running sum, and the bean is rebuilt each time with the
        // bill of the latest row.
        Map<Object, ReimburseAmountDetailBean> claims = new LinkedHashMap<>();
        for (Object[] row : getReimedRows(quotaAmountBO)) {
            DynamicObject claim = (DynamicObject) row[0];
            DynamicObject bill = (DynamicObject) row[2];
            BigDecimal amount = row[1] == null ? BigDecimal.ZERO : (BigDecimal) row[1];
            ReimburseAmountDetailBean before = claims.get(claim);
            if (before != null) {
                amount = amount.add(before.getAmount());
            }
            claims.put(claim, new ReimburseAmountDetailBean(ErCommonUtils.getPk(bill), bill.getString("billno"),
                    ErCommonUtils.getPk(claim), amount));
        }
        return new ArrayList<>(claims.values());
    }

    /**
     * 业务发生期间的额度；没有已审核的额度记录时为 null
     */
    public BigDecimal getQuotaAmount(QuotaAmountBO bo) {
        YearMonth[] period = getPeriod(ctrlMethod, bo.getHappenDate());
        if (period == null) {
            return null;
        }
        // Only ctrlMode 2 queries department records; any other value falls back to the personal
        // record keyed by employee.
        boolean dept = "2".equals(bo.getCtrlMode());
        List<QFilter> filters = new ArrayList<>(Arrays.asList(
                new QFilter("company", "=", bo.getCompanyId()),
                new QFilter(dept ? "dept" : "employee", "=", bo.getUserOrDeptId()),
                new QFilter("expenseitem", "=", bo.getExpenseItemId()),
                new QFilter("currency", "=", bo.getCurrencyId()),
                new QFilter("dateyear", "=", String.valueOf(period[0].getYear())),
                new QFilter("auditstatus", "=", "1")));
        if (dept) {
            filters.add(new QFilter("amounttype", "=", "2"));
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(dept ? "er_dept_reimctl" : "er_reimburseamount",
                "id,totalamount,month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12",
                filters.toArray(new QFilter[0]));
        if (record == null) {
            return null;
        }
        // Yearly periods (A, C) use the stored total instead of summing the twelve month columns.
        if (period[0].getMonthValue() == 1 && period[1].getMonthValue() == 12) {
            return record.getBigDecimal("totalamount");
        }
        BigDecimal quota = BigDecimal.ZERO;
        // For a quarter starting in July this adds month7, month8 and month9; for a monthly period
        // it reads a single column.
        for (int m = period[0].getMonthValue(); m <= period[1].getMonthValue(); m++) {
            quota = quota.add(record.getBigDecimal("month" + m));
        }
        return quota;
    }

    /**
     * 期间内已报销的明细：{报销次数所计的对象（日常/对公为费用明细，差旅为行程）, 金额, 报销单}
     */
    private List<Object[]> getReimedRows(QuotaAmountBO bo) {
        List<Object[]> rows = new ArrayList<>();
        YearMonth[] period = getPeriod(ctrlMethod, bo.getHappenDate());
        if (period == null) {
            return rows;
        }
        // Only ctrlMode 1 uses the personal bill list; any other mode uses the department list. A
        // null list means all three bill codes, while an empty list yields no rows.
        List<String> ctlBills = "1".equals(bo.getCtrlMode()) ? bo.getEmpCtlBill() : bo.getDeptCtlBill();
        if (ctlBills == null) {
            ctlBills = new ArrayList<>(BILL_ENTITIES.keySet());
        }
        // When the config value quotaDateField is 2, every row is dated by the bill header
        // bizdate; otherwise each entry's own happen date is used.
        boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
        for (String ctlBill : ctlBills) {
            // Codes are trimmed before lookup, and codes outside 1 to 3 are skipped.
            String entityName = BILL_ENTITIES.get(ctlBill.trim());
            if (entityName == null) {
                continue;
            }
            // Bills with status A are left out; the id exclusion is added only when the list is
            // non-empty.
            QFilter filter = new QFilter("billstatus", "!=", "A");
            if (bo.getNotInIds() != null && !bo.getNotInIds().isEmpty()) {
                filter.and(new QFilter("id", "not in", bo.getNotInIds()));
            }
            // Ids are selected first with a light query. Whole bills are then loaded with the full
            // entity type, so their entry collections are available to the row builders.
            Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{filter}))
                    .map(DynamicObject::getPkValue).toArray();
            for (DynamicObject bill : BusinessDataServiceHelper.load(billIds,
                    EntityMetadataCache.getDataEntityType(entityName))) {
                // Only bills whose reimbursement control company id equals the query's company
                // contribute rows.
                if (!Objects.equals(bo.getCompanyId(),
                        ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(bill)))) {
                    continue;
                }
                Long baseCurrencyId = ErCommonUtils.getPk(bill.getDynamicObject("currency"));
                // The bill date is read only when bill dates are in use; otherwise null is passed
                // and entry dates are read instead.
                Date bizDate = bizDateQuotaDate ? bill.getDate("bizdate") : null;
                if ("2".equals(ctlBill.trim())) {
                    addTripRows(bo, bill, baseCurrencyId, bizDateQuotaDate, bizDate, period, rows);
                } else {
                    addExpenseRows(bo, bill, entityName, baseCurrencyId, bizDateQuotaDate, bizDate, period, rows);
                }
            }
        }
        return rows;
    }

    private void addExpenseRows(QuotaAmountBO bo, DynamicObject bill, String entityName, Long baseCurrencyId,
            boolean bizDateQuotaDate, Date bizDate, YearMonth[] period, List<Object[]> rows) {
        // A null strategy, which covers any mode other than 1 or 2, adds no rows.
        QuotaValidateStrategy strategy = QuotaValidateStrategyFactory.getStrategy(bo.getCtrlMode(), bo.getCtrlCurrency());
        if (strategy == null) {
            return;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("expenseentryentity")) {
            // An entry counts only if expense item, control target, control currency and period
            // month all match; the strategy decides which target id and which currency (original
            // or base) the entry is compared on.
            if (Objects.equals(bo.getExpenseItemId(), ErCommonUtils.getPk(entry.getDynamicObject("expenseitem")))
                    && Objects.equals(bo.getUserOrDeptId(), strategy.getCtrlTargetId(bill, entityName, entry))
                    && Objects.equals(bo.getCurrencyId(), strategy.getCurrencyId(entry, baseCurrencyId,
                            ErCommonUtils.getPk(entry.getDynamicObject("entrycurrency"))))
                    && inPeriod(bizDateQuotaDate ? bizDate : entry.getDate("happendate"), period)) {
                // The entry itself is the claim object, so each matching expense entry counts as
                // one claim.
                rows.add(new Object[]{entry, strategy.getReimAmount(entry), bill});
            }
        }
    }

    private void addTripRows(QuotaAmountBO bo, DynamicObject bill, Long baseCurrencyId, boolean bizDateQuotaDate,
            Date bizDate, YearMonth[] period, List<Object[]> rows) {
        TripQuotaValidateStrategy strategy = TripQuotaValidateStrategyFactory.getStrategy(bo.getCtrlMode(),
                bo.getCtrlCurrency());
        if (strategy == null) {
            return;
        }
        for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
            // The expense item comes from the trip entry, so all travel lines of a non-matching
            // trip are skipped at once.
            if (!Objects.equals(bo.getExpenseItemId(), ErCommonUtils.getPk(trip.getDynamicObject("tripexpenseitem")))) {
                continue;
            }
            for (DynamicObject travel : trip.getDynamicObjectCollection("entryentity")) {
                if (Objects.equals(bo.getUserOrDeptId(), strategy.getCtrlTargetId(travel))
                        && Objects.equals(bo.getCurrencyId(), strategy.getCurrencyId(baseCurrencyId,
                                ErCommonUtils.getPk(travel.getDynamicObject("entrycurrency"))))
                        && inPeriod(bizDateQuotaDate ? bizDate : travel.getDate("travelhappendate"), period)) {
                    // row[0] is the trip, not the travel line, so one trip counts as one claim
                    // however many of its lines match, while each line's amount is still summed.
                    rows.add(new Object[]{trip, strategy.getReimAmount(travel), bill});
                }
            }
        }
    }

    private static boolean inPeriod(Date date, YearMonth[] period) {
        LocalDate day = ErCommonUtils.getLocalDateFromDate(date);
        // Dates that convert to null fall outside every period, so undated entries never count as
        // reimbursed.
        if (day == null) {
            return false;
        }
        YearMonth month = YearMonth.from(day);
        // Bounds are inclusive: with a January-to-March period, both January and March match.
        return !month.isBefore(period[0]) && !month.isAfter(period[1]);
    }

    private static BigDecimal sum(List<Object[]> rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object[] row : rows) {
            // Null amounts add nothing, yet such rows still count as claims in validate.
            if (row[1] != null) {
                total = total.add((BigDecimal) row[1]);
            }
        }
        return total;
    }

    /**
     * The shape of the period picks the label. A single month gives year and month, January to
     * December gives the year, and anything else is a quarter numbered (month+2)/3, so a period
     * starting in July is quarter 3.
     */
    private String periodName(YearMonth first) {
        YearMonth[] period = getPeriod(ctrlMethod, first);
        if (period[0].equals(period[1])) {
            return String.format(ResManager.loadKDString("%1$s年%2$s月", "QuotaCtrlMode_3", "fi-er-business"),
                    first.getYear(), first.getMonthValue());
        }
        if (period[0].getMonthValue() == 1 && period[1].getMonthValue() == 12) {
            return String.format(ResManager.loadKDString("%1$s年", "QuotaCtrlMode_4", "fi-er-business"), first.getYear());
        }
        return String.format(ResManager.loadKDString("%1$s年第%2$s季度", "QuotaCtrlMode_5", "fi-er-business"),
                first.getYear(), (first.getMonthValue() + 2) / 3);
    }

    private static String fmt(BigDecimal amount) {
        // Rounds half-up to two places for messages only, e.g. 12.345 shows as 12.35; all
        // comparisons use the unrounded values.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
