/*
 * Applies yearly department expense quotas in bulk, grouped by company, and returns one result per
 * company that tells which department and expense item pairs were created, updated, skipped or
 * failed. batchUpdate takes the year, currency and details flag from the first request only,
 * merges records per company, and loads expense items, existing quota rows and department names in
 * a few bulk queries before any company is processed. processCompany reads only those preloaded
 * maps, so the loading must happen first. processCompany checks each record, then creates a new
 * audited row, skips it, or updates its months after checking each new month amount against the
 * amount already reimbursed. summarizeCompanyResult then sets the counts and trims the item list
 * to match the details flag.
 */
package kd.fi.er.business.quota.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateReq;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateResult;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 部门额度批量更新服务
 * <p>
 * 支持按公司分组批量处理。
 *
 */
public class DeptQuotaBatchUpdateService {

    private static final Log log = LogFactory.getLog(DeptQuotaBatchUpdateService.class);

    /**
     * Entity written by handleCreate and handleUpdate and queried by loadExistingRecords.
     */
    private static final String ENTITY_NAME = "er_dept_reimctl";
    /**
     * Used twice: as the required value of an expense item's isreimburseamountctl field, and as
     * the amounttype stored on new rows and matched when loading existing ones.
     */
    private static final String AMOUNT_TYPE_DEPT = "2";
    /**
     * The processCompany switch maps this status to SKIPPED with QUOTA_NOT_AUDITED, and nothing is
     * saved.
     */
    private static final String AUDIT_STATUS_SAVED = "0";
    /**
     * This status sends the row to handleUpdate. handleCreate also stamps it on every new row.
     */
    private static final String AUDIT_STATUS_AUDITED = "1";
    /**
     * For this status a new audited row is created beside the existing one, which is not modified.
     */
    private static final String AUDIT_STATUS_CLOSED = "2";

    // action 常量
    private static final String ACTION_CREATED = "CREATED";
    /**
     * Per-item outcomes. Only CREATED and UPDATED items carry success=true, so SKIPPED counts as a
     * failure in the company summary.
     */
    private static final String ACTION_UPDATED = "UPDATED";
    private static final String ACTION_SKIPPED = "SKIPPED";
    private static final String ACTION_FAILED = "FAILED";
    // 批量级统计 action
    private static final String ACTION_SUCCESS = "SUCCESS";
    /**
     * Company-level action used when some items succeeded and some did not. It is also copied into
     * the company errorCode.
     */
    private static final String ACTION_PARTIAL_SUCCESS = "PARTIAL_SUCCESS";

    // 错误码常量
    private static final String ERROR_COMPANY_NOT_ENABLED = "COMPANY_NOT_ENABLED";
    /**
     * Item-level error codes for records that fail the checks in processCompany.
     */
    private static final String ERROR_EXPENSE_ITEM_NOT_FOUND = "EXPENSE_ITEM_NOT_FOUND";
    private static final String ERROR_EXPENSE_ITEM_NOT_DEPT_CTL = "EXPENSE_ITEM_NOT_DEPT_CTL";
    private static final String ERROR_EXPENSE_ITEM_NOT_MONTHLY = "EXPENSE_ITEM_NOT_MONTHLY";
    private static final String ERROR_QUOTA_NOT_AUDITED = "QUOTA_NOT_AUDITED";
    /**
     * Set when at least one requested month would fall below the amount already reimbursed for
     * that month.
     */
    private static final String ERROR_MONTH_QUOTA_INSUFFICIENT = "MONTH_QUOTA_INSUFFICIENT";

