/*
 * Decides which trip record a hotel invoice belongs to. Only invoices with a line item for
 * accommodation are handled, and an invoice already attached anywhere is refused. Candidate rules
 * are tried in a fixed order, from most to least specific: an exact amount match with a hotel
 * bill; check-in and check-out dates read from the invoice remark, with and without the
 * destination city; the invoice date, with and without the city; the city alone; and finally the
 * first record. The first rule that yields a record wins. The invoice serial number is added to
 * that record, and the record is returned.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class AccommodationInvoiceMatchingStrategy implements TravelAttachMatchingStrategy {

	@Override
	public TravelRecord match(Object bill, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {
		// 实现住宿发票匹配逻辑
		if (bill instanceof InvoiceEntryBO) {
			// A bill with no item list, or one that is not an InvoiceEntryBO, falls through to the
			// final null return.
			if (((InvoiceEntryBO) bill).getInvoiceItemEntryBOs() != null) {

				InvoiceEntryBO invoiceVO = (InvoiceEntryBO) bill;
				// Any single line whose goods name contains either accommodation term is enough to
				// treat the invoice as a hotel invoice.
				Optional<InvoiceItemEntryBO> any = invoiceVO.getInvoiceItemEntryBOs().stream()
																			.filter(item -> item.getGoodsName().contains("住宿服务") || item.getGoodsName().contains("住宿费"))
																			.findAny();
				if (!any.isPresent()) {
					//明细中不含住宿服务的过滤掉
					return null;
				}
				// 逻辑0：发票不能重复出现对应到行程上，一张发票只能在一个行程。
				if (aiTravelRecord.getAllTravelRecords().stream().anyMatch(r -> r.getInvoiceSerialNos().contains(invoiceVO.getSerialNo()))) {
					// This rejection runs before any matching, so feeding the same invoice twice
					// attaches it to at most one record.
					return null;
				}

				List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
				// 逻辑1：根据发票总金额匹配行程上的酒店水单
				for (TravelRecord record : travelRecords) {
					// Hotel bills must already be attached, which HotelBillMatchingStrategy does.
					// The first bill whose tax-included amount compares equal to the invoice total
					// wins, scanning records in list order.
					HotelBill hotelBill = record.getHotelBills().stream()
											.filter(bill1 -> bill1.getTaxIncludedAmount().compareTo(invoiceVO.getTotalAmount()) == 0)
											.findFirst()
											.orElse(null);
					if (hotelBill != null) {
						record.addInvoiceSerialNo(invoiceVO.getSerialNo());
						// Only this rule also stores the matched hotel bill in the record's
						// invoice map. The date and city rules below record just the serial
						// number.
						record.addInvoiceMap(invoiceVO.getSerialNo(), hotelBill);
						return record;
					}
				}

				// 逻辑2：提取发票备注中的两个入住日期
				Pair<Date, Date> remarkDate = remarkDate(invoiceVO.getRemark_Invoice(),invoiceVO.getInvoiceDate());
				// The key is the first date found in the remark, treated as check-in, and the
				// value is the second, treated as check-out. Either may be null.
				if (remarkDate.getKey() != null && remarkDate.getValue() != null) {
					// 逻辑3：出差城市 出差时间包含这两个入住日期的行程
					TravelRecord matchedByTwoInvoiceDate = matchByTowDateRange(remarkDate.getKey(),remarkDate.getValue(),invoiceVO.getDestCity(), travelRecords);
					if (matchedByTwoInvoiceDate != null) {
						matchedByTwoInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
						return matchedByTwoInvoiceDate;
					}
				}

				// Same two dates as the rule above, but without requiring the destination city.
				if (remarkDate.getKey() != null && remarkDate.getValue() != null) {
					// 逻辑4：出差时间包含这两个入住日期的行程
					TravelRecord matchedByTwoInvoiceDate = matchByTowDateRange(remarkDate.getKey(),remarkDate.getValue(), travelRecords);
					if (matchedByTwoInvoiceDate != null) {
						matchedByTwoInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
						return matchedByTwoInvoiceDate;
					}
				}

				// Single-date fallbacks run in this order: check-in with city, check-out with
				// city, check-in alone, check-out alone.
				if (remarkDate.getKey() != null) {
					// 逻辑5：出差城市 出差时间包含这个入住日期的行程
					TravelRecord matchedByInvoiceDate = matchByDateRange(remarkDate.getKey(),invoiceVO.getDestCity(), travelRecords);
					if (matchedByInvoiceDate != null) {
						matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
						return matchedByInvoiceDate;
					}
				}

				if (remarkDate.getValue() != null) {
					// 逻辑6：出差城市 出差时间包含这个退房日期的行程
					TravelRecord matchedByInvoiceDate = matchByDateRange(remarkDate.getValue(),invoiceVO.getDestCity(), travelRecords);
					if (matchedByInvoiceDate != null) {
						matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
						return matchedByInvoiceDate;
					}
				}

				if (remarkDate.getKey() != null) {
					// 逻辑7：出差时间包含这个入住日期的行程
					TravelRecord matchedByInvoiceDate = matchByDateRange(remarkDate.getKey(), travelRecords);
					if (matchedByInvoiceDate != null) {
						matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
						return matchedByInvoiceDate;
					}
				}

				if (remarkDate.getValue() != null) {
					// 逻辑8：出差时间包含这个退房日期的行程
					TravelRecord matchedByInvoiceDate = matchByDateRange(remarkDate.getValue(), travelRecords);
					if (matchedByInvoiceDate != null) {
						matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
						return matchedByInvoiceDate;
					}
				}



				// 逻辑9：发票日期在出差时间范围内 并且 目的地城市相同的行程
				TravelRecord matchedByInvoiceDate = matchByDateRange(invoiceVO.getInvoiceDate(), invoiceVO.getDestCity(),travelRecords);
				// Last date-based attempt. It uses the invoice's own issue date instead of dates
				// from the remark.
				if (matchedByInvoiceDate != null) {
					matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
					return matchedByInvoiceDate;
				}


				// 逻辑10：发票日期在出差时间范围内的行程
				TravelRecord matchedByInvoiceDate1 = matchByDateRange(invoiceVO.getInvoiceDate(), travelRecords);
				if (matchedByInvoiceDate1 != null) {
					matchedByInvoiceDate1.addInvoiceSerialNo(invoiceVO.getSerialNo());
					return matchedByInvoiceDate1;
				}



				// 逻辑11：目的地城市相同的行程
				if (invoiceVO.getDestCity() != null) {
					// getToCity returns an empty string for a missing destination, so such records
					// simply never match here.
					TravelRecord matchedByCity = travelRecords.stream()
						.filter(record -> invoiceVO.getDestCity().equals(record.getToCity()))
						.findFirst()
						.orElse(null);
					if (matchedByCity != null) {
						matchedByCity.addInvoiceSerialNo(invoiceVO.getSerialNo());
						return matchedByCity;
					}
				}

				// 逻辑12：默认匹配到第一个行程
				TravelRecord matched = travelRecords.get(0);
				// Assumes at least one trip record. With an empty list, get(0) throws
				// IndexOutOfBoundsException.
				matched.addInvoiceSerialNo(invoiceVO.getSerialNo());
				return matched;
			}
		}
		return null;
	}


	/**
	 * 从发票备注中提取开始入住日期、结束退房日期，缺少年份或月份时用发票日期补全
	 */
	public static Pair<Date, Date> remarkDate(String remark_invoice, Date invoiceDate) {
		// An empty or null remark skips all parsing and yields a pair of two nulls.
		if (StringUtils.isNotEmpty(remark_invoice)) {
			// 定义"年"的资源文件
			String yearStr = ResManager.loadKDString("年", "EM-P-174780", "fi-er-business");
			// 定义"月"的资源文件
			String monthStr = ResManager.loadKDString("月", "EM-P-571385", "fi-er-business");
			// 定义"日"的资源文件
			String dayStr = ResManager.loadKDString("日", "EM-P-216421", "fi-er-business");
			// The alternate day suffix is a fixed literal, while the year, month and day markers
			// come from the resource bundle.
			final String numberSignStr = "号";

			// 构建匹配不同格式日期的正则表达式，支持年、月、日和年、月、号两种完整格式
			String chineseDatePattern = "\\d{4}" + yearStr + "\\d{1,2}" + monthStr + "\\d{1,2}" + dayStr;
			String chineseDateNumberSignPattern = "\\d{4}" + yearStr + "\\d{1,2}" + monthStr + "\\d{1,2}" + numberSignStr;

			// 构建只有月份和日期（没有年份）的中文日期正则表达式，支持月、日和月、号两种格式
			String noYearChineseDatePattern = "(?<!\\d{4}" + yearStr + ")\\d{1,2}" + monthStr + "\\d{1,2}" + dayStr;
			// The negative lookbehind stops a month-and-day pattern from starting right after a
			// four-digit year and its year marker.
			String noYearChineseNumberSignPattern = "(?<!\\d{4}" + yearStr + ")\\d{1,2}" + monthStr + "\\d{1,2}" + numberSignStr;

			// 构建只有日期（没有月份和年份）的中文日期正则表达式，支持"日"或"号"的格式
			String onlyDayChineseDatePattern = "\\d{1,2}" + dayStr;
			String onlyDayChineseNumberSignPattern = "\\d{1,2}" + numberSignStr;

			// 构建匹配不同格式日期的正则表达式
			Pattern pattern = Pattern.compile(
					"(\\d{4}[-.]\\d{1,2}[-.]\\d{1,2}|\\d{8}|" +
							chineseDatePattern + "|" + chineseDateNumberSignPattern + "|" +
							noYearChineseDatePattern + "|" + noYearChineseNumberSignPattern + "|" +
							onlyDayChineseDatePattern + "|" + onlyDayChineseNumberSignPattern + ")");
			// Full-date alternatives come before the shorter ones. At any position, a complete
			// date is therefore consumed before a partial pattern can match inside it.
			Matcher matcher = pattern.matcher(remark_invoice);

			// 获取发票年份和月份
			int invoiceYear = -1;
			// A value of -1 marks a missing invoice date. Partial dates that need completing are
			// then skipped instead of guessed.
			int invoiceMonth = -1;
			if (invoiceDate != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(invoiceDate);
				invoiceYear = cal.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, hence the +1.
				invoiceMonth = cal.get(Calendar.MONTH) + 1;
			}

			List<String> dateStrs = new ArrayList<>();
			while (matcher.find()) {
				String dateStr = matcher.group(1).trim();
				// 检查是否仅为 带 "日" 或 "号" 的表达方式
				boolean isOnlyDayChineseDate = !dateStr.contains(monthStr) && (dateStr.endsWith(dayStr) || dateStr.endsWith(numberSignStr));
				// 检查是否为只有月份和日的中文日期表达方式
				boolean isNoYearChineseDate = !isOnlyDayChineseDate && dateStr.contains(monthStr) && !dateStr.matches("^\\d{4}" + yearStr + ".*");
				// A bare day takes both year and month from the invoice. For example, for an
				// invoice issued in month 3 of year Y, the remark "5号" becomes Y年03月5号 and is
				// parsed by the format that ends in that suffix.
				if (isOnlyDayChineseDate) {
					if (invoiceYear > 0 && invoiceMonth > 0) {
						// The month is padded to two digits. The day is left as written, which the
						// strict dd field still accepts.
						String monthPart = invoiceMonth < 10 ? "0" + invoiceMonth : String.valueOf(invoiceMonth);
						dateStr = invoiceYear + yearStr + monthPart + monthStr + dateStr;
					} else {
						// 如果没有发票年份和月份信息，跳过该匹配项
						continue;
					}
				} else if (isNoYearChineseDate) {
					if (invoiceYear > 0) {
						// 补充年份信息
						dateStr = invoiceYear + yearStr + dateStr;
					} else {
						// 如果没有发票年份信息，跳过该匹配项
						continue;
					}
				}
				// Repeated mentions of the same text count once. A remark that names one day twice
				// therefore yields a null check-out date.
				if (!dateStrs.contains(dateStr)) {
					dateStrs.add(dateStr);
				}
			}


			// 构建用于解析日期的SimpleDateFormat
			String chineseDateFormat = "yyyy" + yearStr + "MM" + monthStr + "dd" + dayStr;
			String chineseDateNumberSignFormat = "yyyy" + yearStr + "MM" + monthStr + "dd" + numberSignStr;
			// Formats are tried in this order for each string. An eight-digit value fails the
			// separator formats and is read as yyyyMMdd.
			SimpleDateFormat[] formats = {
					new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy.MM.dd"),
					new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat(chineseDateFormat), new SimpleDateFormat(chineseDateNumberSignFormat)
			};

			// 启用日期严格解析
			for (SimpleDateFormat format : formats) {
				// Strict parsing rejects impossible dates such as day 30 of month 2 instead of
				// rolling them into the next month.
				format.setLenient(false);
			}

			List<Date> dates = new ArrayList<>();
			for (String dateStr : dateStrs) {
				for (SimpleDateFormat format : formats) {
					try {
						// The loop stops at the first format that parses. A parsed date that fails
						// isValidDate is dropped rather than retried with the other formats.
						Date date = format.parse(dateStr);
						if (isValidDate(date)) {
							dates.add(date);
						}
						break;
					} catch (ParseException ignored) {
						// 尝试下一种格式
					}
				}
			}

			if (!dates.isEmpty()) {
				// 第一个是入住日期，第二个是退房日期
				// 如果只匹配到一个日期，第二个日期返回null
				Date first = dates.get(0);
				// Dates keep the order in which they appear in the text and are not sorted, so a
				// remark listing check-out first swaps the roles.
				Date second = dates.size() > 1 ? dates.get(1) : null;
				return new Pair<>(first, second);
			}
		}
		return new Pair<>(null, null);
	}



	/**
	 * Accepts only years from 1900 to 2200. It also re-checks the month and the day against the
	 * month's actual length.
	 */
	private static boolean isValidDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// 简单验证月份和年份是否合理
		if (year < 1900 || year > 2200) {
			return false;
		}
		if (month > 12) {
			return false;
		}
		// 根据月份和年份验证天数是否合理
		int maxDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		return day <= maxDayOfMonth;
	}


}
