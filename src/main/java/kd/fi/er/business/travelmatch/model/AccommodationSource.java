package kd.fi.er.business.travelmatch.model;

/**
 * 住宿信息的来源
 */
public enum AccommodationSource {
    /** 商旅酒店订单 */
    ORDER,
    /** 住宿发票 */
    INVOICE
}
