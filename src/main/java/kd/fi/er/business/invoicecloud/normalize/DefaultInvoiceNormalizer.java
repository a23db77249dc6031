/*
 * Fallback normalizer that runs the full shared mapping chain, then writes the seat grade (empty
 * string when blank) and the joined item goods names. Subclasses reuse mapSharedInfo and
 * mapGoodsName and choose which steps to add after them.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.util.List;
import java.util.stream.Collectors;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 默认标准化器：未登记或为空的发票类型使用。走全部公共映射，座位等级空时为空串，明细名称用全角逗号拼接。
 */
public class DefaultInvoiceNormalizer extends AbstractInvoiceNormalizer {

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        // Seat grade and goods name are written after the shared chain, so they replace whatever
        // the chain may have set for those fields.
        mapSharedInfo(vo, bo, context);
        bo.setSeatGrade(StringUtils.defaultIfBlank(vo.getSeatGrade(), ""));
        mapGoodsName(vo, bo);
    }

    /**
     * 公共映射，顺序同出租车票等标准化器。
     */
    protected void mapSharedInfo(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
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
    }

    /**
     * 明细的货物名称去掉空白后用全角逗号拼接；没有明细列表时不设置。
     */
    protected void mapGoodsName(InvoiceVO vo, InvoiceEntryBO bo) {
        List<InvoiceItemVO> items = vo.getItems();
        // With no item list, the goods name keeps whatever earlier steps set. If every item name
        // is blank or null, it becomes an empty string. For example, names "Fuel", " " and
        // "Parking" give "Fuel，Parking", joined by a full-width comma.
        if (items != null) {
            bo.setInvoiceGoodsName(items.stream()
                    .map(InvoiceItemVO::getGoodsName)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.joining("\uff0c")));
        }
    }
}