    /**
     * 批量更新部门额度
     *
     * @param requests 请求列表（每个元素为一个公司分组，内含 QuotaRecords）
     * @return 结果列表（每个公司一个结果）
     */
    public List<DeptQuotaBatchUpdateResult> batchUpdate(List<DeptQuotaBatchUpdateReq> requests) {
        // Results come in two groups. Failures for a null company id or an empty record list are
        // added during the first loop, and every other company follows in first-seen order.
        List<DeptQuotaBatchUpdateResult> results = new ArrayList<>();
        if (requests == null || requests.isEmpty()) {
            return results;
        }

        // 以第一个请求的参数为准
        String dateYear = requests.get(0).getDateYear();
        Long currencyId = requests.get(0).getCurrencyId();
        Boolean needDetails = requests.get(0).getNeedDetails();
        // A null needDetails counts as false, so successful items are left out of the response.
        boolean needDetailsFlag = needDetails != null && needDetails;

        if (dateYear == null || dateYear.isEmpty() || currencyId == null) {
            // This failure returns a single result with no company id in place of any per-company
            // results.
            return buildGlobalFailedResult("GLOBAL_PARAM_REQUIRED",
                    ResManager.loadKDString("公司ID、币种ID、年度不能为空。",
                            "EM-P-241654", "fi-er-business", new Object[0]));
        }

        // 收集所有公司ID，批量校验公司是否启用额度
        Map<Long, List<DeptQuotaBatchUpdateReq.QuotaRecord>> companyRecords = new LinkedHashMap<>();
        for (DeptQuotaBatchUpdateReq req : requests) {
            Long companyId = req.getCompanyId();
            if (companyId == null) {
                // The result has a null companyId and zero counts, and processing goes on with the
                // next request.
                results.add(buildCompanyFailedResult(null, "COMPANY_REQUIRED",
                        ResManager.loadKDString("公司ID、币种ID、年度不能为空。",
                                "EM-P-241654", "fi-er-business", new Object[0]),
                        needDetailsFlag));
                continue;
            }
            List<DeptQuotaBatchUpdateReq.QuotaRecord> records = req.getQuotaRecords();
            if (records == null || records.isEmpty()) {
                results.add(buildCompanyFailedResult(companyId, "QUOTA_RECORDS_REQUIRED",
                        ResManager.loadKDString("部门ID、月度额度不能为空。",
                                "EM-P-628327", "fi-er-business", new Object[0]),
                        needDetailsFlag));
                continue;
            }
            // Duplicate records are not merged. Two records for the same department and expense
            // item are each processed.
            companyRecords.computeIfAbsent(companyId, k -> new ArrayList<>()).addAll(records);
        }

        // 共用币种对象（用于日志格式化）- 只查询一次
        DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency", "sign,amtprecision");
        String currencySign = currencyObj != null ? currencyObj.getString("sign") : "¥";
        int amtPrecision = currencyObj != null ? currencyObj.getInt("amtprecision") : 2;

        // 预先一次性校验所有公司的额度启用状态、加载费用项目、加载已有额度记录
        Set<Long> enabledCompanyIds = new HashSet<>();
        Set<Long> allExpenseItemIds = new HashSet<>();
        Set<Long> allDeptIds = new HashSet<>();
        for (Map.Entry<Long, List<DeptQuotaBatchUpdateReq.QuotaRecord>> entry : companyRecords.entrySet()) {
            Long companyId = entry.getKey();
            // Only companies that pass this check add ids to the preload sets, so records of a
            // disabled company are never looked up.
            if (SystemParamterUtil.isEnableReimburseControlByCompany(companyId)) {
                enabledCompanyIds.add(companyId);
                for (DeptQuotaBatchUpdateReq.QuotaRecord record : entry.getValue()) {
                    if (record.getExpenseItemId() != null) {
                        allExpenseItemIds.add(record.getExpenseItemId());
                    }
                    if (record.getDeptId() != null) {
                        allDeptIds.add(record.getDeptId());
                    }
                }
            }
        }

        // 关键优化：一次性加载所有费用项目
        Map<Long, DynamicObject> allExpenseItemMap = loadExpenseItems(allExpenseItemIds);
        
        // 关键优化：批量加载所有已有额度记录（按部门+费用项目分组）
        Map<String, DynamicObject> allExistingRecordsMap = loadExistingRecords(
                enabledCompanyIds, allDeptIds, allExpenseItemIds, currencyId, dateYear);

        // 部门名称缓存（用于批量加载）
        Map<Long, String> allDeptNameMap = loadDeptNames(allDeptIds);

        // 按公司处理
        for (Map.Entry<Long, List<DeptQuotaBatchUpdateReq.QuotaRecord>> entry : companyRecords.entrySet()) {
            Long companyId = entry.getKey();
            List<DeptQuotaBatchUpdateReq.QuotaRecord> records = entry.getValue();

            // 校验公司是否启用
            if (!enabledCompanyIds.contains(companyId)) {
                // A disabled company gets no items, only counts: totalCount and failCount both
                // equal its record count.
                results.add(buildCompanyDisabledResult(companyId, records, needDetailsFlag));
                continue;
            }

            // 处理该公司下的所有部门额度记录
            DeptQuotaBatchUpdateResult companyResult = processCompany(
                    companyId, dateYear, currencyId, records,
                    needDetailsFlag, allExpenseItemMap, allDeptNameMap, allExistingRecordsMap,
                    currencySign, amtPrecision);
            // processCompany catches exceptions per record, so one bad record does not stop the
            // other companies.
            results.add(companyResult);
        }

        return results;
    }

