/* Stand-in for the host platform: a queue consumer the host hands each message to. */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
