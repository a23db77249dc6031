/*
 * Collects the switches that steer invoice import: invoice currency, whether an expense item link
 * is required, logging, import of non-deductible tax, how item rows are written, deduction rules,
 * expense date source and precise item matching. It only stores values and decides nothing. Every
 * flag is a primitive boolean that starts false, so a new config has each switch off until a
 * setter turns it on.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 引入发票时的配置：发票币别、是否必须关联费用项目等，由导入方按组织与参数填好后放入发票上下文。
 */
public class InvoiceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票币别 */
    private Long invoiceCurrencyId;
    /** 发票是否必须关联费用项目 */
    private boolean mustRelateExpenseItem;
    /** 是否输出引入日志（生成的明细写入发票业务日志） */
    private boolean outLog;

    /**
     * Long, so null means no invoice currency was set; unboxing it to long would throw
     * NullPointerException.
     */
    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public boolean isMustRelateExpenseItem() {
        return mustRelateExpenseItem;
    }

    public void setMustRelateExpenseItem(boolean mustRelateExpenseItem) {
        this.mustRelateExpenseItem = mustRelateExpenseItem;
    }

    public boolean isOutLog() {
        return outLog;
    }

    public void setOutLog(boolean outLog) {
        this.outLog = outLog;
    }

    /** 是否引入不可抵扣发票的税额（税率、税额等写入发票信息分录） */
    private boolean importNonDeductionTaxAmount;
    /** 发票明细分录是否经数据模型赋值（否则直接写入分录行对象） */
    private boolean itemEntryUseDataModel;

    public boolean isImportNonDeductionTaxAmount() {
        return importNonDeductionTaxAmount;
    }

    public void setImportNonDeductionTaxAmount(boolean importNonDeductionTaxAmount) {
        this.importNonDeductionTaxAmount = importNonDeductionTaxAmount;
    }

    public boolean isItemEntryUseDataModel() {
        return itemEntryUseDataModel;
    }

    public void setItemEntryUseDataModel(boolean itemEntryUseDataModel) {
        this.itemEntryUseDataModel = itemEntryUseDataModel;
    }

    /** 报销组织（纳税主体）是否可抵扣进项税 */
    private boolean orgOffset;
    /** 发票明细是否按明细抵扣标识判断可否抵扣（参数 Invoices.credits），否则按所属增值税发票的抵扣标识 */
    private boolean invoicesCredits;
    /** 费用日期的取值方式（参数 ExpenseDateValue） */
    private Integer expenseDateValue;
    /** 是否精准匹配费用项目：只比较映射配置设置了的因素，有一个不符即不匹配 */
    private boolean preciseMatch;

    public boolean isOrgOffset() {
        return orgOffset;
    }

    public void setOrgOffset(boolean orgOffset) {
        this.orgOffset = orgOffset;
    }

    public boolean isInvoicesCredits() {
        return invoicesCredits;
    }

    public void setInvoicesCredits(boolean invoicesCredits) {
        this.invoicesCredits = invoicesCredits;
    }

    /**
     * Integer, so null stands for an unset choice; it and the currency id are the only
     * wrapper-typed options in this class.
     */
    public void setExpenseDateValue(Integer expenseDateValue) {
        this.expenseDateValue = expenseDateValue;
    }

    /**
     * Example of the precise rule: a mapping that sets two factors matches only when both agree,
     * and any factor it leaves unset is not compared.
     */
    public boolean isPreciseMatch() {
        return preciseMatch;
    }

    public void setPreciseMatch(boolean preciseMatch) {
        this.preciseMatch = preciseMatch;
    }
}
