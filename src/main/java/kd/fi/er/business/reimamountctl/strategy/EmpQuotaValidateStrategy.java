/*
 * Supplies the personal side of standard quota checking for daily and public reimbursement bills.
 * It shares currency selection, amount fields and the scope rule with the department strategy, but
 * resolves the controlled person differently by bill type. getCtrlTargetId and getGroupByKey must
 * pick the same source field, because one gives the person whose quota is checked and the other
 * names the field entries are grouped by. The currency mode comes from the personctlcurrency
 * parameter, and the bill scope comes from SystemParamterUtil.getEmpCltBillList.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 个人标准额度校验策略
 *
 */
public class EmpQuotaValidateStrategy implements QuotaValidateStrategy {
    
    private final String ctrlCurrency;
    
    public EmpQuotaValidateStrategy(String ctrlCurrency) {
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
    
    @Override
    public Long getCtrlTargetId(DynamicObject dataEntity, String billEntityType, DynamicObject expenseEntry) {
        // On public bills, the entry's pubreimburser is used when the entry carries that property.
        // Otherwise the bill header's applier from dataEntity is used. Daily and all other
        // non-public bills always use the entry's reimburser.
        if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType)) {
            // 对公报销单，控制人优先对公报销人，其次申请人
            if (expenseEntry.containsProperty("pubreimburser")) {
                return ErCommonUtils.getPk(expenseEntry.getDynamicObject("pubreimburser"));
            } else {
                return ErCommonUtils.getPk(dataEntity.getDynamicObject("applier"));
            }
        } else {
            // 报销人
            return ErCommonUtils.getPk(expenseEntry.getDynamicObject("reimburser"));
        }
    }
    
    @Override
    public String getGroupByKey(String billEntityType, DynamicObject expenseEntry) {
        // 人分组对应的存储字段
        if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType)) {
            // 对公报销单
            DynamicObjectType dynamicObjectType = expenseEntry.getDynamicObjectType();
            
            // Tests the entry type's schema rather than a value, so the key is pubreimburser
            // whenever the field exists, even if it is empty on this entry. applier is the
            // fallback, matching getCtrlTargetId.
            if (dynamicObjectType.getProperty("pubreimburser") != null) {
                return "pubreimburser";
            }
            
            return "applier";
        }
        
        return "reimburser";
    }
    
    public void fillQuotaCurrency(QuotaAmountBO quotaAmountBO, Long currencyId) {
        QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, ctrlCurrency, currencyId, currencyId);
    }
    
    @Override
    public boolean isInCtrlScope(String billEntityType, List<String> ctlBillList) {
        // 控制范围
        return ctlBillList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType) ||
               ctlBillList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType);
    }
    
    /**
     * Writes the same abovequota field as the department strategy, so when both run on one bill,
     * the flag set last is the one that remains.
     */
    public void setAboveQuotaFlag(DynamicObject dataEntity, String flag) {
        dataEntity.set("abovequota", flag);
    }
    
    public List<String> getCtlBillList(Long companyId) {
        return SystemParamterUtil.getEmpCltBillList(companyId);
    }
    
    public String getCtrlCurrencyParam(Long companyId) {
        return (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
    }
}
