/*
 * Immutable holder for one H5 assistant session: the session id and the client identifier that
 * receives pushed assistant messages, both fixed at construction.
 */
package kd.fi.er.business.ai.agent.context;

/**
 * 报销助手 H5 会话上下文：会话 id 与推送消息用的客户端标识（identifytype）
 */
public class H5Context {

    /** 会话 id */
    private final String sessionId;
    /** 客户端标识，推送助手消息时作为接收方 */
    private final String identifytype;

    public H5Context(String sessionId, String identifytype) {
        this.sessionId = sessionId;
        this.identifytype = identifytype;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIdentifytype() {
        return identifytype;
    }
}
