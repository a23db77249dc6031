/*
 * Adds only its own type to KDBizException, so this confirmation case can be caught apart from
 * other business errors.
 */
package kd.fi.er.common.exception.invoice;

import kd.bos.exception.KDBizException;

/**
 * 智能报销整理出的行程与单据已有行程不同、需要用户确认时抛出：本次引入在此中止，用户确认后再次引入时沿用已整理的行程
 */
public class AITripConfirmException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public AITripConfirmException(String message) {
        super(message);
    }
}
