/*
 * Loads a bill and turns it into an ordered map of field name to value, where entry and sub-entry
 * collections become arrays of row maps, recursively. Loading first tries the OpenApiSnapshotUtils
 * API path when a webapi code is configured for the entity, then falls back to
 * BusinessDataServiceHelper. Scalar values pass through OpenApiSnapshotUtils.toReturnValue with
 * the configured extra basedata property names. In compact mode every level drops blacklisted keys
 * and omittable values, then removes redundant "_id" keys and shortens values, in that order. All
 * state is static and read-only: the omit set and the configuration lookups.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据快照构建工具：加载单据并序列化为字段快照，统一过滤审计字段、空值等噪声并做瘦身处理。
 */
public final class BillSnapshotHelper {

	private static final Log logger = LogFactory.getLog(BillSnapshotHelper.class);

	/**
	 * 默认省略的字段：审计 / 公共元数据等噪声类
	 */
	private static final Set<String> OMIT_FIELDS;

	static {
		// The keys are exact property names. isOmittedKey also matches them with an "_id" suffix,
		// and they apply both at bill level and in every entry row.
		Set<String> omit = new HashSet<>(Arrays.asList(
				"multilanguagetext",
				"tel",
				"createtime",
				"modifytime",
				"creator",
				"imageno"
		));
		OMIT_FIELDS = Collections.unmodifiableSet(omit);
	}

	private BillSnapshotHelper() {
	}

	/**
	 * 判断 key 是否属于"被省略字段"，命中条件为：
	 * <ul>
	 *   <li>字段名本身在 {@link #OMIT_FIELDS} 中（如 createtime / creator）</li>
	 *   <li>字段名以 {@code _id} 结尾，且去掉后缀后命中 {@link #OMIT_FIELDS}（如 createtime_id / creator_id）</li>
	 * </ul>
	 */
	static boolean isOmittedKey(String key) {
		if (OMIT_FIELDS.contains(key)) {
			return true;
		}
		// The length check keeps a bare "_id" from matching an empty base name. For example,
		// "creator_id" strips to "creator", which is in the set, so it is omitted.
		if (key.length() > 3 && key.endsWith("_id")) {
			return OMIT_FIELDS.contains(key.substring(0, key.length() - 3));
		}
		return false;
	}

	/**
	 * 加载单据并追加 {@code billSnapshot} 字段。
	 * <p>
	 * 配置了 webapi 编码时优先通过 {@link OpenApiSnapshotUtils#getEntityDataByApi(String, String, String)} 加载，
	 * 失败或未取到时回退到 {@link BusinessDataServiceHelper#loadSingle}。
	 *
	 * @param result      待追加 billSnapshot 的结果 Map（就地修改）
	 * @param billId      单据 id（与 getEntityDataByApi 入参同口径）
	 * @param entityName  单据实体编码（与 ErStdConfig query.webapi.&lt;entityName&gt; 同口径）
	 */
	public static void appendSnapshot(Map<String, Object> result, String billId, String entityName) {
		// When both loading tiers fail, result is left untouched and no billSnapshot key is added.
		DynamicObject bill = getSnapshotBill(billId, entityName);
		if (bill != null) {
			result.put("billSnapshot", buildSnapshot(bill));
		}
	}

