/*
 * Tests a travel-supplier plugin in three ways: through Runner case files, through
 * RecordingServer, which also collects each HTTP request as a path and body pair, and through
 * direct calls on the shared getInstance() object with a hand-built map and a TripSyncLogParam.
 * Some steps rely on state that outlives a call: a geocoder reply cached by landmark and city, and
 * an offset counter kept per trace id in the "er" app cache. Failures are checked through a null
 * or empty return and a log status of "B".
 */
package kd.fi.er.business.trip.v2.plugin.dtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RecordingServer;
import kd.fi.er.RunFiles;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

class DtripPluginTest {

    /**
     * Builds a log with only a trace id; the plugin keys per-trace state on it and writes status
     * and message back into this object.
     */
    private static TripSyncLogParam log(String traceId) {
        TripSyncLogParam log = new TripSyncLogParam();
        log.setTraceid(traceId);
        return log;
    }

    /**
     * Joins each passenger's employee_number with commas, so the assertions check order as well as
     * membership.
     */
    private static String numbers(JSONObject out) {
        List<String> numbers = new ArrayList<>();
        for (Object p : out.getJSONArray("result")) {
            numbers.add(((JSONObject) p).getString("employee_number"));
        }
        return String.join(",", numbers);
    }

    @Test
    void passengersAreTravelersCreatorAndApplierOnce() throws Exception {
        assertEquals("E1002,E1003,E1001", numbers(Runner.run(RunFiles.load("j09-didi-passengers.json"))));
        // With the booking-range switch off, only the creator and the applier go.
        JSONObject off = RunFiles.load("j09-didi-passengers.json");
        off.getJSONObject("data").getJSONArray("er_tripsyncconfig").getJSONObject(0).put("value", "0");
        assertEquals("E1001,E1002", numbers(Runner.run(off)));
    }

    @Test
    void latAndLngShareOneGeocoderReply() throws Exception {
        List<String[]> requests = new ArrayList<>();
        // One request reaches the fake server, at the geocoding path, and the latitude is read
        // from that reply.
        assertEquals("39.9928", RecordingServer.run(RunFiles.load("j09-didi-lat.json"), requests).getString("result"));
        assertEquals(1, requests.size());
        assertEquals("/geocoding/v3/", requests.get(0)[0]);
        // The server is gone: the longitude comes from the reply cached for the same landmark and city.
        Map<String, Object> map = new HashMap<>();
        map.put("params", JSON.parseObject("{\"billId\": 201, \"landmark\": \"清华大学\"}"));
        assertEquals("116.3105", DtripPlugin.getInstance().getLng(map, log("trace-j09-lat")));
        // An unknown bill marks the log.
        map.put("params", JSON.parseObject("{\"billId\": 999, \"landmark\": \"清华大学\"}"));
        TripSyncLogParam unknown = log("trace-j09-lat");
        assertNull(DtripPlugin.getInstance().getLng(map, unknown));
        assertEquals("B", unknown.getStatus());
        // A geocoder answer with a non-zero status gives no latitude.
        JSONObject failed = RunFiles.load("j09-didi-lat.json");
        // Only the served body for the geocoding path is replaced; the rest of the case stays as
        // loaded.
        failed.getJSONObject("serve").put("/geocoding/v3/", "{\"status\": 2, \"message\": \"参数无效\"}");
        assertNull(Runner.run(failed).getString("result"));
    }

    @Test
    void identityDataIsEncryptedWithTheSuppliersKey() throws Exception {
        JSONObject input = JSON.parseObject("{\"context\": {\"userId\": 1001},"
                + " \"data\": {\"bos_user\": [{\"id\": 1001, \"name\": \"张三\", \"idcard\": \"110101199001011234\", \"phone\": \"13900001111\"}],"
                + " \"er_biz_info\": [{\"id\": 2, \"number\": \"DIDI\", \"reservedfield1\": \"didi-sign-2026\"}]},"
                + " \"call\": {\"class\": \"kd.fi.er.business.trip.v2.plugin.dtrip.DtripPlugin\", \"method\": \"getCardNoEncrypted\","
                + " \"args\": [{\"params\": {\"fieldmap\": {\"_entity\": \"er_tripsync_fieldmap\", \"server\": {\"_entity\": \"er_biz_info\", \"id\": 2}}}},"
                + " {\"traceid\": \"trace-aes\"}]}}");
        // AES-256-ECB with the upper-case MD5 hex of the key as key, worked out with openssl.
        assertEquals("Dhid8r/Ep1dig+AiJovhKTsesV9wV5Q+kMEYQpIbzFw=", Runner.run(input).getString("result"));
        // No such current user: nothing to encrypt.
        input.getJSONObject("context").put("userId", 4040);
        // The same input is reused: only the context user id and the method change, which is
        // enough to reach the missing-user branch.
        input.getJSONObject("call").put("method", "getPhoneEncrypted");
        assertNull(Runner.run(input).getString("result"));
    }

