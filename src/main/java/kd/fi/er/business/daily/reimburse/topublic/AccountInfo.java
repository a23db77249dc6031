/*
 * Immutable pair of a bank account number and its currency, as returned for a counterparty's
 * default account; both are set once in the constructor.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对公报销往来单位（客户、供应商）的收款账户信息
 */
public class AccountInfo {

    /** 银行账号 */
    private final String account;
    /** 账户币别，可为空 */
    private final DynamicObject currency;

    public AccountInfo(String account, DynamicObject currency) {
        this.account = account;
        this.currency = currency;
    }

    public String getAccount() {
        return account;
    }

    public DynamicObject getCurrency() {
        return currency;
    }
}
