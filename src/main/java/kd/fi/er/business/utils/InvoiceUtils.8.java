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
package kd.fi.er.business.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.common.model.invoice.bo.PropBo;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceUtils {
    /**
     * Records the exception from unbindInvoices and the error codes returned by the voucher save
     * and delete calls.
     */
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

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
                expenseEntry = ((DynamicObject)tripEntry.get(parentIndex)).getDynamicObjectCollection("entryentity");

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
                expenseEntry = ((DynamicObject)tripEntry.get(parentIndex)).getDynamicObjectCollection("entryentity");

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
