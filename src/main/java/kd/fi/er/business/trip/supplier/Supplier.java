package kd.fi.er.business.trip.supplier;

/**
 * 商旅服务商：枚举名即服务商配置（er_biz_info）的编码
 */
public enum Supplier {
    /** 差旅壹号 */
    CHAILVYIHAO,
    /** 携程 */
    XIECHENG,
    /** 滴滴 */
    DIDI,
    /** 高德 */
    GAODE,
    /** 同程 */
    TONGCHENG,
    /** 阿里商旅 */
    ALI,
    /** 阿里企业码 */
    ALIQIYEMA,
    QICHENG,
    /** 美亚 */
    MEIYA,
    /** 美团 */
    MEITUAN_NEW,
    /** 泛嘉 */
    FANJIA,
    CHENGXI,
    ZHONGXING,
    TRIPBIZ;

    /**
     * 服务商编码：订单、服务商配置的 server 字段所存的值，即枚举名
     */
    public String getValue() {
        return name();
    }
}
