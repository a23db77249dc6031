/*
 * Immutable holder for an access token and its validity length in milliseconds, both fixed at
 * construction.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip.model;

/**
 * 阿里商旅接口令牌：令牌及服务商给出的有效时长（毫秒）
 */
public class TokenResult {

    private final String token;
    /** 有效时长，毫秒 */
    private final long expire;

    public TokenResult(String token, long expire) {
        this.token = token;
        this.expire = expire;
    }

    public String getToken() {
        return token;
    }

    public long getExpire() {
        return expire;
    }
}
