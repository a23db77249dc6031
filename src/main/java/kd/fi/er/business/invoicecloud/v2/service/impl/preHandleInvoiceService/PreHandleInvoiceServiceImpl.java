/*
 * Before conversion, checks each invoice in the context against the numbers of the loaded invoice
 * type models. Any invoice whose type code is not among them gets the fallback code instead. The
 * InvoiceVO objects are changed in place, so later steps that look up a type by code find a match.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 发票预处理：转换前整理上下文中的发票。发票类型编码为空或不在发票类型中的，按其他发票（11）处理，
 * 之后各环节按发票类型取类型、标准化器时都能取到。发票不增不减，顺序不变。
 */
public class PreHandleInvoiceServiceImpl extends AbstractInvoiceService {

    private static final Log log = LogFactory.getLog(PreHandleInvoiceServiceImpl.class);

    public PreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        // The known numbers are collected into a set once per call, so each invoice check is a
        // hash lookup rather than a scan of the models. An empty model list makes every invoice
        // fall back.
        Set<String> invoiceTypes = invoiceContext.getDbCache().getInvoiceTypeGroup().loadInvoiceTypeModels().stream()
                .map(InvoiceTypeModel::getNumber)
                .collect(Collectors.toSet());
        for (InvoiceVO invoiceVO : invoiceContext.getInvoiceVOs()) {
            // A null type code counts as unknown here, unless one of the loaded models has a null
            // number.
            if (!invoiceTypes.contains(invoiceVO.getInvoiceType())) {
                // The old code is logged first because setInvoiceType overwrites it and it cannot
                // be read back from the invoice afterwards.
                log.info("发票预处理：发票 " + invoiceVO.getSerialNo() + " 的类型 " + invoiceVO.getInvoiceType() + " 未知，按其他发票处理");
                invoiceVO.setInvoiceType(InvoiceTypeEnum.key_11.getValue());
            }
        }
    }
}
