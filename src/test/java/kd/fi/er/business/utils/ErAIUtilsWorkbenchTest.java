/*
 * Tests the workbench helpers of the assistant in ErAIUtils. They cover jump links into forms and
 * lists, personal preferences and trip settings, the menu groups and their saved order, home
 * counters of bills still to reimburse, trip-request and overdue cards, and the travel sign-on
 * card with its supplier control keys. Tests run JSON run files through Runner.run and read the
 * result, saved, deleted and events sections. Dates checked against the current time are written
 * with daysAgo, so the data stays relative to the day of the run.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.runner.Runner;
import kd.fi.er.RunFiles;

/**
 * The assistant's workbench: links, preferences, menus, home counters and
 * the travel sign-on card.
 */
class ErAIUtilsWorkbenchTest {

    /**
     * Same in-place rewrite of the call section as in the other test classes.
     */
    private static JSONObject call(JSONObject input, String method, Object... args) {
        JSONObject call = input.getJSONObject("call");
        call.put("method", method);
        call.remove("types");
        call.put("args", new JSONArray(java.util.Arrays.asList(args)));
        return input;
    }

    /**
     * Formats the time that many days before now as yyyy-MM-dd HH:mm:ss, and a negative count
     * gives a future time. The L suffix makes the multiplication long, so large day counts do not
     * overflow int.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /**
     * Common prefix of every expected link.
     */
    private static final String BASE = "https://erp.example.test/ierp/";

    @Test
    void mobileListLinkOfAPublicReimbursement() throws Exception {
        // The public reimbursement list on mobile links to the mobilelist type with its mobile
        // list form, data permission on, licence cexp and from=ai.
        assertEquals(BASE + "mobile.html?type=mobilelist&billFormId=er_publicreimbursebill&form=er_publicreim_moblist"
                + "&datapermission=true&license=cexp&from=ai", Runner.run(RunFiles.load("j48-jump-links.json")).getString("result"));
    }

    @Test
    void linksTakeTheLicenceParameterAndTemplateOfTheForm() throws Exception {
        JSONObject input = RunFiles.load("j48-jump-links.json");
        JSONArray args = input.getJSONObject("call").getJSONArray("args");
        // The prepay bill as a PC form links to index.html with its formId and licence cexp. The
        // daily reimbursement list on mobile gets licence er and list form
        // er_dailyreimbursebill_moblist, so the licence follows the form id.
        args.set(0, "er_prepaybill");
        args.set(1, false);
        args.set(2, "form");
        args.set(3, "");
        assertEquals(BASE + "index.html?formId=er_prepaybill&license=cexp", Runner.run(input).getString("result"));
        args.set(0, "er_dailyreimbursebill");
        args.set(1, true);
        args.set(2, "list");
        assertEquals(BASE + "mobile.html?type=mobilelist&billFormId=er_dailyreimbursebill&form=er_dailyreimbursebill_moblist"
                + "&datapermission=true&license=er", Runner.run(input).getString("result"));
        // With MobileFormModel as the fifth argument, the trip settings form opens through the
        // er_mainpage_daily mobile page.
        args.set(0, "er_tripsettingdata");
        args.set(4, "MobileFormModel");
        assertEquals(BASE + "mobile.html#/form/er_mainpage_daily/?formId=er_tripsettingdata", Runner.run(input).getString("result"));

        // getUrl branches on AI_DEVICE. CQ_CHATBOT gives a bizAction ShowBillForm link with appId,
        // formId and pkId as JSON. APP_CHATBOT gives a mobile form link with billStatusValue,
        // pkId, returnDefaultHome, isAI and app.
        JSONObject device = JSONObject.parseObject("{\"AI_DEVICE\": \"CQ_CHATBOT\"}");
        call(input, "getUrl", "er_dailyreimbursebill", "er_dailyreimbursebill_mob", "er", 3000000001L, device);
        assertEquals("bizAction://ShowBillForm?{\"appId\":\"er\",\"formId\":\"er_dailyreimbursebill\",\"pkId\":3000000001}",
                Runner.run(input).getString("result"));
        device.put("AI_DEVICE", "APP_CHATBOT");
        assertTrue(Runner.run(input).getString("result").endsWith(
                "mobile.html#/form/er_dailyreimbursebill_mob?billStatusValue=1&pkId=3000000001&returnDefaultHome=true&isAI=true&app=er"));
    }

    @Test
    void preferencesOfANewUserAreSavedWithTheUsersOrgAndCompany() throws Exception {
        // A user without preferences gets a new row holding user 3001 together with org 100011 and
        // company 100001.
        JSONObject saved = Runner.run(RunFiles.load("j56-preferences.json")).getJSONObject("saved")
                .getJSONArray("er_personal_preferences").getJSONObject(0);
        assertEquals(3001L, saved.getLongValue("user"));
        assertEquals(100011L, saved.getLongValue("org"));
        assertEquals(100001L, saved.getLongValue("company"));
    }

