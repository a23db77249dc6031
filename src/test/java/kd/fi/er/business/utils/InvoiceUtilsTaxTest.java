/*
 * Tests how InvoiceUtils shares invoice tax over linked expense rows and how it checks that
 * sharing, using the j79 fixture. rows() prints each expense row of the first view as id:rate/tax
 * with trailing zeros stripped. share() retargets the call to refreshTaxAmountShare with explicit
 * types, fresh invoice ids, expense row ids and the bill type. Edits to one input object persist
 * across the runs of a test.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class InvoiceUtilsTaxTest {

    /**
     * For example, "101:6/6" means row 101 has rate 6 and tax 6.
     */
    private static String rows(JSONObject out) {
        StringBuilder sb = new StringBuilder();
        for (Object row : out.getJSONArray("views").getJSONObject(0).getJSONObject("data").getJSONArray("expenseentryentity")) {
            JSONObject r = (JSONObject) row;
            sb.append(r.get("id")).append(':').append(r.getBigDecimal("taxrate").stripTrailingZeros().toPlainString())
                    .append('/').append(r.getBigDecimal("taxamount").stripTrailingZeros().toPlainString()).append(' ');
        }
        return sb.toString().trim();
    }

    private static JSONObject bill(JSONObject input) {
        return input.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    @Test
    void invoiceTaxIsSharedOverItsExpenseRowsByAmount() throws Exception {
        // Invoice tax is split by amount, giving 6, 12 and 3 over rows 101 to 103, all at rate 6.
        assertEquals("101:6/6 102:6/12 103:6/3", rows(Runner.run(RunFiles.load("j79-share-invoice-tax.json"))));
    }

    private static Object share(JSONObject input, String invoiceIds, String itemIds) throws Exception {
        JSONObject call = input.getJSONObject("call");
        call.put("method", "refreshTaxAmountShare");
        call.put("types", JSONArray.parseArray("[\"kd.bos.entity.datamodel.IDataModel\", \"long\", \"java.util.List\","
                + " \"java.util.List\", \"kd.fi.er.business.utils.InvoiceUtils$BillEntityType\"]"));
        JSONArray args = call.getJSONArray("args");
        // Keeps only the first two arguments, which the types name as the data model and a long.
        // This drops earlier lists so that repeated calls do not pile up arguments.
        while (args.size() > 2) {
            args.remove(2);
        }
        args.add(JSONArray.parseArray(invoiceIds));
        args.add(JSONArray.parseArray(itemIds));
        args.add("DailyReimburse");
        return Runner.run(input).get("result");
    }

    @Test
    void shareIsRefusedWhenAmountsOrRatesDoNotFit() throws Exception {
        JSONObject input = RunFiles.load("j79-share-invoice-tax.json");
        // An empty string means the share is accepted; any text is the refusal message. Invoice
        // 201 with row 101 alone fails the rule check.
        assertEquals("", share(input, "[201]", "[101, 102]"));
        assertEquals("税额分摊规则检查不通过。", share(input, "[201]", "[101]"));

        // A rate of "6,9" holds two rates, which gives the multi-rate refusal. Once
        // nonoffsetimporttaxamount is false, the same choice is accepted.
        bill(input).getJSONArray("invoiceentry").getJSONObject(1).put("alltaxrate", "6,9");
        assertEquals("已勾选的发票信息存在多税率或税率异常（为空或格式错误），关联后无法计算税率、税额。",
                share(input, "[202]", "[103]"));
        input.getJSONObject("data").getJSONArray("er_invoicecloudconfig").getJSONObject(0)
                .put("nonoffsetimporttaxamount", false);
        assertEquals("", share(input, "[202]", "[103]"));

        // An approve amount of 500 on row 103 pushes the bill total over the invoice total.
        bill(input).getJSONArray("expenseentryentity").getJSONObject(2).put("expeapproveamount", 500);
        assertEquals("整单报销合计金额超出发票总额。", share(input, "[201]", "[101, 102]"));
    }

    @Test
    void automaticMappingKeepsOnlyDeductibleTaxUnlessTheCompanyImportsIt() throws Exception {
        JSONObject input = RunFiles.load("j79-share-invoice-tax.json");
        JSONObject bill = bill(input);
        bill.put("automapinvoice", true);
        // Items 301 and 302 both sit on row 101: 301 is deductible with 6.00 and 302 is not, with
        // 3.00. Item 303 puts a non-deductible 2.00 on row 103.
        bill.put("invoiceitementry", JSONArray.parseArray("["
                + "{\"id\": 301, \"invoiceheadentryid\": 201, \"itementryid\": 101, \"invoiceitemoffset\": true,"
                + " \"invoiceitemtaxrate\": 0.06, \"invoiceitemtaxamout\": 6.00},"
                + "{\"id\": 302, \"invoiceheadentryid\": 201, \"itementryid\": 101, \"invoiceitemoffset\": false,"
                + " \"invoiceitemtaxrate\": 0.06, \"invoiceitemtaxamout\": 3.00},"
                + "{\"id\": 303, \"invoiceheadentryid\": 202, \"itementryid\": 103, \"invoiceitemoffset\": false,"
                + " \"invoiceitemtaxrate\": 0.09, \"invoiceitemtaxamout\": 2.00}]"));
        // With import on, row 101 takes 9 (6 plus 3) at rate 6, and row 103 takes 2 at rate 9.
        // With import off, only the deductible 6 stays, and every rate reads 0.
        assertEquals("101:6/9 102:0/0 103:9/2", rows(Runner.run(input)));

        input.getJSONObject("data").getJSONArray("er_invoicecloudconfig").getJSONObject(0)
                .put("nonoffsetimporttaxamount", false);
        assertEquals("101:0/6 102:0/0 103:0/0", rows(Runner.run(input)));
    }

    @Test
    void taxGapUpToTheClearRangeIsTakenOffTheLinkedRowsAtSubmit() throws Exception {
        JSONObject input = RunFiles.load("j79-share-invoice-tax.json");
        JSONObject bill = bill(input);
        // The currency precision is 2.
        bill.put("currency", JSONObject.parseObject("{\"_entity\": \"bd_currency\", \"id\": 1, \"amtprecision\": 2}"));
        // The row taxes add up to 21.05, against 21 of invoice tax, which leaves a gap of 0.05.
        String[] taxes = {"6.05", "12.00", "3.00"};
        for (int i = 0; i < taxes.length; i++) {
            bill.getJSONArray("expenseentryentity").getJSONObject(i).fluentPut("taxamount", new java.math.BigDecimal(taxes[i]))
                    .fluentPut("approvetax", new java.math.BigDecimal(taxes[i]));
        }
        // A clear range of 0.1 covers the 0.05 gap.
        input.getJSONObject("data").put("er_stdconfig",
                JSONArray.parseArray("[{\"id\": 1, \"key\": \"invoice.tax.difference.clear\", \"value\": \"0.1\"}]"));
        JSONObject call = input.getJSONObject("call");
        call.remove("types");
        call.put("method", "checkTaxAmount");
        call.put("args", JSONArray.parseArray("[" + bill.toJSONString() + ", {}, [\"submit\"]]"));
        JSONObject out = Runner.run(input);
        // The gap is reported, and on submit it is taken off the first row, leaving tax 6.00 and
        // amount 94.00.
        assertEquals("[\"单据编号：DR-5004， 费用税额总和 - 发票税额总和 = 0.05\"]", out.getJSONArray("result").toJSONString());
        JSONObject first = out.getJSONArray("args").getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals("6.00/94.00", first.getBigDecimal("taxamount") + "/" + first.getBigDecimal("orientryamount"));

        // A range of 0.01 is below the gap, so the message stays and the tax remains 6.05. A save
        // operation reports nothing.
        input.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", "0.01");
        out = Runner.run(input);
        assertEquals(1, out.getJSONArray("result").size());
        first = out.getJSONArray("args").getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals("6.05", first.getBigDecimal("taxamount").toPlainString());
        call.put("args", JSONArray.parseArray("[" + bill.toJSONString() + ", {}, [\"save\"]]"));
        assertEquals("[]", Runner.run(input).getJSONArray("result").toJSONString());

        // The bill-type overload maps no approve tax and still takes the gap off.
        input.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", "0.1");
        call.put("types", JSONArray.parseArray("[\"kd.bos.dataentity.entity.DynamicObject\", \"kd.fi.er.business.utils.InvoiceUtils$BillEntityType\"]"));
        call.put("args", JSONArray.parseArray("[" + bill.toJSONString() + ", \"DailyReimburse\"]"));
        first = Runner.run(input).getJSONArray("args").getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(0);
        assertEquals("6.00/94.00", first.getBigDecimal("taxamount") + "/" + first.getBigDecimal("orientryamount"));
    }
}
