/*
 * Names the fields of one bill layout that the invoice code reads and writes: where the expense
 * rows sit (an entry, or a sub-entry under each row of a parent entry), and the keys of their
 * amount, tax, offset, price, currency and expense-item fields. This class gives the layout of the
 * daily and public reimbursement bills (expense rows in expenseentryentity); the trip, checking-pay
 * and withholding layouts change the keys that differ, and each hands out one instance that callers
 * compare by identity.
 */
package kd.fi.er.common.invoice.model.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据的发票映射类型：费用明细所在分录及其各字段标识
 */
public class InvoiceBillMappingType {
    /** 费用明细分录 */
    public String expenseEntityKey = "expenseentryentity";
    /** 费用明细的父分录（费用明细为子分录时） */
    public String expenseParentEntityKey;
    /** 费用项目 */
    public String itemKey = "expenseitem";
    /** 费用项目上的是否抵扣 */
    public String itemOffsetKey = "isoffset";
    /** 是否抵扣 */
    public String offsetKey = "offset";
    /** 是否专票 */
    public String specialKey = "is_special_invoice";
    /** 税额 */
    public String taxAmountKey = "taxamount";
    /** 核定税额 */
    public String approveTaxKey = "approvetax";
    /** 可抵扣税额 */
    public String deductibleTaxKey = "deductibletax";
    /** 不可抵扣（转出）税额 */
    public String inOutAmountKey = "iteminoutamount";
    /** 报销金额 */
    public String amountKey = "expenseamount";
    /** 核定金额 */
    public String approveAmountKey = "expeapproveamount";
    /** 核定金额（本位币） */
    public String curApproveAmountKey = "expeapprovecurramount";
    /** 价税合计 */
    public String priceKey = "price";
    /** 价税合计（本位币） */
    public String curPriceKey = "curprice";
    /** 汇率换算方式 */
    public String quoteTypeKey = "expquotetype";
    /** 费用明细币别 */
    public String entryCurrencyKey = "entrycurrency";
    /** 报销主体 */
    public String companyKey = "company";
    /** 费用承担公司 */
    public String costCompanyKey = "costcompany";

    /**
     * 单据上的全部费用明细行：有父分录时为各父分录行下的行，按父分录行的顺序
     */
    public List<DynamicObject> getAllExpenseEntityEntities(DynamicObject bill) {
        List<DynamicObject> rows = new ArrayList<>();
        if (StringUtils.isNotEmpty(expenseParentEntityKey)) {
            for (DynamicObject parent : bill.getDynamicObjectCollection(expenseParentEntityKey)) {
                rows.addAll(parent.getDynamicObjectCollection(expenseEntityKey));
            }
        } else {
            rows.addAll(bill.getDynamicObjectCollection(expenseEntityKey));
        }
        return rows;
    }

    /**
     * 表单模型上的全部费用明细行
     */
    public List<DynamicObject> getAllExpenseEntityEntities(IDataModel model) {
        return getAllExpenseEntityEntities(model.getDataEntity(true));
    }
}
