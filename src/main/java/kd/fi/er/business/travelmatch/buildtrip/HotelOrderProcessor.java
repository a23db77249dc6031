/*
 * Turns structured order entries into hotel stay records (AccommodationInfo). process keeps only
 * orders whose operation type is A or E, whose status is the checked-out string and whose toplace
 * is non-empty, then sorts them by begintime. mergeAdjacentOrders then chains stays in the same
 * city where one check-out day equals the next check-in day, optionally also requiring the same
 * guest. Each merged stay is converted, and it keeps the list of order numbers it absorbed. All
 * methods are static and share no state beyond the logger.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.AccommodationSource;
import kd.fi.er.business.trip.model.AbstractOrderModel;

/**
 * 酒店订单处理器
 * <p>负责处理结构化订单中的酒店信息，包括过滤、合并和转换为AccommodationInfo
 * <p>处理条件：operationtype为A或E，orderstatusstr="已离店"，toplace不为空
 */
public class HotelOrderProcessor {

    private static final Log logger = LogFactory.getLog(HotelOrderProcessor.class);

    /**
     * 处理订单分录，返回酒店住宿信息列表
     * <p>处理逻辑：
     * <ol>
     *     <li>过滤符合条件的订单（operationtype为A或E，orderstatusstr="已离店"）</li>
     *     <li>按入住时间排序</li>
     *     <li>合并相邻订单（同地同日）</li>
     *     <li>转换为AccommodationInfo对象</li>
     * </ol>
     * 
     * @param orderEntry 订单分录
     * @param isMultiTraveler 是否多人出差
     * @return 酒店住宿信息列表
     */
    public static List<AccommodationInfo> process(DynamicObjectCollection orderEntry, boolean isMultiTraveler) {
        logger.info("HotelOrderProcessor.process start, orderEntry size: {}, isMultiTraveler: {}", 
                orderEntry != null ? orderEntry.size() : 0, isMultiTraveler);
        
        List<AccommodationInfo> result = new ArrayList<>();
        // Null or empty input yields an empty, mutable list, so callers never receive null.
        if (orderEntry == null || orderEntry.isEmpty()) {
            return result;
        }

        // 1. 过滤酒店订单
        List<DynamicObject> hotelOrders = new ArrayList<>();
        for (DynamicObject order : orderEntry) {
            String operationtype = order.getString("operationtype");
            String orderstatusstr = order.getString("orderstatusstr");
            
            // 检查类型和状态
            if ((!AbstractOrderModel.OperationType.A.getKey().equals(operationtype)
                    && !AbstractOrderModel.OperationType.E.getKey().equals(operationtype))
                    || !"已离店".equals(orderstatusstr)) {
                // An order is kept only when operationtype equals the key of A or E and the status
                // equals the checked-out string; anything else, including a null type or status,
                // is skipped without a log line.
                continue;
            }
            
            // 检查目的地
            String toplace = order.getString("toplace");
            // toplace is both the merge key and the output city, so orders without it are dropped
            // here, with a warning naming the order number.
            if (StringUtil.isEmpty(toplace)) {
                logger.warn("HotelOrderProcessor skip order due to empty toplace, ordernum: {}",
                        order.getString("ordernumber"));
                continue;
            }

            hotelOrders.add(order);
        }
        
        logger.info("HotelOrderProcessor filtered hotel orders, size: {}, ordernums: {}", 
                hotelOrders.size(), getOrderNums(hotelOrders));
        
        if (hotelOrders.isEmpty()) {
            return result;
        }

        // 2. 按入住时间排序
        hotelOrders.sort(Comparator.comparing(order -> order.getDate("begintime"), Comparator.nullsLast(Comparator.naturalOrder())));

        // 3. 合并相邻订单（同地同日）
        List<Pair<DynamicObject,List<String>>> mergedOrders = mergeAdjacentOrders(hotelOrders, isMultiTraveler);

        // 4. 转换为AccommodationInfo
        for (Pair<DynamicObject,List<String>> order : mergedOrders) {
            // Merged stays without begintime or endtime convert to null and are dropped, so the
            // result can be shorter than the merged list.
            AccommodationInfo info = convertToAccommodationInfo(order);
            if (info != null) {
                result.add(info);
            }
        }

        return result;
    }

