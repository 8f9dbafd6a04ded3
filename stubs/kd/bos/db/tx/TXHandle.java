/* Stand-in for the host platform: the platform's transaction handle (plain working replacement, see README). */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;

/**
 * One open transaction: close() commits it, or rolls it back after markRollback().
 */
public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    /** Makes close() roll the transaction back. */
    public void markRollback() {
        rollback = true;
    }

    /** Commits or rolls back, then closes the connection and ends the transaction on this thread. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException("Cannot end the transaction: " + e.getMessage(), e);
        } finally {
            TX.release(connection);
            try {
                connection.close();
            } catch (SQLException ignored) {
                // closing a finished transaction's connection has nothing left to report
            }
        }
    }
}
