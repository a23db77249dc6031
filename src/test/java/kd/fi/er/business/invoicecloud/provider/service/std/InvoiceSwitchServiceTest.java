/*
 * Checks the invoice-cloud switch services: opening the import, list, edit and attachment pages,
 * and sending edit, status, relation-delete, recognition, validation and query requests to the
 * cloud. Each test loads a run file and may change its call, data or "serve" answers. It then runs
 * the file with Runner, or with RecordingServer when the requests sent to the cloud must be
 * inspected as path/body pairs. shown() takes the first event as a showForm. call() rewrites the
 * input's target class, method and arguments in place. body() checks the path of a recorded
 * request and parses its body. Calls made with OLD go to the old gateway implementation instead of
 * the run file's own class.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RecordingServer;
import kd.fi.er.RunFiles;

class InvoiceSwitchServiceTest {

    private static final String OLD = "kd.fi.er.business.invoicecloud.provider.service.std.OldInvoiceSwitchServiceImpl";

    /**
     * Uses the whole output as the failure message, so a wrong first event shows the full run
     * result; the first event must exist and must open a form.
     */
    private static JSONObject shown(JSONObject out) {
        JSONObject event = out.getJSONArray("events").getJSONObject(0);
        assertEquals("showForm", event.getString("kind"), out.toJSONString());
        return event;
    }

    /**
     * Changes and returns the same input, so later runs of that input see the new call. A null
     * class keeps the run file's class.
     */
    private static JSONObject call(JSONObject input, String className, String method, Object... args) {
        JSONObject call = input.getJSONObject("call");
        if (className != null) {
            call.put("class", className);
        }
        call.put("method", method);
        // The args go through a JSON round trip, so JSONObject views and nulls become plain JSON
        // array entries in the call.
        call.put("args", JSON.parseArray(JSON.toJSONString(args)));
        return input;
    }

    /** Runs against a recording cloud; the input keeps its "serve". */
    private static JSONObject record(JSONObject input, List<String[]> requests) throws Exception {
        return RecordingServer.run((JSONObject) input.clone(), requests);
    }

    /**
     * Fails if the request at that index went to a different path; otherwise it returns the
     * request body parsed as JSON.
     */
    private static JSONObject body(List<String[]> requests, int index, String path) {
        assertEquals(path, requests.get(index)[0]);
        return JSON.parseObject(requests.get(index)[1]);
    }

    @Test
    void importPageCarriesBillAndCompanyTitles() throws Exception {
        JSONObject page = shown(Runner.run(RunFiles.load("j64-import-invoice-page.json")));
        assertEquals("rim_fpzs_main", page.getString("formId"));
        assertEquals("Modal", page.getString("showType"));
        JSONObject params = page.getJSONObject("customParams");
        assertEquals("3000000401", params.getString("billId"));
        assertEquals("er_dailyreimbursebill", params.getString("billType"));
        JSONArray titles = params.getJSONArray("companyInfo");
        assertEquals(2, titles.size());
        assertEquals("91310000B", titles.getJSONObject(1).getString("taxNo"));
        assertEquals("华东分公司", titles.getJSONObject(1).getString("name"));
    }

    @Test
    void importPageNeedsConfigAndIframeFallsBackToPageParameters() throws Exception {
        JSONObject input = RunFiles.load("j64-import-invoice-page.json");
        // Org 100099 has no invoice-cloud config, so a tip event comes back instead of a page.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(2).put("invoiceOrgId", 100099);
        JSONObject tip = Runner.run(input).getJSONArray("events").getJSONObject(0);
        assertEquals("当前费用承担公司未启用发票云，请先启用。", tip.getString("message"));

        input = RunFiles.load("j64-import-invoice-page.json");
        // This adds the cloud address config; with an empty er_stdconfig the call fails with the
        // "not configured" error that the status test checks.
        input.getJSONObject("data").getJSONArray("er_stdconfig").add(JSONObject.parseObject(
                "{\"id\": 2, \"key\": \"invoicecloud.domain_prod\", \"value\": \"{{serve}}\"}"));
        // "serve" maps a request path to the response body text returned for it; errcode "0000" is
        // what the services treat as success in these tests.
        input.put("serve", JSONObject.parseObject("{\"/api/iframe/pc/import\": \"{\\\"errcode\\\": \\\"0000\\\","
                + " \\\"data\\\": {\\\"url\\\": \\\"https://cloud.example/import?t=1\\\"}}\"}"));
        // The page view's custom params supply bxd_key, sent as billId, and taxRegNum, sent as is.
        JSONObject view = JSONObject.parseObject("{\"_entity\": \"er_invoicecloudpage_pc\","
                + " \"_customParams\": {\"bxd_key\": \"DR-401\", \"taxRegNum\": \"91310000A\"}}");
        call(input, OLD, "getImportInvoiceIframeParam", view);
        List<String[]> requests = new ArrayList<>();
        assertEquals("https://cloud.example/import?t=1", record(input, requests).getJSONObject("result").getString("url"));
        assertEquals("DR-401", body(requests, 0, "/api/iframe/pc/import").getString("billId"));
        assertEquals("91310000A", body(requests, 0, "/api/iframe/pc/import").getString("taxRegNum"));

        // A request given as JSON is sent as it is; the single parameters are then not read.
        view.getJSONObject("_customParams").put("importInvoiceIframeUrlReqParam", "{\"billId\": \"DR-999\"}");
        requests.clear();
        record(call(input, OLD, "getImportInvoiceIframeParam", view), requests);
        assertEquals("DR-999", body(requests, 0, "/api/iframe/pc/import").getString("billId"));
        assertFalse(body(requests, 0, "/api/iframe/pc/import").containsKey("taxRegNum"));

        // A non-success errcode makes the old gateway throw InvoiceCloudException carrying the
        // cloud's description, which the run reports under "error".
        input.getJSONObject("serve").put("/api/iframe/pc/import", "{\"errcode\": \"4001\", \"description\": \"票据无效\"}");
        assertEquals("kd.fi.er.common.exception.invoice.InvoiceCloudException: 票据无效",
                record(call(input, OLD, "getImportInvoiceIframeParam", view), requests).getString("error"));
    }

    @Test
    void invoiceListOpensWithSerialNumbers() throws Exception {
        JSONObject page = shown(Runner.run(RunFiles.load("j65-show-invoices.json")));
        assertEquals("rim_view_invoice", page.getString("formId"));
        assertEquals("NewWindow", page.getString("showType"));
        // Serial numbers keep the order of the bill's invoices.
        assertEquals("[\"S-501\",\"S-502\"]", page.getJSONObject("customParams").getJSONArray("serialNos").toJSONString());
        assertEquals("91310000A", page.getJSONObject("customParams").getJSONArray("companyInfo").getJSONObject(0).getString("taxNo"));
    }

    @Test
    void invoiceListOnMobileWithoutConfigAndForSeveralBills() throws Exception {
        JSONObject input = RunFiles.load("j65-show-invoices.json");
        JSONObject param = input.getJSONObject("call").getJSONArray("args").getJSONObject(1);
        // Turning off isPc switches to the mobile list form shown as Floating.
        param.put("isPc", false);
        JSONObject page = shown(Runner.run(input));
        assertEquals("rim_invoice_list_mobile", page.getString("formId"));
        assertEquals("Floating", page.getString("showType"));
        param.put("invoiceOrgId", 100099);
        // Without config the mobile list opens nothing and raises no tip either, so no events come
        // back.
        assertTrue(Runner.run(input).getJSONArray("events").isEmpty());

        JSONArray bills = JSON.parseArray("[{\"_entity\": \"er_dailyreimbursebill\", \"id\": 3000000501, \"billno\": \"DR-501\"},"
                + " {\"_entity\": \"er_dailyreimbursebill\", \"id\": 3000000502, \"billno\": \"DR-502\"}]");
        // With two bills, one expenseIdList entry is built per bill in the same order, carrying
        // the id as text and the bill number.
        call(input, "kd.fi.er.business.servicehelper.InvoiceServiceHelper", "buildXhShowMulInvoiceParameter",
                "er_dailyreimbursebill", bills, null);
        JSONArray expenses = Runner.run(input).getJSONObject("result").getJSONArray("expenseIdList");
        assertEquals("3000000502", expenses.getJSONObject(1).getString("expenseId"));
        assertEquals("DR-502", expenses.getJSONObject(1).getString("expenseNum"));
    }

    @Test
    void editRequestsGoToTheCloudOneByOne() throws Exception {
        List<String[]> requests = new ArrayList<>();
        JSONObject out = record(RunFiles.load("j66-edit-invoice.json"), requests);
        assertEquals(new JSONObject(), out.getJSONObject("result"));
        // Each invoice is sent in its own request to /api/invoice/edit; the result stays an empty
        // JSON object.
        assertEquals(2, requests.size());
        assertEquals("S-601", body(requests, 0, "/api/invoice/edit").getString("serialNo"));
        assertEquals("住宿", body(requests, 1, "/api/invoice/edit").getJSONObject("invoiceData").getString("remark"));
    }

    @Test
    void editPageAndTheOldEditIframeTicket() throws Exception {
        JSONObject input = RunFiles.load("j66-edit-invoice.json");
        JSONObject view = JSONObject.parseObject("{\"_entity\": \"er_dailyreimbursebill\", \"id\": 3000000601,"
                + " \"costCompany\": {\"id\": 100001, \"_entity\": \"bos_org\"}}");
        call(input, null, "showEditInvoicePageInPC", view,
                JSONObject.parseObject("{\"serialNo\": \"S-601\", \"pluginName\": \"p.Edit\", \"fireKey\": \"editinvoice\"}"));
        JSONObject page = shown(Runner.run(input));
        assertEquals("rim_inv_collect_edit", page.getString("formId"));
        assertEquals("S-601", page.getJSONObject("customParams").getString("serialNo"));
        // The close callback is built as pluginName#fireKey.
        assertEquals("p.Edit#editinvoice", page.getString("closeCallBack"));

        // taxregnum and firmname hold pairs joined by "=". The view asks for 91310000B, the second
        // number of the pair, yet the ticket is expected to carry 91310000A, the first number,
        // together with the clientid c-1.
        input.getJSONObject("data").put("er_invoicecloudconfig", JSON.parseArray("[{\"id\": 1, \"org\": 100001, \"enable\": \"1\","
                + " \"taxregnum\": \"91310000A=91310000B\", \"firmname\": \"华东公司=华东分公司\", \"clientid\": \"c-1\"}]"));
        input.getJSONObject("serve").put("/api/iframe/pc/edit", "{\"errcode\": \"0000\", \"data\": {\"url\": \"https://cloud.example/edit\"}}");
        view = JSONObject.parseObject("{\"_entity\": \"er_invoicecloudpage_pc\","
                + " \"_customParams\": {\"serialNo\": \"S-601\", \"taxRegNum\": \"91310000B\"}}");
        List<String[]> requests = new ArrayList<>();
        record(call(input, OLD, "getEditInvoiceIframeParam", view), requests);
        JSONObject ticket = JSON.parseObject(body(requests, 0, "/api/iframe/pc/edit").getString("ticketParam"));
        assertEquals("c-1", ticket.getString("client_id"));
        assertEquals("91310000A", ticket.getString("tin"));
    }

    @Test
    void mobileAttachmentPageForAnOpenBill() throws Exception {
        JSONObject page = shown(Runner.run(RunFiles.load("j67-delete-attachments.json")));
        assertEquals("rim_h5_attach_delete", page.getString("formId"));
        assertEquals("VIEW", page.getString("status"));
        assertEquals("3000000701", page.getJSONObject("customParams").getString("billId"));
        assertEquals("kd.fi.er.formplugin.daily.mobile.ErDailyReimburseMobEdit#deleteattach", page.getString("closeCallBack"));
    }

    @Test
    void attachmentPagesByStatusAndChannelAndUnbinding() throws Exception {
        JSONObject input = RunFiles.load("j67-delete-attachments.json");
        JSONObject param = input.getJSONObject("call").getJSONArray("args").getJSONObject(1);
        // Status "C" switches the mobile page from delete to view.
        param.put("billStatus", "C");
        assertEquals("rim_h5_attach_view", shown(Runner.run(input)).getString("formId"));
        param.put("billId", "");
        // An empty billId stops the mobile path with a tip instead of a page.
        assertEquals("单据ID不存在。", Runner.run(input).getJSONArray("events").getJSONObject(0).getString("message"));
        param.put("isPC", true);
        // The PC page still carries bill 3000000701 while billId is empty, so the PC path does not
        // stop on that parameter.
        JSONObject page = shown(Runner.run(input));
        assertEquals("rim_fpzs_attach_delete", page.getString("formId"));
        assertEquals("Modal", page.getString("showType"));
        assertEquals("3000000701", page.getJSONObject("customParams").getString("billId"));

        input.getJSONObject("data").getJSONArray("er_stdconfig").add(JSONObject.parseObject(
                "{\"id\": 2, \"key\": \"invoicecloud.domain_prod\", \"value\": \"{{serve}}\"}"));
        input.put("serve", JSONObject.parseObject("{\"/api/invoice/relation/delete\": \"{\\\"errcode\\\": \\\"0000\\\"}\"}"));
        // The bill id is sent as text and orgId is taken from costCompanyId.
        call(input, null, "deleteRelationBetweenInvoiceAndBill", JSONObject.parseObject(
                "{\"_entity\": \"er_dailyreimbursebill\", \"id\": 3000000701}"), JSONObject.parseObject("{\"costCompanyId\": 3000100001}"));
        List<String[]> requests = new ArrayList<>();
        assertEquals("0000", record(input, requests).getJSONObject("result").getString("errcode"));
        JSONObject sent = body(requests, 0, "/api/invoice/relation/delete");
        assertEquals("3000000701", sent.getString("billId"));
        assertEquals(3000100001L, sent.getLongValue("orgId"));
    }

    @Test
    void statusSwitchSendsEachInvoiceWithDefaults() throws Exception {
        List<String[]> requests = new ArrayList<>();
        JSONObject out = record(RunFiles.load("j68-update-invoice-status.json"), requests);
        // The cloud is sent all invoices of the bill in one request, under invoiceData, along with
        // attachments and company titles.
        assertEquals("0000", out.getJSONObject("result").getString("errcode"));
        JSONObject sent = body(requests, 0, "/api/invoice/status/update");
        assertEquals("er_tripreimbursebill", sent.getString("entityId"));
        JSONArray invoices = sent.getJSONArray("invoiceData");
        // The first invoice is expected to get deductionFlag "1", invoiceResource "1" and a zero
        // outputAmount.
        assertEquals("1", invoices.getJSONObject(0).getString("deductionFlag"));
        assertEquals("1", invoices.getJSONObject(0).getString("invoiceResource"));
        assertEquals(0, invoices.getJSONObject(0).getBigDecimal("outputAmount").signum());
        // The second invoice keeps deductionFlag "0" and its remark, and carries no
        // invoiceResource.
        assertEquals("0", invoices.getJSONObject(1).getString("deductionFlag"));
        assertEquals("集体福利", invoices.getJSONObject(1).getString("remark"));
        assertFalse(invoices.getJSONObject(1).containsKey("invoiceResource"));
        assertEquals("[{\"attachNo\":\"A-1\"},{\"attachNo\":\"A-2\"}]", sent.getJSONArray("attachData").toJSONString());
        assertEquals("91310000A", sent.getJSONArray("companyInfo").getJSONObject(0).getString("taxNo"));
    }

    @Test
    void savedStatusStaysLocalAndCloudErrorsComeBack() throws Exception {
        JSONObject input = RunFiles.load("j68-update-invoice-status.json");
        // Status "1" is answered locally with "0000", and the empty request list shows the cloud
        // is not called.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(1).put("status", "1");
        List<String[]> requests = new ArrayList<>();
        assertEquals("0000", record(input, requests).getJSONObject("result").getString("errcode"));
        assertTrue(requests.isEmpty());

        input = RunFiles.load("j68-update-invoice-status.json");
        input.getJSONObject("serve").put("/api/invoice/status/update", "{\"errcode\": \"1003\", \"description\": \"发票已被使用\"}");
        // A cloud error code here comes back as the result with its description, rather than as an
        // exception.
        assertEquals("发票已被使用", Runner.run(input).getJSONObject("result").getString("description"));
        input.getJSONObject("data").put("er_stdconfig", new JSONArray());
        // Without any er_stdconfig row the cloud address is missing and the call throws
        // InvoiceCloudException.
        assertEquals("kd.fi.er.common.exception.invoice.InvoiceCloudException: 未配置发票云地址。", Runner.run(input).getString("error"));
    }

    @Test
    void recognitionPassesAndGivesTheFirstInvoice() throws Exception {
        List<String[]> requests = new ArrayList<>();
        JSONObject result = record(RunFiles.load("j69-recognise-invoice.json"), requests).getJSONObject("result");
        assertTrue(result.getBooleanValue("isPass"));
        // Only the first recognised invoice is returned, as invoiceVo.
        assertEquals("S-901", result.getJSONObject("invoiceVo").getString("serialNo"));
        JSONObject sent = body(requests, 0, "/api/invoice/recognition/check");
        assertEquals(100001L, sent.getLongValue("orgId"));
        assertEquals("华东分公司", sent.getJSONArray("companyInfo").getJSONObject(1).getString("name"));
    }

    @Test
    void failedChecksAndValidationOnBothGateways() throws Exception {
        JSONObject input = RunFiles.load("j69-recognise-invoice.json");
        input.getJSONObject("serve").put("/api/invoice/recognition/check", "{\"errcode\": \"2001\", \"description\": \"查验不通过\"}");
        JSONObject result = Runner.run(input).getJSONObject("result");
        // A failed check is not an exception: isPass turns false and msg carries the cloud's
        // description.
        assertFalse(result.getBooleanValue("isPass"));
        assertEquals("查验不通过", result.getString("msg"));

        input.getJSONObject("serve").put("/api/invoice/validate", "{\"errcode\": \"0000\", \"data\": {\"serialNo\": \"S-901\"}}");
        JSONObject param = JSONObject.parseObject("{\"billId\": \"3000000901\", \"realBillId\": 3000000901,"
                + " \"invoiceOrgId\": 3000100001, \"serialNo\": \"S-901\", \"entityName\": \"er_dailyreimbursebill\"}");
        call(input, null, "validateInvoice", null, param);
        // On the default gateway, success gives exactly isPass true and the returned serial
        // number.
        assertEquals("{\"isPass\":true,\"serialNo\":\"S-901\"}", Runner.run(input).getJSONObject("result").toJSONString());
        // The old gateway sends the text of realBillId as the bill id.
        param.put("realBillId", "R-1");
        List<String[]> requests = new ArrayList<>();
        record(call(input, OLD, "validateInvoice", null, param), requests);
        assertEquals("R-1", body(requests, 0, "/api/invoice/validate").getString("billId"));
    }

    @Test
    void invoicesOfABillAreQueriedWithItsCompanyTitles() throws Exception {
        List<String[]> requests = new ArrayList<>();
        JSONArray invoices = record(RunFiles.load("j70-query-invoices.json"), requests).getJSONArray("result");
        assertEquals(2, invoices.size());
        assertEquals("E10002", invoices.getJSONObject(1).getString("invoiceNo"));
        JSONObject sent = body(requests, 0, "/api/invoice/query");
        assertEquals("3000001001", sent.getString("billId"));
        // orgId is sent as text, next to the serial numbers and both company titles.
        assertEquals("100001", sent.getString("orgId"));
        assertEquals("[\"S-1001\",\"S-1002\"]", sent.getJSONArray("serialNos").toJSONString());
        assertEquals("91310000B", sent.getJSONArray("companyInfo").getJSONObject(1).getString("taxNo"));
    }

    @Test
    void noConfigNoQueryAttachmentsAndSerialNumbers() throws Exception {
        JSONObject input = RunFiles.load("j70-query-invoices.json");
        // With no config for the org, the query returns an empty list and sends no request.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(1).put("invoiceOrgId", 100099);
        List<String[]> requests = new ArrayList<>();
        assertTrue(record(input, requests).getJSONArray("result").isEmpty());
        assertTrue(requests.isEmpty());

        input = RunFiles.load("j70-query-invoices.json");
        input.getJSONObject("serve").put("/api/invoice/file/query", "{\"errcode\": \"0000\", \"attachment\": ["
                + "{\"attachNo\": \"A-1\", \"attachName\": \"行程单.pdf\"}, {\"attachNo\": \"A-2\", \"attachName\": \"水单.jpg\"}]}");
        JSONObject bill = JSONObject.parseObject("{\"_entity\": \"er_dailyreimbursebill\", \"id\": 3000001001}");
        call(input, null, "queryAttachments", bill, JSONObject.parseObject("{\"billId\": 3000001001}"));
        JSONArray attachments = Runner.run(input).getJSONArray("result");
        assertEquals("水单.jpg", attachments.getJSONObject(1).getString("attachName"));
        // An errcode of 5000 with no attachment data is reported as KDBizException rather than as
        // an InvoiceCloudException.
        input.getJSONObject("serve").put("/api/invoice/file/query", "{\"errcode\": \"5000\"}");
        assertEquals("kd.bos.exception.KDBizException: 发票云返回数据结构有异常，请联系管理员。", Runner.run(input).getString("error"));

        // The blank " " serial is skipped, and merged serials follow those of the invoice entries,
        // giving S-1 then S-9.
        bill.put("invoiceentry", JSON.parseArray("[{\"serialno\": \"S-1\"}, {\"serialno\": \" \"}]"));
        bill.put("invoicemerge", JSON.parseArray("[{\"serialno_merge\": \"S-9\"}]"));
        call(input, "kd.fi.er.business.servicehelper.InvoiceServiceHelper", "getAllSerialNos", bill);
        // Names DynamicObject as the parameter type used to find getAllSerialNos for the JSON
        // bill.
        input.getJSONObject("call").put("types", JSON.parseArray("[\"kd.bos.dataentity.entity.DynamicObject\"]"));
        assertEquals("[\"S-1\",\"S-9\"]", Runner.run(input).getJSONArray("result").toJSONString());
    }
}