    /**
     * 处理单个公司下的所有部门额度记录
     * <p>
     * 使用预加载的 allExpenseItemMap 和 allExistingRecordsMap，避免循环查询数据库。
     */
    private DeptQuotaBatchUpdateResult processCompany(
            Long companyId,
            String dateYear,
            Long currencyId,
            List<DeptQuotaBatchUpdateReq.QuotaRecord> records,
            boolean needDetails,
            Map<Long, DynamicObject> allExpenseItemMap,
            Map<Long, String> allDeptNameMap,
            Map<String, DynamicObject> allExistingRecordsMap,
            String currencySign,
            int amtPrecision) {

        DeptQuotaBatchUpdateResult companyResult = new DeptQuotaBatchUpdateResult();
        companyResult.setCompanyId(companyId);
        companyResult.setItems(new ArrayList<>());

        // 从预加载数据中获取费用项目名称（用于构建结果）
        Map<Long, String> expItemNames = new HashMap<>();
        // 预先校验每个 record 的字段，分离合法记录与非法记录
        List<DeptQuotaBatchUpdateReq.QuotaRecord> validRecords = new ArrayList<>();
        // Keyed by the record's index in records. The second pass can then put each failure back
        // at its original position in the output.
        Map<Integer, DeptQuotaBatchUpdateResult.Item> failedItems = new HashMap<>();
        for (int i = 0; i < records.size(); i++) {
            DeptQuotaBatchUpdateReq.QuotaRecord record = records.get(i);
            // The check pass builds its own item. Valid records get a new item in the second pass,
            // so only failed items from this loop are kept.
            DeptQuotaBatchUpdateResult.Item item = buildBaseItem(record);
            // A null expense item id finds nothing and fails here, with "null" in the message.
            DynamicObject expItem = allExpenseItemMap.get(record.getExpenseItemId());
            if (expItem == null) {
                item.setAction(ACTION_FAILED);
                item.setErrorCode(ERROR_EXPENSE_ITEM_NOT_FOUND);
                item.setMessage(String.format(ResManager.loadKDString("费用项目ID%1$s不存在。",
                        "EM-P-415448", "fi-er-business", new Object[0]),
                        record.getExpenseItemId()));
                failedItems.put(i, item);
                continue;
            }
            String expItemName = expItem.getString("name");
            item.setExpenseItemName(expItemName);
            expItemNames.put(record.getExpenseItemId(), expItemName);
            // 校验1：费用项目的额度控制方式是否为部门额度方式
            String ctrlMode = expItem.getString("isreimburseamountctl");
            // Checks run in a fixed order: item exists, department control mode, monthly method
            // "B", dept id, month amounts present, month range. The first failure decides the
            // error code.
            if (!AMOUNT_TYPE_DEPT.equals(ctrlMode)) {
                item.setAction(ACTION_FAILED);
                item.setErrorCode(ERROR_EXPENSE_ITEM_NOT_DEPT_CTL);
                item.setMessage(String.format(ResManager.loadKDString("费用项目%1$s的额度控制方式不是部门额度控制，不支持更新。",
                        "EM-P-037877", "fi-er-business", new Object[0]), expItemName));
                failedItems.put(i, item);
                continue;
            }
            String ctrlMethod = expItem.getString("reimburseamountctlmethod");
            if (!"B".equals(ctrlMethod)) {
                item.setAction(ACTION_FAILED);
                item.setErrorCode(ERROR_EXPENSE_ITEM_NOT_MONTHLY);
                item.setMessage(String.format(ResManager.loadKDString("费用项目%1$s的额度控制方式不是按月控制，不支持更新。",
                        "EM-P-741345", "fi-er-business", new Object[0]), expItemName));
                failedItems.put(i, item);
                continue;
            }
            if (record.getDeptId() == null) {
                item.setAction(ACTION_FAILED);
                item.setErrorCode("DEPT_REQUIRED");
                item.setMessage(ResManager.loadKDString("部门ID、月度额度不能为空。",
                        "EM-P-628327", "fi-er-business", new Object[0]));
                failedItems.put(i, item);
                continue;
            }
            Map<Integer, BigDecimal> reqMonthAmounts = record.getMonthAmounts();
            if (reqMonthAmounts == null || reqMonthAmounts.isEmpty()) {
                item.setAction(ACTION_FAILED);
                item.setErrorCode("MONTH_AMOUNTS_REQUIRED");
                item.setMessage(ResManager.loadKDString("部门ID、月度额度不能为空。",
                        "EM-P-628327", "fi-er-business", new Object[0]));
                failedItems.put(i, item);
                continue;
            }
            boolean invalidMonth = false;
            // Only the month keys are range-checked here, not the amounts. One bad key, such as
            // 13, fails the whole record, even if its other months are valid.
            for (Integer month : reqMonthAmounts.keySet()) {
                if (month == null || month < 1 || month > 12) {
                    item.setAction(ACTION_FAILED);
                    item.setErrorCode("INVALID_MONTH");
                    item.setMessage(String.format(ResManager.loadKDString("月份%1$s不在有效范围(1-12)内。",
                            "EM-P-633173", "fi-er-business", new Object[0]), month));
                    failedItems.put(i, item);
                    invalidMonth = true;
                    break;
                }
            }
            if (!invalidMonth) {
                validRecords.add(record);
            }
        }

        // 如果该公司所有记录都非法（没有合法记录可处理），直接填充结果并返回
        if (validRecords.isEmpty()) {
            for (int i = 0; i < records.size(); i++) {
                companyResult.getItems().add(failedItems.get(i));
            }
            summarizeCompanyResult(companyResult, needDetails);
            return companyResult;
        }

        // 获取参数「部门额度适用单据」，供 QuotaCtrlMode 使用（避免每条记录都查）
        String deptCtlBillStr = (String) ErCommonUtils.getEMParameter(companyId,
                "deptquotaapplicablebill");
        List<String> deptCtlBillList = null;
        if (deptCtlBillStr != null) {
            deptCtlBillList = Arrays.stream(deptCtlBillStr.split("[,，、]"))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }

        // 逐条处理——按原始顺序输出结果
        for (int i = 0; i < records.size(); i++) {
            // 非法记录：已在预校验阶段填充失败结果，直接添加到输出列表
            DeptQuotaBatchUpdateResult.Item failedItem = failedItems.get(i);
            // Failed items from the check pass are reused as they are. No database work is done
            // for them.
            if (failedItem != null) {
                companyResult.getItems().add(failedItem);
                continue;
            }
            DeptQuotaBatchUpdateReq.QuotaRecord record = records.get(i);
            DeptQuotaBatchUpdateResult.Item item = buildBaseItem(record);
            item.setExpenseItemName(expItemNames.get(record.getExpenseItemId()));
            // Falls back to the id as text when the department was not found in bos_org.
            item.setDeptName(allDeptNameMap.getOrDefault(record.getDeptId(), String.valueOf(record.getDeptId())));

            // The try covers a single record. An exception turns only that item into SYSTEM_ERROR,
            // and rows already saved for earlier records stay saved.
            try {
                // 从预加载的 Map 中获取已有记录（避免查询数据库）
                DynamicObject existingRecord = allExistingRecordsMap.get(
                        companyId + "_" + record.getDeptId() + "_" + record.getExpenseItemId());

                if (existingRecord == null) {
                    // 不存在额度记录 → 直接创建，记录状态为"已审核"
                    handleCreate(record, item, companyId, currencyId, dateYear,
                            deptCtlBillList, currencySign, amtPrecision, false);
                } else {
                    String auditStatus = existingRecord.getString("auditstatus");
                    // A null auditstatus makes the string switch throw, and the catch below
                    // records SYSTEM_ERROR.
                    switch (auditStatus) {
                        case AUDIT_STATUS_SAVED:
                            // 额度处于保存状态（未审核）→ 跳过
                            item.setSuccess(false);
                            item.setAction(ACTION_SKIPPED);
                            item.setErrorCode(ERROR_QUOTA_NOT_AUDITED);
                            item.setMessage(String.format(ResManager.loadKDString("部门%1$s-费用项目%2$s，%3$s年度已存在保存状态额度，请到PC端审核，审核后生效。",
                                    "EM-P-146268", "fi-er-business", new Object[0]),
                                    item.getDeptName(), item.getExpenseItemName(), dateYear));
                            // The id of the unaudited row is returned so the caller can find it.
                            item.setRecordId((Long) existingRecord.getPkValue());
                            break;
                        case AUDIT_STATUS_AUDITED:
                            // 已审核 → 更新，需进行超收校验
                            handleUpdate(record, item, existingRecord, companyId, currencyId, dateYear,
                                    deptCtlBillList, currencySign, amtPrecision);
                            break;
                        case AUDIT_STATUS_CLOSED:
                            // 已关闭 → 直接创建，记录状态为"已审核"
                            handleCreate(record, item, companyId, currencyId, dateYear,
                                    deptCtlBillList, currencySign, amtPrecision, true);
                            break;
                        default:
                            item.setSuccess(false);
                            item.setAction(ACTION_FAILED);
                            item.setErrorCode("UNKNOWN_STATUS");
                            item.setMessage("UNKNOWN_STATUS: " + auditStatus);
                            break;
                    }
                }
            } catch (Exception e) {
                // The full stack trace goes to the log. The item message gets only the exception
                // message.
                log.error("处理部门额度更新异常, companyId=" + companyId +
                        ", deptId=" + record.getDeptId() + ", expenseItemId=" + record.getExpenseItemId(), e);
                item.setSuccess(false);
                item.setAction(ACTION_FAILED);
                item.setErrorCode("SYSTEM_ERROR");
                item.setMessage("SYSTEM_ERROR: " + e.getMessage());
            }

            companyResult.getItems().add(item);
        }

        // 计算公司级统计
        summarizeCompanyResult(companyResult, needDetails);
        return companyResult;
    }

