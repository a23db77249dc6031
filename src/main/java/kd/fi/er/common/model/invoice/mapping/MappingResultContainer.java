/*
 * Collects one import's mapping results: one optional result for the bill head plus a list per
 * source type. Callers append with addResults and read per source with getResults.
 */
package kd.fi.er.common.model.invoice.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 一次引入的项目映射结果
 */
public class MappingResultContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据头（单据要素）映射出的项目，没有映射时为空 */
    private MappingResultItem billHeadResult;

    public MappingResultItem getBillHeadResult() {
        return billHeadResult;
    }

    public void setBillHeadResult(MappingResultItem billHeadResult) {
        this.billHeadResult = billHeadResult;
    }

    /** 各来源（发票明细等）映射出的项目，按映射的先后 */
    private final Map<MappingSourceType, List<MappingResultItem>> results = new EnumMap<>(MappingSourceType.class);

    /**
     * Returns the live EnumMap, which iterates in enum declaration order; edits change the
     * container.
     */
    public Map<MappingSourceType, List<MappingResultItem>> getResults() {
        return results;
    }

    /** 某来源映射出的项目，按映射的先后；该来源没有映射结果时为空列表 */
    public List<MappingResultItem> getResults(MappingSourceType sourceType) {
        List<MappingResultItem> items = results.get(sourceType);
        // The empty list is new and not stored, so items added to it are lost.
        return items == null ? new ArrayList<>(0) : items;
    }

    /** 记下某来源映射出的项目 */
    public void addResults(MappingSourceType sourceType, Collection<MappingResultItem> items) {
        // Appends, so repeated calls for one source add up in call order and keep duplicates.
        results.computeIfAbsent(sourceType, k -> new ArrayList<>()).addAll(items);
    }
}
