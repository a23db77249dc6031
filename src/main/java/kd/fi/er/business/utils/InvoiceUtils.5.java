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
package kd.fi.er.business.utils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.er.business.invoicecloud.validate.DefaultInvoiceValidateService;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateItem;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static utility; the only shared state is the class logger, so every method works only
 * on the bill objects and model passed in.
 */
public class InvoiceUtils {
    /**
     * Shared by the rounding pass, which logs the configured threshold and any failure to read it,
     * and by the save and delete diagnostics.
     */
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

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
            // This branch maps no item_approve_tax, so the row pass returns zero at its key check
            // and leaves the write-off rows unchanged. With no item_approve_amount either,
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
     * so each row pass returns zero without touching rows. In the trip branch that zero also ends
     * the loop at the next trip's zero check.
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
        // Both the tax and the approve-tax field names are required. If either is missing or
        // blank, the method returns zero with no row changed, so callers cannot tell this case
        // from a fully cleared difference.
        String taxKey = keyMap.get("item_tax_amount");
        String approveTaxKey = keyMap.get("item_approve_tax");
        if (null == taxKey || taxKey.trim().isEmpty() || approveTaxKey == null || approveTaxKey.trim().isEmpty()) {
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
            BigDecimal approveTax = item.getBigDecimal(approveTaxKey);

            // A row with enough tax absorbs the whole remainder. Otherwise its tax, and its
            // approve tax if that property exists, drop to zero and the rest moves on. Example:
            // difference 0.03, row A tax 0.02 becomes 0 and 0.01 remains; row B tax 5.00 becomes
            // 4.99 and the difference is zero.
            if (taxAmount.compareTo(difference) >= 0) {
                item.set(taxKey, taxAmount.subtract(difference));
                if(item.containsProperty(approveTaxKey)) {
                    // Approve tax is reduced by the same amount as tax, not in proportion to it,
                    // so the two stay the same distance apart on a row that absorbs the whole
                    // remainder.
                    item.set(approveTaxKey, approveTax.subtract(difference));
                }
                difference = BigDecimal.ZERO;
            } else {
                difference = difference.subtract(taxAmount);
                item.set(taxKey, BigDecimal.ZERO);
                if(item.containsProperty(approveTaxKey)) {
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
}
