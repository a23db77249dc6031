/*
 * Common shape of the services that write a business document's operation back to billing-pool
 * records: validate checks the arguments against the loaded pools without changing them, and
 * doWriteBack validates, applies the changes and saves them.
 */
package kd.fi.er.business.billingpool.service;

/**
 * 账单池回写服务
 */
public abstract class AbstractBillingWriteBackService {

    /**
     * 校验回写参数，不回写
     */
    public abstract void validate();

    /**
     * 校验并执行回写
     */
    public abstract void doWriteBack();
}
