/*
 * Builds the parameters that expense bills send to the invoice cloud. It collects invoice serial
 * numbers from a bill's entries and assembles the custom parameter maps for viewing invoices. It
 * also builds the FormShowParameter that opens the invoice list page, and creates the detail-query
 * objects used to check whether invoices are usable. Every method is static and shares only the
 * logger; each reads the invoice-cloud config for an org and copies the bill's identity and serial
 * numbers into a parameter object for the caller to send or show. The non-deprecated view builder
 * first pushes a save status update, so a failed update stops the form from being built.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.RepeatScope;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceDetailExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyModel;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and the logger they share.
 */
public class InvoiceServiceHelper {

    private static final Log log = LogFactory.getLog(InvoiceServiceHelper.class);

    /**
     * Reads serial numbers only from the invoiceentry rows of the form's data model. Unlike the
     * DynamicObject overload, it ignores invoicemerge rows and keeps blank values, so the list has
     * one element per row, nulls included.
     */
    @SdkDeprecated
    public static List<String> getAllSerialNos(IDataModel dataModel) {
        DynamicObjectCollection invoiceHeadEntryDOs = dataModel.getEntryEntity("invoiceentry");
        List<String> serialNos = invoiceHeadEntryDOs.stream().map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toList());
        log.info("【发票云】发票序列号serialNos：" + serialNos);
        return serialNos;
    }

    /**
     * 获取所有的发票序列号，包含多维度单据的发票序列号，并过滤空值
     *
     * @param dataEntity 单据
     * @return 发票序列号
     */
    public static List<String> getAllSerialNos(DynamicObject dataEntity) {
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<String> serialNos = new ArrayList<>();
        serialNos.addAll(invoiceHeadEntryDOs.stream().map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toList()));

        // Starts as an empty collection so the stream below yields nothing when the bill type has
        // no invoicemerge property, instead of reading a property that is not declared.
        DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
        // Checks the entity's metadata rather than its data, because only some bill types declare
        // the invoicemerge entry.
        boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
        if (hasInvoiceMergeEntry) {
            invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
        }
        List<String> serialNosFromOldTable = invoiceMergeEntryDOs.stream().map(
                invoiceMergeDO -> invoiceMergeDO.getString("serialno_merge")
        ).collect(Collectors.toList());
        // Head-entry numbers come first and merge-entry numbers after, each in row order;
        // duplicates between the two are kept.
        serialNos.addAll(serialNosFromOldTable);

        // Blank and null serials are dropped here; e.g. head rows ["A", ""] plus merge row ["B"]
        // return ["A", "B"]. The log line below prints the list before this filtering.
        List<String> serialNoWithoutEmpty = serialNos.stream().filter(serial -> StringUtils.isNotBlank(serial)).collect(Collectors.toList());
        log.info("【发票云】发票序列号serialNos：" + serialNos);
        return serialNoWithoutEmpty;
    }

    /**
     * @description: 构建发票云查询发票链接接口入参[XH]
     * @param model
     * @param dyn
     * @param serialNos
     * @param config
     * @param otherParam relevanceExpenseId 关联单据id
     * @return Map<String,Object>
     */
    @Deprecated
    public static Map<String, Object> buildXhShowInvoiceParameter(IDataModel model,
                                                                  DynamicObject dyn,
                                                                  Collection<String> serialNos,
                                                                  InvoiceCloudCfgBO config,
                                                                  Map<String, Object> otherParam) {
        Map<String, Object> customParams = new HashMap<>(16);
        //单据类型
        String entityId = dyn.getDataEntityType().getName();
        String billType = "";
        // 扩展处理
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.getBillTypeCode", "extendHandle", new Object[]{model}, new Class[]{IDataModel.class});
        if (invokeExtService != null && !"-1".equals(invokeExtService)) {
            billType = (String) invokeExtService;
        }
        // Falls back to the entity name when the extension gave no usable code.
        if (("".equals(billType)) || ("-1".equals(billType))) {
            // 标准单据处理
            billType = entityId;
        }
        customParams.put("billType", billType);
        Object pkId = dyn.getPkValue();
        if (pkId != null) {
            // billId is left out of the map entirely, not set to null, when the bill has no
            // primary key yet.
            customParams.put("billId", pkId.toString());
        }
        customParams.put("entityId", entityId);
        customParams.put("orgId", config.getInvoiceOrgId());
        // 发票序列号
        if (!serialNos.isEmpty()) {
            List<String> serialNoList = new ArrayList<>(serialNos.size());
            serialNoList.addAll(serialNos);
            customParams.put("serialNos", serialNoList);
        }
        // companyInfo is sent as a one-element list holding the configured firm name and tax
        // number.
        List companyInfos = new ArrayList();
        Map companyInfo = new HashMap();
        // 公司信息
        companyInfo.put("name", config.getFirmname());
        companyInfo.put("taxNo", config.getTaxRegnum());
        companyInfos.add(companyInfo);
        customParams.put("companyInfo", companyInfos);
        // An explicit relevanceExpenseId from the caller wins; only without it are the
        // multi-dimension lookups below consulted.
        if (otherParam != null && otherParam.containsKey("relevanceExpenseId")) {
            customParams.put("relevanceExpenseId", otherParam.get("relevanceExpenseId"));
        } else {
            // 多维度发票场景处理
            if ("1".equalsIgnoreCase(ErStdConfig.getMultDimension())) {
                List<String> multReimBillIds =
                        BillingPoolUtils.getMultReimBillIds(new InvoiceServiceProxyModel(model));
                if (!multReimBillIds.isEmpty()) {
                    customParams.put("relevanceExpenseId", multReimBillIds);
                }
            } else {
                Map<String, List<RepeatScope>> multReimScope =
                        BillingPoolUtils.getMultReimScope(new InvoiceServiceProxyModel(model));
                if (!multReimScope.isEmpty()) {
                    List<InvoiceData> invoiceDataList = new ArrayList<>(multReimScope.size());
                    Set<Entry<String, List<RepeatScope>>> entries = multReimScope.entrySet();
                    // Each serial-number key becomes one InvoiceData marked as allowed to repeat
                    // within its listed bill scopes; e.g. {S1:[r1,r2]} yields one entry with
                    // serial S1 and scope [r1,r2].
                    for (Entry<String, List<RepeatScope>> entry : entries) {
                        InvoiceData invoiceData = new InvoiceData();
                        invoiceData.setSerialNo(entry.getKey());
                        invoiceData.setAllowRepeat(true);
                        invoiceData.setRepeatBillsScope(entry.getValue());
                        invoiceDataList.add(invoiceData);
                    }
                    customParams.put("invoiceData", invoiceDataList);
                }
            }
        }
        log.info("【发票云】查看发票，参数customParams为：{}", customParams);
        return customParams;
    }

    /**
     * @description: 构建发票云查询发票链接接口入参[XH]
     * @param viewProxy 单据上下文
     * @param dynamicObj 当前单据
     * @param showInvoiceParam 前端传递参数
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> buildXhShowInvoiceParameter(InvoiceServiceProxyView viewProxy,
                                                                  InvoiceServiceProxyDynamicObject dynamicObj,
                                                                  ShowInvoiceUrlReqExtParam showInvoiceParam) {
        // Org and serial numbers come from the request object; the config for that org supplies
        // invoiceOrgId, firm name and tax number.
        Long orgId = showInvoiceParam.getOrgId();
        List<String> serialNos = showInvoiceParam.getSerialNos();

        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        Map<String, Object> customParams = new HashMap<>(16);
        //单据类型
        String entityId = dynamicObj.getDataEntityType().getName();
        // billType starts as an empty string, so the fallback below always applies and billType
        // equals the entity name in this overload.
        String billType = "";
        if (("".equals(billType)) || ("-1".equals(billType))) {
            // 标准单据处理
            billType = entityId;
        }
        customParams.put("billType", billType);
        Object pkId = dynamicObj.getPkValue();
        if (pkId != null) {
            customParams.put("billId", pkId.toString());
        }
        customParams.put("entityId", entityId);
        customParams.put("orgId", config.getInvoiceOrgId());
        // 发票序列号
        if (!serialNos.isEmpty()) {
            List<String> serialNoList = new ArrayList<>(serialNos.size());
            serialNoList.addAll(serialNos);
            customParams.put("serialNos", serialNoList);
        }
        List companyInfos = new ArrayList();
        Map companyInfo = new HashMap();
        // 公司信息
        companyInfo.put("name", config.getFirmname());
        companyInfo.put("taxNo", config.getTaxRegnum());
        companyInfos.add(companyInfo);
        customParams.put("companyInfo", companyInfos);
        // Uses the same precedence as the deprecated overload, but the caller's override is read
        // from the request's extension map and the lookups use the view's model.
        Map<String, Object> extParam = showInvoiceParam.getExtParamMap();
        if (extParam != null && extParam.containsKey("relevanceExpenseId")) {
            customParams.put("relevanceExpenseId", extParam.get("relevanceExpenseId"));
        } else {
            // 多维度发票场景处理
            if ("1".equalsIgnoreCase(ErStdConfig.getMultDimension())) {
                List<String> multReimBillIds = BillingPoolUtils.getMultReimBillIds(viewProxy.getModel());
                if (!multReimBillIds.isEmpty()) {
                    customParams.put("relevanceExpenseId", multReimBillIds);
                }
            } else {
                Map<String, List<RepeatScope>> multReimScope = BillingPoolUtils.getMultReimScope(viewProxy.getModel());
                if (!multReimScope.isEmpty()) {
                    List<InvoiceData> invoiceDataList = new ArrayList<>(multReimScope.size());
                    Set<Entry<String, List<RepeatScope>>> entries = multReimScope.entrySet();
                    for (Entry<String, List<RepeatScope>> entry : entries) {
                        InvoiceData invoiceData = new InvoiceData();
                        invoiceData.setSerialNo(entry.getKey());
                        invoiceData.setAllowRepeat(true);
                        invoiceData.setRepeatBillsScope(entry.getValue());
                        invoiceDataList.add(invoiceData);
                    }
                    customParams.put("invoiceData", invoiceDataList);
                }
            }
        }
        log.info("【发票云】查看发票，参数customParams为：{}", customParams);
        return customParams;
    }

    /**
     * @description: 构建发票云查询查看发票[新版]
     * @param viewProxy 模型上下文
     * @param dynamicObject 单据数据
     * @param showInvoiceParam 参数api
     * @return kd.bos.form.FormShowParameter
     */
    public static FormShowParameter buildOutShowInvoiceParameter(
            InvoiceServiceProxyView viewProxy,
            InvoiceServiceProxyDynamicObject dynamicObject,
            ShowInvoiceUrlReqExtParam showInvoiceParam) {
        // The bill key defaults to the number cached in the invoice cloud for this object. A
        // billId on the request replaces it and then serves as both bill id and bill number in the
        // status update and the page parameters.
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dynamicObject);
        if (showInvoiceParam.getBillId() != null) {
            billNoCachedInCloud = showInvoiceParam.getBillId();
        }
        Long orgId = showInvoiceParam.getOrgId();
        List<String> serialNos = showInvoiceParam.getSerialNos();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        // The status update runs before any page parameter is built. Any exception is logged and
        // rethrown as a KDBizException carrying only its message, so the caller gets no form when
        // the update fails.
        try {
            // 将发票状态更新为保存
            UpdateInvoiceStatusExtParam updateParam = new UpdateInvoiceStatusExtParam();
            updateParam.setCurrentPluginClassName(showInvoiceParam.getCurrentPluginClassName());
            updateParam.setFireKey(showInvoiceParam.getFireKey());
            updateParam.setBillId(billNoCachedInCloud);
            updateParam.setBillNo(billNoCachedInCloud);
            updateParam.setOrgId(orgId.toString());
            // The status is sent as the string form of the enum's save value.
            updateParam.setStatus(String.valueOf(InvoiceStatusEnum.save.getValue()));
            // Each serial number becomes an InvoiceData carrying only its serial; its other fields
            // keep their defaults.
            List<InvoiceData> invoiceDataList = serialNos.stream().map(o -> {
                InvoiceData invoiceData = new InvoiceData();
                invoiceData.setSerialNo(o);
                return invoiceData;
            }).collect(Collectors.toList());
            updateParam.setInvoiceData(invoiceDataList);
            InvoiceService.getInstanceService().updateInvoiceStatus(dynamicObject, updateParam);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
        log.info("【发票云】调用前端查看发票列表界面>>> serialNosKey:" + billNoCachedInCloud + ", serialNos:" + serialNos);

        Map<String, Object> customParam = new HashMap<>();
        // 查看发票：单据序列号
        customParam.put("actionType", "viewInvoiceList");
        customParam.put("invoiceOrgId", config.getInvoiceOrgId());
        customParam.put("onPC", true);
        customParam.put("billNumber", billNoCachedInCloud);
        // 查看发票：发票序列号
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNos)));

        //show invoice param
        ShowInvoiceUrlReqParam showParam = new ShowInvoiceUrlReqParam();
        showParam.setBillId(billNoCachedInCloud);
        // billNumber here is the bill's own billno field, unlike billId, which is the cloud-cached
        // key or the request override.
        showParam.setBillNumber(dynamicObject.getString("billno"));
        showParam.setOrgId(config.getInvoiceOrgId());
        showParam.setSerialNos(serialNos);
        showParam.setTaxRegNum(config.getTaxRegnum());
        showParam.setRelevanceExpenseId(showInvoiceParam.getRelevanceExpenseId());
        // A null or empty optMode from the request falls back to "0".
        if (StringUtils.isNotEmpty(showInvoiceParam.getOptMode())) {
            showParam.setOptMode(showInvoiceParam.getOptMode());
        } else {
            showParam.setOptMode("0");
        }
        // The whole request object is serialised to JSON so the page receives it as a single
        // string parameter.
        customParam.put("showInvoiceUrlReqParam", JSON.toJSONString(showParam));


        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens er_invoicecloudpage_pc in a new window with an empty caption and no title bar; all
        // custom parameters are copied onto the form's parameter map.
        formShowParameter.setFormId("er_invoicecloudpage_pc");
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        formShowParameter.setCaption("");
        formShowParameter.setShowTitle(false);
        formShowParameter.getCustomParams().putAll(customParam);
        return formShowParameter;
    }

    /**
     * @description: 构建发票云查询查看发票[单据]
     * @param dyn
     * @param serialNos
     * @param config
     * @param otherParam optMode 操作方式 参照ShowInvoiceUrlReqParam类
     * @return FormShowParameter
     */
    @Deprecated
    public static FormShowParameter buildOutShowInvoiceParameter(DynamicObject dyn, Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        // Instead of updating invoice status, this path stores the serial numbers in the
        // invoice-cloud cache under the bill key before building the same page parameters. A
        // caching failure becomes a KDBizException and stops the method.
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dyn);
        // A billId in otherParam overrides the cached bill number and is converted with toString,
        // so any value type is accepted.
        if (otherParam != null && otherParam.get("billId") != null) {
            billNoCachedInCloud = otherParam.get("billId").toString();
        }
        try {
            APIHelper.putSerialNosToInvoiceCloudCache(config, billNoCachedInCloud, serialNos);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        log.info("【发票云】调用前端查看发票列表界面>>> serialNosKey:" + billNoCachedInCloud + ", serialNos:" + serialNos);

        Map<String, Object> customParam = new HashMap<>();
        // 查看发票：单据序列号
        customParam.put("actionType", "viewInvoiceList");
        customParam.put("invoiceOrgId", config.getInvoiceOrgId());
        customParam.put("onPC", true);
        customParam.put("billNumber", billNoCachedInCloud);
        // 查看发票：发票序列号
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNos)));

        //show invoice param
        ShowInvoiceUrlReqParam showInvoiceParam = new ShowInvoiceUrlReqParam();
        showInvoiceParam.setBillId(billNoCachedInCloud);
        showInvoiceParam.setBillNumber(dyn.getString("billno"));
        showInvoiceParam.setOrgId(config.getInvoiceOrgId());
        showInvoiceParam.setSerialNos(serialNos.stream().collect(Collectors.toList()));
        showInvoiceParam.setTaxRegNum(config.getTaxRegnum());
        // With a non-null otherParam, optMode and relevanceExpenseId are taken as given, possibly
        // null, so the "0" default applies only when otherParam itself is null. Both values must
        // be Strings for these casts to succeed.
        if (otherParam != null) {
            showInvoiceParam.setOptMode((String) otherParam.get("optMode"));
            showInvoiceParam.setRelevanceExpenseId((String) otherParam.get("relevanceExpenseId"));
        } else {
            showInvoiceParam.setOptMode("0");
        }
        customParam.put("showInvoiceUrlReqParam", JSON.toJSONString(showInvoiceParam));


        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("er_invoicecloudpage_pc");
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        formShowParameter.setCaption("");
        formShowParameter.setShowTitle(false);
        formShowParameter.getCustomParams().putAll(customParam);
        return formShowParameter;
    }

    /**
     * @description: 构建判断发票是否可用接口（XH 老代码依赖）
     * @param dataEntityProxy
     * @param queryInvoiceReqExtParam
     * @return kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam
     */
    public static QueryInvoiceDetailParam buildXHQueryInvoiceDetailParam(
            InvoiceServiceProxyDynamicObject dataEntityProxy,
            QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        Long invoiceOrgId = queryInvoiceReqExtParam.getInvoiceOrgId();
        Collection<String> serialNos = queryInvoiceReqExtParam.getSerialNos();
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        // A proxy that wraps no object yields an empty entity name, and billId then comes from the
        // request instead of the primary key.
        String entityName = dataEntityProxy.isNull() ? "" : dataEntityProxy.getDataEntityType().getName();
        param.setBillType(entityName);
        param.setEntityId(entityName);
        String billId = dataEntityProxy.isNull() ? queryInvoiceReqExtParam.getBillId()
                : String.valueOf(dataEntityProxy.getPkValue());
        param.setBillId(billId);
        param.setOrgId(String.valueOf(invoiceOrgId));
        param.setSerialNos(new ArrayList<>(serialNos));

        // The config lookup happens after the param is filled, but a missing config discards it
        // and returns null, so callers must handle null.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            return null;
        }

        // 税号与公司名称以 = 分隔，按数量较少的一方配对
        String taxRegNum = config.getTaxRegnum();
        String companyName = config.getFirmname();

        // Both config strings can hold several values separated by "="; String.split drops
        // trailing empty parts, so "T1=T2=" gives two tax numbers.
        List<String> taxNoList = Arrays.stream(taxRegNum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

        // Pairs are formed by index up to the shorter list; e.g. tax "T1=T2=T3" and names "N1=N2"
        // give (T1,N1) and (T2,N2), and T3 is dropped.
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<QueryInvoiceDetailParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            QueryInvoiceDetailParam.CompanyInfo companyInfo = new QueryInvoiceDetailParam.CompanyInfo();
            companyInfo.setTaxNo(taxNoList.get(i));
            companyInfo.setName(companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        param.setCompanyInfo(companyInfos);
        return param;
    }

    /**
     * @description: 构建判断发票是否可用接口（XH）
     * @param dataEntityProxy
     * @param costCompanyId
     * @param serialNos
     * @return kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam
     */
    public static QueryInvoiceDetailParam buildQueryInvoiceDetailParam(InvoiceServiceProxyDynamicObject dataEntityProxy, Long costCompanyId, Collection<String> serialNos) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        // With no wrapped object, both the entity name and billId become empty strings; unlike the
        // XH builder, there is no fallback to a request value here.
        String entityName = dataEntityProxy.isNull() ? "" : dataEntityProxy.getDataEntityType().getName();
        String billId = dataEntityProxy.isNull() ? "" : String.valueOf(dataEntityProxy.getPkValue());
        param.setBillType(entityName);
        param.setEntityId(entityName);
        param.setBillId(billId);
        // The invoice org id is derived from costCompanyId through ErCommonUtils.getPk and then
        // used both in the param and for the config lookup.
        Long invoiceOrgId = ErCommonUtils.getPk(costCompanyId);
        param.setOrgId(String.valueOf(invoiceOrgId));
        param.setSerialNos(new ArrayList<>(serialNos));

        // Returns null when no config exists for that org, as the XH builder does.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            return null;
        }

        // 税号与公司名称以 = 分隔，按数量较少的一方配对
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();

        // Applies the same "="-separated, shortest-list pairing rule as
        // buildXHQueryInvoiceDetailParam.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<QueryInvoiceDetailParam.CompanyInfo> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
        for (int i = 0; i < companyInfoCount; i++) {
            QueryInvoiceDetailParam.CompanyInfo companyInfo = new QueryInvoiceDetailParam.CompanyInfo();
            companyInfo.setTaxNo(taxNoList.get(i));
            companyInfo.setName(companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        param.setCompanyInfo(companyInfos);
        return param;
    }

    /**
     * @description: 构建发票云判断发票是否可用接口（AWS）
     * @param dataEntityProxy
     * @param queryInvoiceReqExtParam
     * @return kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceDetailExtParam
     */
    public static QueryInvoiceDetailExtParam buildAWSQueryInvoiceDetailParam(
            InvoiceServiceProxyDynamicObject dataEntityProxy,
            QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        Collection<String> serialNos = queryInvoiceReqExtParam.getSerialNos();
        Long invoiceOrgId = queryInvoiceReqExtParam.getInvoiceOrgId();

        // Serial numbers are joined into one comma-separated string, e.g. [S1,S2] becomes "S1,S2";
        // an empty collection gives an empty string.
        String serialNosStr = String.join(",", serialNos);
        QueryInvoiceDetailExtParam queryInvoiceDetailBO = new QueryInvoiceDetailExtParam();
        queryInvoiceDetailBO.setCurrentPluginClassName(queryInvoiceReqExtParam.getCurrentPluginClassName());
        queryInvoiceDetailBO.setFireKey(queryInvoiceReqExtParam.getFireKey());
        queryInvoiceDetailBO.setSerialNo(serialNosStr);
        // Bill id, tax number, company name and cost company are filled only for a non-null,
        // non-zero org. Otherwise the returned object carries just the plugin class name, fire key
        // and serial string, and the missing org is only logged.
        if (invoiceOrgId != null && invoiceOrgId != 0) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
            String billId;
            if (!dataEntityProxy.isNull()){
                // A wrapped bill uses its cloud-cached bill number; without one, the request's
                // billId is used.
                billId = APIHelper.getBillNoCachedInCloud(dataEntityProxy);
            } else {
                billId = queryInvoiceReqExtParam.getBillId();
            }
            queryInvoiceDetailBO.setBillId(billId);
            if (config != null) {
                queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
                queryInvoiceDetailBO.setCompanyName(config.getFirmname());
            }
            queryInvoiceDetailBO.setCostCompany(invoiceOrgId.toString());
        } else {
            log.info("【发票云】costCompany is Null...");
        }
        return queryInvoiceDetailBO;
    }


    /**
     * 构建查看多张单据的发票参数
     * @param entityId
     * @param bills 多张单据
     * @param otherParam 其他参数（未使用）
     * @return Map<String,Object>
     */
    public static Map<String, Object> buildXhShowMulInvoiceParameter(String entityId, List<DynamicObject> bills, Map<String, Object> otherParam) {
        // otherParam is not read; the map depends only on entityId and the bills.
        Map<String, Object> customParams = new HashMap<>(16);
        // billType and entityId both carry the given entity id.
        String billType = entityId;
        customParams.put("billType", billType);
        customParams.put("entityId", entityId);
        /*多张单据查看发票参数 expenseId、expenseNum 传的是业务单据id和编号*/
        List<JSONObject> expenseIdList = new ArrayList<>(16);
        // Adds one JSON object per bill, in list order, with the id as a decimal string plus the
        // billno. An empty list sends an empty expenseIdList.
        for (DynamicObject bill : bills) {
            JSONObject expense = new JSONObject();
            expense.put("expenseId", String.valueOf(bill.getLong("id")));
            expense.put("expenseNum", bill.getString("billno"));
            expenseIdList.add(expense);
        }
        customParams.put("expenseIdList", expenseIdList);
        log.info("【发票云】查看发票，参数customParams为：{}", customParams);
        return customParams;
    }


}
