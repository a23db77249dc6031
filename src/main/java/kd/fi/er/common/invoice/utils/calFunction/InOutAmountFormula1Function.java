/*
 * Returns the first amount minus the third; the second is never read, yet three arguments are
 * still required because index 2 is fetched.
 */
package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

/**
 * 转出进项金额公式1（transferouttax.formula = 1）：
 * 转出进项金额 = 税额 - 可抵扣税额。
 * 参数顺序：税额、进项税额、可抵扣税额。结果可能为负，由调用方处理。
 */
public class InOutAmountFormula1Function extends AmountFunction {

    @Override
    public BigDecimal cal(BigDecimal... amounts) {
        BigDecimal taxAmount = amount(amounts, 0);
        BigDecimal deductibleTax = amount(amounts, 2);
        return taxAmount.subtract(deductibleTax);
    }
}