    /**
     * 汇总公司级结果
     *
     * @param companyResult 公司结果
     * @param needDetails   是否需要返回详情
     */
    private void summarizeCompanyResult(DeptQuotaBatchUpdateResult companyResult, boolean needDetails) {
        List<DeptQuotaBatchUpdateResult.Item> items = companyResult.getItems();
        // 边界：items 为 null 或空列表 → 返回 success=false, action=FAILED
        if (items == null || items.isEmpty()) {
            companyResult.setSuccess(false);
            companyResult.setAction(ACTION_FAILED);
            companyResult.setTotalCount(0);
            companyResult.setSuccessCount(0);
            companyResult.setFailCount(0);
            return;
        }

        // 单次遍历完成统计和过滤（预分配过滤列表容量，避免动态扩容）
        int totalCount = items.size();
        int successCount = 0;
        int failCount = 0;
        List<DeptQuotaBatchUpdateResult.Item> filteredItems = new ArrayList<>(items.size());
        DeptQuotaBatchUpdateResult.Item firstFailItem = null;
        // SKIPPED and FAILED items both count toward failCount and both go into filteredItems.
        for (DeptQuotaBatchUpdateResult.Item item : items) {
            if (item.isSuccess()) {
                successCount++;
            } else {
                failCount++;
                if (firstFailItem == null) {
                    firstFailItem = item;
                }
                filteredItems.add(item);
            }
        }

        companyResult.setTotalCount(totalCount);
        companyResult.setSuccessCount(successCount);
        companyResult.setFailCount(failCount);

        // 判定批量级 success 和 action
        boolean allSuccess = (failCount == 0);
        boolean hasSuccess = (successCount > 0);

        companyResult.setSuccess(allSuccess);

        if (allSuccess) {
            companyResult.setAction(ACTION_SUCCESS);
            companyResult.setMessage(null);
            // 全部成功时：needDetails=false → items=[]（不返回任何详情）;
            // needDetails=true → 返回全部成功的详情
            if (!needDetails) {
                // This clears the same list that processCompany filled. Counts were already set,
                // so they still report the full totals.
                companyResult.getItems().clear();
            }
        } else if (hasSuccess) {
            companyResult.setAction(ACTION_PARTIAL_SUCCESS);
            companyResult.setErrorCode(ACTION_PARTIAL_SUCCESS);
            companyResult.setMessage(ResManager.loadKDString("部分部门额度处理成功，请查看items详情。",
                    "EM-P-723811", "fi-er-business", new Object[0]));
            // 部分成功且不需要详情时：仅返回失败项的详情
            if (!needDetails) {
                // The full list is replaced by the failed items only. Their relative order is
                // kept.
                companyResult.setItems(filteredItems);
            }
        } else {
            // 全部失败：取第一个失败项的 errorCode
            companyResult.setAction(ACTION_FAILED);
            // failCount is above zero here, so the loop has always set firstFailItem.
            companyResult.setErrorCode(firstFailItem.getErrorCode());
            // totalCount fills the message, for example "4" when all four records failed.
            companyResult.setMessage(String.format(ResManager.loadKDString("该公司下%1$d条额度处理失败，请查看items详情。",
                    "EM-P-487501", "fi-er-business", new Object[0]), totalCount));
        }
    }

