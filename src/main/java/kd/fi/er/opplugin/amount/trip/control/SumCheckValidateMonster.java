/*
 * Checks, for one trip entry, whether expense detail rows that repeat the same user and dimension
 * together go over the trip standard. Callers first call append for each row, keyed by user and
 * dimension key, then call checkSum, then read the results through the getters. For each repeated
 * group whose expense item is under days control, checkSum works out the standard days and then
 * does one of two checks. If every row uses the full standard days and all rows share one control
 * amount, it compares the summed reimbursement with that amount. Otherwise it compares the summed
 * calculated days with the standard days.
 */
package kd.fi.er.opplugin.amount.trip.control;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OrgRootOrgUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.WorkCalendarHolidayUtils;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.type.SubsidiesDayParamEnum;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripOverStdFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripStdDaysFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class SumCheckValidateMonster {
	/**
	 * Maps each username to a multimap from dimension key to row indexes in the trip entry's
	 * "entryentity" collection. It is created on the first append, so it stays null if nothing was
	 * appended.
	 */
	private Map<String, ArrayListMultimap<String, Integer>> userMap;

	/**
	 * Stays null until the first error is recorded, so callers of getErrorMsg must handle null.
	 */
	private List<String> errorMsg = null;

	/**
	 * Stays null until the first warning is recorded, and only TIP_CONTROL adds warnings.
	 */
	private List<String> warningMsg = null;

	/** 行程规则: 超标行 */
	private final List<Integer> overStdIndexs = Lists.newArrayListWithCapacity(4);

	/** 未填超标说明的报销明细行 */
	private final List<Object> skipOverPks = Lists.newArrayListWithCapacity(4);

	/** 行程明细行 */
	private DynamicObject tripEntry;

	/**
	 * Row indexes passed to append must be valid positions in this entry's "entryentity"
	 * collection. The parent bill is read for the company and for the neighbouring trip entries.
	 */
	public SumCheckValidateMonster(DynamicObject tripEntry) {
		this.tripEntry = tripEntry;
	}

	/**
	 * Returns the live list, which is filled only by checkSum. Pks are added once per
	 * over-standard group, so a row can appear more than once if it sits in several groups.
	 */
	public List<Object> getSkipOverPks() {
		return skipOverPks;
	}

	public List<String> getErrorMsg() {
		return errorMsg;
	}

	public List<String> getWarningMsg() {
		return warningMsg;
	}

	public List<Integer> getOverStdIndexs() {
		return overStdIndexs;
	}

	/**
	 * ArrayListMultimap keeps duplicate values, so appending row 2 twice under one key makes a
	 * group of size two and counts as a repeat.
	 */
	public void append(String username, String dimensionKey, Integer rowIndex) {
		if (userMap == null) {
			userMap = Maps.newHashMapWithExpectedSize(4);
		}

		ArrayListMultimap<String, Integer> multimap = userMap.get(username);
		if (multimap == null) {
			multimap = ArrayListMultimap.create();
			userMap.put(username, multimap);
		}

		multimap.put(dimensionKey, rowIndex);
	}

	/**
	 * 汇总校验重复维度的明细行, 结果写入错误/警告信息, 始终返回false
	 * 
	 * @return
	 */
	public boolean checkSum() {
		if (userMap == null) {
			return false;
		}

		Set<Map.Entry<String, ArrayListMultimap<String, Integer>>> entries = userMap.entrySet();
		for (Map.Entry<String, ArrayListMultimap<String, Integer>> entry : entries) {
			ArrayListMultimap<String, Integer> value = entry.getValue();
			for (String dimensionKey : value.keySet()) {
				List<Integer> rowIndexes = value.get(dimensionKey);
				// A dimension key seen on one row only cannot be a repeat, so the group is
				// skipped.
				if (rowIndexes == null || rowIndexes.size() <= 1) {
					// 未重复
					continue;
				}

				DynamicObjectCollection expesneEntries = tripEntry.getDynamicObjectCollection("entryentity");
				// Only the first row's expense item decides the attribute for the whole group. If
				// that row has no expense item, the group is not checked at all.
				DynamicObject detailEntry = expesneEntries.get(rowIndexes.get(0));
				DynamicObject tripExpenseItem = detailEntry.getDynamicObject("expenseitem");
				if (tripExpenseItem != null) {

					String attribute = tripExpenseItem.getString("attribute");
					if (!TripStandControlServiceFactory.daysControlAttibute.contains(attribute)) {
						continue;
					}
					List<DynamicObject> curExpenseEntries = rowIndexes.stream()
							.map(index -> expesneEntries.get(index))
							.collect(Collectors.toList());

					double stdDays = 0d;// 标准天数
					// 属性为“补贴”
					if (TripStandControlServiceFactory.subsidyAttibute.contains(attribute)) {
						Long companyId = ErCommonUtils.getPk(((DynamicObject) tripEntry.getParent()).get("company"));
						Date startDate = tripEntry.getDate("startdate");
						Date endDate = tripEntry.getDate("enddate");
						// When this trip starts on the day the previous trip ended, the stored
						// "tripday" value is used as the standard days instead of the calculated
						// subsidy days.
						boolean isContinuous = continuousTrip();

						if (!isContinuous) {
							stdDays = TripStandControlUtils.calculateSubsidyDays(startDate,endDate, companyId);
						} else {
							stdDays = tripEntry.getInt("tripday");
						}

						// 扣节假日
						if ("2".equals(ErStdConfig.get("subsidholidaystrategy"))) {
							// 获取公司的补贴标准控制是否计算节假日
							int subsidiesDayControl = ErCommonUtils.getSubsidiesDays(companyId);
							// For continuous trips under day-control mode 1 or 2, the holiday
							// range starts one day later, so the first day is not counted.
							Date subsidyStartDate = (isContinuous && (subsidiesDayControl == 1 || subsidiesDayControl ==
									2)) ? WorkCalendarHolidayUtils.plusDay(startDate, 1) : startDate;

							Date subsidyEndDate = endDate;
							// Under NORMAL_CONTROL the last day is left out of the holiday range
							// unless start and end fall on the same date. For example, a trip from
							// the 3rd to the 5th counts holidays from the 3rd to the 4th.
							if (subsidiesDayControl == SubsidiesDayParamEnum.NORMAL_CONTROL.getValue()) {
								if (!WorkCalendarHolidayUtils.formatDate(subsidyStartDate)
										.equals(WorkCalendarHolidayUtils.formatDate(endDate))) {
									subsidyEndDate = WorkCalendarHolidayUtils.plusDay(endDate, -1);
								}
							}

							// 补贴开始时间为空或大于结束时间时不扣节假日
							if (subsidyStartDate != null && !subsidyStartDate.after(subsidyEndDate)) {
								double holiday = WorkCalendarHolidayUtils.countHoliday(companyId,
										subsidiesDayControl,
										subsidyStartDate, subsidyEndDate);

								double result = stdDays - holiday;
								// Clamped at zero. For example, 2 standard days minus 3 holidays
								// gives 0, not -1.
								stdDays = result < 0 ? 0 : result;
							}
						}
					} else {
						stdDays = TripStandControlUtils.calculateTripDays(tripEntry.getDate("startdate"), tripEntry.getDate("enddate"));
					}
					// Only the first registered plugin runs. It gets a wrapper of the group's
					// first row and may replace the standard days.
					PluginProxy<ITripStdDaysFormula> pluginProxy = PluginProxy
							.create(ITripStdDaysFormula.class, "FI_ER_TRIPSTD_V2_STDDAYS_FORMULA");
					if (pluginProxy.getPlugins().size() > 0) {
						ITripStdDaysFormula iTripStdDaysFormula = pluginProxy.getPlugins().get(0);
						stdDays = iTripStdDaysFormula
								.calculateStdDays(new DetailEntryDynamicObjectWrapper(detailEntry), stdDays);
					}

					BigDecimal sumStdDays = BigDecimal.ZERO;
					// compareTo ignores scale, so the standard value 3.0 equals a caldaycount of
					// 3.
					BigDecimal tripStdDays = BigDecimal.valueOf(stdDays);;
					boolean allDaysMatch = curExpenseEntries.stream()
							.allMatch(item -> {

								BigDecimal calDayCount = item.getBigDecimal("caldaycount");
								return calDayCount != null && tripStdDays.compareTo(calDayCount) == 0;
							});

					ITripOverStdFormula instance = TripOverStdFormula.getInstance();
					// Counts distinct control amounts after stripping trailing zeros, so 100.00
					// and 100 count as one. A count of 1 means every row has the same control
					// amount.
					long allControlAmtMatch = curExpenseEntries.stream()
							.map(item -> item.getBigDecimal(instance.controlAmtKey()).stripTrailingZeros())
							.distinct()
							.count();

					// When every row claims the full standard days and they share one control
					// amount, the check is on total money, not days. For example, rows of 300 and
					// 250 against a control amount of 500 sum to 550, which is over.
					if (allDaysMatch && allControlAmtMatch == 1L) {
						// 报销明细总额
						BigDecimal totalReimAmt = curExpenseEntries.stream()
								.map(item -> item.getBigDecimal(instance.amountKey()))
								.reduce(BigDecimal.ZERO, BigDecimal::add);

						BigDecimal controlAmt = curExpenseEntries.get(0).getBigDecimal(instance.controlAmtKey());

						if (totalReimAmt.compareTo(controlAmt) > 0) { // 报销明细总额 > 控制标准
							// Every row of the group is marked over standard, not just the rows
							// that pushed the total over.
							overStdIndexs.addAll(rowIndexes);

							String username = entry.getKey();

							if (errorMsg == null) {
								errorMsg = Lists.newArrayListWithCapacity(4);
							}

							// Finds the first non-blank over-standard description in row order. If
							// one exists, the rows with a blank description are collected in
							// skipOverPks.
							String overDesc = null;
							int curExpenseSize = curExpenseEntries.size();
							for (int i = 0; i < curExpenseSize; i++) {
								String curOverDesc = curExpenseEntries.get(i).getString("overdesc");
								if (overDesc == null && StringUtils.isNotBlank(curOverDesc)) {
									overDesc = curOverDesc;
								}
							}
							if (overDesc != null) {
								for (int i = 0; i < curExpenseSize; i++) {
									String curOverDesc = curExpenseEntries.get(i).getString("overdesc");
									if (StringUtils.isBlank(curOverDesc)) {
										skipOverPks.add(curExpenseEntries.get(i).getPkValue());
									}
								}
							}

							// STRICT always adds an error. DESC adds an error only if no row in
							// the group has a description. TIP adds a warning. Any other level
							// adds no message, but the rows stay marked as over standard.
							ControlMethodEnum controlMethod = SystemParamterUtil.getTripStandardControlLevel(this.getCompanyId());
							if (controlMethod == ControlMethodEnum.STRICT_CONTROL) {
								errorMsg.add(String.format(
										ResManager.loadKDString("%1$s的%2$s汇总金额（%3$s）超过%4$s（%5$s）。",
												"ER-E-372752", "fi-er-opplugin", new Object[0]),
										username,
										curExpenseEntries.get(0).getDynamicObject("expenseitem").getLocaleString("name"),
										totalReimAmt.stripTrailingZeros().toPlainString(),
										BillSettingRuleUtil.getDisplayName(curExpenseEntries.get(0),
												instance.controlAmtKey()),
										controlAmt.stripTrailingZeros().toPlainString()));

							} else if (controlMethod == ControlMethodEnum.DESC_CONTROL) {
								if (StringUtils.isBlank(overDesc)) {
									errorMsg.add(String.format(
											ResManager.loadKDString("%1$s的%2$s汇总金额（%3$s）超过%4$s（%5$s），请选择任意一行明细填写超标明。",
													"ER-E-381428", "fi-er-opplugin", new Object[0]),
											username,
											curExpenseEntries.get(0).getDynamicObject("expenseitem")
													.getLocaleString("name"),
											totalReimAmt.stripTrailingZeros().toPlainString(),
											BillSettingRuleUtil.getDisplayName(curExpenseEntries.get(0),
													instance.controlAmtKey()),
											controlAmt.stripTrailingZeros().toPlainString()));
								}
							} else if (controlMethod == ControlMethodEnum.TIP_CONTROL) {
								if (warningMsg == null) {
									warningMsg = Lists.newArrayListWithExpectedSize(4);
								}

								warningMsg.add(String.format(
										ResManager.loadKDString("%1$s的%2$s汇总金额（%3$s）超过%4$s（%5$s）。",
												"ER-E-372752", "fi-er-opplugin", new Object[0]),
										username,
										curExpenseEntries.get(0).getDynamicObject("expenseitem").getLocaleString("name"),
										totalReimAmt.stripTrailingZeros().toPlainString(),
										BillSettingRuleUtil.getDisplayName(curExpenseEntries.get(0),
												instance.controlAmtKey()),
										controlAmt.stripTrailingZeros().toPlainString()));
							}
						}
						// Skips the days-sum check, because the money check has already decided
						// this group.
						continue;
					}

					// Sums the days each row claims. For example, 2 and 2 against 3 standard days
					// gives 4, which is over.
					for (Integer rowIndex : rowIndexes) {
						BigDecimal caldaycount = expesneEntries.get(rowIndex).getBigDecimal("caldaycount");
						if (caldaycount != null) {
							sumStdDays = sumStdDays.add(caldaycount);
						}
					}
					// The day excess is reported only when the company parameter allowing changes
					// to caldaycount is off.
					if (sumStdDays.compareTo(tripStdDays) > 0
							&& !SystemParamterUtil.isCalDayCountChange(this.getCompanyId())) {
						String username = entry.getKey();

						if (errorMsg == null) {
							errorMsg = Lists.newArrayListWithCapacity(4);
						}
						List<Integer> rowSeqList = Lists.newArrayListWithExpectedSize(rowIndexes.size());
						for (Integer rowIndex : rowIndexes) {
							// Converts 0-based indexes into the 1-based row numbers shown to
							// users.
							rowSeqList.add(rowIndex + 1);
						}
						errorMsg.add(ResManager.loadKDString("行程%1$s的第%2$s行维度重复，%3$s的标准天数累计%4$s天，超过了实际标准天数%5$s天。",
								"TripStandControlOp_checkdup", "fi-er-opplugin",
								new Object[] { tripEntry.get("seq"), rowSeqList, username,
										sumStdDays.stripTrailingZeros(), tripStdDays.stripTrailingZeros() }));
					}
				}

			}
		}

		// Always returns false; callers read the outcome through the message lists and the two
		// index and pk lists.
		return false;
	}

	/**
	 * Reads the company from the parent bill. If the parent is not a DynamicObject, it falls back
	 * to the default root org id obtained with 1L.
	 */
	protected long getCompanyId() {
		Object bill = tripEntry.getParent();
		if (bill instanceof DynamicObject) {
			return ErCommonUtils.getPk(((DynamicObject) bill).get("company"));
		}
		return OrgRootOrgUtil.getDefaultRootOrgId(1L);
	}

	/**
	 * Treats the trip as continuous only when the company has trip date control switched on, this
	 * entry is not the bill's first trip entry, and the previous entry's end date equals this
	 * entry's start date.
	 */
	private boolean continuousTrip() {
		Object parent = tripEntry.getParent();
		if (!(parent instanceof DynamicObject)) {
			return false;
		}
		DynamicObject bill = (DynamicObject) parent;
		Long companyId = ErCommonUtils.getPk(bill.get("company"));
		if (!SystemParamterUtil.isOpenTripDateControl(companyId)) {
			return false;
		}
		DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
		if (tripEntries == null || tripEntries.isEmpty()) {
			return false;
		}
		int currentIndex = -1;
		for (int i = 0; i < tripEntries.size(); i++) {
			// Matches by reference, so a copied entry with equal fields is not found and the trip
			// is treated as not continuous.
			if (tripEntries.get(i) == tripEntry) {
				currentIndex = i;
				break;
			}
		}
		// Covers both the first trip entry (index 0) and an entry not found in the collection
		// (index -1).
		if (currentIndex <= 0) {
			return false;
		}
		Date preTripEndDay = tripEntries.get(currentIndex - 1).getDate("enddate");
		Date curTripStartDay = tripEntry.getDate("startdate");
		if (preTripEndDay == null || curTripStartDay == null) {
			return false;
		}
		// Compares only the calendar date, so different times on the same day still count as
		// continuous.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(preTripEndDay).equals(sdf.format(curTripStartDay));
	}
}
