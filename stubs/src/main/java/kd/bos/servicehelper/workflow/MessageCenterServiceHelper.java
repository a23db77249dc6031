/*
 * Stand-in for the host platform: the message centre. Templates are rows of "msg_template" in the
 * in-memory store (msgtype, channel, scene, entitynumber, number). A message sent is recorded as a
 * "message" event so the runner prints it; one without receivers is refused.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.MemStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Numbers of the templates of this message type, channel, scene and entity. */
    public static List<String> getMessageTemplateByFilters(String msgType, String channel, String scene,
            String entityNumber) {
        QFilter[] filters = {new QFilter("msgtype", "=", msgType), new QFilter("channel", "=", channel),
                new QFilter("scene", "=", scene), new QFilter("entitynumber", "=", entityNumber)};
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : Query.find("msg_template", filters, "number")) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /** The channels of the message type: those of its "msg_template" rows, comma-joined, in order. */
    public static String getChannelsOfMsgType(String msgType) {
        List<String> channels = new ArrayList<>();
        for (DynamicObject row : Query.find("msg_template", new QFilter[]{new QFilter("msgtype", "=", msgType)}, "id")) {
            String channel = row.getString("channel");
            if (channel != null && !channels.contains(channel)) {
                channels.add(channel);
            }
        }
        return String.join(",", channels);
    }

    /** A link that opens the bill on its form (or its mobile form), with the extra parameters. */
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId,
            Map<String, Object> params) {
        StringBuilder url = new StringBuilder(UrlService.getDomainContextUrl()).append("/index.html?formId=")
                .append(formId).append("&mobFormId=").append(mobFormId).append("&pkId=").append(pkId);
        if (params != null) {
            params.forEach((k, v) -> url.append('&').append(k).append('=').append(v));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 0);
        reply.put("data", url.toString());
        return reply;
    }

    /** Records the message as sent and answers its id; a message without receivers is refused. */
    public static Long sendMessage(MessageInfo msg) {
        List<Long> userIds = msg.getUserIds();
        if (userIds == null || userIds.isEmpty() || userIds.contains(null)) {
            throw new KDException(new ErrorCode("msg.noreceiver", "message has no receivers: %s"), userIds);
        }
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("userIds", new ArrayList<>(userIds));
        put(sent, "entityNumber", msg.getEntityNumber());
        put(sent, "bizDataId", msg.getBizDataId());
        put(sent, "tplScene", msg.getTplScene());
        put(sent, "notifyType", msg.getNotifyType());
        put(sent, "type", msg.getType());
        put(sent, "title", msg.getTitle());
        put(sent, "messageTitle", text(msg.getMessageTitle()));
        put(sent, "messageContent", text(msg.getMessageContent()));
        put(sent, "messageTag", text(msg.getMessageTag()));
        put(sent, "tag", msg.getTag());
        put(sent, "content", msg.getContent());
        put(sent, "pubaccNumber", msg.getPubaccNumber());
        put(sent, "source", msg.getSource());
        put(sent, "contentUrl", msg.getContentUrl());
        put(sent, "mobContentUrl", msg.getMobContentUrl());
        put(sent, "operation", msg.getOperation());
        put(sent, "sendTime", msg.getSendTime());
        MemStore.get().record("message", sent);
        return MemStore.get().newId();
    }

    private static void put(Map<String, Object> sent, String key, Object value) {
        if (value != null) {
            sent.put(key, value);
        }
    }

    private static String text(ILocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }

    /**
     * The number of the user's pending tasks: rows of the store's "wf_task" whose "assignee" is the
     * user and that are not "handled".
     */
    public static Long getToHandleTaskCount(kd.bos.workflow.engine.task.MessageCenterParams params) {
        long count = 0L;
        for (DynamicObject task : MemStore.get().rows("wf_task")) {
            if (kd.bos.host.Paths.equal(task.get("assignee"), params.getUserId()) && !task.getBoolean("handled")) {
                count++;
            }
        }
        return count;
    }
}
