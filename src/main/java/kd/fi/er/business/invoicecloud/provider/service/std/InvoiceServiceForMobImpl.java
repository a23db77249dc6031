package kd.fi.er.business.invoicecloud.provider.service.std;

public class InvoiceServiceForMobImpl implements kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob {
}
