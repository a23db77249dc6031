/* Stand-in for the host platform: the conditions of a message-centre task query (the user). */
package kd.bos.workflow.engine.task;

public class MessageCenterParams {
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
