// Stand-in for the platform's kd.bos.db.tx.TX: opens a transaction on the current thread; DB and the ORM join it until its handle closes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public final class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required() {
        TXHandle current = CURRENT.get();
        if (current != null) {
            return new TXHandle(current.getConnection(), current);
        }
        Connection connection = DB.getConnection();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        TXHandle handle = new TXHandle(connection, null);
        CURRENT.set(handle);
        return handle;
    }

    public static Connection currentConnection() {
        TXHandle current = CURRENT.get();
        return current == null ? null : current.getConnection();
    }

    static void end(TXHandle handle) {
        if (CURRENT.get() == handle) {
            CURRENT.remove();
        }
    }
}
