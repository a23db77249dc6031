/*
 * Links the selected expense rows of a form to its selected invoice rows and recomputes the fields
 * on both sides that depend on those links. Construction captures the two selections as sets of
 * row primary keys, first giving a generated id to any row still at 0 or null. Every check and
 * update reads those two sets as shared state. The check methods record a message and error level
 * on a BeforeRelateEvent and may cancel it. The relation methods rebuild the "invoiceandexpense"
 * link rows, and the update methods then rewrite offset, tax, invoice-info and pool amounts.
 * Writes go through setObjValue, which skips fields absent from a bill's entry, and each modified
 * collection is passed back to updateEntryCache.
 */
package kd.fi.er.business.invoicecloud.relate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.relate.model.BeforeRelateEvent;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.tax.service.TaxDistributionHandleService;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;

public abstract class AbstractRelateBusinessService {
    /**
     * Source of the data model, entry grids and entity id used for id generation by every method.
     */
    private final IFormView formView;
    private final InvoiceBillMappingType mappingType;
    /**
     * Primary keys of the selected expense rows. The base constructor guarantees each is non-zero;
     * with the second constructor the caller's set is used as given.
     */
    protected Set<Long> selectExpenseRowIds;
    /**
     * Primary keys of the selected invoice rows, paired with every selected expense row when link
     * rows are built.
     */
    protected Set<Long> selectInvoiceRowIds;
    /**
     * Loaded once in both constructors, independent of the selection.
     */
    private final List<InvoiceTypeModel> invoiceTypeModels;

    /**
     * Reads the selection from the live grids, so the form's model and entry grids must already be
     * populated when this runs.
     */
    public AbstractRelateBusinessService(IFormView formView, InvoiceBillMappingType mappingType) {
        this.formView = formView;
        this.mappingType = mappingType;
        initSelectRowIds();
        invoiceTypeModels = InvoiceTypeUtils.loadVehicleInvoiceTypeModels();
    }

    /**
     * Takes both selections as given, with no grid reads and no id assignment. The caller must
     * supply keys that exist in the model, because later index-map lookups assume each key is
     * present.
     */
    public AbstractRelateBusinessService(IFormView formView,
                                         InvoiceBillMappingType mappingType,
                                         Set<Long> selectExpenseRowIds,
                                         Set<Long> selectInvoiceRowIds) {
        this.formView = formView;
        this.mappingType = mappingType;
        this.selectExpenseRowIds = selectExpenseRowIds;
        this.selectInvoiceRowIds = selectInvoiceRowIds;
        invoiceTypeModels = InvoiceTypeUtils.loadVehicleInvoiceTypeModels();

    }

    public IFormView getFormView() {
        return formView;
    }


    public InvoiceBillMappingType getMappingType() {
        return mappingType;
    }

    /**
     * Runs in a fixed order: ids are assigned to unsaved expense rows and invoice rows before each
     * selection is read. Selected keys are therefore never 0, and link rows built later point at
     * real row ids.
     */
    private void initSelectRowIds() {
        IDataModel model = this.formView.getModel();
        // With a parent entry configured, the expense rows sit inside each parent row, so every
        // nested collection gets ids separately.
        if (StringUtils.isNotEmpty(mappingType.expenseParentEntityKey)) {
            DynamicObjectCollection parentEntry = model.getEntryEntity(mappingType.expenseParentEntityKey);
            if (StringUtils.isNotEmpty(mappingType.expenseEntityKey)) {
                for (DynamicObject parentObj : parentEntry) {
                    DynamicObjectCollection expenseEntry = parentObj.getDynamicObjectCollection(mappingType.expenseEntityKey);
                    this.setNullEntryId(expenseEntry);
                }
            }
        }
        this.selectExpenseRowIds = this.setSelectExpenseRowIds();
        this.setNullEntryId(model.getEntryEntity("invoiceentry"));
        this.selectInvoiceRowIds = this.setSelectInvoiceRowIds();
    }


    /**
     * Maps each selected grid index to its row's primary key and generates and stores an id for a
     * row still at null or 0. For example, with rows 0 and 2 selected and row 2 new, row 2 is
     * given a fresh id and both keys are returned.
     */
    protected Set<Long> setSelectExpenseRowIds() {
        IDataModel model = formView.getModel();
        EntryGrid control = formView.getControl(getMappingType().expenseEntityKey);
        int[] selectRows = control.getSelectRows();
        DynamicObjectCollection expenseEntry = model.getEntryEntity(getMappingType().expenseEntityKey);
        return Arrays.stream(selectRows).mapToObj(index -> {
            DynamicObject dynamicObject = expenseEntry.get(index);
            Long pkValue = (Long) dynamicObject.getPkValue();
            if (pkValue == null || Objects.equals(pkValue, 0L)) {
                pkValue = ORM.create().genLongId(formView.getEntityId());
                dynamicObject.set("id", pkValue);
            }
            return pkValue;
        }).collect(Collectors.toSet());
    }


    /**
     * Invoice rows are not given ids here; this relies on initSelectRowIds having run
     * setNullEntryId on "invoiceentry" first, or the result could contain null or 0.
     */
    protected Set<Long> setSelectInvoiceRowIds() {
        IDataModel model = formView.getModel();
        EntryGrid grid = formView.getControl("invoiceentry");
        int[] selectRows = grid.getSelectRows();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");

        return Arrays.stream(selectRows).mapToObj(invoiceEntry::get)
                .map(entry -> (Long) entry.getPkValue()).collect(Collectors.toSet());
    }


