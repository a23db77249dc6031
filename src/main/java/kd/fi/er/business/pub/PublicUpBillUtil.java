/*
 * Query helpers for bills linked to a reimbursement. One builds the filter that limits which
 * upstream bills can be selected. The others use the BOTP tracker to find bills pushed down from a
 * source bill and keep those whose status is one of the in-progress codes. onWayTargetBills is the
 * shared step behind both boolean checks here and behind ContractUtil.checkHasOnWayBills.
 */
package kd.fi.er.business.pub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 报销单关联的上游单据（预付、代垫等）的查询条件
 */
public class PublicUpBillUtil {

    private PublicUpBillUtil() {
    }

    /**
     * 可关联的上游单据范围：申请人相同、公司相同、费用承担公司（字段 costCompanyField）相同；为空（或 0）的条件不加。
     * 三个条件都没有时为 null
     *
     * @param applierId        申请人
     * @param companyId        公司
     * @param costCompanyId    费用承担公司
     * @param costCompanyField 上游单据的费用承担公司字段
     */
    public static QFilter getPublicUpBillQfilter(Long applierId, Long companyId, Long costCompanyId,
            String costCompanyField) {
        // Starting from null lets and() take the first present condition as the base; e.g. with
        // only company 5 set, the result is just company = 5.
        QFilter filter = null;
        filter = and(filter, "applier", applierId);
        filter = and(filter, "company", companyId);
        filter = and(filter, costCompanyField, costCompanyId);
        return filter;
    }

    private static QFilter and(QFilter filter, String field, Long value) {
        // Null and 0 both mean "not set", so an id of 0 never becomes a condition.
        if (value == null || value == 0L) {
            return filter;
        }
        QFilter f = new QFilter(field, "=", value);
        return filter == null ? f : filter.and(f);
    }

    /** 在途（未审核完成）的单据状态：暂存、已提交、审核中、暂挂 */
    static final List<String> ON_WAY_STATUS = Arrays.asList("A", "B", "C", "D");

    /**
     * 立项单是否已下推生成在途（未审核完成）的对公报销单
     *
     * @param projectBillId 立项单id
     */
    public static boolean publicreimHasDownBill(Long projectBillId) {
        return !onWayTargetBills("er_applyprojectbill", new Long[]{projectBillId}, "er_publicreimbursebill").isEmpty();
    }

    /**
     * 单据是否已下推生成在途（未审核完成）的还款单
     *
     * @param srcEntity 单据标识
     * @param billId    单据id
     */
    public static boolean hasDownOnwayRepayBills(String srcEntity, Long billId) {
        return !onWayTargetBills(srcEntity, new Long[]{billId}, "er_repaymentbill").isEmpty();
    }

    /**
     * 源单下推生成的、在途（状态为暂存、已提交、审核中、暂挂）的目标单据id
     */
    static List<Long> onWayTargetBills(String srcEntity, Long[] srcBillIds, String targetEntity) {
        List<Long> onWay = new ArrayList<>();
        // The tracker returns target ids grouped by entity name. Only the requested target entity
        // is read, so other downstream types are ignored.
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(srcEntity, srcBillIds);
        Collection<Long> targetIds = targets.get(targetEntity);
        // No target ids means an early empty list, so no query is run with an empty in-list.
        if (targetIds == null || targetIds.isEmpty()) {
            return onWay;
        }
        // Filtering by both id and status drops targets whose status is outside the four
        // in-progress codes. The result follows the query's row order.
        for (DynamicObject bill : QueryServiceHelper.query(targetEntity, "id,billstatus",
                new QFilter[]{new QFilter("id", "in", targetIds), new QFilter("billstatus", "in", ON_WAY_STATUS)})) {
            onWay.add(bill.getLong("id"));
        }
        return onWay;
    }
}