    @Test
    void budgetCenterOfTheCostCompany() throws Exception {
        JSONObject input = JSON.parseObject("{\"context\": {\"userId\": 1001},"
                + " \"data\": {\"er_tripsync_datamapping\": ["
                + " {\"id\": 1, \"server\": \"DIDI\", \"datatype\": \"bos_org\", \"innerdataid\": 100001, \"outdataid\": \"BC-COMPANY\"},"
                + " {\"id\": 2, \"server\": \"DIDI\", \"datatype\": \"bos_org\", \"innerdataid\": 100002, \"outdataid\": \"BC-COST\"}]},"
                + " \"call\": {\"class\": \"kd.fi.er.business.trip.v2.plugin.dtrip.DtripPlugin\", \"method\": \"getBudgetCenterId\","
                + " \"args\": [{\"bill\": {\"_entity\": \"er_tripreqbill\", \"id\": 1, \"billno\": \"TR-1\","
                + " \"company\": {\"_entity\": \"bos_org\", \"id\": 100001}, \"costcompany\": {\"_entity\": \"bos_org\", \"id\": 100002},"
                + " \"org\": {\"_entity\": \"bos_org\", \"id\": 100011}, \"costdept\": {\"_entity\": \"bos_org\", \"id\": 100011}}},"
                + " {\"traceid\": \"trace-bc\"}]}}");
        // The bill's company 100001 and cost company 100002 are both mapped; the result is the
        // cost company's outside id, not the company's.
        assertEquals("BC-COST", Runner.run(input).getString("result"));
    }

    @Test
    void pagingAndBillNumbersWithinOneTrace() throws Exception {
        Map<String, Object> map = new HashMap<>();
        map.put("params", new HashMap<String, Object>());
        DtripPlugin plugin = DtripPlugin.getInstance();
        // The trace id ends in System.nanoTime(), so the per-trace offset counter in the app cache
        // starts fresh on each run.
        TripSyncLogParam log = log("trace-paging-" + System.nanoTime());
        // With no stored length, each call moves the offset on by 100: the first returns 0, the
        // second 100.
        assertEquals(0, plugin.getOffset(map, log));
        assertEquals(100, plugin.getOffset(map, log));
        // Storing "50" under the trace id plus "__length" changes the step, so the next offset is
        // 100 + 50 = 150.
        kd.bos.entity.cache.AppCache.get("er").put(log.getTraceid() + "__length", "50");
        assertEquals(150, plugin.getOffset(map, log));

        Map<String, Object> params = new HashMap<>();
        params.put("fieldmap", Runner.toObject("er_tripsync_fieldmap", new JSONObject()));
        map.put("params", params);
        // The bill id is the trimmed json value, a hyphen and the operation type: " A100 " and "2"
        // give "A100-2".
        map.put("jsonvalue", " A100 ");
        map.put("dynamicObject", Runner.toObject("er_vehiclecheckingbill", JSON.parseObject("{\"operationtype\": \"2\"}")));
        assertEquals("A100-2", plugin.getBillIdByJsonValue(map, log));
        // The business type has to be mapped first.
        map.put("dynamicObject", Runner.toObject("er_vehiclecheckingbill", new JSONObject()));
        assertEquals("", plugin.getBillIdByJsonValue(map, log));
        assertEquals("B", log.getStatus());
    }

    @Test
    void hotelStandardOfTheDestinationInTheBillsCurrency() throws Exception {
        JSONObject input = RunFiles.load("j95-user-trip-standard.json");
        // Before the run, each area gets its entry cities as a citysf7 list of fbasedataid rows.
        for (Object area : input.getJSONObject("data").getJSONArray("er_triparea")) {
            JSONArray cities = new JSONArray();
            for (Object row : ((JSONObject) area).getJSONArray("entryentity")) {
                cities.add(new JSONObject().fluentPut("fbasedataid", ((JSONObject) row).get("city")));
            }
            ((JSONObject) area).put("citysf7", cities);
        }
        // Bill 201 is in currency 1 and has one trip entry with destination 2003; the call's
        // billId points at it.
        JSONObject bill = JSON.parseObject("{\"id\": 201, \"billno\": \"TR-201\", \"currency\": {\"_entity\": \"bd_currency\", \"id\": 1},"
                + " \"tripentry\": [{\"to\": {\"_entity\": \"bd_admindivision\", \"id\": 2003}}]}");
        input.getJSONObject("data").put("er_tripreqbill", new JSONArray().fluentAdd(bill));
        input.put("call", JSON.parseObject("{\"class\": \"kd.fi.er.business.trip.v2.plugin.dtrip.DtripPlugin\","
                + " \"method\": \"getCurrentUserHotelStd\", \"args\": [{\"params\": {\"billId\": 201}}, {\"traceid\": \"t-hotel\"}]}"));
        // 成都 is in the user's level standard at 450.
        assertEquals("450", Runner.run(input).getString("result"));
        // No standard in the bill's currency: the starting 1 is kept.
        bill.getJSONObject("currency").put("id", 2);
        assertEquals("1", Runner.run(input).getString("result"));
    }
}
