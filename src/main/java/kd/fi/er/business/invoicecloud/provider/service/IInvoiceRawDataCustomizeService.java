/*
 * Extension service called before recognised invoices are normalised: it receives the raw invoice
 * JSON the invoice cloud returned and may change it, add to it or return a new array, which is then
 * parsed instead. An implementation is registered the standard Java way and found through
 * InvoiceServiceFactory; without one the raw data is used as is.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票原始数据自定义服务（二开扩展）
 */
public interface IInvoiceRawDataCustomizeService {

    /**
     * 自定义发票原始数据
     *
     * @param dataEntity       发票所属的单据（制单人、组织等）
     * @param invoiceJsonArray 识别出的发票原始数据，可改可增
     * @return 新数组或修改后的原数组
     */
    JSONArray customizeRawData(DynamicObject dataEntity, JSONArray invoiceJsonArray);
}
