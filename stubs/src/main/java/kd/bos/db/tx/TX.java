/*
 * Stand-in for the platform's TX: requiresNew() opens a transaction on a connection of its own,
 * which every DB call on this thread uses until the handle closes.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.getConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, CURRENT.get());
            CURRENT.set(connection);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection currentConnection() {
        return CURRENT.get();
    }

    static void restore(Connection outer) {
        CURRENT.set(outer);
    }
}
