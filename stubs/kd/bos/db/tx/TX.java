/* Stand-in for the host platform: the platform's transactions (plain working replacement, see README). */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

/**
 * Opens JDBC transactions; the open ones of a thread form a stack whose top {@link DB} uses.
 */
public final class TX {

    private static final ThreadLocal<Deque<Connection>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Starts a new transaction on a connection of its own, apart from any open one. */
    public static TXHandle requiresNew() {
        Connection conn = DB.openConnection();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // the original failure is the one reported
            }
            throw new KDException("Cannot start a transaction: " + e.getMessage(), e);
        }
        OPEN.get().push(conn);
        return new TXHandle(conn);
    }

    /** The connection of the innermost open transaction of this thread, or null. */
    public static Connection currentConnection() {
        return OPEN.get().peek();
    }

    static void release(Connection conn) {
        OPEN.get().remove(conn);
    }
}
