package kd.fi.er.common.field.writeoffmoney;

/**
 * 预付单合同核销相关的字段标识：合同分录及其核销金额、币别字段，费用明细的合同编号、币别与核定金额
 */
public class PrePayContractWriteOffFields {

    /** 合同分录 */
    public final String contractEntryKey = "contractentry";
    /** 合同编号 */
    public final String contractNoKey = "contractcode";
    /** 合同本次核销（合同币别） */
    public final String writeOffAmtKey = "contractwriteoff";
    /** 合同本次核销（本位币） */
    public final String writeOffCurrAmtKey = "contractcurrwriteoff";
    /** 合同币别 */
    public final String contractCurrencyKey = "contractexpcurrency";
    /** 合同币别汇率 */
    public final String exchangeRateKey = "contractexpchangerate";
    /** 合同币别换算方式 */
    public final String quoteTypeKey = "contractexpquotetype";
    /** 费用明细 */
    public final String expenseEntryKey = "expenseentryentity";
    /** 费用明细的合同编号 */
    public final String expenseContractNoKey = "entrycontractno";
    /** 费用明细的币别 */
    public final String expenseCurrencyKey = "entrycurrency";
    /** 费用明细的核定金额（原币） */
    public final String expenseAmtKey = "expeapproveamount";
    /** 费用明细的核定金额（本位币） */
    public final String expenseCurrAmtKey = "expeapprovecurramount";
}
