/*
 * Shared helpers for trip request and trip reimbursement bills. queryToCity builds route strings
 * for list display from trip entries. getTripItemIcon rebases icon URLs onto a domain.
 * sortTripentry orders trip entries by first traveler, then by date, and renumbers seq. The
 * IFormView overload sorts the model's entity in place and then refreshes the tripentry control.
 */
package kd.fi.er.business.businessutil;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.travelmatch.buildtrip.ChineseNameComparator;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅申请单和差旅费用报销单公共逻辑
 *
 */
public class TripReqAndReimburseUtil {
    /**
     * 中文名字比较器
     */
    private static final ChineseNameComparator GUEST_NAME_COMPARATOR = new ChineseNameComparator();

    /**
     * 查询单据目的地，差旅申请单、差旅费用报销单 列表展示用
     *
     * @param entityId 实体标识
     * @param ids      单据ID列表
     * @return 目的地
     */
    public static Map<Object, String> queryToCity(String entityId, List ids) {
        // Null or empty ids return an empty map without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Object, String> billCityMap = Maps.newHashMapWithExpectedSize(ids.size());
        boolean isInterReq = ErEntityTypeUtils.isTripReqBillInter(entityId);
        String sql = "id, tripentry.from , tripentry.to";
        // 国际申请单有行程取消逻辑，计算目的地要考虑
        if (isInterReq) {
            // International requests also load tripcancel, so cancelled legs can be dropped before
            // the route is built.
            sql = "id, tripentry.from , tripentry.to, tripentry.tripcancel";
        }
        // Bills that are not found are simply absent from the result map.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(entityId, sql,
                new QFilter[]{new QFilter("id", "in", ids)});
        String split = "-";
        dynMap.forEach((k, v) -> {
            String lastCity = "";
            StringBuilder sb = new StringBuilder();
            DynamicObjectCollection tripEntry = v.getDynamicObjectCollection("tripentry");
            if (isInterReq) {
                // Cancelled legs are removed from the loaded entry collection before the route is
                // walked.
                tripEntry.removeIf(m -> m.getBoolean("tripcancel"));
            }
            for (DynamicObject d : tripEntry) {
                String from = d.get("from") == null ? "" : d.getDynamicObject("from").getString("name");
                String to = d.get("to") == null ? "" : d.getDynamicObject("to").getString("name");
                // A city is appended only when it differs from the last appended one, so legs A to
                // B and B to C give -A-B-C rather than repeating B.
                if (StringUtils.isNotBlank(from) && !lastCity.equals(from)) {
                    sb.append(split).append(from);
                    lastCity = from;
                }
                if (StringUtils.isNotBlank(to) && !lastCity.equals(to)) {
                    sb.append(split).append(to);
                    lastCity = to;
                }
            }
            String str = sb.toString();
            if (str.length() > 0) {
                // Strips the leading separator, e.g. -A-B-C becomes A-B-C. Bills whose legs have
                // no named cities get no entry.
                billCityMap.put(k, sb.toString().replaceFirst(split, ""));
            }
        });
        return billCityMap;
    }

    /**
     * 差旅申请单、差旅费用报销单平铺视图查询，取行程单图标
     *
     * @param domain  域名
     * @param iconUrl 图标全路径
     * @return 图标相对路径
     */
    public static String getTripItemIcon(String domain, String iconUrl) {
        // A null or empty iconUrl is returned unchanged.
        if (StringUtils.isNotEmpty(iconUrl)) {
            String http = RequestContext.get().getClientFullContextPath();
            // After the client context path prefix is removed, exactly one slash is kept at the
            // join. For example, domain x/ with /a.png and domain x with a.png both give x/a.png.
            iconUrl = iconUrl.replaceAll(http, "");
            if (!domain.endsWith("/") && !iconUrl.startsWith("/")) {
                iconUrl = domain + "/" + iconUrl;
            } else if (domain.endsWith("/") && iconUrl.startsWith("/")) {
                iconUrl = domain + iconUrl.substring(1);
            } else {
                iconUrl = domain + iconUrl;
            }
        }
        return iconUrl;
    }

    /**
     * 行程单分录排序，差旅申请单、差旅费用报销单通用
     * <pre>排序规则</pre>
     * <lu>
     *     <li>分录中有同行人，则同行人越小排在前</li>
     *     <li>同行人相同，按照开始日期(或结束日期)的先后顺序</li>
     * </lu>
     *
     * @param bill 申请单或者费用报销单对象
     */
    public static void sortTripentry(DynamicObject bill) {
        DynamicObjectCollection entryData = bill.getDynamicObjectCollection("tripentry");
        if (entryData != null && entryData.size() > 0) {
            DataEntityPropertyCollection properties = entryData.get(0).getDataEntityType().getProperties();
            // Entry types lacking either date field are left unsorted and keep their seq values.
            if (!properties.containsKey("startdate") || !properties.containsKey("enddate")) {
                return;
            }
            boolean hasTravelers = properties.containsKey("travelers");
            // Rows with a first traveler come before rows without one, and travelers are compared
            // with ChineseNameComparator. Ties fall back to startdate, or enddate when startdate
            // is null, and rows with neither date go last.
            entryData.sort((a,b) -> {
                // 有同行人字段时先按同行人排序
                if (hasTravelers) {
                    String guest1 = getFirstTravelerName(a);
                    String guest2 = getFirstTravelerName(b);
                    boolean blank1 = StringUtils.isBlank(guest1);
                    boolean blank2 = StringUtils.isBlank(guest2);
                    //人员为空的放最下面
                    if (blank1 && !blank2) {
                        return 1;
                    }
                    if (!blank1 && blank2) {
                        return -1;
                    }
                    if (!blank1) {
                        //按照中文姓名排序
                        int guestCompare = GUEST_NAME_COMPARATOR.compare(guest1, guest2);
                        // 同行人比较大小能区分，则直接返回
                        if (guestCompare != 0) {
                            return guestCompare;
                        }
                    }
                }
                // startdate比较大小
                Date t1 = a.getDate("startdate");
                t1 = t1 == null ? a.getDate("enddate") : t1;
                Date t2 = b.getDate("startdate");
                t2 = t2 == null ? b.getDate("enddate") : t2;
                if (t1 == null && t2 == null) {
                    return 0;
                }
                if (t1 == null) {
                    return 1;
                }
                if (t2 == null) {
                    return -1;
                }
                return t1.compareTo(t2);
            });

            // 重新刷整行号列
            for (int i = 0; i < entryData.size(); i++) {
                DynamicObject rowObj = entryData.get(i);
                // seq is rewritten from 1 to n after sorting, so row numbers match the new order.
                rowObj.set("seq", i + 1);
            }
        }
    }

    /**
     * 获取同行人的姓名
     *
     * @param tripEntry 交通行程
     * @return 姓名
     */
    private static String getFirstTravelerName(DynamicObject tripEntry) {
        DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
        if (travelers != null && !travelers.isEmpty()) {
            // Only the first traveler row counts. Missing base data yields an empty name, which
            // sorts into the blank group.
            DynamicObject baseData = travelers.get(0).getDynamicObject("fbasedataid");
            if (baseData == null) {
                return "";
            }
            return baseData.getString("name");
        }
        return "";
    }

    /**
     * 行程分录排序，根据同行人姓名从小到大，以第一段行程开始日期从小到大排序
     *
     * @param billView 当前编辑窗口
     */
    public static void sortTripentry(IFormView billView) {
        IDataModel model = billView.getModel();
        // Sorts the model's live entity directly, so the view must be refreshed afterwards for the
        // new order to show.
        sortTripentry(model.getDataEntity(true));
        billView.updateView("tripentry");
    }
}
