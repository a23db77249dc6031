/*
 * Turns the enabled invoice-setting record for a server into a list of flat string maps, one map
 * per row of the record's entryentity collection. The deprecated overload looks up the record by
 * isp and the enable flag, flattens it through the second overload, and stores the list in
 * ActionLocalCache. The second overload does only the row flattening, so it can be called directly
 * with a record the caller has already loaded.
 */
package kd.fi.er.business.servicehelper.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.sdk.annotation.SdkDeprecated;

public class GenerateInvoicerAssistant {

    private static final Log logger = LogFactory.getLog(GenerateInvoicerAssistant.class);

    /**
     * 本地缓存 - 开票设置映射表
     */
    private static final String INVOICESET_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant.INVOICESET_DYNAMIC_OBJECT_MAP";

    @SdkDeprecated
    public static List<Map<String, String>> getInvoiceSetting(String server, Object companyId) {
        // The cache sub-key is the server text followed by the current request trace id, so the
        // same server under another trace id gets a separate entry.
        return (List<Map<String, String>>) ActionLocalCache.get().get(INVOICESET_DYNAMIC_OBJECT_MAP, server + RequestContext.get().getTraceId(), () -> {
            // 按供应商+traceId缓存开票设置
            List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
            QFilter[] filters = {new QFilter("isp", "=", server).and(new QFilter("enable", "=", "1"))};
            DynamicObject invoiceSettingObject = BusinessDataServiceHelper.loadSingleFromCache("er_invoicesetting", filters);
            // When no enabled setting matches, the list stays empty rather than null, so callers
            // can iterate over it without a null check.
            if (invoiceSettingObject != null) {
                ret = getInvoiceSetting(invoiceSettingObject, server);
            }
            logger.info("deductibletax diagnose getInvoiceSetting server={}, traceId={}, invoiceSetting={}, flattenSize={}",
                    server, RequestContext.get().getTraceId(), invoiceSettingObject == null ? "NOT_FOUND(NULL)" : "FOUND", ret.size());
            return ret;
        });
    }

    /**
     * Needs a non-null record. Every row yields a map even when its fields are null, and the
     * server argument is copied into each map.
     */
    public static List<Map<String, String>> getInvoiceSetting(DynamicObject invoiceSettingObject, String server) {
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        // 获取开票设置顺序内容
        DynamicObjectCollection collection = invoiceSettingObject.getDynamicObjectCollection("entryentity");
        collection.stream().forEach(v -> {
            Map<String, String> map = new HashMap<>();
            map.put("operationtype", v.getString("operationtype"));
            map.put("serviceitem", v.getString("serviceitem"));
            map.put("brief", v.getString("brief"));
            map.put("invoicetype", v.getString("invoicetype"));
            map.put("server", server);
            map.put("isdeductible", v.getString("isdeductible"));
            // deductrate is held as a percentage and stored as a fraction string, for example 13
            // becomes "0.13". Rows without a rate leave the deductrate key out of the map
            // entirely.
            if (v.getBigDecimal("deductrate") != null) {
                map.put("deductrate", v.getBigDecimal("deductrate").divide(new BigDecimal("100")).toString());
            }
            ret.add(map);
        });
        return ret;
    }
}
