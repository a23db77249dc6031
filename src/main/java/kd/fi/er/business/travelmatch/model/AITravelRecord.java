/*
 * Carries one trip-building result: the TravelRecordMap of built versus existing trips, plus the
 * hotel bills that matched no trip. getAllTravelRecords gives read access to the trips, and
 * addNotMatchHotelBill collects the unmatched bills.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;

/**
 * AI 行程记录：构建出的行程（与单据已有行程的对照）以及没有匹配到行程的酒店水单。
 */
public class AITravelRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private TravelRecordMap travelRecordMap;
    //未匹配到行程的酒店水单
    private final List<HotelBill> notMatchHotelBills = new ArrayList<>();

    public TravelRecordMap getTravelRecordMap() {
        return travelRecordMap;
    }

    public void setTravelRecordMap(TravelRecordMap travelRecordMap) {
        this.travelRecordMap = travelRecordMap;
    }

    /**
     * 当前的全部行程；还没有构建行程时为空列表。返回的行程是共享对象，匹配策略直接在其上登记票据。
     */
    public List<TravelRecord> getAllTravelRecords() {
        if (travelRecordMap == null) {
            // Until a map is set, a new empty list is returned instead of null, so callers can
            // test isEmpty directly.
            return new ArrayList<>(0);
        }
        // Each call builds a new list from the map, but the TravelRecord objects in it are the
        // very ones the map holds.
        return travelRecordMap.getAllRecord();
    }

    public void addNotMatchHotelBill(HotelBill hotelBill) {
        notMatchHotelBills.add(hotelBill);
    }
}
