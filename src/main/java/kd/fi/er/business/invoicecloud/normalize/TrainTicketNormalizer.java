/*
 * Maps a recognised train-ticket invoice, type "29" included, onto an invoice entry. It runs the
 * parent's shared transport mapping steps and then fills the train-only fields: carrier time, seat
 * grade and train number.
 */
package kd.fi.er.business.invoicecloud.normalize;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.TrainSeatGradeMap;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 火车票标准化器 (行程单 29 兼容)
 */
public class TrainTicketNormalizer extends AbstractTransportNormalizer {

    /**
     * For type "29" the Xh switch picks the source: with the switch off the train time is used,
     * with it on the departure time. Every other type always uses the train time.
     */
    @Override
    protected String getCarrierTime(InvoiceVO vo) {
        // 29行程单根据xh开关获取具体时间
        if ("29".equals(vo.getInvoiceType())) {
            if (!KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
                return vo.getTrainTime();
            }
            return vo.getDepartureTime();
        } else {
            return vo.getTrainTime();
        }
    }


    /**
     * Steps 1 to 16 come from the parent in this fixed order. The train-specific fields are set
     * last, so any value an earlier step put in the seat grade, flight/train number or goods name
     * is overwritten.
     */
    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        // 1. 基础信息映射
        mapBasicInfo(vo, bo, context);

        // 2. 金额映射
        mapAmountInfo(vo, bo);

        // 3. 税率映射
        mapTaxRateInfo(vo, bo);

        // 4. 备注映射
        mapRemarkInfo(vo, bo);

        // 5. 承运日期映射
        mapCarrierDate(vo, bo, context);

        // 6. 机场建设费映射
        mapAirportFeeInfo(vo, bo);

        // 7. 币别映射
        mapCurrencyInfo(vo, bo, context);

        // 8. 其他字段映射
        mapMiscFields(vo, bo, context);

        // 9. 区域信息映射
        mapAreaInfo(vo, bo);

        // 10. 车站信息映射
        mapStationInfo(vo, bo);

        // 11. 旅客姓名映射
        mapPassengerName(vo, bo);

        // 12. 运输单据号映射
        mapTransportNote(vo, bo);

        // 13. 退改签信息映射
        mapTicketChanges(vo, bo);

        // 14. 查验结果映射
        mapVerifyResult(vo, bo);

        // 15. 首行信息映射
        mapFirstItemFields(vo, bo);

        // 16. 火车票特有字段（承运时间）
        mapCarrierTime(vo, bo);

        // 17. 座位等级映射
        final String seatGrade = StringUtils.defaultIfBlank(vo.getSeatGrade(), "");
        // A null or blank grade becomes "" and is stored unchanged, so the lookup only ever sees
        // non-empty input. A blank train number is likewise stored as "".
        if (!seatGrade.isEmpty()) {
            bo.setSeatGrade(TrainSeatGradeMap.getTargetSeatGrade(seatGrade));
        } else {
            bo.setSeatGrade("");
        }

        // 18. 航班车次（火车票使用车次号）
        bo.setFlightTrainNums(StringUtils.defaultIfBlank(vo.getTrainNum(), ""));

        // 19. 货物或应税劳务名称（火车票固定为空）
        bo.setInvoiceGoodsName("");
    }
}
