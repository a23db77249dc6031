/*
 * Tests PublicBillUtil in two ways. Some tests run JSON fixtures through Runner and read contract
 * rows from views[0] data or from the saved records. Others call the util directly on
 * DynamicObjects that Runner.toObject builds from inline JSON. The amounts cover spreading
 * write-off, invoice, received and refund money over contract rows in order with caps, comparison
 * within a tail, non-pay amounts per project, and closing bills. MemStore and ThreadCache are
 * reset before each test, so saved records and cached lookups from one test cannot reach the next.
 */
package kd.fi.er.business.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemStore;
import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class PublicBillUtilTest {

    /**
     * closeBillZeroesOpenAmountsOnlyOfNonFrameworkBills asserts that the store holds no saved
     * records, which holds only because the store is emptied here.
     */
    @BeforeEach
    void emptyStore() {
        MemStore.reset();
        ThreadCache.clear();
    }

    private static JSONArray contracts(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data").getJSONArray("contractentry");
    }

    /**
     * Compares with compareTo rather than equals, so a difference of scale such as 600 against
     * 600.00 still passes. The failure message names the field and prints the whole row. An absent
     * field gives null, and compareTo then throws.
     */
    private static void assertRow(JSONObject row, String field, String expected) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " of " + row);
    }

    /**
     * Builds a DynamicObject of the given entity from inline JSON, so the util methods can be
     * called without a fixture run.
     */
    private static DynamicObject bill(String entity, String json) {
        return Runner.toObject(entity, JSON.parseObject(json));
    }

    @Test
    void writeOffContractRefreshesWriteOffInvoiceAndRecoveryPerContractRow() throws Exception {
        JSONArray rows = contracts(Runner.run(RunFiles.load("j115-contract-write-off.json")));
        assertRow(rows.getJSONObject(0), "contractcurrwriteoff", "600");
        // 85.71 is 600 / 7 rounded to two places, the same relation as 500 and 71.43 for the
        // received amount below.
        assertRow(rows.getJSONObject(0), "contractwriteoff", "85.71");
        assertRow(rows.getJSONObject(1), "contractcurrwriteoff", "400");
        // Invoices (700 CNY + 100 USD at 7) fill row 0 up to its write-off; the last row takes the rest.
        assertRow(rows.getJSONObject(0), "entryinvoiceamount", "600");
        // 700 + 100 × 7 = 1400 invoiced; row 0 takes 600 and row 1 the remaining 800, so the last
        // row is not capped by its 400 write-off.
        assertRow(rows.getJSONObject(1), "entryinvoiceamount", "800");
        // 550 received: row 0 is capped by its 500 not paid, row 1 gets 50.
        assertRow(rows.getJSONObject(0), "contractcurrreimamhttount", "500");
        assertRow(rows.getJSONObject(0), "contractreimamount", "71.43");
        assertRow(rows.getJSONObject(1), "contractcurrreimamhttount", "50");
    }

    @Test
    void invoiceTotalBelowFirstWriteOffLeavesLaterRowsAtZero() throws Exception {
        JSONObject input = RunFiles.load("j115-contract-write-off.json");
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        bill.getJSONArray("invoiceentry").remove(1);
        bill.getJSONArray("invoiceentry").getJSONObject(0).put("totalamount", new BigDecimal("300.00"));
        JSONArray rows = contracts(Runner.run(input));
        // With 300 invoiced, row 0 takes all of it because 300 is below its 600 write-off, and
        // nothing is left for row 1.
        assertRow(rows.getJSONObject(0), "entryinvoiceamount", "300");
        assertRow(rows.getJSONObject(1), "entryinvoiceamount", "0");
    }

    @Test
    void frameworkContractPutsAllExpenseLessProxyOnFirstRow() throws Exception {
        JSONObject input = RunFiles.load("j115-contract-write-off.json");
        // Config value "2" together with the framework flag puts the whole amount on row 0 and
        // leaves row 1 at zero. The expense rows each carry a 50 proxy amount, which is taken off
        // the write-off.
        input.getJSONObject("data").put("er_stdconfig",
                JSON.parseArray("[{\"id\": 1, \"key\": \"ReimbursementRelatedContractAmount\", \"value\": \"2\"}]"));
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        bill.put("frameworkcontract", true);
        bill.put("contractexpcurrency", JSON.parseObject("{\"id\": 2, \"_entity\": \"bd_currency\", \"amtprecision\": 2}"));
        bill.put("contractexpchangerate", new BigDecimal("7"));
        bill.put("contractexpquotetype", "0");
        for (Object e : bill.getJSONArray("expenseentryentity")) {
            ((JSONObject) e).put("curproxyamt", new BigDecimal("50.00"));
        }
        JSONArray rows = contracts(Runner.run(input));
        assertRow(rows.getJSONObject(0), "contractcurrwriteoff", "850");
        // Worked: 850 / 7 = 121.428… rounds to 121.43, and the 550 received gives 550 / 7 = 78.57.
        assertRow(rows.getJSONObject(0), "contractwriteoff", "121.43");
        assertRow(rows.getJSONObject(0), "contractcurrreimamhttount", "550");
        assertRow(rows.getJSONObject(0), "contractreimamount", "78.57");
        assertRow(rows.getJSONObject(1), "contractcurrwriteoff", "0");
    }

    @Test
    void compareWithTailTreatsDifferencesWithinTheTailAsEqual() {
        BigDecimal tail = new BigDecimal("0.05");
        // Worked: 100.03 is 0.03 from 100, within the 0.05 tail, so 0. 99.95 is exactly 0.05
        // below, still 0, so the tail bound is inclusive. 99.90 is 0.10 below, so -1; 100.10 is
        // above by more than the tail, so 1.
        assertEquals(0, PublicBillUtil.compareWithTail(new BigDecimal("100.03"), new BigDecimal("100"), tail));
        assertEquals(0, PublicBillUtil.compareWithTail(new BigDecimal("99.95"), new BigDecimal("100"), tail));
        assertEquals(-1, PublicBillUtil.compareWithTail(new BigDecimal("99.90"), new BigDecimal("100"), tail));
        assertEquals(1, PublicBillUtil.compareWithTail(new BigDecimal("100.10"), new BigDecimal("100"), tail));
    }

    @Test
    void nonpayAmountGoesToFirstRowOfEachProjectLessItsWriteOffs() {
        // Project 41 has 100 + 50 = 150 less its 30 write-off, so 120 lands on its first row and
        // its second row gets zero. Project 42 keeps its 70. The 5.00 write-off with no project
        // number reduces neither project.
        DynamicObject bill = bill("er_publicreimbursebill", "{\"expenseentryentity\": ["
                + "{\"wbsrcbillid\": 41, \"wbsrcbilltype\": \"er_applyprojectbill\", \"wbsrcbillno\": \"XM-41\", \"wbcuramount\": 100.00},"
                + "{\"wbsrcbillid\": 41, \"wbsrcbilltype\": \"er_applyprojectbill\", \"wbsrcbillno\": \"XM-41\", \"wbcuramount\": 50.00},"
                + "{\"wbsrcbillid\": 42, \"wbsrcbilltype\": \"er_applyprojectbill\", \"wbsrcbillno\": \"XM-42\", \"wbcuramount\": 70.00}],"
                + "\"writeoffmoney\": [{\"loanprojectno\": \"XM-41\", \"curraccloanamount\": 30.00}, {\"curraccloanamount\": 5.00}]}");
        PublicBillUtil.calNonpayAmount(bill);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("expenseentryentity");
        assertEquals(0, new BigDecimal("120").compareTo(rows.get(0).getBigDecimal("expnonpayamount")));
        assertEquals(0, rows.get(1).getBigDecimal("expnonpayamount").signum());
        assertEquals(0, new BigDecimal("70").compareTo(rows.get(2).getBigDecimal("expnonpayamount")));
    }

    @Test
    void closeBillHandsBackToProjectsAndContracts() throws Exception {
        JSONObject saved = Runner.run(RunFiles.load("j116-close-bills.json")).getJSONObject("saved");
        JSONObject project = saved.getJSONArray("er_applyprojectbill").getJSONObject(0);
        // 120 on the project equals the non-pay amount worked out for project 41 in the test
        // above.
        assertRow(project, "nonpayamount", "120");
        assertRow(project, "payamount", "180");
        assertRow(project, "notpayamount", "220");
        // The contract gets back 100 from the prepay bill, then 200 from the public bill.
        JSONObject contract = saved.getJSONArray("er_contractbill").getJSONObject(0);
        assertRow(contract, "nonpayamount", "100");
        assertRow(contract, "availableamount", "900");
        // The original-currency values are checked to the cent, so they pin down how each
        // hand-back is rounded, not only the totals.
        assertRow(contract, "orinonpayamount", "14.28");
        assertRow(contract, "oriavailableamount", "128.58");
    }

    @Test
    void closeBillZeroesOpenAmountsOnlyOfNonFrameworkBills() {
        // The draft is a non-framework bill, so its open amounts are zeroed; the framework bill
        // keeps its 20. No record reaches the emptied store, even though the draft points at
        // contract 51.
        DynamicObject draft = bill("er_publicreimbursebill", "{\"billstatus\": \"A\", \"frameworkcontract\": false,"
                + "\"expenseentryentity\": [{\"expnonpayamount\": 20.00}],"
                + "\"contractentry\": [{\"contractsid\": 51, \"contractnonpayamount\": 200.00, \"oricontractnonpayamount\": 28.57}]}");
        DynamicObject framework = bill("er_publicreimbursebill", "{\"billstatus\": \"A\", \"frameworkcontract\": true,"
                + "\"expenseentryentity\": [{\"expnonpayamount\": 20.00}]}");
        PublicBillUtil.closebill(new DynamicObject[]{draft, framework});
        assertEquals(0, draft.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("expnonpayamount").signum());
        assertEquals(0, draft.getDynamicObjectCollection("contractentry").get(0).getBigDecimal("oricontractnonpayamount").signum());
        assertEquals(0, new BigDecimal("20").compareTo(
                framework.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("expnonpayamount")));
        assertEquals(0, MemStore.get().saved().size());
    }

    @Test
    void refundIsSpreadOverContractRowsCappedByWriteOff() {
        // The refund of 200 + 300 = 500 is spread in row order and capped by each row's write-off:
        // row 0 takes 300, its full cap; row 1 takes the remaining 200 of its 400; row 2 gets
        // zero. The original amounts are 300 / 7 = 42.86 and 200 / 7 = 28.57.
        DynamicObject bill = bill("er_prepaybill", "{\"ispush\": false, \"frameworkcontract\": false,"
                + "\"expenseentryentity\": [{\"experepayamount\": 200.00}, {\"experepayamount\": 300.00}],"
                + "\"contractentry\": ["
                + "{\"contractcurrwriteoff\": 300.00, \"contractexpchangerate\": 7, \"contractexpquotetype\": \"0\"},"
                + "{\"contractcurrwriteoff\": 400.00, \"contractexpchangerate\": 7, \"contractexpquotetype\": \"0\"},"
                + "{\"contractcurrwriteoff\": 100.00, \"contractexpchangerate\": 7, \"contractexpquotetype\": \"0\"}]}");
        PublicBillUtil.calPreContractRefundMoney(bill);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("contractentry");
        assertEquals(0, new BigDecimal("300").compareTo(rows.get(0).getBigDecimal("conrepayamount")));
        assertEquals(0, new BigDecimal("42.86").compareTo(rows.get(0).getBigDecimal("oriconrepayamount")));
        assertEquals(0, new BigDecimal("200").compareTo(rows.get(1).getBigDecimal("conrepayamount")));
        assertEquals(0, new BigDecimal("28.57").compareTo(rows.get(1).getBigDecimal("oriconrepayamount")));
        assertEquals(0, rows.get(2).getBigDecimal("conrepayamount").signum());
    }

    @Test
    void aContractRowWithoutCurrencyDoesNotStopTheRecoveryOfLaterRows() throws Exception {
        JSONObject input = RunFiles.load("j115-contract-write-off.json");
        JSONObject bill = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        bill.getJSONArray("contractentry").getJSONObject(0).remove("contractexpcurrency");
        JSONArray rows = contracts(Runner.run(input));
        assertRow(rows.getJSONObject(0), "contractcurrreimamhttount", "500");
        // 550 received: row 0 takes its 500 not paid, row 1 still gets the other 50.
        assertRow(rows.getJSONObject(1), "contractcurrreimamhttount", "50");
        // With row 0's currency removed, row 1's original amount is checked as 50, equal to its
        // local amount.
        assertRow(rows.getJSONObject(1), "contractreimamount", "50");
    }
}
