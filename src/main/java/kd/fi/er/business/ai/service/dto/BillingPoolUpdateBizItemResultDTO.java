/*
 * Serializable outcome of a batch business-item update. It holds an overall success flag and
 * message, plus one result item per pool with that pool's own success flag and error text.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 账单池更新业务事项结果
 */
public class BillingPoolUpdateBizItemResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否全部成功 */
    private boolean success;

    /** 结果说明 */
    private String message;

    /** 各账单池的结果 */
    private List<UpdateResultItem> resultItems;

    public boolean isSuccess() {
        return success;
    }

    /**
     * The overall flag is stored independently. This bean does not compute it from the result
     * items.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<UpdateResultItem> getResultItems() {
        return resultItems;
    }

    public void setResultItems(List<UpdateResultItem> resultItems) {
        this.resultItems = resultItems;
    }

    /**
     * 一张账单池的更新结果
     */
    public static class UpdateResultItem implements Serializable {

        /**
         * The nested result item is serializable on its own, so it needs its own serialVersionUID.
         */
        private static final long serialVersionUID = 1L;

        /** 账单池ID */
        private Long poolId;

        /** 是否成功 */
        private Boolean success;

        /** 失败原因 */
        private String errorMsg;

        public Long getPoolId() {
            return poolId;
        }

        public void setPoolId(Long poolId) {
            this.poolId = poolId;
        }

        public Boolean getSuccess() {
            return success;
        }

        /**
         * Boolean here, unlike the primitive at the top level, so an item's success is null when
         * never set. Testing with Boolean.TRUE.equals(getSuccess()) avoids a NullPointerException
         * from unboxing.
         */
        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
