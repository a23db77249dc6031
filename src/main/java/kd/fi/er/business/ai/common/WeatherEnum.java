/*
 * Maps a free-text weather description to a sky-type string for the trip card icon by checking
 * whether the description contains each constant's keywords.
 */
package kd.fi.er.business.ai.common;

/**
 * 天气描述（如 "小雨"、"多云转晴"）对应的天空类型，供出行卡片显示天气图标
 */
public enum WeatherEnum {

    /** 雪（含雨夹雪） */
    SNOWY("snowy", "雪"),
    /** 雨 */
    RAINY("rainy", "雨"),
    /** 雾、霾、沙尘 */
    FOGGY("foggy", "雾", "霾", "沙", "尘"),
    /** 阴 */
    OVERCAST("overcast", "阴"),
    /** 多云 */
    CLOUDY("cloudy", "云"),
    /** 晴 */
    SUNNY("sunny", "晴");

    private final String type;
    private final String[] keywords;

    WeatherEnum(String type, String... keywords) {
        this.type = type;
        this.keywords = keywords;
    }

    public String getType() {
        return type;
    }

    /**
     * 天气描述对应的天空类型：按上面的顺序取第一个描述中出现了其关键字的类型（"小雨转晴" 为 rainy），
     * 描述为空或不认识时为晴（sunny）
     */
    public static String getTypeByMain(String main) {
        if (main != null) {
            // Constants are scanned in declaration order, so earlier ones win. For example, "雨夹雪"
            // matches SNOWY before RAINY is checked and returns snowy.
            for (WeatherEnum weather : values()) {
                for (String keyword : weather.keywords) {
                    if (main.contains(keyword)) {
                        return weather.type;
                    }
                }
            }
        }
        // A null description and an unmatched description both fall back to sunny, so the result
        // is never null.
        return SUNNY.type;
    }
}
