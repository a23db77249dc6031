/*
 * Decides which people the traveler lookup offers on trip reimbursement and trip request bills,
 * resets travelers to the applicant, and counts a bill's planned trip days. getF7FilterInfo
 * registers a listener that runs each time the lookup opens. The listener reads the company's
 * parameters, can narrow the choices to travelers from linked request bills, then applies an
 * organization-range filter. getTravelerF7QFilter builds the same range filter as a standalone
 * QFilter. calPlanDaycount collects trip entry dates and passes them to getPlayDays, which counts
 * days in one of two modes chosen by a config switch.
 */
package kd.fi.er.business.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.sdk.annotation.SdkDeprecated;

/**
* 描述: 差旅报销单/申请单 出差人选项的一些处理
*
*/
public class TripBillTravelerUtils {
    private static final Log logger = LogFactory.getLog(TripBillTravelerUtils.class);

    /**
     * 出差人选项添加过滤事件
     *
     * @param defComp  默认公司
     * @param defBaseDept1 默认归属部门
     */
    public static void getF7FilterInfo(DynamicObject defComp, DynamicObject defBaseDept1, BasedataEdit travelerF7) {
        // The lambda captures defComp and defBaseDept1 when it is registered, so every later
        // opening uses those values; a changed company needs a fresh registration.
        travelerF7.addBeforeF7SelectListener(listener -> {

            // With no company nothing is changed, and the lookup opens with whatever filters it
            // already had.
            if (defComp != null) {
                boolean travelersrelationtripreq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(defComp), "travelersrelationtripreq");

                ListShowParameter list = (ListShowParameter) listener.getFormShowParameter();
                IFormView view = travelerF7.getView();
                // A lookup hosted in a child form, other than the er_tripreimbill_grid form, reads
                // the entity id and entries from the parent view instead.
                if (view.getParentView() != null && !"er_tripreimbill_grid".equals(view.getFormShowParameter().getFormId())) {
                    view = view.getParentView();
                }

                // Narrowing to linked travelers happens only when the company parameter is on and
                // the bill is a trip reimbursement bill.
                if (travelersrelationtripreq && ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                    // 获取关联申请单中的出差人，作为过滤条件
                    Set<Object> longSet = new HashSet<>();

                    // The getProperty check skips bill types that lack this entry, so
                    // getEntryEntity is only called on an existing entry; each writeoffapply row
                    // adds the keys of its applytravelers.
                    if (view.getModel().getProperty("writeoffapply") != null && !view.getModel().getEntryEntity("writeoffapply").isEmpty()) {
                        DynamicObjectCollection writeoffapply = (DynamicObjectCollection) view.getModel().getEntryEntity("writeoffapply");
                        for (DynamicObject loan : writeoffapply) {
                            DynamicObjectCollection applytravelers = loan.getDynamicObjectCollection("applytravelers");
                            for (DynamicObject applyTraveler : applytravelers) {
                                longSet.add((Long) ErCommonUtils.getPk(applyTraveler.getDynamicObject("fbasedataid")));
                            }
                        }
                    }
                    if(view.getModel().getProperty("clearloanentry") != null && !view.getModel().getEntryEntity("clearloanentry").isEmpty()){
                        DynamicObjectCollection clearloanentry = (DynamicObjectCollection) view.getModel().getEntryEntity("clearloanentry");
                        // Only rows whose source bill type is er_tripreqbill contribute ids; rows
                        // from other sources are ignored.
                        HashSet<Long> applyIdSet = new HashSet<>();
                        for (DynamicObject clearEntry : clearloanentry) {
                            if ("er_tripreqbill".equals(clearEntry.getString("srcbilltype"))) {
                                applyIdSet.add(clearEntry.getLong("loanbillid"));
                            }
                        }
                        // Only the tripentry.travelers field is loaded, which is all the traveler
                        // keys need.
                        DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill",
                                "tripentry.travelers",
                                new QFilter[]{new QFilter("id", "in", applyIdSet)});
                        for (DynamicObject reqBill : reqBills) {
                            DynamicObjectCollection tripentry = reqBill.getDynamicObjectCollection("tripentry");
                            if (null != tripentry) {
                                for (DynamicObject entry : tripentry) {
                                    DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
                                    // Trip rows without a travelers collection are skipped rather
                                    // than failing.
                                    if(null == travelers){ continue; }
                                    for (DynamicObject traveler : travelers) {
                                        longSet.add((Long)ErCommonUtils.getPk(traveler.getDynamicObject("fbasedataid")));
                                    }
                                }
                            }
                        }
                    }
                    // Any null key is dropped so that it does not end up in the id filter.
                    longSet.remove(null);
                    //添加过滤条件
                    if (!longSet.isEmpty()) {
                        //清除前面默认添加的过滤条件
                        list.getListFilterParameter().setQFilters(new ArrayList<>());
                        list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", longSet));
                    }
                }

                // The range parameter picks the candidate pool. With 1, it is departments under
                // the default company. With 2, it is departments under the default root
                // organization. Any other value gives the default department only. Every branch
                // also requires enable = true.
                int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(defComp));
                Long viewType = 1L;
                switch (multravelersrange) {
                    case 1:
                        //公司参数
                        List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
                                viewType, Collections.singletonList(ErCommonUtils.getPk(defComp)), true);
                        list.getListFilterParameter().setFilter(new QFilter("entryentity.dpt.id", "in", allOrgList)
                                .and(new QFilter("enable", "=", Boolean.TRUE)));
                        break;

                    case 2:
                        //集团参数
                        long rootOrgId = OrgRootOrgUtil.getDefaultRootOrgId(1L);
                        allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
                                viewType, Collections.singletonList(rootOrgId), true);
                        list.getListFilterParameter().setFilter(new QFilter("entryentity.dpt.id", "in", allOrgList)
                                .and(new QFilter("enable", "=", Boolean.TRUE)));
                        break;

