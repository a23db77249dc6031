/*
 * Looks up payee account records of the er_payeer entity and applies them to expense bills, both
 * on the form model and on the bill data object. One group of methods picks a default or single
 * account for a user by querying er_payeer through a shared select list and shared filter helpers.
 * changeIsDefaultPayers builds on these lookups to clear other default flags inside a transaction.
 * Another group hides or resets the account entry when the company is under a storage limit, using
 * a page cache flag so that hiding and re-showing stay paired. The rest builds F7 list filters
 * (including accounts authorized through t_er_payeeuser), formats masked account numbers, defaults
 * pay mode, currency and payer on new entry rows, and maps payers to department and company names.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 收款人服务类
 *
 */
public class PayeeServiceHelper {
    private static Log logger = LogFactory.getLog(PayeeServiceHelper.class);
    /**
     * Columns loaded for every er_payeer query made through getPayerAccountByFilter. The accounts
     * returned by the lookup methods therefore carry only these fields, including the isdefault,
     * payer and creator values that the selection logic reads.
     */
    private static String commonSelectFields = "id,outpayer,payeraccount,payeraccount01,payeraccount02,payerbank,banklogo,backgroundimg,currency,payer,creator,isdefault, payeraccountname";
    /**
     * Page cache key that viewStorageLimits sets to "1" when it hides the account entry container.
     * Its presence is what allows the container to be shown again later.
     */
    private static final String accountEntryHasHiddenFlag = "accountEntryHasHiddenFlag";

    /**
     * 清空收款人信息（前端）
     * @param model
     */
    public static void clearLimitInfo(IDataModel model) {
        // Only bills whose company is under a storage limit are changed; otherwise the model is
        // left untouched.
        if (storageLimits(model)){
            // The header flag is set only when the form defines an ispaybyhead field, so forms
            // without that field do not fail.
            IDataEntityProperty payByHeadProp = model.getProperty("ispaybyhead");
            if(payByHeadProp != null)
                model.setValue("ispaybyhead", Boolean.TRUE);

            int entryRowCount = model.getEntryRowCount("accountentry");
            for (int i = 0; i < entryRowCount; i++) {
                String payerType = (String)model.getValue("payertype", i);
                // Rows of type PAYER or OTHER become OTHER rows, with every bank and account field
                // emptied and the payee name taken from the applier. Rows of other payer types
                // keep their data. The applier must be set whenever such a row exists, since its
                // name is read directly.
                if (PayerTypeEnum.PAYER.getType().equals(payerType) || PayerTypeEnum.OTHER.getType().equals(payerType)){
                    model.setValue("payertype", PayerTypeEnum.OTHER.getType(), i);
                    model.setValue("payeraccount01", null, i);
                    model.setValue("payeraccount02", null, i);
                    model.setValue("payeraccount", null, i);
                    model.setValue("payeraccountname", null, i);
                    model.setValue("payerbank", null, i);
                    model.setValue("payer", null, i);
                    model.setValue("payername", ((DynamicObject) model.getValue("applier")).getString("name"), i);
                }
            }
        }
    }

