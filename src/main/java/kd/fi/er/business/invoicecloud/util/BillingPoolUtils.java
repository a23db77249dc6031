/*
 * Builds, saves and reads expense billing pool records (entity er_billingpool) from invoice data.
 * The create methods turn each PoolGenerateModel into a DynamicObject through
 * generatePoolDynamicOb, then load its referenced base data, then set display flags in
 * executeBusiness. They then run a platform operation such as submit and report the result per
 * pool. The other static helpers query pools by id, serial number or filter, and work out
 * multi-reimbursement scopes and bill ids from a document's invoice entries. They also build user
 * filters, open a pool in a form view, and flatten pools into an invoiceData JSON array; no state
 * is shared apart from the logger.
 */
package kd.fi.er.business.invoicecloud.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.invoicecloud.cache.model.DuplicateInvoiceDo;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.model.RepeatScope;
import kd.fi.er.business.invoicecloud.provider.param.DynamicObjectCollectionProxy;
import kd.fi.er.business.invoicecloud.provider.param.DynamicObjectProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyModel;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.EntrySplitUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.StationPosition;
import kd.fi.er.common.model.invoice.pool.PoolAmountModel;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;
import kd.fi.er.common.model.invoice.pool.PoolOtherModel;
import kd.fi.er.common.model.invoice.pool.PoolRelation;
import kd.fi.er.common.model.invoice.pool.PoolRelationModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;
import kd.fi.er.common.model.invoice.pool.PoolSellerPurchaserModel;
import kd.fi.er.common.model.invoice.pool.PoolTravelModel;
import kd.fi.er.common.model.invoice.pool.PoolVehicleModel;
import kd.sdk.fi.er.extpoint.invoicecloud.IAfterHandleBillPool;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 单据池动态对象组装工具类
 * 出参： List<DynamicObject> 或者 List<PoolRelation>
 */
public class BillingPoolUtils {
    /**
     * Shared logger; the class keeps no other static state.
     */
    private static final Log log = LogFactory.getLog(BillingPoolUtils.class);

    /**
     * Wraps the single model in a one-element list and delegates, so single and batch calls log,
     * save and report the same way.
     */
    public static PoolResultModel createPoolDynamicOb(PoolGenerateModel poolModels, String opType) {
        return createPoolDynamicObs(Lists.newArrayList(poolModels), opType);
    }
    
    /**
     * Runs the submit operation when the caller names none.
     */
    public static PoolResultModel createPoolDynamicObs(List<PoolGenerateModel> poolModels) {
        return createPoolDynamicObs(poolModels, "submit");
    } 
    
    /**
     * Saves the whole list in one operation call and returns one overall success flag; on success
     * it lists a PoolRelation per saved pool, on failure only an error message.
     */
    public static PoolResultModel createPoolDynamicObs(List<PoolGenerateModel> poolModels, String opType) {
        // The input models are logged as JSON before any check, so even an empty call leaves a log
        // entry.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE, StringUtils.EMPTY,
            InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE.getDesc(), JSONObject.toJSONString(poolModels));
        // Null or empty input returns a failed result with a fixed message and runs no query or
        // operation.
        if (CollectionUtils.isEmpty(poolModels)) {
            PoolResultModel resultModel = new PoolResultModel();
            resultModel.setSuccess(false);
            resultModel.setErrorMsg("poolModels is null.");
            return resultModel;
        }

        // 生成动态对象
        List<DynamicObject> dynamicObjects = generatePoolDynamicOb(poolModels);

        // 加载业务数据
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        // The same array goes to loadRefence and later to the operation, so references filled here
        // travel with the objects being saved.
        DynamicObject[] dynamicObjectArray = dynamicObjects.stream().toArray(DynamicObject[]::new);
        // generatePoolDynamicOb sets only the *_id values; executeBusiness reads invoicetype as a
        // referenced object, so this load must come before it.
        BusinessDataReader.loadRefence(dynamicObjectArray, entityType);

        // 执行业务处理
        executeBusiness(dynamicObjects);

