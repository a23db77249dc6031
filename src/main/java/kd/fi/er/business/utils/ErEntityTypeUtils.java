/*
 * Classifies bills by entity key through prefix tests, so variant keys that begin with a base key
 * are classed with that base bill. It also maps reimbursement bill keys to their invoice mapping
 * types. The overloads that take a bill or a view resolve the entity key first and then use the
 * string version, so all three give the same answer for the same bill.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;

/**
 * 按单据实体标识判断单据类型；移动端、卡片式等变体的标识以主单据标识开头
 */
public class ErEntityTypeUtils {

    /**
     * Every type test goes through here. A null key is never of any type, and any key starting
     * with the prefix matches.
     */
    private static boolean is(String entityName, String prefix) {
        return entityName != null && entityName.startsWith(prefix);
    }

    public static boolean isDailyReimburseBill(String entityName) {
        return is(entityName, "er_dailyreimbursebill");
    }

    public static boolean isPublicReimburseBill(String entityName) {
        return is(entityName, "er_publicreimbursebill");
    }

    public static boolean isPrePayBill(String entityName) {
        return is(entityName, "er_prepaybill");
    }

    /** 差旅报销单（不含卡片式差旅报销单，见 isCardGridTripReimburseBill） */
    public static boolean isTripReimburseBill(String entityName) {
        return is(entityName, "er_tripreimbursebill");
    }

    /**
     * This also matches keys that extend the international key.
     */
    public static boolean isTripReqBillInter(String entityName) {
        return is(entityName, "er_tripreqbill_inter");
    }

    public static boolean isCardGridTripReimburseBill(String entityName) {
        return is(entityName, "er_tripreimburse_cardgrid");
    }

    /** 出差申请单（不含国际出差申请单，见 isTripReqBillInter） */
    public static boolean isTripReqBill(String entityName) {
        // "er_tripreqbill" is also a prefix of the international key, so that key is excluded
        // explicitly. Other keys starting with "er_tripreqbill" still count.
        return is(entityName, "er_tripreqbill") && !isTripReqBillInter(entityName);
    }

    public static boolean isDailyLoanBill(String entityName) {
        return is(entityName, "er_dailyloanbill");
    }

    public static boolean isWithholdingBill(String entityName) {
        return is(entityName, "er_withholdingbill");
    }

    public static boolean isDailyVehicleBill(String entityName) {
        return is(entityName, "er_dailyvehiclebill");
    }

    public static boolean isCheckingpayBill(String entityName) {
        return is(entityName, "er_checkingpaybill");
    }

    /** 费用申请单 */
    public static boolean isDailyApplyBill(String entityName) {
        return is(entityName, "er_dailyapplybill");
    }

    /** 费用预提单 */
    public static boolean isCostEstimatebill(String entityName) {
        return is(entityName, "er_costestimatebill");
    }

    /** 费用预估单 */
    public static boolean isCostEstimateBill(String entityName) {
        // Delegates to isCostEstimatebill, so both methods accept exactly the same keys.
        return isCostEstimatebill(entityName);
    }

    /** 立项单 */
    public static boolean isApplyProjectBill(String entityName) {
        return is(entityName, "er_applyprojectbill");
    }

    /** 费用报销单或对公报销单 */
    public static boolean isDailyOrPubReimBill(String entityName) {
        // Example: a variant key that starts with "er_publicreimbursebill" returns true here.
        return isDailyReimburseBill(entityName) || isPublicReimburseBill(entityName);
    }

    /** 报销单：费用报销、对公报销、差旅报销（含卡片式） */
    public static boolean isReimBill(String entityName) {
        // Uses the prefix tests above, so variant keys of each of these bills also count as
        // reimbursement bills.
        return isDailyOrPubReimBill(entityName) || isTripReimburseBill(entityName)
                || isCardGridTripReimburseBill(entityName);
    }

    /** 报销单的发票映射类型：费用报销/对公报销（默认映射）或差旅报销 */
    public static boolean isReimBill(InvoiceBillMappingType mappingType) {
        // Compares by reference identity, not equality. A match needs either the shared instance
        // below or the object that the trip mapping getter returns; a separately built but equal
        // mapping object does not match.
        return mappingType == REIM_MAPPING_TYPE
                || mappingType == TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
    }

    /** 费用报销单与对公报销单的发票映射类型 */
    private static final InvoiceBillMappingType REIM_MAPPING_TYPE = new InvoiceBillMappingType();

    /**
     * 单据的发票映射类型：费用/对公报销单为费用明细映射，差旅报销单（含卡片式）为行程明细映射，差旅付款单为核销行映射；
     * 其他单据为 null
     */
    public static InvoiceBillMappingType getInvoiceMappingType(String entityName) {
        // Tested in this order: daily or public reimbursement first, then trip reimbursement, then
        // the checking pay bill. Keys of any other bill get null, so callers must handle a missing
        // mapping.
        if (isDailyOrPubReimBill(entityName)) {
            return REIM_MAPPING_TYPE;
        }
        if (isTripReimburseBill(entityName) || isCardGridTripReimburseBill(entityName)) {
            return TripReimburseInvoiceMappingType.getInvoiceBillMappingType();
        }
        if (isCheckingpayBill(entityName)) {
            return CheckingPayInvoiceMappingType.getInvoiceBillMappingType();
        }
        return null;
    }

    public static InvoiceBillMappingType getInvoiceMappingType(DynamicObject bill) {
        // Uses the name of the bill's entity type as the key, so a null bill cannot be passed.
        return getInvoiceMappingType(bill.getDataEntityType().getName());
    }

    public static InvoiceBillMappingType getInvoiceMappingType(IFormView view) {
        // Uses the view's entity id as the key.
        return getInvoiceMappingType(view.getEntityId());
    }
}
