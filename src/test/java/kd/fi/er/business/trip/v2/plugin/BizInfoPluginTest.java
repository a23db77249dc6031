/*
 * Tests the supplier-info lookups of BizInfoPlugin. Each case first runs a method through Runner
 * with a call map of params.fieldmap, billValue and jsonvalue. Some cases then call the plugin
 * directly on the MemStore that run left, with map() rebuilding the same call map as objects and
 * log() making a sync-log object with a given trace id. The direct calls therefore only see data
 * after a Runner.run on the same input.
 */
package kd.fi.er.business.trip.v2.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

class BizInfoPluginTest {

    private static JSONObject mapArg(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    private static JSONObject fieldmap(JSONObject input) {
        return mapArg(input).getJSONObject("params").getJSONObject("fieldmap");
    }

    private static String result(JSONObject input, String method) throws Exception {
        // The method is overwritten in place, so one input can be run against several methods in a
        // row.
        input.getJSONObject("call").put("method", method);
        return Runner.run(input).getString("result");
    }

    /** The call map of the run file, for a direct call on the store the last run left. */
    private static Map<String, Object> map(JSONObject input) {
        Map<String, Object> params = new HashMap<>();
        // The JSON fieldmap is turned into an er_tripsync_fieldmap object, the form the plugin
        // reads.
        params.put("fieldmap", Runner.toObject("er_tripsync_fieldmap", fieldmap(input)));
        Map<String, Object> map = new HashMap<>();
        map.put("params", params);
        map.put("billValue", mapArg(input).get("billValue"));
        return map;
    }

    private static TripSyncLogParam log(String traceid) {
        TripSyncLogParam param = new TripSyncLogParam();
        param.setTraceid(traceid);
        return param;
    }

    @Test
    void companyIdOfTheUsersAccountingOrg() throws Exception {
        assertEquals("CORP-EAST", Runner.run(RunFiles.load("j12-biz-info-company.json")).getString("result"));
    }

    @Test
    void companyIdBySupplierModeAndUser() throws Exception {
        JSONObject input = RunFiles.load("j12-biz-info-company.json");
        input.getJSONObject("data").getJSONArray("er_biz_info").getJSONObject(0)
                .getJSONArray("companyinfoentity").remove(1);
        assertEquals("", Runner.run(input).getString("result"));
        // A single-company supplier gives its own orationid, whatever the user's org.
        fieldmap(input).getJSONObject("server").put("id", 2);
        assertEquals("CORP-DIDI", Runner.run(input).getString("result"));

        // An unknown user marks the sync log B and gives no company.
        JSONObject unknown = RunFiles.load("j12-biz-info-company.json");
        // With the data-mapping function and billValue "9999", no user is found.
        fieldmap(unknown).getJSONObject("function").put("number", "er_tripsync_datamapping");
        mapArg(unknown).put("billValue", "9999");
        assertEquals("", Runner.run(unknown).getString("result"));
        TripSyncLogParam log = log("trace-unknown");
        // The direct call repeats that lookup so the log's status can be checked afterwards.
        assertEquals("", BizInfoPlugin.getInstance().getCompanyIdByUser(map(unknown), log));
        assertEquals("B", log.getStatus());
    }

    @Test
    void supplierValuesReadOncePerTraceAndDerived() throws Exception {
        JSONObject input = RunFiles.load("j12-biz-info-company.json");
        assertEquals("ak-1", result(input, "getAppKey"));
        // The app key is changed in the store after the first read.
        MemStore.get().find("er_biz_info", 1L).set("appkey", "ak-new");
        // Trace "trace-j12" still returns the value read before the change, while a new trace id
        // reads the store again.
        assertEquals("ak-1", BizInfoPlugin.getInstance().getAppKey(map(input), log("trace-j12")));
        assertEquals("ak-new", BizInfoPlugin.getInstance().getAppKey(map(input), log("trace-other")));

        // The expected stamp is the store's last sync time parsed in the default time zone and
        // written as milliseconds.
        String stamp = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-05 10:00:00").getTime());
        assertEquals(stamp, result(input, "getLastSyncOrderTimeStamp"));
        mapArg(input).getJSONObject("params").put("beginDate", "1700000000000");
        // A beginDate in params is returned as given, instead of the stored time.
        assertEquals("1700000000000", result(input, "getLastSyncOrderTimeStamp"));
        // Before the first people sync the supplier holds no stamp.
        input.getJSONObject("call").put("method", "getLastSyncUserTime");
        // Only a normal return is checked, with no value asserted.
        assertNull(Runner.run(input).get("error"));

        // Checking currency: the supplier's currency setting for the value, else the supplier's default, else 1.
        assertEquals("1", result(input, "getCheckingCurrency"));
        // A default checking currency of 7 is set on the supplier.
        input.getJSONObject("data").getJSONArray("er_biz_info").getJSONObject(0)
                .put("checkingcurrency", JSONObject.parseObject("{\"_entity\": \"bd_currency\", \"id\": 7}"));
        assertEquals("7", result(input, "getCheckingCurrency"));
        input.getJSONObject("data").put("er_tripcurrencysetting", JSONObject.parseArray(
                "[{\"id\": 1, \"server\": \"ALI\", \"tripcurrency\": \"USD\", \"currency\": {\"_entity\": \"bd_currency\", \"id\": 8}}]"));
        mapArg(input).put("jsonvalue", "USD");
        // "USD" has a setting row for this supplier, which gives currency 8.
        assertEquals("8", result(input, "getCheckingCurrency"));
        mapArg(input).put("jsonvalue", "EUR");
        // "EUR" has no setting row, so the supplier default 7 is used.
        assertEquals("7", result(input, "getCheckingCurrency"));
    }
}
