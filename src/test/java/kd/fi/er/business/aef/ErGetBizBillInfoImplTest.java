/*
 * Tests ErGetBizBillInfoImpl by feeding run files to Runner. It covers the archive bill-ticket
 * path and the ledger invoice-JSON path, each with new short keys and older long keys, along with
 * a failing cloud, missing configuration and the detail query service. Each scenario loads or
 * edits a run file's call, data, serve or services section, runs it, and checks the result or the
 * error text. RecordingServer is used where the number of requests sent to the cloud matters.
 */
package kd.fi.er.business.aef;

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
import kd.fi.er.RecordingServer;
import kd.fi.er.RunFiles;

class ErGetBizBillInfoImplTest {

    /**
     * Linear search of a ticket array by serial number under the given key, seqno for new output
     * or seqNo for old. It returns null when nothing matches, so a missing ticket fails the caller
     * with NullPointerException rather than an assertion message.
     */
    private static JSONObject ticket(JSONArray tickets, String serialNo, String key) {
        for (int i = 0; i < tickets.size(); i++) {
            if (serialNo.equals(tickets.getJSONObject(i).getString(key))) {
                return tickets.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void billTicketsOfTheArchiveCarryCloudNumbersAndFiles() throws Exception {
        // The result is keyed by bill id, and each value is that bill's ticket list.
        JSONObject result = Runner.run(RunFiles.load("j03-aef-bill-tickets.json")).getJSONObject("result");
        JSONArray first = result.getJSONArray("3000000301");
        assertEquals(2, first.size());
        assertEquals("NO-9-302", ticket(first, "S-302", "seqno").getString("invoicenumber"));
        assertEquals("https://files.example/S-301.pdf", ticket(first, "S-301", "seqno").getString("fileurl"));
        assertEquals("https://files.example/S-301.xbrl", ticket(first, "S-301", "seqno").getString("xbrlUrl"));
        // New-style flags come as the strings "1" and "0", as in istransferredout, isredinvoice
        // and hasbeenpaid.
        assertEquals("1", ticket(first, "S-302", "seqno").getString("istransferredout"));
        JSONObject red = result.getJSONArray("3000000302").getJSONObject(0);
        assertEquals("1", red.getString("isredinvoice"));
        assertEquals("0", red.getString("hasbeenpaid"));
    }

    @Test
    void oldInterfaceKeysFileSourceRetriesAndMissingConfig() throws Exception {
        JSONObject input = RunFiles.load("j03-aef-bill-tickets.json");
        // Dropping the third argument gives the older output, with long key names such as
        // UniqueCodeOfInvoice and flags written as "true".
        input.getJSONObject("call").getJSONArray("args").remove(2);
        JSONArray tickets = Runner.run(input).getJSONObject("result").getJSONArray("3000000301");
        JSONObject einvoice = ticket(tickets, "S-301", "seqNo");
        assertEquals("031001" + "1001", einvoice.getString("UniqueCodeOfInvoice"));
        assertEquals("true", einvoice.getString("WhetherEinvoiceHasBeenPaid"));
        assertEquals("NO-9-302", ticket(tickets, "S-302", "seqNo").getString("ElectronicInvoiceRailwayETicketNumber"));

        // Without the XH invoice cloud the file is the original graph, which the cloud did not give here.
        input = RunFiles.load("j03-aef-bill-tickets.json");
        // Each scenario reloads the run file, because earlier edits stay on the same input object.
        input.getJSONObject("data").getJSONArray("er_stdconfig").remove(1);
        assertNull(ticket(Runner.run(input).getJSONObject("result").getJSONArray("3000000301"), "S-301", "seqno").get("fileurl"));

        // A failing cloud is asked twice, then the whole call fails.
        input = RunFiles.load("j03-aef-bill-tickets.json");
        // An empty serve section starts the loopback host with no answers, so every cloud request
        // fails and is recorded.
        input.put("serve", new JSONObject());
        List<String[]> requests = new ArrayList<>();
        String error = RecordingServer.run(input, requests).getString("error");
        assertTrue(error.contains("费用会计电子档案，请求发票云失败"), error);
        assertEquals(2, requests.size());

        input = RunFiles.load("j03-aef-bill-tickets.json");
        // An empty er_invoicecloudconfig table leaves the cost company without configuration, and
        // the error names that company.
        input.getJSONObject("data").put("er_invoicecloudconfig", new JSONArray());
        assertEquals("kd.bos.exception.KDBizException: 费用承担公司【华东公司】未启用发票云配置。", Runner.run(input).getString("error"));
        // With configuration still missing, an unsupported bill type reports the type error, so
        // the type is checked first.
        input.getJSONObject("call").getJSONArray("args").set(0, "er_tripreqbill");
        assertEquals("kd.bos.exception.KDBizException: 未知的单据类型：er_tripreqbill", Runner.run(input).getString("error"));
    }

    @Test
    void ledgerGetsInvoiceJsonByTicketType() throws Exception {
        // The ledger result is keyed by serial number, and each value is that invoice's JSON with
        // long key names.
        JSONObject result = Runner.run(RunFiles.load("j04-ledger-invoice-json.json")).getJSONObject("result");
        assertEquals(100, result.getJSONObject("S-401").getIntValue("TotalAmWithoutTax"));
        assertEquals("true", result.getJSONObject("S-401").getString("WhetherEinvoiceHasBeenChecked"));
        assertEquals("7810001", result.getJSONObject("S-402").getString("ElectronicInvoiceAirTransportReceiptNumber"));
        assertEquals("true", result.getJSONObject("S-402").getString("WhetherInvoiceIsRedInvoice"));
    }

    @Test
    void ledgerNewKeysFailingCloudAndDetailService() throws Exception {
        JSONObject input = RunFiles.load("j04-ledger-invoice-json.json");
        // getSeqNoAndJsonNew returns the same invoices with short keys and "1"/"0" flags.
        input.getJSONObject("call").put("method", "getSeqNoAndJsonNew");
        JSONObject result = Runner.run(input).getJSONObject("result");
        assertEquals("1", result.getJSONObject("S-402").getString("isredinvoice"));
        assertEquals("0", result.getJSONObject("S-402").getString("hasbeenchecked"));
        assertEquals("4001", result.getJSONObject("S-401").getString("invoicenumber"));

        // Unlike the bill path, a cloud that fails twice only leaves its invoices out.
        input.put("serve", new JSONObject());
        List<String[]> requests = new ArrayList<>();
        // The result is an empty object rather than an error, and exactly two requests were still
        // sent.
        assertEquals(new JSONObject(), RecordingServer.run(input, requests).getJSONObject("result"));
        assertEquals(2, requests.size());

        // A bare input with only a call and canned services: the detail query goes to the
        // imc/rim/FpzsService/query service, whose answer is set here.
        JSONObject call = JSONObject.parseObject("{\"class\": \"kd.fi.er.business.aef.ErGetBizBillInfoImpl\","
                + " \"method\": \"queryInvoiceDetail\", \"args\": [[{\"serialNo\": \"S-401\"}]]}");
        input = new JSONObject();
        input.put("call", call);
        input.put("services", JSONObject.parseObject("{\"imc/rim/FpzsService/query\": {\"errcode\": \"0000\","
                + " \"data\": [{\"serialNo\": \"S-401\", \"invoiceNo\": \"4001\"}]}}"));
        assertEquals("4001", Runner.run(input).getJSONArray("result").getJSONObject(0).getString("invoiceNo"));
        // An errcode other than "0000" yields an empty list rather than an error.
        input.getJSONObject("services").getJSONObject("imc/rim/FpzsService/query").put("errcode", "9999");
        assertTrue(Runner.run(input).getJSONArray("result").isEmpty());
        // With an empty list of serial numbers no service event is recorded, so the query is
        // skipped when there is nothing to look up.
        call.getJSONArray("args").set(0, new JSONArray());
        assertFalse(Runner.run(input).getJSONArray("events").stream().anyMatch(e -> "service".equals(((JSONObject) e).getString("kind"))));
    }
}
