/* Stand-in for the host platform: the platform's database access (plain working replacement, see README). */
package kd.bos.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

/**
 * Runs SQL through JDBC. Every route reaches the one database named by the system property
 * {@code ctbotp.db.url}. A call uses the connection of the transaction open on the current thread
 * (see {@link TX}), or else a fresh connection of its own.
 */
public final class DB {

    private static final String DEFAULT_URL = "jdbc:h2:mem:ctbotp;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA_RESOURCE = "/ctbotp-schema.sql";
    private static final String[] META_DDL = {
        "CREATE TABLE IF NOT EXISTS t_meta_entity (fnumber VARCHAR(100) PRIMARY KEY, falias VARCHAR(100) NOT NULL,"
                + " fdbroutekey VARCHAR(50) DEFAULT 'sys', fname VARCHAR(200))",
        "CREATE TABLE IF NOT EXISTS t_meta_tabledefine (ftableid BIGINT PRIMARY KEY, fentitynumber VARCHAR(100) NOT NULL,"
                + " fentitykey VARCHAR(100) NOT NULL)",
        "CREATE TABLE IF NOT EXISTS t_meta_ctlinkset (fentitynumber VARCHAR(100) PRIMARY KEY, fcttrackertable VARCHAR(100))",
        "CREATE TABLE IF NOT EXISTS t_meta_ctlinksetitem (fentitynumber VARCHAR(100) NOT NULL, fseq INT DEFAULT 0,"
                + " fcttablename VARCHAR(100), fctlinkentitykey VARCHAR(100))",
        "CREATE SEQUENCE IF NOT EXISTS t_meta_idseq START WITH 1000000"
    };

    /** URLs whose database has been given its schema in this JVM. */
    private static final Set<String> INITIALIZED = new HashSet<>();

    private DB() {
    }

    /** Runs a query; params may be null; SqlParameters bind their value, other objects themselves. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /** Runs the builder's query. */
    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /** Runs the builder's statement and returns the number of rows it changed. */
    public static int update(DBRoute route, SqlBuilder sql) {
        return run(sql.getSql(), conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql.getSql())) {
                bind(ps, sql.getParams());
                return ps.executeUpdate();
            }
        });
    }

    /** Runs any statement (DDL or DML); params may be null. */
    public static void execute(DBRoute route, String sql, Object[] params) {
        run(sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    /**
     * Opens a new connection to the database, giving it its schema first if this JVM has not yet
     * done so; used by {@link TX} for its transactions.
     */
    public static Connection openConnection() {
        String url = System.getProperty("ctbotp.db.url", DEFAULT_URL);
        try {
            init(url);
            return DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw new KDException("Cannot connect to " + url + ": " + e.getMessage(), e);
        }
    }

    private interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    private static <T> T run(String sql, Work<T> work) {
        Connection txConn = TX.currentConnection();
        try {
            if (txConn != null) {
                return work.run(txConn);
            }
            try (Connection conn = openConnection()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof SqlParameter) {
                value = ((SqlParameter) value).getValue();
            }
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date
                    || value instanceof Time || value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /** Creates the metadata tables, then runs the project's schema script, once per URL. */
    private static synchronized void init(String url) throws SQLException {
        if (INITIALIZED.contains(url)) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            for (String ddl : META_DDL) {
                st.execute(ddl);
            }
            runSchemaScript(st);
        }
        INITIALIZED.add(url);
    }

    /** Runs the statements of the schema resource: separated by ';' at line end, '--' lines skipped. */
    private static void runSchemaScript(Statement st) throws SQLException {
        InputStream in = DB.class.getResourceAsStream(SCHEMA_RESOURCE);
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder stmt = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.startsWith("--")) {
                    continue;
                }
                stmt.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    executeScriptStatement(st, stmt.toString());
                    stmt.setLength(0);
                }
            }
            executeScriptStatement(st, stmt.toString());
        } catch (IOException e) {
            throw new KDException("Cannot read " + SCHEMA_RESOURCE + ": " + e.getMessage(), e);
        }
    }

    private static void executeScriptStatement(Statement st, String text) throws SQLException {
        String sql = text.trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        if (sql.isEmpty()) {
            return;
        }
        try {
            st.execute(sql);
        } catch (SQLException e) {
            throw new KDException("Schema statement failed: " + e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }
}
