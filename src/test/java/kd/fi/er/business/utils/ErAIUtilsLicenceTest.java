package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

/** The AI agent's licence (J62) and its seat count (J63); the licence service refuses. */
class ErAIUtilsLicenceTest {

    @Test
    void theAgentIsNotLicensedWhenTheLicenceServiceRefuses() throws Exception {
        JSONObject result = Runner.run(RunFiles.load("j62-ai-licence.json")).getJSONObject("result");
        assertFalse(result.getBoolean("hasLicense"));
    }

    @Test
    void aRefusedSeatReportIsTriedThreeTimesWithTheStoredCountPlusOne() throws Exception {
        JSONArray events = Runner.run(RunFiles.load("j63-licence-seat.json")).getJSONArray("events");
        assertEquals(3, events.size());
        for (Object e : events) {
            assertEquals(5, ((JSONObject) e).getJSONObject("groupIdAndCount").getIntValue("2239349556380863488"));
            assertFalse(((JSONObject) e).getBoolean("accepted"));
        }
    }

    @Test
    void withoutAStoredCountTheFirstSeatIsWrittenToTheConfigTable() throws Exception {
        JSONObject input = RunFiles.load("j63-licence-seat.json");
        input.getJSONObject("data").getJSONArray("er_stdconfig").remove(1);
        input.getJSONObject("call").put("method", "doWritebackLicGroupAssignCount");
        assertEquals(false, Runner.run(input).getBoolean("result"));
        List<String> rows = DB.query(DBRoute.of("er"), "select fkey, fvalue from t_er_stdconfig", rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString(1) + "=" + rs.getString(2));
            }
            return out;
        });
        assertEquals(java.util.Collections.singletonList("ERAI2239349556380863488=1"), rows);
    }
}
