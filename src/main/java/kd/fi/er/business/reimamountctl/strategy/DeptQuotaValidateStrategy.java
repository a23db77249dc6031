/*
 * Supplies the department side of standard quota checking for daily and public reimbursement
 * bills. It picks the currency and approved amount from an expense entry, names the department
 * field used as both control target and grouping key, and writes the over-quota flag on the bill.
 * The currency mode is fixed at construction. Only the exact string "0" selects original currency,
 * so null or any other value means base currency.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 部门标准额度校验策略
 *
 */
public class DeptQuotaValidateStrategy implements QuotaValidateStrategy {
    
    private final String ctrlCurrency;
    
    public DeptQuotaValidateStrategy(String ctrlCurrency) {
        this.ctrlCurrency = ctrlCurrency;
    }
    
    @Override
    public Long getCurrencyId(DynamicObject expenseEntry, Long baseCurrencyId, Long oriCurrencyId) {
        if ("0".equals(ctrlCurrency)) {
            // 原币
            return oriCurrencyId;
        } else {
            // 本位币
            return baseCurrencyId;
        }
    }
    
    @Override
    public BigDecimal getReimAmount(DynamicObject expenseEntry) {
        if ("0".equals(ctrlCurrency)) {
            // 原币
            return expenseEntry.getBigDecimal("expeapproveamount");
        } else {
            // 本位币
            return expenseEntry.getBigDecimal("expeapprovecurramount");
        }
    }
    
    /**
     * Reads the department from the entry's reimctldept field, the same field getGroupByKey
     * returns, so the checked target and the grouping always refer to one field.
     */
    @Override
    public Long getCtrlTargetId(DynamicObject dataEntity, String billEntityType, DynamicObject expenseEntry) {
        // 获取控制部门
        return ErCommonUtils.getPk(expenseEntry.getDynamicObject("reimctldept"));
    }
    
    @Override
    public String getGroupByKey(String billEntityType, DynamicObject expenseEntry) {
        // 部门分组对应的存储字段
        return "reimctldept";
    }
    
    public void fillQuotaCurrency(QuotaAmountBO quotaAmountBO, Long currencyId) {
        QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, ctrlCurrency, currencyId, currencyId);
    }
    
    /**
     * Because && binds tighter than ||, a bill is in scope only when "1" is listed and it is a
     * daily bill, or when "3" is listed and it is a public bill. ctlBillList must not be null.
     */
    @Override
    public boolean isInCtrlScope(String billEntityType, List<String> ctlBillList) {
        // 控制范围
        return ctlBillList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType) ||
               ctlBillList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType);
    }
    
    public void setAboveQuotaFlag(DynamicObject dataEntity, String flag) {
        dataEntity.set("abovequota", flag);
    }
    
    public List<String> getCtlBillList(Long companyId) {
        return SystemParamterUtil.getDeptCltBillList(companyId);
    }
    
    public String getCtrlCurrencyParam(Long companyId) {
        return (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
    }
}
