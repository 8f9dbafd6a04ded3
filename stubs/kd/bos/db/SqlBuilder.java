/* Stand-in for the host platform: the platform's SQL builder (plain working replacement, see README). */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects SQL text and its positional parameters.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends SQL text and the values of its {@code ?} placeholders, in order. */
    public SqlBuilder append(String sqlText, Object... values) {
        sql.append(sqlText);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /**
     * Appends {@code field IN (?,?,...)} with one parameter per value; no value at all appends
     * {@code 1 = 0}, which matches nothing.
     */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append("1 = 0");
            return this;
        }
        sql.append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(")");
        return this;
    }

    /** The SQL text so far. */
    public String getSql() {
        return sql.toString();
    }

    /** The parameters so far, in placeholder order. */
    public Object[] getParams() {
        return params.toArray();
    }
}
