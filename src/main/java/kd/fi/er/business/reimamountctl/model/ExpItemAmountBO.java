/*
 * Immutable amount of the current claim placed under quota; validate reads only its date and
 * amount, treating a null date as the current month and a null amount as zero when summing per
 * period.
 */
package kd.fi.er.business.reimamountctl.model;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * 本次报销的一笔额度占用：额度日期、金额、币别及行号（日常为明细序号，差旅为行程段编码）；
 * 额度校验按额度日期和金额汇总
 */
public class ExpItemAmountBO {

    private final LocalDate happenDate;

    private final BigDecimal amount;

    private final Long currencyId;

    private final int index;

    public ExpItemAmountBO(LocalDate happenDate, BigDecimal amount, Long currencyId, int index) {
        this.happenDate = happenDate;
        this.amount = amount;
        this.currencyId = currencyId;
        this.index = index;
    }

    public LocalDate getHappenDate() {
        return happenDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
