/*
 * Decides input VAT deductibility at two levels. The tax-payer level asks whether the taxpayer
 * type of the bill's tax organisation is allowed by configuration. The invoice level asks whether
 * invoice detail rows carry a deductible flag, and one configuration switch picks which flag is
 * read. The bill, invoice and expense-row checks all reduce to the same per-item test, applied to
 * invoiceitementry rows filtered by their invoice header row id.
 */
package kd.fi.er.business.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;

/**
 * 进项税抵扣的判断
 */
public class InvoiceOffsetUtils {

    /** 配置项 deductible.of.tax.payer.type 为 all 时所有纳税人类型都可抵扣 */
    private static final String ALL = "all";

    /**
     * Static helpers only; no instances.
     */
    private InvoiceOffsetUtils() {
    }

    /**
     * 纳税主体是否可抵扣：纳税主体为费用承担公司（没有时为公司），其纳税人类型（组织的 taxpayertype）在配置项
     * deductible.of.tax.payer.type（逗号分隔的纳税人类型，未配置为 all）中时可抵扣
     */
    public static boolean deductibleOfTaxPayer(Long companyId, Long costCompanyId) {
        // The setting is trimmed and compared ignoring case, so "All" also allows every taxpayer
        // type without loading any organisation.
        String allowed = ErStdConfig.getDeductibleOfTaxPayerType();
        if (ALL.equalsIgnoreCase(allowed.trim())) {
            return true;
        }
        // A cost company id that is null or 0 falls back to the company. Example: company 100 with
        // cost company 0 checks organisation 100.
        Long orgId = costCompanyId == null || costCompanyId == 0L ? companyId : costCompanyId;
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        String taxPayerType = org == null ? null : org.getString("taxpayertype");
        // Spaces are removed before splitting, so "1, 2" gives the types "1" and "2". The type
        // must equal one of them exactly, and a missing organisation or type gives false.
        return taxPayerType != null && Arrays.asList(allowed.replace(" ", "").split(",")).contains(taxPayerType);
    }

    /**
     * 表单上的单据能否抵扣：按报销主体（company）与费用承担公司（costcompany）判断
     */
    public static boolean deductibleOfTaxPayer(IDataModel model) {
        // A form without a company or costcompany field passes null for it instead of reading a
        // field that does not exist.
        Object company = model.getProperty("company") == null ? null : model.getValue("company");
        Object costCompany = model.getProperty("costcompany") == null ? null : model.getValue("costcompany");
        return deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costCompany));
    }

    /**
     * 发票明细是否可抵扣：参数 Invoices.credits（默认是）时取明细抵扣标识 invoiceitemoffset，否则取所属增值税发票的抵扣标识
     * invoicecloudoffset
     */
    public static boolean isInvoiceItemOffset(DynamicObject invoiceItem) {
        // A null item is not deductible. The setting is read on every call, so the chosen flag
        // follows the current configuration.
        return invoiceItem != null && invoiceItem.getBoolean(
                ErStdConfig.getInvoicesCredits() ? "invoiceitemoffset" : "invoicecloudoffset");
    }

    /**
     * 发票明细中有一条可抵扣即可抵扣
     */
    public static boolean isInvoiceOffset(List<DynamicObject> invoiceItems) {
        // A null or empty list gives false.
        return invoiceItems != null && invoiceItems.stream().anyMatch(InvoiceOffsetUtils::isInvoiceItemOffset);
    }

    /**
     * 发票信息行是否可抵扣：其发票明细（invoiceitementry 中 invoiceheadentryid 为该行）有一条可抵扣
     */
    public static boolean isInvoiceOffset(IDataModel model, Long invoiceId) {
        return isInvoiceOffset(model, Collections.singleton(invoiceId));
    }

    /**
     * 这些发票信息行的发票明细中有一条可抵扣
     */
    public static boolean isInvoiceOffset(IDataModel model, Set<Long> invoiceIds) {
        // True as soon as one deductible detail row belongs to one of the given invoice rows.
        return getOffsetInvoiceItem(model.getEntryEntity("invoiceitementry"), invoiceIds).findAny().isPresent();
    }

    /**
     * 所选发票信息行的发票明细是否全部可抵扣（没有明细时为是）
     */
    public static boolean isInvoiceItemAllOffset(DynamicObjectCollection invoiceItems, List<Long> invoiceEntryIds) {
        // allMatch is true for an empty stream, so if no details belong to the selected invoice
        // rows the answer is true.
        return invoiceItems.stream().filter(item -> invoiceEntryIds.contains(item.getLong("invoiceheadentryid")))
                .allMatch(InvoiceOffsetUtils::isInvoiceItemOffset);
    }

    /**
     * 可抵扣的发票明细
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(DynamicObjectCollection invoiceItems) {
        return invoiceItems.stream().filter(InvoiceOffsetUtils::isInvoiceItemOffset);
    }

    /**
     * 某张发票的可抵扣发票明细
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(DynamicObjectCollection invoiceItems, Long invoiceId) {
        return getOffsetInvoiceItem(invoiceItems, Collections.singleton(invoiceId));
    }

    /**
     * 这些发票的可抵扣发票明细
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(DynamicObjectCollection invoiceItems,
            Collection<Long> invoiceIds) {
        // Only deductible rows that also belong to one of the given invoice rows are kept. An
        // empty id collection yields an empty stream.
        return getOffsetInvoiceItem(invoiceItems)
                .filter(item -> invoiceIds.contains(item.getLong("invoiceheadentryid")));
    }

    /**
     * 费用行关联的发票是否可抵扣：按单据当前的关联方式（automapinvoice 为是时取自动关联，否则取手工关联）取该行的发票，
     * 有一张可抵扣即可；没有关联发票时为否
     */
    public static boolean getExpenseRowMapInvoicesOffset(IDataModel model, Long expenseRowId, IFormView view) {
        // Automatic mapping applies only when the form has the automapinvoice field and its value
        // is Boolean TRUE. Anything else uses manual mapping.
        boolean auto = model.getProperty("automapinvoice") != null && Boolean.TRUE.equals(model.getValue("automapinvoice"));
        // Either relation maps an expense row id to the ids of its invoice rows, and it is taken
        // from the model through the key passed to each helper.
        Map<Long, Set<Long>> relation = auto
                ? InvoiceUtils2.autoMapInvoiceMappingInfoCache(model, "autoMapInvoiceMappingInfo")
                : InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(model, "nonAutoMapInvoiceMappingInfo");
        Set<Long> invoiceIds = relation.get(expenseRowId);
        // An expense row with no mapped invoices is not deductible, and no invoice details are
        // scanned for it.
        return invoiceIds != null && !invoiceIds.isEmpty() && isInvoiceOffset(model, invoiceIds);
    }

    /**
     * 单据能否抵扣：按单据的公司（company）与费用承担公司（costcompany）判断
     */
    public static boolean deductibleOfTaxPayer(DynamicObject bill) {
        // Same test as the model overload, but the company and cost company are read from the data
        // package.
        return deductibleOfTaxPayer(ErCommonUtils.getPk(bill.get("company")), ErCommonUtils.getPk(bill.get("costcompany")));
    }
}
