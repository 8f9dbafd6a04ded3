/*
 * Reads cross-tenant bill route records and reshapes them for the push direction (source to
 * target) and the write-back direction (target to source). Every method runs one query against the
 * same route entity, narrowed only by a list of source or target bill ids. It reads each row by
 * column position and folds the rows into a map, list or set keyed by tenant code, account id and
 * entity key. The variants that take a tenant, account and entity also drop rows whose matching
 * side differs from those arguments; this check runs in memory, not in the query. No state is
 * shared between calls beyond the constant entity name and field list.
 */
package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.sync.SyncBillRoute;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.MapUtils;

/**
 * Holds only static lookups, and every method opens and closes its own DataSet, so calls are
 * independent of each other.
 */
public class CtSyncBillRouteService {

    private static final Log logger = LogFactory.getLog(CtSyncBillRouteService.class);

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";

    /**
     * Entity name passed to every queryDataSet call, so all route data comes from this one store.
     */
    private static final String FORMID_CTBOTP_BILLROUTE = "bos_ctbotp_billroute";

    /**
     * The column order here fixes the Row indexes read below: 0 to 3 are the source tenant,
     * account, entity and bill id, and 4 to 7 are the same for the target. Reordering this string
     * would shift every getString and getLong index.
     */
    private static final String selectFields = "stenantcode,saccountid,sentitykey,sbillid,ttenantcode,taccountid,tentitykey,tbillid";
    private static final String KEY_STENANTCODE = "stenantcode";
    private static final String KEY_SACCOUNTID = "saccountid";
    private static final String KEY_SENTITYKEY = "sentitykey";
    /**
     * KEY_SBILLID and KEY_TBILLID are the columns the "in" filters use; bill id is the only
     * condition sent to the database.
     */
    private static final String KEY_SBILLID = "sbillid";
    private static final String KEY_TTENANTCODE = "ttenantcode";
    private static final String KEY_TACCOUNTID = "taccountid";
    private static final String KEY_TENTITYKEY = "tentitykey";
    private static final String KEY_TBILLID = "tbillid";

    /**************************************************** 下推 ********************************************/

