/*
 * Captures a DynamicObject's field values before and after a change as nested, ordered maps of
 * comparable values. It then compares the two captures and reports each changed field with its
 * value read from the live object. The snapshot methods must run on the same object before and
 * after the change. The diff methods take that pair, the after object and the caller-supplied
 * field names, which are excluded. serializeValue fixes the form used for comparison and
 * toReturnValue the form returned. The rest reads an openapi_apilist record's response rows by
 * number and loads an entity trimmed to the property paths they name.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * OpenAPI 后处理插件的共用工具类。
 *
 * <p>提供以下能力：
 * <ul>
 *   <li>DynamicObject 全量/分录快照（snapshotHead / snapshotAllEntries）</li>
 *   <li>单头/分录 Diff 计算（diffHead / diffAllEntries）</li>
 *   <li>值序列化（serializeValue）与值标准化返回（toReturnValue）</li>
 *   <li>从 openapi_apilist 元数据按 apiNumber 取响应 ObjPropName / 实体数据</li>
 * </ul>
 *
 * <p><b>分录递归设计</b>：
 * <ul>
 *   <li>snapshotAllEntries / diffAllEntries 处理「头上分录」（{@code entryName -> 行 -> 列}）以及
 *       分录行内嵌的「分录行内子分录」（{@code entryName -> 父行 -> subEntryName -> 子行 -> 列}）</li>
 *   <li>更深的嵌套不做递归</li>
 *   <li>跳过集合：非集合属性（即头上单值字段）由 snapshotHead/diffHead 处理</li>
 * </ul>
 */
public class OpenApiSnapshotUtils {

    /**
     * All members are static, so the private constructor only blocks instantiation.
     */
    private OpenApiSnapshotUtils() {}

    // ── 全量快照 ──

    /** 快照 DynamicObject 的头上普通字段（跳过集合属性）。 */
    public static Map<String, Object> snapshotHead(DynamicObject dataEntity) {
        // Insertion order follows the type's property order, so diffHead reports changes in
        // metadata order.
        Map<String, Object> snapshot = new LinkedHashMap<String, Object>();
        for (IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            // Collection properties are left to snapshotAllEntries, so head and entry captures
            // never overlap.
            if (prop instanceof DynamicCollectionProperty) continue;
            snapshot.put(prop.getName(), serializeValue(dataEntity.get(prop.getName())));
        }
        return snapshot;
    }

