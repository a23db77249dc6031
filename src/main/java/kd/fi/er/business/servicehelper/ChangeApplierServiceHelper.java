/*
 * Applies the applier change picked in a selection dialog to an expense bill form. doChangeApplier
 * first lets extension plugins veto the change through beforeClosedCallBack. If not vetoed, it
 * puts a marker in the page cache and copies the applier, department, company, position and credit
 * level into the model. It then prunes write-off application rows and withholding rows and
 * refreshes the profit center display. afterClosedCallBack always runs, and the cache marker is
 * removed at the end, so the marker exists only while this method runs.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.ProfitcenterUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.utils.Er;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang3.StringUtils;

public class ChangeApplierServiceHelper {
    private static final Log logger = LogFactory.getLog(ChangeApplierServiceHelper.class);

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private ChangeApplierServiceHelper() {
    }

    /**
     * 未传入调用方时，回退到 ErExpenseBaseEdit，供扩展点识别来源
     */
    private static Class<?> resolveCallerClass(Class<?> callerClass) {
        // Extensions always receive a non-null class: the given caller, else the class loaded by
        // name, else this helper class with a warning logged.
        if (callerClass != null) {
            return callerClass;
        }
        try {
            return Class.forName("kd.fi.er.formplugin.daily.web.ErExpenseBaseEdit");
        } catch (ClassNotFoundException e) {
            logger.warn("无法加载 ErExpenseBaseEdit 类，二开扩展点可能无法正确识别来源");
            return ChangeApplierServiceHelper.class;
        }
    }

    /**
     * 通用变更申请人业务
     */
    public static void doChangeApplier(IFormView view, Map<String, Object> returnData, Class<?> callerClass) {
        Class<?> resolvedClass = resolveCallerClass(callerClass);
        IDataModel model = view.getModel();
        // continueFlag starts true, so the standard logic runs when no plugin is registered. With
        // several plugins, each call overwrites the flag, so the last result decides.
        // AtomicBoolean serves as a mutable holder the lambda can write to.
        PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK", null);
        AtomicBoolean continueFlag = new AtomicBoolean(true);
        pluginProxy.callReplace((iSuperClosedCallBack) -> {
            continueFlag.set(iSuperClosedCallBack.beforeClosedCallBack(resolvedClass, "er_changeapplier", Boolean.valueOf(true), new Object[]{view, returnData}));
            return null;
        });
        if (continueFlag.get()) {
            IPageCache pageCache = (IPageCache)view.getService(IPageCache.class);
            pageCache.put("er_changeapplier", "er_changeapplier");
            // A null returnData skips copying the fields, but the entry cleanup below still runs.
            if (returnData != null) {
                doApplierFieldChange(view, model, returnData);
            }

            // Runs after the field copy because it reads the new company and costcompany to work
            // out the base currency.
            cleanWriteOffApplyEntry(model);
            // Only entities that declare a withholdingentry entry have those rows removed.
            if (model.getDataEntity().getDataEntityType().getProperties().containsKey("withholdingentry")) {
                AmountChangeUtil.deteleWithholdingentry(model);
            }

            if (model.getProperty("head_profitcenter") != null) {
                ProfitcenterUtils.showProfitcenter(view, model, Boolean.valueOf(true));
            }
        }

        // The after-callback runs whether or not the before-callback vetoed the change.
        pluginProxy.callReplace((iSuperClosedCallBack) -> {
            iSuperClosedCallBack.afterClosedCallBack(resolvedClass, "er_changeapplier", Boolean.valueOf(true), new Object[]{view, returnData});
            return null;
        });
        IPageCache pageCache = (IPageCache)view.getService(IPageCache.class);
        pageCache.remove("er_changeapplier");
    }

    /**
     * 申请人变更字段值修改
     */
    private static void doApplierFieldChange(IFormView view, IDataModel model, Map<String, Object> map) {
        // The map must hold deptId, consignorId and newtel. A missing key throws
        // NullPointerException on toString, and a non-numeric deptId throws NumberFormatException.
        long deptId = Long.parseLong(map.get("deptId").toString());
        String userId = map.get("consignorId").toString();
        String newtel = map.get("newtel").toString();
        DynamicObject applier = (DynamicObject)model.getValue("applier");
        String applierId = applier.getPkValue().toString();
        String returnDataJson = Er.objToJson(map);
        logger.info(String.format("申请人变更——选择返回数据: %s", returnDataJson));
        // The applier, photo, phone and consignorId cache entry are replaced only when the chosen
        // user differs from the current applier. The fields after this block are always
        // overwritten.
        if (!applierId.equals(userId)) {
            model.setValue("applier", Long.valueOf(userId));
            // Re-read so the photo URL uses the newly set applier's primary key.
            applier = (DynamicObject)model.getValue("applier");
            String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long)applier.getPkValue());
            Image applierPic = (Image)view.getControl("applierpic");
            applierPic.setUrl(applierPicUrl);
            model.setValue("tel", newtel);
            IPageCache pageCache = (IPageCache)view.getService(IPageCache.class);
            pageCache.put("consignorId", userId);
        }

        model.setValue("applierpositionstr", (String)map.get("newPositionStr"));
        Label propControl = (Label)view.getControl("applierpositionv");
        propControl.setText((String)map.get("newPositionStr"));
        model.setValue("company", ErCommonUtils.getObjectValue(map.get("newCompanyId")));
        model.setValue("org", Long.valueOf(deptId));
        // org and costdept both take the chosen department.
        model.setValue("costdept", Long.valueOf(deptId));
        // Only when the bill's cost org show type is "3" is costcompany derived from the
        // department's accounting org; otherwise it keeps its value.
        if (StringUtils.equals(CommonServiceHelper.getBillCostOrgShowType(view), "3")) {
            Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(deptId));
            model.setValue("costcompany", costCompany);
        }

        String formId = (String)model.getValue("formid");
        // Daily apply bills skip the account entry update for the new user.
        if (!ErEntityTypeUtils.isDailyApplyBill(formId)) {
            CoreBaseBillServiceHelper.changeAccountEntry(model, Long.valueOf(userId));
        }

        String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, view);
        // A null or empty credit level hides the creditlevel control instead of showing blank
        // text.
        if (StringUtils.isEmpty(creditlevelStr)) {
            view.setVisible(Boolean.valueOf(false), new String[]{"creditlevel"});
        } else {
            view.setVisible(Boolean.valueOf(true), new String[]{"creditlevel"});
            ((Label)view.getControl("creditlevel")).setText(creditlevelStr);
        }

        // For public reimburse, prepay and cost estimate bills, relationcontract comes from the
        // company's system parameter, defaulting to "0" when no company is set.
        if (ErEntityTypeUtils.isPublicReimburseBill(formId) || ErEntityTypeUtils.isPrePayBill(formId) || ErEntityTypeUtils.isCostEstimatebill(formId)) {
            String relationcontract = "0";
            if (model.getValue("company") != null) {
                relationcontract = SystemParamterUtil.getRelationContract((Long)((DynamicObject)model.getValue("company")).getPkValue());
            }

            model.setValue("relationcontract", relationcontract);
        }

    }

    /**
     * 核销关联单据检查
     */
    private static void cleanWriteOffApplyEntry(IDataModel model) {
        if (model.getDataEntity().getDataEntityType().getProperties().containsKey("writeoffapply")) {
            // Requires company to be filled, since its primary key is cast directly.
            Long newCompanyID = (Long)((DynamicObject)model.getValue("company")).getPkValue();
            Object costCompany = model.getValue("costcompany");
            // The filter range is read from the new company, so it governs which apply bills still
            // qualify.
            String filterType = ErCommonUtils.getEMParameter(newCompanyID, "relatapplybillfilterrange").toString();
            Long oldCurrencyID = ErCommonUtils.getPk(model.getValue("currency"));
            Long newCurrencyID = BaseCurrencyServiceHelper.getBaseCurrencyId(newCompanyID, costCompany);
            // If the bill's currency differs from the new company's base currency, every write-off
            // row is deleted. The validity check below then sees an empty entry and does nothing.
            if (!oldCurrencyID.equals(newCurrencyID)) {
                model.deleteEntryData("writeoffapply");
            }

            checkApplyValid(model, filterType);
        }
    }

    /**
     * 验证关联申请单有效性
     */
    static void checkApplyValid(IDataModel model, String filterType) {
        // A true config switch skips the validity check entirely.
        if (ErStdConfig.getBoolean("ext.cancel.checkapplyvalid")) {
            return;
        }
        DynamicObjectCollection dataEntityCollection = model.getEntryEntity("writeoffapply");
        if (!dataEntityCollection.isEmpty()) {
            List<Integer> norExistRow = new LinkedList<>();
            Set<String> allBillIdSet = getAllBillIdSet(model, filterType);

            for (int i = 0; i < dataEntityCollection.size(); ++i) {
                DynamicObject entry = (DynamicObject) dataEntityCollection.get(i);
                String sourceBillType = entry.getString("sourceapplybilltype");
                // A row is removed only when its applybillno is not among qualifying bills and its
                // source type is blank or er_dailyapplybill. Rows from other source types are
                // kept.
                if (!allBillIdSet.contains(entry.getString("applybillno")) && (StringUtils.isBlank(sourceBillType) || "er_dailyapplybill".equals(sourceBillType))) {
                    norExistRow.add(i);
                }
            }

            // Indexes are collected during the scan and deleted in one call, so deleting rows
            // cannot shift indexes that are still being checked.
            int[] noExistIndexs = norExistRow.stream().mapToInt(Integer::intValue).toArray();
            model.deleteEntryRows("writeoffapply", noExistIndexs);
        }
    }

    /**
     * 获取所有申请单据
     */
    private static Set<String> getAllBillIdSet(IDataModel model, String filterType) {
        String selectFields = "id as billid,billno,applier,org,company";
        // A bill qualifies when its billstatus is E and at least one expense entry has an original
        // balance above zero.
        QFilter qFilter = new QFilter("billstatus", "=", "E");
        qFilter.and(new QFilter("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO));
        // Filter type "0" restricts to the same applier and company, "1" to the same org, and "2"
        // to the same company; any other value adds no restriction. For example, with "2" and
        // company 100, only bills of company 100 count.
        switch (filterType) {
            case "0":
                qFilter.and(new QFilter("applier", "=", getFilterTypeId(model, "applier")));
                qFilter.and(new QFilter("company", "=", getFilterTypeId(model, "company")));
                break;
            case "1":
                qFilter.and(new QFilter("org", "=", getFilterTypeId(model, "org")));
                break;
            case "2":
                qFilter.and(new QFilter("company", "=", getFilterTypeId(model, "company")));
                break;
            default:
                break;
        }

        DynamicObjectCollection allBillMap = QueryServiceHelper.query("er_dailyapplybill", selectFields, new QFilter[]{qFilter});
        // Rows are matched by bill number, so the result is the set of distinct billno values;
        // duplicates from multiple entry rows collapse.
        return new HashSet<>(allBillMap).stream().map((v) -> {
            return v.getString("billno");
        }).collect(Collectors.toSet());
    }

    /**
     * 根据不同的值类型获取不同的值
     */
    private static Long getFilterTypeId(IDataModel model, String type) {
        // Only company, org and applier are read; any other type yields 0.
        if (!org.apache.commons.lang.StringUtils.equals("company", type) && !org.apache.commons.lang.StringUtils.equals("org", type) && !org.apache.commons.lang.StringUtils.equals("applier", type)) {
            return Long.valueOf(0L);
        } else {
            DynamicObject typeObject = (DynamicObject)model.getValue(type);
            // An empty field also yields 0, so the query filters on id 0.
            return typeObject == null ? Long.valueOf(0L) : (Long)typeObject.getPkValue();
        }
    }
}
