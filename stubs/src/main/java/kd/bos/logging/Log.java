/* Stand-in for the host platform: a logger; "{}" marks are filled with the arguments. */
package kd.bos.logging;

public interface Log {
    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void warn(Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
