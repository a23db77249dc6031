/*
 * Returns the second amount minus the third and ignores the first; arguments 13, 10 and 4 give 6,
 * and fewer than three throw.
 */
package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

/**
 * 转出进项金额公式2（transferouttax.formula 未配置或不为 1）：
 * 转出进项金额 = 进项税额 - 可抵扣税额。
 * 参数顺序：税额、进项税额、可抵扣税额。结果可能为负，由调用方处理。
 */
public class InOutAmountFormula2Function extends AmountFunction {

    @Override
    public BigDecimal cal(BigDecimal... amounts) {
        BigDecimal approveTax = amount(amounts, 1);
        BigDecimal deductibleTax = amount(amounts, 2);
        return approveTax.subtract(deductibleTax);
    }
}
