/*
 * Drives AmountChangeUtil through Runner with fixture files or inline JSON and checks the bill
 * left in the run's first view. The behaviours covered are loan and withholding write-off, pay and
 * receiving amounts, roll-up of expense details into trip rows and header, exchange-rate lookup,
 * tax extraction, and deletion of withholding rows. Each input holds a context, parameters, data
 * tables and a call naming the class, method and args. Tests patch the args or data in place and
 * rerun the same input object to reach each branch. Amounts are compared at scale two, so 600 and
 * 600.00 are treated as equal.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class AmountChangeUtilTest {

    /**
     * The bill is the call's first argument, so editing this object changes what the next run of
     * the same input receives.
     */
    private static JSONObject bill(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    /**
     * The run writes the updated bill under views[0].data.
     */
    private static JSONObject view(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
    }

    /** The field of each row of the entry, as text with two decimals. */
    private static String column(JSONObject data, String entry, String field) {
        // Rows are joined with commas in entry order and a missing value prints as null, so one
        // string checks order, values and absence together; setScale(2) has no rounding mode and
        // throws ArithmeticException on a value with more than two non-zero decimals.
        StringBuilder sb = new StringBuilder();
        for (Object row : data.getJSONArray(entry)) {
            BigDecimal v = ((JSONObject) row).getBigDecimal(field);
            sb.append(sb.length() == 0 ? "" : ",").append(v == null ? "null" : v.setScale(2).toPlainString());
        }
        return sb.toString();
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Both sides are scaled to two decimals without rounding, so an actual value with a third
        // non-zero decimal throws instead of passing, and a null actual throws too.
        assertEquals(new BigDecimal(expected).setScale(2), actual.setScale(2));
    }

    @Test
    void baseCurrencyWriteOffSpreadsApprovedAmountOverLoanAndWithholdingRows() throws Exception {
        JSONObject data = view(Runner.run(RunFiles.load("j110-loan-clear.json")));
        // 1000 approved less 200 month-settled: 650 clears the USD loan in full, 150 is left for the CNY loan.
        assertEquals("650.00,150.00", column(data, "clearloanentry", "usedamount"));
        // In original currency the first row shows 100 for 650 in base currency, which is a rate
        // of 6.5; the second row is 150 in both columns.
        assertEquals("100.00,150.00", column(data, "clearloanentry", "oriusedamount"));
        // Withholding rows take the whole 1000 (month settlement is not deducted there).
        assertEquals("650.00,350.00", column(data, "withholdingentry", "whbursedcurramount"));
        // The second withholding row holds 350 in both columns: 1000 less the 650 on the first
        // row.
        assertEquals("100.00,350.00", column(data, "withholdingentry", "whbursedamount"));
    }

    @Test
    void originalCurrencyWriteOffWorksPerCurrencyAndUnknownTypeWritesNothing() throws Exception {
        JSONObject input = RunFiles.load("j110-loan-clear.json");
        JSONObject bill = bill(input);
        // Replaces the trip details with two rows in currency 2, for 90 and 50, so 140 is to be
        // written off in that currency.
        bill.put("tripentry", JSON.parseArray("[{\"entryentity\": ["
                + "{\"entrycurrency\": {\"id\": 2, \"_entity\": \"bd_currency\"}, \"orientryappamount\": 90.00},"
                + "{\"entrycurrency\": {\"id\": 2, \"_entity\": \"bd_currency\"}, \"orientryappamount\": 50.00}]}]"));
        JSONArray loans = bill.getJSONArray("clearloanentry");
        // The first loan row is serialised and parsed again to get an independent copy; its
        // balance is set to 80 and it is inserted second, giving three loan rows.
        JSONObject secondUsd = JSON.parseObject(loans.getJSONObject(0).toJSONString());
        secondUsd.put("oribalanceamount", 80.00);
        loans.add(1, secondUsd);
        // The third call argument selects the write-off type; "1" is the per-currency path.
        input.getJSONObject("call").getJSONArray("args").set(2, "1");
        JSONObject data = view(Runner.run(input));
        // USD 140 over USD balances 100 and 80 gives 100 and 40; the CNY loan has no CNY expense.
        assertEquals("100.00,40.00,0.00", column(data, "clearloanentry", "oriusedamount"));
        // The CNY withholding row gets 0 because no expense is in its currency.
        assertEquals("100.00,0.00", column(data, "withholdingentry", "whbursedamount"));

        // An empty type string leaves every written-off amount at zero in both entries.
        input.getJSONObject("call").getJSONArray("args").set(2, "");
        data = view(Runner.run(input));
        assertEquals("0.00,0.00,0.00", column(data, "clearloanentry", "oriusedamount"));
        assertEquals("0.00,0.00", column(data, "withholdingentry", "whbursedcurramount"));
    }

    @Test
    void payAmountIsFlooredAtZeroAndDrivesTheReceivingRow() throws Exception {
        JSONObject input = RunFiles.load("j110-pay-amount.json");
        JSONObject out = Runner.run(input);
        // 600 + 400 approved, less 300 cleared and 100 month-settled.
        assertAmount("600", out.getJSONObject("result").getBigDecimal("currAmount"));
        assertAmount("600", view(out).getBigDecimal("encashamount"));
        // With 900 month-settled: 1000 - 300 - 900 = -200, which is floored to 0, and the view's
        // encashamount follows.
        bill(input).put("monthsettleamount", 900.00);
        out = Runner.run(input);
        assertAmount("0", out.getJSONObject("result").getBigDecimal("currAmount"));
        assertAmount("0", view(out).getBigDecimal("encashamount"));

        input = RunFiles.load("j110-receive-amount.json");
        JSONObject data = view(Runner.run(input));
        // 650 CNY paid into a USD account at 6.5.
        assertEquals("650.00", column(data, "accountentry", "receiveamount"));
        assertEquals("100.00", column(data, "accountentry", "orireceiveamount"));
        // A negative amount to pay removes the receiving rows.
        input.getJSONObject("call").getJSONArray("args").set(2, -5.00);
        assertEquals(0, view(Runner.run(input)).getJSONArray("accountentry").size());
        // No row yet: one is made for the applier, with the default pay mode and the bill currency.
        input.getJSONObject("call").getJSONArray("args").set(2, 80.00);
        bill(input).put("accountentry", new JSONArray());
        // A single default, enabled settlement type with id 31 is provided, so the new row's pay
        // mode is expected to be 31.
        input.getJSONObject("data").put("bd_settlementtype", JSON.parseArray(
                "[{\"id\": 31, \"name\": \"电汇\", \"isdefault\": true, \"enable\": true, \"status\": \"C\"}]"));
        JSONObject row = view(Runner.run(input)).getJSONArray("accountentry").getJSONObject(0);
        assertEquals(31L, row.getJSONObject("paymode").getLongValue("id"));
        assertEquals(1L, row.getJSONObject("accountcurrency").getLongValue("id"));
        assertAmount("80", row.getBigDecimal("receiveamount"));
        // The new row uses currency 1, and its original and base amounts are both 80.
        assertAmount("80", row.getBigDecimal("orireceiveamount"));
    }

    @Test
    void rollsExpenseDetailsUpIntoTripRowsAndHeader() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j111-trip-amounts.json"));
        JSONObject data = view(out);
        JSONObject trip = data.getJSONArray("tripentry").getJSONObject(0);
        // Trip totals are the row sums: 650 + 325 = 975 and 585 + 325 = 910.
        assertEquals("650.00,325.00", column(trip, "entryentity", "entryamount"));
        assertEquals("585.00,325.00", column(trip, "entryentity", "entryappamount"));
        assertAmount("975", trip.getBigDecimal("tripamount"));
        assertAmount("910", trip.getBigDecimal("tripappamount"));
        // The header totals exceed this trip's totals by the same 212 in both columns: 1187
        // against 975 and 1122 against 910.
        assertAmount("1187", data.getBigDecimal("amount"));
        assertAmount("1122", data.getBigDecimal("approveamount"));
        assertAmount("325", data.getBigDecimal("monthsettleamount"));
        assertAmount("15", data.getBigDecimal("totaloffsetamount"));
        JSONObject controls = out.getJSONArray("views").getJSONObject(0).getJSONObject("controls");
        // The label shows the approved total with a currency sign, a thousands separator and two
        // decimals.
        assertEquals("¥1,122.00", controls.getJSONObject("totaltripappamtlabel").getString("text"));
    }

    @Test
    void ratesComeFromTheRateTableAndAMissingCurrencyIsReported() throws Exception {
        // Two rates for the same currency pair have different effective dates, and the bill's
        // business date falls between them, so the earlier rate 6.5 is expected rather than 7.1.
        JSONObject input = JSON.parseObject("{\"context\": {\"userId\": 1001, \"orgId\": 100},"
                + "\"parameters\": {\"100\": {\"quotetype\": \"1\"}},"
                + "\"kinds\": {\"er_tripreimbursebill\": {\"bizdate\": \"DateProp\"}},"
                + "\"data\": {\"bd_exrate_tree\": ["
                + "{\"id\": 1, \"orgcur\": 2, \"cur\": 1, \"excval\": 6.5, \"effdt\": \"2020-01-01\"},"
                + "{\"id\": 2, \"orgcur\": 2, \"cur\": 1, \"excval\": 7.1, \"effdt\": \"2024-01-01\"}]},"
                + "\"call\": {\"class\": \"kd.fi.er.business.utils.AmountChangeUtil\", \"method\": \"refreshEnrtyExchangeRate\","
                + "\"args\": [null, {\"_entity\": \"er_tripreimbursebill\", \"company\": {\"id\": 100, \"_entity\": \"bos_org\"},"
                + "\"currency\": {\"id\": 1, \"_entity\": \"bd_currency\"}, \"bizdate\": \"2023-06-30\"},"
                + "{\"id\": 2, \"_entity\": \"bd_currency\"}]}}");
        JSONObject result = Runner.run(input).getJSONObject("result");
        assertAmount("6.5", result.getBigDecimal("exchangeRate"));
        // The quote type is read from parameter quotetype of org 100.
        assertEquals("1", result.getString("quoteType"));

        // With no bill currency the result is empty and the first event carries the message the
        // assertion checks.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(1).put("currency", null);
        JSONObject out = Runner.run(input);
        assertTrue(out.getJSONObject("result").isEmpty());
        assertEquals("请联系管理员设置本位币。", out.getJSONArray("events").getJSONObject(0).getString("message"));
    }

    @Test
    void taxIsTakenOutOfTheAmountUnlessTheRowIsAProtectedInvoiceRow() throws Exception {
        // A row of 1060 at 6% tax: 1060 / 1.06 = 1000 net, so tax is 60.
        JSONObject input = JSON.parseObject("{\"context\": {\"userId\": 1001, \"orgId\": 100},"
                + "\"data\": {\"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}]},"
                + "\"call\": {\"class\": \"kd.fi.er.business.utils.AmountChangeUtil\", \"method\": \"updateTaxAmount\","
                + "\"args\": [{\"_entity\": \"er_tripreimbursebill\", \"company\": {\"id\": 100, \"_entity\": \"bos_org\"},"
                + "\"automapinvoice\": true, \"tripentry\": [{\"entryentity\": ["
                + "{\"entrycurrency\": {\"id\": 1, \"_entity\": \"bd_currency\", \"amtprecision\": 2}, \"itemfrom\": \"0\", \"orientryamount\": 1060.00,"
                + "\"taxrate\": 6.00, \"taxamount\": 0.00, \"notaxamount\": 0.00, \"airportconstructionfee\": 0.00}]}]}, 0, 0, true]}}");
        JSONObject detail = view(Runner.run(input)).getJSONArray("tripentry").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertAmount("60", detail.getBigDecimal("taxamount"));
        assertAmount("1000", detail.getBigDecimal("notaxamount"));

        // Marking the row as itemfrom "1" leaves the tax at the input's 0.
        bill(input).getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .put("itemfrom", "1");
        detail = view(Runner.run(input)).getJSONArray("tripentry").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertAmount("0", detail.getBigDecimal("taxamount"));
    }

    @Test
    void withholdingRowsWhoseSourceBillIsNoLongerOpenAreDeleted() throws Exception {
        // Template for source bills; each copy below changes one field so that it alone
        // disqualifies that bill.
        String bill = "{\"_entity\": \"er_withholdingbill\", \"applier\": {\"id\": 1001, \"_entity\": \"bos_user\"},"
                + "\"company\": {\"id\": 100, \"_entity\": \"bos_org\"}, \"billstatus\": \"E\", \"iswriteoff\": false,"
                + "\"expenseentryentity\": [{\"expebalanceamount\": 30.00}]}";
        JSONArray sources = new JSONArray();
        for (int i = 0; i < 4; i++) {
            // The template is parsed again on each pass so the four bills, ids 81 to 84, share no
            // nested objects.
            sources.add(JSON.parseObject(bill).fluentPut("id", 81 + i));
        }
        // 82 is written off, 83 has another status, 84 has no balance, and row 85 has no source
        // bill at all.
        sources.getJSONObject(1).put("iswriteoff", true);
        sources.getJSONObject(2).put("billstatus", "C");
        sources.getJSONObject(3).getJSONArray("expenseentryentity").getJSONObject(0).put("expebalanceamount", 0.00);
        JSONObject input = JSON.parseObject("{\"context\": {\"userId\": 1001, \"orgId\": 100}, \"data\": {},"
                + "\"call\": {\"class\": \"kd.fi.er.business.utils.AmountChangeUtil\", \"method\": \"deteleWithholdingentry\","
                + "\"args\": [{\"_entity\": \"er_tripreimbursebill\", \"applier\": {\"id\": 1001, \"_entity\": \"bos_user\"},"
                + "\"company\": {\"id\": 100, \"_entity\": \"bos_org\"}, \"withholdingentry\": [{\"whsrcbillid\": 81},"
                + "{\"whsrcbillid\": 82}, {\"whsrcbillid\": 83}, {\"whsrcbillid\": 84}, {\"whsrcbillid\": 85}]}]}}");
        input.getJSONObject("data").put("er_withholdingbill", sources);
        JSONArray rows = view(Runner.run(input)).getJSONArray("withholdingentry");
        // Only the audited, not written-off bill with a balance stays.
        assertEquals(1, rows.size());
        assertEquals(81L, rows.getJSONObject(0).getLongValue("whsrcbillid"));
    }
}
