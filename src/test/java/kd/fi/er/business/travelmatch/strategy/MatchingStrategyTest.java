/*
 * Matches invoices and hotel bills to trips held in an AITravelRecord with two trips for 张三: a
 * from 北京 to 上海 (2nd to 5th of March) and b from 上海 to 杭州 (7th to 9th). Each strategy's match
 * returns the chosen TravelRecord or null, and records the match on that trip. Because JUnit
 * creates a fresh instance for each test method, the fields start clean in every test.
 */
package kd.fi.er.business.travelmatch.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.travelmatch.buildtrip.TripBuilder;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

class MatchingStrategyTest {

    private static Date d(String text) {
        return DynamicObject.toDate(text);
    }

    /**
     * The arguments are sequence, start, end, from city, to city, a null, then the travellers.
     */
    private final TravelRecord a = new TravelRecord(0, d("2026-03-02 08:00"), d("2026-03-05 18:00"), "北京", "上海", null,
            Collections.singletonList("张三"));
    private final TravelRecord b = new TravelRecord(1, d("2026-03-07 08:00"), d("2026-03-09 18:00"), "上海", "杭州", null,
            Collections.singletonList("张三"));
    private final AITravelRecord record = new AITravelRecord();

    MatchingStrategyTest() {
        // Passing null as the existing records gives a map holding just a and b.
        record.setTravelRecordMap(TripBuilder.checkTravelRecordsDiff(Arrays.asList(a, b), null));
    }

    /**
     * City and destination are the same, and every invoice totals 480, the hotel bill's amount
     * below.
     */
    private static InvoiceEntryBO invoice(String serialNo, String type, String city, String date, String goods) {
        InvoiceEntryBO bo = new InvoiceEntryBO();
        bo.setSerialNo(serialNo);
        bo.setInvoiceType(type);
        bo.setCity(city);
        bo.setDestCity(city);
        bo.setInvoiceDate(d(date));
        bo.setTotalAmount(new BigDecimal("480"));
        InvoiceItemEntryBO item = new InvoiceItemEntryBO();
        item.setGoodsName(goods);
        bo.setInvoiceItemEntryBOs(Collections.singletonList(item));
        return bo;
    }

    @Test
    void taxiInvoicesGoByCityAndPeriodThenFallBackToTheFirstTrip() {
        TaxiInvoiceMatchingStrategy taxi = new TaxiInvoiceMatchingStrategy();
        // T-1 is in 杭州 within b's period; T-2 is in b's origin city within the same period; T-3
        // fits neither, so it falls back to a; type "10" gets no match.
        assertSame(b, taxi.match(invoice("T-1", "8", "杭州", "2026-03-08", "客运"), record, null));
        // The origin city counts within the period before the period alone.
        assertSame(b, taxi.match(invoice("T-2", "8", "上海", "2026-03-08", "客运"), record, null));
        assertSame(a, taxi.match(invoice("T-3", "8", "广州", "2026-03-20", "客运"), record, null));
        assertNull(taxi.match(invoice("T-4", "10", "杭州", "2026-03-08", "客运"), record, null));
        // Matched serial numbers pile up on the trip in call order.
        assertEquals(Arrays.asList("T-1", "T-2"), b.getInvoiceSerialNos());
    }

    @Test
    void hotelBillsThenHotelInvoicesAttachToTrips() {
        HotelBill bill = new HotelBill(null, d("2026-03-07"), d("2026-03-09"), "杭州", new BigDecimal("480"));
        // The bill's dates and city fit b; a bill in April fits no trip.
        assertSame(b, new HotelBillMatchingStrategy().match(bill, record, null));
        assertNull(new HotelBillMatchingStrategy().match(
                new HotelBill(null, d("2026-04-01"), d("2026-04-02"), "杭州", BigDecimal.ONE), record, null));

        AccommodationInvoiceMatchingStrategy hotel = new AccommodationInvoiceMatchingStrategy();
        // Same amount as the bill: goes to the bill's trip although its dates and city point elsewhere.
        InvoiceEntryBO byAmount = invoice("H-1", "26", "北京", "2026-03-03", "*住宿服务*住宿费");
        // H-1's 480 equals the bill's amount, so it goes to b and is linked to the bill in b's
        // invoice map; matching it a second time returns null.
        assertSame(b, hotel.match(byAmount, record, null));
        assertSame(bill, b.getInvoiceMap().get("H-1"));
        assertNull(hotel.match(byAmount, record, null));
        // Remark dates with a year-less second date, completed from the invoice date.
        InvoiceEntryBO byRemark = invoice("H-2", "26", "杭州", "2026-03-10", "*住宿服务*住宿费");
        // A total of 300 avoids the amount match, so the remark dates, the 3rd to the 4th, place
        // it in a.
        byRemark.setTotalAmount(new BigDecimal("300"));
        byRemark.setRemark_Invoice("入住2026年3月3日，离店3月4日");
        assertSame(a, hotel.match(byRemark, record, null));
        // An invoice for meals rather than lodging gets no match.
        assertNull(hotel.match(invoice("H-3", "26", "杭州", "2026-03-08", "*餐饮服务*餐费"), record, null));
    }

    @Test
    void aTripWithoutCitiesDoesNotStopTheMatching() {
        TravelRecord open = new TravelRecord(0, d("2026-03-02 08:00"), d("2026-03-05 18:00"), null, null, null,
                Collections.singletonList("张三"));
        AITravelRecord trips = new AITravelRecord();
        trips.setTravelRecordMap(TripBuilder.checkTravelRecordsDiff(Arrays.asList(open, b), null));
        // With the first trip lacking cities, both invoices dated outside every period land on b
        // instead of failing.
        assertSame(b, new TaxiInvoiceMatchingStrategy().match(invoice("T-9", "8", "杭州", "2026-03-20", "客运"), trips, null));
        assertSame(b, new AccommodationInvoiceMatchingStrategy().match(
                invoice("H-9", "26", "杭州", "2026-03-20", "*住宿服务*住宿费"), trips, null));
    }
}
