/*
 * Holds the invoice types used in one import. It can also pick out the subset whose normalizer,
 * looked up by type number, is a transport normalizer, and give that subset's type numbers.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.normalize.AbstractTransportNormalizer;
import kd.fi.er.business.invoicecloud.normalize.InvoiceNormalizerFactory;

/**
 * 一次引入中用到的发票类型。
 */
public class InvoiceTypeGroup {

    private final List<InvoiceTypeModel> invoiceTypeModels;

    public InvoiceTypeGroup(List<InvoiceTypeModel> invoiceTypeModels) {
        this.invoiceTypeModels = invoiceTypeModels;
    }

    public List<InvoiceTypeModel> loadInvoiceTypeModels() {
        return invoiceTypeModels;
    }

    /**
     * 带行程明细的出行票类型：票面有出发地、到达地、乘车（机）人与承运时间的交通票据（机票、火车票、船票），
     * 即由交通票据标准化器处理的类型
     */
    public List<InvoiceTypeModel> loadDetailedTravelInvoiceTypeModels() {
        // Each call asks the normalizer factory once per type and builds a new list in the
        // original order.
        return invoiceTypeModels.stream()
                .filter(model -> InvoiceNormalizerFactory.getNormalizer(model.getNumber()) instanceof AbstractTransportNormalizer)
                .collect(Collectors.toList());
    }

    /**
     * 带行程明细的出行票类型编码
     */
    public Set<String> loadDetailedTravelInvoiceTypes() {
        // Duplicate type numbers collapse into one entry, and order is not kept.
        return loadDetailedTravelInvoiceTypeModels().stream().map(InvoiceTypeModel::getNumber).collect(Collectors.toSet());
    }
}
