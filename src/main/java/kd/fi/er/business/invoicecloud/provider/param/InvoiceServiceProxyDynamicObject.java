/*
 * A bill (or an organisation) as handed to the invoice services: it reads through to the data
 * entity it wraps and gives entries as DynamicObjectCollectionProxy.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 发票服务的数据包代理
 */
public class InvoiceServiceProxyDynamicObject {
    private final DynamicObject dataEntity;

    public InvoiceServiceProxyDynamicObject(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    public boolean containsProperty(String name) {
        return dataEntity.containsProperty(name);
    }

    public DynamicObjectCollectionProxy getDynamicObjectCollection(String name) {
        return new DynamicObjectCollectionProxy(dataEntity.getDynamicObjectCollection(name));
    }

    public String getString(String name) {
        return dataEntity.getString(name);
    }

    public Object getPkValue() {
        return dataEntity.getPkValue();
    }

    /**
     * 是否未包装任何数据包（调用方没有单据时传入 null）
     */
    public boolean isNull() {
        return dataEntity == null;
    }
}
