/*
 * Builds the workbench "my bills" result by querying each bill entity listed in BillAppEnum with
 * one shared filter: the user is applier or creator, and the status is in the set chosen from the
 * JSON parameter. Counts are summed across all entities, and rows are turned into plain maps only
 * when the caller asks for the list.
 */
package kd.fi.er.business.workbenches;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.enums.BillAppEnum;
import kd.fi.er.common.enums.MyBillQueryTypeEnum;

/**
 * 工作台"我的单据"：当前人员作为申请人或创建人的费用单据（BillAppEnum 列出的单据）
 */
public class WorkBenchesMyBillUtil {

    private WorkBenchesMyBillUtil() {
    }

    /**
     * 我的单据。待处理（UNDOLIST）为未审核完成的单据：查询参数 status 为 "1" 时只取暂存（A），
     * 为 "2" 时只取审批中（B、C、D），没有时取全部（A 到 D）
     *
     * @param view      发起查询的页面
     * @param userId    人员
     * @param params    查询参数（JSON）
     * @param type      查询类型
     * @param countOnly 是否只要数量
     * @return total 为单据数量；countOnly 为 false 时 list 为单据（entityId、id、billno、billstatus）
     */
    public static Map<String, Object> getMyBillList(IFormView view, Long userId, String params,
            MyBillQueryTypeEnum type, boolean countOnly) {
        // A null or blank params string becomes an empty object, so status is null and all four
        // statuses are used; text that is not JSON makes JSON.parseObject throw.
        JSONObject query = params == null || params.trim().isEmpty() ? new JSONObject() : JSON.parseObject(params);
        String status = query.getString("status");
        // Any status other than "1" or "2", such as "3", falls back to all four statuses.
        List<String> statuses = "1".equals(status) ? Arrays.asList("A")
                : "2".equals(status) ? Arrays.asList("B", "C", "D") : Arrays.asList("A", "B", "C", "D");
        // The two conditions are ORed in one filter, so a bill where the user is both applier and
        // creator is counted once.
        QFilter mine = new QFilter("applier", "=", userId).or(new QFilter("creator", "=", userId));
        List<Map<String, Object>> list = new ArrayList<>();
        int total = 0;
        for (BillAppEnum bill : BillAppEnum.values()) {
            // One query runs per entity; countOnly still fetches the rows and only skips building
            // the maps.
            for (DynamicObject row : QueryServiceHelper.query(bill.getEntityId(), "id,billno,billstatus",
                    new QFilter[]{mine, new QFilter("billstatus", "in", statuses)})) {
                total++;
                if (!countOnly) {
                    Map<String, Object> item = new HashMap<>(4);
                    item.put("entityId", bill.getEntityId());
                    item.put("id", row.get("id"));
                    item.put("billno", row.getString("billno"));
                    item.put("billstatus", row.getString("billstatus"));
                    list.add(item);
                }
            }
        }
        // The list key is absent, not empty, when countOnly is true.
        Map<String, Object> result = new HashMap<>(2);
        result.put("total", total);
        if (!countOnly) {
            result.put("list", list);
        }
        return result;
    }
}
