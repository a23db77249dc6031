/*
 * Runs the classify-prepare service through Runner on the j23 fixture and checks the status,
 * bizitem, bill type and option list it returns. Each test loads the fixture fresh. It then edits
 * the fixture's data or the request argument and reads the result object. prepare fails the test
 * as soon as a run reports any error.
 */
package kd.fi.er.business.ai.service.classify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ClassifyPrepareServiceTest {

    /**
     * Asserts the run reported no error before handing back the result, so a failing service shows
     * up as an assertion here and not as a null result in a later check.
     */
    private static JSONObject prepare(JSONObject input) throws Exception {
        JSONObject out = Runner.run(input);
        assertEquals(null, out.get("error"));
        return out.getJSONObject("result");
    }

    /**
     * Returns the first call argument by reference, so edits made through it change the input that
     * the next prepare call runs.
     */
    private static JSONObject request(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    @Test
    void mappedItemMatchingTheHintIsConfirmed() throws Exception {
        JSONObject res = prepare(RunFiles.load("j23-classify-prepare.json"));
        assertEquals("BIZITEM_CONFIRMED", res.get("status"));
        assertEquals("801", res.getJSONObject("bizitem").get("id"));
        assertEquals("er_dailyreimbursebill", res.get("billType"));
    }

    @Test
    void failedMappingIsRetryableAndNoHintOffersEveryItem() throws Exception {
        JSONObject input = RunFiles.load("j23-classify-prepare.json");
        // Emptying er_stdconfig makes the mapping query fail. The service is expected to answer
        // with a FAILED status that is flagged retryable, not to throw.
        input.getJSONObject("data").getJSONArray("er_stdconfig").clear();
        JSONObject res = prepare(input);
        assertEquals("FAILED", res.get("status"));
        assertEquals("MAPPING_QUERY_FAILED", res.get("errorCode"));
        assertEquals(true, res.get("retryable"));

        // no invoices and a hint that names nothing: every available item is an option
        request(input).put("serialNos", new JSONArray());
        request(input).put("expenseHint", "咨询费");
        res = prepare(input);
        assertEquals("NEED_BIZITEM_CONFIRM", res.get("status"));
        // Options are compared by label only, in the order the result lists them.
        List<Object> names = new ArrayList<>();
        for (Object o : res.getJSONArray("options")) {
            names.add(((JSONObject) o).get("label"));
        }
        assertEquals(java.util.Arrays.asList("办公租赁", "市内交通"), names);
    }
}
