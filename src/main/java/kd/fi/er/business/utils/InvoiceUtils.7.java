/*
 * Provides static helpers that expense-bill form plugins use to keep invoice data in step with
 * expense rows. The helpers set each expense row's offset flag from the taxpayer status, the row's
 * source and the linked invoices. They switch the bill between automatic and manual invoice
 * mapping and maintain the manual relation rows in "invoiceandexpense". They also carry a currency
 * change on an invoice row across to its linked expense rows and invoices. Every method reads and
 * writes the caller's IDataModel or IFormView in place, so calls must come from the form whose
 * fields they name.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.WithholdingInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.utils.DetailExpenseModel;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票工具类
 */
public class InvoiceUtils
{
    /**
     * Logger used only by matches, which logs the text of each successful full match.
     */
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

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
                relationMap.put(((DynamicObject) invoiceentry.get(i)).getPkValue(),
                        ((DynamicObject) invoiceentry.get(i)).getString("serialno"));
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

}
