/*
 * Tests a travel-request plugin. Most methods run through Runner on one shared case file, with the
 * call's method, its first argument or config rows changed between runs; a few are called directly
 * on ReqBillPlugin.getInstance() with a hand-built map and a TripSyncLogParam. The helpers edit
 * the loaded JSON in place, so each run sees every earlier edit in the same test. Failure paths
 * are checked through a default return together with a log status of "B".
 */
package kd.fi.er.business.trip.v2.plugin.req;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

class ReqBillPluginTest {

    /**
     * Returns the first call argument, the map the plugin method receives, so edits made to it
     * reach the next run.
     */
    private static JSONObject args(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    /**
     * Switches the called method on the same input before running, so one case file serves several
     * plugin methods.
     */
    private static JSONObject run(JSONObject input, String method) throws Exception {
        input.getJSONObject("call").put("method", method);
        return Runner.run(input);
    }

    /**
     * Replaces any er_tripsyncconfig row with the given number by a new one, so a setting is never
     * present twice; the new id is the row count after removal plus 10, e.g. 3 rows left gives 13.
     */
    private static void config(JSONObject input, String number, String value) {
        JSONArray rows = input.getJSONObject("data").getJSONArray("er_tripsyncconfig");
        rows.removeIf(r -> number.equals(((JSONObject) r).getString("number")));
        rows.add(new JSONObject().fluentPut("id", rows.size() + 10).fluentPut("number", number).fluentPut("value", value));
    }

    /**
     * A minimal flight order with id 9001 and order number P-1; its takeoff time decides which
     * trip entry it matches.
     */
    private static JSONObject order(String takeoff) {
        return new JSONObject().fluentPut("_entity", "er_planebill").fluentPut("id", 9001).fluentPut("ordernum", "P-1")
                .fluentPut("takeofftime", takeoff);
    }

    @Test
    void flightPassengersWithRanks() throws Exception {
        JSONArray list = Runner.run(RunFiles.load("j08-req-passengers.json")).getJSONArray("result");
        // E1001 travels on both entries and is listed once; rank mode 3 gives company number + level.
        assertEquals(2, list.size());
        assertEquals("E1001", list.getJSONObject(0).getString("EID"));
        assertEquals("C01经理", list.getJSONObject(0).getString("RankName"));
        assertEquals("C01普通员工", list.getJSONObject(1).getString("RankName"));
    }

    @Test
    void cityIdsInterleaveEndpointsAndAppendPassWay() throws Exception {
        JSONObject input = RunFiles.load("j08-req-passengers.json");
        // With the departure field the ids keep entry order, 11,12,13.
        args(input).put("billfield", "tripentry.from.id");
        assertEquals("11,12,13", run(input, "getCIdStrByBill").getString("result"));
        // Destination field: from/to interleaved, then the first city moved to the end.
        args(input).put("billfield", "tripentry.to.id");
        assertEquals("12,11,13", run(input, "getCIdStrByBill").getString("result"));
        // Turning this setting off drops 13, the pass-way city appended at the end.
        config(input, "ctrip_PassWay_Push", "false");
        assertEquals("12,11", run(input, "getCIdStrByBill").getString("result"));

        // 12 comes back as is, while 99, which is none of the bill's cities, gives an empty
        // string.
        args(input).put("billValue", 12);
        assertEquals("12", run(input, "getCIds").getString("result"));
        args(input).put("billValue", 99);
        assertEquals("", run(input, "getCIds").getString("result"));
    }

    @Test
    void namedPassengerListPassesThroughWithoutEid() throws Exception {
        JSONObject input = RunFiles.load("j08-req-passengers.json");
        // With air people control "0" the list at jsonfield is returned as given, so each
        // passenger has only Name and RankName and no EID.
        input.getJSONObject("data").getJSONArray("er_tripcontrolsetting").getJSONObject(0).put("domairtrippeoplectrl", "0");
        args(input).put("jsonfield", "FlightEndorsementDetails.[0].PassengerList");
        JSONArray list = run(input, "returnTripBizPassengerList").getJSONArray("result");
        assertEquals(2, list.size());
        assertEquals(new HashSet<>(Arrays.asList("Name", "RankName")), list.getJSONObject(0).keySet());
    }

    @Test
    void controlSettingsDecideSkipValuesAndPassengerLists() throws Exception {
        JSONObject input = RunFiles.load("j08-req-passengers.json");
        // Hotel people control "2": star, room count and passengers checked, then 16 added back.
        assertEquals(16377, run(input, "getHSkipFields").getIntValue("result"));
        assertEquals(64987, run(input, "getFSkipFields").getIntValue("result"));
        assertEquals(8, run(input, "getRoomCount").getIntValue("result"));
        // Under the loaded settings the car passenger list is null.
        assertNull(run(input, "getCPassengerList").get("result"));

        JSONObject setting = input.getJSONObject("data").getJSONArray("er_tripcontrolsetting").getJSONObject(0);
        setting.put("domairtrippeoplectrl", "0");
        JSONObject named = run(input, "getFPassengerList").getJSONArray("result").getJSONObject(0);
        assertEquals(new HashSet<>(Arrays.asList("Name", "RankName")), named.keySet());

        // With server DIDI the hotel skip value drops by 10, to 16367, and the flight list holds
        // both passengers again.
        setting.put("server", "DIDI");
        assertEquals("16367", run(input, "getHSkipFields").getString("result"));
        assertEquals(2, run(input, "getFPassengerList").getJSONArray("result").size());

        // A bill without company gives the default and marks the sync log B.
        JSONObject bill = args(input).getJSONObject("bill");
        bill.remove("company");
        bill.put("billno", "TR-NO-COMPANY");
        Map<String, Object> params = new HashMap<>();
        // The fieldmap from the JSON arguments is turned into an entity, so the direct call sees
        // the same mapping the Runner calls used.
        params.put("fieldmap", Runner.toObject("er_tripsync_fieldmap", args(input).getJSONObject("params").getJSONObject("fieldmap")));
        Map<String, Object> map = new HashMap<>();
        map.put("bill", Runner.toObject("er_tripreqbill", bill));
        map.put("params", params);
        TripSyncLogParam log = new TripSyncLogParam();
        assertEquals("16367", ReqBillPlugin.getInstance().getHSkipFields(map, log));
        assertEquals("B", log.getStatus());
    }

    @Test
    void datesAreEarliestAndLatestOfTheField() throws Exception {
        JSONObject input = RunFiles.load("j08-req-passengers.json");
        // The start time is the earliest startdate over the entries; the long end time is the
        // latest enddate followed by 23:59:59.
        args(input).put("billfield", "tripentry.startdate");
        assertEquals("2026-03-02", run(input, "getStartTime").getString("result"));
        args(input).put("billfield", "tripentry.enddate");
        assertEquals("2026-03-06 23:59:59", run(input, "getLongEndTime").getString("result"));
    }

    @Test
    void costCenterFromApplyBillJsonValueOrSettleDept() throws Exception {
        JSONObject input = RunFiles.load("j08-req-passengers.json");
        JSONObject order = order("2026-03-05 10:00:00")
                .fluentPut("expcommitdepnum", new JSONObject().fluentPut("_entity", "bos_org").fluentPut("id", 100011));
        // The order carries only its settle department, org 100011, which resolves to cost center
        // 5001.
        args(input).put("dynamicObject", order);
        assertEquals(5001L, run(input, "getReqCostcenter").getLongValue("result"));
        // The order's trip on its request (entry 502, by takeoff date) names its own cost center.
        order.put("oabillnum", "TR-001");
        assertEquals(5002L, run(input, "getReqCostcenter").getLongValue("result"));

        order.remove("oabillnum");
        // A JSON value gives its stdCostcenterId directly; a plain string is matched as a cost
        // center code, CC-02 giving 5002, and an unknown code gives 0.
        args(input).put("jsonvalue", "{\"stdCostcenterId\": 5003}");
        assertEquals(5003L, run(input, "getReqCostcenter").getLongValue("result"));
        args(input).put("jsonvalue", "CC-02");
        assertEquals(5002L, run(input, "getReqCostcenter").getLongValue("result"));
        args(input).put("jsonvalue", "CC-99");
        assertEquals(0L, run(input, "getReqCostcenter").getLongValue("result"));
    }

    @Test
    void employeeNumbersAndHotelStandardWithoutBill() throws Exception {
        JSONObject input = RunFiles.load("j08-req-passengers.json");
        assertEquals(new HashSet<>(Arrays.asList("E1001", "E1002", "E1003")),
                new HashSet<>(Arrays.asList(run(input, "getEmployeeID").getString("result").split(","))));

        Map<String, Object> params = new HashMap<>();
        // No bill 7999 is loaded, so the hotel standard is null and the log records the reason.
        params.put("billId", 7999L);
        Map<String, Object> map = new HashMap<>();
        map.put("params", params);
        TripSyncLogParam log = new TripSyncLogParam();
        log.setTraceid("trace-std");
        assertNull(ReqBillPlugin.getInstance().getHotelStd(map, log));
        assertEquals("B", log.getStatus());
        assertEquals("applybill is null", log.getMessage());
    }

    @Test
    void tripIdOfOrderFoundByDateAndWrittenBack() throws Exception {
        JSONObject input = RunFiles.load("j08-req-passengers.json");
        JSONObject bill = args(input).getJSONObject("bill");
        JSONObject call = input.getJSONObject("call");
        call.put("method", "getOrInitTripId");
        // The arguments are the order, its entity name and the request bill; the order's takeoff
        // date falls in trip entry 502, whose id is returned and also written onto the order's
        // tripid.
        call.put("args", new JSONArray(Arrays.asList(order("2026-03-05 10:00:00"), "er_planebill", bill)));
        JSONObject out = Runner.run(input);
        assertEquals(502L, out.getLongValue("result"));
        assertEquals(502L, out.getJSONArray("args").getJSONObject(0).getLongValue("tripid"));

        // An order that already has a tripid returns it unchanged, here the string "501".
        call.getJSONArray("args").getJSONObject(0).put("tripid", "501");
        assertEquals("501", Runner.run(input).getString("result"));
        // A later takeoff date that matches no trip entry gives a null result.
        call.getJSONArray("args").set(0, order("2026-04-01 10:00:00"));
        assertNull(Runner.run(input).get("result"));
    }
}
