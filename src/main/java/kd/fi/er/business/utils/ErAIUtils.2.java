/*
 * Builds, stores and replays records for an expense-assistant AI agent: agent records tied to a
 * bill and session, chat history bills of type er_chat_history with entry rows, and JSON messages
 * pushed to a client channel. A session id maps to an identify type through the "er" app cache
 * under the key "ErAI" plus the session id, and the send methods use that identify type as the
 * target passed to MsgSendFactory. Chat history bills are keyed by number equal to the session id;
 * each entry keeps a 50-character preview in msg and the full JSON array in msg_tag, which
 * updateChatJsonObject parses back into maps for the client. The comment codes "1", "2" and "0"
 * stand for like, dislike and neither, and they are written from like/dislike flags and read back
 * into them.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.context.H5Context;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

/**
 * Stateless helper with only static methods; the logger is the only shared field.
 */
public class ErAIUtils {
    private static final Log logger = LogFactory.getLog(ErAIUtils.class);

    /**
     * The agent record is only built here and never saved, so the caller must persist it; params
     * is not read.
     */
    public static DynamicObject generateAILog(Long billId, String billno, String
            sessionid, String formid, Map<String, Object> params, JSONObject billinfo) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_intel_agent_record");

        DynamicObject aiLog = new DynamicObject(type);
        aiLog.set("sessionid", sessionid);
        aiLog.set("billid", billId);
        aiLog.set("createtime", new Date());
        aiLog.set("billtype", formid);
        aiLog.set("billno", billno);
        // Both extra_info fields come from the same billinfo JSON through TripSyncLogUtils and
        // stay unset when billinfo is null.
        if (null != billinfo) {
            aiLog.set("extra_info", TripSyncLogUtils.genJsonStr(billinfo));
            aiLog.set("extra_info_tag", TripSyncLogUtils.genClobJsonStr(billinfo));
        }
        return aiLog;
    }

    /**
     * Finds the agent record by bill type and bill id, then resolves its session's identify type
     * from the cache; with no matching record it returns a pair of empty strings, while a cache
     * miss is only logged and the value is returned as null or empty.
     */
    public static Pair<String, String> getSessionAndIdentifytype(String entity, Object pkId) {

        QFilter qFilter = new QFilter("billtype", "=", entity);
        qFilter.and("billid", "=", pkId);
        DynamicObject session = BusinessDataServiceHelper.loadSingle("er_intel_agent_record",
                "sessionid", new QFilter[]{qFilter});
        if (session == null) {
            logger.info("查询sessionid为空, 入参{},{}", entity, pkId);
            return new Pair<>("", "");

        }
        // The "ErAI" plus session id key is shared with getIdentifytypeBySessionid and
        // sendMsgToErAssistantBySessionId, so all three read the same cache entry.
        String identifytype = (String) AppCache.get("er").get("ErAI" + session.getString("sessionid"), String.class);
        if (org.apache.commons.lang3.StringUtils.isEmpty(identifytype)) {
            logger.info("获取identifytype为空, 入参{},{}", entity, pkId);
        }

        return new Pair<>(session.getString("sessionid"), identifytype);
    }

    /**
     * Wraps the pair into an H5Context; for a blank session id both fields are empty strings, and
     * a cache miss leaves the identify type null or empty.
     */
    public static H5Context getH5Context(String sessionid) {
        Pair<String, String> sessionAndIdentifytype = getIdentifytypeBySessionid(sessionid);
        H5Context h5Context = new H5Context(sessionAndIdentifytype.getKey(), sessionAndIdentifytype.getValue());
        return h5Context;
    }

    public static Pair<String, String> getIdentifytypeBySessionid(String sessionid) {
        // isBlank also rejects whitespace-only ids, which then skip the cache lookup entirely.
        if (org.apache.commons.lang3.StringUtils.isBlank(sessionid)){
            logger.info("查询Identifytype  sessionid为空");
            return new Pair<>("", "");
        }
        String identifytype = (String) AppCache.get("er").get("ErAI" + sessionid, String.class);
        if (org.apache.commons.lang3.StringUtils.isEmpty(identifytype)) {
            logger.info("获取identifytype为空, sessionid:{}", sessionid);
        }
        return new Pair<>(sessionid, identifytype);
    }

    /**
     * Sends two messages in order, first the given status and message, then an "end" status with
     * an empty message and the same payload; the cached identify type is used without a null
     * check.
     */
    public static void sendMsgToErAssistantBySessionId(String sessionId, String status, Object message, JSONObject payload) {
        String identifytype = (String)AppCache.get("er").get("ErAI" + sessionId, String.class);
        ErAIUtils.sendMsgToErAssistant(identifytype,status,message,payload);
        ErAIUtils.sendMsgToErAssistant(identifytype,"end","",payload);

    }

    public static void sendMsgToErAssistant(String identifytype, String status, Object message, JSONObject payload) {
        // The envelope always has status, message and payload keys and is serialized with fastjson
        // before sending to the identify type.
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("message", message);
        data.put("payload", payload);
        logger.info("sendmsg identifytype: {}, msg: {}", identifytype, data);
        MsgSendFactory.getSender().send(identifytype, data.toJSONString());
    }

    /**
     * Appends one robot reply to the chat history bill whose number equals sessionId and saves it;
     * when no such bill exists the method does nothing.
     */
    public static void addOrderChatHistoryEntry(String sessionId, JSONObject message, JSONObject payLoad) {
        DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history",new QFilter[]{new QFilter("number", "=", sessionId)});
        if (null != chatBill) {
            DynamicObjectCollection entryentity = chatBill.getDynamicObjectCollection("entryentity");
            chatBill.set("operatetime",new Date());
            DynamicObject newdynamicObject = entryentity.addNew();
            // Each robot entry gets a fresh id from NanoIdGeneratorUtils, skill id 0 and message
            // type "done".
            newdynamicObject.set("messageid", NanoIdGeneratorUtils.nanoId());
            newdynamicObject.set("skillid", 0);
            newdynamicObject.set("msgtype", "done");

            // The stored message array has two parts: a markdown part holding the message's title
            // and a tripCard part carrying the whole message and the payload.
            JSONArray datas = new JSONArray();
            JSONObject data1 = new JSONObject();
            data1.put("type", "markdown");
            data1.put("content", message.getString("title"));
            datas.add(data1);
            JSONObject data2 = new JSONObject();
            data2.put("status", "tripCardResult");
            data2.put("content", message);
            data2.put("type", "tripCard");
            data2.put("payload", payLoad);
            datas.add(data2);
            String msgsStr = datas.toJSONString();
            // Preview rule: a 120-character JSON string is stored in msg as its first 50
            // characters plus "...", 53 in all, while strings of 50 or fewer characters are kept
            // whole; msg_tag always holds the full string.
            String msgsStr_short = msgsStr;
            if (msgsStr_short.length() > 50){
                msgsStr_short = msgsStr_short.substring(0,50) +"...";
            }
            newdynamicObject.set("msg", msgsStr_short);
            newdynamicObject.set("msg_tag",  msgsStr);
            newdynamicObject.set("comment", "0");
            newdynamicObject.set("type", "robot");
            newdynamicObject.set("chatcreatetime", new Date());
            newdynamicObject.set("chatmodifytime", new Date());
            // addNew has already grown the collection, so with three existing rows the new entry
            // gets seq 4.
            newdynamicObject.set("seq", entryentity.size());

            // The save runs under TX.required(); a save failure marks the handle for rollback
            // before rethrowing, and the outer catch wraps every exception again, so callers
            // receive a RuntimeException whose cause may itself be a RuntimeException.
            try (TXHandle handle = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{chatBill});
                } catch (Exception e) {
                    handle.markRollback();
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Same envelope as sendMsgToErAssistant but without a payload key.
     */
    public static void sendBookMsgToErAssistant(String identifytype, String status, Object message) {
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("message", message);
        logger.info("sendmsg sendBookMsgToErAssistant: {}, msg: {}", identifytype, data);
        MsgSendFactory.getSender().send(identifytype, data.toJSONString());
    }

    /**
     * Copies one client chat message onto an entry row; a blank skillId becomes 0, and a
     * non-numeric one makes Long.valueOf throw NumberFormatException.
     */
    public static DynamicObject addChatEntryValue(DynamicObject chatentry, JSONObject chatObj, Map<String, Object> params) {
        chatentry.set("messageid", chatObj.getString("id"));
        chatentry.set("parentid", chatObj.getString("parentId"));
        chatentry.set("type", chatObj.getString("type"));
        chatentry.set("skillid", Long.valueOf(org.apache.commons.lang3.StringUtils.isBlank(chatObj.getString("skillId")) ? "0" : chatObj.getString("skillId")));
        chatentry.set("skillType", org.apache.commons.lang3.StringUtils.isBlank(chatObj.getString("skilltype")) ? "" : chatObj.getString("skilltype"));
        chatentry.set("msgtype", chatObj.getString("msgType"));
        JSONObject likeObject = chatObj.getJSONObject("like");
        JSONObject disLikeObject = chatObj.getJSONObject("dislike");
        JSONArray msgs = chatObj.getJSONArray("msg");

        // Without a msg array, msg and msg_tag are left untouched; otherwise the same 50-character
        // preview rule applies.
        if (msgs != null) {
            String msgsStr = msgs.toJSONString();
            String msgsStr_short = msgsStr;
            if (msgsStr_short.length() > 50){
                msgsStr_short = msgsStr_short.substring(0,50) +"...";
            }
            chatentry.set("msg", msgsStr_short);
            chatentry.set("msg_tag", msgsStr);
        }

        // Like true gives "1", even if dislike is also true; otherwise dislike true gives "2";
        // only when both objects exist and both values are false is "0" set, and any other mix
        // leaves comment as it was.
        if (likeObject != null && Boolean.TRUE.equals(likeObject.getBoolean("value"))) {
            chatentry.set("comment", "1");
        } else if (disLikeObject != null && Boolean.TRUE.equals(disLikeObject.getBoolean("value"))) {
            chatentry.set("comment", "2");
        } else if (likeObject != null && disLikeObject != null && Boolean.FALSE.equals(likeObject.getBoolean("value"))
                && Boolean.FALSE.equals(disLikeObject.getBoolean("value"))) {
            chatentry.set("comment", "0");
        }
        // createAt and updateAt must be present, since a null Long unboxed for new Date throws
        // NullPointerException.
        chatentry.set("chatcreatetime", new Date(chatObj.getLong("createAt")));
        chatentry.set("chatmodifytime", new Date(chatObj.getLong("updateAt")));
        // seq is always 1 here, whatever the row's position in the collection.
        chatentry.set("seq", 1);

        return  chatentry;
    }

    /**
     * Fills returnData in place for the client and returns it; a null bill yields only status
     * "fail".
     */
    public static Map<String, Object> updateChatJsonObject(DynamicObject chatBill, Map<String, Object> returnData, Map<String, Object> params) {
        if (chatBill != null) {
            // operatetime starts from the bill's own value, 0 if unset, and is raised to the
            // newest entry updateAt further down.
            Long operatetime = chatBill.getDate("operatetime") != null ? chatBill.getDate("operatetime").getTime() : 0L;
            returnData.put("id", chatBill.getString("number"));
            returnData.put("name", chatBill.getString("name"));
            DynamicObjectCollection chatCollection = chatBill.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> list = new ArrayList<>(1);
            if (chatCollection != null && !chatCollection.isEmpty()) {
                for (DynamicObject chatEntry : chatCollection) {
                    // tipsCard entries are kept out of the chat list, and their msg_tag goes to
                    // returnData instead, so a later tipsCard entry overwrites an earlier one.
                    if ("tipsCard".equals(chatEntry.getString("msgtype"))) {
                        returnData.put("tipsCard", chatEntry.getString("msg_tag"));
                        continue;
                    }
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("id", chatEntry.getString("messageid"));
                    map.put("parentid", chatEntry.getString("parentid"));
                    map.put("skillType", chatEntry.getString("skilltype"));
                    map.put("skillId", String.valueOf(chatEntry.getLong("skillid")));
                    // A blank msg_tag leaves the map with no msg key, while an array that parses
                    // empty gives an empty msg list.
                    if (!org.apache.commons.lang3.StringUtils.isBlank(chatEntry.getString("msg_tag"))) {
                        JSONArray msgJsonArray = JSON.parseArray(chatEntry.getString("msg_tag"));
                        if (msgJsonArray != null && !msgJsonArray.isEmpty()) {
                            List<Map<String, Object>> contentList = new ArrayList<>(msgJsonArray.size());
                            for (int i = 0; i < msgJsonArray.size(); i++) {
                                JSONObject msgJson = msgJsonArray.getJSONObject(i);
                                Map<String, Object> contentMap = new HashMap<>(2);
                                // File parts are rebuilt with only id, name, size, url and type
                                // per file; any other part type is converted whole through
                                // Jackson.
                                if ("file".equals(msgJson.getString("type"))) {
                                    contentMap.put("type", msgJson.getString("type"));
                                    JSONArray files = msgJson.getJSONArray("content");
                                    List<Map<String, Object>> fileList = new ArrayList<>(1);
                                    if (files != null && !files.isEmpty()) {
                                        for (int index = 0; index < files.size(); index++) {
                                            JSONObject fileJson = files.getJSONObject(index);
                                            Map<String, Object> fileMap = new HashMap<>(2);
                                            fileMap.put("id", fileJson.getString("id"));
                                            fileMap.put("name", fileJson.getString("name"));
                                            fileMap.put("size", fileJson.getLong("size"));
                                            fileMap.put("url", fileJson.getString("url"));
                                            fileMap.put("type", fileJson.getString("type"));
                                            fileList.add(fileMap);
                                        }
                                    }
                                    contentMap.put("content", fileList);
                                    contentList.add(contentMap);
                                } else{
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    Map<String, Object> msgMap = Maps.newHashMap();
                                    // If Jackson fails, the empty map is still added in the
                                    // finally block, so the content list keeps one element per
                                    // stored part.
                                    try {
                                        msgMap = objectMapper.readValue(msgJson.toJSONString(), Map.class);
                                    } catch (JsonProcessingException e) {
                                        logger.error("msgJson convert failed",e);
                                    } finally {
                                        contentList.add(msgMap);
                                    }
                                }
                            }
                            map.put("msg", contentList);
                        } else {
                            List<Map<String, Object>> contentList = new ArrayList<>(1);
                            map.put("msg", contentList);
                        }
                    }
                    Map<String, Object> likeMap = new HashMap<>(1);
                    Map<String, Object> dislikeMap = new HashMap<>(1);
                    // Reverses the comment codes; any value other than "1" or "2", including null,
                    // gives both flags false.
                    if ("2".equals(chatEntry.getString("comment"))) {
                        likeMap.put("value", false);
                        dislikeMap.put("value", true);
                    } else if ("1".equals(chatEntry.getString("comment"))) {
                        likeMap.put("value", true);
                        dislikeMap.put("value", false);
                    }else {
                        likeMap.put("value", false);
                        dislikeMap.put("value", false);
                    }

                    map.put("like", likeMap);
                    map.put("dislike", dislikeMap);
                    map.put("msgType", chatEntry.getString("msgtype"));
                    map.put("type", chatEntry.getString("type"));
                    // Missing dates become 0, so they never raise operatetime.
                    map.put("createAt", chatEntry.getDate("chatcreatetime") != null ? chatEntry.getDate("chatcreatetime").getTime() : 0L);
                    map.put("updateAt", chatEntry.getDate("chatmodifytime") != null ? chatEntry.getDate("chatmodifytime").getTime() : 0L);
                    // Keeps the maximum, so bill time 1000 with entries updated at 900 and 1500
                    // ends at 1500.
                    operatetime = operatetime.compareTo((Long) map.get("updateAt")) < 0 ? (Long) map.get("updateAt") : operatetime;
                    list.add(map);
                }
            }
            returnData.put("chat", list);
            returnData.put("operatetime", operatetime);
            returnData.put("status", "success");
        } else {
            returnData.put("status", "fail");
        }
        return returnData;
    }

    /**
     * Fills a caller-supplied bill with one entry built by addChatEntryValue and does not save it;
     * name starts empty, so it always comes from getChatName.
     */
    public static DynamicObject addChatHistoryBill(DynamicObject chatBill, String sessionId, long userid, JSONObject chatJson, Map<String, Object> params) {
        String name = "";
        chatBill.set("number", sessionId);
        chatBill.set("createtime", new Date());
        chatBill.set("modifytime", new Date());
        chatBill.set("creator", userid);
        chatBill.set("modifier", userid);
        chatBill.set("chatuser", userid);
        chatBill.set("enable", '1');
        chatBill.set("status", 'C');
        // chatJson must carry updateAt, or unboxing the null Long throws.
        chatBill.set("operatetime", new Date(chatJson.getLong("updateAt")));
        DynamicObjectCollection chatBillCollection = chatBill.getDynamicObjectCollection("entryentity");
        DynamicObject chatentry = chatBillCollection.addNew();
        addChatEntryValue(chatentry, chatJson, null);
        if (org.apache.commons.lang3.StringUtils.isBlank(name)) {
            name = getChatName(chatJson.getJSONArray("msg"));
        }
        chatBill.set("name", name);
        return chatBill;
    }

    /**
     * When a bill with this number already exists, only saveFile runs and null is returned;
     * otherwise a new bill is created, saved, given the attachments, and returned, so null tells
     * the caller the session already existed.
     */
    public static DynamicObject addChatHistoryBill(Map<String, Object> params,IFormView view,RefObject<JSONArray> refObject ) {
        String sessionid = (String)params.getOrDefault("id", "");
        String input =  cleanHistoryChatMsg((String) params.getOrDefault("input", ""));
        Long userid = RequestContext.get().getCurrUserId();
        Date createtime = new Date();
        DynamicObject chatBill = BusinessDataServiceHelper.loadSingle("er_chat_history", new QFilter[]{new QFilter("number", "=", params.getOrDefault("id", "") )});
        if (chatBill != null) {
            saveFile("er_chat_history",chatBill,"attachmentpanel",params,refObject);
            return null;
        }

        MainEntityType type2 = EntityMetadataCache.getDataEntityType("er_chat_history");
        chatBill = new DynamicObject(type2);
        // Cleaning runs before truncation, so " Book a trip to Shanghai # " becomes
        // "BookatriptoShanghai" and then the name "Bookatript".
        String name = input.length()>10?input.substring(0,10):input;
        chatBill.set("number",sessionid);
        chatBill.set("createtime", createtime);
        chatBill.set("modifytime", createtime);
        chatBill.set("creator", userid);
        chatBill.set("modifier", userid);
        chatBill.set("chatuser", userid);
        chatBill.set("enable", '1');
        chatBill.set("status", 'C');
        // A blank name falls back to a localized default loaded through ResManager.
        if(org.apache.commons.lang3.StringUtils.isBlank(name)){
            chatBill.set("name",ResManager.loadKDString("新对话", "EM-P-771171", "fi-er-business"));
        } else {
            chatBill.set("name", name);
        }
        chatBill.set("operatetime", createtime);
        Object[] objects = null;
        try (TXHandle handle = TX.required()) {
            try {
                objects = SaveServiceHelper.save(new DynamicObject[]{chatBill});
            } catch (Exception ex) {
                handle.markRollback();
                throw new RuntimeException(ex);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // saveFile receives the object returned by save, not the local chatBill, which is what the
        // method returns.
        if (objects != null && objects.length > 0){
            DynamicObject object = (DynamicObject) objects[0];
            saveFile("er_chat_history",object,"attachmentpanel",params,refObject);
        }

        return chatBill;
    }

    /**
     * Only the first markdown part with non-blank content is used, and the method returns right
     * after it; a name is set only when the cleaned text is longer than 10 characters, and it is
     * cut to 10.
     */
    public static String getChatName(JSONArray msgJsonArray) {
        String name = "";
        if (msgJsonArray == null || msgJsonArray.size() <= 0){
            return name;
        }
        for(int i = 0; i < msgJsonArray.size(); ++i) {
            JSONObject msgJson = msgJsonArray.getJSONObject(i);
            if ("markdown".equals(msgJson.getString("type")) && !org.apache.commons.lang3.StringUtils.isBlank(msgJson.getString("content"))) {
                String str = cleanHistoryChatMsg(msgJson.getString("content"));
                if (!org.apache.commons.lang3.StringUtils.isBlank(str) && str.length() > 10) {
                    name = str.substring(0, 10);
                }
                return name;
            }
        }
        return name;
    }

    /**
     * Blank input, including null, is returned unchanged; otherwise all whitespace, every literal
     * "<think>" and every '#' are removed, so "## Trip plan\n" becomes "Tripplan".
     */
    public static String cleanHistoryChatMsg(String str) {
        if (org.apache.commons.lang3.StringUtils.isBlank(str)) {
            return str;
        }

        str = str.replaceAll("\\s", "");
        str = str.replaceAll("\r", "");
        str = str.replaceAll("\n", "");
        str = str.replaceAll("\t", "");
        str = str.replaceAll("<think>","");
        str = str.replaceAll("#","");
        return str;
    }
    /**
     * Builds one {type, content} part in the same shape as the msg array entries that getChatName
     * and updateChatJsonObject read.
     */
    public static JSONObject getChatMsgJson(String type,Object input){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("content", input);
        return jsonObject;
    }
}
