/*
 * Maps each invoice item in the context to expense or travel items by scoring
 * organisation-specific mapping configs against factor values. process runs one round per item
 * type from resolveMappingItemTypes. Each round rebuilds the shared factor list with resetState
 * and then initFactor, and getSelectFields and the factor lookups read that list, so they belong
 * inside a round. Subclasses supply config loading, scoring, selection and organisation filtering.
 * Non-empty selections are added to the context's mapping results.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.service.OpenApiMappingItemService;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceMappingItemType;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.bo.RelationBO;
import kd.fi.er.common.model.invoice.mapping.MappingResultItem;
import kd.fi.er.common.model.invoice.mapping.MappingSourceType;

import org.apache.commons.lang3.StringUtils;

/**
 * 按映射配置给发票明细映射项目（费用项目、差旅项目），映射配置按单据上的组织取。
 * <p>
 * 对每种项目类型（resolveMappingItemTypes）：重置状态，取因素（initFactor）及其优先顺序（getFactorAndPriority），
 * 按单据上该类型的组织取映射配置（loadMappingItemConfig）并逐条转为 RelationBO（rowExchangeBO）。然后对每条发票明细：
 * 取发票因素与单据因素的值，逐个配置按因素打分（matchAllFactors），没有不符因素的配置参与选取（mapping），
 * 选出的项目按组织可用范围过滤（filterOrgUse），结果按发票明细记入上下文的映射结果（来源为发票明细）。
 * <p>
 * 因素是映射配置实体上以 inv_（发票因素，inv_ext_ 为扩展发票因素）或 bill_（单据因素）开头的字段，按字段顺序为优先顺序。
 * 发票因素取值：inv_invoicetype 发票类型编码，inv_goodsname 货物名称，inv_goodscode 税收分类编码，inv_salername 销方名称，
 * inv_ext_xxx 发票明细第三方字段 xxx；单据因素 bill_xxx 取单据字段 xxx。
 */
public abstract class MappingItemWithOrgInvoiceService extends AbstractInvoiceService {

    private static final Log logger = LogFactory.getLog(MappingItemWithOrgInvoiceService.class);

    protected static final String INVOICE_FACTOR_PREFIX = "inv_";
    /**
     * This prefix also starts with the plain invoice prefix, so every check on
     * INVOICE_FACTOR_PREFIX accepts extended factors too.
     */
    protected static final String INVOICE_EXT_FACTOR_PREFIX = "inv_ext_";
    protected static final String BILL_FACTOR_PREFIX = "bill_";

    /** 取映射配置与可用项目所依据的单据 */
    private final DynamicObject dataEntity;

    /** 当前映射的项目类型 */
    private InvoiceMappingItemType currentMappingItemType;

    /** 当前项目类型的因素，按优先顺序 */
    private List<String> factors = new ArrayList<>(0);

    protected MappingItemWithOrgInvoiceService(InvoiceContext invoiceContext, DynamicObject dataEntity) {
        super(invoiceContext);
        this.dataEntity = dataEntity;
    }

    @Override
    public void process() {
        // Rounds run in the order the subclass returns, and results from each round build up in
        // the context.
        for (InvoiceMappingItemType mappingItemType : resolveMappingItemTypes(dataEntity)) {
            currentMappingItemType = mappingItemType;
            // Factors are reloaded for each type because each type has its own config entity with
            // its own factor fields.
            resetState();
            initFactor();
            List<String> priorityList = getFactorAndPriority();
            // The organisation field differs by type, and a bill lacking it skips only this type,
            // not the ones after it.
            DynamicObject org = dataEntity.getDynamicObject(mappingItemType.getOrgColumn());
            if (org == null) {
                logger.info("项目映射>>>>>> 单据没有" + mappingItemType.getOrgColumn() + "，不映射" + mappingItemType.getType());
                continue;
            }
            Long orgId = (Long) org.getPkValue();
            List<RelationBO> relationBOs = new ArrayList<>();
            // Configs are converted once per type and reused for every invoice item.
            for (DynamicObject config : loadMappingItemConfig(org)) {
                relationBOs.add(rowExchangeBO(config, priorityList));
            }
            // Bill factors depend only on the bill, so they are read once per type rather than
            // once per item.
            Map<String, Object> billFactor = getBillFactor(priorityList);
            for (InvoiceItemEntryBO invoiceItem : invoiceContext.getInvoiceItemEntryBOs()) {
                Map<String, Object> invoiceFactor = getInvoiceFactor(invoiceItem, priorityList);
                StringBuilder logBuilder = new StringBuilder();
                List<RelationBO> candidates = new ArrayList<>(relationBOs.size());
                for (RelationBO relationBO : relationBOs) {
                    matchAllFactors(relationBO, invoiceFactor, billFactor, priorityList, logBuilder);
                    // For example, right counts of 2, 0 and -1 make the first two configs
                    // candidates.
                    if (relationBO.getRightCount() >= 0) {
                        candidates.add(relationBO);
                    }
                }
                // The linked set drops duplicate ids from mapping while keeping their order, and
                // gives filterOrgUse a mutable collection to remove from.
                Set<Object> itemIds = new LinkedHashSet<>(mapping(candidates, priorityList, orgId));
                filterOrgUse(itemIds);
                logger.info("项目映射>>>>>> 发票明细" + invoiceItem.getEntryId() + "，项目" + itemIds
                        + (logBuilder.length() > 0 ? "，" + logBuilder : ""));
                // An item left with no usable project produces no result entry.
                if (!itemIds.isEmpty()) {
                    MappingResultItem result = new MappingResultItem();
                    result.setSourceEntryId(invoiceItem.getEntryId());
                    result.setPrimaryItemEnum(mappingItemType.getItemEnum());
                    // Ids are cast back to Long, so filterOrgUse must leave only Long values in
                    // the set.
                    result.setPrimaryItemIds(itemIds.stream().map(id -> (Long) id).collect(Collectors.toList()));
                    // One result is added per item and type, so an item mapped under two types
                    // gets two entries.
                    invoiceContext.getMappingResultContainer().addResults(MappingSourceType.INVOICE_ITEM,
                            Collections.singletonList(result));
                }
            }
        }
    }