    /**
     * 处理「不存在额度记录」— 创建新记录，记录状态为"已审核"
     * <p>
     * 适用于：不存在额度记录、已关闭状态的额度记录。
     * 创建后记录状态设为"已审核"（auditstatus=1）。
     */
    private void handleCreate(
            DeptQuotaBatchUpdateReq.QuotaRecord record,
            DeptQuotaBatchUpdateResult.Item item,
            Long companyId,
            Long currencyId,
            String dateYear,
            List<String> deptCtlBillList,
            String currencySign,
            int amtPrecision,
            boolean isClosed) {

        // 创建新的 er_dept_reimctl 记录
        DynamicObject newRecord = createNewRecord(ENTITY_NAME);
        // Ids are set directly on the reference fields of the new object.
        newRecord.set("company", companyId);
        newRecord.set("dept", record.getDeptId());
        newRecord.set("expenseitem", record.getExpenseItemId());
        newRecord.set("currency", currencyId);
        // 费用承担公司
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(companyId);
        if (costCompanyId != null) {
            newRecord.set("costcompany", costCompanyId);
        }
        newRecord.set("dateyear", dateYear);
        newRecord.set("amounttype", AMOUNT_TYPE_DEPT);

        // 设置月度额度和合计（新增记录时，合计约定为 SUM(所有月度额度)）
        Map<Integer, BigDecimal> monthAmounts = record.getMonthAmounts();
        BigDecimal totalAmount = BigDecimal.ZERO;
        // All twelve months are written, and months missing from the request become zero. For
        // example, {3: 100, 7: 50} stores month3=100 and month7=50, zeros elsewhere, with
        // totalamount 150.
        for (int i = 1; i <= 12; i++) {
            BigDecimal amount = (monthAmounts != null)
                    ? monthAmounts.getOrDefault(i, BigDecimal.ZERO)
                    : BigDecimal.ZERO;
            newRecord.set("month" + i, amount);
            totalAmount = totalAmount.add(amount);
        }
        newRecord.set("totalamount", totalAmount);

        // 记录状态设为"已审核"
        // 设置创建/修改信息
        RequestContext ctx = RequestContext.get();
        Date now = new Date();
        newRecord.set("auditstatus", AUDIT_STATUS_AUDITED);
        newRecord.set("auditor", ctx.getUserId());
        newRecord.set("creator", ctx.getUserId());
        newRecord.set("createtime", now);
        newRecord.set("modifier", ctx.getUserId());
        newRecord.set("modifytime", now);

        // 保存记录
        SaveServiceHelper.save(new DynamicObject[]{newRecord});
        Long recordId = (Long) newRecord.getPkValue();

        item.setSuccess(true);
        item.setAction(ACTION_CREATED);
        item.setRecordId(recordId);
        item.setMessage(null);

        // 格式化额度（使用币种符号和精度）
        String totalAmtStr = currencySign + totalAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
        log.info("创建部门额度记录成功, closed={}, recordId={}, companyId={}, deptId={}, expenseItemId={}, year={}, total={}",
                isClosed, recordId, companyId, record.getDeptId(), record.getExpenseItemId(),
                dateYear, totalAmtStr);
    }

