/*
 * A hotel bill (水单) that a matching strategy attaches to one leg of a trip. TravelRecord keeps
 * the bills matched to it in its hotelBills list.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class HotelBill implements Serializable {
	private static final long serialVersionUID = 1L;

	//水单附件标识
	private final String id;
	private final Date checkInDate;
	private final Date checkOutDate;
	private final String city;
	//含税金额
	private final BigDecimal taxIncludedAmount;

	public HotelBill(String id, Date checkInDate, Date checkOutDate, String city, BigDecimal taxIncludedAmount) {
		this.id = id;
		this.checkInDate = checkInDate;
		this.checkOutDate = checkOutDate;
		this.city = city;
		this.taxIncludedAmount = taxIncludedAmount;
	}

	public Date getCheckInDate() {
		return checkInDate;
	}

	public Date getCheckOutDate() {
		return checkOutDate;
	}

	public String getCity() {
		return city;
	}

	public BigDecimal getTaxIncludedAmount() {
		return taxIncludedAmount;
	}

	@Override
	public String toString() {
		return "HotelBill [id=" + id + ", city=" + city + ", checkIn=" + checkInDate + ", checkOut=" + checkOutDate
				+ ", amount=" + taxIncludedAmount + "]";
	}
}
