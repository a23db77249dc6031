/*
 * Checks a travel-sync plugin's value converters, either through Runner, which runs a JSON case
 * file and returns the call's outcome under "result", or by direct calls with a hand-built map.
 * The position-level cases edit one loaded input in place, so each assertion depends on the user
 * id and setting value left by the step before it.
 */
package kd.fi.er.business.trip.v2.plugin.cxtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class CXTripPluginTest {

    private static String levelName(JSONObject input) throws Exception {
        return Runner.run(input).getString("result");
    }

    @Test
    void positionLevelFollowsTheChengxiSetting() throws Exception {
        assertEquals("C01-三级", levelName(RunFiles.load("j11-cx-position-level.json")));
    }

    @Test
    void positionLevelModesAndMissingLevels() throws Exception {
        JSONObject input = RunFiles.load("j11-cx-position-level.json");
        // The user is the first call argument's "bill"; changing its id changes which user's level
        // the run resolves.
        JSONObject user = input.getJSONObject("call").getJSONArray("args").getJSONObject(0).getJSONObject("bill");
        JSONObject setting = input.getJSONObject("data").getJSONArray("er_tripsyncconfig").getJSONObject(0);
        user.put("id", 1002);
        assertEquals("C01-四级", levelName(input));
        user.put("id", 1003);
        assertEquals("C01-普通员工", levelName(input));
        // With user 1003, mode 4 drops the company prefix and mode 1 gives an empty string.
        setting.put("value", "4");
        assertEquals("普通员工", levelName(input));
        setting.put("value", "1");
        assertEquals("", levelName(input));
        // An empty setting falls back to mode 2: the level only.
        user.put("id", 1001);
        setting.put("value", "");
        assertEquals("三级", levelName(input));
    }

    @Test
    void converters() {
        // The sequence assertions expect a fresh count starting at 1, so the store and request
        // context are reset before the plugin is built.
        MemStore.reset();
        RequestContext.set(new RequestContext());
        CXTripPlugin plugin = new CXTripPlugin();
        Map<String, Object> map = new HashMap<>();
        map.put("params", new HashMap<String, Object>());
        assertEquals(1, plugin.getSequence(map, null));
        assertEquals(2, plugin.getSequence(map, null));
        assertEquals(3, plugin.getSequence(map, null));

        // A hyphenated value gives the part before the hyphen as country code and itself as parent
        // id; without a hyphen there is no country code.
        map.put("billValue", "CN-Shanghai");
        assertEquals("CN", plugin.getCXCountryCode(map, null));
        assertEquals("CN-Shanghai", plugin.getParentId(map, null));
        map.put("billValue", "CN");
        assertNull(plugin.getCXCountryCode(map, null));

        // With an empty value the parent id comes from the bill's org: 100000 gives "0" and 100001
        // gives an empty string.
        map.put("billValue", "");
        map.put("bill", Runner.toObject("bos_adminorg", JSONObject.parseObject("{\"org\": {\"_entity\": \"bos_org\", \"id\": 100000}}")));
        assertEquals("0", plugin.getParentId(map, null));
        map.put("bill", Runner.toObject("bos_adminorg", JSONObject.parseObject("{\"org\": {\"_entity\": \"bos_org\", \"id\": 100001}}")));
        assertEquals("", plugin.getParentId(map, null));
    }
}
