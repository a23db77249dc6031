/*
 * Contract helpers. One finds in-progress downstream bills of contract ledgers through
 * PublicUpBillUtil. Two overloads recompute the write-off columns of a bill's contract entry from
 * its expense detail rows in the data model. Both overloads match expense rows to contract rows by
 * contract number and write through model.setValue between beginInit and endInit.
 */
package kd.fi.er.business.pub;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;

/**
 * 合同台账的公共校验，以及报销、预付单据上合同分录本次核销金额的刷新
 */
public class ContractUtil {

    private ContractUtil() {
    }

    /**
     * 合同台账已下推生成的在途（暂存、已提交、审核中、暂挂）下游单据
     *
     * @param contractBillIds 合同台账id
     * @param billType        下游单据类型，如 publicreimburse（对公报销单 er_publicreimbursebill）
     * @return 在途下游单据id，没有时为空列表
     */
    public static List<Long> checkHasOnWayBills(Long[] contractBillIds, String billType) {
        // The target entity is built as "er_" + billType + "bill", so billType must be the bare
        // middle part, e.g. "publicreimburse".
        return PublicUpBillUtil.onWayTargetBills("er_contractbill", contractBillIds, "er_" + billType + "bill");
    }

    /**
     * 逐行刷新对公报销单合同分录的本次核销：每行的本次核销（本位币）为合同编号等于该行合同编号的费用明细的核定金额（本位币）之和，
     * 关联合同金额维度为"2.按本次申请金额"时扣除这些费用明细的分摊代垫金额；再按该行的汇率与换算方式换算为合同币别（精度取合同币别的精度）。
     * 没有对应费用明细的合同行核销为 0
     */
    public static void refreshWriteOffAmount(IDataModel model, PublicContractWriteOffFields fields) {
        // Proxy amounts are deducted only when the configured related contract amount mode is
        // exactly "2".
        boolean deductProxy = "2".equals(ErStdConfig.getReimbursementRelatedContractAmount());
        DynamicObjectCollection contracts = model.getEntryEntity(fields.contractEntryKey);
        DynamicObjectCollection expenses = model.getEntryEntity(fields.expenseEntryKey);
        model.beginInit();
        for (int i = 0; i < contracts.size(); i++) {
            DynamicObject contract = contracts.get(i);
            String contractNo = contract.getString(fields.contractNoKey);
            BigDecimal currAmount = BigDecimal.ZERO;
            for (DynamicObject expense : expenses) {
                // A contract row with a null number matches no expense and is written as zero.
                if (contractNo != null && contractNo.equals(expense.getString(fields.expenseContractNoKey))) {
                    currAmount = currAmount.add(expense.getBigDecimal(fields.expenseCurrAmtKey));
                    if (deductProxy) {
                        // With deduction, each matched expense adds its approved local amount
                        // minus its proxy amount; e.g. expenses 100 and 50 with proxy 20 and 0
                        // give 130.
                        currAmount = currAmount.subtract(expense.getBigDecimal(fields.proxyCurrAmtKey));
                    }
                }
            }
            // The contract currency's precision is used only for the converted amount; the local
            // sum is written as summed, without rounding.
            int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contract.get(fields.contractCurrencyKey)));
            model.setValue(fields.writeOffCurrAmtKey, currAmount, i);
            model.setValue(fields.writeOffAmtKey, AmountUtils.getOriAmount(currAmount,
                    contract.getBigDecimal(fields.exchangeRateKey), precision, contract.getString(fields.quoteTypeKey)), i);
        }
        model.endInit();
    }

    /**
     * 逐行刷新预付单合同分录的本次核销，对应的费用明细同样按合同编号匹配。按原币核销（writeOffType 为 1）时，本次核销（合同币别）为
     * 币别与合同币别相同的费用明细的核定金额（原币）之和，再换算为单据本位币（精度取单据币别的精度）；否则本次核销（本位币）为费用明细的
     * 核定金额（本位币）之和，再换算为合同币别（精度取合同币别的精度）
     */
    public static void refreshWriteOffAmount(IDataModel model, PrePayContractWriteOffFields fields, String writeOffType) {
        // Only the ORGI_WO value selects original-currency mode; any other value, including null,
        // takes the local-currency path.
        boolean byOri = WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType);
        // The bill currency's precision is used only when converting the original sum to a local
        // amount.
        int billPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
        DynamicObjectCollection contracts = model.getEntryEntity(fields.contractEntryKey);
        DynamicObjectCollection expenses = model.getEntryEntity(fields.expenseEntryKey);
        model.beginInit();
        for (int i = 0; i < contracts.size(); i++) {
            DynamicObject contract = contracts.get(i);
            String contractNo = contract.getString(fields.contractNoKey);
            Long contractCurrency = ErCommonUtils.getPk(contract.get(fields.contractCurrencyKey));
            BigDecimal rate = contract.getBigDecimal(fields.exchangeRateKey);
            String quoteType = contract.getString(fields.quoteTypeKey);
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal currAmount = BigDecimal.ZERO;
            for (DynamicObject expense : expenses) {
                if (contractNo == null || !contractNo.equals(expense.getString(fields.expenseContractNoKey))) {
                    continue;
                }
                if (!byOri) {
                    currAmount = currAmount.add(expense.getBigDecimal(fields.expenseCurrAmtKey));
                } else if (contractCurrency != null
                        && contractCurrency.equals(ErCommonUtils.getPk(expense.get(fields.expenseCurrencyKey)))) {
                    amount = amount.add(expense.getBigDecimal(fields.expenseAmtKey));
                }
            }
            // Only one of the two amounts is summed per mode; the other is derived from it with
            // the row's rate and quote type, so both columns are written from one sum.
            if (byOri) {
                currAmount = AmountUtils.getCurrencyAmount(amount, rate, billPrecision, quoteType);
            } else {
                amount = AmountUtils.getOriAmount(currAmount, rate, AmountUtils.getCurrencyPrecision(contractCurrency), quoteType);
            }
            model.setValue(fields.writeOffAmtKey, amount, i);
            model.setValue(fields.writeOffCurrAmtKey, currAmount, i);
        }
        model.endInit();
    }
}
