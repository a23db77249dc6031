/*
 * Tests the assistant's chat helpers in ErAIUtils. They cover pushing robot messages to a
 * session's client and into the stored history, writing a chat turn with attachments, likes and
 * dislikes, listing, replaying and deleting a user's chats, and picking suggested questions from
 * the configured assistant's skills. Runs go through Runner.run on JSON run files. Answers are
 * read from the saved, deleted and events sections and from the er_gpt control of the first view.
 * Turns written by SQL are read straight from t_er_chat_content with DB.query. The call helper
 * edits the input in place, so each reuse of an input runs the last method set.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.RunFiles;

/** The assistant's chat: push channel, chat turns, history, suggested questions. */
class ErAIUtilsChatTest {

    /**
     * Same rewrite as in the other test classes: a new method, no types list and fresh arguments,
     * with the same input object returned.
     */
    private static JSONObject call(JSONObject input, String method, Object... args) {
        JSONObject call = input.getJSONObject("call");
        call.put("method", method);
        call.remove("types");
        call.put("args", new JSONArray(java.util.Arrays.asList(args)));
        return input;
    }

    /** The chat content rows written by SQL in the last run: type, seq, comment, content tag. */
    private static List<String[]> chatContent() {
        // Rows are sorted by fseq, and every column is read as a string, so seq and comment
        // compare as text such as 1.
        return DB.query(DBRoute.of("er"), "select ftype, fseq, fcomment, fcontent_tag from t_er_chat_content order by fseq",
                rs -> {
                    List<String[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
                    }
                    return rows;
                });
    }

    /**
     * Answers for the assistant page sit under the er_gpt control of the first view. The history,
     * detail and question tests all read them from there.
     */
    private static JSONObject gptData(JSONObject out) {
        return out.getJSONArray("views").getJSONObject(0).getJSONObject("controls").getJSONObject("er_gpt")
                .getJSONObject("data");
    }

    @Test
    void robotReplyIsAppendedToTheChatHistory() throws Exception {
        // The pushed robot reply is appended as the third entry, with seq 3, after the two already
        // stored. Its msg_tag is a JSON array whose first part is the text and whose second part
        // carries the payload with the bill id.
        JSONObject out = Runner.run(RunFiles.load("j49-assistant-push.json"));
        JSONArray entries = out.getJSONObject("saved").getJSONArray("er_chat_history").getJSONObject(0)
                .getJSONArray("entryentity");
        JSONObject added = entries.getJSONObject(2);
        assertEquals(3, added.getIntValue("seq"));
        assertEquals("robot", added.getString("type"));
        assertEquals(53, added.getString("msg").length());
        JSONArray parts = JSONArray.parseArray(added.getString("msg_tag"));
        assertEquals("已为您生成出行方案", parts.getJSONObject(0).getString("content"));
        assertEquals("3000000201", parts.getJSONObject(1).getJSONObject("payload").getString("billId"));
    }

    @Test
    void messagesGoToTheSessionsClientFollowedByEnd() throws Exception {
        JSONObject input = RunFiles.load("j49-assistant-push.json");
        JSONObject payload = JSONObject.parseObject("{\"billId\": \"1\"}");
        // Sending to session s-49 yields two events, both addressed to identify-3001. The first
        // holds the message with the given status, and the second is an end message carrying the
        // same payload.
        call(input, "sendMsgToErAssistantBySessionId", "s-49", "tripCard", "方案", payload);
        JSONArray events = Runner.run(input).getJSONArray("events");
        assertEquals(2, events.size());
        assertEquals("identify-3001", events.getJSONObject(0).getString("to"));
        assertEquals("tripCard", events.getJSONObject(0).getJSONObject("message").getString("status"));
        assertEquals("end", events.getJSONObject(1).getJSONObject("message").getString("status"));
        assertEquals("1", events.getJSONObject(1).getJSONObject("message").getJSONObject("payload").getString("billId"));

        // For the unknown session s-404 nothing is added, so the saved section comes back empty.
        call(input, "addOrderChatHistoryEntry", "s-404", JSONObject.parseObject("{\"title\": \"x\"}"), payload);
        assertTrue(Runner.run(input).getJSONObject("saved").isEmpty());
    }

