/*
 * Tests the traveler utilities through fixtures run by Runner. The F7 lookup tests read the
 * filters and custom parameters of the first event emitted. They then change the company
 * parameters stored under org 100001 to move between candidate ranges. Other cases count planned
 * trip days under different config and bill kinds, reset travelers on a bill, and decide whether a
 * company change resets travelers.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class TripBillTravelerUtilsTest {

    /**
     * The lookup records its setup as the first event, which holds the filter strings and
     * customParams.
     */
    private static JSONObject f7(JSONObject input) throws Exception {
        return Runner.run(input).getJSONArray("events").getJSONObject(0);
    }

    /**
     * The parameters are keyed by company id, and 100001 is the company the fixture uses.
     */
    private static JSONObject companyParams(JSONObject input) {
        return input.getJSONObject("parameters").getJSONObject("100001");
    }

    @Test
    void lookupOffersLinkedTravelersWithinTheCompany() throws Exception {
        JSONObject e = f7(RunFiles.load("j109-traveler-f7.json"));
        // The linked travelers 7 and 8 are offered, and the candidates are limited to enabled
        // people in departments 100001, 100011 and 100012.
        assertEquals(Arrays.asList("id in [7, 8]", "entryentity.dpt.id in [100001, 100011, 100012] and (enable = true)"),
                e.getJSONArray("filters").toJavaList(String.class));
        assertEquals(JSON.parseObject("{\"initOrgId\":100001,\"initRootOrgId\":100001,\"isIncludeAllSub\":true}"),
                e.getJSONObject("customParams"));
    }

    @Test
    void rangeParameterPicksTheCandidatePool() throws Exception {
        JSONObject input = RunFiles.load("j109-traveler-f7.json");
        // With travelersrelationtripreq false, the id filter disappears and only the department
        // filter is left.
        companyParams(input).put("travelersrelationtripreq", false);
        JSONObject e = f7(input);
        assertEquals(Arrays.asList("entryentity.dpt.id in [100001, 100011, 100012] and (enable = true)"),
                e.getJSONArray("filters").toJavaList(String.class));

        // Range 0 narrows to the single department 100011 and moves initOrgId to it.
        companyParams(input).put("multravelersrange", 0);
        e = f7(input);
        assertEquals(Arrays.asList("entryentity.dpt.id = 100011 and (enable = true)"),
                e.getJSONArray("filters").toJavaList(String.class));
        assertEquals(100011L, e.getJSONObject("customParams").getLongValue("initOrgId"));

        // Range 2 widens the list to include 100000 and 100002 and drops initOrgId.
        companyParams(input).put("multravelersrange", 2);
        e = f7(input);
        assertEquals(Arrays.asList("entryentity.dpt.id in [100000, 100001, 100011, 100012, 100002] and (enable = true)"),
                e.getJSONArray("filters").toJavaList(String.class));
        assertEquals(false, e.getJSONObject("customParams").containsKey("initOrgId"));
    }

    @Test
    void planDaysCountOverlapsOnceAndSkipCancelledLegs() throws Exception {
        assertEquals(9, Runner.run(RunFiles.load("j109-plan-days.json")).getIntValue("result"));

        // Without the distinct switch, only legs joined end to start are merged: 5 + 5 + 1.
        JSONObject input = RunFiles.load("j109-plan-days.json");
        // An empty er_stdconfig list turns off the distinct switch.
        input.getJSONObject("data").put("er_stdconfig", new JSONArray());
        assertEquals(11, Runner.run(input).getIntValue("result"));

        // On a domestic request the cancelled leg (6 days) counts too.
        input = RunFiles.load("j109-plan-days.json");
        // The kinds map is emptied and the entity is set to er_tripreqbill.
        input.put("kinds", new JSONObject());
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).put("_entity", "er_tripreqbill");
        assertEquals(15, Runner.run(input).getIntValue("result"));
    }

    @Test
    void travelersResetToApplierExceptMonthlySettledDetails() throws Exception {
        JSONObject bill = Runner.run(RunFiles.load("j109-default-travelers.json")).getJSONArray("views")
                .getJSONObject(0).getJSONObject("data");
        JSONArray trips = bill.getJSONArray("tripentry");
        // Both trip rows are reset to the single traveler 1001.
        assertEquals("[1001]", ids(trips.getJSONObject(0).getJSONArray("travelers")));
        assertEquals("[1001]", ids(trips.getJSONObject(1).getJSONArray("travelers")));
        JSONArray details = trips.getJSONObject(0).getJSONArray("entryentity");
        assertEquals("[1001]", ids(details.getJSONObject(0).getJSONArray("trip2travelers")));
        // The first detail is reset to 1001, while the second keeps traveler 8.
        assertEquals("[8]", ids(details.getJSONObject(1).getJSONArray("trip2travelers")));
    }

    /**
     * The ids of the travelers' fbasedataid objects are rendered as "[a,b]" with no spaces.
     */
    private static String ids(JSONArray travelers) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < travelers.size(); i++) {
            sb.append(i > 0 ? "," : "").append(travelers.getJSONObject(i).getJSONObject("fbasedataid").getLong("id"));
        }
        return sb.append(']').toString();
    }

    @Test
    void companyChangeResetsTravelersByRange() throws Exception {
        // Each case holds a range, the new company and the expected answer, and the old company is
        // always 100001. Range 0 resets even when the company is unchanged. Range 1 resets only
        // when the company changes, and range 2 gives false even then.
        Object[][] cases = {{0, 100001, true}, {1, 100001, false}, {1, 100002, true}, {2, 100002, false}};
        for (Object[] c : cases) {
            // The input is built inline with no fixture file, and the parameters are keyed by the
            // new company's id.
            JSONObject input = JSON.parseObject("{\"parameters\": {\"" + c[1] + "\": {\"multravelersrange\": " + c[0]
                    + "}}, \"call\": {\"class\": \"kd.fi.er.business.utils.TripBillTravelerUtils\","
                    + " \"method\": \"needRecoverTravels\", \"args\": [100001, " + c[1] + "]}}");
            // On failure, the case array is printed as the assertion message.
            assertEquals(c[2], Runner.run(input).getBoolean("result"), Arrays.toString(c));
        }
    }
}