        // 保存业务数据
        OperateOption option = OperateOption.create();
        // The same three option variables are set in createPoolDynamicObsDetail; auditBillingPools
        // sets only the first two.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        option.setVariableValue("hadCheckOverValidator", String.valueOf(true));
        // opType is passed through unchanged, so any operation key defined on er_billingpool can
        // be run here.
        OperationResult operationResult =
            ErOperationServiceHelper.localInvokeOperation_(opType, dynamicObjectArray, option);
        boolean success = operationResult.isSuccess();
        PoolResultModel resultModel = new PoolResultModel();
        resultModel.setSuccess(success); // 保存结果
        if (!success) {
            // Messages from every error or validation entry are joined with no separator; the
            // operation's own message is used only when that join is empty.
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            String errorMsg = allErrorOrValidateInfo.stream().map(info -> info.getMessage())
                .collect(Collectors.joining());
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = operationResult.getMessage();
            }
            resultModel.setErrorMsg(errorMsg);
        } else {
            // The relations are built from the pools reloaded by success id, not from poolModels,
            // so their count and order follow successPkIds.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            DynamicObject[] loadPools = BusinessDataServiceHelper.load(successPkIds.toArray(), entityType);
            List<PoolRelation> poolRelations = new ArrayList<>(poolModels.size());
            for (DynamicObject poolDynamicObject : loadPools) {
                PoolRelation poolRelation = new PoolRelation();
                // The pk is cast straight to Long; it is one of the ids generated by
                // ORM.genLongIds.
                poolRelation.setPoolId((Long)poolDynamicObject.getPkValue());
                poolRelation.setPoolBillNo(poolDynamicObject.getString("billno"));
                // costcompany is read as a loaded reference object and reduced to its pk.
                poolRelation.setCostCompanyId(ErCommonUtils.getPk(poolDynamicObject.get("costcompany")));
                DynamicObjectCollection voucherEntity = poolDynamicObject.getDynamicObjectCollection("voucherentity");
                // Only the first voucher entry is read; generatePoolDynamicOb writes at most one,
                // and billId and entryId stay unset when the model had no relation.
                if (!voucherEntity.isEmpty()) {
                    DynamicObject relationObject = voucherEntity.get(0);
                    // relbillid is read as text and parsed to Long, while relentryid is read
                    // directly as a long.
                    poolRelation.setBillId(Long.valueOf(relationObject.getString("relbillid")));
                    poolRelation.setEntryId(relationObject.getLong("relentryid"));
                }
                poolRelations.add(poolRelation);
            }
            resultModel.setPoolRelation(poolRelations);
        }
        return resultModel;
    }

    /**
     * 创建单据池动态对象,返回每条发票的详细入池结果
     *
     * @param poolModels 发票池生成模型列表
     * @param opType 操作类型（submit/save等）
     * @return 每条发票对应的入池结果列表
     */
    public static List<InvoiceToPoolResultDTO.PoolInfoDTO> createPoolDynamicObsDetail(
            List<PoolGenerateModel> poolModels, String opType) {
        // Runs the same build, reference load, business flag and operation steps as
        // createPoolDynamicObs, but returns one PoolInfoDTO per input model, in input order, for
        // successes and failures alike.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE, StringUtils.EMPTY,
            InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE.getDesc(), JSONObject.toJSONString(poolModels));
        if (CollectionUtils.isEmpty(poolModels)) {
            // Empty input yields an empty immutable list rather than a failure entry.
            return Collections.emptyList();
        }

        // ===== 1. 生成动态对象 =====
        List<DynamicObject> dynamicObjects = generatePoolDynamicOb(poolModels);

        // ===== 2. 加载引用数据 =====
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        // The zero-length array argument yields a DynamicObject[] of the list's size sharing the
        // same objects that executeBusiness changes.
        DynamicObject[] dynamicObjectArray = dynamicObjects.toArray(new DynamicObject[0]);
        BusinessDataReader.loadRefence(dynamicObjectArray, entityType);

        // ===== 3. 执行业务规则补充 =====
        executeBusiness(dynamicObjects);

        // ===== 4. 入池 =====
        OperateOption option = OperateOption.create();
        // Same operation variables as createPoolDynamicObs; the operation key again comes from the
        // caller.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        option.setVariableValue("hadCheckOverValidator", String.valueOf(true));

        OperationResult operationResult =
            ErOperationServiceHelper.localInvokeOperation_(opType, dynamicObjectArray, option);
        // ===== 5. 整理结果 =====
        // 将成功 ID 转为 Set，用于 O(1) 查找
        Set<Object> successPkIdSet = new HashSet<>(operationResult.getSuccessPkIds());

        // 将错误信息按 pkValue 分组，无 pkValue 的汇总到全局错误列表
        Map<Object, List<String>> errorMsgByPk = new HashMap<>();
        List<String> unmatchedErrors = new ArrayList<>();
        List<IOperateInfo> allErrors = operationResult.getAllErrorOrValidateInfo();
        if (CollectionUtils.isNotEmpty(allErrors)) {
            for (IOperateInfo info : allErrors) {
                Object pk = info.getPkValue();
                // Errors whose pk is null or the Long zero cannot be tied to one pool and are
                // collected as unmatched; all others are grouped by pk, keeping every message for
                // that pool.
                if (pk != null && !Long.valueOf(0L).equals(pk)) {
                    errorMsgByPk.computeIfAbsent(pk, k -> new ArrayList<>()).add(info.getMessage());
                } else {
                    unmatchedErrors.add(info.getMessage());
                }
            }
        }
        // Unmatched messages are joined with ";", e.g. ["A","B"] gives "A;B"; null means there
        // were none.
        String unmatchedErrorStr =
            unmatchedErrors.isEmpty() ? null : String.join(";", unmatchedErrors);

        // 一次性查出所有成功入池的记录（含 invoicetype 关联属性），避免逐条循环查库
        Map<Long, DynamicObject> successPoolMap = new HashMap<>();
        // One query loads all successful pools, selecting invoicetype.name so the type's name
        // comes with them; no query runs when nothing succeeded.
        if (!successPkIdSet.isEmpty()) {
            DynamicObject[] loadPools = BusinessDataServiceHelper.load("er_billingpool",
                "id, billno, serialNo, invoiceNo, totalamount, oribalanceamount, relbill, invoicetype, invoicetype.name",
                new QFilter[] {new QFilter("id", "in", successPkIdSet)});
            for (DynamicObject pool : loadPools) {
                // Keyed by the Long pk so that lookups with head.getId(), also a Long, match.
                successPoolMap.put((Long)pool.getPkValue(), pool);
            }
        }

        // 按传入顺序逐条构建结果 DTO
        List<InvoiceToPoolResultDTO.PoolInfoDTO> resultList = new ArrayList<>(poolModels.size());
        for (PoolGenerateModel model : poolModels) {
            PoolHeadModel head = model.getPoolHeadModel();
            // A model without a head gets null id, serial and invoice number, and so always lands
            // in the failure branch.
            Long id = (head != null) ? head.getId() : null;
            String serialNo = (head != null) ? head.getSerialNo() : null;
            String invoiceNo = (head != null) ? head.getInvoiceNo() : null;

            // A model counts as successful only when its pre-assigned id is among the operation's
            // success ids.
            if (id != null && successPkIdSet.contains(id)) {
                // ===== 成功：直接从缓存 Map 取值，无需再查库 =====
                DynamicObject pool = successPoolMap.get(id);
                InvoiceToPoolResultDTO.PoolInfoDTO dto = new InvoiceToPoolResultDTO.PoolInfoDTO();
                // If the pool is missing from the reload, the DTO still reports success with the
                // model's id and leaves bill number, amounts and type empty.
                dto.setPoolId(pool != null ? (Long)pool.getPkValue() : id);
                dto.setPoolBillNo(pool != null ? pool.getString("billno") : null);
                dto.setSerialNo(serialNo);
                dto.setInvoiceNo(invoiceNo);
                dto.setSuccess(true);
                if (pool != null) {
                    dto.setTotalAmount(pool.getBigDecimal("totalamount"));
                    BigDecimal balance = pool.getBigDecimal("oribalanceamount");
                    dto.setOriBalanceAmount(balance);
                    dto.setRelBillNo(pool.getString("relbill"));
                    // Status compares the reloaded balance with the reloaded total, e.g. balance
                    // 40 of total 100 gives reimbursing.
                    dto.setReimburseStatus(calcReimburseStatus(balance, pool.getBigDecimal("totalamount")));
                    // 发票类型：关联查询结果，减少一次子查询
                    DynamicObject invoiceType = pool.getDynamicObject("invoicetype");
                    if (invoiceType != null) {
                        dto.setInvoiceTypeId((Long)invoiceType.getPkValue());
                        dto.setInvoiceTypeName(invoiceType.getString("name"));
                    }
                }
                resultList.add(dto);
            } else {
                // ===== 失败：优先用该发票专属错误信息 =====
                List<String> pkErrors = (id != null) ? errorMsgByPk.get(id) : null;
                String errorMsg;
                if (CollectionUtils.isNotEmpty(pkErrors)) {
                    errorMsg = String.join(";", pkErrors);
                } else {
                    errorMsg = (unmatchedErrorStr != null) ? unmatchedErrorStr : operationResult.getMessage();
                }
                InvoiceToPoolResultDTO.PoolInfoDTO dto = new InvoiceToPoolResultDTO.PoolInfoDTO();
                // Failure DTOs carry only serial and invoice numbers and the message, with no pool
                // id or bill number.
                dto.setSerialNo(serialNo);
                dto.setInvoiceNo(invoiceNo);
                dto.setSuccess(false);
                dto.setErrorMsg(errorMsg);
                resultList.add(dto);
            }
        }

        return resultList;
    }

    /**
     * 根据余额金额与总金额计算报销进度状态
     * - 未报销：余额 = 总额，或余额/总额为空
     * - 已报销：余额 = 0
     * - 报销中：其他情况
     */
    private static String calcReimburseStatus(BigDecimal balance, BigDecimal total) {
        // A missing balance or total counts as unreimbursed.
        if (balance == null || total == null) {
            return "unreimbursed";
        }
        // The zero test runs before the equality test, so a pool with total 0 and balance 0 is
        // reported as reimbursed, not unreimbursed.
        if (balance.compareTo(BigDecimal.ZERO) == 0) {
            return "reimbursed";
        } else if (balance.compareTo(total) == 0) {
            return "unreimbursed";
        } else {
            // Any other balance, including one above the total or below zero, falls here.
            return "reimbursing";
        }
    }

    /**
     * 安全设置属性值：属性不存在时自动跳过
     * 注意：值为 null 时也跳过，避免清空已有数据
     */
    private static void setIfPropertyExists(DynamicObject dynamicObject, String propertyKey, Object value) {
        // Checks the entity type's property map, so one builder serves metadata with or without
        // optional fields such as alipayno or reimdate.
        if (value != null && dynamicObject.getDataEntityType().getProperties().containsKey(propertyKey)) {
            dynamicObject.set(propertyKey, value);
        }
    }

    /**
     * 对指定的账单池进行审核
     * 
     * 调用 er_billingpool 的 audit 操作进行审核。
     * 审核失败仅记录日志，不影响调用方流程。
     * 
     * @param poolIds 账单池ID列表
     */
    public static void auditBillingPools(List<Long> poolIds) {
        // Null or empty ids do nothing; the method returns nothing and passes no failure back to
        // the caller.
        if (CollectionUtils.isEmpty(poolIds)) {
            return;
        }
        try {
            DynamicObject[] pools = BusinessDataServiceHelper.load(
                poolIds.toArray(new Long[0]), 
                EntityMetadataCache.getDataEntityType("er_billingpool"));
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            OperationResult result =
                ErOperationServiceHelper.localInvokeOperation_("audit", pools, option);
            // A failed audit is only logged through decodeErrorMsg; exceptions from the load or
            // the operation are caught below and logged with the ids.
            if (!result.isSuccess()) {
                log.warn("账单池审核失败: {}", ErOperationServiceHelper.decodeErrorMsg(result));
            }
        } catch (Exception e) {
            log.warn("账单池审核异常, poolIds={}", poolIds, e);
        }
    }

    /**
     * Sets the showvehicle, showtrip and showdetail flags on each built pool from its loaded
     * invoice type; pools without an invoice type are left unchanged.
     */
    private static void executeBusiness(List<DynamicObject> dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject invoiceType = dynamicObject.getDynamicObject("invoicetype");
            if (invoiceType != null) {
                // 指定发票类型显示车辆信息
                if (1327558123443004416L == (Long)invoiceType.getPkValue()
                    || 1327558257006475264L == (Long)invoiceType.getPkValue()) {
                    dynamicObject.set("showvehicle", true);
                }

                // 运输类发票显示行程
                if (invoiceType.getBoolean("istransportinvoice")) {
                    // istransportinvoice is read without a property check, unlike the two flags
                    // below.
                    dynamicObject.set("showtrip", true);
                }
                // 增值税发票或形式发票显示明细
                if ((invoiceType.getDynamicObjectType().getProperty("isvatinvoice") != null
                    && invoiceType.getBoolean("isvatinvoice"))
                    || (invoiceType.getDynamicObjectType().getProperty("isproforma") != null
                        && invoiceType.getBoolean("isproforma"))) {
                    dynamicObject.set("showdetail", true);
                }
            }
        }
    }

    /**
     * Maps each PoolGenerateModel to a new, unsaved er_billingpool DynamicObject in input order;
     * the i-th object gets ids[i].
     */
    public static List<DynamicObject> generatePoolDynamicOb(List<PoolGenerateModel> poolModels) {
        // 组装动态对象数据
        List<DynamicObject> dynamicObjects = new ArrayList<>(poolModels.size());
        // One call reserves an id per model up front; each id is also written back into the
        // model's head so callers can pair saved pools with inputs.
        long[] ids = ORM.create().genLongIds("er_billingpool", poolModels.size());
        for (int i = 0; i < poolModels.size(); i++) {
            PoolGenerateModel poolModel = poolModels.get(i);
            // 登记信息-单据主键
            long id = ids[i];
            // 组装头部信息
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("er_billingpool");
            // 单据池类型赋默认值
            QFilter poolTypeFilter = new QFilter("number", "=", "01");
            DynamicObject billPoolType =
                BusinessDataServiceHelper.loadSingleFromCache("er_bd_billingpool_type", new QFilter[] {poolTypeFilter});
            // Zero is the fallback id when no such pool type exists and the head gives none.
            Long poolTypeId = 0L;
            if (billPoolType != null) {
                poolTypeId = (Long)billPoolType.getPkValue();
            }
            // 单据类型默认值
            Long billTypeId = 0L;
            // Same cached lookup for the default bill type er_billingpool_BT_GENERIC, with 0 when
            // it is absent.
            QFilter billTypeFilter = new QFilter("number", "=", "er_billingpool_BT_GENERIC");
            DynamicObject billType =
                BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter[] {billTypeFilter});
            if (billType != null) {
                billTypeId = (Long)billType.getPkValue();
            }

            // 税率
            // 按税类查询税率
            PoolHeadModel poolHeadModel = poolModel.getPoolHeadModel();
            // 仅查询税种id为1的税率
            QFilter taxRateFilter = BaseDataServiceHelper.getBaseDataFilter("bd_taxrate", poolHeadModel.getCostCompanyId());
            taxRateFilter.and("taxcategoryid", "=", 1L);
            DynamicObjectCollection taxRateBaseData =
                    QueryServiceHelper.query("bd_taxrate", "id,taxrate", new QFilter[]{taxRateFilter});
            // 根据税率值分组
            Map<BigDecimal, List<DynamicObject>> taxRateMap =
                    (Map)taxRateBaseData.stream().collect(Collectors.groupingBy((taxRate) -> {return taxRate.getBigDecimal("taxrate").stripTrailingZeros();}));

            // The id, bill number and all other head fields are set only when a head is present.
            if (poolHeadModel != null) {
                // One timestamp is shared by createtime, modifytime and auditdate; the applier
                // also fills creator, modifier and auditor, and stands in as gatherer when none is
                // given.
                Date date = new Date();
                // id
                poolHeadModel.setId(id);
                // The same id goes onto the object, so the saved pool's pk equals the head's id.
                dynamicObject.set("id", id);
                // 单号
                String billNumber = CodeRuleServiceHelper.getNumber("er_billingpool", dynamicObject, String.valueOf(RequestContext.get().getOrgId()));
                dynamicObject.set("billno", billNumber);
                // 是否费用同步
                dynamicObject.set("isexpensesync", poolHeadModel.isExpenseSync());
                // 单据名称
                dynamicObject.set("name", poolHeadModel.getBillNo());
                // 申请人
                dynamicObject.set("applier_id", poolHeadModel.getApplierId());
                // 创建人
                dynamicObject.set("creator_id", poolHeadModel.getApplierId());
                // 创建时间
                dynamicObject.set("createtime", date);
                // 修改人
                dynamicObject.set("modifier_id", poolHeadModel.getApplierId());
                // 修改时间
                dynamicObject.set("modifytime", date);
                // 审核人
                dynamicObject.set("auditor_id", poolHeadModel.getApplierId());
                // 审核日期
                dynamicObject.set("auditdate", date);
                // 归集人
                dynamicObject.set("gather_id",
                    poolHeadModel.getGatherId() == null ? poolHeadModel.getApplierId() : poolHeadModel.getGatherId());
                // 申请人公司
                dynamicObject.set("company_id", poolHeadModel.getCompanyId());
                // 申请人部门
                dynamicObject.set("costdept_id", poolHeadModel.getCostDeptId());
                // 费用承担公司
                dynamicObject.set("costcompany_id", poolHeadModel.getCostCompanyId());
                // 组织ID
                dynamicObject.set("org_id", poolHeadModel.getOrgId());
                // 校验机构
                Long validateOrgId = poolHeadModel.getValidateOrgId();
                // A null or zero validate org falls back to the cost company, e.g. validateOrgId 0
                // with cost company 100 stores 100.
                if (validateOrgId == null || validateOrgId == 0) {
                    validateOrgId = poolHeadModel.getCostCompanyId();
                }
                dynamicObject.set("validateorg_id", validateOrgId);
                // 获取发票类型id
                dynamicObject.set("invoicetype_id", poolHeadModel.getInvoiceTypeId());
                // 获取单据池类型id
                dynamicObject.set("billpooltype_id",
                    poolHeadModel.getBillPoolTypeId() == null ? poolTypeId : poolHeadModel.getBillPoolTypeId());
                // 获取单据类型
                dynamicObject.set("billtype_id",
                    poolHeadModel.getBillTypeId() == null ? billTypeId : poolHeadModel.getBillTypeId());
                // 开票国家
                dynamicObject.set("country_id", poolHeadModel.getCountryId());
                // 开票国家名称
                dynamicObject.set("countrystr", poolHeadModel.getCountryStr());
                // 项目所有者
                List<Long> projectower = poolHeadModel.getProjectower();
                // Each project owner id becomes one row in the projectower multi-select
                // collection; a null or empty list adds none.
                if (CollectionUtils.isNotEmpty(projectower)) {
                    DynamicObjectCollection projectowerCollection =
                        dynamicObject.getDynamicObjectCollection("projectower");
                    for (Long projectowerId : projectower) {
                        DynamicObject projectowerDO = projectowerCollection.addNew();
                        projectowerDO.set("fbasedataid_id", projectowerId);
                    }
                }
                // 开票日期
                dynamicObject.set("invoiceDate", poolHeadModel.getInvoiceDate());
                // 到期支付日期
                dynamicObject.set("expiryPayDate", poolHeadModel.getExpiryPayDate());
                // 发票号码
                dynamicObject.set("invoiceNo", poolHeadModel.getInvoiceNo());
                // 发票代码
                dynamicObject.set("invoiceCode", poolHeadModel.getInvoiceCode());
                // 项目类别id
                dynamicObject.set("projecttype_id", poolHeadModel.getProjectTypeId());
                // 对公业务项目id
                dynamicObject.set("bizitem_id", poolHeadModel.getBizItemId());
                // 头信息费用项目id
                dynamicObject.set("headexpenseitem_id", poolHeadModel.getExpenseItemId());
                // 发票开票币别id
                dynamicObject.set("invoicecurrency_id", poolHeadModel.getInvoiceCurrencyId());
                // 币别id
                dynamicObject.set("currency_id", poolHeadModel.getCurrencyId());
                // 是否代开
                dynamicObject.set("proxyMark", poolHeadModel.isProxyMark());
                // 序列号
                dynamicObject.set("serialNo", poolHeadModel.getSerialNo());
                // 发票状态
                dynamicObject.set("invoiceStatus", poolHeadModel.getInvoiceStatus());
                // 发票红蓝票
                dynamicObject.set("isRed", poolHeadModel.getIsRed());
                // 单据状态
                dynamicObject.set("billStatus", "A");
                // 核销发票标志 是否核销发票
                dynamicObject.set("offset_invoice", poolHeadModel.isOffset_invoice());
                // 核销费用标志
                dynamicObject.set("offsetexpense", poolHeadModel.isOffsetExpense());
                // 是否多重抵用单据池
                dynamicObject.set("ismutilreimburse", poolHeadModel.isMutilReimburse());
                // 原票余额
                dynamicObject.set("oriBalanceAmount", poolHeadModel.getOriBalanceAmount());
                // 关联来源单据类型
                dynamicObject.set("relBillType", poolHeadModel.getRelBillType());
                // 关联来源单据编号
                dynamicObject.set("relBill", poolHeadModel.getRelBill());
                // 是否有凭证
                dynamicObject.set("hasVoucher", poolHeadModel.isHasVoucher());
                // 凭证号
                dynamicObject.set("voucherNo", poolHeadModel.getVoucherNo());
                // 发票来源
                dynamicObject.set("invoiceFrom", poolHeadModel.getInvoiceFrom());
                // 票据创建时间
                dynamicObject.set("billCreateTime", poolHeadModel.getBillCreateTime());
                // 支付宝流水号
                setIfPropertyExists(dynamicObject, "alipayno", poolHeadModel.getAlipayNo());
                // 关联申请单号
                setIfPropertyExists(dynamicObject, "relatedapplyno", poolHeadModel.getRelatedApplyNo());
                // 关联申请单类型
                setIfPropertyExists(dynamicObject, "relatedapplytype", poolHeadModel.getRelatedApplyType());
                // 发票校验状态
                dynamicObject.set("invoicestatus", poolHeadModel.getInvoiceStatus());
                // 特殊票种标志
                dynamicObject.set("specialtypemark", poolHeadModel.getSpecialTypeMark());
                // 是否个人发票
                dynamicObject.set("personalinvoice", poolHeadModel.getPersonalInvoice());
                // 报销方式：仅在源单据已有值时才回写，避免用null覆盖（null时跳过，保持默认空值）
                if (StringUtils.isNotEmpty(poolHeadModel.getReimburseType()) &&
                        dynamicObject.getDataEntityType().getProperties().containsKey("reimbursetype")) {
                    // reimbursetype is written only when the text is non-empty and the property
                    // exists, so an empty value leaves the field at its default.
                    dynamicObject.set("reimbursetype", poolHeadModel.getReimburseType());
                }
            }

            // 销售方 购买方 抬头
            PoolSellerPurchaserModel sellerPurchaserModel = poolModel.getPoolSellerPurchaserModel();
            // Seller and buyer fields are copied only when that sub-model exists; the travel,
            // vehicle, amount and other sub-models below follow the same rule.
            if (sellerPurchaserModel != null) {
                dynamicObject.set("buyerorg_id", sellerPurchaserModel.getBuyerOrgId());
                dynamicObject.set("buyerOrgName", sellerPurchaserModel.getBuyerOrgName());
                dynamicObject.set("buyertaxno", sellerPurchaserModel.getBuyerTaxNo());
                dynamicObject.set("sellerOrg_id", sellerPurchaserModel.getSellerOrgId());
                dynamicObject.set("makeOutCompName", sellerPurchaserModel.getMakeOutCompName());
                dynamicObject.set("salertaxno_h", sellerPurchaserModel.getSalerTaxNo_h());
            }

            // 航旅信息
            PoolTravelModel poolTravelModel = poolModel.getPoolTravelModel();
            if (poolTravelModel != null) {
                // 航班车次
                dynamicObject.set("flighttrainnums", poolTravelModel.getFlightTrainNums());
                // 座位等级
                dynamicObject.set("seatgrade", poolTravelModel.getSeatGrade());
                // 上车时间
                dynamicObject.set("timegeton", poolTravelModel.getTimeGetOn());
                // 下车时间
                dynamicObject.set("timegetoff", poolTravelModel.getTimeGetOff());
                // 出发城市
                dynamicObject.set("invoicefromcity", poolTravelModel.getInvoiceFromCity());
                // 到达城市
                dynamicObject.set("invoicetocity", poolTravelModel.getInvoiceToCity());
                // 旅客出发省
                dynamicObject.set("istartprovince", poolTravelModel.getiStartProvince());
                // 旅客出发市
                dynamicObject.set("istartcity", poolTravelModel.getiStartCity());
                // 旅客目的省
                dynamicObject.set("idestprovince", poolTravelModel.getiDestProvince());
                // 旅客目的市
                dynamicObject.set("idestcity", poolTravelModel.getiDestCity());
                // 旅客名字
                dynamicObject.set("passengername", poolTravelModel.getPassengerName());
                // 发票购买方证件号码
                dynamicObject.set("customeridnumber", poolTravelModel.getCustomerIdNumber());
                // 乘车日期
                dynamicObject.set("carrierdate", poolTravelModel.getCarrierDate());
            }

            // 车辆信息
            PoolVehicleModel poolVehicleModel = poolModel.getPoolVehicleModel();
            if (poolVehicleModel != null) {
                // 车牌
                dynamicObject.set("vehplate", poolVehicleModel.getVehPlate());
                // 车辆类型
                dynamicObject.set("vehicletype", poolVehicleModel.getVehicleType());
                // 厂牌
                dynamicObject.set("brand", poolVehicleModel.getBrand());
                // 车架号码
                dynamicObject.set("vincode", poolVehicleModel.getVinCode());
                // 发动机号码
                dynamicObject.set("enginenum", poolVehicleModel.getEngineNum());
                // 登记证号
                dynamicObject.set("regnum", poolVehicleModel.getRegNum());
                // 车辆信息备注
                dynamicObject.set("vehicleremark", poolVehicleModel.getVehicleRemark());
            }

            // 金额信息
            PoolAmountModel poolAmountModel = poolModel.getPoolAmountModel();
            // When the amount sub-model is null, this whole block is skipped, including the head's
            // base tax-rate id.
            if (poolAmountModel != null) {
                // 总金额
                dynamicObject.set("totalamount", poolAmountModel.getTotalAmount());
                // 税率
                String allTaxRate = poolAmountModel.getAllTaxRate();

                Long baseAllTaxRateId = null;
                // The head rate text is matched against the cached rates after stripping zeros,
                // e.g. "13.0" becomes 13 and matches a stored 13.00, while "0.13" would not.
                if (StringUtils.isNotEmpty(allTaxRate)) {
                    try {
                        BigDecimal taxRateDecimal = new BigDecimal(allTaxRate).stripTrailingZeros();
                        // 查询税率id
                        if (taxRateMap.containsKey(taxRateDecimal)) {
                            // When several base rates share the value, the first one in the query
                            // result is used.
                            baseAllTaxRateId = taxRateMap.get(taxRateDecimal).get(0).getLong("id");
                        }
                    } catch (NumberFormatException e) {
                        // A non-numeric rate is only logged; the text is still stored below and
                        // the derived id stays null.
                        log.warn("allTaxRate is not number : " + allTaxRate);
                    }
                }
                // The raw text is stored as given, even when no base rate matched.
                dynamicObject.set("alltaxrate", allTaxRate);
                // 基础税率id
                dynamicObject.set("basealltaxrate_id", poolAmountModel.getBaseAllTaxRateId() == null
                    ? baseAllTaxRateId : poolAmountModel.getBaseAllTaxRateId());
                // 税额明细 发票校验接口返回的json
                dynamicObject.set("taxdetails", poolAmountModel.getTaxDetails());
                // 税额
                dynamicObject.set("taxamount_invoice", poolAmountModel.getTaxAmount_invoice());
                // 不含税金额
                dynamicObject.set("invoicenotaxamount", poolAmountModel.getInvoiceNoTaxAmount());
                // 代征税率
                dynamicObject.set("withholdingtaxrate", poolAmountModel.getWithholdingTaxrate());
                // 代征税额
                dynamicObject.set("withholdingtaxamount", poolAmountModel.getWithholdingTaxAmount());
                // 历次代征税额
                dynamicObject.set("curwithholdingtaxamount", poolAmountModel.getCurWithholdingTaxAmount());
                // 核销金额
                dynamicObject.set("offsetamount", poolAmountModel.getOffsetAmount());
                // 外部交易流水金额
                dynamicObject.set("inoutamount", poolAmountModel.getInOutAmount());
                // 归集总金额
                dynamicObject.set("gathertotalamount", poolAmountModel.getGatherTotalAmount());
                // 归集税额
                dynamicObject.set("gathertaxamount", poolAmountModel.getGatherTaxAmount());
                // 险别-保费
                dynamicObject.set("insurancepremium", poolAmountModel.getInsurancePremium());
                // 机场建设费
                dynamicObject.set("airconstfee", poolAmountModel.getAirConstFee());
                // 其他合计税额
                dynamicObject.set("othertotaltaxamount", poolAmountModel.getOtherTotalTaxAmount());
            }

            // 费用行数据
            List<PoolExpenseModel> poolExpenseModels = poolModel.getPoolExpenseModels();
            // Expense lines become entryentity rows with seq 1, 2, 3… in list order.
            if (CollectionUtils.isNotEmpty(poolExpenseModels)) {
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (int seq = 0; seq < poolExpenseModels.size(); seq++) {
                    PoolExpenseModel expenseModel = poolExpenseModels.get(seq);
                    DynamicObject expenseDynamicObject = entryEntity.addNew();
                    // 行号
                    expenseDynamicObject.set("seq", seq + 1);
                    // 货物或应税劳务服务名称
                    expenseDynamicObject.set("goodsname", expenseModel.getGoodsName());
                    // 货物编号
                    expenseDynamicObject.set("goodscode", expenseModel.getGoodsCode());
                    // 规格/车牌号/座位数
                    expenseDynamicObject.set("specmodel", expenseModel.getSpecModel());
                    // 单位
                    expenseDynamicObject.set("unit_id", expenseModel.getUnitId());
                    // 行数量
                    expenseDynamicObject.set("num", expenseModel.getNum());
                    // 单价/里程
                    expenseDynamicObject.set("unitprice", expenseModel.getUnitPrice());
                    // 金额
                    expenseDynamicObject.set("entryamount", expenseModel.getEntryAmount());
                    // 税率
                    String invoiceItemTaxRate = expenseModel.getInvoiceItemTaxRate();

                    // Same lookup as for the head rate, but keyed on the line's own rate text.
                    Long baseAllTaxRateId = null;
                    if (StringUtils.isNotEmpty(invoiceItemTaxRate)) {
                        try {
                            BigDecimal taxRateDecimal = new BigDecimal(invoiceItemTaxRate).stripTrailingZeros();
                            // 查询税率id
                            if (taxRateMap.containsKey(taxRateDecimal)) {
                                baseAllTaxRateId = taxRateMap.get(taxRateDecimal).get(0).getLong("id");
                            }
                        } catch (NumberFormatException e) {
                            log.warn("allTaxRate is not number : " + invoiceItemTaxRate);
                        }
                    }

                    // 发票明细行税率
                    expenseDynamicObject.set("invoiceitemtaxrate", invoiceItemTaxRate);
                    // 发票明细行基础税率
                    expenseDynamicObject.set("invoiceitembasetaxrate", baseAllTaxRateId);
                    // 发票明细行税额
                    if (null != expenseModel.getInvoiceItemTaxAmount()) {
                        // The line tax is stored as plain text without trailing zeros, e.g.
                        // 12.3400 becomes "12.34" and 1E+1 becomes "10".
                        expenseDynamicObject.set("invoiceitemtaxamount",
                                expenseModel.getInvoiceItemTaxAmount().stripTrailingZeros().toPlainString());
                    }
                    // 发票不含税金额
                    expenseDynamicObject.set("excludeamount", expenseModel.getExcludeAmount());
                    // 报销起始时间：明细为空时，取单据池主表的统一报销开始时间
                    Date expenseReimDate = expenseModel.getReimDate() != null
                            ? expenseModel.getReimDate() : poolHeadModel.getReimDate();
                    // A line date wins over the head's reimDate; when both are null nothing is
                    // written, and the property must exist on the line type.
                    if (expenseReimDate != null) {
                        setIfPropertyExists(expenseDynamicObject, "reimdate", expenseReimDate);
                    }
                }

            }

            // 其他信息
            PoolOtherModel otherModel = poolModel.getPoolOtherModel();
            if (otherModel != null) {
                // 发票序列号
                dynamicObject.set("sequencenum", otherModel.getSequenceNum());
                // 发票是否变更
                dynamicObject.set("invoiceIsChange", otherModel.getInvoiceIsChange());
                // 发票真伪
                dynamicObject.set("ie_validatest", otherModel.getIe_validaTest());
                // 校验信息
                dynamicObject.set("validatemessage", otherModel.getValidateMessage());
                // 备注
                dynamicObject.set("remark_invoice", otherModel.getRemark_invoice());
            }

            List<PoolRelationModel> poolRelationModels = poolModel.getPoolRelationModels();
            // Only the first relation model is written to voucherentity; any further ones are not
            // stored.
            if (CollectionUtils.isNotEmpty(poolRelationModels)) {
                // 处理第一条数据
                PoolRelationModel relationModel = poolRelationModels.get(0);
                DynamicObjectCollection voucherEntity =
                    dynamicObject.getDynamicObjectCollection("voucherentity");
                DynamicObject voucher = voucherEntity.addNew();
                // 来源单据id
                voucher.set("relbillid", relationModel.getRelBillId());
                // 来源单据分摊行
                voucher.set("relentryid", relationModel.getRelEntryId());
                // 实体编码
                voucher.set("entityid", relationModel.getEntityId());
                // 关联单据编号
                voucher.set("relbills", relationModel.getRelbills());
            }

            // 扩展信息
            PluginProxy<IAfterHandleBillPool> afterHandleBillPoolPluginProxy = PluginProxy.create(null, IAfterHandleBillPool.class,
                "FI_ER_INVOICE_AFTERHANLEBILLINGPOOL", null);
            // Extension plugins receive the model's extMap and the built object after all standard
            // fields are set, so they can add or overwrite fields; callReplace's result is
            // discarded.
            afterHandleBillPoolPluginProxy.callReplace(handler -> {
                handler.handleExtMapAfterGenBillPool(poolModel.getExtMap(), dynamicObject);
                return null;
            });
            // Objects are appended in input order, matching the ids array.
            dynamicObjects.add(dynamicObject);
        }
        // Logging the serialized objects is best effort; a serialization error is logged and the
        // built objects are still returned.
        try {
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE, StringUtils.EMPTY,
                InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE.getDesc(),
                SerializationUtils.toJsonString(dynamicObjects));
        } catch (Exception e) {
            log.error("【账单池】动态对象持久序列化日志异常：" + e);
        }
        return dynamicObjects;
    }

    /**
     * 获取多重抵用单据ids
     *
     * @param dataModel
     * @return
     */
    public static List<String> getMultReimBillIds(InvoiceServiceProxyModel dataModel) {
        // Collects the ids of pools referenced by the document's pooled invoice entries plus every
        // relbillid on those pools, as strings; any missing property or empty data gives an empty
        // list.
        MainEntityType dataEntityType = dataModel.getDataEntityType();
        if (dataEntityType.getProperty("invoiceentry") == null) {
            return new ArrayList<>();
        }
        // The entry collection may be null as well as empty; both give an empty list.
        DynamicObjectCollection invoiceEntry = dataModel.getEntryEntity("invoiceentry");
        if (invoiceEntry == null || invoiceEntry.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObjectType invoiceEntryType = invoiceEntry.getDynamicObjectType();
        if (invoiceEntryType.getProperty("ismutilreimburse") == null
            || invoiceEntryType.getProperty("ispool") == null
            || invoiceEntryType.getProperty("billingpoolid") == null) {
            return new ArrayList<>();
        }
        // Only entries flagged ispool with a non-zero billingpoolid count; ismutilreimburse must
        // exist on the type but is not read.
        List<Long> billingPoolIds = invoiceEntry.stream()
            .filter(invoice -> invoice.getBoolean("ispool") && invoice.getLong("billingpoolid") != 0L)
            .map(invoice -> invoice.getLong("billingpoolid"))
            .collect(Collectors.toList());
        if (billingPoolIds.isEmpty()) {
            return new ArrayList<>();
        }
        DynamicObject[] dynamicObjects = queryBillingPoolByIds(billingPoolIds);
        if (dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        // Pool ids come first, then related bill ids pool by pool, without removing duplicates,
        // e.g. pools 1 and 2 each related to bill 9 give ["1","2","9","9"].
        List<Long> billIds = new ArrayList<>();
        billIds.addAll(billingPoolIds);
        for (DynamicObject billingPool : dynamicObjects) {
            DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
            if (!voucherEntity.isEmpty()) {
                List<Long> relBillIds =
                    voucherEntity.stream().map(entity -> entity.getLong("relbillid")).collect(Collectors.toList());
                billIds.addAll(relBillIds);
            }
        }
        List<String> idStrList = billIds.stream().map(id -> id.toString()).collect(Collectors.toList());
        return idStrList;
    }

    /**
     * 单据是否是通过多重抵用发票入的单或者是有票拆分的单据
     *
     * @param dataEntity 单据DO
     * @return 是否
     */
    public static boolean isMultReim(DynamicObject dataEntity) {
        // The order of checks matters: the config value "2" turns the test off first, so even a
        // null entity or a pool returns false.
        String multDimension = ErStdConfig.getMultDimension();
        if ("2".equals(multDimension)) {
            return false;
        }
        // Once the config check passes, a null entity is treated as multi-reimbursed.
        if (dataEntity == null) {
            return true;
        }
        // A billing pool itself always counts.
        if (dataEntity.getDataEntityType().getName().equals("er_billingpool")) {
            return true;
        }
        // 无发票分录属性的单据
        if (!dataEntity.containsProperty("invoiceentry")) {
            return false;
        }
        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");

        if (invoiceEntry.isEmpty()) {
            return false;
        }
        DynamicObjectType invoiceEntryType = invoiceEntry.getDynamicObjectType();
        if (invoiceEntryType.getProperty("ismutilreimburse") == null
            || invoiceEntryType.getProperty("ispool") == null) {
            return false;
        }

        // True as soon as any invoice entry is either multi-reimbursed or pooled.
        boolean multReim = invoiceEntry.stream().anyMatch(invoice ->
            invoice.getBoolean("ismutilreimburse") || invoice.getBoolean("ispool"));

        return multReim;

    }

    /**
     * 单据是否是通过多重抵用发票入的单或者是有票拆分的单据
     *
     * @param dataEntity 单据DO
     * @return 是否
     */
    public static boolean isMultReim(InvoiceServiceProxyDynamicObject dataEntity) {
        // Same checks in the same order as the DynamicObject overload, applied through the proxy
        // types with an index loop that stops at the first match.
        String multDimension = ErStdConfig.getMultDimension();
        if ("2".equals(multDimension)) {
            return false;
        }
        if (dataEntity == null) {
            return true;
        }
        if (dataEntity.getDataEntityType().getName().equals("er_billingpool")) {
            return true;
        }
        // 无发票分录属性的单据
        if (!dataEntity.containsProperty("invoiceentry")) {
            return false;
        }
        DynamicObjectCollectionProxy invoiceEntry =
            dataEntity.getDynamicObjectCollection("invoiceentry");

        if (invoiceEntry.isEmpty()) {
            return false;
        }
        DynamicObjectType invoiceEntryType = invoiceEntry.getDynamicObjectType();
        if (invoiceEntryType.getProperty("ismutilreimburse") == null
            || invoiceEntryType.getProperty("ispool") == null) {
            return false;
        }

        for (int index = 0; index < invoiceEntry.size(); index++) {
            DynamicObjectProxy invoiceObj = invoiceEntry.get(index);
            boolean isMutilReimburse = invoiceObj.getBoolean("ismutilreimburse");
            boolean isPool = invoiceObj.getBoolean("ispool");
            if (isMutilReimburse || isPool) {
                return true;
            }
        }
        return false;
    }

    public static final void viewBillingPoolBill(IFormView view, Long poolId) {
        // Opens the pool read-only in a new main tab with rights granted; a poolId that does not
        // exist does nothing.
        boolean exists = QueryServiceHelper.exists("er_billingpool", poolId);
        if (exists) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(poolId);
            parameter.setFormId("er_billingpool");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setHasRight(true);
            view.showForm(parameter);
        }
    }

    /**
     * 返回多重抵用的范围
     *
     * @param dataModel
     * @return
     */
    public static Map<String, List<RepeatScope>> getMultReimScope(InvoiceServiceProxyModel dataModel) {
        // Maps each pool's serial number to the scopes it covers: the pool itself first, then each
        // related bill with its entity id; missing properties or pools give an empty map.
        Map<String, List<RepeatScope>> scopeMap = new HashMap<>();

        MainEntityType dataEntityType = dataModel.getDataEntityType();
        if (dataEntityType.getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntry = dataModel.getEntryEntity("invoiceentry");
            if (invoiceEntry == null || invoiceEntry.isEmpty()) {
                return scopeMap;
            }
            DynamicObjectType invoiceEntryType = invoiceEntry.getDynamicObjectType();
            if (invoiceEntryType.getProperty("ismutilreimburse") == null
                || invoiceEntryType.getProperty("ispool") == null
                || invoiceEntryType.getProperty("billingpoolid") == null) {
                return scopeMap;
            }
            // 获取单据池 id
            List<Long> billingPoolIds = invoiceEntry.stream()
                .filter(invoice -> invoice.getBoolean("ispool") && invoice.getLong("billingpoolid") != 0L)
                .map(invoice -> invoice.getLong("billingpoolid"))
                .collect(Collectors.toList());

            if (billingPoolIds.isEmpty()) {
                return scopeMap;
            }

            DynamicObject[] dynamicObjects = queryBillingPoolByIds(billingPoolIds);
            if (dynamicObjects.length == 0) {
                return scopeMap;
            }

            for (DynamicObject billingPool : dynamicObjects) {
                Long poolId = (Long)billingPool.getPkValue();
                String serialNo = billingPool.getString("serialno");
                DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                // 记录单据池本身id+实体
                List<RepeatScope> scopes = new ArrayList<>(voucherEntity.size() + 1);
                // Keyed by serialno, so when two pools share a serial number only the last one's
                // scopes remain.
                scopeMap.put(serialNo, scopes);
                RepeatScope poolScope = new RepeatScope();
                poolScope.setExpenseId(String.valueOf(poolId));
                // The pool's own scope uses its entity name, which is er_billingpool since the
                // objects come from queryBillingPoolByIds.
                poolScope.setEntityId(billingPool.getDataEntityType().getName());
                scopes.add(poolScope);
                // 记录关联单据id+实体
                for (DynamicObject relation : voucherEntity) {
                    long relBillId = relation.getLong("relbillid");
                    String entityId = relation.getString("entityid");
                    RepeatScope repeatScope = new RepeatScope();
                    repeatScope.setExpenseId(String.valueOf(relBillId));
                    repeatScope.setEntityId(entityId);
                    scopes.add(repeatScope);
                }
            }
        } else if (dataEntityType.getProperty("voucherentity") != null) {
            // The data entity is fetched only to read its serialno.
            InvoiceServiceProxyDynamicObject dataEntity = dataModel.getDataEntity(true);

            DynamicObjectCollection voucherEntity = dataModel.getEntryEntity("voucherentity");
            String serialNo = dataEntity.getString("serialno");
            List<RepeatScope> scopes = new ArrayList<>(voucherEntity.size());
            for (DynamicObject relation : voucherEntity) {
                long relBillId = relation.getLong("relbillid");
                String entityId = relation.getString("entityid");
                RepeatScope repeatScope = new RepeatScope();
                repeatScope.setExpenseId(String.valueOf(relBillId));
                repeatScope.setEntityId(entityId);
                scopes.add(repeatScope);
            }
            scopeMap.put(serialNo, scopes);
        }

        return scopeMap;
    }

    /**
     * 根据ids批量查询账单池
     *
     * @param pkIds
     * @return
     */
    public static DynamicObject[] queryBillingPoolByIds(List<Long> pkIds) {
        // Loads full pool objects, including voucherentity, which the scope and bill-id helpers
        // read.
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType("er_billingpool");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkIds.toArray(), dataEntityType);
        return dynamicObjects;
    }

    /**
     * 根据serialNo批量查询账单池
     *
     * @param serialNos
     * @return
     */
    public static DynamicObjectCollection getBillingPoolBySerialNo(Set<String> serialNos) {
        // Returns only id and serialNo columns; the set is passed straight into an "in" filter.
        QFilter filter = new QFilter("serialNo", "in", serialNos);
        DynamicObjectCollection billingPools =
            QueryServiceHelper.query("er_billingpool", "id, serialNo", new QFilter[] {filter});
        return billingPools;
    }

    /**
     * The query joins pools with their voucher entries, so a pool yields one row per relation. The
     * first row of each id adds an entry for the pool itself named billName, and every row with a
     * non-zero relentryid adds an entry for the related bill, named by its entity number until
     * renamed below.
     */
    public static List<DuplicateInvoiceDo> queryDuplicateBillingPool(String billName, QFilter[] qFilters) {
        // 查询重复发票在账单池中的结果列表
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceUtils.class.getCanonicalName(),
            "er_billingpool",
            "billno, id, voucherentity.relbillid as relbillid, voucherentity.relbills as relbills, voucherentity.relentryid as entryid, voucherentity.entityid as entityid, serialno, invoiceno, invoicecode",
            qFilters, null)) {
            List<DuplicateInvoiceDo> duplicateInvoiceDos = Lists.newArrayList();
            // 记录已处理的单据池id
            List<Long> hasDo = new ArrayList<>();
            // 单据类型的数据集合
            Set<String> billEntityName = new HashSet<>();
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                // hasDo makes the pool's own entry appear once, however many relation rows it has.
                if (!hasDo.contains(id)) {
                    hasDo.add(id);
                    // 构建数据模型
                    DuplicateInvoiceDo billingPoolDo = new DuplicateInvoiceDo();
                    billingPoolDo.setBillNo(row.getString("billno"));
                    // The pool's own entry stores the pool id in entryId.
                    billingPoolDo.setEntryId(id);
                    billingPoolDo.setBillName(billName);
                    billingPoolDo.setInvoiceNo(row.getString("invoiceno"));
                    duplicateInvoiceDos.add(billingPoolDo);
                }

                Long entryId = row.getLong("entryid");
                // Rows from pools without relations have a null or zero entryid and add nothing
                // more.
                if (entryId == null || entryId == 0) {
                    continue;
                }
                // 构建数据模型
                DuplicateInvoiceDo duplicateInvoiceDO = new DuplicateInvoiceDo();
                // Related entries take their bill number from relbills and their entry id from
                // relentryid.
                duplicateInvoiceDO.setBillNo(row.getString("relbills"));
                duplicateInvoiceDO.setEntryId(entryId);
                duplicateInvoiceDO.setBillName(row.getString("entityid"));
                billEntityName.add(row.getString("entityid"));  // 单据类型存下来
                duplicateInvoiceDO.setInvoiceNo(row.getString("invoiceno"));
                duplicateInvoiceDos.add(duplicateInvoiceDO);
            }
            //  修改单据类型名称
            if (CollectionUtils.isNotEmpty(billEntityName)) {
                // Entity numbers gathered above are swapped for form display names in one query;
                // numbers not found stay as they are, and any entry whose name equals a found
                // number is renamed.
                DynamicObject[] billEntityObj = BusinessDataServiceHelper.load("bos_formmeta", "id,number,name", new QFilter[]{new QFilter("number", "in", billEntityName)});
                if (billEntityObj.length != 0) {
                    Map<String, String> billEntityName_byNumber = new HashMap<>(billEntityObj.length);
                    for (DynamicObject dynamicObject:billEntityObj){
                        String number = dynamicObject.getString("number");
                        String name = dynamicObject.getString("name");
                        billEntityName_byNumber.put(number, name);
                    }
                    for (DuplicateInvoiceDo duplicateInvoiceDo:duplicateInvoiceDos){
                        String dupBillName = duplicateInvoiceDo.getBillName();
                        if (billEntityName_byNumber.containsKey(dupBillName)){
                            duplicateInvoiceDo.setBillName(billEntityName_byNumber.get(dupBillName));
                        }
                    }
                }
            }
            return duplicateInvoiceDos;
        }
    }

    /**
     * 查询多重抵用单据池单据
     * @param qFilters
     * @return
     */
    public static Set<Long> queryMultReimBillingPool(QFilter[] qFilters) {
        // 查询多重抵用单据池及其关联分录id
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceUtils.class.getCanonicalName(),
            "er_billingpool",
            "id, voucherentity.relentryid as entryid, voucherentity.relbills as relbills",
            qFilters, null)) {
            // Pool ids and related entry ids go into one set, so the result mixes both kinds and
            // drops duplicates; null and zero values are skipped.
            Set<Long> multReimBillIds = new HashSet<>();
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                Long entryId = row.getLong("entryid");
                if (id != null && id != 0) {
                    multReimBillIds.add(id);
                }
                if (entryId != null && entryId != 0) {
                    multReimBillIds.add(entryId);
                }
            }
            return multReimBillIds;
        }
    }

    /**
     *  根据归集人范围返回过滤对应人员的单据的过滤条件
     * @param collectorRange 归集人范围
     * @param userId 当前用户id
     * @param orgInfo 当前用户所在机构信息，包括公司，机构
     * @return QFilter 过滤条件
     */
    public static QFilter getUserFilterByCollectorRange(String collectorRange, Long userId, Map<String, Object> orgInfo) {
        // The base filter matches rows where the user is applier, creator or gatherer; the range
        // can widen it.
        Set<Long> userIds = new HashSet<>();
        // 用户ID集合
        userIds.add(userId);
        QFilter resultFilter = new QFilter("applier", "in", userIds)
            .or("creator", "in", userIds)
            .or("gather", "in", userIds);
        // Range "4" drops all user conditions, "3" also admits the user's company, "2" the user's
        // org, and any other value keeps the base filter; a null range makes the string switch
        // throw NullPointerException.
        switch (collectorRange) {
            case "4":
                // 归集人范围为全部时，不添加用户过滤条件
                resultFilter = QFilter.of("1 = 1");
                break;
            case "3":
                // 公司维度
                resultFilter = resultFilter.or("company", "=", orgInfo.getOrDefault("company", 0L));
                break;
            case "2":
                // 机构维度
                resultFilter = resultFilter.or("org", "=", orgInfo.getOrDefault("org", 0L));
                break;
            default:
                break;
        }
        return resultFilter;
    }

    /**
     * 账单池集合转化成jsonObject
     *
     * @param bills 账单池集合
     * @return jsonObject
     */
    public static JSONObject billingPoolConvertToJson(DynamicObject[] bills) {
        // Converts each pool to an InvoiceVO with its item lines and returns them under
        // invoiceData; null or empty input gives an empty array.
        List<InvoiceVO> invoices;
        if (null != bills && bills.length > 0) {
            // 获取特殊业务项目与类别的映射
            Map<String, String> specialBillTypeMapping = EntrySplitUtil.getSpecialBillTypeMapping();
            // 本月1号零点
            Calendar currentMonthCal = Calendar.getInstance();
            currentMonthCal.set(Calendar.DAY_OF_MONTH, 1);
            currentMonthCal.set(Calendar.HOUR_OF_DAY, 0);
            currentMonthCal.set(Calendar.MINUTE, 0);
            currentMonthCal.set(Calendar.SECOND, 0);
            currentMonthCal.set(Calendar.MILLISECOND, 0);
            Date currentMonthStart = currentMonthCal.getTime();
            
            invoices = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                // 发票类VO
                InvoiceVO invoice = new InvoiceVO();
                // 赋值这三个字段是兼容不同的票种
                String salerName = bill.getString("makeoutcompname");
                invoice.setSalerName(salerName);
                invoice.setFillingUnit(salerName);
                invoice.setInvoicingPartyName(salerName);
                // Both money and amount carry the tax-exclusive amount; totalamount goes to amount
                // and totalAmount below.
                invoice.setInvoiceMoney(bill.getString("invoicenotaxamount"));//不含税金额
                invoice.setInvoiceAmount(bill.getBigDecimal("invoicenotaxamount"));//不含税金额
                invoice.setProxyMark(bill.getString("proxymark"));
                invoice.setDownloadUrl(bill.getString("invaddr"));
                invoice.setRemark(bill.getString("remark_invoice"));
                invoice.setAuthenticateFlag(1);
                invoice.setCheckStatus(bill.getString("ie_validatest"));
                invoice.setSalerTaxNo(bill.getString("salertaxno_h"));//销售方纳税人识别号

                // The invoice type number is set only when invoicetype is loaded; without it the
                // proof-number check below also fails.
                DynamicObject invoicetype = bill.getDynamicObject("invoicetype");
                if (null != invoicetype) {
                    invoice.setInvoiceType(invoicetype.getString("number"));//发票类型
                }

                invoice.setInvoiceNo(bill.getString("invoiceno")); // 发票号码
                // 完税证明时，号码同时作为完税证明号码
                boolean isTaxPaymentCert =
                        StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_19.getValue());
                if (isTaxPaymentCert) {
                    invoice.setTaxPaidProofNo(invoice.getInvoiceNo());
                }
                    invoice.setBuyerAddressPhone(bill.getString("invoicebuyeraddressphone"));
                    invoice.setSalerAccount(bill.getString("selleropenbank"));
                    invoice.setAmount(bill.getBigDecimal("totalamount")); // 总金额
                    invoice.setBuyerTaxNo(bill.getString("buyertaxno"));
                    invoice.setValidateMessage(bill.getString("validatemessage"));
                    invoice.setInvoiceDate(bill.getDate("invoicedate"));
                    invoice.setBuyerName(bill.getString("buyerorgname"));
                    invoice.setInvoiceCode(bill.getString("invoicecode"));
                    String serialNo = bill.getString("serialNo");
                    invoice.setSerialNo(serialNo);
                    invoice.setTotalAmount(bill.getBigDecimal("totalamount")); // 总金额
                    invoice.setSalerAddressPhone(bill.getString("invoiceselleraddressphone"));
                    invoice.setBuyerAccount(bill.getString("buyeropenbank"));
                    invoice.setTaxDetails(bill.getString("taxdetails")); // 税额明细 发票校验接口返回的json

                    invoice.setTaxAmount(bill.getBigDecimal("taxamount_invoice"));
                    invoice.setWithholdingTaxRate(bill.getBigDecimal("withholdingtaxrate")); // 代征税率
                    invoice.setWithholdingTaxAmount(bill.getBigDecimal("withholdingtaxamount")); // 代征税额
                    invoice.setCurWithholdingTaxAmount(bill.getBigDecimal("curwithholdingtaxamount"));
                    invoice.setInvoiceStatus("1");
                    invoice.setPassengerName(bill.getString("passengername"));
                    invoice.setAirportConstructionFee(bill.getBigDecimal("airconstfee"));//机场建设费
                    invoice.setFuelSurcharge(bill.getBigDecimal("invoicefuelsurcharge"));//燃油附加费/燃油费
                    invoice.setOtherTotalTaxAmount(bill.getBigDecimal("othertotaltaxamount"));
                    invoice.setDueDate(bill.getString("expirypaydate"));
                    invoice.setBillingPoolId(bill.getLong("id"));
                    // 原票余额
                    invoice.setOriBalanceAmount(bill.getBigDecimal("oribalanceamount"));

                    // 航程明细字段
                    invoice.setTimeGetOn(bill.getString("timegeton"));
                    invoice.setTimeGetOff(bill.getString("timegetoff"));
                    invoice.setCarrierDate(bill.getDate("carrierdate"));

                    // The multi-reimburse flag is copied and also gates the lease filtering below.
                    boolean isMultiReimburse = bill.getBoolean("ismutilreimburse");
                    invoice.setMutiReimburse(isMultiReimburse);
                    // 渠道来源
                    invoice.setInvoiceFrom(bill.getString("invoicefrom"));

                    //发票是否变更
                    boolean modified = bill.getBoolean("invoiceischange");
                    // isRevise is "1" by default and "2" when invoiceischange is set.
                    invoice.setIsRevise("1");
                    if (modified) {
                        invoice.setIsRevise("2");
                    }
                    invoice.setCardNumber(bill.getString("customeridnumber"));
                    /*
                     * 机票，火车票字段 begin
                     */
                    //座位等级
                    invoice.setSeatGrade(bill.getString("seatgrade"));
                    //航班车次
                    String num = bill.getString("flighttrainnums");
                    invoice.setFlightNum(num);
                    invoice.setTrainNum(num);

                    // 出发位置
                    StationPosition departure = new StationPosition();
                    departure.setProvince(bill.getString("istartprovince"));
                    departure.setCity(bill.getString("istartcity"));

                    // 目的位置
                    StationPosition destination = new StationPosition();
                    destination.setProvince(bill.getString("idestprovince"));
                    destination.setCity(bill.getString("idestcity"));

                    invoice.setDeparturePosition(departure);
                    invoice.setDestinationPosition(destination);
                    // 乘车行程
                    String startStation = bill.getString("invoicefromcity");
                    String endStation = bill.getString("invoicetocity");
                    // A trip is first set only when both cities are non-blank; the block below
                    // recomputes it.
                    if (StringUtils.isNotBlank(startStation) && StringUtils.isNotBlank(endStation)) {
                        String trip =
                                String.format("%s-%s", startStation, endStation);
                        invoice.setTrip(trip);
                    }
                    // 是否要抵扣标识
                    invoice.setDeductionFlag(bill.getBoolean("offset_invoice") ? "1" : "0");
                    invoice.setInsurancePremium(bill.getBigDecimal("insurancepremium"));//保险费
                    // 费用状态
                    invoice.setExpenseStatus("30");

                    /*
                     * 机票，火车票字段 end
                     */
                    // 基础资料中取税率
                    DynamicObject taxRate = bill.getDynamicObject("basealltaxrate");
                    // The rate comes from the referenced base tax rate; a pool without one leaves
                    // it unset.
                    if (null != taxRate) {
                        invoice.setTaxRate(taxRate.getBigDecimal("taxrate")); // 税率
                    }
                    // 行程：出发城市-到达城市，去掉为空的部分
                    String from = bill.getString("invoicefromcity");
                    String to = bill.getString("invoicetocity");
                    String trip =
                            String.format("%s-%s", from, to);
                    // The literal "null" that String.format writes for a missing city is removed:
                    // "A" with no destination gives "A-" and is set, both missing gives "-" and is
                    // not set.
                    trip = trip.replace("null", "");
                    if (trip.length() > 1) {
                        invoice.setTrip(trip);
                    }
                    invoice.setPlace(bill.getString("invoicecity"));//开票地点
                    // xbrl文件地址
                    invoice.setXbrlUrl(bill.getString("isxbrl"));
                    // 红蓝票标识
                    invoice.setType(bill.getString("isred"));
                    // 是否背书
                    invoice.setEndorsement(bill.getString("endorsement"));
                    // 业务类型
                    DynamicObject projecttype = bill.getDynamicObject("projecttype");
                    if (null != projecttype) {
                        invoice.setBusinessType(projecttype.getString("name"));
                    }
                    invoice.setBlockChain(bill.getString("blockchain"));
                    invoice.setCustomerIdentityNum(bill.getString("customeridnumber")); // 发票购买方证件号码

                    // 票据创建时间
                    invoice.setBillCreateTime(bill.getDate("billcreatetime"));

                    // 币别
                    DynamicObject currency = bill.getDynamicObject("invoicecurrency");
                    if (null != currency) {
                        invoice.setCurrencyName(currency.getString("name"));
                        invoice.setCurrencyId(ErCommonUtils.getPk(currency));
                    }

                    DynamicObject country = bill.getDynamicObject("country");
                    invoice.setCountryId(ErCommonUtils.getPk(country));
                    invoice.setCountry(bill.getString("countrystr"));
                    invoice.setSpecialTypeMark(bill.getString("specialtypemark"));

                    // 多重抵扣且业务项目映射为租赁类时，需要过滤费用明细
                    boolean isLeaseMultiReimburse = false;
                    // Lease handling applies only to multi-reimbursed pools whose bizitem number
                    // maps to the category "lease", compared case-insensitively; otherwise every
                    // line is kept in stored order.
                    if (isMultiReimburse && !specialBillTypeMapping.isEmpty()) {
                        DynamicObject bizitem = bill.getDynamicObject("bizitem");
                        if (bizitem != null) {
                            String bizItemNumber = bizitem.getString("number");
                            String category = specialBillTypeMapping.get(bizItemNumber);
                            isLeaseMultiReimburse = "lease".equalsIgnoreCase(category);
                        }
                    }

                    // 发票明细行
                    DynamicObjectCollection items = bill.getDynamicObjectCollection("entryentity");
                    // A pool without lines keeps items unset and is always included, even in the
                    // lease case.
                    if (CollectionUtils.isNotEmpty(items)) {
                        List<InvoiceItemVO> details = new ArrayList<>(items.size());
                        BigDecimal filteredBalanceAmount = BigDecimal.ZERO;
                        // 剩余需要扣除的已用金额（整张发票统一扣除）
                        BigDecimal usedAmountRemaining = BigDecimal.ZERO;
                        List<DynamicObject> orderedItems;

                        if (isLeaseMultiReimburse) {
                            // 按报销日期排序，无日期的排在最后
                            orderedItems = new ArrayList<>(items);
                            // Lines are sorted by reimdate ascending, with undated lines last, so
                            // the used amount is consumed from the earliest lines.
                            orderedItems.sort(Comparator.comparing(
                                    (DynamicObject o) -> o.getDate("reimdate"),
                                    Comparator.nullsLast(Comparator.<Date>naturalOrder())));
                            // 原票已用金额
                            BigDecimal usedAmount = bill.getBigDecimal("oriusedamount");
                            // The already-used original amount to consume; null counts as zero.
                            usedAmountRemaining = usedAmount != null ? usedAmount : BigDecimal.ZERO;
                        }
                        else{
                            orderedItems = new ArrayList<>(items);
                        }

                        for (DynamicObject item : orderedItems) {
                            if (isLeaseMultiReimburse) {
                                // Worked case: used 150 and sorted lines of 100, 100, 100; the
                                // first leaves 50, the second leaves -50 and both are skipped, so
                                // a line that only partly covers the used amount is also dropped
                                // and only the third is considered.
                                if (usedAmountRemaining.compareTo(BigDecimal.ZERO) > 0) {
                                    // 按明细金额扣除已用金额，直到扣完为止，扣除的明细跳过
                                    BigDecimal entryAmt = item.getBigDecimal("entryamount");
                                    usedAmountRemaining = usedAmountRemaining.subtract(entryAmt != null ? entryAmt : BigDecimal.ZERO);
                                    continue;
                                }
                                // 报销日期不早于本月1号的明细跳过
                                if (item.getDataEntityType().getProperties().containsKey("reimdate")) {
                                    Date itemReimDate = item.getDate("reimdate");
                                    // Lease lines dated on or after the 1st of the current month
                                    // are held back; undated lines pass.
                                    if (itemReimDate != null && !itemReimDate.before(currentMonthStart)) {
                                        continue;
                                    }
                                }
                            }
                            // Each kept line becomes one InvoiceItemVO in processing order, so
                            // lease lines come out sorted by date.
                            InvoiceItemVO detail = new InvoiceItemVO();
                            detail.setGoodsName(item.getString("goodsname"));
                            detail.setGoodsCode(item.getString("goodscode"));
                            DynamicObject unit = item.getDynamicObject("unit");
                            if (null != unit) {
                                detail.setUnit(unit.getString("name"));
                            }
                            String itemTaxRate = item.getString("invoiceitemtaxrate");
                            if (StringUtils.isNotBlank(itemTaxRate)) {
                                try {
                                    // A non-numeric line rate is logged and leaves the detail's
                                    // rate unset.
                                    detail.setTaxRate(new BigDecimal(itemTaxRate.trim()));
                                } catch (NumberFormatException e) {
                                    log.warn("invoiceitemtaxrate is not number : " + itemTaxRate);
                                }
                            }
                            detail.setNum(item.getBigDecimal("num"));
                            // 金额使用不含税金额
                            detail.setDetailAmount(item.getBigDecimal("excludeamount"));
                            detail.setSpecModel(item.getString("specmodel"));
                            detail.setTaxAmount(item.getBigDecimal("invoiceitemtaxamount"));

                            // Every detail gets the pool's vehicle plate.
                            detail.setVehPlate(bill.getString("vehplate")); // 车牌
                            detail.setUnitPrice(item.getBigDecimal("unitprice"));

                            // 报销起始时间
                            if (item.getDataEntityType().getProperties().containsKey("reimdate")) {
                                detail.setReimDate(item.getDate("reimdate"));
                            }

                            details.add(detail);

                            // 累加保留明细的含税金额（不含税金额 + 税额）
                            if (isLeaseMultiReimburse) {
                                // Each kept lease line adds its excluded amount plus its tax,
                                // nulls as zero, e.g. 100 + 6 adds 106.
                                BigDecimal excludeAmt = item.getBigDecimal("excludeamount");
                                BigDecimal taxAmt = item.getBigDecimal("invoiceitemtaxamount");
                                filteredBalanceAmount = filteredBalanceAmount.add(excludeAmt != null ? excludeAmt : BigDecimal.ZERO).add(taxAmt != null ? taxAmt : BigDecimal.ZERO);
                            }
                        }

                        // 多重抵扣场景下如果所有明细都被过滤掉了，移除该发票
                        if (isLeaseMultiReimburse && details.isEmpty()) {
                            continue;
                        }

                        invoice.setItems(details);
                        // 保留明细的含税金额之和设置为原票余额
                        if (isLeaseMultiReimburse && filteredBalanceAmount.compareTo(BigDecimal.ZERO) > 0) {
                            invoice.setOriBalanceAmount(filteredBalanceAmount);
                        }
                    }

                    invoices.add(invoice);
            }
        } else {
            invoices = new ArrayList<>();
        }
        JSONObject returnData = new JSONObject();
        // Serializing and parsing again turns the VO list into a fastjson JSONArray of plain JSON
        // objects with fastjson's property names.
        JSONArray invoiceData = JSON.parseArray(JSON.toJSONString(invoices));
        returnData.put("invoiceData", invoiceData);
        return returnData;
    }
}
