/*
 * Carries one mapping source's result: the source entry id, ordered lists of primary and extended
 * item ids, and the primary item's type. first picks the highest-priority id from either list,
 * giving null when it has none.
 */
package kd.fi.er.common.model.invoice.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * 一个映射来源（单据头、发票明细等）映射出的项目：主项目（费用项目）与扩展项目（差旅项目），各按优先顺序排列
 */
public class MappingResultItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 映射到的主项目 id */
    private List<Long> primaryItemIds = new ArrayList<>(2);
    /** 映射到的扩展项目 id */
    private List<Long> extItemIds = new ArrayList<>(2);

    public List<Long> getPrimaryItemIds() {
        return primaryItemIds;
    }

    public void setPrimaryItemIds(List<Long> primaryItemIds) {
        this.primaryItemIds = primaryItemIds;
    }

    public List<Long> getExtItemIds() {
        return extItemIds;
    }

    public void setExtItemIds(List<Long> extItemIds) {
        this.extItemIds = extItemIds;
    }

    /** 第一个主项目 id，没有时为 null */
    public Long getFirstPrimaryItemId() {
        return first(primaryItemIds);
    }

    /** 第一个扩展项目 id，没有时为 null */
    public Long getFirstExtItemId() {
        return first(extItemIds);
    }

    /**
     * Covers both null and empty, so callers get null instead of an exception when nothing was
     * mapped.
     */
    private static Long first(List<Long> ids) {
        return ids == null || ids.isEmpty() ? null : ids.get(0);
    }

    /** 映射来源的分录 id（如发票明细分录 id） */
    private long sourceEntryId;
    /** 主项目的类型（费用项目或差旅项目） */
    private ItemEnum primaryItemEnum;

    /**
     * Primitive, so it reads 0 when it has not been set.
     */
    public long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public ItemEnum getPrimaryItemEnum() {
        return primaryItemEnum;
    }

    /**
     * Null until set; nothing checks it against the ids in primaryItemIds.
     */
    public void setPrimaryItemEnum(ItemEnum primaryItemEnum) {
        this.primaryItemEnum = primaryItemEnum;
    }
}
