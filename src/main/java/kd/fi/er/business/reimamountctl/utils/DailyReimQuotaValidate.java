/*
 * Checks a daily reimbursement bill's expense entries against reimbursement quotas and collects
 * the over-quota messages. validDailyReimQuota pools the entries of every bill in the batch that
 * shares the same quota control company. It sorts each entry into a person ("1") or department
 * ("2") bucket, keyed by expense item, currency, control target and group size. Each bucket then
 * goes to validateQuota, which builds a QuotaAmountBO per key and asks the QuotaCtrlMode chosen
 * for it to validate. The two outcomes set the bill's abovequota field, and the messages come back
 * sorted.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemCurrencyReimerBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.strategy.QuotaValidateStrategy;
import kd.fi.er.business.reimamountctl.strategy.QuotaValidateStrategyFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 额度管控校验
 */
public class DailyReimQuotaValidate {

	/**
	 * Control method codes for which buildSumByMap precomputes entry groupings; an entry whose
	 * reimburseamountctlmethod is not listed here gets a null grouping from sumByMap.get.
	 */
	private static final String[] CTL_METHODS = {"A", "B", "C", "E"};

	/**
	 * Returns the quota messages, empty when nothing is over quota or nothing is checked. As a
	 * side effect it may set abovequota on dataEntity. A missing entry currency stops the whole
	 * check and returns only that one message.
	 */
	public static List<String> validDailyReimQuota(DynamicObject dataEntity, String billEntityType, ExtendedDataEntity[] dataEntities) {
		List<String> result = Lists.newArrayListWithExpectedSize(0);
		// 额度管控公司
		final Long quotaCtrlCompanyId = ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(dataEntity));
		if (quotaCtrlCompanyId == null) {
			return result;
		}

		// Entries of other bills in the same batch and control company are pooled, so that one
		// save of several bills is checked against a shared quota.
		DynamicObjectCollection expenseEntrys = mergeExpenseEntrys(dataEntity, dataEntities, quotaCtrlCompanyId);
		if (expenseEntrys == null || expenseEntrys.isEmpty()) {
			return result;
		}

		//获取当前单据的id
		final Long currBillId = ErCommonUtils.getPk(dataEntity);
		// The pooled bills' stored amounts are left out too, since their entries are counted here.
		List<Long> notInIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
				.filter(entity -> Objects.equals(quotaCtrlCompanyId, ErCommonUtils.getPk(
						ReimburseControlUtils.getReimburseControlCompany(entity))))
				.map(ErCommonUtils::getPk).collect(Collectors.toList());
		notInIds.add(currBillId);
		//获取额度管控单据配置的公司
		DynamicObject company = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
		Long companyId = ErCommonUtils.getPk(company);
		Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
		//是否使用业务日期校验额度
		boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
		Date bizDate = dataEntity.getDate("bizdate");
		Map<DynamicObject, Date> entryBizDateMap = new IdentityHashMap<>();
		for (ExtendedDataEntity extDataEntity : dataEntities) {
			DynamicObject billEntity = extDataEntity.getDataEntity();
			for (DynamicObject billEntry : billEntity.getDynamicObjectCollection("expenseentryentity")) {
				entryBizDateMap.put(billEntry, billEntity.getDate("bizdate"));
			}
		}
		//个人管控币别和组织管控币别
		String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
		String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
		// 按管控方式分类
		Map<String, Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>>> strategyAmountMap = new HashMap<>(2);
		// Only control modes "1" and "2" have buckets; the mode comes from the expense item's
		// isreimburseamountctl.
		strategyAmountMap.put("1", new HashMap<>(expenseEntrys.size()));
		strategyAmountMap.put("2", new HashMap<>(expenseEntrys.size()));
		// Groupings depend only on groupByKey and control method, so each grouping is built once
		// per key and reused across entries; keyed by groupByKey, then by control method.
		Map<String, Map<String, Map<Object, List<DynamicObject>>>> sumByMapCache = new HashMap<>(2);

