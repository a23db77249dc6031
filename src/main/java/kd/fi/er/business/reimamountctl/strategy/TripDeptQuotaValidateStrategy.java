/*
 * Applies department standard quota checks to travel rows. Each row supplies its amount from
 * orientryappamount when the mode is "0" and from entryappamount otherwise, and its target from
 * travelquotactldept. Unlike the daily strategies, it receives the currencies directly rather than
 * reading them from an entry. It hands scope decisions to ReimburseControlUtils.enableQuota, using
 * the department control bill list.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 部门标准额度校验策略（差旅）
 *
 */
public class TripDeptQuotaValidateStrategy implements TripQuotaValidateStrategy {
    
    private final String ctrlCurrency;
    
    public TripDeptQuotaValidateStrategy(String ctrlCurrency) {
        this.ctrlCurrency = ctrlCurrency;
    }
    
    @Override
    public Long getCurrencyId(Long baseCurrencyId, Long oriCurrencyId) {
        if ("0".equals(ctrlCurrency)) {
            // 原币
            return oriCurrencyId;
        } else {
            // 本位币
            return baseCurrencyId;
        }
    }
    
    @Override
    public BigDecimal getReimAmount(DynamicObject travel) {
        if ("0".equals(ctrlCurrency)) {
            // 原币
            return travel.getBigDecimal("orientryappamount");
        } else {
            // 本位币
            return travel.getBigDecimal("entryappamount");
        }
    }
    
    @Override
    public Long getCtrlTargetId(DynamicObject travel) {
        // 控制对象为所选的部门
        return ErCommonUtils.getPk(travel.getDynamicObject("travelquotactldept"));
    }
    
    @Override
    public void setAboveQuotaFlag(DynamicObject dataEntity, String flag) {
        // Uses abovequotadept, a field separate from the personal travel flag, so department and
        // personal travel results can be recorded side by side on the same bill.
        dataEntity.set("abovequotadept", flag);
    }
    
    public void fillQuotaCurrency(QuotaAmountBO quotaAmountBO, Long currencyId) {
        QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, ctrlCurrency, currencyId, currencyId);
    }
    
    @Override
    public boolean isInCtrlScope(String billEntityType, List<String> ctlBillList) {
        // 控制范围
        return ReimburseControlUtils.enableQuota(billEntityType, ctlBillList);
    }
    
    public List<String> getCtlBillList(Long companyId) {
        return SystemParamterUtil.getDeptCltBillList(companyId);
    }
    
    public String getCtrlCurrencyParam(Long companyId) {
        // The raw parameter is cast to String, so a value of any other type would throw
        // ClassCastException here.
        return (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
    }
}
