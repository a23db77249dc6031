/*
 * Business exception of the trip integration that carries only a message, which it passes straight
 * to KDBizException.
 */
package kd.fi.er.business.trip.exception;

import kd.bos.exception.KDBizException;

/**
 * 商旅集成的业务异常：订单同步、保存等商旅集成处理失败时抛出，提示给用户
 */
public class TripException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TripException(String message) {
        super(message);
    }
}
