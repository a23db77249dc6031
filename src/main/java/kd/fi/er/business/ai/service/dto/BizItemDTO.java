/*
 * Serializable description of one business item: its id, number and name, whether it is reimbursed
 * immediately, whether a reimbursement date must be extracted, and the bill types it applies to.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 业务事项（标准类型）及其适用的单据类型
 */
public class BizItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 业务事项ID */
    private Long bizItemId;

    /** 业务事项编码 */
    private String bizItemNumber;

    /** 业务事项名称 */
    private String bizItemName;

    /** 是否即时报销 */
    private boolean immediateReim;

    /** 适用的单据类型，按加入顺序 */
    private final Set<String> billTypes = new LinkedHashSet<>(2);

    /** 是否需要抽取报销日期（租赁类） */
    private boolean needExtractReimDate;

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public String getBizItemNumber() {
        return bizItemNumber;
    }

    public void setBizItemNumber(String bizItemNumber) {
        this.bizItemNumber = bizItemNumber;
    }

    public String getBizItemName() {
        return bizItemName;
    }

    public void setBizItemName(String bizItemName) {
        this.bizItemName = bizItemName;
    }

    public boolean isImmediateReim() {
        return immediateReim;
    }

    public void setImmediateReim(boolean immediateReim) {
        this.immediateReim = immediateReim;
    }

    /**
     * Returns the live set. There is no setter, so bill types can be added only through this set.
     * As a LinkedHashSet it ignores duplicates and keeps first-insertion order; adding A, B, A
     * yields [A, B].
     */
    public Set<String> getBillTypes() {
        return billTypes;
    }

    public boolean isNeedExtractReimDate() {
        return needExtractReimDate;
    }

    /**
     * Both flags are primitives that default to false and are set independently of each other.
     */
    public void setNeedExtractReimDate(boolean needExtractReimDate) {
        this.needExtractReimDate = needExtractReimDate;
    }
}
