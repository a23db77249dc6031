/*
 * Normalizes city names for lookup by name and resolves city ids in two places.
 * Administrative-division ids resolve to codes, and er_city ids resolve to DiDi city ids. Both id
 * lookups read through loadFromCache in one query, follow the caller's input order, and drop ids
 * that have no usable record.
 */
package kd.fi.er.business.trip.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商旅城市的处理：城市名称的规整，单据城市（行政区划 bd_admindivision）的 id 与编码
 */
public class TripCityUtil {

    private TripCityUtil() {
    }

    /**
     * 规整城市名称以便按名称查城市：去掉首尾空白；中文名去掉末尾的"市"（"上海市" 为 "上海"），
     * 其他（拼音）转为小写并去掉中间的空白（"Shang Hai" 为 "shanghai"）；为空时为空串
     */
    public static String judgeCityName(String cityName) {
        if (cityName == null) {
            return "";
        }
        String name = cityName.trim();
        // A single CJK character anywhere marks the name as Chinese. Mixed input such as "Xi An 市"
        // only loses its trailing 市 and keeps its spaces.
        if (name.matches(".*[\\u4e00-\\u9fa5].*")) {
            // The length check keeps a lone "市" as it is instead of returning an empty string.
            return name.length() > 1 && name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
        }
        // Removes every whitespace run before lowercasing, so " Bei  Jing " becomes "beijing".
        return name.replaceAll("\\s+", "").toLowerCase();
    }

    /**
     * 单据城市的编码与 id：第 0 项为城市编码（number），第 1 项为城市 id 的文本，都按给出的顺序；
     * 行政区划中不存在的 id 不在其中
     *
     * @param ids 城市 id（有序）
     * @return [编码集合, id 集合]
     */
    public static List<Set<String>> getCityCodeAndIds(Set<Long> ids) {
        // Insertion-ordered sets keep the order of the ids argument, which only has a meaning if
        // the caller passes an ordered set. Two ids with the same number collapse to one code, so
        // the code set can be shorter than the id set and positions need not line up.
        Set<String> codes = new LinkedHashSet<>(ids.size());
        Set<String> cityIds = new LinkedHashSet<>(ids.size());
        Map<Object, DynamicObject> cities = loadCities(ids);
        for (Long id : ids) {
            DynamicObject city = cities.get(id);
            if (city != null) {
                codes.add(city.getString("number"));
                cityIds.add(String.valueOf(id));
            }
        }
        List<Set<String>> codeAndIds = new ArrayList<>(2);
        codeAndIds.add(codes);
        codeAndIds.add(cityIds);
        return codeAndIds;
    }

    /**
     * 单据城市 id 的文本，按给出的顺序；行政区划中不存在的 id 不在其中
     *
     * @param ids 城市 id（有序）
     * @return 城市 id 文本
     */
    public static Set<String> getCityIds(Set<Long> ids) {
        // Also loads and collects the codes, then discards them.
        return getCityCodeAndIds(ids).get(1);
    }

    private static Map<Object, DynamicObject> loadCities(Set<Long> ids) {
        // Read through the cache, so recently changed divisions may not be reflected.
        return BusinessDataServiceHelper.loadFromCache("bd_admindivision", "id,number",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 商旅城市（er_city）对应的滴滴城市 id（didicityid）：城市 id -> 滴滴城市 id；
     * 不存在或未对照滴滴城市的城市不在其中
     *
     * @param cityIds 城市 id
     */
    public static Map<Long, String> getDiDiCityId(Long... cityIds) {
        Map<Long, String> didiCityIds = new java.util.LinkedHashMap<>();
        Map<Object, DynamicObject> cities = BusinessDataServiceHelper.loadFromCache("er_city", "id,didicityid",
                new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(cityIds))});
        // Iterates the arguments rather than the loaded map so that the output follows argument
        // order. A repeated id yields a single entry.
        for (Long cityId : cityIds) {
            DynamicObject city = cities.get(cityId);
            String didiCityId = city == null ? null : city.getString("didicityid");
            // Missing cities and blank DiDi ids are skipped, and the kept id is trimmed.
            if (didiCityId != null && !didiCityId.trim().isEmpty()) {
                didiCityIds.put(cityId, didiCityId.trim());
            }
        }
        return didiCityIds;
    }
}
