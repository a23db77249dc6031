/*
 * Tests the ErAIUtils helpers that act on bills for the expense assistant. They cover saving and
 * operating on a bill, turning model output into bill fields, opening form views, importing
 * invoices into daily and public bills, checking whether source bills may be pushed to
 * reimbursement, and formatting a bill summary. Each test loads a JSON run file and may rewrite
 * its data, services or call section before handing it to Runner.run. It then checks the result,
 * saved, events or views sections of the output. The call helper edits the input in place, so
 * running that object again repeats the last method set on it.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

/** Bills for the assistant: save / operate, invoice import into daily and public bills, push checks, bill summary. */
class ErAIUtilsBillTest {

    /**
     * Points the call section at another method by setting the method name, dropping any declared
     * types list (which would describe the old arguments) and replacing the arguments with the
     * given values in order. The input object is changed and returned, so its data, services and
     * parameters stay as loaded or as the test edited them.
     */
    private static JSONObject call(JSONObject input, String method, Object... args) {
        JSONObject call = input.getJSONObject("call");
        call.put("method", method);
        call.remove("types");
        call.put("args", new JSONArray(java.util.Arrays.asList(args)));
        return input;
    }

    @Test
    void operationOnABillForTheAssistant() throws Exception {
        // The run file's own call operates on a bill. It must report success with bill id
        // 3000000001 and save exactly one daily reimbursement bill, whose status is B.
        JSONObject out = Runner.run(RunFiles.load("j46-bill-operation.json"));
        assertEquals(true, out.getJSONObject("result").getBoolean("success"));
        assertEquals("3000000001", out.getJSONObject("result").getString("billId"));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("er_dailyreimbursebill");
        assertEquals(1, saved.size());
        assertEquals("B", saved.getJSONObject(0).getString("billstatus"));
    }

    @Test
    void saveThroughTheWebApiAndModelOutputParsing() throws Exception {
        JSONObject input = RunFiles.load("j46-bill-operation.json");
        // Stubs the save web API with a reply whose data lists two saved keys, 9001 and 9002. The
        // service value is itself a JSON string, so its quotes are escaped twice.
        input.put("services", JSONObject.parseObject("{\"bos/er/OperationWebApi/save\":"
                + "\"{\\\"success\\\":true,\\\"data\\\":{\\\"successPkIds\\\":[\\\"9001\\\",\\\"9002\\\"]}}\"}"));
        // The save call must reach the stubbed service, which is recorded as the first event.
        JSONObject saved = Runner.run(call(input, "executeSaveOperation", "er_dailyreimbursebill", "{\"billno\":\"DR-9\"}"));
        assertEquals("bos/er/OperationWebApi/save", saved.getJSONArray("events").getJSONObject(0).getString("service"));
        // parsePkId gets an ApiResult rebuilt from the returned data map. With two keys it yields
        // the first, 9001, and with an empty map it yields null.
        Map<String, Object> result = new HashMap<>();
        result.put("data", saved.getJSONObject("result").getJSONObject("data"));
        assertEquals("9001", ErAIUtils.parsePkId(ApiResult.fromMap(result)));
        assertNull(ErAIUtils.parsePkId(ApiResult.fromMap(new HashMap<>())));

        Map<String, String> returnParams = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        // The model output has a think block, a json fence and a trailing semicolon around an
        // array whose middle element is a plain string. The expected billno B, not A, shows that
        // the last object of the array is the one returned.
        params.put("billInfo", "<think>分析</think>```json\n[{\"billno\":\"A\"}, \"not an object\", {\"billno\":\"B\"}]\n```;");
        assertEquals("B", ErAIUtils.convertBillInfo(returnParams, params).getString("billno"));
        // Text holding no JSON gives null and puts an error message into returnParams, the map
        // passed in for that purpose.
        params.put("billInfo", "无法识别");
        assertNull(ErAIUtils.convertBillInfo(returnParams, params));
        assertTrue(returnParams.get("errorMsg").startsWith("未能从大模型获取到完整有效的信息"));
    }

    @Test
    void viewsForWebApiUseLoadStoredBills() throws Exception {
        // Runs the bill-operation file before the direct calls below. The bill that getModel loads
        // by id 3000000002 then carries billno DR-02.
        Runner.run(RunFiles.load("j46-bill-operation.json"));
        Map<String, Object> custom = new HashMap<>();
        // createView opens the named entity and also marks the custom map it was given with
        // fromAiReimburse as the string true.
        assertEquals("er_dailyreimbursebill", ErAIUtils.createView("er_dailyreimbursebill", custom).getEntityId());
        assertEquals("true", custom.get("fromAiReimburse"));
        // A fresh add view has no billno. getModel loads bill 3000000002 into that same view,
        // which the last check confirms by reading DR-02 from the view's own model.
        kd.bos.form.IFormView view = ErAIUtils.getAddView("er_dailyreimbursebill");
        assertNull(view.getModel().getValue("billno"));
        assertEquals("DR-02", ErAIUtils.getModel(view, 3000000002L).getValue("billno"));
        assertEquals("DR-02", view.getModel().getValue("billno"));
    }

