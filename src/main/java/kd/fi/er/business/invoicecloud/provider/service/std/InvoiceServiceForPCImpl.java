package kd.fi.er.business.invoicecloud.provider.service.std;

public class InvoiceServiceForPCImpl implements kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC {
}
