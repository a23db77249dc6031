/*
 * Stand-in for the host platform: raw SQL, run for real on an embedded H2 database. The tables
 * come from the schema file er-schema.sql in the main resources.
 */
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Scanner;

import kd.bos.host.MemStore;

public class DB {
    private static Connection connection;

    /** The embedded database, made with the schema on first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:er" + System.nanoTime() + ";MODE=MySQL");
                InputStream in = DB.class.getClassLoader().getResourceAsStream("er-schema.sql");
                if (in != null) {
                    try (Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                            Statement st = connection.createStatement()) {
                        while (sc.hasNext()) {
                            String sql = sc.next().trim();
                            if (!sql.isEmpty()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the database; the next statement starts a new one from the schema. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignore) {
        }
        connection = null;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static long genLongId(String table) {
        return MemStore.get().newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemStore.get().newId();
        }
        return ids;
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }
}
