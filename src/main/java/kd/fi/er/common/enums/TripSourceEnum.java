package kd.fi.er.common.enums;

/**
 * 行程来源（行程分录 tripsource 的取值）
 */
public enum TripSourceEnum {
    /** AI 生成（含补充的中转行程） */
    AI("1"),
    /** 大交通票据（机票、火车票、船票）构建 */
    BIG_TRAFFIC("2"),
    /** 酒店订单构建 */
    HOTEL_ORDER("3"),
    /** 住宿发票构建 */
    HOTEL_INVOICE("4");

    private final String value;

    TripSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
