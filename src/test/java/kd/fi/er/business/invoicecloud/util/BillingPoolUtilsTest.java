/*
 * Runs billing-pool utility calls by loading a JSON run file, editing its call arguments, method
 * name, data or operations in place, and passing it to Runner.run. Runner.run returns a JSON
 * object whose result, saved records, filtered rows or error text the tests then check. The pools
 * helper reads the er_billingpool records the run saved. Several tests reuse one loaded input
 * object and change it between runs, so each later run sees every earlier edit.
 */
package kd.fi.er.business.invoicecloud.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class BillingPoolUtilsTest {

    /**
     * Reads saved.er_billingpool; if the run saved nothing under saved, getJSONObject yields null
     * and the chained call throws, so the calling test fails instead of seeing an empty list.
     */
    private static JSONArray pools(JSONObject out) {
        return out.getJSONObject("saved").getJSONArray("er_billingpool");
    }

    @Test
    void createsSubmittedPoolsFromInvoiceModels() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j83-create-pools.json"));
        JSONObject result = out.getJSONObject("result");
        assertTrue(result.getBooleanValue("success"));
        // The first relation carries bill 5001 and entry 50011. The second model's relation has no
        // billId, so get is used there, because getLongValue would turn a missing billId into 0
        // and hide the difference.
        JSONObject relation = result.getJSONArray("poolRelation").getJSONObject(0);
        assertEquals(5001L, relation.getLongValue("billId"));
        assertEquals(50011L, relation.getLongValue("entryId"));
        assertNull(result.getJSONArray("poolRelation").getJSONObject(1).get("billId"));

        // Pools are read by position, so these assertions rely on the saved order following the
        // order of the models in the input.
        JSONObject vat = pools(out).getJSONObject(0);
        JSONObject train = pools(out).getJSONObject(1);
        assertEquals("B", vat.getString("billstatus"));
        // "13.0" matches the 13.00 rate of tax category 1; "9%" is no number and matches none.
        assertEquals(31L, vat.getJSONObject("basealltaxrate").getLongValue("id"));
        // get rather than getJSONObject, so the check passes only when the field is absent or
        // null, not when it holds some reference object.
        assertNull(train.get("basealltaxrate"));
        assertTrue(vat.getBooleanValue("showdetail"));
        assertTrue(train.getBooleanValue("showtrip"));
        // The applier gathers unless a gatherer is given; validate org 0 falls back to the cost company.
        assertEquals(1001L, vat.getJSONObject("gather").getLongValue("id"));
        assertEquals(1002L, train.getJSONObject("gather").getLongValue("id"));
        assertEquals(100000L, train.getJSONObject("validateorg").getLongValue("id"));
    }

    @Test
    void expenseLineBaseRateIsTheIdOfItsOwnRate() throws Exception {
        JSONObject input = RunFiles.load("j83-create-pools.json");
        // The first model of the first call argument is edited in place, so the second run in this
        // test still sees baseAllTaxRateId 31.
        JSONObject model = input.getJSONObject("call").getJSONArray("args").getJSONArray(0).getJSONObject(0);
        model.getJSONObject("poolAmountModel").put("baseAllTaxRateId", 31);
        // invoiceitembasetaxrate holds the plain id on the first expense line of the first pool,
        // not a nested reference, hence getLongValue on the field itself.
        JSONObject line = pools(Runner.run(input)).getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(31L, line.getLongValue("invoiceitembasetaxrate"));
        // Expense lines without an amount model are still written.
        model.remove("poolAmountModel");
        JSONObject out = Runner.run(input);
        // A thrown exception would show up as text in error, while a handled failure would only
        // clear success, so both are checked.
        assertNull(out.get("error"));
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
    }

    @Test
    void emptyInputPerInvoiceResultsAndAudit() throws Exception {
        JSONObject input = RunFiles.load("j83-create-pools.json");
        // The original models are kept so they can be put back after the empty-list run.
        JSONArray models = input.getJSONObject("call").getJSONArray("args").getJSONArray(0);
        // An empty model list makes the call report failure through success=false and errorMsg
        // instead of throwing.
        input.getJSONObject("call").getJSONArray("args").set(0, new JSONArray());
        JSONObject empty = Runner.run(input).getJSONObject("result");
        // getBoolean rather than getBooleanValue, so a missing success key gives null and fails
        // the equality instead of reading as false.
        assertEquals(false, empty.getBoolean("success"));
        assertEquals("poolModels is null.", empty.getString("errorMsg"));

        input.getJSONObject("call").getJSONArray("args").set(0, models);
        // Same models, other method: createPoolDynamicObsDetail returns one result object per
        // invoice model, two here, instead of a single summary.
        input.getJSONObject("call").put("method", "createPoolDynamicObsDetail");
        JSONArray details = Runner.run(input).getJSONArray("result");
        assertEquals(2, details.size());
        assertEquals("SN-901", details.getJSONObject(0).getString("serialNo"));
        assertEquals("unreimbursed", details.getJSONObject(0).getString("reimburseStatus"));
        assertEquals("增值税电子普通发票", details.getJSONObject(0).getString("invoiceTypeName"));
        assertTrue(details.getJSONObject(1).getBooleanValue("success"));

        JSONObject audit = RunFiles.load("j84-duplicate-pools.json");
        // The operations entry makes the audit operation set billstatus to E on each
        // er_billingpool record it saves.
        audit.put("operations", JSONObject.parseObject("{\"er_billingpool\": {\"audit\": {\"billstatus\": \"E\"}}}"));
        audit.getJSONObject("call").put("method", "auditBillingPools");
        // The call gets one list argument holding pool ids 802 and 803, so two audited pools are
        // expected back.
        audit.getJSONObject("call").put("args", JSONArray.parseArray("[[802, 803]]"));
        JSONArray audited = pools(Runner.run(audit));
        assertEquals(2, audited.size());
        assertEquals("E", audited.getJSONObject(0).getString("billstatus"));
    }

    @Test
    void findsPoolsOfDuplicateInvoicesWithTheirBills() throws Exception {
        JSONObject input = RunFiles.load("j84-duplicate-pools.json");
        JSONArray found = Runner.run(input).getJSONArray("result");
        List<String> lines = new ArrayList<>();
        // Each found row is flattened to "billName billNo entryId" so the whole ordered result can
        // be compared in one assertion.
        for (Object o : found) {
            JSONObject d = (JSONObject) o;
            lines.add(d.getString("billName") + " " + d.getString("billNo") + " " + d.getLongValue("entryId"));
        }
        // The pool once, then each related bill; entity numbers with a form name are renamed.
        assertEquals(Arrays.asList("账单池 BP-801 801", "费用报销单 DR-5001 50011", "er_tripreimbursebill TR-5002 50021",
                "账单池 BP-802 802"), lines);

        // A serial number that no pool in the data has, placed as the value of the first filter in
        // the second argument, must give an empty list rather than an error.
        input.getJSONObject("call").getJSONArray("args").getJSONArray(1).getJSONObject(0)
                .put("value", new JSONArray(Arrays.asList("SN-404")));
        assertEquals(0, Runner.run(input).getJSONArray("result").size());
    }

    @Test
    void leasePoolsLeaveOutUsedAndFutureLines() throws Exception {
        JSONArray invoices = Runner.run(RunFiles.load("j84-lease-pool-json.json")).getJSONObject("result")
                .getJSONArray("invoiceData");
        JSONObject lease = invoices.getJSONObject(0);
        // Lines by rent date: January and February pay the 150 already used, 2099 is not due yet.
        assertEquals(1, lease.getJSONArray("items").size());
        assertEquals("三月租金", lease.getJSONArray("items").getJSONObject(0).getString("goodsName"));
        // Compared as an int, so only the integer part of the remaining balance is checked.
        assertEquals(106, lease.getIntValue("oriBalanceAmount"));
        // A pool that is not multi-reimbursed keeps all its lines.
        assertEquals(1, invoices.getJSONObject(1).getJSONArray("items").size());
        assertEquals("北京-上海", invoices.getJSONObject(1).getString("trip"));
    }

    @Test
    void collectorRangeWidensTheUserFilter() throws Exception {
        JSONObject input = RunFiles.load("j84-collector-range.json");
        List<String> seen = new ArrayList<>();
        // The same input is run once for each collector range from 1 to 4. Each run's filtered
        // rows are reduced to their bill numbers with the first three characters cut off, so range
        // 2 with three rows ending 801, 802 and 803 gives "2:801802803".
        for (String range : new String[]{"1", "2", "3", "4"}) {
            input.getJSONObject("call").getJSONArray("args").set(0, range);
            StringBuilder billnos = new StringBuilder(range + ":");
            for (Object row : Runner.run(input).getJSONArray("filtered")) {
                billnos.append(((JSONObject) row).getString("billno").substring(3));
            }
            seen.add(billnos.toString());
        }
        // Own pools (applier or gatherer), then also the org's, the company's, or all.
        assertEquals(Arrays.asList("1:801802", "2:801802803", "3:801802804", "4:801802803804805"), seen);
        // A null range is not defaulted: the filter fails with a NullPointerException, which the
        // run reports as the error text.
        input.getJSONObject("call").getJSONArray("args").set(0, null);
        assertTrue(Runner.run(input).getString("error").startsWith("java.lang.NullPointerException"));
    }
}
