/*
 * Sends a voucher-sync fixture through RecordingServer, which answers from the fixture's "serve"
 * map and appends every outgoing request to the list as a [path, body] pair. The first test checks
 * the order of calls and the serial numbers and voucher fields in each body. The second test swaps
 * the save response for an error, then strips the cloud configuration so that a plain Runner run
 * has no cloud to reach.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RecordingServer;
import kd.fi.er.RunFiles;

class InvoiceUtilsVoucherTest {

    /**
     * Element 1 of a recorded pair is the request body text, which is parsed here; element 0 is
     * the path.
     */
    private static JSONObject sent(List<String[]> requests, int index) {
        return JSON.parseObject(requests.get(index)[1]);
    }

    @Test
    void keptInvoicesAreSavedAndRemovedOnesDeletedPerVoucher() throws Exception {
        List<String[]> requests = new ArrayList<>();
        assertEquals("ok", RecordingServer.run(RunFiles.load("j71-voucher-sync.json"), requests).getString("result"));
        // Four requests go out: index 1 saves the kept serials, index 2 deletes the removed one,
        // and index 3 carries the voucher id.
        assertEquals(4, requests.size());
        assertEquals("/api/voucher/save", requests.get(1)[0]);
        assertEquals("[\"S-A\",\"S-B\"]", sent(requests, 1).getJSONArray("serialNoArray").toJSONString());
        assertEquals("记-0002", sent(requests, 1).getJSONObject("voucherInfo").getString("vouchNo"));
        assertEquals("2026-01-07", sent(requests, 1).getJSONObject("voucherInfo").getString("businessDate"));
        assertEquals("/api/voucher/delete", requests.get(2)[0]);
        assertEquals("[\"S-C\"]", sent(requests, 2).getJSONArray("serialNoArray").toJSONString());
        assertEquals("5000000002", sent(requests, 3).getString("vouchId"));
    }

    @Test
    void aRefusedSaveStopsAndAnUnreachableCloudGives500() throws Exception {
        JSONObject input = RunFiles.load("j71-voucher-sync.json");
        // With the save answered by errcode 1001, the sync returns that code and only one request
        // is recorded.
        input.getJSONObject("serve").put("/api/voucher/save", "{\"errcode\": \"1001\", \"description\": \"凭证不存在\"}");
        List<String[]> requests = new ArrayList<>();
        assertEquals("1001", RecordingServer.run(input, requests).getString("result"));
        assertEquals(1, requests.size());

        input = RunFiles.load("j71-voucher-sync.json");
        // The first two er_stdconfig entries are dropped, which makes the run report "500" instead
        // of reaching the cloud.
        input.getJSONObject("data").getJSONArray("er_stdconfig").remove(0);
        input.getJSONObject("data").getJSONArray("er_stdconfig").remove(0);
        assertEquals("500", Runner.run(input).getString("result"));
    }
}
