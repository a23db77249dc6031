/*
 * Holds one leg of a business trip (its sequence number, time window, origin and destination
 * cities, expense item and travellers) and collects the invoices, hotel bills and vehicle
 * itineraries that the matching strategies attach to it. Start and end times can come from Date
 * fields or from text fields; the text form wins whenever it is set and is re-parsed on each read.
 * The lists and the map are returned live, so strategies attach documents by mutating the record
 * through the add methods. isDateInTravelPeriod is what the time-based matching relies on.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private int seq;
	private Date startDate;
	private String startDateStr; //格式 yyyy-MM-dd HH:mm:ss，设置后优先于startDate
	private Date endDate;
	private String endDateStr; //格式 yyyy-MM-dd HH:mm:ss，设置后优先于endDate
	/**
	 * Either end may be null when built through the no-arg constructor; getFromCity and getToCity
	 * then return an empty string instead of failing.
	 */
	private Location from;
	private Location to;
	//交通工具
	private String vehicles;
	//费用项目
	private Long tripexpenseitem;
	//出差人员
	private List<String> travelers = new ArrayList<>();
	//是否已经创建过住宿票据，避免重复创建
	private boolean accommodationInvoiceBuilt;

	//行程来源
	private String tripSource;


	//已匹配到的发票号码
	private List<String> invoiceSerialNos = new ArrayList<>();

	//匹配到的酒店水单存储在这个变量里面
	private List<HotelBill> hotelBills = new ArrayList<>();

	//交通行程
	private List<VehicleItineraty> vehicleItineratys = new ArrayList<>();

	//<发票号码, 匹配到的票据信息>
	private Map<String, Object> invoiceMap = new HashMap<>();

	/**
	 * The travellers list is stored as passed, not copied, so later changes by the caller show up
	 * here. The cities are wrapped in new Location objects whose invoice lists are still null.
	 */
	public TravelRecord(int seq, Date startDate, Date endDate, String fromCity, String toCity, Long tripexpenseitem, List<String> travelers) {
		this.seq = seq;
		this.startDate = startDate;
		this.endDate = endDate;
		from = new Location(fromCity);
		to = new Location(toCity);
		this.tripexpenseitem = tripexpenseitem;
		this.travelers = travelers;
	}

	public TravelRecord() {
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * A non-null startDateStr overwrites the startDate field on every call. A string that cannot
	 * be parsed therefore replaces any Date given to the constructor with null.
	 */
	public Date getStartDate() {
		if (startDateStr != null) {
			startDate = formatDate(startDateStr);
		}
		return startDate;
	}

	/**
	 * Parses exactly "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. A value without the time
	 * part fails to parse and yields null rather than throwing.
	 */
	private Date formatDate(String dateStr) {
		try {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			LocalDateTime localDateTime = LocalDateTime.parse(dateStr, formatter);
			return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			return null;//格式不符时返回null
		}
	}

	public Date getEndDate() {
		if (endDateStr != null) {
			endDate = formatDate(endDateStr);
		}
		return endDate;
	}

	public String getFromCity() {
		return from != null ? from.name : "";
	}

	public String getToCity() {
		return to != null ? to.name : "";
	}

	public List<HotelBill> getHotelBills() {
		return hotelBills;
	}

	public void setHotelBills(List<HotelBill> hotelBills) {
		this.hotelBills = hotelBills;
	}

	public void addHotelBill(HotelBill hotelBill) {
		hotelBills.add(hotelBill);
	}

	public List<VehicleItineraty> getVehicleItineratys() {
		return vehicleItineratys;
	}

	public void setVehicleItineratys(List<VehicleItineraty> vehicleItineratys) {
		this.vehicleItineratys = vehicleItineratys;
	}

	public void addVehicleItineraty(VehicleItineraty vehicleItineraty) {
		vehicleItineratys.add(vehicleItineraty);
	}

	public Map<String, Object> getInvoiceMap() {
		return invoiceMap;
	}

	public void setInvoiceMap(Map<String, Object> invoiceMap) {
		this.invoiceMap = invoiceMap;
	}

	public void addInvoiceMap(String invoice, Object obj) {
		invoiceMap.put(invoice, obj);
	}

	public Location getFrom() {
		return from;
	}

	public void setFrom(Location from) {
		this.from = from;
	}

	public Location getTo() {
		return to;
	}

	public void setTo(Location to) {
		this.to = to;
	}

	public String getStartDateStr() {
		return startDateStr;
	}

	public void setStartDateStr(String startDateStr) {
		this.startDateStr = startDateStr;
	}

	public String getEndDateStr() {
		return endDateStr;
	}

	public void setEndDateStr(String endDateStr) {
		this.endDateStr = endDateStr;
	}


	public List<String> getInvoiceSerialNos() {
		return invoiceSerialNos;
	}

	public void setInvoiceSerialNos(List<String> invoiceSerialNos) {
		this.invoiceSerialNos = invoiceSerialNos;
	}

	public void addInvoiceSerialNo(String invoiceSerialNo) {
		invoiceSerialNos.add(invoiceSerialNo);
	}

	/**
	 * Returns false when the checked date is null or either bound is null or unparsable. The
	 * bounds are inclusive.
	 */
	public boolean isDateInTravelPeriod(Date date) {
		if (date == null) {
			return false;
		}

		Date start = getStartDate();
		Date end = getEndDate();
		// 行程日期无法解析时视为不在范围内
		if (start == null || end == null) {
			return false;
		}

		// Only calendar days in the default zone are compared, so times are ignored. For example,
		// a trip starting at 18:00 on day D still contains a date at 08:00 on day D. A record
		// whose end day is before its start day contains no date.
		LocalDate travelStartDate = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate travelEndDate = end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate checkDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

		// 判断检查日期是否在开始和结束日期之间
		return !checkDate.isBefore(travelStartDate) && !checkDate.isAfter(travelEndDate);
	}

	public Long getTripexpenseitem() {
		return tripexpenseitem;
	}

	public void setTripexpenseitem(Long tripexpenseitem) {
		this.tripexpenseitem = tripexpenseitem;
	}

	public List<String> getTravelers() {
		return travelers;
	}

	public void setTravelers(List<String> travelers) {
		this.travelers = travelers;
	}

	public boolean isAccommodationInvoiceBuilt() {
		return accommodationInvoiceBuilt;
	}

	public void setAccommodationInvoiceBuilt(boolean accommodationInvoiceBuilt) {
		this.accommodationInvoiceBuilt = accommodationInvoiceBuilt;
	}

	public String getTripSource() {
		return tripSource;
	}

	public void setTripSource(String tripSource) {
		this.tripSource = tripSource;
	}

	@Override
	public String toString() {
		// Goes through the getters, so printing re-parses the date strings and can overwrite the
		// Date fields.
		return "TravelRecord [seq=" + seq + ", startDate=" + this.getStartDate()
				+ ", endDate=" + this.getEndDate() + ", fromCity=" + this.getFromCity() + ", toCity=" + this.getToCity()
				+ ", invoices=" + invoiceSerialNos + "" + ", hotelBills=" + hotelBills + ", vehicleItineratys=" + vehicleItineratys
				+ "]";
	}

	/**
	 * Each end of a trip keeps the serial numbers of invoices that start or finish there.
	 */
	public static class Location implements Serializable {
		public String name;
		public List<String> fromInvoices;
		public List<String> toInvoices;

		public Location(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		public String getName() {
			return name;
		}


		/**
		 * The lists are created on first access with a small initial capacity. Callers add to the
		 * returned list directly.
		 */
		public List<String> getfromInvoices() {
			if (fromInvoices == null) {
				fromInvoices = new ArrayList<>(4);
			}
			return fromInvoices;
		}

		public List<String> gettoInvoices() {
			if (toInvoices == null) {
				toInvoices = new ArrayList<>(4);
			}
			return toInvoices;
		}

		/**
		 * Requires both lists to exist and be non-empty. It never creates them, so a Location
		 * whose getters were never called reports false.
		 */
		public boolean isComplete() {
			return fromInvoices != null && toInvoices != null && fromInvoices.size() > 0 && toInvoices.size() > 0;
		}
	}

	public String getVehicles() {
		return vehicles;
	}

	public void setVehicles(String vehicles) {
		this.vehicles = vehicles;
	}
}
