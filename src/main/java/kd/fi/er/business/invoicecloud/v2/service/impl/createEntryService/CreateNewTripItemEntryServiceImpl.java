/*
 * Shared base for stages that write expense rows under the trip rows of a travel reimbursement
 * bill. It takes the bill's data model from the context view at construction. genExpenseItemEntry
 * fills one existing row from an expense business object and appends that row's id to
 * expenseEntryIds in call order. The helpers read or write a field only where the bill defines it,
 * trim city names, and narrow same-name travellers by the last four characters of their ID
 * numbers.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销单引入发票时生成行程费用明细（entryentity，在行程 tripentry 之下）的公共部分：
 * 由费用明细业务对象填一行明细，按字段是否存在取值、赋值，城市名称与同名出差人的处理。
 */
public abstract class CreateNewTripItemEntryServiceImpl extends AbstractInvoiceService {

    /** 单据的数据模型 */
    protected IDataModel dataModel;

    /** 本次生成的费用明细分录 id，按生成顺序 */
    protected List<Long> expenseEntryIds = new ArrayList<>(8);

    public CreateNewTripItemEntryServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.dataModel = invoiceContext.getView().getModel();
    }

    /**
     * 由费用明细业务对象填写行程 tripIndex 下第 rowIndex 行费用明细：分录 id 取业务对象的 entryId（没有时生成一个并写回业务对象，
     * 发票与费用的关联行指向它），费用项目，原币与本位币的报销金额、核定金额均为其发票明细价税合计之和，税额为明细税额之和，
     * 发票号码为各发票号码去重后以逗号连接，来源为发票云；有发票币别时写入明细币别
     */
    protected void genExpenseItemEntry(InvoiceContext context, ExpenseEntryBO expenseEntryBO, int rowIndex, int tripIndex) {
        // Nothing is written when no row exists at these indices, and no id is recorded.
        DynamicObject row = dataModel.getEntryRowEntity("entryentity", rowIndex, tripIndex);
        if (row == null) {
            return;
        }
        Long entryId = expenseEntryBO.getEntryId();
        // Both null and zero mean no id yet; writing the new id back keeps the business object and
        // the row in step.
        if (entryId == null || entryId == 0L) {
            entryId = DB.genLongId("t_er_tripreimentry");
            expenseEntryBO.setEntryId(entryId);
        }
        row.set("id", entryId);

        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // The linked set drops repeated invoice numbers while keeping first-seen order; for
        // example, items from invoices A, B, A give "A,B".
        Set<String> invoiceNos = new LinkedHashSet<>(4);
        for (InvoiceItemEntryBO item : expenseEntryBO.getInvoiceItemEntryVOs()) {
            // Null amounts and taxes add zero; for example, items of 100 and 50.5 set all four
            // amount fields to 150.5.
            amount = amount.add(item.getTotalAmount() == null ? BigDecimal.ZERO : item.getTotalAmount());
            tax = tax.add(item.getInvoiceItemTaxAmout() == null ? BigDecimal.ZERO : item.getInvoiceItemTaxAmout());
            InvoiceEntryBO invoice = item.getInvoiceEntryBO();
            if (invoice != null && StringUtils.isNotBlank(invoice.getInvoiceNo())) {
                invoiceNos.add(invoice.getInvoiceNo());
            }
        }
        Long currencyId = context.getInvoiceConfig().getInvoiceCurrencyId();
        // A zero currency id counts as unset and leaves the row's currency untouched.
        if (currencyId != null && currencyId != 0L) {
            dataModel.setValue("entrycurrency", currencyId, rowIndex, tripIndex);
        }
        dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex, tripIndex);
        for (String field : new String[]{"orientryamount", "entryamount", "orientryappamount", "entryappamount"}) {
            dataModel.setValue(field, amount, rowIndex, tripIndex);
        }
        dataModel.setValue("taxamount", tax, rowIndex, tripIndex);
        dataModel.setValue("invoiceno_entry", String.join(",", invoiceNos), rowIndex, tripIndex);
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex, tripIndex);
        // Recorded only after every field is set, so the list holds ids of filled rows only.
        expenseEntryIds.add(entryId);
    }

    /** 单据头字段的值，单据没有该字段时为 null */
    protected Object getValueIfExist(String field) {
        // A null from getProperty means the model has no such field, so getValue is not called.
        return dataModel.getProperty(field) == null ? null : dataModel.getValue(field);
    }

    /** 分录第 rowIndex 行字段的值，单据没有该字段时为 null */
    protected Object getValueIfExist(String field, int rowIndex) {
        return dataModel.getProperty(field) == null ? null : dataModel.getValue(field, rowIndex);
    }

    /** 给分录第 rowIndex 行的字段赋值，单据没有该字段时不赋值 */
    protected void setValueIfExist(String field, Object value, int rowIndex) {
        if (dataModel.getProperty(field) != null) {
            dataModel.setValue(field, value, rowIndex);
        }
    }

    /**
     * 用于匹配行政区划的城市名称：去掉前后空白与末尾的“市”，如“上海市”为“上海”；空值原样返回
     */
    protected String subStringCity(String city) {
        if (city == null) {
            return null;
        }
        String name = city.trim();
        // Only one trailing character is removed; for example, " 上海市 " becomes 上海, and a name
        // without it is only trimmed.
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * 同名出差人的处理：同一姓名对应多个人员时，用发票上该乘客的证件号后四位去比人员证件号（idcard）的后四位，
     * 比得上的保留、其余同名人员去掉；比不上（或发票没有证件号）时同名人员都保留
     *
     * @param userObjs        按姓名取到的人员
     * @param invoiceEntryBOs 本行程带证件号的发票
     * @return 处理后的人员（新列表）
     */
    protected List<DynamicObject> resolveSameNameTraveler(List<DynamicObject> userObjs, List<InvoiceEntryBO> invoiceEntryBOs) {
        // Works on a copy, so the caller's list is unchanged, and names held by a single person
        // are left alone.
        List<DynamicObject> result = new ArrayList<>(userObjs);
        Map<String, List<DynamicObject>> userMap = userObjs.stream().collect(Collectors.groupingBy(u -> u.getString("name")));
        for (Map.Entry<String, List<DynamicObject>> entry : userMap.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }
            String userName = entry.getKey();
            // Passengers are compared by exact name, and invoices without an ID number add
            // nothing.
            Set<String> idCards = invoiceEntryBOs.stream()
                    .filter(bo -> userName.equals(bo.getPassengerName()) && StringUtils.isNotEmpty(bo.getCustomerIDNumber()))
                    .map(bo -> lastFour(bo.getCustomerIDNumber()))
                    .collect(Collectors.toSet());
            Set<Object> matched = new HashSet<>(4);
            for (DynamicObject user : entry.getValue()) {
                String idCard = user.getString("idcard");
                if (StringUtils.isNotEmpty(idCard) && idCards.contains(lastFour(idCard))) {
                    matched.add(user.getPkValue());
                }
            }
            // When no user matches, all same-name users stay. For example, two users whose ID
            // numbers end 1234 and 5678, with an invoice ending 5678, leave only the second.
            if (!matched.isEmpty()) {
                result.removeIf(u -> userName.equals(u.getString("name")) && !matched.contains(u.getPkValue()));
            }
        }
        return result;
    }

    private static String lastFour(String value) {
        // Values of four characters or fewer are used whole.
        return value.length() > 4 ? value.substring(value.length() - 4) : value;
    }
}