	/**
	 * 加载单据 DynamicObject（tier 1 API → tier 2 BusinessDataServiceHelper）。
	 * 独立出来供需要保留中间对象的调用方复用同一加载语义。
	 */
	public static DynamicObject getSnapshotBill(String billId, String entityName) {
		DynamicObject bill = null;
		// The config key is "query.webapi." plus the entity code. With no value, the API tier is
		// skipped entirely.
		String apiNumber = ErStdConfig.get("query.webapi." + entityName);
		if (StringUtils.isNotEmpty(apiNumber)) {
			try {
				bill = OpenApiSnapshotUtils.getEntityDataByApi(entityName, billId, apiNumber);
			} catch (Throwable t) {
				logger.info("getEntityDataByApi 获取快照失败，回退到 BillSnapshotHelper.appendSnapshot: {}",
						t.getMessage());
			}
		}
		if (bill == null) {
			try {
				// A billId that is not a long throws NumberFormatException here. That is caught
				// and logged, and null is returned.
				bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(billId)), entityName);
			} catch (Exception e) {
				logger.warn("appendSnapshot failed, billId={}, formId={}", billId, entityName, e);
			}
		}
		return bill;
	}

	/**
	 * 将单据 DynamicObject 序列化为精简过滤后的 LinkedHashMap。<br>
	 * 单据体/分录输出为行 Map 的数组，普通字段值经 OpenApiSnapshotUtils.toReturnValue 转换。<br>
	 * <strong>精简过滤</strong>:<br>
     * 1.值为 null<br>
     * 2.空字符串、"false"、数值为 0 的字符串<br>
     * 3.id 为空或为 0 的基础资料对象<br>
     * 4.无内容的单据体/分录<br>
	 * 5.引用型字段的 {@code *_id} 次字段(冗余别名)<br>
	 * 6.系统默认审计字段(名称被 {@link #OMIT_FIELDS} 命中的)<br>
	 * 7.数值类保留原字符串精度并只裁剪无意义的末尾零（如 200.00 -> 200，0.10 -> 0.1，0.00 -> 0），不影响数值本身；
	 *   对于只含 id+name 的基础资料对象只保留 name
	 *
	 * @param dataEntity 单据 DynamicObject
	 * @return 单据字段快照 Map
	 */
	public static Map<String, Object> buildSnapshot(DynamicObject dataEntity) {
        return buildSnapshot(dataEntity, true);
    }

    /**
     * 重载：可指定是否执行输出瘦身(精简过滤)。<br><br>
     *
     * @param dataEntity 单据 DynamicObject
     * @param compact true=瘦身，false=保持字段原样输出
     * @return 单据字段快照 Map
     */
    public static Map<String, Object> buildSnapshot(DynamicObject dataEntity, boolean compact) {
        // The extra basedata properties come from the dynamic type name, not from the entity code
        // passed to getSnapshotBill.
        Set<String> extraProps = resolveExtraBasedataProps(dataEntity.getDynamicObjectType().getName());
        return buildSnapshot(dataEntity, compact, extraProps);
    }

	/**
	 * 以单据实体编码为 key 从 ErStdConfig 读取需要追加返回的 basedata 属性名列表。
	 * key 形如：<code>query.webapi.field.&lt;单据实体编码&gt;</code>，value 为逗号分隔的属性名。
	 * 配置缺失或为空时，返回空集合。
	 */
	private static Set<String> resolveExtraBasedataProps(String entityName) {
		if (StringUtils.isBlank(entityName)) {
			return Collections.emptySet();
		}
		String cfg = ErStdConfig.get("query.webapi.field." + entityName);
		if (StringUtils.isBlank(cfg)) {
			return Collections.emptySet();
		}
		Set<String> set = new LinkedHashSet<>();
		// For example, " a, ,b,a " yields {a, b}: entries are trimmed, blanks are dropped, and
		// first-seen order is kept without duplicates.
		for (String s : cfg.split(",")) {
			String t = s.trim();
			if (!t.isEmpty()) {
				set.add(t);
			}
		}
		return set;
	}

	/**
	 * 完整重载：执行快照输出
	 * <p>
     * 1.根据 compact 决定是否过滤审计/null/0/false 等噪声字段 <br>
     * 2.extraProps 为配置的额外 basedata 属性列表，无配置时为空集合 <br>
     * 3.compact 时最后调用 dedupIdSuffix(snapshot); compactInPlace(snapshot); 再做瘦身处理 <br><br>
     *
	 * @param dataEntity 单据 DynamicObject
	 * @param compact    是否执行省略规则
	 * @param extraProps 额外 basedata 属性名
	 * @return 单据字段快照 Map
	 */
	@SuppressWarnings("rawtypes")
	private static Map<String, Object> buildSnapshot(DynamicObject dataEntity, boolean compact, Set<String> extraProps) {
		DynamicObjectType type = dataEntity.getDynamicObjectType();
		// Built on a LinkedHashMap, so the output keys follow the property order of the type.
		Map<String, Object> snapshot = new LinkedHashMap<>(type.getProperties().size());
		for (IDataEntityProperty prop : type.getProperties()) {
			String key = prop.getName();

			// 黑名单: 过滤系统默认字段
			if (compact && isOmittedKey(key)) {
				continue;
			}

			// 单据体/子分录：输出为行 Map 数组
			if (prop instanceof DynamicCollectionProperty) {
				DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(key);
				// Null or empty collections are skipped even when compact is false.
				if (coll == null || coll.isEmpty()) {
					continue;
				}
				Object[] rows = buildEntryArray(coll, compact, extraProps);
				// In compact mode every row may be dropped as empty, and then the whole collection
				// key is omitted.
				if (compact && rows.length <= 0) {
					continue;
				}
				snapshot.put(key, rows);
				continue;
			}

			Object val = OpenApiSnapshotUtils.toReturnValue(dataEntity.get(key), extraProps);
			if (compact && isOmittable(val)) continue;

			snapshot.put(key, val);
		}
		if (compact) {
            // Order matters. dedupIdSuffix must see basedata values while they are still
            // JSONObjects, because compactInPlace may replace them with their name String, after
            // which the matching "_id" key would no longer be recognised.
            dedupIdSuffix(snapshot);
            compactInPlace(snapshot);
        }

		return snapshot;
	}

	/**
	 * 子分录集合 → Object[]，每行通过 {@link #buildEntryRow} 输出为 Map。
	 */
	private static Object[] buildEntryArray(DynamicObjectCollection coll, boolean compact, Set<String> extraProps) {
		DynamicObjectType entryType = coll.getDynamicObjectType();
		List<Object> rows = new ArrayList<>(coll.size());
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject row = (DynamicObject)coll.get(i);
			Map<String, Object> rowMap = buildEntryRow(row, entryType, compact, extraProps);
			// compact=true 时跳过全空 row
			if (!compact || !rowMap.isEmpty()) {
				rows.add(rowMap);
			}
		}
		return rows.toArray();
	}

	/**
	 * 子分录单行 → Map，含直属嵌套子表 Object[]。
	 */
	private static Map<String, Object> buildEntryRow(DynamicObject row, DynamicObjectType entryType,
			boolean compact, Set<String> extraProps) {
		Map<String, Object> rowMap = new LinkedHashMap<>(entryType.getProperties().size());
		for (IDataEntityProperty prop : entryType.getProperties()) {
			String key = prop.getName();
			if (compact && isOmittedKey(key)) continue;

			if (prop instanceof DynamicCollectionProperty) {
				DynamicObjectCollection subColl = row.getDynamicObjectCollection(key);
				if (subColl == null || subColl.isEmpty()) {
					continue;
				}
				Object[] subRows = buildEntryArray(subColl, compact, extraProps);
				if (compact && subRows.length <= 0) {
					continue;
				}
				rowMap.put(key, subRows);
				continue;
			}
			Object val = OpenApiSnapshotUtils.toReturnValue(row.get(key), extraProps);
			if (compact && isOmittable(val)) continue;
			rowMap.put(key, val);
		}
		// compact 时去掉分录行 id
		if (compact) {
            // The row id is removed before dedup and compaction; the bill-level id is kept.
            rowMap.remove("id");
            dedupIdSuffix(rowMap);
            compactInPlace(rowMap);
        }
		return rowMap;
	}

	/**
	 * 判断字段值是否应被省略。
	 *
	 * 规则：<br>
     * <ul>
	 *   <li>null</li>
	 *   <li>basedata 值对象且 id == null/空/全零</li>
	 *   <li>空字符串""</li>
	 *   <li>字符串 "false"</li>
	 *   <li>数值为 0 的字符串（如 "0"、"0.00"、"-0"）</li>
	 * </ul>
	 * 其他值均保留。
	 */
	static boolean isOmittable(Object val) {
		if (val == null) {
		    return true;
        }
		if (val instanceof JSONObject) {
			JSONObject obj = (JSONObject)val;
			String id = obj.getString("id");
			// A basedata object counts as empty when its id is missing, empty or a zero number
			// such as "0".
			return id == null || id.isEmpty() || isZeroNumeric(id);
		}
		if (val instanceof String) {
			String s = (String)val;
			// Only Strings are tested. Numbers, Booleans and other types are always kept, even
			// when zero or false.
			if (s.isEmpty()) return true;
			if ("false".equals(s)) return true;
			return isZeroNumeric(s);
		}
		return false;
	}

	/*
     * 判断字符串是否为数值 0：可选符号 + 至少一位数字 + 至多一个小数点，且所有数字都是 0，
     * 如 "0.00"/"0"/"-0" 返回 true。
	 */
	static boolean isZeroNumeric(String s) {
		int len = s.length();
		if (len == 0) return false;
		int i = 0;
		char first = s.charAt(0);
		if (first == '-' || first == '+') i = 1;
		// For example, "-" and "+" alone are rejected, "." is rejected because it has no digit,
		// "0.0.0" fails on the second dot, and "-0.00" is accepted.
		if (i >= len) return false;
		boolean hasDigit = false;
		boolean dot = false;
		for (; i < len; i++) {
			char c = s.charAt(i);
			if (c == '.') {
				if (dot) {
					return false;
				}
				dot = true;
			} else if (c >= '0' && c <= '9') {
				hasDigit = true;
				if (c != '0') return false;
			} else {
				return false;
			}
		}
		return hasDigit;
	}

	/**
	 * 压缩 snapshot：对值做瘦身处理。
	 * <ul>
	 *   <li>basedata 仅含 id + name 且 name 非空时，值替换为 name</li>
	 *   <li>数值类字符串只裁剪无意义的末尾零（如 "200.00"→"200"，"0.10"→"0.1"，"0.00"→"0"），不影响数值本身</li>
	 *   <li>注意：basedata 含 ver/masterid 等其他属性时，保持原样不压缩</li>
	 * </ul>
	 */
	static void compactInPlace(Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object v = entry.getValue();
			Object compacted = compactValue(v);
			// Only changed values are written back. setValue is not a structural change, so this
			// is allowed while iterating.
			if (compacted != v) {
				entry.setValue(compacted);
			}
		}
	}

	static Object compactValue(Object val) {
		if (val instanceof JSONObject) {
			JSONObject obj = (JSONObject) val;
			boolean onlyIdName = true;
			// An empty JSONObject also passes this loop, but it has no name, so it is returned
			// unchanged.
			for (String k : obj.keySet()) {
				if (!"id".equals(k) && !"name".equals(k)) {
					onlyIdName = false;
					break;
				}
			}
			String name = obj.getString("name");
			if (onlyIdName && name != null && !name.isEmpty()) {
				return name;
			}
			return val;
		}
		if (val instanceof String) {
			return trimNumericZeros((String) val);
		}
		return val;
	}

	/**
	 * 裁剪数值字符串中无意义的末尾零，如 "200.00"→"200"，"0.10"→"0.1"，"0.00"→"0"。
	 * 仅处理纯数值格式的字符串（可选符号 + 数字 + 小数点 + 小数位），其他字符串原样返回。
	 */
	static String trimNumericZeros(String s) {
		if (s == null || s.isEmpty()) {
            return s;
        }
		int dot = s.indexOf('.');
		// Strings without a dot are never touched, so "1000" keeps its zeros.
		if (dot < 0) {
			return s;
		}
		// 校验是否为纯数值格式
		int start = 0;
		char first = s.charAt(0);
		if (first == '-' || first == '+') {
			start = 1;
		}
		if (start >= s.length()) {
			return s;
		}
		// Any character other than digits and the single dot found by indexOf returns the string
		// as is, for example "1.2.3" or "1.5e3".
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.') {
				if (i != dot) {
					return s;
				}
			} else if (c < '0' || c > '9') {
				return s;
			}
		}
		// 从末尾裁剪 0
		int end = s.length();
		// For example, "-1.500" stops at "-1.5", while "200.00" is trimmed back to just after the
		// dot and then loses the dot as well, giving "200".
		while (end > dot + 1 && s.charAt(end - 1) == '0') {
			end--;
		}
		// 小数部分全为 0 时，连同小数点一起去掉
		if (end == dot + 1) {
			end = dot;
		}
		return s.substring(0, end);
	}

	/**
	 * basedata id 字段去重：字段 xxx 的值是 basedata 对象时，移除冗余的 xxx_id 字段。
	 */
	static void dedupIdSuffix(Map<String, Object> map) {
		List<String> toRemove = new ArrayList<>();
		// Keys are collected first and removed afterwards, so the key set is not changed while it
		// is being iterated.
		for (String key : map.keySet()) {
			if (key.length() > 3 && key.endsWith("_id")) {
				String baseKey = key.substring(0, key.length() - 3);
				if (map.get(baseKey) instanceof JSONObject) {
					toRemove.add(key);
				}
			}
		}
		for (String k : toRemove) {
			map.remove(k);
		}
	}
}
