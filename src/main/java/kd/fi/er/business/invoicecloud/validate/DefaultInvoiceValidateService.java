/*
 * Validates an expense bill's invoice entries at submission, or before it as tips, and returns
 * each problem as an InvoiceValidateItem inside an InvoiceValidateResult. The result is pass()
 * when nothing is found and fail(items) otherwise. The amount checks add up expense-side and
 * invoice-side amounts and fail only when expenses exceed invoices by more than the configured
 * difference range. checkBuyerNameAndTaxNo reads the organization's invoice cloud configuration,
 * flags repeated serial numbers, and compares buyer name, tax number and check status according to
 * each rule's check level; it also calls checkDuplicateInvoices, which searches other bills
 * through queryDuplicateInvoices. The serial-number set built during the repeat scan is shared
 * with checkDuplicateInvoices, so that scan must run first.
 */
package kd.fi.er.business.invoicecloud.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.CheckLevel;
import kd.fi.er.business.invoicecloud.cache.model.DuplicateInvoiceDo;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceTitleTax;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateItem;
import kd.fi.er.business.invoicecloud.validate.model.InvoiceValidateResult;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.model.invoice.CheckStatus;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 默认的发票校验服务，结果均以 {@link InvoiceValidateItem} 格式返回，可指定校验错误的级别，按照需求可做修改
 */
public class DefaultInvoiceValidateService implements InvoiceValidateService {

    private final static Log log = LogFactory.getLog(DefaultInvoiceValidateService.class);

    /**
     * Rule codes tag every item so a caller can tell which check produced it. RULE_BUYER_NAME_TAX
     * also tags the missing-config, repeated-serial, already-referenced and failed-check items
     * from checkBuyerNameAndTaxNo.
     */
    private static final String RULE_TOTAL_AMOUNT = "INVOICE_TOTAL_AMOUNT";
    private static final String RULE_CURR_AMOUNT = "INVOICE_CURR_AMOUNT";
    private static final String RULE_UNBIND = "INVOICE_UNBIND";
    private static final String RULE_BUYER_NAME_TAX = "INVOICE_BUYER_NAME_TAX";
    private static final String RULE_ITEM_EQUAL ="INVOICE_ITEM_EQUAL";
    
    //上传发票标准控制（报销查验推送控制）
    private static final String STRICT_CONTROL = CheckLevel.StrictControl.getValue(); // 严格控制
    /**
     * These values are matched case-insensitively against the five check levels read from the
     * invoice cloud configuration.
     */
    private static final String ONLY_SUGGEST = CheckLevel.OnlySuggest.getValue(); // 仅提示
    private static final String NO_CONTROL = CheckLevel.NoControl.getValue(); // 不控制

    /**
     * Fails with a blocking error when the expense total exceeds the invoice total by more than
     * the range from ErStdConfig. Bills without an invoiceentry property, without invoice rows, or
     * whose invoice rows lack the chosen amount field pass.
     */
    @Override
    public InvoiceValidateResult checkTotalAmount(DynamicObject bill, InvoiceBillMappingType billType) {
        if (bill.getDynamicObjectType().getProperty("invoiceentry") == null) {
            return InvoiceValidateResult.pass();
        }
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        if (CollectionUtils.isEmpty(invoices)) {
            return InvoiceValidateResult.pass();
        }
        // The currency record with id 1, read from cache, is the fallback when the bill has no
        // currency value. It is also the display currency when the setting below selects the
        // non-current amount keys.
        QFilter queryFilter = new QFilter("id", "=", 1);
        DynamicObject rmbCurrency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,number,sign,amtprecision", new QFilter[] {queryFilter});
        // 单据上的币别
        DynamicObject curCurrency = ErCommonUtils.getFieldValue(bill, "currency", DynamicObject.class, rmbCurrency);
        // When this setting equals "1", both sides switch together: expenses use
        // billType.approveAmountKey, invoices use poolreimburseamount, and the message is
        // formatted in the id-1 currency. Any other value keeps the current-currency keys and the
        // bill's currency.
        final String invoiceAmountCheck = ErStdConfig.getInvoiceAmountCheck();
        DynamicObject currency = curCurrency;
        String invAmountKey = "poolcurreimburseamount";
        String expAmountKey = billType.curApproveAmountKey;
        // 核查金额取报销金额
        if (StringUtils.equals(invoiceAmountCheck, "1")) {
            expAmountKey = billType.approveAmountKey;
            invAmountKey = "poolreimburseamount";
            currency = rmbCurrency;
        }
        // 开票金额字段不存在，不做发票查验
        if (invoices.get(0).getDynamicObjectType().getProperty(invAmountKey) == null) {
            return InvoiceValidateResult.pass();
        }

        DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntry.isEmpty()) {
            return InvoiceValidateResult.pass();
        }