		// Running sequence shared by both buckets and incremented only for entries that reach a
		// bucket, so the amounts keep the entries' original order.
		int index = 1;
		for (DynamicObject expenseEntity : expenseEntrys) {
			DynamicObject entryExpenseitem = expenseEntity.getDynamicObject("expenseitem");
			if (entryExpenseitem == null) {
				continue;
			}
			// 币别为空
			DynamicObject entryCurrency = expenseEntity.getDynamicObject("entrycurrency");
			if (entryCurrency == null) {
				result.add(ResManager.loadKDString("费用明细的币种为空，请检查。", "EXP-W-137033", "fi-er-opplugin"));
				return result;
			}

			String ctrlMode = entryExpenseitem.getString("isreimburseamountctl");
			// 获取额度管控策略
			String ctrlCurrency = "1".equals(ctrlMode) ? personCtrlCurrency : deptCtrlCurrency;
			QuotaValidateStrategy strategy = QuotaValidateStrategyFactory.getStrategy(ctrlMode, ctrlCurrency);
			// An entry whose mode and currency give no strategy is left out of every quota check.
			if (strategy == null) {
				continue;
			}
			Long expItemId = ErCommonUtils.getPk(entryExpenseitem);
			Long oriCurrency = ErCommonUtils.getPk(entryCurrency);
			Date happenDate = expenseEntity.getDate("happendate");
			LocalDate quotaHappenDate = ErCommonUtils.getLocalDateFromDate(bizDateQuotaDate
					? entryBizDateMap.getOrDefault(expenseEntity, bizDate) : happenDate);
			Long currencyId = strategy.getCurrencyId(expenseEntity, baseCurrencyId, oriCurrency);
			BigDecimal reimedAmount = strategy.getReimAmount(expenseEntity);
			// 额度管控承载方的人员/组织id
			Long targetId = strategy.getCtrlTargetId(dataEntity, billEntityType, expenseEntity);
			//计算一下费用的整单分组数量
			String ctlMethod = entryExpenseitem.getString("reimburseamountctlmethod");
			String groupByKey = strategy.getGroupByKey(billEntityType, expenseEntity);
			Map<String, Map<Object, List<DynamicObject>>> sumByMap = sumByMapCache.computeIfAbsent(groupByKey,
					gk -> buildSumByMap(dataEntity, expenseEntrys, bizDateQuotaDate, gk, entryBizDateMap));
			// Without a quota date the group size stays 1. Size is part of the bucket key, so two
			// entries with the same item, currency and target but sizes 1 and 3 are validated as
			// separate keys.
			int size = 1;
			if (expenseEntity.getDynamicObject("expenseitem") != null && quotaHappenDate != null) {
				size = ExpenseGroupKeyBuilder.getGroupBySize(sumByMap.get(ctlMethod), ctlMethod, quotaHappenDate, expenseEntity, targetId);
			}
			Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> amountMap = strategyAmountMap.get(ctrlMode);
			// 按照费用项目+币别+人员(部门)+分组数量分组
			ExpItemCurrencyReimerBO key = new ExpItemCurrencyReimerBO(expItemId, currencyId, targetId, size);
			amountMap.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExpItemAmountBO(quotaHappenDate, reimedAmount, currencyId, index++));
		}

		// 人员额度管控单据列表
		List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
		// 部门额度管控单据列表
		List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);

		// 校验人员维度额度
		QuotaValidateStrategy empStrategy = QuotaValidateStrategyFactory
				.getStrategy("1", personCtrlCurrency);
		// A bucket whose strategy is missing or out of scope is not validated at all, and its
		// result counts as having no quota.
		boolean empInScope = empStrategy != null && empStrategy.isInCtrlScope(billEntityType, empCltList);
		QuotaValidateResult empResult = validateQuota(strategyAmountMap.get("1"),
				new QuotaValidateContext(personCtrlCurrency, empInScope),
				quotaCtrlCompanyId, notInIds, empCltList, deptCltList, result);
		// 校验部门维度额度
		QuotaValidateStrategy deptStrategy = QuotaValidateStrategyFactory
				.getStrategy("2", deptCtrlCurrency);
		boolean deptInScope = deptStrategy != null && deptStrategy.isInCtrlScope(billEntityType, deptCltList);
		QuotaValidateResult deptResult = validateQuota(strategyAmountMap.get("2"),
				new QuotaValidateContext(deptCtrlCurrency, deptInScope),
				quotaCtrlCompanyId, notInIds, empCltList, deptCltList, result);
		// 启用人员或部门额度管控时，更新【是否超额度报销】字段
		if (empInScope || deptInScope) {
			boolean isHaveQuota = empResult.hasQuota || deptResult.hasQuota;
			boolean isOverQuota = empResult.isOver || deptResult.isOver;
			if (!isHaveQuota) {
				dataEntity.set("abovequota", "0");
			} else if (isOverQuota) {
				dataEntity.set("abovequota", "1");
			} else {
				dataEntity.set("abovequota", "2");
			}
		}

		if (CollectionUtils.isNotEmpty(result)) {
			// Sorting makes the message order independent of HashMap iteration order.
			return result.stream().sorted().collect(Collectors.toList());
		}
		return result;
	}

	/**
	 * Appends each over-quota message to the caller's result list and reports whether any key was
	 * checked and whether any went over. An empty map or an out-of-scope context returns (false,
	 * false) without checking.
	 */
	private static QuotaValidateResult validateQuota(Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> expItemAmountMap,
			QuotaValidateContext context, Long quotaCtrlCompanyId, List<Long> notInIds, List<String> empCltList, List<String> deptCltList, List<String> result) {
		if (expItemAmountMap == null || expItemAmountMap.isEmpty()) {
			return new QuotaValidateResult(false, false);
		}
		// 不在管控范围内时跳过
		if (!context.isInCtrlScope()) {
			return new QuotaValidateResult(false, false);
		}
		boolean hasQuota = false;
		boolean isOver = false;
		// 校验额度，收集错误信息
		for (Map.Entry<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> entry : expItemAmountMap.entrySet()) {
			ExpItemCurrencyReimerBO expItemCurrencyReimerBO = entry.getKey();
			List<ExpItemAmountBO> expItemAmountBOs = entry.getValue();
			// Any key at all marks the dimension as having quota, even when its check passes.
			hasQuota = true;
			QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
			quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
			quotaAmountBO.setEmpCtlBill(empCltList);
			quotaAmountBO.setDeptCtlBill(deptCltList);
			// The ids of the bills whose amounts are passed in through expItemAmountBOs are left out.
			quotaAmountBO.setNotInIds(notInIds);
			quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
			QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());
			// The key's currency id is passed twice, serving as both the source currency and the
			// target currency.
			QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, context.getCtrlCurrency(),
					expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());

			// 进行额度校验
			QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
			// The key's group size goes to the control mode together with every amount collected
			// for that key.
			ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO, expItemCurrencyReimerBO.getExpItemSize());
			// 超额
			if (res.isOver()) {
				isOver = true;
				// 记录控制结果信息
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
	 * Keeps only the batch bills whose quota control company equals the current one.
	 */
	private static DynamicObjectCollection mergeExpenseEntrys(DynamicObject dataEntity,
			ExtendedDataEntity[] dataEntities, Long quotaCtrlCompanyId) {
		DynamicObjectCollection expenseEntrys;
		List<DynamicObject> sameOrgDataEntityList = Arrays.stream(dataEntities)
				.map(ExtendedDataEntity::getDataEntity)
				.filter(entity -> Objects.equals(quotaCtrlCompanyId, ErCommonUtils.getPk(
						ReimburseControlUtils.getReimburseControlCompany(entity))))
				.collect(Collectors.toList());
		// With more than one matching bill, a new parentless collection of the entry type gathers
		// all their entries. Otherwise the current bill's own collection is returned unchanged.
		if (sameOrgDataEntityList.size() > 1) {
			DynamicCollectionProperty entryProp =
					(DynamicCollectionProperty) dataEntity.getDynamicObjectType().getProperty("expenseentryentity");
			expenseEntrys = new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), null);
			for (DynamicObject billEntity : sameOrgDataEntityList) {
				expenseEntrys.addAll(billEntity.getDynamicObjectCollection("expenseentryentity"));
			}
		} else {
			expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
		}
		return expenseEntrys;
	}

	/**
	 * Builds one grouping of all pooled entries for each code in CTL_METHODS under the given
	 * groupByKey.
	 */
	private static Map<String, Map<Object, List<DynamicObject>>> buildSumByMap(DynamicObject dataEntity,
			DynamicObjectCollection expenseEntrys, boolean bizDateQuotaDate, String groupByKey,
			Map<DynamicObject, Date> entryBizDateMap) {
		Map<String, Map<Object, List<DynamicObject>>> sumByMap = new HashMap<>(CTL_METHODS.length);
		for (String ctlMethod : CTL_METHODS) {
			sumByMap.put(ctlMethod, ExpenseGroupKeyBuilder.groupByCtlMethod(
					dataEntity, expenseEntrys, bizDateQuotaDate, groupByKey, ctlMethod, entryBizDateMap));
		}
		return sumByMap;
	}
}
