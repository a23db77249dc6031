/*
 * Tests InvoiceUtils behaviour that depends on the bill's invoice mapping mode, using the j80
 * fixture run through Runner. Helpers read one output view's model data and join the currency ids
 * of rows into a single string. Another helper replaces the fixture call with an InvoiceUtils
 * method whose argument text embeds the bill. The assertions check both field values in the views
 * and the visible or enable flags of controls.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class InvoiceUtilsMappingModeTest {

    /**
     * Some calls report more than one view; updateOffsetWhenItemChange writes its rows into view
     * 1.
     */
    private static JSONObject data(JSONObject out, int view) {
        return out.getJSONArray("views").getJSONObject(view).getJSONObject("data");
    }

    /**
     * The ids are joined without a separator, so "221" means three rows in currencies 2, 2 and 1.
     */
    private static String currencies(JSONArray rows, String field) {
        StringBuilder sb = new StringBuilder();
        for (Object row : rows) {
            sb.append(((JSONObject) row).getJSONObject(field).get("id"));
        }
        return sb.toString();
    }

    @Test
    void invoiceCurrencyChangeReachesItsExpensesAndTheirOtherInvoices() throws Exception {
        JSONObject bill = data(Runner.run(RunFiles.load("j80-invoice-currency.json")), 0);
        // After the fixture's currency change, the expense rows read 2 and 1, and the invoice rows
        // read 2, 2 and 1.
        assertEquals("21", currencies(bill.getJSONArray("expenseentryentity"), "entrycurrency"));
        assertEquals("221", currencies(bill.getJSONArray("invoiceentry"), "invoicecurrency"));

        // On a trip bill whose current trip has no rows, the rows of the other trips still follow.
        JSONObject input = RunFiles.load("j80-invoice-currency.json");
        // Trip 51 has no rows. Trip 52 holds row 101 in currency 1, which is linked by item 301 to
        // invoice 201 in currency 2. Row 101 ends in currency 2.
        input.getJSONObject("call").getJSONArray("args").set(0, JSONObject.parseObject("{\"_entity\": \"er_tripreimbursebill\", \"id\": 5006,"
                + " \"automapinvoice\": true, \"currency\": {\"_entity\": \"bd_currency\", \"id\": 1},"
                + " \"tripentry\": [{\"id\": 51, \"entryentity\": []}, {\"id\": 52, \"entryentity\": [{\"id\": 101,"
                + " \"entrycurrency\": {\"_entity\": \"bd_currency\", \"id\": 1}}]}],"
                + " \"invoiceentry\": [{\"id\": 201, \"seq\": 1, \"invoicecurrency\": {\"_entity\": \"bd_currency\", \"id\": 2}}],"
                + " \"invoiceitementry\": [{\"id\": 301, \"invoiceheadentryid\": 201, \"itementryid\": 101}]}"));
        JSONObject trip = data(Runner.run(input), 0).getJSONArray("tripentry").getJSONObject(1);
        assertEquals("2", currencies(trip.getJSONArray("entryentity"), "entrycurrency"));
    }

    /**
     * Each BILL placeholder in the text is replaced by the bill's JSON and then parsed, so every
     * occurrence becomes a separate copy. The input's call is replaced in place, and the input is
     * returned so it can be passed straight to Runner.
     */
    private static JSONObject call(JSONObject input, String method, String args) {
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        JSONObject call = new JSONObject();
        call.put("class", InvoiceUtils.class.getName());
        call.put("method", method);
        call.put("args", JSONArray.parseArray(args.replace("BILL", bill.toJSONString())));
        input.put("call", call);
        return input;
    }

    @Test
    void switchingMappingModeShowsTheMatchingButtonsAndLocksWithCloudInvoices() throws Exception {
        JSONObject input = RunFiles.load("j80-invoice-currency.json");
        // Turning automatic mapping on hides mapinvoice and shows merge and selectinvoice.
        JSONObject controls = Runner.run(call(input, "toggleAutoMapInvoice", "[BILL, true]"))
                .getJSONArray("views").getJSONObject(0).getJSONObject("controls");
        assertEquals(false, controls.getJSONObject("mapinvoice").get("visible"));
        assertEquals(true, controls.getJSONObject("merge").get("visible"));
        assertEquals(true, controls.getJSONObject("selectinvoice").get("visible"));

        input = RunFiles.load("j80-invoice-currency.json");
        // Marking the second invoice row with invoicefrom "1" makes updateAutomapinvoiceEnable
        // disable the automapinvoice control.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).getJSONArray("invoiceentry")
                .getJSONObject(1).put("invoicefrom", "1");
        controls = Runner.run(call(input, "updateAutomapinvoiceEnable", "[BILL, [\"automapinvoice\"]]"))
                .getJSONArray("views").getJSONObject(0).getJSONObject("controls");
        assertEquals(false, controls.getJSONObject("automapinvoice").get("enable"));

        // the cost company has no invoice cloud: automatic mapping is switched off
        input = RunFiles.load("j80-invoice-currency.json");
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).put("automapinvoice", true);
        assertEquals(false, data(Runner.run(call(input, "changeAutoInvoice", "[BILL, BILL, 100]")), 0)
                .getBoolean("automapinvoice"));
    }

    @Test
    void offsetOnItemChangeNeedsTaxpayerItemAndInvoiceOrTheManualParameter() throws Exception {
        JSONObject input = RunFiles.load("j80-invoice-currency.json");
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        // Company 100 matches the parameter key set later in this test.
        bill.put("company", JSONObject.parseObject("{\"_entity\": \"bos_org\", \"id\": 100}"));
        // Row 0 has itemfrom "1" and row 1 has "0", and both start with offset false. The only
        // item entry sits on invoice 202 with offset true.
        bill.getJSONArray("expenseentryentity").getJSONObject(0).fluentPut("itemfrom", "1").fluentPut("offset", false);
        bill.getJSONArray("expenseentryentity").getJSONObject(1).fluentPut("itemfrom", "0").fluentPut("offset", false);
        bill.put("invoiceitementry", JSONArray.parseArray("[{\"id\": 301, \"invoiceheadentryid\": 202, \"itementryid\": 0,"
                + " \"invoiceitemoffset\": true}]"));
        String args = "[BILL, BILL, true, ROW, -1]";
        // Row 0 gets offset true. Row 1 stays false until company 100 has manuallyaddexpenseoffset
        // set.
        assertEquals(true, data(Runner.run(call(input, "updateOffsetWhenItemChange", args.replace("ROW", "0"))), 1)
                .getJSONArray("expenseentryentity").getJSONObject(0).getBoolean("offset"));
        input = RunFiles.load("j80-invoice-currency.json");
        // The edited bill is put back into a freshly loaded input.
        input.getJSONObject("call").getJSONArray("args").set(0, bill);
        assertEquals(false, data(Runner.run(call(input, "updateOffsetWhenItemChange", args.replace("ROW", "1"))), 1)
                .getJSONArray("expenseentryentity").getJSONObject(1).getBoolean("offset"));
        input.put("parameters", JSONObject.parseObject("{\"100\": {\"manuallyaddexpenseoffset\": true}}"));
        assertEquals(true, data(Runner.run(call(input, "updateOffsetWhenItemChange", args.replace("ROW", "1"))), 1)
                .getJSONArray("expenseentryentity").getJSONObject(1).getBoolean("offset"));
    }
}
