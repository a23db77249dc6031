/*
 * Reads fee standards and turns them into text. queryMyFeeStandard loads the enabled standards
 * and, through appliesTo, keeps only the detail rows that fit the current user. getDesc and
 * getOtherDesc format a standard's rows or its other amount, with amounts rounded to two places
 * and period codes turned into localized words. The last two methods find a business sub-type by
 * number and gather its expense item numbers. The methods share no state, and the description
 * methods expect a standard that carries the fields queryMyFeeStandard loads.
 */
package kd.fi.er.business.amount.control.feestandard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用标准（er_feestandard）：按标准类型（stardardtype）和维度（dimension）设置的报销金额上限。
 * 标准明细（entryentity）每行为一个适用对象的标准：人员（user）、部门（dept），都不填时适用所有人；
 * 金额（amount）、币别（currency）和控制期间（ctlperiod：day、week、month、season、year，不填为每次）。
 * 勾选其他标准（otherstand）时另有一个金额（otheramount）及其适用说明（otherremark）。
 */
public class FeeStandardHelper {

    private static final String FEE_STANDARD = "er_feestandard";

    /**
     * 当前用户适用的已启用费用标准（按编码排序）：标准明细只保留适用于当前用户的行（人员为本人、
     * 部门为本人任职的部门，或都不填），没有适用行的标准不返回
     */
    public static List<DynamicObject> queryMyFeeStandard() {
        Long userId = RequestContext.get().getCurrUserId();
        // Departments of the user's posts; a missing user leaves the set empty, so only rows
        // naming the user or naming nobody can then apply.
        Set<Long> deptIds = new HashSet<>();
        DynamicObject user = CommonServiceHelper.getUser(userId);
        if (user != null) {
            for (DynamicObject post : user.getDynamicObjectCollection("entryentity")) {
                Long deptId = ErCommonUtils.getPk(post.get("dpt"));
                if (deptId != null) {
                    deptIds.add(deptId);
                }
            }
        }
        // Loads only the fields that appliesTo and the description methods read.
        DynamicObject[] standards = BusinessDataServiceHelper.load(FEE_STANDARD,
                "number,stardardtype,dimension,otherstand,otheramount,otherremark,entryentity.user,"
                        + "entryentity.dept,entryentity.currency,entryentity.amount,entryentity.ctlperiod",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number");
        List<DynamicObject> mine = new ArrayList<>(standards.length);
        for (DynamicObject standard : standards) {
            DynamicObjectCollection rows = standard.getDynamicObjectCollection("entryentity");
            // Removes rows from the loaded objects themselves, so each returned standard carries
            // only this user's rows.
            rows.removeIf(row -> !appliesTo(row, userId, deptIds));
            if (!rows.isEmpty()) {
                mine.add(standard);
            }
        }
        return mine;
    }

    private static boolean appliesTo(DynamicObject row, Long userId, Set<Long> deptIds) {
        Long rowUser = ErCommonUtils.getPk(row.get("user"));
        Long rowDept = ErCommonUtils.getPk(row.get("dept"));
        // A null or zero id counts as unset, so that side of the row does not restrict.
        boolean anyUser = rowUser == null || rowUser == 0L;
        boolean anyDept = rowDept == null || rowDept == 0L;
        if (anyUser && anyDept) {
            return true;
        }
        // With either side set, the row applies if the set user matches or the set department is
        // one of the user's. For example, user 5 with no department applies only to user 5, while
        // user 5 with department 10 also applies to anyone posted in department 10.
        return !anyUser && rowUser.equals(userId) || !anyDept && deptIds.contains(rowDept);
    }

    /**
     * 标准说明：每行一句"每月不超过500.00人民币"，以"；"连接
     */
    public static String getDesc(DynamicObject feeStandard) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : feeStandard.getDynamicObjectCollection("entryentity")) {
            DynamicObject currency = row.getDynamicObject("currency");
            // A row with no currency gets an empty currency name. The amount must be non-null
            // because amount() calls setScale on it.
            lines.add(String.format(ResManager.loadKDString("每%1$s不超过%2$s%3$s", "FeeStandardHelper_0",
                    "fi-er-business"), periodName(row.getString("ctlperiod")), amount(row.getBigDecimal("amount")),
                    currency == null ? "" : currency.getString("name")));
        }
        // Gives an empty string when the standard has no rows.
        return String.join("；", lines);
    }

    /**
     * 其他标准说明："适用说明：不超过金额"，没有适用说明时为"其他标准"
     */
    public static String getOtherDesc(DynamicObject feeStandard) {
        String remark = feeStandard.getString("otherremark");
        if (StringUtils.isBlank(remark)) {
            remark = ResManager.loadKDString("其他标准", "FeeStandardHelper_1", "fi-er-business");
        }
        // The remark and the formatted other amount fill the two placeholders; a null other amount
        // throws in amount().
        return String.format(ResManager.loadKDString("%1$s：不超过%2$s", "FeeStandardHelper_2", "fi-er-business"),
                remark, amount(feeStandard.getBigDecimal("otheramount")));
    }

    private static String amount(BigDecimal amount) {
        // Rounds half up to two places and prints without an exponent: 12.345 gives 12.35, and
        // 1E+3 gives 1000.00.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String periodName(String ctlPeriod) {
        // A blank period means the limit applies to each occurrence.
        if (StringUtils.isBlank(ctlPeriod)) {
            return ResManager.loadKDString("次", "FeeStandardHelper_3", "fi-er-business");
        }
        switch (ctlPeriod) {
            case "day":
                return ResManager.loadKDString("天", "FeeStandardHelper_4", "fi-er-business");
            case "week":
                return ResManager.loadKDString("周", "FeeStandardHelper_5", "fi-er-business");
            case "month":
                return ResManager.loadKDString("月", "FeeStandardHelper_6", "fi-er-business");
            case "season":
                return ResManager.loadKDString("季度", "FeeStandardHelper_7", "fi-er-business");
            case "year":
                return ResManager.loadKDString("年", "FeeStandardHelper_8", "fi-er-business");
            default:
                // Unknown codes are shown as they are.
                return ctlPeriod;
        }
    }

    /**
     * 按编码取业务小类（报销标准类型 er_standard_type，含差旅费用项目分录 tripexpenseitementity）；没有时为 null
     */
    public static DynamicObject queryBizItem(String number) {
        // Finds the id by number first, then loads the full record so that its entry collections
        // are present.
        DynamicObject simple = kd.bos.servicehelper.QueryServiceHelper.queryOne("er_standard_type", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return simple == null ? null : BusinessDataServiceHelper.loadSingle(simple.getLong("id"), "er_standard_type");
    }

    /**
     * 业务小类（er_standard_type）可选的费用项目编码：费用项目分录（entryentity.expenseitem）与差旅费用项目分录
     * （tripexpenseitementity.tripexpenseitem）中的项目编码；都没有配置时为空集合
     */
    public static Set<String> getStandardTypeFilterInExpenseItem(DynamicObject bizItem) {
        // Keeps numbers in first-seen order and drops those that appear in both entries.
        Set<String> numbers = new java.util.LinkedHashSet<>();
        // Pairs of entry name and item field, read in this order.
        String[][] entries = {{"entryentity", "expenseitem"}, {"tripexpenseitementity", "tripexpenseitem"}};
        for (String[] entry : entries) {
            for (DynamicObject row : bizItem.getDynamicObjectCollection(entry[0])) {
                DynamicObject item = row.getDynamicObject(entry[1]);
                // Skips rows with no item or a blank item number.
                if (item != null && StringUtils.isNotBlank(item.getString("number"))) {
                    numbers.add(item.getString("number"));
                }
            }
        }
        return numbers;
    }
}
