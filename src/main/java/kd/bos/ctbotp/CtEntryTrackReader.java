/*
 * Walks the trackers upstream from a set of target bills or entries, the upward twin of
 * CtBillTrackReader. Bill-level links come from the bill tracker, entry-level links from the entry
 * tracker, which holds both ends' main table, bill, entry table and entry. The direct reads query
 * the tracker rows by target and turn each into a CtBFRow (id = target, sId = source). The full
 * reads repeat them level by level with a map of every id already seen, at most 100 rounds. The
 * reader also serves the small lookups the business-flow service needs to go downstream: the bills
 * of some entries, the bills that still exist, and whether an entry link exists.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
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

/**
 *
 *   单据追溯“数据见树”读取操作类, 分录间与单据间的上游追溯
 *
 */
final class CtEntryTrackReader {

    /** 单据追溯表标识 */
    private static final String FORM_BOTP_BILLTRACKER = "botp_billtracker";

    /** 分录追溯表标识 */
    private static final String FORM_BOTP_ENTRYTRACKER = "botp_entrytracker";

    /** 分录追溯字段查询集合 */
    private static final String KEYS_ENTRYTRACKER = "smaintableid, sbillid, stableid, sid, tmaintableid, tbillid, ttableid, tid";

    /** 单据追溯字段查询集合 */
    private static final String KEYS_STABLEID_SBILLID_TTABLEID_TBILLID = "stableid, sbillid, ttableid, tbillid";

    //查询数据集的算法标识
    private static final String ALGO_KEY_READ_UP_ENTRY_BFROWS = "kd.bos.ctbotp.CtEntryTrackReader.readUpEntryBFRows";
    private static final String ALGO_KEY_READ_UP_BILL_BFROWS = "kd.bos.ctbotp.CtEntryTrackReader.readUpBillBFRows";
    private static final String ALGO_KEY_READ_BILLIDS = "kd.bos.ctbotp.CtEntryTrackReader.readBillIds";

    /**
     * Adds value to the set under key, creating the set on first use. Returns true only when the
     * value was not there yet, which is what the walks use to queue each id once.
     */
    public <T> boolean addToMap(Map<Long, Set<T>> map, Long key, T value)
    {
        return map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
    }

    public TableDefine loadTableDefine(String entityNumber, String entityKey)
    {
        return EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
    }

    /**
     *   读取单据所有分录的上游分录级追溯数据
     *
     * @param tMainTableId   目标单主表标识
     * @param tBillIds        目标单的单据标识
     * @return 返回目标在这些单据中的分录级追溯数据
     */
    public List<CtBFRow> readUpEntryBFRows(Long tMainTableId, Long[] tBillIds)
    {
        return readUpEntryBFRows(tMainTableId, null, tBillIds, null, false);
    }

    public List<CtBFRow> readUpEntryBFRows(String entityNumber, Long[] billIds)
    {
        return readUpEntryBFRows(loadTableDefine(entityNumber, entityNumber).getTableId(), billIds);
    }

    public List<CtBFRow> readUpEntryBFRows(String entityNumber, String entryKey, Long[] entryIds, boolean searchEntry)
    {
        return readUpEntryBFRows(entityNumber, entryKey, null, entryIds, searchEntry);
    }

    /**
     *   读取分录的上游分录级追溯数据
     *
     * @param entityNumber   目标单实体标识
     * @param entryKey       目标分录标识
     * @param billIds        目标分录所在单据标识，为空时不按单据过滤
     * @param entryIds       目标分录标识
     * @param searchEntry    是否明细查询，是则去掉来源为单据头的追溯数据
     */
    public List<CtBFRow> readUpEntryBFRows(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, boolean searchEntry)
    {
        if(entryIds == null || entryIds.length == 0)
            return new ArrayList<>();
        Long tMainTableId = loadTableDefine(entityNumber, entityNumber).getTableId();
        Long tTableId = loadTableDefine(entityNumber, entryKey).getTableId();
        Set<Long> tEntryIds = new HashSet<>();
        for(Long entryId : entryIds)
        {
            tEntryIds.add(entryId);
        }
        return readUpEntryBFRows(tMainTableId, tTableId, billIds, tEntryIds, searchEntry);
    }

