/*
 * Runs an invoice-unbinding call from one JSON fixture through Runner and checks the bill data
 * that the first view holds afterwards. The fixture is loaded, and some tests change its call
 * arguments in place before running it again. A test for invoiceDeletePageRule reuses the same
 * fixture. It swaps in that method name and a fresh argument array, then reads label visibility
 * from the view's controls rather than from its data.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class InvoiceUtilsUnbindTest {

    /**
     * Every run here edits a single bill, so its data sits in the first entry of the output's
     * views array.
     */
    private static JSONObject bill(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
    }

    /**
     * Each row becomes "expense-invoice-serial", and rows are joined by spaces in table order, so
     * one string comparison checks both the contents and the order of the relation rows; a missing
     * field prints as "null".
     */
    private static String relations(JSONObject bill) {
        StringBuilder sb = new StringBuilder();
        for (Object row : bill.getJSONArray("invoiceandexpense")) {
            JSONObject r = (JSONObject) row;
            sb.append(r.get("expenseentryid")).append('-').append(r.get("invoiceentryid")).append('-')
                    .append(r.get("invoiceexpserialno")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void automaticLinksBecomeRelationRowsBeforeTheInvoiceIsRemoved() throws Exception {
        JSONObject bill = bill(Runner.run(RunFiles.load("j81-unbind-invoice.json")));
        // Both expenses, 101 and 102, get a row for each of invoices 201 and 202, giving four rows
        // written from the automatic links.
        assertEquals("101-201-S201-1 101-202-S202 102-201-S201-1 102-202-S202", relations(bill));
        assertEquals(false, bill.getBoolean("automapinvoice"));
        // The ids are collected into a List so that its toString gives "[202]"; invoice 201 is the
        // one removed.
        assertEquals("[202]", bill.getJSONArray("invoiceentry").stream().map(r -> ((JSONObject) r).get("id"))
                .collect(java.util.stream.Collectors.toList()).toString());
        // After the unbind, every remaining item row holds itementryid 0.
        for (Object item : bill.getJSONArray("invoiceitementry")) {
            assertEquals(0, ((JSONObject) item).getIntValue("itementryid"));
        }
        assertEquals(false, bill.getJSONArray("expenseentryentity").getJSONObject(1).getBoolean("invoicefromparent"));
    }

    @Test
    void manualBillsOnlyLoseTheRowAndAnIndexPastTheEndChangesNothing() throws Exception {
        JSONObject input = RunFiles.load("j81-unbind-invoice.json");
        JSONArray args = input.getJSONObject("call").getJSONArray("args");
        // The argument objects belong to the loaded input, so this edit turns the next run into a
        // run on a manual bill.
        args.getJSONObject(0).put("automapinvoice", false);
        JSONObject bill = bill(Runner.run(input));
        assertEquals(1, bill.getJSONArray("invoiceentry").size());
        assertEquals(null, bill.get("invoiceandexpense"));
        // Argument 2 becomes 2, an index past the end of the two invoice rows, so both rows stay.
        args.set(2, 2);
        assertEquals(2, bill(Runner.run(input)).getJSONArray("invoiceentry").size());
    }

    @Test
    void deleteLabelsAreHiddenWithWithholdingRowsOrNoInvoices() throws Exception {
        JSONObject input = RunFiles.load("j81-unbind-invoice.json");
        JSONObject call = input.getJSONObject("call");
        JSONObject bill = call.getJSONArray("args").getJSONObject(0);
        // The bill is taken out of the first call's arguments and passed again, with true, to the
        // page-rule method.
        call.put("method", "invoiceDeletePageRule");
        call.put("args", JSONArray.parseArray("[" + bill.toJSONString() + ", true]"));
        JSONObject controls = Runner.run(input).getJSONArray("views").getJSONObject(0).getJSONObject("controls");
        // Both visible flags are joined as "done/delete" so that one assertion covers the pair.
        assertEquals("true/false", controls.getJSONObject("lab_done_invoice").get("visible") + "/"
                + controls.getJSONObject("lab_delete_invoice").get("visible"));

        // A single withholding row is enough to hide both labels.
        bill.put("withholdingentry", JSONArray.parseArray("[{\"id\": 1}]"));
        call.put("args", JSONArray.parseArray("[" + bill.toJSONString() + ", true]"));
        controls = Runner.run(input).getJSONArray("views").getJSONObject(0).getJSONObject("controls");
        assertEquals("false/false", controls.getJSONObject("lab_done_invoice").get("visible") + "/"
                + controls.getJSONObject("lab_delete_invoice").get("visible"));
    }
}
