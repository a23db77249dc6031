/*
 * Holds the field keys that loan write-off code reads on a trip reimbursement bill. They are final
 * instance fields on one shared instance from getInstance, and the private constructor stops other
 * instances from being made.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * 差旅报销单冲借款相关的字段标识：行程分录、冲借款分录及其金额、币别字段，单据头的核定金额与实付金额
 */
public class TripReimburseWriteOffFields {

    /**
     * Created eagerly when the class loads; every field is a constant string, so sharing this
     * instance across threads carries no changing state.
     */
    private static final TripReimburseWriteOffFields INSTANCE = new TripReimburseWriteOffFields();

    /** 行程分录（其下的 entryentity 为费用明细） */
    public final String entryKey = "tripentry";
    /** 行程的核定金额（本位币） */
    public final String approveAmtKey = "tripappamount";
    /** 冲借款分录 */
    public final String loanClearKey = "clearloanentry";
    /** 冲借款分录的借款币别 */
    public final String loanClearCurrencyKey = "loancurrency";
    /** 冲销金额（原币） */
    public final String checkAmtOriKey = "oriusedamount";
    /** 冲销金额（本位币） */
    public final String checkAmtKey = "usedamount";
    /** 借款余额（原币） */
    public final String loanBalanceOriAmtkey = "oribalanceamount";
    /** 借款余额（本位币） */
    public final String loanBalanceAmtkey = "balanceamount";
    /** 实际付款金额（本位币） */
    public final String encashAmtKey = "encashamount";

    private TripReimburseWriteOffFields() {
    }

    public static TripReimburseWriteOffFields getInstance() {
        return INSTANCE;
    }
}
