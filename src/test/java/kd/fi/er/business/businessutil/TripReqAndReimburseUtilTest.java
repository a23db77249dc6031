/*
 * Tests the trip requisition and reimbursement utilities: building a route string per bill,
 * sorting and renumbering trip entries, and rebasing icon URLs. The route and sort cases run
 * through Runner on j106 fixtures. The icon case calls the static method directly, using the
 * client context path of the current request.
 */
package kd.fi.er.business.businessutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripReqAndReimburseUtilTest {

    @Test
    void routesSkipRepeatedAndCancelledCities() throws Exception {
        // The result maps each bill id to its route. Bill 12 shows that a city may recur when it
        // is not adjacent to itself.
        JSONObject result = Runner.run(RunFiles.load("j106-to-city.json")).getJSONObject("result");
        assertEquals("北京-上海-广州", result.getString("11"));
        assertEquals("成都-上海-成都", result.getString("12"));
        assertEquals(2, result.size());

        // Only international requests drop cancelled legs.
        JSONObject input = RunFiles.load("j106-to-city.json");
        JSONObject data = input.getJSONObject("data");
        // Moving the fixture rows under er_tripreqbill and passing that entity name switches the
        // run to domestic requests. There, cancelled legs stay in the route and bill 13 gains an
        // entry.
        data.put("er_tripreqbill", data.remove("er_tripreqbill_inter"));
        input.getJSONObject("call").getJSONArray("args").set(0, "er_tripreqbill");
        result = Runner.run(input).getJSONObject("result");
        assertEquals("北京-上海-广州-深圳", result.getString("11"));
        assertEquals("北京-深圳", result.getString("13"));
    }

    @Test
    void sortsByFirstTravelerThenDateAndRenumbers() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j106-sort-trip-entries.json"));
        JSONArray rows = out.getJSONArray("views").getJSONObject(0).getJSONObject("data").getJSONArray("tripentry");
        List<String> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Rows are renumbered by their sorted position, starting at 1.
            assertEquals(i + 1, row.getIntValue("seq"));
            JSONArray travelers = row.getJSONArray("travelers");
            // Rows without travelers are keyed as -, and rows without a start date are keyed by
            // their end date.
            order.add((travelers.isEmpty() ? "-" : travelers.getJSONObject(0).getJSONObject("fbasedataid").getString("name"))
                    + "@" + (row.containsKey("startdate") ? row.getString("startdate") : row.getString("enddate")));
        }
        // Rows group by first traveler and sort by date within each traveler, and the row without
        // travelers ends up last.
        assertEquals(java.util.Arrays.asList("李四@2026-02-27", "王五@2026-02-20", "王五@2026-03-02",
                "张三@2026-03-01", "-@2026-03-05"), order);
    }

    @Test
    void iconUrlsAreRebasedWithOneSlash() {
        // The first case passes a path already prefixed with the client context path. The prefix
        // is dropped, and the rest is joined onto the base with exactly one slash.
        String base = kd.bos.context.RequestContext.get().getClientFullContextPath();
        assertEquals("https://cdn.example/img/a.png", TripReqAndReimburseUtil.getTripItemIcon("https://cdn.example/", base + "img/a.png"));
        assertEquals("https://cdn.example/img/a.png", TripReqAndReimburseUtil.getTripItemIcon("https://cdn.example/", "/img/a.png"));
        assertEquals("https://cdn.example/img/a.png", TripReqAndReimburseUtil.getTripItemIcon("https://cdn.example", "img/a.png"));
        assertEquals("https://cdn.example/img/a.png", TripReqAndReimburseUtil.getTripItemIcon("https://cdn.example", "/img/a.png"));
        // A null icon path gives null.
        assertNull(TripReqAndReimburseUtil.getTripItemIcon("https://cdn.example", null));
    }
}