    /**
     * Runs an invoice-import file and expects an empty result string, meaning no error message. It
     * returns the data of the first view, the bill that received the invoices.
     */
    private static JSONObject importedBill(String runFile) throws Exception {
        JSONObject out = Runner.run(RunFiles.load(runFile));
        assertEquals("", out.getString("result"));
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
    }

    @Test
    void invoicesFoundBySerialNumberAreWrittenIntoTheDailyBill() throws Exception {
        JSONObject bill = importedBill("j47-import-invoices.json");
        JSONArray invoices = bill.getJSONArray("invoiceentry");
        // The first invoice row, S-0001, is marked for offset with offsetamount 6.
        assertEquals(2, invoices.size());
        assertEquals("S-0001", invoices.getJSONObject(0).getString("serialno"));
        assertEquals(true, invoices.getJSONObject(0).getBoolean("offset_invoice"));
        assertEquals(6, invoices.getJSONObject(0).getIntValue("offsetamount"));
        assertEquals("E0002", invoices.getJSONObject(1).getString("invoiceno"));
        // The train ticket is not deductible and the cloud config does not import its tax.
        assertNull(invoices.getJSONObject(1).get("offset_invoice"));
        // Only one item row is written, and its invoiceheadentryid equals the first invoice row's
        // id.
        JSONArray items = bill.getJSONArray("invoiceitementry");
        assertEquals(1, items.size());
        assertEquals(invoices.getJSONObject(0).getLong("id"), items.getJSONObject(0).getLong("invoiceheadentryid"));
    }

    @Test
    void invoicesAreWrittenIntoThePublicBillThroughItsPlugin() throws Exception {
        JSONObject bill = importedBill("j47-import-invoices-pubreim.json");
        JSONArray invoices = bill.getJSONArray("invoiceentry");
        assertEquals(2, invoices.size());
        assertEquals("P-0001", invoices.getJSONObject(0).getString("serialno"));
        // In the public bill the first invoice, P-0001, offsets 39.
        assertEquals(39, invoices.getJSONObject(0).getIntValue("offsetamount"));
        // Not deductible, but the cloud config imports its tax, which is turned out.
        assertEquals(false, invoices.getJSONObject(1).getBoolean("offset_invoice"));
        assertEquals(3, invoices.getJSONObject(1).getIntValue("inoutamount"));
        JSONArray items = bill.getJSONArray("invoiceitementry");
        // Three item rows are written, and the third one's invoiceheadentryid matches the second
        // invoice row's id.
        assertEquals(3, items.size());
        assertEquals(invoices.getJSONObject(1).getLong("id"), items.getJSONObject(2).getLong("invoiceheadentryid"));
    }

    @Test
    void invoiceImportNeedsTheInvoiceCloudAndSerialNumbers() throws Exception {
        JSONObject input = RunFiles.load("j47-import-invoices.json");
        // Replaces the second argument with an empty object. The import stops with the
        // missing-serial-number message before any query.
        input.getJSONObject("call").getJSONArray("args").set(1, new JSONObject());
        assertEquals("未传入发票序列号，请联系管理员。", Runner.run(input).getString("result"));
        // Without the invoice cloud's address the query fails and nothing is written.
        input = RunFiles.load("j47-import-invoices.json");
        input.getJSONObject("data").remove("er_stdconfig");
        JSONObject out = Runner.run(input);
        assertEquals("发票云返回数据结构有异常，请联系管理员。", out.getString("result"));
        assertNull(out.getJSONArray("views").getJSONObject(0).getJSONObject("data").get("invoiceentry"));
    }

    @Test
    void aDailyApplicationWithALoanIsNotPushedToReimbursement() throws Exception {
        // Both daily applications in the run file, DA-5901 and DA-5902, are tied to a loan. The
        // check returns one message listing both bill numbers in brackets.
        JSONObject out = Runner.run(RunFiles.load("j59-push-check.json"));
        assertEquals("[DA-5901, DA-5902]关联有借款，请从对应借款单下推。", out.getString("result"));
    }

