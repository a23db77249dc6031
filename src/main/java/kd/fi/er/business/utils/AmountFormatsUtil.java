package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.daily.service.model.CurrencyBO;

/**
 * 金额的显示格式：币别符号、千分位，按币别精度四舍六入五成双；币别为空时没有符号、精度为 2
 */
public class AmountFormatsUtil {

    private AmountFormatsUtil() {
    }

    /**
     * 给用户显示的金额文本
     *
     * @param userId   查看的用户
     * @param currency 币别，可为空
     * @param amount   金额，为空时按 0
     */
    public static String formatMoneyByUser(Long userId, DynamicObject currency, BigDecimal amount) {
        return formatMoneyByUser(userId, new CurrencyBO(currency == null ? null : ErCommonUtils.getPk(currency)), amount);
    }

    /**
     * 给用户显示的金额文本
     *
     * @param userId     查看的用户
     * @param currencyBO 币别信息
     * @param amount     金额，为空时按 0
     */
    public static String formatMoneyByUser(Long userId, CurrencyBO currencyBO, BigDecimal amount) {
        return ErCommonUtils.getMoneyStringWithSymbol(amount, currencyBO);
    }
}
