/*
 * Picks expense or trip items for a bill by scoring mapping configurations against invoice factors
 * and per-person entry rows. initFactor gathers the extra u_ fields from entity metadata, and
 * getFactorAndPriority turns them into the factor order. loadMappingItemConfig loads the
 * configurations with their userentry rows, and rowExchangeBO caches those rows by item number.
 * matchAllFactors then scores each configuration, mapping keeps every item that shares the top
 * score, and filterOrgUse narrows expense items to those the bill's org may use. extUserFactors
 * must be set by initFactor before configurations load, and resetState clears the cache.
 */
package kd.fi.er.business.ai.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceMappingItemType;
import kd.fi.er.common.model.invoice.bo.RelationBO;

import org.apache.commons.lang3.StringUtils;

public class OpenApiMappingItemService extends MappingItemWithOrgInvoiceService {

    private static final Log logger = LogFactory.getLog(OpenApiMappingItemService.class);

    /**
     * 标准人员因素字段：u_creator、u_org
     */
    private static final List<String> standardUserFactors = Lists.newArrayList("u_creator", "u_org");

    /**
     * 扩展人员因素字段（从映射配置实体的录入行属性中提取）
     */
    private List<String> extUserFactors;

    /**
     * 按项目编码缓存的人员录入行（在 rowExchangeBO 中填充，匹配阶段按编码查找）
     */
    private Map<String, List<DynamicObject>> userEntryCache;

    public OpenApiMappingItemService(InvoiceContext invoiceContext, DynamicObject dataEntity) {
        super(invoiceContext, dataEntity);
    }

    /**
     * Both item kinds are always returned, trip first, whatever the bill holds.
     */
    protected List<InvoiceMappingItemType> resolveMappingItemTypes(DynamicObject dataEntity) {
        return Lists.newArrayList(InvoiceMappingItemType.TRIP_ITEM, InvoiceMappingItemType.EXPENSE_ITEM);
    }

    /**
     * Entity name and bill-type code follow the current item kind: trip uses "4", expense uses
     * "3". Only configurations with status C and enable 1, visible to the org through the
     * base-data filter, are loaded.
     */
    protected List<DynamicObject> loadMappingItemConfig(DynamicObject org) {
        Long orgId = (Long) org.getPkValue();
        String entityName;
        String billType;
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            entityName = "er_rel_tripitem_purpose";
            billType = "4";
        }
        else {
            entityName = "er_rel_expitem_purpose";
            billType = "3";
        }

        QFilter queryFilter = QFilter.of("billtype=? and status=? and enable=?", billType, "C", "1");
        queryFilter.and(BaseDataServiceHelper.getBaseDataFilter(entityName, orgId));

        StringBuilder selectFieldsSb = new StringBuilder(getSelectFields());
        // 追加加载人员录入行的字段
        selectFieldsSb.append(",userentry,userentry.u_creator,userentry.u_creator.id,userentry.u_org,userentry.u_org.id");
        // Relies on initFactor having filled extUserFactors; each extra field is loaded from the
        // userentry rows so matchUserFactorForKey can read it.
        for (String extField : extUserFactors) {
            selectFieldsSb.append(",userentry.").append(extField);
        }
        // 按控制策略降序
        String order = "ctrlstrategy desc";

