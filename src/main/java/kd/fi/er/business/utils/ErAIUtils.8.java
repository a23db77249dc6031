/*
 * Gathers lookups for reimbursement and travel flows. It counts the current user's bills that can
 * still be reimbursed, by category, and names the single category when only one has bills. It
 * decides from the company parameter of the user's main job, and from a whitelist, whether a trip
 * request is needed. It also turns a travel supplier and operation type into a control key.
 * getControlKey relies on two tables that getSupplierControlKeyMap and getSupplierDefalutMap
 * rebuild on every call. The only shared state is the fixed SUPPLIER_KEY_LIST and the class
 * logger.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * Holds only static members, so every helper can be called without creating or setting up an
 * instance.
 */
public class ErAIUtils {

    private static final Log logger = LogFactory.getLog(ErAIUtils.class);

    /**
     * 获取代报销单据数量
     *
     * @param userId 用户
     * @return 代报销单据数量
     */
    public static Map<String, Object> getNotReimburseCount(Long userId) {
        // The start time is taken before the six queries so the log at the end reports their
        // combined duration.
        long starttime = System.currentTimeMillis();
        ORM orm = ORM.create();
        // A bill counts as the user's when the user is its applier, its creator, or one of the ids
        // in the multi-valued projectower base data; this same filter is reused in every count
        // below.
        QFilter userFilter = new QFilter("applier", "=", userId);
        userFilter.or("creator", "=", userId)
                .or(new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(userId)));

