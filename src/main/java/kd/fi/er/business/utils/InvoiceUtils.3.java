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
package kd.fi.er.business.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.curator.shaded.com.google.common.base.Objects;

public class InvoiceUtils {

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
				return new ArrayList<>();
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

}