    /**
     * 清空收款人信息（后端）
     * @param bill
     */
    public static void clearLimitInfo(DynamicObject bill) {
        // Applies the same rule as the model version, but to the data object directly, so it can
        // run without a form. The entry is reached through its property, so a bill type with no
        // accountentry is skipped.
        if (storageLimits(bill)){
            if(bill.getDynamicObjectType().getProperty("ispaybyhead") != null)
                bill.set("ispaybyhead", Boolean.TRUE);

            DynamicProperty accountentryProp = bill.getDynamicObjectType().getProperty("accountentry");
            if(accountentryProp != null){
                DynamicObjectCollection accountentry = (DynamicObjectCollection)accountentryProp.getValue(bill);

                for (int i = 0; i < accountentry.size(); i++) {
                    String payerType = accountentry.get(i).getString("payertype");
                    if (PayerTypeEnum.PAYER.getType().equals(payerType) || PayerTypeEnum.OTHER.getType().equals(payerType)){
                        accountentry.get(i).set("payertype", PayerTypeEnum.OTHER.getType());
                        accountentry.get(i).set("payeraccount01", null);
                        accountentry.get(i).set("payeraccount02", null);
                        accountentry.get(i).set("payeraccount", null);
                        accountentry.get(i).set("payeraccountname", null);
                        accountentry.get(i).set("payerbank", null);
                        accountentry.get(i).set("payer", null);
                        accountentry.get(i).set("payername", bill.getDynamicObject("applier").getString("name"));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the model has a company field holding a DynamicObject and
     * ErCommonUtils.storageLimits returns true for that company's id and this entity's name. A
     * missing field or an empty company gives false. The company key must be a Long, as it is
     * cast.
     */
    private static boolean storageLimits(IDataModel model){
        String entityType = model.getDataEntityType().getName();
        IDataEntityProperty property = model.getProperty("company");
        if (null != property){
            Object company = model.getValue("company");
            if (company instanceof DynamicObject && ErCommonUtils.storageLimits((Long)((DynamicObject)company).getPkValue(), entityType)){
                return true;
            }
        }

        return false;
    }

    /**
     * Data object counterpart of the model check: it reads company straight from the bill, so the
     * bill type must define that property. A null company gives false.
     */
    public static boolean storageLimits(DynamicObject bill){
        DynamicObject company = bill.getDynamicObject("company");
        String entityType = bill.getDataEntityType().getName();

        if (null != company && ErCommonUtils.storageLimits((Long)company.getPkValue(), entityType)){
            return true;
        }
        return false;
    }

    /**
     * Hides the account entry container when the storage limit applies and records this in the
     * page cache. When the limit no longer applies, the container is shown again only if the flag
     * is present, so a container this method never hid is not forced visible. The flag is then
     * removed so the next call starts clean.
     */
    public static void viewStorageLimits(IFormView view){
        IDataModel model = view.getModel();
        if (storageLimits(model)){
            view.setVisible(false, getAccountEntryFlexName(view));
            view.getPageCache().put(accountEntryHasHiddenFlag, "1");
        }else if (null != view.getPageCache().get(accountEntryHasHiddenFlag)){
            view.setVisible(true, getAccountEntryFlexName(view));
            view.getPageCache().remove(accountEntryHasHiddenFlag);
        }
    }

    /**
     * 获取收款信息分录所在的容器标识，移动端单据单独返回移动端的容器标识
     *
     * @param view
     * @return
     */
    private static String[] getAccountEntryFlexName(IFormView view) {
        // The mobile check comes first, so a mobile view always gets its two mobile container keys
        // whatever the bill type. On desktop, daily reimbursement, daily loan and trip
        // reimbursement bills have their own container, and any other bill falls back to the entry
        // key itself.
        if (view instanceof IMobileView) {
            return new String[]{"accountflex", "flex_accountentryblock"};
        }
        if (ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())) {
            return new String[]{"advconap21"};
        } else if (ErEntityTypeUtils.isDailyLoanBill(view.getEntityId())
                || ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
            return new String[]{"advconap2"};
        }
        return new String[]{"accountentry"};
    }

    /**
     * 通过creatorID,userId获得enable=true&&isdefault=true的账户信息:
     *如果有p1=true&&id = userId,返回p1
     *  否则,先找其他的p2=true&&id,如果没有,再找creator=id的(先找到的为准)
     *
     * @param userId
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getDefaultAccount(Long userId) {
        // Accounts are chosen in this priority order: first an enabled default account the user
        // created for themself, then any enabled default account whose payer is the user, then the
        // first enabled default the user created for someone else. Example: user 100 created A
        // (payer 200, default) and B (payer 100, not default), and someone else created C (payer
        // 100, default). The first pass skips B and remembers A; the second pass finds C and
        // returns it.
        List<DynamicObject> creatorAccounts = getPayerAccountByCreatorID(userId, false);
        DynamicObject defaultAccByAll = null;//默认 & 收款人是自己
        DynamicObject defaultAccByCreator = null;//默认 & 其他创建人创建的
        if (creatorAccounts != null) {
            for (DynamicObject acct : creatorAccounts) {
                if (acct == null || !acct.getBoolean("isdefault")) {
                    continue;
                }
                Long payerId = acct.getLong("payer_id");
                // Leaving the loop here is what gives the self-created, self-paid default priority
                // over everything found later.
                if (userId.equals(payerId)) {
                    defaultAccByAll = acct;
                    break;
                }
                if (defaultAccByCreator == null) {
                    defaultAccByCreator = acct;
                }
            }
        }
        if (defaultAccByAll != null) {
            return defaultAccByAll;//默认 & 收款人是自己
        }
        List<DynamicObject> payerAccounts = getPayerAccountByPayerID(userId, false);
        DynamicObject defaultAccByPayer = null;//默认 & 其他收款人
        if (payerAccounts != null) {
            for (DynamicObject acct : payerAccounts) {
                if (acct == null || !acct.getBoolean("isdefault")) {
                    continue;
                }
                defaultAccByPayer = acct;
                break;
            }
        }
        if (defaultAccByPayer != null) {
            return defaultAccByPayer;//默认 & 其他收款人
        }
        return defaultAccByCreator;//默认 &其他创建人
    }

    /**
     * 唯一收款人账号：
     * 1、收款人有多个账号，默认显示默认账号
     * 2、收款人只有一个账号（可以默认，可以不默认），显示这个账号
     * 3、收款人没有默认，则显示收款人自己建的或其他人建的
     *
     * @param userId
     * @return
     */
    public static DynamicObject getSingleAccountByPayerID(Long userId){
        // Only enabled accounts whose payer is userId are considered. Because of the continue
        // statements, each account fills at most one slot: the first default, else the first
        // created by userId, else the first remaining one. Example: accounts X (not default,
        // created by the user) and Y (default) give Y; X alone gives X. An empty list gives null.
        List<DynamicObject> acctList = getPayerAccountByPayerID(userId, false);

        DynamicObject defaultAcct = null;
        DynamicObject creatBySelfAcct = null;
        DynamicObject creatByOtherAcct = null;
        for(DynamicObject acct : acctList){
            if(defaultAcct == null && acct.getBoolean("isdefault")){
                defaultAcct = acct;
                continue;
            }
            if(creatBySelfAcct == null && userId.equals(acct.getLong("creator_id"))){
                creatBySelfAcct = acct;
                continue;
            }
            // Every row was loaded with payer equal to userId, so this check passes for any row
            // not already taken. This slot therefore holds the first account that fits neither
            // earlier rule.
            if(creatByOtherAcct == null && userId.equals(acct.getLong("payer_id"))){
                creatByOtherAcct = acct;
            }
        }
        if(defaultAcct != null){
            return defaultAcct;
        }
        if(creatBySelfAcct != null){
            return creatBySelfAcct;
        }
        return creatByOtherAcct;
    }

    /**
     * 获得系统 是默认 & enable的支付方式
     *
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getDefaultPayMode() {
        // All three conditions must hold: isdefault is true, enable is true and status is "C". The
        // single result is loaded through the business data cache.
        QFilter qFilter = new QFilter("isdefault", QCP.equals, true);
        qFilter.and(new QFilter("enable", QCP.equals, true));
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFileds = "id,name,number,settlementtype";
        DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", selectFileds, qFilters);
        return payMode;
    }

    /**
     * 获取创建人userId的账户信息
     *
     * @param creatorID
     * @param isIncludeUnEnable true:获取所有的结果（enable为true/false的）
     * @return
     */
    public static List<DynamicObject> getPayerAccountByCreatorID(Long creatorID, boolean isIncludeUnEnable) {
        // Returns accounts created by creatorID. With isIncludeUnEnable true, enabled and disabled
        // accounts are both returned; with false, getEnableAccountByFilter adds enable = true
        // first.
        QFilter uFilter = new QFilter("creator", QCP.equals, creatorID);
        if (isIncludeUnEnable)
            return getPayerAccountByFilter(uFilter);
        else
            return getEnableAccountByFilter(uFilter);
    }

    /**
     * 获取userId的账户信息
     *
     * @param payerID
     * @param isIncludeUnEnable true:获取所有的结果（enable为true/false的）
     * @return
     */
    public static List<DynamicObject> getPayerAccountByPayerID(Long payerID, boolean isIncludeUnEnable) {
        // Uses the same split as the creator lookup, but filters on the payer field instead.
        QFilter pFilter = new QFilter("payer", QCP.equals, payerID);
        if (isIncludeUnEnable)
            return getPayerAccountByFilter(pFilter);
        else
            return getEnableAccountByFilter(pFilter);
    }

    /**
     * 获取enbale=true的账户信息
     *
     * @param filter
     * @return
     */
    private static List<DynamicObject> getEnableAccountByFilter(QFilter filter) {
        // Adds enable = true to the caller's filter with and, then runs the common query.
        QFilter qFilter = filter.and(new QFilter("enable", QCP.equals, true));
        return getPayerAccountByFilter(qFilter);
    }

    /**
     * 获取所有的payer简单信息
     *
     * @param filter
     * @return
     */
    @SdkDeprecated
    public static List<DynamicObject> getPayerAccountByFilter(QFilter filter) {
        // Loads er_payeer rows matching the filter from the business data cache with
        // commonSelectFields and keeps only the values of the returned map. The order follows the
        // map, not any sort on the data.
        List<DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("er_payeer", commonSelectFields,
                new QFilter[]{filter}).entrySet().stream().map(t -> t.getValue()).collect(Collectors.toList());
        return dynamicObjects;
    }

    /**
     * 变更是默认的收款人账户
     *
     * @param userId
     * @param curPayInfoPkID
     */
    public static void changeIsDefaultPayers(Long userId, Object curPayInfoPkID) {
        // Clears the default flag on every other default account of the payer, disabled ones
        // included because true is passed, so only the current account can remain default. Returns
        // at once when there is nothing to change.
        List<DynamicObject> payAccounts = getOtherDefaultAccountByPayerID(userId, curPayInfoPkID, true);
        if (payAccounts == null || payAccounts.size() <= 0)
            return;
        for (DynamicObject payAcc : payAccounts) {
            payAcc.set("isdefault", Boolean.FALSE);
        }
        // The update runs under TX.required. On failure the transaction is marked for rollback
        // before the error is rethrown, so the changed flags are not committed. Every failure
        // reaches the caller wrapped in a RuntimeException.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.update(payAccounts.toArray(new DynamicObject[payAccounts.size()]));
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * @param payerID         收款人ID
     * @param curPayInfoPkID  当前收款人ID
     * @param isIncludeUnEnable true:查询enable和不enable的
     * @return
     */
    @SdkDeprecated
    public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerID, Object curPayInfoPkID, boolean isIncludeUnEnable) {
        // Starts from all accounts of the payer and removes, in place, those that are not default
        // and the one whose key equals curPayInfoPkID, leaving the other default accounts. With a
        // null curPayInfoPkID, no account is excluded by key.
        List<DynamicObject> acctsOfPayerID = getPayerAccountByPayerID(payerID, isIncludeUnEnable);//获取收款人下的账户
        Iterator<DynamicObject> acctIter = acctsOfPayerID.iterator();
        while (acctIter.hasNext()) {//筛选出其他设置为默认的账户
            DynamicObject acct = acctIter.next();
            if (!acct.getBoolean("isdefault") || acct.getPkValue().equals(curPayInfoPkID)) {
                acctIter.remove();
            }
        }
        return acctsOfPayerID;
    }

    /**
     * 获取银行图标
     */
    public static Map<String, String> getPayerBankPicUrl(String numForFinorg) {
        // Looks up the financial institution by number and returns its logo under "logo" and
        // always an empty string under "backgroundimg". No match gives an empty map. With several
        // matches the last row's logo wins, since each pass overwrites the same keys.
        Map<String, String> map = new HashMap<>(2);

        ORM orm = ORM.create();
        QFilter filter = new QFilter("number", "=", numForFinorg);
        QFilter[] qFilters = new QFilter[]{filter};
        //查询银行logo
        DynamicObjectCollection dynamicObjects = orm.query("bd_finorginfo",
                "id, logo",
                qFilters);
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return map;
        }
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            String logo = dynamicObject.getString("logo");
            String backgroundimg = "";
            map.put("logo", logo);
            map.put("backgroundimg", backgroundimg );
        }
        return map;
    }

    /**
     * 获取特定的账号 如: 尾号(*1234) 和 全账号(621234**...)
     */

    public static Map<String, String> getAllTypePayerAccount(String payeraccount) {
        // Builds the short and masked forms of an account number. Under 4 characters, both forms
        // are the number itself. From 4 to 9 characters, the short form is "(*" plus the last four
        // and the masked form is the full number. At 10 or more, the masked form is the first six,
        // " *** ", then the last four. Example: "6212345678901234" gives "(*1234)" and "621234 ***
        // 1234"; "123456" gives "(*3456)" and "123456". A null input gives an empty map.
        Map<String, String> ret = new HashMap<>(2);
        if (payeraccount != null) {
            String payeraccount01 = null;
            String payeraccount02 = null;
            String payersub = null;
            int payeraccountLen = payeraccount.length();
            if (payeraccountLen < 4) {
                payeraccount01 = payeraccount;
                payeraccount02 = payeraccount;
            } else if (payeraccountLen >= 4 && payeraccountLen < 10) {
                // 获取末4位
                payersub = payeraccount.substring(payeraccount.length() - 4, payeraccount.length());
                payeraccount01 = "(*" + payersub + ")";
                payeraccount02 = payeraccount;
            } else if (payeraccountLen >= 10) {
                // 获取末4位
                payersub = payeraccount.substring(payeraccount.length() - 4, payeraccount.length());
                payeraccount01 = "(*" + payersub + ")";

                // 获取前6位
                String payerstr02 = payeraccount.substring(0, 6);
                payeraccount02 = payerstr02 + " *** " + payersub;
            }
            ret.put("payeraccount01", payeraccount01);
            ret.put("payeraccount02", payeraccount02);
        }
        return ret;
    }

    /**
     * @deprecated 请用 setPayeeF7FilterByApplierAndCurrentUser 替换
     * @param beforeF7SelectEvent
     * @param view
     */
    @Deprecated
    @SdkDeprecated
    public static void getPayeeF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
        // 授权代付
        ListShowParameter accountF7Param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        // Collects the current user and the bill's applier, then appends the resulting id filter
        // to the F7 list's filters.
        Long userId = CommonServiceHelper.getCurrentUserID();
        DynamicObject applier = (DynamicObject) view.getModel().getValue("applier");
        // 0 is used when no applier is set, so the id list still has two entries.
        Long applierId = 0L;
        if (applier != null) {
            applierId = (Long) applier.getPkValue();
        }
        setPayeeF7FilterByApplierAndCurrentUser(accountF7Param, applierId, userId);
    }

    /**
     * @deprecated 请用 getPayeeF7Filter 替换
     * @param accountF7Param
     * @param applierId
     * @param userId
     */
    @Deprecated
    public static void setPayeeF7FilterByApplierAndCurrentUser(ListShowParameter accountF7Param, Long applierId, Long userId) {
        // Passes the same two-element list, applier first, as the payer, creator and
        // authorized-user collections, so any account paid to, created by or authorized to either
        // person qualifies.
        List<Long> userIdCollection = new ArrayList(2);
        userIdCollection.add(applierId);
        userIdCollection.add(userId);


        accountF7Param.getListFilterParameter().getQFilters().add(getPayeeF7Filter(userIdCollection, userIdCollection, userIdCollection));

    }
    /**
     * Resolves the F7 choice into an explicit id list. It first takes enabled accounts whose payer
     * is in payerIdCollection or whose creator is in creatorIdCollection, and drops rows that
     * repeat the same outpayer, bank and account text. It then appends the account ids authorized
     * to users in authUerBaseDataIdColl. The returned filter is only id in that list, so the
     * enable condition does not apply to the authorized ids.
     */
    @SdkDeprecated
    public static QFilter getPayeeF7Filter(List<Long> payerIdCollection, List<Long> creatorIdCollection, List<Long> authUerBaseDataIdColl) {
        List<Object> authPayerInfoId = getPayerAuthUserId(authUerBaseDataIdColl);
        QFilter resultFilter = new QFilter("enable", QCP.equals, true); //保留enable==true

        QFilter prFilter = new QFilter("payer", QCP.in, payerIdCollection);
        prFilter = prFilter.or("creator", QCP.in, creatorIdCollection); //保留收款人或创建人在给定范围内的收款信息
        resultFilter = resultFilter.and(prFilter); //同时满足以上两个条件
        logger.info("kd.fi.er.business.servicehelper.PayeeServiceHelper.getPayeeF7Filter QFilter:" + resultFilter);

        QFilter[] qFilters = new QFilter[]{resultFilter};
        String selectPayeePros = "id,payerbank,outpayer,payeraccount";
        DynamicObject[] query = (DynamicObject[]) QueryServiceHelper.query("er_payeer", selectPayeePros, qFilters).toArray(new DynamicObject[0]);
        List<Object> list = Lists.newArrayListWithExpectedSize(query.length);
        Set<String> distinctSet = new HashSet<>(query.length);
        for (int i = 0; i < query.length; i++) {
            DynamicObject dynamicObject = query[i];
            Long pkId = dynamicObject.getLong("id");
            //消除收款人、银行、账号都相同的重复行
            String payerAccountInfo = dynamicObject.getString("outpayer") + dynamicObject.getString("payerbank") + dynamicObject.getString("payeraccount");
            if (distinctSet.add(payerAccountInfo)) { //  true时为放过的数据,false时为重复的数据
                list.add(pkId);
            }

        }
        //这里添加授权用户
        list.addAll(authPayerInfoId);
        resultFilter = new QFilter("id", QCP.in, list.toArray());

        logger.info("kd.fi.er.business.servicehelper.PayeeServiceHelper.getPayeeF7Filter after QFilter ids[]:" + list);

        return resultFilter;
    }
    /**
     * @deprecated 已经支持多对多授权,无需传入Long userId和Long applierId.可使用 getPayerAuthUserId(List<Long> authUerBaseDataIdColl)
     * @param userId:当前登录用户
     * @param applierId:申请人用户
     * @return
     */
    @Deprecated
    public static List<Object> getPayerAuthUserId(Long userId,Long applierId){
        // Wraps the two ids in a list, current user first, and delegates to the list version.
        List<Long> authUerBaseDataIdColl = new ArrayList(2);
        authUerBaseDataIdColl.add(userId);
        authUerBaseDataIdColl.add(applierId);
        return getPayerAuthUserId(authUerBaseDataIdColl);
    }

    public static List<Object> getPayerAuthUserId(List<Long> authUerBaseDataIdColl){

        // Returns the FID values of t_er_payeeuser rows whose FBasedataId is one of the given ids,
        // read as longs through the er route. A null or empty list returns an empty list without
        // querying, which also keeps the statement from ending in an empty "in ()".
        List<Object> list = new ArrayList();
        if(authUerBaseDataIdColl != null && authUerBaseDataIdColl.size() > 0){
            StringBuilder sqlBuffer = new StringBuilder();
            sqlBuffer.append("SELECT a.FID as payerid,a.FBasedataId as payerUserid ");
            sqlBuffer.append("FROM t_er_payeeuser a ");
            sqlBuffer.append("where a.FBasedataId in (");
            // The ids are written into the statement separated by commas; for [5, 7] the clause
            // reads "where a.FBasedataId in (5,7) ".
            for(int i = 0; i<authUerBaseDataIdColl.size(); i++){
                sqlBuffer.append(authUerBaseDataIdColl.get(i));
                if(i < (authUerBaseDataIdColl.size() - 1)){
                    sqlBuffer.append(",");
                }
            }
            sqlBuffer.append(") ");
            logger.info("getPayerAuthUserId-sqlBuffersql" + sqlBuffer);

            // The handler fills the enclosing list while reading the rows; its own return value is
            // null and is ignored.
            DB.query(DBRoute.of("er"), sqlBuffer.toString(), new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws Exception {
                    while(rs.next()){
                        list.add(rs.getLong("payerid"));
                    }
                    return null;
                }
            });

            return list;
        }
        return list;
    }
    /**
     * Runs after rows are added to the account entry. Every added row gets a pay mode, either its
     * own or the system default, and gets the header currency as account currency if it had none.
     * Only row 0 goes further: it may get the applier's default payee account, an account currency
     * with its exchange rate, and a recomputed receive amount.
     */
    @SdkDeprecated
    public static void defualtCurrencySetting(AfterAddRowEventArgs e, IDataModel model, IFormView view){

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String isgetaccountcurrency = "0";
        if (model.getValue("company") != null){
            // The company parameter decides where the account currency comes from: "1" takes it
            // from the payee account and "0" from the header currency. Without a company, "0" is
            // used.
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        }
        Long tragCurrency = null;
        if (rowDataEntities.length > 0) {
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();

                // 默认支付方式
                DynamicObject currency = (DynamicObject) model.getValue("currency");
                // Reads the pay mode from the data entity row at the same index and falls back to
                // getDefaultPayMode when that row has none.
                DynamicObject paymode = (DynamicObject) ((DynamicObject) model.getDataEntity(true).getDynamicObjectCollection("accountentry").get(rowIndex)).getDynamicObject("paymode");
                if (paymode == null) {
                    paymode = getDefaultPayMode();
                }
                Object oldAccountCurrency = model.getValue("accountcurrency", rowIndex);
                if(oldAccountCurrency==null){
                    model.setValue("accountcurrency", currency==null?null:currency.getPkValue(), rowIndex);
                }
                model.setValue("paymode", paymode == null ? null : paymode.getPkValue(), rowIndex);

                // 默认申请人账户
                String billType = model.getDataEntity().getDynamicObjectType().getName();

                if (rowIndex == 0) {//定位在第一个分录

                    // The condition reduces to this: payer type is PAYER and the bill is neither a
                    // public reimbursement nor a daily loan bill; the card-grid trip case passes
                    // either way. Such rows get the applier's default account from
                    // getDefaultAccount, or null when there is no applier.
                    if ((!ErEntityTypeUtils.isPublicReimburseBill(billType)&&!ErEntityTypeUtils.isDailyLoanBill(billType) && !ErEntityTypeUtils.isCardGridTripReimburseBill(billType) && PayerTypeEnum.PAYER.getType().equals(model.getValue("payertype", rowIndex)))||ErEntityTypeUtils.isCardGridTripReimburseBill(billType)&&PayerTypeEnum.PAYER.getType().equals(model.getValue("payertype", rowIndex))) {
                        Object currentUser = model.getValue("applier");
                        DynamicObject payer = null;
                        if (currentUser != null) {
                            payer = getDefaultAccount(Long.valueOf(((DynamicObject) currentUser).getPkValue().toString()));
                        }
                        model.setValue("payer", payer == null ? null : payer.getPkValue(), rowIndex);

                        if("1".equals(isgetaccountcurrency)){
                            Map<String, Object> exchangeMap = new HashMap<>();
                            if(!ErEntityTypeUtils.isCardGridTripReimburseBill(model.getDataEntity().getDynamicObjectType().getName())){
                                model.setValue("iscurrency", true);
                            }
                            // With parameter "1", the target currency is the payee account's
                            // currency when it has one, otherwise the header currency. The
                            // exchange rate is looked up only when a currency is known.
                            if(payer!=null&&payer.get("currency")!=null){
                                tragCurrency = payer.get("currency")==null?null:ErCommonUtils.getPk(payer.get("currency"));
                            }else{
                                tragCurrency = currency==null?null:(Long)currency.getPkValue();
                            }
                            if(tragCurrency!=null){
                                exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(tragCurrency,model,model.getDataEntity(), 3);
                            }

                            model.setValue("accountcurrency",tragCurrency,rowIndex);
                            // Quote type and rate are written between beginInit and endInit, as
                            // "0" and zero when no rate was found. The two fields are then
                            // refreshed on the view explicitly.
                            model.beginInit();
                            String quoteType = (String)ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"),"0");
                            BigDecimal accchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ZERO);
                            model.setValue("accquotetype",quoteType,rowIndex);
                            model.setValue("accexchangerate",accchangeRate,rowIndex);
                            model.endInit();

                            view.updateView("accountcurrency",rowIndex);
                            view.updateView("accexchangerate",rowIndex);

                        }else if("0".equals(isgetaccountcurrency)){
                            tragCurrency = model.getValue("currency")!=null?(Long)((DynamicObject) model.getValue("currency")).getPkValue():null;
                        }
                    } else if (ErEntityTypeUtils.isPublicReimburseBill(billType)||ErEntityTypeUtils.isDailyLoanBill(billType)
                    ||ErEntityTypeUtils.isPrePayBill(billType)){

                        // This branch is reached only by public reimbursement, daily loan and
                        // prepay bills that failed the first condition. With parameter "0", the
                        // header currency is copied into the row; otherwise the row's existing
                        // account currency becomes the target.
                        if("0".equals(isgetaccountcurrency)){
                            tragCurrency = currency==null?null:(Long)currency.getPkValue();
                            model.setValue("accountcurrency",currency==null?null:currency.getPkValue(),rowIndex);
                        }else{
                            Object accountCurrency = model.getValue("accountcurrency",rowIndex);
                            tragCurrency = accountCurrency==null?null:(Long)((DynamicObject) model.getValue("accountcurrency",rowIndex)).getPkValue();
                        }
                    }
                    // The amount and loan type are read per bill type. Reimbursements use
                    // payamount and writeofftype, daily loans use approveamount, trip
                    // reimbursements use encashamount and loanchecktype, and trip requests use
                    // encashamount. Other bill types keep zero and "1".
                    BigDecimal payAmount =BigDecimal.ZERO ;
                    String loanType="1";
                    /**本币金额共享：
                     * 金额直接从对应字段取
                     */
                    if(ErEntityTypeUtils.isDailyReimburseBill(billType)||ErEntityTypeUtils.isPublicReimburseBill(billType)){
                        payAmount = (BigDecimal) model.getValue("payamount");
                        loanType = (String) model.getValue("writeofftype");
                    }else if (ErEntityTypeUtils.isDailyLoanBill(billType)){
                        payAmount = (BigDecimal)model.getValue("approveamount");
                    }else if(ErEntityTypeUtils.isTripReimburseBill(billType)||ErEntityTypeUtils.isCardGridTripReimburseBill(billType)){
                        payAmount = (BigDecimal)model.getValue("encashamount");
                        loanType = (String)model.getValue("loanchecktype");
                    }else if(ErEntityTypeUtils.isTripReqBill(billType)){
                        payAmount = (BigDecimal)model.getValue("encashamount");
                    }
                    // Receive amounts are recomputed only for a positive amount and a resolved
                    // target currency. A null or zero amount, or a bill type outside the list
                    // above, skips the recomputation.
                    if(payAmount!=null&&payAmount.compareTo(BigDecimal.ZERO)>0){
                        if(tragCurrency!=null) {
                            AmountChangeUtil.setReciveAmount(view, model, payAmount,loanType);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取特定的账号 如: 尾号(*1234) 和 全账号(621234**...)
     *
     * @param payeraccount
     */
    @Deprecated
    public static Map<String, String> getPayerAccount(String payeraccount) {
        // Applies the same formatting as getAllTypePayerAccount, with the same length thresholds
        // and outputs.
        Map<String, String> ret = new HashMap<String, String>();
        if (payeraccount != null) {
            String payeraccount01 = null;
            String payeraccount02 = null;
            String payersub = null;
            int payeraccountLen = payeraccount.length();
            if (payeraccountLen < 4) {
                payeraccount01 = payeraccount;
                payeraccount02 = payeraccount;
            } else if (payeraccountLen >= 4 && payeraccountLen < 10) {
                // 获取末4位
                payersub = payeraccount.substring(payeraccount.length() - 4, payeraccount.length());
                payeraccount01 = "(*"+payersub+")";
                payeraccount02 = payeraccount;
            } else if (payeraccountLen >= 10) {
                // 获取末4位
                payersub = payeraccount.substring(payeraccount.length() - 4, payeraccount.length());
                payeraccount01 = "(*"+payersub+")";

                // 获取前6位
                String payerstr02 = payeraccount.substring(0, 6);
                payeraccount02 = payerstr02 + " *** " + payersub;
            }
            ret.put("payeraccount01", payeraccount01);
            ret.put("payeraccount02", payeraccount02);
        }
        return ret;
    }

    /**
     * Adds a department name and company name pair for each payer in rows that is not yet in
     * payerDeptMap. Only payers whose non part-time job has a department are added. The caller's
     * map is written only in the final loop, and any exception is logged and swallowed.
     */
    public static void getPayerDeptMap(DynamicObjectCollection rows, Map<Long, Pair<String,String>> payerDeptMap) {
        try{
            if (rows.isEmpty()) {
                return;
            }
            HashMap<Long, String> deptMap = new HashMap<>();
            HashMap<Long, Long> payerMap = new HashMap<>();
            for (DynamicObject row : rows) {
                DynamicObject payer = row.getDynamicObject("payer");
                // Payers already in the caller's map are skipped, so repeated calls with the same
                // map reuse earlier results.
                if (payer == null || payerDeptMap.containsKey(ErCommonUtils.getPk(payer))) {
                    continue;
                }
                String name = payer.getDataEntityType().getName();
                // The department comes from a user's own job entries or, for an er_payeer marked
                // as employee, from its linked user's entries. Other payer kinds keep an empty job
                // list and get no department.
                DynamicObjectCollection userEntrys = new DynamicObjectCollection();
                if ("bos_user".equals(name)) {
                    userEntrys = payer.getDynamicObjectCollection("entryentity");
                } else if ("er_payeer".equals(name) && payer.getBoolean("isemployee")) {
                    DynamicObject user = payer.getDynamicObject("payer");
                    if (user == null) {
                        continue;
                    }
                    DynamicObject load = BusinessDataServiceHelper
                            .loadSingleFromCache(ErCommonUtils.getPk(user), "bos_user", "id,entryentity.ispartjob, entryentity.dpt");
                    userEntrys = load.getDynamicObjectCollection("entryentity");
                }
                DynamicObject dept = null;
                // The first job entry not marked part-time decides the department; if all entries
                // are part-time, the payer is left out.
                for (DynamicObject userEntry : userEntrys) {
                    if (!userEntry.getBoolean("ispartjob")) {
                        dept = userEntry.getDynamicObject("dpt");
                        break;
                    }
                }
                if (dept != null) {
                    deptMap.put(ErCommonUtils.getPk(dept), dept.getString("name"));
                    payerMap.put(ErCommonUtils.getPk(payer), ErCommonUtils.getPk(dept));
                }
            }
            HashMap<Long, Long> idMap = new HashMap<>();
            for (Long id : deptMap.keySet()) {
                // Each distinct department is resolved once to its company through
                // CoreBaseBillServiceHelper.initCompanyByDept. The company names are then loaded
                // in a single cached query.
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(id);
                idMap.put(id, companyId);//部门id=>公司id
            }
            HashMap<Long, String> companyMap = new HashMap<>();
            Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", idMap.values())});
            for (DynamicObject org : load.values()) {
                companyMap.put(ErCommonUtils.getPk(org), org.getString("name"));
            }
            for (Map.Entry<Long, Long> entry : payerMap.entrySet()) {
                Long payerId = entry.getKey();
                Long deptId = entry.getValue();
                String deptName = deptMap.get(deptId);
                // A company missing from the load gives a null company name in the pair, while the
                // department name is kept.
                String companyName = companyMap.get(idMap.get(deptId));
                payerDeptMap.put(payerId, new Pair<>(deptName, companyName));
            }
        }catch (Exception e){
            logger.info("getPayerDeptMap error",e);
        }
    }
}
