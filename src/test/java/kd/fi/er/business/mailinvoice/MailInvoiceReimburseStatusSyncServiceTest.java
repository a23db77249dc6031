/*
 * Runs the mail-invoice reimbursement status sync through Runner on the j89 fixture and checks
 * what it writes to er_mail_invoice_scan. The billing pool's balance against its total sets the
 * reimbursestatus of the mail file rows that point at that pool, and the mix of row statuses sets
 * the record's processstatus. Only records whose status changes are saved, and an unknown pool id
 * leaves "saved" empty.
 */
package kd.fi.er.business.mailinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class MailInvoiceReimburseStatusSyncServiceTest {

    /**
     * "saved" groups the written rows by entity name.
     */
    private static JSONArray savedScans(JSONObject out) {
        return out.getJSONObject("saved").getJSONArray("er_mail_invoice_scan");
    }

    @Test
    void syncsPoolProgressOntoChangedMailRecordsOnly() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j89-mail-status-sync.json"));
        JSONArray scans = savedScans(out);
        assertEquals(1, scans.size());
        JSONObject scan = scans.getJSONObject(0);
        assertEquals(1L, scan.getLongValue("id"));
        // this pool's row becomes "1" (balance 30 of 100), beside another pool's "2": partly reimbursed
        assertEquals("4", scan.getString("processstatus"));
        JSONArray rows = scan.getJSONArray("invoicefileentry");
        assertEquals("1", rows.getJSONObject(0).getString("reimbursestatus"));
        assertEquals("2", rows.getJSONObject(1).getString("reimbursestatus"));
        // The row that belongs to the other pool is not touched, so it gets no updatetime.
        assertNull(rows.getJSONObject(1).get("updatetime"));
    }

    @Test
    void statusFollowsBalanceAndUnknownPoolChangesNothing() throws Exception {
        JSONObject input = RunFiles.load("j89-mail-status-sync.json");
        // balance 0: the row is "2", and every counted row of record 1 is "2" -> "5"
        input.getJSONObject("data").getJSONArray("er_billingpool").getJSONObject(0).put("oribalanceamount", 0);
        JSONArray scans = savedScans(Runner.run(input));
        // With the balance at 0 both mail records now change, and both end up "5".
        assertEquals(2, scans.size());
        for (Object scan : scans) {
            assertEquals("5", ((JSONObject) scan).getString("processstatus"));
        }

        // balance equal to the total: "0"; record 2 (was "1") has only "0" rows left -> "3"
        input.getJSONObject("data").getJSONArray("er_billingpool").getJSONObject(0).put("oribalanceamount", 100);
        scans = savedScans(Runner.run(input));
        assertEquals(1, scans.size());
        assertEquals(2L, scans.getJSONObject(0).getLongValue("id"));
        assertEquals("3", scans.getJSONObject(0).getString("processstatus"));

        // args[0] is the pool id; with 999 no pool matches and nothing is written.
        input.getJSONObject("call").getJSONArray("args").set(0, 999);
        assertEquals(new JSONObject(), Runner.run(input).getJSONObject("saved"));
    }
}
