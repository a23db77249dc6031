/*
 * Changes the applicant on an expense bill and reports only the field values that changed as a
 * result, and lists the people the current user may choose as applicant. changeApplier gets a form
 * view, either created and loaded by bill id or taken from the session by page id. It checks that
 * the new applicant is in the selectable range for the bill's org and form, snapshots the head and
 * entries, calls doChangeApplier, snapshots again and diffs the two. querySelectableAppliers
 * filters enabled users by the current user's consignor set and by an optional id, name or number.
 * When departments are wanted, each user's departments can be ranked by how often they appear on
 * that applier's bills from the past year.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;
import kd.fi.er.business.servicehelper.ChangeApplierServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.EntrustReimburseUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * <h1>变更申请人 OpenAPI 服务类</h1>
 *
 * <p>通过 {@link ChangeApplierServiceHelper#doChangeApplier} 变更申请人，</p>
 * <p>同时返回变更后被自动变更的字段值（差异化输出）。</p>
 */
public class ChangeApplierOpenApiService {

    private static final Log logger = LogFactory.getLog(ChangeApplierOpenApiService.class);

    /**
     * 变更申请人，返回变更后被自动变更的字段值
     *
     * @param reqModel 请求模型（billId / pageId + formId + newApplierId + deptId）
     * @return 变更结果，含 success、message、changedValues（head + entries）
     */
    public Map<String, Object> changeApplier(ChangeApplierReqModel reqModel) {
        Long billId = reqModel.getBillId();
        String pageId = reqModel.getPageId();
        String formId = reqModel.getFormId();
        Long newApplierId = reqModel.getNewApplierId();
        Long deptId = reqModel.getDeptId();

        // The result map always holds "success"; a failure adds "message" instead of throwing,
        // because every exception is caught below, and a success adds "changedValues".
        Map<String, Object> result = new HashMap<>(4);
        IFormView view = null;
        // Only a view created here by bill id is closed in finally; a view taken from the session
        // by page id is left open.
        boolean needClose = false;

        try {
            // 1. 获取 view：优先 billId，次选 pageId
            if (billId != null && billId != 0L) {
                // A non-zero billId wins, so pageId is ignored whenever billId is given; a null or
                // zero billId falls through to the page lookup.
                view = ErAIUtils.createView(formId, null);
                // 确保数据已加载到 model
                ErAIUtils.getModel(view, billId);
                needClose = true;
            } else if (StringUtils.isNotEmpty(pageId)) {
                view = SessionManager.getCurrent().getView(pageId);
            }

            // Reached when billId is null or 0 and pageId is empty, or when the session has no
            // view for that pageId.
            if (view == null) {
                result.put("success", false);
                result.put("message", "view not found, billId and pageId are both invalid");
                return result;
            }

            IDataModel model = view.getModel();

            // 2. 构造 returnData
            Map<String, Object> returnData = buildReturnData(newApplierId, deptId);

            // 2.5 校验 newApplierId 是否在当前单据的申请人可选范围内
            DynamicObject currentDept = (DynamicObject) model.getValue("org");
            // A bill with no org value still goes through the range check, with 0 as the
            // department id.
            Long currentDeptId = currentDept != null ? (Long) currentDept.getPkValue() : 0L;
            String currentFormId = (String) model.getValue("formid");
            Set<Long> selectableIds =
                    CoreBaseBillServiceHelper.getSelectableApplierIds(currentDeptId, currentFormId);
            // A null set applies no range restriction; only a returned set can reject. A null
            // newApplierId is rejected whenever a set is returned, since the set cannot contain
            // it.
            if (selectableIds != null && !selectableIds.contains(newApplierId)) {
                result.put("success", false);
                result.put("message",
                        "newApplierId " + newApplierId + " is not in the selectable applier range");
                return result;
            }

            // 3. 快照变更前的值
            DynamicObject beforeEntity = model.getDataEntity(true);
            Map<String, Object> headBefore =
                    OpenApiSnapshotUtils.snapshotHead(beforeEntity);
            Map<String, Object> entriesBefore =
                    OpenApiSnapshotUtils.snapshotAllEntries(beforeEntity);

            // 4. 调用核心变更方法
            ChangeApplierServiceHelper.doChangeApplier(view, returnData, null);

            // 5. 快照变更后的值并计算差异
            DynamicObject afterEntity = model.getDataEntity(true);
            Map<String, Object> headAfter =
                    OpenApiSnapshotUtils.snapshotHead(afterEntity);
            Map<String, Object> entriesAfter =
                    OpenApiSnapshotUtils.snapshotAllEntries(afterEntity);

            // 6. 构建 headInputFields（用于区分主动 vs 被动变更）
            Set<String> inputHeadFields = buildInputHeadFields();

            // 7. 差异化输出
            Map<String, Object> changedValues = new LinkedHashMap<>();

            // inputHeadFields is passed so that diffHead can tell the head fields the change sets
            // directly from those updated as a side effect. "head" is added only when something
            // differed.
            Map<String, Object> headDiff = OpenApiSnapshotUtils.diffHead(
                    headBefore, headAfter, afterEntity, inputHeadFields);
            if (!headDiff.isEmpty()) {
                changedValues.put("head", headDiff);
            }

            // An empty map means no entry field is treated as directly input. diffAllEntries
            // writes any entry differences straight into changedValues.
            Map<String, Set<String>> inputFieldsMap = Collections.emptyMap();
            OpenApiSnapshotUtils.diffAllEntries(
                    entriesBefore, entriesAfter, afterEntity, changedValues, inputFieldsMap);

            result.put("success", true);
            result.put("changedValues", changedValues);
        } catch (Exception e) {
            // The exception message becomes the returned message, and finally still closes a view
            // that was created here.
            logger.error("changeApplier error, billId={}, newApplierId={}", billId, newApplierId, e);
            result.put("success", false);
            result.put("message", e.getMessage());
        } finally {
            if (needClose && view != null) {
                view.close();
            }
        }

        return result;
    }

