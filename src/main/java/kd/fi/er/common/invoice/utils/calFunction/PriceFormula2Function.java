/*
 * Returns the first amount minus the third and skips the second; 113, 9 and 13 give 100, and all
 * three arguments are required.
 */
package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

/**
 * 不含税金额公式2（approvetax.formula 未配置或不为 1）：
 * 不含税金额 = 报销金额 - 进项税额。
 * 参数顺序：报销金额（核准金额）、可抵扣税额、进项税额。
 */
public class PriceFormula2Function extends AmountFunction {

    @Override
    public BigDecimal cal(BigDecimal... amounts) {
        BigDecimal approveAmount = amount(amounts, 0);
        BigDecimal approveTax = amount(amounts, 2);
        return approveAmount.subtract(approveTax);
    }
}
