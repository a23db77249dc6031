package kd.fi.er.business.trip.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅公共工具：商旅供应商对接时的日期等取值转换
 */
public class TripCommonUtil {

    /** 商旅服务商配置 */
    private static final String BIZ_INFO = "er_biz_info";

    private TripCommonUtil() {
    }

    /**
     * 按格式把日期转为文本，如 yyyy-MM 得到 2026-01；日期为空时返回 null
     *
     * @param date   日期
     * @param format 日期格式
     * @return 日期文本
     */
    public static String date2TimeStamp(Date date, String format) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * 日期转为 yyyy-MM-dd 文本；日期为空时返回空串
     */
    public static String DateToShortStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 服务商是否启用：存在编码为该服务商、已启用的商旅服务商配置（er_biz_info）
     *
     * @param server 服务商编码（Supplier 枚举名）
     */
    public static boolean isEnbleServer(String server) {
        return QueryServiceHelper.exists(BIZ_INFO, new QFilter[]{new QFilter("number", "=", server),
                new QFilter("enable", "=", "1")});
    }

    /**
     * 单据是否需要同步给该服务商：服务商配置的同步单据类型（syncbilltype，多选，以逗号分隔的单据标识）
     * 含该单据；服务商按多公司对接（multicompanyid）时，单据的公司或组织还须在公司信息分录
     * （companyinfoentity.accountorg）中
     *
     * @param server              服务商编码
     * @param orgIdAndCompanyIdMap 单据的组织 orgId 与公司 companyId
     * @param entityId            单据标识
     */
    public static boolean checkIsNeedBill(String server, Map<String, Long> orgIdAndCompanyIdMap, String entityId) {
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingleFromCache(BIZ_INFO,
                new QFilter[]{new QFilter("number", "=", server)});
        if (bizInfo == null) {
            return false;
        }
        String syncBillType = bizInfo.getString("syncbilltype");
        boolean typeMatched = false;
        if (syncBillType != null) {
            for (String type : syncBillType.split(",")) {
                if (type.trim().equals(entityId)) {
                    typeMatched = true;
                    break;
                }
            }
        }
        if (!typeMatched) {
            return false;
        }
        if (!bizInfo.getBoolean("multicompanyid")) {
            return true;
        }
        for (DynamicObject entry : bizInfo.getDynamicObjectCollection("companyinfoentity")) {
            Long accountOrgId = ErCommonUtils.getPk(entry.get("accountorg"));
            if (accountOrgId != null && (accountOrgId.equals(orgIdAndCompanyIdMap.get("companyId"))
                    || accountOrgId.equals(orgIdAndCompanyIdMap.get("orgId")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 标准对接（旧架构）的服务商及其服务名称：服务商编码（Supplier 枚举名）-> 服务名称
     */
    public static Map<String, String> getStandtripname() {
        Map<String, String> names = new java.util.HashMap<>(4);
        names.put("CHAILVYIHAO", "TTripService");
        names.put("XIECHENG", "CTripService");
        return names;
    }

    /**
     * 向服务商请求更新的订单号：改签、退票等派生订单（商旅订单 er_allorderbill 上有原订单号
     * parentordernum）由服务商按原订单一并更新，换成原订单号；空的订单号不请求
     *
     * @param orderNums 订单号
     * @return 去重后的订单号
     */
    public static java.util.Set<String> getOrderNums(java.util.Set<String> orderNums) {
        java.util.Set<String> result = new java.util.LinkedHashSet<>();
        if (orderNums == null || orderNums.isEmpty()) {
            return result;
        }
        Map<String, String> parents = new java.util.HashMap<>();
        for (DynamicObject order : QueryServiceHelper.query("er_allorderbill", "ordernum,parentordernum",
                new QFilter[]{new QFilter("ordernum", "in", orderNums)})) {
            String parent = order.getString("parentordernum");
            if (parent != null && !parent.trim().isEmpty()) {
                parents.put(order.getString("ordernum"), parent.trim());
            }
        }
        for (String orderNum : orderNums) {
            if (orderNum != null && !orderNum.trim().isEmpty()) {
                result.add(parents.getOrDefault(orderNum, orderNum));
            }
        }
        return result;
    }
}