                    default:
                        //本部门
                        list.getListFilterParameter().setFilter(QFilter.of("entryentity.dpt.id=?", defBaseDept1.get("id"))
                                .and(new QFilter("enable", "=", Boolean.TRUE)));
                        break;
                }

                // 设置初始的公司和部门
                if (multravelersrange == 0 || multravelersrange == 1) {
                    Long id = ErCommonUtils.getPk(defBaseDept1);
                    if (multravelersrange == 1) {
                        id = ErCommonUtils.getPk(defComp);
                    }
                    listener.getFormShowParameter().setCustomParam("initRootOrgId", id);
                    listener.getFormShowParameter().setCustomParam("initOrgId", id);
                }
                // 包含所有下级组织
                list.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                logger.info("获取当前单据的多出差人选择范围参数:" + list.getListFilterParameter().getQFilters().toString());
            }

        });
    }

    /**
     * 返回出差人选项的 QFilter
     * @param defBaseDept1 行政组织
     */
    public static QFilter getTravelerF7QFilter(DynamicObject defComp,DynamicObject defBaseDept1)
    {
        // Uses the same range switch as the lookup listener but skips the linked-request narrowing
        // and touches no form. The result is the range filter AND enable = true.
        int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(defComp));
        final QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter deptQFilter = null;
        Long viewType = 1L;
        switch (multravelersrange)
        {
            case 1:
                //公司参数
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
                        viewType, Collections.singletonList(ErCommonUtils.getPk(defComp)),true);
                deptQFilter = new QFilter("entryentity.dpt.id","in",allOrgList);
                break;

            case 2:
                //集团参数
                long rootOrgId = OrgRootOrgUtil.getDefaultRootOrgId(1L);
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(
                        viewType, Collections.singletonList(rootOrgId), true);
                deptQFilter = new QFilter("entryentity.dpt.id","in",allOrgList);
                break;

            default:
                //本部门
                deptQFilter = QFilter.of("entryentity.dpt.id=?", defBaseDept1.get("id"));
        }
        return deptQFilter.and(enableQFilter);
    }

    /**
     * 将各行程分录及非月结明细分录的出差人重置为申请人（国际申请单除外）
     *
     * @param model
     */
    @SdkDeprecated
    public static void initGetTravelerDefaultValue(IDataModel model) {
        // International request bills keep their travelers unchanged.
        if (ErEntityTypeUtils.isTripReqBillInter(model.getDataEntityType().getName())) {
            return;
        }

        // A one-element array makes the applicant the only value of the multi-select traveler
        // fields.
        Long[] applierIds = {ErCommonUtils.getPk(model.getValue("applier"))};
        DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (int i = 0; i < tripEntrys.size(); i++) {
            DynamicObject tripEntry = (DynamicObject) tripEntrys.get(i);
            DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
            // The collection is cleared first so that setValue leaves the applicant alone, not the
            // applicant added to the old travelers.
            travelers.clear();
            // The row index i ties the value to the trip row currently being visited.
            model.setValue("travelers", applierIds, i);
            if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())
                    || ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntityType().getName())) {
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entrys.size(); j++) {
                    DynamicObject detailEntry = (DynamicObject) entrys.get(j);
                    String settleType = detailEntry.getString("settlementtype");
                    // Detail rows with monthly settlement keep their travelers; all other
                    // settlement types are reset.
                    if (!ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settleType)) {
                        DynamicObjectCollection entryTravelers = detailEntry.getDynamicObjectCollection("trip2travelers");
                        entryTravelers.clear();
                        // j is the detail row inside trip row i.
                        model.setValue("trip2travelers", applierIds, j, i);
                    }
                }
            }
        }
    }

    /**
     * 判断是否需要重置行程分录上的出差人信息
     *
     * @param oldCompanyId 公司旧值
     * @param newCompanyId 公司新值
     */
    public static boolean needRecoverTravels(Long oldCompanyId, Long newCompanyId) {
        // The parameter is read for the new company, and oldCompanyId must be non-null because
        // equals is called on it. Range 0 always resets. Range 1 resets for a move from company
        // 100 to 200 but not when the id stays 100. Range 2 never resets.
        int multravelersrange = SystemParamterUtil.getMulTravelersRange(newCompanyId);
        // 重置行程行的出差人信息
        return (0 == multravelersrange || (!oldCompanyId.equals(newCompanyId) && 2 != multravelersrange));
    }

    /**
     * The format-then-parse round trip drops the time of day, so day differences below compare
     * midnights. If it fails, the original date with its time is returned.
     */
    private static Date getShortDate(Date date) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String format = sdf.format(date);
            Date parse = sdf.parse(format);
            return parse;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return date;

    }

    /*
     * 总天数去重判断
     */
    @SdkDeprecated
    public static int getPlayDays(List<Date> startdateList, List<Date> enddateList, DynamicObjectCollection tripEntrys) {
        return getPlayDays(startdateList, enddateList, (List<DynamicObject>) tripEntrys);
    }

    public static int getPlayDays(List<Date> startdateList, List<Date> enddateList, List<DynamicObject> tripEntrys) {
        // If either list is null, the count is 0. Distinct mode reads only tripEntrys and the
        // other mode reads only the two lists.
        if (startdateList != null && enddateList != null) {
            int result = 0;
            // A config value of exactly "true" turns on overlap removal; any other value, or none,
            // uses the consecutive-row mode.
            if ("true".equals(ErStdConfig.get("tripreqbill_days_distinct"))) {
                // Rows missing either date are dropped, and the rest are sorted by start. Trips
                // 1-3, 3-5, 4-8 and 10-10 give 3, then 2 (a shared day is not counted twice), then
                // 3 (only the part past day 5), then 1, for a total of 9.
                List<DynamicObject> collect = tripEntrys.stream().
                        filter(it -> it.getDate("startdate") != null && it.getDate("enddate") != null).
                        sorted(Comparator.comparing(o -> o.getDate("startdate")))
                        .collect(Collectors.toList());

                Date endDate = null;
                for (DynamicObject item : collect) {
                    Date endate = getShortDate(item.getDate("enddate"));
                    Date startDate = getShortDate(item.getDate("startdate"));

                    if (endDate == null) {
                        // Inclusive day count: a trip that starts and ends on the same day counts
                        // as 1.
                        result += (int) ((endate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
                        endDate = endate;
                    } else if (startDate.after(endDate)) {
                        result += (int) ((endate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
                        endDate = endate;
                    } else if (startDate.equals(endDate)) {
                        //相同日期的不用加一
                        result += (int) ((endate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24));
                        endDate = endate;
                    } else if (startDate.before(endDate)) {
                        // A trip that lies wholly inside the span already counted adds nothing,
                        // and endDate never moves backwards.
                        result += endDate.compareTo(endate) >= 0 ? 0 :
                                (int) ((endate.getTime() - endDate.getTime()) / (1000 * 60 * 60 * 24));
                        endDate = endDate.compareTo(endate) >= 0 ? endDate : endate;
                    }
                }
            } else {
                // Rows are taken in list order, and rows beyond the shorter list are ignored. A
                // row is merged with following rows whose start equals the previous end. [1-3,
                // 3-5, 7-7] gives 5 + 1 = 6, but overlapping rows that are not joined end to start
                // are counted separately: [1-5, 2-3] gives 5 + 2 = 7.
                int rowSize = Math.min(startdateList.size(), enddateList.size());
                for (int index = 0; index < rowSize; ) {
                    Date start = startdateList.get(index);
                    Date end = enddateList.get(index);
                    // 首尾相接的行程合并计算
                    while (index < rowSize - 1 && startdateList.get(index + 1).
                            compareTo(enddateList.get(index)) == 0) {
                        // The pre-increment moves index onto the merged row, so its end becomes
                        // the end of the span.
                        end = enddateList.get(++index);
                    }
                    // Moves past the last merged row, so the next span starts on a new row.
                    index++;
                    result += (int) ((end.getTime() - start.getTime()) / (1000 * 60 * 60 * 24)) + 1;
                }
            }
            return result;
        } else {
            return 0;
        }
    }

    /**
     * This overload ignores its arguments and always returns 0.
     */
    @Deprecated
    public static int getPlayDays(List<Date> startdateList, List<Date> enddateList) {
        return 0;
    }


    /**
     * Cancelled rows are excluded only on international request bills. If any remaining row lacks
     * a start or end date, the result is 0 without counting, which also keeps null dates out of
     * getPlayDays. An empty entry yields 0.
     */
    public static int calPlanDaycount(DynamicObject bill) {
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("tripentry");

        boolean isInterReq = ErEntityTypeUtils.isTripReqBillInter(bill.getDynamicObjectType().getName());
        List<DynamicObject> tripEntrys = entry;
        //排除掉取消的行程分录
        if (isInterReq) {
            tripEntrys = entry.stream().filter(m -> !m.getBoolean("tripcancel")).collect(Collectors.toList());
        }

        List<Date> startdateList = tripEntrys.stream().
                map(tripEntry -> tripEntry.getDate("startdate")).collect(Collectors.toList());
        List<Date> enddateList = tripEntrys.stream().
                map(tripEntry -> tripEntry.getDate("enddate")).collect(Collectors.toList());
        int planDays = 0;
        if (!startdateList.contains(null) && !enddateList.contains(null)) {
            planDays = getPlayDays(startdateList, enddateList, tripEntrys);
        }
        return planDays;
    }


}
