package kd.fi.er.business.invoicecloud.provider.service.std;

public class InvoiceExtServiceMobImpl implements kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServiceMob {
}
