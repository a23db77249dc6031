/*
 * Feeds invoice JSON from the j83 fixture through the invoice-pool transform via Runner and checks
 * the pool models built for each invoice. Each result element holds a head model, a
 * seller/purchaser model, an amount model and a list of expense models. The tests vary four
 * inputs: the invoice deduction flag, the organisation's taxpayer type, a stdconfig entry and the
 * passenger's identity number. They then check how offset, transfer-out and the project owner list
 * change in response.
 */
package kd.fi.er.business.billingpool.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class AbstractInvoicePoolTransformServiceTest {

    /**
     * Fails on any run error and returns the per-invoice result array.
     */
    private static JSONArray transform(JSONObject input) throws Exception {
        JSONObject out = Runner.run(input);
        assertEquals(null, out.get("error"));
        return out.getJSONArray("result");
    }

    /**
     * Picks one named sub-model of the invoice at the given index. Result index 1 follows the
     * second input invoice, which later tests edit.
     */
    private static JSONObject model(JSONArray result, int index, String part) {
        return result.getJSONObject(index).getJSONObject(part);
    }

    @Test
    void invoicesBecomePoolModelsForTheCollector() throws Exception {
        JSONArray result = transform(RunFiles.load("j83-transform-invoices.json"));
        assertEquals(3, result.size());
        JSONObject vat = model(result, 0, "poolHeadModel");
        assertEquals("SN-1", vat.getString("serialNo"));
        assertEquals(101L, vat.getLongValue("invoiceTypeId"));
        assertEquals(100000L, vat.getLongValue("costCompanyId"));
        assertEquals("[1001]", vat.getString("projectower"));
        assertEquals(3001L, model(result, 0, "poolSellerPurchaserModel").getLongValue("sellerOrgId"));
        JSONArray lines = result.getJSONObject(0).getJSONArray("poolExpenseModels");
        assertEquals(41L, lines.getJSONObject(0).getLongValue("unitId"));
        // Amounts are compared with compareTo so that a different BigDecimal scale, such as 67.80,
        // still matches.
        assertEquals(0, new BigDecimal("67.8").compareTo(lines.getJSONObject(0).getBigDecimal("entryAmount")));
        assertEquals(true, lines.getJSONObject(1).getBoolean("invoiceItemOffset"));
        assertEquals(0, new BigDecimal("13").compareTo(model(result, 0, "poolAmountModel").getBigDecimal("offsetAmount")));
        // the passenger's ID number picks the user of that name; the collector comes last
        JSONObject train = model(result, 1, "poolHeadModel");
        assertEquals("[2001,1001]", train.getString("projectower"));
        assertEquals("ticketRefund", train.getString("invoiceStatus"));
        // an unknown invoice type is taken as the other invoice type
        assertEquals(103L, model(result, 2, "poolHeadModel").getLongValue("invoiceTypeId"));
        assertEquals(false, model(result, 2, "poolHeadModel").getBoolean("offset_invoice"));
    }

    @Test
    void offsetFollowsTheTaxpayerAndTheInvoiceFlags() throws Exception {
        JSONObject input = RunFiles.load("j83-transform-invoices.json");
        JSONArray invoices = input.getJSONObject("call").getJSONArray("args").getJSONArray(0);
        invoices.getJSONObject(1).put("canBeDeduction", "0");
        JSONArray result = transform(input);
        // a deducting taxpayer transfers out the tax of a non-deductible invoice
        assertEquals(false, model(result, 1, "poolHeadModel").getBoolean("offset_invoice"));
        assertEquals(0, new BigDecimal("45.66").compareTo(model(result, 1, "poolAmountModel").getBigDecimal("inOutAmount")));

        // a taxpayer type that may not deduct: nothing is offset and nothing transferred out
        input.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("taxpayertype", "2");
        input.getJSONObject("data").put("er_stdconfig", JSONArray.parseArray(
                "[{\"id\": 1, \"key\": \"deductible.of.tax.payer.type\", \"value\": \"1\"}]"));
        result = transform(input);
        assertEquals(false, model(result, 0, "poolHeadModel").getBoolean("offset_invoice"));
        assertEquals(0, BigDecimal.ZERO.compareTo(model(result, 0, "poolAmountModel").getBigDecimal("offsetAmount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(model(result, 1, "poolAmountModel").getBigDecimal("inOutAmount")));
        assertEquals(true, result.getJSONObject(0).getJSONArray("poolExpenseModels").getJSONObject(0).getBoolean("invoiceCloudOffset"));
    }

    @Test
    void anotherIdNumberOrNoInvoiceAddsNoOwner() throws Exception {
        JSONObject input = RunFiles.load("j83-transform-invoices.json");
        JSONArray invoices = input.getJSONObject("call").getJSONArray("args").getJSONArray(0);
        // An identity number that matches no user leaves only the collector as project owner.
        invoices.getJSONObject(1).put("customerIdentityNum", "440300199001019999");
        assertEquals("[1001]", model(transform(input), 1, "poolHeadModel").getString("projectower"));

        // An empty invoice list yields an empty result, not an error.
        input.getJSONObject("call").getJSONArray("args").set(0, new JSONArray());
        assertEquals(0, transform(input).size());
    }
}
