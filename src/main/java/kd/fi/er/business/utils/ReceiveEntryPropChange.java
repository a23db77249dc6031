/*
 * Recalculates the receiving account entry when a row's original-currency amount or its rate
 * changes. It converts the row's amount into the bill's base currency using that row's quote type
 * and the precision of the bill currency, and writes the result back. It then runs the difference
 * pass, which moves a small gap between the entry total and the bill's cash amount onto the last
 * foreign-currency row. The rate handler also refreshes the changed cell in the view.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 收款信息分录（accountentry）的字段变化：收款原币金额（orireceiveamount）或收款汇率（accexchangerate）变化后，
 * 按汇率和换算方式（accquotetype）重算收款金额（receiveamount，单据本位币），再轧差
 */
public class ReceiveEntryPropChange {

    private static final String ACCOUNT_ENTRY = "accountentry";
    private static final String RECEIVE_AMOUNT = "receiveamount";
    private static final String ORI_RECEIVE_AMOUNT = "orireceiveamount";
    private static final String EXCHANGE_RATE = "accexchangerate";
    private static final String QUOTE_TYPE = "accquotetype";
    private static final String ACCOUNT_CURRENCY = "accountcurrency";

    /**
     * The model whose entry is read and written; it is fixed for the life of the instance.
     */
    private final IDataModel model;

    public ReceiveEntryPropChange(IDataModel model) {
        this.model = model;
    }

    /**
     * 收款汇率变化：按新汇率重算该行的收款金额并轧差，刷新收款金额
     */
    public void accExchangeRateChange(Object propValue, int rowIndex, IFormView view) {
        // The new rate comes from the event value, while the original amount is read from the row
        // in the model.
        BigDecimal oriAmount = (BigDecimal) model.getValue(ORI_RECEIVE_AMOUNT, rowIndex);
        // The row is rewritten before the difference pass, so the total that pass computes already
        // includes the recalculated amount.
        model.setValue(RECEIVE_AMOUNT, toCurrAmount(oriAmount, (BigDecimal) propValue, rowIndex), rowIndex);
        handleDiiff(ACCOUNT_ENTRY, RECEIVE_AMOUNT, ORI_RECEIVE_AMOUNT, EXCHANGE_RATE, ACCOUNT_CURRENCY);
        view.updateView(RECEIVE_AMOUNT, rowIndex);
    }

    /**
     * 收款原币金额变化：按该行汇率重算收款金额并轧差
     */
    public void orireceiveamountChange(Object propValue, int rowIndex) {
        // Here the original amount comes from the event value, while the rate is read from the row
        // in the model.
        BigDecimal rate = (BigDecimal) model.getValue(EXCHANGE_RATE, rowIndex);
        model.setValue(RECEIVE_AMOUNT, toCurrAmount((BigDecimal) propValue, rate, rowIndex), rowIndex);
        handleDiiff(ACCOUNT_ENTRY, RECEIVE_AMOUNT, ORI_RECEIVE_AMOUNT, EXCHANGE_RATE, ACCOUNT_CURRENCY);
    }

    /**
     * 轧差：各行收款金额（本位币）之和与单据实付金额（AmountChangeUtil.getCashAmount）的差额不为 0、且不超过差额范围
     * （ErStdConfig.getSafeAccentryDiffRange）时，差额计入最后一个外币行（币别与单据本位币不同、汇率不为 1、原币金额不为 0）。
     * 没有这样的行时不调整
     *
     * @param accountentry       收款分录标识
     * @param accReceiveamount   收款金额（本位币）字段
     * @param accOriReceiveAmout 收款原币金额字段
     * @param accExchangeRateKey 收款汇率字段
     * @param currency           收款币别字段
     */
    public void handleDiiff(String accountentry, String accReceiveamount, String accOriReceiveAmout,
            String accExchangeRateKey, String currency) {
        // Reads the entry rows and the bill's cash amount.
        DynamicObjectCollection rows = model.getEntryEntity(accountentry);
        BigDecimal cashAmount = AmountChangeUtil.getCashAmount(model);
        // Without rows or a cash amount there is nothing to balance.
        if (rows.isEmpty() || cashAmount == null) {
            return;
        }
        BigDecimal total = AmountUtils.getEntryAmount(rows, accReceiveamount);
        BigDecimal diff = cashAmount.subtract(total);
        // Example: cash 1000.00 and a row total of 999.98 give a difference of 0.02. If the
        // configured range is 0.05, the 0.02 is applied. A zero difference, or one larger than the
        // range, leaves every row unchanged.
        if (diff.signum() == 0 || diff.abs().compareTo(ErStdConfig.getSafeAccentryDiffRange()) > 0) {
            return;
        }
        Long billCurrency = ErCommonUtils.getPk(model.getValue("currency"));
        // Scanning from the last row backwards makes the latest qualifying row take the
        // difference.
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            Long rowCurrency = ErCommonUtils.getPk(row.get(currency));
            BigDecimal rate = row.getBigDecimal(accExchangeRateKey);
            // Rows are skipped when their currency is missing, equals the bill currency, has a
            // rate exactly equal to 1 (compareTo ignores scale, so 1.0000 counts as 1), or has an
            // original amount of zero.
            if (rowCurrency != null && !rowCurrency.equals(billCurrency) && rate.compareTo(BigDecimal.ONE) != 0
                    && row.getBigDecimal(accOriReceiveAmout).signum() != 0) {
                // Only one row absorbs the whole difference, and the scan ends there.
                model.setValue(accReceiveamount, row.getBigDecimal(accReceiveamount).add(diff), i);
                return;
            }
        }
    }

    /** 原币金额按汇率、换算方式折为本位币，精度取单据本位币；汇率为空或 0 时按 1 */
    private BigDecimal toCurrAmount(BigDecimal oriAmount, BigDecimal rate, int rowIndex) {
        // The quote type comes from the same row, and the precision comes from the header currency
        // field, so the result is rounded to the bill currency's decimals.
        String quoteType = (String) model.getValue(QUOTE_TYPE, rowIndex);
        int precision = AmountUtils.getCurrencyPrecision(model, "currency");
        return AmountUtils.getCurrencyAmount(oriAmount, rate, precision, quoteType);
    }
}
