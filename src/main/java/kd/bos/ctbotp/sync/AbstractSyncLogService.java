/*
 * Reads, writes, updates and purges synchronization log records for the entity form that a
 * subclass names through getFormId. Every reader loads rows through BusinessDataServiceHelper with
 * the shared selectProperties list and turns each row into a SyncLog with buildSyncLog; some
 * readers then narrow the rows in memory by tenant, account and entity key. Writers go the other
 * way, through buildDyObject and BusinessDataWriter, while status updates and deletes run plain
 * SQL. Writes on a sharded table set a sharding hint from the primary keys first and close it
 * afterwards, and most writes run in a new transaction of their own.
 */
package kd.bos.ctbotp.sync;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

public abstract class AbstractSyncLogService {

    private static final Log LOG = LogFactory.getLog(AbstractSyncLogService.class);

    /**
     * Property keys of the log form, shared by the loaders, by buildDyObject when writing and by
     * buildSyncLog when reading back.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_STENANTCODE = "stenantcode";
    private static final String KEY_SENTITYKEY = "sentitykey";
    private static final String KEY_SBILLID = "sbillid";
    private static final String KEY_SBILLNO = "sbillno";
    private static final String KEY_TTENANTCODE = "ttenantcode";
    private static final String KEY_TENTITYKEY = "tentitykey";
    private static final String KEY_TBILLID = "tbillid";
    private static final String KEY_TBILLNO = "tbillno";
    private static final String KEY_STATUS = "status";
    private static final String KEY_DESC = "desc";
    private static final String KEY_CREATETIME = "createtime";
    private static final String KEY_RULEID = "ruleid";
    private static final String KEY_UPDATETIME = "updatetime";
    private static final String KEY_UPDATESTATUSCOUNT = "updatestatuscount";
    private static final String KEY_SYNCTYPE = "synctype";
    private static final String KEY_TACCOUNTID = "taccountid";
    private static final String KEY_SACCOUNTID = "saccountid";
    private static final String KEY_RULENAME = "rulename";
    private static final String KEY_UNIQUEKEY = "uniquekey";
    private static final String KEY_LKSYNCSTATUS = "lksyncstatus";
    private static final String KEY_SOURCEOPERATE = "sourceoperate";
    private static final String KEY_ROOTJOBID = "rootjobid";
    /**
     * Written as the whole user reference in buildDyObject, while KEY_OPUSER_ID reads back only
     * the referenced user's id.
     */
    private static final String KEY_OPUSER = "opUser";
    private static final String KEY_OPUSER_ID = "opUser.id";

    /**
     * Property list that every loader asks for, so buildSyncLog can rely on these fields being
     * present; a property read in buildSyncLog must also appear here. The two
     * getSyncLogsByQFilters methods append updatestatuscount to it.
     */
    private static final String selectProperties = "id,stenantcode"
            + ",saccountid,sentitykey,sbillid,sbillno,ttenantcode,taccountid,tentitykey"
            + ",tbillid,tbillno,status,synccontent,createtime,updatetime,synctype"
            + ",ruleid,uniquekey,lksyncstatus,sourceoperate,rootjobid,opuser.id";

    /**
     * Supplies the form id that drives both the metadata lookup and every load, so one subclass
     * serves exactly one log entity.
     */
    protected abstract String getFormId();

