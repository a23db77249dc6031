/*
 * Tests the AI agent licence check and the seat count reported for the agent's licence group,
 * using JSON run files in which the licence service refuses. The seat tests read each reported
 * count from the events and the stored count from the saved er_stdconfig rows.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

/** The AI agent's licence and its seat count; the licence service refuses. */
class ErAIUtilsLicenceTest {

    @Test
    void theAgentIsNotLicensedWhenTheLicenceServiceRefuses() throws Exception {
        JSONObject result = Runner.run(RunFiles.load("j62-ai-licence.json")).getJSONObject("result");
        assertFalse(result.getBoolean("hasLicense"));
    }

    @Test
    void aRefusedSeatReportIsTriedThreeTimesEachWithTheStoredCountPlusOne() throws Exception {
        // The three refused reports carry counts 5, 6 and 7 under the group id key, one more each
        // try, and the last count, 7, is saved back.
        JSONObject out = Runner.run(RunFiles.load("j63-licence-seat.json"));
        JSONArray events = out.getJSONArray("events");
        assertEquals(3, events.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(5 + i, events.getJSONObject(i).getJSONObject("groupIdAndCount").getIntValue("2239349556380863488"));
            assertFalse(events.getJSONObject(i).getBoolean("accepted"));
        }
        JSONObject seats = out.getJSONObject("saved").getJSONArray("er_stdconfig").getJSONObject(0);
        assertEquals("7", seats.getString("value"));
    }

    @Test
    void withoutAStoredCountTheFirstSeatIsWrittenToTheConfigTable() throws Exception {
        JSONObject input = RunFiles.load("j63-licence-seat.json");
        // With the stored count row removed, doWritebackLicGroupAssignCount returns false. It
        // still saves one new config row, keyed ERAI followed by the group id, with value 1.
        input.getJSONObject("data").getJSONArray("er_stdconfig").remove(1);
        input.getJSONObject("call").put("method", "doWritebackLicGroupAssignCount");
        JSONObject out = Runner.run(input);
        assertEquals(false, out.getBoolean("result"));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("er_stdconfig");
        assertEquals(1, saved.size());
        assertEquals("ERAI2239349556380863488", saved.getJSONObject(0).getString("key"));
        assertEquals("1", saved.getJSONObject(0).getString("value"));
    }
}
