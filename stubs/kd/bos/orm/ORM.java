/* Stand-in for the host platform: the platform's ORM (plain working replacement, see README). */
package kd.bos.orm;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Queries an entity's table by property names: the entity maps to its alias, a property {@code p}
 * to column {@code fp}, and {@code x.id} to {@code fx}; names are case-insensitive.
 */
public class ORM {

    private static final Pattern PROPERTY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Rows of the entity matching all filters, with the comma-separated fields in order. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0);
    }

    /**
     * As above, sorted by orderBy (e.g. "updatetime asc,createtime asc") and limited to top rows
     * when top is positive.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = splitFields(selectFields);
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT ");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(toColumn(fields.get(i)));
        }
        sql.append(" FROM ").append(type.getAlias());
        String where = " WHERE ";
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    sql.append(where + "(");
                    filter.appendTo(sql);
                    sql.append(")");
                    where = " AND ";
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(toOrderBy(orderBy));
        }
        if (top > 0) {
            sql.append(" FETCH FIRST ? ROWS ONLY", top);
        }
        List<Row> rows = DB.query(new DBRoute(type.getDBRouteKey()), sql, rs -> readRows(rs, fields.size()));
        return new DataSet(rows);
    }

    /** The column of a property: {@code p} gives {@code fp}, {@code x.id} gives {@code fx}. */
    public static String toColumn(String property) {
        String name = property == null ? "" : property.trim();
        if (!PROPERTY.matcher(name).matches()) {
            throw new KDException("Invalid property name: " + property);
        }
        int dot = name.indexOf('.');
        return "f" + (dot < 0 ? name : name.substring(0, dot)).toLowerCase(Locale.ROOT);
    }

    /** Splits a comma-separated field list, trimming spaces. */
    public static List<String> splitFields(String fields) {
        List<String> list = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                list.add(field.trim());
            }
        }
        return list;
    }

    private static String toOrderBy(String orderBy) {
        StringBuilder sb = new StringBuilder();
        for (String item : splitFields(orderBy)) {
            String[] parts = item.split("\\s+");
            String direction = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "ASC";
            if (parts.length > 2 || !("ASC".equals(direction) || "DESC".equals(direction))) {
                throw new KDException("Invalid order by: " + orderBy);
            }
            sb.append(sb.length() == 0 ? "" : ", ").append(toColumn(parts[0])).append(' ').append(direction);
        }
        return sb.toString();
    }

    private static List<Row> readRows(ResultSet rs, int columns) throws SQLException {
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[columns];
            for (int i = 0; i < columns; i++) {
                Object value = rs.getObject(i + 1);
                if (value instanceof Clob) {
                    Clob clob = (Clob) value;
                    value = clob.getSubString(1, (int) clob.length());
                }
                values[i] = value;
            }
            rows.add(new Row(values));
        }
        return rows;
    }
}
