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
import java.util.HashMap;
import java.util.Iterator;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import com.google.common.collect.Maps;
import java.util.Collections;
import kd.fi.er.common.utils.DetailExpenseModel;
import org.apache.commons.collections.CollectionUtils;
import org.apache.curator.shaded.com.google.common.base.Objects;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.validate.InvoiceValidateService;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.util.ExceptionUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.stream.Stream;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import com.alibaba.fastjson.JSONArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.invoice.model.mapping.WithholdingInvoiceMappingType;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.bos.cache.ThreadCache;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.common.model.invoice.bo.PropBo;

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


/*
 * Works out which expense rows of a bill are tied to which invoices, and uses that to compare
 * deductible tax on the expense side with tax on the invoice side. There are two mappings. The
 * auto one is read from the invoiceitementry rows and the manual one from the invoiceandexpense
 * rows; each arrives from getInvoiceItemColl as a map from one entry id to a set of the other.
 * itemOfInvoice gathers the expense-row keys and invoiceInfo gathers the invoice-entry values, and
 * each passes them to a call returning one BigDecimal per requested key, which
 * checkOffsetTaxAmount then compares. The auto mappers also extend a parent row's invoices to the
 * rows split from it through splitline.
 */

    /**
     * Returns warning texts. The list is empty when the tax-difference check is off in
     * ErStdConfig, or when the invoices carry at least as much tax as the expense rows deduct. It
     * compares the deductibletax total of all invoice-linked expense rows with the
     * taxamount_invoice total of all linked invoices; both maps must hold their key, since
     * compareTo dereferences both values. Example: rows total 13.00 and invoices total 10.00, so
     * 10.00 < 13.00 and one message reporting a difference of 3.00 is added; invoices totalling
     * 13.00 or more leave the list empty.
     */
    public static List<String> checkOffsetTaxAmount(DynamicObject bill, BillEntityType type) {
        List<String> resultList = Lists.newArrayList();
        if (!ErStdConfig.isTaxDifferenceValidate()) {
            return resultList;
        }
        Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet("deductibletax"));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("taxamount_invoice"));
        BigDecimal itemOffsetTaxAmout = itemMap.get("deductibletax");
        BigDecimal invoiceOffsetTaxAmout = invoiceMap.get("taxamount_invoice");
        log.info("单据编号：" + bill.getString("billno") + "， 费用可抵扣税额总和： " + itemOffsetTaxAmout + "， 发票可抵扣税额总和：" + invoiceOffsetTaxAmout);
        if (invoiceOffsetTaxAmout.compareTo(itemOffsetTaxAmout) < 0) {
            BigDecimal difference = itemOffsetTaxAmout.subtract(invoiceOffsetTaxAmout);
            // The returned message comes from the localized resource InvoiceUtils_18 with
            // positional arguments bill number then difference, while the log line below uses a
            // fixed text with the same two values.
            String fmt = ResManager.loadKDString("单据编号：%1$s， 费用可抵扣税额总和 - 发票可抵扣税额总和 = %2$s", "InvoiceUtils_18", "fi-er-business");
            log.info(String.format("单据编号：%s， 费用可抵扣税额总和 - 发票可抵扣税额总和 = %s", bill.getString("billno"), difference));
            resultList.add(String.format(fmt, bill.getString("billno"), difference));
        }
        return resultList;
    }

    /**
     * Returns the totals for keys over the expense rows that appear in any invoice mapping. Only
     * the presence of the automapinvoice property is tested, not its value, so a bill with that
     * property always merges the auto mapping's rows with the manual mapping's rows; without it
     * only the manual mapping counts. Both key sets go into one HashSet, so a row mapped both ways
     * is passed once.
     */
    @Deprecated
    public static Map<String, BigDecimal> itemOfInvoice(DynamicObject dataEntity, BillEntityType type, Set<String> keys) {
        Map<Long, Set<Long>> invoiceItemMap = new HashMap();
        Map<Long, Set<Long>> invoiceAndItemMap = new HashMap();
        if (dataEntity.containsProperty("automapinvoice")) {
            invoiceItemMap = autoMapInvoiceMappingInfo(dataEntity);
            invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
        } else {
            invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
        }
        Set<Long> itemIds = Sets.newHashSet();
        itemIds.addAll(invoiceItemMap.keySet());
        itemIds.addAll(invoiceAndItemMap.keySet());
        Map<String, BigDecimal> itemMap = getItemValue(dataEntity, itemIds, type, keys);
        return itemMap;
    }

    /**
     * Same row selection as the DynamicObject overload above, but both mappings come from the
     * InvoiceUtils2 cache helpers under the keys autoMapInvoiceMappingInfo and
     * nonAutoMapInvoiceMappingInfo, and the totals are read with an InvoiceBillMappingType.
     */
    public static Map<String, BigDecimal> itemOfInvoice(DynamicObject dataEntity, InvoiceBillMappingType type, Set<String> keys) {
        Map<Long, Set<Long>> invoiceItemMap = new HashMap();
        Map<Long, Set<Long>> invoiceAndItemMap;
        if (dataEntity.containsProperty("automapinvoice")) {
            invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataEntity, "autoMapInvoiceMappingInfo");
            invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfo");
        } else {
            invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfo");
        }
        Set<Long> itemIds = Sets.newHashSet();
        itemIds.addAll(invoiceItemMap.keySet());
        itemIds.addAll(invoiceAndItemMap.keySet());
        Map<String, BigDecimal> itemMap = getItemValue(dataEntity, itemIds, type, keys);
        return itemMap;
    }

    /**
     * Form-model form of itemOfInvoice: a non-null getProperty result plays the role of
     * containsProperty, and both mappings are rebuilt from the model's current rows rather than
     * from a saved bill.
     */
    @Deprecated
    public static Map<String, BigDecimal> itemOfInvoice(IDataModel model, BillEntityType type, Set<String> keys) {
        Map<Long, Set<Long>> invoiceItemMap = new HashMap();
        Map<Long, Set<Long>> invoiceAndItemMap = new HashMap();
        if (model.getProperty("automapinvoice") != null) {
            invoiceItemMap = autoMapInvoiceMappingInfo(model);
            invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
        } else {
            invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
        }
        Set<Long> itemIds = Sets.newHashSet();
        itemIds.addAll(invoiceItemMap.keySet());
        itemIds.addAll(invoiceAndItemMap.keySet());
        Map<String, BigDecimal> itemMap = getItemValue(model, itemIds, type, keys);
        return itemMap;
    }

    /**
     * Collects every invoice entry id from the values of both mappings into one set, so an invoice
     * linked to several expense rows, or linked both automatically and manually, is passed only
     * once before the totals for keys are read. The cached mappings are requested under keys
     * ending in Cache, which differ from the keys itemOfInvoice passes to the same helpers.
     */
    public static Map<String, BigDecimal> invoiceInfo(DynamicObject dataEntity, InvoiceBillMappingType type, Set<String> keys) {
        Map<Long, Set<Long>> invoiceItemMap = new HashMap();
        Map<Long, Set<Long>> invoiceAndItemMap;
        if (dataEntity.containsProperty("automapinvoice")) {
            invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataEntity, "autoMapInvoiceMappingInfoCache");
            invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfoCache");
        } else {
            invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfoCache");
        }
        Set<Long> invoiceItemEntryIds = Sets.newHashSet();
        invoiceItemMap.values().forEach((invoice) -> {
            invoiceItemEntryIds.addAll(invoice);
        });
        invoiceAndItemMap.values().forEach((invoice) -> {
            invoiceItemEntryIds.addAll(invoice);
        });
        Map<String, BigDecimal> invoiceMap = getInvoiceValue(dataEntity, invoiceItemEntryIds, keys);
        return invoiceMap;
    }

    /**
     * Uncached counterpart of the overload above: both mappings are rebuilt from the bill on every
     * call, with the same property-presence test and the same merging of invoice ids into one set.
     */
    public static Map<String, BigDecimal> invoiceInfo(DynamicObject dataEntity, BillEntityType type, Set<String> keys) {
        Map<Long, Set<Long>> invoiceItemMap = new HashMap();
        Map<Long, Set<Long>> invoiceAndItemMap = new HashMap();
        if (dataEntity.containsProperty("automapinvoice")) {
            invoiceItemMap = autoMapInvoiceMappingInfo(dataEntity);
            invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
        } else {
            invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
        }
        Set<Long> invoiceItemEntryIds = Sets.newHashSet();
        invoiceItemMap.values().forEach((invoice) -> {
            invoiceItemEntryIds.addAll(invoice);
        });
        invoiceAndItemMap.values().forEach((invoice) -> {
            invoiceItemEntryIds.addAll(invoice);
        });
        Map<String, BigDecimal> invoiceMap = getInvoiceValue(dataEntity, invoiceItemEntryIds, keys);
        return invoiceMap;
    }

    /**
     * Unlike the other invoiceInfo overloads, this one reads the automapinvoice value and then
     * uses exactly one mapping: the auto mapping when the value is true, otherwise the manual one,
     * so the two are never merged here.
     */
    @Deprecated
    public static Map<String, BigDecimal> invoiceInfo(IDataModel model, BillEntityType type, Set<String> keys) {
        boolean autoInvoice = false;
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean) model.getValue("automapinvoice");
        }
        Map<Long, Set<Long>> invoiceItemMap;
        if (autoInvoice) {
            invoiceItemMap = autoMapInvoiceMappingInfo(model);
        } else {
            invoiceItemMap = nonAutoMapInvoiceMappingInfo(model);
        }
        Set<Long> invoiceItemEntryIds = Sets.newHashSet();
        invoiceItemMap.values().forEach((invoice) -> {
            invoiceItemEntryIds.addAll(invoice);
        });
        Map<String, BigDecimal> invoiceMap = getInvoiceValue(model, invoiceItemEntryIds, keys);
        return invoiceMap;
    }

    /**
     * Returns a new set holding the invoice ids mapped to expenseId, taken from the auto or the
     * manual mapping according to the automapinvoice value, which counts as false when the
     * property is absent. The mapped set is copied with addAll rather than returned, so callers
     * can change the result without touching the mapping. An expenseId with no mapping gives an
     * empty set.
     */
    public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseId) {
        Set<Long> invoiceSet = Sets.newHashSet();
        boolean autoInvoice = false;
        if (bill.containsProperty("automapinvoice")) {
            autoInvoice = bill.getBoolean("automapinvoice");
        }
        if (autoInvoice) {
            Set<Long> autoInvoiceSet = (Set) autoMapInvoiceMappingInfo(bill).get(expenseId);
            if (autoInvoiceSet != null) {
                invoiceSet.addAll(autoInvoiceSet);
            }
        } else {
            Set<Long> nonAutoInvoiceSet = (Set) nonAutoMapInvoiceMappingInfo(bill).get(expenseId);
            if (nonAutoInvoiceSet != null) {
                invoiceSet.addAll(nonAutoInvoiceSet);
            }
        }
        return invoiceSet;
    }

    /**
     * Makes the same choice as mapInvoiceSet for a form model, but reads the mappings through the
     * InvoiceUtils2 cache helpers. The automapinvoice value is unboxed from Boolean, so when the
     * property exists it must hold a non-null Boolean.
     */
    public static Set<Long> mapInvoiceSetCache(IDataModel dataModel, Long expenseId) {
        Set<Long> invoiceSet = Sets.newHashSet();
        boolean autoInvoice = false;
        if (dataModel.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean) dataModel.getValue("automapinvoice");
        }
        if (autoInvoice) {
            Set<Long> autoInvoiceSet = (Set) InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataModel, "autoMapInvoiceMappingInfo").get(expenseId);
            if (autoInvoiceSet != null) {
                invoiceSet.addAll(autoInvoiceSet);
            }
        } else {
            Set<Long> nonAutoInvoiceSet = (Set) InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataModel, "nonAutoMapInvoiceMappingInfo").get(expenseId);
            if (nonAutoInvoiceSet != null) {
                invoiceSet.addAll(nonAutoInvoiceSet);
            }
        }
        return invoiceSet;
    }

    /**
     * Builds the auto mapping, from expense row id to invoice head entry ids, out of the
     * invoiceitementry rows, then lets split rows inherit it. An empty mapping returns at once and
     * skips the entry lookups. The rows scanned are the first tripentry row's entryentity when the
     * bill has tripentry and billkind is the string 1, the expenseentryentity rows when it has no
     * tripentry, and none otherwise, in which case the mapping is returned as built.
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "itementryid", "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = (IDataEntityProperty) bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = (IDataEntityProperty) bill.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap();
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            if ("1".equals(bill.getString("billkind"))) {
                // Only the first trip row is read, so the bill must have at least one tripentry
                // row here or get(0) throws.
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            // rows split from a parent row inherit the invoices mapped to that parent row
            Map<Long, Set<Long>> parentId_curIdSet = (Map) entryEntity.stream().filter((obj) -> {
                // A row counts as split only when its invoicefromparent flag is set and its
                // splitline is non-empty.
                return obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline"));
            }).collect(Collectors.groupingBy((expense) -> {
                // splitline holds the parent row id as text; a non-numeric value makes
                // Long.parseLong throw NumberFormatException.
                return Long.parseLong(expense.getString("splitline"));
            }, Collectors.mapping((expense) -> {
                return (Long) expense.getPkValue();
            }, Collectors.toSet())));
            // Example: the mapping {100: {7}} plus rows 200 and 201 with splitline 100 gives
            // splitLine {200: {7}, 201: {7}}, and both children share the parent's Set instance
            // rather than a copy. Only parents in the original mapping are followed, so a row
            // split from 200 would not inherit invoice 7.
            invoiceItemMap.forEach((key, value) -> {
                Set<Long> sonId_split = (Set) parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0) {
                    Iterator<Long> sonIdIterator = sonId_split.iterator();

                    while (sonIdIterator.hasNext()) {
                        Long pkValue = sonIdIterator.next();
                        splitLine.put(pkValue, value);
                    }
                }

            });
            // Children are merged only after the forEach has ended, so invoiceItemMap is never
            // changed while it is being iterated. putAll replaces any mapping a child row already
            // had with its parent's set.
            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }

        return invoiceItemMap;
    }

    /**
     * Model counterpart of the method above. For trip bills it takes the entryentity rows straight
     * from the model rather than through the first tripentry row, and billkind matches only when
     * the model value equals the String 1.
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(IDataModel model) {
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(model, "invoiceitementry", "itementryid", "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = (IDataEntityProperty) model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = (IDataEntityProperty) model.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap();
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            if ("1".equals(model.getValue("billkind"))) {
                entryEntity = model.getEntryEntity("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = model.getEntryEntity("expenseentryentity");
        }

        // The same inheritance rule and ordering as the DynamicObject version apply: children are
        // gathered first and merged after iteration.
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            // rows split from a parent row inherit the invoices mapped to that parent row
            Map<Long, Set<Long>> parentId_curIdSet = (Map) entryEntity.stream().filter((obj) -> {
                return obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline"));
            }).collect(Collectors.groupingBy((expense) -> {
                return Long.parseLong(expense.getString("splitline"));
            }, Collectors.mapping((expense) -> {
                return (Long) expense.getPkValue();
            }, Collectors.toSet())));
            invoiceItemMap.forEach((key, value) -> {
                Set<Long> sonId_split = (Set) parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0) {
                    Iterator<Long> sonIdIterator = sonId_split.iterator();

                    while (sonIdIterator.hasNext()) {
                        Long pkValue = sonIdIterator.next();
                        splitLine.put(pkValue, value);
                    }
                }

            });
            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }

        return invoiceItemMap;
    }

    @Deprecated
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(IDataModel model, String cacheKey) {
        return null;
    }

    @Deprecated
    public static Map<Long, Set<Long>> autoMapInvoiceItemMappingInfo(IDataModel model) {
        return new HashMap();
    }

    /**
     * Same traversal as autoMapInvoiceMappingInfo, but the values are the id of each
     * invoiceitementry row instead of its invoiceheadentryid, so each expense row maps to the
     * linking rows themselves; split rows inherit those ids in the same way.
     */
    public static Map<Long, Set<Long>> autoMapInvoiceItemMappingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "itementryid", "id");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = (IDataEntityProperty) bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = (IDataEntityProperty) bill.getDataEntityType().getProperties().get("expenseentryentity");
        Map<Long, Set<Long>> splitLine = new HashMap();
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            // rows split from a parent row inherit the invoice items mapped to that parent row
            Map<Long, Set<Long>> parentId_curIdSet = (Map) entryEntity.stream().filter((obj) -> {
                return obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline"));
            }).collect(Collectors.groupingBy((expense) -> {
                return Long.parseLong(expense.getString("splitline"));
            }, Collectors.mapping((expense) -> {
                return (Long) expense.getPkValue();
            }, Collectors.toSet())));
            invoiceItemMap.forEach((key, value) -> {
                Set<Long> sonId_split = (Set) parentId_curIdSet.get(key);
                if (sonId_split != null && sonId_split.size() > 0) {
                    Iterator<Long> sonIdIterator = sonId_split.iterator();

                    while (sonIdIterator.hasNext()) {
                        Long pkValue = sonIdIterator.next();
                        splitLine.put(pkValue, value);
                    }
                }

            });
            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }

        return invoiceItemMap;
    }

    /**
     * Inverse direction: each invoice head entry id maps to the set of expense row ids in the
     * invoiceitementry rows. Split rows are not given keys of their own; they are added to the
     * sets of invoices that already list their parent.
     */
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "invoiceheadentryid", "itementryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        IDataEntityProperty tripEntryProp = (IDataEntityProperty) bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = (IDataEntityProperty) bill.getDataEntityType().getProperties().get("expenseentryentity");
        DynamicObjectCollection entryEntity = null;
        if (tripEntryProp != null) {
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            }
        } else if (expenseEntryProp != null) {
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        }

        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            // an invoice mapped to a parent row is also mapped to the rows split from it
            Map<Long, Set<Long>> parentId_curIdSet = (Map) entryEntity.stream().filter((obj) -> {
                return obj.getBoolean("invoicefromparent") && StringUtils.isNotEmpty(obj.getString("splitline"));
            }).collect(Collectors.groupingBy((expense) -> {
                return Long.parseLong(expense.getString("splitline"));
            }, Collectors.mapping((expense) -> {
                return (Long) expense.getPkValue();
            }, Collectors.toSet())));
            // The value sets are extended in place, which changes the map's values but not its
            // keys, so doing it during iteration is allowed; the sets from getInvoiceItemColl must
            // therefore be mutable. Example: invoice 7 maps to {100} and rows 200 and 201 carry
            // splitline 100, so 7 ends up mapped to {100, 200, 201}.
            invoiceItemMap.forEach((key, value) -> {
                parentId_curIdSet.forEach((parentId, sonIdSet) -> {
                    if (value.contains(parentId)) {
                        value.addAll(sonIdSet);
                    }

                });
            });
        }

        return invoiceItemMap;
    }

    @Deprecated
    public static Map<Long, Set<Long>> autoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        return null;
    }

    @Deprecated
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(IFormView view, DynamicObject bill) {
        return null;
    }

    @Deprecated
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(IFormView view) {
        return new HashMap();
    }

    /**
     * Manual mapping read from the invoiceandexpense rows, keyed by expenseentryid with the
     * invoiceentryid values. Split-row inheritance is not applied to this mapping.
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemColl(bill, "invoiceandexpense", "expenseentryid", "invoiceentryid");
        return invoiceAndItemMap;
    }

    /**
     * Form-model counterpart, read from the model's current invoiceandexpense rows.
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(IDataModel model) {
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemColl(model, "invoiceandexpense", "expenseentryid", "invoiceentryid");
        return invoiceAndItemMap;
    }

    @Deprecated
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(IDataModel dataModel, String cacheKey) {
        return new HashMap();
    }



/*
 * Static helpers for an expense bill that link invoice header rows ("invoiceentry"), invoice
 * detail rows ("invoiceitementry") and expense rows, each offered for a loaded DynamicObject bill
 * and for a live IDataModel. They handle two link styles: in auto-matched bills each invoice
 * detail row carries "itementryid" and "invoiceheadentryid", while in non-auto bills a separate
 * "invoiceandexpense" entry holds invoice/expense id pairs. Most lookups build a set of ids from
 * one link entry, then filter another entry by primary key or id field. The summing methods all
 * funnel into getAddBigDecimalValue and return a map from field name to total. The class keeps no
 * state of its own; the model variants read the model's current entries on every call, and some
 * fetch their mapping through InvoiceUtils2 under a cache key.
 */


	/**
	 * 获取非自动匹配类单据票据与费用项映射关系
	 * 
	 * @param bill 当前单据
	 * @return invoiceId:expenseId
	 *
	 * <pre>
	 * {
	 *   invoiceId: [expenseId]
	 * }
	 * </pre>
	 */
	public static Map<Long, Set<Long>> nonAutoMapItemMapingInfo(DynamicObject bill) {
		// Groups the "invoiceandexpense" pairs by invoice id, so an invoice linked to two expense
		// rows yields one key with a two-element set.
		Map<Long, Set<Long>> invoiceAndItemMap = InvoiceUtils.getInvoiceItemColl(bill, "invoiceandexpense",
				"invoiceentryid", "expenseentryid");
		return invoiceAndItemMap;
	}

	@Deprecated
	public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IDataModel model, String cacheKey) {
		// Ignores its arguments and always returns null, so callers get no mapping from it.
		return null;
	}

	@Deprecated
	public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model,
			String cacheKey) {
		return null;

	}

	@Deprecated
	public static Map<Long, Set<Long>> nonAutoMapItemMappingInfo(IFormView view, DynamicObject bill) {
		return new HashMap<>();
	}

	public static Map<Long, Set<Long>> nonAutoMapItemMappingInfo(IFormView view) {
		return null;
	}

	/**
	 * 获取自动匹配类单据中与费用项关联的票据明细
	 * 
	 * @param bill 当前单据
	 * @param itemId 费用项ID
	 * @return invoiceItem ：List 票据明细
	 */
	public static List<DynamicObject> getAutoInvoiceItemByItemId(DynamicObject bill, Long itemId) {
		// Guava's Objects.equal tolerates a null itemId; since getLong yields a number, a null
		// itemId simply matches no row and the result is empty.
		return bill.getDynamicObjectCollection("invoiceitementry").stream()
				.filter(v -> Objects.equal(itemId, v.getLong("itementryid"))).collect(Collectors.toList());
	}

	public static List<DynamicObject> getAutoInvoiceItemByItemId(IDataModel model, Long itemId) {
		return model.getEntryEntity("invoiceitementry").stream()
				.filter(v -> Objects.equal(itemId, v.getLong("itementryid"))).collect(Collectors.toList());
	}

	public static List<DynamicObject> getNonAutoInvoiceItemByItemId(DynamicObject bill, Long itemId) {
		// get returns null when the expense row has no linked invoice;
		// getInvoiceItemByInvoiceHeadIds turns that null into an empty list.
		Set<Long> invoiceIdsSet = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill).get(itemId);
		return getInvoiceItemByInvoiceHeadIds(bill, invoiceIdsSet);
	}

	public static List<DynamicObject> getNonAutoInvoiceItemByItemId(IDataModel model, Long itemId) {
		Set<Long> invoiceIdsSet = InvoiceUtils.nonAutoMapInvoiceMappingInfo(model).get(itemId);
		return getInvoiceItemByInvoiceHeadIds(model, invoiceIdsSet);
	}

	/**
	 * 依据费用项ID查询出对应的票据分录
	 *
	 * @param bill 当前单据
	 * @param itemId 费用项ID
	 * @return invoiceEntry ：DynamicObject 对应票据分录
	 */
	public static List<DynamicObject> getAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {

		// Reads the header ids straight from the detail rows of this expense row, and the set
		// drops repeats when several details share one header.
		Set<Long> invoiceHeadIdSet = bill.getDynamicObjectCollection("invoiceitementry").stream()
				.filter(v -> Objects.equal(itemId, v.getLong("itementryid")))
				.map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());

		if (CollectionUtils.isEmpty(invoiceHeadIdSet)) {
			return new ArrayList<>();
		}

		// Keeps header rows whose primary key is in the set, in the entry's own order, so each
		// header appears at most once.
		List<DynamicObject> relateInvoiceEntry = bill.getDynamicObjectCollection("invoiceentry").stream()
				.filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue()))
				.collect(Collectors.toList());

		return relateInvoiceEntry;
	}

	public static List<DynamicObject> getAutoInvoiceInfoByItemId(IDataModel model, Long itemId) {

		// Unlike the bill variant, the item-to-headers mapping comes from InvoiceUtils2 under the
		// key "autoMapInvoiceMappingInfo" rather than being rebuilt from the detail rows here.
		Map<Long, Set<Long>> autoMapInvoiceMappingInfo = InvoiceUtils2.autoMapInvoiceMappingInfoCache(model,
				"autoMapInvoiceMappingInfo");

		Set<Long> invoiceHeadIdSet = autoMapInvoiceMappingInfo.get(itemId);

		if (CollectionUtils.isEmpty(invoiceHeadIdSet)) {
			return new ArrayList<>();
		}

		List<DynamicObject> relateInvoiceEntry = model.getEntryEntity("invoiceentry").stream()
				.filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue()))
				.collect(Collectors.toList());

		return relateInvoiceEntry;
	}

	/**
	 * 依据费用项ID查询出对应的票据分录
	 *
	 * @param bill 当前单据
	 * @param itemId 费用项ID
	 * @return invoiceEntry ：DynamicObject 对应票据分录
	 */
	public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {

		// Same flow as the auto variant, but the links come from the "invoiceandexpense" pairs
		// rather than from invoice detail rows.
		Set<Long> invoiceHeadIdSet = bill.getDynamicObjectCollection("invoiceandexpense").stream()
				.filter(v -> Objects.equal(itemId, v.getLong("expenseentryid")))
				.map(invoiceItem -> invoiceItem.getLong("invoiceentryid")).collect(Collectors.toSet());

		if (invoiceHeadIdSet.isEmpty()) {
			return new ArrayList<>();
		}

		List<DynamicObject> relateInvoiceEntry = bill.getDynamicObjectCollection("invoiceentry").stream()
				.filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue()))
				.collect(Collectors.toList());

		return relateInvoiceEntry;
	}

	public static List<DynamicObject> getNonAutoInvoiceInfoByItemId(IDataModel model, Long itemId) {

		// A missing key gives null, which the isEmpty check below treats the same as an empty set.
		Map<Long, Set<Long>> nonAutoInvoiceInfo = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(model,
				"nonAutoMapInvoiceMappingInfo");

		Set<Long> invoiceHeadIdSet = nonAutoInvoiceInfo.get(itemId);

		if (CollectionUtils.isEmpty(invoiceHeadIdSet)) {
			return new ArrayList<>();
		}

		List<DynamicObject> relateInvoiceEntry = model.getEntryEntity("invoiceentry").stream()
				.filter(invoiceEntry -> invoiceHeadIdSet.contains(invoiceEntry.getPkValue()))
				.collect(Collectors.toList());

		return relateInvoiceEntry;
	}

	/**
	 * 通用通过invoice id获取对应的InvoiceItem集合方法
	 *
	 * @return invoiceItem ：List 明细
	 */
	public static List<DynamicObject> getInvoiceItemByInvoiceHeadIds(DynamicObject bill, Set<Long> invoiceIdsSet) {
		// A null set means no mapping was found, and yields an immutable empty list rather than
		// every detail row.
		if (invoiceIdsSet == null) {
			return Collections.emptyList();
		}
		return bill.getDynamicObjectCollection("invoiceitementry").stream()
				.filter(v -> invoiceIdsSet.contains(v.getLong("invoiceheadentryid"))).collect(Collectors.toList());
	}

	/**
	 * 通用通过invoice id获取对应的InvoiceItem集合方法
	 *
	 * @return invoiceItem ：List 明细
	 */
	public static List<DynamicObject> getInvoiceItemByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet) {
		if (invoiceIdsSet == null) {
			return Collections.emptyList();
		}
		return model.getEntryEntity("invoiceitementry").stream()
				.filter(v -> invoiceIdsSet.contains(v.getLong("invoiceheadentryid"))).collect(Collectors.toList());
	}

	/**
	 * 通用通过invoice id获取对应的费用项集合方法
	 *
	 * @return ExpenseItemId set集合
	 */
	public static Set<Long> getExpenseItemIdsByInvoiceHeadIds(IFormView view, Set<Long> invoiceIdsSet) {
		List<DetailExpenseModel> detailsModels = InvoiceUtils.getExpenseItemByInvoiceHeadIds(view, invoiceIdsSet);
		// Casts each expense row's primary key to Long and collects into a set, so rows reached
		// through several invoices count once.
		Set<Long> expenseItemIds = detailsModels.stream()
				.map(item -> (Long) item.getDynamicObject().getPkValue())
				.collect(Collectors.toSet());
		return expenseItemIds;
	}

	/**
	 * 通用通过invoice id获取对应的费用项集合方法
	 *
	 * @return ExpenseItemId list集合
	 */
	public static List<Long> getAutoItemIdByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet, String entryKey) {
		if (invoiceIdsSet == null) {
			return Collections.emptyList();
		}
		// Gathers the expense row id of every detail row under the given headers; detail rows not
		// tied to an expense row contribute 0 here.
		List<Long> expenseItemId = model.getEntryEntity("invoiceitementry").stream()
				.filter(v -> invoiceIdsSet.contains(v.getLong("invoiceheadentryid")))
				.map(invoiceItem -> invoiceItem.getLong("itementryid")).collect(Collectors.toList());
		// The long literal boxes to Long, so List.remove(Object) is chosen over the index
		// overload, and a 0 entry is removed by value.
		expenseItemId.remove(0L);// 删除默认值0L
		// 追加拆分自这些费用行且沿用父行票据的费用行
		if (!CollectionUtils.isEmpty(expenseItemId)) {
			if (model.getEntryEntity(entryKey) == null || model.getEntryEntity(entryKey).isEmpty()) {
				return expenseItemId;
			}
			// Adds rows in entryKey that were split from a collected row and keep the parent's
			// invoices. For example, collected [10] and a row with "invoicefromparent" true and
			// "splitline" "10" and primary key 11 give [10, 11]. "splitline" is parsed as a long
			// to compare with the collected ids.
			List<Long> invoiceFromParentPkValue = model.getEntryEntity(entryKey).stream()
					.filter(v -> v.getBoolean("invoicefromparent")
							&& expenseItemId.contains(Long.parseLong(v.getString("splitline"))))
					.map(v -> (Long) v.getPkValue())
					.collect(Collectors.toList());
			expenseItemId.addAll(invoiceFromParentPkValue);
		}
		return expenseItemId;
	}

	/**
	 * 通用通过invoice id获取对应的费用项集合方法
	 *
	 * @return ExpenseItemId list集合
	 */
	public static List<Long> getNonAutoItemIdByInvoiceHeadIds(IDataModel model, Set<Long> invoiceIdsSet) {
		if (invoiceIdsSet == null) {
			return Collections.emptyList();
		}
		// Returns a list, so an expense row paired with several of the given invoices appears once
		// per pair.
		List<Long> expenseItemId = model.getEntryEntity("invoiceandexpense").stream()
				.filter(v -> invoiceIdsSet.contains(v.getLong("invoiceentryid")))
				.map(invoiceItem -> invoiceItem.getLong("expenseentryid")).collect(Collectors.toList());
		return expenseItemId;
	}

	/**
	 * 对于自动匹配类单据删除费用项时，判断获取在明细中需要同时删除的票据
	 */
	public static Set<Long> needDeleteInvoiceIndex(DynamicObject bill, Set<Long> existItemEntryIds) {
		// Finds the invoices that lose every link when expense rows are removed. Example: links
		// A→{1,2} and B→{2}, with only B still present. A is deleted, so 1 and 2 are candidates.
		// Invoice 1 links only to A and is returned; invoice 2 still links to B and is kept.
		Set<Long> needDeleteInvocieIdSet = Sets.newHashSet();
		// 映射关系（itemId:invoiceIds）
		Map<Long, Set<Long>> itemInvoiceMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
		// 已删除的费用项ID
		Set<Long> deletedItemIds = itemInvoiceMap.keySet().stream()
				.filter(itemid -> !existItemEntryIds.contains(itemid)).collect(Collectors.toSet());
		// 获取删除费用后待排查票据
		Set<Long> preDeleteInvocieIdSet = Sets.newHashSet();
		// Collects the invoices of every deleted expense row as candidates.
		for (Map.Entry<Long, Set<Long>> map : itemInvoiceMap.entrySet()) {
			if (deletedItemIds.contains(map.getKey())) {
				preDeleteInvocieIdSet.addAll(map.getValue());
			}
		}
		// 映射关系（invoiceId:itemIds）
		Map<Long, Set<Long>> invoiceItemMap = InvoiceUtils.autoMapItemMappingInfo(bill);
		// Checks each candidate against the reverse invoice-to-item mapping to see whether another
		// expense row still uses it.
		for (Map.Entry<Long, Set<Long>> map : invoiceItemMap.entrySet()) {
			Long key = map.getKey();
			if (preDeleteInvocieIdSet.contains(key)) {
				// An item id of 0 marks a detail row with no expense row, so it does not keep the
				// invoice alive.
				Set<Long> otherItemIds = map.getValue().stream()
						.filter(itemid -> itemid != 0 && !deletedItemIds.contains(itemid))
						.collect(Collectors.toSet());
				if (otherItemIds.isEmpty()) {
					needDeleteInvocieIdSet.add(key);
				}
			}
		}
		return needDeleteInvocieIdSet;
	}

	/**
	 * 获取Invoice和expense或者ExpenseItem之间的关系
	 *
	 * @param bill 当前单据
	 * @param entryKey 费用明细entryKey
	 * @param key 票据id key
	 * @param value 费用明细id key
	 * @return key:value
	 *
	 * <pre>
	 * {
	 *   invoiceId: [expenseId]
	 * }
	 * </pre>
	 */
	@SdkDeprecated
	public static Map<Long, Set<Long>> getInvoiceItemColl(DynamicObject bill, String entryKey, String key,
			String value) {
		Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();
		DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection(entryKey);
		for (DynamicObject entry : invoiceItemColl) {
			Long keyId = entry.getLong(key);
			// Rows with no key id are skipped. Example: rows (5,7), (5,8), (0,9) and (6,7) give
			// {5:{7,8}, 6:{7}}, and a repeated pair collapses in the set.
			if (keyId == 0L) {
				continue;
			}
			Long valueId = entry.getLong(value);
			Set<Long> valueIds = invoiceItemMap.get(keyId);
			if (valueIds == null) {
				valueIds = Sets.newHashSet();
				invoiceItemMap.put(keyId, valueIds);
			}
			valueIds.add(valueId);
		}
		return invoiceItemMap;
	}

	public static Map<Long, Set<Long>> getInvoiceItemCollCache(IDataModel dataModel, String entryKey, String key,
			String value, String cacheKey) {

		// Ignores its arguments and always returns null.
		return null;
	}

	/**
	 * Same grouping as the bill variant, reading the rows from the model's current entry instead
	 * of a loaded bill.
	 */
	public static Map<Long, Set<Long>> getInvoiceItemColl(IDataModel bill, String entryKey, String key, String value) {
		Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();
		DynamicObjectCollection invoiceItemColl = bill.getEntryEntity(entryKey);
		for (DynamicObject entry : invoiceItemColl) {
			Long keyId = entry.getLong(key);
			if (keyId == 0L) {
				continue;
			}
			Long valueId = entry.getLong(value);
			Set<Long> valueIds = invoiceItemMap.get(keyId);
			if (valueIds == null) {
				valueIds = Sets.newHashSet();
				invoiceItemMap.put(keyId, valueIds);
			}
			valueIds.add(valueId);
		}
		return invoiceItemMap;
	}

	/**
	 * 根据ids累计对应的单据头票据的单据头字段的值
	 */
	public static Map<String, BigDecimal> getInvoiceValue(IDataModel model, Set<Long> idSet, Set<String> keys) {
		// Produces one total per requested field over the header rows in idSet. A null idSet sums
		// every header row, and empty keys give an empty map.
		Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
		DynamicObjectCollection invoiceItemColl = model.getEntryEntity("invoiceentry");
		for (String key : keys) {
			// getAddBigDecimalValue falls back to zero, so every requested key ends up in the map
			// with a number.
			BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			invoiceValueMap.put(key, value);
		}
		return invoiceValueMap;
	}

	/**
	 * 根据ids累计对应的单据头票据的单据头字段的值
	 */
	public static Map<String, BigDecimal> getInvoiceValue(DynamicObject bill, Set<Long> idSet, Set<String> keys) {
		Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
		DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");
		for (String key : keys) {
			BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			invoiceValueMap.put(key, value);
		}
		return invoiceValueMap;
	}

	@Deprecated
	public static Map<String, BigDecimal> getExpenseItemValue(DynamicObject pEntry, Set<Long> idSet, String entryKey,
			String key) {
		return Maps.newHashMap();
	}

	/**
	 * 对集合中ids对应的明细累计某个字段的值，idSet为空时累计全部明细
	 *
	 * @return 累加的值
	 */
	public static BigDecimal getAddBigDecimalValue(List<DynamicObject> itemColl, Set<Long> idSet, String key) {
		// Filters rows by primary key unless idSet is null, then adds the field values. No
		// matching row gives zero; for example, values 10 and 5.5 give 15.5.
		BigDecimal reulut = itemColl.stream()
				.filter(itemEnty -> idSet == null ? true : idSet.contains(itemEnty.getPkValue()))
				.map(itemEnty -> itemEnty.getBigDecimal(key)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		return reulut;
	}

	@Deprecated
	public static Map<String, BigDecimal> getTripItemValue(DynamicObject bill, Set<Long> idSet) {
		return Maps.newHashMap();
	}

	/**
	 * 根据ids累计对应的某个明细某几个字段的值
	 * 
	 * @param bill 单据
	 * @param idSet 需要汇总相加的行ids
	 * @param type 具体类型
	 * @param keys 字段集合
	 */
	public static Map<String, BigDecimal> getItemValue(DynamicObject bill, Set<Long> idSet, BillEntityType type,
			Set<String> keys) {
		Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
		List<DynamicObject> itemColl = Lists.newArrayList();
		// For trip bills the expense rows sit under each "tripentry" row, so the rows named by
		// type.getItemKey() are flattened across all trips before summing.
		if (type == BillEntityType.TripReimburse) {
			DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
			for (DynamicObject tripItem : tripColl) {
				DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
				if (!items.isEmpty()) {
					itemColl.addAll(items.stream().collect(Collectors.toList()));
				}
			}
		} else {
			// Other bill types hold their expense rows directly in the top-level entry named by
			// type.getItemKey().
			itemColl = bill.getDynamicObjectCollection(type.getItemKey()).stream().collect(Collectors.toList());
		}

		for (String key : keys) {
			BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			itemMap.put(key, value);
		}
		return itemMap;
	}

	public static Map<String, BigDecimal> getItemValue(DynamicObject bill, Set<Long> idSet, InvoiceBillMappingType type,
			Set<String> keys) {
		Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
		// The mapping type decides which expense rows to gather, so no per-type branching is
		// needed here.
		List<DynamicObject> itemColl = type.getAllExpenseEntityEntities(bill);

		for (String key : keys) {
			BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			itemMap.put(key, value);
		}
		return itemMap;
	}

	public static Map<String, BigDecimal> getItemValue(IDataModel model, Set<Long> idSet, BillEntityType type,
			Set<String> keys) {
		Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
		List<DynamicObject> itemColl = Lists.newArrayList();
		// Same flattening as the bill variant, but the trip rows come from the model's current
		// entry.
		if (type == BillEntityType.TripReimburse) {
			DynamicObjectCollection tripColl = model.getEntryEntity("tripentry");
			for (DynamicObject tripItem : tripColl) {
				DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
				if (!items.isEmpty()) {
					itemColl.addAll(items.stream().collect(Collectors.toList()));
				}
			}
		} else {
			itemColl = model.getEntryEntity(type.getItemKey()).stream().collect(Collectors.toList());
		}

		for (String key : keys) {
			BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			itemMap.put(key, value);
		}
		return itemMap;
	}

	/**
	 * 费用行税率为0时，若其关联的票据明细税率均相同，则汇总这些票据明细的税额并更新到费用行上
	 *
	 * @param dataEntity
	 * @param expenseItem 费用明细行
	 * @param model
	 * @param invoiceList
	 * @param itemIndex
	 * @param parentIndex
	 */
	@SdkDeprecated
	public static void refresh(DynamicObject dataEntity, DynamicObject expenseItem, IDataModel model,
			List<DynamicObject> invoiceList, int itemIndex, int parentIndex) {
		// 不满足则不处理
		if (BigDecimal.ZERO.compareTo(expenseItem.getBigDecimal("taxrate")) == 0) {
			// 费用项关联的发票明细信息（可能为空）
			Set<Long> invoiceItemIdOfInvoiceItemEntry = InvoiceUtils.autoMapInvoiceItemMappingInfo(dataEntity)
					.get(expenseItem.getPkValue());
			// Finds the invoice detail rows tied to this expense row; the mapping has no entry for
			// an expense row without details, which leaves the list empty and changes nothing.
			List<DynamicObject> invoiceItemList = Lists.newArrayList();
			if (invoiceItemIdOfInvoiceItemEntry != null) {
				invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
						.filter(
								invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(invoiceItem.getPkValue()))
						.collect(Collectors.toList());
			}
			if (!invoiceItemList.isEmpty()) {
				// The first detail row's rate is the reference, and the update happens only when
				// every linked detail has a rate equal to it by compareTo, so 0.13 and 0.130 count
				// as equal.
				BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
				if (invoiceItemList.stream()
						.allMatch(invoiceItem -> tax
								.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
					// 相同则提取其发票明细的中的税额汇总赋值到费用项
					BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(
							item.getBigDecimal("invoiceitemtaxamout"),
							BigDecimal.ZERO))
							.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
					// The detail rate is scaled by 100 before it is stored. For example, details
					// at 0.13 with tax amounts 10 and null give "taxrate" 13 and "taxamount" 10,
					// since null amounts count as zero. itemIndex and parentIndex locate the row
					// in the model.
					model.setValue("taxrate", tax.multiply(BigDecimal.valueOf(100)), itemIndex, parentIndex);
					model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
				}
			}
		}
	}


/*
 * Distributes invoice tax amounts across the expense detail rows of a reimbursement bill and
 * writes tax rate and tax amount back through the data model. refreshTaxAmountShare first checks
 * the bill total against its invoices, the tax-share configuration and the rates on the selected
 * invoice entries. It then maps each selected invoice entry to its expense rows with
 * nonAutoMapItemMapingInfo and shares each invoice's tax through computeTaxAmountShare into one
 * accumulating map. setTax finally copies that map into the rows. getExpenseEntryByInvoiceEntryId
 * separately merges automatic and manual mappings to list the expense rows linked to one invoice
 * entry.
 */

    /**
     * Returns an empty string both on success and whenever it decides to write nothing, and a
     * localized message only when a check blocks the share, so callers can tell only "message or
     * no message". The id lists hold primary keys of invoice entries and expense rows.
     */
    @Deprecated
    public static String refreshTaxAmountShare(final IDataModel model, long costCompanyId, final List<Long> invoiceEntryIds, final List<Long> selectedItemIds, BillEntityType type){
        log.info("选中的发票信息分录ids:"+invoiceEntryIds+", 选中的费用明细分录ids:"+selectedItemIds);
        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        InvoiceBillMappingType billType = ErEntityTypeUtils.getInvoiceMappingType(bill);
        // A bill with no invoice mapping type is left unchanged.
        if (billType == null) {
            return "";
        }
        InvoiceValidateService validateService = new DefaultInvoiceValidateService();
        InvoiceValidateResult valResult = validateService.checkTotalAmount(bill, billType);
        // Any item returned by checkTotalAmount blocks the share; its messages are only logged,
        // and the caller gets one fixed message.
        List<String> result = valResult.getItems().stream().map(r -> r.getMessage()).collect(Collectors.toList());
        if (!result.isEmpty()) {
            log.info("超额报销检查:"+result);
            return ResManager.loadKDString("整单报销合计金额超出发票总额。", "InvoiceUtils_5", "fi-er-business");
        }

        String shareType = ErStdConfig.taxShareType();

        // Share types "2" and "3" let the selected rows total differ from the selected invoices
        // total; any other type needs equality by compareTo, so 100.00 against 100 passes but 99
        // against 100 fails.
        boolean shareTax4ItemTatalAmountLessThaninvoice = StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2") ;

        //勾选的发票信息金额合计
        BigDecimal selectedInvoiceTotalAmount = getInvoiceValue(bill, invoiceEntryIds.stream().collect(Collectors.toSet()),Sets.newHashSet("totalamount")).get("totalamount");
        if (selectedInvoiceTotalAmount == null) selectedInvoiceTotalAmount = BigDecimal.ZERO;

        //已勾选的金额合计
        BigDecimal selectedItemTotalAmount = getItemValue(bill, selectedItemIds.stream().collect(Collectors.toSet()), type,Sets.newHashSet(type.getAmountKey())).get(type.getAmountKey());
        if (selectedItemTotalAmount == null) selectedItemTotalAmount = BigDecimal.ZERO;
        if (!shareTax4ItemTatalAmountLessThaninvoice && selectedItemTotalAmount.compareTo(selectedInvoiceTotalAmount) != 0){
            log.info("税额分摊规则检查 selectedItemTotalAmount:"+selectedItemTotalAmount +", selectedInvoiceTotalAmount:"+selectedInvoiceTotalAmount +", shareType:"+shareType);
            return ResManager.loadKDString("税额分摊规则检查不通过。", "InvoiceUtils_12", "fi-er-business");
        }

        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");

        //已选的发票信息分录上的所有税率
        Set<String> rateSet = invoiceItemColl.stream().filter(item-> invoiceEntryIds.contains(item.getPkValue()))
                .map(item -> item.getString("alltaxrate")).collect(Collectors.toSet());

        log.info("发票信息税率rateSet: "+rateSet);
        boolean taxError = false;
        //一对一或一对多，且开启了多税率分摊配置时，允许多税率
        ItemInvoiceRelationEnum itemInvoiceRelationEnum = OffsetUtils.getItemInvoiceRelation(null, model, new HashSet<>(invoiceEntryIds));
        boolean isOneFor = itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForOne || itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForN;
        // Several rates are accepted only when the relation is one-to-one or one-to-many and the
        // multitax distribution flag is on.
        isOneFor = isOneFor && ErStdConfig.getBoolean("invoicecloud.multitax.distribution");

        //发票信息税率必须一样
        if (rateSet.size() > 1 && !isOneFor){
            log.info("发票信息存在多税率，不计算税额税额。");
            taxError = true;
        }

        //发票信息税率
        String tax = rateSet.iterator().next();
        boolean existBlacnk = rateSet.stream().anyMatch(m-> StringUtils.isBlank(m));
        // A blank rate, a comma-separated rate outside the one-for case, or a rate failing the
        // pattern all mark a rate error.
        if (existBlacnk || (StringUtils.contains(tax, ",") && !isOneFor)|| !matches("[\\d|,]+", tax)){
            log.info("税率格式错误。");
            taxError = true;
        }

        //是否导入不可抵扣发票的税额
        boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // A rate error stops the share; only when non-deductible tax import is on for the company
        // is a message returned, otherwise nothing is written and "" comes back.
        if (taxError){
            if (isImportNonDeductionTaxAmount){
                return ResManager.loadKDString("已勾选的发票信息存在多税率或税率异常（为空或格式错误），关联后无法计算税率、税额。", "InvoiceUtils_14", "fi-er-business");
            }
            return "";
        }
        // In the multi-rate one-for case the tax amount is still shared but the rate is left as it
        // is, unless it is forced to "0" just below.
        boolean isOneForScene = (rateSet.size() > 1 || StringUtils.contains(tax, ",")) && isOneFor;

        log.info("costCompanyId:" + costCompanyId + "   是否导入不可抵扣发票的税额 isImportNonDeductionTaxAmount: " + isImportNonDeductionTaxAmount);
        boolean updateTaxrate = false;
        // Without non-deductible tax import and outside one-to-one, a selection whose invoice
        // items are not all offset gets rate "0" written to its rows.
        if (!isImportNonDeductionTaxAmount && itemInvoiceRelationEnum != ItemInvoiceRelationEnum.IsOneForOne) {
            boolean isAllOffset = InvoiceOffsetUtils.isInvoiceItemAllOffset(bill.getDynamicObjectCollection("invoiceitementry"), invoiceEntryIds);
            log.info("isAllOffset:"+isAllOffset);
            if (!isAllOffset) {
                tax = "0";
                updateTaxrate = true;
            }
        }

        //发票信息关联关系<发票信息分录, [费用明细分录]>
        Map<Long, Set<Long>> allInvoiceItemMap = nonAutoMapItemMapingInfo(bill);

        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMapWithExpectedSize(allInvoiceItemMap.size());
        //只保留选中的发票信息
        for (Map.Entry<Long, Set<Long>> entry : allInvoiceItemMap.entrySet()) {
            Set<Long> value = entry.getValue();
            // Id 0 is dropped from every mapped set, selected or not, and the sets are changed in
            // place.
            value.remove(0L);//去除0
            Long key = entry.getKey();
            if (invoiceEntryIds.contains(key)) {//选中的发票信息
                invoiceItemMap.put(key, value);
            }
        }


        // Shared accumulator across invoices: a row linked to several selected invoices ends up
        // with the sum of its shares.
        Map<Long, BigDecimal> itemIdAndTaxAmount = Maps.newHashMap();
        for (Map.Entry<Long, Set<Long>> entry : invoiceItemMap.entrySet()) {
            //分摊税额
            computeTaxAmountShare(bill, itemIdAndTaxAmount, entry.getKey(), entry.getValue(), selectedInvoiceTotalAmount, type, costCompanyId);
        }

        log.info("关联税率 tax:"+tax);
        //写入税率、税额
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            // Each trip row is made current before its child rows are written, and the original
            // current row is restored afterwards so the form's selection is unchanged.
            int currParentIndex = model.getEntryCurrentRowIndex("tripentry");
            for (int parentIndex = 0; parentIndex < tripColl.size(); parentIndex++) {
                model.setEntryCurrentRowIndex("tripentry", parentIndex);
                setTax(tripColl.get(parentIndex), type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, parentIndex);
            }
            model.setEntryCurrentRowIndex("tripentry", currParentIndex);
        }else{
            // Other bill types keep expense rows at the top level, so parent index 0 is passed.
            setTax(bill, type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, 0);
        }

        return "";
    }

    /**
     * Delegates with the company's primary key; a null company returns "" without any checks.
     */
    @Deprecated
    public static String refreshTaxAmountShare(final IDataModel model, DynamicObject costCompany, final List<Long> invoiceEntryIds, final List<Long> selectedItemIds, BillEntityType type) {
        if (costCompany != null) {
            return refreshTaxAmountShare(model, ErCommonUtils.getPk(costCompany.getPkValue()).longValue(), invoiceEntryIds, selectedItemIds, type);
        }
        return "";
    }

    /**
     * 设置 税率、税额
     * @param bill
     * @param type
     * @param model
     * @param updateTaxRate  是否更新税率
     * @param tax       发票信息上的税率
     * @param itemIdAndTaxAmount
     * @param parentIndex
     */
    private static void setTax(DynamicObject bill, BillEntityType type, IDataModel model, boolean updateTaxRate,String tax,
                               Map<Long, BigDecimal> itemIdAndTaxAmount, int parentIndex) {
        // Rows absent from the map or with a zero amount are skipped, so their existing rate and
        // tax stay as they were; itemIndex is the row's position within its own collection.
        DynamicObjectCollection items = bill.getDynamicObjectCollection(type.getItemKey());
        for (int itemIndex = 0; itemIndex < items.size(); itemIndex++){
            DynamicObject item = items.get(itemIndex);
            Long id = (Long) item.getPkValue();
            BigDecimal taxAmount = itemIdAndTaxAmount.get(id);
            BigDecimal amount = item.getBigDecimal(type.getAmountKey());
            log.info(id+"  金额amount:"+amount+"  税额taxAmount:"+taxAmount);
            if (taxAmount != null && BigDecimal.ZERO.compareTo(amount) != 0) {
                if (updateTaxRate) {
                    model.setValue("taxrate", new BigDecimal(tax), itemIndex, parentIndex);
                }
                model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
                log.info("parentIndex: "+parentIndex+", itemIndex : "+itemIndex +", taxrate"+tax + ", taxamount"+taxAmount );
            }
        }

    }

    /**
     *
     * @param bill
     * @param itemIdAndTaxAmount
     * @param invoiceId             发票ID
     * @param itemIdSets			费用明细分录id集合
     * @param selectedInvoiceTotalAmount
     * @param type
     * @param costCompanyId
     */
    private static void computeTaxAmountShare(DynamicObject bill,Map<Long, BigDecimal> itemIdAndTaxAmount, Long invoiceId, Set<Long> itemIdSets,BigDecimal selectedInvoiceTotalAmount, BillEntityType type, long costCompanyId) {
        Set<Long> ids = Sets.newHashSet(invoiceId);
        Set<String> keys = Sets.newHashSet("taxamount_invoice");
        //分摊类型
        String shareType = ErStdConfig.taxShareType();
        log.info("分摊类型shareType: "+shareType);
        // Type "2" scales the invoice tax by the rows' share of the selected invoice total; "2"
        // and "3" overwrite existing row taxes; other types share only when every linked row still
        // has zero tax.
        boolean shouldComputeShareTax = StringUtils.equals(shareType, "2");
        boolean shouldClearOldTaxData = StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2");
        //获得发票信息分录上的税额
        Map<String, BigDecimal> invoiceInfo = getInvoiceValue(bill, ids, keys);
        BigDecimal invoiceTaxAmout = invoiceInfo.get("taxamount_invoice");
        //是否导入不可抵扣发票的税额
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // Without non-deductible import, the tax to share becomes the sum of invoiceitemtaxamout
        // over this invoice's offset items, replacing the entry-level tax; no such items gives
        // zero.
        if(!isImportNonDeductionTaxAmout){
            DynamicObjectCollection invoiceItems = bill.getDynamicObjectCollection("invoiceitementry");
            invoiceTaxAmout = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems, invoiceId).map(v-> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        Map<Long, DynamicObject> allItemAmountMap = getAllItem(bill, type, itemIdSets);
        // allMatch is true on an empty map, which is why emptiness is checked separately below.
        boolean write = allItemAmountMap.values().stream().allMatch(item -> BigDecimal.ZERO.compareTo(item.getBigDecimal("taxamount")) == 0);
        //分摊类型为2或3，或明细税额均为0时才分摊
        if (shouldClearOldTaxData || (!allItemAmountMap.isEmpty() && write)) {
            //获得分摊总金额
            BigDecimal amountTotal = allItemAmountMap.values().stream().map(item -> item.getBigDecimal(type.getAmountKey())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // A zero rows total would make the per-row division fail, so nothing is shared.
            if (amountTotal == null || amountTotal.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            //按分摊类型计算税额
            if (shouldComputeShareTax) {
                //计算税额 = 发票税额 * 合计金额 / 选中的发票金额总额
                invoiceTaxAmout = invoiceTaxAmout.multiply(amountTotal)
                        .divide(selectedInvoiceTotalAmount, 8, BigDecimal.ROUND_HALF_UP);
            }
            int size = allItemAmountMap.size();
            BigDecimal amountTemp = BigDecimal.ZERO;
            //最终分摊完的结果
            Map<Long, BigDecimal> allItemTaxAmountMap = Maps.newHashMapWithExpectedSize(size);
            for (Map.Entry<Long, DynamicObject> entry : allItemAmountMap.entrySet()) {
                DynamicObject item = entry.getValue();
                BigDecimal oldTaxAmount = item.getBigDecimal("taxamount");
                BigDecimal amount = item.getBigDecimal(type.getAmountKey());
                log.info(entry.getKey()+"报销金额amount:"+amount+" 分摊前税额oldTaxAmount:"+oldTaxAmount);
                // Under other share types a row with null or non-zero tax stops the whole
                // invoice's share.
                if (!shouldClearOldTaxData && (oldTaxAmount == null || BigDecimal.ZERO.compareTo(oldTaxAmount) != 0)) {
                    log.info(entry.getKey()+"关联后的单据税额不为空不分摊,且分摊方式不为2或3   不分摊");
                    return;
                }

                DynamicObject currency = item.getDynamicObject("entrycurrency");
                //分摊精度
                int amtprecision = 4;
                if (currency != null){
                    amtprecision = currency.getInt("amtprecision");
                }
                //计算出来的明细税额 = 费用明细合计税额 * 费用明细金额 / 合计金额
                BigDecimal taxAmount = invoiceTaxAmout.multiply(amount)
                        .divide(amountTotal, amtprecision, BigDecimal.ROUND_HALF_UP);
                log.info(entry.getKey()+"报销金额amount:"+amount+" 分摊后税额taxAmount:"+taxAmount);
                // A share larger than its row amount in absolute value abandons this invoice
                // before any of its shares are merged.
                if (taxAmount.abs().compareTo(amount.abs()) > 0) {
                    log.info(entry.getKey()+"amount:" + amount + "< taxAmount:" + taxAmount + "不分摊");
                    return;
                }
                // size counts down so the last row visited, in the map's iteration order, takes
                // the remainder and the shares add up exactly to the invoice tax.
                if (size == 1) {
                    //最后一行
                    taxAmount = invoiceTaxAmout.subtract(amountTemp);
                    allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                    log.info("一行明细 allItemTaxAmountMap key:"+entry.getKey()+" value:"+taxAmount);
                } else {
                    amountTemp = amountTemp.add(taxAmount);
                    allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                    size--;
                    log.info("多行明细 allItemTaxAmountMap key:"+entry.getKey()+" value:"+taxAmount);
                }
            }
            log.info("allItemTaxAmountMap:"+allItemTaxAmountMap);
            // Merged only after every row passed its checks, so an invoice contributes all of its
            // shares or none.
            allItemTaxAmountMap.forEach((key, value)-> {
                BigDecimal taxAmount = itemIdAndTaxAmount.get(key);
                if (taxAmount == null) taxAmount = BigDecimal.ZERO;
                taxAmount = taxAmount.add(value);
                itemIdAndTaxAmount.put(key, taxAmount);
                log.info("itemIdAndTaxAmount key:"+key+" taxAmount:"+taxAmount);
            });
        }
    }

    /**
     * 获得所有费用明细分录 Map
     * @param bill
     * @param type
     * @param itemIdSet
     * @return
     */
    private static Map<Long, DynamicObject> getAllItem(DynamicObject bill, BillEntityType type, Set<Long> itemIdSet){
        Map<Long, DynamicObject> allItem = Maps.newHashMap();

        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    allItem.putAll(items.stream().filter(item-> itemIdSet.contains(item.getPkValue())).collect(Collectors.toMap(item-> (Long)item.getPkValue(), item->item)));
                }
            }

        } else {
            allItem = bill.getDynamicObjectCollection(type.getItemKey()).stream().filter(item-> itemIdSet.contains(item.getPkValue())).collect(Collectors.toMap(item-> (Long)item.getPkValue(), item->item));
        }
        // Removes id 0 even if it was in itemIdSet.
        allItem.remove(0L);

        return allItem;
    }

    /**
     * 根据发票信息分录id获取报销单上关联的所有费用明细
     * @param dataEntity
     * @param invoiceEntryId
     * @return
     */
    public static Set<Long> getExpenseEntryByInvoiceEntryId(DynamicObject dataEntity, Long invoiceEntryId) {
        Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
        Map<Long, Set<Long>> invoiceAndItemMap = new HashMap<>();
        if (dataEntity.containsProperty("automapinvoice")){
            invoiceItemMap = InvoiceUtils.autoMapItemMappingInfo(dataEntity);
            invoiceAndItemMap =  InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity);
        } else {
            invoiceAndItemMap =  InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity);
        }

        Set<Long> invoiceEntryIds = Sets.newHashSet();
        if (invoiceItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceItemMap.get(invoiceEntryId));
        }
        if (invoiceAndItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceAndItemMap.get(invoiceEntryId));
        }

        return invoiceEntryIds.stream().filter(item -> !Objects.equal(item, 0L)).collect(Collectors.toSet());
    }