        // InvoiceUtils returns totals per requested key; only the single key asked for is read
        // back from each map.
        Map<String, BigDecimal> itemMap = InvoiceUtils.itemOfInvoice(bill, billType, Sets.newHashSet(expAmountKey));
        Map<String, BigDecimal> invoiceMap = InvoiceUtils.invoiceInfo(bill, billType, Sets.newHashSet(invAmountKey));
        BigDecimal itemAmount = itemMap.get(expAmountKey);
        BigDecimal invoiceAmount = invoiceMap.get(invAmountKey);
        log.info("单据编号："+bill.getString("billno")+"， 费用"+expAmountKey+"总和： " + itemAmount + "， 发票报销金额总和："+invoiceAmount);
        // Expenses of 1000.00 and invoices of 950.00 give 50.00, which fails when the range is 20
        // and passes when it is 50 or more. A negative difference, where invoices exceed expenses,
        // passes whenever the range is zero or more.
        BigDecimal differAmount = itemAmount.subtract(invoiceAmount);
        // 提交时费用行和发票行超差值控制在允许范围之内
        BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();
        if (differAmount.compareTo(diff) <= 0) {
            return InvoiceValidateResult.pass();
        }
        final String formatStr =
            AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, differAmount);

        String keyName = ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business", new Object[0]);
        String pattern = ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business", new Object[0]);
        // The label and the pattern are separate resources joined before formatting, so the single
        // %s comes from the pattern and receives the formatted difference.
        StringBuilder sb = new StringBuilder(keyName);
        sb.append(pattern);

        final String msg = String.format(sb.toString(), formatStr);
        // 差异金额超过最大允许金额
        final List<InvoiceValidateItem> items = new ArrayList<>(1);
        items.add(InvoiceValidateItem.error(msg, RULE_TOTAL_AMOUNT));
        return InvoiceValidateResult.fail(items);
    }

    /**
     * 校验费用金额合计不超过发票金额合计
     */
    public InvoiceValidateResult checkCurrAmount(DynamicObject bill, InvoiceBillMappingType billType, Long companyId) {
        // Bills flagged as having no invoice, or as needing invoices supplied later, skip the
        // check. Each flag is read only when the bill type declares that property.
        if (bill.getDynamicObjectType().getProperty("noinvoice") != null && bill.getBoolean("noinvoice")
            || bill.getDynamicObjectType().getProperty("needsuppleinvoice") != null
                && bill.getBoolean("needsuppleinvoice")) {
            return InvoiceValidateResult.pass();
        }

        DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntry.isEmpty()) {
            return InvoiceValidateResult.pass();
        }

        // The same "1" switch as in checkTotalAmount chooses the amount keys here, but the
        // currency used for the message is not switched.
        final String invoiceAmountCheck = ErStdConfig.getInvoiceAmountCheck();
        String invAmountKey = "poolcurreimburseamount";
        String expAmountKey = billType.curApproveAmountKey;
        if (StringUtils.equals(invoiceAmountCheck, "1")) {
            expAmountKey = billType.approveAmountKey;
            invAmountKey = "poolreimburseamount";
        }
        DynamicObjectType objType = invoiceEntry.get(0).getDynamicObjectType();
        if (objType.getProperty(invAmountKey) == null) {
            // 本位币金额字段不存在，不做发票查验
            return InvoiceValidateResult.pass();
        }
        // The check is skipped only when every invoice row is marked isexcessreim; a single
        // unmarked row re-enables it for the whole bill.
        if (objType.getProperty("isexcessreim") != null
            && invoiceEntry.stream().allMatch(item -> item.getBoolean("isexcessreim"))) {
            return InvoiceValidateResult.pass();
        }

        final String finalInvAmountKey = invAmountKey;
        // Null invoice amounts are dropped before summing, and an empty or all-null stream yields
        // zero.
        BigDecimal currTotalAmount = invoiceEntry.stream().map(item -> item.getBigDecimal(finalInvAmountKey)).filter(Objects::nonNull)
            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal entryCurrTotal = BigDecimal.ZERO;
        List<DynamicObject> entryEntities = null;
        // The expense side depends on the bill type, compared by identity with each mapping type's
        // instance. Trip bills gather the nested entryentity rows under tripentry, checking-pay
        // bills take the header settleamount, and all others use the bill type's expense entity.
        if (TripReimburseInvoiceMappingType.getInvoiceBillMappingType() == billType) {
            DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");
            // With billkind "1", only the first trip entry's rows are used. Otherwise rows from
            // every trip entry are merged, and entries whose nested collection is null are
            // skipped.
            if ("1".equals(bill.getString("billkind"))) {
                entryEntities = tripentries.get(0).getDynamicObjectCollection("entryentity");
            } else {
                DynamicObjectCollection entities = new DynamicObjectCollection();
                tripentries.forEach(item -> {
                    DynamicObjectCollection collection = item.getDynamicObjectCollection("entryentity");
                    if (collection != null) {
                        entities.addAll(collection);
                    }
                });
                entryEntities = entities;
            }
            // 排除结算方式为2的费用行
            entryEntities = entryEntities == null || entryEntities.isEmpty() ? entryEntities
                : entryEntities.stream().filter(item -> !"2".equals(item.getString("settlementtype")))
                    .collect(Collectors.toList());
        } else if (CheckingPayInvoiceMappingType.getInvoiceBillMappingType() == billType) {
            // For checking-pay bills entryEntities stays null, so this settleamount value survives
            // the summing step below unchanged.
            entryCurrTotal = bill.getBigDecimal("settleamount");
        } else {
            entryEntities = bill.getDynamicObjectCollection(billType.expenseEntityKey);
        }
        if (entryEntities != null && !entryEntities.isEmpty()) {
            final String finalExpAmountKey = expAmountKey;
            // Only rows whose isovercheck flag is set count, and null amounts are dropped. For
            // example, rows of 300 (flagged), 200 (unflagged) and 100 (flagged) give 400. With no
            // rows the total stays zero, or stays settleamount for checking-pay bills.
            entryCurrTotal = entryEntities.stream().filter(item -> item.getBoolean("isovercheck")).map(item -> item.getBigDecimal(finalExpAmountKey)).filter(Objects::nonNull)
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        log.info("单据编号："+bill.getString("billno")+"， 费用核定金额本位币报销总和： " + entryCurrTotal + "， 发票本位币金额总和："+currTotalAmount);
        BigDecimal differAmount = entryCurrTotal.subtract(currTotalAmount);
        // 提交时费用行和发票行超差值控制在允许范围之内
        BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();
        if (differAmount.compareTo(diff) <= 0) {
            return InvoiceValidateResult.pass();
        }

        // The difference is always formatted in the bill's own currency, even when the "1" setting
        // selected the non-current amount keys.
        DynamicObject currency = bill.getDynamicObject("currency");
        final String formatStr =
            AmountFormatsUtil.formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, differAmount);

        // 当前企业超额报销设置
        String tipType = SystemParamterUtil.isExcessReim(companyId);

        // 差异金额超过最大允许金额
        final List<InvoiceValidateItem> items = new ArrayList<>(1);

        // The company's excess-reimbursement setting decides the severity. "2" produces a blocking
        // error that asks the user to modify the bill; any other value produces a warning that
        // asks whether to submit.
        if("2".equals(tipType)){
            String msg = String.format(
                ResManager.loadKDString("整单报销金额超出发票金额（%s），请修改。",
                    "InvoiceUtils_6", "fi-er-business", new Object[] {}),
                formatStr);
            items.add(InvoiceValidateItem.error(msg, RULE_CURR_AMOUNT));
        }else{
            String pattern = ResManager.loadKDString("整单报销金额超出发票金额（%s），是否提交？",
                 "InvoiceUtils_7", "fi-er-business", new Object[] {});
            String msg = String.format(pattern,formatStr);
            items.add(InvoiceValidateItem.warning(msg, RULE_CURR_AMOUNT));
        }

        // Both branches return fail; only the item's level tells the caller whether submission may
        // go on.
        return InvoiceValidateResult.fail(items);
    }

    /**
     * 发票未绑定费用提示
     */
    public InvoiceValidateResult checkUnbindInvoice(DynamicObject bill) {

        // 发票集合
        DynamicObjectCollection invoiceEntrys = bill.getDynamicObjectCollection("invoiceentry");
        // 未关联费用的发票序号
        List<String> noMapInvoiceNo = Lists.newArrayListWithExpectedSize(invoiceEntrys.size());
        // Only rows sourced from the invoice cloud or entered manually must be linked to an
        // expense; rows from other sources are never reported. The source comparison ignores case.
        for (DynamicObject invoiceEntry : invoiceEntrys) {
            // 发票来源
            String invoiceFrom = invoiceEntry.getString("invoicefrom");
            // 手工录入/云发票导入的发票
            if (StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), invoiceFrom)
                    || StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), invoiceFrom)) {
                // 发票金额
                BigDecimal totalAmount = invoiceEntry.getBigDecimal("totalamount");
                // When the zero-amount setting is "0", a row whose total compares equal to zero is
                // exempt from linking. compareTo ignores scale, so 0.00 counts as zero.
                if (StringUtils.equals(ErStdConfig.getInvoiceZeroAmountCreateItem(), "0")
                        && BigDecimal.ZERO.compareTo(totalAmount) == 0) {
                    // "零金额的发票不允许单独分摊"的全局参数:不允许,且当前卡片金额为0，即为合法的，不必判断绑定关系
                    continue;
                }
                // 未关联到费用
                if (InvoiceUtils.getExpenseEntryByInvoiceEntryId(bill, (Long) invoiceEntry.getPkValue()).isEmpty()) {
                    // A row counts as unbound when InvoiceUtils finds no expense entry for its
                    // primary key, and it is reported by its seq value.
                    noMapInvoiceNo.add(invoiceEntry.getString("seq"));
                }
            }
        }
        if (noMapInvoiceNo.isEmpty()) {
            return InvoiceValidateResult.pass();
        }
        // Unbound rows 2 and 5, for example, produce "2,5" inside one error item.
        String noMap = StringUtils.join(noMapInvoiceNo, ",");
        // 第%s行发票未关联费用，请关联后再提交。
        String msg = String.format(
            ResManager.loadKDString("第%s行发票未关联费用，请关联后再提交。", "InvoiceUtils_0", "fi-er-business", new Object[] {}),
            noMap);

        List<InvoiceValidateItem> items = new ArrayList<>(1);
        items.add(InvoiceValidateItem.error(msg, RULE_UNBIND));
        return InvoiceValidateResult.fail(items);
    }

    /**
     * Runs the invoice cloud submission checks, and isTipsBeforeSubmit selects the phase. When
     * true, rules set to only-suggest are reported as warnings and the missing-config and
     * repeated-serial errors are not raised. When false, rules set to strict control are reported
     * as errors. All items collect in one list, and the result fails if any were added.
     */
    public InvoiceValidateResult checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject invoiceOrg, boolean isTipsBeforeSubmit) {
        List<InvoiceValidateItem> items = new ArrayList<>();
        DynamicObjectCollection invoiceEntries = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntries == null || invoiceEntries.isEmpty()) {
            return InvoiceValidateResult.pass();
        }
        List<DynamicObject> invoiceCollection;
        // When the entry type has no invoicefrom property, every row is treated as cloud-sourced;
        // otherwise only rows whose source equals the invoice cloud value are kept. This
        // collection feeds the serial numbers, the duplicate query and the exclusion of the bill's
        // own rows.
        if (invoiceEntries.getDynamicObjectType().getProperty("invoicefrom") == null) {
            invoiceCollection = new ArrayList<>(invoiceEntries);
        } else {
            invoiceCollection = invoiceEntries.stream().filter(invoice -> StringUtils.equals(invoice.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue())).collect(Collectors.toList());
        }
        // The source filter is applied again through InvoiceFrom.equalsFrom, and rows without an
        // invoicefrom property are kept. The list keeps entry order, so repeats are still present.
        List<String> serialNos = invoiceCollection.stream().filter(invoice -> !ErCommonUtils.hasProperties(invoice, "invoicefrom") || InvoiceFrom.InvoiceCloud.equalsFrom(invoice.getString("invoicefrom")))
                .map(invoice -> invoice.getString("serialno"))
                .collect(Collectors.toList());

        //校验发票抬头和税号
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        log.info("校验发票抬头和税号 发票云配置:" + config);

        // Without a configuration for orgId, the remaining checks cannot run. At submit, an error
        // is raised only if cloud-sourced serials exist, and it names the organization by its name
        // property or, when that is blank or absent, by orgId.
        if (config == null) {
            if(!isTipsBeforeSubmit && !serialNos.isEmpty()) {
                String fmt = ResManager.loadKDString(
                        "该单据含有发票云导入的发票，但当前组织“%1$s”未启用发票云配置，无法提交。",
                        "BillSavePlugin_9", "fi-er-opplugin", new Object[] {});
                String name = invoiceOrg != null && invoiceOrg.getDataEntityType().getProperties().get("name") != null
                        ? invoiceOrg.getString("name")
                        : "";
                items.add(InvoiceValidateItem.error(String.format(
                        fmt,
                        StringUtils.defaultIfBlank(name, orgId.toString())
                ), RULE_BUYER_NAME_TAX));
            }
            // Only the missing-config error can be present here, so this always passes in the
            // pre-submit phase.
            return items.isEmpty() ? InvoiceValidateResult.pass() : InvoiceValidateResult.fail(items);
        }

        log.info("【发票云】提交校验 发票序列号："+serialNos);
        // 发票序列号不能重复
        Set<String> seen = new HashSet<>();
        // seen.add returns false on a repeat, so this one pass fills seen with every distinct
        // serial and collects the repeated ones. Serials [A, B, A] give seen {A, B} and
        // dupSerialNos {A}. seen is passed to checkDuplicateInvoices later, so this collect must
        // run before that call.
        Set<String> dupSerialNos = serialNos.stream().filter(serialNo -> !seen.add(serialNo)).collect(Collectors.toSet());
        if(!isTipsBeforeSubmit && !dupSerialNos.isEmpty()) {
            // The message prefers repeated invoice numbers among cloud-sourced rows. If none
            // repeat, for example same serial but different or blank numbers, the repeated serial
            // numbers are shown instead.
            List<String> invoiceNos = invoiceCollection.stream()
                    .map(i -> i.getString("invoiceno")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
            Set<String> set = new HashSet<>(invoiceNos.size());
            Set<String> dup = new HashSet<>(1);
            for (String invoiceNo : invoiceNos) {
                if (!set.add(invoiceNo)) {
                    dup.add(invoiceNo);
                }
            }
            String fmt = ResManager.loadKDString(
                    "该单据发票分录存在重复发票（%1$s），请删除重复发票。",
                    "BillSavePlugin_10", "fi-er-opplugin", new Object[] {});
            items.add(InvoiceValidateItem.error(
                    String.format(
                            fmt,
                            String.join(",", !dup.isEmpty() ? dup : dupSerialNos)
                    ),
                    RULE_BUYER_NAME_TAX));
        }

        // Five independent check levels from the configuration: already referenced, tax number
        // mismatch, buyer name mismatch, personal invoice name, and failed check status.
        final String reimedCtrl = config.getReimedCi();
        final String sameTaxNoCtrl = config.getTaxNumNotMatchCi();
        final String sameTitleCtrl = config.getNameNotMatchCi();
        final String sameNameCtrl = config.getBuyerNameLessEqual5Ci();
        final String checkPassCtrl = config.getCheckNotPassCi();

        //如果本次五种情况均为不控制类型，跳过校验
        boolean allNoControl = NO_CONTROL.equalsIgnoreCase(reimedCtrl)
                && NO_CONTROL.equalsIgnoreCase(sameTaxNoCtrl)
                && NO_CONTROL.equalsIgnoreCase(sameTitleCtrl)
                && NO_CONTROL.equalsIgnoreCase(sameNameCtrl)
                && NO_CONTROL.equalsIgnoreCase(checkPassCtrl);
        // Returning here keeps any repeated-serial error already added, so the result can still
        // fail at submit.
        if(allNoControl){
            return items.isEmpty() ? InvoiceValidateResult.pass() : InvoiceValidateResult.fail(items);
        }

        // Each rule is shown in exactly one phase: only-suggest rules as pre-submit tips,
        // strict-control rules at submit, and no-control rules in neither.
        boolean isShowReimed = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(reimedCtrl) : STRICT_CONTROL.equalsIgnoreCase(reimedCtrl);
        if(isShowReimed) {
            checkDuplicateInvoices(bill, invoiceCollection, invoiceEntries, seen, items, isTipsBeforeSubmit);
        }

        boolean isShowTaxNo = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameTaxNoCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameTaxNoCtrl);
        boolean isShowName = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameTitleCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameTitleCtrl);
        boolean isShowPerson = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameNameCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameNameCtrl);
        boolean checkNotPassCi = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(checkPassCtrl) : STRICT_CONTROL.equalsIgnoreCase(checkPassCtrl);

        // These sets and maps are keyed by invoice number. Two rows sharing a number produce one
        // message, and the later row's buyer name or tax number wins.
        Set<String> invoiceCodePersonList = new HashSet<>(invoiceEntries.size());
        Set<String> invoiceCodeNameList = new HashSet<>(invoiceEntries.size());
        Set<String> invoiceCodeTaxList = new HashSet<>(invoiceEntries.size());
        Set<String> invoiceCodeNameTaxList = new HashSet<>(invoiceEntries.size());
        Set<String> checkNotPassList = new HashSet<>(invoiceEntries.size());
        Map<String,String> invoiceBuyerNameMap = new HashMap<>(invoiceEntries.size());
        Map<String,String> invoiceBuyerTaxNoMap = new HashMap<>(invoiceEntries.size());

        // 发票分录没有ie_validatest字段时，跳过查验状态判断
        boolean hasValidatestProp = invoiceEntries.getDynamicObjectType().getProperty("ie_validatest") != null;
        List<InvoiceTitleTax> titleTaxList = config.getTitleTaxList();
        // Every entry is scanned here, not only cloud-sourced ones. A row whose type is outside
        // the VAT type set is skipped entirely, including the check-status rule.
        for (DynamicObject invoice : invoiceEntries) {
            // invoicetype may be a base-data object read through its number, or a plain string.
            // Any other value leaves the type empty, so the row is skipped.
            Object invoiceTypeObj = invoice.get("invoicetype");
            String invoiceType = "";
            // 发票类型可能为基础资料或字符串
            if(invoiceTypeObj instanceof DynamicObject) {
                if (((DynamicObject) invoiceTypeObj).containsProperty("number")) {
                    invoiceType = ((DynamicObject) invoiceTypeObj).getString("number");
                }
            }else if(invoiceTypeObj instanceof String){
                invoiceType = (String) invoiceTypeObj;
            }
            Set<String> vatInvoice = InvoiceTypeUtils.loadVatInvoiceTypes();
            if (!vatInvoice.contains(invoiceType)) {
                continue;
            }
            String invoiceCode = invoice.getString("invoiceno");
            String personalInvoice = invoice.getString("personalinvoice");
            // 个人发票, 只管控企业名称
            if (StringUtils.equals(personalInvoice, "1")) {
                if(isShowPerson) {
                    if(!NO_CONTROL.equalsIgnoreCase(sameNameCtrl)){
                        invoiceCodePersonList.add(invoiceCode);
                        String buyerName = invoice.getString("buyerorgname");
                        invoiceBuyerNameMap.put(invoiceCode, StringUtils.defaultString(buyerName));
                    }
                }
            } else {
                // sameName and sameTaxNo start true, so a rule that is not shown in this phase
                // never marks a row as mismatched.
                boolean sameName = true;
                String finalBuyerName = "";
                //除去所有不可见字符，以及替换全角小括号
                if(isShowName) {
                    String buyerName = invoice.getString("buyerorgname");
                    // 购买方名称仅由英文字母、空格及[,.!?"'-]组成时不做转换
                    if (null != buyerName && !buyerName.matches("^[a-zA-Z ,.!?\"'-]+$")) {
                        buyerName = buyerName.replaceAll("\\(", "（")
                                .replaceAll("\\)", "）")
                                .replaceAll("[\\s\\p{Z}\\u200B\\u200C\\u200D\\u2060\\uFEFF]+", "")
                                .replaceAll("\\p{Zs}+", "") // 去除所有空白分隔符（包括NBSP等特殊空格）
                                .replaceAll("\\s+", "");
                    }

                    finalBuyerName = buyerName == null ? "" : buyerName;
                    // 任一企业抬头与发票的购买方名称一致即可
                    String matchName = finalBuyerName;
                    // A match needs exact equality with at least one configured title after
                    // trimSpecialSymbols strips the configured ignored characters from that title.
                    // The invoice name itself is not trimmed, and an empty title list always
                    // mismatches.
                    sameName = titleTaxList.stream().anyMatch(
                            t -> StringUtils.equals(matchName, InvoiceUtils.trimSpecialSymbols(config.getIgnoreSpecialChar(), t.getFirmName()))); // 使用从KingdeeInvoiceCloudConfig获取的ignoreSpecialChar特殊符号
                }
                String buyerTaxNo = invoice.getString("buyertaxno");
                //是否包含一样的税号
                boolean sameTaxNo = true;
                if(isShowTaxNo) {
                    // Tax numbers are compared exactly, with no normalization; a null buyer tax
                    // number matches only a null configured number.
                    sameTaxNo = titleTaxList.stream().anyMatch(t -> StringUtils.equals(buyerTaxNo, t.getTaxRegNum()));
                }
                // A row failing both comparisons goes only to the combined list, so it gets one
                // message instead of separate name and tax messages.
                if(!sameTaxNo && !sameName) {
                    invoiceCodeNameTaxList.add(invoiceCode);
                    invoiceBuyerNameMap.put(invoiceCode, finalBuyerName);
                    invoiceBuyerTaxNoMap.put(invoiceCode, StringUtils.defaultString(buyerTaxNo));
                }else {
                    if(!sameTaxNo){
                        invoiceCodeTaxList.add(invoiceCode);
                        invoiceBuyerTaxNoMap.put(invoiceCode, StringUtils.defaultString(buyerTaxNo));
                    }
                    if(!sameName){
                        invoiceCodeNameList.add(invoiceCode);
                        invoiceBuyerNameMap.put(invoiceCode, finalBuyerName);
                    }
                }
            }
            // The check-status rule covers personal and non-personal VAT rows alike, and it runs
            // only when the entry type has ie_validatest.
            if(hasValidatestProp && checkNotPassCi && StringUtils.equals(invoice.getString("ie_validatest"), CheckStatus.NOT_OK.getValue())){
                checkNotPassList.add(invoiceCode);
            }
        }

        // 组装包含所有可能的企业抬头与企业纳税人识别号
        String enterpriseNames = titleTaxList.stream()
                .map(InvoiceTitleTax::getFirmName)
                .filter(StringUtils::isNotBlank)
                .distinct()  // 去重
                .collect(Collectors.joining("/"));  // 用/分隔

        // All distinct non-blank titles and tax numbers are joined with "/" for the messages.
        // Titles X and Y with tax numbers T1 and T1 give "X/Y" and "T1".
        String enterpriseTaxNos = titleTaxList.stream()
                .map(InvoiceTitleTax::getTaxRegNum)
                .filter(StringUtils::isNotBlank)
                .distinct()  // 去重
                .collect(Collectors.joining("/"));

        // The level follows the phase: Warning for pre-submit tips, Error at submit. Each mismatch
        // list gives one item per invoice number, while failed checks are joined into a single
        // item.
        ErrorLevel level = isTipsBeforeSubmit ? ErrorLevel.Warning : ErrorLevel.Error;
        if(!invoiceCodeNameTaxList.isEmpty()) {
            for (String code : invoiceCodeNameTaxList) {
                String msg = String.format(ResManager.loadKDString(
                        "发票“%1$s”购方名称为“%2$s”、税号为“%3$s”，与企业名称“%4$s”及税号“%5$s”不一致。",
                        "ER-D-786683", "fi-er-business", new Object[] {}),
                    code, invoiceBuyerNameMap.getOrDefault(code,""), invoiceBuyerTaxNoMap.getOrDefault(code,""), enterpriseNames, enterpriseTaxNos);
                items.add(new InvoiceValidateItem(level, msg, RULE_BUYER_NAME_TAX));
            }
        }
        if(!invoiceCodeNameList.isEmpty()) {
            for (String code : invoiceCodeNameList) {
                String msg = String.format(ResManager.loadKDString(
                        "发票“%1$s”购方名称为“%2$s”，与企业名称“%3$s”不一致。",
                        "ER-D-867115", "fi-er-business", new Object[] {}),
                    code, invoiceBuyerNameMap.getOrDefault(code,""), enterpriseNames);
                items.add(new InvoiceValidateItem(level, msg, RULE_BUYER_NAME_TAX));
            }
        }
        if(!invoiceCodeTaxList.isEmpty()) {
            for (String code : invoiceCodeTaxList) {
                String msg = String.format(ResManager.loadKDString(
                        "发票“%1$s”购方税号为“%2$s”，与企业税号“%3$s”不一致。",
                        "ER-D-000721", "fi-er-business", new Object[] {}),
                    code, invoiceBuyerTaxNoMap.getOrDefault(code,""), enterpriseTaxNos);
                items.add(new InvoiceValidateItem(level, msg, RULE_BUYER_NAME_TAX));
            }
        }
        if(!invoiceCodePersonList.isEmpty()) {
            for (String code : invoiceCodePersonList) {
                String msg = String.format(ResManager.loadKDString(
                        "个人发票“%1$s”购方名称为“%2$s”，与企业名称“%3$s”不一致。",
                        "ER-D-603751", "fi-er-business", new Object[] {}),
                    code, invoiceBuyerNameMap.getOrDefault(code,""), enterpriseNames);
                items.add(new InvoiceValidateItem(level, msg, RULE_BUYER_NAME_TAX));
            }
        }
        if(!checkNotPassList.isEmpty()){
            items.add(new InvoiceValidateItem(level, String.format(ResManager.loadKDString("发票“%1$s”查验不通过。", "InvoiceUtils_17", "fi-er-business", new Object[] {}),
                String.join("，",checkNotPassList)), RULE_BUYER_NAME_TAX));
        }
        return items.isEmpty() ? InvoiceValidateResult.pass() : InvoiceValidateResult.fail(items);
    }

    /**
     * 报销查验，检查已保存的报销单是否引用以下票据。
     * @param bill 单据
     * @param invoiceCollection 发票集合
     * @param invoiceEntries 发票分录
     * @param seen {@link Set<String>} 序列号集合
     * @param items {@link List<InvoiceValidateItem>}
     * @param isTipsBeforeSubmit 是否 提交前给出提示
     */
    private void checkDuplicateInvoices(DynamicObject bill, List<DynamicObject> invoiceCollection, DynamicObjectCollection invoiceEntries, Set<String> seen, List<InvoiceValidateItem> items, boolean isTipsBeforeSubmit) {
        // 校验发票重复情况
        if(seen.isEmpty()) {
            // An empty seen means there are no cloud serial numbers, so nothing is queried and no
            // items are added.
            return;
        }
        QFilter serialNoFilter = new QFilter("invoiceentry.serialno", "in", seen);
        // The same two filters serve all four bill queries, so rows from bills in statuses A, D or
        // H are never reported.
        QFilter excludeBillStatusFilter = new QFilter("billstatus", "not in", Arrays.asList("A", "D", "H"));
        QFilter[] qFilters = new QFilter[]{serialNoFilter, excludeBillStatusFilter};
        List<DuplicateInvoiceDo> duplicateInvoiceDos = Lists.newArrayList();
        // 查询费用报销单、差旅报销单、对公报销单中的重复发票
        duplicateInvoiceDos.addAll(queryDuplicateInvoices("er_dailyreimbursebill", ResManager.loadKDString(
                "费用报销单",
                "BillSavePlugin_1", "fi-er-opplugin", new Object[]{}), qFilters));
        duplicateInvoiceDos.addAll(queryDuplicateInvoices("er_tripreimbursebill", ResManager.loadKDString(
                "差旅报销单",
                "BillSavePlugin_2", "fi-er-opplugin", new Object[]{}), qFilters));
        duplicateInvoiceDos.addAll(queryDuplicateInvoices("er_publicreimbursebill", ResManager.loadKDString(
                "对公报销单",
                "BillSavePlugin_3", "fi-er-opplugin", new Object[]{}), qFilters));
        duplicateInvoiceDos.addAll(queryDuplicateInvoices("er_tripreimburse_cardgrid", ResManager.loadKDString(
                "国内/国际差旅报销单",
                "BillSavePlugin_6", "fi-er-opplugin", new Object[]{}), qFilters));
        // 查询账单中的重复发票
        QFilter billingPoolFilter = new QFilter("serialno", "in", seen);
        // The billing pool is queried with its own serialno filter and without the bill status
        // filter.
        duplicateInvoiceDos.addAll(BillingPoolUtils.queryDuplicateBillingPool(ResManager.loadKDString("账单", "EM-D-668706", "fi-er-opplugin", new Object[]{}), new QFilter[]{billingPoolFilter}));

        // 传入单据的分录中是否存在来源账单
        if (invoiceEntries.getDynamicObjectType().getProperty("ispool") != null) {
            // This runs only when the entry type has ispool. Pool ids of cloud rows flagged ispool
            // are collected, and any record whose entry id is among the ids returned by
            // queryMultReimBillingPool is removed from the duplicates.
            List<Long> billingPoolIds = invoiceCollection.stream().filter(invoice -> invoice.getBoolean("ispool"))
                    .map(invoice -> invoice.getLong("billingpoolid"))
                    .collect(Collectors.toList());

            // 去掉可多次报销账单的重复记录
            if(!billingPoolIds.isEmpty()) {
                QFilter multReimFilter = new QFilter("id", "in", billingPoolIds);
                Set<Long> multReimBillIds = BillingPoolUtils.queryMultReimBillingPool(new QFilter[]{multReimFilter});
                if(multReimBillIds != null && !multReimBillIds.isEmpty()) {
                    duplicateInvoiceDos.removeIf(dupDo -> multReimBillIds.contains(dupDo.getEntryId()));
                }
            }
        }

        // 返回值滤除自身分录
        Set<Long> invoiceEntryIds = invoiceCollection.stream().map(invoice -> (Long) invoice.getPkValue()).collect(Collectors.toSet());
        // The bill's own cloud-sourced rows are excluded by primary key, so matches that are the
        // current bill's entries are not reported against it.
        List<DuplicateInvoiceDo> filteredDups = duplicateInvoiceDos.stream()
                .filter(v -> !invoiceEntryIds.contains(v.getEntryId()))
                .collect(Collectors.toList());
        if (!filteredDups.isEmpty()) {
            //发票%1$s已被%2$s（%3$s）引用。
            Set<DuplicateInvoiceDo> unique = new HashSet<>(filteredDups);
            // Records are collapsed through a HashSet, so repeats disappear only as far as
            // DuplicateInvoiceDo's equality allows. Each remaining record adds one item with
            // invoice number, bill name and bill number, in the set's iteration order.
            ErrorLevel level = isTipsBeforeSubmit ? ErrorLevel.Warning : ErrorLevel.Error;
            String fmt = ResManager.loadKDString("发票%1$s已被%2$s（%3$s）引用。", "ER-D-373828", "fi-er-business", new Object[]{});
            for (DuplicateInvoiceDo dup : unique) {
                items.add(new InvoiceValidateItem(
                        level,
                        String.format(fmt, dup.getInvoiceNo(), dup.getBillName(), dup.getBillNo()),
                        RULE_BUYER_NAME_TAX));
            }
        }
    }

    /**
     * 查询重复发票
     * @param entityName 单据实体名
     * @param billName 单据名称
     * @param qFilters {@link QFilter[]} 过滤器
     * @return {@link List<DuplicateInvoiceDo>} 重复票据集合
     */
    private List<DuplicateInvoiceDo> queryDuplicateInvoices(String entityName, String billName, QFilter[] qFilters) {
        // Reads bill number, invoice entry id and invoice number under the given filters. Each row
        // becomes one DuplicateInvoiceDo labelled with billName, so a bill that references several
        // matching invoices yields several records.
        DataSet dataSet = QueryServiceHelper.queryDataSet(DefaultInvoiceValidateService.class.getCanonicalName(), entityName, "billno, invoiceentry.id entryid, invoiceentry.serialno serialno, invoiceentry.invoiceno invoiceno, invoiceentry.invoicecode invoicecode", qFilters, null);
        List<DuplicateInvoiceDo> result = Lists.newArrayList();
        try {
            for (Row row : dataSet) {
                DuplicateInvoiceDo dupDo = new DuplicateInvoiceDo();
                dupDo.setBillNo(row.getString("billno"));
                dupDo.setEntryId(row.getLong("entryid"));
                dupDo.setBillName(billName);
                dupDo.setInvoiceNo(row.getString("invoiceno"));
                result.add(dupDo);
            }
        } finally {
            dataSet.close();
        }
        return result;
    }

    /**
     * Adds a non-blocking warning when any invoice row has invoiceitemequal unset and its
     * invoicetype string is in the proforma type set. Bills without the entry, with no rows, or
     * whose entry lacks that property pass.
     */
    public InvoiceValidateResult checkInvoiceItemEqual(DynamicObject bill) {
        if (!bill.containsProperty("invoiceentry")) {
            return InvoiceValidateResult.pass();
        }
        DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntry.isEmpty()) {
            return InvoiceValidateResult.pass();
        }
        //不存在该属性时不校验
        if (invoiceEntry.getDynamicObjectType().getProperty("invoiceitemequal") == null) {
            return InvoiceValidateResult.pass();
        }
        Set<String> proformaInvoiceTypes = InvoiceTypeUtils.loadProformaInvoiceTypes();
        // A single matching row is enough, and the warning text is the same however many rows
        // match.
        List<DynamicObject> notEqualsList = invoiceEntry.stream().filter(invoice -> !invoice.getBoolean("invoiceitemequal") && proformaInvoiceTypes.contains(invoice.getString("invoicetype"))).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(notEqualsList)){
            return InvoiceValidateResult.pass();
        }
        //发票头价税合计与发票明细含税金额的汇总不相等，可能影响报销费用明细金额，是否提交？
        final String msg = ResManager.loadKDString("发票头价税合计与发票明细含税金额的汇总不相等，可能影响报销费用明细金额，是否提交？",
                "EM-D-873743", "fi-er-opplugin", new Object[] {});
        final List<InvoiceValidateItem> items = new ArrayList<>(1);
        items.add(InvoiceValidateItem.warning(msg, RULE_ITEM_EQUAL));
        return InvoiceValidateResult.fail(items);
    }
}
