/*
 * Converts a taxi ticket into an invoice entry using the shared mappers, including mapAmountInfo,
 * so the amounts come from the base class. Two mappers are overridden: the start city falls back
 * to the ticket's place, and the carrier date falls back to the invoice date. A blank seat grade
 * becomes an empty string, and item goods names are joined into one string.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class TaxiTicketNormalizer extends AbstractInvoiceNormalizer {

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapBasicInfo(vo, bo, context);
        mapAmountInfo(vo, bo);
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

        // 舱位等级处理
        bo.setSeatGrade(org.apache.commons.lang3.StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));

        // 聚合发票项目名称
        java.util.List<kd.fi.er.common.model.invoice.InvoiceItemVO> items = vo.getItems();
        // A null item list leaves the goods name unset, and an empty list gives an empty string.
        if (items != null) {
            String goodsName = items.stream()
                    .filter(v -> org.apache.commons.lang3.StringUtils.isNotBlank(v.getGoodsName()))
                    .map(kd.fi.er.common.model.invoice.InvoiceItemVO::getGoodsName)
                    .collect(java.util.stream.Collectors.joining("\uff0c"));
            bo.setInvoiceGoodsName(goodsName);
        }
    }

    /**
     * Runs the base mapping first, so the place is only a fallback; a start city that the base
     * code already set is kept.
     */
    @Override
    protected void mapStationInfo(InvoiceVO vo, InvoiceEntryBO bo) {
        // 调用父类的通用站点信息映射
        super.mapStationInfo(vo, bo);

        // 如果父类的默认映射没有设置起点城市，则使用出租车特有的place字段
        if (org.apache.commons.lang3.StringUtils.isBlank(bo.getStartCity())) {
            // A blank place still leaves an empty string rather than null.
            bo.setStartCity(org.apache.commons.lang3.StringUtils.defaultIfBlank(vo.getPlace(), ""));
        }
    }

    /**
     * Replaces the base mapping and does not use the context. A ticket with no carrier date takes
     * its invoice date instead.
     */
    @Override
    protected void mapCarrierDate(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        bo.setCarrierDate(vo.getCarrierDate() != null ? vo.getCarrierDate() : vo.getInvoiceDate());
    }
}
