/*
 * Stand-in for the host platform: raw SQL, run for real on an embedded H2 database. The tables
 * come from the schema file er-schema.sql in the main resources. As on the host, a table that holds
 * an entity (or an entry of one) is the same data as that entity in the store: its "-- TABLE holds
 * ENTITY[.ENTRY]: column field, ..." line in the schema maps columns to fields ("parent" being the
 * id of an entry row's object). Before each statement such a table is filled from the store, and
 * after each write the rows it changed are saved back to the store.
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
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemStore;
import kd.bos.host.Paths;

public class DB {
    private static Connection connection;
    /** The tables that hold an entity of the store, from the schema. */
    private static final List<Held> HELD = new ArrayList<>();

    /** A table that holds the rows of an entity, or of an entry of it, and its columns' fields. */
    private static final class Held {
        String table;
        String entity;
        String entry;
        final Map<String, String> fields = new LinkedHashMap<>();
    }

    /** The embedded database, made with the schema on first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:er" + System.nanoTime() + ";MODE=MySQL");
                InputStream in = DB.class.getClassLoader().getResourceAsStream("er-schema.sql");
                if (in != null) {
                    HELD.clear();
                    try (Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                            Statement st = connection.createStatement()) {
                        while (sc.hasNext()) {
                            String sql = sc.next().trim();
                            Matcher m = HOLDS.matcher(sql);
                            if (m.find()) {
                                Held h = new Held();
                                h.table = m.group(1);
                                h.entity = m.group(2).split("\\.")[0];
                                h.entry = m.group(2).contains(".") ? m.group(2).split("\\.")[1] : null;
                                for (String pair : m.group(3).split(",")) {
                                    h.fields.put(pair.trim().split(" ")[0], pair.trim().split(" ")[1]);
                                }
                                HELD.add(h);
                            }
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

    private static final Pattern HOLDS = Pattern.compile("--\\s*(\\w+) holds ([\\w.]+): ([^\\n]+)");

    /** Fills the tables that hold entities with the store's rows (an entry row without an id gets one). */
    private static void pull() throws SQLException {
        Connection c = connection();
        for (Held h : HELD) {
            try (Statement st = c.createStatement()) {
                st.execute("DELETE FROM " + h.table);
            }
            List<String> columns = new ArrayList<>(h.fields.keySet());
            String sql = "INSERT INTO " + h.table + " (" + String.join(",", columns) + ") VALUES ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (DynamicObject head : MemStore.get().rows(h.entity)) {
                    Object entry = h.entry == null ? null : head.values().get(h.entry);
                    List<DynamicObject> rows = h.entry == null ? Collections.singletonList(head)
                            : entry instanceof DynamicObjectCollection ? (DynamicObjectCollection) entry
                            : Collections.<DynamicObject>emptyList();
                    for (DynamicObject row : rows) {
                        if (row.getPkValue() == null || Paths.equal(row.getPkValue(), 0)) {
                            row.setPkValue(MemStore.get().newId());
                        }
                        for (int i = 0; i < columns.size(); i++) {
                            String field = h.fields.get(columns.get(i));
                            ps.setObject(i + 1, Paths.plain("parent".equals(field) ? head.getPkValue() : row.get(field)));
                        }
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
        }
    }

    /** Saves back to the store the objects whose rows a write changed in the tables that hold them. */
    private static void push() throws SQLException {
        MemStore store = MemStore.get();
        for (Held h : HELD) {
            List<String> columns = new ArrayList<>(h.fields.keySet());
            Map<Object, DynamicObject> changed = new LinkedHashMap<>();
            try (Statement st = connection().createStatement();
                    ResultSet rs = st.executeQuery("SELECT " + String.join(",", columns) + " FROM " + h.table)) {
                while (rs.next()) {
                    Map<String, Object> got = new LinkedHashMap<>();
                    for (int i = 0; i < columns.size(); i++) {
                        Object v = rs.getObject(i + 1);
                        v = v instanceof Clob ? rs.getString(i + 1) : v;
                        got.put(h.fields.get(columns.get(i)), v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                    }
                    Object headId = MemStore.normalize(got.remove(h.entry == null ? "id" : "parent"));
                    DynamicObject stored = store.find(h.entity, headId);
                    DynamicObject head = changed.containsKey(headId) ? changed.get(headId)
                            : stored != null ? stored.copy() : h.entry != null ? null
                            : new DynamicObject(EntityMetadataCache.getDataEntityType(h.entity));
                    if (head == null) {
                        continue;
                    }
                    head.setPkValue(headId);
                    DynamicObject row = head;
                    if (h.entry != null) {
                        row = null;
                        for (DynamicObject r : head.getDynamicObjectCollection(h.entry)) {
                            row = Paths.equal(r.getPkValue(), got.get("id")) ? r : row;
                        }
                        row = row == null ? head.getDynamicObjectCollection(h.entry).addNew() : row;
                    }
                    boolean differs = stored == null;
                    for (Map.Entry<String, Object> e : got.entrySet()) {
                        Object had = "id".equals(e.getKey()) ? row.getPkValue() : row.get(e.getKey());
                        if (!Paths.equal(had, e.getValue())) {
                            row.set(e.getKey(), e.getValue());
                            differs = true;
                        }
                    }
                    if (differs) {
                        changed.put(headId, head);
                    }
                }
            }
            for (DynamicObject head : changed.values()) {
                store.save(head);
            }
        }
    }

    /** A statement on the tables as the store now holds them. */
    private static PreparedStatement prepare(String sql) throws SQLException {
        pull();
        return connection().prepareStatement(sql);
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql)) {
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
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            int n = ps.executeUpdate();
            push();
            return n;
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
        try (PreparedStatement ps = prepare(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            int[] n = ps.executeBatch();
            push();
            return n;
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
