/*
 * Spreads the tax of the invoices just linked over the expense rows linked to them. The tax to
 * spread is the sum of taxamount_invoice of the selected invoice rows; each changed expense row
 * that is linked to at least one of them takes a share in proportion to its amount (the amount
 * field of the bill's invoice mapping type), rounded to the precision of its currency, and the
 * last such row takes the remainder so the shares add up exactly. When every invoice item of the
 * selected invoices has one and the same rate, that rate (as a percentage) is written as the rows'
 * tax rate too. Rows whose amounts add up to zero get no share.
 */
package kd.fi.er.business.tax.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;

/**
 * 关联发票后的税额分摊
 */
public class TaxDistributionHandleService {
    private final IFormView formView;
    private final Set<Long> expenseRowIds;
    private final Set<Long> invoiceRowIds;

    public TaxDistributionHandleService(IFormView formView, Set<Long> expenseRowIds, Set<Long> invoiceRowIds) {
        this.formView = formView;
        this.expenseRowIds = expenseRowIds;
        this.invoiceRowIds = invoiceRowIds;
    }

    public void handle() {
        IDataModel model = formView.getModel();
        InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(formView);
        if (mappingType == null || invoiceRowIds == null || invoiceRowIds.isEmpty()) {
            return;
        }
        Map<Long, InvoiceRelation> relations = InvoiceUtils2.getAllInvoiceRelationGroup(formView,
                RelationMainView.VIEW_EXPENSE, mappingType);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : mappingType.getAllExpenseEntityEntities(model)) {
            InvoiceRelation relation = relations.get(ErCommonUtils.getPk(row));
            if (expenseRowIds.contains(row.getPkValue()) && relation != null
                    && relation.getOtherViewIds().stream().anyMatch(invoiceRowIds::contains)) {
                rows.add(row);
            }
        }
        BigDecimal amountTotal = rows.stream().map(row -> row.getBigDecimal(mappingType.amountKey))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (rows.isEmpty() || amountTotal.signum() == 0) {
            return;
        }
        BigDecimal tax = model.getEntryEntity("invoiceentry").stream()
                .filter(invoice -> invoiceRowIds.contains(invoice.getPkValue()))
                .map(invoice -> invoice.getBigDecimal("taxamount_invoice")).reduce(BigDecimal.ZERO, BigDecimal::add);
        Set<BigDecimal> rates = model.getEntryEntity("invoiceitementry").stream()
                .filter(item -> invoiceRowIds.contains(item.getLong("invoiceheadentryid")))
                .map(item -> item.getBigDecimal("invoiceitemtaxrate").stripTrailingZeros()).collect(Collectors.toSet());
        BigDecimal shared = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal share;
            if (i == rows.size() - 1) {
                share = tax.subtract(shared);
            } else {
                int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(row.get(mappingType.entryCurrencyKey)));
                share = tax.multiply(row.getBigDecimal(mappingType.amountKey)).divide(amountTotal, precision,
                        RoundingMode.HALF_UP);
                shared = shared.add(share);
            }
            row.set(mappingType.taxAmountKey, share);
            if (rates.size() == 1) {
                row.set("taxrate", rates.iterator().next().multiply(BigDecimal.valueOf(100)));
            }
        }
        model.updateEntryCache(model.getEntryEntity(mappingType.expenseEntityKey));
    }
}
