/*
 * Reads one supplier's multi-company flag and its per-account settings from er_biz_info into an
 * immutable snapshot. The snapshot is kept in ThreadCache under a key per supplier code. Within
 * one thread, non-refresh calls reuse the snapshot, while a refresh rereads the configuration and
 * overwrites the cached entry.
 */
package kd.fi.er.business.trip.supplier.ctrip.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 携程对接的上下文：服务商配置（er_biz_info）中是否按多公司对接（multicompanyid），以及公司信息分录
 * （companyinfoentity）中各公司的服务商账号（corpid）及其对应的组织（accountorg）
 */
public class CtripContext {

    /**
     * The supplier code is appended to this prefix, so each supplier gets its own thread-cache
     * entry.
     */
    private static final String CACHE_KEY = "kd.fi.er.business.trip.supplier.ctrip.context.CtripContext_";

    private final boolean multiCompanyId;
    /** 服务商账号 -> 该账号的设置（corpid、accountorg） */
    private final Map<Long, Map<String, String>> corpSettingMap;

    private CtripContext(boolean multiCompanyId, Map<Long, Map<String, String>> corpSettingMap) {
        this.multiCompanyId = multiCompanyId;
        this.corpSettingMap = corpSettingMap;
    }

    /**
     * @param refresh true 重新读取服务商配置；false 时同一线程内沿用已读取的上下文
     * @param server  服务商编码
     */
    public static CtripContext getInstance(boolean refresh, String server) {
        String key = CACHE_KEY + server;
        // With refresh true the cache is bypassed, but the new context still replaces the entry
        // when it is stored below.
        if (!refresh && ThreadCache.exists(key)) {
            return (CtripContext) ThreadCache.get(key);
        }
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info", "multicompanyid,companyinfoentity",
                new QFilter[]{new QFilter("number", "=", server)});
        Map<Long, Map<String, String>> corpSettings = new LinkedHashMap<>();
        boolean multi = false;
        // When no configuration has this number, the result is a context with multi false and an
        // empty map, never null.
        if (bizInfo != null) {
            multi = bizInfo.getBoolean("multicompanyid");
            DynamicObjectCollection companies = bizInfo.getDynamicObjectCollection("companyinfoentity");
            for (DynamicObject company : companies) {
                long corpId = company.getLong("corpid");
                // Rows whose corpid is 0 are skipped, so the map never has key 0.
                if (corpId == 0L) {
                    continue;
                }
                Map<String, String> setting = new LinkedHashMap<>();
                setting.put("corpid", String.valueOf(corpId));
                // When the row has no account organization, the setting holds only the corpid key.
                Long accountOrg = ErCommonUtils.getPk(company.get("accountorg"));
                if (accountOrg != null) {
                    setting.put("accountorg", String.valueOf(accountOrg));
                }
                // A repeated corp id replaces the earlier row's setting but keeps the earlier
                // position in the LinkedHashMap's order.
                corpSettings.put(corpId, setting);
            }
        }
        // The outer map is wrapped unmodifiable because the same instance is shared through the
        // thread cache. Calling put on it throws UnsupportedOperationException.
        CtripContext context = new CtripContext(multi, Collections.unmodifiableMap(corpSettings));
        ThreadCache.put(key, context);
        return context;
    }

    public boolean isMultiCompanyId() {
        return this.multiCompanyId;
    }

    public Map<Long, Map<String, String>> getCorpSettingMap() {
        return this.corpSettingMap;
    }
}
