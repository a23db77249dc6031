/*
 * Writes settled amounts into row 0 of the receiving-account entry, and tells whether that entry's
 * currencies differ from the bill's currency. setReciveAmount reads the row-0 account currency,
 * picks the original receive amount by write-off type and currency, then sets both amounts and
 * refreshes their fields. judgeReceiveCurrency counts rows whose currency differs, but only once
 * the company parameter enables account currency. Both read the form model directly and stop early
 * when the entry has no rows.
 */
package kd.fi.er.formplugin.daily.web.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 冲销后的收款信息：实付金额写入收款分录（accountentry）的第一行
 */
public class WriteOffMoneyUtils {

    private WriteOffMoneyUtils() {
    }

    /**
     * 把实付金额写入收款分录第一行：收款金额（receiveamount）为本位币金额 currAmount；收款原币金额（orireceiveamount）在
     * 按原币冲销且给了原币金额时取 oriAmount，收款币别与单据本位币相同时等于本位币金额，否则按该行的汇率（accexchangerate）和
     * 换算方式（accquotetype）由本位币金额折算，精度取收款币别。没有收款行时不处理
     *
     * @param oriAmount  实付原币金额，没有时为 0
     * @param currAmount 实付本位币金额
     * @param loanType   冲销方式
     */
    public static void setReciveAmount(BigDecimal oriAmount, BigDecimal currAmount, IDataModel model, String loanType,
            IFormView view) {
        // Every later read and write targets row 0, so an empty entry must stop here.
        if (model.getEntryRowCount("accountentry") == 0) {
            return;
        }
        DynamicObject accCurrency = (DynamicObject) model.getValue("accountcurrency", 0);
        Long accCurrencyId = ErCommonUtils.getPk(accCurrency);
        BigDecimal oriReceive;
        // An original-currency write-off with a nonzero oriAmount wins. A null or zero oriAmount
        // falls through to the currency checks below.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(loanType) && oriAmount != null && oriAmount.signum() != 0) {
            oriReceive = oriAmount;
        } else if (accCurrencyId == null || accCurrencyId.equals(ErCommonUtils.getPk(model.getValue("currency")))) {
            oriReceive = currAmount;
        } else {
            // Otherwise the local amount is converted with row 0's rate and quote type, and the
            // account currency's precision is passed in.
            oriReceive = AmountUtils.getOriAmount(currAmount, (BigDecimal) model.getValue("accexchangerate", 0),
                    AmountUtils.getCurrencyPrecision(accCurrencyId), (String) model.getValue("accquotetype", 0));
        }
        model.setValue("receiveamount", currAmount, 0);
        model.setValue("orireceiveamount", oriReceive, 0);
        // Setting the values does not redraw the fields; updateView pushes both row-0 cells to the
        // client.
        view.updateView("receiveamount", 0);
        view.updateView("orireceiveamount", 0);
    }

    /**
     * 收款金额是否要按收款账户的币别换算：公司控制收款账户（参数 isgetaccountcurrency 为 1）且收款分录中有币别与单据本位币
     * 不同的行；allRows 为 true 时要求每一行都不同。没有收款行时为 false；冲销方式不影响判断
     *
     * @param loanType 冲销方式
     * @param allRows  是否要求所有收款行
     */
    public static boolean judgeReceiveCurrency(IDataModel model, String loanType, boolean allRows) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        int count = model.getEntryRowCount("accountentry");
        // A null company, an empty entry or a parameter other than "1" each give false before any
        // row is read.
        if (companyId == null || count == 0 || !"1".equals(SystemParamterUtil.isgetaccountcurrency(companyId))) {
            return false;
        }
        Long billCurrency = ErCommonUtils.getPk(model.getValue("currency"));
        int foreign = 0;
        for (int i = 0; i < count; i++) {
            Long accCurrency = ErCommonUtils.getPk(model.getValue("accountcurrency", i));
            if (accCurrency != null && !accCurrency.equals(billCurrency)) {
                foreign++;
            }
        }
        // Example: 3 rows with 2 foreign give false when allRows is true and true otherwise. Rows
        // without a currency never count as foreign, so under allRows they make the answer false.
        return allRows ? foreign == count : foreign > 0;
    }
}
