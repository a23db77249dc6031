/*
 * Drives billing-pool write-off operations through Runner with the j82 fixture and inspects what
 * each run saved or deleted, per entity. The tests cover audit, invalid, unaudit, save, delete and
 * validation. They do this by changing operateType on the first argument row, along with the
 * fixture's pool and config data. Each output holds a saved map and a deleted map keyed by entity
 * name. Saved rows are indexed by id so that assertions can pick pool 801 or 802 directly.
 */
package kd.fi.er.business.billingpool.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class BillingPoolAPITest {

    /**
     * Indexes the rows saved for one entity by their id. An entity with no saved rows gives an
     * empty map, so an absent pool shows up as null from get.
     */
    private static Map<Long, JSONObject> saved(JSONObject out, String entity) {
        Map<Long, JSONObject> rows = new HashMap<>();
        JSONArray list = out.getJSONObject("saved").getJSONArray(entity);
        if (list != null) {
            for (Object r : list) {
                rows.put(((JSONObject) r).getLong("id"), (JSONObject) r);
            }
        }
        return rows;
    }

    /**
     * The first call argument is itself an array of document rows. Removing or editing entries
     * here changes what the next run receives.
     */
    private static JSONArray args(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONArray(0);
    }

    @Test
    void auditWritesAmountsStatusAndLinksBack() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j82-write-off-audit.json"));
        Map<Long, JSONObject> pools = saved(out, "er_billingpool");
        // 801 was taken at submit already: audit executes 0 more, partly used multi-reimbursement stays J
        assertEquals("J", pools.get(801L).getString("billstatus"));
        assertEquals(700, pools.get(801L).getIntValue("oribalanceamount"));
        assertEquals(1, pools.get(801L).getJSONArray("voucherentity").size());
        assertEquals("K", pools.get(802L).getString("billstatus"));
        assertEquals(0, pools.get(802L).getIntValue("oribalanceamount"));
        assertEquals(200, pools.get(802L).getIntValue("oriusedamount"));
        assertEquals("DR-5001", pools.get(802L).getString("relbill"));
        assertEquals(50012L, pools.get(802L).getJSONArray("voucherentity").getJSONObject(0).getLongValue("relentryid"));
        JSONArray records = out.getJSONObject("saved").getJSONArray("er_billing_writeoff_rec");
        // The first record executes 0 because pool 801 was already taken at submit. The second
        // executes -200, matching the 200 that pool 802 now shows as used.
        assertEquals(0, records.getJSONObject(0).getIntValue("execamount"));
        assertEquals(-200, records.getJSONObject(1).getIntValue("execamount"));
        assertEquals("5", out.getJSONObject("saved").getJSONArray("er_mail_invoice_scan").getJSONObject(0)
                .getString("processstatus"));
    }

    @Test
    void reversalsRestoreBalanceAndFollowThePool() throws Exception {
        JSONObject input = RunFiles.load("j82-write-off-audit.json");
        input.getJSONObject("data").put("er_stdconfig",
                JSONArray.parseArray("[{\"id\":1,\"key\":\"billingpool.batch\",\"value\":\"true\"}]"));
        JSONObject pool = input.getJSONObject("data").getJSONArray("er_billingpool").getJSONObject(0);
        pool.put("invoicefrom", "9");
        pool.put("ismutilreimburse", false);
        // Invoice source 9, no multi-reimbursement and an immediate-reimbursement expense item
        // together make pool 801 a pool that is voided along with its document.
        pool.put("bizitem", JSONObject.parseObject("{\"id\":77,\"_entity\":\"er_expenseitemedit\",\"immediatereim\":true}"));
        JSONArray args = args(input);
        // Dropping the second row leaves a single document row to drive the invalid operation.
        args.remove(1);
        args.getJSONObject(0).put("operateType", "invalid");
        // a voided document voids its "9"/immediate pool: reset to audited, then unaudit, submit, invalid
        JSONObject out = Runner.run(input);
        JSONObject saved = saved(out, "er_billingpool").get(801L);
        assertEquals("H", saved.getString("billstatus"));
        assertEquals(1000, saved.getIntValue("oribalanceamount"));
        assertEquals(300, saved(out, "er_billing_writeoff_rec").values().iterator().next().getIntValue("execamount"));

        // an expense-synced pool whose last document is withdrawn is deleted
        pool.put("invoicefrom", "1");
        pool.put("isexpensesync", true);
        args.getJSONObject(0).put("operateType", "unaudit");
        out = Runner.run(input);
        assertEquals(JSONArray.parseArray("[801]"), out.getJSONObject("deleted").getJSONArray("er_billingpool"));

        // without expense sync a single-linked pool goes back to E
        pool.put("isexpensesync", false);
        out = Runner.run(input);
        assertEquals("E", saved(out, "er_billingpool").get(801L).getString("billstatus"));
    }

    @Test
    void saveAndDeleteMoveTheDocumentLinks() throws Exception {
        JSONObject input = RunFiles.load("j82-write-off-audit.json");
        JSONArray args = args(input);
        // With the first row removed, the remaining document row links only to pool 802.
        args.remove(0);
        args.getJSONObject(0).put("operateType", "save");
        // the document now uses 802 only: 801 loses its link, 802 gets one
        JSONObject out = Runner.run(input);
        Map<Long, JSONObject> pools = saved(out, "er_billingpool");
        assertEquals(0, pools.get(801L).getJSONArray("voucherentity").size());
        assertEquals("", pools.get(801L).getString("relbill"));
        assertEquals(50012L, pools.get(802L).getJSONArray("voucherentity").getJSONObject(0).getLongValue("relentryid"));
        // A save moves links but executes no amount, so no write-off record entity is saved at
        // all.
        assertNull(out.getJSONObject("saved").get("er_billing_writeoff_rec"));

        // deleting the document unlinks it; an expense-synced pool left without links is deleted
        input.getJSONObject("data").getJSONArray("er_billingpool").getJSONObject(0).put("isexpensesync", true);
        args.getJSONObject(0).put("operateType", "delete");
        out = Runner.run(input);
        assertEquals(JSONArray.parseArray("[801]"), out.getJSONObject("deleted").getJSONArray("er_billingpool"));
        assertTrue(saved(out, "er_billingpool").containsKey(802L));
    }

    @Test
    void validationRefusesOverdrawnPoolAndMissingFields() throws Exception {
        JSONObject input = RunFiles.load("j82-write-off-audit.json");
        input.getJSONObject("call").put("method", "execWriteOffValidate");
        // Asking for 250 against a pool balance of 200 fails validation. The message quotes both
        // numbers, and the saved map stays empty.
        args(input).getJSONObject(1).put("poolreimburseamount", 250);
        JSONObject out = Runner.run(input);
        assertTrue(out.getString("error").contains("原票余额不足：余额200，本次需占用250"), out.getString("error"));
        assertEquals(new JSONObject(), out.getJSONObject("saved"));

        args(input).getJSONObject(1).put("poolreimburseamount", 200);
        // Removing tid triggers the required-field check, whose message ends with the missing
        // field name.
        args(input).getJSONObject(1).remove("tid");
        out = Runner.run(input);
        assertTrue(out.getString("error").endsWith("必录字段为空：tid"), out.getString("error"));

        args(input).getJSONObject(1).put("tid", 5001);
        // A billingid with no matching pool makes execWriteOff itself fail with a not-found error.
        args(input).getJSONObject(1).put("billingid", 999);
        input.getJSONObject("call").put("method", "execWriteOff");
        assertTrue(Runner.run(input).getString("error").endsWith("billingid not found"));
    }
}
