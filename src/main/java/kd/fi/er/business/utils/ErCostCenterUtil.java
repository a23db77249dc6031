/*
 * Keeps the cost department, cost-bearing company and cost center fields of expense documents
 * consistent, on the header and on entry and nested travel rows. COSTDEPT_COSTCENTER_MAP turns an
 * entry name into its three property names. initCostCenter and setCostCenterByCostDept find a cost
 * center for a department through bos_costcenter or bos_costcentersourcemap. Where a cost company
 * is derived, it is the center's accountorg, and only when that organization has no child under
 * view "10". The change handlers react to edits of header or entry centers and companies: they
 * copy values down to rows, or clear centers that no longer match their company. Most paths first
 * read the applicant company's cost-org use mode and return early for "0" (some also for "3"), so
 * the company must be set before they have any effect.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本中心相关工具类
 */
public class ErCostCenterUtil {

    /**
     * 分录名 -> 费用承担部门、费用承担公司、成本中心属性
     */
    public static final Map<String,ThreeTuple<String,String,String>> COSTDEPT_COSTCENTER_MAP;

    static {
        // Each tuple holds, in order, the department property, the cost company property and the
        // cost center property for one entry, and callers read them as item1, item2 and item3. New
        // entries must keep that order.
        Map<String,ThreeTuple<String,String,String>> temp = new HashMap<>(3);
        //单据头
        temp.put("head",new ThreeTuple<>("costdept","costcompany", "std_costcenter"));
        // 费用明细
        temp.put("expenseentryentity", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        // Uses the same department and company fields as expenseentryentity, but maps them to
        // entrycostcenter instead of std_entrycostcenter.
        temp.put("expenseentryentity1", new ThreeTuple<>("entrycostdept", "entrycostcompany", "entrycostcenter"));
        temp.put("writeoffmoney", new ThreeTuple<>("sourceentrycostdept", "sourceentrycostcompany", "std_srcentrycostcenter"));
        temp.put("withholdingentry", new ThreeTuple<>("whentrycostdeptid", "whentrycostcompanytid", "whentrycostcenter"));
        // 差旅明细
        temp.put("tripentry", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        // 差旅明细下的费用明细
        temp.put("entryentity", new ThreeTuple<>("travelcostdept", "travelcostcompany", "travelcostcenter"));

        temp.put("clearloanentry", new ThreeTuple<>("sourceentrycostdept", "sourceentrycostcompany", "std_srcentrycostcenter"));
        temp.put("expenseentryentity_rule", new ThreeTuple<>("entrycostdept_orgrule", "entrycostcompany_orgrule", "std_entrycostcenter_crule"));
        // 分摊行
        temp.put("sharedetailentry", new ThreeTuple<>("entrycostdept_orgrule", "entrycostcompany_orgrule", "sdstd_entrycostcenter"));
        // The public map is wrapped unmodifiable, so any put on it at run time throws
        // UnsupportedOperationException; add new entry names in this static block instead.
        COSTDEPT_COSTCENTER_MAP = Collections.unmodifiableMap(temp);
    }


    /**
     * 检查申请人公司、成本中心、费用承担公司是否为空
     *
     * @param formType 表单类型，决定提示方式
     */
    public static boolean checkCostOrg(AbstractFormPlugin plugin, String formType) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        // Returns false with no message when the applicant company or the std_costcenter field is
        // missing, so forms without a header cost center are never validated here.
        if (company == null) {
            return false;
        }
        if (model.getProperty("std_costcenter") == null) {
            return false;
        }
        Long companyId = (Long) company.getPkValue();
        // The use mode decides what is required. Mode "0" checks the applicant and cost-bearing
        // companies, and modes "1" and "2" also check the cost center. Any other mode, "3"
        // included, adds no message and leaves res true.
        String costMode = ErCommonUtils.getCostOrgUseMode(companyId);
        DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");
        List<String> errMsgs = new ArrayList<>();
        boolean res = true;
        switch (costMode) {
            case "0":
                if (model.getValue("company") == null) {
                    errMsgs.add(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErCostCenterUtil_1",
                            "fi-er-business", new Object[0]));
                    res = false;
                }
                if (model.getValue("costcompany") == null) {
                    errMsgs.add(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2",
                            "fi-er-business", new Object[0]));
                    res = false;
                }
                break;
            case "2":
            case "1":
                // The configured tips value hides messages: "costcenter" hides the empty-center
                // message, "costcompany" hides the empty-company one, and "all" hides both. A
                // hidden check also leaves res unchanged. Example: tips "costcenter" with a null
                // center and a set costcompany returns true.
                String tips = ErStdConfig.costCenterAndCostCompanyTips();
                // 判断成本中心  部门公司
                if (model.getValue("company") == null) {
                    errMsgs.add(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErExpenseBaseEdit_1",
                            "fi-er-business", new Object[0]));
                    res = false;
                }
                if (costCenter == null) {
                    if (tips == null || (!tips.equals("costcenter") && !tips.equals("all"))) {
                        errMsgs.add(ResManager.loadKDString("成本中心为空，请联系管理员设置。", "ErCostCenterUtil_0",
                                "fi-er-business", new Object[0]));
                        res = false;
                    }
                }
                if (model.getValue("costcompany") == null) {
                    if (tips == null || (!tips.equals("costcompany") && !tips.equals("all"))) {
                        errMsgs.add(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErExpenseBaseEdit_2",
                                "fi-er-business", new Object[0]));
                        res = false;
                    }
                }
                break;
            default:
                break;

        }
        // Each collected message is shown on its own. formType "1" uses a permission message and
        // stores showCostCenterTip=false in the page cache, which travelEntryCostCenterChangeForPC
        // later reads to silence its tips. "6" uses an OK confirm. Any other form type shows
        // nothing but still gets res.
        for (String msg : errMsgs) {
            if ("1".equals(formType)) {
                view.showMessage(msg, MessageTypes.Permission, new ConfirmCallBackListener("ok", plugin));
                view.getPageCache().put("showCostCenterTip", "false");
            } else if ("6".equals(formType)) {
                view.showConfirm(msg, MessageBoxOptions.OK, new ConfirmCallBackListener("ok", plugin));
            }
        }

        return res;
    }

    /**
     * 初始化成本中心 需要传入 行号
     *
     * @param model     模型
     * @param entryName 分录名字
     * @param rowIndex  分录行号
     * @param parentRow 父分录行号
     */
    public static void initCostCenter(IDataModel model, String entryName, int rowIndex, int parentRow) {
        // An entry name that is not a key of the map gives a null tuple, and the next line then
        // throws a NullPointerException. Callers must pass one of the map's keys.
        ThreeTuple<String, String, String> tuple = COSTDEPT_COSTCENTER_MAP.get(entryName);
        String deptPropName = tuple.item1;
        String costComPropName = tuple.item2;
        String centerPropName = tuple.item3;

        // Returns before any lookup when the form has no property for the mapped center, so forms
        // without that field are left untouched.
        if (model.getProperty(centerPropName) == null) {
            return;
        }

        if (centerPropName.equals("std_entrycostcenter") && model.getProperty("std_entrycostcenter") == null
            && model.getProperty("entrycostcenter") != null) {
            centerPropName = "entrycostcenter";
        }

        // rowIndex and parentRow address the entry row and its parent row; the header call passes
        // -1 for both.
        DynamicObject costDept = (DynamicObject) model.getValue(deptPropName, rowIndex, parentRow);
        // 获取申请人公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }
        // Only mode "0" leaves the center untouched; every other mode, "3" included, goes on to
        // fill it from the department.
        String useMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        if ("0".equals(useMode)) {
            return;
        }
        if (costDept == null) {
            return;
        }
        // The looked-up center replaces the current value even when it is null, so a department
        // with no mapped center clears the center field.
        DynamicObject costCenter = getCostCenterByCostDept(ErCommonUtils.getPk(costDept));
        model.setValue(centerPropName, costCenter, rowIndex, parentRow);
        // Only modes "1" and "2" also derive the cost company. A null center clears it. Otherwise
        // the center's accountorg is written only when checkLeafCostCompany finds no child
        // organization, and the company is cleared if it has children. Example: an accountorg with
        // a child under view "10" leaves the company null.
        if ("1".equals(useMode) || "2".equals(useMode)) {
            if (costCenter == null) {
                model.setValue(costComPropName, null, rowIndex, parentRow);
            } else {
                DynamicObject costCompany = costCenter.getDynamicObject("accountorg");
                // 成本公司须为末级
                if(checkLeafCostCompany((Long)company.getPkValue(), costCompany)){
                    // 取成本中心的成本公司
                    model.setValue(costComPropName, costCenter == null ? null : costCenter.get("accountorg"), rowIndex, parentRow);
                }else{
                	model.setValue(costComPropName, null, rowIndex, parentRow);
                }

            }
        }

    }

    /**
     * 根据 部门 获取成本中心
     *
     * @param costDept 部门
     * @return 成本中心
     */
    public static DynamicObject getCostCenterByCostDept(Long costDept) {
        // Both null and 0 mean no department and return null without any query.
        if (costDept == null || costDept == 0) {
            return null;
        }
        DynamicObject costCenter = null;
        // With boscostcenter_defultmodel "1", the center is found directly through a department
        // listed in its entryentity, limited to enabled leaf centers. Any other value resolves the
        // department through bos_costcentersourcemap. When several records match, the first entry
        // of the returned map wins.
        if ("1".equals(ErStdConfig.get("boscostcenter_defultmodel"))) {
            // 成本中心直接取值
            Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{
                    new QFilter("entryentity.data", "=", costDept),
                    new QFilter("isleaf", "=", true),
                    new QFilter("enable", "=", "1")
            });
            for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
                costCenter = entry.getValue();
                if (costCenter != null) {
                    break;
                }
            }
            return costCenter;
        }
        DynamicObject costcentersourcemap = null;
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bos_costcentersourcemap", new QFilter[]{
                new QFilter("entryentity.sourcedata", "=", costDept)
        });
        for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
            costcentersourcemap = entry.getValue();
            if (costcentersourcemap != null) {
                break;
            }
        }
        long costcenterid = 0;
        // With no mapping, costcenterid stays 0 and the id query below still runs. Unlike the
        // direct branch, this path filters on neither isleaf nor enable.
        costcenterid = costcentersourcemap == null ? 0 : (Long) ((DynamicObject) costcentersourcemap.get("costcenter")).getPkValue();
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{
                new QFilter("id", "=", costcenterid)
        });
        for (Map.Entry<Object, DynamicObject> entry : objectDynamicObjectMap.entrySet()) {
            costCenter = entry.getValue();
            if (costCenter != null) {
                break;
            }
        }
        return costCenter;
    }

    /**
     * 根据 成本中心 获取成本公司
     *
     * @param costCenter 成本中心
     * @return 成本公司
     */
    public static DynamicObject getCostCompanyByCostCenter(DynamicObject costCenter) {
        if (costCenter == null) {
            return null;
        }
        // Returns the center's accountorg only when it has no child organization under view "10".
        // A missing accountorg, or one with children, gives null.
        DynamicObject accountorg = costCenter.getDynamicObject("accountorg");
        if (accountorg != null && !isHaveChildCostCom((Long) accountorg.getPkValue())) {
            return accountorg;
        }
        return null;
    }

    /**
     * 初始化单据头的成本中心，并设置币种
     *
     * @param view 视图
     */
    public static void initHeadCostCenter(IFormView view, boolean show) {
        // The header center is filled from costdept first, so the linkage below works on the
        // freshly set value.
        initCostCenter(view.getModel(), "head", -1, -1);

        // 差旅类单据不联动
        if (!ErEntityTypeUtils.isTripReimburseBill(view.getEntityId()) && !ErEntityTypeUtils.isTripReqBill(view.getEntityId())
                && !ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId())
                && !ErEntityTypeUtils.isTripReqBillInter(view.getEntityId())) {
            // For forms that are not travel forms and have a header center field, runs
            // headCostCenterChange on the current value. That sets costcompany and, depending on
            // the expensesassumeshowtypes parameter, the expense rows.
            if (view.getModel().getProperty(COSTDEPT_COSTCENTER_MAP.get("head").item3) != null) {
                ErCostCenterUtil.headCostCenterChange(view,
                        view.getModel().getValue(COSTDEPT_COSTCENTER_MAP.get("head").item3), show);
            }
        }

        // The currency is set only in cost-center mode and when a cost-bearing company is present.
        // A null base currency leaves the current currency as it is.
        if (view.getModel().getValue("costcompany") != null && checkCompanyMode(view)) {
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(view.getModel().getValue("company"),
                    view.getModel().getValue("costcompany"));
            if (currencyId != null) {
                view.getModel().setValue("currency", currencyId); // 公司币种
            }
        }
    }

    /**
     * 初始化分录的成本中心
     */
    @SdkDeprecated
    public static void initEntryCostCenter(IDataModel model, String entryName, int rowIndex, int parentRow) {
        initCostCenter(model, entryName, rowIndex, parentRow);
    }

    /**
     * 头成本公司变化 1. 判断成本中心是在不在此成本公司下，不在就设置为空
     */
    public static void headCostCompanyChange(DynamicObject propValue, IFormView view) {
        // 非成本中心模式，不处理
        if (!checkCompanyMode(view)) {
            return;
        }
        DynamicObject costCenter = (DynamicObject) view.getModel().getValue("std_costcenter");
        if (costCenter == null) {
            return;
        }

        // costCenterHasCostCompany returns true when no enabled leaf center has this id and
        // accounting org. So the center is cleared when the new company is null or does not own
        // it.
        if (propValue == null || costCenterHasCostCompany(costCenter, propValue)) {
            setCostCenterNull(view);
        }
    }

    /**
     * 清空单据头的成本中心
     */
    private static void setCostCenterNull(IFormView view) {
        // The model is changed between beginInit and endInit, and updateView then refreshes the
        // control explicitly. The same pattern recurs across this file, so keep both steps
        // together when editing it.
        view.getModel().beginInit();
        view.getModel().setValue("std_costcenter", null);
        view.getModel().endInit();
        view.updateView("std_costcenter");
    }

    /**
     * 清空费用明细的成本中心
     */
    private static void setEntryCostCenterNull(IFormView view, int index) {
        view.getModel().beginInit();
        // Row index is addressed in whichever entry owns std_entrycostcenter on this form.
        view.getModel().setValue("std_entrycostcenter", null, index);
        view.getModel().endInit();
        view.updateView("std_entrycostcenter", index);
    }

    /**
     * 部门变化
     */
    public static void costDeptChange(IFormView view) {

        // Outside cost-center mode, the header center is emptied whenever the form has one.
        if (view.getModel().getProperty("std_costcenter") != null && !checkCompanyMode(view)) {
            view.getModel().setValue("std_costcenter", null);
        }

        // 成本中心模式不处理
        if (checkCompanyMode(view)) {
            return;
        }
        // When a form has both expenseentryentity and tripentry, the trip entry is used, because
        // the second check overwrites the first.
        DynamicObjectCollection expenseentryentity = null;
        if (view.getModel().getProperty("expenseentryentity") != null) {
            expenseentryentity = view.getModel().getEntryEntity("expenseentryentity");
        }
        if (view.getModel().getProperty("tripentry") != null) {
            expenseentryentity = view.getModel().getEntryEntity("tripentry");
        }
        if (expenseentryentity == null || expenseentryentity.size() == 0) {
            return;
        }
        DataEntityPropertyCollection properties = expenseentryentity.getDynamicObjectType().getProperties();

        // Rows are cleared only when the entry type has both std_entrycostcenter and
        // entrycostcompany. Every row is then cleared, whatever it holds.
        if (!properties.containsKey("std_entrycostcenter") || !properties.containsKey("entrycostcompany")) {
            return;
        }
        for (int i = 0; i < expenseentryentity.size(); i++) {
            setEntryCostCenterNull(view, i);
        }
    }

    /**
     * 获取申请人公司，当前单据没有时取父页面的
     *
     * @param view
     * @return 申请人公司
     */
    public static DynamicObject getCompanyForMob(IFormView view) {
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");
        if (company == null) {
            // Falls back to the parent page's company, the case of a sub-page editing a single
            // entry. Returns null when neither page holds one.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (parentView != null && parentView.getModel().getProperty("company") != null) {
                company = (DynamicObject) parentView.getModel().getValue("company");
            }
        }
        return company;
    }

    /**
     * 申请人公司是否为成本中心模式（使用模式不为0、3）
     *
     * @param view
     * @return
     */
    public static boolean checkCompanyMode(IFormView view) {
        DynamicObject company = getCompanyForMob(view);
        if (company == null) {
            return false;
        }
        // Both "0" and "3" count as non-cost-center mode here, and so does a missing company.
        // Several handlers below test only "0" themselves.
        String selectMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        if ("0".equals(selectMode) || "3".equals(selectMode)) {
            return false;
        }
        return true;
    }

    /**
     * 费用明细成本公司变化，清空不属于该成本公司的成本中心
     */
    public static void entryCostCompanyChange(IFormView view) {
        // 非成本中心模式不处理
        if (!checkCompanyMode(view)) {
            return;
        }
        // Existence is first checked on the model's property list, then again on the entry type's
        // own properties below.
        if (view.getModel().getProperty("std_entrycostcenter") == null) {
            return;
        }
        DynamicObjectCollection expenseentryentity = null;
        if (view.getModel().getProperty("expenseentryentity") != null) {
            expenseentryentity = view.getModel().getEntryEntity("expenseentryentity");
        }
        if (view.getModel().getProperty("tripentry") != null) {
            expenseentryentity = view.getModel().getEntryEntity("tripentry");
        }
        if (expenseentryentity == null || expenseentryentity.size() == 0) {
            return;
        }
        DataEntityPropertyCollection properties = expenseentryentity.getDynamicObjectType().getProperties();
        if (!properties.containsKey("std_entrycostcenter") || !properties.containsKey("entrycostcompany")) {
            return;
        }
        // Each row is checked against its own center and cost company, and is cleared when no
        // enabled leaf center pairs that center id with that company.
        for (int i = 0; i < expenseentryentity.size(); i++) {
            DynamicObject item = (DynamicObject) expenseentryentity.get(i);
            if (costCenterHasCostCompany(item.get("std_entrycostcenter"), item.get("entrycostcompany"))) {
                setEntryCostCenterNull(view, i);
            }
        }

    }

    /**
     * 某个成本中心下，是否没有指定的成本公司
     *
     * @param center      成本中心
     * @param costCompany 成本公司
     * @return true 没有，false 有
     */
    @SdkDeprecated
    public static boolean costCenterHasCostCompany(Object center, Object costCompany) {
        // Returns true when the pair is inconsistent, meaning no enabled leaf bos_costcenter in
        // the cache has this id and this accountorg. Example: center 100 with accountorg 5,
        // checked against company 7, returns true; against company 5 it returns false.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
                new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(center)),
                        new QFilter("accountorg.id", "=", ErCommonUtils.getPk(costCompany)),
                        new QFilter("isleaf", "=", true),
                        new QFilter("enable", "=", "1")});
        return dynamicObject == null;
    }

    /**
     * 处理成本中心 规则：成本中心不属于成本公司时，清空成本中心
     */
    public static void dealCostCenter(IFormView view) {
        // 非暂存状态不处理
        if (!"A".equals(view.getModel().getValue("billstatus"))) {
            return;
        }

        // 非成本中心定义不处理
        if (!checkCompanyMode(view)) {
            return;
        }

        // Runs only for billstatus "A", in cost-center mode, and on forms with a header center
        // field.
        if (view.getModel().getProperty("std_costcenter") == null) {
            return;
        }
        DynamicObject costCompany = (DynamicObject) view.getModel().getValue("costcompany");
        DynamicObject costCenter = (DynamicObject) view.getModel().getValue("std_costcenter");
        // The header center is cleared only when both header values are set and inconsistent, and
        // never on withholding bills.
        if (costCompany != null && costCenter != null
                && costCenterHasCostCompany(costCenter, costCompany) && !ErEntityTypeUtils.isWithholdingBill(view.getEntityId())) {
            setCostCenterNull(view);
        }
        DynamicObjectCollection expenseentryentity = null;
        if (view.getModel().getProperty("expenseentryentity") != null) {
            expenseentryentity = view.getModel().getEntryEntity("expenseentryentity");
        }
        if (view.getModel().getProperty("tripentry") != null) {
            expenseentryentity = view.getModel().getEntryEntity("tripentry");
        }
        // An empty entry collection simply skips the loop. Rows with a null center or company, or
        // without those properties, are left alone.
        if (expenseentryentity == null) {
            return;
        }
        for (int i = 0; i < expenseentryentity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) expenseentryentity.get(i);
            if (dynamicObject.getDynamicObjectType().getProperties().containsKey("std_entrycostcenter")
                    && dynamicObject.getDynamicObjectType().getProperties().containsKey("entrycostcompany") &&
                    dynamicObject.get("entrycostcompany") != null && dynamicObject.get("std_entrycostcenter") != null
                    && costCenterHasCostCompany(dynamicObject.get("std_entrycostcenter"),
                    dynamicObject.get("entrycostcompany"))) {
                setEntryCostCenterNull(view, i);
            }
        }
    }

    /**
     * 表单头 成本中心发生变化的处理 主要是修改费用承担公司，费用分录的成本中心，成本公司
     *
     * @param view     视图
     * @param propValue 成本中心
     * @param show     是否需要小灰条提示
     */
    public static void headCostCenterChange(IFormView view, Object propValue, boolean show) {
        // 成本中心为空不处理
        if (propValue == null) {
            return;
        }
        // 非成本中心定义不处理
        if (!checkCompanyMode(view)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject) propValue;
        // 改变成本中心下，费用承担公司
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, show);

        // The row count is always taken from expenseentryentity, whichever center property the
        // rows have.
        int entryRowCount = model.getEntryRowCount("expenseentryentity");
        String expensesAssumeShowTypes = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")),
                "expensesassumeshowtypes").toString();
        // expensesassumeshowtypes "1" and "3" push the new center and company to every expense
        // row. Any other value leaves the rows untouched and only the header company changes.
        if (StringUtils.equalsAny(expensesAssumeShowTypes, "1", "3")) {
            for (int i = 0; i < entryRowCount; i++) {
                // The row center is set inside beginInit/endInit. entrycostcompany is set
                // afterwards, outside that block, so it goes through the model's usual change
                // handling.
                model.beginInit();
                if (model.getProperty("std_entrycostcenter") != null) {
                    model.setValue("std_entrycostcenter", newCostCenter, i);
                } else if (model.getProperty("entrycostcenter") != null) {
                    model.setValue("entrycostcenter", newCostCenter, i);
                }
                model.endInit();

                model.setValue("entrycostcompany", newCostCompany, i);
                if (model.getProperty("std_entrycostcenter") != null) {
                    view.updateView("std_entrycostcenter", i);
                }

                if (model.getProperty("entrycostcenter") != null) {
                    view.updateView("entrycostcenter", i);
                }
            }
        }

        // The header cost-bearing company always follows the center, a null company included.
        model.setValue("costcompany", newCostCompany);
    }

    /**
     * 通过成本中心获取单据头成本公司
     *
     * @param newCostCenter
     * @param view
     * @param show
     * @return
     */
    private static DynamicObject getCostCompanyByCenter(DynamicObject newCostCenter, IFormView view, boolean show) {
        IDataModel model = view.getModel();
        // Reloads the center by id so accountorg is available even if the passed object lacks it.
        // The center must exist in the cache, or the accountorg read below fails on a null.
        Map<Object, DynamicObject> centerBaseData = BusinessDataServiceHelper.loadFromCache("bos_costcenter",
                new QFilter[]{new QFilter("id", "=", newCostCenter.getPkValue())});
        newCostCenter = centerBaseData.get(newCostCenter.getPkValue());
        DynamicObject newCostCompany = newCostCenter.getDynamicObject("accountorg");

        // With show false, no tips appear and a company with children is returned unchanged. With
        // show true, such a company becomes null and the tip is shown. A null company shows the
        // tip only once, because checkLeafCostCompany treats null as leaf.
        if (newCostCompany == null && show) {
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                    "ErCostCenterUtil_2",
                    "fi-er-business", new Object[0]));
        }

        if (!checkLeafCostCompany(ErCommonUtils.getPk(model.getValue("company")), newCostCompany) && show) {
            newCostCompany = null;
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                    "ErCostCenterUtil_2",
                    "fi-er-business", new Object[0]));
        }

        return newCostCompany;
    }

    /**
     * 差旅报销单 成本中心发生变化的处理 修改分录的费用承担公司
     *
     * @param view     视图
     * @param propValue 成本中心
     */
    @SdkDeprecated
    public static void costCenterChangeForTripEdit(IFormView view, Object propValue) {
        // 成本中心为空不处理
        if (propValue == null) {
            return;
        }
        // 非成本中心定义不处理
        if (!checkCompanyMode(view)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject) propValue;
        // 改变成本中心下，费用承担公司
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        // No row index is passed, so the model decides which entrycostcompany row is written.
        model.setValue("entrycostcompany", newCostCompany);
    }

    /**
     * 差旅报销单 成本中心发生变化的处理 主要是修改费用承担公司，费用分录的成本中心，成本公司
     *
     * @param view     视图
     * @param propValue 成本中心
     */
    public static void costCenterChangeForTrip(IFormView view, Object propValue) {
        // 成本中心为空不处理
        if (propValue == null) {
            return;
        }
        // 非成本中心定义不处理
        if (!checkCompanyMode(view)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject) propValue;
        // 改变成本中心下，费用承担公司
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        // The header company is set before the rows here, whereas headCostCenterChange sets it
        // last.
        model.setValue("costcompany", newCostCompany);

        DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");
        int entryRowCount = model.getEntryRowCount("tripentry");
        String expensesAssumeShowTypes = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")),
                "expensesassumeshowtypes").toString();
        if (StringUtils.equalsAny(expensesAssumeShowTypes, "1", "3")) {
            // For each trip row the center and company are copied. On trip reimburse bills, every
            // nested entryentity row also gets travelcostcompany and travelcostcenter, addressed
            // as (child j, parent i).
            for (int i = 0; i < entryRowCount; i++) {
                model.beginInit();
                model.setValue("std_entrycostcenter", newCostCenter, i);
                model.endInit();
                view.updateView("std_entrycostcenter", i);
                model.setValue("entrycostcompany", newCostCompany, i);
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                    DynamicObjectCollection entryEntries = tripEntries.get(i).getDynamicObjectCollection("entryentity");
                    if (entryEntries != null && entryEntries.size() > 0) {
                        for (int j = 0; j < entryEntries.size(); j++) {
                            model.setValue("travelcostcompany", newCostCompany, j, i);
                            model.setValue("travelcostcenter", newCostCenter, j, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 清空成本中心的逻辑：如果部门不在成本中心的部门列表中，就清空成本中心
     */
    public static void clearCostCenterByCostDept(IDataModel model, String entryName, int rowIndex, int pIndex) {
        Object company = model.getValue("company");

        // Uses getCostCenterSelect rather than the use mode; a result of 1 skips the check
        // entirely.
        int mode = ErCommonUtils.getCostCenterSelect(ErCommonUtils.getPk(company));
        if (mode == 1) {
            return;
        }
        ThreeTuple<String, String, String> tuple = COSTDEPT_COSTCENTER_MAP.get(entryName);
        DynamicObject costDept = (DynamicObject) model.getValue(tuple.item1, rowIndex, pIndex);

        // An empty center needs no check, so the method returns before the database load.
        DynamicObject costCenter = (DynamicObject) model.getValue(tuple.item3, rowIndex, pIndex);

        if (costCenter == null) {
            return;
        }
        // 判断此成本中心是否包含此部门，不包含设置为空
        costCenter = BusinessDataServiceHelper.loadSingle("bos_costcenter", new QFilter[]{new QFilter("id", "=",
                ErCommonUtils.getPk(costCenter))});
        DynamicObjectCollection entry = costCenter.getDynamicObjectCollection("entryentity");
        // Keeps the center only when its entryentity lists the department id. Example: a center
        // listing departments 11 and 12 stays for department 12 and is cleared for department 13.
        Set<Long> idSet = entry.stream().map((row) -> row.getLong("data_id")).collect(Collectors.toSet());
        if (idSet.contains(ErCommonUtils.getPk(costDept))) {
            return;
        }
        model.setValue(tuple.item3, null, rowIndex, pIndex);
    }

    /**
     * 费用分录成本中心发生变化，修改成本公司
     *
     * @param view
     * @param propValue
     * @param rowIndex
     */
    @SdkDeprecated
    public static void costEntryCenterChangeContractForPC(IFormView view, Object propValue, int rowIndex) {
        if (propValue == null) {
            return;
        }
        // The header company must be set, since its primary key is read directly.
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");
        String selectMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        if ("0".equals(selectMode)) {
            return;
        }
        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);
    }

    public static void mobSecondcostEntryCenterChange(IFormView view, Object propValue, int rowIndex) {
        // Reads the company from the parent view, so this must run on a child page. propValue must
        // be non-null, since getCostCompanyByCenter reads its key.
        DynamicObject company = (DynamicObject) view.getParentView().getModel().getValue("company");
        String selectMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        if ("0".equals(selectMode)) {
            return;
        }
        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        if (view.getModel().getProperty("entrycostcompany") != null ) {
            view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);
        }
    }

    /**
     * 费用明细或设置界面的成本中心发生变化后 需要修改成本公司
     *
     * @param view
     * @param propValue
     * @param rowIndex
     */
    public static void costEntryCenterChangeForPC(IFormView view, Object propValue, int rowIndex) {
        if (propValue == null) {
            return;
        }

        DynamicObject company = (DynamicObject) view.getModel().getValue("company");
        String selectMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        if ("0".equals(selectMode)) { // 部门模式 成本中心不激活
            return;
        }
        IDataModel model = view.getModel();
        // showType defaults to 1 and is read from the expense-assume parameter, except on daily
        // vehicle bills, which are recognised by the formid value.
        int showType = 1;
        String billtype = (String) model.getValue("formid");

        // 个人用车申请不取费用承担显示方式参数
        if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        }

        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);

        if (!checkLeafCostCompany(ErCommonUtils.getPk(company), newCostCompany)) {
            newCostCompany = null;
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                    "ErCostCenterUtil_2",
                    "fi-er-business", new Object[0]));
        }
        // showType 3 leaves the row company alone. For row 0, showTypes 2 and 3 also copy the
        // center to the header, and type 2 copies the company as well. Example: showType 2 on row
        // 0 sets std_costcenter and costcompany; showType 1 changes only the row company.
        if (showType != 3) {
            model.setValue("entrycostcompany", newCostCompany, rowIndex);
        }

        if (rowIndex == 0 && (showType == 2 || showType == 3)) {
            // 第一行同步到单据头
            model.beginInit();
            model.setValue("std_costcenter", newCostCenter);
            model.endInit();
            if (showType != 3) {
                model.setValue("costcompany", newCostCompany);
            }
            view.updateView("std_costcenter");
        }
    }

    /**
     * 清空单据头成本中心逻辑
     *
     * @param model 模型
     */
    public static void clearHeadCostCenter(IDataModel model) {
        clearCostCenterByCostDept(model, "head", -1, -1);
    }

    /**
     * 清空费用明细成本中心 逻辑
     */
    public static void clearEntryCostCenter(IDataModel model, int rowIndex, String propName, String entryName) {
        // 获取父实体行号
        int parentRow = -1;
        // The parent row is the current row of the entity that contains propName's own entity.
        // Without the property it stays -1.
        IDataEntityProperty prop = model.getProperty(propName);
        if (prop != null) {
            IDataEntityType pet = prop.getParent();
            parentRow = model.getEntryCurrentRowIndex(pet.getParent().getName());
        }
        clearCostCenterByCostDept(model, entryName, rowIndex, parentRow);
    }

    /**
     * 根据成本中心获取是否是明细成本中心
     *
     * @param propValue
     * @return
     */
    public static boolean isLeafCostCenter(Object propValue) {
        // Null, unknown or disabled centers all count as leaf, because the lookup only returns
        // enabled ones. Only an enabled center with isleaf false returns false.
        if (propValue == null) {
            return true;
        }
        Long centerId = (Long) ((DynamicObject) propValue).getPkValue();
        List<DynamicObject> costCenters = getCostCenterByFilter(new QFilter("id", "=", centerId));
        if (costCenters.size() == 0) {
            return true;
        }
        boolean isLeaf = costCenters.get(0).getBoolean("isleaf");
        if (!isLeaf) {
            return false;
        }
        return true;
    }

    public static List<DynamicObject> getCostCenterByFilter(QFilter filter) {
        // Always adds enable = "1", so disabled centers never come back. The list order follows
        // the cache map's values.
        Map<Object, DynamicObject> centerBaseData = BusinessDataServiceHelper.loadFromCache("bos_costcenter",
                new QFilter[]{filter, new QFilter("enable", "=", "1")});
        return centerBaseData.values().stream().collect(Collectors.toList());
    }

    /**
     * 移动端费用明细成本中心变化后 修改成本公司
     *
     * @param view
     * @param propValue
     * @param rowIndex
     */
    public static void costEntryCenterChangeForMob(IFormView view, Object propValue, int rowIndex) {
        if (propValue == null) {
            return;
        }
        // The company comes from this page or its parent. Without either the method returns, and
        // modes "0" and "3" are skipped.
        DynamicObject company = (DynamicObject) view.getModel().getValue("company");
        IFormView parentView = view.getParentView();
        if (company == null && parentView != null) {
            IDataModel pModel = parentView.getModel();
            company = (DynamicObject) pModel.getValue("company");
        }
        if (company == null) {
            return;
        }
        Long companyPk = ErCommonUtils.getPk(company);
        String selectMode = ErCommonUtils.getCostOrgUseMode(companyPk);
        if ("0".equals(selectMode) || "3".equals(selectMode)) { // 非成本中心模式不处理
            return;
        }
        DynamicObject newCostCenter = (DynamicObject) propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);

        if (!checkLeafCostCompany(companyPk, newCostCompany)) {
            newCostCompany = null;
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                    "ErCostCenterUtil_2",
                    "fi-er-business", new Object[0]));
        }

        view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);
    }

    /**
     * 成本公司是否为末级（没有下级成本公司），为空时视为末级
     */
    public static boolean checkLeafCostCompany(Long companyId, DynamicObject costCompany) {
        // A null cost company counts as leaf. companyId must be non-null, since equals is called
        // on it; 0 skips reading the company parameters.
        if (costCompany == null) {
            return true;
        }
        int showType = 1;
        String enableCost = "0";
        if (!companyId.equals(0l)) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
            enableCost = SystemParamterUtil.enableCostCompanyEdit(companyId);
        }

        boolean isRelate = !"2".equals(ErStdConfig.get("Costcompany Unbinding")) || showType != 1;
        // The result depends only on whether the cost company has a child organization.
        if (isHaveChildCostCom((Long) costCompany.getPkValue())) {
            return false;
        }
        return true;
    }

    /**
     * 判断组织在视图编号10下是否有下级节点
     *
     * @param pId
     * @return true:有下级节点
     */
    private static boolean isHaveChildCostCom(Long pId) {
        // Queries organizations whose structure row has pId as view parent within view number
        // "10". The loop then confirms that at least one returned node really carries a structure
        // row in view "10".
        QFilter f = new QFilter("structure.viewparent", "=", pId);
        f.and(new QFilter("structure.view.number", "=", "10"));
        Map<Object, DynamicObject> childNodes = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{f});
        if (childNodes == null || childNodes.size() == 0) {
            return false;
        }
        for (Map.Entry<Object, DynamicObject> entry : childNodes.entrySet()) {
            DynamicObject node = entry.getValue();
            DynamicObjectCollection structure = node.getDynamicObjectCollection("structure");
            if (structure.size() == 0) {
                continue;
            }
            for (DynamicObject struct : structure) {
                DynamicObject view = struct.getDynamicObject("view");
                String viewNumber = view.getString("number");
                if ("10".equals(viewNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 差旅报销明细成本中心变化，改变费用明细成本中心
     *
     * @param view
     * @param propValue
     * @param rowIndex
     */
    public static void costEntryCenterChangeForTripPC(IFormView view, Object propValue, int rowIndex) {
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");

        String selectUseMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        if ("0".equals(selectUseMode)) { // 部门模式 成本中心不激活
            return;
        }
        // Applies the PC row logic first, then copies the trip row's resulting center and company
        // into its nested entryentity rows. It writes the row objects with set, not through
        // IDataModel.setValue.
        costEntryCenterChangeForPC(view, propValue, rowIndex);
        DynamicObject trip = model.getEntryRowEntity("tripentry", rowIndex);
        if (trip == null) {
            return;
        }
        // 差旅申请单不联动费用明细
        if (!ErEntityTypeUtils.isTripReqBillInter(view.getEntityId()) && !ErEntityTypeUtils.isTripReqBill(view.getEntityId())) {
            DynamicObject newCostCenter = trip.getDynamicObject("std_entrycostcenter");
            DynamicObject newCostCompany = trip.getDynamicObject("entrycostcompany");
            DynamicObjectCollection entryentity = trip.getDynamicObjectCollection("entryentity");
            entryentity.forEach(v -> {
                v.set("travelcostcompany", newCostCompany);
                v.set("travelcostcenter", newCostCenter);
            });
        }
    }

    /**
     * PC 差旅报销明细费用明细成本公司和 成本中心
     *
     * @param view
     * @param propValue
     * @param rowIndex
     * @param parentRowIndex
     */
    public static void travelEntryCostCenterChangeForPC(IFormView view, Object propValue, int rowIndex, int parentRowIndex) {
        if (propValue == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        String selectUseMode = ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue());
        if ("0".equals(selectUseMode)) { // 部门模式 成本中心不激活
            return;
        }
        DynamicObject newCostCenter = (DynamicObject) propValue;
        // 判断是否需要弹出提示框
        boolean show = true;
        // A showCostCenterTip of "false", written by checkCostOrg for formType "1", turns off both
        // the tips and the nulling of companies with children in getCostCompanyByCenter.
        String showCostCenterTip = view.getPageCache().get("showCostCenterTip");
        if ("false".equals(showCostCenterTip)) {
            show = false;
        }
        // 根据成本中心获取成本公司
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, show);
        model.setValue("travelcostcompany", newCostCompany, rowIndex, parentRowIndex);
    }

    public static void costEntryCenterChangeForTripMob(IFormView view, Object propValue, int rowIndex) {
        if (propValue == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject) propValue;
        // The company is read from the parent view and must be set there, and the trip row at
        // rowIndex must exist.
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        
        Long companyId = (Long) ((DynamicObject) view.getParentView().getModel().getValue("company")).getPkValue() ;
        if (!checkLeafCostCompany(companyId, newCostCompany)) {
            newCostCompany = null;
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                    "ErCostCenterUtil_2",
                    "fi-er-business", new Object[0]));
        }
        view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);

        DynamicObject trip = model.getEntryRowEntity("tripentry", rowIndex);
        // The lambda below needs an effectively final copy of the checked company.
        DynamicObject finalNewCostCompany = newCostCompany;
        DynamicObjectCollection entryentity = trip.getDynamicObjectCollection("entryentity");
        entryentity.forEach(v -> {
            v.set("travelcostcompany", finalNewCostCompany);
            v.set("travelcostcenter", newCostCenter);
        });
    }

    /**
     * Resolves the center with the same two lookups as getCostCenterByCostDept and writes it to
     * the mapped center property. Unlike initCostCenter it ignores the use mode. When no center is
     * found it clears the fixed entrycostcompany field, not the mapped company property, and a
     * found center leaves the company unchanged.
     */
    public static void setCostCenterByCostDept(IFormView view, String entryName, DynamicObject costDept, int rowIndex, int parentRow) {
        ThreeTuple<String, String, String> tuple = COSTDEPT_COSTCENTER_MAP.get(entryName);
        String centerPropName = tuple.item3;
        IDataModel model = view.getModel();
        if (costDept == null) {
            return;
        }
        DynamicObject costCenter = null;
        if("1".equals(ErStdConfig.get("boscostcenter_defultmodel"))){
            //成本中心直接取值
            Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{
                    new QFilter("entryentity.data", "=", costDept.getPkValue()),
                    new QFilter("isleaf","=",true),
                    new QFilter("enable","=","1")
            });
            for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
                costCenter = entry.getValue();
                if(costCenter!=null){
                    break;
                }
            }
        }else{
            DynamicObject costcentersourcemap = null;
            Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bos_costcentersourcemap", new QFilter[]{
                    new QFilter("entryentity.sourcedata", "=", costDept.getPkValue())
            });
            for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
                costcentersourcemap = entry.getValue();
                if ( costcentersourcemap != null) {
                    break;
                }
            }
            long costcenterid = 0 ;
            // With no mapping, costcenterid stays 0 and the id query still runs, without isleaf or
            // enable filters.
            costcenterid = costcentersourcemap == null ? 0 : (Long)((DynamicObject)costcentersourcemap.get("costcenter")).getPkValue();
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{
                    new QFilter("id", "=", costcenterid)
            });
            for (Map.Entry<Object, DynamicObject> entry : objectDynamicObjectMap.entrySet()) {
                costCenter = entry.getValue();
                if(costCenter!=null){
                    break;
                }
            }
        }


        // 更新成本中心
        if (model.getProperty(centerPropName) != null) {
            model.setValue(centerPropName, costCenter, rowIndex, parentRow);
        }
        // 成本中心为空时清空成本公司
        if (costCenter == null && view.getModel().getProperty("entrycostcompany") != null) {
            model.setValue("entrycostcompany", null, rowIndex, parentRow);
        }

    }
}