    /**
     * 合并相邻订单
     * <p>合并条件：城市相同，上一单的离店日期与下一单的入住日期为同一天，且（多人出差时）入住人相同
     * 
     * @param orders 订单列表（已按入住时间排序）
     * @param isMultiTraveler 是否多人出差
     * @return 合并后的订单列表
     */
    private static List<Pair<DynamicObject,List<String>>> mergeAdjacentOrders(List<DynamicObject> orders, boolean isMultiTraveler) {
        List<Pair<DynamicObject,List<String>>> result = new ArrayList<>();
        if (orders.isEmpty()) {
            return result;
        }

        // current is the running stay; mergedOrdernums collects the order numbers folded into it,
        // starting with its own.
        DynamicObject current = orders.get(0);
        List<String> mergedOrdernums = new ArrayList<>();
        mergedOrdernums.add(current.getString("ordernumber"));
        
        // Orders A (city X, 1st–3rd), B (X, 3rd–5th) and C (X, 5th–6th) collapse into one stay
        // from the 1st to the 6th with [A, B, C]; a city change or a gap day closes the stay and
        // starts a new one.
        for (int i = 1; i < orders.size(); i++) {
            DynamicObject next = orders.get(i);

            // 检查是否可以合并：同地同日
            String currentCity = current.getString("toplace");
            String nextCity = next.getString("toplace");
            Date currentEndtime = current.getDate("endtime");
            Date nextBegintime = next.getDate("begintime");
            // Travelers are read every time, but isSameTraveler only compares them when
            // isMultiTraveler is true.
            DynamicObject currentTraveler = current.getDynamicObject("travelerid");
            DynamicObject nextTraveler = next.getDynamicObject("travelerid");

            // 城市相同 && 上一单离店时间和下一单入住日期同一天 &&（非多人 或 入住人一致）
            if (StringUtil.equalsIgnoreCase(currentCity, nextCity)
                    && isSameDay(currentEndtime, nextBegintime)
                    && isSameTraveler(currentTraveler, nextTraveler, isMultiTraveler)) {
                // 合并：创建新的订单对象，包含扩展后的离店日期
                // 避免修改原订单对象，通过创建新的DynamicObject来保存合并后的信息
                DynamicObject merged = copyDynamicObject(current);
                // current becomes the copy with the later endtime, so the next comparison uses the
                // extended check-out date and chains of any length merge.
                merged.set("endtime", next.getDate("endtime"));
                current = merged;
                mergedOrdernums.add(next.getString("ordernumber"));
            } else {
                // 不合并，添加当前订单到结果列表，并重置合并订单号列表
                result.add(new Pair<>(current, new ArrayList<>(mergedOrdernums)));
                current = next;
                mergedOrdernums = new ArrayList<>();
                mergedOrdernums.add(current.getString("ordernumber"));
            }
        }
        
        // 添加最后一个订单
        result.add(new Pair<>(current, new ArrayList<>(mergedOrdernums)));
        return result;
    }
    
    /**
     * 复制DynamicObject对象
     * <p>用于合并订单时创建新对象，避免修改原对象
     * 
     * @param source 源对象
     * @return 复制后的新对象
     */
    private static DynamicObject copyDynamicObject(DynamicObject source) {
        // 从源对象获取DataEntityType
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        // 逐个字段复制到新对象
        copy.set("begintime", source.getDate("begintime"));
        // Only the five fields that later code reads are carried over; any other field of the
        // source is absent from the copy, and the original order in the sorted list is left
        // unchanged.
        copy.set("endtime", source.getDate("endtime"));
        copy.set("toplace", source.getString("toplace"));
        copy.set("ordernumber", source.getString("ordernumber"));
        copy.set("travelerid", source.getDynamicObject("travelerid"));
        return copy;
    }
    
