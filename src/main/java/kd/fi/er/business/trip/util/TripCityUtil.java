package kd.fi.er.business.trip.util;

/**
 * 商旅城市名称的处理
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
        if (name.matches(".*[\\u4e00-\\u9fa5].*")) {
            return name.length() > 1 && name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
        }
        return name.replaceAll("\\s+", "").toLowerCase();
    }
}
