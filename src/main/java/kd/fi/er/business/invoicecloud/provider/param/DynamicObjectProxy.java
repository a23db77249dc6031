/*
 * One entry row as handed to the invoice services: it reads through to the row it wraps.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票服务的分录行代理
 */
public class DynamicObjectProxy {
    private final DynamicObject row;

    public DynamicObjectProxy(DynamicObject row) {
        this.row = row;
    }

    public boolean getBoolean(String name) {
        return row.getBoolean(name);
    }

    public String getString(String name) {
        return row.getString(name);
    }
}
