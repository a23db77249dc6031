/*
 * Attaches a taxi invoice, identified by the key_8 invoice type, to a trip record. It makes four
 * passes over the records in list order: destination city within the period, origin city within
 * the period, period only, then either city regardless of date. It falls back to the first record.
 * The first record that qualifies gets the invoice serial number and is returned.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class TaxiInvoiceMatchingStrategy implements TravelAttachMatchingStrategy {
	@Override
	public TravelRecord match(Object bill, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {
		// 实现出租车票据匹配逻辑
		if (bill instanceof InvoiceEntryBO && InvoiceTypeEnum.key_8.getValue().equals(((InvoiceEntryBO) bill).getInvoiceType())){
			InvoiceEntryBO invoiceVO = (InvoiceEntryBO) bill;
			List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
			//给出租车票据匹配一个目的地城市和出差时间，如果出差时间范围内没有目的地城市，则匹配出发城市和出差时间范围内，如果都找不到则默认匹配到第一个天数上
			String invoiceCity = invoiceVO.getCity();
			Date invoiceDate = invoiceVO.getInvoiceDate();

			//如果目的地城市跟票据城市相同，并且收票时间在旅行记录的时间范围内，则匹配到该旅行记录上
			for (TravelRecord record : travelRecords) {
				// A null invoice date makes isDateInTravelPeriod false, so the first three passes
				// find nothing and only the city pass can match.
				if (record.getToCity() != null && record.getToCity().equals(invoiceCity) && record.isDateInTravelPeriod(invoiceDate)) {
					record.addInvoiceSerialNo(invoiceVO.getSerialNo());
					return record;
				}
			}

			//如果出发城市跟票据城市相同，并且收票时间在旅行记录的时间范围内，则匹配到该旅行记录上
			for (TravelRecord record : travelRecords) {
				if (record.getFromCity() != null && record.getFromCity().equals(invoiceCity) && record.isDateInTravelPeriod(invoiceDate)) {
					record.addInvoiceSerialNo(invoiceVO.getSerialNo());
					return record;
				}
			}

			//不限城市，匹配时间范围包含收票时间的旅行记录
			for (TravelRecord record : travelRecords) {
				// Ignores the city, so the earliest record in the list whose period covers the
				// invoice date wins.
				if (record.isDateInTravelPeriod(invoiceDate)) {
					record.addInvoiceSerialNo(invoiceVO.getSerialNo());
					return record;
				}
			}

			//不限时间，匹配目的地城市或出发城市跟票据城市相同的旅行记录
			for (TravelRecord record : travelRecords) {
				// A null invoice city never equals the empty string or a name, so this pass finds
				// nothing in that case.
				if ((record.getToCity() != null && record.getToCity().equals(invoiceCity))
						|| (record.getFromCity() != null && record.getFromCity().equals(invoiceCity))) {
					record.addInvoiceSerialNo(invoiceVO.getSerialNo());
					return record;
				}
			}

			// Requires a non-empty record list, since get(0) throws when there are no records.
			TravelRecord matched = travelRecords.get(0);
			//如果都找不到则默认匹配到第一个天数上。
			matched.addInvoiceSerialNo(invoiceVO.getSerialNo());
			return matched;
		}
		return null;
	}
}
