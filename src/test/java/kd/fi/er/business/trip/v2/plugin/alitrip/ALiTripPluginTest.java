/*
 * Tests the ALi supplier plugin. Token cases run the token fetch through Runner, and withModule
 * swaps the supplier's served answer for one data module so token and expire values can vary. The
 * mapping case calls the plugin directly with a map holding a bill object, billValue and params.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ALiTripPluginTest {

    /** The run file with the ALi supplier answering the given module. */
    private static JSONObject withModule(String module) throws Exception {
        JSONObject input = RunFiles.load("j10-ali-token.json");
        input.getJSONObject("serve").put("/ali/er_biz_info",
                "{\"success\": true, \"data\": [{\"module\": " + module + "}]}");
        return input;
    }

    @Test
    void fetchesTheTokenFromTheSupplier() throws Exception {
        assertEquals("tk-ali-001", Runner.run(RunFiles.load("j10-ali-token.json")).getString("result"));
        // Cached: with the supplier's server gone, the same app key still gets the token.
        assertEquals("tk-ali-001", ALiTripPlugin.getCacheToken("ak-1"));
    }

    @Test
    void onlyATokenWithAUsableExpireIsReturned() throws Exception {
        // An expire of 90000 is accepted.
        assertEquals("tk-2", Runner.run(withModule("{\"token\": \"tk-2\", \"expire\": 90000}")).getString("result"));
        // An expire of 500 gives null, so the lower bound lies between 500 and 90000.
        assertNull(Runner.run(withModule("{\"token\": \"tk-3\", \"expire\": 500}")).getString("result"));
        // A token without an expire is also refused.
        assertNull(Runner.run(withModule("{\"token\": \"tk-4\"}")).getString("result"));
        JSONObject refused = RunFiles.load("j10-ali-token.json");
        // An answer with success false gives null.
        refused.getJSONObject("serve").put("/ali/er_biz_info", "{\"success\": false}");
        assertNull(Runner.run(refused).getString("result"));
        // A disabled supplier is not called.
        JSONObject disabled = RunFiles.load("j10-ali-token.json");
        // Enable "0" on the supplier row gives null before any request.
        disabled.getJSONObject("data").getJSONArray("er_biz_info").getJSONObject(0).put("enable", "0");
        assertNull(Runner.run(disabled).getString("result"));
    }

    @Test
    void mappingValuesFromTheBill() {
        ALiTripPlugin plugin = new ALiTripPlugin();
        Map<String, Object> map = new HashMap<>();
        // The first entry goes from SHA to an empty code; the second has only a destination, PEK;
        // E1 travels on both.
        map.put("bill", Runner.toObject("er_tripreqbill", JSON.parseObject("{\"tripentry\": ["
                + "{\"from\": {\"_entity\": \"bd_admindivision\", \"areacode\": \"SHA\"}, \"to\": {\"_entity\": \"bd_admindivision\", \"areacode\": \"\"},"
                + " \"travelers\": [{\"fbasedataid\": {\"_entity\": \"bos_user\", \"number\": \"E1\"}}]},"
                + "{\"to\": {\"_entity\": \"bd_admindivision\", \"areacode\": \"PEK\"},"
                + " \"travelers\": [{\"fbasedataid\": {\"_entity\": \"bos_user\", \"number\": \"E1\"}}]}]}")));
        // The empty area code is skipped and the codes are joined with a full-width comma.
        assertEquals("SHA，PEK", plugin.getTripCityCodeStr(map, null));
        // E1 appears on both entries but is listed once.
        assertEquals("[{\"user_id\":\"E1\"}]", JSON.toJSONString(plugin.getTravelerList(map, null)));
        map.put("billValue", "100");
        // BillValue "100" gives a cost center of 0L.
        assertEquals(0L, plugin.getCostCenter(map, null));
        map.put("params", JSON.parseObject("{\"billnum\": \"A$B\", \"king_dee_corp_id\": 7}"));
        // The billnum "A$B" is split on "$" into two parts.
        assertArrayEquals(new String[]{"A", "B"}, (String[]) plugin.getBillnum(map, null));
        // The numeric corp id 7 comes back as the text "7".
        assertEquals("7", plugin.getSettleMain(map, null));
    }
}
