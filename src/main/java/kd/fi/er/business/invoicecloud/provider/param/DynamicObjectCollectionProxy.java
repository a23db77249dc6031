/*
 * The rows of an entry as handed to the invoice services: it reads through to the collection it
 * wraps and gives each row as a DynamicObjectProxy.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 发票服务的分录代理
 */
public class DynamicObjectCollectionProxy {
    private final DynamicObjectCollection rows;

    public DynamicObjectCollectionProxy(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int size() {
        return rows.size();
    }

    public DynamicObjectType getDynamicObjectType() {
        return rows.getDynamicObjectType();
    }

    public DynamicObjectProxy get(int index) {
        return new DynamicObjectProxy(rows.get(index));
    }
}