/*
 * Helpers for expense bills and their invoice rows. The main path takes a tax rounding difference
 * left between invoices and expense detail rows and subtracts it from selected detail rows' tax,
 * row by row. It then recomputes each touched row's net amount, price and local-currency price,
 * and for trip bills re-sums the trip totals. Other helpers gather invoice ids linked to given
 * expense rows through auto or manual mapping, and read chosen invoice fields into maps keyed by
 * invoice id. The rest normalises company names for buyer checks, wraps the buyer name and tax
 * number validation service, and writes diagnostic logs of entry counts around saves and row
 * deletions.
 */

/*
 * Stateless static utility; the only shared state is the class logger, so every method works only
 * on the bill objects and model passed in.
 */

    /*
     * Shared by the rounding pass, which logs the configured threshold and any failure to read it,
     * and by the save and delete diagnostics.
     */

    /**
     * Chooses the detail collection and field mapping for the bill type, then hands the difference
     * to the row-level pass. A zero difference returns at once, so nothing is recomputed. The
     * keyMap keys (item_tax_amount, item_not_tax_amount, item_approve_amount, item_approve_tax)
     * are the logical names the row pass and refreshTaxAmount read.
     */
    private static void clearDifference(DynamicObject bill, BigDecimal difference, Set<Long> itemIds, InvoiceBillMappingType type) {
        if (difference.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        Map<String, String> keyMap = Maps.newHashMap();
        DynamicObject company = bill.getDynamicObject("company");
        // Compared by reference, so the type argument must be the same instance that
        // TripReimburseInvoiceMappingType hands out.
        if (type == TripReimburseInvoiceMappingType.getInvoiceBillMappingType()) {// 行程单据 发票项-明细
            // 行程
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            DynamicObject currency = bill.getDynamicObject("currency");// 币别
            // 行程明细
            for (DynamicObject tripEntry : tripColl) {
                DynamicObjectCollection detailEntry = tripEntry.getDynamicObjectCollection("entryentity");
                // The same four entries are put on every pass. Because the keys repeat, the map
                // keeps its size and content across trips.
                keyMap.put("item_tax_amount", "taxamount");// 本位币
                keyMap.put("item_not_tax_amount", "notaxamount");// 本位币
                keyMap.put("item_approve_amount", "orientryappamount");
                keyMap.put("item_approve_tax", "approvetax");
                DynamicObject costcompany = bill.getDynamicObject("costcompany");// 承担公司
                difference = clearDifference(detailEntry, keyMap, difference, itemIds, currency, "detailquotetype", costcompany, company);
                // Trip totals are re-summed only for billkind "0" or card-grid trip bills. Any
                // other trip bill keeps its trip-level totals as they were, even though its detail
                // rows changed.
                if (StringUtils.equals("0", bill.getString("billkind")) || ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName())) {
                    refreshTrip(tripEntry);
                }
            }
        } else {
            // This branch maps no item_approve_tax, so the row pass adjusts only the tax field of
            // the write-off rows. With no item_approve_amount either,
            // refreshTaxAmount would fall back to actentryamount minus tax.
            if (type == CheckingPayInvoiceMappingType.getInvoiceBillMappingType()) {// 差旅付款单发票项-核销行
                keyMap.put("item_tax_amount", "taxamount");// 本位币
                keyMap.put("item_not_tax_amount", "notaxoriamount");// 本位币
            } else {
                // 常规一般报销单，发票项-费用明细
                keyMap.put("item_tax_amount", "taxamount");// 本位币
                keyMap.put("item_not_tax_amount", "orientryamount");// 本位币
                keyMap.put("item_approve_amount", "expeapproveamount");// 本位币
                keyMap.put("item_approve_tax", "approvetax");
            }
            // The entity key comes from the mapping type. No cost company is passed here, so
            // AmountChangeUtil receives null for it on this path. The returned remainder is
            // discarded.
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(type.expenseEntityKey);// 费用明细
            DynamicObject currency = bill.getDynamicObject("currency");// 币别
            clearDifference(detailEntry, keyMap, difference, itemIds, currency, "expquotetype", null, company);
        }
    }

    /**
     * Older variant keyed by BillEntityType. None of the maps it builds contain item_approve_tax,
     * so each row pass adjusts only the tax field. In the trip branch a difference used up by one
     * trip ends the loop at the next trip's zero check.
     */
    @Deprecated
    private static void clearDiffernce(DynamicObject bill, BigDecimal difference, Set<Long> itemIds, BillEntityType type) {
        Map<String, String> keyMap = Maps.newHashMap();
        DynamicObject company = bill.getDynamicObject("company");
        if (type == BillEntityType.TripReimburse) {
            // 行程
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            DynamicObject currency = bill.getDynamicObject("currency");// 币别
            // 行程明细
            for (DynamicObject tripEntry : tripColl) {
                // The zero check sits inside the trip loop here, unlike the newer method, so a
                // difference used up by one trip skips the remaining trips and their refreshTrip
                // calls.
                if (difference.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                DynamicObjectCollection detailEntry = tripEntry.getDynamicObjectCollection("entryentity");

                keyMap.put("item_tax_amount", "taxamount");// 本位币
                keyMap.put("item_not_tax_amount", "notaxamount");// 本位币
                keyMap.put("item_approve_amount", "orientryappamount");
                DynamicObject costcompany = bill.getDynamicObject("costcompany");// 承担公司
                difference = clearDifference(detailEntry, keyMap, difference, itemIds, currency, "detailquotetype", costcompany, company);
                if (StringUtils.equals("0", bill.getString("billkind")) || ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName())) {
                    refreshTrip(tripEntry);
                }
            }
        } else {
            if (type == BillEntityType.CheckingPayBill) {
                keyMap.put("item_tax_amount", "taxamount");// 本位币
                keyMap.put("item_not_tax_amount", "notaxoriamount");// 本位币
            } else {
                // 常规一般报销单
                keyMap.put("item_tax_amount", "taxamount");// 本位币
                keyMap.put("item_not_tax_amount", "orientryamount");// 本位币
                keyMap.put("item_approve_amount", "expeapproveamount");// 本位币
            }
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(type.getItemKey());// 费用明细
            DynamicObject currency = bill.getDynamicObject("currency");// 币别
            clearDifference(detailEntry, keyMap, difference, itemIds, currency, "expquotetype", null, company);
        }
    }


    /**
     * 在尾差不超过配置值时，从指定明细行的税额中逐行扣减差值
     *
     * @param entry           分录
     * @param keyMap          去分录的字段
     * @param difference      差值
     * @param itemIds         费用明细id
     * @param currency
     * @param quoteTypeFieldName
     * @param costCompany 承担公司
     * @param company 报销主体
     * @return 未扣减完的差值
     */
    private static BigDecimal clearDifference(DynamicObjectCollection entry, Map<String, String> keyMap, BigDecimal difference,
                                              Set<Long> itemIds, DynamicObject currency, String quoteTypeFieldName, DynamicObject costCompany, DynamicObject company) {
        // The tax field name is required and the approve-tax field name is optional. If the tax
        // name is missing or blank, the method returns zero with no row changed, so callers
        // cannot tell this case from a fully cleared difference.
        String taxKey = keyMap.get("item_tax_amount");
        String approveTaxKey = keyMap.get("item_approve_tax");
        if (null == taxKey || taxKey.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The configured threshold caps the size of difference that may be absorbed. If reading it
        // throws, the error is logged and zero is returned, again with rows untouched.
        BigDecimal stdDifference = BigDecimal.ZERO;
        try {
            stdDifference = ErStdConfig.taxDifferenceClear();
        } catch (Exception e) {
            log.error("获取税额差值失败", e);
            return BigDecimal.ZERO;
        }
        log.info("税额抹平尾差：" + stdDifference);

        // Only differences at or below the threshold are spread. Example: threshold 0.05 and
        // difference 0.08 means nothing changes. A negative difference always passes this test,
        // and the subtraction below then raises the row's tax.
        if (difference.compareTo(stdDifference) > 0) {
            return BigDecimal.ZERO;
        }
        // 逐行去尾差
        for (int index = 0; index < entry.size(); index++) {
            DynamicObject item = entry.get(index);
            if (difference.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
            // Rows are matched by primary key against the caller's set, so rows not selected, or a
            // set holding ids of another type, are skipped.
            if (!itemIds.contains(item.getPkValue())) {
                continue;
            }
            BigDecimal taxAmount = item.getBigDecimal(taxKey);
            boolean hasApproveTax = StringUtils.isNotBlank(approveTaxKey) && item.containsProperty(approveTaxKey);
            BigDecimal approveTax = hasApproveTax ? item.getBigDecimal(approveTaxKey) : null;

            // A row with enough tax absorbs the whole remainder. Otherwise its tax, and its
            // approve tax if that property exists, drop to zero and the rest moves on. Example:
            // difference 0.03, row A tax 0.02 becomes 0 and 0.01 remains; row B tax 5.00 becomes
            // 4.99 and the difference is zero.
            if (taxAmount.compareTo(difference) >= 0) {
                item.set(taxKey, taxAmount.subtract(difference));
                if(hasApproveTax) {
                    // Approve tax is reduced by the same amount as tax, not in proportion to it,
                    // so the two stay the same distance apart on a row that absorbs the whole
                    // remainder.
                    item.set(approveTaxKey, approveTax.subtract(difference));
                }
                difference = BigDecimal.ZERO;
            } else {
                difference = difference.subtract(taxAmount);
                item.set(taxKey, BigDecimal.ZERO);
                if(hasApproveTax) {
                    item.set(approveTaxKey, BigDecimal.ZERO);
                }
            }

            // 金额反算不含税金额
            refreshTaxAmount(item, keyMap, currency, quoteTypeFieldName, costCompany, company);
        }
        // A non-zero result means the selected rows ran out of tax before the difference was
        // cleared.
        return difference;
    }

    // 金额反算不含税金额
    private static void refreshTaxAmount(DynamicObject item, Map<String, String> keyMap, DynamicObject currency, String quoteType, DynamicObject costcompany, DynamicObject company) {
        // 无核准金额字段时，按实报金额减税额得出不含税金额
        if (keyMap.get("item_approve_amount") == null) {
            // Field names "taxamount" and "approvetax" are read literally rather than through
            // keyMap. Every mapping built above uses "taxamount" for item_tax_amount.
            BigDecimal taxAmount = item.getBigDecimal("taxamount");
            BigDecimal actentryamount = item.getBigDecimal("actentryamount");
            // Example: actentryamount 106.00 and tax 5.99 give a net of 100.01, written to the
            // item_not_tax_amount field.
            BigDecimal orientryamount = actentryamount.subtract(taxAmount);
            item.set(keyMap.get("item_not_tax_amount"), orientryamount);
            return;
        }
        // Precision comes from the bill currency and is used only when converting price to
        // curprice.
        int precision = currency.getInt("amtprecision");
        BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
        BigDecimal taxAmount = item.getBigDecimal("taxamount");// 本位币
        BigDecimal expenseAmountAppOri = item.getBigDecimal(keyMap.get("item_approve_amount"));// 本位币核准金额
        BigDecimal approveTax = item.getBigDecimal("approvetax");// 核准币税额
        boolean offset = item.getBoolean("offset");
        // Net amount is approved amount minus the (possibly reduced) tax. Example: approved 106.00
        // with tax 5.99 gives 100.01.
        BigDecimal orientryamount = expenseAmountAppOri.subtract(taxAmount);
        // 抵扣时抵扣税额等于税额
        if (offset) {
            offsetAmount = taxAmount;
            item.set("deductibletax", taxAmount);
        }
        // 按承担公司与报销主体更新金额
        AmountChangeUtil.updateInOutAmount(item, costcompany, company, ChangeField.All);
        // The price formula is configurable; its inputs are the approved amount, the deductible
        // tax and the approve tax.
        AmountFunction priceFormulaFunction = ErStdConfig.getApproveTaxFormulaFunction();
        // 价税合计 金额 含税
        BigDecimal price = (BigDecimal) priceFormulaFunction.cal(expenseAmountAppOri, offsetAmount, approveTax);
        // 汇率
        BigDecimal changeRate = item.getBigDecimal("exchangerate");
        // A blank-free default of "0" is used when the row has no quote type, before converting
        // price with the row's exchange rate.
        String detailQuoteType = ObjectUtils.defaultIfNull(item.getString(quoteType), "0");
        BigDecimal curprice = AmountUtils.getCurrencyAmount(price, changeRate, precision, detailQuoteType);
        item.set("curprice", curprice);
        item.set(keyMap.get("item_not_tax_amount"), orientryamount);
        item.set("price", price);

    }

    /**
     * 行程单据的汇总行
     *
     * @param tripEntry 行程分录
     */
    private static void refreshTrip(DynamicObject tripEntry) {
        // The collection is copied into a list so the summing helper gets a plain List.
        List<DynamicObject> itemColl = tripEntry.getDynamicObjectCollection(BillEntityType.TripReimburse.getItemKey()).stream().collect(Collectors.toList());
        // Each pair maps a trip-level total field to the detail column summed into it.
        Map<String, String> keyMap = Maps.newHashMapWithExpectedSize(3);
        keyMap.put("notaxamounttotalori", "notaxamount");// 本位币
        keyMap.put("taxamounttotalori", "taxamount");// 本位币
        keyMap.put("pricetotal", "price");
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            // A trip with no detail rows gets whatever the helper returns for an empty list.
            BigDecimal value = InvoiceUtils.getAddBigDecimalValue(itemColl, null, entry.getValue());// 所有行对应金额累加
            tripEntry.set(entry.getKey(), value);
        }
    }

    /**
     * 根据单据体查找对应的发票信息，需要传入查询需要的字段列表keys
     *
     * @param dataEntity
     * @param keys
     * @param itemIds
     * @return Map<String, Map<Long, Object>>
     */
    public static Map<String, Map<Long, Object>> getInvoiceInfoOfItems(DynamicObject dataEntity,
                                                                       Set<String> keys, Set<Long> itemIds) {
        // Two steps: expense row ids become invoice ids through the bill's mapping, then the
        // requested fields are read for those invoices.
        Set<Long> invoiceIds = getInvoiceIdsOfItems(dataEntity, itemIds);
        return getInvoiceInfo(dataEntity, keys, invoiceIds);
    }

    /**
     * 获取指定项的发票id，合并自动映射与手工映射两种映射信息
     *
     * @param model
     * @param itemIds
     * @return Set<Long>
     */
    public static Set<Long> getInvoiceIdsOfItems(IDataModel model, Set<Long> itemIds) {
        // Both the auto and the manual mapping are merged. Because the result is a set, an invoice
        // linked through both, or to several rows, appears once. A null or empty input gives an
        // empty, modifiable set.
        Set<Long> invoiceIds = Sets.newHashSet();
        if (itemIds == null || itemIds.isEmpty()) {
            return invoiceIds;
        }
        // Mapping info is read through InvoiceUtils2 under these cache names. The outer keys are
        // expense row ids and the values are the ids of invoices linked to each row.
        Map<Long, Set<Long>> invoiceIdsOfInvoiceItemEntry = InvoiceUtils2.autoMapInvoiceMappingInfoCache(model, "autoMapInvoiceMappingInfo");

        Map<Long, Set<Long>> invoiceIdsOfExpenseAndInvoiceEntry = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(model, "nonAutoMapInvoiceMappingInfo");

        for (Long itemId : itemIds) {
            // 自动映射的发票
            if (invoiceIdsOfInvoiceItemEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry.get(itemId));
            }
            // 手工映射的发票
            if (invoiceIdsOfExpenseAndInvoiceEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry.get(itemId));
            }
        }
        return invoiceIds;
    }

    /**
     * Unlike the model overload, this one uses only one mapping: auto when the bill has a true
     * automapinvoice property, manual otherwise, including when the property is absent.
     */
    public static Set<Long> getInvoiceIdsOfItems(DynamicObject dataEntity, Set<Long> itemIds) {
        Set<Long> invoiceIds = Sets.newHashSet();
        if (itemIds == null) {
            return invoiceIds;
        }
        boolean autoInvoice = false;
        if (dataEntity.containsProperty("automapinvoice")) {
            autoInvoice = dataEntity.getBoolean("automapinvoice");
        }
        Map<Long, Set<Long>> invoiceMappingInfo;
        if (autoInvoice) {
            invoiceMappingInfo = autoMapInvoiceMappingInfo(dataEntity);
        } else {
            invoiceMappingInfo = nonAutoMapInvoiceMappingInfo(dataEntity);
        }

        for (Long itemId : itemIds) {
            if (invoiceMappingInfo.get(itemId) != null) {
                invoiceIds.addAll(invoiceMappingInfo.get(itemId));
            }
        }
        return invoiceIds;
    }

    public static Map<String, Map<Long, Object>> getInvoiceInfo(DynamicObject dataEntity, Set<String> keys, Set<Long> invoiceIds) {
        // The result is grouped field name first, then invoice id. Example: keys {"taxamount"} and
        // invoices 1 and 2 give {"taxamount": {1: a, 2: b}}. A key is absent from the result when
        // no invoice row matches, and null field values are stored as null.
        Map<String, Map<Long, Object>> invocieInfoMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceColl = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoice : invoiceColl) {
            Long invoiceId = ErCommonUtils.getPk(invoice);
            // Invoice rows are matched by the id from ErCommonUtils.getPk, so invoiceIds must hold
            // Long values comparable with it.
            if (!invoiceIds.contains(invoiceId)) {
                continue;
            }
            for (String key : keys) {
                Map<Long, Object> valueMap = invocieInfoMap.get(key);
                if (valueMap == null) {
                    valueMap = Maps.newHashMapWithExpectedSize(invoiceIds.size());
                    invocieInfoMap.put(key, valueMap);
                }
                Object value = invoice.get(key);
                valueMap.put(invoiceId, value);
            }
        }
        return invocieInfoMap;
    }

    /**
     * 校验单据对外付款类型与发票购买方名称纳税人识别号是否一致的方法
     *
     * @param bill
     * @param orgId
     * @param isTipsBeforeSubmit 是否提交前提示，true：提交前提示，false：直接拦截保存
     * @return List<String>、校验失败的错误提示信息集合，空为校验成功
     */
    @SdkDeprecated
    public static List<String> checkBuyerNameAndTaxNo(
            DynamicObject bill, Long orgId, boolean isTipsBeforeSubmit) {
        // Same check with no invoice organisation; null is passed through to the validation
        // service.
        return checkBuyerNameAndTaxNo(bill, orgId, null, isTipsBeforeSubmit);
    }

    @Deprecated
    public static List<String> checkBuyerNameAndTaxNo(
            DynamicObject bill, Long orgId, DynamicObject invoiceOrg, boolean isTipsBeforeSubmit) {
        InvoiceValidateResult result = new DefaultInvoiceValidateService().checkBuyerNameAndTaxNo(bill, orgId, invoiceOrg, isTipsBeforeSubmit);
        // Only the message of each validation item is kept. An empty list means no problem was
        // reported.
        return result.getItems().stream().map(InvoiceValidateItem::getMessage).collect(Collectors.toList());
    }

    public static String trimSpecialSymbols(List<String> options, String companyName) {

        // A null name is returned as null.
        if (companyName == null) {
            return null;
        }
        // 只有英文字母和常用标点符号，直接返回，不再执行后续匹配操作
        if (companyName.matches("^[a-zA-Z ,.!?\"'-]+$")) {
            return companyName;
        }
        // Option "5" removes all whitespace, Unicode space separators and zero-width characters.
        // Example: "ABC 公司" becomes "ABC公司". Without "5", the name is returned as given.
        if (null != options && options.contains("5")) {
            companyName = companyName.replaceAll("[\\s\\p{Z}\\u200B\\u200C\\u200D\\u2060\\uFEFF]+", "");
        }
        return companyName;
    }

    @SdkDeprecated
    public static void outLog(final IDataModel model, String entryName, int[] indexs) {
        // Statuses "A" and "D" skip logging; every other status, including null, logs.
        String billStatus = (String) model.getValue("billstatus");
        if (!StringUtils.equals(billStatus, "A") && !StringUtils.equals(billStatus, "D")) {
            // 非暂存状态输出删除分录的堆栈日志
            log.info(ExceptionUtils.getExceptionStackTraceMessage(new Exception(
                    ResManager.loadKDString("非暂存状态输出删除分录的堆栈日志", "InvoiceUtils_3", "fi-er-business", new Object[0]))));
            // The row indices are serialised to JSON so the whole array appears on one line.
            log.info("分录标识：" + entryName + "，待删除的分录index：" + SerializationUtils.toJsonString(indexs));
        }
    }

    /**
     * Kept with an empty body; calling it has no effect.
     */
    @Deprecated
    @SdkDeprecated
    public static void outLogInfo(final BeforeDeleteRowEventArgs e, final IDataModel model) {}

    /**
     * Kept with an empty body; calling it has no effect.
     */
    @Deprecated
    public static void outLogInfo(final AfterDeleteRowEventArgs e, final IDataModel model) {}

    @SdkDeprecated
    public static void outLogInfo(final DynamicObject dataEntity) {
        final String entityId = dataEntity.getDataEntityType().getName();
        final StringBuilder sb = new StringBuilder();
        // Daily and public reimbursement bills log detail, invoice and account entry counts on one
        // line.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            sb.append("the data of before bill calling save operation, detail entries：");
            sb.append(expenseentryentity.size());

            DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
            sb.append("，invoiceentry：");
            sb.append(invoiceentry.size());
            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
            sb.append("，accountentry：");
            sb.append(accountentry.size());
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
            sb.append("the data of before bill calling save operation，tripentry：");
            sb.append(tripentry.size());
            // Per-trip detail counts go to a separate line, logged before the summary line.
            StringBuilder sbEntity = new StringBuilder();
            sbEntity.append("the data of before bill calling save operation，tripentry detail：");
            for (int i = 0; i < tripentry.size(); i++) {
                sbEntity.append("index：");
                sbEntity.append(i);
                sbEntity.append("，");
                sbEntity.append(tripentry.get(i).getDynamicObjectCollection("entryentity").size());
            }
            log.info(sbEntity.toString());
            DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
            sb.append("the data of before bill calling save operation，invoiceentry：");
            sb.append(invoiceentry.size());
            DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
            sb.append("the data of before bill calling save operation，accountentry：");
            sb.append(accountentry.size());
        }
        // Bill types matched by neither branch log an empty line.
        log.info(sb.toString());
    }

    /**
     * Kept with an empty body; calling it has no effect.
     */
    @Deprecated
    @SdkDeprecated
    public static void outLogInfo(final Set<Object> pkSet, final MainEntityType billEntityType) {}

    /**
     * 单据承担公司变化时，按单据类型刷新费用明细的税额，并刷新发票税额
     *
     * @param model         界面表单对象
     * @param costCompanyId 承担公司ID
     */
    @SdkDeprecated
    @Deprecated
    public static void costChageRefreshItemTaxAmount(IDataModel model, long costCompanyId) {
        // Dispatches on the entity name to the BillEntityType overload; card-grid trip bills match
        // no branch.
        String entityId = model.getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {//日常
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.DailyReimburse);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {//通用
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.PublicReimburse);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {//差旅
            costChageRefreshItemTaxAmount(model, costCompanyId, BillEntityType.TripReimburse);
        }
        // 刷新发票税额
        costChangeRefreshInvoiceTaxAmount(model, costCompanyId);
    }

