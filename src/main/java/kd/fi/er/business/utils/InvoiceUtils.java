/*
 * Provides invoice helpers for expense bills: trimming strings to a length and normalizing
 * parentheses, checking that linked invoices share one type, checking that every cloud or manual
 * invoice row is linked to an expense entry, back-filling an expense row's tax rate from its
 * invoice lines, and handling a shortfall between invoice tax and expense tax. Most amount checks
 * resolve the bill's invoice mapping type, delegate to DefaultInvoiceValidateService, and turn
 * each validation item into a plain message string. Generic overloads accept either a form data
 * model or a bill DynamicObject and dispatch on the runtime type; any other argument yields an
 * empty list. The tax path reads a configured value from ErStdConfig, compares summed expense tax
 * with summed invoice tax, and passes the affected expense row ids to a clearing routine.
 */
package kd.fi.er.business.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.invoicecloud.validate.DefaultInvoiceValidateService;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateItem;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceUtils {

	@Deprecated
	public enum BillEntityType {
		TripReimburse("er_tripreimbursebill", "entryentity", "orientryamount", "entryamount", "entryappamount",
				"orientryappamount"),
		DailyReimburse("er_dailyreimbursebill", "expenseentryentity", "expenseamount", "currexpenseamount",
				"expeapprovecurramount", "expeapproveamount"),
		PublicReimburse("er_publicreimbursebill", "expenseentryentity", "expenseamount", "currexpenseamount",
				"expeapprovecurramount", "expeapproveamount"),
		/**
		 * This bill type uses the same field for all four amount keys, so the current, approved
		 * and original amount lookups all read one value.
		 */
		CheckingPayBill("er_checkingpaybill", "entryentity", "actentryamount", "actentryamount", "actentryamount",
				"actentryamount");

		private String entityId;
		private String itemKey;
		private String amountKey;

		private String currAmountKey;
		private String currApproveAmountKey;
		private String approveAmountKey;

		/**
		 * Every constant uses the six-argument constructor, so this form is never used here; if it
		 * were, the three current and approved keys would stay null.
		 */
		private BillEntityType(String entityId, String itemKey, String amountKey) {
			this.entityId = entityId;
			this.itemKey = itemKey;
			this.amountKey = amountKey;
		}

		private BillEntityType(String entityId, String itemKey, String amountKey, String currAmountKey,
				String currApproveAmountKey, String approveAmountKey) {
			this.entityId = entityId;
			this.itemKey = itemKey;
			this.amountKey = amountKey;

			this.currAmountKey = currAmountKey;
			this.currApproveAmountKey = currApproveAmountKey;
			this.approveAmountKey = approveAmountKey;
		}

		public String getEntityId() {
			return entityId;
		}

		@SdkDeprecated
		public String getItemKey() {
			return itemKey;
		}

		@SdkDeprecated
		public String getAmountKey() {
			return amountKey;
		}

		public String getCurrAmountKey() {
			return currAmountKey;
		}

		public String getCurrApproveAmountKey() {
			return currApproveAmountKey;
		}

		public String getApproveAmountKey() {
			return approveAmountKey;
		}
	}

	@Deprecated
	public static final Set<String> VATINVOICE = new HashSet<String>();
	/**
	 * Holds both ASCII and full-width parentheses so that removeSign strips either form.
	 */
	public final static Set<String> SIGNS = Sets.newHashSet("(", ")", "（", "）");
	public final static Set<String> LEFTSIGNS = Sets.newHashSet("(", "（");
	public final static Set<String> RIGHTSIGNS = Sets.newHashSet(")", "）");
	/**
	 * These are the ASCII targets that repeatSign maps the full-width forms onto.
	 */
	public final static String LEFTSIGN = "(";
	public final static String RIGHTSIGN = ")";

	private static final Log log = LogFactory.getLog(InvoiceUtils.class);

	private static final String ITEM_TAX_AMOUNT = "item_tax_amount";
	private static final String ITEM_NOT_TAX_AMOUNT = "item_not_tax_amount";

	private static final String ITEM_APPROVE_AMOUNT = "item_approve_amount";
	private static final String ITEM_APPROVE_TAX = "item_approve_tax";

	private static final String STRICT_CONTROL = CheckLevel.StrictControl.getValue();
	private static final String ONLY_SUGGEST = CheckLevel.OnlySuggest.getValue();
	private static final String NO_CONTROL = CheckLevel.NoControl.getValue();

	/**
	 * Truncates to at most len characters and marks the cut with a trailing ellipsis that fits
	 * inside the limit. For example, "abcdefghij" with len 6 becomes "abc...", which is six
	 * characters; with len 3 it becomes "abc", because a cut of three or fewer characters gets no
	 * ellipsis.
	 */
	public static String getLimitedLenStr(String rawStr, int len) {
		// A negative limit means no limit, so the input comes back unchanged.
		if (len < 0) {
			return rawStr;
		}

		if (rawStr == null || rawStr.length() == 0) {
			return rawStr;
		}

		if (rawStr.length() > len) {
			// A zero limit on a non-empty string yields an empty string rather than a bare
			// ellipsis.
			if (len == 0) {
				return "";
			}
			String result = rawStr.substring(0, len);

			if (result.length() > 3) {
				result = result.substring(0, len - 3) + "...";
			}

			return result;
		}

		return rawStr;
	}

	@SdkDeprecated
	public static String removeSign(String name) {
		for (String sign : SIGNS) {
			name = StringUtils.replace(name, sign, "");
		}
		return name;
	}

	/**
	 * Turns full-width parentheses into ASCII ones so that names differing only in bracket width
	 * compare equal. The two sets share no characters, so the order of the loops does not change
	 * the result.
	 */
	public static String repeatSign(String name) {
		for (String sign : RIGHTSIGNS) {
			name = StringUtils.replace(name, sign, RIGHTSIGN);
		}
		for (String sign : LEFTSIGNS) {
			name = StringUtils.replace(name, sign, LEFTSIGN);
		}
		return name;
	}

	@SdkDeprecated
	public static String getLimitedArea(String area) {
		return getLimitedLenStr(area, 255);
	}

	@SdkDeprecated
	public static String getLimitedInvoiceNo(String rawInvoiceNo) {
		return getLimitedLenStr(rawInvoiceNo, 255);
	}

	@SdkDeprecated
	public static String getLimitedInvoiceCode(String rawInvoiceCode) {
		return getLimitedLenStr(rawInvoiceCode, 129);
	}

	@SdkDeprecated
	public static String getLimitedValidateMessage(String validateMessage) {
		return getLimitedLenStr(validateMessage, 255);
	}

	@Deprecated
	public static List<DynamicObject> getEntryEntityByEntryIds(DynamicObjectCollection entrys,
			Collection<Long> entryIds) {
		return new ArrayList<DynamicObject>();
	}

	/**
	 * 检查费用明细关联的发票与本次发票是否为同一类型（未要求同类型时直接通过）
	 */
	public static boolean isSameInvoiceType(DynamicObject dataEntity, Set<Long> itemIds, List<InvoiceVO> invoiceVOs) {
		// When the configuration does not require one invoice type per relation, the check passes
		// without looking at any invoices.
		boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
		if (!isMustSameType) {
			return true;
		}
		// Gathers distinct invoice types from the incoming invoices and from the invoices already
		// linked to the given expense rows; a null type counts as a value of its own.
		Set<Object> types = Sets.newHashSet();
		if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
			types.addAll(invoiceVOs.stream().map(v -> v.getInvoiceType()).collect(Collectors.toSet()));
		}
		Map<String, Map<Long, Object>> invocieInfoMap = getInvoiceInfoOfItems(dataEntity,
				Sets.newHashSet("invoicetype"), itemIds);
		Map<Long, Object> invoiceTypeKey = invocieInfoMap.get("invoicetype");
		if (invoiceTypeKey != null) {
			types.addAll(invoiceTypeKey.values().stream().collect(Collectors.toSet()));
		}
		// Passes only when exactly one distinct type is found. Types {A} from the incoming
		// invoices plus {A, B} from linked ones give two and fail; no invoices on either side give
		// zero and also fail.
		if (types.size() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 费用明细税率为 0 时，若关联的发票行税率一致，按发票行回填税率和税额
	 */
	public static void refresh(DynamicObject dataEntity, DynamicObject expenseItem, List<DynamicObject> invoiceList) {
		// Runs only when the expense row's rate compares equal to zero, so 0 and 0.00 both count;
		// a row that already has a rate is left alone.
		if (BigDecimal.ZERO.compareTo(expenseItem.getBigDecimal("taxrate")) != 0) {
			return;
		}
		// Takes the invoice line ids that the auto mapping links to this expense row, keyed by the
		// row's primary key, and keeps only the matching rows of invoiceitementry.
		Set<Long> invoiceItemIdOfInvoiceItemEntry = autoMapInvoiceItemMappingInfo(dataEntity)
				.get(expenseItem.getPkValue());
		List<DynamicObject> invoiceItemList = Lists.newArrayList();
		if (invoiceItemIdOfInvoiceItemEntry != null) {
			invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
					.filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(invoiceItem.getPkValue()))
					.collect(Collectors.toList());
		}
		if (invoiceItemList.isEmpty()) {
			return;
		}
		// Uses the first line's rate as the reference. The row is updated only if every linked
		// line has a rate that compares equal to it, so a scale difference such as 0.13 against
		// 0.130 still matches.
		BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
		if (invoiceItemList.stream()
				.allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
			// Sums line tax amounts, treating a null as zero. For example, two lines at 0.13
			// carrying 13 and null give taxrate 13.00 (the rate times 100, as a percentage) and
			// taxamount 13.
			BigDecimal taxAmount = invoiceItemList.stream()
					.map(item -> (BigDecimal) ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"),
							BigDecimal.ZERO))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			expenseItem.set("taxrate", tax.multiply(BigDecimal.valueOf(100)));
			expenseItem.set("taxamount", taxAmount);
		}

	}

	/**
	 * 校验发票云或手工录入的发票是否都已关联费用，返回未关联发票行号的提示
	 */
	public static List<String> checkUnbindInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
		// Builds at most one message, which lists the sequence numbers of every unlinked invoice
		// row, separated by commas.
		List<String> resultList = Lists.newArrayList();
		DynamicObjectCollection invoiceEntrys = bill.getDynamicObjectCollection("invoiceentry");

		List<String> noMapInvoiceNo = Lists.newArrayListWithExpectedSize(invoiceEntrys.size());
		for (DynamicObject invoiceEntry : invoiceEntrys) {
			String invoiceFrom = invoiceEntry.getString("invoicefrom");
			// Only invoice rows from the invoice cloud or entered by hand are checked
			// (case-insensitive); rows from other sources are never reported.
			if (!(StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), invoiceFrom)
					|| StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), invoiceFrom))) {
				continue;
			}
			BigDecimal totalAmount = invoiceEntry.getBigDecimal("totalamount");
			// A zero-total invoice is exempt only when the configuration value is exactly "0". Any
			// row with at least one linked expense entry is exempt as well.
			if ((StringUtils.equals(ErStdConfig.getInvoiceZeroAmountCreateItem(), "0")
					&& BigDecimal.ZERO.compareTo(totalAmount) == 0)
					|| !getExpenseEntryByInvoiceEntryId(bill, (Long) invoiceEntry.getPkValue()).isEmpty()) {
				// 允许金额为0发票未赋值 || 已关联
				continue;
			}
			String invoiceNo = invoiceEntry.getString("seq");
			noMapInvoiceNo.add(invoiceNo);
		}
		if (!noMapInvoiceNo.isEmpty()) {
			String noMap = StringUtils.join(noMapInvoiceNo, ",");
			String fmt = ResManager.loadKDString("第%s行发票未关联费用，请关联后再提交。", "InvoiceUtils_0", "fi-er-business");
			// Rows 2 and 5 left unlinked produce a single message carrying "2,5".
			resultList.add(String.format(fmt, noMap));
		}
		return resultList;
	}

	@Deprecated
	public static List<String> checkKeyAmount(DynamicObject bill, BillEntityType type, String key, String keyName) {
		// If no invoice mapping type is found for the bill, no validation runs and the list is
		// empty.
		InvoiceBillMappingType billType = ErEntityTypeUtils.getInvoiceMappingType(bill);
		if (billType == null) {
			return Lists.newArrayList();
		}
		InvoiceValidateResult result = new DefaultInvoiceValidateService().checkTotalAmount(bill, billType);
		return result.getItems().stream().map(InvoiceValidateItem::getMessage).collect(Collectors.toList());
	}

	@Deprecated
	public static List<String> checkTotalAmount(DynamicObject bill, InvoiceBillMappingType type, String keyName) {
		InvoiceValidateResult result = new DefaultInvoiceValidateService().checkTotalAmount(bill, type);
		return result.getItems().stream().map(InvoiceValidateItem::getMessage).collect(Collectors.toList());
	}

	public static List<String> checkKeyAmount(IDataModel model, BillEntityType type, String key, String keyName) {
		// Reads the model's current data entity, then follows the same path as the DynamicObject
		// overload.
		DynamicObject bill = model.getDataEntity(true);
		InvoiceBillMappingType billType = ErEntityTypeUtils.getInvoiceMappingType(bill);
		if (billType == null) {
			return Lists.newArrayList();
		}
		InvoiceValidateResult result = new DefaultInvoiceValidateService().checkTotalAmount(bill, billType);
		return result.getItems().stream().map(InvoiceValidateItem::getMessage).collect(Collectors.toList());
	}

	/**
	 * Only a DynamicObject is validated; any other type, including a data model, returns an empty
	 * list.
	 */
	public static <T> List<String> checkTotalAmount(T bill, InvoiceBillMappingType type) {
		if (bill instanceof DynamicObject) {
			return checkTotalAmount((DynamicObject) bill, type,
					ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
		}
		return new ArrayList<String>();
	}

	@SdkDeprecated
	@Deprecated
	public static <T> List<String> checkAmount(T bill, BillEntityType type) {
		// The data model case is tested first, and both branches pass the type's current-amount
		// key and the same localized label.
		if (bill instanceof IDataModel) {
			return checkKeyAmount((IDataModel) bill, type, type.getCurrAmountKey(),
					ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
		} else if (bill instanceof DynamicObject) {
			return checkKeyAmount((DynamicObject) bill, type, type.getCurrAmountKey(),
					ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
		}
		return new ArrayList<String>();
	}

	@Deprecated
	public static <T> List<String> checkCurrAmount(T bill, InvoiceBillMappingType type) {
		if (bill instanceof IDataModel) {
			return checkCurrKeyAmount(((IDataModel) bill).getDataEntity(true), type);
		} else if (bill instanceof DynamicObject) {
			return checkCurrKeyAmount((DynamicObject) bill, type);
		}
		return new ArrayList<String>();
	}

	@Deprecated
	public static List<String> checkCurrKeyAmount(DynamicObject bill, InvoiceBillMappingType type) {
		// Currency validation needs the company's primary key. A bill with no company returns an
		// empty list and skips validation entirely.
		DynamicObject company = bill.getDynamicObject("company");
		Long companyId = company != null ? (Long) company.getPkValue() : null;
		if (companyId == null) {
			return new ArrayList<String>();
		}
		InvoiceValidateResult result = new DefaultInvoiceValidateService().checkCurrAmount(bill, type, companyId);
		return result.getItems().stream().map(InvoiceValidateItem::getMessage).collect(Collectors.toList());
	}

	/**
	 * 提交或保存审核时，发票税额合计小于费用明细税额合计的尾差按配置抹平，返回提示信息
	 */
	public static List<String> checkTaxAmount(DynamicObject bill, InvoiceBillMappingType invoiceBillMappingType,
			Set<String> operationInfoSet) {
		List<String> resultList = Lists.newArrayList();
		// Only submit and save-and-approve operations are handled; for any other operation set,
		// the call logs it and returns an empty list.
		if (!operationInfoSet.contains("submit") && !operationInfoSet.contains("saveapprove")) {
			log.info("不支持的操作:" + operationInfoSet);
			return resultList;
		}
		// 获取差值
		BigDecimal stdDifference;
		try {
			// If the configuration cannot be read, the error is logged and the bill goes through
			// with no messages, so a failure here never blocks the operation.
			stdDifference = ErStdConfig.taxDifferenceClear();
		} catch (Exception e) {
			log.error("获取税额差值失败", e);
			return resultList;
		}
		log.info("单据id:" + bill.getPkValue() + ",需要抹平税额尾差:" + stdDifference);
		// A configured value of zero turns the feature off. Otherwise the value only decides
		// whether to continue and is not passed on to the clearing step.
		if (BigDecimal.ZERO.compareTo(stdDifference) == 0) {
			return resultList;
		}
		// 获取费用明细税额合计
		Map<String, BigDecimal> itemMap = itemOfInvoice(bill, invoiceBillMappingType,
				Sets.newHashSet("taxamount"));

		// 获取发票税额合计
		Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, invoiceBillMappingType,
				Sets.newHashSet("taxamount_invoice"));
		// 尾差只处理发票税额小于明细税额的情况
		BigDecimal itemTaxAmount = itemMap.get("taxamount");
		BigDecimal invoiceTaxAmount = invoiceMap.get("taxamount_invoice");
		log.info("单据编号：" + bill.getString("billno") + "， 费用税额总和： " + itemTaxAmount + "， 发票税额总和：" + invoiceTaxAmount);
		// Acts only when invoice tax is below expense tax. For example, expense tax 10.05 against
		// invoice tax 10.00 gives a difference of 0.05; equal totals or a larger invoice tax
		// produce no message.
		if (invoiceTaxAmount.compareTo(itemTaxAmount) < 0) {
			BigDecimal difference = itemTaxAmount.subtract(invoiceTaxAmount);
			Set<Long> itemIds = Sets.newHashSet();
			boolean autoInvoice = false;
			// Bills without an automapinvoice property are treated as manually mapped.
			if (bill.containsProperty("automapinvoice")) {
				autoInvoice = bill.getBoolean("automapinvoice");
			}

			// 自动关联发票的方式
			if (autoInvoice) {
				// The expense row ids come from the keys of a cached mapping, auto or manual
				// depending on the flag, and the clearing step adjusts only these rows.
				Map<Long, Set<Long>> invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(bill,
						"autoMapInvoiceMappingInfoCache");
				itemIds.addAll(invoiceItemMap.keySet());
			} else {
				Map<Long, Set<Long>> invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(bill,
						"nonAutoMapInvoiceMappingInfoCache");
				itemIds.addAll(invoiceAndItemMap.keySet());
			}
			String fmt = ResManager.loadKDString("单据编号：%1$s，"
					+ " 费用税额总和 - 发票税额总和 = %2$s", "InvoiceUtils_15", "fi-er-business");
			log.info(String.format("单据编号：%s， 费用税额总和 - 发票税额总和 = %s", bill.getString("billno"), difference));
			// The message reports the difference measured before clearing, and it is added before
			// clearDifference runs.
			resultList.add(String.format(fmt, bill.getString("billno"), difference));
			// 抹平
			clearDifference(bill, difference, itemIds, invoiceBillMappingType);
		}
		return resultList;
	}

	@SdkDeprecated
	public static List<String> checkTaxAmount(DynamicObject bill, InvoiceUtils.BillEntityType type) {
		List<String> resultList = Lists.newArrayList();
		BigDecimal stdDifference = BigDecimal.ZERO;

		try {
			stdDifference = ErStdConfig.taxDifferenceClear();
		} catch (Exception e) {
			log.error("获取税额差值失败", e);
			return resultList;
		}
		log.info("单据id:" + bill.getPkValue() + ",尾差:" + stdDifference);
		if (BigDecimal.ZERO.compareTo(stdDifference) == 0) {
			return resultList;
		}

		// 获取费用明细税额合计
		Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet("taxamount"));

		// 获取发票税额合计
		Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("taxamount_invoice"));

		// 尾差只处理发票税额小于明细税额的情况
		BigDecimal itemTaxAmout = itemMap.get("taxamount");
		BigDecimal invoiceTaxAmout = invoiceMap.get("taxamount_invoice");
		log.info("单据编号：" + bill.getString("billno") + "， 费用税额总和：" + " " + itemTaxAmout + "， 发票税额总和：" + invoiceTaxAmout);
		// As above, only a shortfall of invoice tax is handled. The difference is expense tax
		// minus invoice tax, so it is always positive when clearing runs.
		if (invoiceTaxAmout.compareTo(itemTaxAmout) < 0) {
			BigDecimal difference = itemTaxAmout.subtract(invoiceTaxAmout);

			Set<Long> itemIds = Sets.newHashSet();
			boolean autoInvoice = false;
			if (bill.containsProperty("automapinvoice")) {
				autoInvoice = bill.getBoolean("automapinvoice");
			}

			// 自动关联发票的方式
			if (autoInvoice) {
				// The mapping is computed on each call here, whereas the other overload reads it
				// through InvoiceUtils2's caches.
				Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
				itemIds.addAll(invoiceItemMap.keySet());
			} else {
				Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
				itemIds.addAll(invoiceAndItemMap.keySet());
			}

			String fmt = ResManager.loadKDString("单据编号：%1$s，"
					+ " 费用税额总和 - 发票税额总和 = %2$s", "InvoiceUtils_15", "fi-er-business");

			log.info(String.format("单据编号：%s， 费用税额总和 - 发票税额总和 = %s", bill.getString("billno"), difference));
			// The message is added before clearing, so callers receive it whether or not the
			// clearing changes any rows.
			resultList.add(String.format(fmt, bill.getString("billno"), difference));

			// 抹平
			clearDiffernce(bill, difference, itemIds, type);
		}

		return resultList;
	}

}
