/*
 * Tests how InvoiceUtils links expense rows to invoice rows in the j77 fixture. The call helper
 * keeps the fixture bill as the first argument and appends any further arguments. It also sets
 * explicit parameter type names so that Runner can choose among InvoiceUtils overloads. Results
 * are compared through toString or JSON text, so both key order and element order are part of each
 * expectation.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class InvoiceUtilsLinksTest {

    /** Calls an InvoiceUtils method on the bill of the j77 run file. */
    private static Object call(String method, String[] types, Object... more) throws Exception {
        JSONObject input = RunFiles.load("j77-linked-expense-totals.json");
        JSONObject call = input.getJSONObject("call");
        JSONArray args = new JSONArray();
        // Only the bill is carried over from the fixture's arguments; its other arguments are
        // dropped.
        args.add(call.getJSONArray("args").get(0));
        for (Object arg : more) {
            args.add(arg);
        }
        call.put("method", method);
        call.put("args", args);
        call.put("types", JSONArray.parseArray(JSONArray.toJSONString(types)));
        return Runner.run(input).get("result");
    }

    /**
     * Type name passed for the bill parameter in every typed call.
     */
    private static final String BILL = "kd.bos.dataentity.entity.DynamicObject";

    @Test
    void sumsOnlyTheExpenseRowsLinkedToInvoices() throws Exception {
        // The fixture call totals only the rows that are linked to invoices: 180 in amount and 9
        // in tax.
        JSONObject result = Runner.run(RunFiles.load("j77-linked-expense-totals.json")).getJSONObject("result");
        assertEquals(180, result.getIntValue("expenseamount"));
        assertEquals(9, result.getIntValue("taxamount"));
    }

    @Test
    void splitRowsInheritTheParentsInvoicesBothWays() throws Exception {
        // Invoice row 201 maps to expense rows 101 and 102 in both directions, while 203 maps to
        // [0].
        assertEquals("{\"101\":[201],\"102\":[201]}",
                call("autoMapInvoiceMappingInfo", new String[]{BILL}).toString());
        assertEquals("{\"201\":[101,102],\"203\":[0]}",
                call("autoMapItemMappingInfo", new String[]{BILL}).toString());
        assertEquals("[101,102]", call("getExpenseEntryByInvoiceEntryId", new String[]{BILL, "java.lang.Long"}, 201)
                .toString());
        assertEquals("[103]", call("getExpenseEntryByInvoiceEntryId", new String[]{BILL, "java.lang.Long"}, 202)
                .toString());
        // invoiceInfo gets the bill type DailyReimburse and the set of wanted totals, and here it
        // returns 189 for totalamount.
        JSONObject totals = (JSONObject) call("invoiceInfo",
                new String[]{BILL, "kd.fi.er.business.utils.InvoiceUtils$BillEntityType", "java.util.Set"},
                "DailyReimburse", JSONArray.parseArray("[\"totalamount\"]"));
        assertEquals(189, totals.getIntValue("totalamount"));
    }

    @Test
    void invoiceIsDeletedOnlyWhenNoRemainingRowUsesIt() throws Exception {
        String[] types = {BILL, "java.util.Set"};
        // The set holds expense row ids. Passing 102 and 103 deletes no invoice row, while passing
        // 103 and 104 deletes invoice row 201.
        assertEquals("[]", call("needDeleteInvoiceIndex", types, JSONArray.parseArray("[102, 103]")).toString());
        assertEquals("[201]", call("needDeleteInvoiceIndex", types, JSONArray.parseArray("[103, 104]")).toString());
    }
}
