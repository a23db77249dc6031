package kd.fi.er.common.constant;

/**
 * er_stdconfig 参数的取值常量：ErStdConfig 在参数未配置或不是整数时返回这里的默认值。
 */
public class StdConfigConstant {

    /** ExpenseDateValue：费用日期取发票开票日期（默认） */
    public static final Integer EXPENSE_DATE_VALUE_INVOICE = 1;

    /** SynImportInvoiceValue：导入发票的默认方式 */
    public static final Integer SYNIMPORT_INVOICE_VALUE_DEFAULT = 1;

    /** BankAccountValueControl：银行账号取值控制的默认方式 */
    public static final Integer BANK_ACCOUNT_VALUE_CONTROL_DEFAULT = 1;

    /** EntryImportMaxValue：单据分录导入的默认最大行数 */
    public static final Integer ENTRY_IMPORT_MAX_VALUE_DEFAULT = 500;

    /** ShareDetailEntryMaxValue：费用分摊分录默认可录入的最大行数 */
    public static final Integer SHAREDETAIL_ENTRY_MAX_VALUE_DEFAULT = 500;
}
