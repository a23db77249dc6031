/*
 * Holds one fee standard result as four text fields: a type name, a dimension, the standard
 * description and a second description. All are plain strings with no parsing or checks, and each
 * starts as null.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 费用标准结果数据传输对象
 * <p>
 * 承载费用标准的查询结果，包括：
 * <ul>
 *     <li>{@link #standardTypeName} — 标准类型名称</li>
 *     <li>{@link #dimension} — 维度信息</li>
 *     <li>{@link #standardDesc} — 标准描述</li>
 *     <li>{@link #otherStandardDesc} — 其他标准描述</li>
 * </ul>
 */
public class FeeStandardResultDTO implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay compatible across changes that Java serialization
     * accepts.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 标准类型名称
     */
    private String standardTypeName;

    /**
     * 维度
     */
    private String dimension;

    /**
     * 标准描述
     */
    private String standardDesc;

    /**
     * 其他标准描述
     */
    private String otherStandardDesc;

    public String getStandardTypeName() {
        return standardTypeName;
    }

    public void setStandardTypeName(String standardTypeName) {
        this.standardTypeName = standardTypeName;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getStandardDesc() {
        return standardDesc;
    }

    public void setStandardDesc(String standardDesc) {
        this.standardDesc = standardDesc;
    }

    /**
     * Returns otherStandardDesc unchanged. It is independent of standardDesc and may be null even
     * when that field is set.
     */
    public String getOtherStandardDesc() {
        return otherStandardDesc;
    }

    public void setOtherStandardDesc(String otherStandardDesc) {
        this.otherStandardDesc = otherStandardDesc;
    }
}
