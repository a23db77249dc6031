package kd.fi.er.business.invoicecloud.provider.service.std;

public class InvoiceExtServicePCImpl implements kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServicePc {
}
