/*
 * Turns sample JSON into a tree of typed field nodes, builds nested maps from flat field/value
 * mappings, and flattens, compares, filters and rebuilds JSON through dotted path keys in which an
 * array element is its own segment, such as "a.b.[0].c". initJSON walks the parsed map through
 * jsonMapToApiTreeNode, innerSetNodeData, setDataFromList and setDefaultType, which call each
 * other recursively. compareTwoJson flattens both texts with convertJsonToMap and fillInResultMap,
 * removes levels of the old map with compareTwoMaps and rebuilds the result with convertMapToJson.
 * getZeroKey, getAddKey, getPatch, getJkey and getNextAvailableKey derive related path keys by
 * zeroing or advancing array indexes. All methods are static and share no state beyond the logger.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description json工具类，实现个性比较、合并、排序、读取
 */
public class JsonHelper {

	/**
	 * Used only by assembleJson, to record a leaf that starts with "[" but does not parse as an
	 * array.
	 */
	private static final Log logger = LogFactory.getLog(JsonHelper.class);

	/**
	 * Normalises a value to text: null, and any value whose trimmed text is empty, give null, so "
	 * " becomes null and "  x " becomes "x".
	 */
	public static String s(Object o) {
		if (o == null) {
			return null;
		}
		// toPlainString avoids scientific notation, so a BigDecimal of 1E+3 gives "1000".
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).toPlainString();
		}
		String s = o.toString();
		if (s == null) {
			return null;
		}
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	/**
	 * 根据输入的JSON数据生成本地构建的树结构
	 *
	 * @param json 输入的JSON字符串
	 * @return 返回构建的树结构根节点序列化后的JSON字符串
	 */
	public static String initJSON(String json) {
		// This parse only checks that the text is a JSON object and its result is discarded; any
		// exception becomes a business error about the sample format, and the text is parsed again
		// below as a Map.
		try {
			JSON.parseObject(s(json));
		} catch (Exception e) {
			throw new KDBizException(
					ResManager.loadKDString("报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_16", "fi-er-opplugin", new Object[0]));
		}
		// 将输入的JSON字符串解析为一个Map对象
		Map<String, Object> jsonDataMap = (Map<String, Object>) JSONObject.parseObject(s(json), Map.class);
		if (jsonDataMap == null) {
			throw new KDBizException(
					ResManager.loadKDString("报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_16", "fi-er-opplugin", new Object[0]));
		}
		// 创建本地构建的树结构
		TreeNode root = new TreeNode("", "", "JSON");
		// 设置根节点的数据信息
		Map<String, Object> rootData = new HashMap<>();
		// The root data fixes the top level as a non-array STRUCT named JSON; every child node
		// gets name, description, required and default_value, then type and, for arrays, isArray.
		rootData.put("name", "JSON");
		rootData.put("type", "STRUCT");
		rootData.put("isArray", false);
		rootData.put("required", false);
		rootData.put("description", "jsonp");
		rootData.put("default_value", "");
		root.setData(rootData);

		// 遍历JSON中的每一个字段
		for (Iterator keyIterator = jsonDataMap.keySet().iterator(); keyIterator.hasNext();) {
			// Children of the root take the bare key as id when the root id is empty, while deeper
			// levels in jsonMapToApiTreeNode always join the parent id and the key with a dot,
			// e.g. "order" then "order.amount".
			String jsonKey = (String) keyIterator.next();
			// 创建每个字段的树节点
			final TreeNode node = new TreeNode(root.getId(), root.getId().isEmpty() ? jsonKey : root.getId() + "." + jsonKey,
					jsonKey);

			// 设置节点的数据信息
			Map<String, Object> nodeData = new HashMap<>();
			nodeData.put("name", jsonKey);
			nodeData.put("description", jsonKey);
			nodeData.put("required", false);
			nodeData.put("default_value", null);

			// 根据值的类型设置节点的类型和子节点
			innerSetNodeData(jsonDataMap, jsonKey, node, nodeData, "type");

			// 将节点添加到根节点的子节点中
			root.addChild(node);
			// The data map is attached after innerSetNodeData has filled in the type and, for
			// arrays, rewritten the node's id, text and name, so the node carries the final
			// values.
			node.setData(nodeData);
		}
		// The whole tree, including nested children, is serialised and returned as text.
		String jsonString = SerializationUtils.toJsonString(root);
		// 返回构建的树结构序列化后的字符串
		return jsonString;
	}

	/**
	 * 将JSON对象转换为树状结构
	 * @param jsonDataMap JSON对象的Map表示
	 * @param rootNode 构建出来的树的根节点
	 */
	public static void jsonMapToApiTreeNode(Map<String, Object> jsonDataMap, TreeNode rootNode) {
		// A null map leaves rootNode without children.
		if (jsonDataMap == null) {
			return;
		}

		// 遍历JSON对象中的每个键值对
		for (String jsonKey : jsonDataMap.keySet()) {
			// 创建新的节点，并设置父节点、ID和标签等属性
			final TreeNode node = new TreeNode(rootNode.getId(), rootNode.getId() + "." + jsonKey, jsonKey);
			// 创建节点数据Map，并设置名称、描述等属性
			Map<String, Object> nodeData = new HashMap<>();
			nodeData.put("name", jsonKey);
			nodeData.put("description", jsonKey);
			nodeData.put("required", false);
			nodeData.put("default_value", null);
			innerSetNodeData(jsonDataMap, jsonKey, node, nodeData, "type");
			// 将节点添加到父节点的子节点列表中
			rootNode.addChild(node);
			// 更新节点的数据属性
			node.setData(nodeData);
		}
	}

	/**
	 * Dispatches on the runtime type of the value under jsonKey. A nested Map makes a STRUCT whose
	 * keys become child nodes. A List makes an array STRUCT that setDataFromList fills. Any other
	 * value is typed by setDefaultType. typeField names the data entry that receives the type, and
	 * the recursion depth follows the nesting depth of the JSON.
	 */
	public static void innerSetNodeData(Map<String, Object> jsonDataMap, String jsonKey, TreeNode node,
			Map<String, Object> nodeData, String typeField) {
		Object value = jsonDataMap.get(jsonKey);
		if (value instanceof Map) {
			// 如果值是Map类型，设置节点类型为STRUCT，递归遍历Map的子节点
			nodeData.put(typeField, "STRUCT");
			Map<String, Object> jsonDataMap2 = (Map<String, Object>) jsonDataMap.get(jsonKey);
			jsonMapToApiTreeNode(jsonDataMap2, node);
		} else if (value instanceof List) {
			List entrylists = (List) value;
			// Lists are also typed STRUCT; setDataFromList then marks them with isArray.
			nodeData.put(typeField, "STRUCT");
			setDataFromList(node, nodeData, entrylists, typeField, jsonKey);
		} else {
			setDefaultType(jsonKey, nodeData, typeField, value);
		}
	}

	/**
	 * Maps a scalar's Java class to a type label, and a null value counts as a string. Any other
	 * class, such as a Float or a BigInteger, raises IllegalArgumentException naming the key and
	 * the value.
	 */
	public static void setDefaultType(String jsonKey, Map<String, Object> nodeData, String typeField, Object o) {
		if (o instanceof Integer) {
			nodeData.put(typeField, "int");
		} else if (o instanceof Boolean) {
			nodeData.put(typeField, "boolean");
		} else if (o == null || o instanceof String) {
			nodeData.put(typeField, "string");
		} else if (o instanceof Long) {
			nodeData.put(typeField, "long");
		} else if (o instanceof Double) {
			nodeData.put(typeField, "double");
		} else if (o instanceof BigDecimal) {
			nodeData.put(typeField, "decimal");
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString(
					"该json数据解析后无法进行匹配，字段内容有误，请修改。%1$s%2$s", "TripSyncPullSelPlugin_13",
					"fi-er-business", new Object[0]), jsonKey, o));
		}
	}
	
	/**
	 * An array field becomes a single node whose key gets a ".[0]" suffix, and only the first
	 * element decides its content. A Map first element adds its keys as children, a scalar first
	 * element sets the node's own type, and an empty list leaves a STRUCT with no children.
	 */
	public static void setDataFromList(TreeNode node, Map<String, Object> nodeData, List entrylists, String typeField,
			String jsonKey) {
		// 设置节点类型为数组
		nodeData.put("isArray", true);
		// The key is cut out of the node id to recover the parent part and then appended again
		// with ".[0]". For example, id "items" gives "" and then "items.[0]", and id "a.list"
		// gives "a." and then "a.list.[0]". Only the trailing key is cut, and the parent id drops
		// the joining dot.
		String id = node.getId().substring(0, node.getId().length() - jsonKey.length());
		jsonKey = jsonKey + ".[0]";
		node.setParentid(id.endsWith(".") ? id.substring(0, id.length() - 1) : id);
		node.setId(id.isEmpty() ? jsonKey : (id + (jsonKey)));
		node.setText(jsonKey);
		nodeData.put("name", jsonKey);
		nodeData.put("description", jsonKey);
		// 识别数组第一个元素的类型
		if (!entrylists.isEmpty()) {
			Object list = entrylists.get(0);
			if (list instanceof Map) {
				// 如果值是Map类型，递归遍历Map的子节点
				jsonMapToApiTreeNode((Map<String, Object>) list, node);
			} else {
				setDefaultType(jsonKey, nodeData, typeField, list);
			}
		}
	}

	/**
	 * 提取param中包含field的参数，形成Json返回
	 * @param stringSet 要处理的字段
	 * @param list 参数
	 * @param row 数据行
	 * @return 组装后的参数Map
	 */
	public static Map<String, Object> parseParam(Set<String> stringSet, List<Map<String, Object>> list, Object row) {
		// Builds a nested map from flat {field, value} entries, with one top-level key per prefix
		// in stringSet. A prefix matches the whole field or its leading segments, so "ab.x" does
		// not match prefix "a".
		// Example with row null: prefix {"a"} and entries a.b=1 and a.c=2 give subList b=1, c=2
		// and subSet {b, c}, the recursive call returns {b=1, c=2}, and the result is {a={b=1,
		// c=2}}.
		Map<String, Object> ret = new LinkedHashMap<>();
		// 如果集合为空，返回空的Map
		if (stringSet.isEmpty()) {
			return ret;
		}
		// 遍历stringSet中的每个字段
		for (String fields : stringSet) {
			// An empty prefix would match every entry, so it is skipped.
			if (fields.isEmpty()) {
				continue;
			}
			// 存储每个字段对应的子字段和值
			List<Map<String, Object>> subList = new ArrayList<>(list.size());
			Set<String> subSet = Sets.newHashSetWithExpectedSize(list.size());
			for (Map<String, Object> map : list) {
				Map<String, Object> m = new HashMap<>(2);
				// Entries without a field key are read as "", so they never match a non-empty
				// prefix.
				String field = map.getOrDefault("field", "").toString();
				if (!field.equals(fields) && !field.startsWith(fields + ".")) {
					continue;
				}
				Object value = map.get("value");
				// Only the leading prefix is cut from the field.
				String subfield = field.substring(fields.length());
				if (subfield.startsWith(".")) {
					subfield = subfield.replaceFirst("\\.", "");
				}
				String[] fieldarr = subfield.split("\\.");
				// split drops trailing empty strings, so an empty remainder still gives one
				// element, and only a remainder made of dots alone gives none.
				if (fieldarr.length == 0) {
					continue;
				}
				// 将子字段的第一个元素添加到subSet中
				subSet.add(fieldarr[0]);
				m.put("field", subfield);
				m.put("value", value);
				subList.add(m);
			}
			// 遍历List中的每个Map对象
			for (Map<String, Object> map : list) {
				// 获取Map对象中的字段名
				String field = map.getOrDefault("field", "").toString();
				// Second pass: each matching entry writes under the prefix key. A deeper entry
				// stores the map built for the next level, and an exact match stores its own
				// value, both through dealList. Every put uses the same key, so the value put last
				// wins.
				if (!field.equals(fields) && !field.startsWith(fields + ".")) {
					continue;
				}
				// 获取Map对象中对应字段名的值
				Object value = map.get("value");
				// 从字段名中去除fields前缀
				String subfield = field.substring(fields.length());
				if (subfield.startsWith(".")) {
					subfield = subfield.replaceFirst("\\.", "");
				}
				// 如果字段名以fields开头，并且剩余部分不为空，需要递归调用parseParam方法
				// 特殊处理{}和数组的参数皆放在此处
				if (!subfield.isEmpty()) {
					// 提取后面内容的key
					Map<String, Object> innerMap = parseParam(subSet, subList, row);
					dealList(fields, ret, innerMap, row);
				} else {
					// 如果字段名以fields开头，并且剩余部分为空，将值直接放入结果Map中
					// 判断value是否是DynamicObject类型，如果不是就添加如果是就进行判断
					dealList(fields, ret, value, row);
				}
			}
		}
		return ret;
	}

	/**
	 * 处理对象遍历数据拼装结构
	 *
	 * @param field 字段名
	 * @param ret   待处理的集合
	 * @param obj   对应字段名的值
	 * @param row   数据行
	 */
	public static void dealList(String field, Map<String, Object> ret, Object obj, Object row) {
		// A field written as "[name]" stores the value wrapped in a one-element list under the
		// name with all brackets removed, e.g. "[items]" gives items=[obj]; row plays no part in
		// this case.
		if (field.startsWith("[")) {
			List<Object> list = new ArrayList<>(1);
			list.add(obj);
			String head = field.replaceAll("\\[", "").replaceAll("]", "");
			ret.put(head, list);
		} else {
			// Without a row, or when the value is not a DynamicObject, the value is stored
			// unchanged.
			if (null == row) {
				ret.put(field, obj);
			} else {
				if (obj instanceof DynamicObject) {
					DynamicObject dynamicObject = (DynamicObject) obj;
					// For a DynamicObject mapping the row must be a Row. A mapping whose mapstatus
					// is not "1" puts nothing, so its key stays absent from ret.
					Row data = (Row) row;
					String mapstatus = dynamicObject.getString("mapstatus");
					if (!mapstatus.equals("1")) {
						return;
					}
					String maptype = dynamicObject.getString("maptype");
					String mapdesign = dynamicObject.getString("mapdesign");
					String mapsourcefield = dynamicObject.getString("mapsourcefield");
					dynamicObject.getBoolean("mapprimarykey");
					// If any of the three ext fields is non-empty, all three ext values replace
					// the base ones together, including any ext value that is empty.
					if ((null != dynamicObject.getString("maptypeext") && !dynamicObject.getString("maptypeext").isEmpty())
							|| (null != dynamicObject.getString("mapdesignext")
									&& !dynamicObject.getString("mapdesignext").isEmpty())
							|| (null != dynamicObject.getString("mapsourcefieldext")
									&& !dynamicObject.getString("mapsourcefieldext").isEmpty())) {
						maptype = dynamicObject.getString("maptypeext");
						mapdesign = dynamicObject.getString("mapdesignext");
						mapsourcefield = dynamicObject.getString("mapsourcefieldext");
					}
					// maptype selects the source of the value. "1" reads column mapsourcefield
					// from the row, "2" stores the text of mapsourcefield, "3" stores the text of
					// mapdesign, and "4" calls a handler method. Any other value stores nothing.
					switch (maptype == null ? "" : maptype) {
					case "1":
						ret.put(field, data.getString(mapsourcefield));
						break;
					case "2":
						ret.put(field, mapsourcefield);
						break;
					case "3":
						ret.put(field, mapdesign);
						break;
					case "4":
						Object object = null;
						try {
							// mapdesign holds a class name and a method name joined by the last
							// dot; e.g. "x.y.Handler.convert" names class x.y.Handler and method
							// convert. The method must take (Row, String) and is called on a new
							// instance made through the no-arg constructor, with the row and
							// mapsourcefield. Any reflective failure, including an exception
							// thrown inside the method, becomes the same business error.
							Class<?> clazz = Class.forName(mapdesign.substring(0, mapdesign.lastIndexOf(".")));
							Object instance = clazz.newInstance();
							Method plugin = clazz.getMethod(mapdesign.substring(mapdesign.lastIndexOf(".") + 1),
									Row.class, String.class);
							object = plugin.invoke(instance, data, mapsourcefield);
						} catch (Exception e) {
							throw new KDBizException(
									ResManager.loadKDString(
											"字段映射，处理类不存在或处理类没有无参构造器，请联系管理员检查并重新部署处理类。",
											"TripServiceFactory_3", "fi-er-business", new Object[0]));
						}
						ret.put(field, object);
						break;
					default:
						break;
					}
				} else {
					ret.put(field, obj);
				}
			}
		}
	}

	/**
	 * @param oldJsonStr        比较的基准
	 * @param newJsonStr        要进行比较的对象
	 * @param filtercondition   两个比较的key对应的value处理关系：例如：需要判断新对象中大于，小于，不等于，等于，等等
	 * @return 比较处理后的JSONObject
	 */
	public static JSONObject compareTwoJson(String oldJsonStr, String newJsonStr,
			String filtercondition) {
		// 分别存放处理后的两个json串
		Map<String, Object> oldJsonToMap = new LinkedHashMap<>();
		// Insertion-ordered maps keep the flattened keys in document order, which convertMapToJson
		// relies on when it rebuilds nested containers.
		Map<String, Object> newJsonToMap = new LinkedHashMap<>();
		// 执行转换处理
		convertJsonToMap(JSON.parseObject(oldJsonStr), "", oldJsonToMap);
		convertJsonToMap(JSON.parseObject(newJsonStr), "", newJsonToMap);
		// 执行对比
		Map<String, Object> differenceMap = compareTwoMaps(oldJsonToMap, newJsonToMap, filtercondition);
		return convertMapToJson(differenceMap);
	}
	
	/**
	 *
	 * @description 将嵌套json转换为map
	 * 		  即将json类型的对象全部按照key-value的形式递归存入结果map中
	 *
	 * @param json : 要解析的json对象
	 * @param root : json对象中每个属性对应的key值，标识节点位置
	 * @param jsonToMap 解析json之后要存入的结果map
	 * @return void
	 */
	@SuppressWarnings("unchecked")
    public static void convertJsonToMap(Object json, String root, Map<String, Object> jsonToMap) {
		// 如果json为JsonObject对象
		if (json instanceof JSONObject) {
			// 先转换类型
			JSONObject jsonObject = (JSONObject) json;
			// 获取JsonObject中的每一对key-value信息
			Iterator<String> iterator = jsonObject.keySet().iterator();
			// Flattens recursively: each object key is appended to root with a dot, and each array
			// element gets a "[i]" segment. For {"a":{"b":[{"c":1},{"c":2}]}} the map receives
			// a.b.[0].c=1 and a.b.[1].c=2, then a.b holding the array itself. A json value that is
			// neither a JSONObject nor a JSONArray adds nothing.
			while (iterator.hasNext()) {
				Object key = iterator.next();
				Object value = jsonObject.get(key);
				// 如果是第一次解析，以当前key作为root标识，否则拼接在root之后
				String newRoot = "".equals(root) ? key + "" : (root + "." + key);
				// 处理value
				fillInResultMap(value, newRoot, jsonToMap);
			}
		} else if (json instanceof JSONArray) {
			// 如果json为jsonArray对象；先转换类型
			JSONArray jsonArray = (JSONArray) json;
			/* 1、移除空值、空JsonObject和空JsonArray对象 */
			for (Iterator<Object> it = jsonArray.iterator(); it.hasNext();) {
				// Null, empty-object and empty-array elements are removed from the array in place,
				// so the caller's parsed JSON changes, and the remaining elements are numbered
				// from 0 without gaps.
				Object next = it.next();
				// 判断元素是否为空值或空的JsonObject/jsonarray对象，如果是，直接删除
				if (null == next || (next instanceof JSONObject && ((JSONObject) next).entrySet().isEmpty())
						|| (next instanceof JSONArray && ((JSONArray) next).isEmpty())) {
					it.remove();
				}
			}
			/* 2、解析jsonArray中的每一个对象 */
			Stream.iterate(0, integer -> integer + 1).limit(jsonArray.size()).forEach(index -> {
				// 获取每一个对象
				Object value = jsonArray.get(index);
				// 处理key，要加上[ ]
				String newRoot = "".equals(root) ? "[" + index + "]" : (root + ".[" + index + "]");
				// 处理value，要递归解析
				fillInResultMap(value, newRoot, jsonToMap);
			});
			/* 3、补一次没有下标的key，并置入jsonToMap中 */
			jsonToMap.put(root, jsonArray);
		}
	}

	/**
	 *
	 * @description 处理json中解析出来的每一个对象数据
	 *
	 * @param value : 要处理的值
	 * @param newRoot : 当前对象对应的key，对应要存入jsonToMap的唯一值
	 * @param jsonToMap : 结果map，用于存储解析出来的值
	 * @return void
	 */
	@SuppressWarnings("unchecked")
    public static void fillInResultMap(Object value, String newRoot, Map<String, Object> jsonToMap) {
		// 如果value要么是jsonObject要么是jsonArray，要再次解析
		if (value instanceof JSONObject || value instanceof JSONArray) {
			// Containers recurse with the extended path; every other value is stored as a leaf
			// under newRoot.
			convertJsonToMap(value, newRoot, jsonToMap);
		} else {
			// 直接存入结果Map中
			jsonToMap.put(newRoot, value);
		}
	}

	/**
	 * Appends the rows that one array holds in the old map after the rows already in newJsonMap.
	 * pkey names a key inside that array; e.g. "a.[1].b" gives the array prefix "a.[". With new
	 * keys a.[0].b and a.[1].b the largest index is 1, so old a.[0].b is stored as a.[2].b. Old
	 * keys outside the prefix are not copied, and newJsonMap itself is modified and returned.
	 */
	private static Map<String, Object> mergeTwoMaps(Map<String, Object> oldJsonMap,Map<String, Object> newJsonMap,String pkey){
		// 获取当前存在变更行的key值
		String lastkey = "";
		if(pkey.indexOf("]")!=-1){
			lastkey = pkey.substring(0,pkey.lastIndexOf(".[")) + ".[";
		}
		// 循环获取增加行中key下最大的index,同时组装merge后的key值
		Integer index = getMaxIndex(newJsonMap, lastkey);
		Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
		while (iterator.hasNext()) {
			// old_json
			Map.Entry<String, Object> next = iterator.next();
			String k = next.getKey();
			String key = getKey(lastkey, index + 1, k);
			if(key.startsWith(lastkey)) {
				newJsonMap.put(key,next.getValue());
			}
		}
		return newJsonMap;
	}

	/**
	 * Shifts the index that follows lastkey by i; e.g. lastkey "a.[", i 2 and key "a.[1].b" give
	 * "a.[3].b". An empty index text gives 0 without adding i. Keys not starting with lastkey, and
	 * every key when lastkey is null or empty, come back unchanged.
	 */
	public static String getKey(String lastkey,int i,String key) {
		if(null!=lastkey && !lastkey.isEmpty()){
			if(key.startsWith(lastkey)){
				key = key.replace(lastkey,"");
				String ik = key.substring(0, key.indexOf("]"));
				String ks = key.substring(key.indexOf("]"));
				Integer indexkey = 0;
				if(!ik.isEmpty()) {
					indexkey = Integer.parseInt(ik) + i;
				}
				key = lastkey+indexkey+ks;
			}
		}
		return key;
	}

	/**
	 * Returns the largest index found directly after lastkey, starting from 0, so the result is 0
	 * both when no key matches and when the largest index is 0; e.g. keys a.[0].b and a.[3].b with
	 * "a.[" give 3. Every key starting with lastkey must contain "]" after it, or substring
	 * throws.
	 */
	public static Integer getMaxIndex(Map<String, Object> newJsonMap,String lastkey){
		Iterator<Map.Entry<String, Object>> iterator = newJsonMap.entrySet().iterator();
		Integer index = 0;
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			// new_json
			String key = next.getKey();
			if(key.startsWith(lastkey)){
				// 提取key中lastkey之后[]中的值，作为比较最大下标的依据
				key = key.replace(lastkey,"");
				key = key.substring(0, key.indexOf("]"));
				if(!key.isEmpty()) {
					Integer indexkey = Integer.valueOf(key);
					if(indexkey>index){
						index = indexkey;
					}
				}
			}
		}
		return index;
	}
	
	/**
	 *
	 * @description 利用key的唯一性，比较两个json对象
	 *
	 * @param oldJsonMap ：被比较的map
	 * @param newJsonMap ：比较的map
	 * @param filtercondition ：比较条件
	 * @return 移除满足条件层级后的oldJsonMap
	 */
	public static Map<String, Object> compareTwoMaps(Map<String, Object> oldJsonMap,Map<String, Object> newJsonMap,String filtercondition) {
		// 待移除的层级key
		List<String> keys = new ArrayList<>(oldJsonMap.size());
		// Removes from oldJsonMap every array level whose values satisfy the condition for every
		// new entry. For each new key, the old keys with the same zeroed path are tested, and each
		// passing old key contributes its level. Levels are intersected across new keys, and a new
		// key with no passing old key empties the set for the rest of the loop. The counter only
		// marks the first new key.
		AtomicInteger i = new AtomicInteger();
		Iterator<Map.Entry<String, Object>> newiterator = newJsonMap.entrySet().iterator();
		while (newiterator.hasNext()) {
			// new_json
			Map.Entry<String, Object> newnext = newiterator.next();
			String k = newnext.getKey();
			// new-value
			Object v = newnext.getValue();
			// Only leaf values are compared; an array is also kept whole under its bare key.
			if (v instanceof JSONArray) {
				continue;
			}
			List<String> keyList = new ArrayList<>(oldJsonMap.size());
			Iterator<Map.Entry<String, Object>> olditerator = oldJsonMap.entrySet().iterator();
			while (olditerator.hasNext()) {
				// old_json
				Map.Entry<String, Object> oldnext = olditerator.next();
				final String key = oldnext.getKey();
				// Paths are compared with all indexes zeroed, so new "rows.[0].amt" is tested
				// against every old "rows.[n].amt".
				if(getZeroKey(key).equals(getZeroKey(k)) && !(oldnext.getValue() instanceof JSONArray)){
					// old-value
					Object vo = oldnext.getValue();
					// old中对应key的值满足过滤条件时，记录其所在层级，最终从old中移除
					Boolean iscondition = false;
					// With no condition the test is equality of the string forms, the same as "=".
					if(null==filtercondition) {
						iscondition = Objects.equals(text(vo), text(v));
					}else {
						switch (filtercondition) {
							case "="://等于
								iscondition = Objects.equals(text(vo), text(v));
								break;
							// ">" and "<" compare two Dates by time; otherwise two non-null values
							// have their string forms parsed as BigDecimal, so non-numeric text throws
							// NumberFormatException. Example: old amt 20, new amt 10 and ">" give
							// true.
							case ">"://大于
								if(vo instanceof Date && v instanceof Date) {
									iscondition = ((Date) vo).after((Date) v);
								}else if (vo != null && v != null) {
									iscondition = new BigDecimal(vo.toString()).compareTo(new BigDecimal(v.toString())) > 0 ;
								}
								break;
							case "<"://小于
								if(vo instanceof Date && v instanceof Date) {
									iscondition = ((Date) vo).before((Date) v);
								}else if (vo != null && v != null) {
									iscondition = new BigDecimal(vo.toString()).compareTo(new BigDecimal(v.toString())) < 0 ;
								}
								break;
							case "!="://不等于
								iscondition = !Objects.equals(text(vo), text(v));
								break;
							// "in" splits the new value on commas without trimming, so "1,2"
							// contains "2" but "1, 2" does not.
							case "in":
								iscondition = v != null && Arrays.asList(v.toString().split(",")).contains(text(vo));
								break;
							// The null checks look only at the old value, and an unknown condition
							// leaves the test false.
							case "is null":
								iscondition = vo == null || vo.toString().isEmpty();
								break;
							case "is not null":
								iscondition = vo != null && !vo.toString().isEmpty();
								break;
							default:
								break;
						}
					}
					if (iscondition) {
						// 当前处理级别
						String curLastkey = "";
						// The level of a passing old key runs up to its last "].", e.g.
						// "rows.[1].amt" gives "rows.[1].". A key without "]." gives "", and as a
						// prefix "" later matches and removes every old key.
						if (key.contains("].")){
							curLastkey = key.substring(0, key.lastIndexOf("].") + 2);
						}
						keyList.add(curLastkey);
					}
				}
			}
			// 如果正在遍历第一个，则赋新增key如果不是则取交集
			if(i.get()==0){
				keys.addAll(keyList);
			}else{
				if(keyList.size()>0){
					keys.retainAll(keyList);
				}else{
					keys.clear();
				}
			}
			i.getAndIncrement();
		}

		// Removal goes through the iterator while iterating. Example: old rows.[0].amt=5 and
		// rows.[1].amt=20, new rows.[0].amt=10 with ">" give levels ["rows.[1]."], so only
		// rows.[0].amt remains.
		Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
		while (iterator.hasNext()) {
			// old_json
			Map.Entry<String, Object> next = iterator.next();
			final String key = next.getKey();
			for (String k:keys){
				if(key.startsWith(k)) {
					iterator.remove();
					break;
				}
			}
		}
		return oldJsonMap;
	}

	/**
	 * Returns the string form of a value, or null for a null value.
	 */
	private static String text(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * Lists the keys that start with lastkey, in map order; an empty lastkey returns all keys.
	 */
	private static List<String> likeMapKeyList(Map<String, Object> oldJsonMap, String lastkey) {
		List<String> keyList = new ArrayList<>(oldJsonMap.size());
		Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
		while (iterator.hasNext()) {
			// old_json
			Map.Entry<String, Object> next = iterator.next();
			final String key = next.getKey();
			if(key.startsWith(lastkey)){
				keyList.add(key);
			}
		}
		return keyList;
	}
	
	/**
	 *
	 * @description 将map格式的数据转化为json对象格式
	 *              将个性化后报文报文重新落入到原始报文的json值进行组装
	 * @param map : 待转换的map
	 * @return com.alibaba.fastjson.JSONObject
	 */
	public static JSONObject convertMapToJson(Map<String,Object> map) {
		// 存储最终格式化的json数据的结果对象
		JSONObject resultJSONObject = new JSONObject();
		// 遍历map中的每一对key-value
		Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator();
		// Rebuilds nested JSON from dotted path keys by walking each path from the top and
		// creating containers on the way. An inner segment followed by an "[n]" segment gets a
		// JSONArray, any other inner segment gets a JSONObject, and the last segment receives the
		// value. For a.b.[0].c=1 the result is {"a":{"b":[{"c":1}]}}. Containers made for earlier
		// keys are reused, so keys that share a prefix meet in the same object.
		while(it.hasNext()) {
			Map.Entry<String,Object> item = it.next();
			String key = item.getKey();	// key
			Object value = item.getValue();	// value
			/** 每一个key-value都类似于a.b.c：value的格式，要从外到内创建jsonObject或jsonArray对象*/
			String[] paths = key.split("\\.");	// 按.来分割key
			// 遍历每个key的每个路径地址，看能否从外到内一层层创建出来
			int i = 0;
			// remarkObject points at the container for the current segment; the casts below assume
			// the earlier segments created the matching kind.
			Object remarkObject=new Object();// 辅助对象，先为jsonObject类型，后面可变
			int indexAll = paths.length-1;	// 最大层级
			for(;i<=(paths.length-1);) {
				// 每个路径的下标
				String path = paths[i];
				// 第一次循环先把第一层级加在resultJSONObject中
				if(i==0) {
					// An existing top-level entry is reused as the starting container.
					if(resultJSONObject.containsKey(path)) {
						remarkObject=resultJSONObject.get(path);
					}else {
						if(indexAll>i) {
							// 层级如果不是最末尾，那么就需要先把第一层级赋值给结果
							if(paths[(i+1)].indexOf("]")!=-1) {
								remarkObject=new JSONArray();
							}else {
								remarkObject=new JSONObject();
							}
							resultJSONObject.put(path, remarkObject);
						}else {
							// 层级如果是最末尾，直接把值塞入结果
							resultJSONObject.put(path, value);
						}
					}
					// 如果当前字段是数组类型的
				}else if(path.contains("]")) {
					// 将数组字段的下标标注处理
					int startIndex = path.lastIndexOf("[");
					int endIndext = path.lastIndexOf("]");
					// The index comes from the last "[...]" in the segment, so "[3]" gives 3.
					int index = Integer.parseInt(path.substring(startIndex+1, endIndext));
					// 避免下标错乱，保证数组的大小和下标一致
					if(indexAll>i) {
						// 如果本层级不是最末层级则以为是json对象或者数组
						if(paths[(i+1)].contains("]")) {
							// The array is padded with nulls up to the index, and the slot at the
							// index gets a new container of the kind the next segment needs; e.g.
							// index 2 on an empty array gives [null, null, {}]. An existing slot
							// is reused as it is.
							while(((JSONArray)remarkObject).size()<=index) {
								if(((JSONArray)remarkObject).size()==index) {
									((JSONArray)remarkObject).add(index, new JSONArray());
								}else {
									((JSONArray)remarkObject).add(null);
								}
							}
						}else {
							while(((JSONArray)remarkObject).size()<=index) {
								if(((JSONArray)remarkObject).size()==index) {
									((JSONArray)remarkObject).add(index, new JSONObject());
								}else {
									((JSONArray)remarkObject).add(null);
								}
							}
						}
						remarkObject = ((JSONArray)remarkObject).get(index);
					}else{
						// At the last segment the value fills the slot in the same way, and a slot
						// that already exists keeps its content.
						while(((JSONArray)remarkObject).size()<=index) {
							if(((JSONArray)remarkObject).size()==index) {
								((JSONArray)remarkObject).add(index, value);
							}else {
								((JSONArray)remarkObject).add(null);
							}
						}
					}
					// 指向下一层级，找到下一层级
				}else {
					// Inside an object the child container is created only when absent and is then
					// descended into; the last segment overwrites whatever is stored under its
					// name, except that an array value never replaces an existing entry.
					if(indexAll>i) {
						if(paths[(i+1)].contains("]")) {
							if(!((JSONObject)remarkObject).containsKey(path)) {
								((JSONObject)remarkObject).put(path, new JSONArray());
							}
						}else {
							if(!((JSONObject)remarkObject).containsKey(path)) {
								((JSONObject)remarkObject).put(path, new JSONObject());
							}
						}
						// 指定向当前层级
						remarkObject=((JSONObject)remarkObject).get(path);
					}else if (!(value instanceof JSONArray) || !((JSONObject)remarkObject).containsKey(path)) {
						// 层级如果是最末尾，那么就需要直接赋值
						((JSONObject)remarkObject).put(path, value);
					}
				}
				i++;
			}
		}
		return resultJSONObject;
	}
	
	/**
	 *
	 * @description 将map格式的数据转化为json对象格式
	 * 				将个性化后报文用过路径的键值对存入原始报文的json值进行组装
	 *
	 * @param map : 待转换的map
	 * @return com.alibaba.fastjson.JSONObject
	 */
	public static JSONObject newConvertMapToJson(Map<String,Object> map) {
		// The map is serialised and parsed back, so each value handed to assembleJson is read from
		// the parsed copy, not from the original map. Keys are processed in the source map's order
		// because getKeyArray returns a LinkedHashMap; only its keys are used here.
		String mapStr = JSON.toJSONString(map);
		JSONObject jsonObject = JSONObject.parseObject(mapStr);
		HashMap<String,String[]> keyArray = getKeyArray(map);	// key-value键值对，转为数组存放
		JSONObject assembledJson = new JSONObject();	// 临时存放组装过程中的json对象
		// 每组装一次,就从叶子层存入该json对象中
		for(Map.Entry<String,String[]> entry : keyArray.entrySet()) {
			// 被组装的key
			String key = entry.getKey();
			// 组装到assembledJson中对应位置
			assembleJson(assembledJson, key, jsonObject.get(key));
		}
		return assembledJson;    
	}
	
	/**
	 *
	 * @description 获取每个key中每一级节点
	 *
	 * @param map ：key-value格式的键值对
	 * @return java.util.HashMap<java.lang.String,java.lang.String[]>
	 */
	private static HashMap<String,String[]> getKeyArray(Map<String,Object> map){
		// The map is declared as HashMap but built as a LinkedHashMap, so iteration follows the
		// key order of the source map.
		HashMap<String,String[]> hashMap = new LinkedHashMap<String,String[]>();
		for(String key : map.keySet()) {
			String[] keys = key.split("\\.");
			hashMap.put(key, keys);
		}
		return hashMap;
	}
	
	/**
	 *
	 * @description 递归组装json
	 *
	 * @param json : 临时存放组装过程中的json对象
	 * @param keyPath : 目标节点的key
	 * @param value : 对应节点的值
	 * @return void
	 */
	public static void assembleJson(JSONObject json, String keyPath, Object value) {
		// Writes one value into json at the dotted path, creating objects and arrays on the way. A
		// segment followed by an index segment is skipped, and the index segment then gets or
		// creates the array under the previous name. For example, "data.[0].id"=1 on an empty
		// object gives {"data":[{"id":1}]}, and a later "data.[1].id"=2 adds a second element.
		String[] keys = keyPath.split("\\.");	// 获取该key按.分割的数组
		Object nestedJsonObject;    
		JSONObject current = json;    
		for (int i = 0; i < keys.length; i++) {        
			String key = keys[i];	// key对应的定位标识
			if (i == keys.length - 1) {	// 如果是key的最后一级，直接赋值给父级（current）
				// A leaf whose text starts with "[" is stored as a parsed JSONArray; if parsing
				// fails, the error is logged and the raw value is stored instead.
				if(value != null && value.toString().startsWith("[")){
					try {
						JSONArray jsonArray = JSONArray.parseArray(value.toString());
						current.put(key, jsonArray);
					}catch(Exception ex){
						logger.error("默认是jsonarray,但是还是报错,做一下兼容:",ex);
						current.put(key, value);
					}
				}else {
					current.put(key, value);
				}
			} else if(key.endsWith("]")) { // [0]这种下标define类型；构建JsonObject对象
				// An index segment cannot be the first segment, because it reads keys[i - 1]. An
				// index within range reuses that element, and an index past the end extends the
				// array with new objects up to it, so every field of "[5]" lands in position 5.
				int index = Integer.parseInt(key.substring(key.indexOf('[') + 1, key.indexOf(']')));
				JSONArray jsonArray = getArrayNode(current, keys[i - 1]);
				// 根据下标进行解析；不够数组大小就扩展数组到该下标，每个新位置构造一个JsonObject对象
				while (jsonArray.size() <= index) {
					jsonArray.add(new JSONObject());
				}
				nestedJsonObject = jsonArray.getJSONObject(index);
				current = (JSONObject) nestedJsonObject;        
			} else if((i+1) < keys.length && keys[i+1].endsWith("]")) {
				// 如果下一级是数组，那么本级直接过，下一级使用数组下标进行构造
				continue;
			} else {
				// A plain segment that already holds an array descends into its first element,
				// which is created if the array is empty, so "data.id" after "data.[0].x" writes
				// into the first row. Otherwise a missing name gets a new object.
				Object existNode = current.get(key);
				// data.[0].id . data类型必然是jsonArray的；获取数组的第一个jsonObject对象对象
				// {data:[{id:x,age:x,cnt:[{x:x}]}]}
				if(existNode instanceof JSONArray) {
					JSONArray existArray = (JSONArray) existNode;
					if(existArray.isEmpty()) {
						existArray.add(new JSONObject());
					}
					current = existArray.getJSONObject(0);
				}else {
					if(!current.containsKey(key)) {
						current.put(key, new JSONObject());
					}
					current = current.getJSONObject(key); 
				}   
				// 获取下一个json对象的地址
				// 继续循环
			}    
		}
	}

	/**
	 *
	 * @description 构造数组节点；如果该数组不存在current中则新建并添加，
	 * 				否则直接获取数组进行下一级解析
	 *
	 * @param current 当前所在的json对象
	 * @param key 数组节点的key
	 * @return JSONArray
	 */
	private static JSONArray getArrayNode(JSONObject current, String key) {
		// Returns the array already stored under key, or stores a new one there; a non-empty
		// object already under key becomes the new array's first element, so its fields are kept.
		Object exist = current.get(key);
		if(exist instanceof JSONArray) {
			return (JSONArray) exist;
		}
		JSONArray jsonArray = new JSONArray();    
		// 已有非空JSONObject时作为数组第一个元素保留
		if(exist instanceof JSONObject && !((JSONObject)exist).isEmpty()) {
			jsonArray.add(exist);
		}
		current.put(key, jsonArray);        
		return jsonArray;    
	}

	/**
	 * map根据key进行排序
	 * @param map    待排序map
	 * @param keySort   key的比较器
	 */
	public static <k, v> List mapByKeyToSort(Map<k, v> map, final Comparator keySort) {

		//Map.Entry<k,v>是哈希表内部类，里面两个属性key/vaue同时放在这做一个对排序
		List<Map.Entry<k, v>> entryList = new ArrayList<Map.Entry<k, v>>(map.entrySet());

		// Sorts a copy of the entries by key with the given comparator and returns that list
		// without reordering the map. Collections.sort is stable, so entries with equal keys keep
		// the map's iteration order.
		Collections.sort(entryList, new Comparator<Map.Entry<k, v>>() {

			public int compare(Map.Entry<k, v> o1, Map.Entry<k, v> o2) {
				return keySort.compare(o1.getKey(), o2.getKey());
			}
		});
		return entryList;
	}

	/**
	 * jsonarray进行排序
	 * @param jsonArray      待排序的jsonarray
	 * @param fildName       jsonarray中jsonObject对象某个字段，要依据这个字段排序
	 * @param isAsc                需要升序（true），降序（false）
	 * @return 排序后的jsonarray
	 */
	public static JSONArray jsonArrayToSort (JSONArray jsonArray, final String fildName, final boolean isAsc){
		// Every element must be a JSONObject, or the cast throws ClassCastException. The field's
		// string forms are compared lexicographically, so "10" sorts before "9". The returned
		// array holds the same element objects in the new order, and the input array keeps its
		// order.
		JSONArray afterSortJsonArray = new JSONArray();
		List<JSONObject> objectList = new ArrayList<>();
		jsonArray.forEach(obj -> objectList.add((JSONObject) obj));
		Collections.sort(objectList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				String fildValueA = o1.getString(fildName);
				String fildValueB = o2.getString(fildName);
				if (isAsc) {
					return fildValueA.compareTo(fildValueB);     //按字典顺序升序排序
				} else {
					return fildValueB.compareTo(fildValueA);     //按字典顺序降序排序
				}
			}
		});
		objectList.forEach(obj -> afterSortJsonArray.add(obj));
		return afterSortJsonArray;
	}

	/**
	 * 获取参数中原始json字段名，根据上个字段和当前字段比较，然后拼接最后字段名
	 * eg: 上个字段： xx1.xx2.[1].xx3  当前字段：xx1.xx2.[2].xx3后面层级的字段，那么就会出现xx1.xx2.[2].[1].xxx3的，数据
	 * @param lastkey   主表字段
	 * @param pkey		上个字段名
	 * @param mapsourcefield   本次字段名
	 * @return 拼接后的字段名
	 */
	public static String getJkey(String lastkey, String pkey,String mapsourcefield) {
		// When mapsourcefield lies under the array lastkey, its row index is replaced by the row
		// index in pkey. Example: lastkey "a.b", pkey "a.b.[2].x", mapsourcefield "a.b.[0].c". The
		// zeroed field is "a.b.[0].c", its part before ".[" is "a.b", which equals lastkey, so the
		// result is "a.b.[2" plus "].c", that is "a.b.[2].c". In other cases, apart from
		// mapsourcefield equal to lastkey, the field comes back with every index zeroed.
		String lastfieldkey = mapsourcefield;
		String field = getZeroKey(mapsourcefield);
		if(mapsourcefield.contains(lastkey+".[")) {
			lastfieldkey = field.substring(0,field.lastIndexOf(lastkey+".[")+lastkey.length());
		}
		if(lastkey.equals(lastfieldkey)) {
			field = pkey.substring(0,pkey.lastIndexOf("].")) +
					mapsourcefield.substring(mapsourcefield.indexOf("]", lastkey.length()));
		}
		return field;
	}

	/**
	 * 根据上个字段，获取当前字段，并动态查找下一个字段
	 * eg:
	 * 当前已经获取最终键值key a.b.[0],后面新增节点层级关系 注意此后所有key只会是 a.b.[0]+
	 * pkey = a.b.[0].[0].c.[0].d
	 * pkey = a.b.[0].[1].c.[0].d
	 * pkey = a.b.[0].[2].c.[0].d
	 * pkey = a.b.[0].[2].c.[1].d
	 * pkey = a.b.[0].[2].c.[2].d
	 * 当执行返回最后字段key时，调用两次，每次动态修改pkey值，那么就会过滤更新掉多余key 重复新增那个节点
	 * @param pkey  		上个字段名：a.b.[0].[2].c.[2].d
	 * @param jsonToMap     json的map结构
	 * @param patch			上一个字段名父类key：c
	 * @return newkey:		当前这个节点数据部分的key：a.b.[0].[2].c.[2].d
	 */
	public static String getAddKey(String pkey,Map<String, Object> jsonToMap,String patch) {
		// Finds the key of the next row after pkey: the index right after the segment named patch
		// rises by one, indexes after patch reset to 0, and those before it are kept. With pkey
		// "a.b.[0].[2].c.[2].d" and patch "c" the candidate is "a.b.[0].[2].c.[3].d". If jsonToMap
		// lacks it, getPatch moves patch to "b" and the search repeats on the candidate, giving
		// "a.b.[1].[0].c.[0].d". An empty string means no key was found.
		StringBuilder newkey = new StringBuilder();
		// 如果没有数组类型，那么就直接返回
		if(!pkey.contains("]")) {
			return newkey.toString();
		}
		// 如果pkey值为当前要找的下一个key值，如果不是就返回空，继续找下一个值
		String[] s = pkey.split("\\.");
		// 重新构建新的pkey
		for(int i = 0; i<s.length; i++) {
			String s1 = s[i];
			// 如果当前节点没有数组，那么就直接拼接
			if(!s1.contains("]")) {
				// Plain segments are appended with a dot, except the first one.
				newkey = new StringBuilder(newkey.length() == 0 ? s1 : newkey.append(".").append(s1));
			}else {
				// 如果首个节点就是数组，则拼接当前位置下标
				if(newkey.length()==0){
					newkey.append(s1).append(".[").append(i).append("]");
					continue;
				}
				// 如果当前节点的上一个和参数设置下一个节点一致，那么就需要获取当前的数组下标
				if(s[i-1].equals(patch)){
					// 将数组字段的下标标注处理
					int startIndex = s1.lastIndexOf("[");
					int endIndext = s1.lastIndexOf("]");
					int index = Integer.parseInt(s1.substring(startIndex+1, endIndext));
					newkey.append(".[").append(index + 1).append("]");
				}else{
					// 上个结点位置
					int index = pkey.indexOf(s[i-1]);
					// patch结点位置
					int face = pkey.indexOf(patch);
					if(index<face){
						newkey.append(".").append(s1);
					}else{
						// patch之后的数组节点下标置为0
						newkey.append(".[0]");
					}
				}
			}
		}
		// 如果当前key在map中，那么就返回当前值key，否则就依据上一个key根据新旧循环去找下一个key
		if(jsonToMap.containsKey(newkey.toString())) {
			return newkey.toString();
		}else {
			patch = getPatch(pkey, patch);
			// The search continues only while the new patch is not the first segment of pkey,
			// unless an index segment follows it directly.
			if(!patch.isEmpty() && (!pkey.startsWith(patch + ".") || pkey.startsWith(patch + ".["))){
				return getAddKey(newkey.toString().toString(),jsonToMap,patch);
			}else {
				return "";
			}
		}
	}

	/**
	 * 将参数中字段按"."拆分，找到patch之前最近的非数组节点名，此处主要是将数组类定位出来，后面好继续定位index和key中的值
	 * patch为空时取最后一个数组节点之前的节点名
	 * eg: pkey为a.b.[0].[2].c.[2].d，patch为c时返回：b
	 */
	public static String getPatch(String pkey, String patch) {
		// With an empty patch, returns the segment just before the last index segment, e.g. "c"
		// for "a.b.[0].[2].c.[2].d". Otherwise takes the text before the last occurrence of patch
		// and returns its last segment without "]", so patch "c" gives "b". A patch at the very
		// start of pkey gives "", meaning there is no level left to move up to.
		if (patch.isEmpty() && pkey.contains(".[")) {
			// 取最后一个数组节点之前的节点名
			patch = pkey.substring(0, pkey.lastIndexOf(".["));
			String[] c = patch.split("\\.");
			patch = c[c.length - 1];
		} else {
			if (pkey.lastIndexOf(patch) == 0) {
				return "";
			}
			// 截取patch之前的部分
			patch = pkey.substring(0, pkey.lastIndexOf(patch) - 1);
			String[] c = patch.split("\\.");
			// 迭代后去，找到最后一个不是数组节点的，返回
			for(String s:c){
				if(!s.contains("]")){
					patch = s;
				}
			}
		}
		return patch;
	}

	/**
	 * 将key值中的数组下标置0 返回一个数组下标为0的key
	 * @param key		a.b.[0].[1].c.[2].d
	 * @return newkey	a.b.[0].[0].c.[0].d
	 */
	public static String getZeroKey(String key) {
		// Sets every index segment to [0] so that keys from different rows compare equal; e.g.
		// "a.b.[0].[1].c.[2].d" gives "a.b.[0].[0].c.[0].d". A key without "]" comes back
		// unchanged.
		if(key.contains("]")) {
			String newkey = "";
			String[] s = key.split("\\.");
			for(String s1:s){
				if(s1.contains("]")) {
					if(newkey.isEmpty()) {
						newkey = s1 + ".[0]";
					}else{
						newkey = newkey + ".[0]";
					}
				}else {
					if(newkey.isEmpty()) {
						newkey = s1;
					}else{
						newkey = newkey + "." + s1;
					}
				}
			}
			return newkey;
		}
		return key;
	}


	/**
	 * Segment-based counterpart of getAddKey. It raises the index of the rightmost array whose
	 * preceding segment is named targetPatch, resets every later index to 0, and returns the
	 * result if existingKeys holds it. Otherwise it moves targetPatch to the nearest plain segment
	 * before it and tries again on the new key. With "a.b.[0].c.[2].d" and "c" the first candidate
	 * is "a.b.[0].c.[3].d", and the next, with "b", is "a.b.[1].c.[0].d". An empty string means no
	 * key was found.
	 */
	public static String getNextAvailableKey(String pkey, Map<String, Object> existingKeys, String targetPatch) {
		// 解析原始路径
		List<PathSegment> original = parseKey(pkey);
		// 获取所有数组节点位置
		List<Integer> arrayPositions = getArrayPositions(original);
		if (arrayPositions.isEmpty()) {
			return "";
		}

		String newKey = "";
		// 从右向左尝试修改数组索引
		List<PathSegment> clone = deepCopy(original);
		// Positions come right to left, so only the rightmost array directly after targetPatch is
		// advanced. If no array follows targetPatch, newKey stays empty. An array segment at
		// position 0 would make get(pos - 1) throw.
		for (int pos : arrayPositions) {
			// 检查数组节点的前一节点名称是否匹配targetPatch
			if (!clone.get(pos - 1).name.equals(targetPatch)) continue;
			// 修改当前位置的索引
			PathSegment segment = clone.get(pos);
			Integer index=segment.index;
			segment.index++;
			// 重置后续数组索引
			resetFollowingArrays(clone, pos);
			newKey = buildKey(clone);
			break;
		}
		// 检查是否存在新key
		if (existingKeys.containsKey(newKey)) {
			return newKey;
		}
		// getPrevPatch searches original, the path before this step's change, for the next name to
		// try.
		targetPatch = getPrevPatch(original, targetPatch);
		// 继续向上查找
		if (targetPatch != null&&!targetPatch.isEmpty()) {
			// Same stop rule as getAddKey: the search ends when the new patch starts pkey, unless
			// an index segment follows it directly.
			if(!pkey.startsWith(targetPatch + ".") || pkey.startsWith(targetPatch + ".[")) {
				return getNextAvailableKey(newKey, existingKeys, targetPatch);
			}
		}
		return "";
	}

	/**
	 * 路径解析类
	 */
	static class PathSegment {
		/**
		 * Text before "[", or the whole segment; it is empty for a standalone index segment such
		 * as "[2]".
		 */
		String name;
		/**
		 * Index inside the brackets, or null for a plain segment; isArray depends on this.
		 */
		Integer index;

		boolean isArray() {
			return index != null;
		}
	}

	/**
	 * 解析原始路径字符串为PathSegment列表
	 */
	private static List<PathSegment> parseKey(String pkey) {
		// Splits on dots. "b[3]" gives name b and index 3, and a standalone "[3]" gives an empty
		// name, so buildKey turns both back into their original text. Only the first "[...]" in a
		// segment is read.
		List<PathSegment> path = new ArrayList<>(16);
		for (String part : pkey.split("\\.")) {
			PathSegment seg = new PathSegment();
			if (part.contains("[")) {
				seg.name = part.substring(0, part.indexOf("["));
				seg.index = Integer.parseInt(part.substring(part.indexOf("[") + 1, part.indexOf("]")));
			} else {
				seg.name = part;
				seg.index = null;
			}
			path.add(seg);
		}
		return path;
	}

	/**
	 * 获取所有数组节点的位置（从右向左排序）
	 */
	private static List<Integer> getArrayPositions(List<PathSegment> path) {
		// Positions of the index segments, reversed so that callers try the rightmost first.
		List<Integer> pos = new ArrayList<>(16);
		for (int i = 0; i < path.size(); i++) {
			if (path.get(i).isArray()) {
				pos.add(i);
			}
		}
		Collections.reverse(pos); // 从右向左排序
		return pos;
	}

	/**
	 * 深拷贝路径片段
	 */
	private static List<PathSegment> deepCopy(List<PathSegment> origin) {
		// New segment objects are needed because getNextAvailableKey changes indexes on the copy
		// while getPrevPatch still reads the original.
		List<PathSegment> copy = new ArrayList<>(16);
		for (PathSegment o : origin) {
			PathSegment c = new PathSegment();
			c.name = o.name;
			c.index = o.index;
			copy.add(c);
		}
		return copy;
	}

	/**
	 * 重置指定位置后的所有数组索引为0
	 */
	private static void resetFollowingArrays(List<PathSegment> list, int from) {
		// Every index segment after position from is set to 0; e.g. from 2 in a.b.[1].c.[4] gives
		// a.b.[1].c.[0].
		for (int i = from + 1; i < list.size(); i++) {
			if (list.get(i).isArray()) {
				list.get(i).index = 0;
			}
		}
	}

	/**
	 * 构建最终路径字符串
	 */
	private static String buildKey(List<PathSegment> list) {
		// Joins segments with dots and writes an index segment as its name followed by "[n]", so a
		// path parsed from "a.[2].b" rebuilds as "a.[2].b".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(".");
			}
			PathSegment seg = list.get(i);
			if (seg.index == null) {
				sb.append(seg.name);
			} else {
				sb.append(seg.name).append("[").append(seg.index).append("]");
			}
		}
		return sb.toString();
	}

	/**
	 * 获取指定目标名称之前的父节点名称
	 */
	private static String getPrevPatch(List<PathSegment> path, String patch) {
		// Returns null when the name is absent, is the first segment, or has only index segments
		// before it; otherwise returns the nearest plain segment to its left, e.g. "b" for "c" in
		// a.b.[0].c.[2].d.
		int start = findIndex(path, patch);
		if (start <= 0) {
			return null;
		}
		for (int i = start - 1; i >= 0; i--) {
			if (!path.get(i).isArray()) {
				return path.get(i).name;
			}
		}
		return null;
	}

	/**
	 * 查找指定名称在路径中的索引
	 */
	private static int findIndex(List<PathSegment> path, String segmentName) {
		// Returns the first match from the left, so a name that occurs twice resolves to its first
		// position.
		for (int i = 0; i < path.size(); i++) {
			if (path.get(i).name.equals(segmentName)) {
				return i;
			}
		}
		return -1;
	}
}
