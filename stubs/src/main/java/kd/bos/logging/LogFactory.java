/* Stand-in for the host platform: loggers that write to stderr. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private static final boolean QUIET = Boolean.getBoolean("host.log.quiet");
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Object[] args) {
            Throwable t = null;
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(msg);
            int a = 0;
            int from = 0;
            int at;
            while (args != null && a < args.length && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[a++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null && args.length > a && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            if (QUIET && !"ERROR".equals(level)) {
                return;
            }
            System.err.println(level + " " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace();
            }
        }

        public void debug(String msg, Object... args) {
            if (Boolean.getBoolean("host.log.debug")) {
                write("DEBUG", msg, args);
            }
        }

        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        public void warn(String msg, Object... args) {
            write("WARN", msg, args);
        }

        public void warn(String msg, Throwable t) {
            write("WARN", msg, new Object[]{t});
        }

        public void error(String msg, Object... args) {
            write("ERROR", msg, args);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, new Object[]{t});
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), new Object[]{t});
        }

        public void warn(Throwable t) {
            write("WARN", String.valueOf(t), new Object[]{t});
        }

        public boolean isDebugEnabled() {
            return Boolean.getBoolean("host.log.debug");
        }

        public boolean isInfoEnabled() {
            return true;
        }
    }
}
