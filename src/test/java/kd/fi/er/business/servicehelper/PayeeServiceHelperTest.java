/*
 * Tests PayeeServiceHelper partly through Runner and partly by direct static calls. The call
 * helper writes a call naming the class, the method and the arguments into the input. Runner then
 * runs it against the records given under "data". The tests read the return value under "result",
 * the rows written under "saved", and the arguments as they stand after the call under "args".
 */
package kd.fi.er.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class PayeeServiceHelperTest {

    /**
     * Replaces any call already in the input and returns the same object, so it can be run or
     * edited further; the varargs keep their order as the argument list.
     */
    private static JSONObject call(JSONObject input, String method, Object... args) {
        JSONObject call = new JSONObject();
        call.put("class", PayeeServiceHelper.class.getName());
        call.put("method", method);
        call.put("args", new JSONArray(Arrays.asList(args)));
        input.put("call", call);
        return input;
    }

    @Test
    void f7FilterKeepsEnabledDistinctAccountsAndAddsAuthorizedOnes() throws Exception {
        JSONObject out = Runner.run(RunFiles.load("j114-payee-f7-filter.json"));
        // The result is a filter on "id" listing 501, 503 and 505, in that order.
        assertEquals("id", out.getJSONObject("result").getString("property"));
        assertEquals(Arrays.asList(501L, 503L, 505L),
                out.getJSONObject("result").getJSONArray("value").toJavaList(Long.class));
    }

    @Test
    void defaultAccountPrefersSelfCreatedSelfPaidThenAnyPaidToTheUser() throws Exception {
        JSONObject input = JSON.parseObject("{\"data\": {\"er_payeer\": ["
                + "{\"id\": 1, \"payer\": {\"id\": 200, \"_entity\": \"bos_user\"}, \"creator\": {\"id\": 100, \"_entity\": \"bos_user\"}, \"enable\": true, \"isdefault\": true},"
                + "{\"id\": 2, \"payer\": {\"id\": 100, \"_entity\": \"bos_user\"}, \"creator\": {\"id\": 100, \"_entity\": \"bos_user\"}, \"enable\": true, \"isdefault\": false},"
                + "{\"id\": 3, \"payer\": {\"id\": 100, \"_entity\": \"bos_user\"}, \"creator\": {\"id\": 300, \"_entity\": \"bos_user\"}, \"enable\": true, \"isdefault\": true}]}}");
        // For user 100: row 3 is paid to 100 and default, row 2 is self-created and self-paid but
        // not default, and row 1 is default but paid to 200; row 3 wins.
        assertEquals(3L, Runner.run(call(input, "getDefaultAccount", 100)).getJSONObject("result").getLongValue("id"));
        input.getJSONObject("data").getJSONArray("er_payeer").getJSONObject(2).put("enable", false);
        // With row 3 disabled, row 1 is chosen: it is default and created by user 100, though paid
        // to 200.
        assertEquals(1L, Runner.run(call(input, "getDefaultAccount", 100)).getJSONObject("result").getLongValue("id"));
        input.getJSONObject("data").getJSONArray("er_payeer").getJSONObject(1).put("isdefault", true);
        // Once row 2, created by and paid to user 100, is default, it wins over row 1.
        assertEquals(2L, Runner.run(call(input, "getDefaultAccount", 100)).getJSONObject("result").getLongValue("id"));
    }

    @Test
    void changeIsDefaultClearsTheOtherDefaultsOfThePayer() throws Exception {
        JSONObject input = JSON.parseObject("{\"data\": {\"er_payeer\": ["
                + "{\"id\": 1, \"payer\": {\"id\": 100, \"_entity\": \"bos_user\"}, \"enable\": true, \"isdefault\": true},"
                + "{\"id\": 2, \"payer\": {\"id\": 100, \"_entity\": \"bos_user\"}, \"enable\": false, \"isdefault\": true},"
                + "{\"id\": 3, \"payer\": {\"id\": 100, \"_entity\": \"bos_user\"}, \"enable\": true, \"isdefault\": false},"
                + "{\"id\": 4, \"payer\": {\"id\": 200, \"_entity\": \"bos_user\"}, \"enable\": true, \"isdefault\": true}]}}");
        // Making row 3 the default of payer 100 saves rows 1 and 2 with isdefault false, including
        // disabled row 2; row 3 and payer 200's row 4 are not among the saved rows.
        JSONArray saved = Runner.run(call(input, "changeIsDefaultPayers", 100, 3)).getJSONObject("saved")
                .getJSONArray("er_payeer");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(false, saved.getJSONObject(i).getBoolean("isdefault"));
            ids.add(saved.getJSONObject(i).getLong("id"));
        }
        assertEquals(Arrays.asList(1L, 2L), ids);
    }

    @Test
    void storageLimitTurnsPayeeRowsIntoManualRowsNamedAfterTheApplier() throws Exception {
        // The storage limit of company 100000 lists er_dailyreimbursebill, the entity of the bill
        // below.
        JSONObject input = JSON.parseObject("{\"parameters\": {\"100000\": {\"storageLimits\": \"er_tripreqbill,er_dailyreimbursebill\"}}}");
        JSONObject bill = JSON.parseObject("{\"_entity\": \"er_dailyreimbursebill\", \"ispaybyhead\": false,"
                + "\"company\": {\"id\": 100000, \"_entity\": \"bos_org\"}, \"applier\": {\"id\": 1, \"_entity\": \"bos_user\", \"name\": \"张三\"},"
                + "\"accountentry\": [{\"payertype\": \"er_payeer\", \"payername\": \"李四\", \"payeraccount\": \"6222\"},"
                + "{\"payertype\": \"bd_supplier\", \"payername\": \"供应商甲\", \"payeraccount\": \"9999\"}]}");
        // The "types" entry asks Runner to pass the bill as a DynamicObject.
        call(input, "clearLimitInfo", bill).getJSONObject("call")
                .put("types", new JSONArray(Arrays.asList("kd.bos.dataentity.entity.DynamicObject")));
        // The bill is read back from the arguments, so these checks see the changes made to it in
        // place.
        JSONObject data = Runner.run(input).getJSONArray("args").getJSONObject(0);
        assertEquals(true, data.getBoolean("ispaybyhead"));
        JSONObject row = data.getJSONArray("accountentry").getJSONObject(0);
        // The er_payeer row becomes an "other" row named after the applier, with no account, while
        // the supplier row keeps its account.
        assertEquals("other", row.getString("payertype"));
        assertEquals("张三", row.getString("payername"));
        assertEquals(null, row.get("payeraccount"));
        assertEquals("9999", data.getJSONArray("accountentry").getJSONObject(1).getString("payeraccount"));
    }

    @Test
    void accountNumbersAreMaskedByLength() {
        // A 16-digit account shows as "(*1234)" with the last four digits, or as the first six, "
        // *** ", then the last four.
        Map<String, String> longOne = PayeeServiceHelper.getAllTypePayerAccount("6212345678901234");
        assertEquals("(*1234)", longOne.get("payeraccount01"));
        assertEquals("621234 *** 1234", longOne.get("payeraccount02"));
        // Six and three digit accounts come back unmasked.
        assertEquals("123456", PayeeServiceHelper.getAllTypePayerAccount("123456").get("payeraccount02"));
        assertEquals("123", PayeeServiceHelper.getAllTypePayerAccount("123").get("payeraccount01"));
    }
}
