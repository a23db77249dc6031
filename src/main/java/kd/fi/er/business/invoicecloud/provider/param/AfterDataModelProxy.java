/*
 * The data model of the bill as handed to the invoice extension services that run after an
 * invoice row has been filled. It wraps the platform model the import wrote into.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 发票扩展服务（生成后）的单据模型代理
 */
public class AfterDataModelProxy {
    private final IDataModel dataModel;

    public AfterDataModelProxy(IDataModel dataModel) {
        this.dataModel = dataModel;
    }
}
