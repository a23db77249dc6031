/*
 * Checks how the invoice lines of a bill are mapped to expense and trip items. Each run sends a
 * JSON fixture through Runner and reads the mapping results left on the first "new" object of the
 * output. The helper mapped flattens those results into a sorted map keyed by source entry and
 * item kind, so each test can compare a whole outcome in one assertion. Tests edit the fixture's
 * configuration rows, item records or call arguments in place, so every later run in a test sees
 * all of the earlier edits.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class OpenApiMappingItemServiceTest {

    /** Mapped items as "entry/kind" -> ids, from the context the call left. */
    private static Map<String, String> mapped(JSONObject input) throws Exception {
        // Each call runs the whole input afresh. A non-null "error" fails here, before the result
        // path below is walked.
        JSONObject out = Runner.run(input);
        assertEquals(null, out.get("error"));
        // The path needs at least one "new" entry with a mappingResultContainer. Only the
        // INVOICE_ITEM list may be missing, and the loop treats a missing list as no results.
        JSONArray results = out.getJSONArray("new").getJSONObject(0).getJSONObject("mappingResultContainer")
                .getJSONObject("results").getJSONArray("INVOICE_ITEM");
        // TreeMap keeps the keys sorted, so comparing with the expected map ignores result order.
        // A later result for the same entry and kind replaces an earlier one.
        Map<String, String> byItem = new TreeMap<>();
        for (int i = 0; results != null && i < results.size(); i++) {
            JSONObject r = results.getJSONObject(i);
            // For example, entry 9001 with kind EXPENSE_ITEM gives the key "9001/EXPENSE_ITEM".
            // Ids stay as JSON array text such as "[501,502]", so the order of ids within a tie is
            // part of the comparison.
            byItem.put(r.getLongValue("sourceEntryId") + "/" + r.getString("primaryItemEnum"),
                    r.getJSONArray("primaryItemIds").toJSONString());
        }
        return byItem;
    }

    /**
     * Returns the live configuration rows of one entity under "data", so edits to them reach the
     * next run.
     */
    private static JSONArray configs(JSONObject input, String entity) {
        return input.getJSONObject("data").getJSONArray(entity);
    }

    @Test
    void invoiceLinesGetTheTopScoringItems() throws Exception {
        Map<String, String> expected = new TreeMap<>();
        // the creator's row and both invoice factors pick 501; 502 is configured for another creator
        expected.put("9001/EXPENSE_ITEM", "[501]");
        expected.put("9001/TRIP_ITEM", "[602]");
        expected.put("9002/EXPENSE_ITEM", "[503]");
        assertEquals(expected, mapped(RunFiles.load("j18-invoice-item-mapping.json")));
    }

    @Test
    void tiesKeepEveryItemAndOrgFilterUsesMasterIds() throws Exception {
        JSONObject input = RunFiles.load("j18-invoice-item-mapping.json");
        // 502 now scores as 501 does: both are kept
        configs(input, "er_rel_expitem_purpose").getJSONObject(1).getJSONArray("userentry").getJSONObject(0)
                .getJSONObject("u_creator").put("id", 1001);
        // With creator 1001 and invoice type 101 on the second purpose row, that row now meets the
        // same factors that pick 501 in the first test.
        configs(input, "er_rel_expitem_purpose").getJSONObject(1).put("inv_invoicetype",
                JSONObject.parseObject("{\"_entity\": \"er_invoicetype\", \"id\": 101, \"number\": \"1\"}"));
        assertEquals("[501,502]", mapped(input).get("9001/EXPENSE_ITEM"));
        // an item without a master record is not one the org may use
        input.getJSONObject("data").getJSONArray("er_expenseitemedit").getJSONObject(1).remove("masterid");
        // Same edited input as above, so the tie still holds and only the removed masterid drops
        // the second item.
        assertEquals("[501]", mapped(input).get("9001/EXPENSE_ITEM"));
    }

    @Test
    void aConfigWithoutConditionsMapsOnlyOutsidePreciseMode() throws Exception {
        JSONObject input = RunFiles.load("j18-invoice-item-mapping.json");
        // Clearing the invoice type leaves the first trip config with no condition. It still maps
        // 601 to entry 9002 while precise matching is off.
        configs(input, "er_rel_tripitem_purpose").getJSONObject(0).put("inv_invoicetype", null);
        assertEquals("[601]", mapped(input).get("9002/TRIP_ITEM"));
        // With preciseMatch set on the first invoiceConfig of the call, the same condition-free
        // config maps nothing for 9002.
        input.getJSONObject("call").getJSONArray("new").getJSONObject(0).getJSONObject("invoiceConfig").put("preciseMatch", true);
        assertEquals(null, mapped(input).get("9002/TRIP_ITEM"));
        // without a cost company on the bill nothing is mapped
        input.getJSONObject("call").getJSONArray("new").getJSONObject(1).remove("costcompany");
        // The whole map is empty, so the 9001 mappings are gone too. preciseMatch is still on from
        // the step before.
        assertEquals(new TreeMap<>(), mapped(input));
    }
}
