/*
 * Reads a company's expense-apply configuration through Runner. Each apply type's fields are
 * flattened into key:name:inputType:location strings, so a single list comparison checks order,
 * captions, input types and placement together. The second test edits one loaded input step by
 * step, removing a rule and rewriting the company's scope parameter. Each later assertion
 * therefore runs on the edits made before it.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ExpenseApplyConfigOpenApiServiceTest {

    /** "key:name:inputType:location" of each field. */
    private static List<String> fields(JSONObject applyType) {
        List<String> out = new ArrayList<>();
        for (Object f : applyType.getJSONArray("fields")) {
            JSONObject o = (JSONObject) f;
            // String concatenation turns a missing property into the text null, so an absent value
            // still produces a comparable entry.
            out.add(o.getString("fieldKey") + ":" + o.getString("name") + ":" + o.getString("inputType") + ":"
                    + o.getString("location"));
        }
        return out;
    }

    @Test
    void fieldsPerApplyTypeOfTheCompanyScope() throws Exception {
        JSONObject result = Runner.run(RunFiles.load("j31-expense-apply-config.json")).getJSONObject("result");
        // success must be true before the apply types are read.
        assertEquals(true, result.getBoolean("success"));
        JSONArray types = result.getJSONArray("applyTypes");
        // BT09 has no business item and is dropped.
        assertEquals(2, types.size());
        assertEquals(Arrays.asList("description:申请事由:text:head", "expenseitem:费用项目:basedata:entry",
                "expenseamount:申请金额:decimal:entry", "happendate:费用日期:date:entry", "project:项目:basedata:head",
                "costdept:费用承担部门:basedata:entry"), fields(types.getJSONObject(0)));
        // The company's own rule: its caption, its must-input field, not its hidden one.
        assertEquals(Arrays.asList("description:会议事由:text:head", "expenseitem:费用项目:basedata:entry",
                "expenseamount:申请金额:decimal:entry", "happendate:发生日期:date:entry",
                "attendees:参会人数(人):integer:head"), fields(types.getJSONObject(1)));
    }

    @Test
    void generalRuleDefaultScopeAndNoCompany() throws Exception {
        JSONObject input = RunFiles.load("j31-expense-apply-config.json");
        JSONArray rules = input.getJSONObject("data").getJSONArray("er_billsettingrule");
        // Removing rule index 1 leaves the general rule. Scope BT02 then selects the meeting type,
        // whose last field is its meeting-type combo.
        rules.remove(1);
        input.getJSONObject("parameters").getJSONObject("100000").put("expenseapplyscope", "BT02");
        List<String> meeting = fields(Runner.run(input).getJSONObject("result").getJSONArray("applyTypes").getJSONObject(0));
        assertEquals("meetingtype:会议类型:combo:head", meeting.get(meeting.size() - 1));

        // Only separators: the default scope "expense", which has no business item here.
        input.getJSONObject("parameters").getJSONObject("100000").put("expenseapplyscope", ",，");
        assertEquals("config is null", Runner.run(input).getJSONObject("result").getString("message"));

        // Company id 9999 resolves to no company, so the call stops earlier, with companyid is
        // null.
        input.getJSONObject("call").getJSONArray("args").set(0, 9999);
        assertEquals("companyid is null", Runner.run(input).getJSONObject("result").getString("message"));
    }
}
