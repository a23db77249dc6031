/*
 * The import context as handed to the invoice extension services. It wraps the context of the
 * running import so an extension gets it through this proxy and not the context object itself.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;

/**
 * 发票扩展服务的引入上下文代理
 */
public class InvoiceContextProxy {
    private final InvoiceContext invoiceContext;

    public InvoiceContextProxy(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }
}
