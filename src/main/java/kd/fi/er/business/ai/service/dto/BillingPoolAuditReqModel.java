/*
 * Serializable request listing the billing pool ids to audit. The list is stored by reference and
 * may be null or empty as far as this bean is concerned.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 账单池审核请求
 */
public class BillingPoolAuditReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 账单池ID */
    private List<Long> billingPoolIds;

    public List<Long> getBillingPoolIds() {
        return billingPoolIds;
    }

    public void setBillingPoolIds(List<Long> billingPoolIds) {
        this.billingPoolIds = billingPoolIds;
    }
}