        // Rows come back ordered by ctrlstrategy descending, and later scoring keeps that order.
        DynamicObject[] entryArray = BusinessDataServiceHelper.load(
                entityName,
                selectFieldsSb.toString(),
                new QFilter[]{queryFilter},
                order);
        logger.info("OpenAPI映射>>>>>> 加载意图识别映射配置，entity=" + entityName + "，orgId=" + orgId + "，结果条数=" + entryArray.length);
        // Arrays.asList returns a fixed-size view, so callers cannot add or remove configurations
        // from it.
        return Arrays.asList(entryArray);
    }

    @Override
    protected void initFactor() {
        // Base factors load first; the extra user fields are appended after them.
        super.initFactor();
        // 从映射配置实体的录入行属性中提取扩展人员因素字段
        String entityName = getPurposeEntityName();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // With no metadata for the entity, an empty list still lets the loops in
        // loadMappingItemConfig and getFactorAndPriority run.
        if (type == null) {
            this.extUserFactors = new ArrayList<>(0);
            return;
        }
        this.extUserFactors = loadExtUserFactors(type);
        logger.info("OpenAPI映射>>>>>> 加载人员因素，标准=" + standardUserFactors + "，扩展=" + extUserFactors);
    }

    /**
     * 从实体录入行中提取以 u_ 开头、且不在标准列表中的字段
     */
    @SuppressWarnings("unchecked")
    private List<String> loadExtUserFactors(DynamicObjectType type) {
        // Anything but an entry property yields no extra fields, as does an entry with no row
        // type.
        DynamicProperty userEntryProp = type.getProperty("userentry");
        if (!(userEntryProp instanceof EntryProp)) {
            return new ArrayList<>(0);
        }
        DynamicObjectType entryType = ((EntryProp) userEntryProp).getDynamicCollectionItemPropertyType();
        if (entryType == null) {
            return new ArrayList<>(0);
        }
        DataEntityPropertyCollection properties = entryType.getProperties();
        // Keeps property order. For example, entry fields u_creator, u_org, u_dept and amount
        // yield [u_dept].
        return (List<String>) properties.stream()
                .map(IMetadata::getName)
                .filter(name -> name.startsWith("u_") && !standardUserFactors.contains(name))
                .collect(Collectors.toList());
    }

    private String getPurposeEntityName() {
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            return "er_rel_tripitem_purpose";
        }
        return "er_rel_expitem_purpose";
    }

    @Override
    protected List<String> getFactorAndPriority() {
        // 去掉 bill_ 开头的因素，再追加人员因素
        List<String> fullList = super.getFactorAndPriority();
        // Bill factors are dropped, so only invoice and user factors score. For example, [bill_x,
        // inv_type] with extra u_dept becomes [inv_type, u_creator, u_org, u_dept]: invoice
        // factors first, then standard user fields, then extra ones.
        List<String> invoiceOnly = fullList.stream()
                .filter(key -> !key.startsWith("bill_"))
                .collect(Collectors.toList());

        List<String> result = new ArrayList<>(invoiceOnly.size() + standardUserFactors.size() + extUserFactors.size());
        result.addAll(invoiceOnly);
        result.addAll(standardUserFactors);
        result.addAll(extUserFactors);
        logger.info("OpenAPI映射>>>>>> 因素优先级：" + result);
        return result;
    }

    /**
     * Compared with the configuration's relbilltype when autoMapFormula is 2. The expense code
     * here is "1", unlike the "3" used to filter configurations.
     */
    protected String getRelType() {
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            return "4";
        }
        return "1";
    }

    protected String getRelTypeName() {
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            return "er_tripreimburse_cardgrid";
        }
        return "er_dailyreimbursebill";
    }

    /**
     * Zero serves as the default item; mapping drops any item ID equal to 0.
     */
    protected Long getDefaultItem(Long orgId) {
        return 0L;
    }

    @Override
    protected RelationBO rowExchangeBO(DynamicObject mappingConfigDynObj, List<String> priorityList) {
        // The base conversion runs first, so bo.getNumber() can serve as the cache key.
        RelationBO bo = super.rowExchangeBO(mappingConfigDynObj, priorityList);
        // 缓存该费用/差旅项目的人员录入行，供 matchAllFactors 使用
        if (userEntryCache == null) {
            // The cache is created lazily here, because resetState sets it back to null.
            userEntryCache = new HashMap<>(16);
        }
        DynamicObjectCollection userEntries = mappingConfigDynObj.getDynamicObjectCollection("userentry");
        // A configuration without user rows leaves no cache entry, so its user factors are
        // skipped, not counted as misses. A repeated number overwrites the earlier rows.
        if (userEntries != null && !userEntries.isEmpty()) {
            userEntryCache.put(bo.getNumber(), new ArrayList<>(userEntries));
        }
        return bo;
    }

    @Override
    protected void resetState() {
        super.resetState();
        // Dropping the cache keeps one run's user rows out of the next run's matching.
        userEntryCache = null;
    }

    /**
     * Scores one configuration: init resets its hit state, then each factor in priority order adds
     * a hit or a miss.
     */
    protected void matchAllFactors(RelationBO relationBO, Map<String, Object> invoiceFactor,
                                   Map<String, Object> billFactor, List<String> priorityList, StringBuilder logBuilder) {
        // 初始化命中状态
        relationBO.init();
        // autoMapFormula=2 且关联单据类型一致时，计为命中
        String autoMapFormula = relationBO.getAutoMapFormula();
        // Formula "2" with a matching relation bill type starts the score at one hit before any
        // factor is checked.
        if ("2".equals(autoMapFormula)) {
            String reBillType = getRelType();
            if (StringUtils.equals(reBillType, relationBO.getRelbilltype())) {
                relationBO.setRightCount(1);
            }
        }

        for (String key : priorityList) {
            // ========== 人员因素：u_creator / u_org / 扩展字段 ==========
            if (key.startsWith("u_")) {
                // A null result means the factor is not configured or the bill lacks the field, so
                // the score is left unchanged.
                Boolean isHit = matchUserFactorForKey(relationBO, key);
                if (isHit != null) {
                    relationBO.setMapResult(isHit, key);
                }
            }
            else if (StringUtils.contains(key, "inv_ext_")) {
                // 映射发票扩展因素
                mapOtherInvoiceFactor(key, String.valueOf(invoiceFactor.get(key)), relationBO, logBuilder);
            }
            else if (StringUtils.contains(key, "inv_")) {
                // 发票因素与映射配置因素进行匹配
                Object relationFactor = relationBO.getFactorInfo(key);
                // 精准匹配时，映射配置未设置该因素则跳过
                if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
                    // In precise mode, a factor the configuration leaves empty is neither a hit
                    // nor a miss.
                    continue;
                }
                boolean isHit = mapFactors(invoiceFactor.get(key), relationFactor, key);
                relationBO.setMapResult(isHit, key);
            }
            // 精准匹配且已出现未命中时，退出循环
            if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationBO.getRightCount() < 0) {
                logger.info("OpenAPI映射>>>>>> 精准匹配中断，key=" + key + "，number=" + relationBO.getNumber());
                break;
            }
        }
    }

    /**
     * 匹配单个人员因素。
     *
     * @return null 表示跳过（未配置），true 命中，false 未命中
     */
    private Boolean matchUserFactorForKey(RelationBO bo, String userField) {
        // Returns true if any configured row equals the bill value and false if rows are
        // configured but none match. For example, rows with u_org A and B against bill org B give
        // true; rows all empty give null.
        List<DynamicObject> userEntries = (userEntryCache != null)
                ? userEntryCache.get(bo.getNumber())
                : null;
        if (userEntries == null || userEntries.isEmpty()) {
            return null;
        }

        DynamicObject dataEntity = getDataEntity();
        DataEntityPropertyCollection billProperties = dataEntity.getDynamicObjectType().getProperties();

        String billFieldName = mapUserFieldToBillField(userField);
        // The bill field is looked up in the bill's metadata first, so a configured factor the
        // bill entity lacks is skipped rather than read.
        if (billFieldName == null || billProperties.get(billFieldName) == null) {
            // 单据实体中不存在对应字段，跳过该人员因素
            return null;
        }

        Object billValue = dataEntity.get(billFieldName);

        boolean hasConfigured = false;
        for (DynamicObject entry : userEntries) {
            Object entryValue = entry.get(userField);
            if (entryValue == null) {
                continue;
            }
            // 跳过主键为空的基础资料值
            if (entryValue instanceof DynamicObject && ((DynamicObject) entryValue).getPkValue() == null) {
                continue;
            }
            hasConfigured = true;
            if (matchFieldValue(entryValue, billValue)) {
                return true;
            }
        }
        // 录入行中配置过值（至少一行非空），但都不匹配 → 未命中
        // 录入行均未配置该字段 → 跳过
        return hasConfigured ? false : null;
    }

    /**
     * 意图识别映射专用选取逻辑：保留所有 rightCount 最大的匹配项，
     * 返回其中所有费用/差旅项目 ID。
     */
    protected List<Long> mapping(List<RelationBO> maxList, List<String> priorityList, Long orgId) {
        // Returns every item sharing the highest score, not a single choice.
        if (maxList.isEmpty()) {
            logger.info("OpenAPI映射>>>>>> 未匹配到费用/差旅项目");
            return new ArrayList<>(0);
        }

        List<RelationBO> allList = maxList;
        // In precise mode, only configurations whose realMapResult holds take part; outside
        // precise mode the list is used as given.
        if (invoiceContext.getInvoiceConfig().isPreciseMatch()) {
            allList = maxList.stream().filter(RelationBO::realMapResult).collect(Collectors.toList());
            if (allList.isEmpty()) {
                logger.info("OpenAPI映射>>>>>> 精准匹配未匹配到费用/差旅项目");
                return new ArrayList<>(0);
            }
        }

        // 取 rightCount 最大值，过滤出所有满足的项目（不做单一选取）
        int maxRightCount = allList.stream()
                .max(Comparator.comparingInt(RelationBO::getRightCount))
                .get()
                .getRightCount();
        // get() above cannot fail because allList is non-empty here. For example, scores [3, 3, 1]
        // keep the two configurations scoring 3.
        List<RelationBO> finalList = allList.stream()
                .filter(bo -> bo.getRightCount() == maxRightCount)
                .collect(Collectors.toList());

        // 去重并保留原始顺序返回全部项目 ID
        Set<Long> itemIdSet = new LinkedHashSet<>(finalList.size());
        for (RelationBO bo : finalList) {
            Long itemId = bo.getItemId();
            // Null and 0 IDs are dropped, and the LinkedHashSet keeps the first occurrence of
            // each, so [101, 101, 0] gives [101].
            if (itemId != null && !itemId.equals(0L)) {
                itemIdSet.add(itemId);
            }
        }
        logger.info("OpenAPI映射>>>>>> 所有匹配项目ID：" + itemIdSet + "，mappingItemType="
                + getCurrentMappingItemType().getType());
        return new ArrayList<>(itemIdSet);
    }

    /**
     * u_creator → applier，u_org → org，其余 u_xxx → xxx；以 _id 结尾的字段返回 null
     */
    private String mapUserFieldToBillField(String userField) {
        // For example, u_creator gives applier, u_dept gives dept and u_dept_id gives null.
        switch (userField) {
            case "u_creator":
                return "applier";
            case "u_org":
                return "org";
            default:
                if (userField.endsWith("_id")) {
                    return null; // _id 类型字段在单据中无对应直接字段
                }
                if (userField.startsWith("u_")) {
                    return userField.substring(2);
                }
                return null;
        }
    }

    /**
     * 比较录入行值与单据值是否匹配。
     * 基础资料类型：比较主键；其他类型：直接比较值。
     */
    private boolean matchFieldValue(Object entryValue, Object billValue) {
        // A bill with no value never matches, even when the entry holds a value.
        if (billValue == null) {
            return false;
        }
        // Base data on both sides is compared by primary key, since the two objects may differ yet
        // refer to the same record.
        if (entryValue instanceof DynamicObject && billValue instanceof DynamicObject) {
            return Objects.equals(
                    ((DynamicObject) entryValue).getPkValue(),
                    ((DynamicObject) billValue).getPkValue());
        }
        return Objects.equals(entryValue, billValue);
    }

    /**
     * 意图识别映射专用：按单据组织对匹配到的 itemIds 进行过滤。
     * <p>
     * - 差旅类型（TRIP_ITEM）：不做组织过滤，直接返回。
     * - 费用类型（EXPENSE_ITEM）：取单据组织可用的费用项目，
     * 通过主数据(masterid) 映射过滤所有匹配到的 itemIds。
     */
    protected void filterOrgUse(Set<Object> itemIds) {
        // Trip items keep every matched ID; org filtering applies only to expense items.
        if (InvoiceMappingItemType.TRIP_ITEM == getCurrentMappingItemType()) {
            return;
        }
        // 获取单据组织
        DynamicObject org = getDataEntity().getDynamicObject(getCurrentMappingItemType().getOrgColumn());
        // Without an org on the bill, nothing is filtered.
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("er_expenseitemedit", orgId);
        // The filter's value holds the IDs of expense items the org may use.
        Set<Object> orgItemIds = new HashSet<>((Collection<?>) baseDataIdInFilter.getValue());

        // Matched IDs and org IDs are resolved in a single query.
        Set<Object> allItemIds = new HashSet<>(orgItemIds.size() + itemIds.size());
        allItemIds.addAll(itemIds);
        allItemIds.addAll(orgItemIds);
        Map<Object, Object> idMasteridMap = new HashMap<>(allItemIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(OpenApiMappingItemService.class.getName(),
                "er_expenseitemedit", "id,masterid",
                new QFilter("id", "in", allItemIds).toArray(), null)) {
            for (Row row : ds) {
                idMasteridMap.put(row.get("id"), row.get("masterid"));
            }
        }
        Set<Object> orgItemMasterIds = new HashSet<>(orgItemIds.size());
        // Matching goes by masterid, because a matched ID may be a different copy of the same
        // master item than the org's own copy.
        for (Object id : orgItemIds) {
            Object mid = idMasteridMap.get(id);
            if (mid != null) {
                orgItemMasterIds.add(mid);
            }
        }
        // For example, matched ID 501 with master 500 is kept if the org may use ID 502 with
        // master 500. An ID missing from the query maps to null, which the set never holds, so
        // that ID is removed.
        itemIds.removeIf(v -> !orgItemMasterIds.contains(idMasteridMap.get(v)));
    }
}
