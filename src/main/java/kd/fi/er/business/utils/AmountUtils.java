package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 金额工具：币别精度与按汇率的本位币换算
 */
public class AmountUtils {

    /** 币别没有设置金额精度时的精度 */
    private static final int DEFAULT_PRECISION = 2;

    private AmountUtils() {
    }

    /**
     * 币别（bd_currency）的金额精度 amtprecision；币别不存在时为 2
     *
     * @param currencyId 币别 id
     */
    public static int getCurrencyPrecision(Object currencyId) {
        if (currencyId == null) {
            return DEFAULT_PRECISION;
        }
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "amtprecision");
        return currency == null ? DEFAULT_PRECISION : currency.getInt("amtprecision");
    }

    /**
     * 原币金额按汇率换算为本位币金额，四舍五入到 precision 位：直接汇率（quoteType 为 0 或空）时乘以汇率，
     * 间接汇率（1）时除以汇率。金额为空时为 0，汇率为空或为 0 时按 1 换算
     */
    public static BigDecimal getCurrencyAmount(BigDecimal amount, BigDecimal exchangeRate, int precision, String quoteType) {
        if (amount == null) {
            return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
        }
        BigDecimal rate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        if ("1".equals(quoteType)) {
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