    @Test
    void aChatTurnWithFilesStartsANewChat() throws Exception {
        // A turn with two files names the new chat from the user's text and saves both files as
        // attachments. It writes one user row by SQL, whose content tag holds a markdown part
        // followed by a part that lists the two files with download urls.
        JSONObject out = Runner.run(RunFiles.load("j50-chat-turn.json"));
        assertEquals("帮我报销上周北京出差", out.getJSONObject("result").getString("name"));
        assertEquals(2, out.getJSONObject("saved").getJSONArray("bos_attachment").size());
        List<String[]> rows = chatContent();
        assertEquals(1, rows.size());
        assertEquals("user", rows.get(0)[0]);
        JSONArray parts = JSONArray.parseArray(rows.get(0)[3]);
        assertEquals("markdown", parts.getJSONObject(0).getString("type"));
        JSONArray files = parts.getJSONObject(1).getJSONArray("content");
        assertEquals(2, files.size());
        assertTrue(files.getJSONObject(0).getString("url").startsWith("http://127.0.0.1:8080/ierp/attachment/download.do"));
    }

    @Test
    void chatTurnsOfKnownAndNewSessions() throws Exception {
        JSONObject input = RunFiles.load("j50-chat-turn.json");
        // A robot turn with like and dislike both true. For the known session s-50-old, one row is
        // written by SQL with seq 1 and comment 1, so with both flags set the stored comment is 1.
        JSONObject chat = JSONObject.parseObject("{\"id\": \"m-9\", \"type\": \"robot\", \"msgType\": \"done\","
                + "\"like\": {\"value\": true}, \"dislike\": {\"value\": true}, \"createAt\": 1772355600000,"
                + "\"updateAt\": 1772355660000, \"msg\": [{\"type\": \"markdown\", \"content\": \"## 行程方案 已生成，请确认\"}]}");
        JSONObject params = new JSONObject();
        params.put("id", "s-50-old");
        params.put("chat", chat);
        call(input, "chatHistory", params);
        JSONObject known = Runner.run(input).getJSONObject("saved").getJSONArray("er_chat_history").getJSONObject(0);
        List<String[]> rows = chatContent();
        assertEquals(1, rows.size());
        assertEquals("1", rows.get(0)[1]);
        assertEquals("1", rows.get(0)[2]);
        // The turn written by SQL is the chat bill's entry row.
        assertEquals("m-9", known.getJSONArray("entryentity").getJSONObject(0).getString("messageid"));

        // An unknown id, s-50-new, makes a new chat bill. Its name comes from the markdown text
        // with the heading marks and the space removed, cut to ten characters.
        params.put("id", "s-50-new");
        JSONObject bill = Runner.run(input).getJSONObject("saved").getJSONArray("er_chat_history").getJSONObject(0);
        assertEquals("行程方案已生成，请确", bill.getString("name"));
        assertEquals("m-9", bill.getJSONArray("entryentity").getJSONObject(0).getString("messageid"));
        assertEquals("1", bill.getJSONArray("entryentity").getJSONObject(0).getString("comment"));
    }

    @Test
    void aLikeIsKeptOnTheTurnAndShowsInTheReplayedHistory() throws Exception {
        // The like on the second entry is stored as comment 1. updateChatJsonObject rebuilds the
        // chat JSON from loaded bill 5101 and turns that comment back into like true.
        JSONObject out = Runner.run(RunFiles.load("j51-chat-feedback.json"));
        JSONObject bill = out.getJSONObject("saved").getJSONArray("er_chat_history").getJSONObject(0);
        assertEquals("1", bill.getJSONArray("entryentity").getJSONObject(1).getString("comment"));
        JSONObject replay = (JSONObject) JSON.toJSON(ErAIUtils.updateChatJsonObject(
                BusinessDataServiceHelper.loadSingle(5101L, "er_chat_history"), new HashMap<>(), new HashMap<>()));
        assertEquals(true, replay.getJSONArray("chat").getJSONObject(1).getJSONObject("like").getBoolean("value"));
    }

    @Test
    void historyListOfTheUserNewestFirst() throws Exception {
        // The list comes back under the queryHistory method, with chat s-51-b ahead of s-51-a.
        JSONObject data = gptData(Runner.run(RunFiles.load("j51-chat-history.json")));
        assertEquals("queryHistory", data.getString("method"));
        JSONArray chats = data.getJSONObject("data").getJSONArray("data");
        assertEquals(2, chats.size());
        assertEquals("s-51-b", chats.getJSONObject(0).getString("id"));
        assertEquals("s-51-a", chats.getJSONObject(1).getString("id"));
    }

