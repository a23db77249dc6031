/*
 * Carries the bill type and the applier, given as id, name or number, plus two flags that choose
 * which department data comes back. All fields are set independently, and nothing checks that id,
 * name and number agree.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 可选的报销人入参数据传输对象
 * <p>
 * 承载 <b>可选报销人查询</b> 场景的入参，指定查询范围与返回内容。
 */
public class SelectableApplierReqModel implements Serializable {

    /**
     * 单据标识
     */
    private String entityId;

    /**
     * 申请人标识
     */
    private Long applierId;

    /**
     * 申请人名字
     */
    private String applierName;

    /**
     * 申请人编号
     */
    private String applierNumber;

    /**
     * 是否返回兼岗部门
     */
    private boolean returnPartJobDept;

    /**
     * 是否返回部门
     */
    private boolean returnDept;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    /**
     * A primitive boolean, so it is false unless set. A request built without calling
     * setReturnPartJobDept never asks for part-time job departments.
     */
    public boolean isReturnPartJobDept() {
        return returnPartJobDept;
    }

    public void setReturnPartJobDept(boolean returnPartJobDept) {
        this.returnPartJobDept = returnPartJobDept;
    }

    /**
     * Also primitive and false by default. With both flags left unset, neither departments nor
     * part-job departments are requested.
     */
    public boolean isReturnDept() {
        return returnDept;
    }

    public void setReturnDept(boolean returnDept) {
        this.returnDept = returnDept;
    }

    public String getApplierName() {
        return applierName;
    }

    public void setApplierName(String applierName) {
        this.applierName = applierName;
    }

    public String getApplierNumber() {
        return applierNumber;
    }

    public void setApplierNumber(String applierNumber) {
        this.applierNumber = applierNumber;
    }
}
