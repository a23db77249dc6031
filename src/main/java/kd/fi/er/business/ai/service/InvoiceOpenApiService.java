/*
 * Exposes invoice operations for an open API. It checks invoices against an existing bill, and it
 * recognizes invoice files through concurrent worker tasks, with an optional asynchronous second
 * pass and optional normalization of the recognized JSON. It also maps stored invoices to expense
 * or trip items and from there to business items, and it moves invoices into the billing pool
 * (er_billingpool) with month splitting, submit and audit. Public methods load their data through
 * the platform service helpers and hand the invoice work to the shared InvoiceService instance.
 * uploadAndRecognizeInvoices first downloads external files, unpacks archives and stores the files
 * on the attachment server, then passes the surviving list to recognizeInvoices. The only mutable
 * instance state is the configured business-item ID set, filled on first use and kept for the
 * instance's lifetime.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.er.business.ai.service.dto.AsyncSubmitResult;
import kd.fi.er.business.ai.service.dto.AttachmentResultDTO;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.BillInvoiceQueryModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyQueryReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemResultDTO;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.BizItemSpecialTypeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceCheckDetail;
import kd.fi.er.business.ai.service.dto.InvoiceCheckResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.InvoiceInfoDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PendingForeignRecognition;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.SingleFileRecognizeResult;
import kd.fi.er.business.ai.service.dto.SingleFileUploadResult;
import kd.fi.er.business.ai.service.dto.TripBizItemQueryModel;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;
import kd.fi.er.business.billingpool.service.InvoiceJsonTransformServiceImpl;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.normalize.projector.InvoiceResponseProjector;
import kd.fi.er.business.invoicecloud.normalize.projector.InvoiceResponseProjectorFactory;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.AsyncAiRecognitionReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.GetAiRecognitionResultReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AiRecognitionResultRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.service.IInvoiceRawDataCustomizeService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.EntrySplitUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.archive.ArchiveExtractException;
import kd.fi.er.common.archive.ArchiveExtractService;
import kd.fi.er.common.archive.ArchiveExtractorFactory;
import kd.fi.er.common.archive.ExtractedFile;
import kd.fi.er.common.invoice.model.InvoiceCollectorBo;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.mapping.MappingResultContainer;
import kd.fi.er.common.model.invoice.mapping.MappingResultItem;
import kd.fi.er.common.model.invoice.mapping.MappingSourceType;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.fi.er.common.model.invoice.pool.PoolExpenseModel;
import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 发票开放接口业务服务类
 * <p>提供发票验证、识别、查询等核心业务能力</p>
 */
public class InvoiceOpenApiService {

    private static final Log logger = LogFactory.getLog(InvoiceOpenApiService.class);

    /** 启用的业务事项ID缓存（er_invoicepginfo 中有配置的业务事项） */
    private Set<Long> configuredBizItemIdsCache;

    /** 默认费用类标准类型ID */
    private static final Long DEFAULT_STANDARD_TYPE_EXPENSE = 1731896658717035520L;

    /** 默认出差类标准类型ID */
    public static final Long DEFAULT_STANDARD_TYPE_TRIP = 2038746357770203136L;

    /** 文件下载连接超时（毫秒） */
    private static final int UPLOAD_CONNECT_TIMEOUT = 10000;

    /** 文件下载读取超时（毫秒） */
    private static final int UPLOAD_SOCKET_TIMEOUT = 30000;

    /**
     * Bills are processed in request order. A bill with no ID, no entity name or an empty query
     * list throws KDBizException when the loop reaches it, so results built for earlier bills are
     * discarded with it. A failure on a single invoice does not stop the loop; it is reported as
     * that invoice's detail instead.
     */
    public List<InvoiceCheckResultDTO> checkInvoices(List<BillInvoiceQueryModel> billInvoiceQueryList) {
        // A null list and an empty list are both rejected here, before any bill is loaded.
        if (CollectionUtils.isEmpty(billInvoiceQueryList)) {
            throw new KDBizException(ResManager.loadKDString("查验请求列表不能为空。", "ER-D-247165", "fi-er-business"));
        }

        List<InvoiceCheckResultDTO> resultList = new ArrayList<>(billInvoiceQueryList.size());
        InvoiceService invoiceService = InvoiceService.getInstanceService();

        for (BillInvoiceQueryModel billQuery : billInvoiceQueryList) {
            if (billQuery.getBillId() == null || StringUtils.isEmpty(billQuery.getEntityName())) {
                throw new KDBizException(ResManager.loadKDString("单据ID和单据类型不能为空。", "ER-D-451757", "fi-er-business"));
            }

            if (CollectionUtils.isEmpty(billQuery.getQueryList())) {
                throw new KDBizException(ResManager.loadKDString("发票查询列表不能为空。", "ER-D-832676", "fi-er-business"));
            }

            // The bill is loaded in full so the invoice service can read any of its fields through
            // the proxy created on the next line.
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(billQuery.getBillId(), billQuery.getEntityName());
            InvoiceServiceProxyDynamicObject proxyDynamicObject = new InvoiceServiceProxyDynamicObject(dataEntity);
            // The bill's cost-bearing company supplies the org ID that every invoice of this bill
            // is validated under.
            Long orgId = ErCommonUtils.getPk(dataEntity.get("costcompany"));

            List<InvoiceCheckDetail> details = new ArrayList<>(billQuery.getQueryList().size());

            for (InvoiceQueryModel queryModel : billQuery.getQueryList()) {
                InvoiceCheckDetail detail = new InvoiceCheckDetail();
                detail.setSerialNo(queryModel.getSerialNo());

                try {
                    // Each invoice gets its own request object. The bill ID is sent twice, as the
                    // Long realBillId and as its String form billId.
                    ValidateInvoiceReqExtParam reqParam = new ValidateInvoiceReqExtParam();
                    reqParam.setSerialNo(queryModel.getSerialNo());
                    reqParam.setEntityName(billQuery.getEntityName());
                    reqParam.setRealBillId(billQuery.getBillId());
                    reqParam.setBillId(String.valueOf(billQuery.getBillId()));
                    reqParam.setInvoiceCompanyId(orgId);

                    ValidateInvoiceRespParam respParam = invoiceService.validateInvoice(proxyDynamicObject, reqParam);
                    detail.setPass(respParam.isPass());
                    detail.setMsg(respParam.getMsg());
                } catch (Exception e) {
                    logger.error("发票查验失败: serialNo={}", queryModel.getSerialNo(), e);
                    detail.setPass(false);
                    detail.setMsg(e.getMessage());
                }

                details.add(detail);
            }

            InvoiceCheckResultDTO checkResult = new InvoiceCheckResultDTO();
            checkResult.setBillId(billQuery.getBillId());
            checkResult.setEntityName(billQuery.getEntityName());
            checkResult.setDetails(details);
            resultList.add(checkResult);
        }

        return resultList;
    }

    /**
     * Entry point for recognition. It resolves a bill, either a loaded one or a virtual one built
     * from the request, and reads the invoice-cloud config of its cost company. It then runs one
     * recognition task per file, gathers the results into invoice and attachment lists, optionally
     * runs the foreign second pass and normalization, and converts both lists to response DTOs.
     */
    public InvoiceRecognizeResponse recognizeInvoices(BillInvoiceModel billInvoice) {
        long methodStartTime = System.currentTimeMillis();
        logger.info("recognizeInvoices 开始, fileCount={}, billId={}, entityName={}",
                billInvoice.getFileList() != null ? billInvoice.getFileList().size() : 0,
                billInvoice.getBillId(), billInvoice.getEntityName());

        // An empty file list is rejected before any bill or config is loaded.
        // uploadAndRecognizeInvoices relies on this and skips the call when nothing was uploaded.
        if (CollectionUtils.isEmpty(billInvoice.getFileList())) {
            throw new KDBizException(ResManager.loadKDString("发票文件列表不能为空。", "ER-D-238080", "fi-er-business"));
        }

        DynamicObject dataEntity;
        String entityName;
        Long orgId;
        // A null, zero or negative billId means no real bill. For example, billId 0 takes the
        // virtual-bill branch, and billId 123 loads bill 123 of the given entity.
        boolean noBill = (billInvoice.getBillId() == null || billInvoice.getBillId() <= 0);
        long stepStart = System.currentTimeMillis();

        if (noBill) {
            // Defaults are filled before validation because validateNoBillParams requires all five
            // org and person IDs. The defaults are only filled when no applier was given.
            fillOrgInfoIfAbsent(billInvoice);
            validateNoBillParams(billInvoice);
            // The virtual bill is built in memory and never saved. It only carries the org and
            // applier references that recognition needs.
            dataEntity = buildVirtualDataEntity(billInvoice);
            // Without a real bill the entity name is fixed to er_basereimbill, the same entity
            // buildVirtualDataEntity creates.
            entityName = "er_basereimbill";
            orgId = billInvoice.getCostCompanyId();
        } else {
            if (StringUtils.isEmpty(billInvoice.getEntityName())) {
                throw new KDBizException(ResManager.loadKDString("单据ID和单据类型不能为空。", "ER-D-451757", "fi-er-business"));
            }
            dataEntity = BusinessDataServiceHelper.loadSingle(billInvoice.getBillId(), billInvoice.getEntityName());
            entityName = billInvoice.getEntityName();
            // For a real bill the org comes from the bill's costcompany field, not from the
            // request.
            orgId = ErCommonUtils.getPk(dataEntity.get("costcompany"));
        }
        logger.info("recognizeInvoices 单据加载完成, noBill={}, orgId={}, 耗时={}ms",
                noBill, orgId, System.currentTimeMillis() - stepStart);

        InvoiceServiceProxyDynamicObject proxyDynamicObject = new InvoiceServiceProxyDynamicObject(dataEntity);

        stepStart = System.currentTimeMillis();
        // A null config means invoice cloud is not enabled for this company, and the whole request
        // fails before any file is sent.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "ER-D-018602", "fi-er-business"));
        }
        // The company list built here is shared read-only by every file task.
        List<CompanyInfo> companyInfoList = buildCompanyInfoList(config);
        logger.info("recognizeInvoices 发票云配置加载完成, 耗时={}ms",
                System.currentTimeMillis() - stepStart);

        List<InvoiceRecognizeResultDTO> invoiceList = new ArrayList<>();
        List<InvoiceRecognizeResultDTO> attachmentList = new ArrayList<>();
        List<PendingForeignRecognition> pendingForeignList = new ArrayList<>();

        InvoiceService invoiceService = InvoiceService.getInstanceService();
        List<InvoiceFileModel> fileList = billInvoice.getFileList();

        // 并发识别：每个文件独立线程执行识别任务
        RequestContext requestContext = RequestContext.get();
        // The request context is captured once on the calling thread and handed to ThreadService
        // with each task. Futures are kept in file order.
        List<Future<SingleFileRecognizeResult>> futureList = new ArrayList<>(fileList.size());
        stepStart = System.currentTimeMillis();
        for (InvoiceFileModel fileModel : fileList) {
            // Each task recognizes exactly one file. The lambda captures only effectively-final
            // locals.
            futureList.add(ThreadService.submit(
                    () -> recognizeSingleFile(fileModel, proxyDynamicObject, invoiceService, companyInfoList, entityName, orgId, dataEntity),
                    TaskType.ER_INVOICE_TASK,
                    requestContext));
        }
        logger.info("recognizeInvoices 并发任务提交完成, 文件数={}, 耗时={}ms",
                fileList.size(), System.currentTimeMillis() - stepStart);

        // 汇总国内识别结果
        stepStart = System.currentTimeMillis();
        // Results are merged in file order. future.get blocks without a timeout. A task that was
        // interrupted or threw is logged only, and that file appears in neither output list.
        for (Future<SingleFileRecognizeResult> future : futureList) {
            try {
                SingleFileRecognizeResult fileResult = future.get();
                invoiceList.addAll(fileResult.getInvoiceList());
                attachmentList.addAll(fileResult.getAttachmentList());
                pendingForeignList.addAll(fileResult.getPendingForeignList());
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers further up can still see the
                // interruption. The loop itself continues with the next future.
                Thread.currentThread().interrupt();
                logger.error("invoice recognition interrupted", e);
            } catch (ExecutionException e) {
                logger.error("invoice recognition execution error", e);
            }
        }
        logger.info("recognizeInvoices 国内识别完成, 识别发票={}张, 附件={}个, 待国外识别={}个, 耗时={}ms",
                invoiceList.size(), attachmentList.size(), pendingForeignList.size(),
                System.currentTimeMillis() - stepStart);

        // 国外发票二阶段异步识别
        if (CollectionUtils.isNotEmpty(pendingForeignList)) {
            // This pass only runs when at least one file task queued an item for foreign
            // recognition.
            stepStart = System.currentTimeMillis();
            // With foreign recognition on, the queued items go through the asynchronous
            // submit-and-poll pass. With it off, each queued DTO is moved to the attachment list
            // with its invoice JSON cleared.
            if (ErStdConfig.isForeignRecognitionEnabled()) {
                recognizeForeignInvoices(pendingForeignList, proxyDynamicObject, invoiceService,
                        orgId, entityName, invoiceList, attachmentList);
                logger.info("recognizeInvoices 国外识别完成, 待识别={}个, 耗时={}ms",
                        pendingForeignList.size(), System.currentTimeMillis() - stepStart);
            } else {
                for (PendingForeignRecognition pending : pendingForeignList) {
                    pending.getDto().setInvoiceJson(null);
                    attachmentList.add(pending.getDto());
                }
                logger.info("recognizeInvoices 国外识别未启用, {}个文件归为附件", pendingForeignList.size());
            }
        }

        // 归一化流程：原始发票JSON → InvoiceVO → InvoiceEntryBO → 发票云响应效果
        if (ErStdConfig.getBoolean("invoice.normalize") && CollectionUtils.isNotEmpty(invoiceList)) {
            // Normalization is controlled by the invoice.normalize switch. Any exception is logged
            // and swallowed, so the response still carries the raw recognized JSON.
            try {
                stepStart = System.currentTimeMillis();
                // normalizeInvoices must run before projectAndWriteBack, because the projection
                // overwrites each DTO's invoiceJson in place using the normalized BOs.
                List<InvoiceEntryBO> normalizedBOs = normalizeInvoices(invoiceList, orgId, dataEntity);
                projectAndWriteBack(invoiceList, normalizedBOs);
                logger.info("recognizeInvoices 归一化处理完成, 发票数={}, 耗时={}ms",
                        invoiceList.size(), System.currentTimeMillis() - stepStart);
            } catch (Exception e) {
                logger.error("发票归一化处理失败", e);
            }
        }

        // Invoice DTOs keep their JSON but lose the file URL, and attachment DTOs keep the URL but
        // lose the JSON. See the two converters below.
        InvoiceRecognizeResponse response = new InvoiceRecognizeResponse();
        response.setInvoiceList(toInvoiceResultList(invoiceList));
        response.setAttachmentList(toAttachmentResultList(attachmentList));

