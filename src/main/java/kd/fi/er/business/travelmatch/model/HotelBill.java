/*
 * A hotel bill (水单) that a matching strategy attaches to one leg of a trip. TravelRecord keeps
 * the bills matched to it in its hotelBills list.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;

public class HotelBill implements Serializable {
	private static final long serialVersionUID = 1L;
}
