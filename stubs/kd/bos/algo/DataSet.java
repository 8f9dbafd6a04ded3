/* Stand-in for the host platform: the platform's data set (plain working replacement, see README). */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The rows of a query, read into memory; iterate with hasNext() and next().
 */
public class DataSet implements AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        if (!rows.hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.next();
    }

    /** Nothing to release: the rows are in memory. */
    @Override
    public void close() {
    }
}
