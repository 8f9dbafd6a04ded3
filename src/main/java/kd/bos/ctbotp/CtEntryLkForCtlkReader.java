/*
 * Reads entry-level link rows for cross-tenant conversion from the link tables listed in a target
 * entity's CtLinkSet metadata, for display in the upward or downward direction. Both readers fetch
 * every row for the given target bill ids and then filter in Java. The upward reader keeps rows of
 * one target entry key and set of entry ids. The downward reader keeps rows that match a given
 * source tenant, account, entity, entry key, bill ids and entry ids. Queries run on the target
 * entity's DB route, inside a sharding hint when ShardingHinter returns one. Every result row gets
 * the current request's tenant and account as its target.
 */
package kd.bos.ctbotp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.CtLinkSetItemElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.apiresponse.CtBillEntryLkRes;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.xdb.hint.ShardingHintContext;

import org.apache.commons.collections.CollectionUtils;

/**
 * 根据实体链接表读取多组织转化的分录链接关系
 */
public class CtEntryLkForCtlkReader {

    /**
     * Target bill id column. Every query here filters on it, and it also serves as the bind
     * parameter name.
     */
    private final static String FIELD_FTBILLID = "FTBillId";
    private final static String FIELD_FSBILLID = "FSBillId";
    private final static String FIELD_FTID = "FTId";
    private final static String SQL_FROM = "FROM ";
    private final static String SQL_WHERE = "WHERE ";
    private final static String WHERE_FTBILLID = FIELD_FTBILLID + " = ? ";
    private final static String WHERE_FSBILLID = FIELD_FSBILLID + " = ? ";
    private final static String WHERE_FTID = FIELD_FTID + " = ? ";
    private final static String SELECT_SBILLID_STABLEID_TBILLID_TTABLEID = "SELECT FSBillId, FSTableId, FTBillId, FTTableId ";
    private final static String SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID = "SELECT FSBillId, FSTableId, FSId, FTBillId, FTTableId, FTId ";

    /**
     * Column order matters: the handlers read results by index 1 to 10 in exactly this order.
     */
    private final static String allSelectFields = "SELECT fstenantid, fsaccountid, fsentitykey,fsbillid,fsentrykey,fsid,ftentitykey,ftbillid,ftentrykey,ftid  ";

