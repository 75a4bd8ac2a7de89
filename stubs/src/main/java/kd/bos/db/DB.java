// Stand-in for the platform's kd.bos.db.DB: raw SQL on the platform database (one H2 in-memory database in MSSQLServer mode, whatever the route), and global ids.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.tx.TX;
import kd.bos.orm.ORM;

public final class DB {
    private static final String URL = "jdbc:h2:mem:platform;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static volatile boolean schemaCreated;

    private DB() {
    }

    /** The connection of the current transaction, or a new one (closed by the caller) outside a transaction. */
    public static Connection getConnection() {
        Connection current = TX.currentConnection();
        if (current != null) {
            return current;
        }
        try {
            Connection connection = DriverManager.getConnection(URL, "sa", "");
            // The first connection of a run, and the first one after reset, creates the tables
            // from the form metadata through ORM.createSchema. The platform's DB creates no tables
            // when it connects.
            if (!schemaCreated) {
                synchronized (DB.class) {
                    if (!schemaCreated) {
                        schemaCreated = true;
                        ORM.createSchema(connection);
                    }
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes a connection from getConnection unless it belongs to a running transaction. */
    public static void release(Connection connection) {
        if (connection != TX.currentConnection()) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Drops every table; the next connection makes them anew from the metadata (the host's start). */
    public static synchronized void reset() {
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             java.sql.Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            schemaCreated = false;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ids here come from a counter kept in this process, seeded with the clock in milliseconds
     * times 1000. This is unlike the platform, whose ids do not come from a local counter.
     */
    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Connection connection = getConnection();
        try (PreparedStatement statement = prepare(connection, sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        } finally {
            release(connection);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        Connection connection = getConnection();
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        } finally {
            release(connection);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Connection connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(trim(sql))) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        } finally {
            release(connection);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(trim(sql));
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            if (param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)) {
                param = new java.sql.Timestamp(((java.util.Date) param).getTime());
            }
            statement.setObject(i + 1, param);
        }
    }

    private static String trim(String sql) {
        String text = sql.trim();
        return text.endsWith(";") ? text.substring(0, text.length() - 1) : text;
    }
}
