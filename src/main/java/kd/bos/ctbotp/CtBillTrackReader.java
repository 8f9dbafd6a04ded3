/*
 * Walks the bill tracker table downstream from a set of source bills, at bill level and at entry
 * level. The direct reads query tracker rows by source main table and source bill ids, and turn
 * each row into target row ids or source/target row pairs. The full reads repeat those queries
 * level by level. A per-main-table map of every bill or row id already seen makes sure each is
 * queued only once, and each loop stops after 100 rounds. Entry-level reads first find the
 * downstream bills, then ask the lazily created entry track reader for those bills' upstream entry
 * rows, and keep the ones that point back at the requested source entries.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 *   单据追溯“数据见树”读取操作类, 单据间的追溯和查统操作
 *
 */
final class CtBillTrackReader {

    /** 单据追溯表标识 */
    private static final String FORM_BOTP_BILLTRACKER = "botp_billtracker";

    /** 来源单据主表标识字段 */
    private static final String KEY_S_TABLEID = "stableid";

    /** 来源单据标识字段 */
    private static final String KEY_S_BILLID = "sbillid";

    /** 下游单据主表标识与单据标识字段 */
    private static final String KEYS_TTABLEID_TBILLID = "ttableid, tbillid";

    /** 单据追溯字段查询集合 */
    private static final String KEYS_STABLEID_SBILLID_TTABLEID_TBILLID = "stableid, sbillid, ttableid, tbillid";

    //查询数据集的算法标识
    private static final String ALGO_KEY_READ_DOWN_BILL_BFROWIDS = "kd.bos.botp.BillTrackReader.readDownBillBFRowIds";
    /**
     * Each query passes one of these keys to ORM.queryDataSet as the algorithm identifier, so the
     * two direct reads can be told apart.
     */
    private static final String ALGO_KEY_READ_DOWN_BILL_BFROWS = "kd.bos.botp.BillTrackReader.readDownBillBFRows";



    /**
     * This reader is shared by every method here: they use it to group ids into maps and to read
     * entry-level upstream rows. It stays null until the getter first creates it.
     */
    private CtEntryTrackReader entryTrackReader;

    /**
     * Creates a default reader on first use unless one was injected through the setter. There is
     * no synchronization, so one instance should not be shared across threads during first use.
     */
    public CtEntryTrackReader getEntryTrackReader()
    {
        if (entryTrackReader == null)
            entryTrackReader = new CtEntryTrackReader();
        return entryTrackReader;
    }

    /**
     * Lets a caller supply its own entry track reader before any read runs. Without this, the
     * getter creates a new default one.
     */
    public void setEntryTrackReader(CtEntryTrackReader entryTrackReader)
    {
        this.entryTrackReader = entryTrackReader;
    }

    /**
     *   读取单据已经关联下单据的关系数据
     *
     * @param srcMainTableId   源单主表标识
     * @param srcBillIds        源单的单据标识
     * @return 返回下游单据关系数据
     */
    protected  List<CtBFRowId> readDownBillBFRowIds(Long srcMainTableId, Long[] srcBillIds)
    {
        // With no source bills there is nothing to filter on, so an empty mutable list is returned
        // without querying.
        if(srcBillIds == null || srcBillIds.length == 0)
            return new ArrayList<>();

        //单据追溯适配与关联目标单
        List<QFilter> qFilters = new ArrayList<>(2);
        // The two filters are combined, so a tracker row must match both the source main table and
        // one of the given bill ids.
        qFilters.add(new QFilter(KEY_S_TABLEID, "=", srcMainTableId));
        qFilters.add(new QFilter(KEY_S_BILLID, "in", srcBillIds));
        //单据关联行标识集合
        // The list is sized by the number of source bills only as a first guess, because one
        // source bill can have any number of target rows.
        List<CtBFRowId> rowIds = new ArrayList<>(srcBillIds.length);

        //读取关联单据
        try(DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_DOWN_BILL_BFROWIDS, FORM_BOTP_BILLTRACKER,
                KEYS_TTABLEID_TBILLID, qFilters.toArray(new QFilter[0])))
        {
            while(ds.hasNext())
            {
                Row row = ds.next();

                //下游单据主表标识
                Long tTableId = row.getLong(0);
                //下游单据标识
                Long tBillId = row.getLong(1);
                // Target rows are bill level, so table id and entry id repeat the main table id
                // and bill id. Tenant and account come from the current request context, not from
                // the caller.
                CtBFRowId rowId = new CtBFRowId(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
                        tTableId, tBillId, tTableId, tBillId);
                //单据节点关联行, 关联的下游单据
                rowIds.add(rowId);
            }
        }

