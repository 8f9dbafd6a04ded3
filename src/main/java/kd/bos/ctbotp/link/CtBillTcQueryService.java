/*
 * Reads link records between source and target bills from an entity's tracker table and turns each
 * record into a CtBFRow that pairs a source row id with a target row id. The downstream lookups
 * start from a source entity. They ask CtSyncRouteService for the routes leaving it and keep only
 * routes whose target lies in the tenant and account of the current RequestContext. They then
 * query each target entity's tracker table by FSBillId. The upstream lookup and the by-entity
 * lookup each read one named entity's tracker table directly. All four share the 17-column select
 * list, the same row mapping and setSyncModel, and run on the entity's database route, under a
 * sharding hint when one can be built from the bill ids.
 */
package kd.bos.ctbotp.link;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.CtLinkSetElement;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 基于联查tracker表进行上下游查询
 *
 */
public class CtBillTcQueryService {

    /**
     * Each column name is used twice: as SQL text in the where clauses and as the name of the
     * bound SqlParameter.
     */
    private static final String FIELD_FTBILLID = "FTBillId";

    private static final String FIELD_FSBILLID = "FSBillId";

    private static final String FIELD_FTID = "FTId";
    
    /**
     * Every SQL fragment ends with a space, so pieces appended one after another stay separated
     * without extra spacing code.
     */
    private static final String SQL_FROM = "FROM ";

    private static final String SQL_WHERE = "WHERE ";

    // where clause
    private static final String WHERE_FTBILLID = FIELD_FTBILLID + " = ? ";

    private static final String WHERE_FSBILLID = FIELD_FSBILLID + " = ? ";

    private static final String WHERE_FTID = FIELD_FTID + " = ? ";

    // select fields clause
    private static final String SELECT_SBILLID_STABLEID_TBILLID_TTABLEID =
            "SELECT FSBillId, FSTableId, FTBillId, FTTableId ";

    private static final String SELECT_SBILLID_STABLEID_SID_TBILLID_TTABLEID_TID =
            "SELECT FSBillId, FSTableId, FSId, FTBillId, FTTableId, FTId ";
    
    /**
     * The column order fixes the indices read by every result handler below. Columns 1–8 describe
     * the source row, 9–16 the target row and 17 the sync model. Reordering or inserting a column
     * means changing every rs.getString/getLong index.
     */
    private static final String selectFields = "SELECT fstenantcode, fsaccountid, fsentitykey," +
            "fstableid,fsbillid,fslkentitykey, " +
            "fslktableid,fsid,fttenantcode, ftaccountid, ftentitykey," +
            "fttableid,ftbillid,ftlkentitykey, " +
            "ftlktableid,ftid,fsyncmodel  ";

