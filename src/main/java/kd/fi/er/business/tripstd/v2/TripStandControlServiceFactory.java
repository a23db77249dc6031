/*
 * Holds two read-only sets of expense item attribute codes. The days-control set is the subsidy
 * set plus 5, and the private constructor keeps the class from being instantiated.
 */
package kd.fi.er.business.tripstd.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 差旅标准控制：按消费标准类型（费用项目 attribute）区分的控制方式
 */
public class TripStandControlServiceFactory {

    /** 补贴类费用项目属性：按补贴天数（间隔天数加补贴策略）控制 */
    public static final Set<String> subsidyAttibute = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("1", "9", "10")));

    /** 按天数控制的费用项目属性：补贴类及住宿（5，按入住晚数） */
    public static final Set<String> daysControlAttibute = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("1", "5", "9", "10")));

    private TripStandControlServiceFactory() {
    }
}
