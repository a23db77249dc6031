/*
 * Looks up expense items by id or by number and reports each item's reimbursement quota, the
 * amount already reimbursed against it, and what remains for the current user's department and
 * company. queryQuota validates the request, takes the month from the happen date, and derives the
 * department and company from a fresh bill's defaults. It then calls computeQuota once per loaded
 * item. computeQuota fills a QuotaAmountBO for personal or department control and hands it to the
 * control mode the factory picks, which supplies both amounts.
 */
package kd.fi.er.business.ai.service;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class QuotaOpenApiService {

    private static final Log logger = LogFactory.getLog(QuotaOpenApiService.class);

    private static final String EXPENSE_ITEM_ENTITY = "er_expenseitemedit";
    private static final String EXPENSE_ITEM_SELECT_FIELDS = "isreimburseamountctl,reimctltype,reimburseamountctlmethod,name,reimburseamountctlcount,number";

    /**
     * Throws before any lookup when the request is null or carries neither ids nor numbers.
     * Returns one result per loaded item, in the order the load returns them, so duplicate ids or
     * numbers in the request yield a single entry.
     */
    public List<QuotaResultDTO> queryQuota(QuotaQueryReqModel query) {
        boolean idsEmpty = query == null || query.getExpenseItemIds() == null || query.getExpenseItemIds().isEmpty();
        boolean numsEmpty = query == null || query.getExpenseItemNumbers() == null || query.getExpenseItemNumbers().isEmpty();
        if (idsEmpty && numsEmpty) {
            throw new IllegalArgumentException(ResManager.loadKDString("费用项目id和费用项目编码不能同时为空。", "ER-D-036580", "fi-er-business", new Object[0]));
        }

        // Ids win when both lists are present, and the numbers are then ignored.
        DynamicObject[] expItems = loadExpenseItems(query, idsEmpty);

        // May be null; it is passed unchanged to every item's quota object as the bills to leave
        // out of the reimbursed total.
        List<Long> excludeBillIds = query.getExcludeBillIds();
        // A missing happen date falls back to now, and only its year and month in the server's
        // default zone are kept. For example, any day in March gives the same quota period.
        Date happenDate = query.getHappenDate() != null ? query.getHappenDate() : new Date();
        YearMonth happenYearMonth = happenDate.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .query(temporal -> YearMonth.from(temporal));

        long userId = RequestContext.get().getCurrUserId();
        // Builds default bill data for the current user only to read the org and company it
        // assigns, so the quota dimensions always follow the caller's defaults.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(userId);
        DynamicObject dept = (DynamicObject) billMap.get("org");
        // A missing org becomes 0, which then serves as the department id under department
        // control.
        Long deptId = dept != null ? (Long) dept.getPkValue() : 0L;
        Long companyId = (Long) billMap.get("company");

        logger.info("queryQuota start, userId:{}, deptId:{}, companyId:{}, expenseItemCount:{}",
                userId, deptId, companyId, expItems.length);

        List<QuotaResultDTO> resultList = new ArrayList<>(expItems.length);
        for (DynamicObject expItem : expItems) {
            resultList.add(computeQuota(expItem, excludeBillIds, happenYearMonth, userId, deptId, companyId));
        }
        return resultList;
    }

    /**
     * Fails on the first lookup pass that finds gaps, and the message lists every missing key
     * rather than just the first.
     */
    private DynamicObject[] loadExpenseItems(QuotaQueryReqModel query, boolean idsEmpty) {
        if (!idsEmpty) {
            List<Long> ids = query.getExpenseItemIds();
            DynamicObject[] expItems = BusinessDataServiceHelper.load(
                    EXPENSE_ITEM_ENTITY,
                    EXPENSE_ITEM_SELECT_FIELDS,
                    new QFilter[]{new QFilter("id", "in", ids)}
            );
            Set<Long> foundIds = new HashSet<>(expItems.length);
            for (DynamicObject expItem : expItems) {
                foundIds.add((Long) expItem.getPkValue());
            }
            List<Long> missing = new ArrayList<>(ids.size());
            for (Long id : ids) {
                if (!foundIds.contains(id)) {
                    missing.add(id);
                }
            }
            if (!missing.isEmpty()) {
                throw new IllegalArgumentException("expenseItem not found by id: " + missing);
            }
            return expItems;
        }

        List<String> numbers = query.getExpenseItemNumbers();
        DynamicObject[] expItems = BusinessDataServiceHelper.load(
                EXPENSE_ITEM_ENTITY,
                EXPENSE_ITEM_SELECT_FIELDS,
                new QFilter[]{new QFilter("number", "in", numbers)}
        );
        Set<String> foundNumbers = new HashSet<>(expItems.length);
        for (DynamicObject expItem : expItems) {
            foundNumbers.add(expItem.getString("number"));
        }
        List<String> missing = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            if (!foundNumbers.contains(number)) {
                missing.add(number);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("expenseItem not found by number: " + missing);
        }
        return expItems;
    }

    /**
     * The returned DTO always carries the item id, name, mode and method. The three amounts stay
     * unset for uncontrolled items and are zero when no quota record exists.
     */
    private QuotaResultDTO computeQuota(DynamicObject expItem, List<Long> excludeBillIds,
            YearMonth happenYearMonth, long userId, Long deptId, Long companyId) {
        Long expenseItemId = (Long) expItem.getPkValue();
        String ctrlMode = expItem.getString("isreimburseamountctl");
        String ctrlMethod = expItem.getString("reimburseamountctlmethod");
        // Uses the default-language value of the multilingual name.
        String expenseItemName = ((OrmLocaleValue) expItem.get("name")).getDefaultItem();

        QuotaResultDTO result = new QuotaResultDTO();
        result.setExpenseItemId(expenseItemId);
        result.setExpenseItemName(expenseItemName);
        result.setCtrlMode(ctrlMode);
        result.setCtrlMethod(ctrlMethod);

        // Mode "0" means no control, so no quota lookup is made.
        if ("0".equals(ctrlMode)) {
            logger.info("queryQuota expenseItem {} has no quota control", expenseItemId);
            return result;
        }

        QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
        QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expenseItemId);
        // These three settings apply whatever the mode, so even a mode other than 1 or 2 reaches
        // the factory with an expense item, exclusions and period, but without a dimension id,
        // company or currency.
        quotaAmountBO.setNotInIds(excludeBillIds);
        quotaAmountBO.setHappenDate(happenYearMonth);

        // 个人控制（ctrlMode=1）与部门控制（ctrlMode=2）处理步骤相同，区别在于维度ID及所取的币种、适用单据参数。
        if ("1".equals(ctrlMode)) {
            quotaAmountBO.setUserOrDeptId(userId);
            quotaAmountBO.setCompanyId(companyId);
            String personCtlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
            Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId);
            // The company's base currency is passed for both currency arguments, together with the
            // configured control currency parameter.
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, personCtlCurrency, baseCurrencyId, baseCurrencyId);
            String empCtlBillStr = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
            // The parameter is a comma-separated list. For example, "a,b" becomes [a, b], and with
            // no parameter the applicable-bill list is left unset.
            if (empCtlBillStr != null) {
                List<String> empCtlBillList = Arrays.asList(empCtlBillStr.split(","));
                quotaAmountBO.setEmpCtlBill(empCtlBillList);
            }
        } else if ("2".equals(ctrlMode)) {
            quotaAmountBO.setUserOrDeptId(deptId);
            quotaAmountBO.setCompanyId(companyId);
            String deptCtlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
            Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId);
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, deptCtlCurrency, baseCurrencyId, baseCurrencyId);
            String deptCtlBillStr = (String) ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill");
            if (deptCtlBillStr != null) {
                List<String> deptCtlBillList = Arrays.asList(deptCtlBillStr.split(","));
                quotaAmountBO.setDeptCtlBill(deptCtlBillList);
            }
        }

        // Both amount queries below use the same mode and the same filled object, so they share a
        // dimension, period and exclusions.
        QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
        BigDecimal quotaAmount = quotaCtrlMode.getQuotaAmount(quotaAmountBO);
        // No matching quota record is reported as all zeros, and the reimbursed total is then not
        // queried at all.
        if (quotaAmount == null) {
            logger.info("queryQuota no quota record found for expenseItem {}", expenseItemId);
            result.setQuotaAmount(BigDecimal.ZERO);
            result.setReimedAmount(BigDecimal.ZERO);
            result.setAvailableAmount(BigDecimal.ZERO);
            return result;
        }
        BigDecimal reimedAmount = quotaCtrlMode.getReimedAmount(quotaAmountBO);
        // Overspending is clamped, so a quota of 1000 with 1200 reimbursed gives 0 available
        // rather than -200, while the reimbursed amount is still reported as 1200.
        BigDecimal availableAmount = quotaAmount.subtract(reimedAmount).max(BigDecimal.ZERO);
        result.setQuotaAmount(quotaAmount);
        result.setReimedAmount(reimedAmount);
        result.setAvailableAmount(availableAmount);

        logger.info("queryQuota success, expenseItemId:{}, quota:{}, reimed:{}, available:{}",
                expenseItemId, quotaAmount, reimedAmount, availableAmount);

        return result;
    }
}
