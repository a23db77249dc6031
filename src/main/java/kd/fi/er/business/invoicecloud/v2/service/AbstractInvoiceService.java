/*
 * Base for one import stage: a subclass gets the shared import context at construction and reads
 * or writes it in process.
 */
package kd.fi.er.business.invoicecloud.v2.service;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 发票引入流水线的一个环节：各环节依次在同一个引入上下文上处理（整理行程、匹配发票、生成分录等），
 * 前一环节放入上下文的结果供后一环节使用。
 */
public abstract class AbstractInvoiceService {

    /** 本次引入的上下文 */
    protected InvoiceContext invoiceContext;

    public AbstractInvoiceService(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    /**
     * 在上下文上执行本环节
     */
    public abstract void process();
}
