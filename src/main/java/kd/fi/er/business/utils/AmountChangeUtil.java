/*
 * Recalculates money fields on reimbursement, loan and prepayment bill models. It spreads the
 * approved amount over loan-clearing and withholding rows, derives the amount to pay and the
 * single receiving-account row, and converts between original and base currency with exchange
 * rates and quote types. It also rolls expense details up into trip rows and the header, and
 * derives tax, withholding tax, price and transfer-out amounts. Every method is static and works
 * by field key on the IDataModel and IFormView passed in. Many writes sit inside
 * beginInit/endInit, followed by explicit view updates, and extension hooks run after several
 * calculations.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.log.LogUtils;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.field.writeoffmoney.TripReimburseWriteOffFields;
import kd.fi.er.common.invoice.model.taxtype.ExpenseWithholdingTaxField;
import kd.fi.er.common.invoice.model.taxtype.InvoiceWithholdingTaxField;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.IWriteOffMoney;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds only static helpers plus two instance methods with empty bodies. It keeps no state of its
 * own between calls, so each call reads everything it needs from the model it is given.
 */
public class AmountChangeUtil {

    /**
     * Shared by all methods for info-level traces, such as the rates pushed to trip rows and the
     * computed transfer-out amounts.
     */
    private static final Log logger = LogFactory.getLog(AmountChangeUtil.class);

    /**
     * Has an empty body, so calling it changes nothing on any model.
     */
    public void entryChange() {

    }


    /**
     * Empty like entryChange; it performs no work.
     */
    public void tripEntryChange() {

    }

    /**
     * 冲借款--冲销金额变化
     *
     * @param view
     * @param model
     */
    @SdkDeprecated
    public static void loanClearEntryChange(IFormView view, IDataModel model, String loanType) {
        // loanType "1" runs the original-currency allocation followed by the original-currency
        // withholding pass, and "2" runs the base-currency pair. Any other value does nothing.
        // Because equals is called on loanType itself, a null loanType throws NullPointerException
        // before either branch is chosen.
        if (loanType.equals("1")) {
            changeOffMoneyByOriCurrcy(view, model); // 冲申请--报销金额是否足够冲销，变更冲销金额
            writeoffWithholdingByOrgiCurrcy(view, model);
        } else if (loanType.equals("2")) {
            changeOffMoneyByStandardCurrcy(view, model);
            writeoffWithholdingByCurrcy(view, model);
        }
    }

