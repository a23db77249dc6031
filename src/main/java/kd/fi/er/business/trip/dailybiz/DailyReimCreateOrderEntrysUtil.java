/*
 * Reads per-order-form values when reimbursement order entries are built from trip orders. Ticket
 * amounts come only from the plane and train forms. Travel details are read through a fixed
 * six-field table keyed by form id, and combo values are turned into display names through the
 * form's metadata. All methods are static and share only the two constant tables, which the static
 * block fills once when the class loads.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * 由商旅订单生成报销单订单分录时，按订单表单取各类订单的取值：状态名称、票价、退票费、保险费、行程（出发地、
 * 目的地、起止时间、供应商、出行人），以及金额的累加
 */
public class DailyReimCreateOrderEntrysUtil {

    /** 有票面的订单（机票、火车票）：票价 ticketprice、退票费 refundamount、保险费 premium */
    private static final List<String> TICKET_ORDER_FORMS = Arrays.asList("er_planebill", "er_trainbill");

    /**
     * 各订单表单的行程字段：出发地、目的地、开始时间、结束时间、供应商、出行人
     */
    private static final Map<String, String[]> TRAVEL_FIELDS = new HashMap<>(8);

    static {
        // getTraveMap reads each array by position: 0 from, 1 to, 2 begin time, 3 end time, 4
        // vendor, 5 traveler, so the order here must match.
        TRAVEL_FIELDS.put("er_planebill", new String[]{"departcityname", "arrivecityname", "takeofftime", "arrivetime",
                "airlinename", "sourcetravelerid"});
        TRAVEL_FIELDS.put("er_trainbill", new String[]{"departstationname", "arrivestationname", "departtime",
                "arrivetime", "trainno", "passeger"});
        // Hotel and meal orders have one place, so the same city field fills both from and to;
        // meal orders also use mealtime for both begin and end.
        TRAVEL_FIELDS.put("er_hotelbill", new String[]{"cityname", "cityname", "checkindate", "checkoutdate",
                "hotelname", "sourcetravelerid"});
        TRAVEL_FIELDS.put("er_vehiclebill", new String[]{"departaddress", "arriveaddress", "usetime", "finishtime",
                "suppliername", "passeger"});
        TRAVEL_FIELDS.put("er_mealbill", new String[]{"cityname", "cityname", "mealtime", "mealtime",
                "restaurantname", "sourcebookedid"});
    }

    private DailyReimCreateOrderEntrysUtil() {
    }

    /**
     * 下拉字段取值对应的名称（订单表单上该字段的下拉项）；字段不是下拉字段或没有这个取值时为取值本身
     */
    public static String getCombofieldName(String value, String orderFormId, String fieldName) {
        if (value == null) {
            return null;
        }
        // The field is looked up in the order form's metadata. For a combo field, the first combo
        // item whose value matches and that has a name gives the localized name; an unlisted code
        // comes back unchanged.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(orderFormId).getProperties().get(fieldName);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (value.equals(item.getValue()) && item.getName() != null) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return value;
    }

    /** 票价：机票、火车票订单的 ticketprice，其他订单为 0 */
    public static BigDecimal getTicketPrice(DynamicObject orderBill, String orderFormId) {
        return ticketAmount(orderBill, orderFormId, "ticketprice");
    }

    /** 退票费：机票、火车票订单的 refundamount，其他订单为 0 */
    public static BigDecimal getRefundAmount(DynamicObject orderBill, String orderFormId) {
        return ticketAmount(orderBill, orderFormId, "refundamount");
    }

    /** 保险费：机票、火车票订单的 premium，其他订单为 0 */
    public static BigDecimal getPremium(DynamicObject orderBill, String orderFormId) {
        return ticketAmount(orderBill, orderFormId, "premium");
    }

    private static BigDecimal ticketAmount(DynamicObject orderBill, String orderFormId, String field) {
        // Any other form id, including null, gives zero without reading the field, so hotel,
        // vehicle and meal orders report no ticket price.
        if (!TICKET_ORDER_FORMS.contains(orderFormId)) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = orderBill.getBigDecimal(field);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * 订单的行程：from 出发地、to 目的地、beginTime 开始时间、endTime 结束时间、vendorname 供应商（航空公司、车次、
     * 酒店等）、traveler 出行人（人员）。不认识的订单表单得到空的行程
     */
    public static Map<String, Object> getTraveMap(DynamicObject orderBill, String orderFormId) {
        Map<String, Object> travel = new HashMap<>(8);
        // An unknown form id returns the empty map, so a caller reading traveler gets null rather
        // than an exception.
        String[] fields = TRAVEL_FIELDS.get(orderFormId);
        if (fields == null) {
            return travel;
        }
        travel.put("from", orderBill.getString(fields[0]));
        travel.put("to", orderBill.getString(fields[1]));
        travel.put("beginTime", orderBill.getDate(fields[2]));
        travel.put("endTime", orderBill.getDate(fields[3]));
        travel.put("vendorname", orderBill.getString(fields[4]));
        // The traveler is the referenced object itself, not its id;
        // TripBusinessRelatDailyBusinessUtil takes the primary key from it.
        travel.put("traveler", orderBill.getDynamicObject(fields[5]));
        return travel;
    }

    /**
     * 对象上字段的金额加上 addAmount（字段为空时按 0，addAmount 为空时不加）
     */
    public static BigDecimal getAmountAddNew(DynamicObject dataEntity, String field, BigDecimal addAmount) {
        BigDecimal amount = dataEntity.getBigDecimal(field);
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        // For example, a stored 100 with addAmount 20 gives 120, and a null field with addAmount
        // 20 gives 20; the entity itself is not changed.
        return addAmount == null ? amount : amount.add(addAmount);
    }
}
