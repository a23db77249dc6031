/*
 * Serializable request holding one update entry per billing pool. Each entry names the pool and
 * may set a business item, add project owners, or both.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 账单池更新业务事项请求
 */
public class BillingPoolUpdateBizItemReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 更新条目 */
    private List<UpdateItem> items;

    public List<UpdateItem> getItems() {
        return items;
    }

    public void setItems(List<UpdateItem> items) {
        this.items = items;
    }

    /**
     * 一张账单池的更新内容：业务事项和/或项目负责人
     */
    public static class UpdateItem implements Serializable {

        /**
         * A nested class is serialized on its own terms, so it declares its own serialVersionUID.
         */
        private static final long serialVersionUID = 1L;

        /** 账单池ID */
        private Long poolId;

        /** 业务事项ID */
        private Long bizItemId;

        /** 追加的项目负责人（用户ID） */
        private List<Long> projectOwer;

        public Long getPoolId() {
            return poolId;
        }

        public void setPoolId(Long poolId) {
            this.poolId = poolId;
        }

        public Long getBizItemId() {
            return bizItemId;
        }

        /**
         * Boxed, so null leaves the business item unspecified, for example in an entry that only
         * adds project owners.
         */
        public void setBizItemId(Long bizItemId) {
            this.bizItemId = bizItemId;
        }

        public List<Long> getProjectOwer() {
            return projectOwer;
        }

        /**
         * Holds user ids to append, per the field comment. The list is stored by reference and not
         * copied.
         */
        public void setProjectOwer(List<Long> projectOwer) {
            this.projectOwer = projectOwer;
        }
    }
}
