/*
 * Tests how travel requests are pushed to a supplier. One case file is run, through
 * RecordingServer when the outgoing requests matter, and each push is read back from the
 * requestdata its sync log saved. A normal run pushes each bill and then makes one update call.
 * The cases cover an added return leg, merging all cities into one trip when dtrip_to_citys is
 * "1", and a refused push.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RecordingServer;
import kd.fi.er.RunFiles;

class DtripSyncReqInvokeTest {

    /** The trips sent for the n-th pushed bill, read from its sync log. */
    private static JSONArray trips(JSONObject out, int n) {
        // travel_detail is itself serialized JSON, so it is parsed a second time before its
        // "trips" are read.
        JSONObject request = JSON.parseObject(out.getJSONObject("saved").getJSONArray("er_tripsynclog")
                .getJSONObject(n).getString("requestdata"));
        return JSON.parseObject(request.getString("travel_detail")).getJSONArray("trips");
    }

    @Test
    void pushesTheBillsWithAReturnLegAndThenCallsTheUpdate() throws Exception {
        List<String[]> requests = new ArrayList<>();
        JSONObject out = RecordingServer.run(RunFiles.load("j07-didi-sync-req.json"), requests);
        assertEquals("A", out.getJSONObject("result").getString("status"));
        // 上海→北京→广州 gets 广州→上海 on the last end date; 北京→上海→北京 already ends where it began.
        JSONArray first = trips(out, 0);
        // The added return leg is the third trip, after the bill's own two legs.
        assertEquals(3, first.size());
        JSONObject back = first.getJSONObject(2);
        assertEquals("广州", back.getString("departure_city"));
        assertEquals("上海", back.getString("destination_city"));
        assertEquals("4", back.getString("destination_city_id"));
        assertEquals("2026-03-06", back.getString("start_date"));
        // The second bill already ends where it began, so it keeps its two legs.
        assertEquals(2, trips(out, 1).size());
        // Two pushes, then one update call flagged updateflag.
        assertEquals(3, requests.size());
        assertEquals("/didi/D_SyncReqInter_Update", requests.get(2)[0]);
        assertTrue(JSON.parseObject(requests.get(2)[1]).getBooleanValue("updateflag"));
    }

    @Test
    void lightControlMergesAllCitiesIntoOneTrip() throws Exception {
        JSONObject input = RunFiles.load("j07-didi-sync-req.json");
        // Replacing the whole config list leaves dtrip_to_citys "1" as the only setting.
        input.getJSONObject("data").put("er_tripsyncconfig",
                JSON.parseArray("[{\"id\": 1, \"number\": \"dtrip_to_citys\", \"value\": \"1\"}]"));
        // A city with no er_city record is left out of to_citys.
        input.getJSONObject("data").getJSONArray("er_tripreqbill").getJSONObject(1).getJSONArray("tripentry")
                .getJSONObject(1).put("to", JSON.parseObject("{\"_entity\": \"er_city\", \"id\": 99}"));
        JSONObject out = Runner.run(input);
        JSONArray first = trips(out, 0);
        assertEquals(1, first.size());
        JSONObject trip = first.getJSONObject(0);
        assertEquals("上海", trip.getString("departure_city"));
        assertEquals(4, trip.getIntValue("departure_city_id"));
        // The merged trip departs from the first city, and to_citys lists the first bill's cities
        // in travel order, starting with the departure city.
        assertEquals("1,2", trip.getString("trip_type"));
        assertEquals(JSON.parseArray("[{\"id\":4,\"name\":\"上海市\"},{\"id\":1,\"name\":\"北京市\"},{\"id\":25,\"name\":\"广州市\"}]"),
                trip.getJSONArray("to_citys"));
        // Each bill is mapped before it is pushed, so the second push has only its own cities.
        JSONObject second = trips(out, 1).getJSONObject(0);
        assertEquals("北京", second.getString("departure_city"));
        assertEquals(JSON.parseArray("[{\"id\":1,\"name\":\"北京市\"},{\"id\":4,\"name\":\"上海市\"}]"),
                second.getJSONArray("to_citys"));
    }

    @Test
    void aRefusedPushIsLoggedWithDidisMessage() throws Exception {
        JSONObject input = RunFiles.load("j07-didi-sync-req.json");
        input.getJSONObject("serve").put("/didi/D_SyncReqInter", "{\"errno\": 50001, \"errmsg\": \"出差人不存在\"}");
        JSONObject out = Runner.run(input);
        assertEquals("B", out.getJSONObject("result").getString("status"));
        assertEquals("出差人不存在", out.getJSONObject("result").getString("message"));
    }
}
