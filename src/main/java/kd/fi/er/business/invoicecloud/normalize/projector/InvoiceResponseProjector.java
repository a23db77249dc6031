/*
 * Projects a normalised invoice (InvoiceEntryBO) back onto the shape of the invoice cloud's invoice
 * JSON, under the keys InvoiceVO reads (serialNo, invoiceType, totalAmount, salerName, items ...),
 * so recognition answers normalised data in the form callers already parse.
 * InvoiceResponseProjectorFactory picks the projector for an invoice type.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 归一化发票投影为发票云响应（发票 JSON）的效果：通用发票字段与明细
 */
public class InvoiceResponseProjector {

    /**
     * 投影一张发票
     *
     * @param bo 归一化的发票
     * @return 发票云发票 JSON 的字段（值为空的字段不输出）
     */
    public Map<String, Object> project(InvoiceEntryBO bo) {
        // A LinkedHashMap keeps keys in the order they are put, so the output runs common fields,
        // then type-specific fields, then items.
        Map<String, Object> json = new LinkedHashMap<>();
        put(json, "serialNo", bo.getSerialNo());
        put(json, "invoiceType", bo.getInvoiceType());
        put(json, "invoiceCode", bo.getInvoiceCode());
        put(json, "invoiceNo", bo.getInvoiceNo());
        // Dates become yyyy-MM-dd text; a null date yields null, which put then drops.
        put(json, "invoiceDate", formatDate(bo.getInvoiceDate()));
        put(json, "totalAmount", bo.getTotalAmount());
        put(json, "taxAmount", bo.getTaxAmount());
        // Keys keep the invoice cloud's names while values come from differently named bo fields:
        // invoiceAmount carries the pre-tax amount and salerName the issuing company.
        put(json, "invoiceAmount", bo.getInvoiceNoTaxAmount());
        put(json, "buyerName", bo.getBuyerOrgName());
        put(json, "buyerTaxNo", bo.getBuyerTaxNo());
        put(json, "salerName", bo.getMakeOutCompanyName());
        put(json, "salerTaxNo", bo.getSalerTaxNo());
        put(json, "checkStatus", bo.getCheckStatus());
        put(json, "country", bo.getCountry());
        put(json, "remark", bo.getRemark_Invoice());
        // Subclasses add their fields here, after the common ones; a subclass key that matches a
        // common key would replace its value.
        projectSpecial(bo, json);
        List<InvoiceItemEntryBO> itemBOs = bo.getInvoiceItemEntryBOs();
        // A null or empty item list leaves out the items key entirely instead of writing an empty
        // array.
        if (itemBOs != null && !itemBOs.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<>(itemBOs.size());
            for (InvoiceItemEntryBO itemBO : itemBOs) {
                Map<String, Object> item = new LinkedHashMap<>();
                put(item, "goodsName", itemBO.getGoodsName());
                put(item, "goodsCode", itemBO.getGoodsCode());
                put(item, "specModel", itemBO.getSpecModel());
                put(item, "unit", itemBO.getUnit());
                put(item, "num", itemBO.getNum());
                put(item, "unitPrice", itemBO.getUnitPrice());
                put(item, "detailAmount", itemBO.getExcludeAmount());
                put(item, "taxRate", itemBO.getInvoiceItemTaxRate());
                put(item, "taxAmount", itemBO.getInvoiceItemTaxAmout());
                // Each item goes through the same put filter, so an item whose fields are all
                // empty is still added as an empty map.
                items.add(item);
            }
            json.put("items", items);
        }
        return json;
    }

    /** 某类发票特有的字段；通用发票没有 */
    protected void projectSpecial(InvoiceEntryBO bo, Map<String, Object> json) {
    }

    /** 值为空（null 或空串）时不输出 */
    protected static void put(Map<String, Object> json, String key, Object value) {
        // Only null and the empty string are skipped; a string of spaces, a zero amount and other
        // objects are still written.
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            return;
        }
        // BigDecimal values lose trailing zeros before output, so 13.00 becomes 13 and 0.060
        // becomes 0.06.
        json.put(key, value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value);
    }

    protected static String formatDate(Date date) {
        // SimpleDateFormat keeps mutable state, so a new one per call keeps concurrent calls on a
        // shared projector from interfering.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