    /**
     * 冲申请--报销金额是否足够冲销，变更冲销金额
     *
     * @param view
     * @param model
     */
    private static void changeOffMoneyByStandardCurrcy(IFormView view, IDataModel model) {
        // Spreads the header approved amount, in base currency and less the month-settle amount,
        // over the loan-clearing rows in row order, then derives each row's original-currency
        // cleared amount. The field keys are this thread's fields of BillsFieldNameMappingUtils,
        // read right after loanClearEntryCheck has run for this view. Example: approveamount 1000 and
        // monthsettleamount 200 leave 800, and rows with balances 500, 400 and 300 receive 500,
        // 300 and 0.
        BillsFieldNameMappingUtils.loanClearEntryCheck(view);
        String loanClearKey = BillsFieldNameMappingUtils.loanClearKey.get();
        String checkAmtOriKey = BillsFieldNameMappingUtils.checkAmtOriKey;
        String checkAmtKey = BillsFieldNameMappingUtils.checkAmtKey;
        String loanBalanceOriAmtkey = BillsFieldNameMappingUtils.loanBalanceOriAmtkey;
        String loanBalanceAmtkey = BillsFieldNameMappingUtils.loanBalanceAmtkey;

        // 获取报销总金额(本位币)
        BigDecimal approveReimburseAmount = (BigDecimal) model.getValue("approveamount");
        // 月结金额
        BigDecimal monthsettleAmount = (BigDecimal) model.getValue("monthsettleamount");
        // 需要扣减冲销月结金额，因为月结金额优先于冲销金额
        approveReimburseAmount = approveReimburseAmount.subtract(monthsettleAmount);
        // 获取冲销分录
        DynamicObjectCollection loanClearEntrys = model.getEntryEntity(loanClearKey);

        // Row order sets priority: earlier rows are filled first, and later rows only receive what
        // remains.
        for (int i = 0; i < loanClearEntrys.size(); i++) {
            DynamicObject loanClearEntry = (DynamicObject) loanClearEntrys.get(i);
            // 处理本位币数
            if (approveReimburseAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal clearLoanAmount = loanClearEntry.getBigDecimal(loanBalanceAmtkey);
                // The written amount is the smaller of balance and remainder. When the two are
                // equal, the else branch runs and clears the full balance.
                if (clearLoanAmount.compareTo(approveReimburseAmount) > 0) {
                    // 借款余额大于剩余报销金额时，只冲销剩余报销金额
                    model.setValue(checkAmtKey, approveReimburseAmount, i);
                } else {
                    model.setValue(checkAmtKey, clearLoanAmount, i);
                }
                // The full balance is subtracted even when only the remainder was written. In that
                // case the remainder goes negative and is clamped to zero below, so every later
                // row takes the else branch and is set to zero. With 300 left and a 400 balance,
                // 300 is written and the remainder becomes -100, then 0.
                approveReimburseAmount = approveReimburseAmount.subtract(clearLoanAmount);
                if (approveReimburseAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    approveReimburseAmount = BigDecimal.ZERO;
                }
            } else {
                model.setValue(checkAmtKey, BigDecimal.ZERO, i);
            }

            // Reads back the base amount just written for this row, so the original-currency
            // amount below always matches what the allocation produced.
            BigDecimal loanClearAmount = loanClearEntry.getBigDecimal(checkAmtKey);
            // 冲销金额(本位币)==借款余额（本位币）
            if (loanClearAmount.compareTo(loanClearEntry.getBigDecimal(loanBalanceAmtkey)) == 0) {
                // When the whole balance is cleared, the original balance is copied as is instead
                // of being converted, which keeps the row free of rounding drift between the two
                // currencies.
                model.setValue(checkAmtOriKey, loanClearEntry.getBigDecimal(loanBalanceOriAmtkey), i);
            } else {
                // A missing or zero loan rate is treated as one, so the division below cannot
                // divide by zero and the amount passes through unchanged.
                BigDecimal loanClearExchageRate = loanClearEntry.getBigDecimal("loanexchangerate");
                if (loanClearExchageRate == null || loanClearExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    loanClearExchageRate = BigDecimal.ONE;
                }

                int precision = AmountUtils.getAmountFieldPrecision(loanClearEntry, checkAmtOriKey);
                // If the model has no loanentryquotetype property at all, the quote type is "0";
                // otherwise the row's own value is used. A null row value fails the "0" check
                // below and takes the multiply branch.
                String quoteType = model.getProperty("loanentryquotetype") == null ? "0"
                        : (String) loanClearEntry.get("loanentryquotetype");
                BigDecimal loanamount;
                // Quote type "0" divides the base amount by the rate and any other type
                // multiplies; both round HALF_UP to the precision of the original cleared-amount
                // field. Example: 300 base at rate 6.5 and precision 2 gives 300 / 6.5 = 46.1538,
                // stored as 46.15.
                if ("0".equals(quoteType)) {
                    loanamount = loanClearAmount.divide(loanClearExchageRate, precision, RoundingMode.HALF_UP);
                } else {
                    loanamount = loanClearAmount.multiply(loanClearExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }
                // The original amount is written in init mode so it raises no change events of its
                // own. For that reason the cell is refreshed explicitly with updateView
                // afterwards.
                model.beginInit();
                model.setValue(checkAmtOriKey, loanamount, i);
                model.endInit();
                view.updateView(checkAmtOriKey, i);
            }
        }
    }

    /**
     * 冲申请--报销金额是否足够冲销，变更冲销金额
     *
     * @param view
     * @param model
     */
    private static void changeOffMoneyByOriCurrcy(IFormView view, IDataModel model) {
        // Allocates original-currency approved amounts to loan-clearing rows currency by currency.
        // For each expense currency, the remaining amount moves down the loan rows of that
        // currency, and each row takes the smaller of the remainder and its original balance.
        // entry.setValue stores what is left so later rows of that currency see it. Example: USD
        // 100 against USD balances 60 and 80 gives 60 and 40.
        BillsFieldNameMappingUtils.loanClearEntryCheck(view);
        String entryKey = BillsFieldNameMappingUtils.entryKey.get();
        String loanClearKey = BillsFieldNameMappingUtils.loanClearKey.get();
        String loanClearCurrencyKey = BillsFieldNameMappingUtils.loanClearCurrencyKey;
        String checkAmtOriKey = BillsFieldNameMappingUtils.checkAmtOriKey;
        String loanBalanceOriAmtkey = BillsFieldNameMappingUtils.loanBalanceOriAmtkey;

        DynamicObjectCollection entrys = model.getEntryEntity(entryKey);
        DynamicObjectCollection loanClearEntrys = model.getEntryEntity(loanClearKey);


        // 费用申请币别--申请金额map
        Map<String, BigDecimal> expcurApproveAmountMap = AmountUtils.groupByCurrency(entrys, "entryentity",
                "entrycurrency", "orientryappamount");

        // The map keys are currency ids as strings, compared below with the loan row currency's
        // primary key turned into a string. Each pass of this loop handles one expense currency.
        for (Map.Entry<String, BigDecimal> entry : expcurApproveAmountMap.entrySet()) {
            // With no loan-clearing rows, nothing is written at all.
            if (loanClearEntrys.size() > 0) {
                DynamicObject loanClearEntry = (DynamicObject) loanClearEntrys.get(0);
                String loanClearCurrencyId = null;
                // The currency id stays null when the row, its currency or the currency's key is
                // missing; such a row then matches no expense currency.
                if (loanClearEntry != null && loanClearEntry.get(loanClearCurrencyKey) != null
                        && ((DynamicObject) loanClearEntry.get(loanClearCurrencyKey)).getPkValue() != null) {
                    loanClearCurrencyId = ((DynamicObject) loanClearEntry.get(loanClearCurrencyKey)).getPkValue().toString();
                }
                // A single loan row is handled on its own but follows the same rule as the
                // multi-row loop below. A row in a matching currency takes min(remainder,
                // balance), and a row whose currency is absent from the expense map is zeroed.
                if (loanClearEntrys.size() == 1) {
                    if (entry.getKey().equals(loanClearCurrencyId)) {
                        if (entry.getValue().compareTo(loanClearEntry.getBigDecimal(loanBalanceOriAmtkey)) > 0) {
                            model.setValue(checkAmtOriKey, loanClearEntry.getBigDecimal(loanBalanceOriAmtkey), 0);
                            entry.setValue(entry.getValue().subtract(loanClearEntry.getBigDecimal(loanBalanceOriAmtkey)));
                        } else {
                            model.setValue(checkAmtOriKey, entry.getValue(), 0);
                            entry.setValue(BigDecimal.ZERO);
                        }
                    } else {
                        // A row whose currency appears in the map under a different key is left
                        // untouched in this pass; it is set when the outer loop reaches its own
                        // currency.
                        if (!expcurApproveAmountMap.containsKey(loanClearCurrencyId)) {
                            model.setValue(checkAmtOriKey, BigDecimal.ZERO, 0);
                        }
                    }
                }
                // Runs once per expense currency over every loan row. With two currencies, each
                // row is visited twice but is written only by the pass for its own currency, or
                // zeroed if no expense row uses that currency.
                if (loanClearEntrys.size() > 1) {
                    for (int rowIndex = 0; rowIndex < loanClearEntrys.size(); rowIndex++) {
                        String loanEntryCurrency = null;
                        if (loanClearEntrys.get(rowIndex) != null
                                && loanClearEntrys.get(rowIndex).getDynamicObject(loanClearCurrencyKey) != null
                                && loanClearEntrys.get(rowIndex).getDynamicObject(loanClearCurrencyKey)
                                .getPkValue() != null) {
                            loanEntryCurrency = loanClearEntrys.get(rowIndex)
                                    .getDynamicObject(loanClearCurrencyKey).getPkValue().toString();
                        }
                        DynamicObject loanEntry = (DynamicObject) loanClearEntrys.get(rowIndex);
                        if (entry.getKey().equals(loanEntryCurrency)) {
                            if (entry.getValue().compareTo(loanEntry.getBigDecimal(loanBalanceOriAmtkey)) > 0) {
                                model.setValue(checkAmtOriKey, loanEntry.getBigDecimal(loanBalanceOriAmtkey), rowIndex);
                                entry.setValue(entry.getValue().subtract(loanEntry.getBigDecimal(loanBalanceOriAmtkey)));
                            } else {
                                model.setValue(checkAmtOriKey, entry.getValue(), rowIndex);
                                entry.setValue(BigDecimal.ZERO);
                            }
                        } else {
                            if (!expcurApproveAmountMap.containsKey(loanEntryCurrency)) {
                                model.setValue(checkAmtOriKey, BigDecimal.ZERO, rowIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 冲申请---冲销原币(冲销后调用此方法计算代垫金额）
     *
     * @param view
     * @param model
     */
    public static void writeoffWithholdingByOrgiCurrcy(IFormView view, IDataModel model) {
        // Allocates original-currency approved amounts of the trip expense details to withholding
        // rows in the same currency, using the same rule as the loan-clearing allocation. Each
        // matching row receives min(remainder, orgiwhbalanceamount) in whbursedamount. Bills
        // without a withholding entry, or with no withholding rows, are left untouched, and the
        // extension hook is not called for them.
        if (model.getProperty("withholdingentry") == null) {
            return;// 没有代垫业务不计算
        }
        // The details come from tripentry and are grouped with groupByCurrencyAll, unlike the loan
        // allocation, which uses groupByCurrency over the mapped entry key.
        DynamicObjectCollection entrys = model.getEntryEntity("tripentry");
        DynamicObjectCollection withholdingentrys = model.getEntryEntity("withholdingentry");
        if (withholdingentrys.size() == 0) {
            return;//无代垫，不做计算
        }
        // 费用申请币别--申请金额map
        Map<String, BigDecimal> expcurApproveAmountMap = AmountUtils.groupByCurrencyAll(entrys, "entryentity",
                "entrycurrency", "orientryappamount");
        // With no expense amounts at all, every withholding row is zeroed, and the loop below then
        // has nothing to iterate.
        if (expcurApproveAmountMap.isEmpty() || expcurApproveAmountMap.size() == 0) {
            for (int rowIndex = 0; rowIndex < withholdingentrys.size(); rowIndex++) {
                model.setValue("whbursedamount", BigDecimal.ZERO, rowIndex);
            }
        }
        for (Map.Entry<String, BigDecimal> entry : expcurApproveAmountMap.entrySet()) {
            if (withholdingentrys.size() > 0) {
                DynamicObject withholdingenEntry = (DynamicObject) withholdingentrys.get(0);
                String withholdingenCurrencyId = null;
                if (withholdingenEntry != null && withholdingenEntry.get("whcurrency") != null
                        && ((DynamicObject) withholdingenEntry.get("whcurrency")).getPkValue() != null) {
                    withholdingenCurrencyId = ((DynamicObject) withholdingenEntry.get("whcurrency")).getPkValue()
                            .toString();
                }
                if (withholdingentrys.size() == 1) {
                    if (entry.getKey().equals(withholdingenCurrencyId)) {
                        if (entry.getValue().compareTo(withholdingenEntry.getBigDecimal("orgiwhbalanceamount")) > 0) {
                            model.setValue("whbursedamount",
                                    withholdingenEntry.getBigDecimal("orgiwhbalanceamount"), 0);
                            entry.setValue(entry.getValue()
                                    .subtract(withholdingenEntry.getBigDecimal("orgiwhbalanceamount")));
                        } else {
                            model.setValue("whbursedamount", entry.getValue(), 0);
                            entry.setValue(BigDecimal.ZERO);
                        }
                    } else {
                        if (!expcurApproveAmountMap.containsKey(withholdingenCurrencyId)) {
                            model.setValue("whbursedamount", BigDecimal.ZERO, 0);
                        }
                    }
                }
                // Each expense currency walks all withholding rows. Rows in another listed
                // currency wait for their own pass, and rows in an unlisted currency are zeroed.
                // Example: CNY 500 over CNY balances 200 and 400 gives 200, then 300.
                if (withholdingentrys.size() > 1) {
                    for (int rowIndex = 0; rowIndex < withholdingentrys.size(); rowIndex++) {
                        String whEntryCurrency = null;
                        if (withholdingentrys.get(rowIndex) != null
                                && withholdingentrys.get(rowIndex).getDynamicObject(
                                "whcurrency") != null
                                && withholdingentrys.get(rowIndex).getDynamicObject("whcurrency")
                                .getPkValue() != null) {
                            whEntryCurrency = withholdingentrys.get(rowIndex).getDynamicObject(
                                    "whcurrency").getPkValue().toString();
                        }
                        DynamicObject withholdingentryEntry = (DynamicObject) withholdingentrys.get(rowIndex);
                        if (entry.getKey().equals(whEntryCurrency)) {
                            if (entry.getValue().compareTo(withholdingentryEntry.getBigDecimal("orgiwhbalanceamount")) > 0) {
                                model.setValue("whbursedamount",
                                        withholdingentryEntry.getBigDecimal("orgiwhbalanceamount"), rowIndex);
                                entry.setValue(entry.getValue()
                                        .subtract(withholdingentryEntry.getBigDecimal("orgiwhbalanceamount")));
                            } else {
                                model.setValue("whbursedamount", entry.getValue(), rowIndex);
                                entry.setValue(BigDecimal.ZERO);
                            }
                        } else {
                            if (!expcurApproveAmountMap.containsKey(whEntryCurrency)) {
                                model.setValue("whbursedamount", BigDecimal.ZERO, rowIndex);
                            }
                        }
                    }
                }
            }
        }
        // After the standard values are written, extensions registered for IWriteOffMoney under
        // FI_ER_WRITEOFFMONEY receive the model through callReplace and may adjust it. The lambda
        // returns null because no result is read back.
        PluginProxy<IWriteOffMoney> pluginProxy = PluginProxy.create(null, IWriteOffMoney.class, "FI_ER_WRITEOFFMONEY", null);
        pluginProxy.callReplace(writeOff -> {
            writeOff.afterWriteoffWithholdingByOrgiCurrcy(model);
            return null;
        });

    }

    /**
     * 冲申请---冲销本位币(冲销后调用此方法计算代垫金额）
     *
     * @param view
     * @param model
     */
    public static void writeoffWithholdingByCurrcy(IFormView view, IDataModel model) {
        // Base-currency counterpart: spreads the header approveamount over withholding rows in row
        // order into whbursedcurramount, then derives whbursedamount in each row's own currency.
        // Unlike the loan-clearing pass, the month-settle amount is not deducted first. Example:
        // 700 approved over balances 300 and 500 gives 300 and 400.
        if (model.getProperty("withholdingentry") == null) {
            return;// 没有代垫业务不计算
        }
        DynamicObjectCollection withholdingentrys = model.getEntryEntity("withholdingentry");
        if (withholdingentrys.size() == 0) {
            return;//无代垫，不做计算
        }
        // 获取报销总金额(本位币)
        BigDecimal approveReimburseAmount = (BigDecimal) model.getValue("approveamount");
        // Same remainder rule as the loan pass: the full balance is subtracted, the remainder is
        // clamped at zero, and every row after that point receives zero.
        for (int i = 0; i < withholdingentrys.size(); i++) {
            DynamicObject withholdingEntry = (DynamicObject) withholdingentrys.get(i);
            // 处理本位币数
            if (approveReimburseAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal whbalanceamount = withholdingEntry.getBigDecimal("whbalanceamount");// 只需要冲销代垫余额的金额
                if (whbalanceamount.compareTo(approveReimburseAmount) > 0) {
                    // 代垫余额大于剩余报销金额时，只冲销剩余报销金额
                    model.setValue("whbursedcurramount", approveReimburseAmount, i);
                } else {
                    model.setValue("whbursedcurramount", whbalanceamount, i);
                }
                approveReimburseAmount = approveReimburseAmount.subtract(whbalanceamount);
                if (approveReimburseAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    approveReimburseAmount = BigDecimal.ZERO;
                }
            } else {
                model.setValue("whbursedcurramount", BigDecimal.ZERO, i);
            }
            // A fully reimbursed row copies orgiwhbalanceamount directly; only a partial row is
            // converted through the rate, so full rows carry no rounding difference.
            BigDecimal whbursedcurramount = withholdingEntry.getBigDecimal("whbursedcurramount");
            // 折返金额(本位币)==代垫余额（本位币）
            if (whbursedcurramount.compareTo(withholdingEntry.getBigDecimal("whbalanceamount")) == 0) {
                model.setValue("whbursedamount",
                        withholdingEntry.getBigDecimal("orgiwhbalanceamount"), i);
            } else {
                // A zero or missing rate counts as one. The quote type defaults to "0" when the
                // model lacks whquotetype; "0" divides and other values multiply, rounded HALF_UP
                // to the precision of whbursedamount. Example: 400 base at rate 8, type "0",
                // precision 2 gives 50.00.
                BigDecimal whExchageRate = withholdingEntry.getBigDecimal("whexchangerate");
                if (whExchageRate == null || whExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    whExchageRate = BigDecimal.ONE;
                }
                int precision = AmountUtils.getAmountFieldPrecision(withholdingEntry, "whbursedamount");
                String quoteType = model.getProperty("whquotetype") == null ? "0"
                        : (String) withholdingEntry.get("whquotetype");
                BigDecimal whbursedamount;
                if ("0".equals(quoteType)) {
                    whbursedamount = whbursedcurramount.divide(whExchageRate, precision, RoundingMode.HALF_UP);
                } else {
                    whbursedamount = whbursedcurramount.multiply(whExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }
                // The init bracket keeps this write from firing change handling, so the cell is
                // refreshed by hand right after.
                model.beginInit();
                model.setValue("whbursedamount", whbursedamount, i);
                model.endInit();
                view.updateView("whbursedamount", i);
            }
        }
        // The same extension point also runs after the base-currency pass, this time calling
        // afterWriteoffWithholdingByCurrcy.
        PluginProxy<IWriteOffMoney> pluginProxy = PluginProxy.create(null, IWriteOffMoney.class, "FI_ER_WRITEOFFMONEY", null);
        pluginProxy.callReplace(writeOff -> {
            writeOff.afterWriteoffWithholdingByCurrcy(model);
            return null;
        });

    }

    /**
     * 刷新实际付款金额，优先使用扩展服务的计算结果
     */
    @SdkDeprecated
    public static AmountObject refreshPayAmount(IFormView view, IDataModel model, String loanType) {
        // Computes the pay amount, then passes the extension service ext.service.er.payamountCalc
        // the model, the write-off type, zero and that amount. A result other than null or the
        // string "-1" must be an AmountObject; its base amount, floored at zero, is stored in the
        // write-off cash field and the object is returned. Otherwise the computed amount, floored
        // at zero, is stored and returned with a zero original amount. Example: -50 becomes 0 in
        // the field.
        DynamicObject dataEntity = model.getDataEntity(true);
        BigDecimal payAmount = calculatePayAmount(dataEntity, loanType);
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.payamountCalc",
                "payamountCalc", new Object[]{model, loanType, BigDecimal.ZERO, payAmount},
                new Class[]{BillModel.class, String.class, BigDecimal.class, BigDecimal.class});
        // 冲销本位币
        String encashAmtKey = TripReimburseWriteOffFields.getInstance().encashAmtKey;
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            AmountObject extResult = (AmountObject) invokeExtService;
            model.setValue(encashAmtKey, extResult.getCurrAmount().max(BigDecimal.ZERO));
            return extResult;
        } else {
            model.setValue(encashAmtKey, payAmount.max(BigDecimal.ZERO));
            return new AmountObject(BigDecimal.ZERO, payAmount.max(BigDecimal.ZERO));
        }
    }

    /**
     * 计算需要付款的金额
     **/
    public static BigDecimal calculatePayAmount(DynamicObject dataEntity, String writeOffType) {
        // Returns the amount still to pay in base currency, which may be negative. For
        // original-currency write-off with at least one loan row, each expense currency's original
        // approved amount is reduced by the loan amounts cleared in that currency and then
        // converted. In every other case, base totals are subtracted directly. The month-settle
        // amount is deducted in both paths.
        String entryKey = TripReimburseWriteOffFields.getInstance().entryKey;
        String loanClearKey = TripReimburseWriteOffFields.getInstance().loanClearKey;
        String loanClearCurrencyKey = TripReimburseWriteOffFields.getInstance().loanClearCurrencyKey;
        String approveAmtKey = TripReimburseWriteOffFields.getInstance().approveAmtKey;
        String checkAmtOriKey = TripReimburseWriteOffFields.getInstance().checkAmtOriKey;
        String checkAmtKey = TripReimburseWriteOffFields.getInstance().checkAmtKey;
        BigDecimal monthsettleamount = BigDecimal.ZERO;
        // Bill types without a monthsettleamount property deduct nothing, because the value is
        // read only when the entity type declares it.
        if (dataEntity.getDataEntityType().getProperties().get("monthsettleamount") != null) {
            monthsettleamount = dataEntity.getBigDecimal("monthsettleamount");
        }
        DynamicObjectCollection loanClearEntries = dataEntity.getDynamicObjectCollection(loanClearKey);
        BigDecimal payAmount;
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType) && loanClearEntries.size() > 0) {
            //key rule
            String approveAmtOriKey = "orientryappamount";
            // These keys are fixed for this path and replace approveAmtKey from the field mapping.
            // The grouping therefore reads the detail fields orientryappamount, entryappamount,
            // entrycurrency, exchangerate and detailquotetype.
            approveAmtKey = "entryappamount";
            String entryCurrencyKey = "entrycurrency";
            String entryExchangerateKey = "exchangerate";
            String entryQuoteTypeKey = "detailquotetype";
            //Get expense entry
            Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject(dataEntity.getDynamicObjectCollection(entryKey),
                    "entryentity", approveAmtOriKey, approveAmtKey, entryCurrencyKey, entryExchangerateKey,
                    entryQuoteTypeKey);
            //get clear loanClearEntries
            Map<String, BigDecimal> loanClearCurrencyAmount = AmountUtils.groupByCurrency(loanClearEntries, loanClearCurrencyKey,
                    checkAmtOriKey);
            // Loan currencies with no expense counterpart are ignored. Example: USD expenses of
            // 100 with 30 cleared against USD loans leave 70 USD, which is then converted with the
            // USD group's rate and quote type.
            for (Map.Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                for (Map.Entry<String, BigDecimal> loanClearCurrencyEnrty : loanClearCurrencyAmount.entrySet()) {
                    if (expeEntry.getKey().equals(loanClearCurrencyEnrty.getKey())) {
                        AmountObject amount = expeEntry.getValue();
                        amount.setOrgiAmount(amount.getOrgiAmount().subtract(loanClearCurrencyEnrty.getValue()));
                        expeEntry.setValue(amount);
                    }
                }
            }
            //get company currency
            int currencyPrecision = AmountUtils.getCurrencyPrecision(dataEntity, "currency");
            //calculate amount translate currencyAmount
            payAmount = expeCurrcyAmount.entrySet().stream()
                    .map(v -> AmountUtils.getCurrencyAmount(v.getValue().getOrgiAmount(), v.getValue().getExchangeRate(),
                            currencyPrecision, v.getValue().getQuoteType())).reduce((a1, a2) -> a1.add(a2))
                    .orElse(BigDecimal.ZERO);
            //Basic amount deducted monthsettleamount
            payAmount = payAmount.subtract(monthsettleamount);
        } else {
            // 报销总金额
            BigDecimal entryAmount = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection(entryKey), approveAmtKey);
            // 冲销本位币总金额
            BigDecimal loanClearAmount = AmountUtils.getEntryAmount(loanClearEntries, checkAmtKey);
            // Example: details approved at 1000 base, loan rows clearing 300 and a month-settle
            // amount of 200 leave 1000 - 300 - 200 = 500.
            payAmount = entryAmount.subtract(loanClearAmount).subtract(monthsettleamount);
        }
        return payAmount;
    }

    /**
     * 1.设置第一行有且只有一行应收金额，金额等于“实际付款”
     * 2.如果 <0 的话，删除所有的行
     *
     * @param view
     * @param model
     * @param encashAmount
     */
    @SdkDeprecated
    public static void refreshReceiveAmount(IFormView view, IDataModel model, BigDecimal encashAmount, String loanType) {
        //获取收款账户
        String isgetaccountcurrency = "0";
        // Keeps the receiving-account entry in step with the pay amount. The account-currency
        // parameter is read only when a company is set and is "0" otherwise. For a non-negative
        // amount and at most one row, a missing row is created for a known applier and filled. A
        // single existing row is filled when the parameter is "0" or the row already has a
        // currency. More than one row is left alone, and a negative amount removes every row.
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil
                    .isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        int count = model.getEntryRowCount("accountentry");
        if (encashAmount.compareTo(BigDecimal.ZERO) >= 0) {
            if (count <= 1) {
                Object currentUser = model.getValue("applier");
                if (count == 0 && currentUser != null) {
                    // The row is created in init mode so that creating it fires no events; the
                    // view is refreshed afterwards, and defaults are applied by hand below.
                    model.beginInit();
                    int index = model.createNewEntryRow("accountentry");
                    model.endInit();
                    view.updateView("accountentry");
                    RowDataEntity row = new RowDataEntity(index,
                            model.getEntryRowEntity("accountentry", index));
                    // An AfterAddRowEventArgs wrapping just the new row lets
                    // PayeeServiceHelper.defualtCurrencySetting apply its currency defaults before
                    // setReciveAmount writes the amount.
                    AfterAddRowEventArgs e = new AfterAddRowEventArgs(new EntryProp(),
                            new RowDataEntity[]{row});
                    PayeeServiceHelper.defualtCurrencySetting(e, model, view);
                    setReciveAmount(view, model, encashAmount, loanType);
                } else {
                    // With no row and no applier, this branch still reaches setReciveAmount, which
                    // returns at once because the entry is empty.
                    if ("0".equals(isgetaccountcurrency)
                            || ("1".equals(isgetaccountcurrency) && model.getValue("accountcurrency", 0) != null)) {
                        setReciveAmount(view, model, encashAmount, loanType);
                    }
                }
            }
        } else {
            if (count > 0) {
                // Rows are deleted from the last index down, so earlier indexes stay valid while
                // rows are removed.
                for (int i = count - 1; i >= 0; i--) {
                    model.deleteEntryRow("accountentry", i);
                }
            }
        }
    }

    /**
     * Does nothing on an empty account entry. Otherwise WriteOffMoneyUtils fills the receive
     * amount, with zero as its first amount and the given cash amount as its second. The
     * ER_EXTCASE_AFTERCHANGE_RECIVEAMOUNT extension then receives the model and write-off type so
     * it can adjust the result.
     */
    @SdkDeprecated
    public static void setReciveAmount(IFormView view, IDataModel model, BigDecimal encashAmount,
                                       String loanType) {
        if (model.getEntryRowCount("accountentry") == 0) {
            return;
        }
        WriteOffMoneyUtils.setReciveAmount(BigDecimal.ZERO, encashAmount, model, loanType, view);
        //扩展点设置收款
        ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_AFTERCHANGE_RECIVEAMOUNT,
                new Object[]{model, loanType});
    }

    /**
     * 查询账户 获取当前单据汇率
     */
    public static Map<String, Object> getCurrencyPayerAndParam(IDataModel model, int rowIndex, Long reimburserId) {
        //汇率默认财务设置的币种维护的记账汇率或核算汇率，其余默认1
        Long tragCurrency;
        // Builds a map holding currencyId and rate data. With parameter "1", the currency comes
        // from reimburserId's default account, falling back to the header currency when the
        // account has none, and rate data of type 3 is fetched against the header currency. Any
        // other value returns the header currency with rate one and no quoteType key.
        Map<String, Object> exchangeMap = new HashMap<>();
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        if ("1".equals(isgetaccountcurrency)) {
            // 获取申请人默认收款账户
            DynamicObject account = PayeeServiceHelper.getDefaultAccount(reimburserId);
            tragCurrency = ErCommonUtils.getPk(account == null || account.get("currency") == null ? model.getValue("currency")
                    : account.get("currency"));
            exchangeMap = getCurrentEntryExchangeRate(tragCurrency, model, model.getDataEntity(), 3);
            exchangeMap.put("currencyId", tragCurrency);
        } else {
            //根据参数，本币则直接给接收币别赋值
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            exchangeMap.put("currencyId", currency.getPkValue());
            exchangeMap.put("exchangeRate", BigDecimal.ONE);
        }
        return exchangeMap;
    }

    /**
     * 当公司控制收款账户 单据初始化的时候查询申请人收款账户，获取币别
     *
     * @param view
     * @param model
     * @param isgetaccountcurrency
     * @return
     */
    public static Map<String, Object> getCurrencyByParamentForInit(IFormView view, IDataModel model, String isgetaccountcurrency) {
        // Resolves the receiving currency at bill initialisation and returns its rate data plus
        // currencyId, or an empty map when no currency is found. Prepayment and
        // public-reimbursement bills look at the payer's default account according to the payer
        // type. Other bills look at the applier's default account when the parameter is "1" and
        // use the header currency otherwise.
        Long tragCurrency = null;
        Map<String, Object> exchangeMap = new HashMap<>();
        if (ErEntityTypeUtils.isPrePayBill(view.getEntityId())
                || ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            // 获取预付款/对公报销单收款账户
            String billpayertype = (String) model.getValue("billpayertype");
            DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
            if (billpayer != null) {
                // Only the bos_user, bd_customer and bd_supplier payer types are looked up. Any
                // other type, or a payer with no default account, leaves the currency null, and
                // the header currency is used below.
                switch (billpayertype) {
                    case "bos_user":
                        // 获取申请人默认收款账户
                        List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID((Long) billpayer.getPkValue(),
                                model.getDataEntity().getPkValue(), false);
                        // Only the first default account found is used; an account without a
                        // currency falls back to the header currency.
                        if (defaultAccts.size() > 0) {
                            if (defaultAccts.get(0).get("currency") == null) {
                                tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
                            } else {
                                tragCurrency = (Long) ((DynamicObject) defaultAccts.get(0).get("currency")).getPkValue();
                            }
                        }
                        break;
                    case "bd_customer":
                    case "bd_supplier":
                        // 获取默认收款账户
                        AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(billpayertype,
                                (Long) billpayer.getPkValue());
                        if (accountInfo != null) {
                            if (accountInfo.getCurrency() == null) {
                                tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
                            } else {
                                tragCurrency = ErCommonUtils.getPk(accountInfo.getCurrency());
                            }
                        }
                        break;
                }
            }
            // Ensures these two bill types always end with a currency, so the rate lookup below
            // always runs for them.
            if (tragCurrency == null) {
                tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
            }
        } else {
            // The applier must be set here, because its primary key is converted to a Long for the
            // account lookup.
            Object currentUser = model.getValue("applier");
            // 获取申请人默认收款账户
            DynamicObject payer = PayeeServiceHelper.getDefaultAccount(Long.valueOf(((DynamicObject) currentUser).getPkValue().toString()));
            if ("1".equals(isgetaccountcurrency)) {
                if (payer == null) {
                    tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
                } else {
                    // When the account has no currency, ErCommonUtils.getPk receives null, and its
                    // result decides whether the rate lookup at the end runs.
                    tragCurrency = ErCommonUtils.getPk(payer.get("currency") == null ? null : payer.get("currency"));
                }
            } else {
                //根据参数，本币则直接给接收币别赋值
                tragCurrency = ErCommonUtils.getPk(model.getValue("currency"));
            }
        }
        //根据币别获取汇率
        if (tragCurrency != null) {
            // Rate type 3 is requested against the header currency. currencyId is added
            // afterwards, so callers get the chosen currency even if the rate map lacks it.
            exchangeMap = getCurrentEntryExchangeRate(tragCurrency, model, model.getDataEntity(), 3);
            exchangeMap.put("currencyId", tragCurrency);
        }
        return exchangeMap;
    }

    /**
     * 控制收款账户且只有一行收款分录时，按汇率信息重置该行的币别、汇率、计价方式，并清空收款金额
     *
     * @param model
     * @param isgetaccountcurrency 参数 是否控制收款账户
     */
    public static void iscurrencyChangeSetAccInfo(IDataModel model, IFormView view,
                                                  Map<String, Object> exchangeMap, String isgetaccountcurrency) {
        // Acts only when the parameter is "1", the map is non-empty and there is exactly one
        // account row. That row gets the map's quote type (default "0"), rate (default one) and
        // currencyId, and both of its receive amounts are zeroed. Only the rate, currency and
        // quote type cells are refreshed.
        if ("1".equals(isgetaccountcurrency)) {
            if (exchangeMap.isEmpty() || model.getEntryEntity("accountentry").size() != 1) {//兼容申请人没有收款账户或是多收款账户
                return;
            }
            String quoteType = (String) ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
            BigDecimal accchangeRate = (BigDecimal) ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
            model.setValue("accquotetype", quoteType, 0);
            model.setValue("accexchangerate", accchangeRate, 0);
            model.setValue("accountcurrency", exchangeMap.get("currencyId"), 0);
            model.setValue("orireceiveamount", BigDecimal.ZERO, 0);
            model.setValue("receiveamount", BigDecimal.ZERO, 0);
            ErCommonUtils.updateView(view, 0, "accexchangerate", "accountcurrency", "accquotetype");
        }
    }

    /**
     * 控制收款金额-根据币别匹配到的账户来计算
     *
     * @param view
     * @param model
     * @param loanType
     */
    @Deprecated
    public static boolean judgeReceiveCurrency(IFormView view, IDataModel model, String loanType) {
        // Delegates to WriteOffMoneyUtils.judgeReceiveCurrency with false as its last argument;
        // the view is not passed on.
        return WriteOffMoneyUtils.judgeReceiveCurrency(model, loanType, false);
    }

    /**
     * 刷新实际付款金额标签
     */
    @SdkDeprecated
    public static void showPayAmountLable(IDataModel model, Label encashamountlabel, String payAmountKey) {
        // Formats the value under payAmountKey in the header currency using the current user's
        // money format, with the user id string parsed as a Long. A null label skips only the
        // setText call; the formatting still runs.
        BigDecimal payAmount = (BigDecimal) model.getValue(payAmountKey);
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), currency, payAmount);
        if (encashamountlabel != null) {
            encashamountlabel.setText(formatMoneyByUser);
        }
    }

    @Deprecated
    public static void showPayAmount(IDataModel model, Label encashamountlabel, String payAmountKey) {
        // A second name for showPayAmountLable with identical behaviour.
        showPayAmountLable(model, encashamountlabel, payAmountKey);
    }

    /**
     * 刷新收款分录汇率
     *
     * @param model         模型
     * @param view          界面
     * @param rowIndex      行号
     * @param entryCurrency 收款分录对应的币别信息
     */
    @Deprecated
    public static BigDecimal refreshEnrtyExchangeRate(IDataModel model, IFormView view, int rowIndex, DynamicObject entryCurrency) {
        // Returns the rate from the given entry currency to the header currency, looked up through
        // CommonServiceHelper with the company and cost company. A missing header currency only
        // shows an error notification and the method continues. It returns one in that case, and
        // also when the entry currency or company is missing or the lookup gives no rate.
        BigDecimal exchangeRate = BigDecimal.ONE;
        //根据收款分录币别拿到汇率表的汇率,界面上的是用户币别维度的
        if (model.getValue("currency") == null) {
            view.showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "AmountChangeUtil_1", "fi-er-business", new Object[0]));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            Map<String, Object> exchangeRateFromSysParams = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);
            exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(
                    (BigDecimal) exchangeRateFromSysParams.get("exchangeRate"), BigDecimal.ONE);
        }
        return exchangeRate;
    }

