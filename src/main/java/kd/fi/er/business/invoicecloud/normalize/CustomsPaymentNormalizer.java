/*
 * Converts a customs payment document into an invoice entry. It runs the shared base-class
 * mappers, then sets the amount fields itself, with tax fixed at zero and the no-tax amount equal
 * to the total. Missing totals and withholding values become zero, a blank seat grade becomes an
 * empty string, and item goods names are joined into one string. mapAmountInfo is not called, so
 * the entry amounts are the ones set in the steps below.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class CustomsPaymentNormalizer extends AbstractInvoiceNormalizer {

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapBasicInfo(vo, bo, context);
        mapTaxRateInfo(vo, bo);
        mapRemarkInfo(vo, bo);
        mapCarrierDate(vo, bo, context);
        mapAirportFeeInfo(vo, bo);
        mapCurrencyInfo(vo, bo, context);
        mapMiscFields(vo, bo, context);
        mapAreaInfo(vo, bo);
        mapStationInfo(vo, bo);
        mapPassengerName(vo, bo);
        mapTransportNote(vo, bo);
        mapTicketChanges(vo, bo);
        mapVerifyResult(vo, bo);
        mapFirstItemFields(vo, bo);

        // 金额处理：海关缴款书特殊金额逻辑
        bo.setTotalAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getTotalAmount(), java.math.BigDecimal.ZERO));
        // Tax is fixed at zero and the no-tax amount copies the total, so a total of 500 gives tax
        // 0 and a no-tax amount of 500.
        bo.setTaxAmount(java.math.BigDecimal.ZERO);
        // Copied without a default, so a null effective tax amount stays null.
        bo.setEffectiveTaxAmount(vo.getEffectiveTaxAmount());
        bo.setInvoiceNoTaxAmount(bo.getTotalAmount());
        bo.setInvWithholdingTaxRate((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getWithholdingTaxRate(), java.math.BigDecimal.ZERO));
        bo.setInvWithholdingTaxAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getWithholdingTaxAmount(), java.math.BigDecimal.ZERO));
        bo.setInvCurWithholdingTaxAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getCurWithholdingTaxAmount(), java.math.BigDecimal.ZERO));

        // 舱位等级处理
        bo.setSeatGrade(org.apache.commons.lang3.StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));

        // 聚合发票项目名称
        java.util.List<kd.fi.er.common.model.invoice.InvoiceItemVO> items = vo.getItems();
        // A null item list leaves the goods name unset. Blank names are skipped and the rest are
        // joined with a full-width comma, so A, blank, B gives A，B, and an empty list gives an
        // empty string.
        if (items != null) {
            String goodsName = items.stream()
                    .filter(v -> org.apache.commons.lang3.StringUtils.isNotBlank(v.getGoodsName()))
                    .map(kd.fi.er.common.model.invoice.InvoiceItemVO::getGoodsName)
                    .collect(java.util.stream.Collectors.joining("\uff0c"));
            bo.setInvoiceGoodsName(goodsName);
        }
    }
}
