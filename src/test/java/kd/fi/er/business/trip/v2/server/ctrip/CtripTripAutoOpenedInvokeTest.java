/*
 * Tests automatic account opening with a supplier. One case file is run, its "serve" section
 * supplying the fake reply for the open path, and the test reads what the run saved: the supplier
 * record (er_biz_info), the corporate account setting and the sync log. The cases cover a
 * successful opening, a reply without an AppKey, a reply with an error code, a disabled supplier,
 * and reuse of an existing account setting. Each case loads a fresh copy of the file, so no edits
 * carry over between them.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RecordingServer;
import kd.fi.er.RunFiles;

class CtripTripAutoOpenedInvokeTest {

    /**
     * Loads the case and swaps in the given reply for the open path; everything else stays as in
     * the file.
     */
    private static JSONObject answering(String response) throws Exception {
        JSONObject input = RunFiles.load("j06-ctrip-auto-open.json");
        input.getJSONObject("serve").put("/ctrip/CT_AutoOpen", response);
        return input;
    }

    /**
     * The first saved sync log, the only row these cases assert on.
     */
    private static JSONObject log(JSONObject out) {
        return out.getJSONObject("saved").getJSONArray("er_tripsynclog").getJSONObject(0);
    }

    @Test
    void opensTheAccountAndWritesTheCorpAccountSetting() throws Exception {
        List<String[]> requests = new ArrayList<>();
        JSONObject out = RecordingServer.run(RunFiles.load("j06-ctrip-auto-open.json"), requests);
        assertEquals("A", out.getJSONObject("result").getString("status"));
        // On success the supplier record takes the reply's AppKey, and setcostorg is saved as 0.
        JSONObject info = out.getJSONObject("saved").getJSONArray("er_biz_info").getJSONObject(0);
        assertEquals("obk_corp_88", info.getString("appkey"));
        assertEquals(0, info.getIntValue("setcostorg"));
        JSONObject setting = out.getJSONObject("saved").getJSONArray("er_corpaccountsetting").getJSONObject(0);
        assertEquals("corp88", setting.getString("number"));
        JSONArray entries = setting.getJSONArray("entryentity");
        assertEquals(1, entries.size());
        assertEquals(101, entries.getJSONObject(0).getIntValue("mainaccountname"));
        assertEquals(100000L, entries.getJSONObject(0).getLongValue("accountrelorg"));
        // The supplier gets the real platform values and a second push config (ConfigType 2); the
        // log keeps them masked.
        JSONObject sent = JSON.parseObject(requests.get(0)[1]);
        assertEquals("/ctrip/CT_AutoOpen", requests.get(0)[0]);
        assertEquals("PF-7781", sent.getString("PlatformId"));
        assertEquals("SN-5521", sent.getString("PlatformSN"));
        assertEquals("2", sent.getJSONArray("CorpPushConfigList").getJSONObject(1).getString("ConfigType"));
        // The stored requestdata is a masked copy: the request actually sent has the real platform
        // values, while the log shows "******".
        JSONObject logged = JSON.parseObject(log(out).getString("requestdata"));
        assertEquals("******", logged.getString("PlatformId"));
        assertEquals("******", logged.getString("PlatformSN"));
        assertEquals("er_trip_autoopen", log(out).getString("functiontype"));
    }

    @Test
    void failedOpeningsSaveNoAccountSetting() throws Exception {
        // No AppKey: nothing is saved, the log takes the supplier's message.
        JSONObject out = Runner.run(answering("{\"ErrorCode\": 301, \"Message\": \"平台账号不存在\"}"));
        assertEquals("B", log(out).getString("status"));
        assertEquals("平台账号不存在", log(out).getString("message"));
        assertFalse(out.getJSONObject("saved").containsKey("er_biz_info"));
        // An AppKey with a non-zero ErrorCode: the supplier record is saved, the account setting is not.
        out = Runner.run(answering("{\"ErrorCode\": 5, \"Message\": \"子账户创建失败\", \"AppKey\": \"obk_x\"}"));
        assertEquals("B", log(out).getString("status"));
        assertEquals("obk_x", out.getJSONObject("saved").getJSONArray("er_biz_info").getJSONObject(0).getString("appkey"));
        assertFalse(out.getJSONObject("saved").containsKey("er_corpaccountsetting"));
        // A disabled supplier is not called at all.
        JSONObject disabled = RunFiles.load("j06-ctrip-auto-open.json");
        // A result status of B with no response data in the log is how the test sees that no reply
        // was taken.
        disabled.getJSONObject("data").getJSONArray("er_biz_info").getJSONObject(0).put("enable", "0");
        out = Runner.run(disabled);
        assertEquals("B", out.getJSONObject("result").getString("status"));
        assertNull(log(out).getString("responsedata"));
    }

    @Test
    void anExistingAccountSettingIsReusedWithOneRow() throws Exception {
        // The reply brings a new corp id and an empty AccountList, and the data already holds
        // setting 77 with two rows.
        JSONObject input = answering("{\"ErrorCode\": 0, \"AppKey\": \"obk_2\", \"CtripCorpID\": \"corp2\", \"AccountList\": []}");
        input.getJSONObject("data").put("er_corpaccountsetting", JSON.parseArray("[{\"id\": 77, \"number\": \"old\","
                + " \"entryentity\": [{\"id\": 1, \"mainaccountname\": 5}, {\"id\": 2, \"mainaccountname\": 6}]}]"));
        // The existing record keeps id 77 and takes the new number, while its two rows are
        // replaced by one new row.
        JSONObject setting = Runner.run(input).getJSONObject("saved").getJSONArray("er_corpaccountsetting").getJSONObject(0);
        assertEquals(77L, setting.getLongValue("id"));
        assertEquals("corp2", setting.getString("number"));
        // An empty AccountList leaves the one new row empty.
        JSONArray entries = setting.getJSONArray("entryentity");
        assertEquals(1, entries.size());
        assertNull(entries.getJSONObject(0).get("mainaccountname"));
    }
}