        // 一年前时间
        QFilter timeFilter = new QFilter("createtime", ">", ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusYears(1)));
        // 费用申请单
        QFilter[] dailyApplybillFilter = new QFilter[]{QFilter.of("billstatus='E' and balanceamount>0"), userFilter, timeFilter};
        // Each count runs one query on its own entity, using its status and balance condition plus
        // the shared user filter and the one-year createtime filter.
        int dailyApplyBill_count = orm.count("fi.er.dailyapplybill", "er_dailyapplybill", dailyApplybillFilter);
        // 借款单
        QFilter[] dailyLoanbillFilter = new QFilter[]{QFilter.of("billstatus='G' and balanceamount>0"), userFilter, timeFilter};
        int dailyLoanBill_count = orm.count("fi.er.dailyloanbill", "er_dailyloanbill", dailyLoanbillFilter);
        // 合同台账单
        // 非框架 and 有剩余报销金额 or 框架
        QFilter contractbillQFilter = QFilter.of("balanceamount > 0 and frameworkcontract = ?", "0");
        QFilter frameworkcontractbillQFilter = QFilter.of("frameworkcontract = ?", "1");
        // Contract bills qualify when they are non-framework with a positive balance, or framework
        // with any balance; the two alternatives are joined before going into the array so they
        // stay grouped apart from the status, detailtype, user and time conditions.
        QFilter[] contractbillFilter = new QFilter[]{
                // 审核完成
                new QFilter("billstatus", "in", Lists.newArrayList('E', 'F')),
                // 过滤掉 非框架合同 并且 剩余额度为0 的数据
                contractbillQFilter.or(frameworkcontractbillQFilter),
                // 用于申请
                QFilter.of("detailtype = 'biztype_applybill'"), userFilter, timeFilter};
        int contractbill_count = orm.count("fi.er.contractbill", "er_contractbill", contractbillFilter);
        // 立项单
        QFilter[] applyprojectbillFilter = new QFilter[]{new QFilter("billstatus", "=", 'E'), QFilter.of("balanceamount > 0"), QFilter.of("detailtype = 'biztype_applybill'"), userFilter, timeFilter};
        int applyprojectbill_count = orm.count("fi.er.applyprojectbill", "er_applyprojectbill", applyprojectbillFilter);
        // 出差申请单（非借款）
        QFilter[] tripReqbillFilter = new QFilter[]{QFilter.of("isloan='0' and billstatus='E'"), userFilter, timeFilter};
        // This count and the next both read er_tripreqbill but split on isloan, so one trip
        // request is never counted in both.
        int auditTripReqBill_count = orm.count("fi.er.tripreqbill", "er_tripreqbill", tripReqbillFilter);
        // 出差借款申请单
        QFilter[] tripReqLoanbillFilter = new QFilter[]{QFilter.of("isloan='1' and billstatus='G' and balanceamount > 0"), userFilter, timeFilter};
        int loanTripReqBill_count = orm.count("fi.er.tripReqLoanbill", "er_tripreqbill", tripReqLoanbillFilter);

        logger.info(String.format("当前用户(%d)各类待报销的单据数据情况如下:"
                        + "费用申请单:%d,借款单:%d, 出差申请单:%d, 出差申请单借款单:%d,合同台账单:%d，立项单:%d",
                userId, dailyApplyBill_count, dailyLoanBill_count, auditTripReqBill_count, loanTripReqBill_count, contractbill_count, applyprojectbill_count)
        );

        // 总数
        long totalCount = dailyApplyBill_count + dailyLoanBill_count + contractbill_count + applyprojectbill_count + auditTripReqBill_count + loanTripReqBill_count;

        // The six category values are int counts boxed as Integer, while totalCount is boxed as
        // Long, so readers of the map must cast each one to match.
        Map<String, Object> countMap = new HashMap<>();
        countMap.put("dailyApplyCount", dailyApplyBill_count);
        countMap.put("dailyLoanCount", dailyLoanBill_count);
        countMap.put("tripReqCount", auditTripReqBill_count);
        countMap.put("loanTripReqCount", loanTripReqBill_count);
        countMap.put("applyprojectbillCount", applyprojectbill_count);
        countMap.put("contractbillCount", contractbill_count);
        countMap.put("totalCount", totalCount);
        // 只有一类待报销单据时返回其单据类型，否则为空
        if (dailyApplyBill_count > 0 && dailyLoanBill_count == 0 && auditTripReqBill_count == 0 && loanTripReqBill_count == 0 && applyprojectbill_count == 0 && contractbill_count == 0) {
            // billtype is set only when exactly one category has bills; for example, counts of
            // 2,0,0,0,0,0 give totalCount 2 and er_dailyapplybill.
            countMap.put("billtype", "er_dailyapplybill");
        } else if (dailyApplyBill_count == 0 && dailyLoanBill_count > 0 && auditTripReqBill_count == 0 && loanTripReqBill_count == 0 && applyprojectbill_count == 0 && contractbill_count == 0) {
            countMap.put("billtype", "er_dailyloanbill");
        } else if (dailyApplyBill_count == 0 && dailyLoanBill_count == 0 && auditTripReqBill_count == 0 && loanTripReqBill_count == 0 && applyprojectbill_count == 0 && contractbill_count > 0) {
            countMap.put("billtype", "er_contractbill");
        } else if (dailyApplyBill_count == 0 && dailyLoanBill_count == 0 && auditTripReqBill_count == 0 && loanTripReqBill_count == 0 && applyprojectbill_count > 0 && contractbill_count == 0) {
            countMap.put("billtype", "er_applyprojectbill");
        } else if (dailyApplyBill_count == 0 && dailyLoanBill_count == 0 && (auditTripReqBill_count > 0 || loanTripReqBill_count > 0) && applyprojectbill_count == 0 && contractbill_count == 0) {
            // The two trip counts share one form, so 1 plain and 3 loan trip requests with every
            // other count at 0 still give er_tripreqbill.
            countMap.put("billtype", "er_tripreqbill");
        } else {
            // An empty string covers both no bills and mixed categories, for example 1 apply bill
            // plus 1 loan bill.
            countMap.put("billtype", "");
        }

        logger.info("getNotReimburseCount data:耗时 {}ms", (System.currentTimeMillis() - starttime));
        return countMap;
    }

    /**
     * 是否需要申请出差申请单
     *
     * @return 是否需要
     */
    public static boolean isNeedTripReqBill() {
        // 获取当前用户
        // 获取主任职对应配置
        // 根据配置判断大模型中是否需要出差申请单
        Long userId = RequestContext.get().getCurrUserId();
        // The user record is read from cache by the id in the request context, and its entryentity
        // rows are the user's job entries.
        DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");

        // The main job is the first entry whose ispartjob is false; if there is none, the control
        // type stays "0" and the method returns false.
        Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();


        String tripReverseControlType = "0";
        if (mainJobOp.isPresent()) {
            // The company is resolved from the main job's department, and the trip control
            // parameter is then read for that company.
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
            tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
        }
        // 不预造，跳过,不需要预造
        if (org.apache.commons.lang3.StringUtils.equals(tripReverseControlType, "0")) {
            return false;
        } else if (org.apache.commons.lang3.StringUtils.equals(tripReverseControlType, "2")) {
            // A value of "2" always requires a trip request; any other value except "0" falls to
            // the whitelist query, where an enabled entry for the user means no request is needed.
            return true;
        } else {
            // 不在白名单中的用户需要出差申请单
            return !QueryServiceHelper.exists("er_businesswhitelist",
                    new QFilter[]{new QFilter("user", "=", userId),
                            new QFilter("enble", "=", Boolean.TRUE)});
        }
    }

    /**
     * 根据可控制产品、可控制产品分录，获取完整标识
     *
     * @param supplier      供应商
     * @param operationtype 业务类型
     * @return 标识
     */
    public static String getControlKey(String supplier, String operationtype) {
        // An unknown supplier, null included since a HashMap accepts a null key, leaves this empty
        // string as the result.
        String key = "";
        Map<String, String> supplierKeyMap = ErAIUtils.getSupplierControlKeyMap();

        // 供应商未定义时返回空标识
        if (supplierKeyMap.containsKey(supplier)) {
            // The key is the supplier's prefix, an underscore, then the operation type; a blank
            // type leaves a bare "prefix_" that matches no rename below and goes on to the default
            // check.
            key = supplierKeyMap.get(supplier) + "_" + (org.apache.commons.lang3.StringUtils.isBlank(operationtype) ? "" : operationtype);

            // These branches map composed keys to the control ids they stand for; for example,
            // prefix dtg with type plane gives dtg_plane and then dtg_plane_in.
            if ("dtg_plane".equals(key) || "dtg_hotel".equals(key)) {
                key += "_in";
            } else if ("travelnoone_plane".equals(key)) {
                key = "travelnoone_domair";
            } else if ("travelnoone_dinner".equals(key)) {
                key = "travelnoone_meal";
            } else if ("fj_plane".equals(key)) {
                key = "fj_domair";
            } else if ("fj_hotel".equals(key)) {
                key = "fj_domhotel";
            } else if ("qicheng_list".equals(key)) {
                key = "qicheng_domairorder";
            } else if ("qicheng_plane".equals(key)) {
                key = "qicheng_domair";
            } else if ("qicheng_hotel".equals(key)) {
                key = "qicheng_domhotel";
            } else if ("didi_hotel".equals(key)) {
                key = "didi_domhotel";
            } else if ("didi_plane".equals(key)) {
                key = "didi_domair";
            } else if ("corp_plane".equals(key)) {
                key = "corp_domair";
            } else if (key.contains("qym")) {
                // This matches any key containing "qym", so every operation type for that prefix
                // becomes qym_login.
                key = "qym_login";
            } else if ("tripbiz_plane".equals(key)) {
                key = "tripbiz_domair";
            }

            // 标识不可用时取供应商默认标识
            if (!alltripControlIds.contains(key)) {
                // When the composed key is not in alltripControlIds, the supplier's entry in the
                // default map is used instead, and a missing or blank default gives "".
                Map<String, String> supplierDefalutMap = ErAIUtils.getSupplierDefalutMap();
                key = org.apache.commons.lang3.StringUtils.isBlank(supplierDefalutMap.get(supplier)) ? "" : supplierDefalutMap.get(supplier);
            }
        }
        return key;
    }

    /**
     * 供应商、业务品牌标识 map
     *
     * @return map
     */
    public static Map<String, String> getSupplierControlKeyMap() {
        // A new map is built on every call, so a caller that changes it affects no other caller.
        Map<String, String> controlMap = new HashMap<>(11);
        controlMap.put("CHAILVYIHAO", "travelnoone");
        controlMap.put("DIDI", "didi");
        controlMap.put("XIECHENG", "corp");
        controlMap.put("TONGCHENG", "dtg");
        controlMap.put("ALI", "ali");
        controlMap.put("QICHENG", "qicheng");
        controlMap.put("MEIYA", "meiya");
        controlMap.put("MEITUAN_NEW", "mt");
        controlMap.put("FANJIA", "fj");
        controlMap.put("GAODE", "gaode");
        controlMap.put("ALIQIYEMA", "qym");
        controlMap.put("TripBiz", "tripbiz");
        return controlMap;
    }

    /**
     * Arrays.asList gives a fixed-size list. add and remove throw UnsupportedOperationException,
     * while set writes into this shared instance.
     */
    private static final List<String> SUPPLIER_KEY_LIST = Arrays.asList(
            "CHAILVYIHAO",
            "DIDI",
            "XIECHENG",
            "TONGCHENG",
            "ALI",
            "QICHENG",
            "MEIYA",
            "MEITUAN_NEW",
            "FANJIA",
            "GAODE",
            "ALIQIYEMA");

    /**
     * 可控制的产品品牌标识 List
     *
     * @return list
     */
    public static List<String> getSupplierKeyList() {
        // The shared list is returned without copying, so a set call by one caller changes what
        // every later caller sees.
        return SUPPLIER_KEY_LIST;
    }

    /**
     * 供应商  默认控件标识
     *
     * @return map
     */
    public static Map<String, String> getSupplierDefalutMap() {
        // This map is keyed by the Supplier enum's getValue strings and gives each supplier's
        // fallback control key for getControlKey.
        Map<String, String> supplierDefalutMap = new HashMap<>(10);
        supplierDefalutMap.put(Supplier.CHAILVYIHAO.getValue(), "travelnoone_home");
        supplierDefalutMap.put(Supplier.XIECHENG.getValue(), "corp_home");
        supplierDefalutMap.put(Supplier.DIDI.getValue(), "didi_home");
        supplierDefalutMap.put(Supplier.GAODE.getValue(), "gaode_car");
        supplierDefalutMap.put(Supplier.TONGCHENG.getValue(), "dtg_home");
        supplierDefalutMap.put(Supplier.ALI.getValue(), "ali_home");
        supplierDefalutMap.put(Supplier.QICHENG.getValue(), "qicheng_home");
        supplierDefalutMap.put(Supplier.MEIYA.getValue(), "meiya_home");
        supplierDefalutMap.put(Supplier.MEITUAN_NEW.getValue(), "mt_dinner");
        supplierDefalutMap.put(Supplier.FANJIA.getValue(), "fj_home");
        supplierDefalutMap.put(Supplier.ALIQIYEMA.getValue(), "qym_login");
        return supplierDefalutMap;
    }

    /**
     * 需要代报销的信息 Map
     */
    @Deprecated
    public static Map<String, Object> getNotReimburseDataMap(Long userId){
        // Always returns a new empty map whatever userId is passed, so the argument has no effect.
        return new HashMap<>(0);
    }


    public static void pushReimView(List<Long> srcBillIds, String srcBilltype, String targetBilltype, IFormView view) {
        // Passes a new empty HashMap as the fifth argument, so callers with no extra parameters
        // need not build one.
        pushReimView(srcBillIds, srcBilltype, targetBilltype, view, new HashMap());
    }
}