    /**
     * 查询当前单据分录行下游对象
     * 
     * @param sBillIds 源单ID
     * @return
     */
    public static List<CtBFRow> queryDownEntryBFRows(String sTenantCode,String sAccountId,String sEntityKey, Long[] sBillIds) {
    	
    	// Rows from all qualifying routes are gathered here; the list stays empty when no route
    	// qualifies or no tracker table yields rows.
    	List<CtBFRow> ctBFRows = new ArrayList<CtBFRow>(8);
    	// 查询到下游的业务表路由,查询下游业务表数据库记录
    	List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteDown(sTenantCode, sAccountId, sEntityKey);
    	
        // One tracker query runs per downstream route, because each route names a target entity
        // whose own tracker table holds the link records. Results are concatenated in route order.
        for (SyncRoute syncRoute : syncRoutes) {
            // This check sits inside the loop. With no routes at all, the method returns the empty
            // ctBFRows even for null ids. With at least one route, null or empty ids return a
            // fresh empty list before any query.
            if (sBillIds == null || sBillIds.length == 0) {
                return new ArrayList<CtBFRow>();
            }
            //如果不是当前租户 当前账套的目标实体，不查询tracker
            if(!syncRoute.getTtenantCode().equals(RequestContext.get().getTenantId())
            		|| !syncRoute.gettAccountId().equals(RequestContext.get().getAccountId())) {
            	// Reached when the route's target tenant or account differs from the
            	// RequestContext, so only targets in the current tenant and account are queried.
            	continue;
            }
          //获取目标实体类型，并获取其对应的linkset元数据
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(syncRoute.gettEntityKey());
            // mainType supplies the database route key and the sharding information, and ctLinkSet
            // supplies the tracker table name; both are looked up by the route's target entity
            // key.
            CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(syncRoute.gettEntityKey());
            
            // Targets without link-set metadata, or with a blank tracker table name, contribute no
            // rows.
            if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
                continue;
            }

            // A fresh builder and parameter list are made per route, since each route reads a
            // different table.
            SqlBuilder sBuilder = new SqlBuilder();
            final List<SqlParameter> params = new ArrayList<>();
            // select fields
            sBuilder.append(selectFields);

            // from table
            sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");

            // where clause
            sBuilder.append(SQL_WHERE);
            
            // parameters
            if (sBillIds.length == 1) {
                // Example: sBillIds {1001} produces "WHERE FSBillId = ? " with 1001 bound as
                // BIGINT, while {1001, 1002} takes the appendIn branch instead.
                sBuilder.append(WHERE_FSBILLID);
                params.add(new SqlParameter(FIELD_FSBILLID, Types.BIGINT, sBillIds[0]));
            } else {
                // appendIn writes the IN list and its values itself, so params stays empty on this
                // branch.
                sBuilder.appendIn(FIELD_FSBILLID, sBillIds);
            }
            
            // Attaches the collected parameters. On the IN branch the array is empty and only a
            // space is appended.
            sBuilder.append(" ", params.toArray(new Object[params.size()]));

            // Maps each tracker record into a source CtBFRowId from columns 1–8 and a target
            // CtBFRowId from columns 9–16; column 17 then sets the sync model on both.
            ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {

                @Override
                public List<CtBFRow> handle(ResultSet rs) throws SQLException {
                    List<CtBFRow> rows = new ArrayList<>(16);
                    while (rs.next()) {
                    	   String sTenantCode = rs.getString(1);
	               		   String sAccountId = rs.getString(2);
	                       String sEntityKey = rs.getString(3); 
	                       // JDBC getLong returns 0 for SQL NULL, so a missing id column arrives
	                       // here as 0, not null.
	                       Long sTableId = rs.getLong(4);
	                       Long sBillId = rs.getLong(5);
	                       String sLkEntityKey = rs.getString(6);
	                       Long sLkTableId = rs.getLong(7);
	                       Long sId = rs.getLong(8);
                           
	                       String tTenantCode = rs.getString(9);
	                       String tAccountId = rs.getString(10);
	                       String tEntityKey = rs.getString(11);
	                       Long tTableId = rs.getLong(12);
	                       Long tBillId = rs.getLong(13);
	                       String tLkEntityKey = rs.getString(14);
	                       Long tLkTableId = rs.getLong(15);
	                       Long tId = rs.getLong(16);
	                       String syncModel = rs.getString(17);
	                       
	                       
	                       // The header entity key goes to setMainEntityKey and the link entity
	                       // key to setEntityKey. The table ids follow the same split, with the
	                       // header table first and the link table fifth among the constructor
	                       // arguments.
	                       CtBFRowId sRowId = new CtBFRowId(sTenantCode,sAccountId,sTableId,sBillId,sLkTableId,sId);
	                       sRowId.setMainEntityKey(sEntityKey);
	                       sRowId.setEntityKey(sLkEntityKey);
	                       
	                       CtBFRowId tRowId = new CtBFRowId(tTenantCode,tAccountId,tTableId,tBillId,tLkTableId,tId);
	                       tRowId.setMainEntityKey(tEntityKey); 
	                       tRowId.setEntityKey(tLkEntityKey);
	                       
	                       // setSId carries the source side and setId the target side;
	                       // setSyncModel reads both, so both must be set before it is called.
	                       CtBFRow row = new CtBFRow();
	                       row.setSId(sRowId);
	                       row.setId(tRowId);
	                       
	                       setSyncModel(row,syncModel);
	                       rows.add(row);
                    }
                    return rows;
                }

            };
            List<CtBFRow> ctBFRowList = new ArrayList<CtBFRow>(16);
            // 设置分库信息
            ShardingHintContext ctx = ShardingHinter.tryHint(mainType, sBillIds);
            if (ctx != null) {
                try {
                    // The hint is set right before the query and closed in finally, so it is
                    // released even when DB.query throws.
                    ctx.set();
                    ctBFRowList = DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
                } finally {
                    ctx.close();
                }
            } else {
            	 // Takes the same route key as the hinted branch, built through the DBRoute
            	 // constructor instead of DBRoute.of.
            	 ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
            }
         
            // An empty result adds nothing, and the loop moves on to the next route.
            if (CollectionUtils.isEmpty(ctBFRowList)) {
                continue;
            }
            ctBFRows.addAll(ctBFRowList);
        }
        // Holds rows from every route whose tracker table matched, grouped in route order.
        return ctBFRows;
    }
    
    /**
     * 查询当前单据下游对象，只保留源单租户、账套、实体与传入值一致的行
     * 
     * @param sBillIds 源单ID
     * @param entityKey 下游实体
     * @return
     */
    @SuppressWarnings("unchecked")
	public static List<CtBFRow> queryDownBillByEntityKey(String sTenantCodeP,String sAccountIdP,
    		String sEntityKeyP, Long[] sBillIds,String entityKey) {
    	
    	// No sync route lookup happens here: entityKey names the single entity whose tracker table
    	// is read, and its records are matched by FSBillId.
    	List<CtBFRow> ctBFRows = new ArrayList<CtBFRow>(8);

            // Null or empty ids return before any metadata lookup or query.
            if (sBillIds == null || sBillIds.length == 0) {
                return new ArrayList<CtBFRow>();
            }
          //获取实体类型，并获取其对应的linkset元数据
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
            CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(entityKey);
            
            // Without a tracker table for entityKey, the method returns the still-empty list.
            if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
                return ctBFRows;
            }

            SqlBuilder sBuilder = new SqlBuilder();
            final List<SqlParameter> params = new ArrayList<>();
            // select fields
            sBuilder.append(selectFields);

            // from table
            sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");

            // where clause
            sBuilder.append(SQL_WHERE);
            
            // parameters
            if (sBillIds.length == 1) {
                // One id becomes an equality test with a bound BIGINT; several ids go through
                // appendIn with no entry in params.
                sBuilder.append(WHERE_FSBILLID);
                params.add(new SqlParameter(FIELD_FSBILLID, Types.BIGINT, sBillIds[0]));
            } else {
                sBuilder.appendIn(FIELD_FSBILLID, sBillIds);
            }
            
            sBuilder.append(" ", params.toArray(new Object[params.size()]));

            // Uses the same column mapping as the other handlers, plus a filter on the source side
            // of each record.
            ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {

                @Override
                public List<CtBFRow> handle(ResultSet rs) throws SQLException {
                    List<CtBFRow> rows = new ArrayList<>(16);
                    while (rs.next()) {
                    	   String sTenantCode = rs.getString(1);
	               		   String sAccountId = rs.getString(2);
	                       String sEntityKey = rs.getString(3); 
	                       Long sTableId = rs.getLong(4);
	                       Long sBillId = rs.getLong(5);
	                       String sLkEntityKey = rs.getString(6);
	                       Long sLkTableId = rs.getLong(7);
	                       Long sId = rs.getLong(8);
                           
	                       String tTenantCode = rs.getString(9);
	                       String tAccountId = rs.getString(10);
	                       String tEntityKey = rs.getString(11);
	                       Long tTableId = rs.getLong(12);
	                       Long tBillId = rs.getLong(13);
	                       String tLkEntityKey = rs.getString(14);
	                       Long tLkTableId = rs.getLong(15);
	                       Long tId = rs.getLong(16);
	                       String syncModel = rs.getString(17);
	                       
	                       CtBFRowId sRowId = new CtBFRowId(sTenantCode,sAccountId,sTableId,sBillId,sLkTableId,sId);
	                       sRowId.setMainEntityKey(sEntityKey);
	                       sRowId.setEntityKey(sLkEntityKey);
	                       
	                       CtBFRowId tRowId = new CtBFRowId(tTenantCode,tAccountId,tTableId,tBillId,tLkTableId,tId);
	                       tRowId.setMainEntityKey(tEntityKey); 
	                       tRowId.setEntityKey(tLkEntityKey);
	                       
	                       CtBFRow row = new CtBFRow();
	                       row.setSId(sRowId);
	                       row.setId(tRowId);
	                       setSyncModel(row,syncModel);
	                       // Keeps only records whose source tenant, account and main entity key
	                       // all equal the P arguments. Example: with sEntityKeyP naming one
	                       // entity, a record whose fsentitykey names another entity is dropped
	                       // even though its FSBillId matched.
	                       if (!(sTenantCode.equals(sTenantCodeP) && sAccountId.equals(sAccountIdP) && sEntityKey.equals(sEntityKeyP))) {
                               continue;
                           }
	                       rows.add(row);
                    }
                    return rows;
                }

            };
            List<CtBFRow> ctBFRowList = new ArrayList<CtBFRow>(16);
            // 设置分库信息
            ShardingHintContext ctx = ShardingHinter.tryHint(mainType, sBillIds);
            if (ctx != null) {
                try {
                    ctx.set();
                    ctBFRowList = DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
                } finally {
                    ctx.close();
                }
            } else {
            	ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
            }
         
            // An empty result returns the list created at the start.
            if (CollectionUtils.isEmpty(ctBFRowList)) {
                return ctBFRows;
            }
            ctBFRows.addAll(ctBFRowList);
        return ctBFRows;
    }
    
    /**
     * Reduces the stored model to two values on both ids of the row. A blank value or NORMAL gives
     * NORMAL; any other non-blank value gives MIRROR. Example: null or spaces give NORMAL, and any
     * other string gives MIRROR. The source and target ids always end up with the same value, and
     * the row must already hold both ids.
     */
    private static void setSyncModel(CtBFRow row,String syncModel) {
    	if(!StringUtils.isBlank(syncModel) && !syncModel.equals(SyncModelEnum.NORMAL.getValue())) {
    		row.getId().setSyncModel(SyncModelEnum.MIRROR.getValue());
            row.getSId().setSyncModel(SyncModelEnum.MIRROR.getValue());
    	}else {
    		row.getId().setSyncModel(SyncModelEnum.NORMAL.getValue());
            row.getSId().setSyncModel(SyncModelEnum.NORMAL.getValue());
    	}
        
    }
    
    /**
     * 查询单据在当前账套中的直接下游，即联查
     * 
     * 
     * @param sTenantCode 非空
     * @param sAccountId 非空
     * @param sEntityKey 非空
     * @param sBillIds
     * @return
     */
    public static List<CtBFRow> queryDownLkForCurrTenant(String sTenantCode,String sAccountId,
    		String sEntityKey,Long[] sBillIds) {
    	// Runs the same query and mapping as queryDownEntryBFRows. Here the tenant and account
    	// filter runs before the empty-id check. Null or empty ids still yield an empty list
    	// either way: a fresh one once a current-tenant route is reached, otherwise the empty
    	// ctBFRows after the loop.
    	List<CtBFRow> ctBFRows = new ArrayList<CtBFRow>(8);
    	// 查询到下游的业务表路由,查询下游业务表数据库记录
    	List<SyncRoute> syncRoutes = CtSyncRouteService.getSyncRouteDown(sTenantCode, sAccountId, sEntityKey);
    	
        // Routes are walked in the order CtSyncRouteService returns them, and their rows are
        // appended in that order.
        for (SyncRoute syncRoute : syncRoutes) {
            
            // 只查询本账套的联查
            if(!syncRoute.getTtenantCode().equals(RequestContext.get().getTenantId())
            		|| !syncRoute.gettAccountId().equals(RequestContext.get().getAccountId())) {
            	continue;
            }
            
            // Reached only for a route inside the current tenant and account, so the early return
            // happens after at least one local route.
            if (sBillIds == null || sBillIds.length == 0) {
                return new ArrayList<CtBFRow>();
            }
          //获取目标实体类型，并获取其对应的linkset元数据
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(syncRoute.gettEntityKey());
            CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(syncRoute.gettEntityKey());
            
            // Targets without link-set metadata or with a blank tracker table name are skipped.
            if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
                continue;
            }

            SqlBuilder sBuilder = new SqlBuilder();
            final List<SqlParameter> params = new ArrayList<>();
            // select fields
            sBuilder.append(selectFields);

            // from table
            sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");

            // where clause
            sBuilder.append(SQL_WHERE);
            
            // parameters
            if (sBillIds.length == 1) {
                // Example: {1001} binds 1001 as BIGINT against FSBillId, while two or more ids go
                // through appendIn.
                sBuilder.append(WHERE_FSBILLID);
                params.add(new SqlParameter(FIELD_FSBILLID, Types.BIGINT, sBillIds[0]));
            } else {
                sBuilder.appendIn(FIELD_FSBILLID, sBillIds);
            }
            
            sBuilder.append(" ", params.toArray(new Object[params.size()]));

            // Maps columns 1–8 to the source id, 9–16 to the target id and 17 to the sync model,
            // with no extra filtering.
            ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {

                @Override
                public List<CtBFRow> handle(ResultSet rs) throws SQLException {
                    List<CtBFRow> rows = new ArrayList<>(16);
                    while (rs.next()) {
                    	   String sTenantCode = rs.getString(1);
	               		   String sAccountId = rs.getString(2);
	                       String sEntityKey = rs.getString(3); 
	                       Long sTableId = rs.getLong(4);
	                       Long sBillId = rs.getLong(5);
	                       String sLkEntityKey = rs.getString(6);
	                       Long sLkTableId = rs.getLong(7);
	                       Long sId = rs.getLong(8);
                           
	                       String tTenantCode = rs.getString(9);
	                       String tAccountId = rs.getString(10);
	                       String tEntityKey = rs.getString(11);
	                       Long tTableId = rs.getLong(12);
	                       Long tBillId = rs.getLong(13);
	                       String tLkEntityKey = rs.getString(14);
	                       Long tLkTableId = rs.getLong(15);
	                       Long tId = rs.getLong(16);
	                       String syncModel = rs.getString(17);
	                       CtBFRowId sRowId = new CtBFRowId(sTenantCode,sAccountId,sTableId,sBillId,sLkTableId,sId);
	                       sRowId.setMainEntityKey(sEntityKey);
	                       sRowId.setEntityKey(sLkEntityKey);
	                       
	                       CtBFRowId tRowId = new CtBFRowId(tTenantCode,tAccountId,tTableId,tBillId,tLkTableId,tId);
	                       tRowId.setMainEntityKey(tEntityKey); 
	                       tRowId.setEntityKey(tLkEntityKey);
	                       
	                       CtBFRow row = new CtBFRow();
	                       row.setSId(sRowId);
	                       row.setId(tRowId);
	                       setSyncModel(row,syncModel);
	                       rows.add(row);
                    }
                    return rows;
                }

            };
            List<CtBFRow> ctBFRowList = new ArrayList<CtBFRow>(16);
            // 设置分库信息
            ShardingHintContext ctx = ShardingHinter.tryHint(mainType, sBillIds);
            if (ctx != null) {
                try {
                    ctx.set();
                    ctBFRowList = DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
                } finally {
                    ctx.close();
                }
            } else {
            	 ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
            }
         
            // Routes with no matching records add nothing.
            if (CollectionUtils.isEmpty(ctBFRowList)) {
                continue;
            }
            ctBFRows.addAll(ctBFRowList);
        }
        return ctBFRows;
    }
    
    /**
     * 查询当前单据上游，根据联查tracker表中目标单据为当前单据的记录判断
     * 
     * @return
     */
    public static List<CtBFRow> queryUpEntryBFRows(String tTenantCode,String tAccountId,
    		String tEntityKey, Long[] tBillIds) {

    	// Reads the tracker table of tEntityKey itself and matches records naming these bills as
    	// targets. Each returned row's SId therefore points at an upstream row.
    	List<CtBFRow> ctBFRows = new ArrayList<CtBFRow>(8);
    	 
        // Null or empty ids return before the context or metadata is touched.
        if (tBillIds == null || tBillIds.length == 0) {
            return new ArrayList<CtBFRow>();
        }
        
        //判断当前单据是否在本账套当中,不在本账套返回空
        if(!tTenantCode.equals(RequestContext.get().getTenantId())
        		|| !tAccountId.equals(RequestContext.get().getAccountId())) {
        	// The comparison is against the RequestContext, so bills outside the current tenant
        	// and account never reach the database.
        	return new ArrayList<CtBFRow>();
        }
        
        if(!tTenantCode.equals(RequestContext.get().getTenantId())
        		|| !tAccountId.equals(RequestContext.get().getAccountId())) {
        	return new ArrayList<CtBFRow>();
        }

      //获取实体类型，并获取其对应的linkset元数据
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(tEntityKey);
        // The tracker table and route key both come from the current entity, not from any route.
        CtLinkSetElement ctLinkSet = EntityMetadataCache.getCtLinkSet(tEntityKey);
        
        if (ctLinkSet == null || StringUtils.isBlank(ctLinkSet.getCtTrackerTable())) {
            return new ArrayList<CtBFRow>();
        }
 
        SqlBuilder sBuilder = new SqlBuilder();
        final List<SqlParameter> params = new ArrayList<>();
        // select fields
        sBuilder.append(selectFields);
        
        // from table
        sBuilder.append(SQL_FROM).append(ctLinkSet.getCtTrackerTable()).append(" ");
        // where clause
        sBuilder.append(SQL_WHERE);
        
        // parameters
        if (tBillIds.length == 1) {
            // Filtering on FTBillId instead of FSBillId is what turns this into an upstream
            // lookup. Example: {2001} binds 2001 as BIGINT against FTBillId.
            sBuilder.append(WHERE_FTBILLID);
            params.add(new SqlParameter(FIELD_FTBILLID, Types.BIGINT, tBillIds[0]));
        } else {
            sBuilder.appendIn(FIELD_FTBILLID, tBillIds);
        }
        sBuilder.append(" ", params.toArray(new Object[params.size()]));

        // Shares the column layout of the other handlers but drops records whose target side does
        // not match the arguments.
        ResultSetHandler<List<CtBFRow>> action = new ResultSetHandler<List<CtBFRow>>() {

            @Override
            public List<CtBFRow> handle(ResultSet rs) throws SQLException {
                List<CtBFRow> rows = new ArrayList<>(16);
                while (rs.next()) {
               
                	 String sTenantCode = rs.getString(1);
               		 String sAccountId = rs.getString(2);
                     String sEntityKey = rs.getString(3); 
                     Long sTableId = rs.getLong(4);
                     Long sBillId = rs.getLong(5);
                     String sLkEntityKey = rs.getString(6);
                     Long sLkTableId = rs.getLong(7);
                     Long sId = rs.getLong(8);
                     
                     // The target columns use target-prefixed names so they do not shadow the
                     // tTenantCode, tAccountId and tEntityKey parameters that the filter below
                     // compares against.
                     String targetTenantCode = rs.getString(9);
                     String targetAccountId = rs.getString(10);
                     String targetEntityKey = rs.getString(11);
                     Long tTableId = rs.getLong(12);
                     Long tBillId = rs.getLong(13);
                     String tLkEntityKey = rs.getString(14);
                     Long tLkTableId = rs.getLong(15);
                     Long tId = rs.getLong(16);
                     
                     // Drops records whose target tenant, account or main entity key differs from
                     // the arguments. Column 17 is read only for kept records.
                     if(!(tTenantCode.equals(targetTenantCode) && tAccountId.equals(targetAccountId)
                     		&& tEntityKey.equals(targetEntityKey))) {
                     	continue;//过滤非上游的
                     }
                     String syncModel = rs.getString(17);
                     CtBFRowId sRowId = new CtBFRowId(sTenantCode,sAccountId,sTableId,sBillId,sLkTableId,sId);
                     sRowId.setMainEntityKey(sEntityKey);
                     sRowId.setEntityKey(sLkEntityKey);
                     
                     CtBFRowId tRowId = new CtBFRowId(targetTenantCode,targetAccountId,tTableId,tBillId,tLkTableId,tId);
                     tRowId.setMainEntityKey(targetEntityKey); 
                     tRowId.setEntityKey(tLkEntityKey);
                     
                     CtBFRow row = new CtBFRow();
                     row.setSId(sRowId);
                     row.setId(tRowId);
                     setSyncModel(row,syncModel);
                     rows.add(row);
                }
                return rows;
            }

        };
        List<CtBFRow> ctBFRowList = new ArrayList<CtBFRow>(16);
        // 设置分库信息
        ShardingHintContext ctx = ShardingHinter.tryHint(mainType, tBillIds);
        if (ctx != null) {
            try {
                ctx.set();
                ctBFRowList = DB.query(DBRoute.of(mainType.getDBRouteKey()), sBuilder, action);
            } finally {
                ctx.close();
            }
        } else {
        	ctBFRowList = DB.query(new DBRoute(mainType.getDBRouteKey()), sBuilder, action);
        }
        // A non-empty handler result replaces the empty list and is itself returned; otherwise the
        // empty list from the start is returned.
        if(CollectionUtils.isNotEmpty(ctBFRowList)) {
        	 ctBFRows =  ctBFRowList;
        }
        
        return ctBFRows;
    }
}
