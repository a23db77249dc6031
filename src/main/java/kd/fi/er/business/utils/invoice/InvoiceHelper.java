/*
 * Maintains the links between expense rows and invoice rows on a reimbursement form, and then
 * recomputes the fields that depend on those links. selectRelateInvoice is the entry point. It
 * collects the invoices already linked to the chosen expenses, removes those expenses' rows from
 * the "invoiceandexpense" entry, and writes one new relation row for every expense and invoice
 * pair. It then clears the relation cache and refreshes the data. The refresh runs in a fixed
 * order: expense rows first, then invoice offset fields, which read back the expense values just
 * written, then each invoice's current expense amount. The other methods collapse the invoice
 * container and set the billing pool attachment text, button visibility and row locks.
 */
package kd.fi.er.business.utils.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceHelper {

    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private InvoiceHelper() {
    }

    /**
     * 选择发票进行保存
     * @param view
     * @param mappingType
     * @param invoiceIds
     * @param expenseModels
     */
    public static final void selectRelateInvoice(IFormView view, InvoiceBillMappingType mappingType, List<Long> invoiceIds, List<DetailExpenseModel> expenseModels){
        IDataModel dataModel = view.getModel();
        //消费id
        List<Long> expenseIds = expenseModels.stream().map(expense -> (Long) expense.getDynamicObject().getPkValue()).collect(Collectors.toList());

        Set<Long> expenseIdSet = expenseIds.stream().collect(Collectors.toSet());
        // The old relations must be read before deleteOldInvoiceRelation runs, or the previously
        // linked invoices could no longer be found.
        List<InvoiceRelation> oldInvoiceRelations = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_EXPENSE, expenseIdSet);

        Set<Long> invoiceIdSet_old = new HashSet<>();
        if(CollectionUtils.isNotEmpty(oldInvoiceRelations)){
            // This is the union of the invoice ids on the other side of every old relation. It
            // stays empty when the expenses had no links.
            invoiceIdSet_old = oldInvoiceRelations.stream().flatMap(oldInvoiceRelation -> oldInvoiceRelation.getOtherViewIds().stream()).collect(Collectors.toSet());
        }

        //所有需要更新的发票id
        Set<Long> needUpdateInvoiceId = new HashSet<>();
        // Both new and old invoices are refreshed, so an invoice that loses its link is also
        // recomputed. Example: old links {10,11} and new selection {11,12} give a refresh set of
        // {10,11,12}.
        needUpdateInvoiceId.addAll(invoiceIds);
        needUpdateInvoiceId.addAll(invoiceIdSet_old);

        //删除已经做过的关联关系
        deleteOldInvoiceRelation(dataModel, "expenseentryid", expenseIds);

        // New rows are added only after the deletion, so the selection replaces the expenses'
        // earlier links rather than adding to them.
        buildInvoiceRelation(dataModel, expenseIds, invoiceIds);
        //清理选过的关联关系缓存
        InvoiceUtils2.clearCacheRelation();
        // This must come after the relation rows are rebuilt, because refreshInvoiceOffset reads
        // the relations back through InvoiceUtils2.getInvoiceRelation.
        refreshInvoiceData(view, mappingType, expenseModels, invoiceIds, needUpdateInvoiceId);
    }

    /**
     * 删除旧的关联关系
     * @param dataModel
     * @param ids
     */
    public static void deleteOldInvoiceRelation(IDataModel dataModel, String fieldKey, List<Long> ids) {
        // 删除旧的关联关系
        DynamicObjectCollection relationEntry = dataModel.getEntryEntity("invoiceandexpense");
        // Indexes are collected first and deleted in one call, so removing rows never shifts the
        // positions still being scanned.
        List<Integer> deleteIndexList = new ArrayList<>();
        for (int index = 0; index < relationEntry.size(); index++) {
            DynamicObject relationEntity = (DynamicObject) relationEntry.get(index);
            // Each row's fieldKey value is matched against ids with List.contains, which scans the
            // whole list for every row.
            long id = relationEntity.getLong(fieldKey);
            if (ids.contains(id)) {
                deleteIndexList.add(index);
            }
        }
        // When no row matches, the model is left untouched.
        if (CollectionUtils.isNotEmpty(deleteIndexList)) {
            int[] deleteIndexs = deleteIndexList.stream().mapToInt(Integer::intValue).toArray();
            // The deletion is wrapped in beginInit and endInit, and these two calls must stay
            // paired.
            dataModel.beginInit();
            dataModel.deleteEntryRows("invoiceandexpense", deleteIndexs);
            dataModel.endInit();
        }
    }

    /**
     * Appends one relation row for every expense and invoice pair, in expense-major order. For
     * example, 2 expenses and 3 invoices give 6 rows: e1 with i1, i2, i3, then e2 with i1, i2, i3.
     * Existing rows are kept, so callers delete stale links first.
     */
    public static void buildInvoiceRelation(IDataModel model, List<Long> expenseEntryIds,
                                            List<Long> invoiceEntryIds) {
        int count = expenseEntryIds.size() * invoiceEntryIds.size();
        // If either list is empty the product is zero, and the method returns before any id is
        // generated or row is added.
        if (count == 0) {
            return;
        }

        // A single batch of global ids is sized exactly to the pair count. idIndex walks through
        // it so every new row gets a distinct id.
        long[] ids = DB.genGlobalLongIds(count);
        DynamicObjectCollection relationEntry = model.getEntryEntity("invoiceandexpense");
        int idIndex = 0;
        for (int i = 0; i < expenseEntryIds.size(); i++) {
            Long expenseId = expenseEntryIds.get(i);
            for (int j = 0; j < invoiceEntryIds.size(); j++) {
                Long invoiceId = invoiceEntryIds.get(j);
                DynamicObject newRelation = relationEntry.addNew();
                newRelation.set("id", ids[idIndex++]);
                newRelation.set("expenseentryid", expenseId);
                newRelation.set("invoiceentryid", invoiceId);
            }
        }
        // The entry cache is refreshed once, after all rows have been added.
        model.updateEntryCache(relationEntry);
    }

    /**
     * 刷新发票
     * @param view
     * @param mappingType
     * @param expenseModels
     * @param invoiceEntryIds
     * @param needUpdateInvoiceId
     */
    public static void refreshInvoiceData(IFormView view, InvoiceBillMappingType mappingType, List<DetailExpenseModel> expenseModels, List<Long> invoiceEntryIds, Set<Long> needUpdateInvoiceId) {
        //1、刷新消费
        refreshExpenseInvoiceData(view, mappingType, expenseModels, invoiceEntryIds);
        //2、刷新是否抵扣字段,发票是否映射使用
        refreshInvoiceOffset( view, mappingType, needUpdateInvoiceId);

        // Runs last, over the full refresh set, so that old and new invoices both get their
        // current expense amount recomputed.
        RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(view,needUpdateInvoiceId);
    }

    /**
     * 刷新消费发票信息
     * @param view
     * @param mappingType
     * @param expenseModels
     * @param invoiceEntryIds
     */
    public static void refreshExpenseInvoiceData(IFormView view, InvoiceBillMappingType mappingType, List<DetailExpenseModel> expenseModels, List<Long> invoiceEntryIds) {
        IDataModel model = view.getModel();
        // Only expense rows whose pk is in this set are rewritten later. All other rows keep their
        // values.
        Set<Long> expenseIdSet = expenseModels.stream().map((expenseModel) -> (Long)expenseModel.getDynamicObject().getPkValue()).collect(Collectors.toSet());
        // With no mapping type, or a mapping whose expense entity is missing from the model,
        // nothing is changed.
        if (mappingType == null) {
            return;
        } else {
            IDataEntityProperty entryProp = model.getProperty(mappingType.expenseEntityKey);
            if (entryProp == null) {
                return;
            } else {
                DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
                Set<Long> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceIds();
                boolean taxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
                String invoiceNoStr = "";
                String invoiceCodeStr = "";
                Long invoicetypeId = 0L;
                Set<Long> invoiceTypeSet = new HashSet<>(1);
                boolean isSpecial = true;
                // The taxpayer flag is the offset used only when no invoice is selected. In that
                // case isSpecial becomes false, the type stays 0, the numbers stay empty and
                // itemfrom stays Manual.
                boolean invoiceOffset = taxPayer;

                String itemFrom = ItemFrom.Manual.getValue();
                if (CollectionUtils.isNotEmpty(invoiceEntryIds)) {
                    // When invoices are selected, the offset starts false. It becomes true as soon
                    // as one selected invoice can be offset while the taxpayer can deduct. Once it
                    // is true, the remaining invoices are no longer checked.
                    invoiceOffset = false;
                    List<String> invoiceNoList = new ArrayList<>();
                    List<String> invoiceCodeList = new ArrayList<>();

                    for (DynamicObject invoiceObject : invoiceEntry) {
                        Long pkValue = (Long)invoiceObject.getPkValue();
                        // Only invoiceentry rows whose pk was selected contribute. Selected ids
                        // that have no row in the entry are ignored.
                        if (invoiceEntryIds.contains(pkValue)) {
                            invoiceNoList.add(invoiceObject.getString("invoiceno"));
                            invoiceCodeList.add(invoiceObject.getString("invoicecode"));
                            Object invoiceTypeId = invoiceObject.getDynamicObject("invoicetype").getPkValue();
                            invoiceTypeSet.add((Long)invoiceTypeId);
                            // isSpecial stays true only if the type of every matched invoice is in
                            // the special-invoice set. One type outside the set turns it off.
                            if (isSpecial && !specialInvoiceTypes.contains(invoiceTypeId)) {
                                isSpecial = false;
                            }

                            if (taxPayer && !invoiceOffset) {
                                invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, pkValue);
                            }

                            // The source switches to InvoiceCloud as soon as at least one selected
                            // invoice is found in the entry.
                            itemFrom = ItemFrom.InvoiceCloud.getValue();
                        }
                    }

                    // Numbers and codes are joined in invoiceentry row order, not in the order of
                    // invoiceEntryIds.
                    invoiceNoStr = StringUtils.join(invoiceNoList, ",");
                    invoiceCodeStr = StringUtils.join(invoiceCodeList, ",");
                } else {
                    isSpecial = false;
                }

                // A type id is stored only when all matched invoices share one type. Types {5,5}
                // give 5, while {5,7} or no match leave 0.
                if (invoiceTypeSet.size() == 1) {
                    invoicetypeId = (Long)invoiceTypeSet.iterator().next();
                }

                Map<String, Object> data = new HashMap<>(5);
                data.put("invoiceOffset", invoiceOffset);
                data.put("isSpecial", isSpecial);
                data.put("invoicetypeId", invoicetypeId);
                // StringUtils.abbreviate trims to at most 129 characters, ending with "..." when
                // the joined text is longer.
                data.put("invoiceNoStr", StringUtils.abbreviate(invoiceNoStr, 129));
                data.put("invoiceCodeStr", StringUtils.abbreviate(invoiceCodeStr, 129));
                data.put("itemfrom", itemFrom);
                // The parent type decides where the expense rows live. They are either a subentry
                // under each row of a parent entry, or a top-level entry.
                IDataEntityType parentType = entryProp.getParent();
                DynamicObjectCollection allCols;
                if (parentType instanceof EntryType) {
                    allCols = model.getEntryEntity(parentType.getName());

                    // The same data map is applied to the expense subentry of every parent row.
                    // The id filter picks out the rows to change.
                    for (DynamicObject allCol : allCols) {
                        DynamicObjectCollection expenseCols = allCol.getDynamicObjectCollection(mappingType.expenseEntityKey);
                        updateExpenseDynColsInvoiceInfo(mappingType, expenseCols, expenseIdSet, data);
                    }
                } else {
                    allCols = model.getEntryEntity(mappingType.expenseEntityKey);
                    updateExpenseDynColsInvoiceInfo(mappingType, allCols, expenseIdSet, data);
                }

                // When the rows are a subentry, the cache is refreshed on the parent collection,
                // since allCols holds the parent rows.
                model.updateEntryCache(allCols);
                view.updateView(mappingType.expenseEntityKey);
            }
        }
    }

    /**
     * Writes the invoice-derived values into each selected expense row. The map keys must match
     * those put by refreshExpenseInvoiceData, because unboxing a missing Boolean here would throw
     * a NullPointerException.
     */
    public static void updateExpenseDynColsInvoiceInfo(InvoiceBillMappingType mappingType, DynamicObjectCollection expenseCols, Set<Long> expenseIdSet, Map<String, Object> data) {
        Boolean invoiceOffset = (Boolean)data.get("invoiceOffset");
        Boolean isSpecial = (Boolean)data.get("isSpecial");
        Long invoicetypeId = (Long)data.get("invoicetypeId");
        String invoiceNoStr = (String)data.get("invoiceNoStr");
        String invoiceCodeStr = (String)data.get("invoiceCodeStr");
        String itemfrom = (String)data.get("itemfrom");
        // The approve-tax formula is fetched once and reused for every row.
        AmountFunction formulaFunction = ErStdConfig.getApproveTaxFormulaFunction();

        for (DynamicObject expenseObj : expenseCols) {
            if (!expenseIdSet.contains(expenseObj.getPkValue())) {
                continue;
            }
            boolean expenseOffset = false;
            DynamicObject expenseItem = expenseObj.getDynamicObject(mappingType.itemKey);
            // If an expense has no item, its offset flag stays false, so the row is never
            // deductible.
            if (expenseItem != null) {
                expenseOffset = expenseItem.getBoolean(mappingType.itemOffsetKey);
            }

            // A row is deductible only when both the invoice side and the expense item allow it.
            boolean newOffset = invoiceOffset && expenseOffset;

            BigDecimal approveAmount = expenseObj.getBigDecimal(mappingType.approveAmountKey);
            BigDecimal taxAmount = expenseObj.getBigDecimal("taxamount");
            BigDecimal approveTax = expenseObj.getBigDecimal("approvetax");
            // Tax goes entirely to one side. With taxamount 13 and newOffset true, deductibletax
            // is 13 and iteminoutamount is 0. When newOffset is false, they are 0 and 13.
            BigDecimal deductibleTax = newOffset ? taxAmount : BigDecimal.ZERO;
            BigDecimal inoutAmount = newOffset ? BigDecimal.ZERO : taxAmount;

            // 是否抵扣
            expenseObj.set(mappingType.offsetKey, newOffset);
            // 抵扣税额
            expenseObj.set("deductibletax", deductibleTax);
            // 不抵扣税额
            expenseObj.set("iteminoutamount", inoutAmount);

            // Price depends on the deductible tax just chosen, so it must be computed after the
            // offset decision.
            BigDecimal price = (BigDecimal)formulaFunction.cal(approveAmount, deductibleTax, approveTax);
            expenseObj.set("price", price);
            // curprice is derived from the price written just above, using the row's exchange rate
            // and currency. This is why price is set first.
            BigDecimal curPrice = AmountUtils.refreshCurrAmount(expenseObj, "price", "exchangerate", "entrycurrency", mappingType.quoteTypeKey);
            expenseObj.set("curprice", curPrice);

            // The special flag, invoice type, numbers, codes and source are written identically to
            // every selected row.
            expenseObj.set(mappingType.specialKey, isSpecial);
            // 发票类型
            expenseObj.set("invoicetypeitem_id", invoicetypeId);
            // 发票号码
            expenseObj.set("invoiceno_entry", invoiceNoStr);
            // 发票代码
            expenseObj.set("invoicelink", invoiceCodeStr);
            // 来源
            expenseObj.set("itemfrom", itemfrom);

        }
    }

    /**
     * 刷新是否抵扣字段
     * @param view
     * @param mappingType
     * @param needUpdateInvoiceId
     */
    public static void refreshInvoiceOffset(IFormView view, InvoiceBillMappingType mappingType, Set<Long> needUpdateInvoiceId) {
        // Recomputes offset, deductible and non-deductible amounts on each affected invoice from
        // its related expenses, and always sets the mapping flag.
        IDataModel model = view.getModel();
        // When this configuration flag is off, only ismapexpense is written. The offset fields are
        // left as they were.
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        boolean taxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        for(DynamicObject invoiceEntity : invoiceEntry){
            Long invoiceId = (Long)invoiceEntity.getPkValue();
            // Invoices outside needUpdateInvoiceId are skipped, so unrelated rows keep their
            // values.
            if(needUpdateInvoiceId.contains(invoiceId)){
                //发票对应的消费
                InvoiceRelation invoiceRelation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_INVOICE, invoiceId, mappingType);

                boolean newOffset_invoice = false;
                BigDecimal deductibleTax_invoice = BigDecimal.ZERO;
                BigDecimal inoutAmount_invoice = BigDecimal.ZERO;

                // The flag is "1" when the invoice has any related expense and "0" otherwise. This
                // includes invoices whose links were just removed.
                String isMapExpense = (invoiceRelation == null) ? "0" : "1";

                if (invoiceCloudDeductible) {
                    if(invoiceRelation != null){
                        ItemInvoiceRelationEnum relationEnum = invoiceRelation.getRelationEnum();

                        if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum) {
                            // 一对一 更新发票抵扣字段为 消费费用是否抵扣字段
                            Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();

                            // The single linked expense supplies the offset flag and amounts. They
                            // are read from the model at that row's index and parent index.
                            DetailExpenseModel expenseModel = otherViewModels.iterator().next();
                            boolean expenseOffset = (boolean) model.getValue(mappingType.offsetKey, expenseModel.getRowIndex(), expenseModel.getParentIndex());
                            BigDecimal deductibleTax = (BigDecimal) model.getValue("deductibletax", expenseModel.getRowIndex(), expenseModel.getParentIndex());
                            BigDecimal inoutAmount = (BigDecimal) model.getValue("iteminoutamount", expenseModel.getRowIndex(), expenseModel.getParentIndex());
                            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                            newOffset_invoice = expenseOffset && invoiceOffset && taxPayer;
                            deductibleTax_invoice = newOffset_invoice ? deductibleTax : BigDecimal.ZERO;
                            // The non-deductible amount is copied from the expense as is, whatever
                            // the offset result.
                            inoutAmount_invoice = inoutAmount;
                        } else if (ItemInvoiceRelationEnum.IsOneForN == relationEnum) {
                            // 1对多 取第一个消费的是否抵扣字段
                            Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
                            // The expense is taken from a Set, so which one counts as the first
                            // follows the set's iteration order. The amounts come from the
                            // invoice's own taxamount_invoice.
                            DetailExpenseModel expenseModel = otherViewModels.iterator().next();
                            boolean expenseOffset = (boolean) model.getValue(mappingType.offsetKey, expenseModel.getRowIndex(), expenseModel.getParentIndex());
                            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                            BigDecimal invoiceTaxAmount = invoiceEntity.getBigDecimal("taxamount_invoice");

                            newOffset_invoice = expenseOffset && invoiceOffset && taxPayer;
                            deductibleTax_invoice = newOffset_invoice ? invoiceTaxAmount : BigDecimal.ZERO;
                            inoutAmount_invoice = newOffset_invoice ? BigDecimal.ZERO : invoiceTaxAmount;

                        } else if (ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                            // 多对1 更新发票抵扣字段为 其中一个消费能够抵扣 发票抵扣字段 同时 其中一个能够抵扣
                            Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
                            // The offset flags are OR-ed across all linked expenses. Deductible
                            // tax is summed only over expenses flagged for offset, while
                            // non-deductible amounts are summed over all of them. Example: expense
                            // A has offset true and deductible 6, expense B has offset false and
                            // inout 4. The result is deductible 6, inout 4, and offset true if the
                            // invoice and taxpayer allow it.
                            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                            for (DetailExpenseModel expenseModel : otherViewModels){
                                boolean expenseOffset = (boolean) model.getValue(mappingType.offsetKey, expenseModel.getRowIndex(), expenseModel.getParentIndex());
                                BigDecimal deductibleTax = (BigDecimal) model.getValue("deductibletax", expenseModel.getRowIndex(), expenseModel.getParentIndex());
                                BigDecimal inoutAmount = (BigDecimal) model.getValue("iteminoutamount", expenseModel.getRowIndex(), expenseModel.getParentIndex());

                                if(!newOffset_invoice){
                                    newOffset_invoice = expenseOffset && invoiceOffset && taxPayer;
                                }

                                if(expenseOffset){
                                    deductibleTax_invoice = deductibleTax_invoice.add(deductibleTax);
                                }
                                inoutAmount_invoice = inoutAmount_invoice.add(inoutAmount);
                            }
                        } else if (ItemInvoiceRelationEnum.IsNForN == relationEnum) {
                            // 多对多 更新发票抵扣字段为  其中一个消费能够抵扣 发票抵扣字段 和 其中一个消费能够抵扣
                            Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
                            // The offset is OR-ed across the expenses, but the invoice's whole tax
                            // amount goes to one side: deductible if any expense qualifies,
                            // non-deductible otherwise.
                            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                            BigDecimal invoiceTaxAmount = invoiceEntity.getBigDecimal("taxamount_invoice");
                            for (DetailExpenseModel expenseModel : otherViewModels){
                                boolean expenseOffset = (boolean) model.getValue(mappingType.offsetKey, expenseModel.getRowIndex(), expenseModel.getParentIndex());
                                if(!newOffset_invoice){
                                    newOffset_invoice = expenseOffset && invoiceOffset && taxPayer;
                                }
                            }
                            if (newOffset_invoice) {
                                deductibleTax_invoice = invoiceTaxAmount;
                            } else {
                                inoutAmount_invoice = invoiceTaxAmount;
                            }
                        }
                    }else{
                        // With no related expense, the offset comes from the invoice alone. The
                        // taxpayer condition is still applied by the write guard that follows.
                        boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                        BigDecimal invoiceTaxAmount = invoiceEntity.getBigDecimal("taxamount_invoice");
                        newOffset_invoice = invoiceOffset;
                        if(newOffset_invoice){
                            deductibleTax_invoice = invoiceTaxAmount;
                        }else{
                            inoutAmount_invoice = invoiceTaxAmount;
                        }
                    }
                }

                // The offset fields are written only when the configuration flag is on and the
                // taxpayer can deduct.
                if (invoiceCloudDeductible && taxPayer) {
                    // 是否抵扣
                    invoiceEntity.set("offset_invoice", newOffset_invoice);
                    // 抵扣金额
                    invoiceEntity.set("offsetamount", deductibleTax_invoice);
                    // 不抵扣金额
                    invoiceEntity.set("inoutamount", inoutAmount_invoice);
                }

                // 是否映射
                invoiceEntity.set("ismapexpense", isMapExpense);

            }
        }

        // The cache and view are refreshed once, after all matching invoice rows have been
        // updated.
        model.updateEntryCache(invoiceEntry);
        view.updateView("invoiceentry");
    }

    /**
     * 设置发票容器收缩
     */
    public static void setInvoiceContainCollapse(IFormView view) {
        // Nothing happens unless the control is an AdvContainer and the model has an invoice
        // entry.
        Control control = view.getControl("invoice_entry_container");
        if (control instanceof AdvContainer && view.getModel().getProperty("invoiceentry") != null) {
            // The container expands when there is at least one invoice row and collapses when
            // there are none.
            if (view.getModel().getEntryRowCount("invoiceentry") > 0) {
                ((AdvContainer) control).setCollapse(false);
            } else {
                ((AdvContainer) control).setCollapse(true);
            }
        }
    }

    /**
     * 设置记账池附件内容
     *
     * @param view
     */
    public static void setBillingPoolField(IFormView view) {
        IDataModel model = view.getModel();
        // Returns early on models without an invoice entry, or whose invoice rows lack the
        // poolattachment field.
        if (!ErCommonUtils.hasProperties(model, "invoiceentry")) {
            return;
        }
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        DynamicObjectType objectType = invoiceEntry.getDynamicObjectType();
        if (objectType.getProperty("poolattachment") == null) {
            return;
        }
        for (int i = 0; i < invoiceEntry.size(); i++) {
            // ispool defaults to false when it can't be read, so such rows are left alone.
            Boolean isPool = ErCommonUtils.getFieldValue(model, "ispool", i, Boolean.class, false);
            if (isPool) {
                // Only pooled rows get the localized "view attachment" label. Rows that are not
                // pooled keep whatever value they already have.
                model.setValue("poolattachment", ResManager.loadKDString("查看附件", "ER-D-131358", "fi-er-business"), i);
            }
        }

    }

    /**
     * 根据是否已从记账池导入，控制记账池同步按钮显隐和发票行字段锁定
     *
     * @param view
     */
    public static void setBillingPoolBtn(IFormView view) {
        IDataModel model = view.getModel();
        String entityId = view.getEntityId();
        // Applies only to reimbursement bill entities. Other forms keep their visibility as it is.
        if (!ErEntityTypeUtils.isReimBill(entityId)) {
            return;
        }
        Object costCompany = model.getValue("costcompany");
        // Every flag starts false. Without a cost company, the import, supplement and add-row
        // controls are hidden and automapinvoice stays visible.
        boolean importBillingEnable = false, supplementBillingEnable = false, canManualAdd = false;
        boolean isXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        if (null != costCompany) {
            Long costCompanyId = ErCommonUtils.getPk(costCompany);
            boolean canImport = false;
            // The pool configuration is queried only when pooling is enabled for the cost company.
            // Otherwise import and manual add stay false.
            if (BillingPoolConfigUtils.enablePoolConfig(ErCommonUtils.getPk(costCompanyId))) {
                BillingPoolConfigModel config = BillingPoolConfigUtils.queryPoolConfig(ErCommonUtils.getPk(costCompanyId));
                canImport = config.canImport();
                canManualAdd = config.canManualAdd();
            }
            boolean autoMapInvoice = ErCommonUtils.getFieldValue(model, "automapinvoice", Boolean.class, false);
            boolean needSupInvoice = ErCommonUtils.getFieldValue(model, "needsuppleinvoice", Boolean.class, false);
            // A missing bill status is treated as "A", which allows import when the configuration
            // permits it.
            String billStatus = ErCommonUtils.getFieldValue(model, "billstatus", String.class, "A");
            if (canImport) {
                // Supplementing is offered in statuses E, F or G when automatic mapping is off and
                // supplementary invoices are needed. Import is offered only in status A.
                if (!autoMapInvoice && needSupInvoice && ErCommonUtils.equalsAny(billStatus, "E", "F", "G")) {
                    supplementBillingEnable = true;
                } else if (ErCommonUtils.equalsAny(billStatus, "A")) {
                    importBillingEnable = true;
                }
            }

        }
        // automapinvoice is hidden only when import is enabled and manual adding is also allowed.
        view.setVisible(!(importBillingEnable && canManualAdd), "automapinvoice");
        // Both pool buttons also require the Xh invoice cloud to be enabled.
        view.setVisible(importBillingEnable && isXhInvoiceCloud, "importbilling");
        view.setVisible(supplementBillingEnable && isXhInvoiceCloud, "supplementbilling");
        view.setVisible(canManualAdd, "addinvoicerow");

        //设置发票行字段锁定
        int rowCount = model.getEntryRowCount("invoiceentry");
        // While importing or supplementing is available, these two fields are locked on every
        // existing invoice row. Otherwise they are unlocked.
        ErCommonUtils.setAllRowFieldLock(view, "ismutilreimburse", importBillingEnable || supplementBillingEnable, rowCount);
        ErCommonUtils.setAllRowFieldLock(view, "poolreimburseamount", importBillingEnable || supplementBillingEnable, rowCount);
        // The manual-add result is stored on the model only when the form defines that field.
        if (ErCommonUtils.hasProperties(model, "canmanualadd")) {
            model.setValue("canmanualadd", canManualAdd);
        }
    }
}
