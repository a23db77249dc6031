/*
 * Returns the first amount minus the second and never reads the third, so two arguments suffice;
 * 113 and 13 give 100.
 */
package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

/**
 * 不含税金额公式1（approvetax.formula = 1）：
 * 不含税金额 = 报销金额 - 可抵扣税额。
 * 参数顺序：报销金额（核准金额）、可抵扣税额、进项税额。
 */
public class PriceFormula1Function extends AmountFunction {

    @Override
    public BigDecimal cal(BigDecimal... amounts) {
        BigDecimal approveAmount = amount(amounts, 0);
        BigDecimal deductibleTax = amount(amounts, 1);
        return approveAmount.subtract(deductibleTax);
    }
}