/*
 * Recalculates input-tax fields on an expense bill's data model from its invoice header entries
 * ("invoiceentry") and invoice item entries ("invoiceitementry"). The entry point
 * costChageRefreshItemTaxAmount picks automatic or manual invoice mapping. In automatic mode,
 * refreshItem walks the parent rows and the per-item refreshItemTaxAndTaxAmount overloads, which
 * sum the tax of the invoices mapped to each detail row and write "taxrate" and "taxamount". A
 * per-company flag from KingdeeInvoiceCloudConfig decides whether the full invoice tax is taken or
 * only the offset part chosen by InvoiceOffsetUtils. Other static helpers refresh the head-level
 * tax fields, the invoice count and amount labels, and a manually entered row's tax rate after its
 * expense item changes.
 */

    /*
     * Logger used to record invoice rows skipped while refreshing invoice tax amounts.
     */

    /**
     * 根据单据费用承担重新计算发票分录抵扣税额
     *
     * @param model 单据数据模型
     */
    private static void costChangeRefreshInvoiceTaxAmount(IDataModel model, long costCompanyId) {
        // Read once for the whole loop; when false, every non-offset invoice row is written with
        // an empty rate string and a zero tax amount.
        boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // 获取发票分录
        DynamicObjectCollection invoiceEntries = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // 获取发票明细分录
        DynamicObjectCollection invoiceItemEntries = model.getDataEntity(true)
                .getDynamicObjectCollection("invoiceitementry");
        // Returns before any write, so existing values stay as they are when either collection is
        // empty.
        if (invoiceEntries.isEmpty() || invoiceItemEntries.isEmpty()) {
            log.info("发票信息或发票明细分录为空!");
            return;
        }
        int length = invoiceEntries.size();
        for (int index = 0; index < length; index++) {
            DynamicObject invoiceEntry = invoiceEntries.get(index);
            // Invoice items are linked to this header row by comparing their "invoiceheadentryid"
            // with this primary key.
            Long pkValue = (Long) invoiceEntry.getPkValue();
            // 获取和发票分录对应的一条或多条发票明细
            List<DynamicObject> relInvoiceItem = invoiceItemEntries.stream()
                    .filter(item -> pkValue.compareTo(item.getLong("invoiceheadentryid")) == 0)
                    .collect(Collectors.toList());
            // Only the first related item decides whether the invoice counts as offset, while all
            // related items feed the rates and the sum below.
            DynamicObject invoiceItemEntry = null;
            if (CollectionUtils.isNotEmpty(relInvoiceItem)) {
                invoiceItemEntry = relInvoiceItem.get(0);
            }
            if (invoiceItemEntry == null) {
                log.info("fentryid :" + pkValue + " 不存在对应的发票明细");
                // A header row without any item entry is logged and left unchanged.
                continue;
            }
            // Offset invoices keep their current values; only non-offset rows are rewritten.
            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceItemOffset(invoiceItemEntry);
            if (!invoiceOffset) {
                String allTaxRate = "";
                BigDecimal invoiceTaxAmount = BigDecimal.ZERO;
                if (isImportNonDeductionTaxAmount) {
                    // Percent format with at least one fraction digit, so a rate of 0.06 prints as
                    // "6.0%" and 0.095 as "9.5%".
                    NumberFormat df = DecimalFormat.getPercentInstance();
                    df.setMinimumFractionDigits(1);
                    // 查询发票明细中所有税率的集合
                    Set<String> taxRateSet = relInvoiceItem.stream().map(invoiceItem -> {
                        BigDecimal itemTaxRate = invoiceItem.getBigDecimal("invoiceitemtaxrate");
                        String format = df.format(itemTaxRate == null ? BigDecimal.ZERO : itemTaxRate);
                        // Strips a trailing dot, zeros and the percent sign: "6.0%" becomes "6",
                        // "10.0%" becomes "10", and "9.5%" becomes "9.5". Equal rates then
                        // collapse in the set.
                        return format.replaceAll("\\.*0*%", "");
                    }).collect(Collectors.toSet());
                    // 将税率集合转成字符串
                    allTaxRate = taxRateSet.stream().collect(Collectors.joining(","));
                    // 取发票明细中发票税额之和
                    invoiceTaxAmount = relInvoiceItem.stream()
                            .map(invoiceItem -> invoiceItem.getBigDecimal("invoiceitemtaxamout"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                // The row index equals the header row's position in invoiceEntries, so each result
                // lands on the row it was computed for.
                model.setValue("alltaxrate", allTaxRate, index);
                model.setValue("taxamount_invoice", invoiceTaxAmount, index);
            }
        }
    }

    /**
     * 根据单据费用承担重新计算单据的明细分录分配税额
     *
     * @param model
     */
    public static void costChageRefreshItemTaxAmount(IDataModel model, long costCompanyId, BillEntityType type) {
        // Bills whose entity lacks the "automapinvoice" property are always treated as manually
        // mapped.
        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        boolean autoInvoice = false;
        if (bill.containsProperty("automapinvoice")) {
            autoInvoice = bill.getBoolean("automapinvoice");
        }
        if (autoInvoice) {
            // 自动分摊模式
            Map<Long, Set<Long>> itemAutoMapInvoice = autoMapInvoiceMappingInfo(bill);
            if (!itemAutoMapInvoice.isEmpty()) {
                refreshItem(model, costCompanyId, itemAutoMapInvoice, type);
            }
        } else {
            // 非自动分摊模式：发票与费用明细的映射关系
            Map<Long, Set<Long>> ivoiceNonAutoMapItem = nonAutoMapItemMapingInfo(bill);
            if (!ivoiceNonAutoMapItem.isEmpty()) {
                // 按相同的明细集合合并发票后再计算
                Map<String, List<Long>> itemsAndInvoices = Maps.newHashMap();
                for (Map.Entry<Long, Set<Long>> entry : ivoiceNonAutoMapItem.entrySet()) {
                    // An invoice with no mapped items is skipped and takes part in no share.
                    if (entry.getValue() == null || entry.getValue().isEmpty())
                        continue;
                    String itemIds = StringUtils.join(entry.getValue(), ",");
                    List<Long> invoices = itemsAndInvoices.get(itemIds);
                    if (invoices == null) {
                        invoices = Lists.newArrayList();
                        itemsAndInvoices.put(itemIds, invoices);
                    }
                    invoices.add(entry.getKey());
                }
                for (Map.Entry<String, List<Long>> entry : itemsAndInvoices.entrySet()) {
                    String itemIds = entry.getKey();
                    List<Long> items = null;
                    // Rebuilds the item id list from the grouping key; a single id has no comma
                    // and is parsed directly.
                    if (itemIds.contains(",")) {
                        items = Arrays.stream(itemIds.split(",")).map(v -> Long.parseLong(v))
                                .collect(Collectors.toList());
                    } else {
                        items = Lists.newArrayList(Long.parseLong(itemIds));
                    }
                    refreshTaxAmountShare(model, costCompanyId, entry.getValue(), items, type);
                }
            }
        }
    }

    /**
     * @param model
     * @param costCompanyId
     * @param itemMapInvoice
     * @param type
     */
    public static void refreshItem(IDataModel model, long costCompanyId,
                                   Map<Long, Set<Long>> itemMapInvoice, BillEntityType type) {

        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        // The import flag depends on the cost-bearing company and is read once for all rows.
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        if (type == BillEntityType.TripReimburse) {// 行程单特殊处理

            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            // The current trip row is saved because each trip row is made current while its items
            // are refreshed; it is restored afterwards so the user's selection is unchanged.
            int currParentIndex = model.getEntryCurrentRowIndex("tripentry");
            for (int parentIndex = 0; parentIndex < tripColl.size(); parentIndex++) {
                model.setEntryCurrentRowIndex("tripentry", parentIndex);
                refreshItemTaxAndTaxAmount(bill, (DynamicObject) tripColl.get(parentIndex), type, itemMapInvoice, model,
                        isImportNonDeductionTaxAmout, parentIndex);
            }
            model.setEntryCurrentRowIndex("tripentry", currParentIndex);

        } else {

            // Non-trip bills hold detail rows directly, so the bill itself acts as the parent and
            // the parent index is 0.
            refreshItemTaxAndTaxAmount(bill, bill, type, itemMapInvoice, model, isImportNonDeductionTaxAmout, 0);
        }
    }

    /**
     * 刷新父分录下明细的进项税信息
     *
     * @param bill
     * @param entryParent
     * @param type
     * @param itemMapInvoice
     * @param model
     * @param isImportNonDeductionTaxAmout
     * @param parentIndex
     */
    private static void refreshItemTaxAndTaxAmount(DynamicObject bill, DynamicObject entryParent, BillEntityType type,
                                                   Map<Long, Set<Long>> itemMapInvoice, IDataModel model,
                                                   boolean isImportNonDeductionTaxAmout, int parentIndex) {

        // Detail rows sit under the entry key given by the bill type; each row is refreshed by the
        // per-item overload.
        DynamicObjectCollection items = entryParent.getDynamicObjectCollection(type.getItemKey());
        for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
            refreshItemTaxAndTaxAmount(bill, entryParent, type, itemMapInvoice, model, isImportNonDeductionTaxAmout,
                    parentIndex, itemIndex);
        }
    }

    /**
     * 刷新明细的税率、税额信息
     *
     * @param bill
     * @param entryParent
     * @param type
     * @param itemMapInvoice
     * @param model
     * @param isImportNonDeductionTaxAmout
     * @param parentIndex
     * @param itemIndex
     */
    public static void refreshItemTaxAndTaxAmount(DynamicObject bill, DynamicObject entryParent, BillEntityType type,
                                                  Map<Long, Set<Long>> itemMapInvoice, IDataModel model,
                                                  boolean isImportNonDeductionTaxAmout, int parentIndex, int itemIndex) {

        DynamicObjectCollection items = entryParent.getDynamicObjectCollection(type.getItemKey());
        DynamicObject item = items.get(itemIndex);
        // Rows that are null or have no mapped invoices are left untouched.
        if (item == null) {
            return;
        }
        Set<Long> invoiceHeadIds = itemMapInvoice.get(item.getPkValue());
        if (invoiceHeadIds == null) {
            return;
        }

        // Sums the tax of every invoice item whose header id is mapped to this row; with no
        // matching items the sum is zero.
        BigDecimal invoiceTaxAmout = bill.getDynamicObjectCollection("invoiceitementry").stream()
                .filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal taxRate = BigDecimal.ZERO;
        // A rate is used only when all matched items share one value. Rates {0.06, 0.09} leave the
        // rate at 0. BigDecimal equality counts scale, so 0.06 and 0.060 are two rates.
        Set<BigDecimal> taxRates = bill.getDynamicObjectCollection("invoiceitementry").stream()
                .filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                .map(v -> v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
        if (taxRates.size() == 1) {
            taxRate = taxRates.iterator().next();
        }
        // When the full tax is not imported, only offset items count. For example, a total of 9
        // with 6 offset gives taxamount 6 and rate 0, while 6 of 6 offset keeps the single rate.
        if (!isImportNonDeductionTaxAmout) {
            // 进项税不导入时，只取抵消部分的发票明细税额
            Stream<DynamicObject> offsetInvoiceItem = InvoiceOffsetUtils.getOffsetInvoiceItem(
                    bill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds);

            BigDecimal reInvoiceTaxAmount = offsetInvoiceItem.map(v -> v.getBigDecimal("invoiceitemtaxamout"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // 抵消部分税额与全部税额不等或为0时，税率置为0
            if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0)
                taxRate = BigDecimal.ZERO;
            // update taxamount
            invoiceTaxAmout = reInvoiceTaxAmount;
        }
        // update taxrate and taxamount
        model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)), itemIndex, parentIndex);
        // The item rate is stored as a fraction and written times 100, so 0.06 becomes 6.00; the
        // row is addressed by item index within the parent row.
        model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
    }

    /**
     * Head-level variant: it uses every invoice item on the bill without a mapping filter and
     * writes the header "taxrate" and "taxamount".
     */
    public static void refresh(IDataModel model, Long costCompanyId) {
        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        BigDecimal invoiceTaxAmout = bill.getDynamicObjectCollection("invoiceitementry").stream()
                .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal taxRate = BigDecimal.ZERO;
        Set<BigDecimal> taxRates = bill.getDynamicObjectCollection("invoiceitementry").stream()
                .map(v -> v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
        // As in the row version, a rate is kept only when exactly one distinct rate exists; none
        // or several give 0.
        if (taxRates.size() == 1) {
            taxRate = taxRates.iterator().next();
        }
        if (!isImportNonDeductionTaxAmout) {
            BigDecimal reInvoiceTaxAmount = InvoiceOffsetUtils
                    .getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry"))
                    .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // The rate is cleared unless the offset tax equals the full tax and is non-zero; the
            // offset tax then replaces the total.
            if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0)
                taxRate = BigDecimal.ZERO;
            // update taxamount
            invoiceTaxAmout = reInvoiceTaxAmount;
        }
        // update taxrate
        model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)));
        model.setValue("taxamount", invoiceTaxAmout);
    }

    /**
     * 刷新明细的税率、税额信息
     */
    public static void refreshItemTaxAndTaxAmount(IFormView view, DynamicObject item,
                                                  Map<Long, Set<Long>> itemMapInvoice, boolean isImportNonDeductionTaxAmout, int parentIndex,
                                                  int itemIndex) {

        // View-based variant for one detail row; it also reads invoice items from the parent page
        // when one is open.
        if (item == null) {
            return;
        }
        Set<Long> invoiceHeadIds = itemMapInvoice.get(item.getPkValue());
        if (invoiceHeadIds == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject bill = (DynamicObject) view.getModel().getDataEntity(true);
        // Only rows whose "offset" field is true are recalculated; other rows keep their tax
        // values.
        Boolean itemOffset = (Boolean) model.getValue("offset", itemIndex, parentIndex);
        if (itemOffset) {
            BigDecimal invoiceTaxAmout = bill.getDynamicObjectCollection("invoiceitementry").stream()
                    .filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                    .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal taxRate = BigDecimal.ZERO;
            Set<BigDecimal> taxRates = bill.getDynamicObjectCollection("invoiceitementry").stream()
                    .filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                    .map(v -> v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
            // The parent page is looked up without plugins through the current form's parent page
            // id; the result may be null.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            // 父页面存在发票明细分录时，合并其中的税额和税率
            if (parentView != null && parentView.getModel().getProperty("invoiceitementry") != null) {
                DynamicObject headBill = (DynamicObject) parentView.getModel().getDataEntity(true);
                if (parentView.getModel().getDataEntityType().getProperty("invoiceitementry") != null) {
                    invoiceTaxAmout = invoiceTaxAmout.add(headBill.getDynamicObjectCollection("invoiceitementry")
                            .stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                            .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO));

                    taxRates.addAll(headBill.getDynamicObjectCollection("invoiceitementry").stream()
                            .filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
                            .map(v -> v.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet()));
                }

            }
            // The single-rate rule is applied after the parent page's rates are merged, so a
            // differing rate there also clears the rate.
            if (taxRates.size() == 1) {
                taxRate = taxRates.iterator().next();
            }
            if (!isImportNonDeductionTaxAmout) {
                // 进项税不导入时，只取抵消部分的发票明细税额
                BigDecimal reInvoiceTaxAmount = InvoiceOffsetUtils
                        .getOffsetInvoiceItem(bill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds)
                        .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // The offset part from the parent page is added as well, so total and offset cover
                // the same pages before they are compared.
                if (parentView != null) {
                    DynamicObject headBill = (DynamicObject) parentView.getModel().getDataEntity(true);
                    if (parentView.getModel().getDataEntityType().getProperty("invoiceitementry") != null) {
                        reInvoiceTaxAmount = reInvoiceTaxAmount
                                .add(InvoiceOffsetUtils
                                        .getOffsetInvoiceItem(headBill.getDynamicObjectCollection("invoiceitementry"),
                                                invoiceHeadIds)
                                        .map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add)
                                        .orElse(BigDecimal.ZERO));
                    }
                }
                // 抵消部分税额与全部税额不等或为0时，税率置为0
                if (invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0
                        || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0)
                    taxRate = BigDecimal.ZERO;
                // update taxamount
                invoiceTaxAmout = reInvoiceTaxAmount;
            }
            // update taxrate
            model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)), itemIndex, parentIndex);
            // Same scaling as the model-based overload: a fraction rate is stored times 100 on the
            // row under parentIndex.
            model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
        }

    }

    /**
     * 更新发票数量和发票总价文案
     *
     * @param view
     */
    @Deprecated
    @SdkDeprecated
    public static void updateInvoiceLabel(IFormView view) {
        DynamicObject dataEntity = (DynamicObject) view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // The count is the sum of each header row's "count" field, not the number of header rows.
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream()
                .map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // 根据单据头公司获取币别
        Object company = view.getModel().getValue("company");
        DynamicObject currency = null;
        // The currency is queried only when a header company is set; otherwise a null currency is
        // passed to the formatter.
        if (company != null) {
            Long currencyId = (Long) KingdeeInvoiceCloudConfig.getInvoiceCurrency(dataEntity);
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", currencyId)};
            currency = QueryServiceHelper.queryOne("bd_currency", "id,number,sign, amtprecision", qFilters);
        }
        Label countLab = view.getControl("lbl_invoicecount");
        Label amountLab = view.getControl("lbl_totalamount");
        // Either label may be absent from the form, and each missing one is skipped.
        if (countLab != null)
            countLab.setText(String.valueOf(invoiceCount));
        if (amountLab != null) {
            // The total is formatted for the current user with the currency found above.
            String formatMoneyByUser = AmountFormatsUtil
                    .formatMoneyByUser((long) RequestContext.get().getCurrUserId(), currency, invoiceTotalAmount);
            amountLab.setText(formatMoneyByUser);
        }
    }

    /**
     * 当明细行税额为0时，刷新该行税率为传入的税率
     */
    public static void updateIfTaxAmountZero(IDataModel dataModel, BigDecimal taxRate, int rowIndex) {
        // Uses compareTo so that 0.00 also counts as zero; the given rate is written as passed,
        // without scaling.
        BigDecimal rowTaxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
        boolean zero = BigDecimal.ZERO.compareTo(rowTaxAmount) == 0;
        if (zero) {
            dataModel.setValue("taxrate", taxRate, rowIndex);
        }
    }

    /**
     * 变更费用明细时刷新明细行税率：纳税人在税率和税额都为0或配置允许时刷新为项目税率，非纳税人税率置为0
     */
    public static void updateTaxWhenItemChange(IFormView view, IDataModel dataModel, BigDecimal itemTaxRate,
                                               int rowIndex, int parentIndex) {
        // Forms without both tax fields are left alone.
        if (dataModel.getProperty("taxrate") == null || dataModel.getProperty("taxamount") == null)
            return;
        String entityId = view.getEntityId();
        // Rows default to manual entry when the model has no "itemfrom" field.
        String itemFrom = ItemFrom.Manual.getValue();
        if (dataModel.getProperty("itemfrom") != null) {
            itemFrom = (String) dataModel.getValue("itemfrom", rowIndex, parentIndex);
        }
        if (!StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
            // 非手工录入的税率不允许被刷新
            return;
        }
        // Taxpayer status decides the branch: taxpayers may take the item's rate, while for others
        // the rate is forced to zero.
        boolean isTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(dataModel);
        boolean itemChangeTaxRate = ErStdConfig.isItemChangeTaxRate();
        if (isTaxPayer) {
            BigDecimal taxRate;
            BigDecimal taxAmount;
            // All three bill kinds read the current rate and amount the same way, addressed by row
            // and parent index.
            if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
            } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
            } else {
                taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex, parentIndex);
                taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentIndex);
            }
            // The item rate replaces the current one only when both rate and amount are zero, or
            // when the configuration allows item changes to reset the rate.
            if ((BigDecimal.ZERO.compareTo(taxRate) == 0 && BigDecimal.ZERO.compareTo(taxAmount) == 0
                    || itemChangeTaxRate)) {
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    // Trip bills write the rate under the parent row index; the other bill kinds
                    // write by row index only.
                    dataModel.setValue("taxrate", itemTaxRate, rowIndex, parentIndex);
                } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                    dataModel.setValue("taxrate", itemTaxRate, rowIndex);
                } else {
                    dataModel.setValue("taxrate", itemTaxRate, rowIndex);
                }
            }
        } else {
            // Non-taxpayers always get a zero rate on item change, regardless of the current
            // values.
            if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex, parentIndex);
            } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
            } else {
                dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
            }
        }

    }


