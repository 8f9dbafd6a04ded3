/* Stand-in for the host platform: the platform's entity data writer (plain working replacement, see README). */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

/**
 * Saves entity objects to their entity's table through {@link DB}, so an open transaction is joined.
 */
public final class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    /**
     * Saves each object: one without id gets a new id from t_meta_idseq; then its row is updated
     * by fid with the set properties, or inserted with them when no row has that id.
     */
    public static void save(MainEntityType type, Object[] dataEntities) {
        DBRoute route = new DBRoute(type.getDBRouteKey());
        for (Object entity : dataEntities) {
            DynamicObject obj = (DynamicObject) entity;
            if (obj.getPkValue() == null) {
                obj.set("id", DB.query(route, "SELECT NEXT VALUE FOR t_meta_idseq", null,
                        rs -> rs.next() ? rs.getLong(1) : null));
            }
            Object id = obj.getPkValue();
            Map<String, Object> columns = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                String column = ORM.toColumn(e.getKey());
                if (!"fid".equals(column)) {
                    columns.put(column, e.getValue());
                }
            }
            SqlBuilder update = new SqlBuilder().append("UPDATE " + type.getAlias() + " SET ");
            if (columns.isEmpty()) {
                update.append("fid = fid");
            }
            String separator = "";
            for (Map.Entry<String, Object> c : columns.entrySet()) {
                update.append(separator + c.getKey() + " = ?", new Object[] {c.getValue()});
                separator = ", ";
            }
            update.append(" WHERE fid = ?", new Object[] {id});
            if (DB.update(route, update) == 0) {
                SqlBuilder insert = new SqlBuilder().append("INSERT INTO " + type.getAlias() + " (fid", new Object[] {id});
                StringBuilder marks = new StringBuilder("?");
                for (Map.Entry<String, Object> c : columns.entrySet()) {
                    insert.append(", " + c.getKey(), new Object[] {c.getValue()});
                    marks.append(", ?");
                }
                insert.append(") VALUES (" + marks + ")");
                DB.update(route, insert);
            }
        }
    }
}
