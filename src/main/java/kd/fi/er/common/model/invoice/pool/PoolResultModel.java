/*
 * Outcome of creating billing-pool records or running operations on them: one overall success
 * flag, the joined error text when it failed, and on success one PoolRelation per saved pool.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;
import java.util.List;

/**
 * 账单池生成结果
 */
public class PoolResultModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 是否成功 */
    private boolean success;
    /** 错误信息 */
    private String errorMsg;
    /** 生成的账单及其关联单据 */
    private List<PoolRelation> poolRelation;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<PoolRelation> getPoolRelation() {
        return poolRelation;
    }

    public void setPoolRelation(List<PoolRelation> poolRelation) {
        this.poolRelation = poolRelation;
    }
}
