/*
 * Each constant carries the mapping code text used in the interface mapping configuration; getCode
 * returns that text unchanged.
 */
package kd.fi.er.business.trip.v2.server.number;

/**
 * 商旅集成（新架构）的接口映射编码：服务商的某个接口在映射配置中的编码
 */
public enum TripMappingNumber {
    /** 同程：单点登录 */
    DTG_LOGIN("DTG_Login"),
    /** Trip.biz：单点登录 */
    TripBiz_LOGIN("TripBiz_Login"),
    /** 橙犀：单点登录 */
    CX_LOGIN("CX_Login"),
    /** 滴滴：出差申请单更新 */
    D_SYNCREQINTER_UPDATE("D_SyncReqInter_Update");

    private final String code;

    TripMappingNumber(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
