/*
 * Serializable F7 option item: string id, number and name, plus an insertion-ordered map of extra
 * disclosed fields filled through putExtField.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 基础资料（F7 可选数据）的一项：内码、编码、名称，以及字段定制器补充的披露字段（extFields）
 */
public class BaseDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 内码
     */
    private String id;

    /**
     * 编码
     */
    private String number;

    /**
     * 名称
     */
    private String name;

    /**
     * 披露字段：字段标识 → 值，按加入顺序
     */
    private final Map<String, Object> extFields = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live map, not a copy, so callers can read or change its entries directly.
     */
    public Map<String, Object> getExtFields() {
        return extFields;
    }

    /**
     * 加入一个披露字段，值为空时不加入
     */
    public void putExtField(String key, Object value) {
        // Null values are dropped. Putting an existing key again replaces its value, but the key
        // keeps its original position because the map is a LinkedHashMap.
        if (value != null) {
            extFields.put(key, value);
        }
    }
}