        // Row order follows the data set, and duplicates are kept if the tracker holds them.
        return rowIds;
    }

    /**
     *   读取单据已经关联下单据的关系数据
     *
     * @param sTenantCode       主租户标识
     * @param sAccountId        主账户标识
     * @param srcMainTableId   源单主表标识
     * @param srcBillIds        源单的单据标识
     * @return 返回下游单据关系数据
     */
    protected List<CtBFRow> readDownBillBFRows(String sTenantCode, String sAccountId, Long srcMainTableId, Long[] srcBillIds)
    {
        // Returns an empty list for null or empty input, before the data service is even created.
        if(srcBillIds == null || srcBillIds.length == 0)
            return new ArrayList<>();

        //数据读取工具类
        CtConvertDataService reader = new CtConvertDataService();
        //单据追溯适配与关联目标单
        List<QFilter> qFilters = new ArrayList<>(2);
        // Filters on the same columns as readDownBillBFRowIds, but this query also selects the
        // source columns, so each row can be paired with its upstream side.
        qFilters.add(new QFilter(KEY_S_TABLEID, "=", srcMainTableId));
        qFilters.add(new QFilter(KEY_S_BILLID, "in", srcBillIds));
        //单据关联行标识集合
        List<CtBFRow> rows = new ArrayList<>(srcBillIds.length);

        //读取关联单据
        try(DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_DOWN_BILL_BFROWS, FORM_BOTP_BILLTRACKER,
                KEYS_STABLEID_SBILLID_TTABLEID_TBILLID, qFilters.toArray(new QFilter[0])))
        {
            //生成关联关系
            while(ds.hasNext())
            {
                Row row = ds.next();

                //来源单据主标识
                Long sTableId =  row.getLong(0);
                //来源单据标识
                Long sBillId = row.getLong(1);
                // Each tracker row yields a bill-level source id built from the caller's tenant
                // and account, then carries the entity number and localized display name from its
                // table definition.
                CtBFRowId sRowId = new CtBFRowId(sTenantCode, sAccountId, sTableId, sBillId, sTableId, sBillId);
                // Table definitions are loaded per row with no cache here, so a row whose table id
                // has no definition or entity type fails the whole read.
                TableDefine sTableDefine = reader.loadTableDefine(sTableId);
                sRowId.setMainEntityKey(sTableDefine.getEntityNumber());
                sRowId.setMainEntityName(EntityMetadataCache.getDataEntityType(sTableDefine.getEntityNumber()).getDisplayName().getLocaleValue());

                //下游单据主表标识
                Long tTableId = row.getLong(2);
                //下游单据标识
                Long tBillId = row.getLong(3);
                // The target side is built the same way as the source side, so both ends of the
                // pair have entity key and name set.
                CtBFRowId rowId = new CtBFRowId(sTenantCode, sAccountId, tTableId, tBillId, tTableId, tBillId);
                TableDefine tTableDefine = reader.loadTableDefine(tTableId);
                rowId.setMainEntityKey(tTableDefine.getEntityNumber());
                rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(tTableDefine.getEntityNumber()).getDisplayName().getLocaleValue());

                //单据关联行
                CtBFRow bfRow = new CtBFRow();
                //单据节点关联行, 关联上游单据
                bfRow.setSId(sRowId);
                //单据节关联行, 关联的下游单据
                bfRow.setId(rowId);

                // Every tracker row becomes one source-to-target pair, and the whole list comes
                // back in data set order.
                rows.add(bfRow);
            }
        }

        return rows;
    }

    /**
     * 读取下游分录级追溯数据, 主表追溯源单的单据对应的分录和下游分录的单据级追溯数据， 获取分录级追溯数据
     *
     * @param srcMainTableId    主表标识
     * @param srcTableId        分录表标识
     * @param srcBillIds         主表对应的单据标识
     * @param srcEntryIds        分录对应的分录标识
     * @param searchEntry         是否转换为明细查询
     * @return  返回分录级别追溯数据
     */
    protected List<CtBFRow> readDownEntryBFRows(Long srcMainTableId, Long srcTableId, Long[] srcBillIds, Set<Long> srcEntryIds, boolean searchEntry)
    {
        //获取下游单据追溯数据
        List<CtBFRowId> targetBillRowIds = readDownBillBFRowIds(srcMainTableId, srcBillIds);
        //下游单据主表标识与单据标识数据
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();

        // Groups the direct downstream bills by their main table, so one entry-level query runs
        // per target main table instead of one per bill.
        for(CtBFRowId rowId : targetBillRowIds)
        {
            //下游单据主表标识
            Long tMainTableId = rowId.getMainTableId();
            //下游单据标识
            Long tBillId = rowId.getBillId();

            // Grouping into sets drops a target bill that several source bills point to, so it is
            // read only once.
            getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
        }

        //返回的分录级追溯数据
        List<CtBFRow> allEntryRows = new ArrayList<>();
        // For each target main table, this reads the upstream entry rows of those target bills.
        // Many of them may link back to other sources.
        for(Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet())
        {
            //下游单据主表标识
            Long tMainTableId = entry.getKey();
            //下游单据标识
            Long[] tBillIds = entry.getValue().toArray(new Long[0]);

            //查询下游分录级追溯的上游数据
            List<CtBFRow> bfRows = getEntryTrackReader().readUpEntryBFRows(tMainTableId, tBillIds);
            // A row is kept only if its source table equals srcTableId and its source entry id is
            // in srcEntryIds. When searchEntry is true, rows whose target table equals the target
            // main table are also dropped. Example: target main table 10 with table 10 is dropped;
            // with table 11 it is kept if the source matches.
            for(CtBFRow bfRow : bfRows)
            {
                //下游的单据追溯，有可能含上游的数据信息，这是需要过滤
                if (!(searchEntry && Long.compare(bfRow.getId().getMainTableId(), bfRow.getId().getTableId()) == 0) &&
                        Long.compare(srcTableId, bfRow.getSId().getTableId()) == 0 && srcEntryIds.contains(bfRow.getSId().getEntryId()))
                {
                    // The result may hold several rows per target entry when it links to several
                    // of the requested source entries.
                    allEntryRows.add(bfRow);
                }
            }

        }

        return allEntryRows;

    }

    /**
     *   单据追溯数据见树读取操作， 跟据来源单据标识集合读取所有下游的关联数据
     *
     * @param sTenantCode   主租户标识
     * @param sAccountId    主账户标识
     * @param srcMainTableId  主表标识
     * @param srcBillIds    来源单据标识
     * @return   返回所有下游单据的行数据
     */
    protected List<CtBFRow> readFullDownBillBFRows(String sTenantCode, String sAccountId, Long srcMainTableId, Long[] srcBillIds)
    {
        //单据追溯到下游
        List<CtBFRow> rows = readDownBillBFRows(sTenantCode, sAccountId, srcMainTableId, srcBillIds);
        //所有的下游单据记录，返回值
        List<CtBFRow> allRows = new ArrayList<>(rows);


        //存储全部下游单据标识
        Map<Long, Set<Long>> allTgtBillIds = new HashMap<>();
        //存储下一级的下游单据标识
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();

        // The source bills are seeded as already seen, so a chain that leads back to a source bill
        // does not query it again.
        for(Long billId : srcBillIds)
        {
            getEntryTrackReader().addToMap(allTgtBillIds, srcMainTableId, billId);
        }

        // Example: the loop runs at most 100 times. On the 101st pass count is 100, the check
        // fails, and the loop stops.
        int count = 0;
        // The rows list is both the current level and, after refilling, the next level. The loop
        // ends once a level returns no rows.
        while(!rows.isEmpty())
        {
            //避免死循环， 最多查询100次， 顶多100级追溯
            if(count++ >= 100)
                break;

            // Only target bills not seen before are queued for the next level. This is what stops
            // cycles.
            for(CtBFRow row : rows)
            {
                Long tMainTableId = row.getId().getMainTableId();
                Long tBillId = row.getId().getBillId();

                if(getEntryTrackReader().addToMap(allTgtBillIds, tMainTableId, tBillId))
                    getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
            }
            // The current level is cleared before refilling, so each pass reads only the rows of
            // newly found bills.
            rows.clear();

            // One query per target main table, using that table's newly found bills as the next
            // sources.
            for(Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet())
            {

                Long tMainTableId = entry.getKey();
                Long[] tBillIds = entry.getValue().toArray(new Long[0]);
                //读取所有下游单据的数据
                rows.addAll(readDownBillBFRows(sTenantCode, sAccountId, tMainTableId, tBillIds));
            }
            //所有下游关联数据集合
            if(CollectionUtils.isNotEmpty(rows)) {
                allRows.addAll(rows);
            }
            // The queue is cleared so the next pass fills it only with bills first seen in that
            // pass.
            tgtBillIds.clear();
        }

        // The result holds the first-level rows followed by each deeper level in order.
        return allRows;
    }

    /**
     * 读取下游分录级追溯数据， 主表追溯源单的单据对应的分录和下游分录的单据级追溯数据， 获取分录级追溯数据
     *
     * @param srcMainTableId      主表标识
     * @param srcBillIds           主表对应的单据标识
     * @param onlyDirtLink         是否仅查第一级数据标识
     * @return    返回下游分录对应的追溯数据
     */
    protected List<CtBFRow> readFullDownEntryBFRows(Long srcMainTableId, Long[] srcBillIds, boolean onlyDirtLink)
    {

        //获取下游单据追溯数据
        List<CtBFRowId> targetBillRowIds = readDownBillBFRowIds(srcMainTableId, srcBillIds);
        //下游单据主表标识与单据标识数据
        Map<Long, Set<Long>> allTgtBillIds = new HashMap<>();
        // allTgtBillIds keeps every target bill seen, and that set decides which bills get entry
        // reads at the end. tgtBillIds holds only the bills still to expand.
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();

        //获取下游单据
        for(CtBFRowId rowId : targetBillRowIds)
        {
            //下游单据主表标识
            Long tMainTableId = rowId.getMainTableId();
            //下游单据标识
            Long tBillId = rowId.getBillId();

            // Only the first sighting of a target bill is queued for expansion. Repeats are
            // ignored.
            if(getEntryTrackReader().addToMap(allTgtBillIds, tMainTableId, tBillId))
                getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
        }

        //不是仅查一级追溯数据时，继续向下追溯
        if(!onlyDirtLink)
        {
            // This bill-level walk uses the same 100-round cap as readFullDownBillBFRows.
            int count = 0;
            // Each pass expands only the bills found in the previous pass. The loop ends when a
            // pass finds nothing new.
            while(tgtBillIds.size() > 0)
            {
                //避免死循环， 最多查询100次， 顶多100级追溯
                if(count++ >= 100)
                    break;

                // The next level is collected for all main tables before the queue is cleared and
                // refilled.
                List<CtBFRowId> allBillRowIds = new ArrayList<>();
                for(Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet())
                {
                    //获取上一级单据标识
                    Long sMainTableId = entry.getKey();
                    Long[] sBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
                    List<CtBFRowId> billRowIds = readDownBillBFRowIds(sMainTableId, sBillIds);
                    allBillRowIds.addAll(billRowIds);
                }
                // The queue is cleared only after every entry of the map has been iterated, so the
                // map is never changed during that iteration.
                tgtBillIds.clear();

                //获取下游单据
                for(CtBFRowId billRowId : allBillRowIds)
                {
                    //下游单据主表标识
                    Long tMainTableId = billRowId.getMainTableId();
                    //下游单据标识
                    Long tBillId = billRowId.getBillId();

                    // A bill first found at this level is queued. A bill reached again through
                    // another path or a cycle is skipped.
                    if(getEntryTrackReader().addToMap(allTgtBillIds, tMainTableId, tBillId))
                        getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
                }
            }
        }

        // Entry rows are read once per main table over all collected bills, whether onlyDirtLink
        // stopped at the first level or not.
        List<CtBFRow> allEntryRows = new ArrayList<>();
        // Unlike readDownEntryBFRows, no filter on the source entry is applied here, so every
        // upstream entry row of the collected bills is returned.
        for(Map.Entry<Long, Set<Long>> entry : allTgtBillIds.entrySet())
        {
            //下游单据主表标识
            Long tMainTableId = entry.getKey();
            //下游单据标识
            Long[] tBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);

            //查询下游分录级追溯的上游数据
            List<CtBFRow> entryRows = getEntryTrackReader().readUpEntryBFRows(tMainTableId, tBillIds);
            allEntryRows.addAll(entryRows);
        }

        return allEntryRows;
    }

    /**
     * 读取下游分录级追溯数据， 主表追溯源单的单据对应的分录和下游分录的单据级追溯数据， 获取分录级追溯数据
     *
     * @param  srcMainTableId    主表标识
     * @param  srcEntryTableId   分录表标识
     * @param  srcBillIds        主表对应的单据标识
     * @param  srcEntryIds       分录对应的分录标识
     * @param onlyDirtLink      是否仅查询对应的一级分录数据
     * @param searchEntry       是否明细查询
     * @return  返回分录级别追溯数据
     */
    protected List<CtBFRow> readFullDownEntryBFRows(Long srcMainTableId, Long srcEntryTableId, Long[] srcBillIds, Set<Long> srcEntryIds, boolean onlyDirtLink, boolean searchEntry)
    {
        // The first level uses the entry-filtered read, so only rows that link to the given source
        // entries start the walk.
        List<CtBFRow> allEntryRows = new ArrayList<>();
        List<CtBFRow> targetBFRows = readDownEntryBFRows(srcMainTableId, srcEntryTableId, srcBillIds, srcEntryIds, searchEntry);
        allEntryRows.addAll(targetBFRows);

        // With onlyDirtLink set, only the first level is returned and no seen-id maps are built.
        if(onlyDirtLink)
            return allEntryRows;

        //所有分录追溯标识集合
        Map<Long, Set<CtBFRowId>> allTargetRowIds = new HashMap<>();
        // These maps are keyed by target entry table and hold full row ids, so the walk tracks
        // individual entries rather than whole bills.
        Map<Long, Set<CtBFRowId>> targetRowIds = new HashMap<>();

        //获取下游单据
        for(CtBFRow bfRow : targetBFRows)
        {
            // Rows are grouped by the target row's table id, and that table becomes the source
            // entry table at the next level.
            Long tTableId = bfRow.getId().getTableId();

            // A target row id is queued only the first time it appears in the all-ids map.
            if(getEntryTrackReader().addToMap(allTargetRowIds, tTableId, bfRow.getId()))
                getEntryTrackReader().addToMap(targetRowIds, tTableId, bfRow.getId());
        }


        // Like the other walks, this one stops after 100 rounds even if new rows keep appearing.
        int count = 0;
        while(targetRowIds.size() > 0)
        {
            //避免死循环， 最多查询100次， 顶多100级追溯
            if(count++ >= 100)
                break;

            // Collects this level's rows so that after every table is queried they can be checked
            // against the seen map and queued.
            List<CtBFRow> list = new ArrayList<>();
            for(Map.Entry<Long, Set<CtBFRowId>> entry : targetRowIds.entrySet())
            {
                //分录表标识
                Long tTableId = entry.getKey();
                //主表标识
                // The main table id is taken from the first row id in the group. This assumes
                // every row under one entry table has the same main table.
                Long tMainTableId = entry.getValue().iterator().next().getMainTableId();
                //获取单据标识
                Set<Long> tBillIds = new HashSet<>(entry.getValue().size());
                Set<Long> tEntryIds = new HashSet<>(entry.getValue().size());
                for(CtBFRowId rowId : entry.getValue())
                {
                    tBillIds.add(rowId.getBillId());
                    tEntryIds.add(rowId.getEntryId());
                }

                // Target bills and entries become the next sources. Because of the entry filter,
                // only rows that link back to these exact entries are followed.
                targetBFRows = readDownEntryBFRows(tMainTableId, tTableId, tBillIds.toArray(new Long[0]), tEntryIds, searchEntry);
                allEntryRows.addAll(targetBFRows);
                list.addAll(targetBFRows);
            }

            // The queue is cleared only after every table of this level has been queried.
            targetRowIds.clear();
            // Only row ids not seen before are queued. The loop ends when a level produces nothing
            // new.
            for(CtBFRow bfRow : list)
            {
                //分录表标识
                Long tTableId = bfRow.getId().getTableId();

                if(getEntryTrackReader().addToMap(allTargetRowIds, tTableId, bfRow.getId()))
                    getEntryTrackReader().addToMap(targetRowIds, tTableId, bfRow.getId());
            }

        }
        // The result holds the first-level rows followed by the rows of each deeper level,
        // possibly repeated when a row is reached through more than one path.
        return allEntryRows;

    }

}