    /**
     * 处理「已审核额度」更新
     * <p>
     * 使用 QuotaCtrlMode 的 getReimedAmount() 获取月度已报销金额，
     * 进行超收校验后更新对应月份额度。
     */
    private void handleUpdate(
            DeptQuotaBatchUpdateReq.QuotaRecord record,
            DeptQuotaBatchUpdateResult.Item item,
            DynamicObject existingRecord,
            Long companyId,
            Long currencyId,
            String dateYear,
            List<String> deptCtlBillList,
            String currencySign,
            int amtPrecision) {

        // 使用 dateYear 参数解析年度
        int year = Integer.parseInt(dateYear);
        Map<Integer, BigDecimal> monthAmounts = record.getMonthAmounts();

        // （1）使用 QuotaCtrlMode 获取已报销金额，进行超收校验
        QuotaAmountBO bo = new QuotaAmountBO();
        bo.setCompanyId(companyId);
        bo.setUserOrDeptId(record.getDeptId());
        // Without the parameter the BO keeps its own deptCtlBill value.
        if (deptCtlBillList != null) {
            bo.setDeptCtlBill(deptCtlBillList);
        }
        QuotaCtrlUtil.genQuotaExpItem(bo, record.getExpenseItemId());

        String deptCtlCurrency = SystemParamterUtil.getDeptCtlCurrency(companyId);
        // The request currency fills both currency positions, alongside the company's
        // department-control currency parameter.
        QuotaCtrlUtil.genQuotaCurrency(bo, deptCtlCurrency, currencyId, currencyId);

        QuotaCtrlMode ctrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(bo);
        // No control mode means no check is possible. The item fails, and the existing row is left
        // unchanged and unsaved.
        if (ctrlMode == null) {
            item.setSuccess(false);
            item.setAction(ACTION_FAILED);
            item.setErrorCode("CTRL_MODE_NULL");
            item.setMessage(ResManager.loadKDString("费用项目的额度控制方式异常，无法获取控制模式。",
                    "EM-P-183334", "fi-er-business", new Object[0]));
            item.setRecordId((Long) existingRecord.getPkValue());
            return;
        }

        StringBuilder errorMsg = new StringBuilder();
        // Every requested month is checked before anything is written. One month below its
        // reimbursed amount blocks the whole record, and each failing month is listed in the
        // message.
        for (Map.Entry<Integer, BigDecimal> entry : monthAmounts.entrySet()) {
            int month = entry.getKey();
            BigDecimal newAmount = entry.getValue();

            // 设置业务发生日期以获取该月已报销金额
            bo.setHappenDate(YearMonth.of(year, month));
            BigDecimal usedAmount = ctrlMode.getReimedAmount(bo);

            // Only strictly lower fails: a new amount of 800 against 1000 reimbursed fails, while
            // 1000 against 1000 passes.
            if (newAmount.compareTo(usedAmount) < 0) {
                // 格式化金额（使用币种符号和精度）
                String newAmtStr = currencySign + newAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
                String usedAmtStr = currencySign + usedAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
                // Messages for several failing months are joined with a full-width semicolon.
                if (errorMsg.length() > 0) {
                    errorMsg.append("；");
                }
                errorMsg.append(String.format(ResManager.loadKDString("按月控制(%1$d月)的额度修改失败，原因：修改后的额度(%2$s)小于已报销的金额(%3$s)。",
                        "EM-P-666167", "fi-er-business", new Object[0]),
                        month, newAmtStr, usedAmtStr));
            }
        }

        // On failure the row is returned unsaved. Its month fields were not yet changed, because
        // writes happen only after this check.
        if (errorMsg.length() > 0) {
            item.setSuccess(false);
            item.setAction(ACTION_FAILED);
            item.setErrorCode(ERROR_MONTH_QUOTA_INSUFFICIENT);
            item.setMessage(String.format(ResManager.loadKDString("部门%1$s-费用项目%2$s，%3$s年度%4$s。",
                    "EM-P-620042", "fi-er-business", new Object[0]),
                    item.getDeptName(), item.getExpenseItemName(), dateYear, errorMsg.toString()));
            item.setRecordId((Long) existingRecord.getPkValue());
            return;
        }

        // （2）所有月份校验通过，更新对应月份额度
        // 基于已读取的 totalamount 增量计算（newTotal = currentTotal - oldMonthAmount + newMonthAmount）
        BigDecimal totalAmount = existingRecord.getBigDecimal("totalamount");
        if (totalAmount == null) {
            totalAmount = BigDecimal.ZERO;
        }

        // 记录更新的月份名称（如 "5月、6月"），用于日志
        List<String> updatedMonths = new ArrayList<>(monthAmounts.size());
        for (Map.Entry<Integer, BigDecimal> entry : monthAmounts.entrySet()) {
            int month = entry.getKey();
            BigDecimal newAmount = entry.getValue();
            String monthField = "month" + month;
            // 读取原月度额度
            BigDecimal oldAmount = existingRecord.getBigDecimal(monthField);
            // A missing month value counts as zero, so the full new amount is added to the total.
            if (oldAmount == null) oldAmount = BigDecimal.ZERO;
            // 增量更新合计
            totalAmount = totalAmount.subtract(oldAmount).add(newAmount);
            // 更新月度额度
            existingRecord.set(monthField, newAmount);
            // Builds labels like "5月" for the log only.
            String monthString = ResManager.loadKDString("月", "EM-P-571385", "fi-er-business", new Object[0]);
            updatedMonths.add(month + monthString);
        }
        // This is the adjusted total, not a fresh sum of the twelve month fields.
        existingRecord.set("totalamount", totalAmount);

        // 更新修改人/修改时间
        RequestContext ctx = RequestContext.get();
        existingRecord.set("modifier", ctx.getUserId());
        existingRecord.set("modifytime", new Date());

        // 保存记录
        SaveServiceHelper.save(new DynamicObject[]{existingRecord});

        item.setSuccess(true);
        item.setAction(ACTION_UPDATED);
        item.setRecordId((Long) existingRecord.getPkValue());
        item.setMessage(null);  // 成功时不设置 message

        // 格式化合计额度（使用币种符号和精度）
        String totalAmtStr = currencySign + totalAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
        String monthsStr = String.join("、", updatedMonths);
        log.info("更新部门额度记录成功, recordId={}, updatedMonths={}, newTotal={}",
                item.getRecordId(), monthsStr, totalAmtStr);
    }

