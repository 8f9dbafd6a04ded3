/* Stand-in for the host platform: the platform's metadata cache (plain working replacement, see README). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDException;

/**
 * Reads entity metadata from the stand-in's metadata tables on every call (no caching, so entities
 * registered later are seen at once).
 */
public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The entity registered under this number; throws KDException when there is none. */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = DB.query(DBRoute.meta,
                "SELECT falias, fdbroutekey, fname FROM t_meta_entity WHERE fnumber = ?",
                new Object[] {number},
                rs -> rs.next() ? new MainEntityType(rs.getString(1), rs.getString(2), rs.getString(3)) : null);
        if (type == null) {
            throw new KDException("No entity metadata for number " + number);
        }
        return type;
    }

    /** The entity's link set: its tracker table (or null) and its items in fseq order. */
    public static CtLinkSetElement getCtLinkSet(String number) {
        String trackerTable = DB.query(DBRoute.meta,
                "SELECT fcttrackertable FROM t_meta_ctlinkset WHERE fentitynumber = ?",
                new Object[] {number},
                rs -> rs.next() ? rs.getString(1) : null);
        List<CtLinkSetItemElement> items = DB.query(DBRoute.meta,
                "SELECT fcttablename, fctlinkentitykey FROM t_meta_ctlinksetitem WHERE fentitynumber = ? ORDER BY fseq",
                new Object[] {number},
                rs -> {
                    List<CtLinkSetItemElement> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new CtLinkSetItemElement(rs.getString(1), rs.getString(2)));
                    }
                    return list;
                });
        return new CtLinkSetElement(trackerTable, items);
    }

    /** The table of an entity's main table or entry, or null when none is registered. */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return readTableDefine(
                "SELECT ftableid, fentitynumber, fentitykey FROM t_meta_tabledefine WHERE fentitynumber = ? AND fentitykey = ?",
                new Object[] {entityNumber, entityKey});
    }

    /** The table with this id, or null when none is registered. */
    public static TableDefine loadTableDefine(Long tableId) {
        return readTableDefine(
                "SELECT ftableid, fentitynumber, fentitykey FROM t_meta_tabledefine WHERE ftableid = ?",
                new Object[] {tableId});
    }

    private static TableDefine readTableDefine(String sql, Object[] params) {
        return DB.query(DBRoute.meta, sql, params,
                rs -> rs.next() ? new TableDefine(rs.getLong(1), rs.getString(2), rs.getString(3)) : null);
    }
}
