/* Stand-in for the host platform: the ticket types of the accounting electronic archive, each with its code. */
package kd.bos.ext.fi.aef;

public enum TicketType {
    /** 增值税普通发票 */
    INV_ORD_RECEIVER("01"),
    /** 增值税专用发票 */
    INV_SPCL_RECEIVER("02"),
    /** 通行费发票 */
    INV_TLF_RECEIVER("03"),
    /** 增值税电子普通发票 */
    EINV_ORD_RECEIVER("04"),
    /** 增值税电子专用发票 */
    EINV_SPCL_RECEIVER("05"),
    /** 航空运输电子客票行程单 */
    ATR_RECEIVER("06"),
    /** 铁路电子客票 */
    RAI_RECEIVER("07"),
    /** 医疗收费电子票据 */
    NTREV_GPM_RECEIVER("08"),
    /** 全电发票 */
    EFI("09");

    private final String value;

    TicketType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
