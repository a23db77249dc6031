/*
 * Computes the deductible input tax of a trip order from the service provider's invoice settings.
 * getInvoiceInfoByOperation reads the settings rows that match the order's operation type into
 * three rates. It then splits the order total into order amount, service fee and refund, and
 * applies the private tax helper to each part. When no settings list is passed, the list is read
 * on each call from the bill's company.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 由商旅订单生成差旅报销单订单分录时的取值：按服务商的开票设置计算订单的可抵扣税额
 */
public class TripReimCreateOrderEntrysUtil {

    /** 开票设置行的服务项目：服务费 */
    private static final String SERVICE_ITEM_SERVICEFEE = "servicefee";
    /** 开票设置行的服务项目：退票费 */
    private static final String SERVICE_ITEM_REFUND = "refund";

    private TripReimCreateOrderEntrysUtil() {
    }

    /**
     * 订单按业务类型的开票设置（服务商开票设置中 operationtype 与订单业务类型相同的行）计算的可抵扣税额。
     * 服务项目为 servicefee 的行对服务费开票，为 refund 的行对退票费开票，其他行对订单金额（总金额减服务费、
     * 退票费）开票；可抵扣（isdeductible 为 1）的行按其抵扣率 r 计算含税金额 a 的税额 a * r / (1 + r)，保留两位小数。
     * 机票、火车票的票据为行程单，其抵扣率记为行程单抵扣率
     *
     * @param orderBill       订单
     * @param server          服务商编码
     * @param invoiceSettings 服务商的开票设置；为空时按报销单的公司读取
     * @param reimBill        报销单
     * @return totalTax 可抵扣税额合计，orderamounttax / serviceamounttax / refundamounttax 订单金额、服务费、退票费的税额，
     * ticketDeductrate / itineraryDeductrate / serviceDeductrate / itineraryRefundDeductrate 抵扣率；
     * 该业务类型没有开票设置时为 null
     */
    public static Map<String, Object> getInvoiceInfoByOperation(DynamicObject orderBill, String server,
            List<Map<String, String>> invoiceSettings, DynamicObject reimBill) {
        if (invoiceSettings == null) {
            invoiceSettings = GenerateInvoicerAssistant.getInvoiceSetting(server, ErCommonUtils.getPk(reimBill.get("company")));
        }
        String operationType = orderBill.getString("operationtype");
        BigDecimal ticketRate = null;
        BigDecimal serviceRate = BigDecimal.ZERO;
        BigDecimal refundRate = BigDecimal.ZERO;
        boolean found = false;
        for (Map<String, String> setting : invoiceSettings) {
            // A null operation type matches no row, so the method then returns null.
            if (operationType == null || !operationType.equals(setting.get("operationtype"))) {
                continue;
            }
            found = true;
            // A non-deductible row, or one without a rate, counts as rate 0; a non-numeric
            // deductrate makes the BigDecimal constructor throw NumberFormatException.
            BigDecimal rate = "1".equals(setting.get("isdeductible")) && setting.get("deductrate") != null
                    ? new BigDecimal(setting.get("deductrate")) : BigDecimal.ZERO;
            String serviceItem = setting.get("serviceitem");
            if (SERVICE_ITEM_SERVICEFEE.equals(serviceItem)) {
                serviceRate = rate;
            } else if (SERVICE_ITEM_REFUND.equals(serviceItem)) {
                refundRate = rate;
            } else if (ticketRate == null) {
                ticketRate = rate;
            }
        }
        if (!found) {
            return null;
        }
        ticketRate = ticketRate == null ? BigDecimal.ZERO : ticketRate;
        String orderFormId = orderBill.getDataEntityType().getName();
        BigDecimal total = orderBill.getBigDecimal("totalamount");
        // A total equal to ConvertUtil's initial order amount is treated as no amount, so the
        // order part becomes 0 minus the fee and the refund.
        if (total == null || total.compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
            total = BigDecimal.ZERO;
        }
        BigDecimal serviceFee = orderBill.getBigDecimal("servicefee") == null ? BigDecimal.ZERO : orderBill.getBigDecimal("servicefee");
        BigDecimal refund = DailyReimCreateOrderEntrysUtil.getRefundAmount(orderBill, orderFormId);
        // Worked example: total 1060, service fee 30, refund 0 and ticket rate 0.06 give 1030 *
        // 0.06 / 1.06 = 58.30.
        BigDecimal orderTax = tax(total.subtract(serviceFee).subtract(refund), ticketRate);
        BigDecimal serviceTax = tax(serviceFee, serviceRate);
        BigDecimal refundTax = tax(refund, refundRate);
        // For plane and train forms the ticket rate is reported as the itinerary rate and
        // ticketDeductrate is 0; other forms get the reverse.
        boolean itinerary = "er_planebill".equals(orderFormId) || "er_trainbill".equals(orderFormId);

        Map<String, Object> info = new HashMap<>(16);
        info.put("totalTax", orderTax.add(serviceTax).add(refundTax));
        info.put("orderamounttax", orderTax);
        info.put("serviceamounttax", serviceTax);
        info.put("refundamounttax", refundTax);
        info.put("ticketDeductrate", itinerary ? BigDecimal.ZERO : ticketRate);
        info.put("itineraryDeductrate", itinerary ? ticketRate : BigDecimal.ZERO);
        info.put("serviceDeductrate", serviceRate);
        info.put("itineraryRefundDeductrate", refundRate);
        return info;
    }

    /** 含税金额 amount 按抵扣率 rate 的税额：amount * rate / (1 + rate)，保留两位小数 */
    private static BigDecimal tax(BigDecimal amount, BigDecimal rate) {
        // A zero rate or zero amount returns BigDecimal.ZERO with scale 0, while other results
        // have scale 2.
        if (rate.signum() == 0 || amount.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // For example, amount 106 at rate 0.06 gives 6.36 / 1.06 = 6.00, rounded half up to two
        // places.
        return amount.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
    }
}
