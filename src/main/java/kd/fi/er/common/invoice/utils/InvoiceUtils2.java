/*
 * Reads the links between the expense rows and the invoice rows (invoiceentry) of a bill. A link
 * is a manual relation row in invoiceandexpense (expenseentryid, invoiceentryid) or, when the bill
 * maps invoices automatically (automapinvoice), an invoice item of invoiceitementry tied to an
 * expense row (itementryid, invoiceheadentryid). The mapping methods whose names end in Cache keep
 * their result in the thread cache under the caller's key and the bill, until clearCacheRelation.
 * The relation methods look at the links from one side (an expense row or an invoice row): the
 * rows of the other side, and whether the group of linked rows is one-for-one, one expense for
 * several invoices, several expenses for one invoice, or several for several.
 */
package kd.fi.er.common.invoice.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * 发票与费用明细的关联关系
 */
public class InvoiceUtils2 {

    /** 线程缓存中记下本类已缓存的键，供 clearCacheRelation 清除 */
    private static final String CACHE_KEYS = InvoiceUtils2.class.getName() + ".keys";

    private InvoiceUtils2() {
    }

    /**
     * Returns the map cached for this thread under the class name, the caller's key and the bill's
     * identity hash, building it with build only on a miss. Two bill objects with equal content
     * get separate entries. A later edit to the same bill object is not reflected until
     * clearCacheRelation runs. Each new key is also recorded under CACHE_KEYS so that clearing can
     * find it.
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, Set<Long>> cached(DynamicObject bill, String cacheKey,
            Function<DynamicObject, Map<Long, Set<Long>>> build) {
        // With cacheKey "exp", the key reads as the class name, then ".exp@", then the identity
        // hash. The same cacheKey used for two different mappings on one bill returns whichever
        // map was built first.
        String key = InvoiceUtils2.class.getName() + "." + cacheKey + "@" + System.identityHashCode(bill);
        Map<Long, Set<Long>> value = (Map<Long, Set<Long>>) ThreadCache.get(key);
        if (value == null) {
            value = build.apply(bill);
            ThreadCache.put(key, value);
            // The key registry is created on first use and lives in the same thread cache, so
            // clearCacheRelation only sees keys recorded in this thread.
            Set<String> keys = (Set<String>) ThreadCache.get(CACHE_KEYS);
            if (keys == null) {
                keys = new HashSet<>();
                ThreadCache.put(CACHE_KEYS, keys);
            }
            keys.add(key);
        }
        return value;
    }

    /** 自动关联：费用行 id -> 发票信息行 id（拆分行沿用父行的发票） */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(DynamicObject bill, String cacheKey) {
        // Builds the automatic expense-to-invoice map, including split rows that inherit a
        // parent's invoices; the result is cached whether or not the bill has automapinvoice set.
        return cached(bill, cacheKey, InvoiceUtils2::autoExpenseToInvoices);
    }

    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(IDataModel model, String cacheKey) {
        // Uses the model's data entity, so the cache entry is tied to that entity object's
        // identity.
        return autoMapInvoiceMappingInfoCache(model.getDataEntity(true), cacheKey);
    }

    /** 手工关联：费用行 id -> 发票信息行 id */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(DynamicObject bill, String cacheKey) {
        // Groups the manual relation rows by expense row id; rows with expense id 0 are skipped,
        // but an invoice id of 0 is kept in the set.
        return cached(bill, cacheKey, b -> group(b, "invoiceandexpense", "expenseentryid", "invoiceentryid"));
    }

    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(IDataModel model, String cacheKey) {
        return nonAutoMapInvoiceMappingInfoCache(model.getDataEntity(true), cacheKey);
    }