    /**
     * Reads the entry tracker rows whose target lies in the given bills of the main table, and,
     * when a target table is given, only those whose target is one of the given entries of that
     * table. Bill ids may then be null; without a target table they are required.
     */
    private List<CtBFRow> readUpEntryBFRows(Long tMainTableId, Long tTableId, Long[] tBillIds, Set<Long> tEntryIds, boolean searchEntry)
    {
        boolean noBillIds = tBillIds == null || tBillIds.length == 0;
        if((tTableId == null && noBillIds) || (tTableId != null && tEntryIds.isEmpty()))
            return new ArrayList<>();

        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("tmaintableid", "=", tMainTableId));
        if(!noBillIds)
            qFilters.add(new QFilter("tbillid", "in", tBillIds));
        if(tTableId != null)
        {
            qFilters.add(new QFilter("ttableid", "=", tTableId));
            qFilters.add(new QFilter("tid", "in", tEntryIds));
        }
        List<CtBFRow> rows = new ArrayList<>();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        try(DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_UP_ENTRY_BFROWS, FORM_BOTP_ENTRYTRACKER,
                KEYS_ENTRYTRACKER, qFilters.toArray(new QFilter[0])))
        {
            while(ds.hasNext())
            {
                Row row = ds.next();
                //来源分录, 来源为单据头时主表与分录表标识相同
                CtBFRowId sRowId = new CtBFRowId(tenantId, accountId, row.getLong(0), row.getLong(1), row.getLong(2), row.getLong(3));
                // Mirror of CtBillTrackReader.readDownEntryBFRows: with searchEntry, links whose
                // source is a bill head are dropped.
                if(searchEntry && Long.compare(sRowId.getMainTableId(), sRowId.getTableId()) == 0)
                    continue;
                CtBFRowId rowId = new CtBFRowId(tenantId, accountId, row.getLong(4), row.getLong(5), row.getLong(6), row.getLong(7));
                CtBFRow bfRow = new CtBFRow();
                bfRow.setSId(sRowId);
                bfRow.setId(rowId);
                rows.add(bfRow);
            }
        }
        return rows;
    }

    /**
     * 读取分录及其所有上游分录的追溯数据, 逐级以来源分录作为下一级目标分录
     */
    public List<CtBFRow> readFullUpEntryBFRows(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, boolean searchEntry)
    {
        List<CtBFRow> sourceBFRows = readUpEntryBFRows(entityNumber, entryKey, billIds, entryIds, searchEntry);
        List<CtBFRow> allEntryRows = new ArrayList<>(sourceBFRows);

        //所有分录追溯标识集合, 按来源分录表分组
        Map<Long, Set<CtBFRowId>> allSourceRowIds = new HashMap<>();
        Map<Long, Set<CtBFRowId>> sourceRowIds = new HashMap<>();
        for(CtBFRow bfRow : sourceBFRows)
        {
            if(addToMap(allSourceRowIds, bfRow.getSId().getTableId(), bfRow.getSId()))
                addToMap(sourceRowIds, bfRow.getSId().getTableId(), bfRow.getSId());
        }

        int count = 0;
        while(sourceRowIds.size() > 0)
        {
            //避免死循环， 最多查询100次， 顶多100级追溯
            if(count++ >= 100)
                break;

            List<CtBFRow> list = new ArrayList<>();
            for(Map.Entry<Long, Set<CtBFRowId>> entry : sourceRowIds.entrySet())
            {
                // As in the downward walk, one entry table is taken to belong to one main table.
                Long sMainTableId = entry.getValue().iterator().next().getMainTableId();
                Set<Long> sBillIds = new HashSet<>();
                Set<Long> sEntryIds = new HashSet<>();
                for(CtBFRowId rowId : entry.getValue())
                {
                    sBillIds.add(rowId.getBillId());
                    sEntryIds.add(rowId.getEntryId());
                }
                list.addAll(readUpEntryBFRows(sMainTableId, entry.getKey(), sBillIds.toArray(new Long[0]), sEntryIds, searchEntry));
            }
            allEntryRows.addAll(list);

            sourceRowIds.clear();
            for(CtBFRow bfRow : list)
            {
                if(addToMap(allSourceRowIds, bfRow.getSId().getTableId(), bfRow.getSId()))
                    addToMap(sourceRowIds, bfRow.getSId().getTableId(), bfRow.getSId());
            }
        }
        return allEntryRows;
    }

    /**
     * 读取单据的上游分录级追溯数据, 非仅直接上游时包括所有上游单据的分录级追溯数据
     */
    public List<CtBFRow> readFullUpEntryBFRows(String entityNumber, Long[] billIds, boolean onlyDirtLink)
    {
        Long mainTableId = loadTableDefine(entityNumber, entityNumber).getTableId();
        //所有待读取分录追溯的单据, 首先是自己
        Map<Long, Set<Long>> allBillIds = new HashMap<>();
        Map<Long, Set<Long>> srcBillIds = new HashMap<>();
        for(Long billId : billIds)
        {
            if(addToMap(allBillIds, mainTableId, billId))
                addToMap(srcBillIds, mainTableId, billId);
        }

        int count = 0;
        while(!onlyDirtLink && srcBillIds.size() > 0)
        {
            //避免死循环， 最多查询100次， 顶多100级追溯
            if(count++ >= 100)
                break;

            // Bill links only, without entity names: just the source bills are needed here.
            List<CtBFRow> billRows = new ArrayList<>();
            for(Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet())
            {
                billRows.addAll(readUpBillBFRows(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),
                        entry.getKey(), entry.getValue().toArray(new Long[0]), false));
            }
            srcBillIds.clear();
            for(CtBFRow billRow : billRows)
            {
                if(addToMap(allBillIds, billRow.getSId().getMainTableId(), billRow.getSId().getBillId()))
                    addToMap(srcBillIds, billRow.getSId().getMainTableId(), billRow.getSId().getBillId());
            }
        }

        List<CtBFRow> allEntryRows = new ArrayList<>();
        for(Map.Entry<Long, Set<Long>> entry : allBillIds.entrySet())
        {
            allEntryRows.addAll(readUpEntryBFRows(entry.getKey(), entry.getValue().toArray(new Long[0])));
        }
        return allEntryRows;
    }

    /**
     *   读取单据已经关联上游单据的关系数据
     *
     * @param tTenantId       租户标识
     * @param tAccountId      账户标识
     * @param tMainTableId    目标单主表标识
     * @param tBillIds        目标单的单据标识
     * @return 返回上游单据关系数据, 两端均带主实体标识与名称
     */
    public Set<CtBFRow> readUpBillBFRows(String tTenantId, String tAccountId, Long tMainTableId, Long[] tBillIds)
    {
        return readUpBillBFRows(tTenantId, tAccountId, tMainTableId, tBillIds, true);
    }

    public Set<CtBFRow> readUpBillBFRows(String tTenantId, String tAccountId, String entityNumber, Long[] billIds)
    {
        return readUpBillBFRows(tTenantId, tAccountId, loadTableDefine(entityNumber, entityNumber).getTableId(), billIds);
    }

    private Set<CtBFRow> readUpBillBFRows(String tTenantId, String tAccountId, Long tMainTableId, Long[] tBillIds, boolean withEntityNames)
    {
        Set<CtBFRow> rows = new LinkedHashSet<>();
        if(tBillIds == null || tBillIds.length == 0)
            return rows;

        QFilter[] qFilters = new QFilter[] {new QFilter("ttableid", "=", tMainTableId), new QFilter("tbillid", "in", tBillIds)};
        try(DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_UP_BILL_BFROWS, FORM_BOTP_BILLTRACKER,
                KEYS_STABLEID_SBILLID_TTABLEID_TBILLID, qFilters))
        {
            while(ds.hasNext())
            {
                Row row = ds.next();
                CtBFRowId sRowId = new CtBFRowId(tTenantId, tAccountId, row.getLong(0), row.getLong(1), row.getLong(0), row.getLong(1));
                CtBFRowId rowId = new CtBFRowId(tTenantId, tAccountId, row.getLong(2), row.getLong(3), row.getLong(2), row.getLong(3));
                if(withEntityNames)
                {
                    setMainEntity(sRowId);
                    setMainEntity(rowId);
                }
                CtBFRow bfRow = new CtBFRow();
                bfRow.setSId(sRowId);
                bfRow.setId(rowId);
                rows.add(bfRow);
            }
        }
        return rows;
    }

    /**
     * Sets the main entity key and display name of a bill-level row id from its table definition,
     * as CtBillTrackReader.readDownBillBFRows does.
     */
    private static void setMainEntity(CtBFRowId rowId)
    {
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(rowId.getMainTableId());
        rowId.setMainEntityKey(tableDefine.getEntityNumber());
        rowId.setMainEntityName(EntityMetadataCache.getDataEntityType(tableDefine.getEntityNumber()).getDisplayName().getLocaleValue());
    }

    /**
     *   读取单据及其所有上游单据的关系数据
     */
    public Set<CtBFRow> readFullUpBillBFRows(String tTenantId, String tAccountId, String entityNumber, Long[] billIds)
    {
        Long mainTableId = loadTableDefine(entityNumber, entityNumber).getTableId();
        Set<CtBFRow> rows = readUpBillBFRows(tTenantId, tAccountId, mainTableId, billIds);
        Set<CtBFRow> allRows = new LinkedHashSet<>(rows);

        //存储全部上游单据标识, 起始单据视为已查询
        Map<Long, Set<Long>> allSrcBillIds = new HashMap<>();
        Map<Long, Set<Long>> srcBillIds = new HashMap<>();
        for(Long billId : billIds)
        {
            addToMap(allSrcBillIds, mainTableId, billId);
        }

        int count = 0;
        while(!rows.isEmpty())
        {
            //避免死循环， 最多查询100次， 顶多100级追溯
            if(count++ >= 100)
                break;

            for(CtBFRow row : rows)
            {
                if(addToMap(allSrcBillIds, row.getSId().getMainTableId(), row.getSId().getBillId()))
                    addToMap(srcBillIds, row.getSId().getMainTableId(), row.getSId().getBillId());
            }
            rows = new LinkedHashSet<>();
            for(Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet())
            {
                rows.addAll(readUpBillBFRows(tTenantId, tAccountId, entry.getKey(), entry.getValue().toArray(new Long[0])));
            }
            allRows.addAll(rows);
            srcBillIds.clear();
        }
        return allRows;
    }

    /**
     *   读取分录所在的单据标识, 取自分录追溯的来源端
     */
    public HashSet<Long> readBillIds(String entityNumber, String entryKey, Long[] entryIds)
    {
        HashSet<Long> billIds = new HashSet<>();
        if(entryIds == null || entryIds.length == 0)
            return billIds;
        QFilter[] qFilters = new QFilter[] {new QFilter("stableid", "=", loadTableDefine(entityNumber, entryKey).getTableId()),
                new QFilter("sid", "in", entryIds)};
        try(DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_BILLIDS, FORM_BOTP_ENTRYTRACKER, "sbillid", qFilters))
        {
            while(ds.hasNext())
            {
                billIds.add(ds.next().getLong(0));
            }
        }
        return billIds;
    }

    /**
     *   读取仍然存在的单据标识
     */
    public HashSet<Long> readExistsBillIds(String entityNumber, Long[] billIds)
    {
        HashSet<Long> existBillIds = new HashSet<>();
        if(billIds == null || billIds.length == 0)
            return existBillIds;
        try(DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_BILLIDS, entityNumber, "id",
                new QFilter[] {new QFilter("id", "in", billIds)}))
        {
            while(ds.hasNext())
            {
                existBillIds.add(ds.next().getLong(0));
            }
        }
        return existBillIds;
    }

    /**
     *   分录是否与这些单据存在分录级追溯数据
     *
     * @param entryTableId   分录表标识
     * @param entryId        分录标识
     * @param isSource       分录是否为来源端
     * @param mainTableId    另一端的主表标识
     * @param billIds        另一端的单据标识
     */
    public boolean isExistsEntryTracker(Long entryTableId, Long entryId, boolean isSource, Long mainTableId, Long[] billIds)
    {
        if(billIds == null || billIds.length == 0)
            return false;
        String me = isSource ? "s" : "t";
        String other = isSource ? "t" : "s";
        QFilter[] qFilters = new QFilter[] {new QFilter(me + "tableid", "=", entryTableId), new QFilter(me + "id", "=", entryId),
                new QFilter(other + "maintableid", "=", mainTableId), new QFilter(other + "billid", "in", billIds)};
        try(DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_UP_ENTRY_BFROWS, FORM_BOTP_ENTRYTRACKER, "sid", qFilters))
        {
            return ds.hasNext();
        }
    }
}
