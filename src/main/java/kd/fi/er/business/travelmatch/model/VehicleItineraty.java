/*
 * A vehicle itinerary (交通行程) that is attached to one leg of a trip. TravelRecord keeps the
 * itineraries attached to it in its vehicleItineratys list. One itinerary is one ride-hailing
 * itinerary attachment (identified by its URL) with its period and total, and one item per ride.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VehicleItineraty implements Serializable {
	private static final long serialVersionUID = 1L;

	//行程单附件标识（附件地址）
	private final String id;
	private final String name;
	private final Date startDate;
	private final Date endDate;
	private final BigDecimal totalAmount;
	//各次出行
	private final List<ItineratyItem> items = new ArrayList<>(4);

	public VehicleItineraty(String id, String name, Date startDate, Date endDate, BigDecimal totalAmount) {
		this.id = id;
		this.name = name;
		this.startDate = startDate;
		this.endDate = endDate;
		this.totalAmount = totalAmount;
	}

	public String getId() {
		return id;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void addItineratyItem(ItineratyItem item) {
		items.add(item);
	}

	@Override
	public String toString() {
		return "VehicleItineraty [id=" + id + ", name=" + name + ", start=" + startDate + ", end=" + endDate
				+ ", amount=" + totalAmount + ", items=" + items + "]";
	}

	/**
	 * 行程单上的一次出行：上车时间、城市、起点、终点、金额
	 */
	public static class ItineratyItem implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Date startTime;
		private final String city;
		private final String from;
		private final String to;
		private final BigDecimal amount;

		public ItineratyItem(Date startTime, String city, String from, String to, BigDecimal amount) {
			this.startTime = startTime;
			this.city = city;
			this.from = from;
			this.to = to;
			this.amount = amount;
		}

		@Override
		public String toString() {
			return "[" + startTime + ", " + city + ", " + from + "->" + to + ", " + amount + "]";
		}
	}
}