    /** 自动关联：发票信息行 id -> 费用行 id */
    public static Map<Long, Set<Long>> autoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        // Maps invoice row id to expense ids; split rows that inherit invoices are added to any
        // set that holds their parent.
        return cached(model.getDataEntity(true), cacheKey, InvoiceUtils2::autoInvoiceToExpenses);
    }

    /** 手工关联：发票信息行 id -> 费用行 id */
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model,
            String cacheKey) {
        // Reads the same manual rows as the non-auto expense map, grouped the other way; rows with
        // invoice id 0 are dropped here.
        return cached(model.getDataEntity(true), cacheKey,
                b -> group(b, "invoiceandexpense", "invoiceentryid", "expenseentryid"));
    }

    /** 分录各行按 key 字段分组的 value 字段（key 为 0 的行除外） */
    private static Map<Long, Set<Long>> group(DynamicObject bill, String entryKey, String key, String value) {
        // Keys appear in row order, and a key seen on several rows collects all of their values. A
        // bill without the entry yields an empty map rather than failing. Example: rows (5,10),
        // (5,11), (0,12) give {5=[10,11]}.
        Map<Long, Set<Long>> groups = new LinkedHashMap<>();
        if (!bill.containsProperty(entryKey)) {
            return groups;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            long keyId = row.getLong(key);
            if (keyId != 0L) {
                groups.computeIfAbsent(keyId, k -> new LinkedHashSet<>()).add(row.getLong(value));
            }
        }
        return groups;
    }

    /**
     * 拆分行：父费用行 id -> 沿用其发票的拆分行 id（invoicefromparent 为是、splitline 为父行 id）。费用行为差旅报销单第一个
     * 行程下的行程明细（billkind 为 "1" 时）或费用明细
     */
    private static Map<Long, Set<Long>> splitRows(DynamicObject bill) {
        // On a bill that has tripentry, rows are taken only when billkind is "1", and then only
        // from the first trip; such a bill never falls back to expenseentryentity.
        Map<Long, Set<Long>> children = new LinkedHashMap<>();
        List<DynamicObject> rows = new ArrayList<>();
        if (bill.getDataEntityType().getProperties().containsKey("tripentry")) {
            DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
            if ("1".equals(bill.getString("billkind")) && !trips.isEmpty()) {
                rows.addAll(trips.get(0).getDynamicObjectCollection("entryentity"));
            }
        } else if (bill.getDataEntityType().getProperties().containsKey("expenseentryentity")) {
            rows.addAll(bill.getDynamicObjectCollection("expenseentryentity"));
        }
        for (DynamicObject row : rows) {
            String splitLine = row.getString("splitline");
            // A row counts as split only if invoicefromparent is set and splitline is all digits.
            // For example, "123" ties the row to parent id 123, while null, empty or "12a" are
            // ignored. A digit string beyond the long range would make parseLong throw.
            if (row.getBoolean("invoicefromparent") && splitLine != null && splitLine.matches("\\d+")) {
                // Collects all children of a parent in row order, each as its own primary key cast
                // to Long.
                children.computeIfAbsent(Long.parseLong(splitLine), k -> new LinkedHashSet<>()).add((Long) row.getPkValue());
            }
        }
        return children;
    }

    /** 自动关联（发票明细）：费用行 id -> 发票信息行 id，拆分行沿用父行的发票 */
    private static Map<Long, Set<Long>> autoExpenseToInvoices(DynamicObject bill) {
        // Starts from the invoice item rows, keyed by the expense row they sit on.
        Map<Long, Set<Long>> links = group(bill, "invoiceitementry", "itementryid", "invoiceheadentryid");
        // Inherited entries are gathered apart from links, so a child's new entry never serves as
        // another child's source; inheritance reaches one level, from the rows' own items.
        Map<Long, Set<Long>> inherited = new LinkedHashMap<>();
        splitRows(bill).forEach((parentId, childIds) -> {
            if (links.containsKey(parentId)) {
                // The child receives its parent's Set object itself, not a copy, so an addition
                // through one entry appears in both.
                childIds.forEach(childId -> inherited.put(childId, links.get(parentId)));
            }
        });
        // putAll lets inherited entries replace any links a child row had of its own. Example:
        // {1=[100], 2=[200]} with child 2 of parent 1 gives {1=[100], 2=[100]}.
        links.putAll(inherited);
        return links;
    }

    /** 自动关联（发票明细）：发票信息行 id -> 费用行 id，含沿用父行发票的拆分行 */
    private static Map<Long, Set<Long>> autoInvoiceToExpenses(DynamicObject bill) {
        // Starts from the invoice side: invoice row id to the expense rows carrying its items.
        Map<Long, Set<Long>> links = group(bill, "invoiceitementry", "invoiceheadentryid", "itementryid");
        Map<Long, Set<Long>> children = splitRows(bill);
        // Each set that contains a parent id gains that parent's split children, changed in place.
        // Example: {100=[1]} with children {1=[2,3]} becomes {100=[1,2,3]}.
        links.values().forEach(expenseIds -> children.forEach((parentId, childIds) -> {
            if (expenseIds.contains(parentId)) {
                expenseIds.addAll(childIds);
            }
        }));
        return links;
    }

    /** 清除本线程缓存的关联关系 */
    @SuppressWarnings("unchecked")
    public static void clearCacheRelation() {
        // Removes each recorded entry and empties the registry in place, leaving the registry
        // itself in the cache; when nothing was cached, it does nothing.
        Set<String> keys = (Set<String>) ThreadCache.get(CACHE_KEYS);
        if (keys != null) {
            for (String key : keys) {
                ThreadCache.remove(key);
            }
            keys.clear();
        }
    }

    /**
     * 分录各行（没有行 id 的除外）及其位置：顶层分录的父行号为 -1；子分录的行号为在其父分录行内的行号
     */
    public static Map<Long, DetailExpenseModel> getIndexesMap(IDataModel model, String entryKey) {
        // A top-level entry takes precedence: if the bill holds the key directly, only those rows
        // are taken, with parent index -1. Otherwise, each child row records its index within its
        // parent and that parent's index. Example: trips A and B with detail rows [x] and [y,z]
        // give x (0,0), y (0,1), z (1,1).
        Map<Long, DetailExpenseModel> indexes = new LinkedHashMap<>();
        DynamicObject bill = model.getDataEntity(true);
        if (bill.getDataEntityType().getProperties().containsKey(entryKey)) {
            addRows(indexes, bill.getDynamicObjectCollection(entryKey), -1);
            return indexes;
        }
        // The parent entry comes from the form's property metadata; a null property, or a parent
        // that is not on the bill, leaves the map empty.
        IDataEntityProperty property = model.getProperty(entryKey);
        IDataEntityType parentType = property == null ? null : property.getParent();
        if (parentType != null && bill.getDataEntityType().getProperties().containsKey(parentType.getName())) {
            DynamicObjectCollection parents = bill.getDynamicObjectCollection(parentType.getName());
            for (int parentIndex = 0; parentIndex < parents.size(); parentIndex++) {
                addRows(indexes, parents.get(parentIndex).getDynamicObjectCollection(entryKey), parentIndex);
            }
        }
        return indexes;
    }

    /**
     * Rows whose primary key is not a Long, or is 0, are left out. A later row with the same id
     * overwrites the earlier one in the index.
     */
    private static void addRows(Map<Long, DetailExpenseModel> indexes, DynamicObjectCollection rows, int parentIndex) {
        for (int index = 0; index < rows.size(); index++) {
            Object pk = rows.get(index).getPkValue();
            if (pk instanceof Long && (Long) pk != 0L) {
                indexes.put((Long) pk, new DetailExpenseModel(rows.get(index), index, parentIndex));
            }
        }
    }

    /**
     * 发票信息行 id -> 其发票明细行；没有明细的发票信息行为空列表
     */
    public static Map<Long, List<DynamicObject>> getInvoiceHeadItemMap(IDataModel model) {
        // Every invoice row is seeded with an empty list first, so invoices without items still
        // appear, in invoice row order.
        Map<Long, List<DynamicObject>> items = new LinkedHashMap<>();
        for (DynamicObject invoice : model.getEntryEntity("invoiceentry")) {
            items.put((Long) invoice.getPkValue(), new ArrayList<>());
        }
        for (DynamicObject item : model.getEntryEntity("invoiceitementry")) {
            // Items attach by invoiceheadentryid; an item whose head id matches no invoice row
            // gets its own entry, placed after the invoices.
            items.computeIfAbsent(item.getLong("invoiceheadentryid"), k -> new ArrayList<>()).add(item);
        }
        return items;
    }

    /**
     * 当前的关联（费用行 id -> 发票信息行 id）：手工关联行，以及单据自动归集发票时发票明细上的自动关联
     */
    private static Map<Long, Set<Long>> expenseToInvoices(IDataModel model) {
        return expenseToInvoices(model.getDataEntity(true));
    }

    /**
     * Manual links are always read, and automatic item links are added only when the bill has
     * automapinvoice and it is true. An expense row linked both ways ends with the union. Unlike
     * the Cache methods, this rebuilds on every call.
     */
    private static Map<Long, Set<Long>> expenseToInvoices(DynamicObject bill) {
        Map<Long, Set<Long>> links = new LinkedHashMap<>();
        merge(links, group(bill, "invoiceandexpense", "expenseentryid", "invoiceentryid"));
        if (bill.containsProperty("automapinvoice") && bill.getBoolean("automapinvoice")) {
            merge(links, autoExpenseToInvoices(bill));
        }
        return links;
    }

    /**
     * Drops any pair in which either id is null or 0. The target sets are created here, so the
     * input map is left unchanged.
     */
    private static void merge(Map<Long, Set<Long>> links, Map<Long, Set<Long>> more) {
        more.forEach((expenseId, invoiceIds) -> {
            for (Long invoiceId : invoiceIds) {
                if (expenseId != null && expenseId != 0L && invoiceId != null && invoiceId != 0L) {
                    links.computeIfAbsent(expenseId, k -> new LinkedHashSet<>()).add(invoiceId);
                }
            }
        });
    }

    /**
     * Flips a one-to-many map; keys follow the order in which each target id is first met.
     * Example: {1=[100,101], 2=[100]} becomes {100=[1,2], 101=[1]}.
     */
    private static Map<Long, Set<Long>> reverse(Map<Long, Set<Long>> links) {
        Map<Long, Set<Long>> reversed = new LinkedHashMap<>();
        links.forEach((from, tos) -> tos.forEach(to -> reversed.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(from)));
        return reversed;
    }

    /**
     * 每一行（按视角为费用行或发票信息行）的关联关系；没有关联的行不在其中
     */
    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(IFormView view, RelationMainView mainView,
            InvoiceBillMappingType mappingType) {
        IDataModel model = view.getModel();
        InvoiceBillMappingType type = mappingType != null ? mappingType : mappingTypeOf(view);
        // Expense rows are indexed by the mapping's expenseEntityKey; for a sub-entry,
        // getIndexesMap finds the parent through the form's metadata, not through
        // expenseParentEntityKey.
        return relations(expenseToInvoices(model), getIndexesMap(model, type.expenseEntityKey),
                getIndexesMap(model, "invoiceentry"), mainView);
    }

    /**
     * 单据上每一行（按视角为费用行或发票信息行）的关联关系；费用行位置按映射类型的费用明细分录（及其父分录）取，
     * 映射类型为空时按单据类型取
     */
    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(DynamicObject bill, RelationMainView mainView,
            InvoiceBillMappingType mappingType) {
        // With no mapping given, the bill's type decides, and the default expenseentryentity
        // layout is used when that yields none.
        InvoiceBillMappingType type = mappingType != null ? mappingType : ErEntityTypeUtils.getInvoiceMappingType(bill);
        if (type == null) {
            type = new InvoiceBillMappingType();
        }
        Map<Long, DetailExpenseModel> expenses = new LinkedHashMap<>();
        // Working from the bill object alone, parent rows come from expenseParentEntityKey; if
        // that key is set but the bill lacks the entry, no expense rows are indexed.
        if (type.expenseParentEntityKey != null) {
            if (bill.getDataEntityType().getProperties().containsKey(type.expenseParentEntityKey)) {
                DynamicObjectCollection parents = bill.getDynamicObjectCollection(type.expenseParentEntityKey);
                for (int parentIndex = 0; parentIndex < parents.size(); parentIndex++) {
                    addRows(expenses, parents.get(parentIndex).getDynamicObjectCollection(type.expenseEntityKey), parentIndex);
                }
            }
        } else if (bill.getDataEntityType().getProperties().containsKey(type.expenseEntityKey)) {
            addRows(expenses, bill.getDynamicObjectCollection(type.expenseEntityKey), -1);
        }
        Map<Long, DetailExpenseModel> invoices = new LinkedHashMap<>();
        // Invoice rows are read only from a top-level invoiceentry; without it, the expense view
        // returns no relations, because every linked invoice is absent from the index.
        if (bill.getDataEntityType().getProperties().containsKey("invoiceentry")) {
            addRows(invoices, bill.getDynamicObjectCollection("invoiceentry"), -1);
        }
        return relations(expenseToInvoices(bill), expenses, invoices, mainView);
    }

    /**
     * mine maps each row on the chosen side to the rows it links to, and theirs maps back. For
     * each row, only linked rows found in the other-side index are kept, together with every
     * same-side row that shares any of them. Example, expense view: expense 1 links invoices 100
     * and 101, and expense 2 links 100. Expense 1 gets others {100,101} and sameSide {1,2}, giving
     * IsNForN; expense 2 gets others {100} and sameSide {1,2}, giving IsNForOne.
     */
    private static Map<Long, InvoiceRelation> relations(Map<Long, Set<Long>> expToInv,
            Map<Long, DetailExpenseModel> expenses, Map<Long, DetailExpenseModel> invoices, RelationMainView mainView) {
        Map<Long, Set<Long>> invToExp = reverse(expToInv);
        boolean expenseView = mainView == RelationMainView.VIEW_EXPENSE;
        Map<Long, Set<Long>> mine = expenseView ? expToInv : invToExp;
        Map<Long, Set<Long>> theirs = expenseView ? invToExp : expToInv;
        Map<Long, DetailExpenseModel> otherRows = expenseView ? invoices : expenses;
        Map<Long, InvoiceRelation> relations = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : mine.entrySet()) {
            Set<DetailExpenseModel> others = new LinkedHashSet<>();
            Set<Long> sameSide = new LinkedHashSet<>();
            for (Long otherId : entry.getValue()) {
                DetailExpenseModel other = otherRows.get(otherId);
                if (other != null) {
                    others.add(other);
                    // sameSide always includes the row itself, since it appears among theirs for
                    // each of its own links; the group reaches only one step across.
                    sameSide.addAll(theirs.getOrDefault(otherId, new LinkedHashSet<>()));
                }
            }
            // A row whose every link points outside the other-side index gets no entry, the same
            // as a row with no links.
            if (others.isEmpty()) {
                continue;
            }
            // On the expense view, the gathered same-side rows are expenses; on the invoice view,
            // the roles swap, so the counts always come out expenses first.
            int expenseCount = expenseView ? sameSide.size() : others.size();
            int invoiceCount = expenseView ? others.size() : sameSide.size();
            relations.put(entry.getKey(), new InvoiceRelation(others, relationOf(expenseCount, invoiceCount)));
        }
        return relations;
    }

    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(IFormView view, RelationMainView mainView) {
        // Passes no mapping type, so the bill type behind the view decides the expense entry.
        return getAllInvoiceRelationGroup(view, mainView, null);
    }

    /** 关联组中费用行与发票的对应关系 */
    private static ItemInvoiceRelationEnum relationOf(int expenseCount, int invoiceCount) {
        // Counts below 2 count as one. Example: 1 expense with 3 invoices is IsOneForN, 3 expenses
        // with 1 invoice is IsNForOne, and 2 with 2 is IsNForN.
        if (expenseCount <= 1) {
            return invoiceCount <= 1 ? ItemInvoiceRelationEnum.IsOneForOne : ItemInvoiceRelationEnum.IsOneForN;
        }
        return invoiceCount <= 1 ? ItemInvoiceRelationEnum.IsNForOne : ItemInvoiceRelationEnum.IsNForN;
    }

    private static InvoiceBillMappingType mappingTypeOf(IFormView view) {
        InvoiceBillMappingType type = ErEntityTypeUtils.getInvoiceMappingType(view);
        // Falls back to the default layout when the view's bill type has no mapping.
        return type != null ? type : new InvoiceBillMappingType();
    }

    /**
     * 这些行（按视角为费用行或发票信息行）的关联关系，有关联的行各一个
     */
    public static List<InvoiceRelation> getInvoiceRelation(IFormView view, RelationMainView mainView, Set<Long> ids) {
        // Builds the full relation map once, then picks the requested ids in the set's iteration
        // order; ids without a relation are skipped, so the list can be shorter than ids.
        Map<Long, InvoiceRelation> all = getAllInvoiceRelationGroup(view, mainView, null);
        List<InvoiceRelation> relations = new ArrayList<>();
        for (Long id : ids) {
            if (all.get(id) != null) {
                relations.add(all.get(id));
            }
        }
        return relations;
    }

    /**
     * 一行的关联关系；没有关联时为 null
     */
    public static InvoiceRelation getInvoiceRelation(IFormView view, RelationMainView mainView, Long id,
            InvoiceBillMappingType mappingType) {
        // Each call rebuilds the relations for the whole bill, since nothing here is cached; the
        // overload that takes a set of ids builds them once for several rows.
        return getAllInvoiceRelationGroup(view, mainView, mappingType).get(id);
    }
}
