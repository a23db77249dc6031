/*
 * Builds the order sub-rows of one expense line on a reimbursement bill from a batch of travel
 * orders, then rolls their amounts, taxes, deduction rates, travelers and order numbers up into
 * that expense line and the bill header. initOrderEntrys is the main path: filterApplicantOwnOrder
 * narrows the orders, company-level parameters skip whole order types, each remaining order
 * becomes one row in the given order collection, and the totals are written last.
 * getDateIfDailyCtrl, isStationOrder and OrderGroupKey let callers split orders into groups before
 * they are converted. isStationOrder also decides the per-row pickup flag, and truncateByBytes
 * bounds the stored order-number list.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.trip.ITripOrderUpdateReimService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers; the only shared state is the two static finals, so methods can be
 * called from any thread without setup.
 */
public class CardGridReimCreateOrderEntrysUtil {


    /**
     * Amount, tax and deduction-rate fields of the expense line that are reset to zero before
     * order totals are written, when amount editing is disabled and the line is not already
     * settled as type "2".
     */
    private static final String[] setZeroField = {"tripbookamount", "tripbookcuramount","orientryamount"
            ,"entryamount","orientryappamount","entryappamount","taxamount","approvetax","notaxamount","price","curprice",
            "deductibletax","iteminoutamount","eticketpricedeductibletax","eservicefeedeductibletax","erefundamounttax",
            "taxrate","eservicedeductrate","eorderdeductrate","erefunddeductrate"};
    private static final Log logger = LogFactory.getLog(CardGridReimCreateOrderEntrysUtil.class);

