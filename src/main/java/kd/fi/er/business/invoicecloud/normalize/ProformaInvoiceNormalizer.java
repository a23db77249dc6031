/*
 * Converts a proforma invoice into an invoice entry. It runs the shared mappers except
 * mapCurrencyInfo, then sets the amounts from the source: total and tax default to zero when
 * missing, and the no-tax amount is the source invoice amount. The currency id is copied straight
 * from the source onto the entry, and each item then takes that id from the entry. Item amounts
 * are rebuilt from the net price, with the item total equal to item tax plus net price.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class ProformaInvoiceNormalizer extends AbstractInvoiceNormalizer {

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapBasicInfo(vo, bo, context);
        mapTaxRateInfo(vo, bo);
        mapRemarkInfo(vo, bo);
        mapCarrierDate(vo, bo, context);
        mapAirportFeeInfo(vo, bo);
        mapMiscFields(vo, bo, context);
        mapAreaInfo(vo, bo);
        mapStationInfo(vo, bo);
        mapPassengerName(vo, bo);
        mapTransportNote(vo, bo);
        mapTicketChanges(vo, bo);
        mapVerifyResult(vo, bo);
        mapFirstItemFields(vo, bo);

        bo.setTotalAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getTotalAmount(), java.math.BigDecimal.ZERO));
        // Tax comes from the source's total tax amount rather than from a computation; a missing
        // value becomes zero.
        java.math.BigDecimal taxAmount = (java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getTotalTaxAmount(), java.math.BigDecimal.ZERO);
        bo.setTaxAmount(taxAmount);
        bo.setEffectiveTaxAmount(vo.getEffectiveTaxAmount());
        // Taken from the invoice amount with no default, so it is not total minus tax and can be
        // null.
        bo.setInvoiceNoTaxAmount(vo.getInvoiceAmount());
        bo.setInvWithholdingTaxRate((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getWithholdingTaxRate(), java.math.BigDecimal.ZERO));
        bo.setInvWithholdingTaxAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getWithholdingTaxAmount(), java.math.BigDecimal.ZERO));
        bo.setInvCurWithholdingTaxAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getCurWithholdingTaxAmount(), java.math.BigDecimal.ZERO));
        bo.setInvoiceCurrencyId(vo.getCurrencyId());

        // 聚合发票项目名称
        java.util.List<kd.fi.er.common.model.invoice.InvoiceItemVO> items = vo.getItems();
        if (items != null) {
            String goodsName = items.stream()
                    .filter(v -> org.apache.commons.lang3.StringUtils.isNotBlank(v.getGoodsName()))
                    .map(kd.fi.er.common.model.invoice.InvoiceItemVO::getGoodsName)
                    .collect(java.util.stream.Collectors.joining("\uff0c"));
            bo.setInvoiceGoodsName(goodsName);
        }
    }

    @Override
    protected kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO mapItemFields(InvoiceVO vo, InvoiceEntryBO bo, kd.fi.er.common.model.invoice.InvoiceItemVO itemVO, long itemId, InvoiceContext context) {
        // Starts from the base item mapping and replaces only the amount and currency fields.
        kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO itemBO = super.mapItemFields(vo, bo, itemVO, itemId, context);
        // A missing net price counts as zero, so both item no-tax amounts become zero and the
        // total equals the item tax.
        java.math.BigDecimal netPrice = (java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(itemVO.getNetPrice(), java.math.BigDecimal.ZERO);
        itemBO.setExcludedTaxAmount(netPrice);
        itemBO.setExcludeAmount(netPrice);
        // 发票项目总金额=税额+不含税金额
        itemBO.setTotalAmount(itemBO.getInvoiceItemTaxAmout().add(itemBO.getExcludeAmount()));
        // Copied from the entry, so each item carries the currency id that is on bo when this
        // runs.
        itemBO.setInvoiceCurrency_item(bo.getInvoiceCurrencyId());
        return itemBO;
    }
}
