package kd.fi.er.business.invoicecloud.provider.service.std;

public class CommonInvoiceExtServiceImpl implements kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService {
}
