/*
 * Runs read-only lookups not tied to one bill entity. queryAppliers resolves a bill type and
 * department, using a default type and the caller's main department when either is missing. It
 * combines that department's applicant permission filter with an optional keyword and loads at
 * most 20 users, each with departments and company ids. queryProcessInfo loads a bill, rejects
 * four status codes and reads its workflow records to pick the current and next pending approval
 * nodes.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 公共查询服务。
 * 通用查询能力，不依赖特定单据实体。
 */
public class CommonQueryService {

    private static final Log logger = LogFactory.getLog(CommonQueryService.class);

    /**
     * This bill type is used for the permission filter whenever billtype is blank.
     */
    private static final String DEFAULT_BILLTYPE = "er_tripreqbill_inter";
    /**
     * The cap goes straight into the load call, so only this many users are read and returned;
     * there is no sort, so which users make the cut is not defined here.
     */
    private static final int MAX_RESULT = 20;

    /**
     * 查询可选申请人列表。
     *
     * @param keyword  搜索关键字（姓名或工号关键字，支持模糊匹配；为空时不按关键字过滤）
     * @param billtype 单据类型标识（用于权限过滤）
     * @param deptId   部门 ID（为空时取当前用户主部门）
     * @return 申请人列表（id/name/number/phone/departments），最多 20 条
     */
    public List<Map<String, Object>> queryAppliers(String keyword, String billtype, Long deptId) {
        if (StringUtils.isBlank(billtype)) {
            billtype = DEFAULT_BILLTYPE;
        }
        Long curUserId = CommonServiceHelper.getCurrentUserID();
        if (deptId == null || deptId == 0L) {
            // getMainDeptId gives 0 when the user is not found or has no non-part-time entry, and
            // that 0 then goes to the permission filter.
            deptId = getMainDeptId(curUserId);
        }

        logger.info("queryAppliers: curUser={}, dept={}, keyword={}", curUserId, deptId, keyword);

        // 获取权限过滤条件
        QFilter permFilter = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype);

        // 叠加搜索关键字
        QFilter finalFilter = permFilter;
        if (StringUtils.isNotBlank(keyword)) {
            // The keyword matches name or number, so "12" finds a user whose name or whose number
            // contains 12.
            QFilter keywordFilter = new QFilter("name", "like", "%" + keyword + "%")
                    .or(new QFilter("number", "like", "%" + keyword + "%"));
            finalFilter = finalFilter.and(keywordFilter);
        }

        // 单次查询，带 maxResult 限制，避免全量加载
        DynamicObject[] users = BusinessDataServiceHelper.load(
                "bos_user",
                "id,name,number,phone,entryentity,entryentity.dpt,entryentity.dpt.name,entryentity.ispartjob,entryentity.position",
                new QFilter[]{finalFilter},
                null,  // sort
                MAX_RESULT);

        return buildApplierResult(users);
    }

    /**
     * 获取用户的主部门 ID。
     */
    private Long getMainDeptId(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user == null) return 0L;
        // The main department is the first non-part-time entry in the user's entry order; later
        // non-part-time entries are never considered.
        return user.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> !e.getBoolean("ispartjob"))
                .map(e -> ErCommonUtils.getPk(e.getDynamicObject("dpt")))
                .findFirst()
                .orElse(0L);
    }

    /**
     * 构建申请人列表结果。
     */
    private List<Map<String, Object>> buildApplierResult(DynamicObject[] users) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (users == null) return result;

        for (DynamicObject user : users) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("id", String.valueOf(user.getPkValue()));
            item.put("name", user.getString("name"));
            item.put("number", user.getString("number"));
            item.put("phone", user.getString("phone"));

            List<Map<String, Object>> depts = new ArrayList<>();
            DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    DynamicObject dpt = entry.getDynamicObject("dpt");
                    if (dpt == null) continue;
                    Map<String, Object> deptInfo = new HashMap<>(8);
                    deptInfo.put("deptId", String.valueOf(dpt.getPkValue()));
                    deptInfo.put("deptName", dpt.getString("name"));
                    deptInfo.put("isPartJob", entry.getBoolean("ispartjob"));
                    deptInfo.put("position", entry.getString("position"));

                    // The company is resolved once for each department entry, so a user with three
                    // departments costs three lookups.
                    Long cId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(dpt));
                    deptInfo.put("companyId", String.valueOf(cId));

                    depts.add(deptInfo);
                }
            }

            item.put("departments", depts);
            result.add(item);
        }

        return result;
    }

    /**
     * 查询单据的审批流程详情，返回当前节点和下一节点的信息。
     *
     * @param formId 单据类型标识
     * @param id  单据内码
     * @return 审批流程详情，包含当前节点和下一节点信息
     */
    public Map<String, Object> queryProcessInfo(String formId, Long id) {
        Map<String, Object> result = new HashMap<>(8);

        // 校验单据存在
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, formId);
        if (bill == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "bill not found: " + id);
            return result;
        }

        String billStatus = bill.getString("billstatus");
        if (StringUtils.equalsAny(billStatus, "A", "D", "H", "I")) {
            result.put("success", Boolean.FALSE);
            result.put("message", "bill is not in approval process, billstatus=" + billStatus);
            return result;
        }

        // 查询审批节点
        List<Map<String, Object>> processDetail =
                WorkflowServiceHelper.getProcessWindowRecords(String.valueOf(id));

        if (processDetail == null || processDetail.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "no process info found for bill: " + id);
            return result;
        }

        // 解析当前节点：第一个 executed=false 的节点即为当前待办
        Map<String, Object> currentNode = null;
        Map<String, Object> nextNode = null;
        // The first unexecuted record becomes the current node and the second becomes the next
        // node. For example, executed flags [true, false, false, false] give records 2 and 3. With
        // only one unexecuted record, nextNode stays null, and records whose executed is null are
        // skipped.
        for (Map<String, Object> node : processDetail) {
            Boolean executed = (Boolean) node.get("executed");
            if (executed != null && !executed) {
                if (currentNode == null) {
                    currentNode = buildNodeInfo(node);
                } else {
                    nextNode = buildNodeInfo(node);
                    break;
                }
            }
        }

        result.put("success", Boolean.TRUE);
        result.put("billId", String.valueOf(id));
        result.put("billNo", bill.getString("billno"));
        result.put("billStatus", billStatus);
        result.put("currentNode", currentNode);
        result.put("nextNode", nextNode);
        return result;
    }

    /**
     * 从审批记录构建节点信息。
     */
    private Map<String, Object> buildNodeInfo(Map<String, Object> node) {
        // Only the node name and assignee name are copied from the workflow record.
        Map<String, Object> info = new HashMap<>(4);
        info.put("nodeName", node.get("nodeName"));
        info.put("assigneeName", node.get("assigneeName"));
        return info;
    }

}
