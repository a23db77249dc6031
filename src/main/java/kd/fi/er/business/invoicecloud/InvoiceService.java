package kd.fi.er.business.invoicecloud;

public interface InvoiceService {
}
