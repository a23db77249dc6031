package kd.fi.er.business.invoicecloud.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

/**
 * 发票校验服务
 */
public interface InvoiceValidateService {

    /**
     * 费用金额合计不超过发票金额合计（超出允许差额时不通过）
     *
     * @param bill 单据
     * @param billType 单据的发票映射类型
     */
    InvoiceValidateResult checkTotalAmount(DynamicObject bill, InvoiceBillMappingType billType);
}
