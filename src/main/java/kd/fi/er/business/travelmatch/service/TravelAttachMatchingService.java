/*
 * Attaches each item in a list to at most one trip of an AITravelRecord, choosing a strategy by
 * the item's runtime type. Hotel bills, vehicle itineraries and invoices each take their own path,
 * and an invoice tries the taxi strategy before the accommodation one. Matched trips are changed
 * in place through the shared TravelRecord objects. Items of any other type are only logged.
 */
package kd.fi.er.business.travelmatch.service;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.VehicleItineraty;
import kd.fi.er.business.travelmatch.strategy.AccommodationInvoiceMatchingStrategy;
import kd.fi.er.business.travelmatch.strategy.HotelBillMatchingStrategy;
import kd.fi.er.business.travelmatch.strategy.TaxiInvoiceMatchingStrategy;
import kd.fi.er.business.travelmatch.strategy.TravelAttachMatchingStrategy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * 行程票据匹配：把酒店水单、叫车行程单和发票逐一挂到 AI 整理出的行程上。
 * 票据按传入顺序匹配，酒店水单应排在发票前面（住宿发票先按金额找已挂上的水单）。
 * 酒店水单走水单策略；叫车行程单按起止日期找行程；发票先试出租车票策略，不是出租车票再试住宿发票策略，
 * 两者都不接受的发票不挂到行程上。没有行程时什么也不做。
 */
public class TravelAttachMatchingService {

    private static final Log log = LogFactory.getLog(TravelAttachMatchingService.class);

    private static final TravelAttachMatchingStrategy HOTEL_BILL = new HotelBillMatchingStrategy();
    private static final TravelAttachMatchingStrategy TAXI_INVOICE = new TaxiInvoiceMatchingStrategy();
    private static final TravelAttachMatchingStrategy ACCOMMODATION_INVOICE = new AccommodationInvoiceMatchingStrategy();
    /**
     * The vehicle strategy is the nested class below; the other three come from the strategy
     * package.
     */
    private static final TravelAttachMatchingStrategy VEHICLE_ITINERARY = new VehicleItineratyMatchingStrategy();

    private TravelAttachMatchingService() {
    }

    /**
     * @param attachs        酒店水单（HotelBill）、叫车行程单（VehicleItineraty）、发票（InvoiceEntryBO）
     * @param aiTravelRecord AI 行程记录
     * @param customParams   传给各策略的参数（如 company）
     */
    public static void matchTravel(List<Object> attachs, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {
        // With no trips nothing can match, so the whole list is skipped. A null customParams is
        // passed on to the strategies unchanged.
        if (attachs == null || aiTravelRecord == null || aiTravelRecord.getAllTravelRecords().isEmpty()) {
            return;
        }
        for (Object attach : attachs) {
            TravelRecord matched = null;
            // Checks run in this order and each item takes only one branch, so an item is matched
            // by at most one type path.
            if (attach instanceof HotelBill) {
                matched = HOTEL_BILL.match(attach, aiTravelRecord, customParams);
            } else if (attach instanceof VehicleItineraty) {
                matched = VEHICLE_ITINERARY.match(attach, aiTravelRecord, customParams);
            } else if (attach instanceof InvoiceEntryBO) {
                matched = TAXI_INVOICE.match(attach, aiTravelRecord, customParams);
                // The accommodation strategy is tried only when the taxi strategy returns null.
                if (matched == null) {
                    matched = ACCOMMODATION_INVOICE.match(attach, aiTravelRecord, customParams);
                }
            }
            // Logs each attachment with the seq of its trip, or null when it was unmatched or of
            // an unknown type.
            log.info("matchTravel: {} -> {}", attach, matched == null ? null : matched.getSeq());
        }
    }

    /**
     * 叫车行程单：挂到起止日期都在行程期间内的第一条行程，没有时挂到包含开始日期的第一条行程，都没有时不挂
     */
    private static class VehicleItineratyMatchingStrategy implements TravelAttachMatchingStrategy {
        @Override
        public TravelRecord match(Object orderData, AITravelRecord aiTravelRecord, Map<String, Object> otherParams) {
            VehicleItineraty itinerary = (VehicleItineraty) orderData;
            List<TravelRecord> records = aiTravelRecord.getAllTravelRecords();
            // The lookup on both dates runs first. Only when it finds nothing is the start date
            // alone used.
            TravelRecord matched = matchByTowDateRange(itinerary.getStartDate(), itinerary.getEndDate(), records);
            if (matched == null) {
                matched = matchByDateRange(itinerary.getStartDate(), records);
            }
            if (matched != null) {
                // The itinerary is added to the matched trip itself, the shared object held by the
                // TravelRecordMap, so later reads of the trips see it. When nothing matches, the
                // itinerary is not recorded anywhere.
                matched.addVehicleItineraty(itinerary);
            }
            return matched;
        }
    }
}
