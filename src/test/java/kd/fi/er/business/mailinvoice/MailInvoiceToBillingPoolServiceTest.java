/*
 * Runs MailInvoiceToBillingPoolService through Runner on the j88 fixture, where "serve" maps
 * invoice-cloud request paths to canned response bodies and "data" holds the mail records, pools
 * and configs. The first call argument is a request carrying mailRecordIds, fileEntryIds,
 * attachmentFileUrls and optionally bizItemId. Each result entry reports a file entry with the
 * pool it produced, and "saved" shows the written pools, mail records and attachments. Tests
 * change the response bodies or the request and run again, and the last test switches the call to
 * bindAttachmentsToPool.
 */
package kd.fi.er.business.mailinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class MailInvoiceToBillingPoolServiceTest {

    /**
     * Fails with the run's own error text, so tests that expect an error call Runner.run directly
     * instead.
     */
    private static JSONObject run(JSONObject input) throws Exception {
        JSONObject out = Runner.run(input);
        assertNull(out.get("error"), out.getString("error"));
        return out;
    }

    /**
     * A null list gives an empty list, so an entity that was not saved compares as [].
     */
    private static List<Object> pick(JSONArray list, String key) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            values.add(list.getJSONObject(i).get(key));
        }
        return values;
    }

    private static JSONObject request(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    @Test
    void scannedInvoicesBecomePoolsAndMailRecordsAreUpdated() throws Exception {
        JSONObject out = run(RunFiles.load("j88-mail-to-pool.json"));
        JSONArray results = out.getJSONArray("result");
        // There are three results but only two saved pools, because file entry 21 reuses the pool
        // of entry 11.
        assertEquals(Arrays.asList(11, 12, 21), pick(results, "fileEntryId"));
        // without a business item the pools are only saved; the second mail's copy reuses the first pool
        assertEquals(Arrays.asList("save", "save", null), pick(results, "opType"));
        assertEquals(results.getJSONObject(0).get("poolId"), results.getJSONObject(2).get("poolId"));
        JSONObject saved = out.getJSONObject("saved");
        // S-8802 is already on a reimbursement bill
        assertEquals(Arrays.asList("A", "K"), pick(saved.getJSONArray("er_billingpool"), "billstatus"));
        assertEquals(Arrays.asList("3", "3"), pick(saved.getJSONArray("er_mail_invoice_scan"), "processstatus"));
        JSONArray attachments = saved.getJSONArray("bos_attachment");
        assertEquals(Arrays.asList("contract.pdf"), pick(attachments, "name"));
        // The attachment's finterid is the pool id as a string.
        assertEquals(String.valueOf(results.getJSONObject(0).get("poolId")), attachments.getJSONObject(0).get("finterid"));
        // Events other than "request" entries number exactly three for this run.
        assertEquals(3, out.getJSONArray("events").stream().filter(e -> !"request".equals(((JSONObject) e).get("kind"))).count());
    }

    @Test
    void aFileOfSeveralInvoicesIsRecognisedAgainAfterAFailedRun() throws Exception {
        JSONObject input = RunFiles.load("j88-mail-to-pool.json");
        JSONObject serve = input.getJSONObject("serve");
        // Recognition now reports two invoices inside a single file.
        serve.put("/api/invoice/recognition/check", "{\"errcode\": \"0000\", \"data\": ["
                + "{\"serialNo\": \"S-8809\", \"invoiceType\": \"1\"}, {\"serialNo\": \"S-8801\", \"invoiceType\": \"1\"}]}");
        String query = serve.getString("/api/invoice/query");
        // The first run finds neither invoice in the invoice cloud, so no pool is made.
        serve.put("/api/invoice/query", "{\"errcode\": \"0000\", \"data\": []}");
        // The run is narrowed to mail record 1, file entry 11 and no attachment URLs, so only the
        // file with several invoices is processed.
        request(input).put("mailRecordIds", JSONArray.parseArray("[1]"));
        request(input).put("fileEntryIds", JSONArray.parseArray("[11]"));
        request(input).put("attachmentFileUrls", new JSONArray());
        JSONArray scans = run(input).getJSONObject("saved").getJSONArray("er_mail_invoice_scan");
        // Whatever scan state the failed run saved is fed back as input data, so the second run
        // starts from that state rather than from the fixture.
        if (scans != null) {
            input.getJSONObject("data").put("er_mail_invoice_scan", scans);
        }
        serve.put("/api/invoice/query", query);
        // With the query response restored, both serials are recognised again in recognition
        // order, so the failed run did not mark the file as done.
        assertEquals(Arrays.asList("S-8809", "S-8801"), pick(run(input).getJSONArray("result"), "serialNo"));
    }

    @Test
    void givenBizItemSubmitsAndNonInvoiceFilesGoToTheMailsLargestPool() throws Exception {
        JSONObject input = RunFiles.load("j88-mail-to-pool.json");
        // With invoiceType "11" for S-8809, file entry 11 produces no result, and the mail's
        // meal.pdf, marked "scan" in "files", is attached to a pool instead.
        input.getJSONObject("serve").put("/api/invoice/recognition/check",
                "{\"errcode\": \"0000\", \"data\": [{\"serialNo\": \"S-8809\", \"invoiceType\": \"11\"}]}");
        input.put("files", JSONObject.parseObject("{\"/t1/a1/mail/1/meal.pdf\": \"scan\"}"));
        request(input).put("bizItemId", 801);
        request(input).put("attachmentFileUrls", new JSONArray());
        JSONObject out = run(input);
        assertEquals(Arrays.asList(12, 21), pick(out.getJSONArray("result"), "fileEntryId"));
        JSONArray pools = out.getJSONObject("saved").getJSONArray("er_billingpool");
        // With bizItemId set, the pools are saved with the statuses K and E.
        assertEquals(Arrays.asList("K", "E"), pick(pools, "billstatus"));
        JSONArray attachments = out.getJSONObject("saved").getJSONArray("bos_attachment");
        assertEquals(Arrays.asList("meal.pdf"), pick(attachments, "name"));
        assertEquals(String.valueOf(pools.getJSONObject(0).get("id")), attachments.getJSONObject(0).get("finterid"));

        // Without any billing-pool config row the call ends in a KDBizException.
        input.getJSONObject("data").getJSONArray("er_billingpoolconfig").clear();
        assertEquals("kd.bos.exception.KDBizException: 当前组织未启用账单池配置，请先启用。", Runner.run(input).get("error"));
    }

    @Test
    void laterBindingPicksTheLargestExistingPool() throws Exception {
        JSONObject input = RunFiles.load("j88-mail-to-pool.json");
        // Pool 72 has the larger totalamount (90 against 50), so the attachment binds to it, and
        // the missing id 79 is ignored while other pools exist.
        input.getJSONObject("data").put("er_billingpool", JSONArray.parseArray(
                "[{\"id\": 71, \"totalamount\": 50}, {\"id\": 72, \"totalamount\": 90}]"));
        input.getJSONObject("call").put("method", "bindAttachmentsToPool");
        input.getJSONObject("call").put("args", JSONArray.parseArray(
                "[[71, 72, 79], [\"{{serve}}/files/contract.pdf\"]]"));
        JSONArray attachments = run(input).getJSONObject("saved").getJSONArray("bos_attachment");
        assertEquals(Arrays.asList("72"), pick(attachments, "finterid"));

        // When none of the ids exists, the error lists the missing ids.
        input.getJSONObject("call").put("args", JSONArray.parseArray("[[79], [\"{{serve}}/files/contract.pdf\"]]"));
        assertEquals("kd.bos.exception.KDBizException: 账单池不存在，可能已被删除，ID为：[79]。", Runner.run(input).get("error"));
    }
}
