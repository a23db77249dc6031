package kd.fi.er.business.reimamountctl.strategy;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 日常/对公报销单标准额度校验策略：管控币别、金额、管控对象、分组字段和管控范围
 */
public interface QuotaValidateStrategy {

    /** 管控币别下的币别 */
    Long getCurrencyId(DynamicObject expenseEntry, Long baseCurrencyId, Long oriCurrencyId);

    /** 管控币别下的报销金额 */
    BigDecimal getReimAmount(DynamicObject expenseEntry);

    /** 额度承载方（人员/部门）id */
    Long getCtrlTargetId(DynamicObject dataEntity, String billEntityType, DynamicObject expenseEntry);

    /** 费用明细按管控对象分组时所用的字段 */
    String getGroupByKey(String billEntityType, DynamicObject expenseEntry);

    /** 单据是否在额度适用单据范围内 */
    boolean isInCtrlScope(String billEntityType, List<String> ctlBillList);
}