    // ========== 辅助方法 ==========

    /**
     * 创建新的 DynamicObject 记录
     */
    protected DynamicObject createNewRecord(String entityName) {
        // Builds an empty object from the entity's runtime metadata. handleCreate fills every
        // field it needs.
        DynamicObjectType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        return new DynamicObject(entityType);
    }

    /**
     * 一次性加载所有需要的费用项目实体（id, name, isreimburseamountctl, reimburseamountctlmethod）
     * <p>
     * 使用 QFilter("id", "in", ids) 一次性查询，
     * 避免在循环中逐个查询数据库。
     */
    private Map<Long, DynamicObject> loadExpenseItems(Set<Long> expenseItemIds) {
        // Loads exactly the four fields read by processCompany, so other fields of
        // er_expenseitemedit are not available on these objects.
        Map<Long, DynamicObject> map = new HashMap<>();
        if (expenseItemIds == null || expenseItemIds.isEmpty()) {
            return map;
        }
        QFilter qFilter = new QFilter("id", "in", expenseItemIds);
        DynamicObject[] items = BusinessDataServiceHelper.load(
                "er_expenseitemedit",
                "id,name,isreimburseamountctl,reimburseamountctlmethod",
                new QFilter[]{qFilter});
        if (items != null) {
            for (DynamicObject item : items) {
                // Keyed by primary key, which is the expense item id from the request.
                map.put((Long) item.getPkValue(), item);
            }
        }
        return map;
    }

    /**
     * 批量加载所有部门名称
     */
    private Map<Long, String> loadDeptNames(Set<Long> deptIds) {
        // Departments that are not found are simply absent. Callers fall back to the id text.
        Map<Long, String> map = new HashMap<>();
        if (deptIds == null || deptIds.isEmpty()) {
            return map;
        }
        QFilter qFilter = new QFilter("id", "in", deptIds);
        DynamicObject[] depts = BusinessDataServiceHelper.load(
                "bos_org",
                "id,name",
                new QFilter[]{qFilter});
        if (depts != null) {
            for (DynamicObject dept : depts) {
                map.put((Long) dept.getPkValue(), dept.getString("name"));
            }
        }
        return map;
    }

