/*
 * Finds the default collection account of a customer or supplier. It loads the counterparty from
 * cache, scans its bank entries and wraps the first default row in an AccountInfo.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 对公报销的往来单位（客户 bd_customer、供应商 bd_supplier）的收款账户
 */
public class PublicReimbursePayerAcctUtils {

    private PublicReimbursePayerAcctUtils() {
    }

    /**
     * 往来单位的默认银行账户：银行信息分录 entry_bank 中 isdefault_bank 为是的第一行（账号 bankaccount、币别 currency）；
     * 往来单位不存在或没有默认账户时为 null
     *
     * @param payerType 往来单位类型（实体标识 bd_customer / bd_supplier）
     * @param payerId   往来单位
     */
    public static AccountInfo getPayerDefaultInfo(String payerType, Long payerId) {
        // A missing type or id gives null without loading anything.
        if (payerType == null || payerId == null) {
            return null;
        }
        DynamicObject payer = BusinessDataServiceHelper.loadSingleFromCache(payerId, payerType);
        if (payer == null) {
            return null;
        }
        // Rows are scanned in entry order and the first default wins, so any later default rows
        // are ignored.
        for (DynamicObject bank : payer.getDynamicObjectCollection("entry_bank")) {
            if (bank.getBoolean("isdefault_bank")) {
                return new AccountInfo(bank.getString("bankaccount"), bank.getDynamicObject("currency"));
            }
        }
        return null;
    }
}