    /**
     * Assigns a generated id only to rows whose key is null or 0, leaving existing ids untouched.
     * Ids come from the form's entity id, and the write goes through setObjValue, so a row type
     * without an "id" property is skipped.
     */
    public void setNullEntryId(DynamicObjectCollection entryCollection) {
        for (DynamicObject dynamicObject : entryCollection) {
            Long pkValue = (Long) dynamicObject.getPkValue();
            if (pkValue != null && !pkValue.equals(0L)) {
                continue;
            }
            long id = ORM.create().genLongId(formView.getEntityId());
            this.setObjValue(dynamicObject, "id", id);
        }
    }

    /**
     * Checks currency consistency according to the company's invoice-currency parameter. "0"
     * produces no message, "1" records a tip and lets the relation continue, and "2" records an
     * error and cancels. The first two checks only apply when the other side of the selection is
     * non-empty, and any cancel returns at once.
     */
    protected void checkCurrency(BeforeRelateEvent event, Set<Long> expCurrencySet, Set<Long> invCurrencySet) {

        IDataModel model = formView.getModel();
        Long companyId = ErCommonUtils.getPk(model.getValue(mappingType.companyKey));
        String checkCurrencyType = SystemParamterUtil.checkInvoiceCurrencyType(companyId);


        // Only modes "1" and "2" touch the event; under mode "0" the event stays unchanged.
        Consumer<String> setEventMessage = (String message) -> {
            if ("2".equals(checkCurrencyType)) {
                event.setMsg(message);
                event.setErrLevel("error");

                event.setCancel(true);
            } else if ("1".equals(checkCurrencyType)) {
                event.setErrLevel("tip");
                event.setMsg(message);
            }
        };

        // Builds the final text. Under mode "0" it returns an empty string. Otherwise it drops one
        // trailing full stop, ASCII or full-width, then appends either "，不能关联。" for mode "2" or
        // "。" for mode "1". Example: "关联的发票信息存在多个币种。" under mode "2" becomes
        // "关联的发票信息存在多个币种，不能关联。".
        Function<String, String> getShowNotification = (String message) -> {
            StringBuilder sb = new StringBuilder();
            if ("0".equals(checkCurrencyType)) {
                return sb.toString();
            } else {
                if (message.endsWith("。") || message.endsWith(".")) {
                    message = message.substring(0, message.length() - 1);
                }
                sb.append(message);
            }

            if ("2".equals(checkCurrencyType)) {
                sb.append("，");
                sb.append(ResManager.loadKDString("不能关联。",
                        "EM-D-025384",
                        "fi-er-formplugin",
                        new Object[0]));
            } else if ("1".equals(checkCurrencyType)) {
                sb.append("。");
            }
            return sb.toString();
        };


        // Several expense currencies only matter when invoices are also selected, since expense
        // rows alone are never linked.
        if (expCurrencySet.size() > 1 && CollectionUtils.isNotEmpty(selectInvoiceRowIds)) {
            String entityDisplayName = getEntryLocalName(mappingType.expenseEntityKey);

            // The expense entry's display name fills the placeholder; it is empty when the model
            // has no such property.
            String msg = String.format(ResManager.loadKDString("关联的%1s存在多个币种。",
                    "EM-D-630218",
                    "fi-er-formplugin",
                    new Object[0]), entityDisplayName);
            String apply = getShowNotification.apply(msg);

            setEventMessage.accept(apply);

            if (event.isCancel()) {
                return;
            }
        }


        if (invCurrencySet.size() > 1 && CollectionUtils.isNotEmpty(selectExpenseRowIds)) {
            String msg = ResManager
                    .loadKDString("关联的发票信息存在多个币种。",
                            "EM-D-715304",
                            "fi-er-formplugin",
                            new Object[0]);
            String apply = getShowNotification.apply(msg);
            setEventMessage.accept(apply);
            if (event.isCancel()) {
                return;
            }
        }


        // Compares only the first element of each set, in that set's iteration order. A null
        // currency on either side counts as a mismatch.
        if (CollectionUtils.isNotEmpty(expCurrencySet) && CollectionUtils.isNotEmpty(invCurrencySet)) {
            Long expCurrency = expCurrencySet.iterator().next();
            Long invCurrency = invCurrencySet.iterator().next();

            if (expCurrency == null || invCurrency == null || !Objects.equals(expCurrency, invCurrency)) {
                String msg = ResManager
                        .loadKDString("关联费用明细与发票信息行币种不一致。",
                                "EM-D-627542",
                                "fi-er-formplugin",
                                new Object[0]);
                String apply = getShowNotification.apply(msg);
                setEventMessage.accept(apply);
                if (event.isCancel()) {
                    return;
                }
            }
        }
    }

