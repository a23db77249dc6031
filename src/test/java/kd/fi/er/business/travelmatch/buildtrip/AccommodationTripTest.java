/*
 * Turns hotel orders and accommodation invoices into stays and folds those stays into trip
 * records. HotelOrderProcessor and AccommodationInvoiceProcessor build AccommodationInfo lists and
 * join back-to-back stays. AccommodationTripIntegrator then extends matching trips or inserts new
 * ones. The last boolean argument switches to several-traveller mode. Tests whose code reads
 * stored bills reset MemStore and clear ThreadCache and AppCache first.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.AccommodationSource;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

class AccommodationTripTest {

    /**
     * Parses both date-only and date-time text, as the data below uses both.
     */
    private static Date d(String text) {
        return DynamicObject.toDate(text);
    }

    /** An entry of a trip bill, its rows given as JSON. */
    private static DynamicObjectCollection entry(String name, String rowsJson) {
        // Wraps the rows under the entry name into a trip bill and returns that entry, so rows get
        // the bill's field types.
        return Runner.toObject("er_tripreimbursebill", JSON.parseObject("{\"" + name + "\":" + rowsJson + "}"))
                .getDynamicObjectCollection(name);
    }

    /**
     * Builds one order row with traveller id 1; the values are pasted in unescaped, so they must
     * not contain quotes.
     */
    private static String order(String no, String type, String city, String in, String out, String guest) {
        return "{\"ordernumber\":\"" + no + "\",\"operationtype\":\"" + type + "\",\"orderstatusstr\":\"已离店\","
                + "\"toplace\":\"" + city + "\",\"begintime\":\"" + in + "\",\"endtime\":\"" + out + "\","
                + "\"travelerid\":{\"_entity\":\"bos_user\",\"id\":1,\"name\":\"" + guest + "\"}}";
    }

    @Test
    void hotelOrdersMergeBackToBackStaysInOneCity() {
        // H-1 (2nd to 4th) and H-2 (4th to 5th) are given out of order; H-3 has no city, H-4 is
        // type 2, H-5 is another guest's and H-6 has no check-in.
        DynamicObjectCollection orders = entry("orderentry", "[" + order("H-2", "1", "上海", "2026-03-04 14:00", "2026-03-05 12:00", "张三")
                + "," + order("H-1", "1", "上海", "2026-03-02 14:00", "2026-03-04 12:00", "张三")
                + "," + order("H-3", "5", "", "2026-03-06 14:00", "2026-03-07 12:00", "张三")
                + "," + order("H-4", "2", "上海", "2026-03-05 14:00", "2026-03-06 12:00", "张三")
                + "," + order("H-5", "5", "上海", "2026-03-05 14:00", "2026-03-06 12:00", "李四")
                + "," + order("H-6", "1", "上海", "", "2026-03-06 12:00", "张三") + "]");
        List<AccommodationInfo> single = HotelOrderProcessor.process(orders, false);
        // In single mode H-1, H-2 and H-5 join into one stay ending on the 6th; H-3, H-4 and H-6
        // add nothing.
        assertEquals(1, single.size());
        assertEquals(Arrays.asList("H-1", "H-2", "H-5"), single.get(0).getMergedSourceIds());
        assertEquals(d("2026-03-06 12:00"), single.get(0).getCheckOutDate());
        // With several travellers only the same guest's stays are joined.
        List<AccommodationInfo> multi = HotelOrderProcessor.process(orders, true);
        assertEquals(Arrays.asList("H-1", "H-5"), Arrays.asList(multi.get(0).getSourceId(), multi.get(1).getSourceId()));
        // In multi mode H-1 and H-2 join only up to the 5th, and H-5 becomes a stay of its own.
        assertEquals(d("2026-03-05 12:00"), multi.get(0).getCheckOutDate());
    }

    private static InvoiceEntryBO invoice(String serialNo, String type, String city, String goods, String unit,
            int nights, String date, String remark) {
        // Builds an invoice with one item line whose unit and quantity give the nights.
        InvoiceEntryBO bo = new InvoiceEntryBO();
        bo.setSerialNo(serialNo);
        bo.setInvoiceType(type);
        bo.setDestCity(city);
        bo.setInvoiceDate(d(date));
        bo.setRemark_Invoice(remark);
        InvoiceItemEntryBO item = new InvoiceItemEntryBO();
        item.setGoodsName(goods);
        item.setUnit(unit);
        item.setNum(new BigDecimal(nights));
        bo.setInvoiceItemEntryBOs(Collections.singletonList(item));
        return bo;
    }

    @Test
    void invoiceStaysTakeRemarkOrNightDatesThenDropDuplicatesAndJoin() {
        MemStore.reset();
        // Stores apply bill SQ-1 with traveller 王五; the writeoffapply row names SQ-1, and its
        // traveller becomes the guest.
        MemStore.get().table("er_tripreqbill_inter").put(1L, Runner.toObject("er_tripreqbill_inter", JSON.parseObject(
                "{\"id\":1,\"billno\":\"SQ-1\",\"multitravelers\":[{\"fbasedataid\":{\"_entity\":\"bos_user\",\"id\":7,\"name\":\"王五\"}}]}")));
        // INV-1 gives two nights ending on its date, the 2nd to the 4th; INV-2's remark gives the
        // 4th to the 6th, so the two join into the 2nd to the 6th.
        List<InvoiceEntryBO> invoices = Arrays.asList(
                invoice("INV-6", "26", "杭州", "*住宿服务*住宿费", "间", 1, "2026-03-10", null),
                invoice("INV-2", "27", "上海", "*住宿服务*住宿费", "", 0, "2026-03-06", "入住2026-03-04 离店2026-03-06"),
                invoice("INV-1", "26", "上海", "*住宿服务*住宿费", "晚", 2, "2026-03-04", null),
                invoice("INV-3", "26", "上海", "*住宿服务*住宿费", "天", 2, "2026-03-04", null),
                invoice("INV-4", "26", "上海", "*经纪代理服务*代订住宿服务", "晚", 1, "2026-03-04", null),
                invoice("INV-5", "1", "上海", "*住宿服务*住宿费", "晚", 1, "2026-03-04", null));
        List<AccommodationInfo> stays = AccommodationInvoiceProcessor.process(invoices,
                entry("writeoffapply", "[{\"applybillno\":\"SQ-1\"}]"), false);
        // Two stays from six invoices: INV-3, INV-4 and INV-5 add no stay of their own.
        assertEquals(2, stays.size());
        assertEquals(Arrays.asList("INV-1", "INV-2"), stays.get(0).getMergedSourceIds());
        assertEquals(Arrays.asList(d("2026-03-02"), d("2026-03-06")),
                Arrays.asList(stays.get(0).getCheckInDate(), stays.get(0).getCheckOutDate()));
        assertEquals("王五", stays.get(0).getGuestName());
        // INV-6 has a night count but no remark, so its stay keeps no check-in date.
        assertNull(stays.get(1).getCheckInDate());
        assertEquals("INV-6", stays.get(1).getSourceId());

        // With several travellers the invoice's passenger is the guest, so one guest's stays still join.
        invoices.forEach(bo -> bo.setPassengerName("张三"));
        stays = AccommodationInvoiceProcessor.process(invoices, null, true);
        assertEquals(Arrays.asList("INV-1", "INV-2"), stays.get(0).getMergedSourceIds());
    }

    private static TravelRecord trip(String from, String to, String start, String end) {
        TravelRecord t = new TravelRecord();
        // A null origin gives a trip without a from location.
        t.setFrom(from == null ? null : new TravelRecord.Location(from));
        t.setTo(new TravelRecord.Location(to));
        t.setStartDateStr(start);
        t.setEndDateStr(end);
        t.getTravelers().add("张三");
        return t;
    }

    private static AccommodationInfo stay(AccommodationSource source, String id, String city, Date in, Date out) {
        AccommodationInfo info = new AccommodationInfo();
        info.setSource(source);
        info.setSourceId(id);
        info.setCity(city);
        info.setCheckInDate(in);
        info.setCheckOutDate(out);
        info.setGuestName("张三");
        return info;
    }

    private static List<String> brief(List<TravelRecord> trips) {
        List<String> out = new ArrayList<>();
        for (TravelRecord t : trips) {
            // Shows sequence, cities, times, then the trip source code followed by the invoice
            // numbers.
            out.add(t.getSeq() + " " + t.getFromCity() + "->" + t.getToCity() + " " + t.getStartDateStr() + "~"
                    + t.getEndDateStr() + " " + t.getTripSource() + t.getInvoiceSerialNos());
        }
        return out;
    }

    @Test
    void staysExtendMatchedTripsFillGapsAndUndatedInvoicesGoBeforeOrAfter() {
        // Earlier tests leave bills and cached reads behind, which the integrator would see.
        MemStore.reset();
        ThreadCache.clear();
        AppCache.clear();
        TravelRecord a = trip("北京", "上海", "2026-03-02 08:00:00", "2026-03-04 18:00:00");
        TravelRecord d = trip("广州", "北京", "2026-03-20 08:00:00", "2026-03-21 10:00:00");
        List<AccommodationInfo> stays = Arrays.asList(
                stay(AccommodationSource.INVOICE, "INV-9", "杭州", d("2026-03-07 14:00"), d("2026-03-09 12:00")),
                stay(AccommodationSource.ORDER, "H-1", "上海市", d("2026-03-02 14:00"), d("2026-03-05 12:00")),
                stay(AccommodationSource.ORDER, "H-2", "南京", d("2026-03-12 14:00"), d("2026-03-13 12:00")),
                stay(AccommodationSource.INVOICE, "INV-8", "广州", d("2026-03-20 09:00"), d("2026-03-25 12:00")));
        // The request's start date and origin city are used below to build a trip for an invoice
        // dated before any trip.
        DynamicObjectCollection requests = entry("writeoffapply", "[{\"applystartdate\":\"2026-02-27\","
                + "\"applyfromcity\":{\"_entity\":\"bd_admindivision\",\"id\":1,\"name\":\"北京\"}}]");
        List<TravelRecord> trips = AccommodationTripIntegrator.integrate(Arrays.asList(a, d), stays, requests, false);
        // H-1 in 上海市 extends trip a to the 5th; INV-9 and H-2 become new trips; the gap from 南京 on
        // the 13th to trip d on the 20th is filled; INV-8 adds no trip; sequences run from 0.
        assertEquals(Arrays.asList(
                "0 北京->上海 2026-03-02 08:00:00~2026-03-05 12:00:00 null[]",
                "1 上海->杭州 2026-03-07 14:00:00~2026-03-09 12:00:00 4[INV-9]",
                "2 杭州->南京 2026-03-12 14:00:00~2026-03-13 12:00:00 3[]",
                "3 南京->广州 2026-03-13 12:00:00~2026-03-20 08:00:00 1[]",
                "4 广州->北京 2026-03-20 08:00:00~2026-03-21 10:00:00 null[]"), brief(trips));

        AccommodationInfo before = stay(AccommodationSource.INVOICE, "INV-0", "天津", null, d("2026-02-28"));
        AccommodationInfo inside = stay(AccommodationSource.INVOICE, "INV-7", "苏州", null, d("2026-03-10"));
        AccommodationInfo after = stay(AccommodationSource.INVOICE, "INV-10", "深圳", null, d("2026-03-25"));
        // Five trips become seven, so only the invoices before and after the span add trips, and
        // INV-7, dated inside it, adds none.
        trips = AccommodationTripIntegrator.integrateNoCheckInInvoices(trips, Arrays.asList(after, inside, before),
                requests, false);
        // The early invoice starts from the request's origin and start date and takes sequence 0,
        // shifting the rest.
        assertEquals("0 北京->天津 2026-02-27 00:00:00~2026-02-28 00:00:00 4[INV-0]", brief(trips).get(0));
        assertEquals("6 ->深圳 null~2026-03-25 00:00:00 4[INV-10]", brief(trips).get(6));
        assertEquals(7, trips.size());
    }
}
