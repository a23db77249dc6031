/*
 * Static helpers behind the expense AI workbench. They save a user's personal settings under a
 * distributed lock and a transaction, and build the workbench page configuration from three
 * sources: the workbench config record, the current user's er_tripsettingdata record and an
 * enabled supplier record, with fixed fallbacks. They also resolve list form ids from form
 * metadata, push source bills into reimbursement bills through the conversion service, and check
 * the AI license. pushReimView hands a single-page conversion result to showTargetBill.
 * getPageConfig reads the er_tripsettingdata records that savePersonalsetting writes, and it looks
 * up its config by the number from getWorkBenchConfigNumber.
 */
package kd.fi.er.business.utils;
import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertResultMutex;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.operate.botp.Push;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.common.enums.BillAppEnum;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ErAIUtils {
    /**
     * Shared by every method for timing, lock-timeout and license diagnostics.
     */
    private static final Log logger = LogFactory.getLog(ErAIUtils.class);

    /**
     * 保存用户个性化配置（不存在则新建）
     *
     * @param userId 用户id
     * @param params 需要保存的属性及对应值
     */
    public static void savePersonalsetting(Long userId, JSONObject params) {
        // A null params object is only logged and nothing is stored. An empty object still goes
        // on, and for a user without a record it creates one that holds only the fixed defaults.
        if (params == null) {
            logger.info("savePersonalsetting回传数据不符合要求");
            return;
        }
        String entityId = "er_tripsettingdata";
        // The lock key joins the entity id and the user id, so two saves for the same user run one
        // after the other while different users never block each other. The try-with-resources
        // releases the lock however the block exits.
        try (DLock dLock = DLock.create("er_" + entityId + userId)) {
            // Waits at most 10000 ms for the lock. On timeout the else branch only logs an error,
            // so the caller gets no exception and the settings are silently not saved.
            if (dLock.tryLock(10000L)) {
                QFilter qFilter = new QFilter("user", "=", userId);
                IErDao tripSettingDao = ErDaoFactory.getInstance(entityId);
                // Filtering by user alone means at most one settings record per user is expected,
                // and queryOne returns null when the user has none yet.
                DynamicObject dos = tripSettingDao.queryOne(new QFilter[]{qFilter});
                // Both flags are written only when their key is present, so the false default
                // never reaches the record. The Boolean cast throws ClassCastException if the JSON
                // carries a non-boolean such as the string "true".
                Boolean iscurrency = (Boolean) params.getOrDefault("iscurrency", false);
                Boolean ismultireimburser = (Boolean) params.getOrDefault("ismultireimburser", false);
                // For an existing record only the keys present in params are overwritten, and
                // every other stored field keeps its value.
                if (dos != null) {
                    if (params.containsKey("iscurrency")) {
                        dos.set("iscurrency", iscurrency);
                    }
                    if (params.containsKey("ismultireimburser")) {
                        dos.set("ismultireimburser", ismultireimburser);
                    }
                    if (params.containsKey("isShowAgentIcon")) {
                        // The agent icon flag is stored as the text "1" or "0". The identity check
                        // against Boolean.TRUE means that only a boolean true gives "1", while the
                        // string "true", null or anything else gives "0".
                        dos.set("isShowAgentIcon", params.get("isShowAgentIcon") == Boolean.TRUE ? "1" : "0");
                    }
                } else {
                    // A new record first gets the fixed reminder and push defaults plus the
                    // current date and the user id. Then the same optional keys as in the update
                    // branch are applied.
                    dos = tripSettingDao.getEmptyDynamicObject();
                    dos.set("date", new Date());
                    dos.set("user", userId);
                    dos.set("remaincyc", "before0");
                    dos.set("remaintime", "one");
                    dos.set("ispush", false);
                    dos.set("iscalendar", false);
                    if (params.containsKey("iscurrency")) {
                        dos.set("iscurrency", iscurrency);
                    }
                    if (params.containsKey("ismultireimburser")) {
                        dos.set("ismultireimburser", ismultireimburser);
                    }
                    if (params.containsKey("isShowAgentIcon")) {
                        dos.set("isShowAgentIcon", params.get("isShowAgentIcon") == Boolean.TRUE ? "1" : "0");
                    }
                }
                // The save runs inside a required transaction. A failed save marks the transaction
                // for rollback before rethrowing, and the outer catch wraps the error again, so
                // callers see a RuntimeException whose cause is another RuntimeException.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{dos});
                    } catch (Exception e) {
                        txHandle.markRollback();
                        throw new RuntimeException(e);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                // This branch is reached only when tryLock timed out.
                logger.error("savePersonalsetting: {}获取锁超时", entityId);
            }
        }
    }

    /**
     * 显示生成的目标单据，只支持单张单据返回
     */
    public static void showTargetBill(IFormView view, PushArgs pushArgs,
                                      ConvertOperationResult convertResult, boolean showReport) {
        // The result is one of four show parameters: mobile or PC, each as basedata or bill. All
        // of them are handled through BillShowParameter casts below, so any new parameter type
        // must also be a BillShowParameter.
        FormShowParameter parameter = null;
        // The target entity's metadata type decides between basedata and bill parameters. It is
        // read from the push arguments, not from the conversion result.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
        boolean isBasedata = mainType instanceof BasedataEntityType;
        if (Push.isMobileView(view)) {
            MobileBillShowParameter mShowParameter = null;
            if (isBasedata) {
                mShowParameter = new MobileBaseShowParameter();
            } else {
                mShowParameter = new MobileBillShowParameter();
            }
            // The mobile form id comes from the conversion result when set (pushReimView sets it
            // for trip request sources). Otherwise it is derived by suffix, so
            // "er_publicreimbursebill" becomes "er_publicreimbursebill_mob".
            if (StringUtils.isNotBlank(convertResult.getTargetMobFormId())) {
                mShowParameter.setFormId(convertResult.getTargetMobFormId());
            } else {
                mShowParameter.setFormId(pushArgs.getTargetEntityNumber() + "_mob");
            }
            // Mobile targets open as a floating page, while PC targets open in a new main tab with
            // the layout form id loaded from the conversion result.
            mShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter = (FormShowParameter) mShowParameter;
        } else {
            if (isBasedata) {
                parameter = new BaseShowParameter();
            } else {
                parameter = new BillShowParameter();
            }
            ((BillShowParameter)parameter).setFormId(convertResult.loadTargetLayoutFormId());
            ((BillShowParameter)parameter).getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        // With no saved target ids, the form opens in add-new mode on the first cached page, which
        // needs a non-empty cache page id list; pushReimView calls this only when exactly one
        // exists. Otherwise it opens the first target id in edit mode, and any further ids are not
        // shown.
        if (convertResult.getTargetBillIds().isEmpty()) {
            ((BillShowParameter)parameter).setStatus(OperationStatus.ADDNEW);
            ((BillShowParameter)parameter).setCachePageId((String)convertResult.getCachePageIds().get(0));
        } else {
            ((BillShowParameter)parameter).setStatus(OperationStatus.EDIT);
            ((BillShowParameter)parameter).setPkId(convertResult.getTargetBillIds().iterator().next());
        }
        ((BillShowParameter)parameter).setHasRight(true);
        ((BillShowParameter)parameter).getCustomParams().put("isIgnoreLicense", false);
        ((BillShowParameter)parameter).getCustomParams().put("botptag_of_datasource", String.valueOf(Boolean.TRUE));
        ((BillShowParameter)parameter).addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");

        ((BillShowParameter)parameter).getCustomParams().put("showreport", String.valueOf(showReport));

        // A non-empty bill parameter of the source entity replaces the showReport argument with
        // its resultfrompopupreport value. The unboxing cast needs that key to hold a boolean.
        Map<String, Object> billParameter = SystemParamServiceHelper.loadBillParameterObjectFromCache(pushArgs.getSourceEntityNumber());
        if (MapUtils.isNotEmpty(billParameter)) {
            boolean popupShowReport = (boolean) billParameter.get("resultfrompopupreport");
            ((BillShowParameter)parameter).getCustomParams().put("showreport", String.valueOf(popupShowReport));
        }

        // The app id is passed for the permission check only when the push arguments carry one.
        // pushReimView always sets it from the target entity.
        if(StringUtils.isNotBlank(pushArgs.getAppId())) {
            ((BillShowParameter)parameter).getCustomParams().put("checkRightAppId", pushArgs.getAppId());
        }

        // The full and the simple serialized results are both put in the current view's page cache
        // before showForm is called, under two separate keys.
        IPageCache pageCache = (IPageCache)view.getService(IPageCache.class);
        String resultJson = SerializationUtils.toJsonString(convertResult);
        pageCache.put("ConvertOperationResult", resultJson);

        // The source bill ids held by the conversion's data mutex are copied into a set. They are
        // then serialized with the source entity number into the custom parameter
        // botp_mutex_message.
        Set<String> srcBillIds = new HashSet<>(convertResult.getDataMutexSrcBillIds());
        ConvertResultMutex convertResultMutex = new ConvertResultMutex(convertResult.getSourceEntityNumber(), srcBillIds);
        ((BillShowParameter)parameter).getCustomParams().put("botp_mutex_message", SerializationUtils.toJsonString(convertResultMutex));
        String simpleResultJson = SerializationUtils.toJsonString(convertResult.createSimpleConvertOperationResult());
        pageCache.put("ConvertOperationResult_Simple", simpleResultJson);
        view.showForm(parameter);
    }

    /**
     * Builds the map the workbench front end reads. When the config record is missing, fixed
     * defaults are used. The chat and workbench labels start from resource strings and are
     * replaced only by non-blank locale values from the config. User flags come from the current
     * user's settings record, and hasAliEnterpriseCode reflects the supplier record.
     */
    public static Map<String, Object> getPageConfig() {
        Map<String, Object> pageConfig = new HashMap<>(16);
        Map<String, Object> theme = new HashMap<>(4);
        //页面设置-页面是否支持多币种和多代报人设置
        DynamicObject pageConfigObject = BusinessDataServiceHelper.loadSingleFromCache("er_workbench_config", new QFilter[]{new QFilter("number", "=", getWorkBenchConfigNumber())});
        String chatname = ResManager.loadKDString("对话","ER-P-385668","fi-er-formplugin");
        String workbenchname = ResManager.loadKDString("工作台","ER-P-401625","fi-er-formplugin");
        if (pageConfigObject != null) {
            pageConfig.put("hasmultireimburser", pageConfigObject.getBoolean("hasmultireimburser"));
            pageConfig.put("hascurrency", pageConfigObject.getBoolean("hascurrency"));
            // per_row_menu_count is held as a string and parsed, so a non-numeric value throws
            // NumberFormatException, while maxmenus is already an integer.
            pageConfig.put("workbenchesSize", Integer.parseInt(pageConfigObject.getString("per_row_menu_count")));
            pageConfig.put("workbenchesTotal", pageConfigObject.getInt("maxmenus"));
            theme.put("color", pageConfigObject.getString("themecolor"));
            // Button radius is rounded to one decimal, half up, so 4.25 becomes 4.3. This matches
            // the 4.0 default used without a config record.
            theme.put("buttonRadius", pageConfigObject.getBigDecimal("buttonradiusize").setScale(1, RoundingMode.HALF_UP));
            theme.put("isButtonGradient", pageConfigObject.getBoolean("buttongradient"));
            theme.put("isButtonFill", pageConfigObject.getBoolean("buttonfill"));
            pageConfig.put("theme", theme);
            pageConfig.put("defaultShowQuestion", pageConfigObject.getBoolean("showquestion"));
            pageConfig.put("allowCloseQuestion", pageConfigObject.getBoolean("allowclosequestion"));
            pageConfig.put("hasAgentIcon", pageConfigObject.getBoolean("hasagenticon"));
            // The stored icon path is relative and gets the client's full context path in front.
            // An empty path leaves angentIcon out of the map entirely.
            String aggentIcon = pageConfigObject.getString("angenticonurl");
            if (StringUtils.isNotEmpty(aggentIcon)) {
                pageConfig.put("angentIcon", RequestContext.get().getClientFullContextPath() + aggentIcon);
            }
            // The icon size is published only when positive, so a zero or unset size leaves the
            // key absent rather than sending 0.
            int angentIconSize = pageConfigObject.getInt("angenticonsize");
            if (angentIconSize > 0) {
                pageConfig.put("angentIconSize", angentIconSize);
            }
            if (pageConfigObject.getLocaleString("chatname") != null && StringUtils.isNotBlank(pageConfigObject.getLocaleString("chatname").getLocaleValue())) {
                chatname = pageConfigObject.getLocaleString("chatname").getLocaleValue();
            }
            if (pageConfigObject.getLocaleString("workbenchname") != null && StringUtils.isNotBlank(pageConfigObject.getLocaleString("workbenchname").getLocaleValue())) {
                workbenchname = pageConfigObject.getLocaleString("workbenchname").getLocaleValue();
            }
        }else {
            // Fallbacks used when no config matches the workbench number: four menus per row,
            // eight in total, and a default theme color and radius.
            pageConfig.put("hasmultireimburser", true);
            pageConfig.put("hascurrency", true);
            pageConfig.put("workbenchesSize", 4);
            pageConfig.put("workbenchesTotal", 8);
            theme.put("color", "#276ff5");
            theme.put("buttonRadius", BigDecimal.valueOf(4.0));
            theme.put("isButtonGradient", false);
            theme.put("isButtonFill", false);
            pageConfig.put("theme", theme);
            pageConfig.put("defaultShowQuestion", true);
            pageConfig.put("allowCloseQuestion", true);
            pageConfig.put("hasAgentIcon", false);
        }
        Map<String, Object> I18nMap = new HashMap<>();
        I18nMap.put("chat", chatname);
        I18nMap.put("workbenches", workbenchname);
        pageConfig.put("i18n", I18nMap);
        //用户个性化配置支持多币种和多代报人设置
        QFilter qFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        DynamicObject dos = BusinessDataServiceHelper.loadSingleFromCache("er_tripsettingdata",
                new QFilter[]{qFilter});
        // isshowagenticon holds "1" or "0" once the user has chosen. Any other value, such as an
        // unset field, falls back to the config's isshowagendefault, or to false without a config.
        // A user without a settings record gets false for both currency flags.
        if(dos != null){
            pageConfig.put("iscurrency", dos.getBoolean("iscurrency"));
            pageConfig.put("ismultireimburser", dos.getBoolean("ismultireimburser"));
            String isshowagenticon = dos.getString("isshowagenticon");
            if ("1".equals(isshowagenticon) || "0".equals(isshowagenticon)) {
                pageConfig.put("isShowAgentIcon", "1".equals(isshowagenticon));
            } else {
                pageConfig.put("isShowAgentIcon", pageConfigObject != null ? pageConfigObject.getBoolean("isshowagendefault") : false);
            }
        }else {
            pageConfig.put("iscurrency", false);
            pageConfig.put("ismultireimburser", false);
            pageConfig.put("isShowAgentIcon", pageConfigObject != null ? pageConfigObject.getBoolean("isshowagendefault") : false);
        }
        pageConfig.put("editWithQuestionClick", true);

        // hasAliEnterpriseCode is true only when an enabled er_biz_info record exists whose number
        // is the ALIQIYEMA supplier value.
        qFilter = new QFilter("number", "=", Supplier.ALIQIYEMA.getValue());
        qFilter.and( "enable", "=", "1");
        DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{qFilter});
        pageConfig.put("hasAliEnterpriseCode", server != null);
        return pageConfig;
    }



    /**
     * The configured number wins when it is non-blank. A missing or blank entry falls back to the
     * built-in number, which getPageConfig then uses as its lookup key.
     */
    public static String getWorkBenchConfigNumber() {
        String number = ErStdConfig.get("er.ai.workbenchconfig.pre.number");
        return StringUtils.isNotBlank(number) ? number : "CLBZZSXSSZ";
    }

    /**
     * 获取单据列表模板用于跳转列表
     */
    public static String getListTemplateKey(String entityName, boolean isMobile) {
        // The AtomicReference serves only as a mutable holder. Every path that finds missing
        // metadata or an unexpected layout returns its initial empty string.
        AtomicReference<String> listTemplateKey = new AtomicReference<>("");
        // The form id is looked up from the entity number, and then the runtime metadata for that
        // id is read.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityName, MetaCategory.Form), MetaCategory.Form);
        if (formMeta == null || formMeta.getItems() == null || formMeta.getItems().size() == 0) {
            return listTemplateKey.get();
        }
        FormAp rootAp = formMeta.getRootAp();
        if (rootAp == null) {
            return listTemplateKey.get();
        } else if (rootAp instanceof BasedataFormAp) {
            if (!isMobile) {
                listTemplateKey.set(rootAp.getListFormId());
            } else {
                formMeta = ((BasedataFormAp)rootAp).getMobListMeta();
                if (formMeta == null) {
                    return listTemplateKey.get();
                }
                rootAp = (FormAp) formMeta.getRootAp();
                if (rootAp instanceof MobileListFormAp) {
                    listTemplateKey.set(((MobileListFormAp) rootAp).getListFormId());
                }
            }
        } else if (rootAp instanceof MobileBillFormAp) {
            formMeta = ((MobileBillFormAp)rootAp).getMobListMeta();
            if (formMeta == null) {
                return listTemplateKey.get();
            }
            rootAp = (FormAp) formMeta.getRootAp();
            if (rootAp instanceof MobileListFormAp) {
                listTemplateKey.set(((MobileListFormAp) rootAp).getListFormId());
            }
        } else if (rootAp instanceof BillFormAp) {
            if (!isMobile) {
                listTemplateKey.set(rootAp.getListFormId());
            } else {
                formMeta = ((BillFormAp)rootAp).getMobListMeta();
                if (formMeta == null) {
                    return listTemplateKey.get();
                }
                rootAp = (FormAp) formMeta.getRootAp();
                if (rootAp instanceof MobileListFormAp) {
                    listTemplateKey.set(((MobileListFormAp) rootAp).getListFormId());
                }
            }
        }
        logger.info("listFormId {}", listTemplateKey.get());
        return listTemplateKey.get();
    }

    /**
     * 下推生成报销单
     */
    public static void pushReimView(List<Long> srcBillIds, String srcBilltype, String targetBilltype, IFormView view, Map<String, String> params) {
        // Builds push arguments with one selected row per source id and asks for a conversion
        // report. The run is marked as already authorised and the app id is derived from the
        // target entity. The start time feeds both timing logs.
        long starttime = System.currentTimeMillis();
        PushArgs pushArgs = new PushArgs();
        pushArgs.setAppId(BillAppEnum.getAppKeyByEntityId(targetBilltype));
        pushArgs.setSourceEntityNumber(srcBilltype);
        pushArgs.setTargetEntityNumber(targetBilltype);
        List<ListSelectedRow> list = new ArrayList<>(srcBillIds.size());
        for (Long srcBillId : srcBillIds) {
            ListSelectedRow listSelectedRow = new ListSelectedRow(srcBillId);
            list.add(listSelectedRow);
        }
        pushArgs.setSelectedRows(list);
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(true);
        // Custom params are forwarded as given, and their ruleId is used only when present and
        // non-blank. A null or empty map leaves the default rule choice to the conversion service.
        if (params != null && params.size() > 0) {
            pushArgs.setCustomParams(params);
            if (params.containsKey("ruleId") && StringUtils.isNotBlank(params.get("ruleId"))) {
                pushArgs.setRuleId(params.get("ruleId"));
            }
        }
        //项目申请单下推对公报销单时使用固定的转换规则
        if ("er_applyprojectbill".equals(srcBilltype) && ("er_publicreimbursebill".equals(targetBilltype))) {
            pushArgs.setRuleId("1535561411680693248");
        }

        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
        logger.info("pushReimView，ConvertServiceHelper.push耗时：{}ms", System.currentTimeMillis() - starttime);
        // The target is shown only on success with at least one cached page. Exactly one page
        // opens that bill directly, and for trip request sources the domestic or international
        // form id is first chosen from the source bills for the current view kind.
        if (convertResult.isSuccess() && convertResult.getCachePageIds().size() != 0) {
            if (convertResult.getCachePageIds().size() == 1) {
                if (ErEntityTypeUtils.isTripReqBill(srcBilltype)) { //行程申请单动态控制是否为国内、国际
                    String formId = view instanceof IMobileView ? TripReimburseTypeControlUtils.getTripReqBillReimType(srcBillIds, true) : TripReimburseTypeControlUtils.getTripReqBillReimType(srcBillIds, false);
                    if (view instanceof IMobileView) {
                        convertResult.setTargetMobFormId(formId);
                    } else {
                        convertResult.setTargetBillFormId(formId);
                    }
                }
                showTargetBill(view, pushArgs, convertResult, false);
            } else {
                // Several target pages cannot be shown on mobile, so the user only gets a tip
                // there, while PC lists all targets.
                if (view instanceof IMobileView) {
                    view.showTipNotification(ResManager.loadKDString("移动端不支持一次下推生成多张目标单，请到PC端操作。", "UnConfimOrderInfo_0", "fi-er-formplugin"));
                } else {
                    Push.showMultiTargetBills(view, pushArgs, convertResult, false);
                }
            }

        } else {
            // A failed conversion, or a successful one with no cached pages, shows the conversion
            // report instead of a bill.
            Push.showReport(view, pushArgs, convertResult);
        }
        logger.info("pushReimView，整个方法耗时：{}ms", System.currentTimeMillis() - starttime);
    }

    /**
     * 判断是否有智能报销权限
     */
    public static LicenseCheckResult hasErAILicense(){
        // In XK mode the module control model asks for the ESC_AIEXP perform group, and every
        // other model counts as licensed with the message "xk kit". Otherwise the AIEXP module
        // license is checked first, and the perform group is checked only when that fails.
        LicenseCheckResult checkResult = null;
        if (ErCommonUtils.isXkModeType()) {
            String licenseControlModel = (String) DispatchServiceHelper.invokeBizService("sys", "xkbase", "ILicenseService", "getLicenseControlModel");
            logger.info("许可控制模式为：" + licenseControlModel);
            if ("module".equals(licenseControlModel)) {
                checkResult = LicenseServiceHelper.checkPerformGroup("ESC_AIEXP");
            }else {
                checkResult = new LicenseCheckResult(true, "xk kit");
            }
        }else {
            //是否有AIEXP模块许可
            checkResult = LicenseServiceHelper.checkLicenseModules("AIEXP");
            // Unboxing here needs the module check to return a non-null license flag.
            Boolean hasLicense = checkResult.getHasLicense();
            if(!hasLicense){
                //能力许可是否有ESC能力许可
                checkResult = LicenseServiceHelper.checkPerformGroup("ESC_AIEXP");
            }
        }

        // The final result is always logged with its flag and message, whichever branch produced
        // it.
        logger.info("报销智能体许可：{},{}", checkResult.getHasLicense(), checkResult.getMsg());

        return checkResult;
    }

    private static String getMobPageDomainContextUrl() {

        // The configured domain context wins when non-empty, otherwise the platform's domain
        // context URL is used. A trailing slash is then ensured, so "ierp" becomes "ierp/" and a
        // value already ending in "/" is unchanged.
        String domainContextUrl = ErStdConfig.get("er.workbench.domaincontext");

        if (domainContextUrl == null || domainContextUrl.length() == 0) {
            domainContextUrl = UrlService.getDomainContextUrl();
        }
        if (!domainContextUrl.endsWith("/")) {
            domainContextUrl = domainContextUrl + "/";
        }
        return domainContextUrl;
    }


}
