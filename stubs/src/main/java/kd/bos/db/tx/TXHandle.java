/* Stand-in for the host platform: a transaction scope; one connection, so it only records a rollback mark. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
    }
}