    /**
     * 批量加载所有已有部门额度记录（一次性查询）
     * <p>
     * 在循环外调用，批量查询所有需要更新的部门额度记录，
     * 返回 Map<key, DynamicObject>，key = companyId + "_" + deptId + "_" + expenseItemId
     * 避免在循环中逐个查询数据库（N+1 问题）。
     */
    private Map<String, DynamicObject> loadExistingRecords(
            Set<Long> companyIds, Set<Long> deptIds, Set<Long> expenseItemIds,
            Long currencyId, String dateYear) {
        // If any id set is empty, the map is empty and every record goes down the create path.
        Map<String, DynamicObject> map = new HashMap<>();
        if (companyIds == null || companyIds.isEmpty()
                || deptIds == null || deptIds.isEmpty()
                || expenseItemIds == null || expenseItemIds.isEmpty()) {
            return map;
        }
        // The id sets are combined separately, so rows for any pair drawn from them may load. Only
        // pairs a record asks for are looked up.
        QFilter[] batchFilters = new QFilter[]{
                new QFilter("company", "in", companyIds),
                new QFilter("dept", "in", deptIds),
                new QFilter("expenseitem", "in", expenseItemIds),
                new QFilter("currency", "=", currencyId),
                new QFilter("dateyear", "=", dateYear),
                new QFilter("amounttype", "=", AMOUNT_TYPE_DEPT)
        };
        // The month and total fields are loaded because handleUpdate reads and rewrites them and
        // saves this same object.
        DynamicObject[] existingRecords = BusinessDataServiceHelper.load(
                ENTITY_NAME,
                "id,auditstatus,company,dept,expenseitem,currency,dateyear,amounttype,"
                + "month1,month2,month3,month4,month5,month6,"
                + "month7,month8,month9,month10,month11,month12,"
                + "totalamount,creator,createtime,modifier,modifytime,auditor",
                batchFilters);
        if (existingRecords != null) {
            for (DynamicObject record : existingRecords) {
                // company, dept and expenseitem are read as referenced objects, and their primary
                // keys build the lookup key.
                Long cId = (Long) record.getDynamicObject("company").getPkValue();
                Long dId = (Long) record.getDynamicObject("dept").getPkValue();
                Long eId = (Long) record.getDynamicObject("expenseitem").getPkValue();
                // If several loaded rows share a key, a row that is not closed is kept over a
                // closed one.
                String key = cId + "_" + dId + "_" + eId;
                DynamicObject prev = map.get(key);
                if (prev == null || AUDIT_STATUS_CLOSED.equals(prev.getString("auditstatus"))) {
                    map.put(key, record);
                }
            }
        }
        return map;
    }

    private DeptQuotaBatchUpdateResult.Item buildBaseItem(DeptQuotaBatchUpdateReq.QuotaRecord record) {
        // Only the two ids are set here. Names, action and success are filled in later by the
        // caller.
        DeptQuotaBatchUpdateResult.Item item = new DeptQuotaBatchUpdateResult.Item();
        item.setDeptId(record.getDeptId());
        item.setExpenseItemId(record.getExpenseItemId());
        return item;
    }

    /**
     * Gives zero counts and an empty items list. The companyId may be null when the request had
     * none.
     */
    private DeptQuotaBatchUpdateResult buildCompanyFailedResult(Long companyId, String errorCode, String message,
                                                                boolean needDetails) {
        DeptQuotaBatchUpdateResult result = new DeptQuotaBatchUpdateResult();
        result.setCompanyId(companyId);
        result.setSuccess(false);
        result.setAction(ACTION_FAILED);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        result.setTotalCount(0);
        result.setSuccessCount(0);
        result.setFailCount(0);
        result.setItems(new ArrayList<>());
        return result;
    }

    /**
     * 构建公司未启用的失败结果
     */
    private DeptQuotaBatchUpdateResult buildCompanyDisabledResult(Long companyId,
                                                                  List<DeptQuotaBatchUpdateReq.QuotaRecord> records,
                                                                  boolean needDetails) {
        // The company name is used only in the message, with the id as text when the name is not
        // found.
        DynamicObject companyObj = BusinessDataServiceHelper.loadSingleFromCache(companyId, "bos_org", "name");
        String companyName = (companyObj != null) ? companyObj.getString("name") : String.valueOf(companyId);

        DeptQuotaBatchUpdateResult result = new DeptQuotaBatchUpdateResult();
        result.setCompanyId(companyId);
        result.setSuccess(false);
        result.setAction(ACTION_FAILED);
        result.setErrorCode(ERROR_COMPANY_NOT_ENABLED);
        result.setMessage(String.format(ResManager.loadKDString("公司%1$s未启用报销限额控制。",
                "EM-P-004310", "fi-er-business", new Object[0]), companyName));
        // Counts reflect all records of the company even though no items are returned.
        result.setTotalCount(records.size());
        result.setSuccessCount(0);
        result.setFailCount(records.size());
        result.setItems(new ArrayList<>());
        return result;
    }

    /**
     * The result has no companyId. Collections.singletonList returns a one-element list that
     * cannot be modified.
     */
    private List<DeptQuotaBatchUpdateResult> buildGlobalFailedResult(String errorCode, String message) {
        DeptQuotaBatchUpdateResult result = new DeptQuotaBatchUpdateResult();
        result.setSuccess(false);
        result.setAction(ACTION_FAILED);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        result.setTotalCount(0);
        result.setSuccessCount(0);
        result.setFailCount(0);
        result.setItems(new ArrayList<>());
        return Collections.singletonList(result);
    }
}
