/* Stand-in for the host platform: the platform's query filter (plain working replacement, see README). */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;

/**
 * A condition on one property: {@code =} a value, or {@code in} an array or collection of values
 * (an empty one matches nothing). Values are always bound as parameters.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
        if (!"=".equals(this.cp) && !"in".equals(this.cp)) {
            throw new KDException("Unsupported filter operator: " + cp);
        }
    }

    /** Writes the condition, with its parameters, to the builder (used by the ORM stand-in). */
    public void appendTo(SqlBuilder sql) {
        String column = ORM.toColumn(property);
        if ("=".equals(cp)) {
            sql.append(column + " = ?", new Object[] {value});
        } else {
            sql.appendIn(column, inValues());
        }
    }

    private Object[] inValues() {
        if (value == null) {
            return new Object[0];
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list.toArray();
        }
        return new Object[] {value};
    }
}
