/* Stand-in for the host platform: the platform's result set callback (plain working replacement, see README). */
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns a query's result set into a value; the result set is closed after the call.
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