    /**
     * Collects the invoice rows whose derived fields need a refresh: the new selection plus
     * invoices currently linked to a selected expense row but not reselected. Example: an expense
     * row linked to invoices {A, B}, with {B, C} now selected, yields {A, B, C}.
     */
    protected Set<Long> getHasChangeInvoiceRowIds() {
        Map<Long, InvoiceRelation> expRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_EXPENSE, this.mappingType);
        Set<Long> hasChangeInvoiceRowIds = new HashSet<>();
        for (Long selectExpenseRowId : selectExpenseRowIds) {
            InvoiceRelation expRelation = expRelationGroup.get(selectExpenseRowId);
            if (expRelation != null) {
                Set<Long> otherViewIds = expRelation.getOtherViewIds();
                if (CollectionUtils.isNotEmpty(otherViewIds)) {
                    SetUtils.SetView<Long> difference = SetUtils.difference(otherViewIds, this.selectInvoiceRowIds);
                    Set<Long> difSet = difference.toSet();
                    hasChangeInvoiceRowIds.addAll(difSet);
                }
            }
        }
        hasChangeInvoiceRowIds.addAll(this.selectInvoiceRowIds);
        return hasChangeInvoiceRowIds;
    }


    /**
     * Only the selected expense rows change, since link rows are replaced per expense row.
     */
    protected Set<Long> getHasChangeExpenseRowIds() {
        return this.selectExpenseRowIds;
    }


    /**
     * Drops every link row whose expense side is selected, whatever invoice it pointed to, so a
     * selected expense row keeps no earlier links. The entry cache is refreshed afterwards.
     */
    protected void delOldInvoiceRelation() {
        IDataModel model = formView.getModel();
        DynamicObjectCollection relEntry = model.getEntryEntity("invoiceandexpense");
        relEntry.removeIf(rel -> selectExpenseRowIds.contains(rel.getLong("expenseentryid")));
        model.updateEntryCache(relEntry);
    }


    /**
     * Adds one link row for each pair of selected invoice and selected expense row. Example: 2
     * invoices × 3 expense rows need 6 ids, taken in order by the nested loops. An empty selection
     * on either side makes count 0 and adds nothing.
     */
    protected void buildNewInvoiceRelation() {
        int count = selectInvoiceRowIds.size() * selectExpenseRowIds.size();
        if (count == 0) {
            return;
        }
        long[] ids = DBServiceHelper.genLongIds("invoiceandexpense", count);
        IDataModel model = formView.getModel();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection relEntry = model.getEntryEntity("invoiceandexpense");

        // Maps each selected invoice key to its serial number, which is copied onto every link row
        // for that invoice.
        Map<Long, String> pkSerialNoMap = invoiceEntry.stream()
                .filter(inv -> selectInvoiceRowIds.contains(inv.getPkValue()))
                .collect(Collectors.toMap(inv -> (Long) inv.getPkValue(),
                        inv -> inv.getString("serialno")));

        int idIndex = 0;
        for (Long selectInvoiceRowId : selectInvoiceRowIds) {

            for (Long selectExpenseRowId : selectExpenseRowIds) {
                DynamicObject relObj = relEntry.addNew();
                String serialNo = pkSerialNoMap.get(selectInvoiceRowId);
                this.setObjValue(relObj, "id", ids[idIndex++]);
                this.setObjValue(relObj, "invoiceentryid", selectInvoiceRowId);
                this.setObjValue(relObj, "expenseentryid", selectExpenseRowId);
                this.setObjValue(relObj, "invoiceexpserialno", serialNo);
            }
        }

        model.updateEntryCache(relEntry);
    }

    /**
     * Only enforced when the standard configuration requires one invoice type per relation. Counts
     * the distinct "invoicetype" values among the selected invoice rows; for example, types X, X,
     * Y give 2, which records an error and cancels the event.
     */
    protected void checkAllowMapDifType(BeforeRelateEvent event) {
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        if (!isMustSameType) {
            return;
        }
        DynamicObjectCollection invoiceEntryDOs = formView.getModel()
                .getEntryEntity("invoiceentry");
        if (invoiceEntryDOs.isEmpty()) {
            return;
        }
        long invoiceTypeCount = invoiceEntryDOs.stream().filter(entry ->
                selectInvoiceRowIds.contains(ErCommonUtils.getPk(entry))
        ).map(entry -> entry.getString("invoicetype")).distinct().count();
        if (invoiceTypeCount > 1) {
            String msg = ResManager
                    .loadKDString("所选中的发票必须为同一类型。", "RelateExpenseOrTripItemAndInvoiceUtil_2", "fi-er-formplugin", new Object[0]);
            event.setMsg(msg);
            event.setErrLevel("error");
            event.setCancel(true);
        }
    }

    /**
     * 获取分录的展示名称
     *
     * @param entryName 分录名称
     * @return 展示名称
     */
    protected String getEntryLocalName(String entryName) {
        // Falls back to an empty string when the property or its display name is missing, so
        // callers can always format it into a message.
        String name = "";
        IDataEntityProperty property = formView.getModel().getProperty(entryName);
        if (property != null) {
            LocaleString displayName = property.getDisplayName();
            if (displayName != null) {
                name = displayName.getLocaleValue();
            }
        }
        return name;
    }


    /**
     * Runs in a fixed order: invoice info and special type first, then tax distribution, then
     * offset. The offset step therefore reads the tax and approve amount fields as they stand
     * after the earlier steps.
     */
    protected void updateExpenseEntry(Set<Long> hasChangeExpenseRowIds) {
        this.updateExpenseInvoiceInfo(hasChangeExpenseRowIds);
        this.updateTaxDistribute(hasChangeExpenseRowIds);
        this.updateOffset(hasChangeExpenseRowIds);
    }


    /**
     * Offset and non-deductible amounts are refreshed before the pool amount. Both read the
     * current link rows, so link changes must already be applied.
     */
    protected void updateInvoiceEntry(Set<Long> hasChangeInvoiceRowIds) {
        this.refreshInvoiceOffsetAndOutAmount(hasChangeInvoiceRowIds);
        this.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(hasChangeInvoiceRowIds);
    }


    /**
     * Computing and writing are split, so every value is derived from the unchanged rows before
     * any row is modified.
     */
    protected void updateOffset(Set<Long> hasChangeExpenseRowIds) {
        Map<Long, Map<String, Object>> calExpOffset = this.calExpOffset(hasChangeExpenseRowIds);
        this.setExpOffset(hasChangeExpenseRowIds, calExpOffset);
    }


    /**
     * Every id must be in the expense index map. Keys missing from the result map fall back to
     * false or zero.
     */
    private void setExpOffset(Set<Long> hasChangeExpenseRowIds, Map<Long,
            Map<String, Object>> calExpOffset) {

        IDataModel model = formView.getModel();
        DynamicObjectCollection rootEntry = this.getRootEntry();
        Map<Long, DetailExpenseModel> indexesMap = InvoiceUtils2.getIndexesMap(model, this.mappingType.expenseEntityKey);
        for (Long expId : hasChangeExpenseRowIds) {
            DetailExpenseModel expenseModel = indexesMap.get(expId);

            // Only rows that calExpOffset produced a result for are updated.
            Map<String, Object> offsetResult = calExpOffset.get(expId);
            // rows skipped by calExpOffset (e.g. trip business rows) keep their values
            if (offsetResult == null) {
                continue;
            }
            DynamicObject expObj = this.getDynamicObject(rootEntry, expenseModel.getRowIndex(), expenseModel.getParentIndex());
            this.setObjValue(expObj, this.mappingType.offsetKey, offsetResult.getOrDefault("offset", false));
            this.setObjValue(expObj, this.mappingType.deductibleTaxKey, offsetResult.getOrDefault("deductibletax", BigDecimal.ZERO));
            this.setObjValue(expObj, this.mappingType.inOutAmountKey, offsetResult.getOrDefault("iteminoutamount", BigDecimal.ZERO));
            this.setObjValue(expObj, this.mappingType.specialKey, offsetResult.getOrDefault("specialType", false));
            this.setObjValue(expObj, this.mappingType.priceKey, offsetResult.getOrDefault("price", BigDecimal.ZERO));
            this.setObjValue(expObj, this.mappingType.curPriceKey, offsetResult.getOrDefault("curPrice", BigDecimal.ZERO));

        }

        model.updateEntryCache(rootEntry);
    }

    /**
     * Builds a per-row map of offset flag, deductible tax, non-deductible amount, special-invoice
     * flag, price and local-currency price for each changed expense row. Trip-business rows are
     * left out, and setExpOffset leaves those rows untouched.
     */
    private Map<Long, Map<String, Object>> calExpOffset(Set<Long> hasChangeExpenseRowIds) {


        IDataModel model = formView.getModel();
        Map<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(4);

        Set<Long> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceIds();

        DynamicObject dataEntity = model.getDataEntity();
        // This parameter decides whether an unlinked expense row can still take its expense item's
        // offset flag.
        boolean manuallyExpOffset = SystemParamterUtil.manuallyaddexpenseoffset(ErCommonUtils
                .getPk(this.getObjValue(dataEntity, mappingType.companyKey)));

        Map<Long, DetailExpenseModel> indexesMap =
                InvoiceUtils2.getIndexesMap(model, this.mappingType.expenseEntityKey);

        Map<Long, InvoiceRelation> allInvoiceRelationGroup =
                InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_EXPENSE, this.mappingType);
        DynamicObjectCollection rootEntry = this.getRootEntry();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        DynamicObjectType dynamicObjectType = invoiceEntry.getDynamicObjectType();
        // Uses "invoicetypeid" when the invoice entry has that property, otherwise "invoicetype",
        // to read each linked invoice's type reference.
        String invoiceTypeKey = dynamicObjectType.getProperty("invoicetypeid") != null ? "invoicetypeid" : "invoicetype";
        for (Long selectExpenseRowId : hasChangeExpenseRowIds) {
            Map<String, Object> keyValueMap = Maps.newHashMapWithExpectedSize(4);
            DetailExpenseModel expenseModel = indexesMap.get(selectExpenseRowId);
            int rowIndex = expenseModel.getRowIndex();
            int parentIndex = expenseModel.getParentIndex();
            DynamicObject expEntity = this.getDynamicObject(rootEntry, rowIndex, parentIndex);
            //=======================是否抵扣=================================================================
            //差旅申请单不做抵扣流程
            String itemFrom = (String) this.getObjValue(expEntity, "itemfrom");
            if (ItemFrom.TripBusiness.getValue().equals(itemFrom)) {
                continue;
            }
            DynamicObject item = (DynamicObject) this.getObjValue(expEntity, this.mappingType.itemKey);
            boolean expenseOffset = false;
            boolean isSpecialInvoice = false;
            InvoiceRelation repRelation = allInvoiceRelationGroup.get(selectExpenseRowId);
            // For a linked row, the offset flag is the AND of the expense item's flag and the
            // result of InvoiceOffsetUtils.isInvoiceOffset for the linked invoices. The row counts
            // as special only if every linked invoice type is in the special set.
            if (repRelation != null && repRelation.getRelationEnum() != null) {
                boolean itemOffset = false;
                if (item != null) {
                    // The item's offset field must hold a Boolean, because the value is cast
                    // directly; a null leaves the flag false.
                    Object objValue = getObjValue(item, this.mappingType.itemOffsetKey);
                    if (objValue != null) {
                        itemOffset = (Boolean) objValue;
                    }
                }
                Set<Long> invoiceIds = repRelation.getOtherViewIds();
                boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceIds);
                expenseOffset = invoiceOffset && itemOffset;

                Set<Long> invoiceTypeId = invoiceEntry.stream().filter(inv -> invoiceIds.contains(inv.getPkValue())).map(inv -> ErCommonUtils.getPk(inv.getDynamicObject(invoiceTypeKey))).collect(Collectors.toSet());
                isSpecialInvoice = specialInvoiceTypes.containsAll(invoiceTypeId);
            } else {
                boolean itemOffset = false;
                // For an unlinked row, the item's flag counts only when the manual-offset
                // parameter is on for the company; otherwise the row is never offset.
                if (manuallyExpOffset && item != null) {
                    Object objValue = getObjValue(item, this.mappingType.itemOffsetKey);
                    if (objValue != null) {
                        itemOffset = (Boolean) objValue;
                    }
                }
                expenseOffset = itemOffset;
            }
            keyValueMap.put("offset", expenseOffset);
            // The row's tax amount goes to exactly one side. With a tax of 13, offset gives
            // deductible 13 and non-deductible 0; no offset gives deductible 0 and non-deductible
            // 13.
            keyValueMap.put("deductibletax", expenseOffset ? this.getObjValue(expEntity, mappingType.taxAmountKey) : BigDecimal.ZERO);
            keyValueMap.put("iteminoutamount", expenseOffset ? BigDecimal.ZERO : this.getObjValue(expEntity, mappingType.taxAmountKey));
            keyValueMap.put("specialType", isSpecialInvoice);
            // Price comes from the configured approve-tax formula, applied to the approve amount,
            // the deductible tax just chosen and the approve tax.
            AmountFunction priceFunction = ErStdConfig.getApproveTaxFormulaFunction();
            BigDecimal approveAmount = (BigDecimal) this.getObjValue(expEntity, mappingType.approveAmountKey);
            BigDecimal deductibleTax = (BigDecimal) keyValueMap.get("deductibletax");
            BigDecimal approveTax = (BigDecimal) this.getObjValue(expEntity, mappingType.approveTaxKey);
            BigDecimal price = (BigDecimal) priceFunction.cal(approveAmount, deductibleTax, approveTax);
            keyValueMap.put("price", price);
            // Precision comes from the header currency, while the exchange rate and quote type
            // come from the expense row itself.
            int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(getObjValue(dataEntity, "currency")));
            BigDecimal curPrice = AmountUtils.getCurrencyAmount(price,
                    (BigDecimal) this.getObjValue(expEntity, "exchangerate"),
                    precision,
                    (String) this.getObjValue(expEntity, mappingType.quoteTypeKey));
            keyValueMap.put("curPrice", curPrice);
            result.put(selectExpenseRowId, keyValueMap);
        }
        return result;
    }


    protected void updateTaxDistribute(Set<Long> hasChangeExpenseRowIds) {
        if (CollectionUtils.isNotEmpty(hasChangeExpenseRowIds)) {
            TaxDistributionHandleService distributionService =
                    new TaxDistributionHandleService(formView,
                            hasChangeExpenseRowIds,
                            this.selectInvoiceRowIds);
            distributionService.handle();
        }
    }

    /**
     * Rewrites each changed expense row's invoice number, code, type, goods name, tax class,
     * special flag and source from its current linked invoices. A row with no linked invoices gets
     * empty or null values and the manual source.
     */
    protected void updateExpenseInvoiceInfo(Set<Long> hasChangeExpenseRowIds) {

        IDataModel model = formView.getModel();
        Set<Long> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceIds();

        Map<Long, InvoiceRelation> expRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_EXPENSE, this.mappingType);

        DynamicObjectCollection expEntry = model.getEntryEntity(this.mappingType.expenseEntityKey);
        Map<Long, DetailExpenseModel> indexesMap = InvoiceUtils2.getIndexesMap(model, this.mappingType.expenseEntityKey);
        Map<Long, List<DynamicObject>> invoiceHeadItemMap = InvoiceUtils2.getInvoiceHeadItemMap(model);
        for (Long expId : hasChangeExpenseRowIds) {

            Set<String> invoiceNos = new HashSet<>();
            Set<String> invoiceCodes = new HashSet<>();
            //默认手工填写
            String itemFrom = ItemFrom.Manual.getValue();
            Set<Long> invoiceTypeIds = new HashSet<>();
            Set<String> invoiceTypeNos = new HashSet<>();
            Set<String> goodsName = new HashSet<>();
            Set<String> goodsCode = new HashSet<>();

            InvoiceRelation expRelation = expRelationGroup.get(expId);
            DetailExpenseModel expenseModel = indexesMap.get(expId);
            // The entry is indexed through getDynamicObject, so a subclass with nested rows can
            // resolve the parent position.
            DynamicObject expObj = this.getDynamicObject(expEntry, expenseModel.getRowIndex(), expenseModel.getParentIndex());
            if (expRelation != null) {
                Set<DetailExpenseModel> relInvoiceModels = expRelation.getOtherViewModels();
                if (CollectionUtils.isNotEmpty(relInvoiceModels)) {
                    // Any linked invoice marks the row as coming from the invoice cloud; a
                    // relation with no linked rows leaves the manual default.
                    itemFrom = ItemFrom.InvoiceCloud.getValue();
                    for (DetailExpenseModel relInvoiceModel : relInvoiceModels) {
                        DynamicObject invObj = relInvoiceModel.getDynamicObject();
                        if (invObj != null) {

                            Long invoiceHeadId = ErCommonUtils.getPk(invObj.getPkValue());
                            List<DynamicObject> invoiceItemList = invoiceHeadItemMap.get(invoiceHeadId);
                            for (DynamicObject invoiceItem : invoiceItemList) {
                                String goodName = invoiceItem.getString("goodsname");
                                String goodCode = invoiceItem.getString("goodscode");
                                // A goods line is collected only when both its name and code are
                                // non-empty, which keeps the two sets filled in step.
                                if (StringUtils.isNotEmpty(goodName) && StringUtils.isNotEmpty(goodCode)) {
                                    goodsName.add(goodName);
                                    goodsCode.add(goodCode);
                                }
                            }

                            invoiceNos.add(this.getObjValue(invObj, "invoiceno"));
                            invoiceCodes.add(this.getObjValue(invObj, "invoicecode"));
                            invoiceTypeIds.add(this.getObjValue(invObj, "invoicetypeid"));
                            invoiceTypeNos.add(this.getObjValue(invObj, "invoicetype"));
                        }
                    }
                }
            }

            // Numbers and codes are comma-joined in set order and passed through the InvoiceUtils
            // limit helpers before being stored.
            this.setObjValue(expObj, "invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(StringUtils.join(invoiceNos, ",")));
            this.setObjValue(expObj, "invoicelink", InvoiceUtils.getLimitedInvoiceCode(StringUtils.join(invoiceCodes, ",")));
            // A type is copied only when all linked invoices share one; mixed or no types clear
            // the field.
            if (invoiceTypeIds.size() == 1) {
                this.setObjValue(expObj, "invoicetypeiditem", invoiceTypeIds.iterator().next());
            } else {
                this.setObjValue(expObj, "invoicetypeiditem", null);
            }

            if (invoiceTypeNos.size() == 1) {
                this.setObjValue(expObj, "invoicetypeitem", invoiceTypeNos.iterator().next());
            } else {
                this.setObjValue(expObj, "invoicetypeitem", "");
            }

            // With several goods names, one element of the set is taken, in iteration order.
            if (CollectionUtils.isNotEmpty(goodsName)) {
                this.setObjValue(expObj, "expensegoodsname", goodsName.iterator().next());
            } else {
                this.setObjValue(expObj, "expensegoodsname", "");
            }

            if (CollectionUtils.isNotEmpty(goodsCode)) {
                // Looks up a tax class code whose "mergecode" equals one collected goods code. If
                // nothing matches, the existing tax class stays as it was, while having no goods
                // code at all clears it.
                QFilter qFilter = QFilter.of("mergecode=?", goodsCode.iterator().next());
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("er_taxclasscode", new QFilter[]{qFilter});
                if (loadFromCache != null && !loadFromCache.isEmpty()) {
                    DynamicObject taxClassCodeDO = loadFromCache.values().iterator().next();
                    this.setObjValue(expObj, "taxclasscode", taxClassCodeDO);
                }
            } else {
                this.setObjValue(expObj, "taxclasscode", null);
            }

            boolean isSpecialInvoice = false;
            // With no linked invoice types the row is never special, because that case does not
            // consult the special-type set.
            if (CollectionUtils.isNotEmpty(invoiceTypeIds)) {
                isSpecialInvoice = specialInvoiceTypes.containsAll(invoiceTypeIds);
            }
            this.setObjValue(expObj, this.mappingType.specialKey, isSpecialInvoice);
            this.setObjValue(expObj, "itemfrom", itemFrom);
        }
        model.updateEntryCache(expEntry);
    }


    /**
     * @param obj       对象
     * @param fieldName 字段key
     * @param value     属性值
     * @hidden 设置对象值
     */
    protected void setObjValue(DynamicObject obj, String fieldName, Object value) {
        if (obj.containsProperty(fieldName)) {
            obj.set(fieldName, value);
        }
    }

    /**
     * @param obj       对象
     * @param fieldName 字段
     * @return 字段值
     * @hidden 获取对象属性值
     */
    protected <T> T getObjValue_default(DynamicObject obj, String fieldName, T defaultValue) {
        if (obj.containsProperty(fieldName)) {
            return (T) obj.get(fieldName);
        }
        return defaultValue;
    }

    /**
     * @param obj       对象
     * @param fieldName 字段
     * @return 字段值
     * @hidden 获取对象属性值
     */
    protected <T> T getObjValue(DynamicObject obj, String fieldName) {
        if (obj.containsProperty(fieldName)) {
            return (T) obj.get(fieldName);
        }
        return null;
    }

    /**
     * @Return 获取头分录
     */
    protected DynamicObjectCollection getRootEntry() {
        return formView.getModel().getEntryEntity(mappingType.expenseEntityKey);
    }

    /**
     * @param parentIndex 父级索引 可以 为-1
     * @return 动态对象
     */
    protected DynamicObject getDynamicObject(DynamicObjectCollection entry, int rowIndex,
                                             int parentIndex) {
        return entry.get(rowIndex);
    }

    /**
     * 刷新发票行的是否抵扣、抵扣税额和不可抵扣金额
     *
     * @param invoiceHeadIds 需要更新的发票头单据体id
     */
    public void refreshInvoiceOffsetAndOutAmount(Set<Long> invoiceHeadIds) {
        IDataModel model = formView.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject costCompany = (DynamicObject) this.getObjValue(dataEntity, mappingType.costCompanyKey);
        DynamicObject company = null;
        // The "company" field is read only when the model defines it; otherwise the taxpayer check
        // gets the pk of a null company.
        if (model.getProperty("company") != null) {
            company = dataEntity.getDynamicObject("company");
        }
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costCompany));
        // Configuration per cost company that lets a non-deductible invoice still carry its tax as
        // a non-deductible amount.
        boolean importTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(costCompany));
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        Map<Long, DetailExpenseModel> indexesMap = InvoiceUtils2.getIndexesMap(model, "invoiceentry");
        Map<Long, InvoiceRelation> invoiceRelationMap = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_INVOICE);
        for (Long invoiceObjID : invoiceHeadIds) {
            DetailExpenseModel invoiceModel = indexesMap.get(invoiceObjID);
            DynamicObject invoiceObj = invoiceEntry.get(invoiceModel.getRowIndex());
            InvoiceRelation invoiceRelation = invoiceRelationMap.get(invoiceObjID);
            if (invoiceRelation != null) { //有关联关系，取关联单据上的数据
                ItemInvoiceRelationEnum relationEnum = invoiceRelation.getRelationEnum();
                // 费用明细或行程明细集合
                Set<Long> itemIds = invoiceRelation.getOtherViewIds();
                Map<String, Object> itemsOffsetInfoMap = OffsetUtils.getExpenseItemsOffsetInfoMap(model, itemIds, mappingType);
                // An empty offset result for the linked items skips this invoice entirely, so its
                // current values stay.
                if (MapUtils.isEmpty(itemsOffsetInfoMap)) continue;
                boolean curInvoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceObjID);//当前发票行是否可抵扣
                boolean itemOffset = (boolean) itemsOffsetInfoMap.get("offset");//费用项目默认计算抵扣-需要和发票的抵扣结果进行与运算
                // Deduction needs all three: the item result, the invoice's own result and the
                // company-level result.
                boolean invoiceOffset = itemOffset && curInvoiceOffset && isOrgOffset;
                if (invoiceOffset) {//抵扣：发票抵扣以及项目默认计算抵扣都为true时
                    // For one-for-one or N-for-one links the amounts come from the linked items'
                    // totals. For one-for-N the invoice's own deductible amount is used and
                    // nothing is non-deductible.
                    if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum || ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                        setObjValue(invoiceObj, "offset_invoice", true);
                        setObjValue(invoiceObj, "offsetamount", itemsOffsetInfoMap.get("deductibletax"));
                        setObjValue(invoiceObj, "inoutamount", itemsOffsetInfoMap.get("iteminoutamount"));
                    } else if (ItemInvoiceRelationEnum.IsOneForN == relationEnum) {
                        setObjValue(invoiceObj, "offset_invoice", true);
                        setObjValue(invoiceObj, "offsetamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID));
                        setObjValue(invoiceObj, "inoutamount", BigDecimal.ZERO);
                    }
                } else if (isOrgOffset) {//不可抵扣：发票抵扣以及项目默认计算抵扣只要有一个为false时
                    // The company can deduct but this link does not. A non-deductible amount is
                    // kept only if the invoice itself is deductible or the import configuration is
                    // on; otherwise all three fields are cleared.
                    if (curInvoiceOffset || importTaxAmount) {
                        if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum || ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                            setObjValue(invoiceObj, "offset_invoice", false);
                            setObjValue(invoiceObj, "offsetamount", BigDecimal.ZERO);
                            setObjValue(invoiceObj, "inoutamount", itemsOffsetInfoMap.get("iteminoutamount"));
                        } else if (ItemInvoiceRelationEnum.IsOneForN == relationEnum) {
                            setObjValue(invoiceObj, "offset_invoice", false);
                            setObjValue(invoiceObj, "offsetamount", BigDecimal.ZERO);
                            setObjValue(invoiceObj, "inoutamount", OffsetUtils.invoiceTaxAmount(model, invoiceObjID));
                        }
                    } else {
                        setObjValue(invoiceObj, "offset_invoice", false);
                        setObjValue(invoiceObj, "offsetamount", BigDecimal.ZERO);
                        setObjValue(invoiceObj, "inoutamount", BigDecimal.ZERO);
                    }
                } else {
                    setObjValue(invoiceObj, "offset_invoice", false);
                    setObjValue(invoiceObj, "offsetamount", BigDecimal.ZERO);
                    setObjValue(invoiceObj, "inoutamount", BigDecimal.ZERO);
                }

                // Only a one-for-one link sets "islinkagedetail"; other linked kinds leave that
                // field as it was.
                if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum) {
                    setObjValue(invoiceObj, "islinkagedetail", true);
                }
                setObjValue(invoiceObj, "ismapexpense", "1");
            } else {//没有关联关系
                boolean curInvoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceObjID);//当前发票行是否可抵扣
                // An unlinked invoice uses its own deductibility. The import configuration moves
                // the deductible amount into "inoutamount" instead.
                if (isOrgOffset) {
                    if (curInvoiceOffset) {//可抵扣
                        setObjValue(invoiceObj, "offset_invoice", true);
                        //拷贝当前发票上的可抵扣金额
                        setObjValue(invoiceObj, "offsetamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID));
                        setObjValue(invoiceObj, "inoutamount", BigDecimal.ZERO);
                    } else if (importTaxAmount) {
                        setObjValue(invoiceObj, "offset_invoice", false);
                        setObjValue(invoiceObj, "offsetamount", BigDecimal.ZERO);
                        //刷新非抵扣金额
                        setObjValue(invoiceObj, "inoutamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID));
                    } else {
                        setObjValue(invoiceObj, "offset_invoice", false);
                        setObjValue(invoiceObj, "offsetamount", BigDecimal.ZERO);
                        setObjValue(invoiceObj, "inoutamount", BigDecimal.ZERO);
                    }
                } else {
                    setObjValue(invoiceObj, "offset_invoice", false);
                    setObjValue(invoiceObj, "offsetamount", BigDecimal.ZERO);
                    setObjValue(invoiceObj, "inoutamount", BigDecimal.ZERO);
                }
                setObjValue(invoiceObj, "islinkagedetail", false);
                setObjValue(invoiceObj, "ismapexpense", "0");
            }
        }
        model.updateEntryCache(invoiceEntry);
    }


    /**
     * 通过发票id刷新发票货池金额
     */
    public void updateInvoiceInfoCurrentExpenseAmountByInvoiceId(Set<Long> invoiceHeadIdSet) {

        IDataModel model = formView.getModel();
        if (model.getProperty("poolreimburseamount") == null) {
            return;
        }
        List<DynamicObject> allExpenseEntityEntities = mappingType.getAllExpenseEntityEntities(model);
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        Map<Long, InvoiceRelation> newInvoiceRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(formView, RelationMainView.VIEW_INVOICE, this.mappingType);
        Map<Long, DetailExpenseModel> indexesMap = InvoiceUtils2.getIndexesMap(model, "invoiceentry");

        for (Long invoiceHeadId : invoiceHeadIdSet) {
            InvoiceRelation relation = newInvoiceRelationGroup.get(invoiceHeadId);
            DetailExpenseModel invModel = indexesMap.get(invoiceHeadId);
            int rowIndex = invModel.getRowIndex();
            DynamicObject invoiceObj = invoiceEntry.get(rowIndex);
            BigDecimal poolAmount = BigDecimal.ZERO;
            // Unlinked invoices, and one-for-N links further down, use the invoice's total amount,
            // unless the invoice allows multiple reimbursements, in which case the pool stays
            // zero.
            if (relation == null || relation.getRelationEnum() == null) {
                boolean isMutilReim = getObjValue_default(invoiceObj, "ismutilreimburse", false);
                if (!isMutilReim) {
                    poolAmount = getObjValue(invoiceObj, "totalamount");
                }
            } else {
                // One-for-one and N-for-one links sum the amounts of the linked expense rows whose
                // entry currency matches the invoice currency. Rows in other currencies are left
                // out, and no match gives zero.
                if (ItemInvoiceRelationEnum.IsOneForOne == relation.getRelationEnum() ||
                        ItemInvoiceRelationEnum.IsNForOne == relation.getRelationEnum()) {
                    Object invoiceCurrency = getObjValue(invoiceObj, "invoicecurrency");
                    Long currencyId = ErCommonUtils.getPk(invoiceCurrency);
                    Set<Long> expIdSet = relation.getOtherViewIds();
                    Optional<BigDecimal> expAmount = allExpenseEntityEntities.stream().filter(exp ->
                            expIdSet.contains(exp.getPkValue()) && Objects.equals(ErCommonUtils
                                    .getPk(getObjValue(exp, this.mappingType.entryCurrencyKey)), currencyId)
                    ).map(exp -> (BigDecimal) this.getObjValue(exp, this.mappingType.amountKey)).reduce(BigDecimal::add);
                    poolAmount = expAmount.orElse(BigDecimal.ZERO);
                    boolean allowOver = getObjValue_default(invoiceObj, "isexcessreim", false);
                    // Unless excess reimbursement is allowed, a sum with the same sign as a
                    // non-zero original balance is capped at that balance. Example: balance 100
                    // turns a sum of 120 into 100 and leaves 80 as 80. Balance -100 turns -120
                    // into -100, while a sum of 120 against -100 is not capped.
                    if (!allowOver) {
                        BigDecimal oriBalanceAmount = getObjValue_default(invoiceObj, "oribalanceamount", BigDecimal.ZERO);
                        if (oriBalanceAmount.signum() != 0 &&
                                poolAmount.signum() == oriBalanceAmount.signum()) {
                            BigDecimal poolAbs = poolAmount.abs();
                            BigDecimal oriBalanceAbs = oriBalanceAmount.abs();
                            if (poolAbs.compareTo(oriBalanceAbs) > 0) {
                                poolAmount = oriBalanceAmount;
                            }
                        }
                    }
                } else {
                    boolean isMutilReim = getObjValue_default(invoiceObj, "ismutilreimburse", false);
                    if (!isMutilReim) {
                        poolAmount = getObjValue(invoiceObj, "totalamount");
                    }
                }
            }
            this.setObjValue(invoiceObj, "poolreimburseamount", poolAmount);

            // The local-currency pool amount is derived from the pool amount just set, using the
            // invoice's exchange rate, currency and quote type fields.
            if (invoiceObj.containsProperty("poolcurreimburseamount")) {
                BigDecimal curPoolAmount = AmountUtils.refreshCurrAmount(invoiceObj, "poolreimburseamount", "invexchangerate", "invoicecurrency", "invexpquotetype");
                this.setObjValue(invoiceObj, "poolcurreimburseamount", curPoolAmount);
            }


        }
        model.updateEntryCache(invoiceEntry);
    }


}
