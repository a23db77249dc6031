/*
 * Carries the key of the button or operation that triggered smart reimbursement as the event
 * source.
 */
package kd.fi.er.business.invoicecloud.v2.service;

import java.util.EventObject;

/**
 * 智能报销（一键报销）事件：事件源为触发智能报销的按钮/操作标识（如 ainewimportinvoice）。
 */
public class QuickReimEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * @param itemKey 触发智能报销的按钮/操作标识
     */
    public QuickReimEvent(String itemKey) {
        super(itemKey);
    }
}
