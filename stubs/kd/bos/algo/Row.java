/* Stand-in for the host platform: the platform's data set row (plain working replacement, see README). */
package kd.bos.algo;

/**
 * One row of a {@link DataSet}; fields are read by their position in the select list.
 */
public class Row {

    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    /** The field's value as read from the database. */
    public Object get(int index) {
        return values[index];
    }

    /** The field as a Long, or null for SQL NULL. */
    public Long getLong(int index) {
        Object value = values[index];
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    /** The field as a String, or null for SQL NULL. */
    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }
}
