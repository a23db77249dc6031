/*
 * Applies personal standard quota checks to travel rows. It chooses currency and amount the same
 * way as the department travel strategy, but checks against a traveler of the row and flags
 * abovequotaemp. Its mode comes from the personctlcurrency parameter, and its bill scope from the
 * personal control bill list passed to ReimburseControlUtils.enableQuota.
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
 * 人员标准额度校验策略（差旅）
 *
 */
public class TripEmpQuotaValidateStrategy implements TripQuotaValidateStrategy {
    
    private final String ctrlCurrency;
    
    public TripEmpQuotaValidateStrategy(String ctrlCurrency) {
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
        // 控制对象为第一个出差人
        if (travel.getDynamicObjectCollection("trip2travelers").size() > 0) {
            // Only the first entry of trip2travelers counts: with travelers A and B, A's quota is
            // checked and B is ignored. The id is read through the fbasedataid.id path and cast to
            // Long.
            return (Long) travel.getDynamicObjectCollection("trip2travelers")
                    .get(0).get("fbasedataid.id");
        }
        // With no travelers, the target is null, so callers must handle a missing target.
        return null;
    }
    
    @Override
    public void setAboveQuotaFlag(DynamicObject dataEntity, String flag) {
        dataEntity.set("abovequotaemp", flag);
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
        return SystemParamterUtil.getEmpCltBillList(companyId);
    }
    
    public String getCtrlCurrencyParam(Long companyId) {
        return (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
    }
}
