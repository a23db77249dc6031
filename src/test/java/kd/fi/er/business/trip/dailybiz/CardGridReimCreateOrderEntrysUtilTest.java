/*
 * Runs the card-grid order-row builder through Runner on a run file and reads what the call left
 * in its arguments: args index 3 holds the built order rows, args index 2 the expense entry line,
 * args index 0 the bill head, and "result" the list or group map returned. Most tests load a fresh
 * copy of the run file and change company parameters, exchange rates, order currency or the
 * applier before running. This lets each case show how the order selection alters the rows and the
 * rolled-up totals.
 */
package kd.fi.er.business.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class CardGridReimCreateOrderEntrysUtilTest {

    /** The order numbers of the rows the call built. */
    private static List<String> rows(JSONObject out) {
        // Checking the error first makes a failed run show up as an assertion here, not as a null
        // pointer while reading args.
        assertNull(out.get("error"));
        List<String> nums = new ArrayList<>();
        // The rows are read back from the argument list after the run, so the call fills the list
        // it was given.
        for (Object r : out.getJSONArray("args").getJSONArray(3)) {
            nums.add(((JSONObject) r).getString("ordernumber"));
        }
        return nums;
    }

    private static JSONObject entry(JSONObject out) {
        return out.getJSONArray("args").getJSONObject(2);
    }

    private static JSONObject params(JSONObject input) {
        // Company parameters sit under the key "100"; editing them before Runner.run changes what
        // the call sees.
        return input.getJSONObject("parameters").getJSONObject("100");
    }

    @Test
    void buildsOneRowPerUsedOrderAndRollsTheTotalsUp() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j93-card-grid-order-rows.json"));
        // List equality also checks order, so P-11 must come before T-11.
        assertEquals(Arrays.asList("P-11", "T-11"), rows(out));
        JSONObject plane = out.getJSONArray("args").getJSONArray(3).getJSONObject(0);
        assertEquals("已出票", plane.getString("orderstatusstr"));
        // compareTo is used because BigDecimal.equals also compares scale, so 89.48 and 89.480
        // would differ.
        assertEquals(0, new BigDecimal("89.48").compareTo(plane.getBigDecimal("orderdeductibletax")));
        JSONObject entry = entry(out);
        // Gross 1643 minus tax 89.48 gives the no-tax amount 1553.52; the tax equals the plane
        // row's deductible tax, so it is summed up from the rows.
        assertEquals(0, new BigDecimal("1643").compareTo(entry.getBigDecimal("orientryamount")));
        assertEquals(0, new BigDecimal("89.48").compareTo(entry.getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("1553.52").compareTo(entry.getBigDecimal("notaxamount")));
        assertEquals("TE-41", entry.getJSONObject("expenseitem").getString("number"));
        // Order numbers are joined with a comma, in row order.
        assertEquals("P-11,T-11", entry.getString("ordernums_tag"));
        assertEquals(2, entry.getIntValue("trip2travelerscount"));
        assertEquals("2", entry.getString("settlementtype"));
        // The head's month-settle amount carries the same 1643 as the entry line.
        assertEquals(0, new BigDecimal("1643").compareTo(out.getJSONArray("args").getJSONObject(0).getBigDecimal("monthsettleamount")));
    }

    @Test
    void companyParametersDecideWhichOrdersArePulled() throws Exception {
        // Only the applier's own orders, when both own-order parameters are on.
        JSONObject input = RunFiles.load("j93-card-grid-order-rows.json");
        // With both parameters at 1, T-11 drops out and only P-11 is built.
        params(input).put("applicantownorder", 1);
        params(input).put("reqbilltoreimbursecount", 1);
        assertEquals(Arrays.asList("P-11"), rows(Runner.run(input)));

        // Plane, train and hotel orders are off: nothing is built and the line keeps its amounts.
        input = RunFiles.load("j93-card-grid-order-rows.json");
        params(input).put("ordertripreimburse", 0);
        JSONObject out = Runner.run(input);
        // No rows means an empty result list, settlement type "1" instead of "2", and no original
        // amount on the line.
        assertEquals(0, out.getJSONArray("result").size());
        assertEquals("1", entry(out).getString("settlementtype"));
        assertNull(entry(out).get("orientryamount"));

        // Order amounts in another currency are converted at the cost company's rate for the local totals.
        input = RunFiles.load("j93-card-grid-order-rows.json");
        // One rate row at 7.1 is added so that a currency id 2 order can be converted.
        input.getJSONObject("data").put("bd_exrate_tree", JSONArray.parseArray("[{\"id\": 1, \"orgcur\": 2, \"cur\": 1,"
                + " \"excval\": 7.1, \"effdt\": \"2026-01-01\"}]"));
        // args index 4 holds the candidate orders; only the first order's currency is switched.
        JSONArray orders = input.getJSONObject("call").getJSONArray("args").getJSONArray(4);
        orders.getJSONObject(0).getJSONObject("currency").put("id", 2);
        out = Runner.run(input);
        assertEquals(0, new BigDecimal("1643").compareTo(entry(out).getBigDecimal("orientryamount")));
        // The original total stays 1643 while the local total is 1643 × 7.1 = 11665.30.
        assertEquals(0, new BigDecimal("11665.30").compareTo(entry(out).getBigDecimal("entryamount")));
    }

    @Test
    void groupsOrdersByTypeDateAndPickup() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j93-group-orders.json"));
        // A TreeMap sorts the groups by key text, so the expected string does not depend on the
        // result map's order.
        Map<String, String> groups = new TreeMap<>();
        // The groups' keys are printed as objects.
        for (Map.Entry<?, ?> g : ((Map<?, ?>) out.get("result")).entrySet()) {
            List<String> nums = new ArrayList<>();
            for (Object o : (JSONArray) g.getValue()) {
                nums.add(((JSONObject) o).getString("ordernum"));
            }
            JSONObject key = (JSONObject) g.getKey();
            // A group without a daily-control date gives an empty string, which shows as "false/"
            // or "true/".
            groups.put(key.getBoolean("stationOrder") + "/" + key.getString("dateIfDailyCtrl"), nums.toString());
        }
        // V-1 goes to the airport; P-22 has no business type and is left out.
        assertEquals("{false/=[P-21], false/2026-03-10=[V-2], false/2026-03-11=[V-3], true/=[V-1]}", groups.toString());
    }

    @Test
    void noOwnOrderOfTheApplierBuildsNothing() throws Exception {
        JSONObject input = RunFiles.load("j93-card-grid-order-rows.json");
        params(input).put("applicantownorder", 1);
        params(input).put("reqbilltoreimbursecount", 1);
        // Id 2999 is set as the applier, so with own-order filtering on, no order qualifies.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).getJSONObject("applier").put("id", 2999);
        JSONObject out = Runner.run(input);
        // An empty row list still comes with no error, and the result list is empty too.
        assertEquals(new ArrayList<>(), rows(out));
        assertEquals(0, out.getJSONArray("result").size());
    }
}
