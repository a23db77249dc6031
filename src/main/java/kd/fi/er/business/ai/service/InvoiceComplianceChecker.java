/*
 * Walks the invoice JSON objects in list order and returns at the first verification item whose
 * level equals the strict-control value, ignoring case. Invoices whose serial number is in the
 * usable set are skipped entirely. If nothing matches, the result is unblocked.
 */
package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;

/**
 * 发票入池前的合规性校验
 * <p>发票云按组织的管控级别给出每张发票的校验项（发票 JSON 的 verifyResult：key 校验项、msg 说明、
 * level 管控级别）。管控级别为严格控制（strict）的校验项阻断入池；已在账单池中且有可用余额的发票不阻断。
 * 按发票和校验项的顺序，第一个阻断项即为结果。</p>
 */
public class InvoiceComplianceChecker {

    /**
     * 校验发票
     *
     * @param invoiceJsons        发票云的发票 JSON
     * @param usableBillSerialNos 已入池且有可用余额的发票流水号
     * @return 校验结果；没有阻断项时未阻断
     */
    public InvoiceComplianceCheckResult check(List<JSONObject> invoiceJsons, Set<String> usableBillSerialNos) {
        // A null invoice list gives an unblocked result. A null usable set means no invoice is
        // exempt.
        if (invoiceJsons == null) {
            return new InvoiceComplianceCheckResult();
        }
        for (JSONObject invoice : invoiceJsons) {
            String serialNo = invoice.getString("serialNo");
            if (usableBillSerialNos != null && usableBillSerialNos.contains(serialNo)) {
                continue;
            }
            JSONArray verifyResult = invoice.getJSONArray("verifyResult");
            // An invoice without verifyResult has nothing that can block it.
            if (verifyResult == null) {
                continue;
            }
            // Items are checked in array order. For example, if the first invoice has only
            // non-strict items and the second invoice's second item is strict, the result is that
            // second invoice and that item.
            for (int i = 0; i < verifyResult.size(); i++) {
                JSONObject item = verifyResult.getJSONObject(i);
                // Null entries are skipped. An item with no level never matches, because
                // equalsIgnoreCase returns false for a null argument.
                if (item != null && CheckLevel.StrictControl.getValue().equalsIgnoreCase(item.getString("level"))) {
                    return InvoiceComplianceCheckResult.blocked(serialNo, item.getString("key"), item.getString("msg"));
                }
            }
        }
        return new InvoiceComplianceCheckResult();
    }
}
