/*
 * Calls a map web service over HTTP GET for weather forecasts and geocoding. Each request builds
 * its URL from the configured base address (or the built-in default), the path and query, and the
 * access key read from ErStdConfig. get reads the response stream into a UTF-8 string, or returns
 * null when no stream comes back or reading fails. weatherReq parses that text as JSON, while
 * geocoder returns it as is.
 */
package kd.fi.er.business.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 地图服务：天气预报与地标地理编码。服务地址取费用参数 er.map.baidu.url（默认百度地图开放平台），
 * 访问密钥取 er.map.baidu.ak
 */
public enum MapEnum {

    /** 百度地图 */
    BAIDU("er.map.baidu.url", "https://api.map.baidu.com", "er.map.baidu.ak");

    private static final Log logger = LogFactory.getLog(MapEnum.class);

    private final String urlKey;
    private final String defaultUrl;
    private final String akKey;

    MapEnum(String urlKey, String defaultUrl, String akKey) {
        this.urlKey = urlKey;
        this.defaultUrl = defaultUrl;
        this.akKey = akKey;
    }

    /**
     * 行政区划的天气预报（国内 /weather/v1/，国外 /weather_abroad/v1/）；请求失败或返回的不是 JSON 时为 null
     *
     * @param districtId 行政区划编码
     * @param dataType   数据类型，如 all、fc（预报）
     * @param isAbroad   是否国外
     */
    public JSONObject weatherReq(String districtId, String dataType, boolean isAbroad) {
        // Every parameter passes through enc, so a null district or data type is sent as an empty
        // value rather than the text null.
        String text = get((isAbroad ? "/weather_abroad/v1/" : "/weather/v1/") + "?district_id=" + enc(districtId)
                + "&data_type=" + enc(dataType));
        if (text == null) {
            return null;
        }
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            logger.info("天气服务返回的不是JSON：{}", text);
            return null;
        }
    }

    /**
     * 地标的地理编码（/geocoding/v3/），返回服务的原文；请求失败时为 null
     *
     * @param address 地标
     * @param city    所在城市
     */
    public String geocoder(String address, String city) {
        return get("/geocoding/v3/?address=" + enc(address) + "&city=" + enc(city) + "&output=json");
    }

    private String get(String pathAndQuery) {
        String base = ErStdConfig.get(urlKey);
        // A missing or blank configured address falls back to defaultUrl. A trailing slash is then
        // cut, because every path starts with / and would otherwise give a double slash.
        if (base == null || base.trim().isEmpty()) {
            base = defaultUrl;
        }
        base = base.trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String ak = ErStdConfig.get(akKey);
        // Both callers pass a path that already carries a ? query, which is why the key is
        // appended with &.
        String url = base + pathAndQuery + "&ak=" + enc(ak);
        Map<String, Object> response = HttpServiceHelper.doGetInputStream(url);
        // The helper hands back its stream under the key in, and a missing stream is treated as a
        // failed request.
        InputStream in = (InputStream) response.get("in");
        if (in == null) {
            logger.info("地图服务请求失败：{}", pathAndQuery);
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is copied in 4096-byte chunks until read returns -1, then decoded as UTF-8.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("地图服务读取失败", e);
            return null;
        }
    }

    private static String enc(String value) {
        try {
            // UTF-8 is always supported, so the checked exception is only rethrown unchecked.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