/*
 * Provides static helpers that expense-bill form plugins use to keep invoice data in step with
 * expense rows. The helpers set each expense row's offset flag from the taxpayer status, the row's
 * source and the linked invoices. They switch the bill between automatic and manual invoice
 * mapping and maintain the manual relation rows in "invoiceandexpense". They also carry a currency
 * change on an invoice row across to its linked expense rows and invoices. Every method reads and
 * writes the caller's IDataModel or IFormView in place, so calls must come from the form whose
 * fields they name.
 */

/*
 * 发票工具类
 */

    /*
     * Logger used only by matches, which logs the text of each successful full match.
     */

    /**
     * 费用明细行变更时，按单据映射类型更新该行的抵销标记
     */
    public static void updateOffsetWhenItemChange(InvoiceBillMappingType mappingType,
            IFormView view, IDataModel dataModel, Boolean itemOffset, int rowIndex,
            int parentIndex) {
        // Entity id selects which bill-type branch below finds the expense row and its invoices.
        String entityId = view.getEntityId();
        // Bills without a company field are left untouched, because both branches read the
        // company.
        if (dataModel.getProperty("company") == null) {
            return;
        }
        // Reimbursement branch: offset becomes true only when the company is a deductible
        // taxpayer, the expense item allows offset and, for invoice-cloud rows, the linked
        // invoices allow it too.
        if (ErEntityTypeUtils.isReimBill(mappingType)) {
            if (dataModel.getProperty("itemfrom") == null) {
                return;
            }
            // The taxpayer check is computed once and shared by the manual and invoice-cloud
            // paths.
            boolean isTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(dataModel);
            String itemFrom = (String) dataModel.getValue("itemfrom", rowIndex, parentIndex);
            boolean offset = false;
            boolean invoiceOffset = true;
            // Manually added rows ignore invoice flags, and they stay false unless the company
            // parameter for manual expense offset is on.
            if (ItemFrom.Manual.getValue().equals(itemFrom)) {
                DynamicObject companyObj = (DynamicObject) dataModel.getValue("company");
                Boolean offsetOfExpense = SystemParamterUtil
                        .manuallyaddexpenseoffset((Long) companyObj.getPkValue());

                // 参数开启时，手工新增的费用行才按纳税人与费用项目判断是否抵销
                if (offsetOfExpense) {
                    // The unboxing of itemOffset happens only when isTaxPayer is true, so a null
                    // itemOffset fails only in that case.
                    offset = isTaxPayer && itemOffset;
                }
            }
            else {
                // Rows from any other source keep offset false, since invoiceOffset is only
                // combined inside this branch.
                if (ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                    // Trip bills keep expense rows in "entryentity" and daily or public bills keep
                    // them in "expenseentryentity"; the row primary key is what the invoice lookup
                    // matches on.
                    if (ErEntityTypeUtils.isTripReimburseBill(entityId)
                            || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                        DynamicObject entryEntity = dataModel.getEntryRowEntity("entryentity",
                                rowIndex, parentIndex);
                        Long tripItemEntryId = (Long) entryEntity.getPkValue();
                        invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(dataModel,
                                tripItemEntryId, view);
                    }
                    else {
                        if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
                            DynamicObject entryEntity = dataModel.getEntryRowEntity(
                                    "expenseentryentity", rowIndex, parentIndex);
                            Long tripItemEntryId = (Long) entryEntity.getPkValue();
                            invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(
                                    dataModel, tripItemEntryId, view);
                        }
                        else {
                            // Remaining bills are child forms that carry "enpenseid"; their
                            // invoices are read from the parent view and from this view's page
                            // cache.
                            if (ErCommonUtils.hasProperties(dataModel, "enpenseid")) {

                                Long expenseId = (Long) dataModel.getValue("enpenseid");

                                IFormView parentView = view.getParentView();
                                // The cache holds a JSON array of InvoiceItemEntryBO under
                                // "invoiceitementry" plus the expense id; an empty or missing
                                // value adds nothing.
                                String invoiceItemEntry = view.getPageCache().get("invoiceitementry" + expenseId);
                                List<InvoiceItemEntryBO> allRelInvoiceItem = new ArrayList<>();
                                if (StringUtils.isNotEmpty(invoiceItemEntry)) {
                                    List<InvoiceItemEntryBO> invoiceItemEntryBOs = JSONArray
                                            .parseArray(invoiceItemEntry, InvoiceItemEntryBO.class);
                                    allRelInvoiceItem.addAll(invoiceItemEntryBOs);
                                }
                                IDataModel parentModel = parentView.getModel();
                                // The parent's automapinvoice flag decides whether invoice items
                                // come from automatic or manual mapping; without those fields
                                // invoiceOffset stays true.
                                if (ErCommonUtils.hasProperties(parentModel, "invoiceitementry", "automapinvoice")) {
                                    boolean autoInvoice = (Boolean) parentModel.getValue("automapinvoice");
                                    List<DynamicObject> invoiceItem;
                                    if (autoInvoice) {
                                        invoiceItem = InvoiceUtils.getAutoInvoiceItemByItemId(parentModel, expenseId);
                                    } else {
                                        invoiceItem = InvoiceUtils.getNonAutoInvoiceItemByItemId(parentModel, expenseId);
                                    }
                                    invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceItem);
                                }
                                // 缓存中关联的发票明细只要有一条可抵销，该费用行即视为可抵销
                                if (ErStdConfig.getInvoicesCredits()) {
                                    // OR-ing keeps a true result from the parent model, so cached
                                    // items can only widen offset and never narrow it.
                                    invoiceOffset = invoiceOffset || allRelInvoiceItem.stream()
                                            .anyMatch(item -> item.getInvoiceItemOffset());
                                } else {
                                    invoiceOffset = invoiceOffset || allRelInvoiceItem.stream()
                                            .anyMatch(item -> item.getInvoiceCloudOffset());
                                }
                            }
                        }
                    }
                    // Example: taxpayer true, item offset true and invoices not offsettable gives
                    // false; all three true gives true.
                    offset = isTaxPayer && itemOffset && invoiceOffset;
                }
            }
            // The computed value is always written, including false, so an earlier true is cleared
            // when conditions no longer hold.
            dataModel.setValue("offset", offset, rowIndex, parentIndex);
        } //代扣代缴发票
        else if (WithholdingInvoiceMappingType.getInvoiceBillMappingType() == mappingType) {
            // Withholding bills copy the item's offset flag directly, but only when the
            // manual-expense-offset parameter is on; otherwise the row is left unchanged.
            DynamicObject companyObj = (DynamicObject) dataModel.getValue("company");
            Boolean offsetOfExpense = SystemParamterUtil
                    .manuallyaddexpenseoffset((Long) companyObj.getPkValue());
            if (offsetOfExpense) {
                dataModel.setValue("offset", itemOffset, rowIndex, parentIndex);
            }
        }
    }

    /**
     * 按视图取发票映射类型后更新抵销标记
     */
    public static void updateOffsetWhenItemChange(IFormView view, IDataModel dataModel,
            Boolean itemOffset, int rowIndex, int parentIndex) {
        // Resolves the mapping type from the view so callers need not know the bill type.
        InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(view);
        updateOffsetWhenItemChange(invoiceMappingType, view, dataModel, itemOffset, rowIndex,
                parentIndex);
    }

    /**
     * 切换费用承担公司时更新是否自动归集发票
     * 1.未启用发票云时关闭自动归集
     * 2.否则在没有发票时恢复字段默认值
     */
    public static void changeAutoInvoice(IDataModel model, IFormView view, Long costCompanyId) {
        // A null config means invoice cloud is not enabled for the cost company.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        //有的单据无自动归集发票字段
        if (model.getProperty("automapinvoice") != null) {
            // 更新是否自动归集发票值
            if (config == null) {
                // Returning here skips the billing pool check, so automatic mapping stays off.
                model.setValue("automapinvoice", false);
                return;
            } else{
                //已有发票的单据不进行自动归集变更
                if (ErCommonUtils.hasProperties(model, "invoiceentry") && model.getEntryRowCount("invoiceentry") > 0){
                    return;
                }
                // The control's BooleanProp default restores the field; if the control is absent,
                // the value is left as it was.
                FieldEdit control = (FieldEdit) view.getControl("automapinvoice");
                if (control != null) {
                    BooleanProp property = (BooleanProp) control.getProperty();
                    Object defaultValue = property.getDefaultValue();
                    model.setValue("automapinvoice", defaultValue);
                }
            }
            // 开票池允许导入且允许手工添加时不自动归集
            if (BillingPoolConfigUtils.enablePoolConfig(costCompanyId)) {
                // When pool import and manual add are both allowed, this overrides the default
                // just restored.
                BillingPoolConfigModel poolConfig = BillingPoolConfigUtils.queryPoolConfig(costCompanyId);
                if (poolConfig.canImport() && poolConfig.canManualAdd()) {
                    model.setValue("automapinvoice", false);
                }
            }
        }
    }

    /**
     * Builds an invoice-detail query for the current bill, or shows a tip and returns null when
     * invoice cloud is not enabled for the cost company.
     */
    @Deprecated
    public static QueryInvoiceDetailParam buildQueryInvoiceDetailParam(AbstractFormPlugin plugin, DynamicObject costCompany, Collection<String> serialNos) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        DynamicObject dataEntity = plugin.getView().getModel().getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        param.setBillType(entityName);
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(dataEntity.getPkValue()));
        Long invoiceOrgId = ErCommonUtils.getPk(costCompany);
        param.setOrgId(String.valueOf(invoiceOrgId));
        param.setSerialNos(new ArrayList<>(serialNos));

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "AbstractImportInvoicePlugin_10", "fi-er-formplugin"));
            return null;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();

        // Tax numbers and company names are stored as "="-joined lists and paired by position.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

        // Only complete pairs are kept: three tax numbers and two names give two CompanyInfo
        // entries.
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<QueryInvoiceDetailParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            QueryInvoiceDetailParam.CompanyInfo companyInfo = new QueryInvoiceDetailParam.CompanyInfo();
            companyInfo.setTaxNo(taxNoList.get(i));
            companyInfo.setName(companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        param.setCompanyInfo(companyInfos);
        return param;
    }

    /**
     * Returns the expense rows that take their invoices from the given parent row; the list is
     * empty when the bill has neither entry.
     */
    public static List<DynamicObject> getInvoiceFromThis(IDataModel model, Long expenseEntryId) {
        List<DynamicObject> splitLine = new ArrayList();
        IDataEntityProperty tripEntry = model.getDataEntityType().getProperties().get("entryentity");
        IDataEntityProperty expenseEntry = model.getDataEntityType().getProperties().get("expenseentryentity");

        DynamicObjectCollection expenseEntryCollection = null;
        // The trip entry is used only when billkind is "1"; otherwise the expense entry is used if
        // present.
        if (tripEntry != null && "1".equals(model.getValue("billkind"))) {
            expenseEntryCollection = model.getEntryEntity("entryentity");
        } else if (expenseEntry != null) {
            expenseEntryCollection = model.getEntryEntity("expenseentryentity");
        }
        if (expenseEntryCollection != null) {
            // A row matches when invoicefromparent is true and its splitline text equals the id,
            // for example "1001" for id 1001.
            splitLine = expenseEntryCollection.stream().filter(entry -> {
                return entry.getBoolean("invoicefromparent") && StringUtils.equals(entry.getString("splitline"), expenseEntryId.toString());
            }).collect(Collectors.toList());
        }
        return splitLine;
    }

    /**
     * Removes the manual invoice-to-expense relation rows that belong to any of the given expense
     * entry ids.
     */
    public static void deleteNonAutoInvoice(IDataModel model, Set<Long> expenseEntryId) {
        DynamicObjectCollection nonAutoRelations = model.getEntryEntity("invoiceandexpense");
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < nonAutoRelations.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) nonAutoRelations.get(i);
            if (expenseEntryId.contains(dynamicObject.getLong("expenseentryid"))) {
                int index = dynamicObject.getInt("seq");
                // The recorded index is the smaller of the row's seq value and its position i.
                indexs.add(Math.min(index, i));
            }
        }
        int[] collectIndex = indexs.stream().mapToInt(Integer::intValue).toArray();

        // Deletion is bracketed by beginInit and endInit, matching the other bulk edits of this
        // entry.
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", collectIndex);
        model.endInit();
    }

    /**
     * Adds one manual relation row per invoice head id, all linked to the same expense entry.
     */
    public static void createNonAutoInvoice(IDataModel model, Long expenseEntryId, Set<Long> invoiceHeadIdSet) {
        // Row indexes and new ids are produced in the same count, so the n-th id in set iteration
        // order pairs with the n-th created row.
        int[] indexArr = model.batchCreateNewEntryRow("invoiceandexpense", invoiceHeadIdSet.size());
        long[] ids = DBServiceHelper.genLongIds("invoiceandexpense", invoiceHeadIdSet.size());

        // 把发票关联的流水号同步到发票与费用的关系行
        DynamicObjectCollection invoiceentry = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // Maps each invoice row's primary key to its serial number so the matching relation row
        // can carry it.
        Map<Object, String> relationMap = new HashMap<>();
        if (invoiceentry != null && invoiceentry.size() > 0) {
            for (int i = 0; i < invoiceentry.size(); i++) {
                relationMap.put(invoiceentry.get(i).getPkValue(),
                        invoiceentry.get(i).getString("serialno"));
            }
        }

        int index = 0;
        model.beginInit();
        for (Long invoiceHeadId : invoiceHeadIdSet) {
            model.setValue("expenseentryid", expenseEntryId, indexArr[index]);
            model.setValue("invoiceentryid", invoiceHeadId, indexArr[index]);

            // Serial numbers are copied only when the bill has the "invoiceexpserialno" field and
            // the invoice head id is among the invoice rows.
            if (relationMap != null && !relationMap.isEmpty() &&
                    model.getProperty("invoiceexpserialno") != null &&
                    relationMap.get(invoiceHeadId) != null) {
                model.setValue("invoiceexpserialno", relationMap.get(invoiceHeadId), indexArr[index]);
            }

            // The generated id is set on the row entity so each relation row gets its own key.
            DynamicObject entryRowEntity = model.getEntryRowEntity("invoiceandexpense", indexArr[index]);
            entryRowEntity.set("id", ids[index]);
            index++;
        }
        model.endInit();
    }


    /**
     * Returns the expense-to-invoice relation for the bill's current mapping mode, as built by
     * InvoiceUtils2 from its cache.
     */
    public static Map<Long, Set<Long>> getInvoiceMappingItemRelation(IFormView view, IDataModel model) {
        boolean autoMapInvoice = false;
        // Without the automapinvoice field the bill is treated as manual mapping.
        if (model.getProperty("automapinvoice") != null) {
            autoMapInvoice = ((Boolean) model.getValue("automapinvoice")).booleanValue();
        }

        Map<Long, Set<Long>> relationMap = null;

        if (autoMapInvoice) {
            relationMap = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
        } else {
            relationMap = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        }

        return relationMap;
    }

    /**
     * 已过期
     */
    @Deprecated
    public static Map<Long, Set<Long>> getParentInvoiceMapping(IFormView view,
            Map<Long, Set<Long>> invoiceItemMap) {
        // Always returns null.
        return null;
    }


    /**
     * Always returns null; its arguments are ignored.
     */
    @Deprecated
    public static Map<Long, Set<Long>> getSplitInvoiceMapping(IDataModel model,
            Map<Long, Set<Long>> invoiceItemMap, String cacheKey) {
        return null;
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public static void clearCacheRelation() {
    }

    /**
     * Locks the given fields once any invoice row came from invoice cloud, and unlocks them
     * otherwise; bills without an invoice entry are left unchanged.
     */
    public static void updateAutomapinvoiceEnable(IFormView view, String... fields) {
        if (view.getModel().getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntrys = view.getModel().getEntryEntity("invoiceentry");
            boolean hasInvoice = invoiceEntrys != null && invoiceEntrys.stream().anyMatch(invoiceEntry -> StringUtils.equals(invoiceEntry.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue()));
            view.setEnable(!hasInvoice, fields);
        }
    }

    /**
     * Tests a full-string match of str against regex, compiling the pattern on every call.
     */
    private static boolean matches(String regex, String str) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        boolean result = matcher.matches();
        if (result) {
            log.info("regex {} 匹配 : {} ", regex, matcher.group());
        }
        return result;
    }

    /**
     * Marks the bill as having a currency difference when the invoices use any currency other than
     * the bill's own.
     */
    public static void lockCurrency(IFormView view, Set<Long> invoiceCurrencySet) {
        IDataModel model = view.getModel();
        // An empty set changes nothing, and the later iterator().next() needs at least one
        // element.
        if (invoiceCurrencySet.isEmpty()) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Long invoiceCurrency = invoiceCurrencySet.iterator().next();
        // 单据币别与发票币别相同，并且发票只有一种币别
        if (invoiceCurrency.equals(currency.getPkValue())
                && invoiceCurrencySet.size() == 1) {
            return;
        }
        // Example: a single invoice currency equal to the bill currency returned above; two
        // currencies, or one that differs, set iscurrency to true if that field exists.
        if (invoiceCurrencySet.size() >= 1 && model.getProperty("iscurrency") != null) {
            model.setValue("iscurrency", true);
        }
    }

    /**
     * 自动归集 与 非自动归集的切换逻辑
     */
    public static void toggleAutoMapInvoice(IFormView view, boolean isAutoMapInvoice) {
        // Automatic mapping hides the manual mapping and import buttons and shows "merge"; manual
        // mapping does the reverse.
        view.setVisible(!isAutoMapInvoice, new String[]{"mapinvoice", "importnotcreateitem",
                "mapinvoicebyinvoiceno"});
        view.setVisible(!isAutoMapInvoice, new String[]{"mapinvoiceentry",
                "mapinvoicebyinvoicenoentr"});
        view.setVisible(isAutoMapInvoice, new String[]{"merge"});
        showSingleLineImportInvoice(view, isAutoMapInvoice);
    }

    /**
     * Shows the single-line invoice import buttons only when invoiceSwitch is true; the Boolean is
     * unboxed, so it must not be null.
     */
    protected static void showSingleLineImportInvoice(IFormView view, Boolean invoiceSwitch) {
        String entryName = view.getEntityId();
        if (ErEntityTypeUtils.isDailyReimburseBill(entryName)) {
            // Daily reimbursement bills with specialbill "B" use "selectinvoicenomerge1" in place
            // of "selectinvoice"; the two are never visible together.
            boolean isShow = StringUtils.equals("B", (String)view.getModel().getValue("specialbill"));

            view.setVisible(!isShow && invoiceSwitch, new String[]{"selectinvoice"});
            view.setVisible(isShow && invoiceSwitch, new String[]{"selectinvoicenomerge1"});
        } else {
            view.setVisible(invoiceSwitch, new String[]{"selectinvoice"});
        }

        view.setVisible(invoiceSwitch, new String[]{"expenseimportinvoice"});
    }

    /**
     * 发票币别变更时，同步更新关联费用行与发票的币别
     */
    public static void changeInvoiceCurrency(IFormView view, ChangeData changeData) {

        IDataModel model = view.getModel();
        int rowIndex = changeData.getRowIndex();
        int parentRowIndex = changeData.getParentRowIndex();
        DynamicObject invoiceRow = model.getEntryRowEntity("invoiceentry",
                rowIndex, parentRowIndex);
        // The changed invoice row's primary key is the invoice head id used to find its expense
        // rows.
        Long invoiceHeadId = (Long) invoiceRow.getPkValue();
        // Expense rows linked to this invoice are found through getExpenseItemByInvoiceHeadIds.
        List<DetailExpenseModel> expenseItems = getExpenseItemByInvoiceHeadIds(view,
                Collections.singleton(invoiceHeadId));

        // Bills without an "entrycurrency" field, or invoices with no linked expense rows, get no
        // currency change.
        if (model.getProperty("entrycurrency") != null) {
            if (expenseItems.isEmpty()) {
                return;
            }
            for (DetailExpenseModel expenseItem : expenseItems) {
                model.setValue("entrycurrency", changeData.getNewValue(),
                        expenseItem.getRowIndex(),
                        expenseItem.getParentIndex());
            }
            // Invoices linked to any of the updated expense rows are then found, so every invoice
            // sharing an expense row takes the same currency.
            Set<Long> expenseItemIds = expenseItems.stream()
                    .map(item -> (Long) item.getDynamicObject().getPkValue())
                    .collect(Collectors.toSet());
            Set<Long> invoiceIds = getInvoiceIdsOfItems(model, expenseItemIds);
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            for (int index = 0; index < invoiceEntry.size(); index++) {
                DynamicObject invoiceObj = (DynamicObject) invoiceEntry.get(index);
                if (invoiceIds.contains(invoiceObj.getPkValue())) {
                    // Each invoice currency write is bracketed by beginInit and endInit, then
                    // updateView refreshes that cell on screen.
                    model.beginInit();
                    model.setValue("invoicecurrency", changeData.getNewValue(), index);
                    model.endInit();
                    view.updateView("invoicecurrency", index);
                }
            }
        }

    }


