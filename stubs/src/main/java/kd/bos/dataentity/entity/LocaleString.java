/* Stand-in for the host platform: a text with one value per language; one language is used here. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    /**
     * Unlike the platform, which reads the value for the session's current language, this stub
     * reads zh_CN and, failing that, whichever value the map yields first.
     */
    public String getLocaleValue() {
        String v = get(LANG);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public String getLocaleValue_zh_CN() {
        return getLocaleValue();
    }

    public void setLocaleValue_zh_CN(String value) {
        put(LANG, value);
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
