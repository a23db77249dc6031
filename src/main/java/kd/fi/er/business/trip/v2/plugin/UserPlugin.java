/*
 * Resolves user-related values for trip integration mapping. These are the logged-in user with
 * their name or phone, a user looked up by an id string, a user's main department, and a rank
 * text. getDept scans position entries for the first non-part-time row. getPositionLevelName
 * combines the reimbursement level from UserDao with the number of the department's company, in
 * one of five formats chosen by a trip-sync setting named in map.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成的人员取值插件：当前用户、按 id 取人员、人员的主属部门和职级（报销级别）文本。
 * 集成引擎按"类名.方法名"调用，参数为映射参数 map 和同步日志参数。
 */
public class UserPlugin {

    private static final Log logger = LogFactory.getLog(UserPlugin.class);

    /** 职级文本的格式默认为 2：只取报销级别 */
    private static final int DEFAULT_RANK_MODE = 2;

    /**
     * The JVM creates INSTANCE once, when getInstance first touches this holder class.
     */
    private static class InstanceHolder {
        private static final UserPlugin INSTANCE = new UserPlugin();
    }

    public static UserPlugin getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 当前登录用户（bos_user），取不到时为 null
     */
    public DynamicObject getCurrentUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Loads the user by the request context's user id. getCurrentUserName and
        // getCurrentUserPhone both call this method.
        return BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
    }

    /**
     * 当前登录用户的姓名，取不到用户时为 null
     */
    public String getCurrentUserName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject user = getCurrentUser(map, tripSyncLogParam);
        // The name field is multilingual, and getLocaleValue gives its text for the current
        // locale.
        return user == null ? null : user.getLocaleString("name").getLocaleValue();
    }

    /**
     * 当前登录用户的手机号（phone），取不到用户时为 null
     */
    public String getCurrentUserPhone(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject user = getCurrentUser(map, tripSyncLogParam);
        return user == null ? null : user.getString("phone");
    }

    /**
     * 按 id 取人员（bos_user）；id 为空、不是数字或人员不存在时为 null
     */
    public static DynamicObject getUserById(String userId, Map<String, Object> map) {
        // isNumeric accepts digits only, so "-5" and "1.0" are rejected and logged.
        if (StringUtils.isBlank(userId) || !StringUtils.isNumeric(userId.trim())) {
            logger.info("UserPlugin.getUserById 人员id无效：{}", userId);
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userId.trim()), "bos_user");
    }

    /**
     * 人员的主属部门：任职分录（entryentity）中非兼职（ispartjob）的部门（dpt），都为兼职时取第一行；
     * 传入的人员不含任职分录时按 id 重新读取。人员为空或没有任职时为 null
     */
    public static Long getDept(DynamicObject user) {
        if (user == null) {
            return null;
        }
        DynamicObjectCollection positions = user.getDynamicObjectCollection("entryentity");
        // An empty entry list on the passed object leads to a second load of the stored user by
        // primary key.
        if (positions.isEmpty() && user.getPkValue() != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(), "bos_user");
            if (stored == null) {
                return null;
            }
            positions = stored.getDynamicObjectCollection("entryentity");
        }
        DynamicObject first = null;
        for (DynamicObject position : positions) {
            // The first non-part-time row wins. For example, rows [part-time A, full-time B,
            // full-time C] give B, and [part-time A, part-time B] give A.
            if (!position.getBoolean("ispartjob")) {
                return ErCommonUtils.getPk(position.getDynamicObject("dpt"));
            }
            if (first == null) {
                first = position;
            }
        }
        return first == null ? null : ErCommonUtils.getPk(first.getDynamicObject("dpt"));
    }

    /**
     * 人员的职级文本，人员取 map 的 bill，部门取 billValue（部门 id）。
     * <p>
     * 格式由 map 中 syncsetting 所指的商旅同步配置决定（未指定或未配置时为 2）：1 公司编码-级别，取不到为空；
     * 2 级别，取不到为空；3 公司编码-级别，取不到级别时为"公司编码-普通员工"；4 级别，取不到为"普通员工"；
     * 5 公司编码-级别，取不到为"普通员工"。公司为部门所属公司。人员编码为空或部门不是 id 时为空串。
     */
    public Object getPositionLevelName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject user = (DynamicObject) map.get("bill");
        String employeeNumber = user == null ? null : user.getString("number");
        Object dept = map.get("billValue");
        // billValue must already be a Long department id. A String such as "100" is rejected and
        // gives an empty string.
        if (employeeNumber == null || !(dept instanceof Long)) {
            logger.info("UserPlugin.getPositionLevelName 未获取到员工{}或者部门{}", employeeNumber, dept);
            return "";
        }
        long userId = user.getLong("id");
        // The company found from the department is used both for the level lookup and for loading
        // the company number.
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept);
        Map<String, Object> param = new HashMap<>(2);
        param.put("id", userId);
        param.put("companyId", companyId);
        // The lookup returns a map from user id to level. A user missing from that map gives a
        // null level.
        String level = UserDao.getReimburseLevelNew(Collections.singletonList(param)).get(userId);
        DynamicObject company = companyId == null ? null : BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,name,number", new QFilter[]{new QFilter("id", "=", companyId)});
        String companyNumber = company == null ? null : company.getString("number");

        Object setting = map.get("syncsetting");
        // The mode is cached by setting number within the action. getIntValue is given no list of
        // allowed values, so any stored int is accepted.
        int mode = setting == null ? DEFAULT_RANK_MODE
                : ActionLocalCache.get().get(UserPlugin.class.getName() + ".rankMode", setting,
                        () -> TripSyncConfigUtil.getIntValue(setting.toString(), DEFAULT_RANK_MODE));
        boolean hasLevel = StringUtils.isNotEmpty(level);
        // The localized staff text is used by modes 4 and 5.
        String staff = ResManager.loadKDString("普通员工", "MTripPlugin_1", "fi-er-business");
        switch (mode) {
            case 1:
                return hasLevel && companyNumber != null ? companyNumber + "-" + level : "";
            case 3:
                if (hasLevel && companyNumber != null) {
                    return companyNumber + "-" + level;
                }
                // Mode 3 with a company but no level fills the localized "%s-普通员工" text with the
                // company number. Without a company number it gives an empty string, even when a
                // level exists.
                return companyNumber == null ? ""
                        : String.format(ResManager.loadKDString("%s-普通员工", "UserPlugin_0", "fi-er-business"),
                                companyNumber);
            case 4:
                return hasLevel ? level : staff;
            case 5:
                // Mode 5 needs both a level and a company number. For example, level L3 with
                // company C01 gives "C01-L3", and a missing company gives the staff text.
                return hasLevel && companyNumber != null ? companyNumber + "-" + level : staff;
            // Mode 2 and any number not listed, such as 0 or 7, land here: the level, or an empty
            // string.
            default:
                return hasLevel ? level : "";
        }
    }
}
