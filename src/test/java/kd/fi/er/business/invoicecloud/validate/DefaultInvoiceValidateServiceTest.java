/*
 * Runs DefaultInvoiceValidateService through Runner using the j76 fixture, whose "call" names the
 * method and its args and whose "data" holds the tables the service reads. Each test loads the
 * fixture, edits it in place, runs it, and reads the result's "pass" flag or its ordered "items".
 * The items helper turns every result item into a "level:message" string so the tests can compare
 * plain text. amountRun keeps the fixture's data but replaces the call with a hand-built daily
 * reimbursement bill and adds the currency table that the amount messages format with.
 */
package kd.fi.er.business.invoicecloud.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class DefaultInvoiceValidateServiceTest {

    /**
     * The strings keep the service's item order, so the index-based assertions in the tests depend
     * on that order.
     */
    private static List<String> items(JSONObject out) {
        List<String> items = new ArrayList<>();
        for (Object item : out.getJSONObject("result").getJSONArray("items")) {
            items.add(((JSONObject) item).getString("level") + ":" + ((JSONObject) item).getString("message"));
        }
        return items;
    }

    /**
     * Returns the first config row inside input itself, so changing it changes what the next run
     * of that input reads.
     */
    private static JSONObject config(JSONObject input) {
        return input.getJSONObject("data").getJSONArray("er_invoicecloudconfig").getJSONObject(0);
    }

    @Test
    void submitReportsDuplicatesTitlesTaxNumbersAndFailedChecks() throws Exception {
        // As loaded, the fixture runs the submit path, and the four items come in a fixed order:
        // the duplicate reference, then the name/tax mismatch of INV002, then the tax mismatch and
        // failed check of INV003.
        List<String> items = items(Runner.run(RunFiles.load("j76-buyer-name-tax.json")));
        assertEquals(4, items.size(), items.toString());
        assertEquals("Error:发票INV001已被差旅报销单（TR-6001）引用。", items.get(0));
        assertTrue(items.get(1).contains("“INV002”购方名称为“别的公司”、税号为“91110000OTHER”"), items.get(1));
        assertTrue(items.get(2).contains("“INV003”购方税号为“91110000WRONG”"), items.get(2));
        assertEquals("Error:发票“INV003”查验不通过。", items.get(3));
    }

    @Test
    void tipsShowOnlySuggestedRulesAndMissingConfigBlocksOnlyAtSubmit() throws Exception {
        JSONObject input = RunFiles.load("j76-buyer-name-tax.json");
        // Setting "suggest" on the tax-number rule turns its findings into Warnings, so the tips
        // run below shows only the two tax-number items and none of the errors from the first
        // test.
        config(input).put("taxnumnotmatchci", "suggest");
        input.getJSONObject("call").getJSONArray("args").set(3, true);
        List<String> items = items(Runner.run(input));
        assertEquals(2, items.size(), items.toString());
        assertTrue(items.get(0).startsWith("Warning:发票“INV002”购方税号"), items.get(0));
        assertTrue(items.get(1).startsWith("Warning:发票“INV003”购方税号"), items.get(1));

        JSONArray args = input.getJSONObject("call").getJSONArray("args");
        // Org 999 has no invoice-cloud config row; in tips mode (args[3] true) the run still
        // passes, and only after args[3] goes back to false does it become the single blocking
        // error that names the org.
        args.set(1, 999);
        assertTrue(Runner.run(input).getJSONObject("result").getBooleanValue("pass"));
        args.set(3, false);
        assertEquals("[Error:该单据含有发票云导入的发票，但当前组织“999”未启用发票云配置，无法提交。]",
                items(Runner.run(input)).toString());
    }

    private static JSONObject amountRun(String method, String amountKey) throws Exception {
        JSONObject input = RunFiles.load("j76-buyer-name-tax.json");
        // Expense rows are 600 (isovercheck true) and 400 (false), 1000 in all; invoice rows are
        // 350 and 600, 950 in all; invoiceandexpense links expense 71 to invoice 81 and 72 to 82;
        // amountKey picks the expense field that carries the amounts.
        JSONObject bill = JSONObject.parseObject("{\"_entity\": \"er_dailyreimbursebill\", \"id\": 7001, \"billno\": \"DR-7001\","
                + "\"company\": {\"_entity\": \"bos_org\", \"id\": 100}, \"currency\": {\"_entity\": \"bd_currency\", \"id\": 1},"
                + "\"expenseentryentity\": [{\"id\": 71, \"isovercheck\": true, \"" + amountKey + "\": 600.00},"
                + "{\"id\": 72, \"isovercheck\": false, \"" + amountKey + "\": 400.00}],"
                + "\"invoiceentry\": [{\"id\": 81, \"seq\": 1, \"poolreimburseamount\": 350.00, \"poolcurreimburseamount\": 350.00},"
                + "{\"id\": 82, \"seq\": 2, \"poolreimburseamount\": 600.00, \"poolcurreimburseamount\": 600.00}],"
                + "\"invoiceandexpense\": [{\"id\": 91, \"expenseentryid\": 71, \"invoiceentryid\": 81},"
                + "{\"id\": 92, \"expenseentryid\": 72, \"invoiceentryid\": 82}]}");
        JSONObject call = new JSONObject();
        call.put("class", DefaultInvoiceValidateService.class.getName());
        call.put("method", method);
        JSONArray args = new JSONArray();
        args.add(bill);
        args.add(new JSONObject());
        // Only checkCurrAmount gets a third argument, 100, the same id as the bill's company and
        // as the "100" key used under "parameters" later.
        if ("checkCurrAmount".equals(method)) {
            args.add(100);
        }
        call.put("args", args);
        input.put("call", call);
        // Currency id 1 matches the bill's currency; its sign and precision of 2 give the "¥50.00"
        // form checked in the messages.
        input.getJSONObject("data").put("bd_currency",
                JSONArray.parseArray("[{\"id\": 1, \"number\": \"CNY\", \"sign\": \"¥\", \"amtprecision\": 2}]"));
        return input;
    }

    @Test
    void amountGapFailsBeyondTheDiffRangeAndOnlyCheckedRowsCount() throws Exception {
        // expenses 1000 against invoices 950: 50 over the default range of 0.1
        JSONObject input = amountRun("checkTotalAmount", "expeapproveamount");
        List<String> items = items(Runner.run(input));
        assertEquals(1, items.size(), items.toString());
        assertTrue(items.get(0).startsWith("Error:报销金额超出发票金额") && items.get(0).endsWith("50.00"), items.get(0));
        // Raising accentryDiffRange to "50" makes the same 50 gap pass, so a gap equal to the
        // range is accepted.
        input.getJSONObject("data").put("er_stdconfig",
                JSONArray.parseArray("[{\"id\": 1, \"key\": \"accentryDiffRange\", \"value\": \"50\"}]"));
        assertTrue(Runner.run(input).getJSONObject("result").getBooleanValue("pass"));

        // only the isovercheck row (600) counts against 950: passes; raised to 1000 it is over by 50
        input = amountRun("checkCurrAmount", "expeapproveamount");
        assertTrue(Runner.run(input).getJSONObject("result").getBooleanValue("pass"));
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).getJSONArray("expenseentryentity")
                .getJSONObject(0).put("expeapproveamount", 1000);
        items = items(Runner.run(input));
        // Without "parameters" an overrun on the whole bill is only a Warning that asks for
        // confirmation.
        assertTrue(items.get(0).startsWith("Warning:整单报销金额超出发票金额（¥50.00），是否提交？"), items.toString());
        // excessreim "2" under org key "100" turns the same 50 overrun into a blocking Error.
        input.put("parameters", JSONObject.parseObject("{\"100\": {\"excessreim\": \"2\"}}"));
        items = items(Runner.run(input));
        assertTrue(items.get(0).startsWith("Error:整单报销金额超出发票金额（¥50.00），请修改。"), items.toString());
    }

    @Test
    void unboundCloudAndManualInvoicesAreListedBySeq() throws Exception {
        JSONObject input = amountRun("checkUnbindInvoice", "expeapproveamount");
        JSONArray args = input.getJSONObject("call").getJSONArray("args");
        // checkUnbindInvoice takes only the bill, so the empty second argument is removed.
        args.remove(1);
        JSONObject bill = args.getJSONObject(0);
        // Rows 81 and 82 stay linked through invoiceandexpense; of the unlinked rows, seq 3 has a
        // zero total and seq 4 has invoicefrom "2", so neither is reported and only seq 5 is.
        bill.put("invoiceentry", JSONArray.parseArray("[{\"id\": 81, \"seq\": 1, \"invoicefrom\": \"1\", \"totalamount\": 10},"
                + "{\"id\": 82, \"seq\": 2, \"invoicefrom\": \"0\", \"totalamount\": 20},"
                + "{\"id\": 83, \"seq\": 3, \"invoicefrom\": \"1\", \"totalamount\": 0},"
                + "{\"id\": 84, \"seq\": 4, \"invoicefrom\": \"2\", \"totalamount\": 30},"
                + "{\"id\": 85, \"seq\": 5, \"invoicefrom\": \"0\", \"totalamount\": 40}]"));
        List<String> items = items(Runner.run(input));
        assertEquals("[Error:第5行发票未关联费用，请关联后再提交。]", items.toString());
    }
}
