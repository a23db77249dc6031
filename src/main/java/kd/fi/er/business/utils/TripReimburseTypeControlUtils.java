/*
 * Checks, for a set of selected travel requests, whether they span more than one company and which
 * reimbursement form they push down to. Both public methods look up domestic er_tripreqbill and
 * international er_tripreqbill_inter by the same ids, since one selection may mix the two.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出差申请单下推差旅报销单时的控制：所选申请单的公司是否一致、下推到国内还是国际的报销单
 */
public class TripReimburseTypeControlUtils {

    private static final String TRIP_REQ = "er_tripreqbill";
    private static final String TRIP_REQ_INTER = "er_tripreqbill_inter";

    private TripReimburseTypeControlUtils() {
    }

    /**
     * 所选出差申请单的公司校验：申请单的公司不止一个（不一致）时为 true，此时调用方拒绝这次选择；
     * 只有一张或公司都相同时为 false
     *
     * @param reqBillIds 出差申请单id（国内或国际）
     */
    public static boolean companyIsSame(List<Long> reqBillIds) {
        Set<Long> companies = new HashSet<>();
        for (DynamicObject bill : query(reqBillIds)) {
            // Rows of both forms fall into one set, so a domestic and an international request of
            // the same company still give false.
            companies.add(bill.getLong("company"));
        }
        // A null or empty id list yields no rows and therefore false.
        return companies.size() > 1;
    }

    /**
     * 出差申请单下推的差旅报销单表单：所选申请单中有国际出差申请单（er_tripreqbill_inter）时为国际（卡片式）
     * 报销单 er_tripreimburse_cardgrid，否则为 er_tripreimbursebill；移动端为对应表单加 _mob
     *
     * @param reqBillIds 出差申请单id
     * @param isMobile   是否移动端
     */
    public static String getTripReqBillReimType(List<Long> reqBillIds, boolean isMobile) {
        // A null or empty list skips the query and yields the domestic form; one international id
        // among many makes the whole push international.
        boolean inter = reqBillIds != null && !reqBillIds.isEmpty()
                && QueryServiceHelper.exists(TRIP_REQ_INTER, new QFilter[]{new QFilter("id", "in", reqBillIds)});
        String formId = inter ? "er_tripreimburse_cardgrid" : "er_tripreimbursebill";
        return isMobile ? formId + "_mob" : formId;
    }

    private static List<DynamicObject> query(List<Long> reqBillIds) {
        List<DynamicObject> bills = new ArrayList<>();
        if (reqBillIds == null || reqBillIds.isEmpty()) {
            return bills;
        }
        QFilter[] filters = {new QFilter("id", "in", reqBillIds)};
        // Both forms are queried with the same id filter and the rows appended, domestic first;
        // ids not found in a form simply add nothing.
        bills.addAll(QueryServiceHelper.query(TRIP_REQ, "id,company", filters));
        bills.addAll(QueryServiceHelper.query(TRIP_REQ_INTER, "id,company", filters));
        return bills;
    }
}