    /**
     * 获取下游单据路由关系
     */
    public static Map<CtBFTable, List<Long>> getSyncBillRouteDown(String sTenantCode, String sAccountId, String sEntityKey, List<Long> sBillIds) {
        //获取下游单据路由关系
        if (sBillIds == null || sBillIds.isEmpty()) {
            // For a null or empty id list this returns null, not an empty map, so callers must
            // check for null. An empty map instead means ids were given but no row matched.
            return null;
        }
        Map<CtBFTable,List<Long>> ctBFTableListMap = new HashMap<>(16);
        List<QFilter> qFilters = new ArrayList<>(1);
        // Only the bill ids reach the database. The source tenant, account and entity are compared
        // per row below, so rows from other sources that share a bill id are read and then
        // dropped.
        qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));
        // Try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sTenantCodeR = row.getString(0);
                String sAccountIdR = row.getString(1);
                String sEntityKeyR = row.getString(2);
                Long sBillId = row.getLong(3);
                String tTenantCode = row.getString(4);
                String tAccountId = row.getString(5);
                String tEntityKey = row.getString(6);
                // Because equals is called on the arguments, sTenantCode, sAccountId and
                // sEntityKey must be non-null, or the first row throws NullPointerException. A
                // null column value in the row just fails the match.
                if (sTenantCode.equals(sTenantCodeR) && sAccountId.equals(sAccountIdR) && sEntityKey.equals(sEntityKeyR)) {
                    // Grouping relies on CtBFTable equality to treat the same target tenant,
                    // account and entity as one key. Example: ids [1,2] with rows 1→(T1,a,X),
                    // 2→(T1,a,X) and 1→(T2,a,Y) give {(T1,a,X)=[1,2], (T2,a,Y)=[1]}.
                    CtBFTable ctBFTable = new CtBFTable(tTenantCode,tAccountId,tEntityKey);
                    if (ctBFTableListMap.containsKey(ctBFTable)){
                        List<Long> ids = ctBFTableListMap.get(ctBFTable);
                        // A source bill converted into several target bills of one entity yields
                        // several rows. The contains check keeps each source id once per target
                        // key, at a linear scan per insert.
                        if (!ids.contains(sBillId)){
                            ids.add(sBillId);
                        }
                    }else {
                        List<Long> ids = new ArrayList<>(16);
                        ids.add(sBillId);
                        ctBFTableListMap.put(ctBFTable,ids);
                    }
                }
            }
        }
        return ctBFTableListMap;
    }

    /**
     * 获取下游单据路由关系
     */
    public static List<SyncRoute> getSyncRouteDown(String sTenantCode, String sAccountId, String sEntityKey, List<Long> sBillIds) {
        //获取下游单据路由关系
        if (sBillIds == null || sBillIds.isEmpty()) {
            // Returns null for a null or empty id list, like getSyncBillRouteDown.
            return null;
        }
        List<SyncRoute> syncRouteList = new ArrayList<>();
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sTenantCodeR = row.getString(0);
                String sAccountIdR = row.getString(1);
                String sEntityKeyR = row.getString(2);
                String tTenantCode = row.getString(4);
                String tAccountId = row.getString(5);
                String tEntityKey = row.getString(6);
                // Uses the same source-side match as getSyncBillRouteDown, but the result drops
                // bill ids and keeps only the distinct source-to-target entity pairs.
                if (sTenantCode.equals(sTenantCodeR) && sAccountId.equals(sAccountIdR) && sEntityKey.equals(sEntityKeyR)) {
                    SyncRoute syncRoute = new SyncRoute();
                    syncRoute.setStenantCode(sTenantCodeR);
                    syncRoute.setsAccountId(sAccountIdR);
                    syncRoute.setsEntityKey(sEntityKeyR);
                    syncRoute.setTtenantCode(tTenantCode);
                    syncRoute.settAccountId(tAccountId);
                    syncRoute.settEntityKey(tEntityKey);
                    // Duplicates are judged by SyncRoute.equals through List.contains. The list
                    // therefore keeps first-seen order, and the cost grows quadratically with the
                    // number of distinct routes.
                    if (!syncRouteList.contains(syncRoute)){
                        syncRouteList.add(syncRoute);
                    }
                }
            }
        }
        return syncRouteList;
    }

    /**
     * 获取下游单据路由关系
     */
    public static List<SyncBillRoute> getSyncBillRouteDownWithBillIds(String sTenantCode, String sAccountId, String sEntityKey, List<Long> sBillIds) {
        //获取下游单据路由关系
        List<SyncBillRoute> syncBillRouteList = new ArrayList<>(16);
        // Unlike the other methods, this one returns an empty list, never null, when no ids are
        // given.
        if (sBillIds == null || sBillIds.isEmpty()) {
            return syncBillRouteList;
        }
        // Each route is stored as both key and value, so a later row with equal route fields can
        // fetch the first-created instance and add ids to its lists. Ids are added after the
        // instance is already a key, so its hash must not depend on those lists.
        Map<SyncBillRoute,SyncBillRoute> syncBillRouteMap = new HashMap<>(16);
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sTenantCodeR = row.getString(0);
                String sAccountIdR = row.getString(1);
                String sEntityKeyR = row.getString(2);
                Long sBillId = row.getLong(3);
                String tTenantCode = row.getString(4);
                String tAccountId = row.getString(5);
                String tEntityKey = row.getString(6);
                Long tBillId = row.getLong(7);
                if (sTenantCode.equals(sTenantCodeR) && sAccountId.equals(sAccountIdR) && sEntityKey.equals(sEntityKeyR)) {
                    SyncBillRoute syncBillRoute = new SyncBillRoute(sTenantCodeR,sAccountIdR,sEntityKeyR,tTenantCode,tAccountId,tEntityKey);
                    // If the route is found, the code switches to the stored instance; if not, it
                    // stores the new one. Either way, the ids below are appended to the stored
                    // instance.
                    if (syncBillRouteMap.get(syncBillRoute) != null){
                        syncBillRoute = syncBillRouteMap.get(syncBillRoute);
                    }else {
                        syncBillRouteMap.put(syncBillRoute,syncBillRoute);
                    }
                    // Example: rows 1→10, 1→11 and 2→12 on one route give sBillIds [1,2] and
                    // tBillIds [10,11,12]. The two lists are deduplicated separately, so which
                    // source id led to which target id is not kept.
                    if (!syncBillRoute.getsBillIds().contains(sBillId)){
                        syncBillRoute.getsBillIds().add(sBillId);
                    }
                    if (!syncBillRoute.gettBillIds().contains(tBillId)){
                        syncBillRoute.gettBillIds().add(tBillId);
                    }
                }
            }
        }
        // No row matched, so the empty list created at the top is returned.
        if (MapUtils.isEmpty(syncBillRouteMap)){
            return syncBillRouteList;
        }
        // The values are copied into a new list whose order follows HashMap iteration, not row
        // order.
        return new ArrayList<>(syncBillRouteMap.values());
    }

    /**************************************************** 回写 ********************************************/

    /**
     * 获取上游游单据路由关系
     */
    public static List<SyncRoute> getSyncRouteUp(String tTenantCode, String tAccountId, String tEntityKey, List<Long> tBillIds) {
        //获取上游单据路由关系
        if (tBillIds == null || tBillIds.isEmpty()) {
            // Returns null for a null or empty id list, so callers must check for null.
            return null;
        }
        List<SyncRoute> syncRouteList = new ArrayList<>();
        List<QFilter> qFilters = new ArrayList<>(1);
        // In the write-back direction the filter is on target bill ids. The target side is matched
        // against the arguments, and the source side is what the result describes.
        qFilters.add(new QFilter(KEY_TBILLID, "in", tBillIds));
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sTenantCode = row.getString(0);
                String sAccountId = row.getString(1);
                String sEntityKey = row.getString(2);
                String tTenantCodeR = row.getString(4);
                String tAccountIdR = row.getString(5);
                String tEntityKeyR = row.getString(6);
                // tTenantCode, tAccountId and tEntityKey must be non-null here, since equals is
                // called on them.
                if (tTenantCode.equals(tTenantCodeR) && tAccountId.equals(tAccountIdR) && tEntityKey.equals(tEntityKeyR)) {
                    SyncRoute syncRoute = new SyncRoute();
                    syncRoute.setStenantCode(sTenantCode);
                    syncRoute.setsAccountId(sAccountId);
                    syncRoute.setsEntityKey(sEntityKey);
                    syncRoute.setTtenantCode(tTenantCodeR);
                    syncRoute.settAccountId(tAccountIdR);
                    syncRoute.settEntityKey(tEntityKeyR);
                    // Same deduplication rule as the push variant: SyncRoute.equals decides, and
                    // first-seen order is kept.
                    if (!syncRouteList.contains(syncRoute)){
                        syncRouteList.add(syncRoute);
                    }
                }
            }
        }
        return syncRouteList;
    }

    /**
     * 获取上游游单据路由关系
     */
    public static Map<CtBFTable,List<Long>> getSyncBillRouteUp(String tTenantCode, String tAccountId, String tEntityKey, List<Long> tBillIds) {
        //获取上游单据路由关系
        if (tBillIds == null || tBillIds.isEmpty()) {
            // Returns null for a null or empty id list.
            return null;
        }
        Map<CtBFTable,List<Long>> ctBFTableListMap = new HashMap<>(16);
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter(KEY_TBILLID, "in", tBillIds));
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sTenantCode = row.getString(0);
                String sAccountId = row.getString(1);
                String sEntityKey = row.getString(2);
                String tTenantCodeR = row.getString(4);
                String tAccountIdR = row.getString(5);
                String tEntityKeyR = row.getString(6);
                Long tBillId = row.getLong(7);
                if (tTenantCode.equals(tTenantCodeR) && tAccountId.equals(tAccountIdR) && tEntityKey.equals(tEntityKeyR)) {
                    // The key is the source entity, but the ids collected under it are target bill
                    // ids, so each list tells which of the given target bills came from that
                    // source. Example: ids [10,11] with rows 1→10 from (T1,a,X) and 2→11 from
                    // (T2,a,Y) give {(T1,a,X)=[10], (T2,a,Y)=[11]}.
                    CtBFTable ctBFTable = new CtBFTable(sTenantCode,sAccountId,sEntityKey);
                    if (ctBFTableListMap.containsKey(ctBFTable)){
                        List<Long> ids = ctBFTableListMap.get(ctBFTable);
                        // One target bill can have several source rows from the same source
                        // entity. This check keeps its id once per key.
                        if (!ids.contains(tBillId)){
                            ids.add(tBillId);
                        }
                    }else {
                        List<Long> ids = new ArrayList<>(16);
                        ids.add(tBillId);
                        ctBFTableListMap.put(ctBFTable,ids);
                    }
                }
            }
        }
        return ctBFTableListMap;
    }

    /**
     * 获取上游单据路由关系
     */
    public static Set<CtBFTable> getSyncBillRouteUpByIds(List<Long> tBillIds) {
        Set<CtBFTable> ctBFTables;
        //获取上游游单据路由关系
        if (tBillIds == null || tBillIds.isEmpty()) {
            // Returns null for a null or empty id list.
            return null;
        }
        ctBFTables = new HashSet<>();
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter(KEY_TBILLID, "in", tBillIds));
        // There is no tenant, account or entity check here. Every row whose target bill id is in
        // the list adds its source entity, and the HashSet collapses repeats through CtBFTable
        // equality.
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sTenantCode = row.getString(0);
                String sAccountId = row.getString(1);
                String sEntityKey = row.getString(2);
                CtBFTable ctBFTable = new CtBFTable(sTenantCode,sAccountId,sEntityKey);
                ctBFTables.add(ctBFTable);
            }
        }
        return ctBFTables;
    }

    /**
     * 获取上游单据路由关系
     */
    public static List<SyncRoute> getSyncRouteUpByIds(List<Long> tBillIds) {
        List<SyncRoute> syncRoutes;
        //获取上游单据路由关系
        if (tBillIds == null || tBillIds.isEmpty()) {
            // Returns null for a null or empty id list.
            return null;
        }
        syncRoutes = new ArrayList<>(16);
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter(KEY_TBILLID, "in", tBillIds));
        // Works like getSyncRouteUp without the target-side match, so routes into any target
        // entity holding one of these ids are returned.
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sTenantCode = row.getString(0);
                String sAccountId = row.getString(1);
                String sEntityKey = row.getString(2);
                String tTenantCode = row.getString(4);
                String tAccountId = row.getString(5);
                String tEntityKey = row.getString(6);
                SyncRoute syncRoute = new SyncRoute();
                syncRoute.setStenantCode(sTenantCode);
                syncRoute.setsAccountId(sAccountId);
                syncRoute.setsEntityKey(sEntityKey);
                syncRoute.setTtenantCode(tTenantCode);
                syncRoute.settAccountId(tAccountId);
                syncRoute.settEntityKey(tEntityKey);
                // Duplicates are found by SyncRoute.equals, and the list keeps first-seen order.
                if (!syncRoutes.contains(syncRoute)){
                    syncRoutes.add(syncRoute);
                }
            }
        }
        return syncRoutes;
    }

    /**
     * 获取下游单据路由关系
     */
    public static Set<CtBFTable> getSyncBillRouteDownByIds(List<Long> sBillIds) {
        Set<CtBFTable> ctBFTables;
        //获取下游单据路由关系
        if (sBillIds == null || sBillIds.isEmpty()) {
            // Returns null for a null or empty id list.
            return null;
        }
        ctBFTables = new HashSet<>();
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));
        // Mirrors getSyncBillRouteUpByIds: it filters on source ids and collects the distinct
        // target entities, with no source-side check.
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String tTenantCode = row.getString(4);
                String tAccountId = row.getString(5);
                String tEntityKey = row.getString(6);
                CtBFTable ctBFTable = new CtBFTable(tTenantCode,tAccountId,tEntityKey);
                ctBFTables.add(ctBFTable);
            }
        }
        return ctBFTables;
    }

    /**
     * 获取下游单据路由关系
     */
    public static List<SyncRoute> getSyncRouteDownByIds(List<Long> sBillIds) {
        List<SyncRoute> syncRoutes;
        //获取下游单据路由关系
        if (sBillIds == null || sBillIds.isEmpty()) {
            // Returns null for a null or empty id list.
            return null;
        }
        syncRoutes = new ArrayList<>(16);
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter(KEY_SBILLID, "in", sBillIds));
        // Returns routes out of any source entity whose bill id is listed, since no tenant,
        // account or entity argument narrows the rows.
        try (DataSet ds = ORM.create().queryDataSet(CtSyncBillRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String sTenantCode = row.getString(0);
                String sAccountId = row.getString(1);
                String sEntityKey = row.getString(2);
                String tTenantCode = row.getString(4);
                String tAccountId = row.getString(5);
                String tEntityKey = row.getString(6);
                SyncRoute syncRoute = new SyncRoute();
                syncRoute.setStenantCode(sTenantCode);
                syncRoute.setsAccountId(sAccountId);
                syncRoute.setsEntityKey(sEntityKey);
                syncRoute.setTtenantCode(tTenantCode);
                syncRoute.settAccountId(tAccountId);
                syncRoute.settEntityKey(tEntityKey);
                // Duplicate routes are dropped by SyncRoute.equals, and the list keeps first-seen
                // order.
                if (!syncRoutes.contains(syncRoute)){
                    syncRoutes.add(syncRoute);
                }
            }
        }
        return syncRoutes;
    }
}
