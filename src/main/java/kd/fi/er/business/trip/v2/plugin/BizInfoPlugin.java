/*
 * Resolves trip-integration values from the configured er_biz_info supplier record for a
 * field-mapping call. Every getter receives the same call map, whose params entry holds a fieldmap
 * with the server reference, and goes through getServer, which loads the full supplier record once
 * per trace index and keeps it in ActionLocalCache. Company credentials are built by
 * getCompanyInfo, either from per-accounting-organization rows in companyinfoentity or, in
 * single-company mode, from the supplier's own fields, and are cached per supplier number. The
 * company-id getters differ only in which organization they pass to getCompanyInfo; the user-based
 * one derives it from the applier's department.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.utils.TripCurrencySettingUtils;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OrgRootOrgUtil;

import org.apache.commons.lang3.StringUtils;

public class BizInfoPlugin {
    private static final Log logger = LogFactory.getLog(BizInfoPlugin.class);
    /**
     * Cache region names in ActionLocalCache: the first holds supplier records keyed by trace
     * index, the second holds per-supplier company info maps keyed by supplier number.
     */
    public static final String SERVER_DYNAMIC_OBJECT_MAP = BizInfoPlugin.class.getName() + ".SERVER_DYNAMIC_OBJECT_MAP";
    public static final String SERVER_COMPANY_INFO_MAP = BizInfoPlugin.class.getName() + ".SERVER_COMPANY_INFO_MAP";

    /**
     * Holder idiom: the single instance is created when getInstance first touches this nested
     * class.
     */
    private static class InstanceHolder {
        private static BizInfoPlugin service = new BizInfoPlugin();
    }

    public static BizInfoPlugin getInstance() {
        return BizInfoPlugin.InstanceHolder.service;
    }

    public Object getId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        // An empty string, not null, is returned when no supplier is mapped; the other string
        // getters follow the same rule.
        return server == null ? "" : server.getString("id");
    }

    public Object getAppKey(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("appkey");
    }

    public DynamicObject getServer(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        // The loader runs only on a cache miss for this index; it needs params to be a map
        // containing fieldmap, and reloads the full er_biz_info record by id so the getters can
        // read fields such as companyinfoentity and the sync stamps.
        return (DynamicObject) ActionLocalCache.get().get(SERVER_DYNAMIC_OBJECT_MAP, index, () -> {
            Object paramsObj = map.get("params");
            Map<String, Object> params = (Map<String, Object>) paramsObj;
            DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
            DynamicObject server = fieldmapping.getDynamicObject("server");
            // A field mapping without a supplier yields null, which the getters turn into an empty
            // string or a default.
            if (null == server) {
                return null;
            }
            server = BusinessDataServiceHelper.loadSingleFromCache((Long) server.getLong("id"), "er_biz_info");
            return server;
        });
    }

    /**
     * Tenant and account come from the request context; the map and log parameter are not used.
     */
    public Object getTenantid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return RequestContext.get().getTenantId();
    }

    public Object getAccountid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return RequestContext.get().getAccountId();
    }


    public Object getAppsecurity(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("appsecurity");
    }

    public Object getOrationid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("orationid");
    }

    public Object getReservedfield1(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield1");
    }

    public Object getReservedfield2(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield2");
    }

    public Object getReservedfield3(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield3");
    }

    public Object getReservedfield4(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield4");
    }

    public Object getReservedfield5(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("reservedfield5");
    }

    /**
     * 获取结算币种
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getCheckingCurrency(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        //优先币种配置
        Object jsonValue = map.get("jsonvalue");
        // A non-empty jsonvalue is first mapped to a currency by the currency settings for this
        // supplier number; only when that lookup yields null does the supplier default apply.
        if (jsonValue != null && StringUtils.isNotEmpty(jsonValue.toString())){

            Map params = (Map) map.get("params");

            // The supplier is read straight from the field mapping here rather than through
            // getServer, and the currency lookup is cached under trace id plus supplier number
            // plus jsonvalue, so one request resolves each value once.
            DynamicObject fieldMap = (DynamicObject)params.get("fieldmap");
            //商旅服务商配置
            DynamicObject server = fieldMap.getDynamicObject("server");
            //按入参匹配币种配置
            Object currencyObj = server == null ? null : ActionLocalCache.get().get(BizInfoPlugin.class.getName()+".getCheckingCurrency",  RequestContext.get().getTraceId() + server.getString("number") + jsonValue, () -> TripCurrencySettingUtils.getCurrencyId(jsonValue.toString(), server.getString("number")));
            if (currencyObj != null) return currencyObj;

        }
        // Fallback: the supplier's checkingcurrency primary key, or 1L when there is no supplier
        // or no currency is set.
        DynamicObject server = getServer(map, tripSyncLogParam);
        //未设置时返回默认币种
        if (server == null) return 1L;

        Long checkingcurrency = ErCommonUtils.getPk(server.get("checkingcurrency"));
        if (null == checkingcurrency) return 1L;

        return checkingcurrency;
    }

    public Object getSetcostorg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("setcostorg");
    }

    /**
     * 获取同步申请单结算组织配置
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getSyncreqbillsettleorg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        return server == null ? "" : server.getString("syncreqbillsettleorg");
    }

    public Object getLastSyncOrgTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        // The date is returned as stored; a mapped supplier is required, since server is
        // dereferenced directly.
        Date lastsyncorgtamp = server.getDate("lastsyncorgtamp");
        return lastsyncorgtamp;
    }
    public Object getLastSyncUserTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        DynamicObject server = getServer(map, tripSyncLogParam);
        Date lastSyncPeopleTime = server.getDate("lastsyncpeopletamp");
        // Before the first people sync there is no stamp, which is returned as stored, as for orgs.
        if (lastSyncPeopleTime == null) {
            return null;
        }

        // Calendar.add rolls day, month and year as needed, so a stored stamp at 10:00 yields
        // 10:00 of the previous calendar day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastSyncPeopleTime);
        // 往前推一天
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    public Object getLastSyncOrderTimeStamp(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        // An explicit beginDate in params takes precedence and is returned unconverted.
        if(null != params.get("beginDate")){
            return params.get("beginDate");
        }
        DynamicObject server = getServer(map, tripSyncLogParam);
        String lastSyncOrderDateStr = server.getString("lastsyncorderbilltamp");
        // lastsyncorderbilltamp is stored as text in yyyy-MM-dd HH:mm:ss form and converted to a
        // timestamp string by TripCommonUtil.
        String lastSyncOrderDateTamp = TripCommonUtil.date2TimeStamp(lastSyncOrderDateStr, "yyyy-MM-dd HH:mm:ss");
        return lastSyncOrderDateTamp;
    }


    public Object getMultiCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        // The multi-company flag that switches getCompanyInfo and getAccountOrgByCompanyId between
        // row lookup and supplier-level values.
        return server.getBoolean("multicompanyid");
    }

    public Map<String, Object> getCompanyInfo(Map<String, Object> map, TripSyncLogParam tripSyncLogParam, Long accountOrgId) {
        HashMap<String, Object> companyInfoMap = new HashMap<>();
        DynamicObject server = getServer(map, tripSyncLogParam);
        String serverNumber = server.getString("number");
        // The per-supplier map is fetched or created in the cache region for this supplier number;
        // entries put below are keyed by accounting organization id, or by -100L in single-company
        // mode.
        HashMap<Long, Map<String, Object>> cacheMap = (HashMap) ActionLocalCache.get().get(SERVER_COMPANY_INFO_MAP, serverNumber, HashMap::new);
        //是否开启多组织
        boolean isMultiCompanyId = server.getBoolean("multicompanyid");
        if (isMultiCompanyId) {
            // A previously built entry for this organization is returned without rescanning the
            // rows.
            if (null != cacheMap.get(accountOrgId)) {
                return cacheMap.get(accountOrgId);
            }
            DynamicObjectCollection companyinfoentity = server.getDynamicObjectCollection("companyinfoentity");
            for (DynamicObject entry : companyinfoentity) {
                DynamicObject accountorg = entry.getDynamicObject("accountorg");
                // Objects.equals lets a null accountOrgId match a row whose organization key is
                // also null; the first matching row wins.
                if (Objects.equals(ErCommonUtils.getPk(accountorg), accountOrgId)) {
                    companyInfoMap.put("companyId", entry.getString("companyid"));
                    companyInfoMap.put("signKey", entry.getString("signkey"));
                    companyInfoMap.put("staffCode", entry.getString("staffcode"));
                    companyInfoMap.put("realName", entry.getString("realname"));
                    cacheMap.put(accountOrgId, companyInfoMap);
                    return companyInfoMap;
                }
            }
            // No matching row: an empty map is returned and nothing is cached, so the next call
            // scans again, and the company-id getters then fall back to an empty string via
            // getOrDefault.
            return new HashMap<>();
        } else {//单组织
            // -100L is the single key used when multicompanyid is off, since every organization
            // then shares the supplier-level credentials.
            if (null != cacheMap.get(-100L)) {
                return cacheMap.get(-100L);
            }
            //获取服务商配置
            companyInfoMap.put("companyId", server.getString("orationid"));
            companyInfoMap.put("signKey", server.getString("appsecurity"));
            companyInfoMap.put("staffCode", server.getString("reservedfield1"));
            companyInfoMap.put("realName", server.getString("reservedfield2"));
            cacheMap.put(-100L, companyInfoMap);
            return companyInfoMap;
        }
    }

    /**
     * Reverse of getCompanyInfo: finds the accounting organization whose row carries companyId,
     * returning 0L when there is no supplier, companyId is blank or no row matches.
     */
    public Object getAccountOrgByCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam, String companyId) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        if (server == null) {
            logger.info("BizInfoPlugin.getAccountOrgByCompanyId  server为空");
            return 0L;
        }
        if (StringUtils.isBlank(companyId)) {
            logger.info("BizInfoPlugin.getAccountOrgByCompanyId  companyId为空");
            return 0L;
        }
        boolean isMultiCompanyId = server.getBoolean("multicompanyid");
        if (isMultiCompanyId) {
            // 查询公司id找组织
            DynamicObjectCollection companyInfoEntity = server.getDynamicObjectCollection("companyinfoentity");
            for (DynamicObject entry : companyInfoEntity) {
                if (companyId.equals(entry.getString("companyid"))) {
                    return ErCommonUtils.getPk(entry.getDynamicObject("accountorg"));
                }
            }
            return 0L;
        } else {
            // 单组织直接取根组织id
            return OrgRootOrgUtil.getDefaultRootOrgId(15L);
        }
    }

    public String getCompanyIdByUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // When the applier cannot be resolved, 0L is passed on, so in multi-company mode the
        // result depends on a row existing for that id, while single-company mode still returns
        // the supplier's orationid.
        Long accountOrgId = getUserAccountOrgId(map, tripSyncLogParam);
        Map<String, Object> companyInfo = BizInfoPlugin.getInstance().getCompanyInfo(map, tripSyncLogParam, accountOrgId);
        return (String) companyInfo.getOrDefault("companyId", "");
    }

    public String getCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // The bill must be a DynamicObject with an org field; that organization's primary key
        // selects the company row.
        Map<String, Object> companyInfo = getCompanyInfo(map, tripSyncLogParam, ErCommonUtils.getPk(((DynamicObject) map.get("bill")).get("org")));
        return (String) companyInfo.getOrDefault("companyId", "");
    }

    public String getCompanyIdByOrg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Here the bill itself is the organization, so its own primary key is used.
        Map<String, Object> companyInfo = getCompanyInfo(map, tripSyncLogParam, ErCommonUtils.getPk(map.get("bill")));
        return (String) companyInfo.getOrDefault("companyId", "");
    }

    public String getCompanyIdReq(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Uses the bill's costcompany instead of its org.
        Map<String, Object> companyInfo = getCompanyInfo(map, tripSyncLogParam,ErCommonUtils.getPk(((DynamicObject)map.get("bill")).get("costcompany") ));
        return (String) companyInfo.getOrDefault("companyId", "");
    }

    /**
     * 通过单据申请人获取申请人的核算组织
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    private Long getUserAccountOrgId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // 0L is returned when no user is found, after getUser has already marked the log status B.
        Long accountOrgId = 0L;
        DynamicObject user = getUser(map, tripSyncLogParam);
        if (user == null) {
            logger.info("ALiQiYeMaPlugin.getUserAccountOrgId user为空");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("");
            return accountOrgId;
        }
        // The accounting organization is derived from the user's department, not from the user
        // directly.
        Long dept = UserPlugin.getDept(user);
        accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(dept, true);
        return accountOrgId;
    }

    /**
     * 按映射表的功能编码取人员：
     * bos_user 取 map 中的 bill；er_tripreqbill 取 map 中的 billValue；
     * er_tripsync_datamapping 以 billValue 作为用户id查询；其余取当前用户
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    private DynamicObject getUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object user = null;
        Map params = (Map) map.get("params");
        DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        String function = ((DynamicObject) fieldmap.get("function")).getString("number");
        // er_triplogin, er_checkingbill and any unlisted function all resolve to the current user.
        switch (function) {
            case "bos_user":
                user = map.get("bill");
                break;
            case "er_tripreqbill":
                user = (DynamicObject) map.get("billValue");
                break;
            case "er_triplogin":
            case "er_checkingbill":
                user = UserPlugin.getInstance().getCurrentUser(map, tripSyncLogParam);
                break;
            case "er_tripsync_datamapping":
                String userId = map.get("billValue").toString();
                user = UserPlugin.getUserById(userId, map);
                break;
            default:
                user = UserPlugin.getInstance().getCurrentUser(map, tripSyncLogParam);
                break;
        }
        // The instanceof test also covers null, so a missing bill and an unresolved user both end
        // with status B, an empty message in the sync log and a null return.
        if (!(user instanceof DynamicObject)) {
            logger.info("ALiQiYeMaPlugin.user为空，function：" + function);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("");
            return null;
        }
        return (DynamicObject) user;
    }

    public Object getLastSyncAccountOrgTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = getServer(map, tripSyncLogParam);
        // Returned as stored; as with the other stamp getters, a mapped supplier is required.
        return server.getDate("lastsyncaccountorgtamp");
    }

}
