/*
 * Per-pool audit outcome: the pool id, a success flag, and an error message for failures.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 一张账单池的审核结果
 */
public class BillingPoolAuditResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 账单池ID */
    private Long poolId;

    /** 是否审核成功（已审核的也算成功） */
    private boolean success;

    /** 失败原因 */
    private String errorMsg;

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * success is a primitive that defaults to false, so a result whose setter was never called
     * reads as failed.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
