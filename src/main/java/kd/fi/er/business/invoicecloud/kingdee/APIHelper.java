/*
 * Derives the identifiers the invoice cloud uses for a bill and pushes a bill's invoice serial
 * numbers to the cloud cache. The bill number falls back from billno to the primary key. Entity
 * names of bill variants map to their standard bill by prefix. The cache push goes through
 * XhInvoiceServiceHelper's post and check.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.Collection;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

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
        // A blank billno counts as missing. Example: billno of only spaces on a bill with key 1001
        // yields "1001".
        if (billNo != null && !billNo.trim().isEmpty()) {
            return billNo;
        }
        // With neither a usable billno nor a key, the result is "", matching the null-bill case.
        return bill.getPkValue() == null ? "" : String.valueOf(bill.getPkValue());
    }

    /**
     * 同上，单据以发票服务的数据包代理给出；代理未包装单据时为空串
     */
    public static String getBillNoCachedInCloud(InvoiceServiceProxyDynamicObject bill) {
        // isNull covers a proxy that wraps no bill, so the reads below never touch an empty proxy.
        if (bill == null || bill.isNull()) {
            return "";
        }
        String billNo = bill.getString("billno");
        if (billNo != null && !billNo.trim().isEmpty()) {
            return billNo;
        }
        return bill.getPkValue() == null ? "" : String.valueOf(bill.getPkValue());
    }

    /**
     * 单据在发票云中的单据 id：单据主键
     */
    public static Object getInvoiceCloudBillId(DynamicObject bill) {
        // bill must not be null; there is no check before getPkValue.
        return bill.getPkValue();
    }

    /**
     * 单据在发票云中的实体名称（见 getEntityNameSSc）
     */
    public static String getInvoiceCloudEntityName(DynamicObject bill) {
        // Passes the bill's entity type name through the prefix mapping below.
        return getEntityNameSSc(bill.getDataEntityType().getName());
    }

    /** 发票云与共享中心所认的标准单据实体；移动端等变体的实体标识以标准单据的标识开头 */
    private static final String[] STANDARD_BILLS = {"er_tripreimbursebill", "er_dailyreimbursebill",
            "er_publicreimbursebill", "er_checkingpaybill", "er_dailyloanbill", "er_prepaybill", "er_tripreqbill",
            "er_dailyapplybill"};

    /**
     * 发票云（及共享中心）所用的实体名称：标准单据变体（如移动端单据）的实体取其标准单据的实体，其他实体不变
     */
    public static String getEntityNameSSc(String entityId) {
        if (entityId == null) {
            return null;
        }
        // No listed id is a prefix of another, so at most one can match. Example: an id such as
        // "er_tripreqbill_mob" maps to "er_tripreqbill".
        for (String bill : STANDARD_BILLS) {
            if (entityId.startsWith(bill)) {
                return bill;
            }
        }
        // Ids that start with no standard bill are returned unchanged.
        return entityId;
    }

    /**
     * 把单据的发票流水号放入发票云缓存（以发票云缓存单据号为键），发票云的查看发票页面按单据号取这些发票
     *
     * @throws InvoiceCloudException 发票云请求失败或应答不成功
     */
    public static void putSerialNosToInvoiceCloudCache(InvoiceCloudCfgBO config, String billNo, Collection<String> serialNos)
            throws InvoiceCloudException {
        JSONObject request = new JSONObject();
        // config must not be null. Its raw tax number string is sent, including every number
        // joined by =.
        request.put("orgId", config.getInvoiceOrgId());
        request.put("taxRegNum", config.getTaxRegnum());
        request.put("billNumber", billNo);
        request.put("serialNos", serialNos);
        // post sends the request to the CACHE_SERIAL_NOS endpoint, and check raises the declared
        // InvoiceCloudException on failure.
        XhInvoiceServiceHelper.check(XhInvoiceServiceHelper.post(XhInvoiceServiceHelper.CACHE_SERIAL_NOS, request));
    }
}