    /**
     * 检查入住人是否相同（使用GuestNameUtils工具类）
     * <p>如果不是多人出差，直接返回true（允许合并）
     * <p>如果是多人出差，需要检查入住人是否相同
     * 
     * @param traveler1 第一个入住人
     * @param traveler2 第二个入住人
     * @param isMultiTraveler 是否多人出差
     * @return true表示入住人相同或不是多人出差，false表示不同
     */
    private static boolean isSameTraveler(DynamicObject traveler1, DynamicObject traveler2, boolean isMultiTraveler) {
        // 不是多人出差，直接允许合并
        if (!isMultiTraveler) {
            // For a single traveler, the guest is ignored and city plus date alone decide the
            // merge.
            return true;
        }
        
        // 多人出差，需要检查入住人是否相同
        String name1 = traveler1 != null ? traveler1.getString("name") : null;
        String name2 = traveler2 != null ? traveler2.getString("name") : null;
        return GuestNameUtils.isSameGuestName(name1, name2);
    }

    /**
     * 检查两个日期是否在同一天
     * 
     * @param date1 第一个日期
     * @param date2 第二个日期
     * @return true表示在同一天，false表示不在同一天
     */
    private static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        // Both dates are reduced to calendar days in the JVM default zone, so 23:30 and 00:10 of
        // the following day count as different days, and the result depends on the server zone.
        LocalDate ld1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate ld2 = date2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return ld1.equals(ld2);
    }

    /**
     * 将订单转换为AccommodationInfo对象
     * 
     * @param orderPair 订单及其合并订单号列表
     * @return AccommodationInfo对象，如果转换失败返回null
     */
    private static AccommodationInfo convertToAccommodationInfo(Pair<DynamicObject,List<String>> orderPair) {
        AccommodationInfo info = new AccommodationInfo();
        DynamicObject order = orderPair.getKey();

        Date checkInDate = order.getDate("begintime");
        Date checkOutDate = order.getDate("endtime");
        
        // 验证必填字段
        if (checkInDate == null || checkOutDate == null) {
            logger.warn("HotelOrderProcessor skip order due to null begintime or endtime, ordernum: {}", 
                    order.getString("ordernumber"));
            return null;
        }
        
        info.setCheckInDate(checkInDate);
        info.setCheckOutDate(checkOutDate);
        info.setCity(order.getString("toplace"));
        
        // 取入住人的名称
        DynamicObject traveler = order.getDynamicObject("travelerid");
        // A missing traveler yields the literal text "null" as the guest name, not a Java null.
        info.setGuestName( traveler != null ? traveler.getString("name") : "null");
        
        info.setSource(AccommodationSource.ORDER);
        // For a merged stay the copy keeps the first order's number, so sourceId is the earliest
        // order in the chain.
        info.setSourceId(order.getString("ordernumber"));
        
        //设置合并订单号
        List<String> mergedOrdernums = orderPair.getValue();
        // The merged flag and id list are set only when more than one order was absorbed; single
        // stays leave both at AccommodationInfo's defaults.
        if (mergedOrdernums != null && mergedOrdernums.size() > 1) {
            info.setMerged(true);
            info.setMergedSourceIds(mergedOrdernums);
        }

        return info;
    }
    
    /**
     * 获取订单列表的单号字符串（用于日志）
     * 
     * @param orders 订单列表
     * @return 单号字符串，格式：[C001, C002, C003]
     */
    private static String getOrderNums(List<DynamicObject> orders) {
        // Builds a bracketed, comma-separated list of order numbers for the log line only.
        if (orders == null || orders.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < orders.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(orders.get(i).getString("ordernumber"));
        }
        sb.append("]");
        return sb.toString();
    }
}
