/*
 * Picks the normalizer for an invoice type code. A static table maps each known code string to one
 * shared normalizer instance, and several codes share an instance where they go through the same
 * normalizer. Unknown, null or empty codes get a DefaultInvoiceNormalizer. The table is filled
 * once when the class loads and is only read afterwards.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.util.HashMap;
import java.util.Map;

// 发票数据归一化工厂
// 每个隔离类通过VO获取数据的方式统一
public class InvoiceNormalizerFactory {

    /**
     * Filled only in the static block. One instance per normalizer class serves every lookup, so
     * the same object is reused for all invoices with its codes.
     */
    private static final Map<String, AbstractInvoiceNormalizer> NORMALIZER_MAP;
    private static final AbstractInvoiceNormalizer DEFAULT_NORMALIZER = new DefaultInvoiceNormalizer();

    static {
        // Sixteen slots, the HashMap default.
        NORMALIZER_MAP = new HashMap<>(16);

        // 10, 28	机票行程单
        AirTicketNormalizer airTicket = new AirTicketNormalizer();
        // The same instance is registered under both codes, so 10 and 28 get identical handling.
        NORMALIZER_MAP.put("10", airTicket);
        NORMALIZER_MAP.put("28", airTicket);

        // 8	出租车票
        TaxiTicketNormalizer taxiTicket = new TaxiTicketNormalizer();
        NORMALIZER_MAP.put("8", taxiTicket);

        // 9, 29	火车票
        TrainTicketNormalizer trainTicket = new TrainTicketNormalizer();
        NORMALIZER_MAP.put("9", trainTicket);
        NORMALIZER_MAP.put("29", trainTicket);

        // 15, 72	过路费发票
        TollInvoiceNormalizer toll = new TollInvoiceNormalizer();
        NORMALIZER_MAP.put("15", toll);
        NORMALIZER_MAP.put("72", toll);

        // 20	船票
        ShipTicketNormalizer shipTicket = new ShipTicketNormalizer();
        NORMALIZER_MAP.put("20", shipTicket);

        // 21	海关缴款书
        CustomsPaymentNormalizer custom = new CustomsPaymentNormalizer();
        NORMALIZER_MAP.put("21", custom);

        // 1, 26	电子发票
        ElectronicInvoiceNormalizer electronicInvoice = new ElectronicInvoiceNormalizer();
        NORMALIZER_MAP.put("1", electronicInvoice);
        NORMALIZER_MAP.put("26", electronicInvoice);

        // 25	定额发票
        FiscalReceiptNormalizer fiscalReceipt = new FiscalReceiptNormalizer();
        NORMALIZER_MAP.put("25", fiscalReceipt);

        // 27	数电票(专票)
        DigitalSpecialInvoiceNormalizer digitalSpecial = new DigitalSpecialInvoiceNormalizer();
        NORMALIZER_MAP.put("27", digitalSpecial);

        // 30/31 形式发票
        ProformaInvoiceNormalizer proformaInvoice = new ProformaInvoiceNormalizer();
        NORMALIZER_MAP.put("30", proformaInvoice);
        NORMALIZER_MAP.put("31", proformaInvoice);

        // 19 税收完税证明
        TaxPaidProofNormalizer taxPaidProof = new TaxPaidProofNormalizer();
        NORMALIZER_MAP.put("19", taxPaidProof);
    }

    /**
     * Only static access is offered; the class cannot be instantiated.
     */
    private InvoiceNormalizerFactory() {
    }

    /**
     * Matching is by exact string. "21" returns the customs normalizer, while "021", " 21" or an
     * unregistered "99" return the default.
     */
    public static AbstractInvoiceNormalizer getNormalizer(String invoiceType) {
        // Null and empty return the default before the map is consulted. Neither is a key, so the
        // lookup below would give the same result.
        if (invoiceType == null || invoiceType.isEmpty()) {
            return DEFAULT_NORMALIZER;
        }
        return NORMALIZER_MAP.getOrDefault(invoiceType, DEFAULT_NORMALIZER);
    }
}
