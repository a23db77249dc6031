/*
 * Keeps the amount fields of expense, prepayment, public reimbursement and daily loan bills
 * consistent with their linked contracts, projects, invoices and write-off rows, and resets payee
 * and supplier fields when their scope changes. Form-side methods read and write through an
 * IDataModel and often wrap writes in beginInit/endInit so that their own setValue calls do not
 * fire change handlers again. Other methods work on loaded DynamicObject bills: they sum amounts
 * from related bills through BusinessDataServiceHelper and QueryServiceHelper, and some save the
 * related bills back. Many allocations follow one pattern: a total is handed out across entry rows
 * in order, each row capped by its own limit, until the total runs out. Conversions between bill
 * currency and contract currency go through AmountUtils using the row's exchange rate, quote type
 * and the precision of a currency.
 */
package kd.fi.er.business.pub;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc : 单据相关工具类
 */
public class PublicBillUtil {
    /**
     * Maps a payer-type key held on the bill header to the payer type written on the first
     * account-entry row; bos_user becomes er_payeer and the other three keys map to themselves.
     * Only refreshAccountEntry reads it. A key not in the map gives null.
     */
    public static final Map<String, String> PAYERTYPE;

    static {
        // The map is filled in a local map first and then wrapped as unmodifiable, so the shared
        // static value can't be changed after class initialisation.
        Map<String, String> temp = new HashMap<>();
        temp.put("bd_supplier", "bd_supplier");
        temp.put("bd_customer", "bd_customer");
        temp.put("bos_user", "er_payeer");
        temp.put("cas_othercontactunit", "cas_othercontactunit");
        PAYERTYPE = Collections.unmodifiableMap(temp);
    }

    /**
     * Used only by closebill, which logs the amounts of each project or contract before it
     * reverses them.
     */
    private static Log logger = LogFactory.getLog(PublicBillUtil.class);

