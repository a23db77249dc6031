/*
 * The common part of the import stage that writes invoice header rows and invoice item rows into
 * a bill. It holds the bill's data model and the import's flag for the tax of non-deductible
 * invoices, links each item object to the ids of its header row and expense row before any row is
 * written, sets a field only where the bill has it, writes an item value straight onto the row
 * object, and writes what it fills to the invoice import log when the import asks for that log.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 发票导入：生成发票信息分录及发票明细分录的公共部分
 */
public abstract class CreateInvoiceServiceI extends AbstractInvoiceService {

    /** 单据的数据模型 */
    protected IDataModel dataModel;

    /** 是否引入不可抵扣发票的税额，取自引入配置 */
    protected boolean isImportNonDeductionTaxAmount;

    public CreateInvoiceServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.isImportNonDeductionTaxAmount = invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount();
    }

    /**
     * 建立发票明细与其所属发票表头、所归入费用明细的关联：明细指回的表头分录 id 写入明细的所属表头 id，
     * 已有分录 id 的费用明细的 id 写入明细的费用明细 id；没有指回的保持原值
     */
    protected void initRelation() {
        for (InvoiceItemEntryBO item : invoiceContext.getInvoiceItemEntryBOs()) {
            InvoiceEntryBO head = item.getInvoiceEntryBO();
            if (head != null) {
                item.setInvoiceEntryId(head.getEntryId());
            }
            ExpenseEntryBO expense = item.getExpenseEntryBO();
            if (expense != null && expense.getEntryId() != null) {
                item.setExpenseEntryId(expense.getEntryId());
            }
        }
    }

    /**
     * 填写发票信息分录第 rowIndex 行，子类写入各字段；此处记录引入日志
     */
    protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        logEntry(invoiceEntryBO, rowIndex, "生成发票信息");
    }

    /**
     * 填写发票明细分录第 rowIndex 行，子类写入各字段；此处记录引入日志
     */
    protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        logEntry(invoiceItemEntryBO, rowIndex, "生成发票明细");
    }

    /** 给分录第 rowIndex 行的字段赋值，单据没有该字段时不赋值 */
    protected void setValueIfExist(String field, Object value, int rowIndex) {
        if (dataModel.getProperty(field) != null) {
            dataModel.setValue(field, value, rowIndex);
        }
    }

    /** 直接写入发票明细分录行对象（不经数据模型），分录没有该字段时不写 */
    protected void setItemEntryValue(DynamicObject itemEntryDO, String name, Object value) {
        if (itemEntryDO.getDataEntityType().getProperty(name) != null) {
            itemEntryDO.set(name, value);
        }
    }

    /**
     * 引入配置要求输出日志时，把写入第 rowIndex 行的业务对象（JSON）记入发票业务日志
     *
     * @param entryBO  发票表头或发票明细业务对象
     * @param rowIndex 分录行号
     * @param desc     描述
     */
    protected void logEntry(Object entryBO, int rowIndex, String desc) {
        if (!invoiceContext.getInvoiceConfig().isOutLog()) {
            return;
        }
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO,
                dataModel.getDataEntity().getString("billno"), desc + "[" + rowIndex + "]", JSON.toJSONString(entryBO));
    }
}
