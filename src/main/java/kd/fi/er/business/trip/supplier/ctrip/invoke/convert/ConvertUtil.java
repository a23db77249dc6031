/*
 * Holds the sentinel order amount used during Ctrip conversion, exposed through one getter.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.math.BigDecimal;

/**
 * 携程订单数据转换为商旅订单时的公共取值
 */
public class ConvertUtil {

    /**
     * 订单金额初始值：服务商尚未给出金额（如租车订单结束前）时，订单的总金额先记为这个特殊值，
     * 以区别于真正为 0 的金额。判定订单是否已使用、汇总订单金额时都要把它排除
     */
    private static final BigDecimal ORDER_AMOUNT_INIT = new BigDecimal("0.000001");

    private ConvertUtil() {
    }

    public static BigDecimal getOrderAmountInit() {
        // BigDecimal.equals also compares scale, so test against this value with compareTo.
        return ORDER_AMOUNT_INIT;
    }
}