    /**
     * @param pullTravelOrders true 商旅集成，流程菜单下拉行程单
     */
    @SdkDeprecated
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject tripentry, DynamicObject entryentity, DynamicObjectCollection orderEntries
            , List<DynamicObject> tripOrders, boolean pullTravelOrders, OrderExpenseDetailContext orderExpenseDetailContext, Map<String, Object> orderMap) {
        // Returns the source order bills, not the created rows, that produced a row; callers get
        // an empty list when the orders are null or empty, the expense line is null, or every
        // order was skipped. A row is added to orderEntries for each accepted order, so this
        // method also mutates orderEntries, entryentity, tripentry and targetBill.
        List<DynamicObject> successInitOrderBills = new ArrayList(tripOrders == null ? 0 : tripOrders.size());
        if (tripOrders == null || tripOrders.isEmpty() || null == entryentity) {
            return successInitOrderBills;
        }
        // Parallel to successInitOrderEntries: index k here is the row built from order k there,
        // and the roll-up below reads rates from element 0.
        List<DynamicObject> successOrderEntrys = new ArrayList<>(tripOrders.size());

        // 已记账去掉自己行程单，正常报销要过滤掉非自己的行程单
        DynamicObject company = (DynamicObject) targetBill.get("company");
        Long companyId = ErCommonUtils.getPk(company);

        // Runs before anything reads tripOrders.get(0), so the first order that fixes currency,
        // operation type and form id is the first order left after this filter.
        tripOrders = filterApplicantOwnOrder(tripOrders, companyId, pullTravelOrders, targetBill);
        if (tripOrders.isEmpty()) {
            return successInitOrderBills;
        }

        //商旅订单拉单控制参数 默认0 不生成
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse");
        //用车订单拉单控制参数 默认0 不生成
        int carordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse");
        //用餐订单拉单控制参数 默认0 不生成
        int mealOrderTripReimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "mealordertripreimburse");

        // Holds the accepted source orders; it is returned after the loop.
        List<DynamicObject> successInitOrderEntries = new ArrayList<>(tripOrders.size());
        // Running sum of the deductible tax returned per order by getInvoiceInfoByOperation; it
        // stays zero for orders with no invoice settings.
        BigDecimal totalTax = BigDecimal.ZERO;
        // 报销单没有分录ID,则ORM生成分录ID
        Long pk = ErCommonUtils.getPk(entryentity);
        // The line needs a primary key because every new row stores it as entryentityid. The local
        // pk is read before setPrimaryKey and is not refreshed, so the duplicate check below still
        // uses the old value.
        if (null == pk || pk.longValue() == 0L) {
            // 生成分录ID
            ORM.create().setPrimaryKey(entryentity);
        }

        // 1. 填充报销单本币字段
        DynamicObject currency = (DynamicObject)targetBill.get("currency");

        // Falls back to 4 decimal places when the bill has no currency; every local-currency
        // amount below is rounded with this precision.
        int curPrecision = 4;
        if (currency != null) {
            curPrecision = AmountUtils.getCurrencyPrecision(currency.getPkValue());
        }
        // Show type 1 takes the cost company from the bill header; any other value takes it from
        // the trip row. The chosen company feeds only the exchange-rate lookup.
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
        DynamicObject costCompany = null;
        if (1 == showType) {
            costCompany = (DynamicObject)targetBill.get("costcompany");
        } else {
            costCompany = (DynamicObject)tripentry.get("entrycostcompany");
        }

        Date bizDate = (Date)targetBill.get("bizdate");
        // Defaults used when the first order has no currency: quote type "0" and rate 1, so local
        // amounts equal order amounts before rounding.
        String quoteType = "0";
        BigDecimal exchangeRate = BigDecimal.ONE;

        // One currency, rate, operation type and form id are applied to the whole batch, all taken
        // from the first order; later orders with a different currency still get the first order's
        // rate.
        DynamicObject entrycurrency = (DynamicObject)tripOrders.get(0).get("currency");

        // 拉取订单时，交通OD不同时，拉取来的往返分录的行程类型以第一条为准
        String operationtype =  tripOrders.get(0).getString("operationtype");

        // trip_business没有formid的值，orderformid.formid处理
        String formid =  tripOrders.get(0).getDataEntityType().getName();

        // Order numbers already linked to this expense line plus those added in this call.
        // Checking against it both skips orders pulled earlier and drops duplicates inside
        // tripOrders.
        Set<String> ordernums = new HashSet(tripOrders.size());
        DynamicObjectCollection orderentrys = targetBill.getDynamicObjectCollection("orderentry");
        if (!orderentrys.isEmpty())
        {
            for (DynamicObject order : orderentrys) {
                // Only rows whose entryentityid equals this line's key count; when pk was null, no
                // existing row is collected.
                if (null != pk && pk.equals(order.getLong("entryentityid")))
                {
                    ordernums.add(order.getString("ordernumber"));
                }
            }
        }

        if (entrycurrency != null)
        {
            entryentity.set("entrycurrency", entrycurrency);
            // The last argument and entryentity are passed through to the system-parameter rate
            // lookup. Missing quoteType or exchangeRate keys fall back to "0" and 1 on the next
            // lines.
            Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany, ErCommonUtils.getPk(entrycurrency), ErCommonUtils.getPk(currency), entryentity, bizDate,0);


            quoteType = (String)ObjectUtils.defaultIfNull((String)exchangeMap.get("quoteType"), "0");
            exchangeRate = (BigDecimal)ObjectUtils.defaultIfNull((BigDecimal)exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        }

        // Keyed by traveler primary key, so a traveler on several orders is stored once.
        Map<Long, DynamicObject> travelersMap = new HashMap(32);
        // Ids are reserved for every order up front. i only advances when a row is actually added,
        // so it never passes ids.length even though some orders are skipped.
        long[] ids = DBServiceHelper.genLongIds(orderEntries.getDynamicObjectType().getAlias(), tripOrders.size());
        int i = 0;
        for (DynamicObject orderBill : tripOrders) {

            String orderFormId = orderBill.getDynamicObjectType().getName();
            // Each order family is controlled by its own company parameter; when the parameter is
            // 0 the order is skipped and no id is consumed.
            if ((StringUtils.equalsIgnoreCase(orderFormId,"er_planebill") || StringUtils.equalsIgnoreCase(orderFormId,"er_trainbill") || StringUtils.equalsIgnoreCase(orderFormId,"er_hotelbill")) &&ordertripreimburse == 0){
                logger.info("商旅集成,botp配置插件中,过滤"+ordertripreimburse+"订单信息 orderBill"+orderBill.getString("ordernum"));
                continue;
            }
            if (StringUtils.equalsIgnoreCase(orderFormId,"er_vehiclebill") && carordertripreimburse == 0){
                logger.info("商旅集成,botp配置插件中,过滤"+carordertripreimburse+"订单信息 orderBill"+orderBill.getString("ordernum"));
                continue;
            }
            if (StringUtils.equalsIgnoreCase(orderFormId,"er_mealbill") && mealOrderTripReimburse == 0){
                logger.info("商旅集成,botp配置插件中,过滤"+mealOrderTripReimburse+"订单信息 orderBill"+orderBill.getString("ordernum"));
                continue;
            }

            logger.info("商旅集成,botp配置插件中,获取关联订单信息 orderBill"+orderBill.getString("ordernum"));

            // An order is skipped if the availability check rejects it or its number is already
            // linked, which keeps one row per order number per line.
            if (!TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill) || ordernums.contains(orderBill.getString("ordernum")))
            {
                continue;
            }

            // Recorded before the row is built, so a second copy of the same order later in the
            // list is skipped.
            ordernums.add(orderBill.getString("ordernum"));

            DynamicObject orderEntry = orderEntries.addNew();
            orderEntry.set("id", ids[i]);
            i++;
            // Both timestamps come from separate new Date() calls and can differ by a few
            // milliseconds.
            orderEntry.set("omodifytime", new Date());
            orderEntry.set("ocreatetime", new Date());



            // These fields share names between order bill and row and are copied as-is, including
            // nulls.
            for (String s : Arrays.asList("operationtype","oabillnum", "orderdate", "sourcebookedid", "parentordernum", "servicefee")) {
                orderEntry.set(s, orderBill.get(s));
            }

            // The sentinel returned by ConvertUtil.getOrderAmountInit is stored as zero so it
            // never enters the sums below.
            if(orderBill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit())==0){
                //要去掉租车最后特殊值后，解决后续需要累加，增加越来越大的情况
                orderEntry.set("ordertotalamount", BigDecimal.ZERO);
            }else{
                orderEntry.set("ordertotalamount", orderBill.getBigDecimal("totalamount"));
            }

            orderEntry.set("oaccexchangerate", exchangeRate);
            orderEntry.set("oaccquotetype", quoteType);

            // The local amount uses the batch-wide exchange rate and quote type with bill-currency
            // precision, not a per-order rate.
            BigDecimal accordertotalamount = AmountUtils.getCurrencyAmount(orderEntry.getBigDecimal("ordertotalamount"), exchangeRate, curPrecision, quoteType);
            orderEntry.set("accordertotalamount", accordertotalamount);

            // get server field
            QFilter filter = new QFilter("number", "=", orderBill.getString("server"));
            QFilter[] qFilters = {filter};

            orderEntry.set("server",
                    BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", qFilters));
            orderEntry.set("ordernumber", orderBill.getString("ordernum"));
            orderEntry.set("oorderformid", orderFormId);
            orderEntry.set("orderbookeddept", orderBill.getDynamicObject("bookeddept"));
            orderEntry.set("ordercurrency", orderBill.getDynamicObject("currency"));
            orderEntry.set("ordercompany", orderBill.getDynamicObject("company"));

            orderEntry.set("ordercostdept", orderBill.getDynamicObject("expcommitdepnum"));

            orderEntry.set("ordercostcompany", orderBill.getDynamicObject("expcommitcomnum"));
            if(orderBill.containsProperty("serialno")){
                orderEntry.set("oserialno", orderBill.getString("serialno"));
            }

            orderEntry.set("oordertype", orderBill.getString("ordertype"));
            String orderstatus = orderBill.getString("orderstatus");
            // Status text, ticket price, refund and premium are resolved per form id by the
            // daily-reimbursement helper, so this class stays independent of each order form's
            // field layout.
            orderEntry.set("orderstatusstr", DailyReimCreateOrderEntrysUtil.getCombofieldName(orderstatus, orderFormId, "orderstatus"));
            orderEntry.set("ticketprice", DailyReimCreateOrderEntrysUtil.getTicketPrice(orderBill, orderFormId));
            orderEntry.set("refundamount", DailyReimCreateOrderEntrysUtil.getRefundAmount(orderBill, orderFormId));
            orderEntry.set("assuranceamount", DailyReimCreateOrderEntrysUtil.getPremium(orderBill, orderFormId));

            // Route, times, vendor and traveler come from one map built per form. For vehicle
            // orders the route is overwritten below with the city name.
            Map<String, Object> travelmap = DailyReimCreateOrderEntrysUtil.getTraveMap(orderBill, orderFormId);
            orderEntry.set("fromplace", travelmap.get("from"));
            orderEntry.set("toplace", travelmap.get("to"));
            orderEntry.set("begintime", travelmap.get("beginTime"));
            orderEntry.set("endtime", travelmap.get("endTime"));
            orderEntry.set("vendorname", travelmap.get("vendorname"));

            if (null != travelmap.get("traveler"))
            {
                DynamicObject traveler = (DynamicObject)travelmap.get("traveler");
                orderEntry.set("travelerid", traveler);
                travelersMap.put(ErCommonUtils.getPk(traveler), traveler);
            }
            // Links the row to its expense line; the duplicate check above relies on this value on
            // later calls.
            orderEntry.set("entryentityid", ErCommonUtils.getPk(entryentity));

            // 带出订单操作时间
            if(orderEntry.getDataEntityType().getProperties().containsKey("happenddate")){
                orderEntry.set("happenddate", orderBill.getDate("happenddate"));
            }
            //如果是飞机需要对应设置改签费,机场建设费和燃油费
            if("er_planebill".equals(orderFormId)){
                orderEntry.set("ticketstatus",orderBill.getString("ticketstatus"));
                orderEntry.set("airportprice",orderBill.getString("airportprice"));
                orderEntry.set("fuelprice",orderBill.getString("fuelprice"));
                orderEntry.set("endorsementamount",orderBill.getString("endorsementamount"));
            }
            // Stays "0" for every non-vehicle order; only a vehicle order recognised by
            // isStationOrder gets "1".
            String ordertripstation = "0";
            //取接送字段
            if("er_vehiclebill".equals(orderFormId)){
                orderEntry.set("fromplace", orderBill.getString("cityname"));
                orderEntry.set("toplace", orderBill.getString("cityname"));
                ordertripstation = isStationOrder(orderBill,null) ? "1" : "0";
            }
            // Written only when the row type has the field; the expense-item choice later reads it
            // from the first successful row.
            if (orderEntry.containsProperty("ordertripstation")) {
                orderEntry.set("ordertripstation", ordertripstation);
            }

            //计算抵扣税额
            String server = orderBill.getString("server");
            // Both presence checks only shape the diagnostic log line so it can print N/A instead
            // of failing on forms without these properties.
            boolean hasPricebillingtype = orderBill.getDataEntityType()
                    .getProperties().containsKey("pricebillingtype");
            boolean hasProducttype = orderBill.getDataEntityType()
                    .getProperties().containsKey("producttype");
            logger.info("deductibletax diagnose input ordernum={}, orderformid={}, server={}, operationtype={}, producttype={}, servicefee={}, pricebillingtype={}",
                    orderBill.getString("ordernum"), orderFormId, server,
                    orderBill.getString("operationtype"),
                    hasProducttype ? orderBill.getString("producttype") : "N/A",
                    orderBill.getBigDecimal("servicefee"),
                    hasPricebillingtype ? orderBill.get("pricebillingtype") : "N/A");
            // Tax data is skipped entirely when this returns null. The row then keeps default tax
            // fields, and the order adds nothing to totalTax.
            Map<String, Object> invoiceSetMap = TripReimCreateOrderEntrysUtil.getInvoiceInfoByOperation(
                    orderBill, server, null,targetBill);
            logger.info("deductibletax diagnose result ordernum={}, invoiceSetMap={}",
                    orderBill.getString("ordernum"),
                    invoiceSetMap == null ? "null" : JSON.toJSONString(invoiceSetMap));
            if(invoiceSetMap!=null) {
                BigDecimal ordertotalTax = (BigDecimal) invoiceSetMap.get("totalTax");
                totalTax = totalTax.add(ordertotalTax);
                orderEntry.set("orderdeductibletax", ordertotalTax);
                // 订单对应抵扣比例,出行人信息优先于订单中的抵扣比例
                BigDecimal ticketDeductrate = (BigDecimal) invoiceSetMap.getOrDefault("ticketDeductrate", BigDecimal.ZERO);
                BigDecimal itineraryDeductrate = (BigDecimal) invoiceSetMap.getOrDefault("itineraryDeductrate", BigDecimal.ZERO);
                // A non-zero ticket rate wins over the itinerary rate. For example, ticket 0 and
                // itinerary 0.09 stores 0.09, while ticket 0.06 stores 0.06 whatever the itinerary
                // rate is.
                orderEntry.set("orderdeductrate", ticketDeductrate.compareTo(BigDecimal.ZERO) == 0 ? itineraryDeductrate : ticketDeductrate);
                orderEntry.set("servicedeductrate", invoiceSetMap.getOrDefault("serviceDeductrate", BigDecimal.ZERO));
                orderEntry.set("refunddeductrate", invoiceSetMap.getOrDefault("itineraryRefundDeductrate", BigDecimal.ZERO));
                //机票单明细
                orderEntry.set("ticketpricedeductibletax", invoiceSetMap.getOrDefault("orderamounttax", BigDecimal.ZERO));
                //服务费明细
                orderEntry.set("servicefeedeductibletax", invoiceSetMap.getOrDefault("serviceamounttax", BigDecimal.ZERO));
                //退票费明细
                if (StringUtils.equals("er_planebill",orderFormId) || StringUtils.equals("er_trainbill",orderFormId)) {
                    orderEntry.set("refundamounttax", invoiceSetMap.getOrDefault("refundamounttax", BigDecimal.ZERO));
                }
            }
            successInitOrderEntries.add(orderBill);
            successOrderEntrys.add(orderEntry);
        }
       // Nothing is rolled up if no row was added. entrycurrency was already set on the line
       // before the loop, and that value stays.
       if (successInitOrderEntries.isEmpty()){
            return successInitOrderEntries;
        }
        // The rate and quote type are written to the line only after at least one row exists,
        // keeping the line consistent with the rows' oaccexchangerate.
        if (entrycurrency != null)
        {
            entryentity.set("entrycurrency", entrycurrency);
            entryentity.set("exchangerate", exchangeRate);
            entryentity.set("detailquotetype", quoteType);
        }

        // 是否需要置零申请金额
        boolean expenseAmountEdit = SystemParamterUtil.getExpenseAmountEdit(companyId);
        // The zeroing is skipped once the line is type "2". This method sets that type at the end,
        // so a second call on the same line adds to the existing amounts instead of clearing them.
        if (!expenseAmountEdit && (
                null == entryentity.getString("settlementtype") || !entryentity.getString("settlementtype").equals("2")))
        {
            // 置零申请金额
            for (String field : setZeroField)
            {
                entryentity.set(field, BigDecimal.ZERO);
            }
        }
        // 商旅集成分录填写费用项目
        // 带驾、接送支持费用项目
        if (null == entryentity.get("expenseitem_id") || Long.parseLong(entryentity.getString("expenseitem_id")) == 0){
            DynamicObject tripItem = null;
            // 是否存在站点费用项目
            boolean existStationItem = TripBusinessRelatDailyBusinessUtil.existStationOrderTripItem(companyId);
            // With a context, the item comes from its preloaded trip-item lookup keyed by the
            // first order's operation type and company. Without one, it is looked up by operation
            // type directly.
            if (null != orderExpenseDetailContext) {
                // 填网格的时候走
                TripItemDataKey itemDataKey = new TripItemDataKey(operationtype, companyId);
                // 参数开启并且存在对应的费用项目
                boolean enableStationItem = ErStdConfig.isTravelDailyControlled()
                        && TripBusinessRelatDailyBusinessUtil.existStationOrderTripItem(companyId);
                boolean enableDailyCtrlItem = ErStdConfig.isTravelDailyControlled()
                        && TripBusinessRelatDailyBusinessUtil.existDailyCtrlTripItem(companyId);
                // The pickup flag is read from the first successful row only, and only when the
                // company has a station expense item.
                boolean tripstation = existStationItem && successOrderEntrys.get(0).getBoolean("ordertripstation");
                tripItem = orderExpenseDetailContext.getTripItems().get(itemDataKey, enableStationItem, enableDailyCtrlItem, tripstation,enableDailyCtrlItem);
            } else {
                tripItem = TripBusinessRelatDailyBusinessUtil.getExpenseitemByOrder(operationtype, companyId);
            }
            if (tripItem != null) {
                entryentity.set("expenseitem", tripItem);
            }

        }
        DynamicObject tripItemForCtrl = entryentity.getDynamicObject("expenseitem");
        // Under daily travel control, a line whose item has ctrltype "4" is fixed to one day.
        if (ErStdConfig.isTravelDailyControlled() && isDailyCtrlType(tripItemForCtrl)) {
            entryentity.set("caldaycount", BigDecimal.ONE);
        }

        // Sums the order totals while leaving out nulls and the sentinel amount. The three tax
        // sums beside it add the per-row detail taxes copied from the invoice settings.
        BigDecimal totalamount = successOrderEntrys.stream().filter(m->m.getBigDecimal("ordertotalamount") != null && ConvertUtil.getOrderAmountInit().compareTo(m.getBigDecimal("ordertotalamount"))!=0).map(v -> v.getBigDecimal("ordertotalamount")).reduce(BigDecimal.ZERO,BigDecimal::add); //订单总额
        BigDecimal eticketpricedeductibletax = successOrderEntrys.stream().map(v -> v.getBigDecimal("ticketpricedeductibletax")).reduce(BigDecimal.ZERO,BigDecimal::add);//机票单进项税
        BigDecimal eservicefeedeductibletax = successOrderEntrys.stream().map(v -> v.getBigDecimal("servicefeedeductibletax")).reduce(BigDecimal.ZERO,BigDecimal::add);//服务费进项税
        BigDecimal erefundamounttax = successOrderEntrys.stream().map(v -> v.getBigDecimal("refundamounttax")).reduce(BigDecimal.ZERO,BigDecimal::add);//退票费进项税
        // The local totals are converted once from the summed order amounts, so they can differ
        // slightly from the sum of each row's rounded accordertotalamount.
        BigDecimal totalcurAmount = AmountUtils.getCurrencyAmount(totalamount, exchangeRate, curPrecision, quoteType); //本币
        BigDecimal totalcurTax = AmountUtils.getCurrencyAmount(totalTax, exchangeRate, curPrecision, quoteType);
        //金额 不含税金额：要是涉及进项抵扣，则需要从不含税金额里面抵扣掉, 本币同理
        // 带出关联单据金额
        entryentity.set("tripbookamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "tripbookamount", totalamount));
        entryentity.set("tripbookcuramount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "tripbookcuramount", totalcurAmount));
        entryentity.set("orientryamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "orientryamount", totalamount));
        entryentity.set("entryamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "entryamount", totalcurAmount));
        entryentity.set("orientryappamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "orientryappamount",  totalamount));
        entryentity.set("entryappamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "entryappamount",  totalcurAmount));


        entryentity.set("taxamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "taxamount", totalTax));
        entryentity.set("approvetax", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "approvetax", totalTax));
        // The tax-exclusive amount is total minus deductible tax. For example, orders totalling
        // 1060 with 60 tax give notaxamount and price of 1000.
        entryentity.set("notaxamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "notaxamount",
                totalamount.subtract(totalTax)));
        entryentity.set("price", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "price",
                totalamount.subtract(totalTax)));
        entryentity.set("curprice", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "curprice",
                totalcurAmount.subtract(totalcurTax)));
        entryentity.set("deductibletax", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "deductibletax", totalTax));
        entryentity.set("iteminoutamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "iteminoutamount",
                totalTax.subtract(totalTax)));
        //按费用类型汇总到分录明细中
        entryentity.set("eticketpricedeductibletax", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "eticketpricedeductibletax", eticketpricedeductibletax));
        entryentity.set("eservicefeedeductibletax", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity, "eservicefeedeductibletax", eservicefeedeductibletax));
        entryentity.set("erefundamounttax", DailyReimCreateOrderEntrysUtil.getAmountAddNew(entryentity,"erefundamounttax",erefundamounttax));
        //取第一个抵扣率
        DynamicObject orderentry = successOrderEntrys.get(0);
        entryentity.set("eservicedeductrate", orderentry.get("servicedeductrate"));
        entryentity.set("eorderdeductrate" , orderentry.get("orderdeductrate"));
        entryentity.set("erefunddeductrate" , orderentry.get("refunddeductrate"));

        entryentity.set("itemfrom", "3");//商旅日历给默认：商旅
        // formid is the type name of the first order in the filtered list, which may be an order
        // skipped above.
        entryentity.set("orderformid" , formid);
        // 已选择单据默认给商旅报销
        entryentity.set("settlementtype","2");
        //将拉单的订单填入  订单编号 ordernums
        String ordernum_tag = StringUtils.join(ordernums, ",");
        // The stored field is capped at 255 bytes by truncateByBytes, while ordernums_tag keeps
        // the full list.
        entryentity.set("ordernums", truncateByBytes(ordernum_tag, 255));
        entryentity.set("ordernums_tag", ordernum_tag);

        // 税额大于0，才需要处理进项抵扣
        if (entryentity.getBigDecimal("taxamount").compareTo(BigDecimal.ZERO)>0){
            // 是否增值税抵扣，报销单分录是否综合抵扣
            entryentity.set("isvactax",true);
            entryentity.set("offset",true);
        }

        // The bill's monthly settlement amount grows by the local-currency total of this batch
        // only.
        targetBill.set("monthsettleamount", DailyReimCreateOrderEntrysUtil.getAmountAddNew(targetBill, "monthsettleamount", totalcurAmount));

        tripentry.set("isexistmonthly",true);
        DynamicObjectCollection tripTravelerColl = entryentity.getDynamicObjectCollection("trip2travelers");
        // The traveler list is rebuilt from the travelers of this batch alone; travelers of rows
        // added by earlier calls are not kept.
        tripTravelerColl.clear();
        if (!travelersMap.isEmpty()){
            Set<Long> travelerIds = new HashSet<>(travelersMap.size());
            for (DynamicObject traveler : travelersMap.values()) {
                // travelerIds guards against the same id appearing twice and gives the count
                // stored on the line.
                if (traveler != null && !travelerIds.contains(traveler.getLong("id"))){
                    DynamicObject newTraveler = tripTravelerColl.addNew();
                    newTraveler.set("fbasedataid_id",traveler.getLong("id"));
                    newTraveler.set("fbasedataid", traveler);
                    travelerIds.add(traveler.getLong("id"));
                }

            }
            entryentity.set("trip2travelerscount",travelerIds.size());
        }



        // Runs after every field is written, so an extension registered under
        // FI_ER_TRIP_ORDERUPDATEREIM sees the final bill. callReplace lets that extension's
        // orderUpdateReim run against targetBill.
        PluginProxy<ITripOrderUpdateReimService> tripOrderUpdateReimServicePluginProxy = PluginProxy.create(null, ITripOrderUpdateReimService.class, "FI_ER_TRIP_ORDERUPDATEREIM", null);
        tripOrderUpdateReimServicePluginProxy.callReplace(service -> {
            service.orderUpdateReim(targetBill);
            return null;
        });

        return successInitOrderEntries;
    }

    /**
     * 只过滤申请人自己订单
     */
    private static List<DynamicObject> filterApplicantOwnOrder(List<DynamicObject> tripOrders, Long companyId,
                                                               boolean pullTravelOrders, DynamicObject targetBill) {
        // 商旅集成侧拉，不过滤
        if (pullTravelOrders){
            // Orders pulled from the travel-integration side are never narrowed by applicant.
            return tripOrders;
        }

        // 第一层校验已记账去掉自己行程单的参数
        int ownOrderParam = SystemParamterUtil.getcheckparamDefaute(companyId,"applicantownorder");

        // 第二层校验拉取订单到报销单次数的参数
        int reimburseCount = SystemParamterUtil.getloancheckparam(companyId,"reqbilltoreimbursecount");

        // 两个参数都开启才过滤
        if (ownOrderParam == 0||reimburseCount==0){
            // Filtering needs both the own-order parameter and the pull-count parameter to be
            // non-zero. If either is 0, the list is returned unchanged.
            return tripOrders;
        }

        // 单据上申请人
        Long applier = targetBill.getLong("applier_id");

        // Keeps only orders whose real traveler id equals the bill's applier, compared by
        // Long.equals. Orders for other travelers are dropped from the whole batch.
        return tripOrders.stream()
                .filter(object -> applier.equals(TripBusinessRelatDailyBusinessUtil.getRealUseOrderTravelerId(object)))
                .collect(Collectors.toList());
    }
    /**
     * 判断是否是日常类
     */
    private static boolean isDailyCtrlType(DynamicObject tripItem) {
        // Only the literal ctrltype "4" counts; a null item is not treated as daily-controlled.
        return tripItem != null && "4".equals(tripItem.getString("ctrltype"));
    }

    /**
     * Returns the first yyyy-MM-dd-shaped substring of usetime for vehicle orders with operation
     * type "3", and "" for every other order. For example, a usetime starting with a date and then
     * a time returns just the date part.
     */
    public static String getDateIfDailyCtrl(DynamicObject orderBill) {
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if ("er_vehiclebill".equals(orderFormId)) {
            if ("3".equals(orderBill.getString("operationtype"))) {
                String userTime = orderBill.getString("usetime");
                if (StringUtils.isEmpty(userTime)) {
                    return "";
                }
                // find() rather than matches() accepts a date anywhere in the text, so a trailing
                // time does not stop the match.
                String regex = "\\d{4}-\\d{2}-\\d{2}";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(userTime);
                if (matcher.find()) {
                    return matcher.group(0);
                }
            }
        }
        return "";
    }


    /**
     * 按operationtype字段进行分组
     */
    public static Map<OrderGroupKey, List<DynamicObject>> groupByServicetypeAndDateAndStation(List<DynamicObject> orders, boolean enableStationCtrl, boolean enableDailyCtrl) {
        // Returns a new empty map for null or empty input, so callers can iterate the result
        // without a null check.
        if (orders == null || orders.isEmpty()) {
            return Maps.newHashMap();
        }
        // When station control is on, pickup orders are taken out of the caller's list itself
        // through removeIf, so the list passed in is changed.
        List<DynamicObject> stationOrders = null;
        if (enableStationCtrl) {
            // 找出接送订单，不需要参与分组
            stationOrders = orders.stream().filter(v -> isStationOrder(v,null)).collect(Collectors.toList());
            // 移除接送订单
            orders.removeIf(m -> isStationOrder(m,null));
        }
        // Orders with a null operation type are dropped. The others are keyed by operation type, a
        // false station flag and, under daily control, the usage date, so vehicle orders on
        // different days form separate groups.
        Map<OrderGroupKey, List<DynamicObject>> result = orders.stream().filter(v -> null != v.get("operationtype")).collect(Collectors.groupingBy(
                v -> new OrderGroupKey(v.getString("operationtype"), false, enableDailyCtrl ? getDateIfDailyCtrl(v) : ""),
                Collectors.mapping(v -> v, Collectors.toList())
        ));
        if (stationOrders != null && stationOrders.size() > 0) {
            // All pickup orders go into one group keyed ("3", true, "") whatever their dates. For
            // example, five orders where two are pickups and the other three share one operation
            // type and date give two groups.
            result.put(new OrderGroupKey("3", true, ""), stationOrders);
        }
        return result;
    }
    /*
    按字节截取字符串，保证不会出现乱码
     */
    private static String truncateByBytes(String str, int maxBytes) {
        // Returns null or empty input unchanged; otherwise the cut falls on a whole character.
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Counts UTF-8 bytes from the char value: 1 up to 0x7F, 2 up to 0x7FF, 3 above that. For
        // example, "ab" followed by one CJK character with maxBytes 4 reaches 5 on the third char
        // and returns "ab".
        int byteCount = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // 根据字符的Unicode编码判断占用的字节数
            if (c <= 0x7F) {
                byteCount++;
            } else if (c <= 0x7FF) {
                byteCount += 2;
            } else {
                byteCount += 3;
            } // 这里假设没有4字节的字符
            // The check runs after each char is added, so the char that overflows is excluded and
            // the result never exceeds maxBytes under this counting.
            if (byteCount > maxBytes) {
                return str.substring(0, i);
            }
        }
        return str;
    }

    /**
     * Only vehicle orders with vehicletype "1" and operation type "3" can be pickup orders; every
     * other order returns false.
     */
    public static boolean isStationOrder(DynamicObject orderBill, List<DynamicObject> orderEntry) {
        String orderFormId = orderBill.getDynamicObjectType().getName();
        if ("er_vehiclebill".equals(orderFormId)) {
            if ("1".equals(orderBill.getString("vehicletype"))) {
                if ("3".equals(orderBill.getString("operationtype"))) {
                    // 优先使用线程缓存中的接送标识，避免循环中频繁查库
                    Map<String, String> orderStationMap = (Map<String, String>) ThreadCache.get("orderentrystaionmap");
                    // When the thread cache holds the map, it decides alone: an order missing from
                    // it is false even if its address would match.
                    if (orderStationMap != null) {
                        return Objects.equals(orderStationMap.get(orderBill.getString("ordernum")), "1");
                    }
                    String departAddr = orderBill.getString("departaddress");
                    String arriveAddr = orderBill.getString("arriveaddress");
                    // Without the cache, an order is a pickup if either the departure or arrival
                    // address contains "机场" or "站".
                    if (StringUtils.isNotBlank(departAddr) && (departAddr.contains("机场") || departAddr.contains("站")) ||
                            StringUtils.isNotBlank(arriveAddr) && (arriveAddr.contains("机场") || arriveAddr.contains("站"))
                    ) {
                        // 出发或到达地址含机场、站的是接送订单
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Grouping key for groupByServicetypeAndDateAndStation. Two keys are equal only when operation
     * type, station flag and date string all match, and hashCode uses the same three values.
     */
    public static class OrderGroupKey {
        private final String operationType;
        private final boolean isStationOrder;
        /**
         * Empty string when daily control is off or no date was found, so such orders group only
         * by operation type and station flag.
         */
        private final String dateIfDailyCtrl; // 日常管控时的用车日期

        public OrderGroupKey(String operationType, boolean isStationOrder, String dateIfDailyCtrl) {
            this.operationType = operationType;
            this.isStationOrder = isStationOrder;
            this.dateIfDailyCtrl = dateIfDailyCtrl;
        }

        @Override
        public boolean equals(Object o) {
            // Uses exact class comparison rather than instanceof, so a subclass instance never
            // equals an OrderGroupKey.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OrderGroupKey that = (OrderGroupKey) o;
            return isStationOrder == that.isStationOrder && Objects.equals(operationType, that.operationType) && Objects.equals(dateIfDailyCtrl, that.dateIfDailyCtrl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operationType, isStationOrder, dateIfDailyCtrl);
        }

        @Override
        public String toString() {
            // Prints all three key parts; it changes nothing used for grouping.
            return "OrderGroupKey{" +
                    "operationType='" + operationType + '\'' +
                    ", isStationOrder=" + isStationOrder +
                    ", dateIfDailyCtrl='" + dateIfDailyCtrl + '\'' +
                    '}';
        }

        public boolean isStationOrder() {
            return isStationOrder;
        }

        public String getDateIfDailyCtrl() {
            return dateIfDailyCtrl;
        }
    }
}
