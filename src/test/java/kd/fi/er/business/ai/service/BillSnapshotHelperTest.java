/*
 * Tests compact bill snapshots, loading a bill through a configured web API, and diffs between
 * snapshots. The first two cases run JSON run files through Runner. The diff case builds bills in
 * process from entity metadata and calls OpenApiSnapshotUtils directly. It takes snapshots of the
 * head and the entries first, then diffs before against after, passing the after bill itself as
 * well.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class BillSnapshotHelperTest {

    @Test
    void compactSnapshotOfABill() throws Exception {
        JSONObject snapshot = Runner.run(RunFiles.load("j45-bill-snapshot.json")).getJSONObject("result");
        // Audit fields, "false", zero amounts and empty basedata are dropped.
        assertEquals(Arrays.asList("id", "billno", "billstatus", "description", "applier", "org", "reimburseamount",
                "expenseentryentity"), new java.util.ArrayList<>(snapshot.keySet()));
        // The configured extra property keeps the applier an object; plain id/name basedata become the name.
        assertEquals("E2001", snapshot.getJSONObject("applier").getString("number"));
        assertEquals("销售部", snapshot.getString("org"));
        // Amounts come back as plain strings.
        assertEquals("350.5", snapshot.getString("reimburseamount"));
        JSONArray rows = snapshot.getJSONArray("expenseentryentity");
        // An entry row keeps only its non-empty fields.
        assertEquals("{\"expenseitem\":\"交通费\",\"expenseamount\":\"200\"}", rows.getJSONObject(0).toJSONString());
        assertEquals("话费", rows.getJSONObject(1).getString("remark"));
    }

    @Test
    void responseParamsAndLoadingByApi() throws Exception {
        JSONObject input = RunFiles.load("j45-api-response-params.json");
        JSONArray params = Runner.run(input).getJSONArray("result");
        assertEquals(3, params.size());
        // Of the three response params, the second is of type Entries.
        assertEquals("Entries", params.getJSONObject(1).getString("paramType"));

        input.getJSONObject("call").put("method", "getEntityDataByApi");
        // The arguments are entity, bill id and API number; an unknown API number gives a null
        // result.
        input.getJSONObject("call").put("args", JSON.parseArray("[\"er_dailyreimbursebill\", 73, \"er_daily_query\"]"));
        assertEquals("DR-73", Runner.run(input).getJSONObject("result").getString("billno"));
        input.getJSONObject("call").put("args", JSON.parseArray("[\"er_dailyreimbursebill\", 73, \"nope\"]"));
        assertNull(Runner.run(input).get("result"));

        // The snapshot loader: a configured API first, the plain load otherwise; a bad id gives null.
        input.getJSONObject("data").put("er_stdconfig", JSON.parseArray(
                "[{\"id\": 1, \"key\": \"query.webapi.er_dailyreimbursebill\", \"value\": \"nope\"}]"));
        input.getJSONObject("call").put("class", "kd.fi.er.business.ai.service.BillSnapshotHelper");
        input.getJSONObject("call").put("method", "getSnapshotBill");
        input.getJSONObject("call").put("args", JSON.parseArray("[\"73\", \"er_dailyreimbursebill\"]"));
        assertEquals("DR-73", Runner.run(input).getJSONObject("result").getString("billno"));
        // A bill number where an id is expected gives null, not an error.
        input.getJSONObject("call").put("args", JSON.parseArray("[\"DR-73\", \"er_dailyreimbursebill\"]"));
        assertNull(Runner.run(input).get("result"));
    }

    private static DynamicObject bill(String applierName, BigDecimal amount, BigDecimal... rowAmounts) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("er_snapshot_diff"));
        DynamicObject applier = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        // The id is the name's length: 2 for the before applier and 3 for the after one, so the
        // appliers differ by id and the expected id is "3".
        applier.set("id", applierName.length());
        applier.set("name", applierName);
        bill.set("applier", applier);
        bill.set("amount", amount);
        // The description changes too, which shows that the skip set passed to diffHead takes
        // effect.
        bill.set("description", applierName);
        for (BigDecimal a : rowAmounts) {
            // Each amount adds one entry row, so rows are indexed by position from 0.
            bill.getDynamicObjectCollection("entry").addNew().set("amount", a);
        }
        return bill;
    }

    @Test
    void diffOfHeadAndEntries() {
        DynamicObject before = bill("王五", new BigDecimal("1.0"), new BigDecimal("100"));
        // After keeps row 0 at 100 and adds row 1 with 50.
        DynamicObject after = bill("欧阳明", new BigDecimal("1.00"), new BigDecimal("100"), new BigDecimal("50"));
        Map<String, Object> head = OpenApiSnapshotUtils.diffHead(OpenApiSnapshotUtils.snapshotHead(before),
                OpenApiSnapshotUtils.snapshotHead(after), after, Collections.singleton("description"));
        // The field given by the caller is skipped; 1.0 -> 1.00 counts as a change; basedata as id/name.
        assertEquals("{\"applier\":{\"id\":\"3\",\"name\":\"欧阳明\"},\"amount\":\"1.00\"}", JSON.toJSONString(head));

        Map<String, Object> changed = new HashMap<>();
        OpenApiSnapshotUtils.diffAllEntries(OpenApiSnapshotUtils.snapshotAllEntries(before),
                OpenApiSnapshotUtils.snapshotAllEntries(after), after, changed, new HashMap<>());
        // Only the added row 1 is reported, keyed by its index; the unchanged row 0 is left out.
        assertEquals("{\"entry\":{\"1\":{\"amount\":\"50\"}}}", JSON.toJSONString(changed));
    }
}
