package kd.fi.er.common.invoice.utils.calFunction;

import java.math.BigDecimal;

/**
 * 金额计算公式：按参数配置（approvetax.formula、transferouttax.formula）选出的公式，
 * 由 ErStdConfig 返回，调用方按各公式约定的顺序传入金额。空金额按 0 计算。
 */
public abstract class AmountFunction {

    /**
     * 按公式计算金额。
     * @param amounts 参与计算的金额，顺序见各实现类
     * @return 计算结果
     */
    public abstract BigDecimal cal(BigDecimal... amounts);

    /**
     * 取第 index 个金额，空值按 0；参数个数不足时抛出 IllegalArgumentException。
     */
    protected static BigDecimal amount(BigDecimal[] amounts, int index) {
        if (amounts == null || amounts.length <= index) {
            throw new IllegalArgumentException("amount formula needs at least " + (index + 1) + " amounts");
        }
        return amounts[index] == null ? BigDecimal.ZERO : amounts[index];
    }
}