    /**
     * 向上查询  显示源单数据行
     * 按目标单主键读取链接记录，再按目标分录标识和分录主键过滤
     */
    public static List<CtBillEntryLkRes> readUpEntryLk(String tEntityKey, Long[] tBillIds, String tEntryKey, Set<Long> tEntryIds) {
        // Null or empty target bill ids return an empty list before any metadata lookup or
        // database access.
        List<CtBillEntryLkRes> ctBillEntryLks = new ArrayList<>(16);
        if (tBillIds == null || tBillIds.length == 0) {
            return ctBillEntryLks;
        }

        // Throws KDBizException if the target entity has no metadata; this check happens before
        // the link table is looked up.
        MainEntityType mainType = loadMainType(tEntityKey);
        String tableName = getCtLkTableName(tEntityKey, tEntryKey);
        // No link table for this entry key means there is nothing to read.
        if (StringUtils.isBlank(tableName)){
            return ctBillEntryLks;
        }

        SqlBuilder sBuilder = new SqlBuilder();
        List<SqlParameter> params = new ArrayList<>();

        sBuilder.append(allSelectFields);
        sBuilder.append(SQL_FROM).append(tableName).append(" ");
        sBuilder.append(SQL_WHERE);
        // One id binds a single parameter to FTBillId = ?. Several ids go through appendIn and
        // leave params empty, so the trailing append passes no values.
        if (tBillIds.length == 1) {
            sBuilder.append(WHERE_FTBILLID);
            params.add(new SqlParameter(FIELD_FTBILLID, java.sql.Types.BIGINT, tBillIds[0]));
        } else {
            sBuilder.appendIn(FIELD_FTBILLID, tBillIds);
        }
        sBuilder.append(" ", params.toArray(new Object[params.size()]));
        // 按目标分录标识和目标分录主键过滤
        ResultSetHandler<List<CtBillEntryLkRes>> action = new ResultSetHandler<List<CtBillEntryLkRes>>() {
            @Override
            public List<CtBillEntryLkRes> handle(ResultSet rs) throws SQLException {
                List<CtBillEntryLkRes> rows = new ArrayList<>(16);
                while (rs.next()) {
                    String sTenantCode = rs.getString(1);
                    String sAccountId = rs.getString(2);
                    String sEntityKey = rs.getString(3);
                    Long sBillId = rs.getLong(4);
                    String sEntryKey = rs.getString(5);
                    Long sId = rs.getLong(6);
                    String tEntityKey = rs.getString(7);
                    Long tBillId = rs.getLong(8);
                    String tEntryKeyTemp = rs.getString(9);
                    Long tId = rs.getLong(10);
                    // Rows of other target entries are dropped here, since the SQL filters only on
                    // bill id; tEntryKey must be non-null.
                    if (!tEntryKey.equals(tEntryKeyTemp)) {
                        continue;
                    }
                    // With null or empty tEntryIds every row is skipped, so the result is empty.
                    if (CollectionUtils.isEmpty(tEntryIds)) {
                        continue;
                    }
                    if (!tEntryIds.contains(tId)) {
                        continue;
                    }
                    // The target tenant and account are taken from the current RequestContext
                    // rather than from the row.
                    rows.add(buildCtBillEntryLk(sTenantCode, sAccountId, sEntityKey, sBillId, sEntryKey, sId, RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), tEntityKey, tBillId, tEntryKeyTemp, tId));
                }
                return rows;
            }
        };
        // The sharding hint is set only when tryHint returns one, and is closed in finally so it
        // ends with this query; otherwise the plain query below runs.
        ShardingHintContext ctx = ShardingHinter.tryHint(mainType, tBillIds);
        if (ctx != null) {
            try {
                ctx.set();
                return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
            } finally {
                ctx.close();
            }
        }
        return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
    }

    private static String getCtLkTableName(String tEntityKey, String tEntryKey) {
        // Scans every item, ignoring those with an empty table name or link key. The last item
        // whose link entity key equals tEntryKey wins, and the empty string means no match.
        CtLinkSetElement ctLinkSetElement = EntityMetadataCache.getCtLinkSet(tEntityKey);
        String tableName = "";
        // 取与目标分录标识匹配的实体链接表名
        for (CtLinkSetItemElement ctLinkSetItemElement : ctLinkSetElement.getItems()) {
            if (StringUtils.isEmpty(ctLinkSetItemElement.getCtTableName())) {
                continue;
            }
            if (StringUtils.isEmpty(ctLinkSetItemElement.getCtLinkEntityKey())) {
                continue;
            }
            if (ctLinkSetItemElement.getCtLinkEntityKey().equals(tEntryKey)) {
                tableName = ctLinkSetItemElement.getCtTableName();

            }
        }
        return tableName;
    }

    /**
     * Runs the same target-bill-id query as the upward reader, against a table chosen by the
     * caller. All source-side arguments must be non-null, because equals and contains are called
     * on them for every row.
     */
    private static List<CtBillEntryLkRes> readDownEntryLkByTableName(String sTenantCode, String sAccountId,
                                                                     String sEntityKey, Set<Long> sBillIds,
                                                                     Long[] tBillIds, String sEntryKey, Set<Long> sEntryIds, MainEntityType mainType, String tableName) {
        SqlBuilder sBuilder = new SqlBuilder();
        List<SqlParameter> params = new ArrayList<>();

        sBuilder.append(allSelectFields);
        sBuilder.append(SQL_FROM).append(tableName).append(" ");
        sBuilder.append(SQL_WHERE);
        if (tBillIds.length == 1) {
            sBuilder.append(WHERE_FTBILLID);
            params.add(new SqlParameter(FIELD_FTBILLID, java.sql.Types.BIGINT, tBillIds[0]));
        } else {
            sBuilder.appendIn(FIELD_FTBILLID, tBillIds);
        }
        sBuilder.append(" ", params.toArray(new Object[params.size()]));

        ResultSetHandler<List<CtBillEntryLkRes>> action = new ResultSetHandler<List<CtBillEntryLkRes>>() {
            @Override
            public List<CtBillEntryLkRes> handle(ResultSet rs) throws SQLException {
                List<CtBillEntryLkRes> rows = new ArrayList<>(16);
                while (rs.next()) {
                    String sTenantCodeTemp = rs.getString(1);
                    String sAccountIdTemp = rs.getString(2);
                    String sEntityKeyTemp = rs.getString(3);
                    Long sBillIdTemp = rs.getLong(4);
                    String sEntryKeyTemp = rs.getString(5);
                    Long sIdTemp = rs.getLong(6);
                    String tEntityKeyTemp = rs.getString(7);
                    Long tBillIdTemp = rs.getLong(8);
                    String tEntryKeyTemp = rs.getString(9);
                    Long tIdTemp = rs.getLong(10);
                    // A row is kept only if tenant, account, entity key, entry key, bill id and
                    // entry id all match the source side; the target entry key is not checked.
                    if (!sTenantCode.equals(sTenantCodeTemp)) {
                        continue;
                    }
                    if (!sAccountId.equals(sAccountIdTemp)) {
                        continue;
                    }
                    if (!sEntityKey.equals(sEntityKeyTemp)) {
                        continue;
                    }
                    if (!sEntryKey.equals(sEntryKeyTemp)) {
                        continue;
                    }
                    if (!sBillIds.contains(sBillIdTemp)) {
                        continue;
                    }
                    if (!sEntryIds.contains(sIdTemp)) {
                        continue;
                    }
                    rows.add(buildCtBillEntryLk(sTenantCodeTemp, sAccountIdTemp, sEntityKeyTemp, sBillIdTemp, sEntryKeyTemp, sIdTemp, RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), tEntityKeyTemp, tBillIdTemp, tEntryKeyTemp, tIdTemp));
                }
                return rows;
            }
        };

        // Same hint handling as readUpEntryLk: set only if offered, and always closed after the
        // query.
        ShardingHintContext ctx = ShardingHinter.tryHint(mainType, tBillIds);
        if (ctx != null) {
            try {
                ctx.set();
                return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
            } finally {
                ctx.close();
            }
        }
        return DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
    }

    /**
     * 向下查询  显示目标单数据行
     *
     */
    public static List<CtBillEntryLkRes> readDownEntryLk(String sTenantCode, String sAccountId,
                                                         String sEntityKey, Set<Long> sBillIds,
                                                         Long[] tBillIds, String sEntryKey, Set<Long> sEntryIds, String tEntityKey) {
        // Null or empty target bill ids give an empty list; the metadata lookup below can still
        // throw for an unknown entity.
        List<CtBillEntryLkRes> ctBillEntryLks = new ArrayList<>(16);
        if (tBillIds == null || tBillIds.length == 0) {
            return ctBillEntryLks;
        }
        MainEntityType mainType = loadMainType(tEntityKey);
        CtLinkSetElement ctLinkSetElement = EntityMetadataCache.getCtLinkSet(tEntityKey);
        // Unlike the upward reader, every usable link table of the target entity is queried, one
        // query per table, and results are joined in item order.
        for (CtLinkSetItemElement ctLinkSetItemElement : ctLinkSetElement.getItems()) {
            if (StringUtils.isEmpty(ctLinkSetItemElement.getCtTableName())) {
                continue;
            }
            if (StringUtils.isEmpty(ctLinkSetItemElement.getCtLinkEntityKey())) {
                continue;
            }
            String tableName = ctLinkSetItemElement.getCtTableName();
            List<CtBillEntryLkRes> ctBillEntryLkRes = readDownEntryLkByTableName(sTenantCode, sAccountId, sEntityKey,sBillIds,tBillIds,sEntryKey,sEntryIds,mainType,tableName);
            if (CollectionUtils.isEmpty(ctBillEntryLkRes)) {
                continue;
            }
            ctBillEntryLks.addAll(ctBillEntryLkRes);
        }
        return ctBillEntryLks;
    }

    private static CtBillEntryLkRes buildCtBillEntryLk(String sTenantCode, String sAccountId, String sEntityKey, Long sBillId, String sEntryKey, Long sId,
                                                       String tTenantId, String tAccountId, String tEntityKey, Long tBillId, String tEntryKey, Long tId) {
        // The source fields come from the link row. The target tenant and account are the request
        // values passed in by the readers.
        CtBillEntryLkRes ctBillEntryLk = new CtBillEntryLkRes();
        ctBillEntryLk.setsTenantCode(sTenantCode);
        ctBillEntryLk.setsAccountId(sAccountId);
        ctBillEntryLk.setsEntityKey(sEntityKey);
        ctBillEntryLk.setsBillId(sBillId);
        ctBillEntryLk.setsEntryKey(sEntryKey);
        ctBillEntryLk.setsId(sId);
        ctBillEntryLk.settEntityKey(tEntityKey);
        ctBillEntryLk.settBillId(tBillId);
        ctBillEntryLk.settEntryKey(tEntryKey);
        ctBillEntryLk.settId(tId);
        ctBillEntryLk.settTenantCode(tTenantId);
        ctBillEntryLk.settAccountId(tAccountId);
        return ctBillEntryLk;
    }

    /**
     * A KDException from the metadata cache is rethrown as KDBizException with a localized message
     * naming the entity number; the original exception is not attached as the cause.
     */
    private static MainEntityType loadMainType(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (KDException e){
            throw new KDBizException(String.format(ResManager.loadKDString("number为%s（单据标识）的元数据不存在。", "EntryTrackReader_0", "bos-botp-dao"), entityNumber));

        }
    }
}
