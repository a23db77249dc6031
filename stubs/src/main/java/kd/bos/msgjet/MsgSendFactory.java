/*
 * Stand-in for the host platform: the assistant push channel. What is sent is recorded as an
 * "assistant" event: the target (identify type) and the message (parsed when it is JSON).
 */
package kd.bos.msgjet;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.MemStore;

public class MsgSendFactory {
    private static final Sender SENDER = new Sender();

    public static Sender getSender() {
        return SENDER;
    }

    /** Sends a text to the assistant session of an identify type. */
    public static class Sender {
        public void send(String identifytype, String message) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("to", identifytype);
            Object parsed;
            try {
                parsed = JSON.parse(message);
            } catch (RuntimeException notJson) {
                parsed = message;
            }
            e.put("message", parsed);
            MemStore.get().record("assistant", e);
        }
    }
}
