/*
 * Runs a fixture that binds new attachment files to one billing pool and reports expected and
 * bound counts. Records written by the run come back under "saved", grouped by entity name. The
 * second test edits the pool list in the call arguments to check how a tie and a missing amount
 * are handled. It then marks pools unsuccessful and checks that the run fails without saving
 * anything.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class PoolAttachmentBinderTest {

    /**
     * This reads the attachment rows of the first saved pool, which is the only pool saved when
     * binding succeeds.
     */
    private static JSONArray attachInfo(JSONObject out) {
        return out.getJSONObject("saved").getJSONArray("er_billingpool").getJSONObject(0).getJSONArray("invoiceattachinfo");
    }

    @Test
    void bindsNewFilesToTheLargestSuccessfulPool() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j85-bind-to-max-pool.json"));
        JSONObject result = out.getJSONObject("result");
        assertEquals(2, result.getIntValue("expectedCount"));
        assertEquals(2, result.getIntValue("boundCount"));
        JSONArray pools = out.getJSONObject("saved").getJSONArray("er_billingpool");
        // Only the chosen pool, 702, is written back.
        assertEquals(1, pools.size());
        assertEquals(702L, pools.getJSONObject(0).getLongValue("id"));
        JSONArray rows = attachInfo(out);
        assertEquals(3, rows.size());
        // Row 1 is hotel.pdf with attachtype "1", and row 2 has attachtype "2".
        assertEquals("hotel.pdf", rows.getJSONObject(1).getString("attachname"));
        assertEquals("1", rows.getJSONObject(1).getString("attachtype"));
        assertEquals("2", rows.getJSONObject(2).getString("attachtype"));
        // Each saved attachment record points finterid at the pool id, stored as the string "702".
        for (Object a : out.getJSONObject("saved").getJSONArray("bos_attachment")) {
            assertEquals("702", ((JSONObject) a).getString("finterid"));
        }
    }

    @Test
    void choosesFirstOfEqualPoolsAndFailsWithoutSuccessfulPool() throws Exception {
        JSONObject input = RunFiles.load("j85-bind-to-max-pool.json");
        // Argument 1 holds the candidate pools, and edits to it carry into the next run.
        JSONArray pools = input.getJSONObject("call").getJSONArray("args").getJSONArray(1);
        // a tie keeps the first pool; a pool without amount never wins over one with an amount
        pools.getJSONObject(0).put("totalAmount", 300);
        pools.getJSONObject(1).remove("totalAmount");
        JSONObject out = Runner.run(input);
        // Pool 701 comes first in the list and wins the tie.
        assertEquals(701L, out.getJSONObject("saved").getJSONArray("er_billingpool").getJSONObject(0).getLongValue("id"));
        assertEquals(3, attachInfo(out).size());

        // With pools 0, 1 and 3 marked failed, the run reports incomplete with three failures,
        // leaves fileName null on the first failure, and saves nothing.
        pools.getJSONObject(0).put("success", false);
        pools.getJSONObject(1).put("success", false);
        pools.getJSONObject(3).put("success", false);
        out = Runner.run(input);
        JSONObject result = out.getJSONObject("result");
        assertFalse(result.getBooleanValue("complete"));
        assertEquals(3, result.getJSONArray("failures").size());
        assertNull(result.getJSONArray("failures").getJSONObject(0).get("fileName"));
        assertEquals(new JSONObject(), out.getJSONObject("saved"));
    }
}
