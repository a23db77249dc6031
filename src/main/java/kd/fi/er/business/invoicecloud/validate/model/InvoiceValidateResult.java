/*
 * Outcome of one validation. It can only be created through pass or fail because the constructor
 * is private, and a result never changes once built.
 */
package kd.fi.er.business.invoicecloud.validate.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 发票校验结果：通过时没有校验项，不通过时带有各校验项
 */
public class InvoiceValidateResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean pass;
    private final List<InvoiceValidateItem> items;

    private InvoiceValidateResult(boolean pass, List<InvoiceValidateItem> items) {
        this.pass = pass;
        this.items = items;
    }

    public static InvoiceValidateResult pass() {
        // Every pass result gets the shared immutable empty list, so its items cannot be added to.
        return new InvoiceValidateResult(true, Collections.emptyList());
    }

    public static InvoiceValidateResult fail(List<InvoiceValidateItem> items) {
        // The argument is copied, so later changes to the caller's list do not affect this result.
        // An empty list still gives a failing result, and a null list throws.
        return new InvoiceValidateResult(false, new ArrayList<>(items));
    }

    public boolean isPass() {
        return pass;
    }

    public List<InvoiceValidateItem> getItems() {
        return items;
    }
}