    @Test
    void preferencesAreReplacedAndOverlongOnesDropped() throws Exception {
        JSONObject input = RunFiles.load("j56-preferences.json");
        // User 3002 already has preference row 5601, which is saved again with the new text
        // instead of a second row being added.
        call(input, "savePersonalPreferences", 3002, "只坐飞机");
        JSONObject saved = Runner.run(input).getJSONObject("saved").getJSONArray("er_personal_preferences").getJSONObject(0);
        assertEquals(5601L, saved.getLongValue("id"));
        assertEquals("只坐飞机", saved.getString("preferences"));
        // A text of 501 characters is not saved at all.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 501; i++) {
            longText.append('x');
        }
        call(input, "savePersonalPreferences", 3002, longText.toString());
        assertTrue(Runner.run(input).getJSONObject("saved").isEmpty());
        // User 3001's query returns an empty string, not null.
        call(input, "queryPersonalPreferences", 3001);
        assertEquals("", Runner.run(input).getString("result"));

        // The saved trip setting keeps iscurrency true and gets remaincyc before0, a value the
        // call did not pass.
        call(input, "savePersonalsetting", 3001, JSONObject.parseObject("{\"iscurrency\": true, \"isShowAgentIcon\": \"true\"}"));
        JSONObject setting = Runner.run(input).getJSONObject("saved").getJSONArray("er_tripsettingdata").getJSONObject(0);
        assertEquals(true, setting.getBoolean("iscurrency"));
        assertEquals("0", setting.getString("isshowagenticon"));
        assertEquals("before0", setting.getString("remaincyc"));
    }

    @Test
    void workbenchMenusInTheUsersOrderWithoutDisabledSuppliers() throws Exception {
        JSONArray groups = Runner.run(RunFiles.load("j57-workbench.json")).getJSONObject("result").getJSONArray("data");
        assertEquals("overdue", groups.getJSONObject(0).getString("id"));
        JSONArray quick = groups.getJSONObject(1).getJSONObject("data").getJSONArray("items");
        assertEquals("5712", quick.getJSONObject(0).getString("id"));
        assertEquals("5711", quick.getJSONObject(1).getString("id"));
        JSONObject trip = groups.getJSONObject(2).getJSONObject("data");
        assertEquals(1, trip.getJSONArray("items").size());
        assertEquals("400-000-0001", trip.getJSONObject("customerPhone").getJSONArray("list").getJSONObject(0).getString("phone"));
        assertEquals("todo", groups.getJSONObject(3).getString("id"));
    }

    @Test
    void trialOrgsAndSavedMenuOrder() throws Exception {
        JSONObject input = RunFiles.load("j57-workbench.json");
        input.getJSONObject("data").put("er_trialorg",
                JSONArray.parseArray("[{\"id\": 5751, \"controlkey\": \"didi_car\", \"org\": 100009}]"));
        JSONArray groups = Runner.run(input).getJSONObject("result").getJSONArray("data");
        assertEquals("todo", groups.getJSONObject(2).getString("id"));

        // Saving items 5711, 5712, 5711 deletes the user's old rows 5731 and 5732. It saves only
        // two rows, 5711 first and the second with order 2, so the repeated 5711 adds no row.
        call(input, "saveWorkbench", 3001, JSONObject.parseObject("{\"id\": \"quickiniate\", \"items\": [{\"id\": \"5711\"}, {\"id\": \"5712\"}, {\"id\": \"5711\"}]}"));
        JSONObject out = Runner.run(input);
        assertEquals("[5731,5732]", out.getJSONObject("deleted").getJSONArray("er_memu_user_relsetting").toJSONString());
        JSONArray rows = out.getJSONObject("saved").getJSONArray("er_memu_user_relsetting");
        assertEquals(2, rows.size());
        assertEquals(5711L, rows.getJSONObject(0).getLongValue("menu"));
        assertEquals(2, rows.getJSONObject(1).getIntValue("menuorder"));
        // An empty item list deletes nothing.
        call(input, "saveWorkbench", 3001, JSONObject.parseObject("{\"id\": \"quickiniate\", \"items\": []}"));
        assertTrue(Runner.run(input).getJSONObject("deleted").isEmpty());
    }

    @Test
    void billsStillToReimburseByCategory() throws Exception {
        JSONObject input = RunFiles.load("j58-home-counters.json");
        JSONArray applies = input.getJSONObject("data").getJSONArray("er_dailyapplybill");
        // Three applications created 10 to 12 days ago and one created 400 days ago. The counters
        // report two daily applications, a total of 2 and billtype er_dailyapplybill.
        for (int i = 0; i < 3; i++) {
            applies.getJSONObject(i).put("createtime", daysAgo(10 + i));
        }
        applies.getJSONObject(3).put("createtime", daysAgo(400));
        JSONObject counts = Runner.run(input).getJSONObject("result");
        assertEquals(2, counts.getIntValue("dailyApplyCount"));
        assertEquals(2L, counts.getLongValue("totalCount"));
        assertEquals("er_dailyapplybill", counts.getString("billtype"));
    }

    @Test
    void tripRequestNeedAndOverdueCards() throws Exception {
        JSONObject input = RunFiles.load("j56-preferences.json");
        JSONObject data = input.getJSONObject("data");
        // Trip-request need follows the company parameter tripreservecontroltype. With 1 a request
        // is needed unless an enabled whitelist row names user 3001. With 2 it is needed even with
        // that row.
        input.put("parameters", JSONObject.parseObject("{\"100001\": {\"tripreservecontroltype\": \"1\"}}"));
        call(input, "isNeedTripReqBill");
        assertEquals(true, Runner.run(input).getBoolean("result"));
        data.put("er_businesswhitelist", JSONArray.parseArray("[{\"id\": 1, \"user\": 3001, \"enble\": true}]"));
        assertEquals(false, Runner.run(input).getBoolean("result"));
        input.getJSONObject("parameters").getJSONObject("100001").put("tripreservecontroltype", "2");
        assertEquals(true, Runner.run(input).getBoolean("result"));

        // With no loans or orders the overdue list is null.
        call(input, "getOverDueList", 3001);
        assertNull(Runner.run(input).get("result"));
        // One loan fell due three days ago and one falls due in three days. Of two orders from 40
        // days ago, one is already reimbursed. Each card, tripOverdue and loanOverdue, counts 1.
        data.put("er_dailyloanbill", JSONArray.parseArray("[{\"id\": 1, \"billstatus\": \"G\", \"balanceamount\": 100,"
                + "\"applier\": 3001, \"creator\": 3001, \"repaymentdate\": \"" + daysAgo(3) + "\"},"
                + "{\"id\": 2, \"billstatus\": \"G\", \"balanceamount\": 100, \"applier\": 3001, \"repaymentdate\": \""
                + daysAgo(-3) + "\"}]"));
        data.put("er_allorderbill", JSONArray.parseArray("[{\"id\": 3, \"ordernum\": \"P-1\", \"traveler\": 3001,"
                + "\"orderdate\": \"" + daysAgo(40) + "\"}, {\"id\": 4, \"ordernum\": \"P-2\", \"traveler\": 3001,"
                + "\"isreimburse\": true, \"orderdate\": \"" + daysAgo(40) + "\"}]"));
        JSONArray cards = Runner.run(input).getJSONArray("result");
        assertEquals("tripOverdue", cards.getJSONObject(0).getString("id"));
        assertEquals(1, cards.getJSONObject(0).getIntValue("num"));
        assertEquals("loanOverdue", cards.getJSONObject(1).getString("id"));
        assertEquals(1, cards.getJSONObject(1).getIntValue("num"));
    }

    @Test
    void travelSignOnCardListsEnabledSuppliers() throws Exception {
        // The sign-on card returns true and sends one tipsCard event whose first message lists two
        // entries.
        JSONObject out = Runner.run(RunFiles.load("j60-trip-login-card.json"));
        assertEquals(true, out.getBoolean("result"));
        JSONObject card = out.getJSONArray("events").getJSONObject(0).getJSONObject("message");
        assertEquals("tipsCard", card.getString("status"));
        assertEquals(2, card.getJSONArray("message").getJSONObject(0).getJSONArray("list").size());
    }

    @Test
    void signOnCardNeedsTheWhitelistAndControlKeys() throws Exception {
        JSONObject input = RunFiles.load("j60-trip-login-card.json");
        JSONObject data = input.getJSONObject("data");
        // With the second er_biz_info row removed, the card's first entry carries the booking text
        // checked below.
        data.getJSONArray("er_biz_info").remove(1);
        JSONObject card = Runner.run(input).getJSONArray("events").getJSONObject(0).getJSONObject("message")
                .getJSONArray("message").getJSONObject(0);
        assertEquals("前往滴滴出行预订机酒", card.getString("text"));
        // Without er_noapprovalwhitelist the call returns false and sends no card.
        data.remove("er_noapprovalwhitelist");
        JSONObject out = Runner.run(input);
        assertEquals(false, out.getBoolean("result"));
        assertTrue(out.getJSONArray("events").isEmpty());

        // getControlKey maps a supplier code and a travel type to a control key, and an unknown
        // supplier gives an empty string. The code and type pair serves as the assertion message.
        String[][] keys = {{"TONGCHENG", "plane", "dtg_plane_in"}, {"QICHENG", "list", "qicheng_domairorder"},
                {"ALIQIYEMA", "car", "qym_login"}, {"DIDI", "bus", "didi_home"}, {"UNKNOWN", "car", ""}};
        for (String[] k : keys) {
            assertEquals(k[2], ErAIUtils.getControlKey(k[0], k[1]), k[0] + "/" + k[1]);
        }
    }
}
