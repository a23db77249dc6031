/*
 * Refreshes the amount of each invoice row that this bill reimburses (poolreimburseamount, and
 * its local-currency amount poolcurreimburseamount) after expense rows and invoices were linked.
 * An invoice linked one-for-one, or to several expense rows that have no other invoice, takes the
 * sum of the amounts of its expense rows in the invoice's currency, capped at the invoice's
 * original balance (oribalanceamount) unless excess reimbursement (isexcessreim) is allowed; any
 * other invoice takes its total amount, or zero when it may be reimbursed several times
 * (ismutilreimburse).
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

/**
 * 费用明细（行程明细）与发票关联后的发票信息刷新
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {

    private RelateExpenseOrTripItemAndInvoiceUtil() {
    }

    /**
     * 按当前的关联关系刷新这些发票信息行的本次报销金额；单据上没有的发票 id 跳过，没有本次报销金额字段或不是报销类单据时不处理
     */
    public static void updateInvoiceInfoCurrentExpenseAmountByInvoiceId(IFormView view, Set<Long> invoiceIds) {
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(view);
        if (mappingType == null || invoiceIds == null || model.getProperty("poolreimburseamount") == null) {
            return;
        }
        Map<Long, InvoiceRelation> relations = InvoiceUtils2.getAllInvoiceRelationGroup(view,
                RelationMainView.VIEW_INVOICE, mappingType);
        for (DynamicObject invoice : model.getEntryEntity("invoiceentry")) {
            Long invoiceId = ErCommonUtils.getPk(invoice);
            if (!invoiceIds.contains(invoiceId)) {
                continue;
            }
            InvoiceRelation relation = relations.get(invoiceId);
            ItemInvoiceRelationEnum kind = relation == null ? null : relation.getRelationEnum();
            BigDecimal poolAmount;
            if (kind == ItemInvoiceRelationEnum.IsOneForOne || kind == ItemInvoiceRelationEnum.IsNForOne) {
                poolAmount = expenseAmount(model, mappingType, invoice, relation.getOtherViewIds());
            } else {
                poolAmount = invoice.getBoolean("ismutilreimburse") ? BigDecimal.ZERO : invoice.getBigDecimal("totalamount");
            }
            invoice.set("poolreimburseamount", poolAmount);
            if (invoice.containsProperty("poolcurreimburseamount")) {
                invoice.set("poolcurreimburseamount", AmountUtils.refreshCurrAmount(invoice, "poolreimburseamount",
                        "invexchangerate", "invoicecurrency", "invexpquotetype"));
            }
        }
        model.updateEntryCache(model.getEntryEntity("invoiceentry"));
    }

    /** 发票所关联的、与发票同币别的费用行金额合计，不允许超额报销时以发票原余额为限（同号时） */
    private static BigDecimal expenseAmount(IDataModel model, InvoiceBillMappingType mappingType, DynamicObject invoice,
            Set<Long> expenseIds) {
        Long currencyId = ErCommonUtils.getPk(invoice.get("invoicecurrency"));
        BigDecimal amount = mappingType.getAllExpenseEntityEntities(model).stream()
                .filter(row -> expenseIds.contains(row.getPkValue())
                        && Objects.equals(ErCommonUtils.getPk(row.get(mappingType.entryCurrencyKey)), currencyId))
                .map(row -> row.getBigDecimal(mappingType.amountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal balance = invoice.getBigDecimal("oribalanceamount");
        if (!invoice.getBoolean("isexcessreim") && balance.signum() != 0 && amount.signum() == balance.signum()
                && amount.abs().compareTo(balance.abs()) > 0) {
            return balance;
        }
        return amount;
    }
}
