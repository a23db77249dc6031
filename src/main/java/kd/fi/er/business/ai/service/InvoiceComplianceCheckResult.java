/*
 * Serializable outcome of a compliance check. The no-arg constructor gives an unblocked result
 * whose strings are null. The blocked factory fills in the serial number, rule key and message.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;

/**
 * 发票合规性校验结果：未阻断，或第一张被严格管控的校验项阻断的发票及其校验项
 */
public class InvoiceComplianceCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否存在阻断 */
    private boolean blocked;

    /** 被阻断的发票流水号 */
    private String blockSerialNo;

    /** 阻断的校验项 */
    private String ruleName;

    /** 校验项的说明 */
    private String msg;

    /** 未阻断的结果 */
    public InvoiceComplianceCheckResult() {
    }

    /** 发票被某校验项阻断的结果 */
    public static InvoiceComplianceCheckResult blocked(String serialNo, String ruleName, String msg) {
        // Fields are assigned directly, and the class has no setters, so outside code cannot
        // change a result after it is built.
        InvoiceComplianceCheckResult result = new InvoiceComplianceCheckResult();
        result.blocked = true;
        result.blockSerialNo = serialNo;
        result.ruleName = ruleName;
        result.msg = msg;
        return result;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getBlockSerialNo() {
        return blockSerialNo;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getMsg() {
        return msg;
    }
}
