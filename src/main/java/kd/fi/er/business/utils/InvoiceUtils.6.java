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
package kd.fi.er.business.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceUtils {

    /**
     * Logger used to record invoice rows skipped while refreshing invoice tax amounts.
     */
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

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

}
