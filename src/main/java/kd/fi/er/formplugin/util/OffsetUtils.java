/*
 * Offset (input-tax deduction) figures that the invoice relation code reads from a bill's form
 * model: the relation kind of a group of invoices, the offset totals of some expense rows, and
 * the deductible and total tax of one invoice row.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

/**
 * 抵扣工具
 */
public class OffsetUtils {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private OffsetUtils() {
    }

    /**
     * 这些发票与其关联的费用行构成的对应关系：关联的费用行数与（这些发票及这些费用行关联的）发票数；发票没有关联费用时为 null
     */
    public static ItemInvoiceRelationEnum getItemInvoiceRelation(IFormView view, IDataModel model, Set<Long> invoiceIds) {
        DynamicObject bill = model.getDataEntity(true);
        // Each link is {expense row id, invoice row id}. Links from both entries share one list,
        // so a pair present in both appears twice, which does no harm because only sets are built
        // from it.
        List<long[]> links = new ArrayList<>();
        addLinks(links, bill, "invoiceandexpense", "expenseentryid", "invoiceentryid");
        // Item-level links count only when the bill has automapinvoice and it is on. The property
        // check keeps bills without that field from failing.
        if (bill.containsProperty("automapinvoice") && bill.getBoolean("automapinvoice")) {
            addLinks(links, bill, "invoiceitementry", "itementryid", "invoiceheadentryid");
        }
        Set<Long> items = new LinkedHashSet<>();
        for (long[] link : links) {
            // First pass: collect the expense rows linked to any of the given invoices.
            if (invoiceIds.contains(link[1])) {
                items.add(link[0]);
            }
        }
        // With no linked expense row there is no relation at all, hence null.
        if (items.isEmpty()) {
            return null;
        }
        // Second pass: start from the given ids and add every invoice linked to those expense
        // rows. A given invoice still counts in the size even if it has no link of its own.
        Set<Long> invoices = new LinkedHashSet<>(invoiceIds);
        for (long[] link : links) {
            if (items.contains(link[0])) {
                invoices.add(link[1]);
            }
        }
        // Example: one expense row linked to invoices 7 and 8 gives IsOneForN. Two rows both
        // linked only to invoice 7 give IsNForOne. Two rows each linked to 7 and 8 give IsNForN.
        if (items.size() == 1) {
            return invoices.size() == 1 ? ItemInvoiceRelationEnum.IsOneForOne : ItemInvoiceRelationEnum.IsOneForN;
        }
        return invoices.size() == 1 ? ItemInvoiceRelationEnum.IsNForOne : ItemInvoiceRelationEnum.IsNForN;
    }

    /** 分录各行的（费用行 id，发票信息行 id），任一为 0 的行除外 */
    private static void addLinks(List<long[]> links, DynamicObject bill, String entryKey, String expenseKey,
            String invoiceKey) {
        // A bill type without this entry contributes no links.
        if (!bill.containsProperty(entryKey)) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            long expenseId = row.getLong(expenseKey);
            long invoiceId = row.getLong(invoiceKey);
            // Rows where either id reads as 0 are skipped.
            if (expenseId != 0L && invoiceId != 0L) {
                links.add(new long[]{expenseId, invoiceId});
            }
        }
    }

    /**
     * 这些费用行的抵扣信息：offset 为有一行抵扣，deductibletax 为可抵扣税额合计，iteminoutamount 为不可抵扣税额合计；
     * 单据上没有这些行时为空
     */
    public static Map<String, Object> getExpenseItemsOffsetInfoMap(IDataModel model, Set<Long> itemIds,
            InvoiceBillMappingType mappingType) {
        Map<String, Object> info = new HashMap<>();
        List<DynamicObject> rows = mappingType.getAllExpenseEntityEntities(model).stream()
                .filter(row -> itemIds.contains(row.getPkValue())).collect(Collectors.toList());
        if (rows.isEmpty()) {
            return info;
        }
        // offset is true as soon as any one row has its flag set. Both sums start at zero. When
        // rows are found, all three keys are present; otherwise the map is empty, so callers must
        // handle absent keys.
        info.put("offset", rows.stream().anyMatch(row -> row.getBoolean(mappingType.offsetKey)));
        info.put("deductibletax", rows.stream().map(row -> row.getBigDecimal(mappingType.deductibleTaxKey))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        info.put("iteminoutamount", rows.stream().map(row -> row.getBigDecimal(mappingType.inOutAmountKey))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        return info;
    }

    /**
     * 发票信息行的可抵扣税额：其可抵扣发票明细的税额合计；没有发票明细时为发票税额
     */
    public static BigDecimal invoiceOffsetAmount(IDataModel model, Long invoiceId) {
        // invoiceId must not be null, because equals is called on it. When item rows exist, only
        // what getOffsetInvoiceItem yields is summed, so if it yields none the result is zero
        // rather than the header tax.
        boolean hasItems = model.getEntryEntity("invoiceitementry").stream()
                .anyMatch(item -> invoiceId.equals(item.getLong("invoiceheadentryid")));
        if (!hasItems) {
            return invoiceTaxAmount(model, invoiceId);
        }
        return InvoiceOffsetUtils.getOffsetInvoiceItem(model.getEntryEntity("invoiceitementry"), invoiceId)
                .map(item -> item.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 发票信息行的发票税额（taxamount_invoice）；没有该行时为 0
     */
    public static BigDecimal invoiceTaxAmount(IDataModel model, Long invoiceId) {
        // Rows are matched by primary key and the first match is used. A null invoiceId throws,
        // since equals is called on it.
        return model.getEntryEntity("invoiceentry").stream().filter(invoice -> invoiceId.equals(invoice.getPkValue()))
                .map(invoice -> invoice.getBigDecimal("taxamount_invoice")).findFirst().orElse(BigDecimal.ZERO);
    }
}
