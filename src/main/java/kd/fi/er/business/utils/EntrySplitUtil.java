/*
 * Splits expense entry rows of a bill model into several rows. For configured phone and transport
 * business items, it also spreads invoice amounts over the months whose reimbursement quota still
 * has balance. The generic path, splitRow, appends rows after a selected row and gives them new
 * ids. It divides every money field with computeMoney, so the last row takes the remainder, and
 * copies all other fields in a fixed priority order. The special-bill path runs
 * dispatchSpecialBillSplit, then a phone or transport processor that fills missing billing periods
 * from invoice remarks, queries balances from er_reimburseamount, splits rows and writes month-end
 * dates and amounts. Cached quota objects are lowered in place as amounts are allocated, and after
 * a phone split, rows of the same item, currency and month are merged back into one row that takes
 * over their invoice links.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.report.bean.AmountQueryEntity;
import kd.fi.er.business.amount.report.bean.AmountQueryEntity.MonthQuota;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountDetailBean;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.fi.er.formplugin.daily.web.util.DateUtils;
import kd.fi.er.formplugin.util.SpecialReimbursebillUtils;
import kd.sdk.fi.er.extpoint.model.SplitDataModelProxy;
import kd.sdk.fi.er.extpoint.model.SplitDynamicObjectProxy;
import kd.sdk.fi.er.extpoint.split.SplitReimburseDetailServiceI;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 分录行拆分
 */
public class EntrySplitUtil {
    /**
     * Messages tagged [PhoneSplit] record each skip and split decision of the monthly quota flow,
     * so a run can be followed from the log to see why a row was or was not split.
     */
    private static final Log logger = LogFactory.getLog(EntrySplitUtil.class);
    // 排除列表
    private static Set<String> excludeKey = Sets.newHashSet("expnonpayamount", "isover");
    // 特殊处理金额
    private static Set<String> selectItemMoney = Sets.newHashSet("expenseamount", "corresponded", "expeapproveamount", "expeapprovecurramount",
            "orientryamount", "taxamount", "iteminoutamount", "airportconstructionfee", "deductibletax", "price", "curprice", "proxyamt", "curproxyamt","curproxyamt",
            "approvetax", "currexpenseamount", "wbamount", "wbcuramount", "pricewithtax","accurprice", "acprice",
            "acexpeapprovecurramount", "acexpeapproveamount", "acorientryamount", "actaxamount",
            "changecurprice","changeprice", "entrychangeamount", "entryorichangeamount", "changeorientryamount", "changetaxamount",
             "expwithholdingamount", "exporiwithholdingamount",
            "pushedcurramount", "pushedamount", "canloancurramount", "canloanamount", "reimbursedcurramount", "reimbursedamount",
            "expebalanceamount", "orgiexpebalanceamount", "curprice", "price", "approvetax", "expeapprovecurramount", "expeapproveamount",
            "taxamount", "currexpenseamount", "expenseamount", "budgetamount", "entrychangeableamount", "entryapplyprojectamount",
            "notaxamount", "entryamount", "orientryappamount", "entryappamount", "otherfeeamount",
            "curotherfeeamount", "exporiusedamount", "expusedamount", "expeorirepayamount", "experepayamount", "expeorihasreimamount", "expehasreimamount");
    /**
     * Type names read from the specialbill.type config. dispatchSpecialBillProcessor switches on
     * them, and a configured type matching neither is logged and reported as not handled.
     */
    private static final String TYPE_PHONE = "phone";
    private static final String TYPE_TRANSPORT = "transport";

    /**
     * 默认的连接符，用于识别电话费备注中表示期间的连接符号
     * <ul>
     *   <li>'-' U+002D  （半角连字符，最常见输入）</li>
     *   <li>'－' U+FF0D （全角连字符）</li>
     *   <li>'—' U+2014  （长破折号 em-dash）</li>
     *   <li>'–' U+2013  （短破折号 en-dash）</li>
     *   <li>'―' U+2015  （水平线 horizontal bar）</li>
     *   <li>'‐' U+2010  （硬连字符 hyphen）</li>
     *   <li>'~' U+007E  （波浪线，半角）</li>
     *   <li>'～' U+FF5E （波浪线，全角）</li>
     *   <li>'〜' U+301C （日文波浪线 wave dash）</li>
     * </ul>
     * 配置 phone.remark.dash_chars 为空时使用，
     * 在 {@link #normalizeRemark(String)} 中归一为半角 '-'。
     */
    private static final String DEFAULT_PHONE_REMARK_DASH_CHARS = "-－—–―‐~～〜";

    // 合并同月分录时不累加的单价字段
    private static final Set<String> mergeExcludePriceFields = Sets.newHashSet("price", "curprice",
            "acprice", "accurprice", "changeprice", "changecurprice", "pricewithtax");

    /**
     * 拆分选中行 【当前选中后面添加】
     *
     * @param model            单据加载模型
     * @param entryKey         分录标识
     * @param selectRowIndex   选择行号
     * @param count            拆分行数
     */
    public static List<Integer> splitRow(IDataModel model, String entryKey, int selectRowIndex, int count) {
        // Same split with no extension hook, so setDynamicValue never calls splitField. The quota
        // split paths in this class use this form.
        return splitRow(model, entryKey, selectRowIndex, count, null);
    }


    /**
     * 拆分选中行 【当前选中后面添加】
     *
     * @param model            单据加载模型
     * @param entryKey         分录标识
     * @param selectRowIndex   选择行号
     * @param count            拆分行数
     * @param pluginProxy      拆分扩展插件
     */
    public static List<Integer> splitRow(IDataModel model, String entryKey, int selectRowIndex, int count, PluginProxy<SplitReimburseDetailServiceI> pluginProxy) {
        // The row is read before any rows are appended. count is expected to be greater than one,
        // because the last row's id is taken from longIds[count - 2].
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity(entryKey);
        // 获取当前行数据
        DynamicObject selectDynamicObject = expenseEntryDOs.get(selectRowIndex);
        // 拆分行
        model.beginInit();
        // Appends count - 1 blank rows right after the selected row. The returned indexes are
        // where they landed, and rows that followed the selected one shift down by that many.
        int[] newExpenseEntityRows = model.appendEntryRow(entryKey, selectRowIndex, count - 1);
        model.endInit();
        model.updateCache();
        // Puts the original row first, so for selectRowIndex 2 and count 3 the list becomes [2, 3,
        // 4]. A row's position in this list is the split index used for its amounts.
        List<Integer> rowIndexes = Arrays.stream(newExpenseEntityRows).boxed().collect(Collectors.toList());
        rowIndexes.add(0, selectRowIndex);
        // 获取币别精度
        int amtPrecision = 4;
        // Sets the rounding scale for divided amounts: the row's entrycurrency when the entry has
        // that field and it is set, else the header currency, else the default of 4.
        DynamicObject currency = null;
        if (expenseEntryDOs.getDynamicObjectType().getProperties().get("entrycurrency") != null) {
            currency = selectDynamicObject.getDynamicObject("entrycurrency");
        }
        if (currency == null) {
            currency = (DynamicObject) model.getDataEntity().getDynamicObject("currency");
        }
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        // When invoices are auto-mapped and the row carries an invoice number, new rows record the
        // original row's pk in splitline and are flagged invoicefromparent. Otherwise splitline is
        // written empty and the flag false.
        String parentPkValue = "";
        boolean invoiceFromParent = false;
        Boolean autoMap = null;
        if (model.getProperty("automapinvoice") != null) {
            autoMap = (Boolean) model.getValue("automapinvoice");
        }
        if (autoMap != null && autoMap && StringUtils.isNotEmpty(selectDynamicObject.getString("invoiceno_entry"))) {
            parentPkValue = String.valueOf(selectDynamicObject.getPkValue());
            invoiceFromParent = true;
        }
        // Snapshot of the original row taken before any write. The first and last rows are filled
        // from it after the original row itself has been overwritten with its share, so reading
        // the model row instead would divide an already divided amount.
        DynamicObject clone = (DynamicObject) OrmUtils.clone(selectDynamicObject, selectDynamicObject.getDataEntityType(), false, true);

        // 获取所有属性
        List<PropModel> properties = getProperties(model,
                selectDynamicObject.getDataEntityType().getProperties());
        // 存在表头利润中心时不复制分录利润中心
        if (model.getProperty("head_profitcenter") != null) {
            // With a header profit center present, both entry profit center fields are dropped
            // from the list, so this method writes neither of them to any split row.
            Iterator<PropModel> iterator = properties.iterator();
            while (iterator.hasNext()) {
                PropModel propModel = iterator.next();
                if ("expprofitcenter".equals(propModel.getName()) || "expcprofitcenter".equals(propModel.getName())) {
                    iterator.remove();
                }
            }
        }

        // 生成新行主键
        long[] longIds = ORM.create().genLongIds(model.getEntryEntity(entryKey).getDynamicObjectType(), count - 1);
        // 重置主键
        model.beginInit();
        // New ids are generated, one per appended row, and assigned before filling, so invoice
        // relations and the last row's pkValue can refer to them. The loop starts at 1 so the
        // original row keeps its own id; the row at position i gets longIds[i - 1].
        for (int currentIndex = 1; currentIndex < rowIndexes.size(); currentIndex++) {
            model.getEntryEntity(entryKey).get(rowIndexes.get(currentIndex)).set("id", longIds[currentIndex - 1]);
        }
        model.endInit();
        // For trip bills the writes go to the child rows under the currently selected tripentry
        // row. -1 means a plain entry with no parent row.
        int tripIndex = isTripReimburseBill(model) ? model.getEntryCurrentRowIndex("tripentry") : -1;
        // 填充拆分第一行
        setDynamicValue(model, clone, rowIndexes.get(0), count, 1, amtPrecision, selectDynamicObject.getPkValue().toString(), (Long) selectDynamicObject.getPkValue(), properties, false, tripIndex, pluginProxy);

      //创建非自动匹配发票关联
      if (autoMap != null) {
          // Only bills that have the automapinvoice field reach this. The method itself acts only
          // when the flag is false, and then gives each new row the invoice links of the original
          // row.
          buildSplitNonAutoInvoiceRelation(model, selectDynamicObject, longIds);
      }

        // 以第一行为模板复制中间行
        DynamicObject copyRow = model.getEntryRowEntity(entryKey, rowIndexes.get(0));
        // 复制数据
        model.beginInit();
        // Middle rows copy the first row, which already holds the share computeMoney gives every
        // index except the last. For 100.00 split in 3 at scale 2, the first and middle rows get
        // 33.33. The loop body runs only when count is 3 or more.
        for (int currentIndex = 1; currentIndex < rowIndexes.size() - 1; currentIndex++) {
            copyDynamicObject(model, copyRow, properties, rowIndexes.get(currentIndex), longIds[currentIndex - 1], parentPkValue, invoiceFromParent, tripIndex);
        }
        model.endInit();
        // The cached invoice relation data is cleared between writing the middle rows with their
        // new ids and filling the last row.
        InvoiceUtils2.clearCacheRelation();
        // 填充拆分最后一行
        setDynamicValue(model, clone, rowIndexes.get(count - 1), count, count, amtPrecision, parentPkValue, longIds[count - 2], properties, invoiceFromParent, tripIndex, pluginProxy);
        // The last row, filled just above with id longIds[count - 2], gets the remainder (33.34 in
        // the 100.00 by 3 example), so the split rows sum exactly to the original. Callers pair
        // the returned indexes with their own per-row values by position.
        return rowIndexes;
    }

    /**
     * 获取需要复制的属性 除了主键和拆分系列号
     *
     * @param model              数据模型
     * @param properties
     */
    private static List<PropModel> getProperties(IDataModel model, DataEntityPropertyCollection properties) {
        // id, seq, splitline and invoicefromparent are set separately per row. excludeKey fields
        // (expnonpayamount, isover) are never copied as plain values. The remaining order from
        // buildPropList is kept.
        List<PropModel> propModelList = buildPropList(model, properties);
        Set<String> removeProp = Sets.newHashSet("id", "seq", "splitline", "invoicefromparent");
        removeProp.addAll(excludeKey);
        // 剔除
        propModelList.removeIf(prop -> removeProp.contains(prop.getName()));
        return propModelList;
    }

    /**
     * Writes every listed property from the template row into the target row, then sets splitline
     * and invoicefromparent to the values decided in splitRow. The id was already set by the
     * caller, so pkValue is not written here.
     */
    private static void copyDynamicObject(IDataModel model, DynamicObject copyObject,
                                          List<PropModel> properties, int currentIndex, long pkValue, String parentPkValue, boolean invoiceFromParent, int tripIndex) {
        for (PropModel prop : properties) {
            Object value = copyObject.get(prop.getName());
            if (prop.getName().contains("_lk") && value instanceof DynamicObjectCollection) {
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(it -> dynamicObjects.add(
                        (DynamicObject) OrmUtils.clone(it, it.getDataEntityType(), true, true)));
                value = dynamicObjects;
            }
            model.setValue(prop.getName(), value, currentIndex, tripIndex);
        }
        if (copyObject.containsProperty("splitline")) {
            model.setValue("splitline", parentPkValue, currentIndex, tripIndex);
        }
        if (copyObject.containsProperty("invoicefromparent")) {
            model.setValue("invoicefromparent", Boolean.valueOf(invoiceFromParent), currentIndex, tripIndex);
        }
        // isover is in excludeKey and so is not in properties. It is copied only for trip bills
        // whose billkind is '1', under the same parent trip row.
        boolean isTripGrid = isTripReimburseBill(model) && model.getProperty("billkind") != null &&
                "1".equals(model.getValue("billkind"));
        if (isTripGrid) {
            // 级联页签设置联查标识
            model.setValue("isover", copyObject.get("isover"), currentIndex, tripIndex);

        }
    }