    /**
     * 根据开票单位名称获取匹配的供应商（优先按创建组织匹配、其次按基础资料控制策略匹配）
     *
     * @param model            数据模型
     * @param makeoutCompName 开票单位名称
     * @return bd_supplier实体
     */
    public static DynamicObject getSupplier(IDataModel model, String makeoutCompName) {
        // The company field must be set; a null value throws on getPkValue. The reporting company
        // is also what the system parameter is read for, even when the lookup itself is scoped by
        // the cost company.
        DynamicObject applierCompany = (DynamicObject) model.getValue("company");
        Long companyId = (Long) applierCompany.getPkValue();
        // Any parameter value other than "1" or "2", null included, leaves company null, so the
        // method returns null and no supplier is looked up.
        String publicCurrentUnit = SystemParamterUtil.getPublicCurrentUnit(companyId);
        DynamicObject company;
        if ("1".equals(publicCurrentUnit)) {
            //1-成本归属公司
            company = (DynamicObject) model.getValue("costcompany");
        } else if ("2".equals(publicCurrentUnit)) {
            //2-报账单位本身
            company = applierCompany;
        } else {
            company = null;
        }

        if (company == null) {
            return null;
        }
        //优先查询归属组织的供应商
        QFilter qFilter1 = new QFilter("createorg", "=", company.getPkValue());
        qFilter1.and(new QFilter("name", "=", makeoutCompName));
        qFilter1.and(new QFilter("enable", "=", "1"));
        qFilter1.and(new QFilter("status", "=", "C"));
        DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier", "id,number,name", new QFilter[]{qFilter1});
        if (bd_supplier != null) {
            return bd_supplier;
        }
        //其次查询基础资料和公共供应商
        QFilter qFilter = new QFilter("name", "=", makeoutCompName);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) company.getPkValue()));
        qFilter.and(new QFilter("status", "=", "C"));
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id,number,name,createorg", new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(suppliers)) {
            return null;
        }
        // Among the second-pass matches, a row whose createorg equals the company is preferred;
        // otherwise the first row returned wins. For example, two matches both created by other
        // organisations give back suppliers.get(0).
        Optional<DynamicObject> byCreateOrg = suppliers.stream().filter(s -> Objects.equals(ErCommonUtils.getPk(s.get("createorg")), ErCommonUtils.getPk(company))).findFirst();
        return byCreateOrg.orElseGet(() -> suppliers.get(0));
    }

    /**
     * 清除收款对象id
     * @param model
     */
    public static void deleteBillpayerid( IDataModel model) {
        //收款对象类型不是供应商时不处理
        if(!StringUtils.equals("bd_supplier", model.getValue("billpayertype").toString())){
            return;
        }
        // This point is reached only when the payer type is bd_supplier. billpayertype must be
        // non-null, because toString is called on it before the comparison.
        DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
        if(billpayerid==null){
            return;
        }

        // The payer's localised name is compared with the makeoutcompname of every invoice row.
        // One equal row keeps the payer. An empty invoice entry never matches, so the payer is
        // cleared.
        String billpayeridName = billpayerid.getLocaleString("name").toString();
        DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
        for (int index = 0 ; index < invoiceentry.size() ; index++) {
            if(StringUtils.equals(billpayeridName, (String)model.getValue("makeoutcompname",index))){
                return;
            }
        }
        //如果没有匹配到说明没被引用，可以清掉
        model.setValue("billpayerid",null);
    }

    /**
     * 是否总部视图
     * @param model
     */
    public static boolean  isHeadUnit( IDataModel model) {
        // A missing company is looked up as id 0 rather than skipped, so the parameter read always
        // runs.
        DynamicObject company = (DynamicObject) model.getValue("company");
        UnitShowTypeEnum unitShowType = SystemParamterUtil.getUnitShowTypes(company == null ? Long.valueOf(0) : (Long) company.getPkValue());
        return UnitShowTypeEnum.HEAD == unitShowType;
    }

    /**
     * 总部视图，第一行修改时同步到对应字段
     * @param rowIndex
     */
    public static void setHeadUnit( int rowIndex, IFormView view, Object newValue, String key) {
        IDataModel model = view.getModel();
        // Init mode suppresses property-change events, so writing the mirror field here does not
        // make its handler call back into this method.
        model.beginInit();

        // Only a change to the first entry row is copied to the header. Edits to later rows leave
        // the header alone.
        if (rowIndex == 0) {
            //只有第一行修改时同步
            model.setValue(getProp(key), newValue);
            view.updateView(getProp(key));
        }

        model.endInit();
    }

    /**
     * Maps header and entry field names in both directions: entrywlunit and wlunit, entrywltype
     * and wltype. Any other key gives an empty string.
     */
    public static String getProp( String key) {
        String prop;
        switch (key) {
            case "entrywlunit":
                prop = "wlunit";
                break;
            case "entrywltype":
                prop = "wltype";
                break;
            case "wltype":
                prop = "entrywltype";
                break;
            case "wlunit":
                prop = "entrywlunit";
                break;
            default:
                prop = "";
        }
        return prop;
    }

    /**
     * 检查导入校验的业务分类，如果传入，则不为空并且可用
     * @param dataMap
     */
    public static String checkProjecttype(Map<String, Object> dataMap) {
        // dataMap holds one imported row. projecttype, when present, is a JSON object whose number
        // identifies an er_projecttype record. The result is an error message, or null when the
        // field is absent or valid.
        JSONObject projectType = (JSONObject) dataMap.get("projecttype");
        if (projectType != null) {
            String projectTypeNumber = projectType.getString("number");
            // Only id, the expense items of the entry rows and the enable flag are loaded, through
            // the cached loader, filtered by the imported number.
            DynamicObject projectTypeDy = BusinessDataServiceHelper.loadSingleFromCache("er_projecttype",
                    "id,entryentity.expenseitem,enable", new QFilter[] { new QFilter("number", "=", projectTypeNumber) });
            if (projectTypeDy == null) {
                return String.format(ResManager.loadKDString("编码为%s的业务分类不存在。",
                        "ErPubBillInitImportBaseHandle_16", "fi-er-opplugin"), projectTypeNumber);
            } else if ("0".equals(projectTypeDy.get("enable"))) {
                //校验业务分类是否可用
                return String.format(ResManager.loadKDString("编码为%s的业务分类不可用。",
                        "ErPubBillInitImportBaseHandle_23", "fi-er-opplugin"), projectTypeNumber);
            } else {
                // On success the expense-item numbers of the project type's rows are put back into
                // dataMap under projectTypeExpItemNumbers. Nothing is added when the type has no
                // rows, and null is still returned.
                DynamicObjectCollection entryentity = projectTypeDy.getDynamicObjectCollection("entryentity");
                if (!entryentity.isEmpty()) {
                    List<String> entryExpItemNumbers = entryentity.stream().map(e -> ((DynamicObject)e).getString("expenseitem.number")).collect(Collectors.toList());
                    if (!entryExpItemNumbers.isEmpty()) {
                        dataMap.put("projectTypeExpItemNumbers", entryExpItemNumbers);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 公共报账单合同核销：框架合同且非下推生成时按费用明细汇总核销金额并重算预付追回，
     * 否则刷新合同核销金额并重算发票金额和预付追回
     * @param model
     */
    public static void writeOffContract( IDataModel model, PublicContractWriteOffFields fields) {
        // frameworkcontract is unboxed in the condition below, so it must not be null. ispush on
        // this bill is a string and is compared with "true".
        Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
        String ispush = (String) model.getValue("ispush");
        String isRelatedContractAmount = ErStdConfig.getReimbursementRelatedContractAmount();
        //框架合同且非下推生成，按费用明细汇总核销金额
        if (frameworkcontract && !"true".equals(ispush) && model.getEntryRowCount("contractentry") > 0) {
            // Framework-contract path. The write-off is the sum of expeapprovecurramount over all
            // expense rows and is written only to contract row 0. For example, rows of 100 and 50
            // with curproxyamt 10 and 0 give 140 under setting "2", and 150 otherwise.
            DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
            BigDecimal expeapprovecurramount = expcoll.stream()
                    .map(e -> (BigDecimal) e.get("expeapprovecurramount"))
                    .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency");

            //关联合同金额维度为[2.按本次申请金额]时，扣除分摊代垫金额
            if ("2".equals(isRelatedContractAmount)) {
                BigDecimal curproxyamttotal = expcoll.stream().map(e -> (BigDecimal) e.get("curproxyamt"))
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                expeapprovecurramount = expeapprovecurramount.subtract(curproxyamttotal);
            }

            // The bill-currency total is turned into the contract currency with the header
            // contract rate, quote type and the amtprecision of contractexpcurrency.
            // contractexpcurrency must be set, or getInt throws.
            BigDecimal expeapproveamount = AmountUtils.getOriAmount(expeapprovecurramount,
                    (BigDecimal) model.getValue("contractexpchangerate"),
                    contractexpcurrency.getInt("amtprecision"),
                    (String) model.getValue("contractexpquotetype"));

            // Both write-off fields and the recovery fields are written in init mode, so the
            // amount-change handlers of contract row 0 do not run in between.
            model.beginInit();
            model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);
            model.setValue("contractwriteoff", expeapproveamount, 0);

            //重新计算预付追回
            DynamicObjectCollection accounts = model.getEntryEntity("accountentry");
            // The prepayment recovery of row 0 is rebuilt from the total receiveamount of all
            // account rows. For example, 80 and 20 give 100 in bill currency, converted to the
            // contract currency for contractreimamount. With no account rows the recovery fields
            // keep their values.
            if (accounts.size() > 0) {
                BigDecimal currReceiveAmt = BigDecimal.ZERO;
                for (DynamicObject account : accounts) {
                    currReceiveAmt = currReceiveAmt.add(account.getBigDecimal("receiveamount"));
                }

                BigDecimal receiveAmt = AmountUtils.getOriAmount(currReceiveAmt,
                        (BigDecimal) model.getValue("contractexpchangerate"),
                        contractexpcurrency.getInt("amtprecision"),
                        (String) model.getValue("contractexpquotetype"));

                model.setValue("contractreimamount", receiveAmt, 0);
                model.setValue("contractcurrreimamhttount", currReceiveAmt, 0);
            }
            model.endInit();
        } else {
            // Non-framework or pushed bills: ContractUtil recomputes the write-off of each row
            // first. Invoice amounts and recovery are then allocated against those fresh
            // write-offs, so this order must stay.
            ContractUtil.refreshWriteOffAmount(model, fields);
            DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
            if (contracts.size() > 0) {
                //重新计算合同发票金额
                calContractInvoiceAmount(model);
                // 重新核销预付追回
                calContractPayedAmount(model);
            }
        }
    }

    /**
     * 刷新合同本次核销 - 币别
     *
     * @param model
     * @param oriAmount 合同本次核销
     *
     */
    public static void refreshContractCurrWriteAmount(IDataModel model, BigDecimal oriAmount, int rowIndex) {
        // A missing rate becomes zero and a missing quote type becomes "0" before conversion. The
        // method returns without writing when the row has no contract currency.
        BigDecimal changeRate = model.getValue("contractexpchangerate",rowIndex)==null?BigDecimal.ZERO:(BigDecimal)model.getValue("contractexpchangerate",rowIndex);
        String quoteType = (String)ObjectUtils.defaultIfNull((String)model.getValue("contractexpquotetype",rowIndex),"0");
        DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency",rowIndex);
        if(null == expCurrency){
            return ;
        }
        // The contract currency's precision is used only when the bill has no currency. Otherwise
        // the bill currency's precision sets the scale of the converted amount.
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));
        int curPrecision = precision;

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            curPrecision = AmountUtils.getCurrencyPrecision(currency.getPkValue());
        }
        //核销币别换算
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(oriAmount, changeRate, curPrecision, quoteType);
        model.setValue("contractcurrwriteoff", currencyAmount, rowIndex);
    }

    /**
     * 重新计算合同分录发票金额
     *
     * @param model
     */
    public static void calContractInvoiceAmount(IDataModel model) {
        // Forms with no contractentry property are left alone, so the method can be called from
        // any bill type.
        if(!ErCommonUtils.hasProperties(model, "contractentry")){
            return;
        }
        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
        if (contracts.size() <= 0) {
            return;
        }

        //发票金额清零
        for (int index = 0; index < contracts.size(); index++) {
            model.setValue("entryinvoiceamount", BigDecimal.ZERO, index);
        }

        //获取单据本位币精度
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Every invoice amount is converted to the bill currency at this one precision, whatever
        // the invoice currency.
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
        DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
        BigDecimal invoiceCurrAmount = BigDecimal.ZERO;

        // Exchange-rate lookups are cached in ThreadCache per source currency id, so invoices in
        // the same currency query once. A null invoice currency is never cached and gets the empty
        // map from getChangeRate each time.
        String exchangeRateCacheKeyPrefix = "calContractInvoiceAmount_exchangeRate_";
        for (int index = 0; index < invoices.size(); index++) {
            DynamicObject invoice = (DynamicObject) invoices.get(index);

            DynamicObject entryCurr = invoice.getDynamicObject("invoicecurrency");
            BigDecimal entryAmount = invoice.getBigDecimal("totalamount");

            //查询汇率
            Map<String, Object> changeMap;
            if (entryCurr != null) {
                Long srcCurrencyId = (Long) entryCurr.getPkValue();
                String cacheKey = exchangeRateCacheKeyPrefix + srcCurrencyId;
                Object cached = ThreadCache.get(cacheKey);
                if (cached != null) {
                    changeMap = (Map<String, Object>) cached;
                } else {
                    changeMap = getChangeRate(model, entryCurr);
                    ThreadCache.put(cacheKey, changeMap);
                }
            } else {
                changeMap = getChangeRate(model, entryCurr);
            }
            // An empty rate map (missing currency or company) falls back to quote type "0" and
            // rate 1, so the invoice amount passes through unchanged apart from scale.
            String quoteType = (String) ObjectUtils.defaultIfNull(changeMap.get("quoteType"), "0");
            BigDecimal exchangeRate = (BigDecimal) ObjectUtils
                    .defaultIfNull(changeMap.get("exchangeRate"), BigDecimal.ONE);

            //发票金额换算为单据本位币
            BigDecimal entryCurrAmount = AmountUtils.getCurrencyAmount(entryAmount, exchangeRate, precision, quoteType);

            invoiceCurrAmount = invoiceCurrAmount.add(entryCurrAmount);
        }

        // Nothing is allocated when the converted invoice total is zero or negative. Every row
        // then keeps the zero written above.
        if (invoiceCurrAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        //遍历合同明细，前面的核销信息分摊完了再分摊后面的
        for (int index = 0; index < contracts.size(); index++) {
            DynamicObject contract = (DynamicObject) contracts.get(index);

            BigDecimal currWriteAmount = (BigDecimal) contract.getBigDecimal("contractcurrwriteoff");

            if (index == contracts.size() - 1) {
                //最后一行
                model.setValue("entryinvoiceamount", invoiceCurrAmount, index);
                break;
            }

            // When one row's write-off exceeds what is left, for example 400 against 300, that row
            // takes all 300 and the later rows stay zero.
            if (currWriteAmount.compareTo(invoiceCurrAmount) > 0) {
                //当前核销大于剩余金额，全部分摊给当前核销，后面核销的就不用再分摊了
                model.setValue("entryinvoiceamount", invoiceCurrAmount, index);
                break;
            }

            //当前核销小于剩余金额，全部分摊给当前核销
            model.setValue("entryinvoiceamount", currWriteAmount, index);

            invoiceCurrAmount = invoiceCurrAmount.subtract(currWriteAmount);
        }
    }

    /**
     * 获取原币币别和报销单本位币的汇率信息
     *
     * @param model
     * @param oriCurrency 原币币别
     * @return
     */
    private static Map<String, Object> getChangeRate(IDataModel model, DynamicObject oriCurrency) {
        // Reads the bill currency, company and cost company. The cost company may be null and is
        // passed through as it is.
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        //原币币别、本位币币别、公司都不为空，才会查汇率
        if (oriCurrency == null || currency == null || company == null) {
            // An empty map here makes calContractInvoiceAmount use rate 1 and quote type "0".
            return new HashMap<>(2);
        }

        //获取原币到目的币别的汇率
        Long srcCurrencyId = (Long) oriCurrency.getPkValue();
        Long targetCurrencyId = (Long) currency.getPkValue();

        // The rate is resolved from the system parameters for the company's primary key, between
        // source and bill currency, as of the bill's bizdate.
        return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), costCompany,
                srcCurrencyId, targetCurrencyId, model, model.getValue("bizdate"), 3);
    }

    /**
     * 转预付报账单，费用明细会关联预付，后台需要补录合同核销信息的预付金额
     *
     * @param model
     */
    public static void handlePrePayContract( IDataModel model, IFormView view) {

        // Collects the write-off rows whose source bill type is er_prepaybill. srcbilltype must be
        // non-null on every row, because equals is called on it.
        DynamicObjectCollection entity = model.getEntryEntity("writeoffmoney");
        DynamicObjectCollection pres = new DynamicObjectCollection();
        for (int index = entity.size() - 1; index >= 0; index--) {
            DynamicObject pre = (DynamicObject) entity.get(index);
            if (pre.getString("srcbilltype").equals("er_prepaybill")) {
                pres.add(pre);
            }
        }
        // Non-positive and null ids are dropped. Duplicates fold into the sets, so each prepay
        // bill is loaded only once.
        Set<Long> preIds = pres.stream().map(p -> p.getLong("sourcebillid")).filter(v -> v != null && v > 0).collect(Collectors.toSet());
        Set<Long> preEntryIds = pres.stream().map(p -> p.getLong("srcofsrcentryid")).filter(v -> v != null && v > 0).collect(Collectors.toSet());
        DynamicObjectCollection preEntries = new DynamicObjectCollection();
        for (Long billId : preIds) {
            // Each referenced prepay bill is fully loaded with its own call. Only its expense
            // entries whose primary key appears among the write-off rows' srcofsrcentryid values
            // are kept.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "er_prepaybill");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject entry : entries) {
                if (preEntryIds.contains(entry.getPkValue())) {
                    preEntries.add(entry);
                }
            }
        }
        //计算合同已预付金额
        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
        // For each contract row, entrycurrprepayedamount is the sum of expeapprovecurramount of
        // the kept prepay entries whose wbsrcentryid equals the row's contractsrcentryid. For
        // example, two entries of 30 and 20 pointing at the same source entry give 50, and no
        // match gives zero.
        for (int index = 0; index < contracts.size(); index++) {
            Long srcEntryId = (Long) model.getValue("contractsrcentryid", index);
            BigDecimal currPreAmount = BigDecimal.ZERO;
            for (DynamicObject preEntry : preEntries) {
                Long preSrcEntryId = preEntry.getLong("wbsrcentryid");
                if (srcEntryId.longValue() != preSrcEntryId.longValue()) {
                    continue;
                }
                BigDecimal currAmount = preEntry.getBigDecimal("expeapprovecurramount");
                currPreAmount = currPreAmount.add(currAmount);
            }
            model.setValue("entrycurrprepayedamount", currPreAmount, index);
        }

        // After the prepaid amounts are refreshed, the prepayment recovery on each contract row is
        // reallocated.
        calContractPayedAmount(model);

    }

    /**
     * Hands the account-entry receive totals across contract rows in order, each row capped by its
     * not-yet-written-off amount. Rows whose cap is zero or negative are skipped and keep their
     * previous recovery values.
     */
    private static void calContractPayedAmount(IDataModel model) {
        //核销预付追回
        DynamicObjectCollection accounts = model.getEntryEntity("accountentry");
        BigDecimal currReceiveAmt = BigDecimal.ZERO;
        BigDecimal receiveAmt = BigDecimal.ZERO;
        for (DynamicObject account : accounts) {
            currReceiveAmt = currReceiveAmt.add(account.getBigDecimal("receiveamount"));
            receiveAmt = receiveAmt.add(account.getBigDecimal("orireceiveamount"));
        }

        // er010 is read for the bill's company and selects the branch. The ORGI_WO value works in
        // original currency; any other value works in bill currency.
        String writeofftype = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "er010");

        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
        if(WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)){
            //按原币核销
            //单据币别精度
            int curprecision = -1;
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            if (currency != null) {
                curprecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
            }
            for (int index = 0; index < contracts.size(); index++) {
                DynamicObject contract = contracts.get(index);
                BigDecimal oricanReceive = contract.getBigDecimal("oricontractnotpayamount");//原币未核销金额
                if (oricanReceive.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal oripayedAmount = BigDecimal.ZERO;
                    // Waterfall in original currency. With orireceiveamount totalling 120 and rows
                    // open for 100 and 50, row 0 takes 100 and row 1 takes the remaining 20. Once
                    // the total reaches zero, later rows get zero.
                    if (oricanReceive.compareTo(receiveAmt) > 0) {
                        oripayedAmount = receiveAmt;
                    } else {
                        oripayedAmount = oricanReceive;
                    }
                    receiveAmt = receiveAmt.subtract(oripayedAmount);

                    model.beginInit();
                    //原币本次核销金额给合同预付追回金额
                    model.setValue("contractreimamount", oripayedAmount, index);
                    //换算到单据币别
                    BigDecimal changeRate = model.getValue("contractexpchangerate",index)==null?BigDecimal.ZERO:(BigDecimal)model.getValue("contractexpchangerate",index);
                    String quoteType = (String)ObjectUtils.defaultIfNull((String)model.getValue("contractexpquotetype",index),"0");
                    DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency",index);
                    if(null == expCurrency){
                        model.endInit();
                        continue;
                    }
                    int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));
                    if (curprecision == -1) {
                        curprecision = precision;
                    }
                    // The original-currency recovery is converted into bill currency with the
                    // row's rate and quote type, defaulting to zero and "0" when missing.
                    model.setValue("contractcurrreimamhttount", AmountUtils.getCurrencyAmount(oripayedAmount, changeRate, curprecision, quoteType), index);
                    model.endInit();
                }

            }
        }else{
            for (int index = 0; index < contracts.size(); index++) {
                DynamicObject contract = contracts.get(index);
                //可核销预付款金额
                BigDecimal canReceive = contract.getBigDecimal("contractnotpayamount");

                if (canReceive.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal payedAmount = BigDecimal.ZERO;
                    // Same waterfall in bill currency, using receiveamount against
                    // contractnotpayamount. The allocated amount goes to
                    // contractcurrreimamhttount, and contractreimamount gets its conversion into
                    // contract currency at the contract currency's precision.
                    if (canReceive.compareTo(currReceiveAmt) > 0) {
                        payedAmount = currReceiveAmt;
                    } else {
                        payedAmount = canReceive;
                    }
                    model.beginInit();

                    currReceiveAmt = currReceiveAmt.subtract(payedAmount);

                    model.setValue("contractcurrreimamhttount", payedAmount, index);
                    //换算到合同币别
                    BigDecimal changeRate = model.getValue("contractexpchangerate",index)==null?BigDecimal.ZERO:(BigDecimal)model.getValue("contractexpchangerate",index);
                    String quoteType = (String)ObjectUtils.defaultIfNull((String)model.getValue("contractexpquotetype",index),"0");
                    DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency",index);
                    if(null == expCurrency){
                        model.endInit();
                        continue;
                    }
                    int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));

                    model.setValue("contractreimamount", AmountUtils.getOriAmount(payedAmount, changeRate, precision, quoteType), index);
                    model.endInit();
                }
            }
        }
    }

    /**
     * 比较两个BigDecimal，差额在容差内视为相等
     *
     * @param amountA 比较的数
     * @param amountB 被比较的数
     * @param tail    要考虑的小尾数容差值
     * @return
     */
    public static int compareWithTail(BigDecimal amountA, BigDecimal amountB, BigDecimal tail) {
        //amountA小于amountB，-1
        //amountA大于amountB，1
        //amountA小于amountB，但是在tail可接受范围内，0
        //amountA大于amountB，但是在tail可接受范围内，0

        BigDecimal diff = amountA.subtract(amountB);
        // The tolerance is inclusive on both sides and the comparison ignores scale. With tail
        // 0.05, comparing 100.03 with 100 gives 0, 99.90 with 100 gives -1, and 100.10 with 100
        // gives 1.
        if (diff.compareTo(BigDecimal.ZERO) >= 0) {
            if (diff.compareTo(tail) > 0) {
                return 1;
            } else {
                return 0;
            }
        }
        //amountA 小于 amountB
        diff = amountB.subtract(amountA);
        if (diff.compareTo(tail) > 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Recomputes the not-yet-reimbursed amounts on an open form. The kind of source read from the
     * first expense row decides how expense rows are grouped and which write-off column they are
     * matched against.
     */
    public static void calNonpayAmount( IDataModel model) {
        DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
        DynamicObjectCollection writeoffcoll = model.getEntryEntity("writeoffmoney");
        DynamicObjectCollection contractentryList = model.getEntryEntity("contractentry");
        if (expcoll != null && expcoll.size() > 0) {
            DynamicObject expense = (DynamicObject) expcoll.get(0);
            Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
            // Rows from a project (source type project or er_applyprojectbill with a non-zero
            // source id) are grouped by wbsrcbillno. Each group's wbcuramount is reduced by the
            // curraccloanamount of write-off rows whose loanprojectno equals that number.
            if (expense.getLong("wbsrcbillid") != 0 && ("project".equals(expense.getString("wbsrcbilltype")) || "er_applyprojectbill".equals(expense.getString("wbsrcbilltype")))) {
                calNonpayAmount(expcoll, writeoffcoll, "wbsrcbillno", "expnonpayamount", "loanprojectno", "wbcuramount", "curraccloanamount");
            } else if (frameworkcontract && ("er_contractbill".equals(expense.getString("wbsrcbilltype")) || "contract".equals(expense.getString("wbsrcbilltype")))) {
                calNonpayAmount(expcoll, writeoffcoll, "entrycontractno", "expnonpayamount", "loancontractno", "expeapprovecurramount", "curraccloanamount");
            }
        }
        if ("1".equals(model.getValue("relationcontract"))) {
            // For related contracts, both not-yet-reimbursed amounts are rebuilt: bill currency
            // from contractcurrwriteoff minus curraccloanamount, and original currency from
            // contractwriteoff minus accloanamount. Gain or loss runs last because it reads the
            // original-currency result.
            calNonpayAmount(contractentryList, writeoffcoll, "contractcode", "contractnonpayamount", "loancontractno", "contractcurrwriteoff", "curraccloanamount");
            calNonpayAmount(contractentryList, writeoffcoll, "contractcode", "oricontractnonpayamount", "loancontractno", "contractwriteoff", "accloanamount");
            String writeofftype = (String) model.getValue("writeofftype");
            calgainorloss(contractentryList, writeoffcoll, writeofftype);
        }

    }

    /**
     * 刷新核销信息
     *
     * @param model
     */
    @SdkDeprecated
    public static void refreshWriteOffInfo( IDataModel model) {
        String detailtype = (String) model.getValue("detailtype");
        ErStdConfig.getApplyprojectbillRelated();
        // Only project-type bills are processed. For each distinct source project number, every
        // write-off row not marked sourcesign is tested for a link to that project.
        if ("biztype_project".equals(detailtype)) {
            DynamicObjectCollection expColl = model.getEntryEntity("expenseentryentity");
            if (expColl != null && expColl.size() > 0) {
                DynamicObjectCollection writeoffColl = model.getEntryEntity("writeoffmoney");
                Set<String> projectNoList = expColl.stream().map(exp -> exp.getString("wbsrcbillno")).collect(Collectors.toSet());
                if (projectNoList != null && projectNoList.size() > 0 && writeoffColl != null && writeoffColl.size() > 0) {
                    for (String projectNo : projectNoList) {
                        for (int i = 0; i < writeoffColl.size(); i++) {
                            String entityName = writeoffColl.get(i).getString("srcbilltype");
                            Boolean sourcesign = writeoffColl.get(i).getBoolean("sourcesign");
                            if (sourcesign) {
                                continue;
                            }
                            // The loan bill is found by its number. Daily loans must also carry
                            // the project in applyprojectno, and prepay bills must come from
                            // er_applyprojectbill with that project number. Other source types are
                            // matched on bill number alone.
                            QFilter selectedEntryQfilter = new QFilter("billno", "=", writeoffColl.get(i).getString("loanbillnov1"));
                            if ("er_dailyloanbill".equals(entityName)) {
                                selectedEntryQfilter.and("expenseentryentity.applyprojectno", "=", projectNo);
                            } else if ("er_prepaybill".equals(entityName)) {
                                selectedEntryQfilter.and("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill").and("expenseentryentity.wbsrcbillno", "=", projectNo);
                            }
                            if (QueryServiceHelper.exists(entityName, new QFilter[] { selectedEntryQfilter })) {
                                // When several projects match the same write-off row, the one
                                // written last in the set's iteration order is kept.
                                model.setValue("loanprojectno", projectNo, i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验费用明细关联的立项
     *
     * @param view
     * @return
     */
    @SdkDeprecated
    public static boolean checkProjectNo(IFormView view){
        // A null view skips the check and counts as passing. An empty expense entry and rows that
        // all lack entryprojectno both show the same tip and return false.
        if(view!=null){
            DynamicObjectCollection dynamicObjectCollection = view.getModel().getEntryEntity("expenseentryentity");
            if(dynamicObjectCollection==null||dynamicObjectCollection.size()==0){
                view.showTipNotification(ResManager.loadKDString("请先在费用明细中选择立项。", "PublicReimBillEdit_3", "fi-er-formplugin"));
                return false;
            }
            for(DynamicObject dynamicObject : dynamicObjectCollection){
                if(!StringUtils.isEmpty(dynamicObject.getString("entryprojectno"))){
                    //费用明细已选择了立项
                    return true;
                }
            }
            view.showTipNotification(ResManager.loadKDString("请先在费用明细中选择立项。", "PublicReimBillEdit_3", "fi-er-formplugin"));
            return false;
        }
        return true;
    }

    public static void setExpContactInfo( IDataModel model, IFormView view) {
        // ispush is read as the string "true" on public reimbursement bills and as a Boolean on
        // prepay bills. For other entity types it stays false.
        boolean ispush = false;
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            if ("true".equals(model.getValue("ispush"))) {
                ispush = true;
            }
        } else if (ErEntityTypeUtils.isPrePayBill(view.getEntityId())) {
            ispush = (boolean) model.getValue("ispush");
        }
        //关联合同
        if ("1".equals(model.getValue("relationcontract")) && !ispush) {
            if(model.getEntryEntity("contractentry").size()==0){
                //合同分录为空时不处理
                return;
            }
            //取第一行合同
            String contractcode = (String) model.getValue("contractcode", 0);
            String contractname = (String) model.getValue("contractname", 0);
            DynamicObjectCollection expsCol = model.getEntryEntity("expenseentryentity");
            if (expsCol != null && expsCol.size() > 0) {
                for (int i = 0; i < expsCol.size(); i++) {
                    //回填到费用明细中
                    model.setValue("entrycontractno", contractcode, i);
                    model.setValue("entrycontractname", contractname, i);
                }
            }
        }
    }

    /**
     * 计算预付单合同核销金额：框架合同且非下推生成时按费用明细汇总，否则按合同刷新核销金额
     *
     * @param model
     */
    public static void calPreContractMoney(IDataModel model, PrePayContractWriteOffFields fields) {
        // The prepay counterpart of writeOffContract. ispush is a Boolean here, and both flags are
        // unboxed in the condition, so neither may be null.
        Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
        Boolean ispush = (Boolean) model.getValue("ispush");
        String writeOffType = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "er010");
        if(frameworkcontract && !ispush && model.getEntryRowCount("contractentry") > 0){
            DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
            DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency");
            // Precision 4 is used only when the header has no contract currency.
            int amtprecision = 4;
            if(contractexpcurrency != null){
                amtprecision = contractexpcurrency.getInt("amtprecision");
            }
            // Original-currency mode ("1"): only expense rows whose entrycurrency equals the
            // contract currency add their expeapproveamount. For example, USD rows of 100 and 40
            // plus a CNY row of 500 give 140 USD, which is then converted into bill currency at
            // the bill currency's precision.
            if("1".equals(writeOffType)){
                BigDecimal expeapproveamount = BigDecimal.ZERO;
                if(expcoll != null && expcoll.size() > 0){
                    for(DynamicObject exp : expcoll){
                        if (exp == null || exp.getDynamicObject("entrycurrency") == null
                                || contractexpcurrency == null || !Objects.equals(exp.getDynamicObject("entrycurrency").getPkValue(), contractexpcurrency.getPkValue())){
                            continue;
                        }
                        expeapproveamount = expeapproveamount.add(exp.getBigDecimal("expeapproveamount"));
                    }
                }
                int curprecision = amtprecision;
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                if(currency != null){
                    curprecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
                }
                BigDecimal expeapprovecurramount = AmountUtils.getCurrencyAmount(expeapproveamount,
                        (BigDecimal) model.getValue("contractexpchangerate"),
                        curprecision,
                        (String) model.getValue("contractexpquotetype"));
                model.setValue("contractwriteoff", expeapproveamount, 0);
                model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);
            }else{
                // Other modes sum the bill-currency expeapprovecurramount of every row and convert
                // the total back to the contract currency. expcoll must not be null on this path.
                BigDecimal expeapprovecurramount = expcoll.stream()
                        .map(e -> (BigDecimal) e.get("expeapprovecurramount"))
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                BigDecimal expeapproveamount = AmountUtils.getOriAmount(expeapprovecurramount,
                        (BigDecimal) model.getValue("contractexpchangerate"),
                        amtprecision,
                        (String) model.getValue("contractexpquotetype"));
                model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);
                model.setValue("contractwriteoff", expeapproveamount, 0);
            }
        }else{
            // The non-framework or pushed case hands the write-off type on, so ContractUtil can
            // choose between original and bill currency.
            ContractUtil.refreshWriteOffAmount(model, fields, writeOffType);
        }
    }

    /**
     * 刷新核销信息分录
     * @param model
     */
    public static void refreshWriteEntry( IDataModel model, IFormView view) {
        ErStdConfig.getApplyprojectbillRelated();
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            String detailtype = (String) model.getValue("detailtype");
            // Runs only on project-type public reimbursement bills that already have write-off
            // rows.
            if ("biztype_project".equals(detailtype)&&model.getEntryRowCount("writeoffmoney")>0) {
                DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
                DynamicObjectCollection writeoffmoneycoll = model.getEntryEntity("writeoffmoney");
                if (expcoll != null && expcoll.size() > 0) {
                    List<Integer> deleteRows = Lists.newArrayList();
                    // Holds the distinct project numbers of the expense rows, with an empty string
                    // standing for rows without one. It is never empty, because expense rows exist
                    // on this path.
                    Set itemset = expcoll.stream().map(v -> !StringUtils.isEmpty(v.getString("entryprojectno")) ? v.getString("entryprojectno") : "").collect(Collectors.toSet());
                    //删除立项不在费用明细中的核销行
                    if(itemset!=null&&!itemset.isEmpty()){
                        for(int i =0;i<writeoffmoneycoll.size();i++){
                            // A write-off row whose loanprojectno is not among the expense rows'
                            // projects is marked for removal.
                            if(!itemset.contains(writeoffmoneycoll.get(i).get("loanprojectno"))){
                                deleteRows.add(i);
                            }
                        }
                    }
                    if(!deleteRows.isEmpty()&&writeoffmoneycoll != null && writeoffmoneycoll.size()>0){
                        // Indexes are collected in one pass and deleted in a single call. Deleting
                        // inside the loop would shift the rows that follow.
                        model.deleteEntryRows("writeoffmoney",deleteRows.stream().mapToInt(i -> i).toArray());
                    }
                }else{
                    // With no expense rows at all, every write-off row is removed.
                    model.deleteEntryData("writeoffmoney");
                }
            }
        }
    }

    /**
     * 执行一次的刷新历史数据脚本
     */
    public static boolean upgradeApplyProjectData(){
        // Loads every project bill of detailtype biztype_applybill in the listed statuses and
        // recomputes each one in memory. The whole batch is then saved with one call. It always
        // returns true.
        QFilter[] qFilters = new QFilter[] {  new QFilter("billstatus","in", Lists.newArrayList('A','B','C','D','E','I')), new QFilter("detailtype","=","biztype_applybill")};
        DynamicObject[] bills = BusinessDataServiceHelper.load("er_applyprojectbill","id,billno,billstatus,detailtype,approveamount,expenseentryentity.id,notpayamount,nonpayamount,payamount,acapproveamount,availableamount,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,contractamount,costimateamount",qFilters);
        if(bills != null && bills.length>0){
            for(DynamicObject bill : bills){
                upgradeApplyProjectData(bill);
            }
            SaveServiceHelper.save(bills);
        }
        return true;
    }

    /**
     * 刷新收款信息分录
      * @param model
     */
    public static void refreshAccountEntry(IDataModel model){
        // Acts only when a payer is chosen and the account entry has rows. Only the first account
        // row is touched.
        DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
        DynamicObjectCollection accountentry = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
        if (billpayer != null && accountentry!=null && accountentry.size()>0) {
            // Default accounts are looked up for the payer id and the current bill id.
            List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID((Long) billpayer.getPkValue(), model.getDataEntity().getPkValue(), false);
            model.beginInit();

            model.setValue("payer",billpayer.getPkValue(),0);
            // The payer and its mapped type are written in init mode before the account details
            // are filled, so change handlers do not run for these two writes.
            model.setValue("payertype", PAYERTYPE.get((String) model.getValue("billpayertype")),0);
            model.endInit();
            // The first default account fills row 0. With none, the payer just written and all its
            // account fields are cleared again.
            if(defaultAccts.size()>0){
                CoreBaseBillServiceHelper.fillAccountEntry(model,0,defaultAccts.get(0));
            }else{
                //清空收款信息
                model.setValue("payer",null,0);
                model.setValue("payername",null, 0);
                model.setValue("payeraccount", null,0);
                model.setValue("payeraccountname", null, 0);
                model.setValue("payerbank", null, 0);
            }
        }
    }


    /**
     * Returns two totals for one project bill from one kind of related bill: index 0 is the amount
     * counted as paid (status G or I), and index 1 is the amount not yet reimbursed (the other
     * statuses in the filter).
     */
    private static BigDecimal[] getApplyProjectBillAmount( DynamicObject bill, String entityName){
        BigDecimal[] nonAndNotPayAmountArr = new BigDecimal[]{BigDecimal.ZERO,BigDecimal.ZERO};//已支付、未报账
        if("er_prepaybill".equals(entityName)){
            // For prepay bills, only expense rows whose wbsrcbillid is this project count. Paid
            // bills add approved amount minus experepayamount, and the other statuses add the
            // approved amount alone.
            QFilter[] qFilters1 = new QFilter[] {  new QFilter("billstatus","in", Lists.newArrayList('B','C','E','F','G','I')), new QFilter("expenseentryentity.wbsrcbillid","=", bill.getPkValue())};
            DynamicObject[] prebillList = BusinessDataServiceHelper.load(entityName,"id,billstatus,expenseentryentity.id,expenseentryentity.wbsrcbillid,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,expenseentryentity.experepayamount",qFilters1);
            if(prebillList != null && prebillList.length>0){
                for(DynamicObject prebill : prebillList){
                    String billstatus = prebill.getString("billstatus");
                    DynamicObjectCollection exps = prebill.getDynamicObjectCollection("expenseentryentity");
                    if("G".equals(billstatus) || "I".equals(billstatus)){
                        //已支付
                        nonAndNotPayAmountArr[0] = nonAndNotPayAmountArr[0].add(exps.stream().filter(m -> m.getLong("wbsrcbillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add)).subtract(exps.stream().filter(m -> m.getLong("wbsrcbillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("experepayamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    }else{
                        //未报账
                        nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(exps.stream().filter(m -> m.getLong("wbsrcbillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                }
            }
        }else if("er_publicreimbursebill".equals(entityName)){
            // For public reimbursement bills, each bill adds its wbcuramount for this project
            // minus the write-off loan amounts charged to the project. For example, 500 of expense
            // with 200 written off adds 300 to the bucket chosen by its status.
            QFilter[] qFilters1 = new QFilter[] {  new QFilter("billstatus","in", Lists.newArrayList('B','C','E','F','G','I')), new QFilter("expenseentryentity.wbsrcbillid","=", bill.getPkValue())};
            DynamicObject[] publicbillList = BusinessDataServiceHelper.load("er_publicreimbursebill","id,billstatus,expenseentryentity.id,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,expenseentryentity.wbcuramount,expenseentryentity.wbsrcbillid,writeoffmoney.id,writeoffmoney.loanprojectno,writeoffmoney.sourcebillid,writeoffmoney.srcbilltype,writeoffmoney.curraccloanamount,writeoffmoney.accloanamount,writeoffmoney.loanbillnov1",qFilters1);
            if(publicbillList != null && publicbillList.length>0){
                for(DynamicObject publicbill : publicbillList){
                    String billstatus = publicbill.getString("billstatus");
                    BigDecimal totalApprovecurrAmount = BigDecimal.ZERO;
                    BigDecimal totalLoanAmount = BigDecimal.ZERO;
                    DynamicObjectCollection exps = publicbill.getDynamicObjectCollection("expenseentryentity");
                    DynamicObjectCollection writeoffcoll = publicbill.getDynamicObjectCollection("writeoffmoney");
                    if (exps != null && exps.size() > 0) {
                        totalApprovecurrAmount = exps.stream().filter(m -> m.getLong("wbsrcbillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("wbcuramount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    }

                    if (writeoffcoll != null && writeoffcoll.size() > 0) {
                        for(DynamicObject writeoff : writeoffcoll){
                            String loanprojectno = writeoff.getString("loanprojectno");
                            // A write-off row without loanprojectno counts only when its loan bill
                            // can be shown to come from this project. A row with one counts when
                            // it equals the project's billno.
                            if(StringUtils.isEmpty(loanprojectno)) {
                                //校验核销的借款单是否由该立项下推
                                String entityType = writeoff.getString("srcbilltype");
                                QFilter qfilter = new QFilter("billno", "=", writeoff.getString("loanbillnov1"));
                                if ("er_dailyloanbill".equals(entityType)) {
                                    qfilter.and("expenseentryentity.sourcebillid", "=", bill.getPkValue());
                                }else if ("er_prepaybill".equals(entityType)) {
                                    qfilter.and("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill").and("expenseentryentity.wbsrcbillid", "=", bill.getPkValue());
                                }
                                if(QueryServiceHelper.exists(entityType, new QFilter[] { qfilter })){
                                    totalLoanAmount = totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
                                }
                            }else{
                                if(loanprojectno.equals((String)bill.getString("billno"))){
                                    totalLoanAmount = totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
                                }
                            }
                        }
                    }

                    if("G".equals(billstatus) || "I".equals(billstatus)){
                        //已支付
                        nonAndNotPayAmountArr[0] = nonAndNotPayAmountArr[0].add(totalApprovecurrAmount.subtract(totalLoanAmount));
                    }else{
                        //未报账
                        nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(totalApprovecurrAmount.subtract(totalLoanAmount));
                    }
                }
            }
        }else if("er_dailyloanbill".equals(entityName)){
            // Daily loan bills link through sourcebillid instead of wbsrcbillid. Otherwise they
            // follow the prepay rule: approved minus repaid when paid, approved alone when open.
            QFilter[] qFilters1 = new QFilter[] {  new QFilter("billstatus","in", Lists.newArrayList('B','C','E','F','G','I')), new QFilter("expenseentryentity.sourcebillid","=", bill.getPkValue())};
            DynamicObject[] dailyloanbillList = BusinessDataServiceHelper.load(entityName,"id,billstatus,expenseentryentity.id,expenseentryentity.sourcebillid,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,payamount,expenseentryentity.experepayamount",qFilters1);
            if(dailyloanbillList != null && dailyloanbillList.length>0){
                for(DynamicObject dailyloanbill : dailyloanbillList){
                    String billstatus = dailyloanbill.getString("billstatus");
                    DynamicObjectCollection exps = dailyloanbill.getDynamicObjectCollection("expenseentryentity");
                    if("G".equals(billstatus) || "I".equals(billstatus)){
                        //已支付
                        nonAndNotPayAmountArr[0] = nonAndNotPayAmountArr[0].add(exps.stream().filter(m -> m.getLong("sourcebillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add)).subtract(exps.stream().filter(m -> m.getLong("sourcebillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("experepayamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    }else{
                        //未报账
                        nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(exps.stream().filter(m -> m.getLong("sourcebillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                }
            }
        }
        return nonAndNotPayAmountArr;
    }

    /**
     * 公共报账单重新计算未报账金额
     * @param model
     * @param view
     */
    public static void calNonpayAmount(IDataModel model, IFormView view){
        // Only public reimbursement forms are recomputed. Any other entity id is ignored.
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            calNonpayAmount(model);
        }
    }

    /**
     * 重算立项单的未支付、未报账、已支付、可申请金额
     */
    public static DynamicObject upgradeApplyProjectData(DynamicObject bill){
        // acapproveamount and approveamount are both read from the bill. Status A uses
        // approveamount, and the other early statuses use acapproveamount.
        BigDecimal applyAmount = bill.getBigDecimal("acapproveamount");
        BigDecimal approveamount = bill.getBigDecimal("approveamount");
        BigDecimal notPayAmount = BigDecimal.ZERO;//未支付
        BigDecimal nonPayAmount = BigDecimal.ZERO;//未报账
        //已支付
        BigDecimal payedAmount = BigDecimal.ZERO;
        BigDecimal availableAmount = BigDecimal.ZERO;//可申请金额
        BigDecimal costimateAmount = BigDecimal.ZERO;
        BigDecimal contractamount = bill.getBigDecimal("contractamount");

        String billstatus = bill.getString("billstatus");
        String detailtype = bill.getString("detailtype");
        if("biztype_applybill".equals(detailtype)){
            // For these statuses, nothing has been paid or claimed yet, so the not-paid and
            // available amounts equal the approved figure and the paid and not-yet-reimbursed
            // amounts are reset to zero.
            if("A".equals(billstatus)||"B".equals(billstatus)||"C".equals(billstatus)||"D".equals(billstatus)){
                //未支付、可申请金额=申请金额
                if("A".equals(billstatus)){
                    bill.set("notpayamount",approveamount);
                    bill.set("availableamount",approveamount);
                }else{
                    bill.set("notpayamount",applyAmount);
                    bill.set("availableamount",applyAmount);
                }
                bill.set("nonpayamount", BigDecimal.ZERO);
                bill.set("payamount", BigDecimal.ZERO);
                return bill;
            }else{
                //预付单
                BigDecimal[] nonAndNotPayAmountArr = getApplyProjectBillAmount(bill, "er_prepaybill");
                payedAmount = payedAmount.add(nonAndNotPayAmountArr[0]);
                nonPayAmount = nonPayAmount.add(nonAndNotPayAmountArr[1]);

                //对公报账单
                nonAndNotPayAmountArr = getApplyProjectBillAmount(bill, "er_publicreimbursebill");
                payedAmount = payedAmount.add(nonAndNotPayAmountArr[0]);
                nonPayAmount = nonPayAmount.add(nonAndNotPayAmountArr[1]);

                //日常借款单
                nonAndNotPayAmountArr = getApplyProjectBillAmount(bill, "er_dailyloanbill");
                payedAmount = payedAmount.add(nonAndNotPayAmountArr[0]);
                nonPayAmount = nonPayAmount.add(nonAndNotPayAmountArr[1]);

                //费用预提单金额
                costimateAmount = costimateAmount.add(getCostimateAmount(bill));
                //未支付金额=申请金额-已支付-合同金额-预提金额
                notPayAmount = applyAmount.subtract(payedAmount).subtract(contractamount).subtract(costimateAmount);
                //未支付 - 未报账
                availableAmount = notPayAmount.subtract(nonPayAmount);


                if("E".equals(billstatus)){
                    bill.set("notpayamount",notPayAmount);
                    bill.set("nonpayamount",nonPayAmount);
                    bill.set("payamount",payedAmount);
                    bill.set("availableamount",availableAmount);
                }else if("I".equals(billstatus)){
                    bill.set("notpayamount",BigDecimal.ZERO);
                    bill.set("nonpayamount",BigDecimal.ZERO);
                    bill.set("payamount",payedAmount);
                    bill.set("availableamount",BigDecimal.ZERO);
                }
                bill.set("costimateamount",costimateAmount);

                return bill;
            }
        }
        // Bills of any other detailtype are returned unchanged. The bill passed in is the same
        // object that is returned, changed in place.
        return bill;
    }

    /**
     * 计算未报账金额
     * @param bill,
     */
    public static void calNonpayAmount(DynamicObject bill){
        DynamicObjectCollection expenseList = bill.getDynamicObjectCollection("expenseentryentity");
        // For a prepay bill, each expense row's not-yet-reimbursed amount is set to its approved
        // bill-currency amount, but only on rows that have the expnonpayamount property.
        if(ErEntityTypeUtils.isPrePayBill(bill.getDataEntityType().getName())){
            //预付单未报账金额=申请金额
            if(expenseList != null && expenseList.size()>0){
                for(DynamicObject expenseEntry : expenseList) {
                    BigDecimal expeapprovecurramount = expenseEntry.getBigDecimal("expeapprovecurramount");
                    if(expenseEntry.containsProperty("expnonpayamount")) {
                        expenseEntry.set("expnonpayamount", expeapprovecurramount);
                    }
                }
            }
        }else if(ErEntityTypeUtils.isPublicReimburseBill(bill.getDataEntityType().getName())){
            DynamicObjectCollection writeoffcoll = bill.getDynamicObjectCollection("writeoffmoney");
            DynamicObjectCollection contractentryList = bill.getDynamicObjectCollection("contractentry");
            if(expenseList != null && expenseList.size()>0){
                DynamicObject expense = expenseList.get(0);
                Boolean frameworkcontract = bill.getBoolean("frameworkcontract");
                if (expense.getLong("wbsrcbillid") != 0 && ("project".equals(expense.getString("wbsrcbilltype")) || "er_applyprojectbill".equals(expense.getString("wbsrcbilltype")))) {
                    calNonpayAmount(expenseList, writeoffcoll, "wbsrcbillno", "expnonpayamount", "loanprojectno", "wbcuramount", "curraccloanamount");
                } else if (frameworkcontract && ("er_contractbill".equals(expense.getString("wbsrcbilltype")) || "contract".equals(expense.getString("wbsrcbilltype")))) {
                    calNonpayAmount(expenseList, writeoffcoll, "entrycontractno", "expnonpayamount", "loancontractno", "expeapprovecurramount", "curraccloanamount");
                }
            }
            if ("1".equals(bill.getString("relationcontract"))) {//关联合同
                calNonpayAmount(contractentryList, writeoffcoll, "contractcode", "contractnonpayamount", "loancontractno", "contractcurrwriteoff", "curraccloanamount");
                calNonpayAmount(contractentryList, writeoffcoll, "contractcode", "oricontractnonpayamount", "loancontractno", "contractwriteoff", "accloanamount");
                String writeofftype = (String) bill.get("writeofftype");
                calgainorloss(contractentryList, writeoffcoll, writeofftype);
            }
        }
    }

    /**
     * 合同预付追回本位币金额变更后，换算原币金额
     */
    public static void contractcurAmountChange(IDataModel model, IFormView view, Object propValue, Object oldValue, int rowIndex){
        // Handles an edit of the bill-currency recovery on one contract row. A value above the
        // row's contractnotpayamount is replaced by the old value before conversion. propValue
        // must be a BigDecimal.
        model.beginInit();
        BigDecimal  contractnotpayamount = (BigDecimal)model.getValue("contractnotpayamount",rowIndex);
        BigDecimal contractcurrreimamhttount = (BigDecimal)propValue;
        if(contractcurrreimamhttount.compareTo(contractnotpayamount) > 0){
            //本次金额大于可核销金额，恢复原值
            contractcurrreimamhttount = (BigDecimal)oldValue;
        }
        model.setValue("contractcurrreimamhttount",contractcurrreimamhttount,rowIndex);

        String cnquotetype = (String) model.getValue("contractexpquotetype",rowIndex);
        BigDecimal cnexchangerate = (BigDecimal) model.getValue("contractexpchangerate",rowIndex);

        // The contract currency and its precision come from row 0 whatever row was edited, while
        // the rate and quote type come from the edited row.
        DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency",0);
        int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contractexpcurrency));
        // Quote type "0" divides the bill amount by the rate, and any other quote multiplies. For
        // example, 700 at rate 7 with precision 2 gives 100.00 under "0", and 4900.00 otherwise.
        BigDecimal contractreimamount = StringUtils.equals("0", cnquotetype)
                ? contractcurrreimamhttount.divide(cnexchangerate,amountPrecision, RoundingMode.HALF_UP) : contractcurrreimamhttount.multiply(cnexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP);
        model.setValue("contractreimamount",contractreimamount,rowIndex);
        model.setValue("contractcurrreimamhttount",contractcurrreimamhttount,rowIndex);
        model.endInit();
        // The writes were made in init mode, so the view has to be told to repaint both fields.
        view.updateView("contractreimamount",rowIndex);
        view.updateView("contractcurrreimamhttount",rowIndex);
    }

    /**
     * The reverse of the previous method: an edit of the contract-currency recovery is converted
     * into bill currency. Quote "0" multiplies and any other quote divides.
     */
    public static void contractreimAmountChange(IDataModel model, IFormView view, Object newpropValue, Object oldValue, int rowIndex){
        model.beginInit();
        BigDecimal  contractnotpayamount = (BigDecimal)model.getValue("contractnotpayamount",rowIndex);
        BigDecimal contractreimamount = (BigDecimal)newpropValue;

        BigDecimal cnexchangerate = (BigDecimal) model.getValue("contractexpchangerate",rowIndex);
        DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency",0);
        int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contractexpcurrency));

        String cnquotetype = (String) model.getValue("contractexpquotetype",rowIndex);

        BigDecimal contractcurrreimamhttount = StringUtils.equals("0", cnquotetype)
            ? contractreimamount.multiply(cnexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP) : contractreimamount.divide(cnexchangerate,amountPrecision, RoundingMode.HALF_UP);

        // A converted amount within contractnotpayamount is accepted and both fields are set. For
        // example, 100 at rate 7 gives 700, which passes a limit of 800. Otherwise only the
        // contract-currency field is restored to the old value.
        if(contractcurrreimamhttount.compareTo(contractnotpayamount) <= 0){
            model.setValue("contractreimamount",contractreimamount,rowIndex);
            model.setValue("contractcurrreimamhttount",contractcurrreimamhttount,rowIndex);
        }else{
            //换算后金额大于可核销金额，恢复原值
            model.setValue("contractreimamount",(BigDecimal)oldValue,rowIndex);
        }
        model.endInit();
        view.updateView("contractreimamount",rowIndex);
        view.updateView("contractcurrreimamhttount",rowIndex);
    }

    /**
     * Shared grouping step. Source rows with a non-empty billnoField are grouped by it and
     * totalPayField is summed per group. The first row of each group gets the total minus the
     * writeoffField sum of write-off rows whose projectOrcontractField equals the group key, and
     * the group's other rows get zero.
     */
    private static void calNonpayAmount(DynamicObjectCollection expenseList, DynamicObjectCollection writeoffcoll, String billnoField, String nonpayField, String projectOrcontractField,String totalPayField,String writeoffField) {
        if (expenseList != null && expenseList.size() > 0) {
            Map<String, List<DynamicObject>> expenseGroupByProjectNo = expenseList.stream().filter(t -> !StringUtils.isEmpty(t.getString(billnoField))).collect(Collectors.groupingBy(v -> v.getString(billnoField)));
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = expenseGroupByProjectNo.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = iterator.next();
                List<DynamicObject> expenseEntryList = entry.getValue();
                int size = expenseEntryList.size();
                String key = entry.getKey();
                BigDecimal expeapprovecurramount = expenseEntryList.stream().map(e -> (BigDecimal) e.get(totalPayField)).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                String isRelatedContractAmount = ErStdConfig.getReimbursementRelatedContractAmount();
                // Under setting "2", and only when summing expeapprovecurramount, the rows'
                // proxyamt is taken off the group total first. For example, 100 + 50 with proxyamt
                // 10 leaves 140.
                if(StringUtils.equals("2", isRelatedContractAmount)  && "expeapprovecurramount".equals(totalPayField)) {
                    // 按本次申请金额时扣除代垫金额
                    BigDecimal proxyamt = expenseEntryList.stream().map(e -> (BigDecimal) e.get("proxyamt")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                    expeapprovecurramount = expeapprovecurramount.subtract(proxyamt);
                }
                BigDecimal writeoffamount = BigDecimal.ZERO;
                if (writeoffcoll != null && writeoffcoll.size() > 0) {
                    // The write-off rows are regrouped for every source group. Blank keys are left
                    // out, so write-off rows without a number never reduce any group.
                    Map<String, List<DynamicObject>> writeoffGroupByProjectNo = writeoffcoll.stream().filter(t -> !StringUtils.isEmpty(t.getString(projectOrcontractField))).collect(Collectors.groupingBy(v -> v.getString(projectOrcontractField)));
                    Iterator<Map.Entry<String, List<DynamicObject>>> writeoffIterator = writeoffGroupByProjectNo.entrySet().iterator();
                    Set keySet = writeoffGroupByProjectNo.keySet();
                    // When no write-off row has a key, each group's first row gets the full total.
                    if(keySet.size() == 0 && size > 0){
                        //没有核销信息
                        expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
                        if(size > 1){
                            for(int index= 1;index<size; index ++) {
                                expenseEntryList.get(index).set(nonpayField, 0);
                            }
                        }
                    }else{
                        // i counts the write-off groups visited. Reaching the last one without a
                        // match means this key has no write-offs, so the full total is written.
                        // For example, groups A 100 and A 50 with a write-off of A 30 give 120 on
                        // the first A row and 0 on the second.
                        int i = 0;
                        while (writeoffIterator.hasNext()) {
                            i++;
                            Map.Entry<String, List<DynamicObject>> writeoffentry = writeoffIterator.next();
                            if (writeoffentry != null && writeoffentry.getKey().equals(key)) {
                                List<DynamicObject> writeoffEntryList = writeoffentry.getValue();
                                if (writeoffEntryList != null && writeoffEntryList.size() > 0 && size > 0) {
                                    writeoffamount = writeoffEntryList.stream().map(e -> (BigDecimal) e.get(writeoffField)).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                                    expenseEntryList.get(0).set(nonpayField, expeapprovecurramount.subtract(writeoffamount));
                                }
                                if (size > 1) {
                                    for (int index = 1; index < size; index++) {
                                        expenseEntryList.get(index).set(nonpayField, 0);
                                    }
                                }
                                break;
                            } else if ((i == keySet.size()) && size > 0) {
                                expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
                                if (size > 1) {
                                    for (int index = 1; index < size; index++) {
                                        expenseEntryList.get(index).set(nonpayField, 0);
                                    }
                                }
                            }

                        }
                    }
                }else {
                    if (size > 0) {
                        expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
                        if (size > 1) {
                            for (int index = 1; index < size; index++) {
                                expenseEntryList.get(index).set(nonpayField, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each contract-code group that has matching write-off rows, the first row's
     * contractgainorloss becomes its bill-currency write-off minus curraccloanamount. Groups
     * without matching write-offs keep their previous gain or loss.
     */
    private static void calgainorloss(DynamicObjectCollection expenseList, DynamicObjectCollection writeoffcoll,String writeofftype) {
        if (expenseList != null && expenseList.size() > 0) {
            Map<String, List<DynamicObject>> expenseGroupByProjectNo = expenseList.stream().filter(t -> !StringUtils.isEmpty(t.getString("contractcode"))).collect(Collectors.groupingBy(v -> v.getString("contractcode")));
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = expenseGroupByProjectNo.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = iterator.next();
                List<DynamicObject> expenseEntryList = entry.getValue();
                int size = expenseEntryList.size();
                String key = entry.getKey();
                BigDecimal expeapprovecurramount = expenseEntryList.stream().map(e -> (BigDecimal) e.get("contractcurrwriteoff")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                BigDecimal writeoffamount = BigDecimal.ZERO;
                if (writeoffcoll != null && writeoffcoll.size() > 0) {
                    Map<String, List<DynamicObject>> writeoffGroupByProjectNo = writeoffcoll.stream().filter(t -> !StringUtils.isEmpty(t.getString("loancontractno"))).collect(Collectors.groupingBy(v -> v.getString("loancontractno")));
                    Iterator<Map.Entry<String, List<DynamicObject>>> writeoffIterator = writeoffGroupByProjectNo.entrySet().iterator();
                    while (writeoffIterator.hasNext()) {
                        Map.Entry<String, List<DynamicObject>> writeoffentry = writeoffIterator.next();
                        if (writeoffentry != null && writeoffentry.getKey().equals(key)) {
                            List<DynamicObject> writeoffEntryList = writeoffentry.getValue();
                            if (writeoffEntryList != null && writeoffEntryList.size() > 0 && size > 0) {
                                writeoffamount = writeoffEntryList.stream().map(e -> (BigDecimal) e.get("curraccloanamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                                expenseEntryList.get(0).set("contractgainorloss", expeapprovecurramount.subtract(writeoffamount));
                                //核销方式为1时，原币未核销为0则本位币未核销也置0
                                if("1".equals(writeofftype)){
                                    if(expenseEntryList.get(0).getBigDecimal("oricontractnonpayamount").compareTo(BigDecimal.ZERO) == 0){
                                        expenseEntryList.get(0).set("contractnonpayamount", 0);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * 执行一次的刷新历史数据脚本
     */
    public static boolean upgradeAllContractData(){
        // Loads every non-framework contract of detailtype biztype_applybill in the listed
        // statuses, recomputes each, and saves them in one batch. It always returns true.
        QFilter[] qFilters = new QFilter[] {  new QFilter("billstatus","in", Lists.newArrayList('A','B','C','D','E','F','J')),
                new QFilter("frameworkcontract","=",false), new QFilter("detailtype","=","biztype_applybill")};
        DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill","id,billno,billstatus,notpayamount,nonpayamount,availableamount,contractcode,orinonpayamount,oriavailableamount,orinotpayamount",qFilters);
        if(bills != null && bills.length>0){
            for(DynamicObject bill : bills){
                upgradeContractData(bill);
            }
            SaveServiceHelper.save(bills);
        }
        return true;
    }

    /**
     * Rebuilds a contract's not-yet-reimbursed and available amounts in bill and original
     * currency. The stored not-paid amounts are trusted as they are and not recomputed.
     */
    public static DynamicObject upgradeContractData(DynamicObject bill){
        BigDecimal notPayAmount = bill.getBigDecimal("notpayamount");//未支付
        BigDecimal orinotPayAmount = bill.getBigDecimal("orinotpayamount");//原币未支付
        BigDecimal nonPayAmount = BigDecimal.ZERO;//未报账
        BigDecimal availableAmount = notPayAmount;//可申请金额
        BigDecimal orinonPayAmount = BigDecimal.ZERO;//原币未报账
        BigDecimal oriavailableAmount = orinotPayAmount;//原币可申请金额
        String billstatus = bill.getString("billstatus");
        // For these early statuses, the whole unpaid amount is available and nothing is counted as
        // not yet reimbursed.
        if("A".equals(billstatus)||"B".equals(billstatus)||"C".equals(billstatus)||"D".equals(billstatus)){
            //可申请金额=未支付
            bill.set("nonpayamount", BigDecimal.ZERO);
            bill.set("availableamount",notPayAmount);
            bill.set("orinonpayamount",BigDecimal.ZERO);
            bill.set("oriavailableamount",orinotPayAmount);
            return bill;
        }else{
            //预付单
            BigDecimal[] nonPayAmountArr = getContractBillAmount(bill, "er_prepaybill");
            nonPayAmount = nonPayAmount.add(nonPayAmountArr[0]);
            orinonPayAmount = orinonPayAmount.add(nonPayAmountArr[1]);
            //对公报账单
            nonPayAmountArr = getContractBillAmount(bill, "er_publicreimbursebill");
            nonPayAmount = nonPayAmount.add(nonPayAmountArr[0]);
            orinonPayAmount = orinonPayAmount.add(nonPayAmountArr[1]);


            //可申请金额=未支付 - 未报账
            availableAmount = notPayAmount.subtract(nonPayAmount);
            oriavailableAmount = orinotPayAmount.subtract(orinonPayAmount);

            bill.set("nonpayamount",nonPayAmount);
            bill.set("availableamount",availableAmount);
            bill.set("orinonpayamount",orinonPayAmount);
            bill.set("oriavailableamount",oriavailableAmount);

            return bill;
        }
    }

    /**
     * 汇总合同在指定单据上的未报账金额
     *
     * @param bill
     * @param entityName
     * @return 本位币、原币未报账金额
     */
    private static BigDecimal[] getContractBillAmount(DynamicObject bill , String entityName){
        // Index 0 holds the bill-currency amount and index 1 the original-currency amount, both
        // claimed against this contract by the given kind of bill.
        BigDecimal[] nonPayAmountArr = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};//本位币、原币未报账
        // Prepay bills are first matched through expense rows sourced from the contract. Only when
        // none match are they matched through contract rows whose contractsid is the contract,
        // using those rows' write-off amounts.
        if("er_prepaybill".equals(entityName)){
            QFilter[] qFilters1 = new QFilter[] {  new QFilter("billstatus","in", Lists.newArrayList('B','C','E','F')), new QFilter("expenseentryentity.wbsrcbillid","=", bill.getPkValue())};
            DynamicObject[] prebillList = BusinessDataServiceHelper.load(entityName,"id,billstatus,expenseentryentity.id,expenseentryentity.wbsrcbillid,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,expenseentryentity.expeapproveamount",qFilters1);
            if(prebillList != null && prebillList.length>0){
                for(DynamicObject prebill : prebillList){
                    DynamicObjectCollection exps = prebill.getDynamicObjectCollection("expenseentryentity");
                    nonPayAmountArr[0] = nonPayAmountArr[0].add(exps.stream().filter(m -> m.getLong("wbsrcbillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    nonPayAmountArr[1] = nonPayAmountArr[1].add(exps.stream().filter(m -> m.getLong("wbsrcbillid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("expeapproveamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                }
            }else{
                //按合同分录关联的预付单
                qFilters1 = new QFilter[] {  new QFilter("billstatus","in", Lists.newArrayList('B','C','E','F')), new QFilter("contractentry.contractsid","=", bill.getPkValue())};
                prebillList = BusinessDataServiceHelper.load(entityName,"id,billstatus,contractentry.id,contractentry.contractsid,contractentry.contractcurrwriteoff,contractentry.contractwriteoff",qFilters1);
                for(DynamicObject prebill : prebillList){
                    DynamicObjectCollection exps = prebill.getDynamicObjectCollection("contractentry");
                    nonPayAmountArr[0] = nonPayAmountArr[0].add(exps.stream().filter(m -> m.getLong("contractsid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("contractcurrwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    nonPayAmountArr[1] = nonPayAmountArr[1].add(exps.stream().filter(m -> m.getLong("contractsid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("contractwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add));
                }
            }
        }else if("er_publicreimbursebill".equals(entityName)){
            // Each public reimbursement bill adds its contract-row write-offs for this contract,
            // minus the loan amounts of write-off rows tied to the contract, separately in each
            // currency.
            QFilter[] qFilters1 = new QFilter[] {  new QFilter("billstatus","in", Lists.newArrayList('B','C','E','F')), new QFilter("contractentry.contractsid","=", bill.getPkValue())};
            DynamicObject[] publicbillList = BusinessDataServiceHelper.load("er_publicreimbursebill","id,billstatus,contractentry.id,contractentry.contractcurrwriteoff,contractentry.contractwriteoff,contractentry.contractsid,writeoffmoney.id,writeoffmoney.loancontractno,writeoffmoney.sourcebillid,writeoffmoney.srcbilltype,writeoffmoney.curraccloanamount,writeoffmoney.accloanamount,writeoffmoney.loanbillnov1",qFilters1);
            if(publicbillList != null && publicbillList.length>0){
                for(DynamicObject publicbill : publicbillList){
                    BigDecimal totalContractcurrwriteoff = BigDecimal.ZERO;
                    BigDecimal totalLoanAmount = BigDecimal.ZERO;
                    BigDecimal oritotalLoanAmount = BigDecimal.ZERO;
                    BigDecimal totalContractwriteoff = BigDecimal.ZERO;
                    DynamicObjectCollection exps =  publicbill.getDynamicObjectCollection("contractentry");
                    DynamicObjectCollection writeoffcoll = publicbill.getDynamicObjectCollection("writeoffmoney");
                    if (exps != null && exps.size() > 0) {
                        totalContractcurrwriteoff = exps.stream().filter(m -> m.getLong("contractsid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("contractcurrwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        totalContractwriteoff = exps.stream().filter(m -> m.getLong("contractsid")==(Long)bill.getPkValue()).map(n -> n.getBigDecimal("contractwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    }
                    if (writeoffcoll != null && writeoffcoll.size() > 0) {
                        for(DynamicObject writeoff : writeoffcoll){
                            String loancontractno = writeoff.getString("loancontractno");
                            // A write-off row without loancontractno counts only when its prepay
                            // bill has a contract row pointing at this contract. A row with one
                            // counts when it equals the contract's contractcode.
                            if(StringUtils.isEmpty(loancontractno)) {
                                //校验核销的预付单是否关联该合同
                                QFilter qfilter = new QFilter("billno", "=", writeoff.getString("loanbillnov1")).and("contractentry.contractsid", "=", bill.getPkValue());
                                if (QueryServiceHelper.exists("er_prepaybill", new QFilter[]{qfilter})) {
                                    totalLoanAmount = totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
                                    oritotalLoanAmount = oritotalLoanAmount.add(writeoff.getBigDecimal("accloanamount"));
                                }
                            }else{
                                if(loancontractno.equals((String)bill.getString("contractcode"))){
                                    totalLoanAmount = totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
                                    oritotalLoanAmount = oritotalLoanAmount.add(writeoff.getBigDecimal("accloanamount"));
                                }
                            }
                        }
                    }
                    nonPayAmountArr[0] = nonPayAmountArr[0].add(totalContractcurrwriteoff.subtract(totalLoanAmount));
                    nonPayAmountArr[1] = nonPayAmountArr[1].add(totalContractwriteoff.subtract(oritotalLoanAmount));
                }
            }
        }
        return nonPayAmountArr;
    }

    /**
     * 收款单位变更后，判断是否需要删除原来的费用信息
     *
     * @param model
     * @param view
     */
    @SdkDeprecated
    public static boolean deleteExpEntryBypayerChanged( IDataModel model, IFormView view) {
        // Defaults to true, meaning the expense rows may be removed. Bills that are neither public
        // reimbursement nor prepay always get true.
        Boolean isDelete = Boolean.TRUE;
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            //关联合同且非下推生成时不删除费用
            String relationContract = (String) model.getValue("relationcontract");
            String ispush = (String)model.getValue("ispush");
            // On public reimbursement bills, expense rows are kept only when a contract is related
            // and the bill was not pushed.
            if("1".equals(relationContract) && !"true".equals(ispush)){
                isDelete = Boolean.FALSE;
            }
        } else if (ErEntityTypeUtils.isPrePayBill(view.getEntityId())) {
            String relationContract = (String) model.getValue("relationcontract");
            Boolean ispush = (Boolean)model.getValue("ispush");
            if("1".equals(relationContract) && !ispush){
                isDelete = Boolean.FALSE;
            }
            //下推生成的预付单，收款单位属于合同相对方时不删除
            if(ispush){
                HashSet setparts = new HashSet();
                Long wbsrcbillid = (Long) model.getValue("wbsrcbillid",0);
                DynamicObject supplierOrCustomer = BusinessDataServiceHelper.loadSingle("er_contractbill", "contractpartyentry.contractparty",
                        new QFilter[] { new QFilter("id", "=", wbsrcbillid) });
                if(supplierOrCustomer != null){
                    setparts.addAll(supplierOrCustomer.getDynamicObjectCollection("contractpartyentry").stream().map(v -> ((DynamicObject) v.get("contractparty")).getPkValue()).collect(Collectors.toSet()));
                    DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
                    if(billpayerid != null && setparts.contains(billpayerid.getPkValue())){
                        isDelete = Boolean.FALSE;
                    }
                }
            }
        }
        return isDelete;
    }


    /**
     * 汇总关联立项的费用预提单申请金额
     */
    private static BigDecimal getCostimateAmount(DynamicObject bill) {
        // Sums expeapprovecurramount of accrual-bill expense rows sourced from this project, over
        // bills in the listed statuses.
        BigDecimal costimateAmount = BigDecimal.ZERO;
        QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'I')), new QFilter("expenseentryentity.wbsrcbillid", "=", bill.getPkValue())};
        DynamicObject[] costestimatebillList = BusinessDataServiceHelper.load("er_costestimatebill", "id,expenseentryentity.id,expenseentryentity.wbsrcbillid,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount", qFilters);
        if (costestimatebillList != null && costestimatebillList.length > 0) {
            for (DynamicObject costestimatebill : costestimatebillList) {
                DynamicObjectCollection exps = costestimatebill.getDynamicObjectCollection("expenseentryentity");
                costimateAmount = costimateAmount.add(exps.stream().filter(m -> m.getLong("wbsrcbillid") == (Long) bill.getPkValue()).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
        }
        return costimateAmount;
    }

    /**
     * 展开发票分录容器
     * @param view
     */
    public static void showInvoiceEntry( IFormView view) {
        // Acts only on daily, public and trip reimbursement bills in status A that have a cost
        // company.
        String entityId = view.getEntityId();
        if (!ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils.isPublicReimburseBill(entityId)
                && !ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return;
        }
        IDataModel model = view.getModel();

        String billstatus = (String) model.getValue("billstatus");
        if(!"A".equals(billstatus)){
            return;
        }

        DynamicObject costcompany = (DynamicObject) model.getValue("costcompany");
        if (costcompany == null) {
            return;
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costcompany.getPkValue());
        // The invoice container is expanded when invoice-cloud settings exist for the cost company
        // and automatic invoice mapping is off. automapinvoice must not be null, because it is
        // unboxed.
        if (config != null && !(Boolean) model.getValue("automapinvoice")) {
            AdvContainer invoiceAdvContainer = view.getControl("invoice_entry_container");
            invoiceAdvContainer.setCollapse(false);
        }
    }


    /**
     * 刷新合同分录
     * @param model
     * @param view
     */
    public static void updateContractWriteoffView( IDataModel model, IFormView view) {
        // Only repaints the two write-off fields on every contract row. Model values are not
        // changed.
        DynamicObjectCollection contractentryList = model.getEntryEntity("contractentry");
        if (contractentryList != null && contractentryList.size() > 0) {
            for (int i =0;i<contractentryList.size();i++) {
                //更新视图
                view.updateView("contractwriteoff" , i);
                view.updateView("contractcurrwriteoff" , i);
            }
        }
    }

    /**
     * 刷新供应商
     * @param model
     * @param prop
     * @param companyId
     */
    public static void refreshSuplier(IDataModel model,String prop,Long companyId) {
        // Project bills keep the counterparty in wlunit and wltype. Other bills use billpayerid
        // and billpayertype.
        boolean isApplyProjectBill = ErEntityTypeUtils.isApplyProjectBill(model.getDataEntityType().getName());
        String payerIdField = isApplyProjectBill ? "wlunit" : "billpayerid";
        String payerTypeField = isApplyProjectBill ? "wltype" : "billpayertype";

        // A form without the field, or with no counterparty chosen, needs nothing done.
        if (model.getProperty(payerIdField) == null || model.getValue(payerIdField)==null) {
            return;
        }

        String unitType = "";
        // Only supplier, customer and other-contact types are checked. When the form has no type
        // field, unitType stays empty, so a relevant company change below clears the counterparty.
        if(model.getProperty(payerTypeField)!=null){
            unitType = (String) model.getValue(payerTypeField);
            if(!unitType.equals("bd_supplier")&&!unitType.equals("bd_customer")&&!unitType.equals("cas_othercontactunit")){
                return;
            }
        }

        String type = SystemParamterUtil.getPublicCurrentUnit(companyId);
        // A missing parameter falls back to "1", so the cost company decides the scope.
        type = type == null ? "1" : type;

        DynamicObject billpayerObj = (DynamicObject) model.getValue(payerIdField);

        // When the counterparty has a non-zero masterid, the check matches by masterid, so any
        // version sharing that master counts. Otherwise it matches by id.
        Long masterIdObj = (Long) billpayerObj.get("masterid");
        long queryId = (masterIdObj!=null&&masterIdObj!= 0L)?masterIdObj:(Long)billpayerObj.getPkValue();
        String queryField = (masterIdObj!=null&&masterIdObj!= 0L)?"masterid":"id";

        QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Mode "1" reacts only to a cost-company change and mode "2" only to a company change. The
        // counterparty is cleared when the deciding company is missing or the counterparty falls
        // outside that company's base-data scope.
        switch (type) {
            case "1":
                if (!StringUtils.equals(prop, "costcompany")) {
                    return;
                }
                if (model.getValue("costcompany") == null
                        || (Long) ((DynamicObject) model.getValue("costcompany")).getPkValue() == 0L||StringUtils.isBlank(unitType)||!QueryServiceHelper.exists(unitType,
                        new QFilter[]{finalFilter,BaseDataServiceHelper.getBaseDataFilter(unitType, (Long)((DynamicObject) model.getValue("costcompany")).getPkValue()),
                                new QFilter(queryField,"=",queryId)})) {
                    //成本归属公司为空，或者收款单位不在成本归属公司的使用范围内，则将供应商置空
                    model.setValue(payerIdField,null);
                }
                break;
            case "2":
                if (!StringUtils.equals(prop, "company")) {
                    return;
                }
                if (companyId == null
                        || companyId == 0L||StringUtils.isBlank(unitType)||!QueryServiceHelper.exists(unitType,
                        new QFilter[]{finalFilter,BaseDataServiceHelper.getBaseDataFilter(unitType, companyId),
                                new QFilter(queryField,"=",queryId)})) {
                    //报账单位为空，或者收款单位不在报账单位的使用范围内，则将供应商置空
                    model.setValue(payerIdField,null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entry-level version for project bills only. Each expense row's entrywlunit is checked
     * against that row's own cost company in mode "1", or against the given company in mode "2".
     */
    public static void refreshEntrySuplier(IDataModel model,String prop,Long companyId,int rowIndex) {
        boolean isApplyProjectBill = ErEntityTypeUtils.isApplyProjectBill(model.getDataEntityType().getName());
        if(!isApplyProjectBill){
            return;
        }

        String type = SystemParamterUtil.getPublicCurrentUnit(companyId);
        type = type == null ? "1" : type;

        if("1".equals(type)&&!StringUtils.equals(prop, "entrycostcompany")) {
            return;
        }

        if("2".equals(type)&&!StringUtils.equals(prop, "company")) {
            return;
        }

        QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
        // rowIndex -1 means every expense row. For example, five rows give indexes 0 to 4, while
        // rowIndex 3 checks row 3 alone.
        int startRow = rowIndex == -1 ? 0 : rowIndex;
        int endRow = rowIndex == -1 ? model.getEntryRowCount("expenseentryentity") : rowIndex + 1;

        for (int i = startRow; i < endRow; i++) {
            DynamicObject entryWlUnit = (DynamicObject) model.getValue("entrywlunit", i);
            if (entryWlUnit == null) {
                continue;
            }
            String unitType = (String) model.getValue("entrywltype",i);
            if(StringUtils.isBlank(unitType)||(!unitType.equals("bd_supplier")&&!unitType.equals("bd_customer")&&!unitType.equals("cas_othercontactunit"))){
                continue;
            }
            Long masterIdObj = (Long) entryWlUnit.get("masterid");
            long queryId = (masterIdObj!=null&&masterIdObj!= 0L)?masterIdObj:(Long)entryWlUnit.getPkValue();
            String queryField = (masterIdObj!=null&&masterIdObj!= 0L)?"masterid":"id";

            boolean inRange;
            if("1".equals(type)){
                DynamicObject entryCostCompany = (DynamicObject) model.getValue("entrycostcompany",i);
                // A row without a cost company has its counterparty cleared at once, with no
                // query.
                if(entryCostCompany == null || (Long) entryCostCompany.getPkValue() == 0L){
                    model.setValue("entrywlunit", null, i);
                    continue;
                }
                inRange =QueryServiceHelper.exists(unitType, new QFilter[]{finalFilter,BaseDataServiceHelper.getBaseDataFilter(unitType, (Long) entryCostCompany.getPkValue()),
                        new QFilter(queryField,"=",queryId)});
            }else{
                if(companyId == null || companyId == 0L){
                    model.setValue("entrywlunit", null, i);
                    continue;
                }
                inRange =QueryServiceHelper.exists(unitType, new QFilter[]{finalFilter,BaseDataServiceHelper.getBaseDataFilter(unitType, companyId),
                        new QFilter(queryField,"=",queryId)});
            }
            if(!inRange){
                model.setValue("entrywlunit", null, i);
            }
        }
    }

    /**
     * 单据关闭时回冲关联立项、合同的未报账金额，并清空单据上的未报账金额
     *
     * @param dataEntities
     */
    public static void closebill(DynamicObject[] dataEntities) {
        // For each closed bill, amounts it still held open are handed back to its source project
        // or contract and saved there. The bill's own not-yet-reimbursed fields are then zeroed in
        // memory; dataEntities themselves are not saved here.
        if (dataEntities != null && dataEntities.length > 0) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String billstatus = dataEntity.getString("billstatus");
                DynamicObjectCollection expenseCollection = dataEntity.getDynamicObjectCollection("expenseentryentity");
                if (ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())|| ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
                    Boolean frameworkcontract = dataEntity.getBoolean("frameworkcontract");
                    DynamicObjectCollection contractCollection = dataEntity.getDynamicObjectCollection("contractentry");
                    if ("B".equals(billstatus) || "C".equals(billstatus) || "E".equals(billstatus) || "F".equals(billstatus)) {//仅处理B、C、E、F状态
                        if (expenseCollection != null && !expenseCollection.isEmpty()) {
                            // The kind of source is taken from the first expense row. Every
                            // distinct wbsrcbillid across the rows is then loaded as that same
                            // type.
                            Long wbsrcbillid = expenseCollection.get(0).getLong("wbsrcbillid");
                            String wbsrcbilltype = expenseCollection.get(0).getString("wbsrcbilltype");
                            Set<Long> idList = expenseCollection.stream().map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
                            if (wbsrcbillid != 0L && ("er_applyprojectbill".equals(wbsrcbilltype) || "project".equals(wbsrcbilltype))) {
                                if (idList != null && idList.size() > 0) {
                                    //更新立项未支付金额
                                    DynamicObject[] applyprojectList = BusinessDataServiceHelper.load("er_applyprojectbill", "id,payamount,acapproveamount,nonpayamount,notpayamount,availableamount,billno", new QFilter[]{new QFilter("id", "in", idList)});
                                    if (applyprojectList != null && applyprojectList.length > 0) {
                                        for (DynamicObject applyproject : applyprojectList) {
                                            BigDecimal nonPayAmount = applyproject.getBigDecimal("nonpayamount");
                                            BigDecimal notPayAmount = applyproject.getBigDecimal("notpayamount");
                                            BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
                                            BigDecimal payamount = applyproject.getBigDecimal("payamount");
                                            String billno = applyproject.getString("billno");
                                            // For each project, the rows' expnonpayamount is moved
                                            // from not-yet-reimbursed to paid and taken off
                                            // not-paid. For example, 200 not-yet-reimbursed, 100
                                            // paid and 300 not-paid with 50 open become 150, 150
                                            // and 250.
                                            BigDecimal expnonpayamount = expenseCollection.stream().filter(m -> m.getLong("wbsrcbillid") == (Long) applyproject.getPkValue()).map(n -> n.getBigDecimal("expnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                            logger.info(billno + "关闭前---nonPayAmount---" + nonPayAmount + "---notPayAmount---" + notPayAmount + "---availableamount---" + availableamount + "---expnonpayamount---" + expnonpayamount);
                                            //未报账减去分录未报账金额，已支付加上分录未报账金额
                                            nonPayAmount = nonPayAmount.subtract(expnonpayamount);
                                            payamount = payamount.add(expnonpayamount);
                                            notPayAmount=notPayAmount.subtract(expnonpayamount);
                                            applyproject.set("nonpayamount", nonPayAmount);
                                            applyproject.set("payamount", payamount);
                                            applyproject.set("notPayAmount", notPayAmount);
                                        }
                                        SaveServiceHelper.save(applyprojectList);
                                    }
                                }
                            } else if (wbsrcbillid != 0L && ("er_contractbill".equals(wbsrcbilltype) || "contract".equals(wbsrcbilltype)) && !frameworkcontract && ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName()) && idList != null && idList.size() > 0) {
                                DynamicObject[] contractList = BusinessDataServiceHelper.load("er_contractbill", "id,notpayamount,nonpayamount,availableamount,billno,orinotpayamount,orinonpayamount,oriavailableamount", new QFilter[]{new QFilter("id", "in", idList)});
                                if (contractList != null && contractList.length > 0) {
                                    for (DynamicObject contract : contractList) {
                                        BigDecimal notpayamount = (BigDecimal) contract.getBigDecimal("notpayamount");//未支付
                                        BigDecimal nonPayAmount = contract.getBigDecimal("nonpayamount");//未报账
                                        BigDecimal availableamount = contract.getBigDecimal("availableamount");//可预算
                                        BigDecimal orinotpayamount = (BigDecimal) contract.getBigDecimal("orinotpayamount");//原币未支付
                                        BigDecimal orinonpayAmount = contract.getBigDecimal("orinonpayamount");//原币未报账
                                        BigDecimal oriavailableamount = contract.getBigDecimal("oriavailableamount");//原币可预算
                                        String billno = contract.getString("billno");
                                        BigDecimal expnonpayamount = expenseCollection.stream().filter(m -> m.getLong("wbsrcbillid") == (Long) contract.getPkValue()).map(n -> n.getBigDecimal("expnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        BigDecimal expeapproveamount = expenseCollection.stream().filter(m -> m.getLong("wbsrcbillid") == (Long) contract.getPkValue()).map(n -> n.getBigDecimal("expeapproveamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        logger.info(billno + "关闭前---nonPayAmount---" + nonPayAmount + "---availableamount---" + availableamount + "---expnonpayamount---" + expnonpayamount + "---expeapproveamount---" + expeapproveamount);
                                        //未报账减去分录未报账金额
                                        nonPayAmount = nonPayAmount.subtract(expnonpayamount);
                                        // For example, 1000 not-paid and 400 not-yet-reimbursed
                                        // with 100 released leaves 300 not-yet-reimbursed and 700
                                        // available.
                                        availableamount = notpayamount.subtract(nonPayAmount);
                                        orinonpayAmount = orinonpayAmount.subtract(expeapproveamount);
                                        oriavailableamount = orinotpayamount.subtract(orinonpayAmount);

                                        contract.set("nonpayamount", nonPayAmount);
                                        contract.set("availableamount", availableamount);
                                        contract.set("orinonpayAmount", orinonpayAmount);
                                        contract.set("oriavailableamount", oriavailableamount);
                                    }
                                    SaveServiceHelper.save(contractList);
                                }
                            }
                        }
                        //更新合同未支付金额
                        if (contractCollection != null && !contractCollection.isEmpty() && !frameworkcontract) {
                            Set<Long> contractIdList = contractCollection.stream().map(exp -> exp.getLong("contractsid")).collect(Collectors.toSet());
                            if (contractIdList != null && contractIdList.size() > 0) {
                                DynamicObject[] contractList = BusinessDataServiceHelper.load("er_contractbill", "id,notpayamount,nonpayamount,availableamount,billno,orinotpayamount,orinonpayamount,oriavailableamount", new QFilter[]{new QFilter("id", "in", contractIdList)});
                                if (contractList != null && contractList.length > 0) {
                                    for (DynamicObject contract : contractList) {
                                        BigDecimal notpayamount = (BigDecimal) contract.getBigDecimal("notpayamount");//未支付
                                        BigDecimal nonPayAmount = contract.getBigDecimal("nonpayamount");//未报账
                                        BigDecimal availableamount = contract.getBigDecimal("availableamount");//可预算
                                        BigDecimal orinotpayamount = (BigDecimal) contract.getBigDecimal("orinotpayamount");//原币未支付
                                        BigDecimal orinonpayamount = contract.getBigDecimal("orinonpayamount");//原币未报账
                                        BigDecimal oriavailableamount = contract.getBigDecimal("oriavailableamount");//原币可预算
                                        String billno = contract.getString("billno");


                                        BigDecimal contractnonpayamount = BigDecimal.ZERO;
                                        BigDecimal oricontractnonpayamount = BigDecimal.ZERO;
                                        if (ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
                                            contractnonpayamount = contractCollection.stream().filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue()).map(n -> n.getBigDecimal("contractnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                            oricontractnonpayamount = contractCollection.stream().filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue()).map(n -> n.getBigDecimal("oricontractnonpayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        } else {
                                            contractnonpayamount = contractCollection.stream().filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue()).map(n -> n.getBigDecimal("contractcurrwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                            oricontractnonpayamount = contractCollection.stream().filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue()).map(n -> n.getBigDecimal("contractwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        }

                                        logger.info(billno + "关闭前---nonPayAmount---" + nonPayAmount + "---availableamount---" + availableamount + "---contractnonpayamount---" + contractnonpayamount);

                                        nonPayAmount = nonPayAmount.subtract(contractnonpayamount);
                                        availableamount = notpayamount.subtract(nonPayAmount);

                                        orinonpayamount = orinonpayamount.subtract(oricontractnonpayamount);
                                        oriavailableamount = orinotpayamount.subtract(orinonpayamount);

                                        contract.set("nonpayamount", nonPayAmount);
                                        contract.set("availableamount", availableamount);

                                        contract.set("orinonpayamount", orinonpayamount);
                                        contract.set("oriavailableamount", oriavailableamount);
                                    }
                                    SaveServiceHelper.save(contractList);
                                }
                            }
                        }
                    }
                    // This clearing runs for the listed bill types whatever their status, and only
                    // for non-framework contracts.
                    if(expenseCollection != null && !expenseCollection.isEmpty() && !frameworkcontract){
                        //非框架合同时清空费用明细未报账金额
                        for(DynamicObject expense : expenseCollection){
                            expense.set("expnonpayamount", BigDecimal.ZERO);
                        }
                    }
                    if(contractCollection != null && !contractCollection.isEmpty() && !frameworkcontract&&ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())){
                        for(DynamicObject contract : contractCollection){
                            //清空合同未报账金额
                            contract.set("contractnonpayamount", BigDecimal.ZERO);
                            contract.set("oricontractnonpayamount", BigDecimal.ZERO);
                        }
                    }
                } else if (ErEntityTypeUtils.isDailyLoanBill(dataEntity.getDataEntityType().getName())) {
                    if (expenseCollection != null && !expenseCollection.isEmpty()) {
                        Long wbsrcbillid = expenseCollection.get(0).getLong("sourcebillid");
                        String applyprojectno = expenseCollection.get(0).getString("applyprojectno");
                        if (wbsrcbillid != 0L && !StringUtils.isEmpty(applyprojectno)&&("B".equals(billstatus) || "C".equals(billstatus) || "E".equals(billstatus) || "F".equals(billstatus))) {//仅处理B、C、E、F状态
                            Set<Long> idList = expenseCollection.stream().map(exp -> exp.getLong("sourcebillid")).collect(Collectors.toSet());
                            if (idList != null && idList.size() > 0) {
                                //更新立项未支付金额
                                DynamicObject[] applyprojectList = BusinessDataServiceHelper.load("er_applyprojectbill", "id,payamount,acapproveamount,nonpayamount,notpayamount,availableamount,billno", new QFilter[]{new QFilter("id", "in", idList)});
                                if (applyprojectList != null && applyprojectList.length > 0) {
                                    for (DynamicObject applyproject : applyprojectList) {
                                        BigDecimal nonPayAmount = applyproject.getBigDecimal("nonpayamount");
                                        BigDecimal notPayAmount = applyproject.getBigDecimal("notpayamount");
                                        BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
                                        BigDecimal payamount = applyproject.getBigDecimal("payamount");
                                        String billno = applyproject.getString("billno");
                                        BigDecimal expnonpayamount = expenseCollection.stream().filter(m -> m.getLong("sourcebillid") == (Long) applyproject.getPkValue()).map(n -> n.getBigDecimal("expeapprovecurramount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        logger.info(billno + "----关闭前---nonPayAmount---" + nonPayAmount + "---notPayAmount---" + notPayAmount + "---availableamount---" + availableamount + "---expnonpayamount---" + expnonpayamount);
                                        nonPayAmount = nonPayAmount.subtract(expnonpayamount);
                                        payamount = payamount.add(expnonpayamount);
                                        notPayAmount=notPayAmount.subtract(expnonpayamount);
                                        applyproject.set("nonpayamount", nonPayAmount);
                                        applyproject.set("payamount", payamount);
                                        applyproject.set("notPayAmount", notPayAmount);
                                        logger.info(billno + "----关闭后---nonPayAmount---" + nonPayAmount + "---notPayAmount---" + notPayAmount + "---availableamount---" + availableamount);
                                    }
                                    SaveServiceHelper.save(applyprojectList);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 计算合同分录的本次预付追回（退款）金额
     *
     * @param bill
     */
    public static void calPreContractRefundMoney(DynamicObject bill) {
        // Computes the refund recovered per contract row from the expense rows' repay amounts and
        // writes both currencies onto the loaded bill. Pushed bills and bills without contract
        // rows are left untouched.
        Boolean frameworkcontract = (Boolean) bill.getBoolean("frameworkcontract");
        Boolean ispush = (Boolean) bill.getBoolean("ispush");
        String writeOffType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(bill.get("company")), "er010");
        DynamicObjectCollection contractentry = bill.getDynamicObjectCollection("contractentry");
        //下推生成或者没有合同分录则不处理
        if (ispush || contractentry == null || contractentry.size() == 0) {
            return;
        }

        // -1 marks a bill without currency. A contract-side precision then stands in for it.
        int curprecision = -1;
        // 单据的本位币及精度
        DynamicObject currency = (DynamicObject) bill.getDynamicObject("currency");
        if (currency != null) {
            curprecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
        }

        // For framework contracts, everything goes to contract row 0, using that row's currency,
        // rate and quote type.
        if (frameworkcontract) {
            DynamicObjectCollection expcoll = (DynamicObjectCollection) bill.getDynamicObjectCollection("expenseentryentity");
            DynamicObject contractexpcurrency = contractentry.get(0).getDynamicObject("contractexpcurrency");
            int amtprecision = 4;
            if (contractexpcurrency != null) {
                amtprecision = contractexpcurrency.getInt("amtprecision");
            }

            // Mode "1" sums expeorirepayamount only over expense rows in the contract currency and
            // converts it to bill currency. Other modes sum the bill-currency experepayamount of
            // all rows and convert it back at the contract currency's amtprecision.
            if ("1".equals(writeOffType)) {
                BigDecimal expeorirepayamount = BigDecimal.ZERO;
                if (expcoll != null && expcoll.size() > 0) {
                    for (DynamicObject exp : expcoll) {
                        if (exp == null || exp.getDynamicObject("entrycurrency") == null
                                || contractexpcurrency == null || !Objects.equals(exp.getDynamicObject("entrycurrency").getPkValue(), contractexpcurrency.getPkValue())) {
                            continue;
                        }
                        expeorirepayamount = expeorirepayamount.add(exp.getBigDecimal("expeorirepayamount"));
                    }
                }
                if (curprecision == -1) {
                    curprecision = amtprecision;
                }
                // 原币换算为本位币
                BigDecimal experepayamount = AmountUtils.getCurrencyAmount(expeorirepayamount,
                        contractentry.get(0).getBigDecimal("contractexpchangerate"),
                        curprecision,
                        contractentry.get(0).getString("contractexpquotetype"));

                contractentry.get(0).set("oriconrepayamount", expeorirepayamount);
                contractentry.get(0).set("conrepayamount", experepayamount);
            } else {
                BigDecimal experepayamount = expcoll.stream()
                        .map(e -> (BigDecimal) e.get("experepayamount"))
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                BigDecimal expeorirepayamount = AmountUtils.getOriAmount(experepayamount,
                        contractentry.get(0).getBigDecimal("contractexpchangerate"),
                        amtprecision,
                        contractentry.get(0).getString("contractexpquotetype"));

                contractentry.get(0).set("oriconrepayamount", expeorirepayamount);
                contractentry.get(0).set("conrepayamount", experepayamount);
            }
        } else {
            if ("1".equals(writeOffType)) {
                //按原币核销
                Set<Long> expeIds = AmountUtils.getCurrencyIdSet(bill, "expenseentryentity", "entrycurrency");
                Set<Long> woIds = AmountUtils.getCurrencyIdSet(bill, "contractentry", "contractexpcurrency");

                Set<Long> totalIds = Sets.newHashSet();
                totalIds.addAll(woIds);
                totalIds.addAll(expeIds);

                // When the union of the two currency sets is as large as both sets together, no
                // currency is shared. For example, {CNY} and {USD} give 2 = 1 + 1, so every row's
                // refund is zeroed.
                int len = expeIds.size() + woIds.size();
                if (totalIds.size() == len) {
                    //费用明细与合同分录没有相同币别
                    for (int i = 0; i < contractentry.size(); i++) {
                        contractentry.get(i).set("oriconrepayamount", BigDecimal.ZERO);
                        contractentry.get(i).set("conrepayamount", BigDecimal.ZERO);
                    }
                } else {
                    // 原币按照币别分组求和
                    DynamicObjectCollection expeColl = bill.getDynamicObjectCollection("expenseentryentity");
                    // Repay amounts are summed per expense currency. The keys are compared with
                    // the contract rows' currency ids converted to strings.
                    Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeorirepayamount");

                    // Within one currency, rows are filled in order, each capped by its
                    // contractwriteoff. For example, 150 USD against rows of 100 and 80 gives row
                    // 0 100 (with its contractcurrwriteoff as the bill amount) and row 1 50,
                    // converted at its own rate.
                    for (Map.Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {
                        if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                            for (int i = 0; i < contractentry.size(); i++) {
                                DynamicObject woDynamicObject = (DynamicObject) contractentry.get(i);
                                String currcyId = "";
                                if (woDynamicObject.get("contractexpcurrency") != null) {
                                    currcyId = ((DynamicObject) woDynamicObject
                                            .get("contractexpcurrency")).getPkValue()
                                            .toString();
                                }
                                if (entry.getKey().equals(currcyId)) {
                                    if (entry.getValue().compareTo(woDynamicObject
                                            .getBigDecimal("contractwriteoff")) > 0) {
                                        woDynamicObject.set("oriconrepayamount",
                                                woDynamicObject.getBigDecimal("contractwriteoff"));
                                        woDynamicObject.set("conrepayamount",
                                                woDynamicObject
                                                        .getBigDecimal("contractcurrwriteoff"));
                                        entry.setValue(entry.getValue().subtract(woDynamicObject
                                                .getBigDecimal("contractwriteoff")));
                                    } else {
                                        woDynamicObject.set("oriconrepayamount", entry.getValue());
                                        BigDecimal woExchageRate = woDynamicObject
                                                .getBigDecimal("contractexpchangerate");
                                        // A missing or zero rate is treated as 1, so the
                                        // conversion does not divide by zero.
                                        if (woExchageRate == null
                                                || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                                            woExchageRate = BigDecimal.ONE;
                                        }
                                        String quoteType = woDynamicObject
                                                .getString("contractexpquotetype") == null
                                                ? "0"
                                                : (String) woDynamicObject.get(
                                                "contractexpquotetype");
                                        int precision = AmountUtils.getAmountFieldPrecision(woDynamicObject,
                                                "conrepayamount");
                                        // 单据的本位币及精度
                                        if (curprecision == -1) {
                                            curprecision = precision;
                                        }
                                        woDynamicObject.set("conrepayamount",
                                                AmountUtils.getCurrencyAmount(entry.getValue(), woExchageRate,
                                                        curprecision, quoteType));
                                        entry.setValue(BigDecimal.ZERO);
                                    }
                                }
                                // Contract rows whose currency has no repay group are zeroed. This
                                // is repeated for every group visited.
                                if (!expeCurrcyAmount.containsKey(currcyId)) {
                                    woDynamicObject.set("oriconrepayamount", BigDecimal.ZERO);
                                    woDynamicObject.set("conrepayamount", BigDecimal.ZERO);
                                }
                            }
                        }
                    }
                }
            } else {
                //按本位币核销
                DynamicObjectCollection expEntrys = bill.getDynamicObjectCollection("expenseentryentity");
                // Bill-currency mode. The total repay is spread over rows in order, capped by
                // contractcurrwriteoff. For example, 500 over rows of 300 and 400 gives 300 and
                // 200; at rate 7 with quote "0" and precision 2 the original amounts are 42.86 and
                // 28.57.
                BigDecimal experepayamount = AmountUtils.getEntryAmount(expEntrys, "experepayamount");
                for (int i = 0; i < contractentry.size(); i++) {
                    DynamicObject woEntry = (DynamicObject) contractentry.get(i);
                    if (experepayamount.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal contractcurrwriteoff = (BigDecimal) woEntry
                                .getBigDecimal("contractcurrwriteoff");
                        BigDecimal conrepayamount = BigDecimal.ZERO;
                        if (contractcurrwriteoff.compareTo(experepayamount) > 0) {
                            conrepayamount = experepayamount;
                        } else {
                            conrepayamount = contractcurrwriteoff;
                        }
                        woEntry.set("conrepayamount", conrepayamount);

                        BigDecimal woExchageRate = woEntry
                                .getBigDecimal("contractexpchangerate");
                        if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                            woExchageRate = BigDecimal.ONE;
                        }
                        String quoteType = woEntry.getString("contractexpquotetype") == null
                                ? "0"
                                : (String) woEntry.get("contractexpquotetype");
                        int precision = AmountUtils.getAmountFieldPrecision(woEntry, "conrepayamount");
                        if ("0".equals(quoteType)) {
                            woEntry.set("oriconrepayamount", conrepayamount.divide(woExchageRate, precision, RoundingMode.HALF_UP));
                        } else {
                            woEntry.set("oriconrepayamount", conrepayamount.multiply(woExchageRate).setScale(precision, RoundingMode.HALF_UP));
                        }
                        experepayamount = experepayamount.subtract(conrepayamount);
                    } else {
                        woEntry.set("oriconrepayamount", BigDecimal.ZERO);
                        woEntry.set("conrepayamount", BigDecimal.ZERO);
                    }
                }
            }
        }
    }
}
