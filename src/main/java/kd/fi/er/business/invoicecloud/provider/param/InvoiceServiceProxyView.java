/*
 * The form view of a bill as handed to the invoice services: it reads through to the platform view
 * it wraps, and gives the view's model as an InvoiceServiceProxyModel.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 发票服务的页面代理
 */
public class InvoiceServiceProxyView {
    private final IFormView view;

    public InvoiceServiceProxyView(IFormView view) {
        this.view = view;
    }

    public InvoiceServiceProxyModel getModel() {
        return new InvoiceServiceProxyModel(view.getModel());
    }

    public String getEntityId() {
        return view.getEntityId();
    }

    public FormShowParameter getFormShowParameter() {
        return view.getFormShowParameter();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public void showForm(FormShowParameter parameter) {
        view.showForm(parameter);
    }

    public void showErrorNotification(String message) {
        view.showErrorNotification(message);
    }

    public void showTipNotification(String message) {
        view.showTipNotification(message);
    }
}
