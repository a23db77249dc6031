/*
 * Exercises the invoice service through Runner. Each run file's serve map gives the replies for
 * invoice cloud paths, and its data holds config, pool, business-item and type rows. Tests often
 * edit a served reply or a data table and run the same input again, so one input passes through
 * several states in order. result fails the test on any error key, while cases that expect an
 * exception call Runner.run directly and read error. pick, list and rows shorten reading one key
 * across a list, building expected lists and reaching a data table.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class InvoiceOpenApiServiceTest {

    /**
     * The whole output is the failure message, so an unexpected error shows its cause in the test
     * report.
     */
    private static JSONObject result(JSONObject input) throws Exception {
        JSONObject out = Runner.run(input);
        assertNull(out.get("error"), out.toJSONString());
        return out;
    }

    /** The values of one key in each element of a list, in order. */
    private static List<Object> pick(JSONArray list, String key) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            values.add(list.getJSONObject(i).get(key));
        }
        return values;
    }

    /**
     * A fresh ArrayList compares equal to pick's list or to a JSONArray through List.equals,
     * element by element in order.
     */
    private static List<Object> list(Object... values) {
        return new ArrayList<>(java.util.Arrays.asList(values));
    }

    private static JSONArray rows(JSONObject input, String entity) {
        return input.getJSONObject("data").getJSONArray(entity);
    }

    @Test
    void checksEachInvoiceOfEachBill() throws Exception {
        // Two bills come back in order 5001, 5002, and both invoices of the first one pass.
        JSONArray bills = result(RunFiles.load("j14-check-invoices.json")).getJSONArray("result");
        assertEquals(list(5001, 5002), pick(bills, "billId"));
        JSONArray first = bills.getJSONObject(0).getJSONArray("details");
        assertEquals(list("S-1401", "S-1402"), pick(first, "serialNo"));
        assertEquals(list(true, true), pick(first, "pass"));
    }

    @Test
    void refusedOrUnreachableCloudFailsTheInvoiceNotTheCall() throws Exception {
        JSONObject input = RunFiles.load("j14-check-invoices.json");
        // A validate reply carrying an error code fails only that invoice, with the reply's
        // description as msg; result still finds no error on the call.
        input.getJSONObject("serve").put("/api/invoice/validate", "{\"errcode\": \"1001\", \"description\": \"发票已被使用\"}");
        JSONObject detail = result(input).getJSONArray("result").getJSONObject(1).getJSONArray("details").getJSONObject(0);
        assertEquals(false, detail.get("pass"));
        assertEquals("发票已被使用", detail.get("msg"));

        // With no er_stdconfig rows there is no cloud address, so each invoice fails with that
        // message instead of the call failing.
        rows(input, "er_stdconfig").clear();
        detail = result(input).getJSONArray("result").getJSONObject(0).getJSONArray("details").getJSONObject(0);
        assertEquals(false, detail.get("pass"));
        assertEquals("未配置发票云地址。", detail.get("msg"));
    }

    @Test
    void splitsRecognisedFilesIntoInvoicesAndAttachments() throws Exception {
        JSONObject res = result(RunFiles.load("j15-recognize-invoices.json")).getJSONObject("result");
        JSONArray invoices = res.getJSONArray("invoiceList");
        // Invoices cut from one scan keep the scan's file name, with a numeric suffix from the
        // second part on; part _2 is absent here because it went to attachments.
        assertEquals(list("scan-1501.pdf", "scan-1501.pdf_3"), pick(invoices, "fileName"));
        assertEquals("S-1503", invoices.getJSONObject(1).getJSONObject("invoiceJson").get("serialNo"));
        // the "other" invoice (type 11) and the spreadsheet are attachments
        assertEquals(list("scan-1501.pdf_2", "清单.xlsx"), pick(res.getJSONArray("attachmentList"), "fileName"));
    }

    @Test
    void notPassedRecognitionAndNoBillInput() throws Exception {
        JSONObject input = RunFiles.load("j15-recognize-invoices.json");
        // A failing recognition check reply turns the first attachment's status false, with
        // errorCode 9999 and the reply's description. The second attachment keeps 0000.
        input.getJSONObject("serve").put("/api/invoice/recognition/check", "{\"errcode\": \"2001\", \"description\": \"无法识别\"}");
        JSONArray attachments = result(input).getJSONObject("result").getJSONArray("attachmentList");
        assertEquals(list(false, true), pick(attachments, "status"));
        assertEquals(list("9999", "0000"), pick(attachments, "errorCode"));
        assertEquals("无法识别", attachments.getJSONObject(0).get("msg"));

        // without a bill every org id must be given
        JSONObject model = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        model.remove("billId");
        model.put("applierId", 3001);
        model.put("costCompanyId", 100001);
        // This case expects an exception, so it calls Runner.run directly and reads the message
        // from error.
        assertEquals("kd.bos.exception.KDBizException: 公司ID不能为空。", Runner.run(input).get("error"));
    }

    @Test
    void downloadsUnzipsUploadsAndRecognises() throws Exception {
        // The scan and the files unzipped from the archive are recognised as invoices. A file that
        // failed to download and one with a refused extension go to uploadFailedList with their
        // reasons.
        JSONObject res = result(RunFiles.load("j16-upload-recognize.json")).getJSONObject("result");
        assertEquals(list("scan.pdf", "inv-1.pdf", "inv-2.ofd"), pick(res.getJSONArray("invoiceList"), "fileName"));
        assertEquals(list("清单.xlsx"), pick(res.getJSONArray("attachmentList"), "fileName"));
        JSONArray failed = res.getJSONArray("uploadFailedList");
        assertEquals(list("gone.pdf", "setup.exe"), pick(failed, "fileName"));
        assertEquals(list("download failed", "file extension not allowed"), pick(failed, "msg"));
    }

    @Test
    void archivesFollowTheExtractSwitch() throws Exception {
        JSONObject input = RunFiles.load("j16-upload-recognize.json");
        // The second er_stdconfig row is the extract switch; setting it to false turns archive
        // extraction off.
        rows(input, "er_stdconfig").getJSONObject(1).put("value", "false");
        JSONObject res = result(input).getJSONObject("result");
        // uploaded whole, a zip is only an attachment
        assertEquals(list("pack.zip", "清单.xlsx"), pick(res.getJSONArray("attachmentList"), "fileName"));

        rows(input, "er_stdconfig").getJSONObject(1).put("value", "true");
        // With extraction back on, serving text that is not a zip makes extraction fail, so the
        // archive is reported as failed with a message starting archive extract failed.
        input.getJSONObject("serve").put("/files/pack.zip", "not a zip");
        JSONArray failed = result(input).getJSONObject("result").getJSONArray("uploadFailedList");
        assertEquals("pack.zip", failed.getJSONObject(0).get("fileName"));
        assertTrue(failed.getJSONObject(0).getString("msg").startsWith("archive extract failed"));
    }

    @Test
    void reportsSerialNumbersTheCloudDoesNotKnow() throws Exception {
        JSONObject input = RunFiles.load("j17-serial-lookup.json");
        // The run file's method returns only the serial number the cloud does not know. On the
        // same input, queryInvoiceJsonBySerialNos returns the invoices for the two it does know.
        assertEquals(list("S-1702"), result(input).getJSONArray("result"));

        input.getJSONObject("call").put("method", "queryInvoiceJsonBySerialNos");
        JSONArray found = result(input).getJSONArray("result");
        // Each found element wraps the invoice in invoiceJson, so the serial number is read one
        // level down.
        assertEquals(list("S-1701", "S-1703"), pick(found, "invoiceJson").stream()
                .map(j -> ((JSONObject) j).get("serialNo")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void mapsInvoicesToEnabledBizItems() throws Exception {
        JSONObject res = result(RunFiles.load("j18-query-mapping-items.json")).getJSONObject("result");
        // A null errorMsg shows the mapping ran without any fallback.
        assertNull(res.get("errorMsg"));
        JSONArray results = res.getJSONArray("resultList");
        assertEquals(2, results.size());
        JSONArray bizItems = results.getJSONObject(0).getJSONArray("bizItems");
        // 803 maps the same item but is disabled; ST02 is a lease item
        assertEquals(list(801, 802), pick(bizItems, "bizItemId"));
        // Item 801 needs no reimbursement date extracted, 802 does, and each allows only the daily
        // reimbursement bill.
        assertEquals(list(false, true), pick(bizItems, "needExtractReimDate"));
        assertEquals(list(list("er_dailyreimbursebill"), list("er_dailyreimbursebill")), pick(bizItems, "billTypes"));
    }

    @Test
    void unloadableExtensionFallsBackAndUnmappedItemTakesDefaultType() throws Exception {
        JSONObject input = RunFiles.load("j18-query-mapping-items.json");
        // A mapping extension class that cannot be loaded is configured; the call still returns a
        // result, with the class name in errorMsg.
        rows(input, "er_stdconfig").add(JSONObject.parseObject(
                "{\"id\": 3, \"key\": \"invoice.mapping.bizitem.ext.class\", \"value\": \"kd.fi.er.NoSuchExt\"}"));
        // 501 no longer belongs to any business item: the default expense type stands in
        rows(input, "er_standard_type").getJSONObject(0).getJSONArray("entryentity").clear();
        // Removing entry index 1 of the second type, along with clearing the first type's entries,
        // leaves item 501 mapped by no type.
        rows(input, "er_standard_type").getJSONObject(1).getJSONArray("entryentity").remove(1);
        // The added FY type is the one the unmapped item must resolve to, so its id becomes the
        // only bizItemId.
        rows(input, "er_standard_type").add(JSONObject.parseObject(
                "{\"id\": 1731896658717035520, \"number\": \"FY\", \"name\": \"费用报销\"}"));
        JSONObject res = result(input).getJSONObject("result");
        assertTrue(res.getString("errorMsg").contains("kd.fi.er.NoSuchExt"));
        assertEquals(list(1731896658717035520L), pick(res.getJSONArray("resultList").getJSONObject(0)
                .getJSONArray("bizItems"), "bizItemId"));
    }

    @Test
    void poolsNewInvoicesSplitByMonthAndKeepsPooledOnes() throws Exception {
        JSONObject out = result(RunFiles.load("j19-invoices-to-pool.json"));
        JSONObject res = out.getJSONObject("result");
        assertEquals(true, res.get("success"));
        // poolList names three serial numbers, but only two pool rows are saved, both in status E.
        // The first carries bizitem 801 and the second has none.
        assertEquals(list("S-1900", "S-1901", "S-1902"), pick(res.getJSONArray("poolList"), "serialNo"));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("er_billingpool");
        assertEquals(list("E", "E"), pick(saved, "billstatus"));
        assertEquals(801, saved.getJSONObject(0).getJSONObject("bizitem").get("id"));
        assertNull(saved.getJSONObject(1).get("bizitem"));
        JSONArray months = saved.getJSONObject(0).getJSONArray("entryentity");
        // Amounts are turned into double so they compare with the Double literals whatever numeric
        // type was parsed; the first pool is split into three equal 100.00 months.
        assertEquals(list(100.00, 100.00, 100.00), pick(months, "entryamount").stream()
                .map(a -> ((Number) a).doubleValue()).collect(java.util.stream.Collectors.toList()));
        // Each month entry's reimdate is the first day of its month at midnight, in consecutive
        // months.
        assertEquals(list("2026-01-01 00:00:00", "2026-02-01 00:00:00", "2026-03-01 00:00:00"),
                pick(months, "reimdate"));
    }

    @Test
    void strictVerifyRuleBlocksAndDisabledCloudRefuses() throws Exception {
        JSONObject input = RunFiles.load("j19-invoices-to-pool.json");
        // Adds two verify results to the E1902 invoice in the served query reply, one
        // suggest-level and one strict-level; the error that follows names only the strict rule.
        String reply = input.getJSONObject("serve").getString("/api/invoice/query").replace("\"invoiceNo\": \"E1902\"",
                "\"invoiceNo\": \"E1902\", \"verifyResult\": [{\"key\": \"verifyBuyerName\", \"msg\": \"抬头不符\", \"level\": \"suggest\"},"
                        + " {\"key\": \"sequenceNum\", \"msg\": \"连号\", \"level\": \"strict\"}]");
        input.getJSONObject("serve").put("/api/invoice/query", reply);
        JSONObject out = result(input);
        assertEquals(false, out.getJSONObject("result").get("success"));
        assertEquals("Invoice blocked by strict verify rule: serialNo=S-1902, rule=sequenceNum, msg=连号",
                out.getJSONObject("result").get("errorMsg"));
        // A blocked invoice stops the whole call: success is false and nothing at all is saved.
        assertTrue(out.getJSONObject("saved").isEmpty());

        // a caller that checked compliance itself skips the rule
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).put("complianceChecked", true);
        assertEquals(true, result(input).getJSONObject("result").get("success"));

        // Without an er_invoicecloudconfig row the call fails with an exception, so error is read
        // directly.
        rows(input, "er_invoicecloudconfig").clear();
        assertEquals("kd.bos.exception.KDBizException: 当前费用承担公司未启用发票云，请先启用。", Runner.run(input).get("error"));
    }

    @Test
    void listsTheApplierPoolsWaitingForClarification() throws Exception {
        JSONArray pools = result(RunFiles.load("j20-clarify-pools.json")).getJSONArray("result");
        // Both of the applier's pools waiting for clarification come back in order, each with its
        // business-item flag and invoice type name.
        assertEquals(list(9201, 9202), pick(pools, "poolId"));
        assertEquals(list(false, true), pick(pools, "hasBizItem"));
        assertEquals(list("增值税电子普通发票", "火车票"), pick(pools, "invoiceTypeName"));
    }

    @Test
    void clarificationPoolsOfTheGivenStakeholders() throws Exception {
        JSONObject input = RunFiles.load("j20-clarify-pools.json");
        // Each pool gets a single project owner; filtering by stakeholders 1002 and 1004 keeps
        // only pool 9201, the one owned by 1002.
        rows(input, "er_billingpool").getJSONObject(0).put("projectower",
                JSONArray.parseArray("[{\"fbasedataid\": {\"_entity\": \"bos_user\", \"id\": 1002}}]"));
        rows(input, "er_billingpool").getJSONObject(1).put("projectower",
                JSONArray.parseArray("[{\"fbasedataid\": {\"_entity\": \"bos_user\", \"id\": 1003}}]"));
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0).put("stakeholderIds", list(1002, 1004));
        assertEquals(list(9201), pick(result(input).getJSONArray("result"), "poolId"));
    }

    @Test
    void poolQueryLeavesOutClosedPoolsAndTellsReimburseProgress() throws Exception {
        JSONObject input = RunFiles.load("j20-clarify-pools.json");
        // Pool 9202 is moved to status H and drops out of the query. 9201, with oribalanceamount
        // 120, reads as reimbursing, and 9203 as reimbursed.
        rows(input, "er_billingpool").getJSONObject(1).put("billstatus", "H");
        rows(input, "er_billingpool").getJSONObject(0).put("oribalanceamount", 120);
        input.getJSONObject("call").put("method", "queryBillingPools");
        input.getJSONObject("call").put("args", JSONArray.parseArray("[{\"billNos\": [\"BP-9201\", \"BP-9202\", \"BP-9203\"]}]"));
        JSONArray pools = result(input).getJSONArray("result");
        assertEquals(list("BP-9201", "BP-9203"), pick(pools, "poolBillNo"));
        assertEquals(list("reimbursing", "reimbursed"), pick(pools, "reimburseStatus"));

        // An empty condition object is refused with an exception rather than returning every pool.
        input.getJSONObject("call").put("args", JSONArray.parseArray("[{}]"));
        assertEquals("kd.bos.exception.KDBizException: 查询条件不能全部为空。", Runner.run(input).get("error"));
    }

    @Test
    void changesBizItemWhereTheStatusAllows() throws Exception {
        JSONObject out = result(RunFiles.load("j21-pool-bizitem.json"));
        JSONObject res = out.getJSONObject("result");
        assertEquals(false, res.get("success"));
        // Two of the four items fail, so the overall success is false, and only the two successful
        // pools are saved.
        assertEquals(list(true, true, false, false), pick(res.getJSONArray("resultItems"), "success"));
        JSONArray saved = out.getJSONObject("saved").getJSONArray("er_billingpool");
        // the draft pool is submitted and audited, the audited one only saved with the added owner
        assertEquals(list(9301, 9302), pick(saved, "id"));
        assertEquals(list("E", "E"), pick(saved, "billstatus"));
        // The audited pool now holds two project owners.
        assertEquals(2, saved.getJSONObject(1).getJSONArray("projectower").size());
    }

    @Test
    void unknownOwnerOrBizItemLeavesThePoolUnchanged() throws Exception {
        JSONObject input = RunFiles.load("j21-pool-bizitem.json");
        // Owner 4040 and business item 899 match nothing. Each item gets its own not-found
        // message, and no pool is saved.
        input.getJSONObject("call").put("args", JSONArray.parseArray(
                "[{\"items\": [{\"poolId\": 9302, \"projectOwer\": [1002, 4040]}, {\"poolId\": 9301, \"bizItemId\": 899}]}]"));
        JSONObject out = result(input);
        JSONArray items = out.getJSONObject("result").getJSONArray("resultItems");
        assertEquals(list("未找到对应的用户：4040。", "未找到对应的业务事项。"), pick(items, "errorMsg"));
        assertTrue(out.getJSONObject("saved").isEmpty());
    }

    @Test
    void auditsSubmittedPoolsAndReportsTheOthers() throws Exception {
        JSONObject out = result(RunFiles.load("j22-audit-pools.json"));
        JSONArray res = out.getJSONArray("result");
        // Results are not in id order: 9401 and 9405, the only pools saved, come last. 9402 and
        // 9403 report success without being saved.
        assertEquals(list(9402, 9403, 9404, 9499, 9401, 9405), pick(res, "poolId"));
        assertEquals(list(true, true, false, false, true, true), pick(res, "success"));
        assertEquals(list(9401, 9405), pick(out.getJSONObject("saved").getJSONArray("er_billingpool"), "id"));
    }
}
