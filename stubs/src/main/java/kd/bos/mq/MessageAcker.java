/* Stand-in for the host platform: how a queue consumer settles a message it was given. */
package kd.bos.mq;

public interface MessageAcker {

    /** The message was handled. */
    void ack(String messageId);

    /** The message is dropped without being handled. */
    void discard(String messageId);
}
