/*
 * Immutable description of one invoice type: the constructor fixes its identity, code, display
 * name and two yes/no traits, and there are no setters, so an instance can be shared without
 * copying. The two traits are primitives and never null, while id, number and name hold whatever
 * was passed, null included.
 */
package kd.fi.er.business.invoicecloud.model;

import java.io.Serializable;

/**
 * 发票类型（er_invoicetype）的一行：编码、名称，是否运输类发票、是否电子发票。
 */
public class InvoiceTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final boolean transportInvoice;
    private final boolean eInvoice;

    public InvoiceTypeModel(Long id, String number, String name, boolean transportInvoice, boolean eInvoice) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.transportInvoice = transportInvoice;
        this.eInvoice = eInvoice;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isTransportInvoice() {
        return transportInvoice;
    }

    public boolean isEInvoice() {
        return eInvoice;
    }
}