    // ---- 私有辅助方法 ----

    /**
     * 构造 doChangeApplier 所需的 returnData
     */
    private Map<String, Object> buildReturnData(Long newApplierId, Long deptId) {
        // 获取用户信息
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(newApplierId, deptId, false);

        // 提取部门
        DynamicObject dept = (DynamicObject) userMap.get("org");
        // If getUserMap gives no org, "0" is sent as deptId and the company is looked up for
        // department 0.
        Long realDeptId = dept != null ? (Long) dept.getPkValue() : 0L;

        // 根据部门提取公司
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(realDeptId);

        Map<String, Object> returnData = new HashMap<>(8);
        // Applier and department ids go in as strings, while newCompanyId stays a Long; tel and
        // position fall back to "" when the user map lacks them.
        returnData.put("consignorId", String.valueOf(newApplierId));
        returnData.put("deptId", String.valueOf(realDeptId));
        returnData.put("newtel", userMap.getOrDefault("tel", ""));
        returnData.put("newPositionStr", userMap.getOrDefault("applierpositionstr", ""));
        returnData.put("newCompanyId", companyId);

        return returnData;
    }

    /**
     * 构建 changeApplier 操作对应的 headInputFields（主动变更的 head 字段）
     */
    private Set<String> buildInputHeadFields() {
        // These are the head fields the applicant change sets directly: applier, tel and
        // applierpositionstr.
        Set<String> fields = new HashSet<>(8);
        fields.add("applier");
        fields.add("tel");
        fields.add("applierpositionstr");
        return fields;
    }

    // ---- 查询可变更申请人 ----

    /**
     * 查询可变更的申请人范围列表（权限过滤 + 模糊搜索）。
     *
     * @param reqModel 请求入参：entityId、
     *                 applierName/applierNumber（用于模糊搜索）、
     *                 applierId（传入时按 id 精确查询，忽略 name/number）、
     *                 returnDept（是否带部门列表）、
     *                 returnPartJobDept（是否包含兼职部门）
     * @return 申请人列表；无结果时返回空列表
     */
    public List<Map<String, Object>> querySelectableAppliers(SelectableApplierReqModel reqModel) {
        String entityId = reqModel.getEntityId();
        String applierName = reqModel.getApplierName();
        String applierNumber = reqModel.getApplierNumber();

        // 1. 构建基础权限过滤条件：当前用户可代为申请的人员
        Long curUserId = CommonServiceHelper.getCurrentUserID();
        // Only ids in this consignor set for the entity can ever be returned, whatever the name,
        // number or id filters add.
        Set<Long> selectableIds = EntrustReimburseUtils.addConsignor(curUserId, entityId);
        QFilter cfg = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("id", "in", selectableIds));

