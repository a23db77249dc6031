/*
 * Attaches a hotel bill to a trip record by checking its dates against each record's period. The
 * check-out date is tried before the check-in date, and for each date a match that also fits the
 * hotel's city is tried before one on date alone. The first hit receives the bill and is returned.
 * A bill matching nothing is recorded on the aggregate as unmatched and null is returned.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;

public class HotelBillMatchingStrategy implements TravelAttachMatchingStrategy {
	@Override
	public TravelRecord match(Object bill, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {
		// 实现酒店票据匹配逻辑
		if (bill instanceof HotelBill) {
			HotelBill hotelBill = (HotelBill) bill;
			List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
			// The check-out date is tried first, so a stay that crosses into another trip goes to
			// the trip containing the check-out day.
			TravelRecord matchedByCheckoutCity = matchByDateRange(hotelBill.getCheckOutDate(),
					hotelBill.getCity(), travelRecords);
			if (matchedByCheckoutCity != null) {
				matchedByCheckoutCity.addHotelBill(hotelBill);
				return matchedByCheckoutCity;
			}
			TravelRecord matchedByCheckout = matchByDateRange(hotelBill.getCheckOutDate(), travelRecords);
			if (matchedByCheckout != null) {
				matchedByCheckout.addHotelBill(hotelBill);
				return matchedByCheckout;
			}
			TravelRecord matchedByCheckInCity = matchByDateRange(hotelBill.getCheckInDate(),
					hotelBill.getCity(), travelRecords);
			if (matchedByCheckInCity != null) {
				matchedByCheckInCity.addHotelBill(hotelBill);
				return matchedByCheckInCity;
			}
			TravelRecord matchedByCheckIn = matchByDateRange(hotelBill.getCheckInDate(), travelRecords);
			if (matchedByCheckIn != null) {
				matchedByCheckIn.addHotelBill(hotelBill);
				return matchedByCheckIn;
			}
			//记录未匹配到行程的酒店水单
			aiTravelRecord.addNotMatchHotelBill(hotelBill);
			// Bills that are not HotelBill instances return null without being recorded anywhere.
			return null;
		}
		return null;
	}
}
