/*
 * Stores one mapping configuration's target item and its factor values, and scores one invoice
 * line at a time against it. The caller calls init, then setMapResult once per factor, then reads
 * realMapResult or getRightCount to judge the configuration.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 一条项目映射配置及其对一条发票明细的匹配结果。
 * <p>
 * 配置设置的因素值按因素记在 factorInfo 中（未设置的记为 null）。匹配时逐个因素记命中或不符：命中一个配置设置了的因素，
 * 或配置之外的因素（如人员因素），命中数 rightCount 加一；命中未设置的因素不计数；一个因素不符，rightCount 即为 -1，
 * 该配置不再匹配。
 */
public class RelationBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 映射到的项目 id */
    private final Long itemId;
    /** 映射到的项目编码 */
    private final String number;
    /** 自动映射公式 */
    private final String autoMapFormula;
    /** 关联单据类型 */
    private final String relbilltype;
    /** 因素 -> 配置设置的值（未设置为 null） */
    private final Map<String, Object> factorInfo = new HashMap<>(16);
    /** 命中数，-1 表示有因素不符 */
    private int rightCount;
    /** 是否命中过配置设置了的因素或配置之外的因素 */
    private boolean realHit;

    public RelationBO(Long itemId, String number, String autoMapFormula, String relbilltype) {
        this.itemId = itemId;
        this.number = number;
        this.autoMapFormula = autoMapFormula;
        this.relbilltype = relbilltype;
    }

    public Long getItemId() {
        return itemId;
    }

    public String getNumber() {
        return number;
    }

    public String getAutoMapFormula() {
        return autoMapFormula;
    }

    public String getRelbilltype() {
        return relbilltype;
    }

    public void putFactorInfo(String key, Object value) {
        factorInfo.put(key, value);
    }

    /** 配置设置的因素值，未设置时为 null */
    public Object getFactorInfo(String key) {
        return factorInfo.get(key);
    }

    /** 开始匹配一条发票明细：清除上次的匹配结果 */
    public void init() {
        // Must run before each new line, or a -1 or a hit from the previous line would carry over.
        rightCount = 0;
        realHit = false;
    }

    public int getRightCount() {
        return rightCount;
    }

    /**
     * Can overwrite any value, including lifting a -1, and leaves realHit as it was.
     */
    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    /**
     * 记一个因素的匹配结果
     */
    public void setMapResult(boolean hit, String key) {
        if (!hit) {
            rightCount = -1;
            return;
        }
        // A key absent from factorInfo counts as set (a factor outside the configuration); a key
        // present with null does not. Example: with {A: x, B: null}, hits on A, B and C give
        // rightCount 2.
        boolean set = !factorInfo.containsKey(key) || factorInfo.get(key) != null;
        // The >= 0 check keeps -1 in place, so hits after a miss cannot raise it again.
        if (set && rightCount >= 0) {
            rightCount++;
            realHit = true;
        }
    }

    /** 是否真正匹配：没有不符的因素，且命中过配置设置了的因素或配置之外的因素 */
    public boolean realMapResult() {
        return realHit && rightCount >= 0;
    }
}