    @Test
    void pushChecksByBillTypeAndThePush() throws Exception {
        JSONObject input = RunFiles.load("j59-push-check.json");
        JSONObject data = input.getJSONObject("data");
        // With the linked loan's billstatus set to H, the check returns an empty string, meaning
        // no objection.
        data.getJSONArray("er_dailyloanbill").getJSONObject(0).put("billstatus", "H");
        assertEquals("", Runner.run(input).getString("result"));
        // A second currency, id 2, on one expense row of the first application makes the check
        // fail with the multiple-currency message.
        data.getJSONArray("er_dailyapplybill").getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(1)
                .put("entrycurrency", JSONObject.parseObject("{\"id\": 2, \"_entity\": \"bd_currency\"}"));
        assertTrue(Runner.run(input).getString("result").startsWith("费用申请单存在多个币种"));
        // Emptying the third argument makes the check end with the request-connection message.
        input.getJSONObject("call").getJSONArray("args").set(2, new JSONObject());
        assertEquals("请求连接出现异常。", Runner.run(input).getString("result"));

        // Two trip requests with different company ids, 100001 and 100002. The parameters for
        // company 100001 set reqbilltoreimbursecount to 1.
        data.put("er_tripreqbill", JSONArray.parseArray("[{\"id\": 5931, \"billno\": \"TRQ-5931\", \"company\": {\"id\": 100001, \"_entity\": \"bos_org\"}},"
                + "{\"id\": 5932, \"billno\": \"TRQ-5932\", \"company\": {\"id\": 100002, \"_entity\": \"bos_org\"}}]"));
        input.put("parameters", JSONObject.parseObject("{\"100001\": {\"reqbilltoreimbursecount\": \"1\"}}"));
        // Selecting both requests fails with the differing-company message, while selecting only
        // 5931 returns an empty string.
        call(input, "checkToDoReimLogic", "er_tripreqbill", "er_tripreimbursebill",
                JSONObject.parseObject("{\"5931\": \"TRQ-5931\", \"5932\": \"TRQ-5932\"}"));
        assertEquals("当前选择的出差申请单的申请人公司不一致，请重新选择。", Runner.run(input).getString("result"));
        input.getJSONObject("call").getJSONArray("args").set(2, JSONObject.parseObject("{\"5931\": \"TRQ-5931\"}"));
        assertEquals("", Runner.run(input).getString("result"));

        JSONObject view = JSONObject.parseObject("{\"_entity\": \"er_tripreqbill\", \"id\": 5931}");
        // pushReimView takes the source ids, the source and target entities, the view object and
        // an empty map. With one existing source, its first event shows the target form in ADDNEW
        // status.
        call(input, "pushReimView", JSONArray.parseArray("[5931]"), "er_tripreqbill", "er_tripreimbursebill", view,
                new JSONObject());
        JSONObject shown = Runner.run(input).getJSONArray("events").getJSONObject(0);
        assertEquals("showForm", shown.getString("kind"));
        assertEquals("er_tripreimbursebill", shown.getString("formId"));
        assertEquals("ADDNEW", shown.getString("status"));
        // Adding id 5999, which is absent from the data, turns the first event into a convert
        // report that names the missing source, instead of a shown form.
        input.getJSONObject("call").getJSONArray("args").set(0, JSONArray.parseArray("[5931, 5999]"));
        JSONObject report = Runner.run(input).getJSONArray("events").getJSONObject(0);
        assertEquals("convertReport", report.getString("kind"));
        assertEquals("[\"源单不存在: 5999\"]", report.getJSONArray("messages").toJSONString());
    }

    @Test
    void billSummaryForAnAssistantCard() throws Exception {
        // The summary formats money with a yen sign and thousands separator (1,234.50). It
        // flattens referenced names into dotted keys such as cityarea_bill.name, also inside
        // expense rows, and adds a mobile form link that carries pkId 6101.
        JSONObject bill = Runner.run(RunFiles.load("j61-bill-summary.json")).getJSONObject("result");
        assertEquals("¥1,234.50", bill.getString("reimburseamount"));
        assertEquals("上海", bill.getString("cityarea_bill.name"));
        assertEquals("招待费", bill.getJSONArray("expenseentryentity").getJSONObject(0).getString("expenseitem.name"));
        assertEquals("¥234.50", bill.getJSONArray("expenseentryentity").getJSONObject(1).getString("currexpenseamount"));
        assertEquals("#/form/er_dailyreimbursebill_mob?pkId=6101", bill.getString("url"));
    }

    @Test
    void amountsAndCitiesForCards() throws Exception {
        JSONObject input = RunFiles.load("j61-bill-summary.json");
        JSONObject bill = JSONObject.parseObject("{\"_entity\": \"er_dailyreimbursebill\", \"amount\": 12.345}");
        // getAmountStr on 12.345 gives two places, 12.35, with the fullwidth yen sign, which
        // differs from the summary's sign. Zero is shown as a plain 0 with no decimals.
        call(input, "getAmountStr", bill, "currency", "amount");
        assertEquals("￥12.35", Runner.run(input).getString("result"));
        bill.put("amount", 0);
        assertEquals("￥0", Runner.run(input).getString("result"));

        // Shanghai is enabled and Shangrao is disabled. getCity matches 上海市 despite its trailing
        // 市, and matches ShangHai by pinyin ignoring the spaces and case, both to id 21. The
        // disabled 上饶 gives null even though its name matches exactly.
        input.getJSONObject("data").put("bd_admindivision", JSONArray.parseArray("["
                + "{\"id\": 21, \"name\": \"上海\", \"fullspell\": \"shanghai\", \"enable\": \"1\", \"iscity\": \"1\"},"
                + "{\"id\": 22, \"name\": \"上饶\", \"fullspell\": \"shangrao\", \"enable\": \"0\", \"iscity\": \"1\"}]"));
        call(input, "getCity", "上海市");
        assertEquals(21L, Runner.run(input).getJSONObject("result").getLongValue("id"));
        call(input, "getCity", " ShangHai ");
        assertEquals(21L, Runner.run(input).getJSONObject("result").getLongValue("id"));
        call(input, "getCity", "上饶");
        assertNull(Runner.run(input).get("result"));
    }
}
