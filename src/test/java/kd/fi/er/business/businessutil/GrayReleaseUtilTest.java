/*
 * Checks, through Runner and the j108 fixture, that the gray release check cancels an opening
 * event with a message when the configured flag is present and not true.
 */
package kd.fi.er.business.businessutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class GrayReleaseUtilTest {

    private static JSONObject event(JSONObject input) throws Exception {
        return Runner.run(input).getJSONArray("args").getJSONObject(0);
    }

    @Test
    void falseFlagCancelsOpeningWithMessage() throws Exception {
        JSONObject e = event(RunFiles.load("j108-gray-release.json"));
        assertEquals(true, e.getBoolean("cancel"));
        assertEquals("灰度功能暂不支持使用。", e.getString("cancelMessage"));
    }

    @Test
    void onlyAPresentNonTrueFlagBlocks() throws Exception {
        // Each pair is a config value and the expected cancel. TRUE counts as true regardless of
        // case, yes blocks, and a blank value does not block.
        String[][] cases = {{"TRUE", "false"}, {"yes", "true"}, {"  ", "false"}};
        for (String[] c : cases) {
            JSONObject input = RunFiles.load("j108-gray-release.json");
            input.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", c[0]);
            assertEquals(Boolean.valueOf(c[1]), event(input).getBoolean("cancel"), c[0]);
        }
        JSONObject input = RunFiles.load("j108-gray-release.json");
        // With no config row at all, the event is not cancelled.
        input.getJSONObject("data").getJSONArray("er_stdconfig").remove(0);
        assertEquals(false, event(input).getBoolean("cancel"));
    }
}
