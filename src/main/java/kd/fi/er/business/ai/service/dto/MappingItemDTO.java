/*
 * Describes one mapped expense or travel item, with its ID, code, name and type, together with the
 * business items linked to it. All of these are plain settable values.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 映射出的一个费用项目或差旅项目及其业务事项
 */
public class MappingItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 项目ID */
    private Long itemId;

    /** 项目编码 */
    private String itemNumber;

    /** 项目名称 */
    private String itemName;

    /** 项目类型：EXPENSE_ITEM 费用项目，TRIP_ITEM 差旅项目 */
    private String itemType;

    /** 项目关联的业务事项 */
    private List<BizItemDTO> bizItems;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /**
     * itemType is a plain String, so only exact matches of the two values named on the field carry
     * meaning, and nothing here rejects other values.
     */
    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    /**
     * Returned by reference; null until set.
     */
    public List<BizItemDTO> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<BizItemDTO> bizItems) {
        this.bizItems = bizItems;
    }
}
