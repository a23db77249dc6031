/*
 * Runs over each invoice header in the context and sets deduction flags on its items, plus the
 * header's deduction flag, deductible amount and input-tax transfer-out amount. These come from
 * the organisation-level switch, the cloud's deductible flag and the tax amounts. A header without
 * items uses its own tax, and otherwise the item taxes decide.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 发票抵扣：给上下文中的发票明细写上抵扣标识，给发票写上是否抵扣、抵扣金额与进项转出金额。
 * <ul>
 * <li>明细所属增值税发票可抵扣：发票云给出的可抵扣标识；明细可抵扣：发票可抵扣且该明细有税额。</li>
 * <li>发票抵扣：报销组织可抵扣，且有一条明细可抵扣（参数 Invoices.credits 为是时看明细可抵扣，否则看所属发票可抵扣）；
 * 没有明细时看发票的可抵扣标识。</li>
 * <li>抵扣金额：抵扣时为可抵扣明细的税额之和（没有明细时为发票税额），否则为 0。</li>
 * <li>进项转出金额：报销组织可抵扣时为发票税额减抵扣金额，不为正时为 0；报销组织不可抵扣时为 0。</li>
 * </ul>
 */
public class OffsetAmountInvoiceServiceImpl extends AbstractInvoiceService {

    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        boolean orgOffset = invoiceConfig.isOrgOffset();
        for (InvoiceEntryBO invoiceEntryBO : invoiceContext.getInvoiceEntryBOs()) {
            boolean cloudOffset = invoiceEntryBO.isCanBeDeduction();
            // A missing tax amount counts as zero, so the subtraction below never meets null.
            BigDecimal taxAmount = (BigDecimal) ObjectUtils.defaultIfNull(invoiceEntryBO.getTaxAmount(), BigDecimal.ZERO);
            List<InvoiceItemEntryBO> items = invoiceEntryBO.getInvoiceItemEntryBOs();
            boolean offset;
            BigDecimal offsetAmount;
            if (items == null || items.isEmpty()) {
                offset = orgOffset && cloudOffset;
                offsetAmount = offset ? taxAmount : BigDecimal.ZERO;
            } else {
                BigDecimal offsetItemTax = BigDecimal.ZERO;
                boolean anyItemOffset = false;
                for (InvoiceItemEntryBO item : items) {
                    BigDecimal itemTax = (BigDecimal) ObjectUtils.defaultIfNull(item.getInvoiceItemTaxAmout(), BigDecimal.ZERO);
                    item.setInvoiceCloudOffset(cloudOffset);
                    // Every item gets the invoice's cloud flag. An item is itself deductible only
                    // when that flag holds and its tax is non-zero, so a negative tax still
                    // qualifies.
                    item.setInvoiceItemOffset(cloudOffset && itemTax.signum() != 0);
                    // With the credits setting off, items with zero tax also qualify and add zero.
                    // Example: on a deductible invoice with the organisation deductible, item
                    // taxes 6 and 0 give an offset amount of 6 from one item with credits on, and
                    // 6 from both items with credits off.
                    if (invoiceConfig.isInvoicesCredits() ? item.getInvoiceItemOffset() : item.getInvoiceCloudOffset()) {
                        anyItemOffset = true;
                        offsetItemTax = offsetItemTax.add(itemTax);
                    }
                }
                offset = orgOffset && anyItemOffset;
                offsetAmount = offset ? offsetItemTax : BigDecimal.ZERO;
            }
            invoiceEntryBO.setIsOffset(offset);
            invoiceEntryBO.setOffsetAmount(offsetAmount);
            // Example: tax 13, offset 6 and organisation deductible gives a transfer-out of 7,
            // while offset 13 gives 0; a negative difference is clamped to 0.
            BigDecimal inOutAmount = orgOffset ? taxAmount.subtract(offsetAmount) : BigDecimal.ZERO;
            invoiceEntryBO.setInOutAmount(inOutAmount.signum() > 0 ? inOutAmount : BigDecimal.ZERO);
        }
    }
}
