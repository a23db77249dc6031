package kd.fi.er.business.invoicecloud.v2.service;

/**
 * 智能报销服务：由报销单的智能导入发票表单插件实现，按发票与订单自动生成报销明细。
 */
public interface IInvoiceQuickReimService {

    /**
     * 触发智能报销
     *
     * @param event 智能报销事件，事件源为触发的按钮/操作标识
     */
    void quickReim(QuickReimEvent event);
}