    /** 要映射的项目类型，按映射顺序 */
    protected abstract List<InvoiceMappingItemType> resolveMappingItemTypes(DynamicObject dataEntity);

    /** 组织可用的映射配置 */
    protected abstract List<DynamicObject> loadMappingItemConfig(DynamicObject org);

    /** 给一条配置按各因素打分 */
    protected abstract void matchAllFactors(RelationBO relationBO, Map<String, Object> invoiceFactor,
            Map<String, Object> billFactor, List<String> priorityList, StringBuilder logBuilder);

    /** 从没有不符因素的配置中选出项目 */
    protected abstract List<Long> mapping(List<RelationBO> candidates, List<String> priorityList, Long orgId);

    /** 去掉单据组织不可用的项目 */
    protected abstract void filterOrgUse(Set<Object> itemIds);

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    protected InvoiceMappingItemType getCurrentMappingItemType() {
        return currentMappingItemType;
    }

    /** 清除上一种项目类型的因素 */
    protected void resetState() {
        factors = new ArrayList<>(0);
    }

    /** 取当前项目类型映射配置实体上的因素字段，按字段顺序 */
    protected void initFactor() {
        // The property order of the config entity sets the priority. For example, fields
        // inv_goodsname, bill_org and inv_ext_x in that order give that list, and other fields are
        // dropped.
        factors = EntityMetadataCache.getDataEntityType(currentMappingItemType.getConfigEntity()).getProperties().stream()
                .map(IDataEntityProperty::getName)
                .filter(name -> name.startsWith(INVOICE_FACTOR_PREFIX) || name.startsWith(BILL_FACTOR_PREFIX))
                .collect(Collectors.toList());
    }

    /** 因素，按优先顺序 */
    protected List<String> getFactorAndPriority() {
        // Returns a copy, so a caller that reorders or trims the priority list leaves the stored
        // factors intact.
        return new ArrayList<>(factors);
    }

    /** 取映射配置的字段：配置本身、项目及各因素 */
    protected String getSelectFields() {
        String itemColumn = currentMappingItemType.getItemColumn();
        // Item id and number are both selected so rowExchangeBO can read them; for example, item
        // column expenseitem adds expenseitem,expenseitem.number before the factor fields.
        StringBuilder fields = new StringBuilder("id,number,billtype,status,enable,ctrlstrategy,automapformula,relbilltype,")
                .append(itemColumn).append(',').append(itemColumn).append(".number");
        for (String factor : factors) {
            fields.append(',').append(factor);
        }
        return fields.toString();
    }

    /** 映射配置转为 RelationBO：项目、公式、关联单据类型，以及配置设置的各发票、单据因素值（未设置记为 null） */
    protected RelationBO rowExchangeBO(DynamicObject mappingConfigDynObj, List<String> priorityList) {
        DynamicObject item = mappingConfigDynObj.getDynamicObject(currentMappingItemType.getItemColumn());
        // A config without an item still yields a RelationBO, with a null id and number.
        RelationBO relationBO = new RelationBO(item == null ? null : (Long) item.getPkValue(),
                item == null ? null : item.getString("number"),
                mappingConfigDynObj.getString("automapformula"), mappingConfigDynObj.getString("relbilltype"));
        for (String key : priorityList) {
            // Keys from getFactorAndPriority always pass, and any other key in a supplied list is
            // ignored.
            if (key.startsWith(INVOICE_FACTOR_PREFIX) || key.startsWith(BILL_FACTOR_PREFIX)) {
                Object value = mappingConfigDynObj.get(key);
                // Blank text values are stored as null so later checks treat them as unset.
                relationBO.putFactorInfo(key, isEmpty(value) ? null : value);
            }
        }
        return relationBO;
    }

