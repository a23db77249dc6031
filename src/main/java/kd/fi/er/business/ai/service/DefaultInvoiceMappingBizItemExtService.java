/*
 * Pass-through implementation of the business-item extension hook. It returns the mapped list
 * unchanged, or an empty list in place of null, so callers can iterate the result without a null
 * check.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;

/**
 * 发票映射业务事项的标准处理：未配置二开扩展（或扩展加载失败）时使用，映射出的业务事项原样保留
 */
public class DefaultInvoiceMappingBizItemExtService implements InvoiceMappingBizItemExtService {

    @Override
    public List<BizItemDTO> processBizItems(DynamicObject dataEntity, InvoiceContextProxy invoiceContext, List<BizItemDTO> bizItems) {
        return bizItems == null ? new ArrayList<>(0) : bizItems;
    }
}
