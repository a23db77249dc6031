package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 与发票云接口交互的公共方法
 */
public class APIHelper {

    private APIHelper() {
    }

    /**
     * 发票云缓存单据发票时所用的单据号：单据编号，没有编号时为单据 id；单据为空时为空串
     */
    public static String getBillNoCachedInCloud(DynamicObject bill) {
        if (bill == null) {
            return "";
        }
        String billNo = bill.getString("billno");
        if (billNo != null && !billNo.trim().isEmpty()) {
            return billNo;
        }
        return bill.getPkValue() == null ? "" : String.valueOf(bill.getPkValue());
    }
}