    /**
     * 快照 DynamicObject 所有分录（含分录行内嵌子分录），结构：
     * {@code entryName -> 行索引(String) -> "_fields" -> 字段名 -> 值} 与
     * {@code entryName -> 行索引(String) -> 子分录名 -> 子行索引 -> 字段名 -> 值}。
     *
     * <p>行字段以保留键 {@code "_fields"} 标记，子分录以子分录名为键。
     */
    public static Map<String, Object> snapshotAllEntries(DynamicObject dataEntity) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (IDataEntityProperty prop : dataEntity.getDynamicObjectType().getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty)) continue;
            String entryKey = prop.getName();
            DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(entryKey);
            // A null or empty entry gets no key at all. Because diffAllEntries walks only the
            // after snapshot, an entry emptied by the change produces no output.
            if (coll == null || coll.isEmpty()) continue;

            // Rows are keyed by zero-based position as a string ("0", "1", …), not by row id.
            // Inserting a row at position 0 therefore makes every later row compare against its
            // former neighbour.
            Map<String, Object> entrySnapshot = new LinkedHashMap<String, Object>(coll.size());
            DynamicObjectType entryType = coll.getDynamicObjectType();

            for (int i = 0; i < coll.size(); i++) {
                DynamicObject row = (DynamicObject) coll.get(i);
                Map<String, Object> rowSnapshot = new LinkedHashMap<String, Object>();

                // 行上普通字段
                Map<String, Object> fields = new LinkedHashMap<String, Object>();
                for (IDataEntityProperty entryProp : entryType.getProperties()) {
                    if (entryProp instanceof DynamicCollectionProperty) continue;
                    String fieldKey = entryProp.getName();
                    fields.put(fieldKey, serializeValue(row.get(fieldKey)));
                }
                // The reserved key "_fields" holds the row's own values, and every other key in
                // the row map is a sub-entry name. diffAllEntries relies on exactly this split.
                rowSnapshot.put("_fields", fields);

                // 行内嵌子分录
                for (IDataEntityProperty entryProp : entryType.getProperties()) {
                    if (!(entryProp instanceof DynamicCollectionProperty)) continue;
                    String subEntryKey = entryProp.getName();
                    DynamicObjectCollection subColl = row.getDynamicObjectCollection(subEntryKey);
                    // Empty sub-entries are omitted, as at the top level.
                    if (subColl == null || subColl.isEmpty()) continue;

                    Map<String, Map<String, Object>> subSnapshot = new LinkedHashMap<String, Map<String, Object>>(subColl.size());
                    DynamicObjectType subType = subColl.getDynamicObjectType();

                    for (int j = 0; j < subColl.size(); j++) {
                        DynamicObject subRow = (DynamicObject) subColl.get(j);
                        Map<String, Object> subFields = new LinkedHashMap<String, Object>();
                        for (IDataEntityProperty subProp : subType.getProperties()) {
                            // Collections inside a sub-row are skipped, so nothing below the
                            // second level is captured.
                            if (subProp instanceof DynamicCollectionProperty) continue;
                            subFields.put(subProp.getName(), serializeValue(subRow.get(subProp.getName())));
                        }
                        // Sub-rows are keyed by position within their parent row only, restarting
                        // at "0" for each parent.
                        subSnapshot.put(String.valueOf(j), subFields);
                    }
                    rowSnapshot.put(subEntryKey, subSnapshot);
                }

                entrySnapshot.put(String.valueOf(i), rowSnapshot);
            }
            result.put(entryKey, entrySnapshot);
        }
        return result;
    }

    // ── Diff 计算 ──

    /**
     * 对比头上字段，排除 inputFields 中的字段，返回差异字段值。
     *
     * @param before       事务前完整快照（只读）
     * @param after        事务后完整快照（只读）
     * @param afterEntity  事务后对象（用于获取单值原始对象，如基础资料 DynamicObject）
     * @param inputFields  本次调用显式传入的字段名（自动跳过）
     */
    public static Map<String, Object> diffHead(
            Map<String, Object> before, Map<String, Object> after,
            DynamicObject afterEntity, Set<String> inputFields) {
        Map<String, Object> diff = new LinkedHashMap<String, Object>();
        // Only keys in the after snapshot are walked, so a property present only in before is
        // never reported.
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            String key = entry.getKey();
            if (inputFields.contains(key)) continue;
            // Comparison is on serialized forms. A key missing from before reads as null, so any
            // non-null after value counts as changed. BigDecimal 1.0 and 1.00 serialize to "1.0"
            // and "1.00" and also count as changed.
            if (Objects.equals(before.get(key), entry.getValue())) continue;
            // The reported value comes from afterEntity, not from the snapshot, so base data is
            // returned as id/name JSON rather than a bare primary key.
            diff.put(key, toReturnValue(afterEntity.get(key)));
        }
        return diff;
    }

    /**
     * 对比所有分录（含分录行内嵌子分录），返回差异结果。
     *
     * <p>差异返回结构：
     * <pre>
     * entryName → 行索引 → 字段名 → 值
     * entryName → 行索引 → SubEntryName → 子行索引 → 字段名 → 值
     * </pre>
     *
     * @param before         事务前完整快照（只读）
     * @param after          事务后完整快照（只读）
     * @param afterEntity    事务后对象（用于取行/子行原始对象）
     * @param changedValues  输出参数，函数原地填充
     * @param inputFieldsMap 行键 → 该行显式传入的字段名集合，自动跳过。
     *                       分录行的键结构为 {@code entryName:rowIdx}，
     *                       子分录行的键结构为 {@code entryName:rowIdx:subEntryName:subRowIdx}。
     */
    public static void diffAllEntries(
            Map<String, Object> before, Map<String, Object> after,
            DynamicObject afterEntity,
            Map<String, Object> changedValues,
            Map<String, Set<String>> inputFieldsMap) {

        for (Map.Entry<String, Object> entryAfterEntry : after.entrySet()) {
            String entryKey = entryAfterEntry.getKey();
            @SuppressWarnings("unchecked")
            Map<String, Object> afterRows = (Map<String, Object>) entryAfterEntry.getValue();

            // A missing before entry becomes an empty map. Every non-null field of a newly filled
            // entry is then reported, while null fields still equal the absent before value and
            // are skipped.
            @SuppressWarnings("unchecked")
            Map<String, Object> beforeRows = before.containsKey(entryKey)
                    ? (Map<String, Object>) before.get(entryKey)
                    : new LinkedHashMap<String, Object>();

            DynamicObjectCollection coll = afterEntity.getDynamicObjectCollection(entryKey);
            Map<String, Object> entryDiff = new LinkedHashMap<String, Object>();

            for (Map.Entry<String, Object> rowEntry : afterRows.entrySet()) {
                String parentIdx = rowEntry.getKey();
                @SuppressWarnings("unchecked")
                Map<String, Object> afterRowData = (Map<String, Object>) rowEntry.getValue();

                @SuppressWarnings("unchecked")
                Map<String, Object> beforeRowData = beforeRows.containsKey(parentIdx)
                        ? (Map<String, Object>) beforeRows.get(parentIdx)
                        : new LinkedHashMap<String, Object>();

                // Row keys must be numeric strings, as snapshotAllEntries produces with
                // String.valueOf(i); any other key throws NumberFormatException here.
                int pIdx = Integer.parseInt(parentIdx);
                // If afterEntity has fewer rows than the snapshot, the row object is null and that
                // row's field changes are dropped further down.
                DynamicObject parentRowObj = (coll != null && pIdx < coll.size()) ? (DynamicObject) coll.get(pIdx) : null;

                // ── 行内普通字段 diff ──
                Map<String, Object> rowDiff = new LinkedHashMap<String, Object>();

                @SuppressWarnings("unchecked")
                Map<String, Object> afterFields = (Map<String, Object>) afterRowData.getOrDefault("_fields", new LinkedHashMap<String, Object>());
                @SuppressWarnings("unchecked")
                Map<String, Object> beforeFields = (Map<String, Object>) beforeRowData.getOrDefault("_fields", new LinkedHashMap<String, Object>());

                // The lookup key is the entry name and row index joined by a colon, e.g.
                // "entry:0". A row with no entry gets an empty set, so none of its fields are
                // excluded.
                Set<String> parentInputFields = inputFieldsMap.getOrDefault(entryKey + ":" + parentIdx, new HashSet<String>(0));

                for (Map.Entry<String, Object> field : afterFields.entrySet()) {
                    String fieldKey = field.getKey();
                    if (parentInputFields.contains(fieldKey)) continue;
                    if (Objects.equals(beforeFields.get(fieldKey), field.getValue())) continue;
                    // A changed field is reported only when a live row exists to read it from.
                    if (parentRowObj != null) {
                        rowDiff.put(fieldKey, toReturnValue(parentRowObj.get(fieldKey)));
                    }
                }

                // ── 分录行内子分录 diff ──
                for (Map.Entry<String, Object> subEntryEntry : afterRowData.entrySet()) {
                    String subEntryKey = subEntryEntry.getKey();
                    // Skipping the reserved key leaves only sub-entry snapshots in this loop.
                    if ("_fields".equals(subEntryKey)) continue;

                    @SuppressWarnings("unchecked")
                    Map<String, Map<String, Object>> afterSubRows = (Map<String, Map<String, Object>>) subEntryEntry.getValue();
                    @SuppressWarnings("unchecked")
                    Map<String, Map<String, Object>> beforeSubRows = beforeRowData.containsKey(subEntryKey)
                            ? (Map<String, Map<String, Object>>) beforeRowData.get(subEntryKey)
                            : new LinkedHashMap<String, Map<String, Object>>();

                    // Without a parent row object there is no sub-collection either, so all
                    // sub-row changes under it are dropped.
                    DynamicObjectCollection subColl = parentRowObj != null
                            ? parentRowObj.getDynamicObjectCollection(subEntryKey) : null;
                    Map<String, Object> subEntryDiff = new LinkedHashMap<String, Object>();

                    for (Map.Entry<String, Map<String, Object>> subRowEntry : afterSubRows.entrySet()) {
                        String subIdx = subRowEntry.getKey();
                        Map<String, Object> afterSubFields = subRowEntry.getValue();
                        // A sub-row new since the before snapshot compares against an empty map,
                        // so all its non-null fields count as changed.
                        Map<String, Object> beforeSubFields = beforeSubRows.getOrDefault(subIdx, new LinkedHashMap<String, Object>());

                        int sIdx = Integer.parseInt(subIdx);
                        DynamicObject subRowObj = (subColl != null && sIdx < subColl.size()) ? (DynamicObject) subColl.get(sIdx) : null;

                        // The key has four colon-joined parts, e.g. row 2 of the entry and sub-row
                        // 0 gives "entry:2:sub:0". This must match how callers build
                        // inputFieldsMap.
                        String mapKey = entryKey + ":" + parentIdx + ":" + subEntryKey + ":" + subIdx;
                        Set<String> subInputFields = inputFieldsMap.getOrDefault(mapKey, new HashSet<String>(0));

                        Map<String, Object> subRowDiff = new LinkedHashMap<String, Object>();
                        for (Map.Entry<String, Object> field : afterSubFields.entrySet()) {
                            String fieldKey = field.getKey();
                            if (subInputFields.contains(fieldKey)) continue;
                            if (Objects.equals(beforeSubFields.get(fieldKey), field.getValue())) continue;
                            if (subRowObj != null) {
                                subRowDiff.put(fieldKey, toReturnValue(subRowObj.get(fieldKey)));
                            }
                        }

                        // Empty maps are pruned at every level, so only paths ending in at least
                        // one reportable field reach changedValues.
                        if (!subRowDiff.isEmpty()) {
                            subEntryDiff.put(subIdx, subRowDiff);
                        }
                    }

                    if (!subEntryDiff.isEmpty()) {
                        rowDiff.put(subEntryKey, subEntryDiff);
                    }
                }

                if (!rowDiff.isEmpty()) {
                    entryDiff.put(parentIdx, rowDiff);
                }
            }

            // An existing key for the same entry name in changedValues is overwritten, not merged.
            if (!entryDiff.isEmpty()) {
                changedValues.put(entryKey, entryDiff);
            }
        }
    }

    // ── 序列化/标准化 ──

    /**
     * 将字段原始值序列化为 Map 中可比较的对象值。
     * DynamicObject → PkValue，BigDecimal → toPlainString()，
     * Date → getTime()（毫秒时间戳），其余 → String.valueOf()。
     */
    public static Object serializeValue(Object val) {
        if (val == null) return null;
        // Referenced objects compare by primary key only, so edits to a referenced record's other
        // fields are not seen as changes.
        if (val instanceof DynamicObject) return ((DynamicObject) val).getPkValue();
        if (val instanceof BigDecimal) return ((BigDecimal) val).toPlainString();
        // Dates become a Long of epoch milliseconds, so two dates differing by one millisecond
        // compare as different.
        if (val instanceof Date) return ((Date) val).getTime();
        // Everything else compares as text, e.g. Boolean true becomes "true" and equals any other
        // value whose text is "true".
        return String.valueOf(val);
    }

    /**
     * 解析实体的名称属性字段。
     * <p>BasedataEntityType 优先使用元数据配置的 nameProperty，缺省回退到 "name"。
     *
     * @return 实际存在于实体元数据中的名称属性；不存在返回 null。
     */
    private static String resolveNameProperty(DynamicObject dObj) {
        DynamicObjectType type = dObj.getDynamicObjectType();
        String nameProp = null;
        if (type instanceof BasedataEntityType) {
            String configured = ((BasedataEntityType) type).getNameProperty();
            // A configured but empty name property falls back to "name" just like an absent one.
            if (configured != null && !configured.isEmpty()) {
                nameProp = configured;
            }
        }
        if (nameProp == null) {
            nameProp = "name";
        }
        // The name is used only if the loaded type really has that property. Otherwise the caller
        // omits "name" from its JSON.
        if (type.getProperties().containsKey(nameProp)) {
            return nameProp;
        }
        return null;
    }

    /**
     * 将字段值标准化为返回给消费者的格式。
     * 基础资料对象为 {id, name} JSON 结构，BigDecimal/Date 转字符串，其余 → String.valueOf()。
     */
    public static Object toReturnValue(Object val) {
        return toReturnValue(val, null);
    }

    /**
     * 同 {@link #toReturnValue(Object)}，但允许通过 extraBasedataProps 指定需要一并暴露的
     * 基础资料扩展字段名（除了 id/name 之外）。
     *
     * @param val                  原始值（DynamicObject 时按基础资料处理）
     * @param extraBasedataProps   额外想一并返回的基础资料字段名，可空；只对 DynamicObject 生效
     * @return 标准化后的返回值
     */
    public static Object toReturnValue(Object val, Set<String> extraBasedataProps) {
        if (val == null) return null;
        if (val instanceof DynamicObject) {
            DynamicObject dObj = (DynamicObject) val;
            // An ordered JSONObject, so keys come out as id, then name, then extras in the set's
            // iteration order.
            JSONObject obj = new JSONObject(true);
            // The primary key is always stringified; a null key yields the text "null".
            obj.put("id", String.valueOf(dObj.getPkValue()));
            // name 取元数据配置的名称属性，而非硬编码 "name"
            String nameProp = resolveNameProperty(dObj);
            if (nameProp != null) {
                obj.put("name", dObj.getString(nameProp));
            }
            if (extraBasedataProps != null && !extraBasedataProps.isEmpty()) {
                DynamicObjectType dt = dObj.getDynamicObjectType();
                for (String p : extraBasedataProps) {
                    // id and name are already set above, so requesting them again cannot overwrite
                    // those values.
                    if (p == null || p.isEmpty() || "id".equals(p) || "name".equals(p)) continue;
                    if (dt.getProperties().containsKey(p)) {
                        // Nested values use the one-argument form, so a base data extra field
                        // becomes only id/name, never its own extras.
                        obj.put(p, toReturnValue(dObj.get(p)));
                    }
                }
            }
            return obj;
        }
        if (val instanceof BigDecimal) return ((BigDecimal) val).toPlainString();
        if (val instanceof Date) {
            // A new formatter is built on each call in the JVM default time zone. Output has
            // second precision, so milliseconds are dropped.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) val);
        }
        return String.valueOf(val);
    }

    // ── 从 openapi_apilist 元数据按 apiNumber 取响应 ObjPropName ──

    /** openapi_apilist 中响应参数行的查询字段。 */
    private static final String RESP_ENTRY_SELECT =
            "respentryentity.respparamname,respentryentity.respobjpropname,respentryentity.respparamtype";

    /**
     * 响应参数元数据。
     *
     * <ul>
     *   <li>{@code paramName}：响应输出参数名；</li>
     *   <li>{@code objPropName}：基于主实体的 ObjPropName 路径；</li>
     *   <li>{@code paramType}：数据类型，{@code "Entries"} 表示分录列表。</li>
     * </ul>
     */
    public static final class ResponseParam {
        public String paramName;
        public String objPropName;
        public String paramType;

        public ResponseParam(String paramName, String objPropName, String paramType) {
            this.paramName = paramName;
            this.objPropName = objPropName;
            this.paramType = paramType;
        }

        @Override
        public String toString() {
            return "ResponseParam{paramName=" + paramName + ", objPropName=" + objPropName +
                    ", paramType=" + paramType + "}";
        }
    }

    /**
     * 按 apiNumber 从 openapi_apilist 读取全部响应元数据，返回 paramName/objPropName/paramType 列表。
     *
     * <p>apiNumber 为空、找不到记录或 respentryentity 为空时返回空列表。</p>
     *
     * @param apiNumber openapi_apilist 中的 number 字段
     * @return 响应参数列表，不为 null
     */
    public static List<ResponseParam> getResponseParams(String apiNumber) {
        if (apiNumber == null || apiNumber.isEmpty()) {
            // An immutable empty list, so callers must not add to the result.
            return Collections.emptyList();
        }
        // Only the first matching record is read, and extractResponseParams turns a missing record
        // into an empty list.
        DynamicObject apiObj = BusinessDataServiceHelper.loadSingle(
                "openapi_apilist",
                RESP_ENTRY_SELECT,
                new QFilter[]{new QFilter("number", "=", apiNumber)});
        return extractResponseParams(apiObj);
    }

    /**
     * 按过滤条件加载 openapi_apilist 并取首条记录的响应参数元数据。
     *
     * <p>找不到记录时返回 null（区别于 {@link #getResponseParams}）；记录存在但分录为空时返回空列表。</p>
     *
     * @param filters apiNumber 过滤条件
     * @return 响应参数列表；null 表示找不到记录
     */
    private static List<ResponseParam> getResponseObjPropNames(QFilter[] filters) {
        DynamicObject[] apiObj = BusinessDataServiceHelper.load(
                "openapi_apilist",
                RESP_ENTRY_SELECT,
                filters);
        // When several records share the filter, only the first loaded one is used.
        if (apiObj != null && apiObj.length > 0) {
            return extractResponseParams(apiObj[0]);
        }
        return null;
    }

    /**
     * 从单条 openapi_apilist 记录抽取响应参数分录（含 paramType）。
     *
     * <p>记录为 null 或 respentryentity 集合缺失/为空时返回空列表。</p>
     */
    private static List<ResponseParam> extractResponseParams(DynamicObject apiObj) {
        if (apiObj == null) return Collections.emptyList();
        DynamicObjectCollection entries = apiObj.getDynamicObjectCollection("respentryentity");
        if (entries == null || entries.isEmpty()) return Collections.emptyList();
        List<ResponseParam> result = new ArrayList<ResponseParam>(entries.size());
        for (DynamicObject row : entries) {
            result.add(new ResponseParam(
                    row.getString("respparamname"),
                    row.getString("respobjpropname"),
                    row.getString("respparamtype")));
        }
        return result;
    }

    /**
     * 加载实体，仅包含指定 apiNumber 的响应参数所引用的字段。
     *
     * <p>流程：读取 apiList 响应元数据 → 收集 Entries 类型路径中的段名 → 去掉各路径的分录名前缀
     * 组成 selectSet → 取子数据实体类型 → BusinessDataReader 加载。
     * 任一步异常或无可用字段时返回 null。</p>
     *
     * @param entityName 主实体名
     * @param id         主键
     * @param apiNumber  openapi_apilist 中的 number
     * @return 裁剪后的 DynamicObject；找不到配置/异常时返回 null
     */
    public static DynamicObject getEntityDataByApi(String entityName, Object id, String apiNumber) {
        if (entityName == null || entityName.isEmpty() || id == null
                || apiNumber == null || apiNumber.isEmpty()) {
            return null;
        }
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", apiNumber)};
        List<ResponseParam> respParams = getResponseObjPropNames(filters);
        // No record and no response rows both end the lookup with null.
        if (respParams == null || respParams.isEmpty()) {
            return null;
        }
        MainEntityType mainType = null;
        try {
            // A failed metadata lookup is swallowed and processing continues with a null type.
            mainType = EntityMetadataCache.getDataEntityType(entityName);
        } catch (Throwable ignore) {
            // 实体无效：保留 mainType=null
        }
        // 收集 Entries 类型 objPropName 中的所有路径段
        Set<String> entryNames = new HashSet<String>();
        for (ResponseParam p : respParams) {
            // Only rows whose type matches "Entries" ignoring case contribute segment names.
            if (!"Entries".equalsIgnoreCase(p.paramType)
                    || p.objPropName == null || p.objPropName.isEmpty()) {
                continue;
            }
            // Every segment of an Entries path is collected, including the last. Paths "e" and
            // "e.s" give {e, s}, so both entry names count as prefixes below.
            for (String seg : p.objPropName.split("\\.")) {
                if (!seg.isEmpty()) {
                    entryNames.add(seg);
                }
            }
        }
        // 路径保持点分 ORM 路径，不拼接主实体名前缀；只去掉开头属于 entryNames 的段
        Set<String> selectSet = new LinkedHashSet<String>(respParams.size());
        for (ResponseParam p : respParams) {
            if (p.objPropName == null || p.objPropName.isEmpty()) {
                continue;
            }
            // With entryNames {e, s}, "e.s.amount" becomes "amount" and "e" becomes "" and is
            // skipped. A path without such a prefix stays as is. The ordered set collapses paths
            // that become equal after stripping.
            String ormPath = stripEntryPrefix(mainType, p.objPropName, entryNames);
            if (!ormPath.isEmpty()) {
                selectSet.add(ormPath);
            }
        }
        if (selectSet.isEmpty()) {
            return null;
        }
        MainEntityType subEntityType;
        try {
            // The entity type is narrowed to the selected fields. Any failure or a null type
            // yields null rather than a full load.
            subEntityType = (MainEntityType)
                    EntityMetadataCache.getSubDataEntityType(entityName, selectSet);
        } catch (Throwable t) {
            return null;
        }
        if (subEntityType == null) {
            return null;
        }
        try {
            // 按子数据实体类型加载，返回对象只包含 selectSet 中的字段
            DynamicObject[] objs = BusinessDataReader.load(
                    new Object[]{id}, subEntityType, Boolean.TRUE);
            // Loading by a single id gives at most one object. A missing record or any load
            // exception yields null.
            return (objs == null || objs.length == 0) ? null : objs[0];
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 去掉路径开头连续属于 entryNames 的段。
     *
     * <p>无段命中时原样返回 ormPath；所有段都命中时返回空串；ormPath 为空时返回空串。</p>
     */
    private static String stripEntryPrefix(MainEntityType mainType,
                                            String ormPath, Set<String> entryNames) {
        if (ormPath == null || ormPath.isEmpty()) return "";
        if (entryNames == null || entryNames.isEmpty()) return ormPath;

        // 统计开头连续命中 entryNames 的段数
        String[] parts = ormPath.split("\\.");
        int stripFirstN = 0;
        for (int i = 0; i < parts.length; i++) {
            if (entryNames.contains(parts[i])) {
                stripFirstN++;
            } else {
                break;
            }
        }
        // With entryNames {a, b}, "a.b.c" strips two segments and returns "c", "a.b" strips all
        // and returns "", and "c.a" strips none and is returned unchanged.
        if (stripFirstN == 0) return ormPath;
        if (stripFirstN >= parts.length) return "";
        return String.join(".", Arrays.copyOfRange(parts, stripFirstN, parts.length));
    }
}
