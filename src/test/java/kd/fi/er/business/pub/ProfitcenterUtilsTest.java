/*
 * Runs the profit-centre fixture through Runner and checks the visible flag of three controls on
 * the first returned view. It then changes the expense show-type parameter of org 100 and the
 * bill's cost company, and checks how the flags move. All three runs reuse and mutate the same
 * input object, so the assertions depend on their order.
 */
package kd.fi.er.business.pub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

class ProfitcenterUtilsTest {

    /**
     * Joins "key=flag" pairs for the three controls of views[0] in a fixed order, so one string
     * compare checks all of them. A missing control gives a null JSONObject, and the getBoolean
     * call then throws rather than reading as false.
     */
    private static String visibility(JSONObject out) {
        JSONObject controls = out.getJSONArray("views").getJSONObject(0).getJSONObject("controls");
        StringBuilder sb = new StringBuilder();
        for (String key : new String[]{"head_profitcenter", "expprofitcenter", "sdprofitcenter"}) {
            sb.append(key).append('=').append(controls.getJSONObject(key).getBoolean("visible")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void profitCentreFieldsFollowWorldConfigAndShowType() throws Exception {
        JSONObject input = RunFiles.load("j112-profit-center.json");
        assertEquals("head_profitcenter=true expprofitcenter=false sdprofitcenter=true", visibility(Runner.run(input)));

        // Show type "2" hides the head field and shows the expense-entry field, the reverse of the
        // fixture's default; the sd field stays visible in both runs.
        input.getJSONObject("parameters").getJSONObject("100").put("expensesassumeshowtypes", "2");
        assertEquals("head_profitcenter=false expprofitcenter=true sdprofitcenter=true", visibility(Runner.run(input)));

        // A cost company whose configuration has profit centres off hides them all.
        input.getJSONObject("call").getJSONArray("args").getJSONObject(0)
                .put("costcompany", JSON.parseObject("{\"id\": 120, \"_entity\": \"bos_org\"}"));
        assertEquals("head_profitcenter=false expprofitcenter=false sdprofitcenter=false", visibility(Runner.run(input)));
    }
}
