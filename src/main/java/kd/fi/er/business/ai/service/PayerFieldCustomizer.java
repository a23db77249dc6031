/*
 * Customizer for the payer F7 field. It copies the payee name, account number and account name
 * into the DTO's extra fields, and adds the bank name when a bank is set.
 */
package kd.fi.er.business.ai.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.ai.service.dto.BaseDataDTO;

/**
 * 收款人（payer，收款人信息 er_payeer）F7 定制：同名收款人靠账户区分，补充收款人名称、银行账号、
 * 账户名称与开户银行
 */
public class PayerFieldCustomizer implements BaseDataFieldCustomizer {

    private static final String FIELD = "payer";

    @Override
    public boolean supports(String f7FieldName) {
        return FIELD.equals(f7FieldName);
    }

    @Override
    public void fillExtFields(DynamicObject baseData, BaseDataDTO dto) {
        // The payername key is read from outpayer. Null values are dropped by putExtField, so
        // missing data leaves that key absent.
        dto.putExtField("payername", baseData.getString("outpayer"));
        dto.putExtField("payeraccount", baseData.getString("payeraccount"));
        dto.putExtField("payeraccountname", baseData.getString("payeraccountname"));
        DynamicObject bank = baseData.getDynamicObject("payerbank");
        if (bank != null) {
            dto.putExtField("payerbank", bank.getString("name"));
        }
    }
}
