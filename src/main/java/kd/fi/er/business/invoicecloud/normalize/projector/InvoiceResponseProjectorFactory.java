/*
 * Maps invoice type codes to response projectors. Train and air types share two transport
 * projectors built in the static block; every other type, and null, gets the common projector.
 */
package kd.fi.er.business.invoicecloud.normalize.projector;

import java.util.HashMap;
import java.util.Map;

/**
 * 按发票类型取发票云响应投影：火车票（9、29）与机票行程单（10、28）用交通票据投影，其他类型用通用投影
 */
public final class InvoiceResponseProjectorFactory {

    /**
     * Projector instances are shared by all callers, so they must not keep per-call state.
     */
    private static final InvoiceResponseProjector DEFAULT_PROJECTOR = new InvoiceResponseProjector();

    private static final Map<String, InvoiceResponseProjector> PROJECTOR_MAP = new HashMap<>(8);

    static {
        InvoiceResponseProjector train = new TransportInvoiceResponseProjector("trainNum");
        PROJECTOR_MAP.put("9", train);
        PROJECTOR_MAP.put("29", train);
        InvoiceResponseProjector air = new TransportInvoiceResponseProjector("flightNum");
        PROJECTOR_MAP.put("10", air);
        PROJECTOR_MAP.put("28", air);
    }

    private InvoiceResponseProjectorFactory() {
    }

    public static InvoiceResponseProjector getProjector(String invoiceType) {
        // "9" gives the trainNum projector, while "1" or null gives the common one.
        InvoiceResponseProjector projector = invoiceType == null ? null : PROJECTOR_MAP.get(invoiceType);
        return projector == null ? DEFAULT_PROJECTOR : projector;
    }
}