        logger.info("recognizeInvoices 结束, 最终发票={}张, 附件={}个, 总耗时={}ms",
                invoiceList.size(), attachmentList.size(), System.currentTimeMillis() - methodStartTime);
        return response;
    }

    /**
     * Returns at once when a positive applier ID was supplied. Otherwise it uses the current user
     * as applier and copies the default department and companies from a freshly created bill
     * template. A value of an unexpected type is left unset, and validateNoBillParams then rejects
     * the request.
     */
    private void fillOrgInfoIfAbsent(BillInvoiceModel billInvoice) {
        Long applierId = billInvoice.getApplierId();
        if (applierId != null && applierId > 0) {
            return;
        }

        // The user ID is read from the current request context and parsed as a Long.
        applierId = Long.valueOf(RequestContext.get().getUserId());
        billInvoice.setApplierId(applierId);

        // createNewData returns the default header values a new bill would get for this applier,
        // keyed by field name.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(applierId);

        DynamicObject dept = (DynamicObject) billMap.get("org");
        if (dept != null) {
            // The applier's department is used both as department and as cost-bearing department.
            Long deptId = (Long) dept.getPkValue();
            billInvoice.setDeptId(deptId);
            billInvoice.setCostDeptId(deptId);
        }

        Object companyId = billMap.get("company");
        // The instanceof checks skip values that are not Long, including null, and leave the
        // model's existing value in place.
        if (companyId instanceof Long) {
            billInvoice.setCompanyId((Long) companyId);
        }

        Object costCompanyId = billMap.get("costcompany");
        if (costCompanyId instanceof Long) {
            billInvoice.setCostCompanyId((Long) costCompanyId);
        }
    }

    /**
     * The checks run in a fixed order, so with several IDs missing only the first one found is
     * reported.
     */
    private void validateNoBillParams(BillInvoiceModel billInvoice) {
        if (billInvoice.getCostCompanyId() == null) {
            throw new KDBizException(ResManager.loadKDString("费用承担公司ID不能为空。", "ER-D-060581", "fi-er-business"));
        }
        if (billInvoice.getCompanyId() == null) {
            throw new KDBizException(ResManager.loadKDString("公司ID不能为空。", "ER-D-083834", "fi-er-business"));
        }
        if (billInvoice.getCostDeptId() == null) {
            throw new KDBizException(ResManager.loadKDString("费用承担部门ID不能为空。", "ER-D-083717", "fi-er-business"));
        }
        if (billInvoice.getDeptId() == null) {
            throw new KDBizException(ResManager.loadKDString("部门ID不能为空。", "ER-D-230386", "fi-er-business"));
        }
        if (billInvoice.getApplierId() == null) {
            throw new KDBizException(ResManager.loadKDString("申请人ID不能为空。", "ER-D-701835", "fi-er-business"));
        }
    }

    /**
     * The five references are loaded with loadSingle on a new er_basereimbill. The primary key is
     * not assigned here; recognizeSingleFile generates an ID when the PK reads as null or zero.
     */
    private DynamicObject buildVirtualDataEntity(BillInvoiceModel billInvoice) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("er_basereimbill");
        dataEntity.set("costcompany", BusinessDataServiceHelper.loadSingle(billInvoice.getCostCompanyId(), "bos_org"));
        dataEntity.set("company", BusinessDataServiceHelper.loadSingle(billInvoice.getCompanyId(), "bos_org"));
        dataEntity.set("costdept", BusinessDataServiceHelper.loadSingle(billInvoice.getCostDeptId(), "bos_org"));
        dataEntity.set("org", BusinessDataServiceHelper.loadSingle(billInvoice.getDeptId(), "bos_org"));
        dataEntity.set("applier", BusinessDataServiceHelper.loadSingle(billInvoice.getApplierId(), "bos_user"));
        return dataEntity;
    }

    /**
     * The tax numbers and the company names are each stored as one string joined with "=", and are
     * paired by position. For example, tax numbers "T1=T2=T3" with names "N1=N2" give two
     * CompanyInfo entries, (T1,N1) and (T2,N2); the extra tax number is dropped.
     */
    private List<CompanyInfo> buildCompanyInfoList(InvoiceCloudCfgBO config) {
        String taxRegnum = config.getTaxRegnum();
        String firmName = config.getFirmname();
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> nameList = Arrays.stream(firmName.split("=")).collect(Collectors.toList());

        // Pairing stops at the shorter of the two lists, so a missing name or tax number never
        // causes an index error.
        int count = Math.min(taxNoList.size(), nameList.size());
        List<CompanyInfo> companyInfoList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            companyInfoList.add(new CompanyInfo(taxNoList.get(i), nameList.get(i)));
        }
        return companyInfoList;
    }

    /**
     * Maps the text after the URL's last dot, lower-cased, to a file-type code: png, jpg, jpeg and
     * gif give "2", ofd gives "4", and anything else, including an empty URL or no dot, gives "1".
     * Example: "scan.JPEG" gives "2".
     */
    private String getFileType(String url) {
        if (StringUtils.isEmpty(url)) {
            return "1";
        }
        String lower = url.toLowerCase();
        int dotIndex = lower.lastIndexOf('.');
        if (dotIndex < 0) {
            return "1";
        }
        String suffix = lower.substring(dotIndex + 1);
        switch (suffix) {
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
                return "2";
            case "ofd":
                return "4";
            default:
                return "1";
        }
    }

    /**
     * 单个文件的发票识别任务，在独立线程中执行
     */
    private SingleFileRecognizeResult recognizeSingleFile(InvoiceFileModel fileModel,
                                                          InvoiceServiceProxyDynamicObject proxyDynamicObject,
                                                          InvoiceService invoiceService,
                                                          List<CompanyInfo> companyInfoList,
                                                          String entityName,
                                                          Long orgId,
                                                          DynamicObject dataEntity) {
        // Runs on a worker thread and only writes into its own result object, so tasks never touch
        // each other's lists. Every outcome ends in exactly one of the invoice or attachment
        // lists.
        SingleFileRecognizeResult result = new SingleFileRecognizeResult();
        InvoiceRecognizeResultDTO dto = new InvoiceRecognizeResultDTO();
        dto.setFileName(fileModel.getFileName());
        dto.setFileUrl(fileModel.getFileUrl());

        // Files with an attachment-only extension skip the cloud call and are reported as
        // successful attachments.
        if (isAttachmentOnly(fileModel.getFileUrl())) {
            dto.setStatus(true);
            dto.setErrorCode("0000");
            dto.setMsg("attachment file, skip recognition");
            result.getAttachmentList().add(dto);
            return result;
        }

        try {
            // verifyFlag "1" and the company list are sent with every recognition request. The
            // bill type is the entity name resolved by recognizeInvoices.
            RecognitionCheckReqExtParam reqParam = new RecognitionCheckReqExtParam();
            reqParam.setFileDownUrl(fileModel.getFileUrl());
            reqParam.setFileType(getFileType(fileModel.getFileUrl()));
            reqParam.setOrgId(orgId);
            reqParam.setVerifyFlag("1");
            reqParam.setCompanyInfo(companyInfoList);
            reqParam.setBillType(entityName);
            // For the virtual bill the PK is null or zero, so a new long ID is generated from the
            // entity type just to fill the request's billId.
            Long pkValue = ErCommonUtils.getPk(dataEntity.getPkValue());
            if (pkValue == null || pkValue == 0) {
                pkValue = ORM.create().genLongId(dataEntity.getDataEntityType());
            }
            reqParam.setBillId(String.valueOf(pkValue));

            // The invoice service returns the recognized invoices as a JSON array together with a
            // pass flag and message.
            RecognitionCheckInvoiceJsonRespParam respParam = invoiceService.recognitionCheckInvoiceReturnJson(proxyDynamicObject, reqParam);

            if (respParam.isPass()) {
                dto.setStatus(true);
                dto.setErrorCode("0000");
                dto.setMsg("success");

                // One file may hold several invoices. The first reuses the original DTO, and each
                // extra one gets a new DTO named with a suffix. Example: "a.pdf" holding three
                // invoices yields "a.pdf", "a.pdf_2" and "a.pdf_3". The extra DTOs carry no file
                // URL.
                JSONArray invoiceArray = respParam.getInvoiceJsonArray();
                if (invoiceArray != null && !invoiceArray.isEmpty()) {
                    for (int i = 0; i < invoiceArray.size(); i++) {
                        JSONObject invoiceObj = invoiceArray.getJSONObject(i);
                        InvoiceRecognizeResultDTO currentDto;
                        if (i == 0) {
                            currentDto = dto;
                        } else {
                            // 多张发票拆分：为额外发票创建新DTO，fileName追加序号区分
                            currentDto = new InvoiceRecognizeResultDTO();
                            currentDto.setFileName(fileModel.getFileName() + "_" + (i + 1));
                            currentDto.setStatus(true);
                            currentDto.setErrorCode("0000");
                            currentDto.setMsg("success");
                        }
                        currentDto.setInvoiceJson(invoiceObj);
                        // Entries whose invoiceType is the code "11" are kept as attachments with
                        // their JSON cleared. All other types go to the invoice list.
                        String invoiceType = invoiceObj.getString("invoiceType");
                        if ("11".equals(invoiceType)) {
                            currentDto.setInvoiceJson(null);
                            result.getAttachmentList().add(currentDto);
                        } else {
                            result.getInvoiceList().add(currentDto);
                        }
                    }
                } else {
                    // A successful call that returns no invoices still counts as success, and the
                    // file is listed as an attachment.
                    result.getAttachmentList().add(dto);
                }
            } else {
                // A failed recognition is reported with code "9999" and the service message, and
                // the file is listed as an attachment.
                dto.setStatus(false);
                dto.setErrorCode("9999");
                dto.setMsg(respParam.getMsg());
                result.getAttachmentList().add(dto);
            }
        } catch (Exception e) {
            // Exceptions are handled the same way as a failed response, with the exception message
            // as msg, so the task itself never throws.
            logger.error("invoice recognition failed: fileName={}", fileModel.getFileName(), e);
            dto.setStatus(false);
            dto.setErrorCode("9999");
            dto.setMsg(e.getMessage());
            result.getAttachmentList().add(dto);
        }

        return result;
    }

    private boolean isAttachmentOnly(String fileUrl) {
        if (StringUtils.isEmpty(fileUrl)) {
            return false;
        }
        String lower = fileUrl.toLowerCase();
        int queryIdx = lower.indexOf('?');
        if (queryIdx > 0) {
            lower = lower.substring(0, queryIdx);
        }
        int dotIdx = lower.lastIndexOf('.');
        if (dotIdx < 0) {
            return false;
        }
        // The suffix keeps the leading dot, so the configured extensions must be written with a
        // dot as well.
        String suffix = lower.substring(dotIdx);
        return ErStdConfig.getAttachmentOnlyExtensions().contains(suffix);
    }

    /**
     * 国外发票二阶段异步识别：批量提交异步识别 → 轮询获取结果 → 分类归入发票列表或附件列表
     */
    private void recognizeForeignInvoices(List<PendingForeignRecognition> pendingList,
                                          InvoiceServiceProxyDynamicObject proxyDynamicObject,
                                          InvoiceService invoiceService,
                                          Long orgId,
                                          String entityName,
                                          List<InvoiceRecognizeResultDTO> invoiceList,
                                          List<InvoiceRecognizeResultDTO> attachmentList) {
        // The org number is resolved once for all submissions. If the org does not exist, an empty
        // string is sent.
        String orgNumber = getOrgNumber(orgId);
        // The context is captured on the calling thread so it can be handed to every submission
        // task.
        RequestContext requestContext = RequestContext.get();

        // 并发提交异步识别任务
        List<Future<AsyncSubmitResult>> submitFutures = new ArrayList<>(pendingList.size());
        for (PendingForeignRecognition pending : pendingList) {
            // Each task sends one file and returns the pending item together with the response, so
            // the caller can match a taskId back to its file.
            Callable<AsyncSubmitResult> task = () -> {
                AsyncAiRecognitionReqExtParam reqParam = new AsyncAiRecognitionReqExtParam();
                reqParam.setOrgNumber(orgNumber);
                reqParam.setFileType(getFileType(pending.getFileModel().getFileUrl()));
                reqParam.setFileDownUrl(pending.getFileModel().getFileUrl());
                reqParam.setVerifyFlag("1");
                reqParam.setBillType(entityName);
                AsyncAiRecognitionRespParam respParam = invoiceService.asyncAiRecognition(proxyDynamicObject, reqParam);
                return new AsyncSubmitResult(pending, respParam);
            };
            submitFutures.add(ThreadService.submit(task, TaskType.ER_INVOICE_TASK, requestContext));
        }

        // 收集提交成功的taskId
        Map<String, PendingForeignRecognition> taskIdMap = new LinkedHashMap<>(pendingList.size());
        // Submission results are collected in submission order. The LinkedHashMap keeps that order
        // for polling and for the timeout handling at the end.
        for (Future<AsyncSubmitResult> future : submitFutures) {
            try {
                AsyncSubmitResult submitResult = future.get();
                PendingForeignRecognition pending = submitResult.getPending();
                AsyncAiRecognitionRespParam respParam = submitResult.getRespParam();

                // Only a non-null, successful response with a non-empty taskId is tracked. Any
                // other outcome sends the file straight to the attachment list without JSON.
                if (respParam != null && respParam.isSuccess() && StringUtils.isNotEmpty(respParam.getTaskId())) {
                    taskIdMap.put(respParam.getTaskId(), pending);
                } else {
                    logger.warn("foreign invoice async submit failed: fileName={}, msg={}",
                            pending.getDto().getFileName(), respParam == null ? "" : respParam.getMsg());
                    pending.getDto().setInvoiceJson(null);
                    attachmentList.add(pending.getDto());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("foreign invoice async submit interrupted", e);
            } catch (ExecutionException e) {
                logger.error("foreign invoice async submit error", e);
            }
        }

        // If nothing was accepted there is nothing to poll, and every file has already been
        // placed.
        if (taskIdMap.isEmpty()) {
            return;
        }

        // 轮询查询结果，最多20次，间隔3秒
        int maxRetries = 20;
        // At most 20 rounds with 3-second sleeps between them, and no sleep before the first.
        // Worst case that is 19 × 3 = 57 seconds of waiting, plus the time of the calls.
        long pollIntervalMs = 3000L;
        Set<String> completedTaskIds = new HashSet<>(taskIdMap.size());

        // The loop stops early once every tracked task is in completedTaskIds.
        for (int i = 0; i < maxRetries && completedTaskIds.size() < taskIdMap.size(); i++) {
            if (i > 0) {
                try {
                    Thread.sleep(pollIntervalMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Each round queries only the tasks that are not yet complete, in map order.
            List<String> pendingTaskIds = new ArrayList<>(taskIdMap.size() - completedTaskIds.size());
            for (String taskId : taskIdMap.keySet()) {
                if (!completedTaskIds.contains(taskId)) {
                    pendingTaskIds.add(taskId);
                }
            }

            try {
                GetAiRecognitionResultReqExtParam queryParam = new GetAiRecognitionResultReqExtParam();
                queryParam.setTaskIds(pendingTaskIds);
                AiRecognitionResultRespParam resultResp = invoiceService.getAiRecognitionResult(proxyDynamicObject, queryParam);

                // A task counts as finished only when its taskStatus is "SUCCESS". Any other
                // status, and any missing entry, keeps it pending for the next round.
                if (resultResp.isSuccess() && resultResp.getResultData() != null) {
                    for (String taskId : pendingTaskIds) {
                        JSONObject taskResult = resultResp.getResultData().getJSONObject(taskId);
                        if (taskResult == null) {
                            continue;
                        }
                        String taskStatus = taskResult.getString("taskStatus");
                        if ("SUCCESS".equals(taskStatus)) {
                            completedTaskIds.add(taskId);
                            PendingForeignRecognition pending = taskIdMap.get(taskId);
                            classifyForeignResult(taskResult, pending.getDto(), invoiceList, attachmentList);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception in one round is logged and the next round is still tried, so a
                // single transient error does not end polling.
                logger.error("foreign invoice poll result error, retry={}", i, e);
            }
        }

        // 超时未完成的任务归入附件列表
        for (Map.Entry<String, PendingForeignRecognition> entry : taskIdMap.entrySet()) {
            // A task still unfinished after the last round is reported as a successful attachment
            // whose message names the taskId, with the invoice JSON cleared.
            if (!completedTaskIds.contains(entry.getKey())) {
                String taskId = entry.getKey();
                PendingForeignRecognition pending = entry.getValue();
                logger.warn("foreign invoice recognition timeout: fileName={}, taskId={}",
                        pending.getDto().getFileName(), taskId);
                pending.getDto().setStatus(true);
                pending.getDto().setErrorCode("0000");
                pending.getDto().setMsg("foreign invoice recognition timeout, taskId=" + taskId);
                pending.getDto().setInvoiceJson(null);
                attachmentList.add(pending.getDto());
            }
        }
    }

    /**
     * 根据异步识别结果分类：包含发票JSON且不是11类型 → invoiceList，否则 → attachmentList
     */
    private void classifyForeignResult(JSONObject taskResult,
                                       InvoiceRecognizeResultDTO dto,
                                       List<InvoiceRecognizeResultDTO> invoiceList,
                                       List<InvoiceRecognizeResultDTO> attachmentList) {
        // A task result with no items, or with only type-"11" items, places the DTO in the
        // attachment list with its JSON cleared.
        JSONArray items = taskResult.getJSONArray("items");
        if (items == null || items.isEmpty()) {
            dto.setInvoiceJson(null);
            attachmentList.add(dto);
            return;
        }

        // 过滤掉所有11类型的发票
        List<JSONObject> validInvoices = new ArrayList<>(items.size());
        // Type "11" entries are filtered out before the remaining invoices are distributed.
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String invoiceType = item.getString("invoiceType");
            if (!"11".equals(invoiceType)) {
                validInvoices.add(item);
            }
        }

        if (validInvoices.isEmpty()) {
            dto.setInvoiceJson(null);
            attachmentList.add(dto);
            return;
        }

        // 设置第一张发票到原始dto
        dto.setStatus(true);
        dto.setErrorCode("0000");
        dto.setMsg("success");
        // The first remaining invoice goes onto the original DTO, which keeps the file URL. Extra
        // invoices get new DTOs named by their position in the filtered list. Example: items [type
        // 11, A, B] give the original DTO invoice A and a DTO "name_2" with invoice B.
        dto.setInvoiceJson(validInvoices.get(0));
        invoiceList.add(dto);

        // 为额外发票创建新的DTO
        for (int i = 1; i < validInvoices.size(); i++) {
            InvoiceRecognizeResultDTO extraDto = new InvoiceRecognizeResultDTO();
            extraDto.setFileName(dto.getFileName() + "_" + (i + 1));
            extraDto.setStatus(true);
            extraDto.setErrorCode("0000");
            extraDto.setMsg("success");
            extraDto.setInvoiceJson(validInvoices.get(i));
            invoiceList.add(extraDto);
        }
    }

    /**
     * 获取组织编码
     */
    private String getOrgNumber(Long orgId) {
        // Only the number field is loaded. A missing org yields an empty string instead of null.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "number");
        return org != null ? org.getString("number") : "";
    }

    public Object queryInvoices(BillInvoiceQueryModel billInvoiceQuery) {
        return null;
    }

    /**
     * Validates the five org and person IDs and the serial numbers. It then loads the invoice VOs,
     * preprocesses them and converts them to BOs, and runs expense mapping on a copy of the item
     * BOs. The mapped expense and trip items are translated into business items through
     * er_standard_type, with default standard types as a fallback, and the extension service gets
     * the last word for each invoice.
     */
    public MappingItemResult queryMappingItems(InvoiceMappingItemQueryModel query) {
        // 参数校验
        if (query.getCostCompanyId() == null) {
            // The checks run in a fixed order and throw on the first missing value. The messages
            // match those of validateNoBillParams.
            throw new KDBizException(ResManager.loadKDString("费用承担公司ID不能为空。", "ER-D-060581", "fi-er-business"));
        }
        if (query.getCompanyId() == null) {
            throw new KDBizException(ResManager.loadKDString("公司ID不能为空。", "ER-D-083834", "fi-er-business"));
        }
        if (query.getCostDeptId() == null) {
            throw new KDBizException(ResManager.loadKDString("费用承担部门ID不能为空。", "ER-D-083717", "fi-er-business"));
        }
        if (query.getDeptId() == null) {
            throw new KDBizException(ResManager.loadKDString("部门ID不能为空。", "ER-D-230386", "fi-er-business"));
        }
        if (query.getApplierId() == null) {
            throw new KDBizException(ResManager.loadKDString("申请人ID不能为空。", "ER-D-701835", "fi-er-business"));
        }
        if (CollectionUtils.isEmpty(query.getSerialNos())) {
            throw new KDBizException(ResManager.loadKDString("发票序列号不能为空。", "ER-D-144771", "fi-er-business"));
        }

        logger.info("queryMappingItems start, costCompanyId={}, companyId={}, costDeptId={}, deptId={}, applierId={}, serialNos={}",
                query.getCostCompanyId(), query.getCompanyId(), query.getCostDeptId(),
                query.getDeptId(), query.getApplierId(), query.getSerialNos());

        // 查询发票数据
        List<InvoiceVO> invoiceVOs = queryInvoiceVOs(query);
        // With no invoices found, the method returns an empty list and a null extension error,
        // before any context is built.
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            logger.info("queryMappingItems: 未查询到发票数据，返回空结果");
            return new MappingItemResult(new ArrayList<>(0), null);
        }
        logger.info("queryMappingItems: 查询到{}张发票", invoiceVOs.size());

        // 构建映射上下文（预处理→BO转换→映射）
        DynamicObject dataEntity = buildDataEntity(query);
        // The configuration must be filled before the preprocessing and conversion steps that
        // follow run on this context.
        InvoiceContext invoiceContext = new InvoiceContext();
        buildMappingInvoiceConfig(invoiceContext, query.getCostCompanyId());
        invoiceContext.setInvoiceVOs(invoiceVOs);
        invoiceContext.setCostCompanyId(query.getCostCompanyId());

        // One type group is loaded and shared: it goes into this context's cache, is copied into
        // the mapping context, and later supplies the type-name map.
        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        invoiceContext.getDbCache().setInvoiceTypeGroup(invoiceTypeGroup);

        // 步骤1：发票预处理
        new PreHandleInvoiceServiceImpl(invoiceContext).process();

        // 步骤2：VO → BO 转换
        new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext).process();

        // 步骤3：在BO副本上执行费用类映射
        InvoiceContext expenseContext = buildMappingContext(invoiceContext);
        // Expense mapping runs on a context whose item BOs are deep copies, so its changes to
        // items never reach invoiceContext's item BOs.
        new OpenApiMappingItemService.ExpenseItemMappingService(expenseContext, dataEntity).process();

        // 收集映射出的费用项目/差旅项目，并把映射结果并回主上下文
        Set<Long> expenseItemIds = new HashSet<>(8);
        // These are hash sets, so the order in which items are later listed is not defined. Null
        // and zero IDs never get in.
        Set<Long> tripItemIds = new HashSet<>(8);
        collectMappedItemIds(expenseContext, expenseItemIds, tripItemIds);
        // The INVOICE_ITEM mapping results are copied back into the main context, which the
        // extension service later receives through InvoiceContextProxy.
        invoiceContext.getMappingResultContainer().addResults(MappingSourceType.INVOICE_ITEM,
                expenseContext.getMappingResultContainer().getResults(MappingSourceType.INVOICE_ITEM));

        // 序列号 → InvoiceVO映射
        Map<String, InvoiceVO> serialNoVoMap = new HashMap<>(invoiceVOs.size());
        // Invoices are keyed by serial number, with a blank serial stored as "". When two VOs
        // share a key the later one wins, so the output has one entry per distinct serial number.
        for (InvoiceVO vo : invoiceVOs) {
            serialNoVoMap.put(StringUtils.defaultIfBlank(vo.getSerialNo(), ""), vo);
        }
        logger.info("openApi 映射费用项目：" + expenseItemIds + "，映射差旅项目：" + tripItemIds);

        // 批量加载费用项目/差旅项目基础信息
        Map<Long, DynamicObject> expenseItemMap = loadItems("er_expenseitemedit", expenseItemIds);
        // Names and numbers are loaded from the two item entities in one batch each. IDs that are
        // not found are simply absent from the maps.
        Map<Long, DynamicObject> tripItemMap = loadItems("er_tripexpenseitem", tripItemIds);

        // 批量查询费用项目→标准类型(费用类)映射，并设置单据类型
        Map<Long, List<BizItemDTO>> expenseStandardTypeMap = loadStandardTypesByExpenseItems(expenseItemIds);
        // A standard-type DTO can be shared by several items, so it is reached once for each item
        // list it appears in.
        for (List<BizItemDTO> dtos : expenseStandardTypeMap.values()) {
            for (BizItemDTO dto : dtos) {
                dto.getBillTypes().add("er_dailyreimbursebill");
            }
        }
        // 批量查询差旅项目→标准类型(出差类)映射，并设置单据类型
        Map<Long, List<BizItemDTO>> tripStandardTypeMap = loadStandardTypesByTripItems(tripItemIds);
        // Trip-side standard types get the trip bill type, er_tripreimburse_cardgrid.
        for (List<BizItemDTO> dtos : tripStandardTypeMap.values()) {
            for (BizItemDTO dto : dtos) {
                dto.getBillTypes().add("er_tripreimburse_cardgrid");
            }
        }
        logger.info("queryMappingItems: 费用业务事项映射{}组, 差旅业务事项映射{}组",
                expenseStandardTypeMap.size(), tripStandardTypeMap.size());

        // 构建发票类型名称映射
        Map<String, String> invoiceTypeNameMap = new HashMap<>(invoiceTypeGroup.loadInvoiceTypeModels().size());
        // Maps invoice type numbers to display names. Below, the raw type code is shown whenever a
        // number is missing from this map.
        for (InvoiceTypeModel model : invoiceTypeGroup.loadInvoiceTypeModels()) {
            invoiceTypeNameMap.put(model.getNumber(), model.getName());
        }

        // 加载已在er_invoicepginfo中配置的业务事项ID集合
        Set<Long> configuredBizItemIds = loadConfiguredBizItemIds();
        // The set is loaded and logged here; it is cached on the instance after the first call.
        logger.info("queryMappingItems: er_invoicepginfo已配置业务事项{}个", configuredBizItemIds.size());

        // 加载二开扩展服务（处理业务事项：增删改）
        Object[] extServiceResult = loadBizItemExtService();
        // The array layout follows loadBizItemExtService: element 0 is always a service instance
        // and element 1 an error message or null.
        InvoiceMappingBizItemExtService bizItemExtService = (InvoiceMappingBizItemExtService) extServiceResult[0];
        String extServiceErrorMsg = (String) extServiceResult[1];
        logger.info("queryMappingItems: 二开扩展服务={}, errorMsg={}",
                bizItemExtService.getClass().getName(), extServiceErrorMsg);

        // 构建整体映射结果（费用类+差旅类，不过滤配置）
        List<MappingItemDTO> allMappingItems = new ArrayList<>(expenseItemIds.size() + tripItemIds.size());
        // Expense items are added first, then trip items. Each call passes its ItemEnum
        // explicitly, so an ID present in both sets is classified by the set it came from.
        for (Long itemId : expenseItemIds) {
            addMappingItem(allMappingItems, itemId, ItemEnum.EXPENSE_ITEM,
                    expenseItemMap, tripItemMap, expenseStandardTypeMap, tripStandardTypeMap);
        }
        for (Long itemId : tripItemIds) {
            addMappingItem(allMappingItems, itemId, ItemEnum.TRIP_ITEM,
                    expenseItemMap, tripItemMap, expenseStandardTypeMap, tripStandardTypeMap);
        }

        // 每张发票独立输出，使用整体映射结果
        List<InvoiceMappingItemResultDTO> resultList = new ArrayList<>(serialNoVoMap.size());
        // Maps business item numbers to special bill-type names, read once for the whole loop.
        Map<String, String> specialBillMapping = EntrySplitUtil.getSpecialBillTypeMapping();
        // The loop walks a HashMap, so the output order does not follow the order of the requested
        // serial numbers.
        for (Map.Entry<String, InvoiceVO> entry : serialNoVoMap.entrySet()) {
            String serialNo = entry.getKey();
            InvoiceVO vo = entry.getValue();
            InvoiceMappingItemResultDTO resultDTO = new InvoiceMappingItemResultDTO();

            // 发票基本信息
            InvoiceInfoDTO invoiceInfo = new InvoiceInfoDTO();
            invoiceInfo.setSerialNo(serialNo);
            invoiceInfo.setInvoiceNo(vo.getInvoiceNo());
            // If the type number has no name, the raw invoice type code is shown instead.
            invoiceInfo.setInvoiceTypeName(invoiceTypeNameMap.getOrDefault(vo.getInvoiceType(), vo.getInvoiceType()));
            invoiceInfo.setTotalAmount(vo.getTotalAmount());
            invoiceInfo.setSalerName(vo.getSalerName());
            invoiceInfo.setInvoiceDate(vo.getInvoiceDate());
            resultDTO.setInvoiceInfo(invoiceInfo);

            // 合并去重映射结果（按bizItemId去重，避免同一业务事项重复出现）
            Map<Long, BizItemDTO> bizItemMap = new LinkedHashMap<>();
            // Every invoice starts from the same merged candidates, built from allMappingItems.
            // Duplicate bizItemIds are merged by appending the later DTO's bill types onto the
            // first one. Example: standard type 7, reached from an expense item (daily bill) and a
            // trip item (trip bill), ends up as one DTO with both bill types.
            for (MappingItemDTO mappingItem : allMappingItems) {
                if (CollectionUtils.isNotEmpty(mappingItem.getBizItems())) {
                    for (BizItemDTO st : mappingItem.getBizItems()) {
                        BizItemDTO existing = bizItemMap.get(st.getBizItemId());
                        if (existing == null) {
                            bizItemMap.put(st.getBizItemId(), st);
                        } else {
                            existing.getBillTypes().addAll(st.getBillTypes());
                        }
                    }
                }
            }

            // 调用二开扩展服务处理业务事项（增删改）
            List<BizItemDTO> finalBizItems = bizItemExtService.processBizItems(dataEntity, new InvoiceContextProxy(invoiceContext), new ArrayList<>(bizItemMap.values()));
            // The list returned by the extension service replaces the merged list from here on.
            // The service receives the synthetic bill and the main context, so it can add, remove
            // or change entries.
            logger.debug("queryMappingItems: serialNo={}, 过滤前bizItems={}, 扩展处理后bizItems={}",
                    serialNo, bizItemMap.size(), finalBizItems.size());

            // 计算是否需要抽取报销日期
            for (BizItemDTO dto : finalBizItems) {
                // Only a special type equal to "lease", ignoring case, turns on
                // needExtractReimDate. A business item number with no mapping leaves the flag
                // unchanged.
                String type = specialBillMapping.get(dto.getBizItemNumber());
                if ("lease".equalsIgnoreCase(type)) {
                    dto.setNeedExtractReimDate(true);
                }
            }

            resultDTO.setBizItems(finalBizItems);
            resultList.add(resultDTO);
        }

        logger.info("queryMappingItems end, 返回{}条映射结果", resultList.size());
        // The extension loading error, if any, is returned to the caller even though the default
        // service was used instead.
        return new MappingItemResult(resultList, extServiceErrorMsg);
    }

    /**
     * 通过InvoiceService.queryInvoicesBySerialNos查询发票VO列表
     */
    private List<InvoiceVO> queryInvoiceVOs(InvoiceMappingItemQueryModel query) {
        // The cost-company org, not a bill, is wrapped as the proxy for the query.
        DynamicObject costCompanyDO = BusinessDataServiceHelper.loadSingle(query.getCostCompanyId(), "bos_org");
        InvoiceServiceProxyDynamicObject proxyDO = new InvoiceServiceProxyDynamicObject(costCompanyDO);

        QueryInvoiceReqExtParam reqParam = new QueryInvoiceReqExtParam();
        reqParam.setSerialNos(query.getSerialNos());
        reqParam.setInvoiceOrgId(query.getCostCompanyId());

        // The query is keyed only by serial numbers and the invoice org.
        return InvoiceService.getInstanceService().queryInvoicesBySerialNos(proxyDO, reqParam);
    }

    /**
     * 校验发票序列号是否存在于外部发票服务中
     *
     * @param serialNos     待校验的序列号列表
     * @param costCompanyId 费用承担公司ID（用于调用外部接口的上下文对象）
     * @return 不存在的序列号列表（空列表表示全部存在）
     */
    public List<String> validateSerialNosExist(List<String> serialNos, Long costCompanyId) {
        // Returns the requested serial numbers that the service did not return, in request order
        // and keeping duplicates. Example: request [A, B, C] with only A found returns [B, C]. A
        // null or empty answer returns a copy of the whole input.
        DynamicObject costCompanyDO = BusinessDataServiceHelper.loadSingle(costCompanyId, "bos_org");
        InvoiceServiceProxyDynamicObject proxyDO = new InvoiceServiceProxyDynamicObject(costCompanyDO);

        QueryInvoiceReqExtParam reqParam = new QueryInvoiceReqExtParam();
        reqParam.setSerialNos(serialNos);
        reqParam.setInvoiceOrgId(costCompanyId);

        List<InvoiceVO> invoiceVOs = InvoiceService.getInstanceService().queryInvoicesBySerialNos(proxyDO, reqParam);
        if (invoiceVOs == null || invoiceVOs.isEmpty()) {
            return new ArrayList<>(serialNos);
        }

        // Blank serial numbers in the answer are ignored, so they can never match a requested
        // value.
        Set<String> foundSerialNos = new HashSet<>(invoiceVOs.size());
        for (InvoiceVO vo : invoiceVOs) {
            if (StringUtils.isNotBlank(vo.getSerialNo())) {
                foundSerialNos.add(vo.getSerialNo());
            }
        }

        List<String> missing = new ArrayList<>(serialNos.size());
        for (String sn : serialNos) {
            if (!foundSerialNos.contains(sn)) {
                missing.add(sn);
            }
        }
        return missing;
    }

    /**
     * 通过发票序列号列表查询发票云返回的发票原始JSON数据
     * <p>直接返回发票云的发票JSON，不做二开数据转换。一个serialNo可能对应多张发票。</p>
     *
     * @param serialNos     发票序列号列表
     * @param costCompanyId 费用承担公司ID
     * @return 发票结果列表，每张发票一个元素，无匹配返回空列表
     */
    public List<InvoiceResultDTO> queryInvoiceJsonBySerialNos(List<String> serialNos, Long costCompanyId) {
        // Makes the same serial-number query as queryInvoiceVOs but asks for the raw JSON array
        // instead of VOs.
        DynamicObject costCompanyDO = BusinessDataServiceHelper.loadSingle(costCompanyId, "bos_org");
        InvoiceServiceProxyDynamicObject proxyDO = new InvoiceServiceProxyDynamicObject(costCompanyDO);

        QueryInvoiceReqExtParam reqParam = new QueryInvoiceReqExtParam();
        reqParam.setSerialNos(serialNos);
        reqParam.setInvoiceOrgId(costCompanyId);

        JSONArray jsonArray = InvoiceService.getInstanceService().queryInvoiceJsonArrayBySerialNos(proxyDO, reqParam);
        if (jsonArray == null || jsonArray.isEmpty()) {
            // Collections.emptyList() is immutable, so callers must not add to the list returned
            // here.
            return Collections.emptyList();
        }

        List<InvoiceResultDTO> result = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject invoiceObj = jsonArray.getJSONObject(i);
            InvoiceResultDTO dto = new InvoiceResultDTO();
            // Every returned invoice is marked successful with code "0000". No file name or URL is
            // set on these DTOs.
            dto.setStatus(true);
            dto.setErrorCode("0000");
            dto.setMsg("success");
            dto.setInvoiceJson(invoiceObj);
            result.add(dto);
        }
        return result;
    }

    private DynamicObject buildDataEntity(InvoiceMappingItemQueryModel query) {
        // Each reference is set only when its ID is non-null. queryMappingItems has already
        // required all five, so there every field is filled.
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("er_basereimbill");
        if (query.getCompanyId() != null) {
            dataEntity.set("company", BusinessDataServiceHelper.loadSingle(query.getCompanyId(), "bos_org"));
        }
        if (query.getCostCompanyId() != null) {
            dataEntity.set("costcompany", BusinessDataServiceHelper.loadSingle(query.getCostCompanyId(), "bos_org"));
        }
        if (query.getCostDeptId() != null) {
            dataEntity.set("costdept", BusinessDataServiceHelper.loadSingle(query.getCostDeptId(), "bos_org"));
        }
        if (query.getDeptId() != null) {
            dataEntity.set("org", BusinessDataServiceHelper.loadSingle(query.getDeptId(), "bos_org"));
        }
        if (query.getApplierId() != null) {
            dataEntity.set("applier", BusinessDataServiceHelper.loadSingle(query.getApplierId(), "bos_user"));
        }
        return dataEntity;
    }

    /**
     * 为费用类映射构建轻量级上下文，发票明细BO使用深拷贝副本
     */
    private InvoiceContext buildMappingContext(InvoiceContext source) {
        // Config, cost company, type group and entry BOs are shared by reference. Only the item
        // entry BOs are deep-copied with SerializationUtils.clone, so changes the mapping makes to
        // items stay in the copy.
        InvoiceContext ctx = new InvoiceContext();
        ctx.setInvoiceConfig(source.getInvoiceConfig());
        ctx.setCostCompanyId(source.getCostCompanyId());
        ctx.getDbCache().setInvoiceTypeGroup(source.getDbCache().getInvoiceTypeGroup());
        ctx.setInvoiceEntryBOs(source.getInvoiceEntryBOs());
        List<InvoiceItemEntryBO> copy = new ArrayList<>(source.getInvoiceItemEntryBOs().size());
        for (InvoiceItemEntryBO bo : source.getInvoiceItemEntryBOs()) {
            copy.add(SerializationUtils.clone(bo));
        }
        ctx.setInvoiceItemEntryBOs(copy);
        return ctx;
    }

    /**
     * 从映射结果容器中收集费用项目ID和差旅项目ID
     */
    private void collectMappedItemIds(InvoiceContext ctx, Set<Long> expenseItemIds, Set<Long> tripItemIds) {
        // Null and zero item IDs are skipped. A TRIP_ITEM result goes to the trip set, and any
        // other enum value, null included, goes to the expense set.
        MappingResultContainer container = ctx.getMappingResultContainer();
        for (MappingResultItem item : container.getResults(MappingSourceType.INVOICE_ITEM)) {
            ItemEnum itemEnum = item.getPrimaryItemEnum();
            for (Long itemId : item.getPrimaryItemIds()) {
                if (itemId == null || itemId == 0) {
                    continue;
                }
                if (itemEnum == ItemEnum.TRIP_ITEM) {
                    tripItemIds.add(itemId);
                } else {
                    expenseItemIds.add(itemId);
                }
            }
        }
    }

    private void buildMappingInvoiceConfig(InvoiceContext invoiceContext, Long costCompanyId) {
        // The context's existing InvoiceConfig object is changed in place; no new config is
        // created.
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        invoiceConfig.setPreciseMatch(ErStdConfig.getInvoiceAutoMappingItem());
        invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());
        invoiceConfig.setItemEntryUseDataModel(ErStdConfig.getImportInvoiceItemUseDataModel());
        // The currency is resolved per cost company by getInvoiceCurrency.
        invoiceConfig.setInvoiceCurrencyId(getInvoiceCurrency(costCompanyId));
    }

    private Long getInvoiceCurrency(Long costCompanyId) {
        // A null company, or a missing invoice-cloud config, yields currency ID 1. Otherwise the
        // configuration switch decides whether the cloud config or the system parameter supplies
        // the currency.
        if (costCompanyId == null) {
            return 1L;
        }
        boolean isFromInvoiceCloud = ErStdConfig.getInvoiceConfigFrom();
        if (isFromInvoiceCloud) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
            return config != null ? config.getInvoiceCurrency() : 1L;
        } else {
            return SystemParamterUtil.getInvoiceEntryCurrency(costCompanyId);
        }
    }

    /**
     * 加载默认标准类型（用于映射不到规则时的兜底）
     *
     * @param standardTypeId 标准类型ID（1731896658717035520=费用类, 2038746357770203136=出差类）
     * @param billType       单据类型
     */
    private BizItemDTO loadDefaultStandardType(Long standardTypeId, String billType) {
        // Returns null when the standard type does not exist. addMappingItem then leaves the item
        // with an empty business-item list.
        DynamicObject st = BusinessDataServiceHelper.loadSingle(standardTypeId, "er_standard_type");
        if (st == null) {
            return null;
        }
        BizItemDTO dto = new BizItemDTO();
        // Unlike the mapped DTOs, this one already carries its bill type when built, so the
        // bill-type loops in queryMappingItems never touch it.
        dto.setBizItemId((Long) st.getPkValue());
        dto.setBizItemNumber(st.getString("number"));
        dto.setBizItemName(st.getString("name"));
        dto.setImmediateReim(st.getBoolean("immediatereim"));
        dto.getBillTypes().add(billType);
        return dto;
    }

    /**
     * 从er_invoicepginfo查询所有enable=1且bizitem非空的记录，返回配置的业务事项ID集合
     */
    private Set<Long> loadConfiguredBizItemIds() {
        // After the first call the same Set is returned for the rest of the instance's life, so
        // later changes to er_invoicepginfo are not seen by this instance.
        if (this.configuredBizItemIdsCache != null) {
            return this.configuredBizItemIdsCache;
        }
        QFilter filter = new QFilter("enable", QFilter.equals, "1");
        filter.and("bizitem", QFilter.not_equals, Long.valueOf(0));
        // loadFromCache returns the matching rows keyed by primary key. Only the bizitem field is
        // requested.
        Map<Object, DynamicObject> pgInfoMap = BusinessDataServiceHelper.loadFromCache("er_invoicepginfo", "bizitem",
                new QFilter[] {filter});
        Set<Long> bizItemIds = new HashSet<>();
        for (DynamicObject pgInfo : pgInfoMap.values()) {
            // The zero and null check is repeated on each row before the ID is added.
            Long bizItemId = pgInfo.getLong("bizitem.id");
            if (bizItemId != null && bizItemId != 0) {
                bizItemIds.add(bizItemId);
            }
        }
        this.configuredBizItemIdsCache = bizItemIds;
        return this.configuredBizItemIdsCache;
    }

    /**
     * 加载二开扩展服务
     *
     * @return Object[]{extService, errorMsg}，errorMsg非null表示加载失败，此时使用默认服务
     */
    private Object[] loadBizItemExtService() {
        // A blank class name selects the default service with a null error. Otherwise the class is
        // created through its public no-argument constructor. Any failure, such as an unknown
        // class, a missing constructor or a class of the wrong type, falls back to the default
        // service and returns a localized error naming the class and the cause.
        String extClass = ErStdConfig.getExtInvoiceMappingBizItemServiceClass();
        if (StringUtils.isEmpty(extClass)) {
            return new Object[] {new kd.fi.er.business.ai.service.DefaultInvoiceMappingBizItemExtService(), null};
        }

        try {
            Class<?> clazz = Class.forName(extClass);
            InvoiceMappingBizItemExtService extService =
                    (InvoiceMappingBizItemExtService) clazz.getDeclaredConstructor().newInstance();
            return new Object[] {extService, null};
        } catch (Exception e) {
            logger.error("加载发票映射业务事项二开扩展服务失败: {}", extClass, e);
            // %1$s receives the class name and %2$s the exception message.
            String errorMsg = String.format(
                    ResManager.loadKDString("加载发票映射业务事项二开扩展服务失败：%1$s，%2$s", "ER-D-831186", "fi-er-business"),
                    extClass, e.getMessage());
            return new Object[] {new DefaultInvoiceMappingBizItemExtService(), errorMsg};
        }
    }

    /**
     * 查询进入指定状态的账单池数据，包含明细信息
     *
     * @param reqModel 查询参数
     * @return 账单池详情列表
     */
    public List<BillingPoolClarifyResultDTO> queryBillingPoolsForClarify(BillingPoolClarifyQueryReqModel reqModel) {
        // At least one of a status list or pool IDs is required. All given conditions are joined
        // with AND, and the applier condition is always added, defaulting to the current user.
        // Example: only poolIds [5, 6] gives "id in (5, 6) AND applier = current user".
        if (CollectionUtils.isEmpty(reqModel.getBillStatusList()) && CollectionUtils.isEmpty(reqModel.getPoolIds())) {
            throw new KDBizException(ResManager.loadKDString("账单池状态列表不能为空。", "ER-D-920106", "fi-er-business"));
        }

        // The filter starts as null. Each optional condition either becomes the filter or is ANDed
        // onto it, so the order of the blocks does not change the result.
        QFilter combinedFilter = null;
        if (CollectionUtils.isNotEmpty(reqModel.getBillStatusList())) {
            combinedFilter = new QFilter("billstatus", QFilter.in, reqModel.getBillStatusList());
        }

        if (reqModel.getCostCompanyId() != null) {
            QFilter costFilter = new QFilter("costcompany", QFilter.equals, reqModel.getCostCompanyId());
            combinedFilter = combinedFilter == null ? costFilter : combinedFilter.and(costFilter);
        }

        Long applierId = reqModel.getApplierId();
        if (applierId == null) {
            applierId = Long.valueOf(RequestContext.get().getUserId());
        }
        QFilter applierFilter = new QFilter("applier", QFilter.equals, applierId);
        combinedFilter = combinedFilter == null ? applierFilter : combinedFilter.and(applierFilter);

        if (CollectionUtils.isNotEmpty(reqModel.getStakeholderIds())) {
            // projectower is matched with "in" against the stakeholder IDs.
            QFilter stakeholderFilter = new QFilter("projectower", QFilter.in, reqModel.getStakeholderIds());
            combinedFilter = combinedFilter == null ? stakeholderFilter : combinedFilter.and(stakeholderFilter);
        }

        if (CollectionUtils.isNotEmpty(reqModel.getInvoiceFromList())) {
            QFilter fromFilter = new QFilter("invoicefrom", QFilter.in, reqModel.getInvoiceFromList());
            combinedFilter = combinedFilter == null ? fromFilter : combinedFilter.and(fromFilter);
        }

        if (CollectionUtils.isNotEmpty(reqModel.getPoolIds())) {
            QFilter poolFilter = new QFilter("id", QFilter.in, reqModel.getPoolIds());
            combinedFilter = combinedFilter == null ? poolFilter : combinedFilter.and(poolFilter);
        }

        // The flag is compared with equals only when it was given. A null flag means no condition
        // on ismutilreimburse.
        if (reqModel.getMultipleReimburseFlag() != null) {
            QFilter multiReimFilter = new QFilter("ismutilreimburse", QFilter.equals, reqModel.getMultipleReimburseFlag());
            combinedFilter = combinedFilter == null ? multiReimFilter : combinedFilter.and(multiReimFilter);
        }

        // A read-only query. The result rows are plain data, not loaded bill objects.
        DynamicObjectCollection results = QueryServiceHelper.query(
                "er_billingpool",
                "id, billno, serialNo, invoiceNo, totalamount, oribalanceamount, invoicetype.id, invoicetype.name, "
                        + "makeoutcompname, invoicedate, billstatus, bizitem, bizitem.id, bizitem.name",
                new QFilter[] {combinedFilter});

        if (results.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<BillingPoolClarifyResultDTO> list = new ArrayList<>(results.size());
        for (DynamicObject obj : results) {
            BillingPoolClarifyResultDTO dto = new BillingPoolClarifyResultDTO();
            dto.setPoolId(obj.getLong("id"));
            dto.setPoolBillNo(obj.getString("billno"));
            dto.setSerialNo(obj.getString("serialNo"));
            dto.setInvoiceNo(obj.getString("invoiceNo"));
            dto.setTotalAmount(obj.getBigDecimal("totalamount"));
            dto.setOriBalanceAmount(obj.getBigDecimal("oribalanceamount"));
            dto.setInvoiceTypeId(obj.getLong("invoicetype.id"));
            dto.setInvoiceTypeName(obj.getString("invoicetype.name"));
            dto.setMakeOutcompName(obj.getString("makeoutcompname"));
            dto.setInvoiceDate(obj.getDate("invoicedate"));
            dto.setBillStatus(obj.getString("billstatus"));
            Long bizItemId = obj.getLong("bizitem.id");
            // hasBizItem is false for both null and zero. The raw ID is still returned as it was
            // read.
            boolean hasBizItem = bizItemId != null && bizItemId != 0;
            dto.setHasBizItem(hasBizItem);
            dto.setBizItemId(bizItemId);
            dto.setBizItemName(obj.getString("bizitem.name"));
            list.add(dto);
        }
        return list;
    }

    /**
     * 账单池更新业务事项
     *
     * @param reqModel 请求模型
     * @return 更新结果
     */
    public BillingPoolUpdateBizItemResultDTO updateBillingPoolBizItem(BillingPoolUpdateBizItemReqModel reqModel) {
        // All items are validated before any change. Each item is then handled on its own and its
        // failure is recorded instead of thrown. Pools that were submitted are audited together at
        // the end.
        if (CollectionUtils.isEmpty(reqModel.getItems())) {
            throw new KDBizException(ResManager.loadKDString("更新条目列表不能为空。", "ER-D-920101", "fi-er-business"));
        }

        for (BillingPoolUpdateBizItemReqModel.UpdateItem item : reqModel.getItems()) {
            if (item.getPoolId() == null) {
                throw new KDBizException(ResManager.loadKDString("账单池ID不能为空。", "ER-D-920102", "fi-er-business"));
            }
            // An item must carry a business item ID, a non-empty owner list, or both.
            if (item.getBizItemId() == null && CollectionUtils.isEmpty(item.getProjectOwer())) {
                throw new KDBizException(ResManager.loadKDString("业务事项ID和项目负责人不能同时为空。", "EM-D-246201", "fi-er-business"));
            }
        }

        List<BillingPoolUpdateBizItemResultDTO.UpdateResultItem> resultItems = new ArrayList<>(reqModel.getItems().size());
        List<Long> needAuditPoolIds = new ArrayList<>();
        boolean allSuccess = true;

        for (BillingPoolUpdateBizItemReqModel.UpdateItem item : reqModel.getItems()) {
            BillingPoolUpdateBizItemResultDTO.UpdateResultItem resultItem =
                    new BillingPoolUpdateBizItemResultDTO.UpdateResultItem();
            resultItem.setPoolId(item.getPoolId());
            // Each result starts as failed and only explicit success paths flip it.
            resultItem.setSuccess(false);

            try {
                DynamicObject pool = BusinessDataServiceHelper.loadSingle(item.getPoolId(), "er_billingpool");
                if (pool == null) {
                    resultItem.setErrorMsg(ResManager.loadKDString("未找到对应的账单池数据。", "ER-D-682287", "fi-er-business"));
                } else {
                    boolean needSave = false;
                    boolean needSubmit = false;

                    // The business item can only change in status "A" or "E". In "A" it is set and
                    // the pool is saved and submitted; in "E" it is set and saved at once, and
                    // only when relbill is blank. Any other status is an error.
                    if (item.getBizItemId() != null) {
                        String billStatus = pool.getString("billstatus");
                        if ("A".equals(billStatus)) {
                            DynamicObject bizItem = BusinessDataServiceHelper.loadSingle(item.getBizItemId(), "er_standard_type");
                            if (bizItem == null) {
                                resultItem.setErrorMsg(ResManager.loadKDString("未找到对应的业务事项。", "ER-D-920104", "fi-er-business"));
                            } else {
                                pool.set("bizitem", bizItem);
                                needSave = true;
                                needSubmit = true;
                            }
                        } else if ("E".equals(billStatus) && StringUtils.isBlank(pool.getString("relbill"))) {
                            // In the "E" path the pool is saved and marked successful immediately,
                            // before the owner step runs.
                            DynamicObject bizItem = BusinessDataServiceHelper.loadSingle(item.getBizItemId(), "er_standard_type");
                            if (bizItem == null) {
                                resultItem.setErrorMsg(ResManager.loadKDString("未找到对应的业务事项。", "ER-D-920104", "fi-er-business"));
                            } else {
                                pool.set("bizitem", bizItem);
                                SaveServiceHelper.save(new DynamicObject[] {pool});
                                resultItem.setSuccess(true);
                            }
                        } else {
                            resultItem.setErrorMsg(ResManager.loadKDString(
                                    "账单池状态不允许修改业务事项，仅暂存状态或无关联单据的已审核状态可操作。", "ER-D-920103", "fi-er-business"));
                        }
                    }

                    // Owners are processed only when no error has been recorded yet for this item.
                    if (resultItem.getErrorMsg() == null && !CollectionUtils.isEmpty(item.getProjectOwer())) {
                        StringBuilder notFoundUsers = new StringBuilder();
                        List<Long> validUserIds = new ArrayList<>();
                        // Null owner IDs are skipped, and each remaining user is checked with its
                        // own load.
                        for (Long userId : item.getProjectOwer()) {
                            if (userId == null) {
                                continue;
                            }
                            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
                            if (user == null) {
                                if (notFoundUsers.length() > 0) {
                                    notFoundUsers.append(",");
                                }
                                notFoundUsers.append(userId);
                            } else {
                                validUserIds.add(userId);
                            }
                        }
                        // If any user is missing, no owner is added and the missing IDs are listed
                        // comma-separated. Example: "101,205".
                        if (notFoundUsers.length() > 0) {
                            resultItem.setErrorMsg(String.format(
                                    ResManager.loadKDString("未找到对应的用户：%s。", "ER-D-920107", "fi-er-business"),
                                    notFoundUsers.toString()));
                        } else {
                            // Only users not yet in the multi-value owner field are added.
                            // needSave becomes true only when at least one entry was actually
                            // added.
                            DynamicObjectCollection projectowerCollection = pool.getDynamicObjectCollection("projectower");
                            Set<Long> existingIds = new HashSet<>();
                            for (DynamicObject existingOwer : projectowerCollection) {
                                Long existId = (Long) existingOwer.get("fbasedataid_id");
                                if (existId != null) {
                                    existingIds.add(existId);
                                }
                            }
                            for (Long userId : validUserIds) {
                                if (!existingIds.contains(userId)) {
                                    DynamicObject newOwer = projectowerCollection.addNew();
                                    newOwer.set("fbasedataid_id", userId);
                                    needSave = true;
                                }
                            }
                        }
                    }

                    if (resultItem.getErrorMsg() == null) {
                        // The save runs only after every check for this item has passed.
                        if (needSave) {
                            SaveServiceHelper.save(new DynamicObject[] {pool});
                        }
                        if (needSubmit) {
                            // The submit runs with the ishasright and skipCheckDataPermission
                            // variables set to true.
                            OperateOption option = OperateOption.create();
                            option.setVariableValue("ishasright", String.valueOf(true));
                            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                            OperationResult submitResult = ErOperationServiceHelper.localInvokeOperation_(
                                    "submit",
                                    new DynamicObject[] {pool},
                                    option);
                            // A successful submit queues the pool for the shared audit after the
                            // loop. A failed submit records the decoded operation error.
                            if (submitResult.isSuccess()) {
                                resultItem.setSuccess(true);
                                needAuditPoolIds.add(item.getPoolId());
                            } else {
                                resultItem.setErrorMsg(ErOperationServiceHelper.decodeErrorMsg(submitResult));
                            }
                        } else {
                            // Items that were not submitted, such as owner-only updates or the "E"
                            // path, are successful at this point.
                            resultItem.setSuccess(true);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception on this item becomes its error message, and the remaining items
                // are still processed.
                logger.error("更新账单池业务事项失败: poolId={}", item.getPoolId(), e);
                resultItem.setErrorMsg(e.getMessage());
            }
            // A null success value counts as a failure for the overall flag.
            if (!Boolean.TRUE.equals(resultItem.getSuccess())) {
                allSuccess = false;
            }
            resultItems.add(resultItem);
        }

        // Only submitted pools are audited, in a single batch. The per-item results already
        // recorded are not changed by the audit.
        if (!needAuditPoolIds.isEmpty()) {
            BillingPoolUtils.auditBillingPools(needAuditPoolIds);
        }

        BillingPoolUpdateBizItemResultDTO result = new BillingPoolUpdateBizItemResultDTO();
        result.setSuccess(allSuccess);
        result.setResultItems(resultItems);
        result.setMessage(allSuccess ? "success"
                : ResManager.loadKDString("部分账单池更新业务事项失败。", "ER-D-920105", "fi-er-business"));
        return result;
    }

    /**
     * Null inputs give "unreimbursed". compareTo ignores scale, so 0.00 counts as zero. Examples
     * with total 100: balance 0 gives "reimbursed", 100 gives "unreimbursed", and 40 gives
     * "reimbursing".
     */
    private String calcReimburseStatus(BigDecimal balance, BigDecimal total) {
        if (balance == null || total == null) {
            return "unreimbursed";
        }
        if (balance.compareTo(BigDecimal.ZERO) == 0) {
            return "reimbursed";
        }
        if (balance.compareTo(total) == 0) {
            return "unreimbursed";
        }
        return "reimbursing";
    }

    private List<BizItemDTO> loadAvailableBizItems() {
        QFilter filter = new QFilter("status", QFilter.equals, "C").and(new QFilter("enable", QFilter.equals, "1"));
        DynamicObject[] standardTypes = BusinessDataServiceHelper.load(
                "er_standard_type",
                "id,number,name",
                new QFilter[] {filter});

        List<BizItemDTO> list = new ArrayList<>(standardTypes.length);
        for (DynamicObject st : standardTypes) {
            BizItemDTO dto = new BizItemDTO();
            dto.setBizItemId((Long) st.getPkValue());
            dto.setBizItemNumber(st.getString("number"));
            dto.setBizItemName(st.getString("name"));
            list.add(dto);
        }
        return list;
    }

    /**
     * 批量加载项目基础信息
     */
    private Map<Long, DynamicObject> loadItems(String entityName, Set<Long> itemIds) {
        // An empty ID set returns an empty map without querying. Otherwise rows are keyed by
        // primary key, and IDs that are not found are absent.
        if (itemIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObject[] items = BusinessDataServiceHelper.load(
                entityName,
                "id,number,name",
                new QFilter[] {new QFilter("id", QFilter.in, itemIds)});
        Map<Long, DynamicObject> map = new HashMap<>(items.length);
        for (DynamicObject item : items) {
            map.put((Long) item.getPkValue(), item);
        }
        return map;
    }

    /**
     * 向映射结果列表添加单个项目映射条目
     *
     * @param list                目标列表
     * @param itemId              项目ID
     * @param itemEnum            指定项目类型（非null时直接使用，避免费用/差旅ID重叠误匹配）
     * @param expenseItemMap      费用项目缓存（fallback）
     * @param tripItemMap         差旅项目缓存（fallback）
     * @param expenseStandardTypeMap 费用→标准类型映射
     * @param tripStandardTypeMap    差旅→标准类型映射
     */
    private void addMappingItem(List<MappingItemDTO> list, Long itemId, ItemEnum itemEnum,
                                Map<Long, DynamicObject> expenseItemMap, Map<Long, DynamicObject> tripItemMap,
                                Map<Long, List<BizItemDTO>> expenseStandardTypeMap,
                                Map<Long, List<BizItemDTO>> tripStandardTypeMap) {
        // Null and zero item IDs add nothing. The item type comes from itemEnum when one is given;
        // otherwise the expense map is checked before the trip map.
        if (itemId == null || itemId == 0) {
            return;
        }
        MappingItemDTO dto = new MappingItemDTO();
        dto.setItemId(itemId);

        DynamicObject itemDO = expenseItemMap.get(itemId);
        String itemType = "EXPENSE_ITEM";
        if (itemDO == null) {
            itemDO = tripItemMap.get(itemId);
            itemType = "TRIP_ITEM";
        }

        // 当明确指定itemEnum时，强制使用指定值（避免费用/差旅ID相同导致误判）
        if (itemEnum != null) {
            itemType = itemEnum == ItemEnum.TRIP_ITEM ? "TRIP_ITEM" : "EXPENSE_ITEM";
        }

        if (itemDO != null) {
            dto.setItemNumber(itemDO.getString("number"));
            dto.setItemName(itemDO.getString("name"));
        }
        dto.setItemType(itemType);

        // 通过该项目关联的标准类型获取业务事项
        Map<Long, List<BizItemDTO>> standardTypeMap = "TRIP_ITEM".equals(itemType) ? tripStandardTypeMap : expenseStandardTypeMap;
        // The standard-type map is chosen by the item type. An item with no mapping gets that
        // type's default standard type. If the default does not exist either, the item gets an
        // empty list.
        List<BizItemDTO> bizItems = standardTypeMap.get(itemId);
        if (CollectionUtils.isEmpty(bizItems)) {
            // 映射为空时，根据项目类型使用对应默认标准类型兜底
            BizItemDTO defaultBizItem;
            if ("TRIP_ITEM".equals(itemType)) {
                defaultBizItem = loadDefaultStandardType(DEFAULT_STANDARD_TYPE_TRIP, "er_tripreimburse_cardgrid");
            } else {
                defaultBizItem = loadDefaultStandardType(DEFAULT_STANDARD_TYPE_EXPENSE, "er_dailyreimbursebill");
            }
            if (defaultBizItem != null) {
                bizItems = new ArrayList<>(1);
                bizItems.add(defaultBizItem);
            }
        }
        // The list stored here is the same list object held in the standard-type map, not a copy.
        dto.setBizItems(bizItems != null ? bizItems : new ArrayList<>(0));
        list.add(dto);
    }

    /**
     * 通过费用项目ID查询关联的标准类型(费用类)
     * er_standard_type.entryentity.expenseitem → 费用项目
     */
    private Map<Long, List<BizItemDTO>> loadStandardTypesByExpenseItems(Set<Long> expenseItemIds) {
        // Only standard types with status "C" and enable "1" that have an entry referencing one of
        // the items are loaded. An empty set skips the query.
        if (expenseItemIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObject[] standardTypes = BusinessDataServiceHelper.load(
                "er_standard_type",
                "id,number,name,immediatereim,entryentity,entryentity.expenseitem,entryentity.expenseitem.id",
                new QFilter[] {
                        new QFilter("entryentity.expenseitem.id", QFilter.in, expenseItemIds),
                        new QFilter("status", QFilter.equals, "C"),
                        new QFilter("enable", QFilter.equals, "1")
                });
        // Expense standard types keep their items in entryentity.expenseitem.
        return buildItemToStandardTypeMap(standardTypes, "entryentity", "expenseitem");
    }

    /**
     * 通过差旅项目ID查询关联的标准类型(出差类)
     * er_standard_type.tripexpenseitementity.tripexpenseitem → 差旅项目
     */
    private Map<Long, List<BizItemDTO>> loadStandardTypesByTripItems(Set<Long> tripItemIds) {
        // Same rules as the expense lookup, but trip items live in
        // tripexpenseitementity.tripexpenseitem.
        if (tripItemIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObject[] standardTypes = BusinessDataServiceHelper.load(
                "er_standard_type",
                "id,number,name,immediatereim,tripexpenseitementity,tripexpenseitementity.tripexpenseitem,tripexpenseitementity.tripexpenseitem.id",
                new QFilter[] {
                        new QFilter("tripexpenseitementity.tripexpenseitem.id", QFilter.in, tripItemIds),
                        new QFilter("status", QFilter.equals, "C"),
                        new QFilter("enable", QFilter.equals, "1")
                });
        return buildItemToStandardTypeMap(standardTypes, "tripexpenseitementity", "tripexpenseitem");
    }

    /**
     * 构建 项目ID → 标准类型列表 的映射
     *
     * @param standardTypes 标准类型列表
     * @param entryKey      子分录key
     * @param itemKey       子分录中关联项目的字段key
     */
    private Map<Long, List<BizItemDTO>> buildItemToStandardTypeMap(DynamicObject[] standardTypes,
                                                                    String entryKey, String itemKey) {
        // One DTO is built per standard type and shared by every item that its entries reference.
        // An item referenced by several standard types gets several DTOs. Example: ST10 with items
        // 1 and 2, and ST11 with item 2, give {1: [ST10], 2: [ST10, ST11]}.
        Map<Long, List<BizItemDTO>> map = new HashMap<>();
        for (DynamicObject st : standardTypes) {
            BizItemDTO dto = new BizItemDTO();
            dto.setBizItemId((Long) st.getPkValue());
            dto.setBizItemNumber(st.getString("number"));
            dto.setBizItemName(st.getString("name"));
            dto.setImmediateReim(st.getBoolean("immediatereim"));

            // 遍历子分录，建立 项目ID → 标准类型 的映射
            DynamicObjectCollection entries = st.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entries) {
                // Entries with an empty item reference are skipped.
                DynamicObject item = entry.getDynamicObject(itemKey);
                if (item != null) {
                    Long itemId = (Long) item.getPkValue();
                    map.computeIfAbsent(itemId, k -> new ArrayList<>()).add(dto);
                }
            }
        }
        return map;
    }

    /**
     * 通过序列号列表将发票转换为账单池单据
     * <p>
     * 完整流程：参数校验 → 查询已存在 → 合规性校验 → 执行转换 → 按月拆分 → 批量创建单据 → 审核
     *
     * @param reqModel 请求参数模型
     * @return 转换结果，包含成功状态和账单池信息列表
     */
    public InvoiceToPoolResultDTO transformInvoiceToPool(InvoiceToPoolReqModel reqModel) {
        // Checks the request, sets aside serial numbers already in the pool, and resolves the
        // applier and org IDs. It then requires invoice cloud to be enabled and optionally runs
        // the compliance check. After that it converts the new invoices, splits monthly ones,
        // creates and submits the pools, audits the successful ones, and returns existing and new
        // pool info together.
        long methodStart = System.currentTimeMillis();
        List<InvoiceToPoolReqModel.InvoicePoolItem> invoiceItems = reqModel.getInvoiceItems();
        if (CollectionUtils.isEmpty(invoiceItems)) {
            throw new KDBizException(ResManager.loadKDString("请求参数不能为空。", "ER-D-442370", "fi-er-business"));
        }
        // Every item must have a serial number and a business item ID. The first missing value
        // aborts the call before anything is queried.
        for (InvoiceToPoolReqModel.InvoicePoolItem item : invoiceItems) {
            if (StringUtils.isEmpty(item.getSerialNo())) {
                throw new KDBizException(ResManager.loadKDString("发票序列号不能为空。", "ER-D-144771", "fi-er-business"));
            }
            if (item.getBizItemId() == null) {
                throw new KDBizException(ResManager.loadKDString("业务事项ID不能为空。", "ER-D-855120", "fi-er-business"));
            }
        }

        // 收集所有serialNo，先查询哪些已存在于账单池
        List<String> allSerialNos = new ArrayList<>(invoiceItems.size());
        for (InvoiceToPoolReqModel.InvoicePoolItem item : invoiceItems) {
            allSerialNos.add(item.getSerialNo());
        }
        PoolQueryReqModel poolQueryReqModel = new PoolQueryReqModel();
        poolQueryReqModel.setSerialNos(allSerialNos);
        long stepStart = System.currentTimeMillis();
        // queryBillingPools excludes status "H", so a serial number held only by such a pool
        // counts as new here.
        List<InvoiceToPoolResultDTO.PoolInfoDTO> existingPools = queryBillingPools(poolQueryReqModel);
        logger.info("transformInvoiceToPool 查询已入池数据耗时: {}ms, 已入池数量: {}",
                System.currentTimeMillis() - stepStart, existingPools.size());

        // 收集已存在的serialNo集合
        Set<String> existingSerialNos = new HashSet<>(existingPools.size());
        for (InvoiceToPoolResultDTO.PoolInfoDTO pool : existingPools) {
            existingSerialNos.add(pool.getSerialNo());
        }

        // 过滤掉已存在于账单池的条目，只处理新的
        List<InvoiceToPoolReqModel.InvoicePoolItem> newItems = new ArrayList<>(invoiceItems.size());
        for (InvoiceToPoolReqModel.InvoicePoolItem item : invoiceItems) {
            if (!existingSerialNos.contains(item.getSerialNo())) {
                newItems.add(item);
            }
        }

        // 所有条目都已在账单池中，直接返回已有结果
        if (newItems.isEmpty()) {
            // When every serial number is already pooled, the existing pools are returned as
            // success. This happens before any org or invoice-cloud check.
            InvoiceToPoolResultDTO resultDTO = new InvoiceToPoolResultDTO();
            resultDTO.setSuccess(true);
            resultDTO.setPoolList(existingPools);
            return resultDTO;
        }

        Long applierId = reqModel.getApplierId();
        Long deptId;
        Long companyId;
        Long costCompanyId;

        // With a positive applierId the caller must also pass positive dept, company and
        // cost-company IDs. Without one, the current user and that user's default org values are
        // used.
        if (applierId != null && applierId > 0) {
            // 1. 直接获取参数传递的人员组织信息
            deptId = reqModel.getDeptId();
            companyId = reqModel.getCompanyId();
            costCompanyId = reqModel.getCostCompanyId();

            // 2. 判空处理，无效时抛出业务异常
            if (deptId == null || deptId <= 0) {
                throw new KDBizException("Invalid deptId, please check the request parameters.");
            }
            if (companyId == null || companyId <= 0) {
                throw new KDBizException("Invalid companyId, please check the request parameters.");
            }
            if (costCompanyId == null || costCompanyId <= 0) {
                throw new KDBizException("Invalid costCompanyId, please check the request parameters.");
            }

            logger.info("transformInvoiceToPool 使用参数透传的人员组织信息, applierId={}, deptId={}",
                    applierId, deptId);
        } else {
            // 使用当前登录用户创建单据
            applierId = Long.valueOf(RequestContext.get().getUserId());
            stepStart = System.currentTimeMillis();
            // createNewData returns the default header values a new bill would get for the current
            // user.
            Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(applierId);
            logger.info("transformInvoiceToPool createNewData耗时: {}ms",
                    System.currentTimeMillis() - stepStart);
            DynamicObject dept = (DynamicObject) billMap.get("org");
            deptId = dept != null ? (Long) dept.getPkValue() : null;
            companyId = (Long) billMap.get("company");
            costCompanyId = (Long) billMap.get("costcompany");
        }

        // The pool cannot be created when invoice cloud is not enabled for the cost company, even
        // when every other value is valid.
        if (!KingdeeInvoiceCloudConfig.isEnabled(costCompanyId.longValue())) {
            throw new KDBizException(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。",
                    "ER-D-018602", "fi-er-business"));
        }

        // 请求未标记已做合规校验时，对新条目执行合规性校验
        if (!reqModel.isComplianceChecked()) {
            // Only the new serial numbers are checked. Existing pools with a positive balance form
            // the usable set passed to the checker; a pool with balance 0 is left out.
            List<String> newSerialNos = new ArrayList<>(newItems.size());
            for (InvoiceToPoolReqModel.InvoicePoolItem item : newItems) {
                newSerialNos.add(item.getSerialNo());
            }
            Set<String> usableBillSerialNos = new HashSet<>(existingPools.size());
            for (InvoiceToPoolResultDTO.PoolInfoDTO pool : existingPools) {
                BigDecimal balance = pool.getOriBalanceAmount();
                if (StringUtils.isNotBlank(pool.getSerialNo()) && balance != null
                        && balance.compareTo(BigDecimal.ZERO) > 0) {
                    usableBillSerialNos.add(pool.getSerialNo());
                }
            }
            InvoiceComplianceCheckResult checkResult = doComplianceCheck(newSerialNos, costCompanyId, usableBillSerialNos);
            // A single blocked invoice fails the whole request. No pool is created, and the
            // response names the serial number, the rule and the message.
            if (checkResult.isBlocked()) {
                logger.info("transformInvoiceToPool 合规性校验未通过, serialNo={}, rule={}",
                        checkResult.getBlockSerialNo(), checkResult.getRuleName());
                InvoiceToPoolResultDTO resultDTO = new InvoiceToPoolResultDTO();
                resultDTO.setSuccess(false);
                resultDTO.setErrorMsg("Invoice blocked by strict verify rule: serialNo="
                        + checkResult.getBlockSerialNo() + ", rule=" + checkResult.getRuleName()
                        + ", msg=" + checkResult.getMsg());
                return resultDTO;
            }
        }

        // 构建InvoiceCollectorBo
        InvoiceCollectorBo collectorBo = new InvoiceCollectorBo(costCompanyId, applierId, deptId, companyId);

        // 只转换新的条目
        InvoiceJsonTransformServiceImpl service = new InvoiceJsonTransformServiceImpl(collectorBo);
        stepStart = System.currentTimeMillis();
        // Only the new items are converted. A serial number that cannot be resolved simply
        // produces no model.
        List<PoolGenerateModel> generateModels = service.transform(newItems);
        logger.info("transformInvoiceToPool 发票转换耗时: {}ms, 转换条数: {}",
                System.currentTimeMillis() - stepStart,
                generateModels != null ? generateModels.size() : 0);

        // 收集需要按月拆分的序列号及月份数
        Map<String, Integer> serialNoMonthNumMap = new HashMap<>();
        // Month counts come first from the converted heads, then from request items for serials
        // not yet present (putIfAbsent). Only counts above 1 that have a reimDate qualify.
        // Example: head 3 and request 6 give 3. Request values are only read when at least one
        // model was generated.
        if (CollectionUtils.isNotEmpty(generateModels)) {
            for (PoolGenerateModel model : generateModels) {
                PoolHeadModel head = model.getPoolHeadModel();
                if (head != null && head.getMonthNum() != null && head.getMonthNum() > 1
                        && head.getReimDate() != null) {
                    serialNoMonthNumMap.put(head.getSerialNo(), head.getMonthNum());
                }
            }
            // 也从reqModel的新条目中收集
            for (InvoiceToPoolReqModel.InvoicePoolItem item : newItems) {
                if (item.getMonthNum() != null && item.getMonthNum() > 1 && item.getReimDate() != null) {
                    serialNoMonthNumMap.putIfAbsent(item.getSerialNo(), item.getMonthNum());
                }
            }
        }

        // 按月份拆分费用明细
        if (!serialNoMonthNumMap.isEmpty() && CollectionUtils.isNotEmpty(generateModels)) {
            stepStart = System.currentTimeMillis();
            // The split changes the models in place and returns the same list.
            generateModels = splitPoolModelsByMonth(generateModels, serialNoMonthNumMap);
            logger.info("transformInvoiceToPool 按月份拆分耗时: {}ms, 拆分后条数: {}",
                    System.currentTimeMillis() - stepStart, generateModels.size());
        }

        // With nothing to generate, existing pools are returned as success. If there are none, a
        // "not found" failure is returned.
        if (CollectionUtils.isEmpty(generateModels)) {
            // 没有可生成的条目时，有已入池数据则直接返回已有结果
            if (!existingPools.isEmpty()) {
                InvoiceToPoolResultDTO resultDTO = new InvoiceToPoolResultDTO();
                resultDTO.setSuccess(true);
                resultDTO.setPoolList(existingPools);
                return resultDTO;
            }
            InvoiceToPoolResultDTO resultDTO = new InvoiceToPoolResultDTO();
            resultDTO.setSuccess(false);
            resultDTO.setErrorMsg("Invoice not found. Please verify the invoice serialNo.");
            return resultDTO;
        }

        // 设置发票台账来源
        String invoiceFrom = reqModel.getInvoiceFrom();
        // A non-empty invoiceFrom is stamped on every head before the pools are created.
        if (StringUtils.isNotEmpty(invoiceFrom)) {
            for (PoolGenerateModel model : generateModels) {
                PoolHeadModel head = model.getPoolHeadModel();
                if (head != null) {
                    head.setInvoiceFrom(invoiceFrom);
                }
            }
        }

        stepStart = System.currentTimeMillis();
        // The pools are created through the "submit" operation. Each entry reports its own success
        // and pool ID.
        List<InvoiceToPoolResultDTO.PoolInfoDTO> poolInfoList =
                BillingPoolUtils.createPoolDynamicObsDetail(generateModels, "submit");
        logger.info("transformInvoiceToPool 生成账单池单据耗时: {}ms, 生成数量: {}",
                System.currentTimeMillis() - stepStart, poolInfoList.size());

        // 直接审核入池成功的账单
        List<Long> successPoolIds = poolInfoList.stream()
                .filter(p -> Boolean.TRUE.equals(p.getSuccess()) && p.getPoolId() != null)
                .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId).collect(Collectors.toList());
        // Only entries with success and a pool ID are audited, in one batch. The audit outcome
        // does not change the returned entries.
        if (!successPoolIds.isEmpty()) {
            stepStart = System.currentTimeMillis();
            auditBillingPools(successPoolIds);
            logger.info("transformInvoiceToPool 审核耗时: {}ms, 审核数量: {}",
                    System.currentTimeMillis() - stepStart, successPoolIds.size());
        }

        // 合并结果：如果有已存在的条目，合并进返回结果
        List<InvoiceToPoolResultDTO.PoolInfoDTO> allPoolInfoList = new ArrayList<>(
                existingPools.size() + poolInfoList.size());
        // Existing pools come first, then the newly created ones.
        allPoolInfoList.addAll(existingPools);
        allPoolInfoList.addAll(poolInfoList);

        InvoiceToPoolResultDTO resultDTO = new InvoiceToPoolResultDTO();
        // queryBillingPools always sets success to true on existing pools, so overall failure can
        // only come from newly created entries.
        boolean allSuccess = allPoolInfoList.stream()
                .allMatch(p -> Boolean.TRUE.equals(p.getSuccess()));
        resultDTO.setSuccess(allSuccess);
        resultDTO.setPoolList(allPoolInfoList);

        logger.info("transformInvoiceToPool 总耗时: {}ms, 入参条数: {}, 新入池: {}, 已入池: {}",
                System.currentTimeMillis() - methodStart, invoiceItems.size(),
                poolInfoList.size(), existingPools.size());
        return resultDTO;
    }

    /**
     * 合规性校验
     * <p>从发票云获取发票JSON，使用InvoiceComplianceChecker进行校验；查询失败时跳过校验</p>
     *
     * @param serialNos           待校验的发票序列号列表
     * @param costCompanyId       费用承担公司ID
     * @param usableBillSerialNos 已入池且有可用余额的发票序列号集合
     * @return 合规校验结果，blocked=true表示存在阻断
     */
    private InvoiceComplianceCheckResult doComplianceCheck(List<String> serialNos, Long costCompanyId,
                                                           Set<String> usableBillSerialNos) {
        // A null company or an empty list returns the freshly constructed result with no check
        // done.
        InvoiceComplianceCheckResult emptyResult = new InvoiceComplianceCheckResult();
        if (CollectionUtils.isEmpty(serialNos) || costCompanyId == null) {
            return emptyResult;
        }

        List<JSONObject> invoiceJsons;
        try {
            List<InvoiceResultDTO> invoiceList = queryInvoiceJsonBySerialNos(serialNos, costCompanyId);
            invoiceJsons = new ArrayList<>(invoiceList.size());
            for (InvoiceResultDTO dto : invoiceList) {
                if (dto.getInvoiceJson() != null) {
                    invoiceJsons.add(dto.getInvoiceJson());
                }
            }
        } catch (Exception e) {
            logger.warn("transformInvoiceToPool 合规校验查询发票云失败，跳过合规拦截", e);
            return emptyResult;
        }

        // Invoices returned without JSON are left out of the list passed to the checker.
        return new InvoiceComplianceChecker().check(invoiceJsons, usableBillSerialNos);
    }

    /**
     * 审核账单池单据
     *
     * @param poolIds 账单池ID列表
     */
    private void auditBillingPools(List<Long> poolIds) {
        // Delegates directly to BillingPoolUtils.
        BillingPoolUtils.auditBillingPools(poolIds);
    }

    /**
     * 按月份拆分账单池模型
     * <p>对于monthNum > 1的发票,将其费用明细按月份平均拆分,
     * 每个月生成一条费用明细,月份递增</p>
     * <p>如果拆分后的时间晚于当前月初,则设置mutilreimburse=true</p>
     *
     * @param generateModels   原始生成模型列表
     * @param serialNoMonthNumMap 序列号到月份数的映射(包含有月份信息的条目)
     * @return 拆分后的模型列表
     */
    private List<PoolGenerateModel> splitPoolModelsByMonth(List<PoolGenerateModel> generateModels,
                                                           Map<String, Integer> serialNoMonthNumMap) {
        // The start of the current month is computed once, at midnight on day 1 in the default
        // time zone, and every split month is compared against it.
        Calendar currentMonthCal = Calendar.getInstance();
        currentMonthCal.set(Calendar.DATE, 1);
        currentMonthCal.set(Calendar.HOUR_OF_DAY, 0);
        currentMonthCal.set(Calendar.MINUTE, 0);
        currentMonthCal.set(Calendar.SECOND, 0);
        currentMonthCal.set(Calendar.MILLISECOND, 0);
        Date currentMonthStart = currentMonthCal.getTime();

        // 处理需要按月拆分的模型
        for (PoolGenerateModel model : generateModels) {
            PoolHeadModel head = model.getPoolHeadModel();
            // Models without a head are kept unchanged.
            if (head == null) {
                continue;
            }
            String serialNo = head.getSerialNo();
            // A model is split only when its serial has a count above 1 and it has exactly one
            // expense line. Everything else stays as it was.
            Integer monthNum = serialNoMonthNumMap.get(serialNo);
            List<PoolExpenseModel> expenseModels = model.getPoolExpenseModels();
            // 需要按月拆分的条件:monthNum > 1 且费用明细只有1条
            if (monthNum == null || monthNum <= 1 || CollectionUtils.isEmpty(expenseModels)
                    || expenseModels.size() != 1) {
                continue;
            }

            PoolExpenseModel originalExpense = expenseModels.get(0);
            // Null amounts are treated as zero, so they split into zero-valued months.
            BigDecimal totalEntryAmount = originalExpense.getEntryAmount() != null
                    ? originalExpense.getEntryAmount() : BigDecimal.ZERO;
            BigDecimal totalExcludeAmount = originalExpense.getExcludeAmount() != null
                    ? originalExpense.getExcludeAmount() : BigDecimal.ZERO;
            BigDecimal totalTaxAmount = originalExpense.getInvoiceItemTaxAmount() != null
                    ? originalExpense.getInvoiceItemTaxAmount() : BigDecimal.ZERO;

            // 按月份平均分摊
            BigDecimal avgEntryAmount = totalEntryAmount.divide(BigDecimal.valueOf(monthNum), 2,
                    RoundingMode.DOWN);
            BigDecimal avgExcludeAmount = totalExcludeAmount.divide(BigDecimal.valueOf(monthNum), 2,
                    RoundingMode.DOWN);
            BigDecimal avgTaxAmount = totalTaxAmount.divide(BigDecimal.valueOf(monthNum), 2,
                    RoundingMode.DOWN);

            // 使用原始reimDate作为起始时间
            Date startReimDate = head.getReimDate();

            // The running totals below collect what the first months take, so the last month can
            // receive the remainder.
            List<PoolExpenseModel> splitExpenses = new ArrayList<>(monthNum);
            BigDecimal usedEntryAmount = BigDecimal.ZERO;
            BigDecimal usedExcludeAmount = BigDecimal.ZERO;
            BigDecimal usedTaxAmount = BigDecimal.ZERO;
            boolean needMutilReimburse = false;

            for (int i = 0; i < monthNum; i++) {
                // 每个月比起始月递增
                Calendar monthCal = Calendar.getInstance();
                monthCal.setTime(startReimDate);
                // Each month adds i months to the original reimDate. Calendar clamps to the last
                // valid day, so a start of Jan 31 gives Feb 28 (or 29) for i = 1.
                monthCal.add(Calendar.MONTH, i);
                Date currentReimDate = monthCal.getTime();

                // 判断是否晚于当前月初
                if (currentReimDate.after(currentMonthStart)) {
                    // Any month dated after the current month start sets the flag. Example: in
                    // March, a start of Feb 15 with 3 months gives Mar 15 and Apr 15, so the flag
                    // is true.
                    needMutilReimburse = true;
                }

                // Only the fields copied below carry over to each monthly line. Amounts and
                // reimDate are set per month.
                PoolExpenseModel newExpense = new PoolExpenseModel();
                newExpense.setGoodsName(originalExpense.getGoodsName());
                newExpense.setGoodsCode(originalExpense.getGoodsCode());
                newExpense.setSpecModel(originalExpense.getSpecModel());
                newExpense.setUnitId(originalExpense.getUnitId());
                newExpense.setNum(originalExpense.getNum());
                newExpense.setUnitPrice(originalExpense.getUnitPrice());
                newExpense.setInvoiceItemTaxRate(originalExpense.getInvoiceItemTaxRate());
                newExpense.setInvoiceItemBaseTaxRateId(originalExpense.getInvoiceItemBaseTaxRateId());
                newExpense.setInvoiceItemOffset(originalExpense.isInvoiceItemOffset());
                newExpense.setInvoiceCloudOffset(originalExpense.isInvoiceCloudOffset());
                newExpense.setReimDate(currentReimDate);

                // 非最后一个月使用平均金额
                if (i < monthNum - 1) {
                    // The average is rounded down to 2 decimals. Example: 100.00 over 3 months
                    // gives 33.33 in months 1 and 2.
                    newExpense.setEntryAmount(avgEntryAmount);
                    newExpense.setExcludeAmount(avgExcludeAmount);
                    newExpense.setInvoiceItemTaxAmount(avgTaxAmount);
                    usedEntryAmount = usedEntryAmount.add(avgEntryAmount);
                    usedExcludeAmount = usedExcludeAmount.add(avgExcludeAmount);
                    usedTaxAmount = usedTaxAmount.add(avgTaxAmount);
                } else {
                    // 最后一个月做差额抹零
                    newExpense.setEntryAmount(totalEntryAmount.subtract(usedEntryAmount));
                    // The last month gets the total minus the amounts already used, so the lines
                    // add up exactly. In the example that is 100.00 − 66.66 = 33.34.
                    newExpense.setExcludeAmount(totalExcludeAmount.subtract(usedExcludeAmount));
                    newExpense.setInvoiceItemTaxAmount(totalTaxAmount.subtract(usedTaxAmount));
                }

                splitExpenses.add(newExpense);
            }

            // The single original line is replaced by the monthly lines.
            model.setPoolExpenseModels(splitExpenses);

            // 设置跨月标识
            if (needMutilReimburse) {
                // The flag is only ever set to true here; a head already true is never reset.
                head.setMutilReimburse(true);
            }
        }
        return generateModels;
    }

    /**
     * 查询账单池数据
     * <p>支持按序列号、单据号、账单池ID查询，返回核心业务字段</p>
     *
     * @param reqModel 查询条件
     * @return 账单池信息列表
     */
    public List<InvoiceToPoolResultDTO.PoolInfoDTO> queryBillingPools(PoolQueryReqModel reqModel) {
        // At least one of serial numbers, bill numbers or pool IDs is required. All given lists
        // are joined with AND. Example: serialNos [S1] with poolIds [9] matches only pool 9 with
        // serial S1.
        List<QFilter> filters = new ArrayList<>(3);
        if (CollectionUtils.isNotEmpty(reqModel.getSerialNos())) {
            filters.add(new QFilter("serialNo", QFilter.in, reqModel.getSerialNos()));
        }
        if (CollectionUtils.isNotEmpty(reqModel.getBillNos())) {
            filters.add(new QFilter("billno", QFilter.in, reqModel.getBillNos()));
        }
        if (CollectionUtils.isNotEmpty(reqModel.getPoolIds())) {
            filters.add(new QFilter("id", QFilter.in, reqModel.getPoolIds()));
        }
        if (filters.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("查询条件不能全部为空。", "ER-D-215630", "fi-er-business"));
        }
        // 排除状态为H的账单池
        filters.add(new QFilter("billstatus", QFilter.not_equals, "H"));
        // The filters are chained with and() starting from the first one, which always exists
        // after the empty check above.
        QFilter combinedFilter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            combinedFilter = combinedFilter.and(filters.get(i));
        }
        DynamicObjectCollection results = QueryServiceHelper.query(
                "er_billingpool",
                "id, billno, serialNo, invoiceNo, totalamount, oribalanceamount, relbill, "
                        + "invoicetype.id, invoicetype.name, makeoutcompname, invoicedate",
                new QFilter[] {combinedFilter});

        List<InvoiceToPoolResultDTO.PoolInfoDTO> list = new ArrayList<>(results.size());
        for (DynamicObject obj : results) {
            InvoiceToPoolResultDTO.PoolInfoDTO dto = new InvoiceToPoolResultDTO.PoolInfoDTO();
            dto.setPoolId(obj.getLong("id"));
            dto.setPoolBillNo(obj.getString("billno"));
            dto.setSerialNo(obj.getString("serialNo"));
            dto.setInvoiceNo(obj.getString("invoiceNo"));
            BigDecimal totalAmount = obj.getBigDecimal("totalamount");
            BigDecimal balance = obj.getBigDecimal("oribalanceamount");
            dto.setTotalAmount(totalAmount);
            dto.setOriBalanceAmount(balance);
            // relbill is copied into relBillNo, and its value also feeds the status check
            // elsewhere in this class.
            dto.setRelBillNo(obj.getString("relbill"));
            // The reimbursement status is derived from balance and total by calcReimburseStatus.
            dto.setReimburseStatus(calcReimburseStatus(balance, totalAmount));
            Long invoiceType = obj.getLong("invoicetype.id");
            String invoiceTypeName = obj.getString("invoicetype.name");
            dto.setInvoiceTypeId(invoiceType);
            dto.setInvoiceTypeName(invoiceTypeName);
            dto.setMakeOutcompName(obj.getString("makeoutcompname"));
            dto.setInvoiceDate(obj.getDate("invoicedate"));
            // Every entry found here is marked successful. transformInvoiceToPool relies on this
            // when it builds its overall flag.
            dto.setSuccess(true);
            list.add(dto);
        }
        return list;
    }

    /**
     * 归一化流程：将识别结果的原始发票JSON转换为InvoiceVO，再依次经过
     * PreHandleInvoiceService（预处理）→ CopyInvoiceVOToInvoiceEntryBOService（转换），
     * 返回归一化的InvoiceEntryBO列表。
     *
     * @param invoiceList 识别结果列表（包含发票JSON）
     * @param orgId       组织ID
     * @param dataEntity  单据数据，传给二开接口
     * @return 归一化的InvoiceEntryBO列表，无可转换发票时返回空列表
     */
    private List<InvoiceEntryBO> normalizeInvoices(List<InvoiceRecognizeResultDTO> invoiceList, Long orgId, DynamicObject dataEntity) {
        // 收集所有发票JSON为JSONArray（调用二开接口前的输入）
        JSONArray rawJsonArray = new JSONArray(invoiceList.size());
        // DTOs without JSON are skipped, so the array passed to the customizer may be shorter than
        // invoiceList.
        for (InvoiceRecognizeResultDTO dto : invoiceList) {
            if (dto.getInvoiceJson() != null) {
                rawJsonArray.add(dto.getInvoiceJson());
            }
        }
        if (rawJsonArray.isEmpty()) {
            return new ArrayList<>(0);
        }

        // 调用二开接口：自定义发票原始数据（可返回新数组或修改后的原数组）
        JSONArray customizedJsonArray = invokeRawDataCustomizer(dataEntity, rawJsonArray);

        // 将处理后的发票JSON转换为InvoiceVO列表
        List<InvoiceVO> invoiceVOs = new ArrayList<>(customizedJsonArray.size());
        // The customizer may return an array of a different length. Null entries, and entries that
        // convert to null, are skipped.
        for (int i = 0; i < customizedJsonArray.size(); i++) {
            JSONObject jsonObj = customizedJsonArray.getJSONObject(i);
            if (jsonObj != null) {
                // fastjson converts each JSON object to InvoiceVO by matching property names.
                InvoiceVO vo = jsonObj.toJavaObject(InvoiceVO.class);
                if (vo != null) {
                    invoiceVOs.add(vo);
                }
            }
        }
        if (CollectionUtils.isEmpty(invoiceVOs)) {
            return new ArrayList<>(0);
        }

        // 构建InvoiceContext
        InvoiceContext context = new InvoiceContext();
        // The org ID of the recognition request is used as the cost company of this context.
        context.setInvoiceVOs(invoiceVOs);
        context.setCostCompanyId(orgId);

        // 加载发票类型组
        InvoiceTypeGroup invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        context.getDbCache().setInvoiceTypeGroup(invoiceTypeGroup);

        // 设置发票币别
        InvoiceConfig invoiceConfig = context.getInvoiceConfig();
        // Only the currency is set on this config. Unlike buildMappingInvoiceConfig, the
        // precise-match and logging options keep their defaults.
        invoiceConfig.setInvoiceCurrencyId(getInvoiceCurrency(orgId));

        // 归一化流程
        new PreHandleInvoiceServiceImpl(context).process();
        new CopyInvoiceVOToInvoiceEntryBOServiceImpl(context).process();

        // The caller receives the BOs that the conversion step placed on the context.
        return context.getInvoiceEntryBOs();
    }

    /**
     * 将归一化结果投影为发票云响应效果，直接写回dto.invoiceJson
     *
     * @param invoiceList    识别结果列表
     * @param normalizedBOs  归一化后的BO列表
     */
    private void projectAndWriteBack(List<InvoiceRecognizeResultDTO> invoiceList, List<InvoiceEntryBO> normalizedBOs) {
        // Pairs the DTOs with status true and the BOs by position, stopping at the shorter list.
        // Example: three successful DTOs and two BOs overwrite the first two DTOs, and the third
        // keeps its raw JSON.
        if (CollectionUtils.isEmpty(normalizedBOs)) {
            return;
        }
        // 过滤出status=true的dto
        List<InvoiceRecognizeResultDTO> successList = new ArrayList<>(invoiceList.size());
        for (InvoiceRecognizeResultDTO dto : invoiceList) {
            if (dto.isStatus()) {
                successList.add(dto);
            }
        }
        int size = Math.min(successList.size(), normalizedBOs.size());
        for (int i = 0; i < size; i++) {
            InvoiceEntryBO bo = normalizedBOs.get(i);
            // The projector is chosen by each BO's own invoice type.
            InvoiceResponseProjector projector = InvoiceResponseProjectorFactory.getProjector(bo.getInvoiceType());
            Map<String, Object> projected = projector.project(bo);
            // The projected map replaces the DTO's JSON completely.
            successList.get(i).setInvoiceJson(new JSONObject(projected));
        }
    }

    private List<InvoiceResultDTO> toInvoiceResultList(List<InvoiceRecognizeResultDTO> invoiceList) {
        // The invoice view keeps the JSON but not the file URL. A null or empty input yields a new
        // empty list.
        if (CollectionUtils.isEmpty(invoiceList)) {
            return new ArrayList<>(0);
        }
        List<InvoiceResultDTO> resultList = new ArrayList<>(invoiceList.size());
        for (InvoiceRecognizeResultDTO src : invoiceList) {
            InvoiceResultDTO dto = new InvoiceResultDTO();
            dto.setFileName(src.getFileName());
            dto.setStatus(src.isStatus());
            dto.setErrorCode(src.getErrorCode());
            dto.setMsg(src.getMsg());
            dto.setInvoiceJson(src.getInvoiceJson());
            resultList.add(dto);
        }
        return resultList;
    }

    private List<AttachmentResultDTO> toAttachmentResultList(List<InvoiceRecognizeResultDTO> attachmentList) {
        // The attachment view keeps the file URL but drops any JSON.
        if (CollectionUtils.isEmpty(attachmentList)) {
            return new ArrayList<>(0);
        }
        List<AttachmentResultDTO> resultList = new ArrayList<>(attachmentList.size());
        for (InvoiceRecognizeResultDTO src : attachmentList) {
            AttachmentResultDTO dto = new AttachmentResultDTO();
            dto.setFileUrl(src.getFileUrl());
            dto.setFileName(src.getFileName());
            dto.setStatus(src.isStatus());
            dto.setErrorCode(src.getErrorCode());
            dto.setMsg(src.getMsg());
            resultList.add(dto);
        }
        return resultList;
    }

    /**
     * 差旅单据映射业务事项
     * 从单据头 bizitem 字段读取业务事项，字段为空时返回空列表
     *
     * @param query 查询参数
     * @return 业务事项列表
     */
    public List<BizItemDTO> mappingTripItems(TripBizItemQueryModel query) {
        // Only the header bizitem fields are loaded. A missing bill throws, a bill without a
        // business item returns an empty list, and otherwise the single item is returned with the
        // entity type as its bill type.
        if (query.getBillId() == null) {
            throw new KDBizException(ResManager.loadKDString("单据ID不能为空。", "ER-D-610765", "fi-er-business"));
        }

        // A blank entity type falls back to er_tripreimburse_cardgrid; for example, "" loads from
        // that entity.
        String entityType = StringUtils.defaultIfBlank(query.getEntityType(), "er_tripreimburse_cardgrid");
        logger.info("mappingTripItems start, billId={}, entityType={}", query.getBillId(), entityType);

        // 从单据头读取业务事项（bizitem）
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                query.getBillId(), entityType, "bizitem.id,bizitem.number,bizitem.name,bizitem.immediatereim");
        // loadSingle returns null for an unknown ID, which is turned into a business error.
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应单据。", "ER-D-481868", "fi-er-business"));
        }

        DynamicObject bizItem = bill.getDynamicObject("bizitem");
        if (bizItem == null) {
            logger.info("mappingTripItems: 单据无业务事项，返回空列表");
            return new ArrayList<>(0);
        }

        BizItemDTO dto = new BizItemDTO();
        dto.setBizItemId((Long) bizItem.getPkValue());
        dto.setBizItemNumber(bizItem.getString("number"));
        dto.setBizItemName(bizItem.getString("name"));
        dto.setImmediateReim(bizItem.getBoolean("immediatereim"));
        // The bill type reported is the entity the bill was loaded from.
        dto.getBillTypes().add(entityType);

        List<BizItemDTO> result = new ArrayList<>(1);
        result.add(dto);
        logger.info("mappingTripItems end, bizItemId={}, bizItemNumber={}", dto.getBizItemId(),
                dto.getBizItemNumber());
        return result;
    }

    /**
     * 通过业务事项编码查询特殊单据分类
     * 从 EntrySplitUtil 获取分类映射，
     * 同时根据分类自动设置 needExtractReimDate
     *
     * @param bizItemNumbers 业务事项编码列表
     * @return 业务事项特殊分类结果列表
     */
    public List<BizItemSpecialTypeResultDTO> queryBizItemSpecialTypes(List<String> bizItemNumbers) {
        // One result per input number, in input order and keeping duplicates. A number with no
        // mapping gets a null type and needExtractReimDate false.
        if (CollectionUtils.isEmpty(bizItemNumbers)) {
            throw new KDBizException(ResManager.loadKDString("业务事项编码列表不能为空。", "ER-D-920200", "fi-er-business"));
        }

        Map<String, String> mapping = EntrySplitUtil.getSpecialBillTypeMapping();
        List<BizItemSpecialTypeResultDTO> result = new ArrayList<>(bizItemNumbers.size());

        for (String number : bizItemNumbers) {
            BizItemSpecialTypeResultDTO dto = new BizItemSpecialTypeResultDTO();
            dto.setBizItemNumber(number);

            String type = mapping.get(number);
            dto.setSpecialBillType(type);

            // 分类为 lease 时需要抽取报销日期
            boolean needExtract = "lease".equalsIgnoreCase(type);
            // The flag comes from a case-insensitive compare with "lease", so "LEASE" also counts.
            dto.setNeedExtractReimDate(needExtract);

            result.add(dto);
        }

        return result;
    }

    /**
     * 调用二开接口：自定义发票原始数据（在PreHandleInvoiceService之前调用）
     *
     * @param dataEntity       费用报销单（可取到发票来自哪个单据、制单人、组织等信息）
     * @param invoiceJsonArray 识别出的发票原始数据，可改可增
     * @return 可返回新数组或修改后的原数组，返回后会继续解析
     */
    private JSONArray invokeRawDataCustomizer(DynamicObject dataEntity, JSONArray invoiceJsonArray) {
        // If no customizer is found, or it throws, the original array is returned unchanged. The
        // exception is logged at info level.
        try {
            IInvoiceRawDataCustomizeService customizer = (IInvoiceRawDataCustomizeService)
                InvoiceServiceFactory.getSingletonService(IInvoiceRawDataCustomizeService.class);
            if (customizer == null) {
                return invoiceJsonArray;
            }
            // The customizer's return value is used as it is, whether it is a new array or the
            // input array changed in place.
            return customizer.customizeRawData(dataEntity, invoiceJsonArray);
        } catch (Exception e) {
            logger.info("【发票原始数据二开】未配置IInvoiceRawDataCustomizeService或执行异常，跳过", e);
            return invoiceJsonArray;
        }
    }


    /**
     * 上传附件+发票识别（一体化）
     * <p>
     * 流程：下载外部URL到内存 → 压缩包解压递归 → 筛选白名单文件 →
     *       上传到附件服务器 → 更新参数 → 调用原有识别接口
     * </p>
     *
     * @param billInvoice 识别入参，fileList中外部文件填url/fileName，已有fileUrl的文件直接识别
     * @return 识别结果，含上传失败文件列表
     */
    public UploadRecognizeResponse uploadAndRecognizeInvoices(BillInvoiceModel billInvoice) {
        // Uploads external files first, then recognizes the files that are ready. Upload failures
        // are reported next to the recognition results instead of failing the call.
        long methodStartTime = System.currentTimeMillis();

        // Same empty-list check as recognizeInvoices, made before any download starts.
        if (CollectionUtils.isEmpty(billInvoice.getFileList())) {
            throw new KDBizException(ResManager.loadKDString("发票文件列表不能为空。", "ER-D-238080", "fi-er-business"));
        }

        List<InvoiceFileModel> fileList = billInvoice.getFileList();
        int fileSize = fileList.size();
        logger.info("uploadAndRecognizeInvoices 开始, fileCount={}, billId={}",
                fileSize, billInvoice.getBillId());

        List<AttachmentResultDTO> uploadFailedList = new ArrayList<>(fileSize);
        List<InvoiceFileModel> readyFileList = new ArrayList<>(fileSize);

        // 步骤1+2：下载并上传到附件服务器
        long uploadStartTime = System.currentTimeMillis();
        // The connection pool allows one connection per file, with a minimum of 1, so every file
        // task can download at the same time.
        int maxConn = Math.max(fileSize, 1);
        RequestContext requestContext = RequestContext.get();

        // All futures are collected inside the try block, so every task has finished before the
        // shared client is closed.
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setMaxConnTotal(maxConn)
                .setMaxConnPerRoute(maxConn)
                .build()) {

            // 并发执行文件下载上传任务
            List<Future<SingleFileUploadResult>> futureList = new ArrayList<>(fileSize);
            for (InvoiceFileModel fileModel : fileList) {
                // Each task downloads and uploads one file using the shared client.
                futureList.add(ThreadService.submit(
                        () -> uploadSingleFile(fileModel, httpClient),
                        TaskType.ER_INVOICE_TASK,
                        requestContext));
            }

            // 收集并发任务结果
            for (Future<SingleFileUploadResult> future : futureList) {
                // Results are merged in file order. A task that was interrupted or threw is logged
                // only, and its file appears in neither list.
                try {
                    SingleFileUploadResult fileResult = future.get();
                    readyFileList.addAll(fileResult.getReadyFiles());
                    uploadFailedList.addAll(fileResult.getUploadFailedList());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("file upload interrupted", e);
                } catch (ExecutionException e) {
                    logger.error("file upload execution error", e);
                }
            }
        } catch (IOException e) {
            // An IOException here can come from closing the client. It is wrapped in a
            // RuntimeException, which aborts the call.
            logger.error("创建HttpClient失败", e);
            throw new RuntimeException("create HttpClient fail: " + e.getMessage(), e);
        }
        logger.info("uploadAndRecognizeInvoices 文件下载上传阶段完成, 成功={}, 失败={}, 耗时={}ms",
                readyFileList.size(), uploadFailedList.size(), System.currentTimeMillis() - uploadStartTime);

        // 步骤3：上传成功的文件走原有识别流程
        billInvoice.setFileList(readyFileList);

        // Recognition is skipped when nothing is ready, because recognizeInvoices throws on an
        // empty file list.
        if (readyFileList.isEmpty()) {
            logger.info("uploadAndRecognizeInvoices 全部上传失败, 跳过识别, 总耗时={}ms",
                    System.currentTimeMillis() - methodStartTime);
            UploadRecognizeResponse response = new UploadRecognizeResponse();
            response.setInvoiceList(new ArrayList<>(0));
            response.setAttachmentList(new ArrayList<>(0));
            response.setUploadFailedList(uploadFailedList);
            return response;
        }

        long recognizeStartTime = System.currentTimeMillis();
        // recognizeInvoices receives the model with its file list replaced. Its exceptions
        // propagate even though files are already on the attachment server.
        InvoiceRecognizeResponse recognizeResponse = recognizeInvoices(billInvoice);
        logger.info("uploadAndRecognizeInvoices 识别阶段完成, 发票={}张, 附件={}个, 耗时={}ms",
                recognizeResponse.getInvoiceList() != null ? recognizeResponse.getInvoiceList().size() : 0,
                recognizeResponse.getAttachmentList() != null ? recognizeResponse.getAttachmentList().size() : 0,
                System.currentTimeMillis() - recognizeStartTime);

        // The invoice and attachment lists are taken unchanged from the recognition response.
        UploadRecognizeResponse response = new UploadRecognizeResponse();
        response.setInvoiceList(recognizeResponse.getInvoiceList());
        response.setAttachmentList(recognizeResponse.getAttachmentList());
        response.setUploadFailedList(uploadFailedList);

        logger.info("uploadAndRecognizeInvoices 结束, 发票={}张, 附件={}个, 上传失败={}个, 总耗时={}ms",
                response.getInvoiceList() != null ? response.getInvoiceList().size() : 0,
                response.getAttachmentList() != null ? response.getAttachmentList().size() : 0,
                uploadFailedList.size(), System.currentTimeMillis() - methodStartTime);
        return response;
    }

    /**
     * 下载文件到内存字节数组（含重试机制）
     *
     * @param httpClient HTTP客户端
     * @param sourceUrl  源文件URL
     * @param fileName   文件名（用于日志）
     * @return 文件字节数组，下载失败返回null
     */
    private byte[] downloadToBytes(CloseableHttpClient httpClient, String sourceUrl, String fileName) {
        // There is one more attempt than there are configured delays. Example: delays [1000, 3000]
        // give three attempts, waiting 1 s and then 3 s. An empty delay array means a single
        // attempt.
        long[] retryDelays = ErStdConfig.getUploadDownloadRetryDelays();
        int maxAttempts = retryDelays.length + 1;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            byte[] bytes = doDownload(httpClient, sourceUrl, fileName, attempt);
            if (bytes != null) {
                return bytes;
            }
            if (attempt >= maxAttempts) {
                break;
            }
            // The delay before attempt n+1 is delays[n−1].
            long delay = retryDelays[attempt - 1];
            logger.warn("文件下载失败, 准备第{}次重试: fileName={}, 延迟={}ms", attempt + 1, fileName, delay);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // An interrupt during the wait stops retrying, restores the interrupt flag and
                // reports a failed download.
                Thread.currentThread().interrupt();
                logger.error("文件下载重试等待被中断: fileName={}", fileName, e);
                return null;
            }
        }
        logger.error("文件下载失败, 已达最大尝试次数({}次): fileName={}, url={}", maxAttempts, fileName, sourceUrl);
        return null;
    }

    /**
     * 执行一次文件下载
     */
    private byte[] doDownload(CloseableHttpClient httpClient, String sourceUrl, String fileName, int attempt) {
        // A single GET with a 10 s connect timeout and a 30 s read timeout. Any status other than
        // 200, and any exception, returns null instead of throwing.
        HttpGet get = new HttpGet(sourceUrl);
        // A browser-style User-Agent header is sent with the request.
        get.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
        get.setConfig(RequestConfig.custom()
                .setConnectTimeout(UPLOAD_CONNECT_TIMEOUT)
                .setSocketTimeout(UPLOAD_SOCKET_TIMEOUT)
                .build());
        // try-with-resources closes the response, which hands the connection back to the shared
        // pool.
        try (CloseableHttpResponse resp = httpClient.execute(get)) {
            if (resp.getStatusLine().getStatusCode() != 200) {
                logger.error("文件下载失败: fileName={}, 第{}次尝试, HTTP status={}",
                        fileName, attempt, resp.getStatusLine().getStatusCode());
                return null;
            }
            // The whole response body is read into memory.
            return EntityUtils.toByteArray(resp.getEntity());
        } catch (Exception e) {
            logger.error("文件下载异常: fileName={}, 第{}次尝试, url={}", fileName, attempt, sourceUrl, e);
            return null;
        }
    }

    /**
     * 将文件上传到附件服务器
     *
     * @param fileBytes 文件字节数组
     * @param fileName  文件名
     * @return 上传成功返回文件服务器URL，失败返回null
     */
    private String uploadToFileServer(byte[] fileBytes, String fileName) {
        // The stored name combines tenant, account, a random UUID with its dashes removed, and the
        // file name, so equal file names do not collide. The URL the attachment service returns
        // becomes the file's fileUrl. Any exception returns null.
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            RequestContext ctx = RequestContext.get();
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String pathParam = FileNameUtils.getAttachmentFileName(
                    ctx.getTenantId(), ctx.getAccountId(), uuid, fileName);
            FileItem fileItem = new FileItem(fileName, pathParam,
                    new ByteArrayInputStream(fileBytes));
            return fileService.upload(fileItem);
        } catch (Exception e) {
            logger.error("文件上传失败: fileName={}", fileName, e);
            return null;
        }
    }

    /**
     * 构建上传失败DTO
     */
    private AttachmentResultDTO buildFailDto(String fileName, String msg) {
        // Failure entries carry the file name, code "9999" and a message, but no URL.
        AttachmentResultDTO dto = new AttachmentResultDTO();
        dto.setFileName(fileName);
        dto.setStatus(false);
        dto.setErrorCode("9999");
        dto.setMsg(msg);
        return dto;
    }

    /**
     * 单个文件的下载+上传任务，在独立线程中执行
     *
     * @param fileModel  文件模型
     * @param httpClient HTTP客户端（线程安全）
     * @return 单文件处理结果
     */
    private SingleFileUploadResult uploadSingleFile(InvoiceFileModel fileModel,
                                                    CloseableHttpClient httpClient) {
        // Runs on a worker thread with the shared HTTP client and writes only into its own result
        // object.
        SingleFileUploadResult result = new SingleFileUploadResult();

        // 无外部URL或已有文件服务器地址的文件直接进入识别
        if (StringUtils.isBlank(fileModel.getUrl()) || StringUtils.isNotBlank(fileModel.getFileUrl())) {
            // A file without an external URL, or one that already has a server fileUrl, goes
            // straight to recognition without a download.
            result.getReadyFiles().add(fileModel);
            return result;
        }

        String fileName = fileModel.getFileName();
        if (StringUtils.isBlank(fileName)) {
            // A missing name is derived from the URL and written back onto the model, so later
            // steps and the result use it.
            fileName = extractFileNameFromSourceUrl(fileModel.getUrl());
            fileModel.setFileName(fileName);
        }

        // The whitelist is checked before downloading, so an archive is only processed if its own
        // extension is allowed.
        if (!isAllowedUploadExtension(fileName)) {
            result.getUploadFailedList().add(buildFailDto(fileName, "file extension not allowed"));
            return result;
        }

        // 下载到内存
        byte[] fileBytes = downloadToBytes(httpClient, fileModel.getUrl(), fileName);
        // A null from downloadToBytes means every attempt failed.
        if (fileBytes == null) {
            result.getUploadFailedList().add(buildFailDto(fileName, "download failed"));
            return result;
        }

        // 判断是否为压缩包
        if (ArchiveExtractorFactory.isArchiveFile(fileName)) {
            // With archive.extract.enabled off, an archive is uploaded whole like any other file.
            if (!ErStdConfig.getBoolean("archive.extract.enabled")) {
                // 开关关闭：压缩包不解压，直接上传
                String url = uploadToFileServer(fileBytes, fileName);
                if (url != null) {
                    fileModel.setFileUrl(url);
                    result.getReadyFiles().add(fileModel);
                } else {
                    result.getUploadFailedList().add(buildFailDto(fileName, "upload failed"));
                }
            } else {
                // 开关开启：解压后逐个上传子文件
                logger.info("检测到压缩包, 开始解压: fileName={}, size={}bytes", fileName, fileBytes.length);
                ArchiveExtractService extractService = new ArchiveExtractService();
                try {
                    // Nested archives are unpacked recursively. The archive itself is not
                    // uploaded; each allowed inner file becomes a new model with a server URL and
                    // no external URL.
                    List<ExtractedFile> extracted = extractService.extractRecursively(fileBytes, fileName);
                    for (ExtractedFile sub : extracted) {
                        // 解压后子文件也需白名单校验
                        if (!isAllowedUploadExtension(sub.getFileName())) {
                            // Inner files outside the whitelist are dropped silently and are not
                            // listed as failures.
                            logger.info("跳过不在白名单的解压子文件: parent={}, subFile={}", fileName, sub.getFileName());
                            continue;
                        }

                        // Each inner file is uploaded on its own, so one failed upload does not
                        // affect the others.
                        String subUrl = uploadToFileServer(sub.getBytes(), sub.getFileName());
                        if (subUrl != null) {
                            InvoiceFileModel subFile = new InvoiceFileModel();
                            subFile.setFileName(sub.getFileName());
                            subFile.setFileUrl(subUrl);
                            result.getReadyFiles().add(subFile);
                        } else {
                            logger.warn("解压子文件上传失败: parent={}, subFile={}", fileName, sub.getFileName());
                            result.getUploadFailedList().add(buildFailDto(sub.getFileName(),
                                    "sub file upload failed, parent=" + fileName));
                        }
                    }
                } catch (ArchiveExtractException e) {
                    // Extraction runs before any upload, so a failed extraction leaves one failure
                    // entry for the whole archive and nothing uploaded.
                    logger.error("压缩包解压失败: {}", fileName, e);
                    result.getUploadFailedList().add(buildFailDto(fileName,
                            "archive extract failed: " + e.getMessage()));
                }
            }
        } else {
            // 普通文件直接上传到附件服务器
            String url = uploadToFileServer(fileBytes, fileName);
            // On success the model's fileUrl is set, which recognition then uses as the download
            // URL.
            if (url != null) {
                fileModel.setFileUrl(url);
                result.getReadyFiles().add(fileModel);
            } else {
                result.getUploadFailedList().add(buildFailDto(fileName, "upload failed"));
            }
        }

        return result;
    }

    /**
     * 校验文件扩展名是否在允许上传的白名单内
     */
    private boolean isAllowedUploadExtension(String fileName) {
        // The last extension, with its dot and lower-cased, is looked up in the configured set.
        // Example: "Invoice.PDF" gives ".pdf", and "a.tar.gz" gives ".gz". Blank names and names
        // without a dot are rejected.
        if (StringUtils.isBlank(fileName)) {
            return false;
        }
        String lower = fileName.toLowerCase();
        int dotIdx = lower.lastIndexOf('.');
        if (dotIdx < 0) {
            return false;
        }
        String ext = lower.substring(dotIdx);
        return ErStdConfig.getUploadAllowedExtensions().contains(ext);
    }

    /**
     * 从源URL中提取文件名（去除查询参数和路径）
     */
    private String extractFileNameFromSourceUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return "unknown";
        }
        // split takes a regex, so "?" has to be escaped.
        String path = url.split("\\?")[0];
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < path.length() - 1) {
            return path.substring(lastSlash + 1);
        }
        return "unknown";
    }

    /**
     * 账单池审核接口（带结果返回）
     * <p>
     * 给定账单池ID，状态为B的账单池执行审核；状态为E或J的视为已完成直接返回成功；其余状态返回失败
     * </p>
     *
     * @param reqModel 审核请求模型
     * @return 审核结果列表
     */
    public List<BillingPoolAuditResultDTO> auditBillingPoolsWithResult(BillingPoolAuditReqModel reqModel) {
        // Missing pools and pools whose status needs no audit or cannot be audited are reported
        // first, in input order. Pools in status "B" are then audited together and reported after
        // them. Example: input [1 (B), 2 (E)] returns 2 first, then 1.
        List<Long> billingPoolIds = reqModel.getBillingPoolIds();
        if (CollectionUtils.isEmpty(billingPoolIds)) {
            throw new KDBizException(ResManager.loadKDString("账单池ID不能为空。",
                    "ER-D-920102", "fi-er-business"));
        }

        // 批量加载账单池，过滤出可审核的
        DynamicObject[] pools = BusinessDataServiceHelper.load(
                billingPoolIds.toArray(new Long[0]),
                EntityMetadataCache.getDataEntityType("er_billingpool"));
        // The loaded pools are keyed by primary key. IDs with no pool are reported as "not found".
        Map<Long, DynamicObject> poolMap = new HashMap<>(pools.length * 2);
        for (DynamicObject pool : pools) {
            poolMap.put((Long) pool.getPkValue(), pool);
        }

        List<BillingPoolAuditResultDTO> resultList = new ArrayList<>(billingPoolIds.size());
        List<DynamicObject> toAudit = new ArrayList<>(billingPoolIds.size());
        for (Long poolId : billingPoolIds) {
            DynamicObject pool = poolMap.get(poolId);
            if (pool == null) {
                BillingPoolAuditResultDTO dto = new BillingPoolAuditResultDTO();
                dto.setPoolId(poolId);
                dto.setSuccess(false);
                dto.setErrorMsg("Pool not found: " + poolId);
                resultList.add(dto);
                continue;
            }
            String billStatus = pool.getString("billstatus");
            // Status "E" or "J" counts as done and is reported as success without calling the
            // audit.
            if ("E".equals(billStatus) || "J".equals(billStatus)) {
                // 状态E或J无需再审核，直接返回成功
                BillingPoolAuditResultDTO dto = new BillingPoolAuditResultDTO();
                dto.setPoolId(poolId);
                dto.setSuccess(true);
                resultList.add(dto);
            } else if ("B".equals(billStatus)) {
                // 已提交但未审核，需要执行审核流程
                toAudit.add(pool);
            } else {
                // 状态不允许审核，直接标记为失败
                BillingPoolAuditResultDTO dto = new BillingPoolAuditResultDTO();
                dto.setPoolId(poolId);
                dto.setSuccess(false);
                dto.setErrorMsg("Pool " + poolId + " status is " + billStatus
                        + ", only submitted(B) pools can be audited");
                resultList.add(dto);
            }
        }

        // 批量执行审核（仅处理真正需要审核的：状态B）
        if (!toAudit.isEmpty()) {
            // The audit runs with the same ishasright and skipCheckDataPermission variables as the
            // submit in updateBillingPoolBizItem.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            OperationResult auditResult = ErOperationServiceHelper.localInvokeOperation_("audit",
                    toAudit.toArray(new DynamicObject[0]), option);

            // A pool is successful when its PK is among the operation's success PKs.
            Set<Object> successPkIds = new HashSet<>(auditResult.getSuccessPkIds());
            // 构建错误信息映射
            Map<Object, List<String>> errorMsgByPk = new HashMap<>(8);
            // All error and validation messages are grouped by PK. Messages without a PK are not
            // matched to any pool.
            List<IOperateInfo> allErrors = auditResult.getAllErrorOrValidateInfo();
            if (CollectionUtils.isNotEmpty(allErrors)) {
                for (IOperateInfo info : allErrors) {
                    Object pk = info.getPkValue();
                    if (pk != null) {
                        errorMsgByPk.computeIfAbsent(pk, k -> new ArrayList<>(2))
                                .add(info.getMessage());
                    }
                }
            }

            for (DynamicObject pool : toAudit) {
                Long poolId = (Long) pool.getPkValue();
                BillingPoolAuditResultDTO dto = new BillingPoolAuditResultDTO();
                dto.setPoolId(poolId);
                // Success is decided only by membership in the success PK set.
                if (successPkIds.contains(poolId)) {
                    dto.setSuccess(true);
                } else {
                    dto.setSuccess(false);
                    List<String> errors = errorMsgByPk.get(poolId);
                    // A failed pool gets its own messages joined with ";". If it has none, it gets
                    // the operation's overall message.
                    dto.setErrorMsg(CollectionUtils.isNotEmpty(errors)
                            ? String.join(";", errors) : auditResult.getMessage());
                }
                resultList.add(dto);
            }
        }

        return resultList;
    }

}