    /**
     * 构建属性的集合
     *
     * @param model
     * @param propertyCollection
     * @return
     */
    private static List<PropModel> buildPropList(IDataModel model, DataEntityPropertyCollection propertyCollection) {
        // Bill-specific fields go first with level 10, then every other property of the row with
        // the default level 5. The final sort keeps insertion order within a level, so the listed
        // fields are written before the rest and in the order shown. The branch is chosen by the
        // bill's entity name, trip bills checked first.
        List<PropModel> propList = new ArrayList<>(propertyCollection.size());
        if (isTripReimburseBill(model)) {
            propList.add(new PropModel("travelcostdept", propertyCollection.get("travelcostdept"), 10));
            propList.add(new PropModel("travelcostcenter", propertyCollection.get("travelcostcenter"), 10));
            propList.add(new PropModel("travelcostcompany", propertyCollection.get("travelcostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("detailquotetype", propertyCollection.get("detailquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("travelexpenseitem", propertyCollection.get("travelexpenseitem"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));

            propList.add(new PropModel("trip2startdate", propertyCollection.get("trip2startdate"), 10));
            propList.add(new PropModel("trip2enddate", propertyCollection.get("trip2enddate"), 10));
            propList.add(new PropModel("trip2from", propertyCollection.get("trip2from"), 10));
            propList.add(new PropModel("trip2to", propertyCollection.get("trip2to"), 10));
            propList.add(new PropModel("trip2mulwayto", propertyCollection.get("trip2mulwayto"), 10));

            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));
            propList.add(new PropModel("entryamount", propertyCollection.get("entryamount"), 10));

            propList.add(new PropModel("orientryappamount", propertyCollection.get("orientryappamount"), 10));
            propList.add(new PropModel("entryappamount", propertyCollection.get("entryappamount"), 10));

            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("notaxamount", propertyCollection.get("notaxamount"), 10));

            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));

        } else if (isReimburseBill(model)) {
            // Daily and public reimbursement bills put cost owner, currency, rate, item and amount
            // fields first. The amount fields are among them, so they are also written ahead of
            // the remaining properties.
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));

            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
            propList.add(new PropModel("expenseamount", propertyCollection.get("expenseamount"), 10));
            propList.add(new PropModel("currexpenseamount", propertyCollection.get("currexpenseamount"), 10));

            propList.add(new PropModel("expeapproveamount", propertyCollection.get("expeapproveamount"), 10));
            propList.add(new PropModel("expeapprovecurramount", propertyCollection.get("expeapprovecurramount"), 10));
            propList.add(new PropModel("proxyamt", propertyCollection.get("proxyamt"), 10));
            propList.add(new PropModel("curproxyamt", propertyCollection.get("curproxyamt"), 10));

            propList.add(new PropModel("taxrate", propertyCollection.get("taxrate"), 10));
            propList.add(new PropModel("taxamount", propertyCollection.get("taxamount"), 10));
            propList.add(new PropModel("orientryamount", propertyCollection.get("orientryamount"), 10));
            propList.add(new PropModel("approvetax", propertyCollection.get("approvetax"), 10));
            propList.add(new PropModel("price", propertyCollection.get("price"), 10));
            propList.add(new PropModel("curprice", propertyCollection.get("curprice"), 10));
            propList.add(new PropModel("offset", propertyCollection.get("offset"), 10));
            propList.add(new PropModel("deductibletax", propertyCollection.get("deductibletax"), 10));
            propList.add(new PropModel("iteminoutamount", propertyCollection.get("iteminoutamount"), 10));
        } else if (isPublicBill(model)) {
            // Cost estimate and withholding bills list their counterparty type and unit among the
            // priority fields, but no amount fields.
            propList.add(new PropModel("entrycostdept", propertyCollection.get("entrycostdept"), 10));
            propList.add(new PropModel("std_entrycostcenter", propertyCollection.get("std_entrycostcenter"), 10));
            propList.add(new PropModel("entrycostcompany", propertyCollection.get("entrycostcompany"), 10));
            propList.add(new PropModel("entrycurrency", propertyCollection.get("entrycurrency"), 10));
            propList.add(new PropModel("expquotetype", propertyCollection.get("expquotetype"), 10));
            propList.add(new PropModel("exchangerate", propertyCollection.get("exchangerate"), 10));
            propList.add(new PropModel("entrywltype", propertyCollection.get("entrywltype"), 10));
            propList.add(new PropModel("entrywlunit", propertyCollection.get("entrywlunit"), 10));
            propList.add(new PropModel("expenseitem", propertyCollection.get("expenseitem"), 10));
        }
        // Adds each property not already listed, comparing by name, so a priority field appears
        // once and keeps its level 10.
        propertyCollection.stream().forEach(prop -> {
            // 不重复加入
            if (!propList.stream().anyMatch(propModel -> prop.getName().equals(propModel.getName()))) {
                propList.add(new PropModel(prop.getName(), prop));
            }
        });
        // Descending by level puts the level 10 fields first. The sort is stable, so ties keep the
        // order they were added in.
        propList.sort(Comparator.comparingInt(PropModel::getLevel).reversed());
        return propList;
    }

    /**
     * Gives the new rows the same non-auto invoice links as the original row. It acts only when
     * the row's itemfrom equals the InvoiceFrom constant compared here and automapinvoice is
     * false. splitRow calls it only when that flag is non-null, so the unboxing below has a value.
     */
    private static void buildSplitNonAutoInvoiceRelation(IDataModel model, DynamicObject selectDynamicObject, long[] longIds) {
        if (StringUtils.equals(selectDynamicObject.getString("itemfrom"), InvoiceFrom.InvoiceCloud.getValue())) {
            Boolean autoMapInvoice = (Boolean) model.getValue("automapinvoice");
            if (!autoMapInvoice) {
                Set<Long> itemId = new HashSet<>();
                itemId.add((Long) selectDynamicObject.getPkValue());
                // Invoice ids linked to the original row are looked up once and reused for every
                // new row id.
                Set<Long> invoiceIdsOfItems = InvoiceUtils.getInvoiceIdsOfItems(model, itemId);
                //处理新增的分录行发票关联关系
                for (long expenseEntryId : longIds) {
                    InvoiceUtils.createNonAutoInvoice(model, expenseEntryId, invoiceIdsOfItems);
                }
            }
        }
    }

    /**
     * 填充数据
     * @param model 数据模型
     * @param source 数据源
     * @param row 填充行
     * @param count 拆分总行数
     * @param index 当前拆分行
     * @param amtPrecision 精度
     * @param parentPkValue 拆分主键
     * @param pkValue 数据行的主键值
     * @param propList 属性集合
     */
    private static void setDynamicValue(IDataModel model, DynamicObject source,
                                        int row, int count, int index, int amtPrecision,
                                        String parentPkValue, Long pkValue, List<PropModel> propList, boolean invoiceFromParent, int tripIndex, PluginProxy<SplitReimburseDetailServiceI> pluginProxy) {
        // Fills one split row from the snapshot source: money fields get the share for position
        // index of count, '_lk' collections get fresh copies, and everything else is copied
        // unchanged. After each written field, the extension's splitField is called with the same
        // field name and position, so it can act on that field. splitline and invoicefromparent
        // are written before the loop.
        if (source.containsProperty("splitline")) {
            model.setValue("splitline", parentPkValue, row, tripIndex);
        }
        if (source.containsProperty("invoicefromparent")) {
            model.setValue("invoicefromparent", Boolean.valueOf(invoiceFromParent), row, tripIndex);
        }
        for (PropModel prop : propList) {
            // Skips excluded keys, the primary key and seq, so the row keeps its own id and order.
            if (excludeKey.contains(prop.getName()) || (source.getDataEntityType().getPrimaryKey().getName().equals(prop.getName()))
                    || "seq".equalsIgnoreCase(prop.getName()) || prop.getName() == null) {
                continue;
            }
            // 处理单据行上特殊字段
            if (selectItemMoney.contains(prop.getName()) && source.get(prop.getName()) instanceof BigDecimal) {
                // A listed money field is divided only when the source value is a BigDecimal. A
                // null value falls through to the plain copy at the end and is written as null.
                Map<String, Object> computed = computeMoney((BigDecimal) source.get(prop.getName()), count, index, amtPrecision);
                if (computed != null) {
                    model.setValue(prop.getName(), computed.get("money"), row, tripIndex);
                    if (pluginProxy != null) {
                        pluginProxy.callReplace(service -> {
                            service.splitField(new SplitDataModelProxy(model), new SplitDynamicObjectProxy(source),
                                    parentPkValue, pkValue, row, tripIndex, count, index, prop.getName());
                            return null;
                        });
                    }
                }
            } else if (prop.getName().contains("_lk")) {
                DynamicObjectCollection collection = (DynamicObjectCollection) source.get(prop.getName());
                if (collection.size() > 0) {
                    DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                    collection.forEach(it -> {
                        IDataEntityType dataEntityType = it.getDataEntityType();
                        DynamicObject clone = (DynamicObject) OrmUtils.clone(it, dataEntityType, true, true);
                        dynamicObjects.add(clone);
                    });
                    model.setValue(prop.getName(), dynamicObjects, row, tripIndex);
                    if (pluginProxy != null) {
                        pluginProxy.callReplace(service -> {
                            service.splitField(new SplitDataModelProxy(model), new SplitDynamicObjectProxy(source),
                                    parentPkValue, pkValue, row, tripIndex, count, index, prop.getName());
                            return null;
                        });
                    }
                }
            } else {
                // All other fields, including those whose value is null, are copied as they are.
                model.setValue(prop.getName(), source.get(prop.getName()), row, tripIndex);
                if (pluginProxy != null) {
                    pluginProxy.callReplace(service -> {
                        service.splitField(new SplitDataModelProxy(model), new SplitDynamicObjectProxy(source),
                                parentPkValue, pkValue, row, tripIndex, count, index, prop.getName());
                        return null;
                    });
                }
            }
        }
    }

    /**
     * 分摊金额, 最后一行取剩余金额
     *
     * @param money       原始金额
     * @param count       拆分数
     * @param index       当前拆分顺序
     * @param amtprecision 精度
     * @return
     */
    public static Map<String, Object> computeMoney(BigDecimal money, int count, int index, int amtprecision) {
        // Divides money by count at the given scale with half-up rounding. Every index before the
        // last gets that share, and index == count gets money minus count - 1 shares. For 10.00 by
        // 3 at scale 2 this gives 3.33, 3.33, then 10.00 - 6.66 = 3.34. A null money returns null
        // instead of a map.
        if (money == null) {
            return null;
        }
        Map<String, Object> item = new HashMap<>();
        BigDecimal divide = money.divide(new BigDecimal(count), amtprecision, BigDecimal.ROUND_HALF_UP);
        if (count != index) {
            item.put("money", divide);
            return item;
        }
        // Subtracting the rounded share count - 1 times makes the rows add back to money exactly,
        // so all rounding ends up in the last row.
        BigDecimal subtract = money;
        for (int i = 0; i < count - 1; i++) {
            subtract = subtract.subtract(divide);
        }
        item.put("money", subtract);
        return item;
    }

    /**
     * 是否是差旅单据
     *
     * @param model
     * @return
     */
    private static boolean isTripReimburseBill(IDataModel model) {
        // Bill type is decided only by the model's entity name; buildPropList, copyDynamicObject
        // and splitRow branch on it.
        return ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName());
    }

    /**
     * 是否是日常报销单或对公报销单
     *
     * @param model
     * @return
     */
    private static boolean isReimburseBill(IDataModel model) {
        return ErEntityTypeUtils.isDailyReimburseBill(model.getDataEntityType().getName()) ||
                ErEntityTypeUtils.isPublicReimburseBill(model.getDataEntityType().getName());
    }

    /**
     * 是否是费用预估单或预提单
     *
     * @param model
     * @return
     */
    private static boolean isPublicBill(IDataModel model) {
        return ErEntityTypeUtils.isCostEstimateBill(model.getDataEntityType().getName())
                || ErEntityTypeUtils.isWithholdingBill(model.getDataEntityType().getName());
    }


    /**
     * 按业务小类处理月份账期
     *
     * @param view 单据视图
     * @param invoiceVOs 发票列表
     * @return 是否在方法内部走了拆分逻辑
     */
    public static boolean dispatchSpecialBillSplit(IFormView view, java.util.List<InvoiceVO> invoiceVOs) {
        // Returns true only when a phone or transport processor ran; any false return means
        // nothing was done. The guards run in order: invoices present, the
        // AiMobilePhoneReimbursement config equal to 'true', a daily reimbursement bill, and a
        // bizitem field that has a value.
        if (invoiceVOs == null || invoiceVOs.isEmpty()) {
            return false;
        }
        if (!"true".equalsIgnoreCase(ErStdConfig.get("AiMobilePhoneReimbursement"))) {
            return false;
        }
        IDataModel model = view.getModel();
        if (!ErEntityTypeUtils.isDailyReimburseBill(model.getDataEntityType().getName())) {
            return false;
        }
        // The header entity is read with its entries loaded. Bills whose type lacks bizitem are
        // left to the caller.
        DynamicObject dataEntity = model.getDataEntity(true);
        if (!dataEntity.getDataEntityType().getProperties().containsKey("bizitem")) {
            return false;
        }
        DynamicObject bizitem = dataEntity.getDynamicObject("bizitem");
        if (bizitem == null) {
            return false;
        }
        String bizItemNumber = bizitem.getString("number");
        return dispatchSpecialBillProcessor(bizItemNumber, view, invoiceVOs);
    }

    /**
     * 根据业务小类编码分派到对应的月份账期处理器
     *
     * @param bizItemNumber 业务小类编码
     * @param view 单据视图
     * @param invoiceVOs 发票列表
     * @return 是否命中某个处理器(业务小类在配置中)
     */
    public static boolean dispatchSpecialBillProcessor(String bizItemNumber, IFormView view,
                                                       List<InvoiceVO> invoiceVOs) {
        // Looks the business item code up in the config mapping. A code that is unmapped, or
        // mapped to an unknown type, returns false. A known type returns true even if the
        // processor stops early, for example on a missing company.
        if (StringUtils.isEmpty(bizItemNumber)) {
            return false;
        }
        IDataModel model = view.getModel();
        Map<String, String> mapping = getSpecialBillTypeMapping();
        if (mapping.isEmpty()) {
            return false;
        }
        String type = mapping.get(bizItemNumber);
        if (type == null) {
            return false;
        }
        switch (type) {
            case TYPE_PHONE:
                // An open init block on the model is closed before the processor starts writing
                // values.
                if (!model.isInitialized()) {
                    model.endInit();
                }
                processPhoneReimburseMonth(model, invoiceVOs);
                return true;
            case TYPE_TRANSPORT:
                if (!model.isInitialized()) {
                    model.endInit();
                }
                processQuotaTransportReimburseMonth(model, invoiceVOs);
                return true;
            default:
                logger.warn("[SpecialBillDispatch] unknown type: {}", type);
                return false;
        }
    }

    /**
     * 获取专项单据配置映射表(业务小类编码 -> specialbill.type 取值)
     *
     * @return 业务小类编码到 specialbill.type 的映射表
     */
    public static Map<String, String> getSpecialBillTypeMapping() {
        // Reads specialbill.type on every call. A blank config yields an empty map, which makes
        // the dispatcher return false.
        String config = ErStdConfig.get("specialbill.type");
        if (StringUtils.isBlank(config)) {
            return new HashMap<>(0);
        }
        return parseProcessorMapping(config);
    }

    /**
     * 解析月份账期 处理器映射配置串
     * 格式: phone:编码1,编码2,...;transport:编码A,编码B,...
     * 多个定义以 ";" 分隔，类型与编码以第一个 ":" 分隔，其后的 ":" 都属于编码内容
     *
     * @param config 原始配置串
     * @return 编码到 specialbill.type 的映射表
     */
    static Map<String, String> parseProcessorMapping(String config) {
        // Example: 'phone: A1, A2 ; transport:B1' maps A1 and A2 to phone and B1 to transport.
        // Only the first colon separates type from codes, blank codes are dropped, and a code
        // listed twice keeps the type of the later group.
        Map<String, String> mapping = new HashMap<>(8);
        if (StringUtils.isBlank(config)) {
            return mapping;
        }
        String[] groups = config.split(";");
        for (String group : groups) {
            String trimmedGroup = group.trim();
            int colonIdx = trimmedGroup.indexOf(':');
            // Skips groups with no colon, a colon as the first character (no type) or as the last
            // character (no codes).
            if (colonIdx <= 0 || colonIdx >= trimmedGroup.length() - 1) {
                continue;
            }
            String type = trimmedGroup.substring(0, colonIdx).trim();
            String bizItemNumbers = trimmedGroup.substring(colonIdx + 1).trim();
            String[] numbers = bizItemNumbers.split(",");
            for (String number : numbers) {
                String trimmedNumber = number.trim();
                if (!trimmedNumber.isEmpty()) {
                    mapping.put(trimmedNumber, type);
                }
            }
        }
        return mapping;
    }

    /**
     * 处理话费报销单据的消费月份
     *
     * @param model 数据模型
     * @param invoiceVOs 发票列表
     */
    public static void processPhoneReimburseMonth(IDataModel model, List<InvoiceVO> invoiceVOs) {
        // Phone flow: fill missing periods from remarks, move single-period rows to their month
        // end, then split by monthly balance and merge rows that landed in the same month, but
        // only when quota control applies. The description is set whenever the company check
        // passes.
        logger.info("[PhoneSplit] processPhoneReimburseMonth enter, invoiceCount={}", invoiceVOs.size());
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Without a company nothing is changed, not even the description.
        if (companyId == null) {
            return;
        }
        // 账期为空时从发票备注中解析账期
        for (InvoiceVO vo : invoiceVOs) {
            // Only invoices with no billing period but with a remark are parsed. The result is
            // written back into the same InvoiceVO objects the caller passed in.
            if (org.apache.commons.lang3.StringUtils.isEmpty(vo.getQuotaRemark())
                    && org.apache.commons.lang3.StringUtils.isNotEmpty(vo.getRemark())) {
                String parsed = parseQuotaPeriodFromRemark(vo.getRemark());
                if (parsed != null) {
                    vo.setQuotaRemark(parsed);
                }
            }
        }
        SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
        selectedInvoiceInfoBO.setInvoiceVOs(invoiceVOs);
        // setHappendate只处理账期不含 '-' 的单账期发票
        String periodFlag = "-";
        // Runs before the split, so single-period rows already carry a date in their period month
        // when resolveQueryYears and the month matching in getSplitRowCount read happendate.
        setHappendate(model, selectedInvoiceInfoBO, periodFlag);
        boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
        String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType(companyId);
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        logger.info("[PhoneSplit] isControl={}, reimburseLimitControlType={}, empCltList={}",
                isControl, reimburseLimitControlType, empCltList);
        // Splitting needs three things: quota control enabled for the company, limit control type
        // '1', and the employee-controlled bill list containing '1'. Otherwise the rows stay as
        // they are.
        if (isControl && "1".equals(reimburseLimitControlType) && empCltList.contains("1")) {
            splitRowByBalanceMonthlyOnly(model, companyId, selectedInvoiceInfoBO, periodFlag, true);
            // Merging comes right after splitting, because splits of different invoices can leave
            // several rows with the same item, currency and month.
            mergeSameMonthRows(model);
        }
        // 按首行费用项目名称设置描述
        if (model.getEntryRowCount("expenseentryentity") > 0) {
            // The description follows the first row's expense item name, read after any split and
            // merge.
            DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem", 0);
            if (expenseitem != null && expenseitem.getString("name") != null) {
                SpecialReimbursebillUtils.setDescriptionAfterChangeRow(expenseitem.getString("name"), model);
            }
        }

        logger.info("[PhoneSplit] processPhoneReimburseMonth done");
    }

    /**
     * 处理交通费的消费月份(按账期拆分, 仅月度控制方式)
     *
     * @param model 数据模型
     * @param invoiceVOs 发票列表
     */
    public static void processQuotaTransportReimburseMonth(IDataModel model, List<InvoiceVO> invoiceVOs) {
        // Transport flow: uses billing periods only as given on the invoices, sets no dates in
        // advance and does not merge afterwards. It passes stopOnReimbursed false, so rows without
        // a period may still draw on months before one that already has reimbursed bills.
        logger.info("[PhoneSplit] processQuotaTransportReimburseMonth enter, invoiceCount={}", invoiceVOs.size());
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (companyId == null) {
            return;
        }
        SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
        selectedInvoiceInfoBO.setInvoiceVOs(invoiceVOs);
        // 不调用setHappendate,单账期交通费发票不预先改发生日期
        String periodFlag = "-";
        boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
        String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType(companyId);
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        if (isControl && "1".equals(reimburseLimitControlType) && empCltList.contains("1")) {
            splitRowByBalanceMonthlyOnly(model, companyId, selectedInvoiceInfoBO, periodFlag, false);
        }
        // 按首行费用项目名称设置描述
        if (model.getEntryRowCount("expenseentryentity") > 0) {
            DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem", 0);
            if (expenseitem != null && expenseitem.getString("name") != null) {
                SpecialReimbursebillUtils.setDescriptionAfterChangeRow(expenseitem.getString("name"), model);
            }
        }
    }

    /**
     * 解析发票备注中的消费月份
     *
     * @param remark 发票备注
     * @return 账期字符串（如 "202603", "202603-202606"), 解析失败返回null
     */
    static String parseQuotaPeriodFromRemark(String remark) {
        // 第一步:按格式匹配,命中即直接返回
        String period = parseQuotaPeriodByLegacy(remark);
        // A legacy pattern hit wins outright. The token fallback runs only when no legacy pattern
        // matched, or the first matching one failed validation.
        if (period != null) {
            return period;
        }
        // 第二步:兜底——按出现的年月token取最小~最大年月
        period = parseQuotaPeriodByTokens(remark);
        // 二者均无法识别账期时记日志
        if (period == null && org.apache.commons.lang3.StringUtils.isNotEmpty(remark)) {
            // Logged only for a non-empty remark that neither step could read. null is then
            // returned and the invoice keeps no period.
            logger.warn("[PhoneSplit] 账期解析失败, 原逻辑与兜底均无法识别年月, remark={}", remark);
        }
        return period;
    }

    /**
     * 按格式匹配解析发票备注中的消费月份
     *
     * @param remark 发票备注
     * @return 账期字符串(如 "202603", "202603-202606"), 无法识别返回null
     */
    private static String parseQuotaPeriodByLegacy(String remark) {
        // Patterns are tried in a fixed order, and the first one that finds a match decides. If
        // its result fails validatePeriod, the method returns null without trying the later
        // patterns.
        if (org.apache.commons.lang3.StringUtils.isEmpty(remark)) {
            return null;
        }
        // The year and month characters come from the resource bundle and are inserted into the
        // patterns as they are.
        String cnYearChar = ResManager.loadKDString("年", "EM-P-174780", "fi-er-business");
        String cnMonthChar = ResManager.loadKDString("月", "EM-P-571385", "fi-er-business");
        // 中文年月: "2026年5月消费记录" -> 202605
        Matcher cnMatcher = Pattern.compile("(\\d{4})" + cnYearChar + "(\\d{1,2})" + cnMonthChar).matcher(remark);
        // Matches a four-digit year, the year character, one or two month digits and the month
        // character. A one-digit month is zero-padded, so month 5 becomes 05, and only the first
        // match in the remark counts.
        if (cnMatcher.find()) {
            String year = cnMatcher.group(1);
            String month = cnMatcher.group(2);
            if (month.length() == 1) {
                month = "0" + month;
            }
            String result = year + month;
            return validatePeriod(result) ? result : null;
        }
        // 带点日期段: "2026.03.01-2026.03.31" -> 202603; "202603.01-202605.31" -> 202603-202605
        Matcher telMatcher = Pattern.compile("(\\d{4})\\.?(\\d{2})\\.\\d{2}[\\-~](\\d{4})\\.?(\\d{2})\\.\\d{2}")
                .matcher(remark);
        // A dated range with dots, where the dot between year and month may be missing, joined by
        // '-' or '~'. Only year and month are kept, and a start and end in the same month collapse
        // to one period.
        if (telMatcher.find()) {
            String startYear = telMatcher.group(1);
            String startMonth = telMatcher.group(2);
            String endYear = telMatcher.group(3);
            String endMonth = telMatcher.group(4);
            String result;
            if (startYear.equals(endYear) && startMonth.equals(endMonth)) {
                result = startYear + startMonth;
            } else {
                result = startYear + startMonth + "-" + endYear + endMonth;
            }
            return validatePeriod(result) ? result : null;
        }
        // 8位日期段: "20260401-20260530" -> 202604-202605; "20260101-20260131" -> 202601
        Matcher dateMatcher = Pattern.compile("(?<!\\d)(\\d{4})(\\d{2})\\d{2}[\\-~]+(\\d{4})(\\d{2})\\d{2}(?!\\d)")
                .matcher(remark);
        // Eight-digit start and end dates. The lookarounds stop a match inside a longer digit run,
        // and one or more '-' or '~' may join the dates. Days are read but not checked.
        if (dateMatcher.find()) {
            String startYm = dateMatcher.group(1) + dateMatcher.group(2);
            String endYm = dateMatcher.group(3) + dateMatcher.group(4);
            String result;
            if (startYm.equals(endYm)) {
                result = startYm;
            } else {
                result = startYm + "-" + endYm;
            }
            return validatePeriod(result) ? result : null;
        }
        // 标准格式: "202603-202606" (6位-6位)
        Matcher rangeMatcher = Pattern.compile("(?<!\\d)(\\d{6})-(?!\\d*-)([\\d]{6})(?!\\d)").matcher(remark);
        // Two six-digit numbers joined by one dash. The lookahead after the dash rejects a second
        // number directly followed by another dash, so a chain of three periods does not match at
        // that spot.
        if (rangeMatcher.find()) {
            String result = rangeMatcher.group(1) + "-" + rangeMatcher.group(2);
            return validatePeriod(result) ? result : null;
        }
        // 标准格式: "202603" (6位数字，边界保护避免匹配大数字中的子串)
        Matcher singleMatcher = Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)").matcher(remark);
        // Any standalone six-digit number is taken as a single period, which must then pass the
        // month and 24-month window checks.
        if (singleMatcher.find()) {
            String result = singleMatcher.group(1);
            return validatePeriod(result) ? result : null;
        }
        return null;
    }

    /**
     * 兜底解析——从备注出现的年月token中取最小~最大年月
     *
     * @param remark 发票备注
     * @return 账期字符串(如 "202603", "202603-202605"), 无法识别返回null
     */
    private static String parseQuotaPeriodByTokens(String remark) {
        // Example: tokens yyyy05, yyyy03 and yyyy04 give 'yyyy03-yyyy05', and a single distinct
        // token gives just that month. Plain string sorting is chronological here because every
        // token is a six-digit yyyyMM. Months between min and max do not need to appear.
        List<String> yms = extractYearMonths(normalizeRemark(remark));
        if (yms.isEmpty()) {
            return null;
        }
        Collections.sort(yms);
        String min = yms.get(0);
        String max = yms.get(yms.size() - 1);
        return min.equals(max) ? min : min + "-" + max;
    }

    /**
     * 备注归一化: 全角数字转半角, 各类连接符转为 '-', 空白字符转空格, 多空格合为单空格, 去首尾空白
     * @param remark 原始备注
     * @return 归一化后的字符串(null/空返回"")
     */
    static String normalizeRemark(String remark) {
        // Maps each character once: full-width digits to ASCII digits by offset, configured or
        // default dash characters to '-', and any whitespace to a space. Runs of spaces are then
        // collapsed and the ends trimmed. phone.remark.dash_chars is read on every call and, when
        // not blank, replaces the default set entirely.
        if (org.apache.commons.lang3.StringUtils.isEmpty(remark)) {
            return "";
        }
        // 先从配置取一份，再判空
        String cfg = ErStdConfig.get("phone.remark.dash_chars");
        String dashChars = org.apache.commons.lang3.StringUtils.isBlank(cfg) ? DEFAULT_PHONE_REMARK_DASH_CHARS : cfg;
        StringBuilder sb = new StringBuilder(remark.length());
        for (int i = 0; i < remark.length(); i++) {
            char c = remark.charAt(i);
            if (c >= '０' && c <= '９') {
                sb.append((char) ('0' + (c - '０')));
            } else if (dashChars.indexOf(c) >= 0) {
                sb.append('-');
            } else if (Character.isWhitespace(c)) {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString().replaceAll(" {2,}", " ").trim();
    }

    /**
     * 从归一化后的备注提取全部年月(去重), 按多种年月模式依次匹配, 命中区域置空避免重复命中
     *
     * @param normalized 归一化后的备注
     * @return 年月字符串列表(如 ["202603", "202604"]), 无识别返回空列表
     */
    static List<String> extractYearMonths(String normalized) {
        // Patterns run from most to least specific, and each scans the text left over by the
        // earlier ones. Results keep first-seen order without duplicates. Each result is a
        // zero-padded yyyyMM that passed validatePeriod.
        List<String> result = new ArrayList<>();
        if (org.apache.commons.lang3.StringUtils.isEmpty(normalized)) {
            return result;
        }
        String cnYear = ResManager.loadKDString("年", "EM-P-174780", "fi-er-business");
        String cnMonth = ResManager.loadKDString("月", "EM-P-571385", "fi-er-business");
        // 按顺序匹配：命中区域置空格,避免后续模式再命中
        List<Pattern> extractors = java.util.Arrays.asList(
                // 中文年月:"2026年5月"
                Pattern.compile("(\\d{4})" + cnYear + "(\\d{1,2})" + cnMonth),
                // 带点日期:"2026.03.01"/"202603.01"
                Pattern.compile("(?<!\\d)(\\d{4})\\.?(\\d{2})\\.(\\d{2})(?!\\d)"),
                // yyyyMMdd
                Pattern.compile("(?<!\\d)(\\d{4})(\\d{2})(\\d{2})(?!\\d)"),
                // yyyyMM
                Pattern.compile("(?<!\\d)(\\d{4})(\\d{2})(?!\\d)"),
                // 2026-04
                Pattern.compile("(?<!\\d)(\\d{4})-(\\d{2})(?!\\d)"));
        // current holds the text with all earlier matches blanked. Each pattern blanks its own
        // matches in a fresh copy, which becomes current for the next pattern.
        String current = normalized;
        for (Pattern p : extractors) {
            Matcher m = p.matcher(current);
            StringBuilder blanked = new StringBuilder(current);
            while (m.find()) {
                // Zero-padding matters only for the year-month-character pattern, the only one
                // that allows a single month digit.
                String month = m.group(2).length() == 1 ? "0" + m.group(2) : m.group(2);
                String ym = m.group(1) + month;
                // 含日的模式还需校验日有效
                boolean dayOk = m.groupCount() < 3 || isValidDay(m.group(3));
                if (dayOk && validatePeriod(ym) && !result.contains(ym)) {
                    result.add(ym);
                }
                // 命中区域置空,避免被之后的模式重复命中
                for (int i = m.start(); i < m.end(); i++) {
                    // Blanking also happens for rejected tokens, so an invalid full date is not
                    // reread as a shorter yyyyMM by a later pattern. Spaces keep the length, so
                    // match offsets stay aligned with the original text.
                    blanked.setCharAt(i, ' ');
                }
            }
            current = blanked.toString();
        }
        return result;
    }

    /**
     * Accepts 1 to 31 for any month. Non-numeric input counts as invalid.
     */
    private static boolean isValidDay(String dd) {
        try {
            int day = Integer.parseInt(dd);
            return day >= 1 && day <= 31;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A period is valid when every dash-separated part is a valid yyyyMM, so both single months
     * and ranges pass. Empty or null is invalid.
     */
    private static boolean validatePeriod(String period) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(period)) {
            return false;
        }
        String[] parts = period.split("-");
        for (String ym : parts) {
            if (!isValidYearMonth(ym)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The month must be 1 to 12 and within 24 months either side of the current month, counted as
     * year * 12 + month. A period 24 months back passes; 25 months back fails. The result
     * therefore changes with the system clock.
     */
    private static boolean isValidYearMonth(String ym) {
        if (ym == null || ym.length() != 6) {
            return false;
        }
        int year;
        int month;
        try {
            year = Integer.parseInt(ym.substring(0, 4));
            month = Integer.parseInt(ym.substring(4, 6));
        } catch (NumberFormatException e) {
            return false;
        }
        if (month < 1 || month > 12) {
            return false;
        }
        // 仅限当前年月前后24个月内
        Calendar now = Calendar.getInstance();
        int curYear = now.get(Calendar.YEAR);
        int curMonth = now.get(Calendar.MONTH) + 1;
        int curTotal = curYear * 12 + curMonth;
        int targetTotal = year * 12 + month;
        return Math.abs(targetTotal - curTotal) <= 24;
    }

    /**
     * 批量查询费用项目的报销额度控制标识
     *
     * @param expItemIds 费用项目ID集合
     * @return key=费用项目ID, value=isreimburseamountctl
     */
    private static Map<Long, String> queryExpenseItemReimCtl(Set<Long> expItemIds) {
        // Loads only id and isreimburseamountctl of the given expense items, in one query. Empty
        // or null input returns an empty map without querying.
        if (expItemIds == null || expItemIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObject[] items = BusinessDataServiceHelper.load("er_expenseitemedit", "id,isreimburseamountctl", 
        		new QFilter[]{new QFilter("id", "in", expItemIds)});

        Map<Long, String> result = new HashMap<>(items.length);
        for (DynamicObject item : items) {
            result.put(ErCommonUtils.getPk(item.getPkValue()), item.getString("isreimburseamountctl"));
        }
        return result;
    }

    /**
     * 构建发票serialNo → 费用明细行ID的映射
     *
     * @param model 数据模型
     * @param invoiceVOs 发票列表
     * @return key=serialNo, value=费用明细行PkValue集合
     */
    private static Map<String, Set<Object>> buildInvoiceToExpenseEntryMap(IDataModel model,
                                                                          List<InvoiceVO> invoiceVOs) {
        // Maps each invoice serial number to the pks of the expense rows linked to it. The serial
        // is matched to an invoiceentry pk, the pk to its relation group, and each related row
        // index to the current expense row. Serials with no invoice row, no relation or no valid
        // row index are left out. Any exception is logged and the map built so far is returned.
        Map<String, Set<Object>> result = new HashMap<>(invoiceVOs.size());
        try {
            InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(model.getDataEntityType().getName());
            // The thread cache entry for the expense entry pk/seq map is removed before relations
            // are computed, as setHappendate also does.
            ThreadCache.remove("pkseqmap_expenseentryentity");
            Map<Long, InvoiceRelation> invoiceViewRelationGroup = 
            		InvoiceUtils2.getAllInvoiceRelationGroup(model.getDataEntity(true), RelationMainView.VIEW_INVOICE, invoiceMappingType);

            DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
            // When a serial number repeats, the last invoiceentry row wins.
            Map<String, Object> serialNoToPk = invoiceentry.stream().collect(Collectors.toMap(m -> {
                return m.getString("serialno");
            }, m -> {
                return m.getPkValue();
            }, (m, n) -> {
                return n;
            }));
            DynamicObjectCollection entryCollection = model.getEntryEntity("expenseentryentity");
            for (InvoiceVO vo : invoiceVOs) {
                String serialNo = vo.getSerialNo();
                Object invoicePk = serialNoToPk.get(serialNo);
                if (invoicePk == null) {
                    continue;
                }
                InvoiceRelation relation = invoiceViewRelationGroup.get(invoicePk);
                if (relation == null || CollectionUtils.isEmpty(relation.getOtherViewModels())) {
                    continue;
                }
                Set<Object> entryPks = new HashSet<>();
                for (DetailExpenseModel detail : relation.getOtherViewModels()) {
                    int rowIndex = detail.getRowIndex();
                    // Related row indexes outside the current entry are skipped, not treated as
                    // errors.
                    if (rowIndex >= 0 && rowIndex < entryCollection.size()) {
                        entryPks.add(entryCollection.get(rowIndex).getPkValue());
                    }
                }
                if (!entryPks.isEmpty()) {
                    result.put(serialNo, entryPks);
                }
            }
        } catch (Exception ex) {
            logger.warn("[buildInvoiceToExpenseEntryMap] error: {}", ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * 仅按"月"控制方式按发票账期拆分行(电话费/交通费共用)
     * 只处理月度控制方式的费用项目,跳过累计/季度/年度
     *
     * @param stopOnReimbursed 是否在历史月命中已报销单据时停止向更早月份累积可用额度
     */
    private static void splitRowByBalanceMonthlyOnly(IDataModel model, Long companyId,
                                                      SelectedInvoiceInfoBO selectedInvoiceInfoBO,
                                                      String periodFlag, boolean stopOnReimbursed) {
        // For each invoice with matched rows, an empty period goes to splitRowNoPeriod. Otherwise
        // the row's monthly quota is fetched and the amount is spread over months by
        // getSplitRowCount. Rows whose item is not under monthly control are left unchanged.
        List<InvoiceVO> invoiceVOs = selectedInvoiceInfoBO.getInvoiceVOs();
        // Maps serial number to billing period, with '' for no period. A repeated serial keeps the
        // later invoice's period.
        Map<String, String> serialNoQuotaMap = invoiceVOs.stream()
                .collect(Collectors.toMap(m -> {return m.getSerialNo();}, m -> {return StringUtils.isEmpty(m.getQuotaRemark()) ? "" : m.getQuotaRemark();}, (m, n) -> {return n;}));
        DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
        Set<Long> expItemIds = expenseEntry.stream()
                .map(m -> m.getDynamicObject("expenseitem"))
                .filter(Objects::nonNull)
                .map(item -> ErCommonUtils.getPk(item.getPkValue()))
                .filter(id -> id != null && id.longValue() != 0)
                .collect(Collectors.toSet());

        Map<Long, String> expItemCtlMap = queryExpenseItemReimCtl(expItemIds);
        // At least one row must use an item with isreimburseamountctl '1'; otherwise nothing is
        // split.
        boolean existExpenseItem = expenseEntry.stream()
                .filter(m -> {
                    return m.getDynamicObject("expenseitem") != null 
                    		&& "1".equals(expItemCtlMap.get(ErCommonUtils.getPk(
                            		m.getDynamicObject("expenseitem").getPkValue())));
                }).findFirst().isPresent();
        // The method exits early when no invoices were given or no row has a quota-controlled
        // item; the log line records which.
        if (serialNoQuotaMap.isEmpty() || !existExpenseItem) {
            logger.info("[PhoneSplit] precondition not met, invoiceSize={}, existExpenseItem={}, exit",
                    serialNoQuotaMap.size(), existExpenseItem);
            return;
        }
        Map<String, Set<Object>> invoiceToEntryMap = buildInvoiceToExpenseEntryMap(model, invoiceVOs);
        // Works on a copy of the serial numbers, each taken and removed once. The order is that of
        // a hash set, not of the invoice list.
        Set<String> serialNos = new HashSet<>(serialNoQuotaMap.keySet());
        Iterator<String> iterator = serialNos.iterator();
        Long userId = ErCommonUtils.getPk(model.getValue("applier"));
        // Holds one quota per query years, expense item and currency, shared across all invoices.
        // getSplitRowCount lowers the cached balances as it allocates, so a second invoice on the
        // same item sees only what the first left.
        Map<String, AmountQueryEntity> amountQuota = new HashMap<>(4);
        // 记录不需拆分的单行分录应归属的账期月,最后统一用该月月底覆写日期
        Map<Long, String> pkToPeriodMonth = new HashMap<>(4);
        // pkToPeriodMonth records single-row results by pk, not index. Their dates are rewritten
        // only after the loop, because later splits of other invoices insert rows and would shift
        // any index recorded now.
        while (iterator.hasNext()) {
            String serialNo = iterator.next();
            iterator.remove();
            Set<Object> splitd = invoiceToEntryMap.get(serialNo);
            if (splitd == null || splitd.isEmpty()) {
                logger.info("[PhoneSplit] serialNo={} no matching entry rows, skip", serialNo);
                continue;
            }

            String quotaRemark = serialNoQuotaMap.get(serialNo);
            logger.info("[PhoneSplit] processing serialNo={}, quotaRemark={}, matchedEntryRows={}",
                    serialNo, quotaRemark, splitd.size());
            // 账期为空:按各月可报余额拆分
            if (org.apache.commons.lang3.StringUtils.isEmpty(quotaRemark)) {
                for (Object s : splitd) {
                    // The entry is re-read and the row found by pk each time, because an earlier
                    // split may have inserted rows before it.
                    DynamicObjectCollection entryForNoPeriod = model.getEntryEntity("expenseentryentity");
                    int idx = -1;
                    for (int ni = 0; ni < entryForNoPeriod.size(); ni++) {
                        if (s.equals(entryForNoPeriod.get(ni).getPkValue())) {
                            idx = ni;
                            break;
                        }
                    }
                    if (idx == -1) {
                        continue;
                    }
                    BigDecimal amt = (BigDecimal) model.getValue("expenseamount", idx);
                    Long expId = ErCommonUtils.getPk(model.getValue("expenseitem", idx));
                    Long curId = ErCommonUtils.getPk(model.getValue("entrycurrency", idx));
                    // Rows without an item, or with a zero or negative amount, are not split.
                    if (expId == null || expId.equals(0L) || amt == null || amt.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    splitRowNoPeriod(model, companyId, userId, expId, curId, amt, idx, stopOnReimbursed);
                }
                continue;
            }
            for (Object s : splitd) {
                DynamicObjectCollection expenseentryentity = model.getEntryEntity("expenseentryentity");
                int index = -1;
                for (int i = 0; i < expenseentryentity.size(); i++) {
                    if (s.equals(expenseentryentity.get(i).getPkValue())) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    continue;
                }
                int finalIndex = index;
                BigDecimal amount = (BigDecimal) model.getValue("expenseamount", index);
                Date happenDate = (Date) model.getValue("happendate", index);
                Long expenseId = ErCommonUtils.getPk(model.getValue("expenseitem", finalIndex));
                Long currencyId = ErCommonUtils.getPk(model.getValue("entrycurrency", finalIndex));
                // A row without a happen date cannot be given query years and is left unchanged.
                if (expenseId == null || expenseId.equals(0L) || happenDate == null) {
                    logger.info("[PhoneSplit] periodEntry skip: expenseId={}, happenDate={}", expenseId, happenDate);
                    continue;
                }

                String[] queryYears = resolveQueryYears(quotaRemark, happenDate, companyId);
                // The key joins the query years, the item id and the currency id, so rows of the
                // same item, currency and years share one quota object and its consumed balances.
                String cacheKey = String.join("_", queryYears) + "_" + expenseId + "_" + currencyId;
                AmountQueryEntity amountQueryEntity = amountQuota.get(cacheKey);
                // On a miss, records are queried by item and currency. A missing or non-monthly
                // record skips the row without caching, so the next row of that item queries
                // again.
                if (amountQueryEntity == null) {
                    List<AmountQueryEntity> amountQueryEntityList = buildAmountEntry(
                            companyId, userId, queryYears, expenseId, currencyId);
                    amountQueryEntity = amountQueryEntityList.stream()
                            .filter(m -> m.getExpenseid().equals(expenseId))
                            .findFirst().orElse(null);

                    // 仅月度控制方式拆分,累计/季度/年度跳过
                    if (amountQueryEntity == null
                            || !ReimburseAmountCtlMethod.Monthly.getValue()
                                    .equals(amountQueryEntity.getControlmethod())) {
                        logger.info("[PhoneSplit] not monthly control or no quota record, skip");
                        continue;
                    }
                    if (amountQueryEntity.getBalanceList().isEmpty()) {

                    }
                    amountQuota.put(cacheKey, amountQueryEntity);
                }

                // An empty balance list means no scanned month has quota left, so the row stays as
                // it is.
                if (amountQueryEntity.getBalanceList().isEmpty()) {
                    logger.info("[PhoneSplit] balanceList empty, skip");
                    continue;
                }

                List<MonthQuota> splitRows = getSplitRowCount(
                        periodFlag, quotaRemark, happenDate, amount, amountQueryEntity);
                // Keeps months with a positive amount, and also zero-amount months of a period
                // range, which getSplitRowCount marks as deducted. Example: 300 over a three-month
                // period with balances 100, 0 and 200 gives 100, 0 and 200; the middle month's
                // share carries forward to the last, and three rows are made.
                splitRows = splitRows.stream()
                        .filter(m -> m.getAmount().compareTo(BigDecimal.ZERO) > 0
                                || (m.getAmount().compareTo(BigDecimal.ZERO) == 0 && m.isDeducted()))
                        .collect(Collectors.toList());
                logger.info("[PhoneSplit] splitResult: splitRows.size={}", splitRows.size());
                // One month: only the amount is written here. The month-end date is applied later
                // through pkToPeriodMonth.
                if (splitRows.size() == 1) {
                    // 单行只写金额,日期在循环后按账期月统一覆写
                    setSplitRowValue(splitRows.get(0), false, model, index);
                    // The pk comes from the matched row key itself. A missing or zero pk means
                    // this row's date is never rewritten.
                    Long singleRowPk = ErCommonUtils.getPk(s);
                    if (singleRowPk != null && singleRowPk.longValue() != 0) {
                        pkToPeriodMonth.put(singleRowPk, splitRows.get(0).getMonth());
                    }
                    logger.info("[PhoneSplit] singleRow: month={}, amount={}",
                            splitRows.get(0).getMonth(), splitRows.get(0).getAmount());
                } else if (splitRows.size() > 1) {
                    // Several months: the row is split, and every resulting row gets its month's
                    // end date and amount, replacing the shares splitRow wrote.
                    List<Integer> integerList = splitRow(model, "expenseentryentity", index, splitRows.size());
                    for (int x = 0; x < integerList.size(); x++) {
                        setSplitRowValue(splitRows.get(x), true, model, integerList.get(x));
                        logger.info("[PhoneSplit] splitRowAssign: row={}, month={}, amount={}",
                                integerList.get(x), splitRows.get(x).getMonth(), splitRows.get(x).getAmount());
                    }
                }
            }
        }
        // 统一覆写单行分录的日期为账期月月底
        rewriteSingleRowHappenDateByPeriod(model, pkToPeriodMonth);
    }

    /**
     * 按分录pk对应的账期月,将发生日期覆写为该月月底
     *
     * @param pkToPeriodMonth 分录pk - 归属月(格式 yyyyMM)
     */
    private static void rewriteSingleRowHappenDateByPeriod(IDataModel model, Map<Long, String> pkToPeriodMonth) {
        // Rows are found by pk, so index shifts from earlier splits do not matter. Each recorded
        // row gets the last day of its yyyyMM month, written only when it differs from the current
        // date.
        if (pkToPeriodMonth == null || pkToPeriodMonth.isEmpty()) {
            return;
        }
        DynamicObjectCollection entry = model.getEntryEntity("expenseentryentity");
        if (entry == null || entry.isEmpty()) {
            return;
        }
        for (int i = 0; i < entry.size(); i++) {
            Long pk = ErCommonUtils.getPk(entry.get(i).getPkValue());
            String periodMonth = pk == null ? null : pkToPeriodMonth.get(pk);
            if (periodMonth == null || periodMonth.length() != 6) {
                continue;
            }
            int year = Integer.parseInt(periodMonth.substring(0, 4));
            int month = Integer.parseInt(periodMonth.substring(4, 6));
            Date target = DateUtils.getLastDayOfMonth(year, month);
            // 日期不同时才写入
            Object cur = model.getValue("happendate", i);
            Date curDate = (cur instanceof Date) ? (Date) cur : null;
            if (curDate == null || !curDate.equals(target)) {
                model.setValue("happendate", target, i);
            }
        }
    }

    /**
     * 无账期的分录按各月可报余额拆分
     * 查询范围: 今年(1月至上月) + 允许跨年时的去年
     */
    private static void splitRowNoPeriod(IDataModel model, Long companyId, Long userId,
                                         Long expenseId, Long currencyId, BigDecimal amount, int index,
                                         boolean stopOnReimbursed) {
        // The previous year is added only when the company allows it and the current month is not
        // after the deadline month. With a March deadline, February includes it and April does
        // not.
        int currentYearVal = Year.now().getValue();
        String currentYear = String.valueOf(currentYearVal);
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
        List<String> years = new ArrayList<>();
        years.add(currentYear);
        boolean canCrossYear = allowPreviousYear && currentLocalDate.getMonthValue() <= deadlineMonth.getValue();
        if (canCrossYear) {
            years.add(String.valueOf(currentYearVal - 1));
        }
        // This query only confirms that a monthly-controlled quota record exists. The balances
        // used for allocation come from getAvailableMonthsNoPeriod.
        List<AmountQueryEntity> amountQueryEntityList = buildAmountEntry(
                companyId, userId, years.toArray(new String[0]), expenseId, currencyId);
        if (amountQueryEntityList.isEmpty()) {
            return;
        }
        AmountQueryEntity monthlyEntity = amountQueryEntityList.stream()
                .filter(m -> ReimburseAmountCtlMethod.Monthly.getValue().equals(m.getControlmethod()))
                .findFirst().orElse(null);
        if (monthlyEntity == null) {
            return;
        }
        // 汇总今年和去年的各月可报余额
        List<MonthQuota> availableMonths = getAvailableMonthsNoPeriod(companyId, userId, expenseId, currencyId,
                currentYearVal, canCrossYear ? currentYearVal - 1 : -1, stopOnReimbursed);
        if (availableMonths.isEmpty()) {
            return;
        }
        // 按可报余额逐月分配
        List<MonthQuota> splitRows = new ArrayList<>();
        // Spends the amount greedily, oldest month first. 250 against balances 100, 80 and 200
        // yields rows of 100, 80 and 70, and the loop stops once nothing is left.
        BigDecimal remaining = amount;
        for (MonthQuota mq : availableMonths) {
            if (remaining.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            if (mq.getBalance().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // A fresh MonthQuota is made per row, so the balances returned by
            // getAvailableMonthsNoPeriod are not changed.
            MonthQuota row = new MonthQuota(mq.getMonth(), mq.getBalance());
            if (remaining.compareTo(mq.getBalance()) <= 0) {
                row.setAmount(remaining);
                remaining = BigDecimal.ZERO;
            } else {
                row.setAmount(mq.getBalance());
                remaining = remaining.subtract(mq.getBalance());
            }
            splitRows.add(row);
        }
        splitRows = splitRows.stream().filter(m -> m.getAmount().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
        // Unlike the period-based single-row case, the date is written right away as the month end
        // of the chosen month.
        if (splitRows.size() == 1) {
            setSplitRowValue(splitRows.get(0), true, model, index);
        } else if (splitRows.size() > 1) {
            List<Integer> integerList = splitRow(model, "expenseentryentity", index, splitRows.size());
            for (int x = 0; x < integerList.size(); x++) {
                setSplitRowValue(splitRows.get(x), true, model, integerList.get(x));
            }
        }
    }

    /**
     * 汇总无账期时今年(1月至上月)+去年各月可报余额, 按时间升序返回
     * 仅月度控制方式
     */
    private static List<MonthQuota> getAvailableMonthsNoPeriod(Long companyId, Long userId,
                                                               Long expenseId, Long currencyId,
                                                               int currentYear, int lastYear,
                                                               boolean stopOnReimbursed) {
        // Builds month balances for the employee, company and item, stepping back from last month
        // to January of this year, then from December to January of last year when lastYear is
        // positive. With stopOnReimbursed, the first month that already has reimbursed bills ends
        // the whole scan and is not itself included. An empty empquotaapplicablebill parameter
        // returns an empty list.
        List<MonthQuota> result = new ArrayList<>();
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(companyId);
        String empCltBillStr = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
        if (org.apache.commons.lang3.StringUtils.isEmpty(empCltBillStr)) {
            return result;
        }
        List<String> empCltList = Arrays.asList(empCltBillStr.split(","));
        QFilter[] qFilters = {new QFilter("employee", "=", userId),
                new QFilter("company", "=", companyId),
                new QFilter("auditstatus", "=", "1"),
                new QFilter("expenseitem.isreimburseamountctl", "=", "1"),
                new QFilter("amounttype", "=", "1"),
                new QFilter("expenseitem", "=", expenseId),
                new QFilter("dateyear", "=", String.valueOf(currentYear))};
        // Currency narrows the query only when the row has one.
        if (currencyId != null) {
            QFilter currFilter = new QFilter("currency", "=", currencyId);
            QFilter[] combined = new QFilter[qFilters.length + 1];
            System.arraycopy(qFilters, 0, combined, 0, qFilters.length);
            combined[qFilters.length] = currFilter;
            qFilters = combined;
        }
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_reimburseamount", qFilters);
        DynamicObject[] bills = map.values().toArray(new DynamicObject[0]);
        // 今年从上月开始向前扫描,当月不计入
        int startMonth = java.time.YearMonth.now().getMonth().getValue() - 1;
        boolean stopped = false;
        // The current month is never scanned. In January startMonth is 0, so this year is skipped
        // entirely.
        if (startMonth > 0) {
	        for (DynamicObject row : bills) {
	            if (stopped) {
	                break;
	            }
	            String yearStr = row.getString("dateyear");
	            if (!String.valueOf(currentYear).equals(yearStr)) {
	                continue;
	            }
	            DynamicObject expenseItem = row.getDynamicObject("expenseitem");
	            QuotaAmountBO reimAmountBO = buildReimAmountBO(companyId, userId, row, expenseItem, empCltList, personCtrlCurrency);
	            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
	            if (quotaCtrlMode == null) {
	                continue;
	            }
	            // 从上月向前扫描到1月
	            for (int m = startMonth; m >= 1; m--) {
	                YearMonth ym = YearMonth.of(currentYear, m);
	                reimAmountBO.setHappenDate(ym);
	                List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
	                // 该月命中已报销单据且允许停止累积:停止向更早月份累积
	                if (reimbursedBills != null && !reimbursedBills.isEmpty() && stopOnReimbursed) {
	                    // This stop happens only when stopOnReimbursed is true. stopped then also
	                    // blocks the later records and last year's scan.
	                    stopped = true;
	                    break;
	                }
	                BigDecimal balance = quotaCtrlMode.getBalanceAmount(reimAmountBO);
	                // Only positive balances become months. Zero or null balances are skipped but
	                // do not stop the scan.
	                if (balance != null && balance.compareTo(BigDecimal.ZERO) > 0) {
	                    String monthStr = m < 10 ? "0" + m : String.valueOf(m);
	                    result.add(new MonthQuota(currentYear + monthStr, balance));
	                }
	            }
	        }
	    }
        // 今年未停止累积时再查询去年12月至1月
        if (!stopped && lastYear > 0) {
            QFilter[] lastYearFilters = {new QFilter("employee", "=", userId),
                    new QFilter("company", "=", companyId),
                    new QFilter("auditstatus", "=", "1"),
                    new QFilter("expenseitem.isreimburseamountctl", "=", "1"),
                    new QFilter("amounttype", "=", "1"),
                    new QFilter("expenseitem", "=", expenseId),
                    new QFilter("dateyear", "=", String.valueOf(lastYear))};
            if (currencyId != null) {
                QFilter currFilter = new QFilter("currency", "=", currencyId);
                QFilter[] combined = new QFilter[lastYearFilters.length + 1];
                System.arraycopy(lastYearFilters, 0, combined, 0, lastYearFilters.length);
                combined[lastYearFilters.length] = currFilter;
                lastYearFilters = combined;
            }
            Map<Object, DynamicObject> lastYearMap = BusinessDataServiceHelper.loadFromCache("er_reimburseamount", lastYearFilters);
            DynamicObject[] lastYearBills = lastYearMap.values().toArray(new DynamicObject[0]);
            for (DynamicObject row : lastYearBills) {
                if (stopped) {
                    break;
                }
   	            DynamicObject expenseItem = row.getDynamicObject("expenseitem");
   	            QuotaAmountBO reimAmountBO = buildReimAmountBO(companyId, userId, row, expenseItem, empCltList, personCtrlCurrency);
   	            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
   	            if (quotaCtrlMode == null) {
   	                continue;
   	            }
   	            // Last year is scanned from December backwards, continuing the newest-first order
   	            // of this year's scan.
   	            for (int m = 12; m >= 1; m--) {
   	                YearMonth ym = YearMonth.of(lastYear, m);
   	                reimAmountBO.setHappenDate(ym);
   	                List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
   	                if (reimbursedBills != null && !reimbursedBills.isEmpty() && stopOnReimbursed) {
   	                    stopped = true;
   	                    break;
   	                }
   	                BigDecimal balance = quotaCtrlMode.getBalanceAmount(reimAmountBO);
   	                if (balance != null && balance.compareTo(BigDecimal.ZERO) > 0) {
   	                    String monthStr = m < 10 ? "0" + m : String.valueOf(m);
   	                    result.add(new MonthQuota(lastYear + monthStr, balance));
   	                }
   	            }
            }
        }
        // 扫描为倒序,反转为升序
        Collections.reverse(result);
        return result;
    }

    /**
     * 根据额度记录构建额度控制参数对象
     */
    private static QuotaAmountBO buildReimAmountBO(Long companyId, Long userId, DynamicObject row,
                                                   DynamicObject expenseItem, List<String> empCltList,
                                                   String personCtrlCurrency) {
        // Fills the same quota parameters as buildAmountEntry does for a record, but without a
        // happen date, which the caller sets before each per-month query. A null control count
        // becomes 0.
        QuotaAmountBO reimAmountBO = new QuotaAmountBO();
        reimAmountBO.setCompanyId(companyId);
        reimAmountBO.setUserOrDeptId(ErCommonUtils.getPk(row.get("employee")));
        reimAmountBO.setEmpCtlBill(empCltList);
        reimAmountBO.setExpenseItemId(ErCommonUtils.getPk(expenseItem.getPkValue()));
        reimAmountBO.setCtrlMode(expenseItem.getString("isreimburseamountctl"));
        reimAmountBO.setCtrlMethod(expenseItem.getString("reimburseamountctlmethod"));
        reimAmountBO.setItem(row);
        Long rowCurrencyId = ErCommonUtils.getPk(row.get("currency"));
        // The record's currency is passed as both currency arguments.
        QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, rowCurrencyId, rowCurrencyId);
        Integer ctlcount = expenseItem.getInt("reimburseamountctlcount");
        reimAmountBO.setCtrlCount(ctlcount == null ? 0 : ctlcount);
        return reimAmountBO;
    }

    /**
     * Runs only for views opened with custom parameter fromAiReimburse true and a billInfo whose
     * specialbill is 'B'; the invoices then arrive as JSON in selectedInvoiceInfoBo. Unlike the
     * phone flow, periods are not parsed from remarks and rows are not merged. splitRowByBalance
     * also handles accumulative, yearly and quarterly items.
     */
    public static void splitReimburseMonth(IFormView view) {
        IDataModel model = view.getModel();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        Map<String, Object> customParam = view.getFormShowParameter().getCustomParams();
        Boolean fromAiReimburse = customParam.get("fromAiReimburse") == null ? false : Boolean.parseBoolean(customParam.get("fromAiReimburse").toString());
        JSONObject billInfo = JSONObject.parseObject((String) customParam.get("billInfo"));
        if (fromAiReimburse && "B".equals(billInfo.getString("specialbill"))) {
            // With no invoice JSON, the view is left unchanged apart from the warning.
            String invoiceJson = (String) customParam.get("selectedInvoiceInfoBo");
            if (StringUtils.isEmpty(invoiceJson)) {
                logger.warn("发票信息为空： {}", invoiceJson);
                return;
            }
            String periodFlag = "-";
            // Dates are moved to period month ends before the split, as in the phone flow.
            SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSONObject.parseObject(invoiceJson, SelectedInvoiceInfoBO.class);
            setHappendate(model, selectedInvoiceInfoBO, periodFlag);
            boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(companyId);
            String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType(companyId);
            List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
            if (isControl && "1".equals(reimburseLimitControlType) && empCltList.contains("1")) {
                splitRowByBalance(model, companyId, selectedInvoiceInfoBO, periodFlag);
            }
            return;
        }
    }

    /**
     * 自动合并同月同费用项目同币别的分录
     *
     * 合并口径:
     * 1. 金额类(排除price/curprice等单价及expenseamount):累加
     * 2. expenseamount: 被保留行与被合并各行金额之和
     * 3. taxrate: 合并后多税率 -> 置0
     * 4. invoicetypeitem: 合并后不一致 -> 置0
     * 5. 发票关联: 重新建立指向被保留行
     *
     * @param model 单据数据模型
     */
    private static void mergeSameMonthRows(IDataModel model) {
        // Groups rows by expense item, currency and happen-date month, in first-seen order; rows
        // without an item or a date are never merged. In every group of two or more, amounts are
        // added into one kept row and invoice links are moved to it. The other rows are deleted
        // together at the end, so indexes stay valid during the loop.
        DynamicObjectCollection entry = model.getEntryEntity("expenseentryentity");
        if (entry == null || entry.size() <= 1) {
            logger.info("[PhoneSplit] mergeSameMonthRows skip, rowCount={}", entry == null ? 0 : entry.size());
            return;
        }
        logger.info("[PhoneSplit] mergeSameMonthRows enter, rowCount={}", entry.size());
        boolean autoInvoice = false;
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = Boolean.TRUE.equals(model.getValue("automapinvoice"));
        }
        // 1. 按 费用项目_币别_月份 分组
        java.util.Map<String, List<Integer>> group = new java.util.LinkedHashMap<>();
        for (int i = 0; i < entry.size(); i++) {
            Long expItemId = ErCommonUtils.getPk(model.getValue("expenseitem", i));
            Date happenDate = (Date) model.getValue("happendate", i);
            if (expItemId == null || expItemId.longValue() == 0 || happenDate == null) {
                continue;
            }
            Long currencyId = ErCommonUtils.getPk(model.getValue("entrycurrency", i));
            // A row without currency gives 'null' in the key and groups with other such rows of
            // the same item and month.
            String key = expItemId + "_" + currencyId + "_" + DateUtils.formatDate(happenDate, "yyyyMM");
            group.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }
        logger.info("[PhoneSplit] mergeSameMonthRows grouped, groupCount={}", group.size());
        List<Integer> toDelete = new ArrayList<>();
        // 2. 逐组合并
        java.util.Set<Long> keepRowPkIds = new java.util.HashSet<>();
        for (List<Integer> rows : group.values()) {
            if (rows.size() <= 1) {
                continue;
            }
            // See chooseKeepIndex: a row that owns its invoices is preferred as the row that
            // survives.
            int keepIndex = chooseKeepIndex(model, entry, rows);
            List<Integer> mergeRows = new ArrayList<>();
            for (int idx : rows) {
                if (idx != keepIndex) {
                    mergeRows.add(idx);
                }
            }
            logger.info("[PhoneSplit] mergeSameMonthRows merge group, rows={}, keepIndex={}, mergeRows={}", rows,
                    keepIndex, mergeRows);
            // 累加金额类字段(除expenseamount外)到被保留行
            for (int delIndex : mergeRows) {
                // Each call adds one merged row into the kept row, so the loop sums the group
                // field by field.
                accumulateAmountFields(model, keepIndex, delIndex);
            }
            // 合并非金额字段,再汇总expenseamount触发联动
            mergeNonAmountFields(model, keepIndex, rows);
            // mergeNonAmountFields has run just above, so taxrate and invoicetypeitem are settled
            // before expenseamount is written outside an init block.
            triggerExpenseAmountLinkage(model, keepIndex, mergeRows);
            // 重建发票关联指向被保留行
            reattachInvoiceRelation(model, autoInvoice, keepIndex, rows);
            Long keepRowPk = ErCommonUtils.getPk(entry.get(keepIndex).getPkValue());
            if (keepRowPk != null && keepRowPk.longValue() != 0) {
                keepRowPkIds.add(keepRowPk);
            }
            // Rows are only queued here. They stay in the entry until every group is summed and
            // relinked, which keeps their indexes and pks valid for reattachInvoiceRelation.
            toDelete.addAll(mergeRows);
        }
        if (toDelete.isEmpty()) {
            logger.info("[PhoneSplit] mergeSameMonthRows no rows to merge");
            return;
        }
        InvoiceUtils2.clearCacheRelation();
        
        // 删除前记录被保留行关联的发票
        if (logger.isInfoEnabled()) {
            java.util.Set<Long> keepRowInvoiceIds = InvoiceUtils.getInvoiceIdsOfItems(model, (java.util.Set<Long>) (java.util.Set<?>) keepRowPkIds);
            logger.info("[PhoneSplit] mergeSameMonthRows before delete, keepRows={}, keepRowInvoiceIds={}, invoiceCount={}",
                    keepRowPkIds, keepRowInvoiceIds, keepRowInvoiceIds.size());
        }
        // Indexes are sorted ascending and deleted in a single call. No row was removed before
        // this, so every index still points at its original row.
        int[] deleteIdx = toDelete.stream().mapToInt(Integer::intValue).sorted().toArray();
        model.deleteEntryRows("expenseentryentity", deleteIdx);
        model.updateCache();
        InvoiceUtils2.clearCacheRelation();
        logger.info("[PhoneSplit] mergeSameMonthRows done, deletedRows={}, remainRowCount={}", deleteIdx.length,
                model.getEntryRowCount("expenseentryentity"));
    }

    /**
     * 选择保留行: 优先保留非invoicefromparent的行,否则第一行
     */
    private static int chooseKeepIndex(IDataModel model, DynamicObjectCollection entry, List<Integer> rows) {
        // Example: for rows [4, 7], where row 4 is flagged invoicefromparent and row 7 is not, row
        // 7 is kept. If all rows are flagged or the field is absent, the first row of the group is
        // kept.
        boolean hasFromParentProp = entry.getDynamicObjectType().getProperty("invoicefromparent") != null;
        if (hasFromParentProp) {
            for (int idx : rows) {
                if (!entry.get(idx).getBoolean("invoicefromparent")) {
                    return idx;
                }
            }
        }
        return rows.get(0);
    }

    /**
     * 累加合并行的金额类字段到被保留行(除expenseamount和单价字段)
     */
    private static void accumulateAmountFields(IDataModel model, int keepIndex, int delIndex) {
        // Adds one merged row's money fields into the kept row. Unit prices, expenseamount and
        // fields the row lacks are skipped, and a non-BigDecimal side counts as zero: taxamount 6
        // plus null gives 6, and 6 plus 3 gives 9. The kept row is read fresh on each call, so
        // repeated calls accumulate.
        DynamicObjectCollection entry = model.getEntryEntity("expenseentryentity");
        DynamicObject keepRow = entry.get(keepIndex);
        DynamicObject delRow = entry.get(delIndex);
        model.beginInit();
        for (String field : selectItemMoney) {
            if (mergeExcludePriceFields.contains(field) || "expenseamount".equals(field)) {
                continue;
            }
            if (!keepRow.containsProperty(field)) {
                continue;
            }
            Object keepVal = keepRow.get(field);
            Object delVal = delRow.get(field);
            if (!(keepVal instanceof BigDecimal) && !(delVal instanceof BigDecimal)) {
                continue;
            }
            BigDecimal a = keepVal instanceof BigDecimal ? (BigDecimal) keepVal : BigDecimal.ZERO;
            BigDecimal b = delVal instanceof BigDecimal ? (BigDecimal) delVal : BigDecimal.ZERO;
            model.setValue(field, a.add(b), keepIndex);
        }
        model.endInit();
    }

    /**
     * 被保留行的报销金额=原金额+所有被合并行的报销金额,触发联动重算其他字段
     */
    private static void triggerExpenseAmountLinkage(IDataModel model, int keepIndex, List<Integer> mergeRows) {
        // accumulateAmountFields skipped expenseamount, so the kept row still has its own value.
        // 50 plus merged 30 and 20 writes 100.
        DynamicObjectCollection entry = model.getEntryEntity("expenseentryentity");
        Object keepVal = entry.get(keepIndex).get("expenseamount");
        BigDecimal total = keepVal instanceof BigDecimal ? (BigDecimal) keepVal : BigDecimal.ZERO;
        for (int delIndex : mergeRows) {
            Object delVal = entry.get(delIndex).get("expenseamount");
            if (delVal instanceof BigDecimal) {
                total = total.add((BigDecimal) delVal);
            }
        }
        model.setValue("expenseamount", total, keepIndex);
    }

    /**
     * 非金额字段合并: 多税率-> taxrate置0; 发票类型不一致->置0
     */
    private static void mergeNonAmountFields(IDataModel model, int keepIndex, List<Integer> rows) {
        // Counts distinct values over the whole group, including the kept row, with null counted
        // as a value. Any difference resets taxrate to zero or invoicetypeitem to 0; otherwise the
        // kept row's value stays.
        DynamicObjectCollection entry = model.getEntryEntity("expenseentryentity");
        model.beginInit();
        if (entry.getDynamicObjectType().getProperty("taxrate") != null) {
            long distinctTaxRate = rows.stream()
                    .map(idx -> entry.get(idx).getBigDecimal("taxrate"))
                    .distinct().count();
            if (distinctTaxRate > 1) {
                model.setValue("taxrate", BigDecimal.ZERO, keepIndex);
            }
        }
        // 发票类型合并后不一致->置0
        if (entry.getDynamicObjectType().getProperty("invoicetypeitem") != null) {
            long distinctInvoiceType = rows.stream()
                    .map(idx -> entry.get(idx).getString("invoicetypeitem"))
                    .distinct().count();
            if (distinctInvoiceType > 1) {
                model.setValue("invoicetypeitem", 0, keepIndex);
            }
        }
        model.endInit();
    }

    /**
     * 重建发票关联指向被保留行
     * 自动匹配发票: invoiceitementry.itementryid 改指被保留行;
     * 非自动匹配发票: 删除原行关联后重新createNonAutoInvoice建立到被保留行
     */
    private static void reattachInvoiceRelation(IDataModel model, boolean autoInvoice, int keepIndex,
                                                         List<Integer> allRows) {
        // allRows includes the kept row, so its own links are part of the set that is relinked.
        DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
        Set<Long> mergeExpenseEntryIds = allRows.stream()
                .map(idx -> (Long) expenseEntry.get(idx).getPkValue())
                .collect(Collectors.toSet());
        Long keepId = (Long) expenseEntry.get(keepIndex).getPkValue();
        DynamicObjectCollection invoiceHeadEntryDOs = model.getEntryEntity("invoiceentry");
        // Auto-mapped: every invoice item row pointing at a row of the group is repointed to
        // keepId in place. The invoice heads of those items are collected for the header updates
        // below.
        if (autoInvoice) {
            DynamicObjectCollection invoiceItemEntryDOs = model.getEntryEntity("invoiceitementry");
            Set<Long> relatedInvoiceHeadIds = new java.util.HashSet<>();
            model.beginInit();
            for (int i = 0; i < invoiceItemEntryDOs.size(); i++) {
                Long expenseItemId = invoiceItemEntryDOs.get(i).getLong("itementryid");
                if (mergeExpenseEntryIds.contains(expenseItemId)) {
                    model.setValue("itementryid", keepId, i);
                    relatedInvoiceHeadIds.add(invoiceItemEntryDOs.get(i).getLong("invoiceheadentryid"));
                }
            }
            model.endInit();
            updateInvoiceNoAndCode(model, invoiceHeadEntryDOs, relatedInvoiceHeadIds, keepIndex);
            // 重置相关发票的联动标识
            resetInvoiceLinkageFlag(model, invoiceHeadEntryDOs, relatedInvoiceHeadIds);
        } else {
            // Non-auto: invoice head ids linked to any row of the group are gathered, then all
            // those links are deleted and recreated against keepId. A group with no such links is
            // left untouched.
            Map<Long, Set<Long>> nonAutoMapInvoiceRelation = InvoiceUtils.nonAutoMapInvoiceMappingInfo(model);
            Set<Long> invoiceHeadIdSet = new java.util.HashSet<>();
            for (Long expenseEntryId : mergeExpenseEntryIds) {
                Set<Long> ids = nonAutoMapInvoiceRelation.get(expenseEntryId);
                if (ids != null) {
                    invoiceHeadIdSet.addAll(ids);
                }
            }
            if (invoiceHeadIdSet.isEmpty()) {
                return;
            }
            InvoiceUtils.deleteNonAutoInvoice(model, mergeExpenseEntryIds);
            InvoiceUtils.createNonAutoInvoice(model, keepId, invoiceHeadIdSet);
            updateInvoiceNoAndCode(model, invoiceHeadEntryDOs, invoiceHeadIdSet, keepIndex);
            // 重置相关发票的联动标识
            resetInvoiceLinkageFlag(model, invoiceHeadEntryDOs, invoiceHeadIdSet);
        }
    }

    /**
     * Sets islinkagedetail to false on each invoiceentry row whose pk is in invoiceHeadIds.
     * Nothing happens when the bill lacks invoiceentry or that field, or when the id set is empty.
     */
    private static void resetInvoiceLinkageFlag(IDataModel model, DynamicObjectCollection invoiceHeadEntryDOs, Set<Long> invoiceHeadIds) {
        if (invoiceHeadEntryDOs == null || invoiceHeadIds == null || invoiceHeadIds.isEmpty()) {
            return;
        }
        if (model.getProperty("invoiceentry") == null
                || invoiceHeadEntryDOs.getDynamicObjectType().getProperty("islinkagedetail") == null) {
            return;
        }
        model.beginInit();
        for (int i = 0; i < invoiceHeadEntryDOs.size(); i++) {
            if (invoiceHeadIds.contains(invoiceHeadEntryDOs.get(i).getPkValue())) {
                model.setValue("islinkagedetail", Boolean.FALSE, i);
            }
        }
        model.endInit();
    }

    /**
     * 更新被保留行的发票号码/发票代码
     */
    private static void updateInvoiceNoAndCode(IDataModel model, DynamicObjectCollection invoiceHeadEntryDOs,
                                                        Set<Long> invoiceHeadIds, int keepIndex) {
        // Joins the numbers and codes of the linked invoice heads, in invoiceentry order, with
        // commas; heads numbered A and B give 'A,B'. The result goes through the InvoiceUtils
        // limit helpers and is written to the kept row only if the field exists.
        if (invoiceHeadEntryDOs == null || invoiceHeadIds == null || invoiceHeadIds.isEmpty()) {
            return;
        }
        List<DynamicObject> matched = invoiceHeadEntryDOs.stream()
                .filter(head -> invoiceHeadIds.contains(head.getPkValue()))
                .collect(Collectors.toList());
        String invoiceNo = matched.stream().map(head -> head.getString("invoiceno")).collect(Collectors.joining(","));
        String invoiceCode = matched.stream().map(head -> head.getString("invoicecode")).collect(Collectors.joining(","));
        if (model.getProperty("invoiceno_entry") != null) {
            model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceNo), keepIndex);
        }
        if (model.getProperty("invoicelink") != null) {
            model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceCode), keepIndex);
        }
    }

    /**
     * 按月余额拆分分录行
     * @param model 单据数据模型
     * @param companyId 公司主键
     * @param selectedInvoiceInfoBO 发票信息
     * @param periodFlag 连接符(固定为-)
     */
    private static void splitRowByBalance(IDataModel model, Long companyId, SelectedInvoiceInfoBO selectedInvoiceInfoBO, String periodFlag) {
        // Same invoice-to-row walk as splitRowByBalanceMonthlyOnly, but without the single-row
        // date rewrite and without skipping non-monthly items. For accumulative and yearly items,
        // one extra month entry carrying the whole remaining balance is added to the cached quota
        // before allocation.
        List<InvoiceVO> invoiceVOs = selectedInvoiceInfoBO.getInvoiceVOs();
        Map<String, String> serialNoQuotaMap =
                invoiceVOs.stream().collect(Collectors.toMap(m -> {
                    return m.getSerialNo();
                }, m -> {
                    return StringUtils.isEmpty(m.getQuotaRemark()) ? "" : m.getQuotaRemark();
                }, (m, n) -> {return n;}));
        DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
        // 批量查询所有费用项目的额度控制
        Set<Long> expItemIds = expenseEntry.stream()
                .map(m -> m.getDynamicObject("expenseitem"))
                .filter(Objects::nonNull)
                .map(item -> ErCommonUtils.getPk(item.getPkValue()))
                .filter(id -> id != null && id.longValue() != 0)
                .collect(Collectors.toSet());

        Map<Long, String> expItemCtlMap = queryExpenseItemReimCtl(expItemIds);
        boolean existExpenseItem = expenseEntry.stream()
                .filter(m -> {
                    return m.getDynamicObject("expenseitem") != null 
                    		&& "1".equals(expItemCtlMap.get(ErCommonUtils.getPk(
                            		m.getDynamicObject("expenseitem").getPkValue())));
                }).findFirst().isPresent();
        if (!serialNoQuotaMap.isEmpty() && existExpenseItem) {
        	// 构建发票serialNo → 费用明细行ID的映射
            Map<String, Set<Object>> invoiceToEntryMap = buildInvoiceToExpenseEntryMap(model, invoiceVOs);
            Set<String> serialNos = new HashSet<>(serialNoQuotaMap.keySet());
            Iterator<String> iterator = serialNos.iterator();
            Long userId = ErCommonUtils.getPk(model.getValue("applier"));
            Map<String, AmountQueryEntity> amountQuota = new HashMap<>(4);
            while (iterator.hasNext()) {
                String serialNo = iterator.next();
                iterator.remove();
                Set<Object> splitd = invoiceToEntryMap.get(serialNo);
                if (splitd == null || splitd.isEmpty()) {
                    continue;
                }

                String quotaRemark = serialNoQuotaMap.get(serialNo);
                for (Object s : splitd) {
                    DynamicObjectCollection expenseentryentity = model.getEntryEntity("expenseentryentity");
                    int index = -1;
                    for (int i = 0; i < expenseentryentity.size(); i++) {
                        if (s.equals(expenseentryentity.get(i).getPkValue())) {
                            index = i;
                            break;
                        }
                    }
                    if (index == -1) {
                        continue;
                    }
                    int finalIndex = index;
                    BigDecimal amount = (BigDecimal) model.getValue("expenseamount", index);
                    Date happenDate = (Date) model.getValue("happendate", index);
                    Long expenseId = ErCommonUtils.getPk(model.getValue("expenseitem", finalIndex));
                    Long currencyId = ErCommonUtils.getPk(model.getValue("entrycurrency", finalIndex));
                    if (expenseId == null || expenseId.equals(0L) || happenDate == null) {
                        continue;
                    }
                    // 解析需要查询额度的年度
                    String[] queryYears = resolveQueryYears(quotaRemark, happenDate, companyId);
                    String cacheKey = String.join("_", queryYears) + "_" + expenseId + "_" + currencyId;
                    AmountQueryEntity amountQueryEntity = amountQuota.get(cacheKey);
                    if (amountQueryEntity == null) {
                        List<AmountQueryEntity> amountQueryEntityList = buildAmountEntry(companyId, userId, queryYears, expenseId, currencyId);
                        amountQueryEntity = amountQueryEntityList.stream().filter(m -> m.getExpenseid().equals(expenseId))
                                .findFirst().orElse(null);
                        // That extra entry is the current month, or December of the invoice's year
                        // when that year is before the current one. This lets getSplitRowCount
                        // find a month not earlier than the invoice month.
                        if (amountQueryEntity != null && (ReimburseAmountCtlMethod.Accumulative.getValue().equals(amountQueryEntity.getControlmethod()) || ReimburseAmountCtlMethod.Yearly.getValue().equals(amountQueryEntity.getControlmethod()))) {
                            // 累计/年度按当前月汇总可报余额
                            Instant instant = happenDate.toInstant();
                            ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
                            int year = zonedDateTime.getYear();
                            String yeatMonth = DateUtils.formatDate(new Date(), "yyyyMM");
                         	// 发票日期早于本年度时取该年12月
                            if (year < Year.now().getValue()) {
                            	yeatMonth = year + "12";
                            }
                            MonthQuota monthQuota = new MonthQuota(yeatMonth, amountQueryEntity.getBalanceamount());
                            amountQueryEntity.getBalanceList().add(monthQuota);
                        }
                        amountQuota.put(cacheKey, amountQueryEntity);
                    }
                    if (amountQueryEntity == null || amountQueryEntity.getBalanceList().isEmpty()) {
                        continue;
                    }
                    List<MonthQuota> splitRows = getSplitRowCount(periodFlag, quotaRemark, happenDate, amount, amountQueryEntity);
                    // Here every zero-amount month is dropped, deducted or not, so a period month
                    // with no balance left gets no row.
                    splitRows = splitRows.stream().filter(m -> m.getAmount().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
                    if (splitRows.size() == 1) {
                        // A single month only updates the amount. The happen date stays as
                        // setHappendate left it.
                        setSplitRowValue(splitRows.get(0), false, model, index);
                    } else if (splitRows.size() > 1) {
                        List<Integer> integerList = splitRow(model, "expenseentryentity", index, splitRows.size());
                        for (int x = 0; x < integerList.size(); x++) {
                            setSplitRowValue(splitRows.get(x), true, model, integerList.get(x));
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据日期计算拆分行
     * @param periodFlag 连接符(固定为-)
     * @param quotaRemark 账期标识
     * @param date 发票日期
     * @param amount 发票金额
     * @param amountQueryEntity 可报额度
     * @return 拆分行月份与金额
     */
    private static List<MonthQuota> getSplitRowCount(String periodFlag, String quotaRemark, Date date, BigDecimal amount, AmountQueryEntity amountQueryEntity) {
        // Allocates amount over the quota's months in one of three ways and returns the months
        // used, each with its amount set. The MonthQuota objects are the cached ones and their
        // balance is lowered in place, so repeated calls on the same quota see what is left.
        List<MonthQuota> balances = amountQueryEntity.getBalanceList();
        List<MonthQuota> list = new ArrayList<>(10);
        // No period: months are spent in list order until the amount is covered. Each used month's
        // amount is what it contributed, and its balance drops by the same.
        if (StringUtils.isBlank(quotaRemark)) {
            // 账期为空 按各月余额依次分配
            for (int n = 0; n < balances.size() && amount.compareTo(BigDecimal.ZERO) > 0; n++) {
                MonthQuota tuple = balances.get(n);
                list.add(tuple);
                if (amount.compareTo(tuple.getBalance()) <= 0) {
                    tuple.setBalance(tuple.getBalance().subtract(amount));
                    tuple.setAmount(amount);
                    amount = BigDecimal.ZERO;
                    break;
                } else {
                    tuple.setAmount(tuple.getBalance());
                    amount = amount.subtract(tuple.getBalance());
                    tuple.setBalance(BigDecimal.ZERO);
                }
            }
        } else if (quotaRemark.contains(periodFlag)) {
            // 多个账期均摊
            int start = Integer.parseInt(quotaRemark.split("-")[0]);
            // The period is read as two yyyyMM integers split at the first dash.
            int end = Integer.parseInt(quotaRemark.split("-")[1]);
            List<MonthQuota> periodBalances = new ArrayList<>();
            for (MonthQuota b : balances) {
                // Balance months are compared as yyyyMM integers against the range bounds,
                // inclusive on both ends.
                int monthVal = Integer.parseInt(b.getMonth());
                if (monthVal >= start && monthVal <= end) {
                    periodBalances.add(b);
                }
            }
            int monthCount = periodBalances.size();
            if (monthCount > 0) {
                // Each month's target is the amount divided evenly, rounded down to 2 decimals,
                // and the last month takes the remainder. A month whose balance is below its
                // target passes the shortfall on to the next. Example: 100.00 over balances 20, 50
                // and 50 gives targets 33.33, 33.33 and 33.34; the first pays 20 and carries
                // 13.33, the second pays 46.66, the third 33.34.
                BigDecimal avg = amount.divide(BigDecimal.valueOf(monthCount), 2, RoundingMode.DOWN);
                BigDecimal allocated = avg.multiply(BigDecimal.valueOf(monthCount-1));
                BigDecimal lastMonthTarget = amount.subtract(allocated);
                BigDecimal overflow = BigDecimal.ZERO;
                for (int n = 0; n < periodBalances.size(); n++) {
                    MonthQuota tuple = periodBalances.get(n);
                    boolean isLast = n == periodBalances.size() - 1;
                    BigDecimal target = isLast ? lastMonthTarget.add(overflow) : avg.add(overflow);
                    overflow = BigDecimal.ZERO;
                    BigDecimal actual = target.min(tuple.getBalance());
                    tuple.setAmount(actual);
                    tuple.setBalance(tuple.getBalance().subtract(actual));
                    tuple.setDeducted(true);
                    list.add(tuple);
                    if (actual.compareTo(target) < 0) {
                        overflow = target.subtract(actual);
                    }
                }
            }
        } else {
            // 根据发票日期计算拆分行
            String month = DateUtils.formatDate(date, "yyyyMM");
            // Single period, or the row's own date: monthly control needs that exact month,
            // accumulative and yearly take a month not earlier than it, and quarterly takes the
            // quarter whose first month is at most two months before it. For example, month 05
            // falls in the quarter starting at 04.
            MonthQuota tuple = null;
            if (ReimburseAmountCtlMethod.Monthly.getValue().equals(amountQueryEntity.getControlmethod())) {
                // 月控制方式的情况
                tuple = balances.stream()
                        .filter(m -> m.getMonth().equals(month))
                        .findAny().orElse(null);
            } else if (ReimburseAmountCtlMethod.Accumulative.getValue().equals(amountQueryEntity.getControlmethod()) ||
                    ReimburseAmountCtlMethod.Yearly.getValue().equals(amountQueryEntity.getControlmethod())) {
                // 累计/年度 取不早于发票月的可报月
                tuple = balances.stream().filter(m -> Integer.parseInt(month) <= Integer.parseInt(m.getMonth()))
                        .findAny().orElse(null);
            } else if (ReimburseAmountCtlMethod.Quarterly.getValue().equals(amountQueryEntity.getControlmethod())) {
                // 季度的控制方法
                tuple = balances.stream().filter(m -> Integer.parseInt(month) >= Integer.parseInt(m.getMonth())
                        && Integer.parseInt(month) <= Integer.parseInt(m.getMonth()) + 2)
                        .findAny().orElse(null);
            }
            if (tuple != null) {
                list.add(tuple);
                tuple.setDeducted(true);
                // When the balance is smaller than the amount, the row's amount is capped at that
                // balance and the month's balance drops to zero.
                if (amount.compareTo(tuple.getBalance()) <= 0) {
                    tuple.setBalance(tuple.getBalance().subtract(amount));
                    tuple.setAmount(amount);
                    amount = BigDecimal.ZERO;
                } else {
                    tuple.setAmount(tuple.getBalance());
                    amount = amount.subtract(tuple.getBalance());
                    tuple.setBalance(BigDecimal.ZERO);
                }
            }
        }
        return list;
    }

    /**
     * When splitRowd is true, happendate is also set to the month's last day as given by
     * DateUtils. The amount is always written.
     */
    private static void setSplitRowValue(MonthQuota monthQuota, boolean splitRowd, IDataModel model, int index) {
        if (splitRowd) {
            int year = Integer.parseInt(monthQuota.getMonth().substring(0, 4));
            int month = Integer.parseInt(monthQuota.getMonth().substring(4, 6));
            model.setValue("happendate", DateUtils.getLastDayOfMonth(year, month), index);
        }
        model.setValue("expenseamount", monthQuota.getAmount(), index);
    }

    /**
     * 解析账期关联年限
     * @param quotaRemark 账期
     * @param happenDate 发票日期
     * @param companyId 公司
     * @return 关联年限
     */
    private static String[] resolveQueryYears(String quotaRemark, Date happenDate, Long companyId) {
        // The year is the first four digits found in the period, or the happen year when there are
        // none; a match with the happen year gives one year. Otherwise both years are queried when
        // the company allows previous-year use, and only the period's year when it does not.
        String happenYear = DateUtils.formatDate(happenDate, "yyyy");
        // 提取账期中的年份(兼容 "202601", "202601-202603"等)
        Matcher m = Pattern.compile("(\\d{4})").matcher(quotaRemark);
        String periodYear = m.find() ? m.group(1) : happenYear;
        if (periodYear.equals(happenYear)) {
            return new String[]{happenYear};
        }
        // 允许跨年时同时查询账期年和发票年
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        if (allowPreviousYear) {
            return new String[]{periodYear, happenYear};
        }
        return new String[]{periodYear};
    }

    /**
     * 按单账期设置发票关联明细行的发生日期为账期月月底
     * @param model 单据数据模型
     * @param selectedInvoiceInfoBO 发票信息
     * @param periodFlag 分隔符
     */
    private static void setHappendate(IDataModel model, SelectedInvoiceInfoBO selectedInvoiceInfoBO, String periodFlag) {
        // Only invoices with a non-empty period containing no '-' count. Each serial is matched to
        // its invoiceentry pk, and every expense row linked to that invoice gets the last day of
        // the period month, under its parent row index. An exception stops the remaining invoices
        // and is only logged.
        Map<String, String> invoiceBillDateMap = selectedInvoiceInfoBO.getInvoiceVOs().stream().filter(e -> StringUtils.isNotEmpty(e.getQuotaRemark()) && !e.getQuotaRemark().contains(periodFlag)).collect(Collectors.toMap(m -> {
            return m.getSerialNo();
        }, m -> {
            return m.getQuotaRemark();
        }, (m, n) -> {
            return n;
        }));
        DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
        Map<String, Object> invoiceIdMap = invoiceentry.stream().collect(Collectors.toMap(m -> {
            return m.getString("serialno");
        }, m -> {
            return m.getPkValue();
        }, (m, n) -> {
            return n;
        }));
        if (!invoiceBillDateMap.isEmpty()) {
            try {
                InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(model.getDataEntityType().getName());
                ThreadCache.remove("pkseqmap_expenseentryentity");
                Map<Long, InvoiceRelation> invoiceViewRelationGroup =
                        InvoiceUtils2.getAllInvoiceRelationGroup(model.getDataEntity(true), RelationMainView.VIEW_INVOICE, invoiceMappingType);
                for (Map.Entry<String, String> entry : invoiceBillDateMap.entrySet()) {
                    String serialno = entry.getKey();
                    String date = entry.getValue();
                    Object pk = invoiceIdMap.get(serialno);
                    InvoiceRelation invoiceRelation = invoiceViewRelationGroup.get(pk);
                    if (pk == null || invoiceRelation == null || CollectionUtils.isEmpty(invoiceRelation.getOtherViewModels())) {
                        continue;
                    }
                    Set<DetailExpenseModel> detailExpenseModelSet = invoiceRelation.getOtherViewModels();
                    // The period is read as yyyyMM from its first six characters.
                    int year = Integer.parseInt(date.substring(0, 4));
                    int month = Integer.parseInt(date.substring(4, 6));
                    for (DetailExpenseModel detail : detailExpenseModelSet) {
                        model.setValue("happendate", DateUtils.getLastDayOfMonth(year, month), detail.getRowIndex(), detail.getParentIndex());
                    }
                }
            } catch (Exception ex) {
                logger.warn(ex.getMessage(), ex);
            }
        }
    }

    /**
     * 构建账期金额列表查询
     * @param companyId 公司主键
     * @param userId 申请人主键
     * @param regiom 年度
     * @return List<AmountQueryEntity> 账期金额列表
     */
    private static List<AmountQueryEntity> buildAmountEntry(Long companyId, Long userId, String[] regiom) {
    	// Queries without narrowing by item or currency.
    	return buildAmountEntry(companyId, userId, regiom, null, null);
    }

    /**
     * 构建账期金额列表查询
     * @param companyId 公司主键
     * @param userId 申请人主键
     * @param regiom 年度
     * @param expenseId 费用项目主键
     * @param currencyId 币别主键
     * @return List<AmountQueryEntity> 账期金额列表
     */
    private static List<AmountQueryEntity> buildAmountEntry(Long companyId, Long userId, String[] regiom, 
    		Long expenseId, Long currencyId) {
        // Loads approved quota records of the employee and company for the given years, drops last
        // year's records unless cross-year use is open, and turns each record into an
        // AmountQueryEntity. Monthly and quarterly items get per-period balances; other methods
        // get one balance taken at December of the record's year. An empty empquotaapplicablebill
        // parameter returns an empty list after the query.
        List<AmountQueryEntity> list = new ArrayList<>(1);
        // 查询可用金额
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.add(new QFilter("employee", "=", userId));
        qFilterList.add(new QFilter("company", "=", companyId));
        qFilterList.add(new QFilter("auditstatus", "=", "1"));
        qFilterList.add(new QFilter("expenseitem.isreimburseamountctl", "=", "1"));
        qFilterList.add(new QFilter("amounttype", "=", "1"));
        qFilterList.add(new QFilter("dateyear", "in", regiom));
        if (expenseId != null) {
        	qFilterList.add(new QFilter("expenseitem", "=", expenseId));
        }
        if (currencyId != null) {
        	qFilterList.add(new QFilter("currency", "=", currencyId));
        }
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        // 查询数据
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_reimburseamount", qFilters);

        DynamicObject[] bills = map.values().toArray(new DynamicObject[0]);
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(companyId);
        Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(companyId);
        String personCtrlCurrency = SystemParamterUtil.getPersonCtlCurrency(companyId);
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
        String empCltBillStr = (String) ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
        if (StringUtils.isEmpty(empCltBillStr)) {
            return list;
        }
        List<String> empCltList = Arrays.asList(empCltBillStr.split(","));
        // 遍历可用金额数据
        for (int i = 0; i < bills.length; i++) {
            DynamicObject row = bills[i];
            String year = row.getString("dateyear");
            // Last year's record is kept only when previous-year use is allowed and the current
            // month is not after the deadline month.
            if (!year.equals(Year.now().minusYears(1).toString()) ||
                    (allowPreviousYear && currentLocalDate.getMonthValue() <= deadlineMonth.getValue())) {
                // 参数对象初始化
                QuotaAmountBO reimAmountBO = new QuotaAmountBO();
                reimAmountBO.setCompanyId(companyId);
                Long userdeptid = ErCommonUtils.getPk(row.get("employee"));
                reimAmountBO.setUserOrDeptId(userdeptid);
                reimAmountBO.setEmpCtlBill(empCltList);
                DynamicObject expenseItem = row.getDynamicObject("expenseitem");
                Long expenseItemId = ErCommonUtils.getPk(expenseItem.getPkValue());
                reimAmountBO.setExpenseItemId(expenseItemId);
                String ctrlmode = expenseItem.getString("isreimburseamountctl");
                reimAmountBO.setCtrlMode(ctrlmode);
                String controlmethod = expenseItem.getString("reimburseamountctlmethod");
                reimAmountBO.setCtrlMethod(controlmethod);
                reimAmountBO.setItem(row);
                Long rowCurrencyId = ErCommonUtils.getPk(row.get("currency"));
                QuotaCtrlUtil.genQuotaCurrency(reimAmountBO, personCtrlCurrency, rowCurrencyId, rowCurrencyId);
                // The happen date starts at the current month. The period helpers and the December
                // branch overwrite it.
                YearMonth yearMonth = YearMonth.from(LocalDate.now());
                reimAmountBO.setHappenDate(yearMonth);
                Integer ctlcount = expenseItem.getInt("reimburseamountctlcount");
                if (ctlcount == null){
                    ctlcount = 0;
                }
                reimAmountBO.setCtrlCount(ctlcount);
                QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
                BigDecimal yearTotalAmount = row.getBigDecimal("totalamount");
                // 月/季度按期间计算可报余额,其他方式取该年12月的可报余额
                AmountQueryEntity amountRow;
                // Monthly items get an entity with zero balances, whose balance list is then
                // filled month by month.
                if (controlmethod.equals(ReimburseAmountCtlMethod.Monthly.getValue())){//月控制方式
                    amountRow = new AmountQueryEntity("", expenseItemId, rowCurrencyId,
                            "" , "", controlmethod,
                            "", BigDecimal.ZERO, "", BigDecimal.ZERO, "", yearTotalAmount, ctrlmode, userdeptid);
                    getUnreimbursedMonths(reimAmountBO, Integer.parseInt(year), amountRow);
                } else if (ReimburseAmountCtlMethod.Quarterly.getValue().equals(controlmethod)){//季度控制方式
                    amountRow = new AmountQueryEntity("", expenseItemId, rowCurrencyId,
                            "", "", controlmethod,
                            "", BigDecimal.ZERO, "", BigDecimal.ZERO, "", yearTotalAmount, ctrlmode, userdeptid);
                    getUnreimbursedQuarters(reimAmountBO, Integer.parseInt(year), amountRow);
                } else {
                    // Accumulative, yearly and any other method use the balance at December of the
                    // record's year. Without a control mode the balance is zero.
                    yearMonth = YearMonth.of(Integer.parseInt(year), 12);
                    reimAmountBO.setHappenDate(yearMonth);
                    BigDecimal balanceAmount = quotaCtrlMode != null ?
                            quotaCtrlMode.getBalanceAmount(reimAmountBO) : BigDecimal.ZERO;
                    amountRow = new AmountQueryEntity("", expenseItemId, rowCurrencyId, "", "",
                            controlmethod, "", balanceAmount, "", BigDecimal.ZERO, "", yearTotalAmount, ctrlmode, userdeptid);
                }
                list.add(amountRow);
            }
        }
        return list;
    }

    /**
     * 获取未报销月份集合
     * @param reimAmountBO 参数
     * @param year 年份
     * @param amountRow 账期金额
     * @return List<String> 未报销月份集合
     */
    private static List<String> getUnreimbursedMonths(QuotaAmountBO reimAmountBO, int year, AmountQueryEntity amountRow) {
    	// Scans months 1 to region: all 12 for a past year, else up to last month, so none in
    	// January. A month counts when the item has no count limit (0), or fewer reimbursed bills
    	// than the limit, and a positive balance. Balance entries use zero-padded yyyyMM, while
    	// the returned strings are unpadded month numbers, and the BO is left holding the last
    	// month scanned.
    	List<MonthQuota> balanceList = new ArrayList<>(5);
    	int region = year < Year.now().getValue() ? 12 : YearMonth.now().getMonth().getValue() - 1;
    	QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= region; i++) {
            YearMonth yearMonth = YearMonth.of(year, i);
            reimAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            if (reimAmountBO.getCtrlCount() == 0 || reimbursedBills.size() < reimAmountBO.getCtrlCount()) {
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                    list.add(String.valueOf(i));
                    String monthStr = String.valueOf(i);
                    if (i < 10) {
                        monthStr = "0" + monthStr;
                    }
                    balanceList.add(new MonthQuota(year + monthStr, balanceAmount));
                }
            }
        }
        amountRow.getBalanceList().addAll(balanceList);
        return list;
    }

    /**
     * 获取未报销季度集合
     * @param reimAmountBO 参数
     * @param year 年份
     * @param amountRow 账期金额
     * @return List<String> 未报销季度集合
     */
    private static List<String> getUnreimbursedQuarters(QuotaAmountBO reimAmountBO, int year, AmountQueryEntity amountRow) {
    	List<MonthQuota> balanceList = new ArrayList<>(2);
    	// Covers quarters up to the current one, or all four in a past year; in month 05, (5 + 2)
    	// / 3 = 2. Each quarter is queried at its last month (6 for quarter 2) but stored under
    	// its first month (04), which is what the quarterly match in getSplitRowCount expects.
    	int region = year < Year.now().getValue() ? 4 : (YearMonth.now().getMonth().getValue() + 2) / 3;
    	QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(reimAmountBO);
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= region; i++) {
            YearMonth yearMonth = YearMonth.of(year, i * 3);
            reimAmountBO.setHappenDate(yearMonth);
            List<ReimburseAmountDetailBean> reimbursedBills = quotaCtrlMode.getReimbursedBills(reimAmountBO);
            if (reimAmountBO.getCtrlCount() == 0 || reimbursedBills.size() < reimAmountBO.getCtrlCount()) {
                BigDecimal balanceAmount = quotaCtrlMode.getBalanceAmount(reimAmountBO);
                if (balanceAmount != null && BigDecimal.ZERO.compareTo(balanceAmount) < 0) {
                    list.add(String.valueOf(i));
                    int m = i * 3 - 2;
                    String monthStr = String.valueOf(m);
                    if (m < 10) {
                        monthStr = "0" + monthStr;
                    }
                    balanceList.add(new MonthQuota(year + monthStr, balanceAmount));
                }
            }
        }
        amountRow.getBalanceList().addAll(balanceList);
        return list;
    }

    /**
     * 属性模型对象
     */
    private static class PropModel {
        /**
         * 属性标识
         */
        private String name;
        /**
         * 等级 等级越高越先处理
         */
        private int level = 5;
        /**
         * 属性对象
         */
        private IDataEntityProperty property;

        /**
         * Properties added without a level keep 5, below the 10 given to the bill-specific fields,
         * so they sort after them.
         */
        public PropModel(String name, IDataEntityProperty property) {
            this.name = name;
            this.property = property;
        }

        public PropModel(String name, IDataEntityProperty property, int level) {
            this.name = name;
            this.property = property;
            this.level = level;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public void setProperty(IDataEntityProperty property) {
            this.property = property;
        }
    }


}
