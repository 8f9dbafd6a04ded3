/* Stand-in for the host platform: the platform's SQL parameter (plain working replacement, see README). */
package kd.bos.dataentity;

/**
 * A value bound to one {@code ?} of a statement; binding is by position, the name is informative.
 */
public class SqlParameter {

    private final String name;
    private final int sqlType;
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.name = name;
        this.sqlType = sqlType;
        this.value = value;
    }

    /** The value to bind. */
    public Object getValue() {
        return value;
    }
}
