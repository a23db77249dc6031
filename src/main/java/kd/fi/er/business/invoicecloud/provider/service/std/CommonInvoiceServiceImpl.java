package kd.fi.er.business.invoicecloud.provider.service.std;

public class CommonInvoiceServiceImpl implements kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService {
}
