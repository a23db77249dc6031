/*
 * The data model of the bill as handed to the invoice extension services that run before an
 * invoice row is filled. It wraps the platform model the import writes into.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 发票扩展服务（生成前）的单据模型代理
 */
public class DataModelProxy {
    private final IDataModel dataModel;

    public DataModelProxy(IDataModel dataModel) {
        this.dataModel = dataModel;
    }
}
