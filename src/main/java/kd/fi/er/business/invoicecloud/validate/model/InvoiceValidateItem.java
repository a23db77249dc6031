/*
 * Immutable record of one validation message with its level and rule code. The error and warning
 * factories fix the level, so callers supply only the message and rule code; InvoiceValidateResult
 * holds a list of these.
 */
package kd.fi.er.business.invoicecloud.validate.model;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 一条发票校验结果：级别（Error 拦截，Warning 提示）、提示信息和产生它的规则编码
 */
public class InvoiceValidateItem implements Serializable {
    /**
     * A fixed version id keeps serialized items readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final ErrorLevel level;
    private final String message;
    private final String ruleCode;

    public InvoiceValidateItem(ErrorLevel level, String message, String ruleCode) {
        this.level = level;
        this.message = message;
        this.ruleCode = ruleCode;
    }

    public static InvoiceValidateItem error(String message, String ruleCode) {
        return new InvoiceValidateItem(ErrorLevel.Error, message, ruleCode);
    }

    public static InvoiceValidateItem warning(String message, String ruleCode) {
        return new InvoiceValidateItem(ErrorLevel.Warning, message, ruleCode);
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getRuleCode() {
        return ruleCode;
    }
}
