/*
 * The data model of a bill as handed to the invoice services: it reads through to the platform
 * model it wraps, and gives the bill's data entity as an InvoiceServiceProxyDynamicObject.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 发票服务的单据模型代理
 */
public class InvoiceServiceProxyModel {
    private final IDataModel model;

    public InvoiceServiceProxyModel(IDataModel model) {
        this.model = model;
    }

    public MainEntityType getDataEntityType() {
        return model.getDataEntityType();
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return model.getEntryEntity(entryName);
    }

    public InvoiceServiceProxyDynamicObject getDataEntity(boolean includeEntry) {
        return new InvoiceServiceProxyDynamicObject(model.getDataEntity(includeEntry));
    }

    public InvoiceServiceProxyDynamicObject getDataEntity() {
        return new InvoiceServiceProxyDynamicObject(model.getDataEntity());
    }
}
