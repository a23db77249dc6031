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
package kd.fi.er.business.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import org.apache.commons.lang3.StringUtils;

public class InvoiceUtils {
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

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
                entryEntity = ((DynamicObject) bill.getDynamicObjectCollection("tripentry").get(0)).getDynamicObjectCollection("entryentity");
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
                entryEntity = ((DynamicObject) bill.getDynamicObjectCollection("tripentry").get(0)).getDynamicObjectCollection("entryentity");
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
                entryEntity = ((DynamicObject) bill.getDynamicObjectCollection("tripentry").get(0)).getDynamicObjectCollection("entryentity");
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


}
