/*
 * Tests EntrySplitUtil in four areas. One expense row is split into equal parts with the remainder
 * in the last part, and computeMoney is checked directly. Phone-bill rows are spread over months
 * against yearly quotas, with rows for the same month merged. Billing periods are read from remark
 * text. The phone tests move the fixture's year to last year, so every month it names lies in the
 * past at run time; the remark tests build inputs from the current month, so results do not depend
 * on when they run.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class EntrySplitUtilTest {

    /** Last year: the quota year of the phone-bill run, whose months all lie in the past. */
    private static final String LAST_YEAR = String.valueOf(YearMonth.now().getYear() - 1);

    private static JSONObject phoneRun() throws Exception {
        // The replace is textual over the whole JSON, so every occurrence of 2025 changes,
        // wherever it appears; OrderedField keeps the keys in file order when parsing again.
        return JSON.parseObject(RunFiles.load("j100-phone-bill-months.json").toJSONString().replace("2025", LAST_YEAR),
                Feature.OrderedField);
    }

    private static JSONObject bill(JSONObject out) {
        // The split bill is read from the run's first view.
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("data");
    }

    /** Each expense row as "amount@yyyy-MM" (or the field given instead of the month). */
    private static List<String> rows(JSONObject bill, String field) {
        List<String> rows = new ArrayList<>();
        for (Object o : bill.getJSONArray("expenseentryentity")) {
            JSONObject row = (JSONObject) o;
            // For happendate the first seven characters give yyyy-MM; other fields and the amount
            // drop trailing zeros, so 50.00 prints as 50 and 0.00 as 0. A null value throws here.
            String other = "happendate".equals(field) ? row.getString(field).substring(0, 7)
                    : row.getBigDecimal(field).stripTrailingZeros().toPlainString();
            rows.add(row.getBigDecimal("expenseamount").stripTrailingZeros().toPlainString() + "@" + other);
        }
        return rows;
    }

    @Test
    void splitRowDividesMoneyAndLastRowTakesRemainder() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j101-split-expense-row.json"));
        // The result lists the indices of the three parts.
        assertEquals(Arrays.asList(0, 1, 2), out.getJSONArray("result").toJavaList(Integer.class));
        JSONArray rows = bill(out).getJSONArray("expenseentryentity");
        // 100 splits as 33.33, 33.33 and 33.34, and tax as 1.89, 1.89 and 1.88 with the remainder
        // in the last part; 50@0 is the row that followed, unchanged.
        assertEquals(Arrays.asList("33.33@1.89", "33.33@1.89", "33.34@1.88", "50@0"), rows(bill(out), "taxamount"));
        // New rows get new ids and the row's other fields, but not the excluded ones; the next row moves down.
        assertEquals(102L, rows.getJSONObject(3).getLongValue("id"));
        // New rows get ids above 102, while the moved row keeps 102.
        assertTrue(rows.getJSONObject(1).getLongValue("id") > 102L);
        assertEquals("三月打车", rows.getJSONObject(2).getString("description"));
        assertNull(rows.getJSONObject(2).get("expnonpayamount"));
        // Manually linked cloud invoice rows: every new row is linked to the invoice of the original.
        JSONArray links = bill(out).getJSONArray("invoiceandexpense");
        // Three link rows, one per part, all pointing at invoice entry 201.
        assertEquals(3, links.size());
        assertEquals(rows.getJSONObject(2).getLongValue("id"), links.getJSONObject(2).getLongValue("expenseentryid"));
        assertEquals(201L, links.getJSONObject(2).getLongValue("invoiceentryid"));
    }

    @Test
    void splitRowRules() throws Exception {
        // The third argument is the 1-based part: parts before the last get 10 / 3 = 3.33, and the
        // last gets 10 - 2 × 3.33 = 3.34; a null total gives null.
        assertEquals(new BigDecimal("3.33"), EntrySplitUtil.computeMoney(new BigDecimal("10.00"), 3, 2, 2).get("money"));
        assertEquals(new BigDecimal("3.34"), EntrySplitUtil.computeMoney(new BigDecimal("10.00"), 3, 3, 2).get("money"));
        assertNull(EntrySplitUtil.computeMoney(null, 3, 3, 2));

        // Automatically mapped invoices: new rows take the invoice from the original row, no link rows are made.
        JSONObject input = RunFiles.load("j101-split-expense-row.json");
        JSONObject model = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        // With automatic mapping the new row records the original row in splitline and takes its
        // invoice, and no link row is added beyond the existing one.
        model.put("automapinvoice", true);
        JSONObject bill = bill(Runner.run(input));
        JSONObject added = bill.getJSONArray("expenseentryentity").getJSONObject(2);
        assertEquals("101", added.getString("splitline"));
        assertTrue(added.getBooleanValue("invoicefromparent"));
        assertEquals(1, bill.getJSONArray("invoiceandexpense").size());

        // A row with no amount is split with no amount in every part.
        model.getJSONArray("expenseentryentity").getJSONObject(1).put("expenseamount", null);
        // The args become the model, the entry name, row index 1 and 2 parts, giving 3 rows with
        // no amount in either part.
        input.getJSONObject("call").put("args", JSONArray.parseArray("[" + model.toJSONString() + ", \"expenseentryentity\", 1, 2]"));
        JSONArray rows = bill(Runner.run(input)).getJSONArray("expenseentryentity");
        assertEquals(3, rows.size());
        assertNull(rows.getJSONObject(1).get("expenseamount"));
        assertNull(rows.getJSONObject(2).get("expenseamount"));
    }

    @Test
    void phoneBillsSpreadOverMonthsWithQuotaAndMergeSameMonth() throws Exception {
        JSONObject out = Runner.run(phoneRun());
        assertEquals(Boolean.TRUE, out.getBoolean("result"));
        JSONObject bill = bill(out);
        // 300 over March-May at 100 a month (April has 100 of 200 left); the May-only invoice of 80 joins May.
        assertEquals(Arrays.asList("100@" + LAST_YEAR + "-03", "100@" + LAST_YEAR + "-04", "180@" + LAST_YEAR + "-05"),
                rows(bill, "happendate"));
        JSONObject may = bill.getJSONArray("expenseentryentity").getJSONObject(2);
        assertEquals("INV201,INV202", may.getString("invoiceno_entry"));
        // The merged May row carries the combined invoice numbers and tax.
        assertEquals(new BigDecimal("10.19"), may.getBigDecimal("taxamount"));
        List<String> links = new ArrayList<>();
        for (Object o : bill.getJSONArray("invoiceandexpense")) {
            links.add(((JSONObject) o).getString("expenseentryid") + ">" + ((JSONObject) o).getString("invoiceentryid"));
        }
        String mayId = may.getString("id");
        String aprilId = bill.getJSONArray("expenseentryentity").getJSONObject(1).getString("id");
        // Link order: the original row to 201, April and May to 201, then May to 202 from the
        // merged invoice.
        assertEquals(Arrays.asList("101>201", aprilId + ">201", mayId + ">201", mayId + ">202"), links);
        assertEquals("报销话费", bill.getString("description"));
        assertFalse(bill.getJSONArray("invoiceentry").getJSONObject(1).getBooleanValue("islinkagedetail"));
    }

    @Test
    void aRowInAnotherCurrencyIsSplitOverItsOwnQuota() throws Exception {
        JSONObject input = phoneRun();
        JSONObject data = input.getJSONObject("data");
        data.getJSONArray("bd_currency").add(JSON.parseObject("{\"id\": 2, \"number\": \"USD\", \"name\": \"美元\", \"amtprecision\": 2}"));
        // Adds a currency-2 quota of 50 for each of months 3 to 5 for the same employee and
        // expense item.
        data.getJSONArray("er_reimburseamount").add(JSON.parseObject("{\"id\": 9002, \"company\": {\"_entity\": \"bos_org\", \"id\": 100000},"
                + " \"employee\": {\"_entity\": \"bos_user\", \"id\": 1001}, \"expenseitem\": {\"_entity\": \"er_expenseitemedit\", \"id\": 501},"
                + " \"currency\": {\"_entity\": \"bd_currency\", \"id\": 2}, \"dateyear\": \"" + LAST_YEAR + "\", \"auditstatus\": \"1\","
                + " \"amounttype\": \"1\", \"totalamount\": 600, \"month3\": 50, \"month4\": 50, \"month5\": 50}"));
        JSONArray args = input.getJSONObject("call").getJSONArray("args");
        args.getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(1).put("entrycurrency",
                JSON.parseObject("{\"_entity\": \"bd_currency\", \"id\": 2, \"amtprecision\": 2}"));
        JSONObject dollarRow = args.getJSONArray(1).getJSONObject(1);
        // Without quotaRemark the period has to come from the remark text, March to May.
        dollarRow.remove("quotaRemark");
        dollarRow.put("remark", "账期：" + LAST_YEAR + "0301-" + LAST_YEAR + "0531");
        // The dollar row, 80, splits 26.66, 26.66, 26.68: each part is rounded down from 26.666
        // and the last takes 80 - 53.32, and it is kept apart from the other currency's rows for
        // the same months.
        assertEquals(Arrays.asList("100@" + LAST_YEAR + "-03", "100@" + LAST_YEAR + "-04", "100@" + LAST_YEAR + "-05",
                "26.66@" + LAST_YEAR + "-03", "26.66@" + LAST_YEAR + "-04", "26.68@" + LAST_YEAR + "-05"),
                rows(bill(Runner.run(input)), "happendate"));
    }

    @Test
    void transportTakesRowMonthsAndBusinessItemMustBeMapped() throws Exception {
        JSONObject input = phoneRun();
        JSONObject model = input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        // With business item JT01, 300 fills January (200) and February (100).
        model.getJSONObject("bizitem").put("number", "JT01");
        JSONObject bill = bill(Runner.run(input));
        // The remark is not read, so 300 takes the oldest months with quota; the May invoice stays in
        // the row's own month, June, and nothing is merged.
        assertEquals(Arrays.asList("200@" + LAST_YEAR + "-01", "100@" + LAST_YEAR + "-02", "80@" + LAST_YEAR + "-06"),
                rows(bill, "happendate"));

        // An unmapped business item returns false and leaves both rows in June unchanged.
        model.getJSONObject("bizitem").put("number", "ZZ99");
        JSONObject out = Runner.run(input);
        assertEquals(Boolean.FALSE, out.getBoolean("result"));
        assertEquals(Arrays.asList("300@" + LAST_YEAR + "-06", "80@" + LAST_YEAR + "-06"), rows(bill(out), "happendate"));

        model.getJSONObject("bizitem").put("number", "HF01");
        // A mapped item still returns false when the config value is "false".
        input.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", "false");
        assertEquals(Boolean.FALSE, Runner.run(input).getBoolean("result"));
    }

    @Test
    void billingPeriodsReadFromPhoneBillRemarks() {
        YearMonth now = YearMonth.now();
        String ym = now.toString().replace("-", "");
        String before = now.minusMonths(2).toString().replace("-", "");
        // A single year-and-month text gives yyyyMM.
        assertEquals(ym, EntrySplitUtil.parseQuotaPeriodFromRemark(now.getYear() + "年" + now.getMonthValue() + "月消费"));
        // A range with day parts gives yyyyMM-yyyyMM.
        assertEquals(before + "-" + ym, EntrySplitUtil.parseQuotaPeriodFromRemark("账期 " + before + "01-" + ym + "15"));
        // A range within one month collapses to that month.
        assertEquals(ym, EntrySplitUtil.parseQuotaPeriodFromRemark(ym + ".01~" + ym + ".28"));
        // Fallback over the year-month tokens found: the earliest to the latest.
        assertEquals(before + "-" + ym, EntrySplitUtil.parseQuotaPeriodFromRemark(
                "话费 " + now + " 及 " + now.minusMonths(2) + " 两月"));
        // Out of the 24-month window, or no month at all.
        assertNull(EntrySplitUtil.parseQuotaPeriodFromRemark(now.minusYears(3).getYear() + "05"));
        // Text with no year-month token gives null.
        assertNull(EntrySplitUtil.parseQuotaPeriodFromRemark("手机号 138"));
    }
}
