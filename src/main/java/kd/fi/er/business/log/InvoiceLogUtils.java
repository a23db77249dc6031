/*
 * Writes the invoice business log: one line per call with the kind of operation, the bill number
 * it concerns, a short description and the content (usually the JSON of the arguments).
 */
package kd.fi.er.business.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票业务日志
 */
public class InvoiceLogUtils {
    private static final Log log = LogFactory.getLog(InvoiceLogUtils.class);

    private InvoiceLogUtils() {
    }

    /**
     * 记录发票业务日志
     *
     * @param opType  操作类型
     * @param billNo  单据编号
     * @param desc    描述
     * @param content 内容
     */
    public static void insertLog(InvoiceOpType opType, String billNo, String desc, String content) {
        log.info("[{}] billNo={}, {}: {}", opType.getDesc(), billNo, desc, content);
    }

    /**
     * 发票日志操作类型
     */
    public enum InvoiceOpType {
        BILLING_POOL_CREATE("账单池生成"),
        /** 引入发票生成的明细 */
        INVOICE_IMPORT_INFO("发票导入"),
        /** 请求发票云 */
        WEB_REQUEST("发票云请求"),
        /** 会计电子档案取单据发票 */
        INVOICE_BIZ_BILL_TICKET("会计电子档案取票"),
        /** 其他 */
        OTHER("其他");

        private final String desc;

        InvoiceOpType(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