    /**
     * Returns forward-sync logs of the given source bills whose source and target tenant, account
     * and entity key all equal the query's values. Only the bill id filter reaches the database;
     * every other condition is checked row by row after loading.
     */
    public List<SyncLog> getSSyncLogs(SyncQueryArgs syncQueryArgs) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_SBILLID, "in", syncQueryArgs.getsBillIds()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> sSyncLogs = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog sSyncLog = buildSyncLog(dynamicObject);
            // All six equals calls are made on the query arguments, so each getter on
            // syncQueryArgs must return non-null or the loop throws.
            if (syncQueryArgs.getsTenantCode().equals(sSyncLog.getStenantCode())
                    && syncQueryArgs.getsEntityKey().equals(sSyncLog.getsEntityKey())
                    && syncQueryArgs.getsAccountId().equals(sSyncLog.getsAccountId())
                    && syncQueryArgs.gettTenantCode().equals(sSyncLog.getTtenantCode())
                    && syncQueryArgs.gettAccountId().equals(sSyncLog.gettAccountId())
                    && syncQueryArgs.gettEntityKey().equals(sSyncLog.gettEntityKey())
                    && SyncTypeEnum.FORWARD.getValue().equals(sSyncLog.getSyncType())) {
                sSyncLogs.add(sSyncLog);
            }
        }
        return sSyncLogs;
    }

    /**
     * Loads every log whose unique key is in the list, with no further filtering; the result
     * follows the order that the load returns, not the order of the keys.
     */
    public List<SyncLog> getSyncLogsByUniqueKeys(List<String> uniqueKeys) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_UNIQUEKEY, "in", uniqueKeys));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            syncLogs.add(buildSyncLog(dynamicObject));
        }
        return syncLogs;
    }

    /**
     * Looks logs up by their primary ids; ids with no matching row are simply absent from the
     * result.
     */
    public List<SyncLog> getSyncLogsByIds(List<Long> ids) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_ID, "in", ids));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            syncLogs.add(buildSyncLog(dynamicObject));
        }
        return syncLogs;
    }

    /**
     * Loads every log of the given source bill ids, whatever their target, tenant or sync type,
     * unlike getSSyncLogs.
     */
    public List<SyncLog> getSyncLogsBySbillIds(List<Long> ids) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_SBILLID, "in", ids));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            syncLogs.add(buildSyncLog(dynamicObject));
        }
        return syncLogs;
    }

    /**
     * Same as getSyncLogsBySbillIds but matches on source bill numbers instead of ids.
     */
    public List<SyncLog> getSyncLogsBySbillNos(List<String> billNos) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_SBILLNO, "in", billNos));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            syncLogs.add(buildSyncLog(dynamicObject));
        }
        return syncLogs;
    }

    /**
     * Loads at most top rows matching the caller's filters, oldest update time first and create
     * time breaking ties, so repeated calls take the least recently touched logs first. Unlike the
     * other readers it also copies updatestatuscount into each SyncLog.
     */
    public List<SyncLog> getSyncLogsByQFilters(QFilter[] qFilters, int top) {
        DynamicObject[] datas = BusinessDataServiceHelper.load(getFormId(), selectProperties + "," + KEY_UPDATESTATUSCOUNT,
                qFilters, KEY_UPDATETIME + " asc," + KEY_CREATETIME + " asc", top);
        List<SyncLog> syncLogs = new ArrayList<>(16);
        // A null or empty load yields an empty list rather than null, so callers can iterate the
        // result directly.
        if (datas == null || datas.length == 0) {
            return syncLogs;
        }
        for (DynamicObject dynamicObject : datas) {
            SyncLog syncLog = buildSyncLog(dynamicObject);
            syncLog.setUpdateStatusCount(dynamicObject.getInt(KEY_UPDATESTATUSCOUNT));
            syncLogs.add(syncLog);
        }
        return syncLogs;
    }

    /**
     * Variant of the method above that lets the caller choose the sort order, given as an order-by
     * string such as "updatetime asc".
     */
    public List<SyncLog> getSyncLogsByQFilters(QFilter[] qFilters, String orderby, int top) {
        DynamicObject[] datas = BusinessDataServiceHelper.load(getFormId(), selectProperties + "," + KEY_UPDATESTATUSCOUNT,
                qFilters, orderby, top);
        List<SyncLog> syncLogs = new ArrayList<>(16);
        if (datas == null || datas.length == 0) {
            return syncLogs;
        }
        for (DynamicObject dynamicObject : datas) {
            SyncLog syncLog = buildSyncLog(dynamicObject);
            syncLog.setUpdateStatusCount(dynamicObject.getInt(KEY_UPDATESTATUSCOUNT));
            syncLogs.add(syncLog);
        }
        return syncLogs;
    }

    /**
     * Returns the single log with this id, or null when loadSingle finds no row.
     */
    public SyncLog getSSyncLogsById(Long id) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_ID, "=", id));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getFormId(), selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        if (dynamicObject == null) {
            return null;
        }
        return buildSyncLog(dynamicObject);
    }

    /**
     * Applies the same match rules as getSSyncLogs but groups the matching logs by source bill id.
     * For example, three matching logs for bill 10 and one for bill 20 give a map of two keys
     * holding lists of size three and one; bills with no match get no key.
     */
    public Map<Long, List<SyncLog>> getSSyncLogMaps(SyncQueryArgs syncQueryArgs) {
        List<QFilter> qFilters = new ArrayList<>(8);
        // The bill id collection is turned into an array before it is handed to the "in" filter.
        qFilters.add(new QFilter(KEY_SBILLID, "in", syncQueryArgs.getsBillIds().toArray()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        Map<Long, List<SyncLog>> syncLogMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog sSyncLog = buildSyncLog(dynamicObject);
            if (syncQueryArgs.getsTenantCode().equals(sSyncLog.getStenantCode())
                    && syncQueryArgs.getsEntityKey().equals(sSyncLog.getsEntityKey())
                    && syncQueryArgs.getsAccountId().equals(sSyncLog.getsAccountId())
                    && syncQueryArgs.gettTenantCode().equals(sSyncLog.getTtenantCode())
                    && syncQueryArgs.gettAccountId().equals(sSyncLog.gettAccountId())
                    && syncQueryArgs.gettEntityKey().equals(sSyncLog.gettEntityKey())
                    && SyncTypeEnum.FORWARD.getValue().equals(sSyncLog.getSyncType())) {
                // The first log of a bill creates its list; later logs of the same bill are added
                // to that list.
                if (syncLogMap.containsKey(sSyncLog.getSbillId())) {
                    syncLogMap.get(sSyncLog.getSbillId()).add(sSyncLog);
                } else {
                    List<SyncLog> syncLogList = new ArrayList<>(8);
                    syncLogList.add(sSyncLog);
                    syncLogMap.put(sSyncLog.getSbillId(), syncLogList);
                }
            }
        }
        return syncLogMap;
    }

    /**
     * Loads all logs of one root job, then keeps those whose source and target tenant, account and
     * entity key match the query. No sync type is tested here, so logs of any direction are
     * returned.
     */
    public List<SyncLog> getSSyncLogByRootJobId(SyncQueryArgs syncQueryArgs) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_ROOTJOBID, "=", syncQueryArgs.getRootJobId()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog sSyncLog = buildSyncLog(dynamicObject);
            if (syncQueryArgs.getsTenantCode().equals(sSyncLog.getStenantCode())
                    && syncQueryArgs.getsEntityKey().equals(sSyncLog.getsEntityKey())
                    && syncQueryArgs.getsAccountId().equals(sSyncLog.getsAccountId())
                    && syncQueryArgs.gettTenantCode().equals(sSyncLog.getTtenantCode())
                    && syncQueryArgs.gettAccountId().equals(sSyncLog.gettAccountId())
                    && syncQueryArgs.gettEntityKey().equals(sSyncLog.gettEntityKey())) {
                syncLogs.add(sSyncLog);
            }
        }
        return syncLogs;
    }

    /**
     * Converts every SyncLog into a form object first, then saves the whole batch in one call.
     * TX.requiresNew makes the save commit or roll back on its own, apart from any transaction the
     * caller holds.
     */
    public void addSyncLogs(List<SyncLog> syncLogs) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getFormId());
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        for (SyncLog syncLog : syncLogs) {
            dynamicObjects.add(buildDyObject(mainType, syncLog));
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                BusinessDataWriter.save(mainType, dynamicObjects.toArray());
            } catch (Throwable e) {
                // Any failure marks the new transaction for rollback before rethrowing, so no part
                // of the batch is committed.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Sets status and update time on every log whose id is listed, by direct SQL against the
     * form's table, and returns the number of rows changed. A null or empty array returns 0 with
     * no database access.
     */
    public int updateLogStatus(Long[] logIds, String status) {
        if (logIds == null || logIds.length == 0) {
            return 0;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getFormId());
        SqlBuilder sBuilder = new SqlBuilder();
        sBuilder.append("update ");
        // The table name comes from the entity alias, so the statement always targets the
        // subclass's own log table.
        sBuilder.append(mainType.getAlias());
        sBuilder.append(" set fstatus = ?,", new SqlParameter[] {new SqlParameter("fstatus", Types.CHAR, status)});
        sBuilder.append(" fupdatetime = ?", new SqlParameter[]
                {new SqlParameter("fupdatetime", Types.DATE, new Date())});
        sBuilder.append(" where ");
        // appendIn turns the ids into an "fid in (...)" clause with one parameter per id.
        sBuilder.appendIn("fid", logIds);
        ShardingHintContext ctx = null;
        // On a sharded table the ids are given as a hint so the update is routed to the shards
        // that hold them; on a plain table no hint is set.
        if (ShardingHinter.isSharding(mainType.getAlias())) {
            ctx = ShardingHinter.tryHint(mainType, logIds);
            ctx.set();
        }
        try {
            return DB.update(new DBRoute(mainType.getDBRouteKey()), sBuilder);
        } finally {
            // The hint is closed in finally so it never stays on the thread after a success or a
            // failure.
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * Runs updateNoTx inside a new transaction that is rolled back on any error, for callers that
     * must not join an outer transaction.
     */
    public void update(List<DynamicObject> dynamicObjects) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                updateNoTx(dynamicObjects);
            } catch (Throwable exp) {
                h.markRollback();
                throw exp;
            }
        }
    }

    /**
     * Saves changes to already-loaded log objects inside the caller's transaction, if any. A null
     * list does nothing; on a sharded table the primary keys of all objects are collected to set
     * the hint before the save.
     */
    public void updateNoTx(List<DynamicObject> dynamicObjects) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getFormId());
        if (dynamicObjects != null) {
            ShardingHintContext ctx = null;
            if (ShardingHinter.isSharding(mainType.getAlias())) {
                List<Object> pks = new ArrayList<>(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    pks.add(dynamicObject.getPkValue());
                }
                ctx = ShardingHinter.tryHint(mainType, pks.toArray());
                ctx.set();
            }
            try {
                SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));
            } finally {
                if (ctx != null) {
                    ctx.close();
                }
            }
        }
    }

    /**
     * Purges old log rows on the given route, older meaning fstarttime earlier than lastDate. A
     * blank logType deletes from t_ctbotp_synclog with one date parameter; any other value deletes
     * from t_botp_log, limited to rows whose flogtype equals it, with two parameters.
     */
    public void delete(String dbRouteKey, Date lastDate, String logType) {
        String deleteSql;
        SqlParameter[] params;
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        if (StringUtils.isBlank(logType)) {
            deleteSql = "delete t_ctbotp_synclog where fstarttime < ?";
            params = new SqlParameter[] {new SqlParameter("fstarttime", Types.DATE, lastDate)};
        } else {
            deleteSql = "delete t_botp_log where fstarttime < ? and flogtype = ?";
            params = new SqlParameter[] {new SqlParameter("fstarttime", Types.DATE, lastDate),
                    new SqlParameter("flogtype", Types.CHAR, logType)};
        }
        // The delete runs in its own transaction; on failure it is rolled back, logged and
        // rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.execute(dbRoute, deleteSql, params);
            } catch (Throwable e) {
                h.markRollback();
                LOG.error(e);
                throw e;
            }
        }
    }

    /**
     * 构建同步日志单据对象
     *
     * @param mainType 单据模型
     * @param log      同步日志
     */
    private DynamicObject buildDyObject(MainEntityType mainType, SyncLog log) {
        // Only fields that pass the blank or empty check are set, so a null or blank value leaves
        // that property at the entity's default rather than writing it. When the id is present it
        // is written as given.
        DynamicObject obj = new DynamicObject(mainType);
        if (StringUtils.isNotBlank(log.getId())) {
            obj.set(KEY_ID, log.getId());
        }
        if (StringUtils.isNotEmpty(log.getStenantCode())) {
            obj.set(KEY_STENANTCODE, log.getStenantCode());
        }
        if (StringUtils.isNotBlank(log.getsAccountId())) {
            obj.set(KEY_SACCOUNTID, log.getsAccountId());
        }
        if (StringUtils.isNotEmpty(log.getsEntityKey())) {
            obj.set(KEY_SENTITYKEY, log.getsEntityKey());
        }
        if (StringUtils.isNotBlank(log.getSbillId())) {
            obj.set(KEY_SBILLID, log.getSbillId());
        }
        if (StringUtils.isNotBlank(log.getSbillNo())) {
            obj.set(KEY_SBILLNO, log.getSbillNo());
        }
        if (StringUtils.isNotBlank(log.getRuleId())) {
            obj.set(KEY_RULEID, log.getRuleId());
        }
        if (StringUtils.isNotBlank(log.getTtenantCode())) {
            obj.set(KEY_TTENANTCODE, log.getTtenantCode());
        }
        if (StringUtils.isNotBlank(log.gettAccountId())) {
            obj.set(KEY_TACCOUNTID, log.gettAccountId());
        }
        if (StringUtils.isNotBlank(log.gettEntityKey())) {
            obj.set(KEY_TENTITYKEY, log.gettEntityKey());
        }
        if (StringUtils.isNotBlank(log.getTbillId())) {
            obj.set(KEY_TBILLID, log.getTbillId());
        }
        if (StringUtils.isNotBlank(log.getTbillNo())) {
            obj.set(KEY_TBILLNO, log.getTbillNo());
        }
        if (StringUtils.isNotBlank(log.getStatus())) {
            obj.set(KEY_STATUS, log.getStatus());
        }
        if (StringUtils.isNotBlank(log.getDesc())) {
            obj.set(KEY_DESC, log.getDesc());
        }
        if (StringUtils.isNotBlank(log.getCreateTime())) {
            obj.set(KEY_CREATETIME, log.getCreateTime());
        }
        if (StringUtils.isNotBlank(log.getUpdateTime())) {
            obj.set(KEY_UPDATETIME, log.getUpdateTime());
        }
        if (StringUtils.isNotBlank(log.getSyncType())) {
            obj.set(KEY_SYNCTYPE, log.getSyncType());
        }
        if (StringUtils.isNotBlank(log.getRulename())) {
            obj.set(KEY_RULENAME, log.getRulename());
        }
        if (StringUtils.isNotBlank(log.getUniqueKey())) {
            obj.set(KEY_UNIQUEKEY, log.getUniqueKey());
        }
        if (StringUtils.isNotBlank(log.getLkSyncStatus())) {
            obj.set(KEY_LKSYNCSTATUS, log.getLkSyncStatus());
        }
        if (StringUtils.isNotBlank(log.getSourceOperate())) {
            obj.set(KEY_SOURCEOPERATE, log.getSourceOperate());
        }
        if (StringUtils.isNotBlank(log.getRootJobId())) {
            obj.set(KEY_ROOTJOBID, log.getRootJobId());
        }
        // The operator is always the current request user, whatever the incoming SyncLog holds.
        obj.set(KEY_OPUSER, RequestContext.get().getCurrUserId());
        return obj;
    }

    /**
     * 构造同步日志
     */
    private static SyncLog buildSyncLog(DynamicObject obj) {
        // Copies each property read from the loaded object into a new SyncLog. updatestatuscount
        // is not read here; the callers that select it set it themselves.
        SyncLog log = new SyncLog();
        log.setId(obj.getLong(KEY_ID));
        log.setStenantCode(obj.getString(KEY_STENANTCODE));
        log.setsEntityKey(obj.getString(KEY_SENTITYKEY));
        log.setSbillId(obj.getLong(KEY_SBILLID));
        log.setTtenantCode(obj.getString(KEY_TTENANTCODE));
        log.settEntityKey(obj.getString(KEY_TENTITYKEY));
        log.setTbillId(obj.getLong(KEY_TBILLID));
        log.setStatus(obj.getString(KEY_STATUS));
        log.setCreateTime(obj.getDate(KEY_CREATETIME));
        log.setUpdateTime(obj.getDate(KEY_UPDATETIME));
        log.setRuleId(obj.getString(KEY_RULEID));
        log.setSyncType(obj.getString(KEY_SYNCTYPE));
        log.setsAccountId(obj.getString(KEY_SACCOUNTID));
        log.settAccountId(obj.getString(KEY_TACCOUNTID));
        log.setUniqueKey(obj.getString(KEY_UNIQUEKEY));
        log.setLkSyncStatus(obj.getString(KEY_LKSYNCSTATUS));
        log.setSourceOperate(obj.getString(KEY_SOURCEOPERATE));
        log.setRootJobId(obj.getLong(KEY_ROOTJOBID));
        log.setSbillNo(obj.getString(KEY_SBILLNO));
        log.setTbillNo(obj.getString(KEY_TBILLNO));
        // Reads the id of the referenced operator user through the dotted path, matching
        // "opuser.id" in selectProperties.
        log.setOpUser(obj.getLong(KEY_OPUSER_ID));
        return log;
    }
}
