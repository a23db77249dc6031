/*
 * Fills a QuotaAmountBO with the inputs for a quota query. genQuotaExpItem copies the control
 * settings of a cached expense item, and genQuotaCurrency decides which currency id the quota is
 * checked in. The two calls write separate fields, so they can run in either order.
 */
package kd.fi.er.business.reimamountctl.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/**
 * 额度查询条件的填充：费用项目的管控设置、管控币别
 */
public class QuotaCtrlUtil {

    /**
     * 按费用项目填充额度控制方式、控制周期、每期次数和名称；费用项目不存在时只记录其id
     */
    public static void genQuotaExpItem(QuotaAmountBO quotaAmountBO, Long expItemId) {
        // The id is set before the lookup. A null or unknown id is therefore still recorded, and
        // the name and control fields are left untouched.
        quotaAmountBO.setExpenseItemId(expItemId);
        DynamicObject expItem = expItemId == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(expItemId, "er_expenseitemedit");
        if (expItem == null) {
            return;
        }
        quotaAmountBO.setExpenseItemName(expItem.getString("name"));
        quotaAmountBO.setCtrlMode(expItem.getString("isreimburseamountctl"));
        quotaAmountBO.setCtrlMethod(expItem.getString("reimburseamountctlmethod"));
        quotaAmountBO.setCtrlCount(expItem.getInt("reimburseamountctlcount"));
    }

    /**
     * 管控币别为 "0"（原币）时按原币管控，其他按本位币管控
     */
    public static void genQuotaCurrency(QuotaAmountBO quotaAmountBO, String ctrlCurrency, Long oriCurrencyId,
            Long baseCurrencyId) {
        quotaAmountBO.setCtrlCurrency(ctrlCurrency);
        // Only the exact string "0" selects the original currency. A null or any other code
        // selects the base currency; for example, ctrlCurrency "1" with ids 5 and 8 sets 8.
        quotaAmountBO.setCurrencyId("0".equals(ctrlCurrency) ? oriCurrencyId : baseCurrencyId);
    }
}