        // 2. 根据 applierId / name / number 组装精确或模糊过滤条件
        Long applierId = reqModel.getApplierId();
        // A non-zero applierId narrows the result to that one user and makes applierName and
        // applierNumber ignored.
        if (applierId != null && applierId != 0L) {
            cfg = cfg.and(new QFilter("id", "=", applierId));
        } else {
            QFilter filter = null;
            // When both name and number are given, a user must match both substrings. For example,
            // name "Li" and number "00" need name like %Li% and number like %00%.
            if (StringUtils.isNotBlank(applierName) && StringUtils.isNotBlank(applierNumber)) {
                filter = new QFilter("name", "like", "%" + applierName + "%")
                        .and(new QFilter("number", "like", "%" + applierNumber + "%"));
            } else if (StringUtils.isNotBlank(applierName)) {
                filter = new QFilter("name", "like", "%" + applierName + "%");
            } else if (StringUtils.isNotBlank(applierNumber)) {
                filter = new QFilter("number", "like", "%" + applierNumber + "%");
            }
            if (filter != null) {
                cfg = cfg.and(filter);
            }
        }

        // 3. 查询人员
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user",
                "id,name,number,phone,entryentity,entryentity.dpt,entryentity.dpt.name,"
                        + "entryentity.ispartjob,entryentity.position",
                new QFilter[]{cfg});

        // 4. 查询部门历史使用频次（用于按使用频次排序）
        //    仅当：需要返回部门 && 传了 applierId（非空）&& 该申请人命中了多个部门时才查询
        Map<Long, Integer> deptFreq = Collections.emptyMap();
        // Frequencies are queried only for a single requested applier with more than one
        // department after the part-time filter, because a one-user result is the only case where
        // ranking is worth a query.
        boolean needReturnDept = reqModel.isReturnDept();
        if (needReturnDept && applierId != null && applierId != 0L
                && hasMultipleDepts(users, reqModel.isReturnPartJobDept())) {
            deptFreq = queryHistoryDeptFrequency(entityId, applierId, curUserId);
        }

        // 5. 构建返回结果
        boolean needReturnDep = reqModel.isReturnDept();
        // needReturnDep repeats the value already read into needReturnDept.
        boolean needReturnParttimeDep = reqModel.isReturnPartJobDept();
        return buildApplierResult(users, needReturnDep, needReturnParttimeDep, deptFreq);
    }

    /**
     * 组装查询结果。
     * <p>部门按使用频次从高到低排列（若 {@code deptFreq} 为空则保持原始顺序）。</p>
     */
    private List<Map<String, Object>> buildApplierResult(DynamicObject[] users,
                                                         boolean returnDept,
                                                         boolean returnPartJobDept,
                                                         Map<Long, Integer> deptFreq) {
        // No matching users gives an empty list, never null.
        if (users == null || users.length == 0) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(users.length);
        for (DynamicObject user : users) {
            Map<String, Object> userMap = new LinkedHashMap<>(8);
            userMap.put("id", String.valueOf(user.getPkValue()));
            userMap.put("name", user.getString("name"));
            userMap.put("number", user.getString("number"));
            userMap.put("phone", user.getString("phone"));

            if (returnDept) {
                userMap.put("departments", buildDeptList(user, returnPartJobDept, deptFreq));
            }
            result.add(userMap);
        }
        return result;
    }

    /**
     * 构建单个申请人的部门列表，并按 {@code deptFreq} 频次从高到低重排（仅在有多条且 deptFreq 非空时）。
     */
    private List<Map<String, Object>> buildDeptList(DynamicObject user,
                                                    boolean returnPartJobDept,
                                                    Map<Long, Integer> deptFreq) {
        DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
        // A user with no department entries gets an empty departments list.
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> depts = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject dpt = entry.getDynamicObject("dpt");
            if (dpt == null) {
                continue;
            }
            boolean isPartJob = entry.getBoolean("ispartjob");
            // Part-time entries are dropped unless returnPartJobDept is set; entries with no
            // department are always dropped.
            if (!returnPartJobDept && isPartJob) {
                continue;
            }
            Map<String, Object> deptMap = new LinkedHashMap<>(8);
            deptMap.put("deptId", String.valueOf(dpt.getPkValue()));
            deptMap.put("deptName", dpt.getString("name"));
            deptMap.put("isPartJob", isPartJob);
            deptMap.put("position", entry.getString("position"));
            depts.add(deptMap);
        }

        // 按 deptFreq 频次从高到低排序（deptId 为 String，需转为 Long 对照）
        if (depts.size() > 1 && deptFreq != null && !deptFreq.isEmpty()) {
            depts.sort((a, b) -> {
                int fa = deptFreq.getOrDefault(Long.valueOf((String) a.get("deptId")), 0);
                int fb = deptFreq.getOrDefault(Long.valueOf((String) b.get("deptId")), 0);
                // The order is descending by count and List.sort is stable. For example, counts
                // {10:3, 20:5} on departments [10, 20, 30] give [20, 10, 30], and ties keep their
                // entry order.
                return Integer.compare(fb, fa);
            });
        }
        return depts;
    }

    /**
     * 是否需要查询部门频次：在候选结果中是否存在至少一个用户，其有效（按 returnPartJob 过滤后）
     * 部门条目数量 > 1。为 1 或 0 时按频次排序无意义。
     */
    private boolean hasMultipleDepts(DynamicObject[] users, boolean returnPartJobDept) {
        if (users == null || users.length == 0) {
            return false;
        }
        for (DynamicObject user : users) {
            DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            // The count starts again for each user, so two single-department users never add up to
            // true. The loop returns as soon as any one user's second kept entry is seen.
            int valid = 0;
            for (DynamicObject entry : entries) {
                if (entry.getDynamicObject("dpt") == null) {
                    continue;
                }
                if (!returnPartJobDept && entry.getBoolean("ispartjob")) {
                    continue;
                }
                if (++valid > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 查询指定单据中，最近一年内由当前用户创建、申请人为给定人员的非暂存单据的部门使用频次。
     *
     * @return deptId (Long) → 使用次数 (Integer)；查询失败时返回空 Map
     */
    private Map<Long, Integer> queryHistoryDeptFrequency(String entityId, Long applierId, Long creatorId) {
        // The window is one year back from now; a date of 2024-06-01 gives bills created on or
        // after 2023-06-01.
        Calendar current = Calendar.getInstance();
        current.add(Calendar.YEAR, -1);
        Date yearBefore = current.getTime();
        // The bills must be created by the given creator and carry the given applier, the status
        // must not equal ErBillStatusEnum.A, and the create time must fall within the window.
        QFilter[] filters = new QFilter[]{
                new QFilter("creator", "=", creatorId),
                new QFilter("applier", "=", applierId),
                new QFilter("billstatus", "!=", ErBillStatusEnum.A.toString()),
                new QFilter("createtime", ">=", yearBefore)
        };

        try {
            // The query groups by the bill's org field and counts rows, so each row holds one org
            // id and its bill count in "cnt".
            DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getName() + ".deptFreq",
                    entityId,
                    "org",
                    filters,
                    null)
                    .groupBy(new String[]{"org"}).count("cnt").finish();
            try {
                Map<Long, Integer> freq = new HashMap<>(16);
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long org = row.getLong("org");
                    // Rows with a null org are skipped, so an org-less group never enters the map.
                    if (org != null) {
                        freq.put(org, row.getInteger("cnt"));
                    }
                }
                return freq;
            } finally {
                // Closing the data set in its own finally releases it even when reading a row
                // throws.
                if (ds != null) {
                    ds.close();
                }
            }
        } catch (Exception e) {
            logger.warn("queryHistoryDeptFrequency error, entityId={}, applierId={}", entityId, applierId, e);
            // A failed query falls back to an empty map, which leaves each department list in
            // entry order rather than failing the whole search.
            return Collections.emptyMap();
        }
    }

}