    /**
     * Returns the whole rate map instead of just the rate, passing the company as its primary key.
     * When the entry currency, header currency or company is missing, it returns an empty map, so
     * callers must handle absent keys.
     */
    @SdkDeprecated
    public static Map<String, Object> refreshEnrtyExchangeRate(IDataModel model, IFormView view,
                                                               DynamicObject entryCurrency) {
        //根据收款分录币别拿到汇率表的汇率,界面上的是用户币别维度的
        if (model.getValue("currency") == null) {
            view.showErrorNotification(
                    ResManager.loadKDString("请联系管理员设置本位币。", "AmountChangeUtil_1", "fi-er-business", new Object[0]));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany, srcCurrencyId,
                    targetCurrencyId, model);
        }
        return new HashMap<>(2);
    }

    /**
     * Same as the overload above, but the lookup also receives the current row, the bill's bizdate
     * and the rate type, so the result can depend on the row and the date.
     */
    public static Map<String, Object> refreshEnrtyExchangeRate(IDataModel model, IFormView view,
                                                               DynamicObject entryCurrency, DynamicObject curentry, int type) {
        //根据收款分录币别拿到汇率表的汇率,界面上的是用户币别维度的
        if (model.getValue("currency") == null) {
            view.showErrorNotification(
                    ResManager.loadKDString("请联系管理员设置本位币。", "AmountChangeUtil_1", "fi-er-business", new Object[0]));
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany, srcCurrencyId,
                    targetCurrencyId, curentry, model.getValue("bizdate"), type);
        }
        return new HashMap<>(2);
    }

    /**
     * 根据指定的字段来重新计算金额
     *
     * @param model           模型
     * @param oriAmountField  收款分录原币金额字段标识
     * @param amountField     分录含税标识
     * @param exchangeRateKey 分录汇率字段标识
     * @param entryField      分录字段标识
     * @param rowIndex        当前行号
     */
    public static void refreshEntryAmount(IDataModel model, String entryField, String oriAmountField, String amountField,
                                          String exchangeRateKey, int rowIndex) {
        // Sets amountField = oriAmountField x rate on one row, rounded to the header currency
        // precision with ROUND_HALF_DOWN; the rate is applied by multiplication whatever the quote
        // type. Index -1 is read as row 0, an empty entry returns without writing, and a null rate
        // counts as one. Example: 10.005 at rate 1 with precision 2 gives 10.00, because a tie
        // rounds down.
        if (rowIndex == -1) {
            rowIndex = 0;
        }
        int rowNum = model.getEntryRowCount(entryField);
        if (rowNum == 0) {
            return;
        }
        BigDecimal oriAmount = (BigDecimal) model.getValue(oriAmountField, rowIndex);
        BigDecimal exchangeRate = (BigDecimal) model.getValue(exchangeRateKey, rowIndex);
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        BigDecimal amount = oriAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, "currency"),
                BigDecimal.ROUND_HALF_DOWN);
        model.setValue(amountField, amount, rowIndex);
    }

    /**
     * 更改行程币别时,联动到相同币别行程的各费用项明细中去
     *
     * @param view
     * @param model
     * @param curTripentry
     */
    public static void refreshCurrencyShowInTripEntryAmount(IFormView view, IDataModel model, DynamicObject curTripentry) {
        // Pushes the currency, rate and quote type of curTripentry to every trip row in that
        // currency and to all of their expense detail rows, refreshing the detail cell format each
        // time. The whole method is skipped while the thread cache holds reimIsPushVar. Rows with
        // no currency, or a different one, are skipped.
        if (ThreadCache.exists("reimIsPushVar")) {
            return;
        }
        DynamicObject currency = (DynamicObject) curTripentry.getDynamicObject("tripcurrency");
        BigDecimal exchangeRate = curTripentry.getBigDecimal("tripexchangerate");
        // A null quote type on the source row is pushed as "0".
        String tripQuoteType = (String) ObjectUtils.defaultIfNull(curTripentry.getString("tripquotetype"), "0");
        DynamicObjectCollection tripEntrys = ((DynamicObject) model.getDataEntity(true)).getDynamicObjectCollection("tripentry");
        // The current trip row is remembered because the loop moves it. It is restored at the end,
        // so the user's selection is unchanged.
        int currentTripIndex = model.getEntryCurrentRowIndex("tripentry");
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            DynamicObject tripEntry = (DynamicObject) tripEntrys.get(tripIndex);
            DynamicObject curCurrency = (DynamicObject) model.getValue("tripcurrency", tripIndex);
            // Currencies are matched by primary key with compareTo, so two distinct objects for
            // the same currency still match.
            if (ErCommonUtils.getPk(curCurrency) == null || ErCommonUtils.getPk(currency) == null
                    || ErCommonUtils.getPk(curCurrency).compareTo(ErCommonUtils.getPk(currency)) != 0) {
                continue;
            }
            // isReimTripEntryNotRuned always returns true, so every matching trip row is
            // rewritten, including curTripentry itself.
            if (isReimTripEntryNotRuned(tripIndex)) {
                model.setValue("tripcurrency", currency, tripIndex);
                logger.info("tripexchangerate:" + exchangeRate + ";tripIndex:" + tripIndex + ";");
                model.setValue("tripexchangerate", exchangeRate, tripIndex);
                model.setValue("tripquotetype", tripQuoteType, tripIndex);
            }
            DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
            // The trip row is made current before its detail rows are written and reformatted,
            // because refreshCellFmt addresses the entryentity grid only by detail index.
            model.setEntryCurrentRowIndex("tripentry", tripIndex);
            for (int entryIndex = 0; entryIndex < entrys.size(); entryIndex++) {
                if (isReimTripEntryEntiryNotRuned(tripIndex, entryIndex)) {
                    model.setValue("entrycurrency", currency, entryIndex, tripIndex);
                    logger.info("exchangerate:" + exchangeRate + ";entryIndex:" + entryIndex + ";" + "tripIndex:" + tripIndex);
                    model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex);
                    model.setValue("detailquotetype", tripQuoteType, entryIndex, tripIndex);
                    //重置tripentry.entryentity的entrycurrency格式
                    DataEntityPropertyCollection entryProCollection = ((DynamicObject) model.getDataEntity(true))
                            .getDynamicObjectCollection("tripentry").getDynamicObjectType()
                            .getProperties();
                    // The entrycurrency property is taken from the entryentity sub-entry type of
                    // tripentry and handed to refreshCellFmt together with the new currency.
                    IDataEntityProperty entrycurrencyPro = ((SubEntryProp) entryProCollection.get("entryentity")).getDynamicCollectionItemPropertyType().getProperties().get("entrycurrency");
                    refreshCellFmt(view, "entryentity", entrycurrencyPro, currency, entryIndex);
                }
            }
        }
        logger.info("结束循环");
        // Logs the invocation counters only when the thread cache holds reimIsPushVar.
        printInVokeCount();
        model.setEntryCurrentRowIndex("tripentry", currentTripIndex);
    }

    /**
     * Always returns true, whatever the index.
     */
    private static boolean isReimTripEntryNotRuned(int tripIndex) {
        return true;
    }

    /**
     * Always returns true, so every detail row of a matching trip row is updated.
     */
    private static boolean isReimTripEntryEntiryNotRuned(int tripIndex, int entryIndex) {
        return true;
    }

    /**
     * Reads the counter map stored under reimIsPushVar with an unchecked cast, then logs
     * reimTripEntryInvokeCount and reimTripEntryentityInvokeCount. A missing counter is printed as
     * null.
     */
    private static void printInVokeCount() {
        if (ThreadCache.exists("reimIsPushVar")) {
            Map<String, AtomicInteger> controlMap = (Map<String, AtomicInteger>) ThreadCache.get("reimIsPushVar");
            AtomicInteger tripEntrysCountAtomic = controlMap.get("reimTripEntryInvokeCount");
            AtomicInteger tripEntryEntirysCountAtomic = controlMap.get("reimTripEntryentityInvokeCount");
            logger.info("tripEntryInvokeCount:" + tripEntrysCountAtomic + ";tripEntryEntiryInvokeCount:" + tripEntryEntirysCountAtomic);
        }
    }

    /**
     * Looks up the grid control by entry name and applies the currency's format to the given
     * property. It then refreshes the cell keyed entrycurrency at entryIndex, whichever property
     * was passed.
     */
    protected static void refreshCellFmt(IFormView view, String entryName, IDataEntityProperty entrycurrencyPro, DynamicObject currency, int entryIndex) {
        EntryGrid entryGrid = view.getControl(entryName);
        entryGrid.setFmtInfo(entrycurrencyPro, currency);
        entryGrid.updateCellFmt("entrycurrency", entryIndex);
    }


    /**
     * 按费用明细币别同步汇率，并更新各行程的币别、汇率和计价方式
     *
     * @param view
     * @param model
     */
    public static void refreshCurrencyShowInExpenseEntryAmount(IFormView view, IDataModel model, DynamicObject curTripentry, DynamicObject curEntry) {
        // Works through each trip row. Unless tripCurrencyExrate.noControl is set, detail rates
        // are first aligned with the source: with curEntry given, every detail in curEntry's
        // currency takes curEntry's rate; with curEntry null, a detail whose currency occurs among
        // curTripentry's details takes the rate of the first such detail. The trip row's currency,
        // rate and quote type are then derived from the currencies of its details.
        DynamicObjectCollection curEntrys = curTripentry.getDynamicObjectCollection("entryentity");

        DynamicObjectCollection tripEntrys = ((DynamicObject) model.getDataEntity(true)).getDynamicObjectCollection("tripentry");
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            BigDecimal exchangeRate = null;
            String quoteType = "0";
            DynamicObject tripEntry = (DynamicObject) tripEntrys.get(tripIndex);
            DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");

            // 配置项控制是否同步费用明细汇率
            if (!ErStdConfig.getBoolean("tripCurrencyExrate.noControl")) {
                for (int entryIndex = 0; entryIndex < entrys.size(); entryIndex++) {
                    DynamicObject currency = entrys.get(entryIndex).getDynamicObject("entrycurrency");
                    if (curEntry != null) {
                        DynamicObject curCurrency = curEntry.getDynamicObject("entrycurrency");
                        exchangeRate = curEntry.getBigDecimal("exchangerate");
                        quoteType = (String) ObjectUtils.defaultIfNull(curEntry.getString("detailquotetype"),
                                "0");
                        if (ErCommonUtils.getPk(currency) != null && ErCommonUtils.getPk(curCurrency) != null
                                && ErCommonUtils.getPk(currency).compareTo(ErCommonUtils.getPk(curCurrency)) == 0) {
                            model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex);
                        }
                    }

                    // The map groups curTripentry's details by currency id. It is rebuilt for each
                    // detail row and only matters when curEntry is null.
                    Map<Long, List<DynamicObject>> curEntryGroupCurrencyMap = curEntrys.stream()
                            .filter(v -> ErCommonUtils.getPk(v.getDynamicObject("entrycurrency")) != null)
                            .collect(Collectors.groupingBy(
                            v -> ErCommonUtils.getPk(v.getDynamicObject("entrycurrency"))));
                    if (curEntry == null && ErCommonUtils.getPk(currency) != null && curEntryGroupCurrencyMap.get(ErCommonUtils.getPk(currency)) != null) {
                        currency = entrys.get(entryIndex).getDynamicObject("entrycurrency");
                        List<DynamicObject> curEntryList = curEntryGroupCurrencyMap.get(ErCommonUtils.getPk(currency));
                        if (curEntryList == null || curEntryList.isEmpty()) {
                            continue;
                        }
                        exchangeRate = curEntryList.get(0).getBigDecimal("exchangerate");
                        quoteType = (String) ObjectUtils.defaultIfNull(curEntryList.get(0).getString("detailquotetype"),
                                "0");
                        model.setValue("exchangerate", exchangeRate, entryIndex, tripIndex);
                    }
                }
            }

            //更新行程字段-行程币别，行程汇率，行程计价方式
            Stream<DynamicObject> dynamicObjectStream = entrys.stream().filter(
                    v -> ErCommonUtils.getPk(v.getDynamicObject("entrycurrency")) != null);
            Map<Long, List<DynamicObject>> groupEntryCurrencyMap = dynamicObjectStream.collect(
                    Collectors.groupingBy(v -> ErCommonUtils.getPk(v.getDynamicObject("entrycurrency"))));
            // Details in more than one currency reset the trip row to the header currency with
            // rate one and quote type zero. Details with no currency at all leave the trip fields
            // as they are.
            if (groupEntryCurrencyMap.size() > 1) { //多币别则行程汇率和行程币别为默认本位币，即用户维度
                model.setValue("tripexchangerate", BigDecimal.ONE, tripIndex);
                model.setValue("tripcurrency", model.getValue("currency"), tripIndex);
                model.setValue("tripquotetype", BigDecimal.ZERO, tripIndex);
            } else if (groupEntryCurrencyMap.size() == 1) { //只有一种币别，取数据库中的汇率
                Set<Long> keySet = groupEntryCurrencyMap.keySet();
                if (keySet.iterator().hasNext()) {
                    // A currency id of 0 is replaced with the header currency before it is written
                    // to the trip row and used for the rate lookup.
                    Long currencyId =
                            keySet.iterator().next() == 0 ? ErCommonUtils.getPk(model.getValue("currency"))
                                    : keySet.iterator().next();
                    model.setValue("tripcurrency", currencyId, tripIndex);
                    DynamicObject cuentry = (DynamicObject) model.getDataEntity().getDynamicObjectCollection("tripentry").get(tripIndex);
                    // Rate type 1 is looked up for the current trip row; a missing rate defaults
                    // to one and a missing quote type to "0".
                    Map<String, Object> exchangeMap = getCurrentEntryExchangeRate(currencyId, model, cuentry, 1);
                    BigDecimal tripExchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(
                            (BigDecimal) exchangeMap.get("exchangeRate"),
                            BigDecimal.ONE);
                    String tripQuoteType = (String) ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"),
                            "0");
                    model.setValue("tripquotetype", tripQuoteType, tripIndex);
                    model.setValue("tripexchangerate", tripExchangeRate, tripIndex);
                }
            }

            // The tripcurrency property supplies the format for the trip grid cell, which is
            // refreshed for every trip row whichever branch ran.
            IDataEntityProperty entrycurrencyPro = ((DynamicObject) model.getDataEntity(true))
                    .getDynamicObjectCollection("tripentry").getDynamicObjectType()
                    .getProperties().get("tripcurrency");
            refreshCellFmt(view, "tripentry", entrycurrencyPro, (DynamicObject) model.getValue("tripcurrency", tripIndex),
                    tripIndex);
        }
        logger.info("结束循环");
    }

    /**
     * 更改行程节点汇率后,重新计算各费用项的总额
     *
     * @param view              单据界面
     * @param model             kd.bos.entity.datamodel.IDataModel
     * @param needRecalculate   是否需要重新计算
     */
    @SdkDeprecated
    public static void recalcReimburseAmountField(IFormView view, IDataModel model, boolean needRecalculate) {
        // Recomputes the base amounts of all trip rows. Rows with details go through the per-row
        // overload and then copy each detail's taxamount into approvetax; rows without details
        // only have their totals and the header refreshed. A missing trip collection returns at
        // once, and the remembered current row is reselected afterwards when the control is a
        // CardEntry.
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripEntrys == null) {
            return;
        }
        int oldTripEntryRowIndex = model.getEntryCurrentRowIndex("tripentry");
        for (int tripEntryRowIndex = 0; tripEntryRowIndex < tripEntrys.size(); tripEntryRowIndex++) {
            // Copied into an effectively final local because the lambda below captures it, which
            // it cannot do with the changing loop variable.
            int parentIndex = tripEntryRowIndex;
            DynamicObjectCollection entryItemEntrys =
                    tripEntrys.get(tripEntryRowIndex).getDynamicObjectCollection("entryentity");
            if (entryItemEntrys != null && !entryItemEntrys.isEmpty()) {
                // Produces the indexes 0 to size-1, so every detail row of this trip row is
                // recalculated.
                List<Integer> entryItemRows = Stream.iterate(0, i -> i + 1)
                        .limit(entryItemEntrys.size()).collect(Collectors.toList());
                recalcReimburseAmountField(view, model, tripEntryRowIndex, entryItemRows, needRecalculate);
                //同步校验值的进项税额到已审核的金额
                entryItemRows.forEach(rowIndex -> model.setValue("approvetax",
                        model.getValue("taxamount", rowIndex, parentIndex), rowIndex, parentIndex));
            } else {
                updateTripEntryAndHeadAmount(view, model, tripEntryRowIndex);
            }
        }
        logger.info("结束循环");
        Control tripEntry = view.getControl("tripentry");
        if (tripEntry instanceof CardEntry) {
            ((CardEntry) tripEntry).selectCard(oldTripEntryRowIndex);
        }
    }

    public static void recalcReimburseAmountField(IFormView view, IDataModel model, int tripEntryRowIndex,
                                                  List<Integer> entryItemRows, boolean needRecalculate) {
        // Skips a trip index outside the collection. In init mode, each listed detail row gets
        // entryamount and entryappamount converted from its original amounts with its own rate and
        // quote type at header precision. Every entry in entryItemRows must be a valid detail
        // index.
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
        if (tripEntrySize > 0 && tripEntrySize > tripEntryRowIndex) {
            model.beginInit();
            DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(tripEntryRowIndex)
                    .getDynamicObjectCollection("entryentity");
            if (!reimburseDetails.isEmpty()) {
                for (Integer i : entryItemRows) {
                    DynamicObject reimburseDetail = (DynamicObject) reimburseDetails.get(i);
                    BigDecimal reimburseAmountOri = reimburseDetail.getBigDecimal("orientryamount"); //费用明细原币报销金额
                    BigDecimal reimburseAppAmountOri = reimburseDetail.getBigDecimal("orientryappamount"); //费用明细原币审批金额
                    BigDecimal exchangeRate = reimburseDetail.getBigDecimal("exchangerate"); //费用明细汇率
                    String detailQuoteType = (String) ObjectUtils.defaultIfNull(reimburseDetail.getString("detailquotetype"),
                            "0"); //计价方式
                    int precision = AmountUtils.getCurrencyPrecision(model, "currency");
                    //根据原币金额、汇率和计价方式计算本位币金额
                    BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(reimburseAmountOri, exchangeRate, precision, detailQuoteType);
                    BigDecimal currencyAppAmount = AmountUtils.getCurrencyAmount(reimburseAppAmountOri, exchangeRate, precision, detailQuoteType);
                    model.setValue("entryamount", currencyAmount, i, tripEntryRowIndex);
                    model.setValue("entryappamount", currencyAppAmount, i, tripEntryRowIndex);
                }
            }
            model.endInit();
            // Written after endInit so this total raises normal change handling, unlike the
            // per-row amounts above, whose cells are refreshed by hand below.
            model.setValue("tripdeductibletax", sumAmountBy(reimburseDetails, "deductibletax"), tripEntryRowIndex);
            //更新UI
            for (Integer i : entryItemRows) {
                ErCommonUtils.updateView(view, i, tripEntryRowIndex, "entryamount", "entryappamount");
            }
            // Finally, the trip row totals and header totals are rebuilt from the updated details.
            updateTripEntryAndHeadAmount(view, model, tripEntryRowIndex);
        }
    }

    /**
     * 更新行程节点的费用明细的金额统计区域和单据报销总额
     */
    @SdkDeprecated
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int entryRowIndex) {
        // Rebuilds one trip row's totals from its details, then the header totals, labels and
        // offset total. The original and base tax totals are both summed from taxamount, and the
        // two no-tax totals from notaxamount.
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(entryRowIndex)
                .getDynamicObjectCollection("entryentity");
        model.beginInit();
        model.setValue("triporiamount", sumAmountBy(reimburseDetails, "orientryamount"), entryRowIndex);
        model.setValue("tripamount", sumAmountBy(reimburseDetails, "entryamount"), entryRowIndex);
        model.setValue("taxamounttotalori", sumAmountBy(reimburseDetails, "taxamount"), entryRowIndex);
        model.setValue("taxamounttotal", sumAmountBy(reimburseDetails, "taxamount"), entryRowIndex);
        model.setValue("notaxamounttotalori", sumAmountBy(reimburseDetails, "notaxamount"), entryRowIndex);
        model.setValue("notaxamounttotal", sumAmountBy(reimburseDetails, "notaxamount"), entryRowIndex);
        // The data-changed flag is saved and restored around the next two writes so they do not
        // mark the bill as modified; because they are still in init mode, they fire no events
        // either.
        boolean ischanged = model.getDataChanged();
        model.setValue("tripappnottaxamount", sumAmountBy(reimburseDetails, "curprice"), entryRowIndex);
        model.setValue("tripdeductibletax", sumAmountBy(reimburseDetails, "deductibletax"), entryRowIndex);
        model.setDataChanged(ischanged);
        model.endInit();
        updateTitleAmountTotal(model);
        // 更新行程节点的 报销金额(审批币别) 和 报销金额(审批本位币)
        model.setValue("tripapporiamount", sumAmountBy(reimburseDetails, "orientryappamount"), entryRowIndex);
        // tripapporiamount above is written outside init mode, so it raises its change handling.
        // Writing -1 silently first ensures the real sum written next differs from the stored
        // value, so its change is raised even when the total itself has not changed.
        model.beginInit();
        model.setValue("tripappamount", new BigDecimal(-1), entryRowIndex);
        model.endInit();
        model.setValue("tripappamount", sumAmountBy(reimburseDetails, "entryappamount"), entryRowIndex);
        updateTripEntryTitleAmountLabel(view, model);
        updateExpenseDetailAmountLabelForMob(view, model);
        ErCommonUtils.updateView(view, entryRowIndex, "tripcurrency", "triporiamount",
                "tripamount", "taxamounttotalori", "taxamounttotal", "notaxamounttotalori",
                "notaxamounttotal", "tripdeductibletax", "tripappnottaxamount");
        //更新冲抵总额
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, view);
        // The offset total is recomputed from the whole model once the trip totals are final.
        model.setValue("totaloffsetamount", totalOffsetAmount);
        CalculateTripSumUtil.setLabelTripappnottaxamount(view, entryRowIndex);
        CalculateTripSumUtil.setLabelTripdeductibletax(view, entryRowIndex);
    }

    @SdkDeprecated
    public static void updateExpenseDetailAmountLabelForMob(IFormView view, IDataModel model) {
        // Updates a label shown only on mobile; when the view has no totalamountlab control,
        // nothing happens. The total is the base entryamount of the current trip row's details,
        // formatted in the header currency. Without a header currency, the label is cleared to an
        // empty string.
        Label tripEntryAmountTotalLable = (Label) view.getControl("totalamountlab");
        if (tripEntryAmountTotalLable == null) return;
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        int tripEntryRowIndex = model.getEntryCurrentRowIndex("tripentry");
        DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
        if (!tripEntry.isEmpty()) {
            List<DynamicObject> entryEntitys = ((DynamicObject)
                    tripEntry.get(tripEntryRowIndex)).getDynamicObjectCollection("entryentity");
            BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryamount");
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            String moneyStringWithSymbol = "";
            if (currency != null) {
                CurrencyBO currencyBO = new CurrencyBO((Long) currency.getPkValue());
                moneyStringWithSymbol =
                        AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())),
                                currencyBO, reimburseAppAmountTotal);
            }
            tripEntryAmountTotalLable.setText(moneyStringWithSymbol);
        }
    }

    /**
     * Flattens the details of all trip rows and writes three header totals: monthsettleamount from
     * details with settlementtype "2", amount from entryamount and approveamount from
     * entryappamount. Example: details approved at 300 (type "2") and 700 give a month-settle
     * amount of 300 and an approveamount of 1000.
     */
    public static TitleAmountTotalBO updateTitleAmountTotal(IDataModel model) {
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        List<DynamicObject> entryEntitys = dataEntity.getDynamicObjectCollection("tripentry").stream()
                .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toList());
        List<DynamicObject> monthEntryEntitys =
                entryEntitys.stream().filter(x -> "2".equals(x.getString("settlementtype")))
                        .collect(Collectors.toList());
        BigDecimal reimburseMonthMountTotal = sumAmountBy(monthEntryEntitys, "entryappamount");
        model.setValue("monthsettleamount", reimburseMonthMountTotal);
        BigDecimal reimburseAmountTotal = sumAmountBy(entryEntitys, "entryamount");
        BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryappamount");
        model.setValue("amount", reimburseAmountTotal);
        model.setValue("approveamount", reimburseAppAmountTotal);
        return new TitleAmountTotalBO(reimburseAmountTotal, reimburseAppAmountTotal);
    }

    /**
     * 更新行程节点报销费用明细label
     */
    public static void updateTripEntryTitleAmountLabel(IFormView view, IDataModel model) {
        // Returns when neither total label exists. Otherwise it sums all details' entryamount and
        // entryappamount and formats them in the header currency; a missing header currency leaves
        // both labels unchanged.
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        Label tripEntryAmountTotalLable = (Label) view.getControl("totaltripamtlabel");
        Label tripEntryAppAmountTotalLable = (Label) view.getControl("totaltripappamtlabel");
        if (tripEntryAmountTotalLable == null && tripEntryAppAmountTotalLable == null) return;
        List<DynamicObject> entryEntitys =
                dataEntity.getDynamicObjectCollection("tripentry")
                        .stream()
                        .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                        .collect(Collectors.toList());
        BigDecimal reimburseAppAmountTotal = sumAmountBy(entryEntitys, "entryappamount");
        BigDecimal reimburseAmountTotal = sumAmountBy(entryEntitys, "entryamount");
        DynamicObject companyCurrencyDO = dataEntity.getDynamicObject("currency");
        if (companyCurrencyDO != null) {
            CurrencyBO currencyBO = new CurrencyBO((Long) companyCurrencyDO.getPkValue());
            if (tripEntryAmountTotalLable != null)
                tripEntryAmountTotalLable.setText(AmountFormatsUtil.formatMoneyByUser(
                        Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyBO, reimburseAmountTotal));
            if (tripEntryAppAmountTotalLable != null)
                tripEntryAppAmountTotalLable.setText(AmountFormatsUtil.formatMoneyByUser(
                        Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyBO, reimburseAppAmountTotal));
        }
    }

    /**
     * 根据传入的费用明细列表和指定字段名，求和
     *
     * @param entryEntities 费用明细列表
     * @param fieldName     字段名
     */
    @SdkDeprecated
    public static BigDecimal sumAmountBy(Collection<DynamicObject> entryEntities, String fieldName) {
        // Null or empty input gives zero; otherwise the field values are added in stream order.
        // Example: 10.50, 2.25 and 0 sum to 12.75.
        if (entryEntities == null || entryEntities.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return entryEntities.stream()
                .map(entryentity -> entryentity.getBigDecimal(fieldName))
                .reduce((left, right) -> left.add(right))
                .orElse(BigDecimal.ZERO);
    }

    /**
     * 获取本位币和行程币别的汇率
     *
     * @param currencyDOId 行程币别id
     */
    @Deprecated
    public static BigDecimal getCurrentEntryExchangeRate(IDataModel model, long currencyDOId) {
        // Looks up the rate from currencyDOId to the header currency through the company and cost
        // company, and returns only the rate, or one when none is found.
        DynamicObject companyDO = (DynamicObject) model.getValue("company");
        DynamicObject companyCurrencyDO = (DynamicObject) model.getValue("currency");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(companyDO, costCompany, currencyDOId,
                ErCommonUtils.getPk(companyCurrencyDO), model);

        return (BigDecimal) ObjectUtils.defaultIfNull(
                (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
    }

    /**
     * 获取本位币和行程币别的汇率
     *
     * @param currencyDOId 行程币别id
     * @return
     */
    public static Map<String, Object> getCurrentEntryExchangeRate(long currencyDOId, IDataModel model) {
        // Returns the full rate map for the same lookup, with no default applied.
        DynamicObject companyDO = (DynamicObject) model.getValue("company");
        DynamicObject companyCurrencyDO = (DynamicObject) model.getValue("currency");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        return CommonServiceHelper.getExchangeRateFromSysParams(companyDO, costCompany, currencyDOId,
                ErCommonUtils.getPk(companyCurrencyDO), model);
    }

    public static Map<String, Object> getCurrentEntryExchangeRate(long currencyDOId, IDataModel model,
                                                                  DynamicObject curentry, int type) {
        // Adds the current row, bizdate and rate type to the lookup; in this class, trip rows use
        // type 1 and receiving-currency lookups use type 3.
        DynamicObject companyDO = (DynamicObject) model.getValue("company");
        DynamicObject companyCurrencyDO = (DynamicObject) model.getValue("currency");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        return CommonServiceHelper.getExchangeRateFromSysParams(companyDO, costCompany, currencyDOId,
                ErCommonUtils.getPk(companyCurrencyDO), curentry, model.getValue("bizdate"), type);
    }

    @SdkDeprecated
    public static void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
        // Each call creates a fresh ReceiveEntryPropChange for the model and delegates to it, so
        // no state is kept between calls.
        new ReceiveEntryPropChange(model).accExchangeRateChange(propValue, rowIndex, view);
    }

    @SdkDeprecated
    public static void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        new ReceiveEntryPropChange(model).orireceiveamountChange(propValue, rowIndex);
    }

    /**
     * 处理轧差的核心逻辑
     *
     * @param model
     * @param accountentry       入参：收款分录的标识
     * @param accReceiveamount   入参：收款分录本位币金额
     * @param accOriReceiveAmout 入参：收款分录原币金额
     * @param accExchangeRateKey 入参：收款分录汇率字段
     * @param currency           参数：收款分录币别字段
     */
    @SdkDeprecated
    public static void handleDiiff(IDataModel model, String accountentry, String accReceiveamount, String accOriReceiveAmout,
                                   String accExchangeRateKey, String currency) {
        // Forwards the five field keys unchanged to ReceiveEntryPropChange.handleDiiff.
        new ReceiveEntryPropChange(model).handleDiiff(accountentry, accReceiveamount, accOriReceiveAmout, accExchangeRateKey, currency);
    }

    @SdkDeprecated
    public static BigDecimal getCashAmount(IDataModel model) {
        // Picks the header field holding the amount paid out, by bill type: approveamount for
        // loans, trip requests and prepayments, payamount for daily and public reimbursements, and
        // encashamount for trip and card-grid trip reimbursements. Any other type returns zero.
        BigDecimal cashAmount = BigDecimal.ZERO;
        String name = model.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyLoanBill(name) || ErEntityTypeUtils.isTripReqBill(name)
                || ErEntityTypeUtils.isPrePayBill(name)) {
            cashAmount = (BigDecimal) model.getValue("approveamount");
        } else if (ErEntityTypeUtils.isDailyReimburseBill(name)) {
            cashAmount = (BigDecimal) model.getValue("payamount");
        } else if (ErEntityTypeUtils.isPublicReimburseBill(name)) {
            cashAmount = (BigDecimal) model.getValue("payamount");
        } else if (ErEntityTypeUtils.isTripReimburseBill(name)
                || ErEntityTypeUtils.isCardGridTripReimburseBill(name)) {
            cashAmount = (BigDecimal) model.getValue("encashamount");
        }
        return cashAmount;
    }

    public static void setCashAmount(IDataModel model, BigDecimal cashAmount) {
        // Writes the same field that getCashAmount reads, except that prepayment and card-grid
        // trip bills are not matched here, so nothing is written for them or for unknown types.
        String name = model.getDataEntityType().getName();
        if (ErEntityTypeUtils.isDailyLoanBill(name) || ErEntityTypeUtils.isTripReqBill(name)) {
            model.setValue("approveamount", cashAmount);
        } else if (ErEntityTypeUtils.isDailyReimburseBill(name)) {
            model.setValue("payamount", cashAmount);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(name)) {
            model.setValue("payamount", cashAmount);
        } else if (ErEntityTypeUtils.isTripReimburseBill(name)) {
            model.setValue("encashamount", cashAmount);
        }
    }

    /**
     * 补充规则：当本次报销金额等于审批金额时，
     * 1.当计算的进项税额大于校验的进项税额 则进项税额取校验的值
     * 2.当校验值减去计算值不大于阈值，则进项税额取校验的值
     *
     * @param model           模型
     * @param view            界面
     * @param parentIndex     父节点行索引，没有父节点传入-1
     * @param rowIndex        父节点下某一行索引
     * @param needRecalculate
     */
    public static void updateTripApproveInfo(IDataModel model, IFormView view, int parentIndex, int rowIndex,
                                             boolean needRecalculate) {
        // Recomputes approvetax for one detail row when needRecalculate is set. The formula is
        // (approved original amount - airport fee) x r / (1 + r), with r = taxrate / 100 at four
        // decimals, rounded HALF_EVEN to the currency precision (2 without a currency). Example:
        // 1090 at 9 percent gives 1090 x 0.09 / 1.09 = 90.00.
        if (!needRecalculate) return;
        BigDecimal difClear = ErStdConfig.taxDifferenceClear();
        String itemFrom = ItemFrom.Manual.getValue();
        if (ErCommonUtils.hasProperties(model, "itemfrom")) {
            itemFrom = (String) model.getValue("itemfrom", rowIndex, parentIndex);
        }
        //费用明细页签的报销金额
        BigDecimal expenseAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
        BigDecimal expenseAmountAppOri;
        // Without an orientryappamount property, the reported amount serves as the approved
        // amount, so the equality check below always holds.
        if (model.getProperty("orientryappamount") != null)
            //费用明细页签的审批金额-原币
            expenseAmountAppOri = (BigDecimal) model.getValue("orientryappamount", rowIndex, parentIndex);
        else
            expenseAmountAppOri = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
        //费用明细页签的税率
        BigDecimal expenseTaxrate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);

        //费用明细页签的币别 用于计算精度的
        DynamicObject expenseCurrencyDO = (DynamicObject) model.getValue("entrycurrency", rowIndex, parentIndex);
        int precision = 2;
        if (expenseCurrencyDO != null) precision = expenseCurrencyDO.getInt("amtprecision");
        // 兼容机建费
        BigDecimal airportConstructionAmount =
                (BigDecimal) model.getValue("airportconstructionfee", rowIndex, parentIndex);
        BigDecimal appTaxAmount = expenseAmountAppOri.subtract(airportConstructionAmount)
                .multiply(expenseTaxrate)
                .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);

        //当原币报销金额等于原币审批金额时，优先以校验值作为进项税额
        if (expenseAmount.compareTo(expenseAmountAppOri) == 0) {
            // When the reported and approved amounts match, taxamount replaces the computed value
            // if it is smaller, or larger by no more than the configured threshold. Example with
            // threshold 0.05 and a computed 90.00: taxamount 85 gives 85, 90.02 gives 90.02, and
            // 95 keeps 90.00.
            if (appTaxAmount.compareTo(taxAmount) > 0 || (taxAmount.subtract(appTaxAmount).compareTo(difClear) <= 0)) {
                appTaxAmount = taxAmount;
            }
        }
        // Rows coming from trip business are never written, so their approvetax stays as it is.
        if (!ItemFrom.TripBusiness.getValue().equals(itemFrom))
            model.setValue("approvetax", appTaxAmount, rowIndex, parentIndex);
    }

    @SdkDeprecated
    public static void updateApproveInfo(IDataModel model, int rowIndex, boolean needRecalculate) {
        // Single-level version for bills without trip rows. It returns early unless all five
        // fields exist and a currency is set, and it treats a missing airport-fee field as zero.
        // The formula and the threshold rule are the same as in updateTripApproveInfo.
        if (!needRecalculate) return;
        if (!ErCommonUtils.hasProperties(model, "expenseamount",
                "expeapproveamount", "taxrate", "entrycurrency",
                "approvetax"))
            return;
        String itemFrom = ItemFrom.Manual.getValue();
        if (ErCommonUtils.hasProperties(model, "itemfrom")) {
            itemFrom = (String) model.getValue("itemfrom", rowIndex);
        }
        BigDecimal difClear = ErStdConfig.taxDifferenceClear();
        //费用明细页签的报销金额
        BigDecimal expenseAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
        //费用明细页签的审批金额
        BigDecimal expenseAmountAppOri =
                (BigDecimal) model.getValue("expeapproveamount", rowIndex);
        //费用明细页签的税率
        BigDecimal expenseTaxRate = (BigDecimal) model.getValue("taxrate", rowIndex);

        expenseTaxRate = expenseTaxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
        //费用明细页签的币别 用于计算精度的
        DynamicObject expenseCurrencyDO =
                (DynamicObject) model.getValue("entrycurrency", rowIndex);
        if (expenseCurrencyDO == null) return;
        int precision = expenseCurrencyDO.getInt("amtprecision");

        IDataEntityProperty airportconstructionfee =
                model.getProperty("airportconstructionfee");
        BigDecimal airportConstructionAmount = BigDecimal.ZERO;
        if (airportconstructionfee != null)
            airportConstructionAmount =
                    (BigDecimal) model.getValue("airportconstructionfee", rowIndex);
        BigDecimal appTaxAmount = expenseAmountAppOri.subtract(airportConstructionAmount)
                .multiply(expenseTaxRate).divide(BigDecimal.ONE.add(expenseTaxRate), precision, RoundingMode.HALF_EVEN);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
        //报销金额等于审批金额时，以校验值作为进项税额
        if (expenseAmount.compareTo(expenseAmountAppOri) == 0) {
            if (appTaxAmount.compareTo(taxAmount) > 0 || (taxAmount.subtract(appTaxAmount).compareTo(difClear) <= 0)) {
                appTaxAmount = taxAmount;
            }
        }
        if (!ItemFrom.TripBusiness.getValue().equals(itemFrom))
            model.setValue("approvetax", appTaxAmount, rowIndex);
    }

    /**
     * 更新费用明细、行程节点的转出进项金额
     *
     * @param model
     * @param rowIndex        费用明细、行程节点的行索引
     * @param parentIndex     费用明细、行程节点的父行索引：
     *                        当前单据没有费用明细时，parentIndex=-1；
     *                        当前单据有费用明细时，rowIndex=费用明细的行索引号，parentIndex=行程节点的行索引；
     * @param changeFieldType 造成费用明细、行程节点的转出进项金额发生变化的字段
     */
    public static void updateInOutAmount(IDataModel model, int rowIndex, int parentIndex, ChangeField changeFieldType) {
        // Writes iteminoutamount for one row through the configured formula function of tax
        // amount, approved tax and deductible tax, floored at zero. It runs only for
        // ChangeField.All, for DEDUCTIBLE_TAX, or when the changed field's value equals the
        // configured transferouttax.formula ignoring case. It does nothing on bills without
        // iteminoutamount.
        String formulaType = ErStdConfig.get("transferouttax.formula");
        AmountFunction formulaFunction = ErStdConfig.getInoutAmountFormulaFunction();
        //兼容老版本
        if (model.getProperty("iteminoutamount") == null) return;
        if (!(changeFieldType == ChangeField.All || formulaType.equalsIgnoreCase(changeFieldType.getValue()) || ChangeField.DEDUCTIBLE_TAX == changeFieldType))
            return;
        // 涉及到 可抵扣税额、税额、进项税额 三个字段
        BigDecimal offsetAmount, taxAmount, approveTax;
        //当前单据是否有费用明细页签
        if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
            offsetAmount = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);
            taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
            approveTax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
        } else {
            offsetAmount = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);
            taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
            approveTax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
        }
        BigDecimal outAmount = (BigDecimal) formulaFunction.cal(taxAmount, approveTax, offsetAmount);
        // A zero or negative result is stored as zero, so the field never holds a negative amount.
        if (BigDecimal.ZERO.compareTo(outAmount) >= 0) {
            outAmount = BigDecimal.ZERO;
        }
        logger.info("updateInOutAmount changeFieldType: " + changeFieldType.getField() + "   ,outAmount: " + outAmount);
        model.setValue("iteminoutamount", outAmount, rowIndex, parentIndex);
    }

    /**
     * 更新费用明细数据包的转出进项金额
     *
     * @param item            费用明细
     * @param costcompany     费用承担公司
     * @param company         申请公司
     * @param changeFieldType 造成转出进项金额发生变化的字段
     */
    public static void updateInOutAmount(DynamicObject item, DynamicObject costcompany, DynamicObject company,
                                         ChangeField changeFieldType) {
        // Version for a detail data object outside a form. It uses the same trigger rule, but the
        // formula is fixed here: when the configured formula matches TAX_AMOUNT, taxamount minus
        // deductibletax is used, otherwise approvetax minus deductibletax. Example: 13 - 10 = 3.
        String formulaType = ErStdConfig.get("transferouttax.formula");
        if (!(changeFieldType == ChangeField.All || formulaType.equalsIgnoreCase(changeFieldType.getValue()) || ChangeField.DEDUCTIBLE_TAX == changeFieldType))
            return;
        BigDecimal taxAmount = item.getBigDecimal("taxamount");
        BigDecimal approveTax = item.getBigDecimal("approvetax");
        BigDecimal deductibleTax = item.getBigDecimal("deductibletax");
        BigDecimal inOutAmount;
        if (StringUtils.equalsIgnoreCase(formulaType, ChangeField.TAX_AMOUNT.getValue())) {
            inOutAmount = taxAmount.subtract(deductibleTax);
        } else {
            inOutAmount = approveTax.subtract(deductibleTax);
        }
        //纳税主体不可抵扣时不转出
        if (BigDecimal.ZERO.compareTo(inOutAmount) >= 0
                || !InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany))) {
            // The amount is zeroed when it is not positive, or when InvoiceOffsetUtils reports
            // that the taxpayer of the company and cost company cannot deduct.
            inOutAmount = BigDecimal.ZERO;
        }
        logger.info("updateInOutAmount item changeFieldType: " + changeFieldType.getField() + "   ,inOutAmount: " + inOutAmount);
        item.set("iteminoutamount", inOutAmount);
    }

    /**
     * 报账金额的不含税金额
     * 不含税金额 = 报账金额 - 可抵扣进项税额：ErStdConfig$TaxFormulaPriceType = 1
     * 不含税金额 = 报账金额 - 进项税额：其他
     *
     * @param approveAmount
     * @param deTaxAmount
     * @param approveTax
     * @return
     */
    @SdkDeprecated
    public static BigDecimal getNoTaxAmount(BigDecimal approveAmount, BigDecimal deTaxAmount, BigDecimal approveTax) {
        // Formula type "1" subtracts the deductible tax; any other value subtracts the approved
        // tax. Example: 1060 approved, with 50 deductible and 60 approved tax, gives 1010 under
        // type "1" and 1000 otherwise.
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        BigDecimal price;
        if (StringUtils.equals(approveTaxFormulaType, "1"))
            price = approveAmount.subtract(deTaxAmount);
        else
            price = approveAmount.subtract(approveTax);
        return price;
    }

    /**
     * 已过时
     * 更新不含税金额
     */
    @Deprecated
    public static void updatePrice(IDataModel model, IFormView view, String entryName, String oriAppAmountFieldName,
                                   int rowIndex, String currencyField, boolean isTrip) {
        // Single-level version, where rowIndex -1 means the entry's current row. Under formula "1"
        // the deductible tax is used when the entry type has that field, and the approved tax
        // otherwise; other formulas always use the approved tax. The price is then converted to
        // base through setCurPrice with no parent row.
        logger.info("kd.fi.er.business.utils.AmountChangeUtil.updatePrice 该方法已废弃,请使用新方法");
        int currentRowIndex = rowIndex;
        if (rowIndex == -1) {
            currentRowIndex = model.getEntryCurrentRowIndex(entryName);
        }
        DynamicObject currentRowEntity = model.getEntryRowEntity(entryName, currentRowIndex);
        BigDecimal expeapproveAmount = (BigDecimal) currentRowEntity.getBigDecimal(oriAppAmountFieldName);
        BigDecimal tax = null;
        boolean existDeductible = true;
        IDataEntityProperty deductibleTaxProp =
                model.getDataEntity(true).getDynamicObjectCollection(entryName).getDynamicObjectType().getProperties().get("deductibletax");
        if (deductibleTaxProp == null) {
            existDeductible = false;
        }
        String formulaType = ErStdConfig.getApproveTaxFormulaType();
        BigDecimal price;
        // 1-不含税价 = 报销金额 - 可抵扣税额（没有可抵扣税额时用进项税额）
        if (StringUtils.equals(formulaType, "1")) {
            if (existDeductible) {
                tax = currentRowEntity.getBigDecimal("deductibletax");
            } else {
                tax = currentRowEntity.getBigDecimal("approvetax");
            }
            price = expeapproveAmount.subtract(tax);
        } else { // 其他-不含税价 = 报销金额 - 进项税额
            BigDecimal approveTax = (BigDecimal) currentRowEntity.getBigDecimal("approvetax");
            price = expeapproveAmount.subtract(approveTax);
        }
        model.setValue("price", price, currentRowIndex);
        //更改本币含税额
        setCurPrice(model, view, price, currentRowIndex, -1, currencyField);
    }

    /**
     * 更新 不含稅金額
     */
    public static void updatePrice(IDataModel model, IFormView view, String entryName, String oriAppAmountFieldName,
                                   int rowIndex, int parentIndex, String currencyField, ChangeField changeField) {
        // Recomputes price and the base curprice for one row, which may be a child row under
        // parentIndex, and logs the full context when the data log level is debug.
        String logLevel = LogUtils.getDataLogLevel();
        boolean isDebug = "debug".equals(logLevel);
        int currentRowIndex = rowIndex;
        if (rowIndex == -1) {
            currentRowIndex = model.getEntryCurrentRowIndex(entryName);
        }
        DynamicObject currentRowEntity = model.getEntryRowEntity(entryName, currentRowIndex, parentIndex);
        BigDecimal expeapproveAmount = (BigDecimal) currentRowEntity.getBigDecimal(oriAppAmountFieldName);

        DataEntityPropertyCollection properties = currentRowEntity.getDynamicObjectType().getProperties();
        boolean existDeductible = properties.get("deductibletax") != null;
        boolean existApproveTax = properties.get("approvetax") != null;
        boolean existPrice = properties.get("price") != null;
        // Rows lacking price, or lacking both tax fields, are left alone. Since && binds tighter
        // than ||, this reads as (no approvetax and no deductibletax) or no price.
        if (!existApproveTax && !existDeductible || !existPrice) return;
        String formulaType = ErStdConfig.getApproveTaxFormulaType();
        BigDecimal price = null;
        // 1-不含税价 = 报销金额 - 可抵扣税额（没有可抵扣税额时用进项税额）
        // 由进项税额变更触发且存在可抵扣税额时不处理
        if (StringUtils.equals(formulaType, "1")
                && (ChangeField.APPROVE_TAX != changeField
                || (ChangeField.APPROVE_TAX == changeField && !existDeductible))) {
            // Under formula "1", a change of approved tax is ignored when a deductible tax field
            // exists, because the price then depends on the deductible tax only.
            BigDecimal tax;
            if (existDeductible) {
                tax = currentRowEntity.getBigDecimal("deductibletax");
            } else {
                tax = currentRowEntity.getBigDecimal("approvetax");
            }
            price = expeapproveAmount.subtract(tax);
            model.setValue("price", price, currentRowIndex, parentIndex);
            //更改本币含税额
            setCurPrice(model, view, price, currentRowIndex, parentIndex, currencyField);

        } else if (StringUtils.equals(formulaType, "2")
                && !(ChangeField.DEDUCTIBLE_TAX == changeField)) { // 2-不含税价 = 报销金额 - 进项税额
            // Under formula "2", a deductible tax change is ignored, and card-grid trip bills also
            // subtract approvetaxtwo. Any other formula value writes nothing, and price stays null
            // in the log.
            BigDecimal approveTax = (BigDecimal) currentRowEntity.getBigDecimal("approvetax");
            price = expeapproveAmount.subtract(approveTax);
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
                price = price.subtract((BigDecimal) currentRowEntity.getBigDecimal("approvetaxtwo"));
            }
            model.setValue("price", price, currentRowIndex, parentIndex);
            //更改本币含税额
            setCurPrice(model, view, price, currentRowIndex, parentIndex, currencyField);
        }

        // The debug record holds the parameters, bill number, row id, inputs, result and call
        // stack. It is written both to the log and to the invoice log under OTHER.
        if (isDebug) {
            String billNo = ErCommonUtils.getFieldValue(model, "billno", String.class, "");
            Object entryId = currentRowEntity.getPkValue();
            String stackTrace = LogUtils.LogStackTraceStr(Thread.currentThread().getStackTrace());
            StringBuilder logBuilder = new StringBuilder(512);
            logBuilder.append("update price")
                    .append("\n[param] entryName=").append(entryName)
                    .append(", oriAppAmountFieldName=").append(oriAppAmountFieldName)
                    .append(", rowIndex=").append(rowIndex)
                    .append(", parentIndex=").append(parentIndex)
                    .append(", currencyField=").append(currencyField)
                    .append(", changeField=").append(changeField.getField())
                    .append("\n[Context] billNo=").append(billNo)
                    .append(", entryId=").append(entryId)
                    .append(", approveAmount=").append(expeapproveAmount)
                    .append(", formulaType=").append(formulaType)
                    .append(", existDeductible=").append(existDeductible)
                    .append(", existApproveTax=").append(existApproveTax)
                    .append("\n[Result] price=").append(price)
                    .append("\n[StackTrace]\n").append(stackTrace);
            String fullLog = logBuilder.toString();
            logger.info(fullLog);
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.OTHER, billNo, "update price", fullLog);
        }
    }

    /**
     * 更改本币含税金额
     *
     * @param model
     * @param price 不含税金额
     * @param rowIndex
     */
    @Deprecated
    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex, String currencyField) {
        // Converts the no-tax price to base currency for a single-level row; nothing happens
        // without a price or a curprice field. A zero rate counts as one. Quote type "1" divides
        // and other types multiply, HALF_UP at the precision of currencyField. Example: 100 at
        // rate 7.2 gives 13.89 with "1" and 720.00 otherwise.
        IDataEntityProperty curPriceProp = model.getProperty("curprice");
        if (price == null || curPriceProp == null) return;
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate", rowIndex);
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) exchangeRate = BigDecimal.ONE;
        // Trip reimbursement bills keep the quote type in detailquotetype and other bills in
        // expquotetype; a missing field or a null value is read as "0".
        String quoteTypeField = "expquotetype";
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
            quoteTypeField = "detailquotetype";
        }
        String quoteType = model.getProperty(quoteTypeField) == null ? "0"
                : (String) ObjectUtils.defaultIfNull((String) model.getValue(quoteTypeField, rowIndex),
                "0");
        BigDecimal curPrice;
        if (StringUtils.equals("1", quoteType)) {
            curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, currencyField),
                    RoundingMode.HALF_UP);
        } else {
            curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, currencyField),
                    RoundingMode.HALF_UP);
        }
        model.setValue("curprice", curPrice, rowIndex);
        view.updateView("curprice", rowIndex);
    }

    /**
     * 更改本币含税金额
     *
     * @param model
     * @param price 不含税金额
     * @param rowIndex
     */
    public static void setCurPrice(IDataModel model, IFormView view, BigDecimal price, int rowIndex, int parentIndex, String currencyField) {
        // Parent-aware version, in which card-grid trip bills also read detailquotetype. Both the
        // write and the view refresh address the child row under parentIndex.
        IDataEntityProperty curPriceProp = model.getProperty("curprice");
        if (price == null || curPriceProp == null) return;
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate", rowIndex, parentIndex);
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) exchangeRate = BigDecimal.ONE;
        String quoteTypeField = "expquotetype";
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())
                || ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
            quoteTypeField = "detailquotetype";
        }
        String quoteType = model.getProperty(quoteTypeField) == null ? "0"
                : (String) ObjectUtils.defaultIfNull((String) model.getValue(quoteTypeField, rowIndex, parentIndex),
                "0");
        BigDecimal curPrice;
        if (StringUtils.equals("1", quoteType)) {
            curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, currencyField),
                    RoundingMode.HALF_UP);
        } else {
            curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, currencyField),
                    RoundingMode.HALF_UP);
        }
        model.setValue("curprice", curPrice, rowIndex, parentIndex);
        view.updateView("curprice", rowIndex, parentIndex);
    }

    /**
     * 根据本位币金额、汇率和计价方式计算原币金额
     *
     * @param currAmount
     * @param currencyMap
     * @param quoteType
     */
    public static BigDecimal getOriAmount(BigDecimal currAmount, Map<String, Object> currencyMap, String quoteType) {
        // The precision comes from the currency under currencyId and the rate from exchangeRate in
        // the same map; AmountUtils performs the conversion according to the quote type.
        int precision = AmountUtils.getCurrencyPrecision(currencyMap.get("currencyId"));
        return AmountUtils.getOriAmount(currAmount,
                (BigDecimal) currencyMap.get("exchangeRate"), precision, quoteType);
    }

    /**
     * 交通差旅行程重新计算不含税和更新本币含税
     */
    public static void setTripReimPrice(IDataModel model, int rowIndex, int parentIndex) {
        // Recomputes price and curprice for a trip detail row: orientryappamount less the tax
        // chosen by the formula type, then converted with the row's rate and quote type at header
        // precision. A null quote type fails the "1" check and multiplies. Both values are written
        // in init mode, so no change events fire and the view is not refreshed here.
        String formulaType = ErStdConfig.getApproveTaxFormulaType();
        BigDecimal tax;
        // 1-不含税价 = 报销金额 - 可抵扣税额
        if (StringUtils.equals(formulaType, "1")) {
            tax = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);
        } else { // 其他-不含税价 = 报销金额 - 进项税额
            tax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
        }
        BigDecimal expeApproveAmount = (BigDecimal) model.getValue("orientryappamount", rowIndex, parentIndex);
        BigDecimal price = expeApproveAmount.subtract(tax);
        String quoteType = (String) model.getValue("detailquotetype", rowIndex, parentIndex);
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate", rowIndex, parentIndex);
        int precision = AmountUtils.getCurrencyPrecision(model, "currency");
        BigDecimal curPrice;
        if (StringUtils.equals("1", quoteType)) {
            curPrice = price.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        } else {
            curPrice = price.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }
        model.beginInit();
        model.setValue("price", price, rowIndex, parentIndex);
        model.setValue("curprice", curPrice, rowIndex, parentIndex);
        model.endInit();
    }

    /**
     * 更新费用明细的税额及不含税金额
     */
    public static void updateTaxAmount(IFormView view, int index, int parentIndex, boolean needRecalculate) {
        // Recomputes the tax and no-tax amounts of one detail row from its reported amount and tax
        // rate, unless the row is protected. Tax = (amount - airport fee) x r / (1 + r), where r
        // is taxrate / 100 at four decimals. Example: 1060 at 6 percent gives 60.00 tax and 1000
        // no-tax.
        IDataModel model = view.getModel();
        //是否开票行程-即自动关联的发票
        Boolean autoInvoice = null;
        //当前行是否为发票来源
        Boolean itemFromInvoice = null;
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean) model.getValue("automapinvoice");
        }
        // When the model has no automapinvoice field, or its value is empty, the form's custom
        // parameter of that name is used instead.
        if (autoInvoice == null) {
            Object auto = view.getFormShowParameter().getCustomParams().get("automapinvoice");
            if (auto != null) {
                autoInvoice = (Boolean) auto;
            }
        }

        if (model.getProperty("itemfrom") != null) {
            String itemFrom = (String) model.getValue("itemfrom", index, parentIndex);
            itemFromInvoice = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
        }
        boolean allowEdit = SystemParamterUtil.isEnableItemAmountEdit(ErCommonUtils.getPk(model.getValue("company")));
        //是否允许重新计算税额
        boolean allowEditTax = false;
        // Card-grid trip bills ignore automapinvoice: only an invoice-cloud row is protected,
        // unless amount editing is enabled for the company. Other bills protect a row only when it
        // is both auto-mapped and invoice-cloud sourced and editing is disabled.
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())) {
            //卡片分录表格处理
            allowEditTax = itemFromInvoice == null || !itemFromInvoice || allowEdit;
        } else {
            allowEditTax = autoInvoice == null || !autoInvoice
                    || itemFromInvoice == null || !itemFromInvoice || allowEdit;
        }
        logger.info("updateTaxAmount allowEditTax：" + allowEditTax + " needRecalculate：" + needRecalculate);
        if (!allowEditTax) return;
        // The airport fee stays zero on bills without an airportconstructionfee field. With an
        // expense-detail tab, the input is expenseamount and the results go to taxamount and
        // orientryamount; otherwise the input is orientryamount and the no-tax result goes to
        // notaxamount.
        BigDecimal airportConstructFee = BigDecimal.ZERO;
        //有费用明细页签时按费用明细字段计算
        if (model.getProperty("expenseentryentity") != null) {
            //费用明细原币报销金额
            BigDecimal oriEntryAmount = (BigDecimal) model.getValue("expenseamount", index, parentIndex);
            if (model.getProperty("airportconstructionfee") != null)
                airportConstructFee = (BigDecimal) model.getValue("airportconstructionfee", index, parentIndex);
            //费用明细税率
            BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", index, parentIndex);
            if (taxRate == null) taxRate = BigDecimal.ZERO;
            taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            //币别精度
            DynamicObject entryCurrency = (DynamicObject) model.getValue("entrycurrency", index, parentIndex);
            // A row without a currency has no precision, so nothing is written.
            if (entryCurrency == null) return;
            int precision = entryCurrency.getInt("amtprecision");
            //税额:(原币报销金额 - 机建费) * 税率 / (1 + 税率)
            BigDecimal taxAmount;
            // Without needRecalculate the stored taxamount is kept, but the no-tax amount is still
            // derived again from it.
            if (needRecalculate) {
                taxAmount = oriEntryAmount.subtract(airportConstructFee).multiply(taxRate)
                        .divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
            } else {
                taxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
            }
            //原币不含税金额:原币报销金额 - 税额
            BigDecimal noTaxAmount = oriEntryAmount.subtract(taxAmount);
            model.setValue("taxamount", taxAmount, index, parentIndex);
            model.setValue("orientryamount", noTaxAmount, index, parentIndex);
        } else {
            //费用明细原币报销金额
            BigDecimal oriEntryAmount = (BigDecimal) model.getValue("orientryamount", index, parentIndex);
            if (model.getProperty("airportconstructionfee") != null)
                airportConstructFee = (BigDecimal) model.getValue("airportconstructionfee", index, parentIndex);
            //费用明细税率
            BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", index, parentIndex);
            if (taxRate == null) taxRate = BigDecimal.ZERO;
            taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            //币别精度
            DynamicObject entryCurrency = (DynamicObject) model.getValue("entrycurrency", index, parentIndex);
            if (entryCurrency == null) return;
            int precision = entryCurrency.getInt("amtprecision");
            //税额:(原币报销金额 - 机建费) * 税率 / (1 + 税率)
            BigDecimal taxAmount;
            if (needRecalculate) {
                taxAmount = oriEntryAmount.subtract(airportConstructFee).multiply(taxRate)
                        .divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
            } else {
                taxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
            }
            //不含税金额:原币报销金额 - 税额
            BigDecimal noTaxAmount = oriEntryAmount.subtract(taxAmount);
            // Card-grid trip bills also subtract taxamounttwo from the no-tax amount.
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
                //表格维护模式
                noTaxAmount = noTaxAmount.subtract((BigDecimal) model.getValue("taxamounttwo", index, parentIndex));
            }
            model.setValue("taxamount", taxAmount, index, parentIndex);
            model.setValue("notaxamount", noTaxAmount, index, parentIndex);
        }
    }

    /**
     * 计算代扣税
     */
    public static void updateWithholdingTax(IFormView view, int index, int parentIndex, boolean isInvoice) {
        // Computes withholding tax as base x r / (1 + r), with r = rate / 100: on the invoice tab
        // from the total with tax, on the expense tab from the approved amount. It returns early
        // when the required fields are missing. Dividing by 100 always terminates, so no
        // MathContext is needed, and the final divide keeps the dividend's scale with HALF_EVEN.
        // Example: 106.00 at rate 6 gives 6.3600 / 1.06 = 6.0000.
        IDataModel dataModel = view.getModel();
        if (isInvoice) { //发票页签
            if (!ErCommonUtils.hasProperties(dataModel, "totalamount", "invwithholdingtaxrate", "invwithholdingtax",
                    "invcurwithholdingtax")) {
                return;
            }
            WithholdingTaxField taxField = InvoiceWithholdingTaxField.getWithholdingTaxField();
            //发票-价税合计
            BigDecimal totalAmount = (BigDecimal) dataModel.getValue(taxField.parentTotalAmount, index, parentIndex);
            BigDecimal taxRate = ((BigDecimal) dataModel.getValue(taxField.parentTaxRate, index, parentIndex)).divide(new BigDecimal(100));
            BigDecimal withholdingTaxAmount = totalAmount.multiply(taxRate)
                    .divide(BigDecimal.ONE.add(taxRate), RoundingMode.HALF_EVEN);
            dataModel.setValue(taxField.parentTaxAmount, withholdingTaxAmount, index, parentIndex);
        } else { //费用明细页签
            if (!ErCommonUtils.hasProperties(dataModel, "expeapproveamount", "expenseamount", "withholdingtaxrate",
                    "withholdingtaxamount", "curwithholdingtaxamount")) {
                return;
            }
            WithholdingTaxField taxField = ExpenseWithholdingTaxField.getWithholdingTaxField();
            IDataEntityProperty approveProp = dataModel.getProperty(taxField.parentTotalAmount);
            BigDecimal approveAmount;
            // The approved amount is read from parentTotalAmount when that property has a
            // non-empty alias, and from parentTotalAmount_2 otherwise.
            if (StringUtils.isNotEmpty(approveProp.getAlias()))
                approveAmount = (BigDecimal) dataModel.getValue(taxField.parentTotalAmount, index, parentIndex);
            else
                approveAmount = (BigDecimal) dataModel.getValue(taxField.parentTotalAmount_2, index, parentIndex);

            BigDecimal taxRate = ((BigDecimal) dataModel.getValue(taxField.parentTaxRate, index, parentIndex)).divide(new BigDecimal(100));
            BigDecimal withholdingTaxAmount = approveAmount.multiply(taxRate)
                    .divide(BigDecimal.ONE.add(taxRate), RoundingMode.HALF_EVEN);
            dataModel.setValue(taxField.parentTaxAmount, withholdingTaxAmount, index, parentIndex);
        }
    }

    /**
     * 非发票云来源的发票，按价税合计和税率计算税额和不含税金额
     *
     * @param view
     * @param index invoiceentity行索引
     */
    public static void updateInvoiceTaxAmount(IFormView view, int index) {
        // Only rows not sourced from the invoice cloud are recalculated. Tax = total x r / (1 + r)
        // at four decimals HALF_EVEN, and no-tax = total - tax. Example: 113 at 13 percent gives
        // 13.0000 and 100.0000.
        IDataModel model = view.getModel();
        if (!InvoiceFrom.InvoiceCloud.equalsFrom((String) model.getValue("invoicefrom", index))) {
            //1. 计算发票的不含税金额、税额
            BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", index);
            String taxRateStr = (String) model.getValue("alltaxrate", index);
            BigDecimal taxRate;
            // A tax-rate string that is null or not a number throws here, and the row is left
            // unchanged.
            try {
                taxRate = new BigDecimal(taxRateStr).divide(new BigDecimal(100));
            } catch (Exception exception) {
                return;
            }
            //税额 = 价税合计 * 税率 / (1 + 税率)
            BigDecimal taxAmount = totalAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_EVEN);
            //不含税金额 = 价税合计 - 税额
            BigDecimal noTaxAmount = totalAmount.subtract(taxAmount);
            model.setValue("taxamount_invoice", taxAmount, index);
            model.setValue("invoicenotaxamount", noTaxAmount, index);
        }

    }

    /**
     * 删除来源单据已不在可冲销范围内的代垫分录
     *
     * @param model
     */
    public static void deteleWithholdingentry(IDataModel model) {
        // Deletes withholding rows whose source bill is no longer open to write-off. A source bill
        // stays only if it matches the applier, company and cost-company filter, has status E, is
        // not written off and still has an expense balance above zero.
        DynamicObjectCollection withholdingentrycoll = model.getDataEntity().getDynamicObjectCollection("withholdingentry");
        if (withholdingentrycoll.size() > 0) {
            DynamicObject applier = (DynamicObject) model.getValue("applier");
            QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(ErCommonUtils.getPk(applier),
                    ErCommonUtils.getPk(model.getValue("company")),
                    ErCommonUtils.getPk(model.getValue("costcompany")), "costcompany");
            if (qFilter == null) {
                // Without a scope filter, id != 0 is used, so the status conditions below still
                // apply across all withholding bills.
                qFilter = new QFilter("id", "!=", 0L);
            }
            qFilter.and("billstatus", "=", "E");
            qFilter.and("iswriteoff", "=", Boolean.FALSE);
            qFilter.and("expenseentryentity.expebalanceamount", ">", BigDecimal.ZERO);
            DynamicObject[] entryArray =
                    BusinessDataServiceHelper.load("er_withholdingbill", "id,billno," +
                            "expenseentryentity.expebalanceamount,expenseentryentity.entryid", new QFilter[]{qFilter});
            Set<Integer> deleteindex = new HashSet<>(12);
            Set<Long> whbillids = new HashSet<>();
            if (entryArray != null && entryArray.length > 0) {
                // The loaded bill ids form the allowed set; when no bills are loaded, every row is
                // deleted.
                whbillids.addAll(Arrays.stream(entryArray).map(v -> Long.parseLong(v.getString("id"))).collect(Collectors.toSet()));
            }
            for (int i = 0; i < withholdingentrycoll.size(); i++) {
                DynamicObject withholdingentry = (DynamicObject) withholdingentrycoll.get(i);
                long whsrcbillid = (long) withholdingentry.getLong("whsrcbillid");
                if (!whbillids.contains(whsrcbillid)) {
                    deleteindex.add(i);
                }
            }
            if (deleteindex.size() > 0) {
                // All indexes go to one deleteEntryRows call, so row positions do not shift
                // between deletions.
                model.deleteEntryRows("withholdingentry", deleteindex.stream().mapToInt(i -> i).toArray());
            }
        }
    }
}
