/*
 * Default form-side logic shared by travel request and travel reimbursement bills. The bills have
 * a header and a card entry "tripentry", and each trip row holds an "entryentity" list of expense
 * rows. Every method works on the model of the IFormView passed in and keeps no state of its own.
 * Header values such as company, currency, costcompany and costdept are read and copied down into
 * trip and expense rows, so those header fields need to be set before the row helpers run. The
 * methods cover several jobs: building the trip card summaries, the city timeline and the labels;
 * setting must-input flags, visibility and F7 list filters; filling exchange rates and default
 * expense rows on a reimbursement pushed from a request; and merging an edited trip list back into
 * the form. Other methods query the conversion tracker and link tables to find downstream
 * reimbursements and unused travel orders.
 */
package kd.fi.er.business.bizinterface.common.tripreq.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.formula.OutValue;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripExpenseItemServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.tripstd.v2.TripStandControlServiceFactory;
import kd.fi.er.business.tripstd.v2.util.TripStandControlUtils;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.SettlementTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Every member is a default method, so an implementing plugin inherits the whole set and can
 * override single steps; methods call each other, e.g. the trip summary builder is used by both
 * card-label setters.
 */
public interface ITripReqBillService {
    /*构建行程栏字段*/

    default void setTripLabel(IFormView view) {
        // Refreshes the summary text on every trip card row, in row order, through the per-row
        // overload with its default control and property.
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            setTripLabel(view, i);
        }
    }

    default void setTripLabel(IFormView view, int tripIndex) {
        // The per-row default writes the summary into the "text" property of the "tripinfo"
        // control inside that card row.
        setTripLabel(view, tripIndex, "tripinfo", "text");
    }

    /**
     * Sends a per-row custom property to the card entry as a nested map {key: {property:
     * summary}}, e.g. {tripinfo: {text: ...}}, affecting only row tripIndex.
     */
    default void setTripLabel(IFormView view, int tripIndex, String key, String property) {
        CardEntry cardEntry = (CardEntry) view.getControl("tripentry");
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> mapProperty = new HashMap<>(1);
        mapProperty.put(property, buildTripInfo(cardEntry.getView(), tripIndex));
        map.put(key, mapProperty);
        cardEntry.setCustomProperties(cardEntry.getKey(), tripIndex, map);
    }

    /**
     * Builds "<start>~<end>, expected N days, <from>-<to>" from the row's startdate, enddate,
     * tripday and city names; each missing date or city becomes an empty string.
     */
    default String buildTripInfo(IFormView view, int tripIndex) {
        IDataModel model = view.getModel();
        StringBuilder sb = new StringBuilder();
        String dateStr = formatDate((Date) model.getValue("startdate", tripIndex)) + "~" + formatDate((Date) model
                .getValue("enddate", tripIndex));

        // The "~" separator alone has length 1, so the date part is dropped only when both dates
        // are null; with one date missing it still shows, e.g. "yyyy-MM-dd~".
        if (dateStr.length() > 1) {
            sb.append(String.format(ResManager.loadKDString("%1$s，预计%2$s天", "ER-P-517235", "fi-er-opplugin"), dateStr,
                    model.getValue("tripday", tripIndex)));
        }
        String cityStr = formatCity((DynamicObject) model.getValue("from", tripIndex)) + "-" + formatCity(
                (DynamicObject) model.getValue("to", tripIndex));
        // Same rule for cities: a bare "-" means both cities are empty and nothing is appended;
        // the city part is joined to the date part with a full-width comma.
        if (cityStr.length() > 1) {
            sb.append("，").append(cityStr);
        }
        return sb.toString();
    }

    /*默认行程数据*/
    default void initTripEntryInfo(IFormView view) {
        // Copies header cost department, cost center and cost company into every trip row, resets
        // every expense row to the header currency at rate 1, and gives each trip row a fresh
        // primary key.
        IDataModel model = view.getModel();
        //设置行程栏报销数据：报销人相关信息、币种取自单头信息。
        DynamicObjectCollection trips = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            model.setValue("entrycostdept", model.getValue("costdept"), i); //承担部门
            model.setValue("std_entrycostcenter", model.getValue("std_costcenter"),i); //成本中心
            model.setValue("entrycostcompany", model.getValue("costcompany"), i); //成本公司
            // 控制差旅费用币种
            DynamicObjectCollection expEntrys = trips.get(i).getDynamicObjectCollection("entryentity");
            if (expEntrys != null && expEntrys.size() > 0) {
                for(int j=0;j< expEntrys.size();j++){
                    // Expense rows are addressed as (row j, parent trip row i), so j indexes
                    // entryentity inside trip i.
                    model.setValue("entrycurrency", model.getValue("currency"), j,i);
                    model.setValue("exchangerate", BigDecimal.ONE, j, i);
                }
            }
            // 生成一下行程主键
            long[] ids = DBServiceHelper.genLongIds(trips.get(i).getDataEntityType().getAlias(), 1);
            trips.get(i).set("id", ids[0]);
        }
    }

    default void setFlexAbstract(IFormView view) {
        // Rewrites the caption and abstract of every trip card panel, one row at a time.
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            setFlexAbstract(view, i);
        }
    }

    /**
     * Sets the panel caption to the 1-based trip ordinal (row 0 shows 1) and flexabstract to the
     * same summary as buildTripInfo; an empty entry or a negative index does nothing.
     */
    default void setFlexAbstract(IFormView view, int tripIndex) {
        DynamicObjectCollection trips = view.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (CollectionUtils.isEmpty(trips) || tripIndex < 0) {
            return;
        }
        CardEntry cardEntry = (CardEntry) view.getControl("tripentry");
        Map<String, Object> map = new HashMap<>(1);
        Map<String, Object> mapProperty = new HashMap<>(1);
        mapProperty.put("text", String
                .format(ResManager.loadKDString("第%1$s行程", "ER-D-304137", "fi-er-business"), tripIndex + 1));
        mapProperty.put("flexabstract", buildTripInfo(cardEntry.getView(), tripIndex));
        map.put("tripcardpanelap", mapProperty);
        cardEntry.setCustomProperties(cardEntry.getKey(), tripIndex, map);
    }

    //行程时间和起点城市
    default void setTripEntryDefaultValue(IFormView view, int tripIndex) {
        // Chains a trip to the one before it: row tripIndex takes from = previous row's to and
        // startdate = previous row's enddate, e.g. row 1 after a trip ending in city B starts from
        // B on that end date.
        IDataModel model = view.getModel();
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        // Row 0 has no predecessor and indexes at or past the row count are ignored, so only 1 <=
        // tripIndex < size is handled.
        if (tripEntrys == null || tripEntrys.isEmpty() || !(tripIndex < tripEntrys.size() && tripIndex >= 1)) {
            return;
        }
        DynamicObject tripEntry = (DynamicObject) tripEntrys.get(tripIndex - 1);
        DynamicObject toPlace = (DynamicObject) tripEntry.getDynamicObject("to");
        model.setValue("from", ErCommonUtils.getPk(toPlace), tripIndex);
        model.setValue("startdate", tripEntry.getDate("enddate"), tripIndex);
    }

    // 更新差旅人员
    default void setMultiTravelers(IFormView view) {
        // Resets the multi-select travelers to the applier alone; with no applier the field keeps
        // its current value.
        IDataModel model = view.getModel();
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier != null) {
            // The applier's primary key must be a Long for this cast to succeed.
            Long pkid = (Long) ((applier.getPkValue()));
            Long[] applierIds = {pkid};
            model.setValue("multitravelers", applierIds);
        }
    }

    default void setTripEntryTravelers(IFormView view) {
        // Writes the same traveler key array into every trip row, so all trips share the header's
        // traveler selection.
        IDataModel model = view.getModel();
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        DynamicObjectCollection multitravelers = (DynamicObjectCollection) model.getValue("multitravelers");
        Object[] pks = null;
        if (multitravelers != null && multitravelers.size()>0) {
            // Keys come from fbasedataid_id of the multi-select rows; when nothing is selected pks
            // stays null and no trip row is touched.
            pks = multitravelers.stream().map(e -> e.get("fbasedataid_id")).collect(Collectors.toList()).toArray(new Object[0]);
        }
        if (tripEntrys != null && tripEntrys.size() > 0 && multitravelers != null && multitravelers.size() > 0) {
            for (int i = 0; i < tripEntrys.size(); i++) {
                setTripEntryTravelers(model, pks, i);
            }
        }
    }

    /**
     * The guard lets callers pass null or an empty array and leave that row's travelers unchanged.
     */
    default void setTripEntryTravelers(IDataModel model, Object[] pks, int index) {
        if (pks != null && pks.length > 0) {
            model.setValue("travelers", pks, index);
        }
    }


    /**
     * A null date gives an empty string, which buildTripInfo relies on to detect a missing date; a
     * new SimpleDateFormat is made on every call, so no formatter instance is shared.
     */
    default String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * A null city gives an empty string; otherwise the city's name property is returned as stored.
     */
    default String formatCity(DynamicObject city) {
        if (city == null) {
            return "";
        }
        return city.getString("name");
    }

    /**
     * Gives a new expense row the header currency and rate 1; nothing happens when rowIndex is not
     * inside the trip row's expense list.
     */
    default void setExpenseEntryDefaultValue(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        DynamicObject tripEntry = (DynamicObject) model.getEntryRowEntity("tripentry", tripIndex);
        DynamicObjectCollection expenseEntry = tripEntry.getDynamicObjectCollection("entryentity");
        if (expenseEntry == null || expenseEntry.isEmpty() || !(expenseEntry.size() > rowIndex)) {
            return;
        }
        //设置币种
        model.setValue("entrycurrency", model.getValue("currency"), rowIndex, tripIndex);
        //设置单位汇率
        model.setValue("exchangerate", BigDecimal.ONE, rowIndex, tripIndex);
    }


    /**
     * Looks up the rate from the expense row's currency to the header currency, using the company,
     * cost company, trip row and business date, and writes the rate with its quote type.
     */
    default void setExchangeRate(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        DynamicObject tripEntry = (DynamicObject) model.getEntryRowEntity("tripentry", tripIndex);
        DynamicObjectCollection expenseEntry = tripEntry.getDynamicObjectCollection("entryentity");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (expenseEntry == null || expenseEntry.isEmpty() || !(expenseEntry.size() > rowIndex)) {
            // Out-of-range rows are skipped before any lookup, so no rate service call happens for
            // them.
            return;
        }

        // 获取币种
        DynamicObject entryCurrency = expenseEntry.get(rowIndex).getDynamicObject("entrycurrency");
        // 设置默认值
        String quoteType = "0";
        BigDecimal exchangeRate = BigDecimal.ONE;
        // Without either currency no lookup runs and the row gets quote type "0" and rate 1.
        if (entryCurrency != null && currency != null) {
            long sourceCurrencyId = entryCurrency.getLong("id");
            long targetCurrencyId = currency.getLong("id");
            // company_Id is read as a raw id and unboxed, so it must be set when both currencies
            // exist.
            long companyId = (long) model.getValue("company_Id");
            Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(
                    companyId, model.getValue("costcompany"), sourceCurrencyId, targetCurrencyId, tripEntry,
                    model.getValue("bizdate"), 5);
            // Keys missing from the returned map keep the defaults, so a partial answer still
            // yields a usable rate and quote type.
            quoteType = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), quoteType);
            exchangeRate = (BigDecimal) ObjectUtils
                    .defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), exchangeRate);
        }
        // 设置汇率
        model.setValue("detailquotetype", quoteType, rowIndex, tripIndex);
        model.setValue("exchangerate", exchangeRate, rowIndex, tripIndex);
    }

    //关闭多币种，需要更新币种、汇率、报销金额
    default void closeMultiCurrency(IFormView view) {
        // When multi-currency is switched off, every expense row is forced to the header currency,
        // its rate and quote type are read again, and the local amount is recomputed from the
        // original amount.
        IDataModel model = view.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
        for (int i = 0; i < tripEntry.size(); i++) {
            DynamicObjectCollection expenseEntry = tripEntry.get(i).getDynamicObjectCollection("entryentity");

            if (expenseEntry == null || expenseEntry.size() <= 0) {
                continue;
            }

            for (int j = 0; j < expenseEntry.size(); j++) {
                model.setValue("entrycurrency", currency, j, i);
                BigDecimal orientryamount = (BigDecimal) model.getValue("orientryamount", j, i);
                //重新获取汇率及汇率类型，如果汇率没有设置，默认取1，系统参数中没有，默认取直接汇率
                Map<String, Object> exchangeMap = refreshExchangeRate(view, (DynamicObject) tripEntry.get(i), currency);
                BigDecimal exchangerate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
                // detailquotetype is written only when the form defines that field; forms without
                // it still get exchangerate and entryamount.
                if(model.getProperty("detailquotetype") != null){
                    model.setValue("detailquotetype", quoteType, j, i);
                }
                model.setValue("exchangerate", exchangerate, j, i);
                // entryamount is orientryamount converted by the rate under the quote type and
                // rounded to the header currency's precision.
                int currencyPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
                BigDecimal entryamount = AmountUtils.getCurrencyAmount(orientryamount, exchangerate, currencyPrecision, quoteType);
                model.setValue("entryamount", entryamount, j, i);
            }
        }
    }

    /**
     * Returns the rate map from entryCurrency to the header currency; when entryCurrency, header
     * currency or company is missing it returns an empty map, so callers must default both
     * "exchangeRate" and "quoteType".
     */
    default Map<String, Object> refreshExchangeRate(IFormView view, DynamicObject tripEntry,
                                                    DynamicObject entryCurrency) {
        IDataModel model = view.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (entryCurrency == null || currency == null || company == null) {
            return new HashMap<>();
        }


        // Both currency keys are cast to Long, so currency objects must carry Long primary keys.
        Long srcCurrencyId = (Long) (entryCurrency.getPkValue());
        Long targetCurrencyId = (Long) (currency.getPkValue());
        return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId,
                tripEntry, model.getValue("bizdate"), 5);
    }

    /**
     * @param view
     * @return true 表示单据不能修改
     */
    default boolean readOnly(IFormView view) {
        // Only status "A" or "D" counts as editable; any other status, including null, makes the
        // bill read-only.
        return !"A".equals(view.getModel().getValue("billstatus"))
                && !"D".equals(view.getModel().getValue("billstatus"));
    }

    /**
     * 根據标准配置取交通工具
     */
    default boolean getVihicleFromStdConfig() {
        // True only when the standard config value is exactly the text "true"; an absent key or
        // any other text gives false.
        return StringUtils.equals(ErStdConfig.get("notMultiVehicles"), "true");
    }

    /**
     * 是否展示行程费用明细中的交通工具和舱位信息
     *
     * @param view
     */
    @Deprecated
    default void setVehiclesVisible(IFormView view) {
    }

    /**
     * 查询出差申请单未报销的订单
     */
    default List<DynamicObject> queryNotReimbursedOrdersByReq(List<Long> reqBillIds, List<String> reqBillNos, Long companyId) {
        // Null or empty request ids return an empty mutable list without running any query.
        List<DynamicObject> notReimbursedOrderList = new ArrayList<DynamicObject>();
        if (reqBillIds == null || reqBillIds.isEmpty()) {
            return notReimbursedOrderList;
        }
        // Tracks the bills pushed from the given request bills and keeps only the trip
        // reimbursements whose status is not "H".
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill_inter",
                reqBillIds.toArray(new Long[reqBillIds.size()]));
        QFilter reimburFilter = new QFilter("id", QCP.in, targetBills.get("er_tripreimburse_cardgrid")).and(
                new QFilter("billstatus", "!=", "H"));
        DynamicObject[] reimburseObjects = BusinessDataServiceHelper.load("er_tripreimburse_cardgrid",
                "id,tripentry,tripentry.entryentity,ordernum", reimburFilter.toArray());
        // Order numbers already used on those reimbursements are collected so they can be excluded
        // from the result.
        Set<String> existOrderNums = TripNotReimbursedOrderUtil.getExistOrderNums(reimburseObjects);
        // 排除已被报销单使用的订单
        QFilter orderFilter = new QFilter("oabillnum", QCP.in, reqBillNos);
        if (existOrderNums != null && !existOrderNums.isEmpty()) {
            orderFilter.and(new QFilter("ordernum", QCP.not_in, existOrderNums));
        }
        // The first filter adds a status and product-type condition on top of the order filter;
        // the remaining four filter slots receive the order filter alone.
        QFilter planeFilter = new QFilter("orderstatus", "!=", "30000").and(
                QFilter.of("producttype !='2' or servicefeepaytype='1'"));

        planeFilter.and(orderFilter);

        return TripNotReimbursedOrderUtil
                .queryNotReimbursedOrders(planeFilter, orderFilter, orderFilter, orderFilter, orderFilter, companyId,
                        true);
    }

    /**
     * 差旅申请单下游单
     */
    default DynamicObjectCollection getExistReimburseBillList(Long sourceBillId, String srcbilltype,
                                                              String targetBilltype) {
        // Returns id and billstatus of every targetBilltype bill pushed from the one source bill,
        // skipping status "H".
        Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills(srcbilltype,
                new Long[]{sourceBillId});
        QFilter qFilter = new QFilter("id", QCP.in, targetBillGroup.get(targetBilltype));
        qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
        DynamicObjectCollection existReimburseBills = QueryServiceHelper
                .query(targetBilltype, "id,billstatus", qFilter.toArray());
        return existReimburseBills;
    }

    default void getF7FilterInfo(IFormView view, String travels) {
        // Registers a listener on the named traveler F7, so the employee list is filtered each
        // time it opens, using the company and org read from the model at that moment.
        BasedataEdit travelerF7 = (BasedataEdit) view.getControl(travels);
        if (travelerF7 != null) {
            travelerF7.addBeforeF7SelectListener(listener -> {
                                         ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
                                         IDataModel model = view.getModel();
                                         DynamicObject company = (DynamicObject) model.getValue("company");
                                         if (company != null) {
                                             // The company's traveler-range parameter picks the
                                             // filter: 1 limits employees to departments under the
                                             // company, 2 only requires enabled employees, and any
                                             // other value limits them to the bill's org.
                                             int multravelersrange = SystemParamterUtil
                                                     .getMulTravelersRange(ErCommonUtils.getPk(company));
                                             switch (multravelersrange) {
                                                 case 1:
                                                     // The company's subordinate orgs are collected into
                                                     // the list that the department filter matches
                                                     // against.
                                                     List<Long> allOrgList = OrgUnitServiceHelper
                                                             .getAllSubordinateOrgs(1L, Collections
                                                                     .singletonList(
                                                                             ErCommonUtils
                                                                                     .getPk(company)),
                                                                     true);
                                                     // With master-id filtering turned on, departments
                                                     // are compared by masterid; otherwise by id.
                                                     if (ErStdConfig.isUseMasterIdFilter()) {
                                                         list.getListFilterParameter().setFilter(
                                                                 new QFilter("entryentity.dpt.masterid", QCP.in,
                                                                         allOrgList)
                                                                         .and(new QFilter("enable", QCP.equals,
                                                                                 true)));
                                                     } else {
                                                         list.getListFilterParameter()
                                                                 .setFilter(new QFilter("entryentity.dpt", QCP.in,
                                                                         allOrgList)
                                                                         .and(new QFilter("enable", QCP.equals,
                                                                                 true)));
                                                     }
                                                     break;
                                                 case 2:
                                                     list.getListFilterParameter()
                                                             .setFilter(new QFilter("enable", QCP.equals, true));
                                                     break;
                                                 default:
                                                     // The default branch reads org and uses it directly,
                                                     // so org must be set whenever the range is neither 1
                                                     // nor 2.
                                                     DynamicObject dept = (DynamicObject) model.getValue("org");
                                                     if (ErStdConfig.isUseMasterIdFilter()) {
                                                         list.getListFilterParameter().setFilter(
                                                                 QFilter.of("entryentity.dpt.masterid=?",
                                                                         dept
                                                                                 .get("masterid")).and(
                                                                         new QFilter("enable", QCP.equals,
                                                                                 true)));
                                                     } else {
                                                         list.getListFilterParameter()
                                                                 .setFilter(
                                                                         QFilter.of("entryentity.dpt=?", dept.get("id"))
                                                                                 .and(new QFilter("enable", QCP.equals,
                                                                                         true)));

                                                     }
                                                     break;

                                             }
                                             // For ranges 0 and 1 the org tree in the list opens
                                             // at the bill org, or at the company for range 1;
                                             // range 2 and other values set no initial org.
                                             if (multravelersrange == 0 || multravelersrange == 1) {
                                                 Long id = ErCommonUtils.getPk(model.getValue("org"));
                                                 if (multravelersrange == 1) {
                                                     id = ErCommonUtils.getPk(company);
                                                 }
                                                 listener.getFormShowParameter().setCustomParam("initRootOrgId", id);
                                                 listener.getFormShowParameter().setCustomParam("initOrgId", id);
                                             }

                                             // Sub-orgs are included for every range; none of this
                                             // runs when the company is empty.
                                             list.setCustomParam("isIncludeAllSub", true);
                                         }
                                     }
            );
        }
    }

    /**
     * 維護行程明細上的必录性:公司设置: 2-费用承担公司和费用承担部门必录，3-费用承担部门必录
     *
     * @param view
     */
    default void setTripEntryMustInput(IFormView view) {
        // The show type is also stored as text in expensesassumeshowtypes, e.g. 2 becomes "2", so
        // it can be read from the model later; controls missing from the form are skipped.
        IDataModel model = view.getModel();
        Object company = model.getValue("company");
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes(
                    (Long) (((DynamicObject) company).getPkValue()));
            model.setValue("expensesassumeshowtypes", String.valueOf(showType));
            if (showType == 2 || showType == 3) {
                FieldEdit entrycostdept = (FieldEdit) view.getControl(
                        "entrycostdept");
                if (entrycostdept != null) {
                    entrycostdept.setMustInput(true);
                }
                if (showType == 2) {
                    FieldEdit entrycostcompany = (FieldEdit) view.getControl(
                            "entrycostcompany");
                    if (entrycostcompany != null) {
                        entrycostcompany.setMustInput(true);//费用承担公司必录
                    }
                }
            }
        }
    }

    /**
     * 费用承担部门默认值规则
     *
     * @param view
     * @param costDept
     * @param rowIndex 第一行且费用承担部门必录时，和主信息的费用承担部门同步
     */
    default void entryCostDeptChange(IFormView view, DynamicObject costDept,
                                     int rowIndex) {
        // Nothing changes when the new department or the header company is empty.
        if (costDept == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }
        Long costDeptId = (Long) costDept.getPkValue();
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(
                (Long) company.getPkValue());
        boolean isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode(
                company == null ? Long.valueOf(0L) : (Long) company.getPkValue()));
        // When the company's cost-org mode is "0" and the show type is not 3, the row's cost
        // company is derived from the department through the account-org lookup.
        if (showType != 3 && isModeOne) {
            DynamicObject costCompany = (DynamicObject) model.getValue(
                    "entrycostcompany", rowIndex);
            CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(
                    Boolean.TRUE, costDept, costCompany, company);
            Long costCompanyId = CoreBaseBillServiceHelper
                    .getAccountOrgId(costDeptF7ChangePram);
            model.setValue("entrycostcompany", costCompanyId, rowIndex);
        }
        //成本中心范围：根据费用承担部门过滤
        if (!isModeOne) {
            if (showType == 3) {
                ErCostCenterUtil.setCostCenterByCostDept(view, "tripentry",costDept, rowIndex, -1);
            } else {
                ErCostCenterUtil.initEntryCostCenter(model, "tripentry", rowIndex, -1);
            }
        }
        // Only row 0 under show types 2 or 3 copies its department back to the header; edits on
        // later rows never touch the header.
        if (rowIndex == 0 && (showType == 2 || showType == 3)) {
            model.setValue("costdept", costDeptId);
        }
    }

    /**
     * 费用承担公司默认值规则
     *
     * @param view
     * @param index
     * @param propValue
     */
    default void entryCostCompanyChange(IFormView view, int index,
                                        DynamicObject propValue) {
        // Only row 0 under show type 2 copies its cost company to the header; other rows and show
        // types leave the header as is.
        IDataModel model = view.getModel();
        Object company = model.getValue("company");
        if (company == null) {
            return;
        }
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(
                ErCommonUtils.getPk(company));
        if (showType == 2 && index == 0) {
            model.setValue("costcompany", propValue);
        }
    }

    default void expenseitemF7Filter(IFormView view) {
        // The listener is registered only when both controls exist and a business item is already
        // set at that moment; on each open it limits expense items to those configured on the
        // current business item.
        IDataModel model = view.getModel();
        BasedataEdit expenseitem = (BasedataEdit) view.getControl("expenseitem");
        BasedataEdit bizitemview = (BasedataEdit) view.getControl("bizitem");

        if (expenseitem == null || bizitemview == null || model.getValue("bizitem") == null) {
            return;
        }
        expenseitem.addBeforeF7SelectListener((BeforeF7SelectEvent listener) -> {
            ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
            DynamicObject bizitem = (DynamicObject) model.getValue("bizitem");
            if (bizitem != null && bizitem.containsProperty("tripexpenseitementity")
                    && bizitem.getDynamicObjectCollection("tripexpenseitementity") != null
                    && bizitem.getDynamicObjectCollection("tripexpenseitementity").size() > 0) {
                // Entries with no expense item are skipped; if no id remains, the list opens with
                // no filter.
                Set<Long> numberSet = bizitem.getDynamicObjectCollection("tripexpenseitementity").stream()
                        .filter(it -> it != null && it.getDynamicObject("tripexpenseitem") != null)
                        .map(it -> it.getLong("tripexpenseitem.id"))
                        .collect(Collectors.toSet());
                if (numberSet != null && !numberSet.isEmpty()) {
                    list.getListFilterParameter().setFilter(new QFilter("id", "in", numberSet));
                }
            }
        });
    }

    default void clearExpenseItem(IFormView view, int rowindex, int parentIndex) {
        // Clears a row's expense item when it is not among the business item's configured items,
        // matching the F7 filter above; with no configured entries nothing is cleared.
        IDataModel model = view.getModel();
        BasedataEdit expenseitemView = (BasedataEdit) view.getControl("expenseitem");
        BasedataEdit bizitemview = (BasedataEdit) view.getControl("bizitem");

        if (expenseitemView == null || bizitemview == null || model.getValue("bizitem") == null) {
            return;
        }
        DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem", rowindex, parentIndex);
        DynamicObject bizitem = (DynamicObject) model.getValue("bizitem");
        if (expenseitem != null && bizitem != null && bizitem.containsProperty("tripexpenseitementity")
                && bizitem.getDynamicObjectCollection("tripexpenseitementity") != null
                && bizitem.getDynamicObjectCollection("tripexpenseitementity").size() > 0) {
            Set<Long> numberSet = bizitem.getDynamicObjectCollection("tripexpenseitementity").stream()
                    .filter(it -> it != null && it.getDynamicObject("tripexpenseitem") != null)
                    .map(it -> it.getLong("tripexpenseitem.id"))
                    .collect(Collectors.toSet());
            // If every configured entry lacks an item the id set is empty, so any chosen item is
            // cleared.
            if (!numberSet.contains((Long) expenseitem.getPkValue())) {
                model.setValue("expenseitem", null, rowindex, parentIndex);
            }
        }
    }

    /**
     * 获取推员工事务申请单报销需要的行程栏费用明细
     *
     * @param companyId
     * @param sourceBillDynamicObject
     */
    default Map<String, List<DynamicObject>> getTripExpenseItemInfosMap(Long companyId, DynamicObject sourceBillDynamicObject) {
        // Maps each source trip row id, as text, to the default expense items for that row's
        // comma-separated vehicles; blank parts are dropped, e.g. "1,,3" gives ["1","3"].
        Map<String, List<DynamicObject>> tripExpenseItemMap = new HashMap<>();
        DynamicObjectCollection sourceTripEntrys = sourceBillDynamicObject.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < sourceTripEntrys.size(); i++) {
            DynamicObject sourceTripEntry = sourceTripEntrys.get(i);
            String vehicles = sourceTripEntry.getString("vehicles");
            String sourceTripEntryId = String.valueOf(sourceTripEntry.getPkValue());
            // A row id already in the map is not computed again.
            if (tripExpenseItemMap.get(sourceTripEntryId) == null) {
                List<String> collect = Arrays.stream(vehicles.split(",")).filter(e -> StringUtils.isNotBlank(e)).collect(Collectors.toList());
                List<DynamicObject> tripExpenseItemInfos = getDefaultExpenseItems(companyId, collect);
                tripExpenseItemMap.put(sourceTripEntryId, tripExpenseItemInfos);
            }
        }
        return tripExpenseItemMap;
    }

    /**
     * 初始化参照的差旅报销单的分录数据
     *
     * @param tripExpenseItemMap
     * @param targetBill
     * @param tripentrysourceid
     */
    default void initDefaultTargetEntryData(Map<String, List<DynamicObject>> tripExpenseItemMap, DynamicObject targetBill, Long tripentrysourceid, int index) {
        // Finds the target trip row whose tripentrysourceid equals the source row id, overriding
        // the index argument; when no row matches, the passed index is used as is.
        DynamicObjectCollection targetTripEntrys = targetBill.getDynamicObjectCollection("tripentry");
        for (int i = 0; i < targetTripEntrys.size(); i++) {
            DynamicObject targetTripEntry = targetTripEntrys.get(i);
            if (tripentrysourceid.equals(targetTripEntry.get("tripentrysourceid"))) {
                index = i;
                // The traveler count is stored on the row, and more than one traveler marks the
                // whole bill as multi-traveler; that bill flag is never set back to false here.
                if (targetTripEntry.getDynamicObjectCollection("travelers") != null
                        && targetTripEntry.getDynamicObjectCollection("travelers").size() > 0) {
                    targetTripEntry.set("travelerscount", targetTripEntry.getDynamicObjectCollection("travelers").size());
                    if (targetTripEntry.getDynamicObjectCollection("travelers").size() > 1) {
                        targetBill.set("istravelers", true);
                    }
                }
                break;
            }
        }
        // An index outside the rows ends the method, leaving only the counts above changed.
        if (index >= targetTripEntrys.size() || index < 0) {
            return;
        }
        DynamicObject targetTripEntry = targetTripEntrys.get(index);
        Long companyId = ErCommonUtils.getPk(targetBill.get("company"));
        Long costCompanyId = ErCommonUtils.getPk(targetBill.get("costcompany"));
        Long currencyId = ErCommonUtils.getPk(targetBill.get("currency"));
        DynamicObject to = targetTripEntry.getDynamicObject("to");
        // Without a destination both ids stay 0, so the area lookup runs with city 0 and the
        // country fallback is skipped.
        Long countryId = 0L;
        Long toCityId = 0L;
        if (to != null) {
            toCityId = (Long) to.getPkValue();
            countryId = to.getLong("country.id");
        }
        // 差旅地区默认值：先按目的城市取国内差旅地区，取不到再按目的地国家取
        if (targetTripEntry.get("tripentryarea") == null) {
            IErTripStdService stdService = new ErTripStdServiceImp();
            DynamicObject tripArea = stdService.getNationalTripAreaByCityIdAndCompanyId(toCityId, companyId, true);
            if (tripArea != null) {
                targetTripEntry.set("tripentryarea", tripArea);
            } else if (countryId != null && countryId != 0) {
                tripArea = stdService.getTripAreaByCountryIdAndCompanyId(countryId, companyId);
                targetTripEntry.set("tripentryarea", tripArea);
            }
        }

        Date startDate = (Date) targetTripEntry.get("startdate");
        Date endDate = (Date) targetTripEntry.get("enddate");
        // Existing expense rows are always removed first, so a second call rebuilds the list
        // instead of appending to it.
        DynamicObjectCollection entryentitys = targetTripEntry.getDynamicObjectCollection("entryentity");
        if (entryentitys != null && entryentitys.size() > 0) {
            entryentitys.clear();
        }
        List<DynamicObject> tripExpenseItemInfos = tripExpenseItemMap.get(String.valueOf(tripentrysourceid));
        // When no default items exist for this source row, the trip row is left with no expense
        // rows.
        if (tripExpenseItemInfos == null || tripExpenseItemInfos.isEmpty()) {
            return;
        }
        // 差旅费用分录
        boolean configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);
        configOffset = configOffset && isOrgOffset;
        Integer entrySeq = 0;
        // The standard-currency setting for the destination country and company is read once for
        // all items; it is ignored when TravelCurrencyControl is "1".
        DynamicObject set = TripStandControlUtils.getStdCurrencySet(countryId, companyId);
        boolean notOriCurrencyControl = !"1".equals(ErStdConfig.get("TravelCurrencyControl"));
        // One id per default item is generated in a single call and consumed in order through i.
        long[] expenseIds = ORM.create().genLongIds(targetBill.getDataEntityType().getName(), tripExpenseItemInfos.size());
        int i = 0;
        // 汇率缓存
        Map<String, Map<String, Object>> exchangeRateCache = new HashMap<>(Math.max(16,tripExpenseItemInfos.size()*2));
        Object bizDate = targetBill.get("bizdate");
        for (DynamicObject tripExpenseItemInfo : tripExpenseItemInfos) {
            DynamicObject entry = entryentitys.addNew();
            // 生成主键
            entry.set("id", expenseIds[i++]);
            // 费用项目
            entry.set("expenseitem_id", tripExpenseItemInfo.getPkValue());
            // 差旅报销币种
            entry.set("entrycurrency_id", currencyId);
            // 汇率为1
            entry.set("exchangerate", BigDecimal.ONE);
            // 标准汇率为1
            entry.set("stdexchangerate", BigDecimal.ONE);
            // 标准币种
            Long stdentrycurrency = currencyId;
            // Standard currency choice: with applytoall the setting's single currency is used;
            // otherwise the setting row for this expense item, if any; else it stays the header
            // currency.
            if (notOriCurrencyControl && set != null) {
                if (set.getBoolean("applytoall")) {
                    stdentrycurrency = ErCommonUtils.getPk(set.get("currency"));
                } else {
                    DynamicObject entryCur = set.getDynamicObjectCollection("entry").stream()
                            .filter(m -> Objects.equals(tripExpenseItemInfo.getPkValue(), ErCommonUtils.getPk(m.get("expenseitem"))))
                            .findFirst()
                            .orElse(null);
                    if(entryCur != null){
                        stdentrycurrency = ErCommonUtils.getPk(entryCur.get("entrycurrency"));
                    }
                }
            }
            entry.set("stdentrycurrency_id", stdentrycurrency);
            // 汇率类型
            entry.set("detailquotetype", "0");
            // 原币到标准币的汇率
            String oriKey = currencyId + "_" + stdentrycurrency;
            Map<String, Object> oriExchangeMap = exchangeRateCache.get(oriKey);
            // The ordered pair decides the cache key, so header-to-standard and standard-to-header
            // rates are stored and fetched separately.
            if (oriExchangeMap == null) {
                oriExchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompanyId,
                        currencyId, stdentrycurrency, targetTripEntry, bizDate, 5);
                exchangeRateCache.put(oriKey, oriExchangeMap);
            }
            String stdquoteType = (String) ObjectUtils.defaultIfNull(oriExchangeMap.get("quoteType"), "0");
            BigDecimal stdExchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(oriExchangeMap.get("exchangeRate"), BigDecimal.ONE);
            // The quote-type fields are written only when the row type defines them; the rates are
            // always written.
            if (entry.getDynamicObjectType().getProperty("oristdquotetype") != null) {
                entry.set("oristdquotetype", stdquoteType);
            }
            // oristdexchangerate converts header to standard currency; stdexchangerate below
            // converts standard back to header and replaces the placeholder 1 set earlier.
            entry.set("oristdexchangerate", stdExchangeRate);
            // 标准币到原币的汇率
            String curKey = stdentrycurrency + "_" + currencyId;
            Map<String, Object> curExchangeMap = exchangeRateCache.get(curKey);
            if (curExchangeMap == null) {
                curExchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompanyId,
                        stdentrycurrency, currencyId, targetTripEntry, bizDate, 5);
                exchangeRateCache.put(curKey, curExchangeMap);
            }
            String curstdquoteType = (String) ObjectUtils.defaultIfNull(curExchangeMap.get("quoteType"), "0");
            BigDecimal curStdExchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(curExchangeMap.get("exchangeRate"), BigDecimal.ONE);
            if (entry.getDynamicObjectType().getProperty("stdexpquotetype") != null) {
                entry.set("stdexpquotetype", curstdquoteType);
            }
            entry.set("stdexchangerate", curStdExchangeRate);
            // 是否冲账
            entry.set("offset", configOffset && tripExpenseItemInfo.getBoolean("isoffset"));
            // 税率
            entry.set("taxrate", tripExpenseItemInfo.get("taxrate"));
            // 序号
            entry.set("seq", ++entrySeq);

            // 计算天数
            BigDecimal calDaycount = CommonServiceHelper.getLiveDaysByDate(startDate, endDate);
            // 如果是补贴，计算补贴天数
            if (TripStandControlServiceFactory.subsidyAttibute.contains(tripExpenseItemInfo.getString("attribute"))) {
                // Items whose attribute is in the subsidy set use the company's subsidy-day rule
                // instead of the lodging-day count between the trip dates.
                calDaycount = CommonServiceHelper.getSubsidyDaysByDate(startDate, endDate,companyId);
            }
            entry.set("caldaycount", calDaycount);


            // Every generated row is flagged default, manual source and settlement type "1".
            entry.set("isdefault", Boolean.TRUE);
            // 默认手输
            entry.set("itemfrom", ItemFrom.Manual.getValue());
            // 默认结算方式
            entry.set("settlementtype", "1");

            // 行程出行人
           DynamicObjectCollection tripTravlers = targetTripEntry.getDynamicObjectCollection("travelers");
            // 不是月结则复制行程出行人到明细行
            if (!SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(entry.getString("settlementtype"))) {
                // The month-settlement check compares against the "1" just set, so this branch
                // runs whenever that code differs from "1"; the row's travelers are then rebuilt
                // from the trip row's travelers, copying both the object and its key.
                DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");
                travelers.clear();
                for (DynamicObject d : tripTravlers) {
                    DynamicObject dynamicObject = travelers.addNew();
                    dynamicObject.set("fbasedataid", d.getDynamicObject("fbasedataid"));
                    dynamicObject.set("fbasedataid_id", ErCommonUtils.getPk(d.getDynamicObject("fbasedataid")));
                }
                //同步出行人数量
                entry.set("trip2travelerscount", tripTravlers == null ? 0 : tripTravlers.size());
            }
        }
    }

    /**
     * 获取默认的行程栏费用明细
     *
     * @param companyId
     */
    default List<DynamicObject> getDefaultExpenseItems(Long companyId, List<String> vehicles) {
        // Loads the company's trip expense items and keeps those flagged isdefault, in load order.
        List<DynamicObject> tripExpenseItems = CoreBaseBillServiceHelper.getTripExpenseItems(companyId);
        // Items are indexed by primary key to resolve vehicle items; duplicate keys would make
        // Collectors.toMap throw IllegalStateException, and null items are skipped.
        Map<Object, DynamicObject> tripExpItemMaps = tripExpenseItems.stream().filter(e -> e != null)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, e -> e));
        List<DynamicObject> defaultList = tripExpenseItems.stream().filter(item -> Boolean.TRUE.equals(item.getBoolean("isdefault")))
                .collect(Collectors.toList());

        String needCarryVehicle = (String) ErCommonUtils.getEMParameter(companyId, "needcarryvehicle");
        // With needcarryvehicle "1", each vehicle's item is moved to the front, or added if not
        // default; vehicles are processed in order, so the last one ends first, e.g. [A, B] gives
        // [itemB, itemA, others].
        if (needCarryVehicle != null && "1".equals(needCarryVehicle)) {
            for (int i = 0; i < vehicles.size(); i++) {
                String vehicle = vehicles.get(i);
                Long vehicleItem = TripExpenseItemServiceHelper.getSingleTripExpItemByCompanyAndVehicle(companyId, vehicle);
                DynamicObject vehicleExpenseItem = tripExpItemMaps.get(vehicleItem);
                if (vehicleExpenseItem != null) {
                    defaultList.remove(vehicleExpenseItem);
                    defaultList.add(0, vehicleExpenseItem);
                }
            }
        }
        return defaultList;
    }

    /**
     * 按公司的出差日期选择范围参数设置行程日期的最小可选日期
     *
     * @param view
     */
    default void setTripDateRangeMin(IFormView view) {
        // Sets the earliest selectable trip date to today only when the company's trip-date range
        // parameter is "1"; otherwise the control is left as is and no minimum is cleared.
        IDataModel model = view.getModel();
        DateRangeEdit tripDate = (DateRangeEdit) view.getControl("tirpdate");
        LocalDate now = LocalDate.now();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        if (tripDate != null && StringUtils.equals("1", ErCommonUtils.getTripDateSelectRange(companyId))) {
            tripDate.setMinDate(ErCommonUtils.getDateFromLocalDate(now));
        }
    }


    /**
     * 按行程费用明细是否有数据控制币种、汇率、金额字段的可见性
     *
     * @param view
     */
    default void setEntryFieldVisisble(IFormView view) {
        // Each trip row sets the same three fields, so the last trip row decides: shown when it
        // has expense rows, hidden otherwise.
        IDataModel model = view.getModel();
        CardEntry tripentryView = (CardEntry) view.getControl("tripentry");
        EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
        // A form without the card entry or the expense grid, or with no trip rows, leaves
        // visibility as is.
        if (tripentryView == null || entryGrid == null || model.getEntryRowCount("tripentry") <= 0) {
            return;
        }
        DynamicObjectCollection tripentrys = model.getEntryEntity("tripentry");
        if (tripentrys != null && tripentrys.size() > 0) {
            for (int i = 0; i < tripentrys.size(); i++) {
                DynamicObjectCollection expenses = tripentrys.get(i).getDynamicObjectCollection("entryentity");
                if (expenses != null && expenses.size() != 0) {
                    view.setVisible(true, "entrycurrency", "exchangerate", "entryamount");
                } else {
                    view.setVisible(false, "entrycurrency", "exchangerate", "entryamount");
                }
            }
        }
    }


    /**
     * 设置业务小类字段值
     *
     * @param view
     */
    default void setBizItem(IFormView view, Object newValue) {
        // newValue is read as a DynamicObject with an optional isinternational flag; a null value,
        // a missing property or a false flag all select the domestic item.
        IDataModel model = view.getModel();
        DynamicObject bizItem = null;
        if (newValue != null && ((DynamicObject) newValue).containsProperty("isinternational")
                && Boolean.TRUE.equals(((DynamicObject) newValue).getBoolean("isinternational"))) {
            bizItem = FeeStandardHelper.queryBizItem("InternationalTravel");
            // iscurrency is turned on only for the international business item and off for the
            // domestic one.
            model.setValue("iscurrency", true);
        } else {
            bizItem = FeeStandardHelper.queryBizItem("DomesticTravel");
            model.setValue("iscurrency", false);
        }
        // If the lookup finds no business item, bizitem keeps its old value while iscurrency has
        // still been updated.
        if (bizItem != null) {
            model.setValue("bizitem", bizItem.getPkValue());
        }
    }

    /**
     * @param view
     * @param cancelTrip true：取消行程，false：启用行程
     */
    default void tripCancel(IFormView view, boolean cancelTrip) {
        // A primary key that is not a Long is passed to the downstream check as 0.
        Object pk = view.getModel().getDataEntity().getPkValue();

        String validateDown = TripReqInterUtil.existDownBill(view.getModel().getDataEntityType().getName(), pk instanceof Long ? (Long) pk : 0L);
        if (StringUtils.isNotEmpty(validateDown)) {
            // Any non-empty message from the downstream check aborts with that message before
            // anything is modified.
            throw new KDBizException(validateDown);
        }
        // Only the current trip row is flagged, "1" to cancel and "0" to restore; the header is
        // recalculated from the whole entity before the "changed" operation runs, so that
        // operation sees the updated header.
        view.getModel().setValue("tripcancel", cancelTrip ? "1" : "0", view.getModel().getEntryCurrentRowIndex("tripentry"));
        TripReqInterUtil.setHeadFieldsByChangeBILL(view.getModel().getDataEntity(true));
        view.invokeOperation("changed");
    }

    default void buildTripDateAndPlace(IFormView view) {
        // Puts the overall span into the label: the earliest non-null start date, the latest
        // non-null end date and the day count between them, e.g. rows 1st to 3rd and 2nd to 5th
        // give 1st to 5th.
        IDataModel model = view.getModel();
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        int size = tripentry.size();
        if (size == 0) {
            return;
        }
        OutValue<Date> begin = new OutValue<>();
        OutValue<Date> end = new OutValue<>();
        List<DynamicObject> sortByStartDate = tripentry.stream()
                .filter(m -> m.getDate("startdate") != null)
                .sorted(Comparator.comparing(e -> e.getDate("startdate"))).collect(Collectors.toList());
        if (sortByStartDate.size() > 0) {
            sortByStartDate
                    .stream()
                    .findFirst().ifPresent(m -> begin.set(m.getDate("startdate")));
        }

        List<DynamicObject> sortByEndDate = tripentry.stream()
                .filter(m -> m.getDate("enddate") != null)
                .sorted((e1,e2) -> e2.getDate("enddate").compareTo(e1.getDate("enddate"))).collect(Collectors.toList());
        if (sortByEndDate.size() > 0) {
            sortByEndDate
                    .stream()
                    .findFirst().ifPresent(m -> end.set(m.getDate("enddate")));
        }

        // When no row has a start or end date, that value stays unset and null is passed to the
        // day count and the formatter.
        Long tripDays = CommonServiceHelper.calcDays(begin.get(), end.get());

        String dayCountStr = String.format(ResManager.loadKDString("%1$s~%2$s，共%3$s天。", "ITripReqBillService_0", "fi-er-business", new Object[0]),
                ErCommonUtils.formatDate(begin.get()),
                ErCommonUtils.formatDate(end.get()),
                tripDays);


        Label simtripinfolabelap = (Label) view.getControl("simtripinfolabelap");
        // The label may be absent from the form, in which case the text is built but not shown.
        Optional.ofNullable(simtripinfolabelap).ifPresent(m -> m.setText(dayCountStr));
    }

    default void simTripCallback(IFormView view, DynamicObjectCollection currTrips) {
        // Merges a trip list edited elsewhere back into the form's trip entry, matching rows by
        // nonzero primary key and creating rows for the rest.
        IDataModel sourceModel = view.getModel();
        DynamicObjectCollection sourceTrips = sourceModel.getEntryEntity("tripentry");

        // Fewer than two incoming rows means nothing is merged and no row is deleted.
        if (currTrips == null || currTrips.size() < 2) {
            return;
        }

        DataEntityPropertyCollection properties = currTrips.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection sourceProperties = sourceTrips.getDynamicObjectType().getProperties();
        List<Integer> existIndexs = new ArrayList<>(currTrips.size());

        for (int i = 0; i < currTrips.size(); i++) {
            if (i == 0) {
                // 首行不处理
                continue;
            }

            DynamicObject currTrip = currTrips.get(i);
            // Rows whose id is null or 0 never match, so they always become new form rows.
            Optional<DynamicObject> optional = sourceTrips.stream().filter(m -> m.getPkValue() != null && !Long.valueOf(0L).equals(m.getPkValue()) && Objects.equals(m.getPkValue(), currTrip.getPkValue())).findFirst();
            int index = 0;

            if (!optional.isPresent()) {
                index = sourceModel.createNewEntryRow("tripentry");
            } else {
                index = sourceTrips.indexOf(optional.get());
            }
            existIndexs.add(index);

            for (IDataEntityProperty property : properties) {

                if ("sourcetripid".equals(property.getName())) {
                    continue;
                }

                // seq is written straight onto the row object, without going through setValue.
                if (Collections.singletonList("seq").contains(property.getName())) {
                    sourceModel.getEntryEntity("tripentry").get(index).set(property.getName(), currTrip.get(property.getName()));
                } else if ("id".equals(property.getName())) {
                    if (currTrip.get(property.getName()) == null || currTrip.getLong(property.getName()) == 0L) {
                        long[] ids = DBServiceHelper.genLongIds(sourceTrips.getDynamicObjectType().getAlias(), 1);
                        sourceModel.getEntryEntity("tripentry").get(index).set(property.getName(), ids[0]);
                    }
                } else {
                    // Other fields go through setValue, and only when the form's trip type has a
                    // property of that name; sourcetripid is never copied.
                    if (sourceProperties.containsKey(property.getName())){
                        sourceModel.setValue(property.getName(), currTrip.get(property.getName()), index);
                    }
                }
            }
            // 其他特殊处理
            if (i == 1) {
                DynamicObject last = currTrips.get(i - 1);
                sourceModel.setValue("from", last.get("from"), index);
                sourceModel.setValue("startdate", last.get("startdate"), index);
            }else{
                DynamicObject last = currTrips.get(i - 1);
                sourceModel.setValue("from", last.get("to"), index);
                sourceModel.setValue("startdate", last.get("enddate"), index);
            }
        }

        // Every form row not matched or created above is deleted, including one that matched
        // incoming row 0; e.g. form rows 0-2 with incoming rows 1-2 matching form rows 1-2 delete
        // form row 0.
        List<Integer> index = new ArrayList<>(currTrips.size());
        for (int i = 0; i < sourceModel.getEntryEntity("tripentry").size(); i++) {
            index.add(i);
        }
        index.removeAll(existIndexs);

        if (index.size() > 0) {
            sourceModel.deleteEntryRows("tripentry",index.stream().mapToInt(m -> m).toArray());
        }
    }

    /**
     * 构建城市时间条JS数据
     *
     * @param view
     */
    default void buildTripCityListData(IFormView view) {
        // Feeds the city timeline control a {list: [...]} payload of points, each with name, date
        // and, after the first point, a day count; without the control nothing is built.
        CustomControl customControl = (CustomControl) view.getControl("ertripcitylist");
        if (customControl == null) {
            return;
        }

        Map map = Maps.newHashMapWithExpectedSize(1);
        JSONArray jsonArray = new JSONArray();
        map.put("list", jsonArray);

        IDataModel model = view.getModel();
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        int size = tripentry.size();
        // With no trips the method returns before setData, so the control keeps its previous data.
        if (size == 0) {
            return;
        }
        for (int i = 0; i < tripentry.size(); i++) {
            DynamicObject trip = tripentry.get(i);
            JSONObject jsonObject = new JSONObject();
            // 第一行行程，两个点 from-startdate to-enddate
            if (i == 0) {
                // Row 0 yields two points, origin with start date and destination with end date;
                // each later row adds only its destination, e.g. A to B then B to C gives A, B, C.
                jsonObject.put("name", formatCity(trip.getDynamicObject("from")));
                jsonObject.put("date", (trip.getDate("startdate") == null) ? "" : DateUtils.formatString((trip.getDate("startdate")), "yyyy-MM-dd"));
                jsonArray.add(jsonObject);

                JSONObject firstTo = new JSONObject();
                firstTo.put("name", formatCity(trip.getDynamicObject("to")));
                firstTo.put("date", (trip.getDate("enddate") == null) ? "" : DateUtils.formatString((trip.getDate("enddate")), "yyyy-MM-dd"));
                // The day count is read from tripDay as a long for each destination point.
                firstTo.put("daycount", buildCityListDayCountField(trip.getLong("tripDay")));
                jsonArray.add(firstTo);
            } else {
                jsonObject.put("name", formatCity(trip.getDynamicObject("to")));
                jsonObject.put("date", (trip.getDate("enddate") == null) ? "" : DateUtils.formatString((trip.getDate("enddate")), "yyyy-MM-dd"));
                jsonObject.put("daycount", buildCityListDayCountField(trip.getLong("tripDay")));
                jsonArray.add(jsonObject);
            }
        }
        customControl.setData(map);
    }

    /**
     * 差旅申请单行程栏显示与否控制
     */
    default void setTripCardVisible(IFormView view) {
        IDataModel model = view.getModel();
        // Only when the company's tripreqbillintermode parameter is 1 is the trip card shown or
        // hidden by row count; otherwise its visibility is not touched.
        if (SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(model.getValue("company")), "tripreqbillintermode")==1) {
            int count = model.getEntryRowCount("tripentry");
            view.setVisible(count != 0, new String[]{"tripentry"});
        }
    }

    default String buildCityListDayCountField(Object tripDay) {
        // Wraps the day value and the localized day unit in parentheses, e.g. 3 gives "(3天)"; a
        // null value prints as "null".
        String tian = ResManager.loadKDString("天", "TripBoard_10", "fi-er-business");
        String template = "(%1$s%2$s)";
        return String.format(template, tripDay, tian);
    }

    /**
     * 填单方式为1时清空行程栏数据，并更新目的地国家
     *
     * @param view
     */
    default void initTripReq(IFormView view) {
        IDataModel model = view.getModel();
        // writebillmode "1" empties the trip entry; any other mode keeps the rows.
        String writebillmode = ((String) model.getValue("writebillmode"));
        // 重置行程栏
        if ("1".equals(writebillmode)) {
            model.deleteEntryData("tripentry");
        }
        // 更新目的地国家
        DynamicObject costcompany = (DynamicObject) model.getValue("costcompany");
        // bdcountry follows the cost company's country id and is left unchanged when there is no
        // cost company.
        if (costcompany != null) {
            model.setValue("bdcountry", costcompany.getLong("country.id"));
        }
    }

    /**
     * 更新总天数
     * @param view
     */
    default void refreshPlanDays(IFormView view){
        IDataModel model = view.getModel();
        // Total planned days are recomputed from the full data entity, not from a single row.
        int planDays = TripBillTravelerUtils.calPlanDaycount(model.getDataEntity(true));
        model.setValue("plandays", planDays);
    }


    /**
     * 校验是否存在未使用的订单
     *
     * @param view
     * @return 告警信息
     */
    default String getNotUsedOrderWarningStrByReq(IFormView view) {
        // Runs on a bill selection list: reads the selected request bills and the company of the
        // parent form; without a parent view it returns an empty string.
        BillList list = (BillList) view.getControl("billlistap");
        ListSelectedRowCollection selectBill = list.getSelectedRows();
        IFormView pView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (pView == null) {
            return "";
        }
        IDataModel pModel = pView.getModel();
        Object company = pModel.getValue("company");
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(company),"reqbilltoreimbursecount");
        // 参数大于0时不校验
        if (reqbilltoreimbursecount > 0) {
            return "";
        }
        // The selected bills are queried again to get their ids and bill numbers, which the order
        // query needs as matching pairs.
        List<Object> ids = selectBill.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());

        StringBuilder orderWarningStr = new StringBuilder();
        // 查询出差申请单未报销的订单是否被使用
        List<Long> reqBillIds = new ArrayList<>();
        List<String> reqBillNos = new ArrayList<>();
        DynamicObjectCollection reqBills = QueryServiceHelper.query("er_tripreqbill_inter",
                "id,billno,company,tripentry.id", new QFilter("id", QCP.in, ids).toArray());
        reqBills.stream().forEach(v -> {
            reqBillIds.add(v.getLong("id"));
            reqBillNos.add(v.getString("billno"));
        });
        List<DynamicObject> notReimbursedOrderList = queryNotReimbursedOrdersByReq(reqBillIds, reqBillNos,
               ErCommonUtils.getPk(company));
        if (notReimbursedOrderList != null && !notReimbursedOrderList.isEmpty()) {
            for (DynamicObject orderBill : notReimbursedOrderList) {
                // Only the first unavailable order is reported, as its request bill number
                // followed by two localized messages on separate lines; an empty string means no
                // warning.
                if (!TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill)) {
                    orderWarningStr.append(orderBill.getString("oabillnum"));
                    orderWarningStr.append(ResManager.loadKDString("出差申请单存在未使用的商旅订单，不能进行报销；如实际已使用，状态更新会有延迟；", "TripReqSelectBillList_0", "fi-er-formplugin"));
                    orderWarningStr.append("\n");
                    orderWarningStr.append(ResManager.loadKDString("系统正在为您自动更新订单信息，请等待3-5秒后尝试重新报销；若仍报销失败，请等待1-2天后重试。", "TripReqSelectBillList_1", "fi-er-formplugin"));
                    break;
                }
            }
            return orderWarningStr.toString();
        }
        return orderWarningStr.toString();
    }

    default QFilter tripReqSelectBillSetFilter(DynamicObject targetBill) {
        // Builds the filter for picking request bills to link to a reimbursement: candidates where
        // the applier travels, applies or is listed in projectower, narrowed by currency, business
        // item and existing links.
        DynamicObjectCollection tripEntry = targetBill.getDynamicObjectCollection("tripentry");
        List<DynamicObject> travelerList = new ArrayList<>();
        for (int i = 0; i < tripEntry.size(); i++) {
            DynamicObjectCollection travelers = tripEntry.get(i).getDynamicObjectCollection("travelers");
            travelerList.addAll(travelers);
        }
        // 行程栏出行人
        Set<Long> travelerIdSet = travelerList.stream().map(traveler -> traveler.getLong("fbasedataid_id"))
                .collect(Collectors.toSet());
        Long applierId = ErCommonUtils.getPk(targetBill.get("applier"));
        travelerIdSet.add(applierId);

        // The applier is matched as a trip traveler, or as applier together with the ids returned
        // by addConsignor, or in projectower.
        QFilter qFilter = new QFilter("tripentry.travelers.fbasedataid_id", QCP.equals, applierId);
        // 获取委托人
        Set<Long> EntrustId = EntrustReimburseUtils.addConsignor(applierId, "er_tripreqbill_inter");
        EntrustId.add(applierId);
        qFilter.or("applier.id", QCP.in, EntrustId);
        qFilter.or("projectower.fbasedataid_id", QCP.in, applierId);

        // Candidate ids are loaded, and a fresh id-in filter replaces the OR filter, so later
        // conditions are ANDed onto a plain id list.
        DynamicObjectCollection fullBill = QueryServiceHelper.query("er_tripreqbill_inter", "id", qFilter.toArray());
        Set<Long> billId = fullBill.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        qFilter = new QFilter("id", QCP.in, billId);
        // bills holds the same candidates with bill numbers; it is queried before the currency and
        // business-item conditions, so the link check below covers all of them.
        DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill_inter", "id,billno", qFilter.toArray());
        // 筛选相同币种的出差申请单
        DynamicObject currency = targetBill.getDynamicObject("currency");
        qFilter.and("currency", QCP.equals, ErCommonUtils.getPk(currency));

        //国内差旅报销单只能关联国内的,国际的关联国际的
        DynamicObject bizitem = targetBill.getDynamicObject("bizitem");
        // Only the standard domestic and international business items restrict by business item;
        // any other item leaves it open.
        if (bizitem != null && ("DomesticTravel".equals(bizitem.getString("number"))
                || "InternationalTravel".equals(bizitem.getString("number")))) {
            qFilter.and("bizitem", QCP.equals, ErCommonUtils.getPk(bizitem));
        }
        DynamicObject company = targetBill.getDynamicObject("company");

        // 参数为0时，排除已关联未废弃差旅报销单的申请单
         String reqBillToReimburseCount =(String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company),"reqbilltoreimbursecount");
        // When reqbilltoreimbursecount is "0", request bills already linked to a trip
        // reimbursement not in status "H" are excluded; a null or other value skips this check.
        if (StringUtils.equals("0",reqBillToReimburseCount) && bills.size() > 0) {
            Set<Long> idSet = bills.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            // One placeholder per id keeps the IN list parameterised, e.g. three ids give "?,?,?".
            String params = Stream.generate(() -> "?").limit(idSet.size()).collect(Collectors.joining(","));
            String sql = String.format("select fsbillid from t_er_nreimapplyentry_lk where fsbillid in (%s);", params);
            Set<Long> fsbillidUp = DB.query(DBRoute.of("er"), sql, idSet.toArray(new Long[idSet.size()]), resultSet -> {
                Set<Long> sBillIds = new HashSet<>(3);
                while (resultSet.next()) {
                    sBillIds.add(resultSet.getLong("fsbillid"));
                }
                return sBillIds;
            });
            sql = String.format("select fsbillid from t_er_ntripreimburse_lk where fsbillid in (%s);", params);
            Set<Long> fsbillidPush = DB.query(DBRoute.of("er"), sql, idSet.toArray(new Long[idSet.size()]), resultSet -> {
                Set<Long> sBillIds = new HashSet<>(3);
                while (resultSet.next()) {
                    sBillIds.add(resultSet.getLong("fsbillid"));
                }
                return sBillIds;
            });
            // Request ids found in either link table are merged, and their downstream bills are
            // tracked.
            fsbillidPush.addAll(fsbillidUp);
            Long[] allIds = fsbillidPush.stream().toArray(Long[]::new);
            Map<String, HashSet<Long>> exitsPushBill = BFTrackerServiceHelper.findTargetBills("er_tripreqbill_inter", allIds);

            // Reimbursements not in status "H" are traced back to their source requests, and only
            // those requests are excluded; if no reimbursement is tracked, every linked request id
            // stays excluded.
            if (exitsPushBill != null && exitsPushBill.containsKey("er_tripreimburse_cardgrid")) {
                QFilter qF = new QFilter("billstatus", "!=", "H");
                qF.and("id", QCP.in, exitsPushBill.get("er_tripreimburse_cardgrid"));
                DynamicObjectCollection notDisCardBill = QueryServiceHelper.query("er_tripreimburse_cardgrid", "id,billstatus", qF.toArray());
                Set<Long> notDisCardIds = notDisCardBill.stream().map(v -> ErCommonUtils.getPk(v.getLong("id"))).collect(Collectors.toSet());
                Map<String, HashSet<Long>> excludeBill = BFTrackerServiceHelper.findSourceBills("er_tripreimburse_cardgrid", notDisCardIds.stream().toArray(Long[]::new));
                fsbillidPush = excludeBill.getOrDefault("er_tripreqbill_inter", new HashSet<>());
            }
            qFilter.and("id", "not in", fsbillidPush);
        }
        return qFilter;
    }
}