/*
 * Collects expense rows tied to invoices, switches the invoice delete labels on a form, and keeps
 * the invoiceandexpense rows that link expense entries to invoice entries. unbindInvoices reads
 * the current item-to-expense mapping through getAutoMapInvoiceMappingInfoCache and
 * getChangeInvoiceItemCollCache. It writes that mapping out as explicit rows with
 * buildNonAutoInvoice and then clears the automatic link fields. The mapping is shared per thread
 * in ThreadCache under a caller-given key, so a cached map is reused until that key is removed.
 * unbindInvoiceAefTicket separately sends voucher save and delete calls to the invoice cloud
 * service, keyed by serial numbers.
 */

    /*
     * Records the exception from unbindInvoices and the error codes returned by the voucher save
     * and delete calls.
     */

    /**
     * Returns the expense rows whose primary keys appear in the id list looked up for the given
     * invoice heads, in entry order. Each row is wrapped with its row index and its parent trip
     * index, or -1 when the bill has no parent trip entry. An entity type matching none of the
     * branches, or an empty id list, yields an empty list.
     */
    public static List<DetailExpenseModel> getExpenseItemByInvoiceHeadIds(IFormView view, Set<Long> invoiceIdsSet) {
        IDataModel model = view.getModel();
        boolean autoInvoice = false;
        // automapinvoice is read only when the form declares it, so bills without that field
        // always take the non-automatic lookup.
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean)model.getValue("automapinvoice");
        }
        List<DetailExpenseModel> detailModels = new ArrayList();
        String entityId = view.getEntityId();
        List expenseItemIds;
        DynamicObjectCollection tripEntry;
        int parentIndex;
        DynamicObjectCollection expenseEntry;
        int index;
        // Each bill type keeps its expense rows in a different entry, so the entry name passed to
        // the automatic lookup and the entry scanned both change per branch.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "entryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }

            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }

            tripEntry = model.getEntryEntity("tripentry");

            // Trip bills nest expense rows under each trip row, so the inner index restarts at
            // zero for every trip and the pair (index, parentIndex) locates the row.
            for(parentIndex = 0; parentIndex < tripEntry.size(); ++parentIndex) {
                expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");

                for(index = 0; index < expenseEntry.size(); ++index) {
                    DynamicObject dynamicObject = (DynamicObject)expenseEntry.get(index);
                    // contains compares by equals on the primary key, so the ids in the list must
                    // be of the same boxed type as getPkValue returns for a row to match.
                    if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                        DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, index, parentIndex);
                        detailModels.add(expenseModel);
                    }
                }
            }
        } else if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)) {
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "expenseentryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }

            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }

            expenseEntry = model.getEntryEntity("expenseentryentity");

            for(index = 0; index < expenseEntry.size(); ++index) {
                DynamicObject dynamicObject = (DynamicObject)expenseEntry.get(index);
                if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                    DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, index, -1);
                    detailModels.add(expenseModel);
                }
            }
        } else if (ErEntityTypeUtils.isCheckingpayBill(entityId)) {
            if (autoInvoice) {
                expenseItemIds = getAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet, "entryentity");
            } else {
                expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);
            }

            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }

            expenseEntry = model.getEntryEntity("entryentity");

            for(index = 0; index < expenseEntry.size(); ++index) {
                DynamicObject dynamicObject = (DynamicObject)expenseEntry.get(index);
                if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                    DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, index, -1);
                    detailModels.add(expenseModel);
                }
            }
        } else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            // The card-grid trip bill never consults automapinvoice and always uses the
            // non-automatic lookup.
            expenseItemIds = getNonAutoItemIdByInvoiceHeadIds(model, invoiceIdsSet);

            if (CollectionUtils.isEmpty(expenseItemIds)) {
                return detailModels;
            }

            tripEntry = model.getEntryEntity("tripentry");

            for(parentIndex = 0; parentIndex < tripEntry.size(); ++parentIndex) {
                expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");

                for(index = 0; index < expenseEntry.size(); ++index) {
                    DynamicObject dynamicObject = (DynamicObject)expenseEntry.get(index);
                    if (expenseItemIds.contains(dynamicObject.getPkValue())) {
                        DetailExpenseModel expenseModel = new DetailExpenseModel(dynamicObject, index, parentIndex);
                        detailModels.add(expenseModel);
                    }
                }
            }
        }

        return detailModels;
    }

    /**
     * Shows one of the two invoice labels depending on delete, then hides both when later
     * conditions apply. The checks run in this order so that the withholding and empty-invoice
     * rules override the first choice. Forms whose entity type has no invoiceentry property are
     * left untouched.
     */
    public static void invoiceDeletePageRule(IFormView view, boolean delete) {
        IDataModel model = view.getModel();
        boolean flag = model.getDataEntity(true).getDataEntityType().getProperties().containsKey("invoiceentry");
        if (!flag) {
            return;
        }
        if (delete) {
            view.setVisible(Boolean.TRUE, new String[]{"lab_done_invoice"});
            view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
            view.setVisible(Boolean.TRUE, new String[]{"lab_delete_invoice"});
        }
        // A daily or public reimbursement with any withholding row hides both labels, whatever
        // delete says.
        if ((ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) && model.getEntryRowCount("withholdingentry") > 0) {
            view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
            view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
        }
        int invoiceEntrySize = model.getEntryRowCount("invoiceentry");
        // With no invoice rows there is nothing to delete or confirm, so both labels are hidden
        // last.
        if (0 == invoiceEntrySize) {
            view.setVisible(Boolean.FALSE, new String[]{"lab_delete_invoice"});
            view.setVisible(Boolean.FALSE, new String[]{"lab_done_invoice"});
        }
    }

    private static void changeDeleteInvoiceStatus(IPageCache pageCache, boolean status) {
        // Stores the flag as the text "true" or "false" in the page cache, which isDeleting parses
        // back.
        pageCache.put("is_deleting_invoice", String.valueOf(status));
    }

    public static boolean isDeleting(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String status = pageCache.get("is_deleting_invoice");
        // Boolean.parseBoolean yields false for a missing key, so a page that never set the flag
        // reads as not deleting.
        return Boolean.parseBoolean(status);
    }

    /**
     * Deletes the invoice row at rowInvoiceEntryIndexs. If automatic mapping is on, it first turns
     * the automatic mapping into explicit invoiceandexpense rows and switches automatic mapping
     * off. Any exception is caught, shown to the user as a tip and logged; model changes already
     * made before the exception are kept.
     */
    public static void unbindInvoices(IDataModel dataModel, IFormView view, int rowInvoiceEntryIndexs) {
        try {
            DynamicObject dataEntity = dataModel.getDataEntity(true);
            DynamicObject selectedInvoiceEntry = null;
            DynamicObjectCollection expenseList = dataEntity.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry");
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            if (dataModel.getProperty("automapinvoice") != null && (Boolean)dataModel.getValue("automapinvoice")) {
                // Reads the mapping through the thread cache and then removes the key at once, so
                // a later call in the same thread rebuilds from the current bill instead of
                // reusing this result.
                Map<Long, List<PropBo>> invoiceItemMap = getAutoMapInvoiceMappingInfoCache(dataEntity, "getAutoMapInvoiceMappingInfoCache");
                ThreadCache.remove("getAutoMapInvoiceMappingInfoCache");
                // With automatic mapping on but no mapping found, the method returns before the
                // row deletion at the end, so the invoice row stays.
                if (invoiceItemMap.isEmpty()) {
                    return;
                }

                Iterator entryIterator = invoiceItemMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<Long, List<PropBo>> entry = (Map.Entry)entryIterator.next();
                    // Each map entry becomes one batch of rows for its expense entry id, one row
                    // per PropBo in its list.
                    buildNonAutoInvoice(dataModel, (Long)entry.getKey(), (List)entry.getValue());
                }

                DynamicObject invoiceItem;
                if (invoiceItemList != null && invoiceItemList.size() > 0) {
                    Iterator invoiceItemIterator = invoiceItemList.iterator();

                    while(invoiceItemIterator.hasNext()) {
                        invoiceItem = (DynamicObject)invoiceItemIterator.next();
                        // Setting itementryid to 0 makes getChangeInvoiceItemCollCache skip these
                        // item rows on any later rebuild.
                        invoiceItem.set("itementryid", 0);
                    }
                }

                if (expenseList != null && expenseList.size() > 0) {
                    Iterator expenseIterator = expenseList.iterator();

                    while(expenseIterator.hasNext()) {
                        invoiceItem = (DynamicObject)expenseIterator.next();
                        // Clearing splitline and invoicefromparent stops the expense rows from
                        // copying mappings from another row on a later rebuild.
                        invoiceItem.set("splitline", "");
                        invoiceItem.set("invoicefromparent", false);
                    }
                }

                dataModel.setValue("automapinvoice", false);
            }

            // The row is fetched only when the index is within the current invoice entry size; a
            // larger index skips the deletion.
            if (invoiceEntry != null && invoiceEntry.size() - 1 >= rowInvoiceEntryIndexs) {
                selectedInvoiceEntry = (DynamicObject)invoiceEntry.get(rowInvoiceEntryIndexs);
            }

            if (selectedInvoiceEntry != null) {
                dataModel.deleteEntryRow("invoiceentry", rowInvoiceEntryIndexs);
            }
        } catch (Exception e) {
            view.showTipNotification(ResManager.loadKDString("解绑过程发生异常，异常原因：代码报错。", "ErLoanBaseBillList_16", "fi-er-formplugin", new Object[0]));
            log.error("解绑过程发生异常", e);
        }

    }

    /**
     * Builds a map from invoice entry primary key to its serial number, keeping the first serial
     * seen when a key repeats. That map then serves as the serial-number fallback for item rows
     * that carry none of their own.
     */
    private static Map<Long, List<PropBo>> getAutoMapInvoiceMappingInfoCache(DynamicObject bill, String cacheKey) {
        Map<Long, String> invoiceIdAndSerialno = new HashMap();
        DynamicObjectCollection invoiceEntrys = bill.getDynamicObjectCollection("invoiceentry");
        Iterator iterator = invoiceEntrys.iterator();

        while(iterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)iterator.next();
            if (!invoiceIdAndSerialno.containsKey(dynamicObject.getPkValue())) {
                invoiceIdAndSerialno.put((Long) dynamicObject.getPkValue(), dynamicObject.getString("serialno"));
            }
        }

        Map<Long, List<PropBo>> invoiceItemMap = getChangeInvoiceItemCollCache(bill, invoiceIdAndSerialno, cacheKey);
        return invoiceItemMap;
    }

    /**
     * Returns a map from expense entry id to the invoice links of that entry, taken from
     * ThreadCache when the key is present. In that case the bill is not read at all. Only item
     * rows with a nonzero itementryid are grouped; each becomes a PropBo. Example: items with
     * itementryid 101 and heads 5 and 6 give {101: [5, 6]}.
     */
    public static Map<Long, List<PropBo>> getChangeInvoiceItemCollCache(DynamicObject bill, Map<Long, String> invoiceIdAndSerialno, String cacheKey) {
        Map<Long, List<PropBo>> invoiceItemMap = (Map) ThreadCache.get(cacheKey);
        if (invoiceItemMap != null) {
            return invoiceItemMap;
        } else {
            invoiceItemMap = Maps.newHashMap();
            if (bill.containsProperty("invoiceitementry")) {
                DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceitementry");
                Iterator itemIterator = invoiceItemColl.iterator();

                while(itemIterator.hasNext()) {
                    DynamicObject entry = (DynamicObject)itemIterator.next();
                    Long keyId = entry.getLong("itementryid");
                    if (keyId != 0L) {
                        List<PropBo> valueIds = (List)invoiceItemMap.get(keyId);
                        // A list is created only on the first item for a key; later items with the
                        // same itementryid append to it.
                        if (valueIds == null || valueIds.size() == 0) {
                            valueIds = Lists.newArrayList();
                            invoiceItemMap.put(keyId, valueIds);
                        }

                        PropBo propBo = new PropBo();
                        Long invoiceheadentryid = entry.getLong("invoiceheadentryid");
                        // A null or zero head id leaves the PropBo without an invoice entry id.
                        if (invoiceheadentryid != null && invoiceheadentryid != 0L) {
                            propBo.setInvoiceEntryId(invoiceheadentryid);
                        }

                        String invoiceitemserialno = entry.getString("invoiceitemserialno");
                        if (!StringUtils.isEmpty(invoiceitemserialno)) {
                            propBo.setSerialNo(invoiceitemserialno);
                        } else if (invoiceIdAndSerialno != null && !invoiceIdAndSerialno.isEmpty() && !StringUtils.isEmpty((String)invoiceIdAndSerialno.get(invoiceheadentryid))) {
                            propBo.setSerialNo((String)invoiceIdAndSerialno.get(invoiceheadentryid));
                        }

                        valueIds.add(propBo);
                    }
                }
            }

            if (bill.containsProperty("expenseentryentity")) {
                DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                Iterator expenseIterator = expenseEntrys.iterator();

                while(expenseIterator.hasNext()) {
                    DynamicObject expenseEntry = (DynamicObject)expenseIterator.next();
                    Long keyId = (Long) expenseEntry.getPkValue();
                    // An expense row marked invoicefromparent whose splitline is a numeric id
                    // already in the map gets the same links as that row. For example, with
                    // splitline "101" and 101 mapped to [5, 6], the row also maps to [5, 6].
                    if (Boolean.TRUE.equals(expenseEntry.getBoolean("invoicefromparent")) && !StringUtils.isBlank(expenseEntry.getString("splitline")) && StringUtils.isNumeric(expenseEntry.getString("splitline")) && invoiceItemMap.containsKey(expenseEntry.getLong("splitline"))) {
                        // The same list instance is stored under both keys, so changing one
                        // entry's list changes the other's.
                        invoiceItemMap.put(keyId, (List)invoiceItemMap.get(expenseEntry.getLong("splitline")));
                    }
                }
            }

            // An empty result is not cached, so the next call with this key scans the bill again.
            if (invoiceItemMap.isEmpty()) {
                return invoiceItemMap;
            } else {
                ThreadCache.put(cacheKey, invoiceItemMap);
                return invoiceItemMap;
            }
        }
    }

    /**
     * Creates one invoiceandexpense row for every pair of expense id and PropBo. For example, two
     * expense ids and three PropBo give six rows. Unlike buildNonAutoInvoice, it assigns no row
     * ids, and it writes the serial number only when the form has invoiceexpserialno.
     */
    public static void buildMapinfo(IDataModel model, Set<Long> itemIds, List<PropBo> invoiceItemInfo) {
        Iterator itemIdIterator = itemIds.iterator();

        while(itemIdIterator.hasNext()) {
            Long expenseEntryId = (Long)itemIdIterator.next();
            Iterator propIterator = invoiceItemInfo.iterator();

            while(propIterator.hasNext()) {
                PropBo propBo = (PropBo)propIterator.next();
                int newRowIndex = model.createNewEntryRow("invoiceandexpense");
                model.setValue("expenseentryid", expenseEntryId, newRowIndex);
                model.setValue("invoiceentryid", propBo.getInvoiceEntryId(), newRowIndex);
                if (model.getProperty("invoiceexpserialno") != null) {
                    model.setValue("invoiceexpserialno", propBo.getSerialNo(), newRowIndex);
                }
            }
        }

    }

    /**
     * Creates as many invoiceandexpense rows as there are PropBo entries, all linked to one
     * expense entry. A matching number of database ids is generated in the same call sequence.
     */
    public static void buildNonAutoInvoice(IDataModel model, Long expenseEntryId, List<PropBo> invoiceItemInfo) {
        int[] indexArr = model.batchCreateNewEntryRow("invoiceandexpense", invoiceItemInfo.size());
        long[] ids = DBServiceHelper.genLongIds("invoiceandexpense", invoiceItemInfo.size());
        // index walks indexArr and ids in step with the iterator, so row n gets PropBo n and
        // generated id n.
        int index = 0;

        PropBo propBo;
        for(Iterator propIterator = invoiceItemInfo.iterator(); propIterator.hasNext(); ++index) {
            propBo = (PropBo)propIterator.next();
            model.setValue("expenseentryid", expenseEntryId, indexArr[index]);
            model.setValue("invoiceentryid", propBo.getInvoiceEntryId(), indexArr[index]);
            if (model.getProperty("invoiceexpserialno") != null) {
                model.setValue("invoiceexpserialno", propBo.getSerialNo(), indexArr[index]);
            }

            DynamicObject entryRowEntity = model.getEntryRowEntity("invoiceandexpense", indexArr[index]);
            // The id is written directly on the row entity, so each row carries a preassigned
            // primary key.
            entryRowEntity.set("id", ids[index]);
        }

    }

    /**
     * Returns "ok", or the first failing error code from the save call, or the last failing error
     * code from the delete calls. Serial numbers still on the bill in memory are sent for saving
     * against each linked voucher. Serial numbers present only in the stored copy of the bill are
     * sent for deletion. Example: memory has A and B and the stored bill has A, B and C, so the
     * save call gets [A, B] and the delete call gets [C].
     */
    public static String unbindInvoiceAefTicket(DynamicObject dataEntity) {
        String res = "ok";
        List<String> serialNoArray = Lists.newArrayList();
        DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<String> serialNoList = Lists.newArrayList();
        DynamicObject invoice;
        Iterator iterator;

        iterator = invoiceentry.iterator();

        while(iterator.hasNext()) {
            invoice = (DynamicObject)iterator.next();
            // Keeps each distinct non-empty serial number once, in entry order.
            if (!StringUtils.isEmpty(invoice.getString("serialno")) && !serialNoList.contains(invoice.getString("serialno"))) {
                serialNoList.add(invoice.getString("serialno"));
            }
        }

        // Loads the stored version of the bill with only the fields needed here, to compare its
        // invoice serials with those in memory.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDataEntityType().getName(), "id,billno,costcompany,company,noinvoice,invoiceentry.id,invoiceentry.serialno");
        if (bill != null && bill.getDynamicObjectCollection("invoiceentry") != null && bill.getDynamicObjectCollection("invoiceentry").size() > 0) {
            Iterator billEntryIterator = bill.getDynamicObjectCollection("invoiceentry").iterator();

            while(billEntryIterator.hasNext()) {
                DynamicObject invoiceentryObject = (DynamicObject)billEntryIterator.next();
                // A stored serial is kept only when it is absent from the in-memory list, which
                // yields the invoices removed since the bill was stored.
                if (!StringUtils.isEmpty(invoiceentryObject.getString("serialno")) && !serialNoList.contains(invoiceentryObject.getString("serialno")) && !serialNoArray.contains(invoiceentryObject.getString("serialno"))) {
                    serialNoArray.add(invoiceentryObject.getString("serialno"));
                }
            }
        }

        // costCompanyId stays 0 when the bill has no cost company.
        Long costCompanyId = 0L;
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        if (costCompany != null) {
            costCompanyId = (Long)costCompany.getPkValue();
        }

        List<String> expenseIds = Lists.newArrayList();
        expenseIds.add(dataEntity.getPkValue().toString());
        QFilter idFilter = new QFilter("sourcebillid", "=", dataEntity.getPkValue());
        // Finds the vouchers generated from this bill by its source bill id; each tracker row
        // supplies a voucher id.
        DynamicObjectCollection voucherDaps = QueryServiceHelper.query("ai_daptracker", "billtype, sourcebillid, voucherid", new QFilter[]{idFilter});
        if (!serialNoList.isEmpty() && voucherDaps != null && voucherDaps.size() > 0) {
            iterator = voucherDaps.iterator();

            while(iterator.hasNext()) {
                DynamicObject voucherDap = (DynamicObject)iterator.next();
                QFilter voucherIdFilter = new QFilter("id", "=", voucherDap.getLong("voucherid"));
                DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id, billno, period.number, bizdate, bookeddate", new QFilter[]{voucherIdFilter});
                // A save call is made only for tracker rows whose voucher still exists in
                // gl_voucher.
                if (voucher != null) {
                    Map<String, Object> param = new HashMap();
                    param.put("voucherId", voucherDap.getLong("voucherid"));
                    param.put("entityName", dataEntity.getDataEntityType().getName());
                    param.put("expenseIdArray", expenseIds);
                    param.put("serialNoList", serialNoList);
                    param.put("costCompanyId", costCompanyId);
                    SaveVoucherResp saveVoucherResp = InvoiceSwitchService.getInstanceService().saveVoucherToInvoiceCloud(param);
                    log.info("----调用生成凭证接口结果----{}", saveVoucherResp != null ? saveVoucherResp.getErrcode() : "null");
                    // A null response counts as success; any code other than "0000" ends the
                    // method at once, so later vouchers and all deletions are skipped.
                    if (saveVoucherResp != null && !"0000".equals(saveVoucherResp.getErrcode())) {
                        res = saveVoucherResp.getErrcode();
                        return res;
                    }
                }
            }
        }

        if (!serialNoArray.isEmpty() && voucherDaps != null && voucherDaps.size() > 0) {
            DynamicObject voucher;
            iterator = voucherDaps.iterator();

            // Deletion does not check gl_voucher and runs for every tracker row.
            while(iterator.hasNext()) {
                voucher = (DynamicObject)iterator.next();
                Map<String, Object> param = new HashMap();
                param.put("entityName", dataEntity.getDataEntityType().getName());
                param.put("serialNoArray", serialNoArray);
                param.put("expenseIdArray", expenseIds);
                param.put("costCompanyId", costCompanyId);
                param.put("voucherId", voucher.getLong("voucherid"));
                DeleteVoucherResp deleteVoucherResp = InvoiceSwitchService.getInstanceService().deleteVoucherInInvoiceCloud(param);
                log.info("----调用删除凭证接口结果----{}", deleteVoucherResp != null ? deleteVoucherResp.getErrcode() : "null");
                if (deleteVoucherResp != null && !"0000".equals(deleteVoucherResp.getErrcode())) {
                    // A failing code is recorded but the loop goes on, so a later failure replaces
                    // an earlier one.
                    res = deleteVoucherResp.getErrcode();
                }
            }
        }

        return res;
    }

    /**
     * Sets isovercheck on the given row only when the form has that field. If expenseItem is a
     * DynamicObject with a noinvoice property, isovercheck becomes its negation; otherwise
     * defaultValue is used. A non-null expenseItem must be a DynamicObject, since it is cast
     * without a check.
     */
    public static void setOverCheckByExpenseItem(IDataModel model, Object expenseItem, int rowIndex, int parentRowIndex, boolean defaultValue) {
        if (model.getProperty("isovercheck") != null) {
            if (expenseItem != null && ((DynamicObject)expenseItem).containsProperty("noinvoice")) {
                boolean isNoInvoice = ((DynamicObject)expenseItem).getBoolean("noinvoice");
                model.setValue("isovercheck", !isNoInvoice, rowIndex, parentRowIndex);
            } else {
                model.setValue("isovercheck", defaultValue, rowIndex, parentRowIndex);
            }

        }
    }

}