    @Test
    void replayAndDeleteAChat() throws Exception {
        JSONObject input = RunFiles.load("j51-chat-history.json");
        // Gives chat s-51-a a user turn with comment 2 and a tipsCard turn with an empty msg_tag.
        // The replay holds a single entry, the user turn, with comment 2 shown as dislike true and
        // like false.
        input.getJSONObject("data").getJSONArray("er_chat_history").getJSONObject(0).put("entryentity",
                JSONArray.parseArray("[{\"messageid\": \"m-1\", \"type\": \"user\", \"comment\": \"2\","
                        + "\"msg_tag\": \"[{\\\"type\\\":\\\"markdown\\\",\\\"content\\\":\\\"报销\\\"}]\"},"
                        + "{\"messageid\": \"m-2\", \"msgtype\": \"tipsCard\", \"msg_tag\": \"[]\"}]"));
        JSONObject params = JSONObject.parseObject("{\"id\": \"s-51-a\"}");
        // With 3001 as the last argument the detail succeeds, while with 3002 its status is fail.
        call(input, "queryHistoryDetail", params, JSONObject.parseObject("{\"_entity\": \"er_chat_form\"}"), 3001);
        JSONObject detail = gptData(Runner.run(input)).getJSONObject("data");
        assertEquals("success", detail.getString("status"));
        JSONArray chat = detail.getJSONArray("chat");
        assertEquals(1, chat.size());
        assertEquals(true, chat.getJSONObject(0).getJSONObject("dislike").getBoolean("value"));
        assertEquals(false, chat.getJSONObject(0).getJSONObject("like").getBoolean("value"));

        call(input, "queryHistoryDetail", params, JSONObject.parseObject("{\"_entity\": \"er_chat_form\"}"), 3002);
        assertEquals("fail", gptData(Runner.run(input)).getJSONObject("data").getString("status"));

        // Deleting s-51-a deletes bill 5101. Chat s-51-c belongs to another user, so that delete
        // leaves no chat history ids in the deleted section.
        call(input, "deleteHistory", params, JSONObject.parseObject("{\"_entity\": \"er_chat_form\"}"));
        assertEquals("[5101]", Runner.run(input).getJSONObject("deleted").getJSONArray("er_chat_history").toJSONString());
        // another user's chat stays
        call(input, "deleteHistory", JSONObject.parseObject("{\"id\": \"s-51-c\"}"),
                JSONObject.parseObject("{\"_entity\": \"er_chat_form\"}"));
        JSONObject deleted = Runner.run(input).getJSONObject("deleted");
        assertTrue(deleted == null || !deleted.containsKey("er_chat_history"));
    }

    @Test
    void suggestedQuestionsOfTheConfiguredAssistant() throws Exception {
        // The configured assistant's start questions are returned as message entries, two in all.
        JSONObject data = gptData(Runner.run(RunFiles.load("j52-suggested-questions.json")));
        JSONArray questions = data.getJSONObject("data").getJSONArray("data");
        assertEquals(2, questions.size());
        assertEquals("帮我报销上周的出差", questions.getJSONObject(0).getString("message"));
        assertEquals("识别这张发票", questions.getJSONObject(1).getString("message"));
    }

    @Test
    void atMostFourQuestionsInSkillOrder() throws Exception {
        JSONObject input = RunFiles.load("j52-suggested-questions.json");
        JSONArray skills = new JSONArray();
        JSONArray agents = new JSONArray();
        // Six agent skills of assistant 5200 get orders 9 down to 4, so skill 6 has the lowest
        // order, and agent 2 has no start questions. The first four by ascending order are q6, q5,
        // q4, q3. Agent 2 would come fifth, so the limit of four decides this list.
        for (int i = 1; i <= 6; i++) {
            skills.add(JSONObject.parseObject("{\"id\": " + (5230 + i) + ", \"assistant\": 5200, \"skillid\": "
                    + (5240 + i) + ", \"skilltype\": \"AGENT\", \"order\": " + (10 - i) + "}"));
            agents.add(JSONObject.parseObject("{\"id\": " + (5240 + i) + ", \"gai_agent_start\": "
                    + (i == 2 ? "[]" : "[{\"question\": \"q" + i + "\"}]") + "}"));
        }
        input.getJSONObject("data").put("gai_skill", skills);
        input.getJSONObject("data").put("gai_agent", agents);
        JSONArray questions = gptData(Runner.run(input)).getJSONObject("data").getJSONArray("data");
        List<String> asked = new ArrayList<>();
        for (Object q : questions) {
            asked.add(((JSONObject) q).getString("message"));
        }
        assertEquals(java.util.Arrays.asList("q6", "q5", "q4", "q3"), asked);

        // Pointing the first config row at an assistant that does not exist leaves the question
        // list empty.
        input.getJSONObject("data").getJSONArray("er_stdconfig").getJSONObject(0).put("value", "NO-SUCH");
        assertTrue(gptData(Runner.run(input)).getJSONObject("data").getJSONArray("data").isEmpty());
    }
}
