/*
 * Checks travel-expense quotas for a bill together with every entity in the same batch that shares
 * its quota-control company, and returns messages for missing data or exceeded quotas.
 * validTripReimQuota flattens trip and travel rows through buildTripEntryData and groups them per
 * control method with buildSumByMap. processTravelEntry then files each travel row into one of two
 * amount maps, keyed by expense item, currency, control target and group size. Each map goes to
 * validateQuota, and its outcome drives setAboveQuotaFlag on the bill. The travel list, the
 * segment-code list and the running index must stay in step, because error messages look up row
 * positions by that index.
 */
package kd.fi.er.business.reimamountctl.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemCurrencyReimerBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.strategy.TripQuotaValidateStrategy;
import kd.fi.er.business.reimamountctl.strategy.TripQuotaValidateStrategyFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class TripReimQuotaValidate {

	public static void genQuotaAmount(QuotaAmountBO quotaAmountBO, DynamicObject expItem) {
		return;
	}

	public static void genExpenseQuotaAmount(Long companyId, DynamicObject expenseDO) {
		return;
	}

	/**
	 * Returns an empty list when the bill has no quota-control company or no travel rows.
	 * Otherwise it gathers every batch entity with the same control company so their amounts are
	 * checked together. It stops after any data error, so quota lookups only run on complete rows,
	 * and it sorts the final messages.
	 */
	public static List<String> validTripReimQuota(DynamicObject dataEntity, ExtendedDataEntity[] dataEntities) {
		List<String> result = Lists.newArrayListWithExpectedSize(0);
		Long quotaCtrlCompanyId = ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(dataEntity));
		if (quotaCtrlCompanyId == null) {
			return result;
		}
		// Objects.equals against the non-null quotaCtrlCompanyId skips entities whose control
		// company key is null instead of matching them.
		List<DynamicObject> longSet = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).filter(entity -> Objects.equals(quotaCtrlCompanyId, ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(entity)))).collect(Collectors.toList());
		Long currBillId = (Long) dataEntity.getPkValue();
		// The pooled bills' stored amounts are left out too, since their rows are counted here.
		List<Long> notInIds = longSet.stream().map(ErCommonUtils::getPk).collect(Collectors.toList());
		notInIds.add(currBillId);
		DynamicObject company = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
		Long companyId = ErCommonUtils.getPk(company);
		Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
		// When the configured quota date field is "2", the bill's bizdate replaces each travel
		// row's happen date, both in grouping and in the amount records.
		boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
		Map<DynamicObject, Date> travelBizDateMap = new IdentityHashMap<>();
		for (DynamicObject billEntity : longSet) {
			for (DynamicObject trip : billEntity.getDynamicObjectCollection("tripentry")) {
				for (DynamicObject travel : trip.getDynamicObjectCollection("entryentity")) {
					travelBizDateMap.put(travel, billEntity.getDate("bizdate"));
				}
			}
		}
		String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
		String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
		// The builder appends a missing-expense-item message to result, and any such message ends
		// validation here before quotas are fetched.
		TripEntryData tripEntryData = buildTripEntryData(longSet, result);
		if (result.size() > 0) {
			return result;
		}
		if (tripEntryData.travelList.isEmpty()) {
			return result;
		}
		ArrayList<Integer> tripSeg = tripEntryData.tripSeg;
		DynamicObjectCollection travelList = tripEntryData.travelList;
		DynamicObjectCollection tripEntries = tripEntryData.tripEntries;
		Map<DynamicObject, DynamicObject> travelToTripExpItemMap = tripEntryData.travelToTripExpItemMap;
		Map<DynamicObject, DynamicObject> travelToTripEntryMap = tripEntryData.travelToTripEntryMap;

		// Keys "1" and "2" match the isreimburseamountctl values read in the loop below, so each
		// map collects the rows for one strategy.
		Map<String, Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>>> strategyAmountMap = new HashMap<>(2);
		strategyAmountMap.put("1", new HashMap<>(travelList.size()));
		strategyAmountMap.put("2", new HashMap<>(travelList.size()));
		
		TripQuotaValidateStrategy empStrategy = TripQuotaValidateStrategyFactory.getStrategy("1", personCtrlCurrency);
		TripQuotaValidateStrategy deptStrategy = TripQuotaValidateStrategyFactory.getStrategy("2", deptCtrlCurrency);
		Map<String, Map<Object, List<DynamicObject>>> empSumByMap = buildSumByMap(travelList, travelToTripExpItemMap, personCtrlCurrency, baseCurrencyId, empStrategy::getCtrlTargetId, bizDateQuotaDate, travelBizDateMap);
		Map<String, Map<Object, List<DynamicObject>>> deptSumByMap = buildSumByMap(travelList, travelToTripExpItemMap, deptCtrlCurrency, baseCurrencyId, deptStrategy::getCtrlTargetId, bizDateQuotaDate, travelBizDateMap);
		// With fewer than two trip entries in the whole batch, the segment codes are replaced by
		// plain row numbers. For example, three travel rows become 1, 2, 3 instead of 100001,
		// 100002, 100003.
		if (tripEntries.size() < 2) {
			tripSeg.clear();
			IntStream.rangeClosed(1, travelList.size()).forEach(ind -> tripSeg.add(ind));
		}
		// index walks travelList and tripSeg in parallel, and every branch must advance it exactly
		// once per travel row.
		int index = 0;
		for (DynamicObject travel : travelList) {
			DynamicObject tripExpenseItem = travelToTripExpItemMap.get(travel);
			if (tripExpenseItem == null) {
				// keep the segment index aligned with the travel rows
				index++;
				continue;
			}
			Long expItemId = (Long) tripExpenseItem.getPkValue();
			Long oriCurrency = (Long) travel.getDynamicObject("entrycurrency").getPkValue();
			LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(bizDateQuotaDate ? travelBizDateMap.get(travel) : travel.getDate("travelhappendate"));
			String ctrlMode = tripExpenseItem.getString("isreimburseamountctl");
			if ("1".equals(ctrlMode)) {
				index = processTravelEntry(travel, tripExpenseItem, expItemId, oriCurrency, happenDate, baseCurrencyId, empStrategy, empSumByMap, travelToTripEntryMap, tripSeg, index, strategyAmountMap.get("1"), ctrlMode, result);
			} else if ("2".equals(ctrlMode)) {
				index = processTravelEntry(travel, tripExpenseItem, expItemId, oriCurrency, happenDate, baseCurrencyId, deptStrategy, deptSumByMap, travelToTripEntryMap, tripSeg, index, strategyAmountMap.get("2"), ctrlMode, result);
			} else {
				index++;
			}
		}
		// A missing control target reported while processing rows stops validation here, before
		// any quota is fetched.
		if (result.size() > 0) {
			return result;
		}
		List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
		List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);
		String entityName = dataEntity.getDynamicObjectType().getName();
		// 员工费用控制校验
		boolean empInScope = empStrategy.isInCtrlScope(entityName, empCltList);
		// validateQuota reports no quota when the bill type is out of scope, but the flag is only
		// written when in scope, so an out-of-scope bill keeps its current flag value.
		QuotaValidateResult empResult = validateQuota(strategyAmountMap.get("1"), new QuotaValidateContext(personCtrlCurrency, empInScope), quotaCtrlCompanyId, notInIds, empCltList, deptCltList, result);
		if (empInScope) {
			setAboveQuotaFlag(dataEntity, empStrategy, empResult);
		}
		// 部门费用控制校验
		boolean deptInScope = deptStrategy.isInCtrlScope(entityName, deptCltList);
		QuotaValidateResult deptResult = validateQuota(strategyAmountMap.get("2"), new QuotaValidateContext(deptCtrlCurrency, deptInScope), quotaCtrlCompanyId, notInIds, empCltList, deptCltList, result);
		if (deptInScope) {
			setAboveQuotaFlag(dataEntity, deptStrategy, deptResult);
		}
		// Sorting orders the messages by their string value, independent of travel row order.
		if (null != result && result.size() > 0) {
			return result.stream().sorted().collect(Collectors.toList());
		}
		return result;
	}

	/**
	 * Walks each entity's tripentry rows and their entryentity travel rows in order. It builds the
	 * flat travel list, a parallel list of segment codes, and maps from each travel row to its
	 * trip row and to that trip's expense item.
	 */
	private static TripEntryData buildTripEntryData(List<DynamicObject> longSet, List<String> result) {
		ArrayList<Integer> tripSeg = new ArrayList<>();
		DynamicObjectCollection travelList = new DynamicObjectCollection();
		DynamicObjectCollection tripEntries = new DynamicObjectCollection();
		Map<DynamicObject, DynamicObject> travelToTripExpItemMap = new HashMap<>();
		Map<DynamicObject, DynamicObject> travelToTripEntryMap = new HashMap<>();
		for (DynamicObject item : longSet) {
			DynamicObjectCollection tripEntry = item.getDynamicObjectCollection("tripentry");
			tripEntries.addAll(tripEntry);
			// The trip counter restarts at 1 for every entity, so codes from different bills in
			// the batch can repeat.
			int tripSegIdx = 1;
			for (DynamicObject trip : tripEntry) {
				DynamicObjectCollection travelEntries = trip.getDynamicObjectCollection("entryentity");
				DynamicObject tripExpenseItem = trip.getDynamicObject("tripexpenseitem");
				final int finalTripSegIdx = tripSegIdx;
				// segment code: trip number * 100000 + travel row number
				IntStream.rangeClosed(1, travelEntries.size()).forEach(ind -> tripSeg.add(finalTripSegIdx * 100000 + ind));
				for (DynamicObject travel : travelEntries) {
					travelToTripExpItemMap.put(travel, tripExpenseItem);
					travelToTripEntryMap.put(travel, trip);
				}
				travelList.addAll(travelEntries);
				tripSegIdx++;
				// Only trip reimbursement bill types report a missing expense item, one message
				// per such trip. For other types those rows are skipped in the main loop.
				if (ErEntityTypeUtils.isTripReimburseBill(item.getDynamicObjectType().getName()) && tripExpenseItem == null) {
					result.add(ResManager.loadKDString("费用项目不能为空。", "TripReimQuotaValidate_0", "fi-er-business", new Object[0]));
				}
			}
		}
		return new TripEntryData(tripSeg, travelList, tripEntries, travelToTripExpItemMap, travelToTripEntryMap);
	}

	/**
	 * These are the control methods that get a prebuilt grouping. calcExpItemSize looks up its
	 * grouping by the item's reimburseamountctlmethod, so a method outside this list finds no
	 * entry in sumByMap.
	 */
	private static final String[] CTL_METHODS = { "A", "B", "C", "E" };

	/**
	 * Builds one grouping of the travel rows per control method, keyed by method. The strategy's
	 * target extractor decides which rows belong together.
	 */
	private static Map<String, Map<Object, List<DynamicObject>>> buildSumByMap(DynamicObjectCollection travelEntries, Map<DynamicObject, DynamicObject> travelToTripExpItemMap, String ctrlCurrency, Long baseCurrencyId, Function<DynamicObject, Long> targetIdExtractor, boolean bizDateQuotaDate, Map<DynamicObject, Date> travelBizDateMap) {
		Map<String, Map<Object, List<DynamicObject>>> sumByMap = new HashMap<>(CTL_METHODS.length);
		for (String ctlMethod : CTL_METHODS) {
			sumByMap.put(ctlMethod, TripGroupKeyBuilder.groupByCtlMethod(travelEntries, travelToTripExpItemMap, ctlMethod, ctrlCurrency, baseCurrencyId, targetIdExtractor, bizDateQuotaDate, travelBizDateMap));
		}
		return sumByMap;
	}

	/**
	 * Returns how many rows fall in this row's group under the item's control method. The count is
	 * stored in the key and later passed to quotaCtrlMode.validate. It falls back to 1 when the
	 * item or date is missing, or when the group size is zero or less.
	 */
	private static int calcExpItemSize(DynamicObject tripExpenseItem, LocalDate happenDate, Long targetId, Long currencyId, Map<String, Map<Object, List<DynamicObject>>> sumByMap, Map<DynamicObject, DynamicObject> travelToTripEntryMap) {
		if (tripExpenseItem == null || happenDate == null) {
			return 1;
		}
		String ctlMethod = tripExpenseItem.getString("reimburseamountctlmethod");
		Object expItemId = tripExpenseItem.getPkValue();
		int size = TripGroupKeyBuilder.getGroupBySize(sumByMap.get(ctlMethod), ctlMethod, happenDate, expItemId, targetId, currencyId, travelToTripEntryMap);
		return size > 0 ? size : 1;
	}

	private static int processTravelEntry(DynamicObject travel, DynamicObject tripExpenseItem, Long expItemId, Long oriCurrency, LocalDate happenDate, Long baseCurrencyId, TripQuotaValidateStrategy strategy, Map<String, Map<Object, List<DynamicObject>>> sumByMap, Map<DynamicObject, DynamicObject> travelToTripEntryMap, ArrayList<Integer> tripSeg, int index, Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> expItemAmountMap, String ctrlMode, List<String> result) {
		// Currency, amount and target all come from the strategy, so the same travel row can yield
		// different values for each control mode.
		Long currencyId = strategy.getCurrencyId(baseCurrencyId, oriCurrency);
		BigDecimal reimedAmount = strategy.getReimAmount(travel);
		Long targetId = strategy.getCtrlTargetId(travel);
		// A missing target is reported, but the row is still recorded under a null target so the
		// index stays aligned. The caller discards all amounts once any message exists.
		if (targetId == null) {
			Integer integer = tripSeg.get(index);
			if ("1".equals(ctrlMode)) {
				// Trip and row come from the segment code: 200003 gives trip 2, row 3. A plain
				// code of 3 gives 3 / 100000 = 0, which Math.max raises to 1, so it reads as trip
				// 1, row 3.
				result.add(ResManager.loadKDString("费用项目为员工额度控制时，差旅明细行出差人必填，第%1$s个行程第%2$s行差旅明细中出差人为空，请重新维护。", "TripReimQuotaValidate_1", "fi-er-business", new Object[] { Math.max(integer / 100000, 1), integer % 100000 }));
			} else if ("2".equals(ctrlMode)) {
				result.add(ResManager.loadKDString("费用项目为部门额度控制时，差旅明细行额度控制部门必填，第%1$s个行程第%2$s行差旅明细中额度控制部门为空，请重新维护。", "ER-D-817161", "fi-er-business", new Object[] { Math.max(integer / 100000, 1), integer % 100000 }));
			}
		}
		int size = calcExpItemSize(tripExpenseItem, happenDate, targetId, currencyId, sumByMap, travelToTripEntryMap);
		// Rows with the same item, currency, target and group size share one key, so their amounts
		// are validated together as one list.
		ExpItemCurrencyReimerBO key = new ExpItemCurrencyReimerBO(expItemId, currencyId, targetId, size);
		expItemAmountMap.computeIfAbsent(key, k -> new ArrayList<>())
			.add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId, tripSeg.get(index++)));
		return index;
	}

	/**
	 * Runs one quota check per key, passing the pooled bills' ids as ids to exclude, and appends
	 * one message for each key that goes over. It returns hasQuota true once any key is checked in
	 * scope, and isOver true if any check exceeds its quota.
	 */
	private static QuotaValidateResult validateQuota(Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> expItemAmountMap, QuotaValidateContext context, Long quotaCtrlCompanyId, List<Long> notInIds, List<String> empCltList, List<String> deptCltList, List<String> result) {
		if (expItemAmountMap == null || expItemAmountMap.isEmpty()) {
			return new QuotaValidateResult(false, false);
		}
		if (!context.isInCtrlScope()) {
			return new QuotaValidateResult(false, false);
		}
		boolean hasQuota = false;
		boolean isOver = false;
		for (Map.Entry<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> entry : expItemAmountMap.entrySet()) {
			ExpItemCurrencyReimerBO expItemCurrencyReimerBO = entry.getKey();
			List<ExpItemAmountBO> expItemAmountBOs = entry.getValue();
			hasQuota = true;
			QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
			quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
			quotaAmountBO.setEmpCtlBill(empCltList);
			quotaAmountBO.setDeptCtlBill(deptCltList);
			quotaAmountBO.setNotInIds(notInIds);
			quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
			QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());
			// The key's currency is passed as both the second and the third currency argument.
			QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, context.getCtrlCurrency(), expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());
			QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
			ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO, expItemCurrencyReimerBO.getExpItemSize());
			if (res.isOver()) {
				isOver = true;
				// Prefers the self message and falls back to the over description when the self
				// message is null or empty.
				if (StringUtils.isNotEmpty(res.getSelfMsg())) {
					result.add(res.getSelfMsg());
				} else {
					result.add(res.getOverDesc());
				}
			}
		}
		return new QuotaValidateResult(hasQuota, isOver);
	}

	/**
	 * Writes "0" when nothing was checked, "1" when any key exceeded its quota, and "2" when keys
	 * were checked and all stayed within quota.
	 */
	private static void setAboveQuotaFlag(DynamicObject dataEntity, TripQuotaValidateStrategy strategy, QuotaValidateResult quotaResult) {
		if (!quotaResult.hasQuota) {
			strategy.setAboveQuotaFlag(dataEntity, "0");
		} else if (quotaResult.isOver) {
			strategy.setAboveQuotaFlag(dataEntity, "1");
		} else {
			strategy.setAboveQuotaFlag(dataEntity, "2");
		}
	}
}
