/*
 * Supplies values for the ALi trip supplier integration: a static token fetch whose result is kept
 * in the app cache, and instance resolvers that each read one value from a map. The map holds the
 * bill under "bill", a department or similar value under "billValue", or request parameters under
 * "params". getCacheToken is the only caller of getToken and calls it only on a cache miss.
 * Department-based lookups are memoised in ActionLocalCache, so repeated calls within one action
 * reuse the first result. No method here reads its TripSyncLogParam argument.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.log.ObfuscationUtil;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.alitrip.model.TokenResult;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class ALiTripPlugin {


    private static final Log logger = LogFactory.getLog(ALiTripPlugin.class);


    /**
     * Returns the cached token for appKey and fetches a new one only when the cache entry is
     * blank. The cache key is the fixed prefix followed directly by appKey, so each appKey has its
     * own entry. When the fetch gives no usable token, nothing is cached and the blank value read
     * from the cache is returned.
     */
    public static String getCacheToken(String appKey) {
        String cacheKey = "er.trip.ali.token" + appKey;
        String strCache = ErCommonUtils.getKeyValueFromAppCache(cacheKey, String.class);
        if (StringUtils.isBlank(strCache)) {
            TokenResult tokenResult = getToken();
            if (tokenResult != null && StringUtils.isNotBlank(tokenResult.getToken())) {
                long expireMillis = tokenResult.getExpire(); // 获取到的过期时间（毫秒）

                // 校验毫秒是否有效
                if (expireMillis > 0) {
                    // 毫秒转秒
                    int cacheSeconds = 0;
                    // Cache lifetime is capped at TIME_OUT seconds. An expire of 3,600,000 ms
                    // exceeds 1,200,000 ms, so it is cached for 1200 s. An expire of 90,000 ms is
                    // cached for 90 s.
                    if (expireMillis > 20 * 60 * 1000) {
                        // 如果超过20分钟，最多缓存20分钟；否则缓存剩余时间
                        cacheSeconds = TIME_OUT;
                    } else {
                        cacheSeconds = (int) (expireMillis / 1000);
                    }
                    // An expire under 1000 ms truncates to 0 seconds (500 / 1000 = 0). strCache is
                    // assigned only inside this branch, so such a token is neither cached nor
                    // returned, and the next call fetches again.
                    if (cacheSeconds > 0) {
                        strCache = tokenResult.getToken();
                        ErCommonUtils.putKeyValueToAppCache(cacheKey, strCache, cacheSeconds);
                        logger.info("{}: {}, cacheSeconds: {}",
                                ObfuscationUtil.obfuscateToBase64(cacheKey),
                                ObfuscationUtil.obfuscateToBase64(strCache),
                                cacheSeconds);
                    } else {
                        logger.info("{}: Token expire too short ({} ms), not caching.",
                                ObfuscationUtil.obfuscateToBase64(cacheKey), expireMillis);
                    }
                } else {
                    // A non-positive expire also leaves strCache blank, so a token without a
                    // usable expire is discarded rather than returned.
                    logger.info("{}: Invalid expireMillis: {}",
                            ObfuscationUtil.obfuscateToBase64(cacheKey), expireMillis);
                }
            }
        }
        return strCache;
    }


    private static final String cacheKey = "er.trip.ali.token";
    /**
     * Upper bound, in seconds, on how long a fetched token stays in the app cache.
     */
    private static final int TIME_OUT = 1200; // 20 * 60


    /**
     * Calls the supplier's "er_biz_info" action through TripCommonUtil.invoke and reads the first
     * result map. A TokenResult is built only when the result is a non-empty list, the first map's
     * success flag is true, its data converts to a non-empty JSON array, and that array's first
     * element has a "module" object. Every other path returns null.
     */
    private static TokenResult getToken() {
        Object result = TripCommonUtil.invoke(Supplier.ALI.getValue(), "er_biz_info", null, null, new HashMap<>());

        String token = "";
        if (result instanceof List) {
            List<Map<String, Object>> resultList = (List<Map<String, Object>>)result;
            if (CollectionUtils.isEmpty(resultList)) {
                return null;
            }
            Map<String, Object> resultMap = resultList.get(0);

            if (!resultMap.isEmpty()
                    && (Boolean) resultMap.get("success")) {
                Object data = resultMap.get("data");

                // Serialising data and parsing it back turns whatever type invoke returned into a
                // fastjson JSONArray; the serialised form must be an array for parseArray to
                // succeed.
                JSONArray dataArray = JSON.parseArray(JSON.toJSONString(data));

                if (dataArray.isEmpty()) {
                    return null;
                }
                JSONObject dataJson = dataArray.getJSONObject(0);
                JSONObject module = dataJson.getJSONObject("module");
                if (module == null) {
                    return null;
                }
                token = module.getString("token");
                // getLongValue yields 0 when "expire" is absent, which getCacheToken treats as
                // invalid and does not cache. A null or blank token is rejected there as well.
                long expire = module.getLongValue("expire");
                return new TokenResult(token, expire);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }



    /**
     * Builds the personnel rank string from the employee in "bill" and the department id in
     * "billValue". The department is used to find the company for the reimbursement-level lookup.
     * Returns "" when the employee number is null or the department is not a Long.
     */
    @Deprecated
    public Object getPositionLevelName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject user = (DynamicObject) map.get("bill");
        String employeeNumber = user.getString("number");
        Object dept=map.get("billValue");
        //获取不到部门不触发获取报销级别
        if(employeeNumber != null && dept instanceof Long) {
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
            long userId = user.getLong("id");
            paramMap.put("id", userId);
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept);
            paramMap.put("companyId", companyId);
            // The result is keyed by user id, which is why every branch below reads
            // reimburseLevelMap.get(userId).
            Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(Collections.singletonList(paramMap));
            if (reimburseLevelMap.isEmpty()) {
                logger.info("日志记录排查:对应员工ID{}公司ID{}未获取到报销级别数据", userId, companyId);
            }
            // A missing company is only logged. Modes that need the company number then fall back
            // or return "" instead of failing.
            DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", companyId)});
            if (company == null) {
                logger.info("日志记录排查:员工{}根据公司ID{}未获取到公司数据", employeeNumber, companyId);
            }
            String result = "";
            // The format mode comes from the atrip_personnel_rank setting, default 2, memoised per
            // action. Mode 1 gives company-level or "". Mode 2 and unknown values give the level
            // or "". Mode 3 gives company-level, otherwise the company with the default staff
            // label. Mode 4 gives the level or the staff label. Mode 5 gives company-level or the
            // staff label. For example, company C01 with level L3 gives C01-L3 in modes 1, 3 and
            // 5.
            int intValue = (Integer) ActionLocalCache.get().get("atrip_personnel_rank", "atrip_personnel_rank", () -> TripSyncConfigUtil.getIntValue("atrip_personnel_rank", 2));
            switch (intValue) {
                case 1:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))
                            && company != null) {
                        result = company.getString("number") + "-" + reimburseLevelMap
                                .get(userId);
                    }
                    break;
                case 2:
                    if (!reimburseLevelMap.isEmpty()
                            && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                        result = reimburseLevelMap.get(userId);
                    }
                    break;
                case 3:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))
                            && company != null) {
                        result = company.getString("number") + "-" + reimburseLevelMap
                                .get(userId);
                    } else if (company != null){
                        result = String.format(ResManager.loadKDString("%s-普通员工", "UserPlugin_0", "fi-er-business", new Object[0]), company.getString("number"));
                    }
                    break;
                case 4:
                    if (!reimburseLevelMap.isEmpty()
                            && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                        result = reimburseLevelMap.get(userId);
                    } else {
                        result = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business", new Object[0]);
                    }
                    break;
                case 5:
                    if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))
                            && company != null) {
                        result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                    } else {
                        result = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business", new Object[0]);
                    }
                    break;
                default:
                    if (!reimburseLevelMap.isEmpty()
                            && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                        result = reimburseLevelMap.get(userId);
                    }
                    break;
            }
            return result;
        }
        logger.info("未获取到员工{}或者部门{}",employeeNumber,dept);
        return "";
    }

    /**
     * Maps the department id in "billValue" to its accounting org id, memoised per department in
     * the action-local "aliCostCenterMap" region. A value that is not a Long returns 0L without
     * any lookup.
     */
    public Object getCostCenter(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object deptId = map.get("billValue");
        if (!(deptId instanceof Long)){
            return 0L; 
        }
        //本地缓存aliCostCenterMap
        return ActionLocalCache.get().get("aliCostCenterMap",deptId,()->CoreBaseBillServiceHelper.getAccountOrgId((Long) deptId,true));
    }

    /**
     * Joins the from and to city names of every trip entry with full-width commas, keeping
     * duplicates and empty names. For example, entries A→B and B→C give "A，B，B，C". A null bill
     * gives null, and a missing entry collection gives "".
     */
    public Object getTripCityNameStr(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) {
            return null;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if(tripentry == null){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject entry : tripentry) {
            String fromName = entry.getDynamicObject("from")!=null?entry.getDynamicObject("from").getString("name"):"";
            String toName = entry.getDynamicObject("to")!=null?entry.getDynamicObject("to").getString("name"):"";
            stringBuilder.append(fromName).append("，");
            stringBuilder.append(toName).append("，");
        }
        // Only the trailing separator is removed. An empty collection leaves the builder empty and
        // returns "".
        if(stringBuilder.toString().contains("，")){
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("，"));
        }
        return stringBuilder.toString();
    }
    /**
     * Same join as getTripCityNameStr but over area codes. Blank codes are skipped, so a missing
     * endpoint leaves no empty slot between commas.
     */
    public Object getTripCityCodeStr(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) {
            return null;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if(tripentry == null){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject entry : tripentry) {
            String fromCode = entry.getDynamicObject("from")!=null?entry.getDynamicObject("from").getString("areacode"):"";
            String toCode = entry.getDynamicObject("to")!=null?entry.getDynamicObject("to").getString("areacode"):"";
            if (StringUtils.isNotBlank(fromCode)){
                stringBuilder.append(fromCode).append("，");
            }
            if (StringUtils.isNotBlank(toCode)){
                stringBuilder.append(toCode).append("，");
            }
        }
        if(stringBuilder.toString().contains("，")){
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("，"));
        }
        return stringBuilder.toString();
    }

    /**
     * Wraps each traveler number in an object with a "user_id" key, giving a JSON array such as
     * [{"user_id":"E001"}]. An empty traveler list gives an empty array.
     */
    public Object getTravelerList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        JSONArray result = new JSONArray();
        List<String> numberList = getAllTravelersNumberList(map, tripSyncLogParam);
        for (String number : numberList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", number);
            result.add(jsonObject);
        }
        return result;
    }

    /**
     * Collects traveler user numbers across all trip entries. The HashSet drops a person listed on
     * several entries, so the list order does not follow the entries. A null bill or a missing
     * entry collection yields an empty list.
     */
    public List<String> getAllTravelersNumberList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        List<String> numberList = new ArrayList<>();
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) {
            logger.info("getFirstTripEntryId req为空");
            return numberList;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if(tripentry == null){
            return numberList;
        }
        HashSet<String> travelerSet = new HashSet<>();
        for (DynamicObject entry : tripentry) {
            DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
            if(travelers == null){
                continue;
            }
            for (DynamicObject traveler : travelers) {
                DynamicObject user = traveler.getDynamicObject("fbasedataid");
                if(user != null){
                    travelerSet.add(user.getString("number"));
                }
            }
        }
        // Empty and null numbers are removed so they never become a "user_id" entry.
        travelerSet.remove("");
        travelerSet.remove(null);
        numberList.addAll(travelerSet);
        return numberList;
    }

    /**
     * Resolves the cost-bearing company for login. It first uses applyBillNumber in params,
     * searching er_tripreqbill and then er_tripreqbill_inter, and returns the pk of the matching
     * bill's costcompany. If neither entity has a bill with that number, it falls back to the
     * accounting org of the current user's department.
     */
    public Object getLoginCostCenter(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object params = map.get("params");

        // 优先走关联单据获取承担公司逻辑
        if (params != null) {
            Map paramsMap = (Map) params;
            if (paramsMap.get("applyBillNumber") != null && StringUtils.isNotBlank((String) paramsMap.get("applyBillNumber"))) {
                Object billno = paramsMap.get("applyBillNumber");
                DynamicObject reqBill = QueryServiceHelper.queryOne("er_tripreqbill", "costcompany", new QFilter[]{new QFilter("billno", "=", billno)});
                if (reqBill == null) {
                    // The second entity is queried only when the first has no bill with this
                    // billno.
                    reqBill = QueryServiceHelper.queryOne("er_tripreqbill_inter", "costcompany", new QFilter[]{new QFilter("billno", "=", billno)});
                }
                if (reqBill != null) {
                    return ErCommonUtils.getPk(reqBill.get("costcompany"));
                }
            }
        }

        // 关联单据未取到对应承担公司时，按当前用户所在部门计算
        long currUserId = RequestContext.get().getCurrUserId();
        // The department comes from UserPlugin.getDept on the current user, and the org lookup
        // passes true, as getCostCenter does.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(currUserId, "bos_user");
        Long deptId = UserPlugin.getDept(user);
        return CoreBaseBillServiceHelper.getAccountOrgId(deptId, true);
    }

    /**
     * Returns the params corp id as a string when params exist, otherwise "".
     */
    public Object getSettleMain(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object params = map.get("params");

        if (params != null) {
            Map paramsMap = (Map) params;
            return String.valueOf(paramsMap.get("king_dee_corp_id"));
        }
        return "";
    }

    /**
     * Splits a String billnum on a literal "$", escaped because split takes a regex, so "A$B"
     * gives the array [A, B]. Any other value returns "", so callers receive either a String[] or
     * a String.
     */
    public Object getBillnum(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        Map<String,Object> params = (Map<String,Object>)map.get("params");
        Object billnumObj = params.get("billnum");
        if (billnumObj instanceof String) {
            return  ((String) billnumObj).split("\\$");
        }else{
            return "";
        }
    }
}