    /** 扩展发票因素：配置未设置时不计，否则按 mapFactors 记命中或不符 */
    protected void mapOtherInvoiceFactor(String key, String value, RelationBO relationBO, StringBuilder logBuilder) {
        Object relationFactor = relationBO.getFactorInfo(key);
        if (relationFactor == null) {
            return;
        }
        boolean isHit = mapFactors(value, relationFactor, key);
        relationBO.setMapResult(isHit, key);
        // The log lists each checked factor with its outcome, for example inv_ext_x命中；.
        logBuilder.append(key).append(isHit ? "命中；" : "不符；");
    }

    /**
     * 发票因素值与配置值是否相符：配置未设置时相符（不限制）；发票没有值时不符；配置为基础资料时按 id 或编码相等；
     * 否则发票值含配置的文字即相符（如货物名称“*餐饮服务*餐费”含“餐饮”）
     */
    protected boolean mapFactors(Object invoiceValue, Object relationFactor, String key) {
        if (isEmpty(relationFactor)) {
            return true;
        }
        if (isEmpty(invoiceValue)) {
            return false;
        }
        String invoiceText = invoiceValue.toString();
        if (relationFactor instanceof DynamicObject) {
            DynamicObject configured = (DynamicObject) relationFactor;
            // The key is compared as text through String.valueOf, so an invoice value of 1001
            // matches a record whose id is 1001 whatever its numeric type.
            return invoiceText.equals(String.valueOf(configured.getPkValue()))
                    || invoiceText.equals(configured.getString("number"));
        }
        // Only the config text is trimmed, and the match is a case-sensitive substring test.
        return invoiceText.contains(relationFactor.toString().trim());
    }

    private static boolean isEmpty(Object value) {
        // Values that are only whitespace after toString count as empty.
        return value == null || StringUtils.isBlank(value.toString());
    }

    private Map<String, Object> getInvoiceFactor(InvoiceItemEntryBO invoiceItem, List<String> priorityList) {
        InvoiceEntryBO invoice = invoiceItem.getInvoiceEntryBO();
        Map<String, Object> values = new HashMap<>(priorityList.size());
        for (String key : priorityList) {
            if (key.startsWith(INVOICE_EXT_FACTOR_PREFIX)) {
                Map<String, Object> thirdPart = invoiceItem.getThirdPartFieldMap();
                // The prefix is stripped to give the third-party field name; for example,
                // inv_ext_route reads route, and a missing map gives null.
                values.put(key, thirdPart == null ? null : thirdPart.get(key.substring(INVOICE_EXT_FACTOR_PREFIX.length())));
            } else if ("inv_invoicetype".equals(key)) {
                // An item without a header gets null for factors read from the header.
                values.put(key, invoice == null ? null : invoice.getInvoiceType());
            } else if ("inv_goodsname".equals(key)) {
                values.put(key, invoiceItem.getGoodsName());
            } else if ("inv_goodscode".equals(key)) {
                values.put(key, invoiceItem.getGoodsCode());
            } else if ("inv_salername".equals(key)) {
                values.put(key, invoice == null ? null : invoice.getMakeOutCompanyName());
            }
        }
        return values;
    }

    private Map<String, Object> getBillFactor(List<String> priorityList) {
        Map<String, Object> values = new HashMap<>(priorityList.size());
        for (String key : priorityList) {
            if (key.startsWith(BILL_FACTOR_PREFIX)) {
                // Read from the bill held by this service, not through the data model, once per
                // item type.
                values.put(key, dataEntity.get(key.substring(BILL_FACTOR_PREFIX.length())));
            }
        }
        return values;
    }

    /**
     * 意图识别（OpenAPI）取数时给发票明细映射项目的服务，按 OpenApiMappingItemService.ExpenseItemMappingService 取用，
     * 映射规则即 OpenApiMappingItemService 的规则
     */
    public static class ExpenseItemMappingService extends OpenApiMappingItemService {

        public ExpenseItemMappingService(InvoiceContext invoiceContext, DynamicObject dataEntity) {
            super(invoiceContext, dataEntity);
        }
    }
}
