/*
 * Holds the amounts of one currency conversion: the original-currency amount, the local-currency
 * amount and, when given, the rate and quote type used between them.
 */
package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;

/**
 * 金额对象：同一币别下的原币金额与本位币金额，以及原币折算为本位币所用的汇率和换算方式
 */
public class AmountObject {

    /** 原币金额 */
    private BigDecimal orgiAmount;
    /** 本位币金额 */
    private BigDecimal currAmount;
    /** 汇率 */
    private BigDecimal exchangeRate;
    /** 换算方式：0 直接汇率，1 间接汇率 */
    private String quoteType;

    /**
     * Leaves exchangeRate and quoteType null. Only the original amount can be changed afterwards,
     * since it alone has a setter.
     */
    public AmountObject(BigDecimal orgiAmount, BigDecimal currAmount) {
        this.orgiAmount = orgiAmount;
        this.currAmount = currAmount;
    }

    /**
     * Passes the two amounts to the shorter constructor, then adds the rate and quote type.
     */
    public AmountObject(BigDecimal orgiAmount, BigDecimal currAmount, BigDecimal exchangeRate, String quoteType) {
        this(orgiAmount, currAmount);
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getOrgiAmount() {
        return orgiAmount;
    }

    public void setOrgiAmount(BigDecimal orgiAmount) {
        this.orgiAmount = orgiAmount;
    }

    public BigDecimal getCurrAmount() {
        return currAmount;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public String getQuoteType() {
        return quoteType;
    }
}
