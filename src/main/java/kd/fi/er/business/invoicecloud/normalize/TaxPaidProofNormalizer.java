/*
 * Converts a tax payment certificate into an invoice entry. After the shared mappers, amounts are
 * set with tax fixed at zero and the no-tax amount equal to the total, and missing withholding
 * values become zero. Only the first certificate line is read: its tax period goes on the entry
 * and its original number is appended to the remark. Items take their no-tax amount and total from
 * the actual paid amount when that amount is positive.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 税收完税证明发票归一化器
 */
public class TaxPaidProofNormalizer extends AbstractInvoiceNormalizer {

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

        // 金额处理
        bo.setTotalAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getTotalAmount(), java.math.BigDecimal.ZERO));
        // Tax is zero and the no-tax amount copies the total, so a total of 300 gives tax 0 and a
        // no-tax amount of 300.
        bo.setTaxAmount(java.math.BigDecimal.ZERO);
        bo.setEffectiveTaxAmount(vo.getEffectiveTaxAmount());
        bo.setInvoiceNoTaxAmount(bo.getTotalAmount());
        bo.setInvWithholdingTaxRate((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getWithholdingTaxRate(), java.math.BigDecimal.ZERO));
        bo.setInvWithholdingTaxAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getWithholdingTaxAmount(), java.math.BigDecimal.ZERO));
        bo.setInvCurWithholdingTaxAmount((java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(vo.getCurWithholdingTaxAmount(), java.math.BigDecimal.ZERO));

        // 处理特有字段 - 税收完税证明列表
        java.util.Optional.ofNullable(vo.getTaxPaidProofItems())
                .filter(org.apache.commons.collections.CollectionUtils::isNotEmpty)
                .map(itemList -> itemList.get(0))
                .filter(java.util.Objects::nonNull)
                .ifPresent(pItem -> {
                    // Set from the first line only, and a null period is copied as null. A null or
                    // empty line list, or a null first element, skips this whole block.
                    bo.setTaxPeriod(pItem.getTaxPeriod());
                    String originalNumber = pItem.getOriginalNumber();
                    // The original number is appended to the remark already on bo, after a ;
                    // separator. A blank remark is replaced outright, so remark A with number X
                    // gives A;X, and a blank remark gives X.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(originalNumber)) {
                        String existingRemark = org.apache.commons.lang3.StringUtils.defaultIfBlank(bo.getRemark_Invoice(), "");
                        String newRemark = org.apache.commons.lang3.StringUtils.isBlank(existingRemark) ?
                                originalNumber : existingRemark + ";" + originalNumber;
                        bo.setRemark_Invoice(newRemark);
                    }
                });

        // 聚合发票项目名称
        java.util.List<kd.fi.er.common.model.invoice.InvoiceItemVO> items = vo.getItems();
        // Blank goods names are dropped and the rest are joined with a full-width comma. A null
        // list leaves the goods name unset.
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
        // Keeps the base mapping unless the item has a positive actual paid amount.
        kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO itemBO = super.mapItemFields(vo, bo, itemVO, itemId, context);

        // 税收完税证明特殊金额处理：使用实缴金额
        if (itemVO.getActualPaidAmount() != null && itemVO.getActualPaidAmount().compareTo(java.math.BigDecimal.ZERO) > 0) {
            // Reached only with a positive amount, which becomes both no-tax amounts of the item.
            java.math.BigDecimal actualPaidAmount = (java.math.BigDecimal) org.apache.commons.lang3.ObjectUtils.defaultIfNull(itemVO.getActualPaidAmount(), java.math.BigDecimal.ZERO);
            itemBO.setExcludedTaxAmount(actualPaidAmount);
            itemBO.setExcludeAmount(actualPaidAmount);
            // The total is item tax plus paid amount, so tax 0 and paid 250 give 250. Zero,
            // negative or null paid amounts keep the base totals.
            itemBO.setTotalAmount(itemBO.getInvoiceItemTaxAmout().add(itemBO.getExcludeAmount()));
        }

        return itemBO;
    }
}
