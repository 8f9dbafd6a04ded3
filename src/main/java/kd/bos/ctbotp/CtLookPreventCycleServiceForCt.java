/*
 * Keeps callers of a repeated up and down link lookup from querying the same bill ids twice, which
 * would otherwise let a cyclic link chain loop forever. Seen ids live in a caller-owned list of
 * CtLookTenantNodeData, grouped by tenant and account, with one CtLookNodeData per CtBFTable; the
 * string-keyed variant uses a map instead. Each public method builds a CtBFTable for its input,
 * passes the ids through addNodeData, and then rewrites or prunes the input in place so that only
 * unseen ids remain. The same list must be passed to every step of one lookup for the record to
 * accumulate.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.apiparam.CtEntityEntryInfo;
import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.link.CtLookNodeData;
import kd.bos.entity.ctbotp.link.CtLookTenantNodeData;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.runtime.CtBillEntryInfo;
import kd.bos.entity.ctbotp.runtime.CtTenantAccount;
import kd.bos.exception.KDBizException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CtLookPreventCycleServiceForCt {

    /**
     * 循环向下查找删除已经查询过的分录
     * @param ctEntryLkDownQueryArgs
     * @param allNodeData
     */
    public static void ctDownEntryRemoveAlreadyLook(CtEntryLkDownQueryArgs ctEntryLkDownQueryArgs, List<CtLookTenantNodeData> allNodeData) {
        // Reads the s-prefixed tenant, account, main entity key and bill ids from the args, and
        // overwrites the bill ids in place with only the unseen ones, so the list comes back empty
        // when every id was already recorded.
        List<Long> billIds = ctEntryLkDownQueryArgs.getsBillIds();
        CtBFTable ctBFTable = new CtBFTable(ctEntryLkDownQueryArgs.getsTenantCode(),ctEntryLkDownQueryArgs.getsAccountId(),ctEntryLkDownQueryArgs.getsMainEntityKey());
        Set<Long> preIdSet =addNodeData(allNodeData, ctBFTable, new HashSet<>(billIds));
        ctEntryLkDownQueryArgs.setsBillIds(new ArrayList<>(preIdSet));
    }

    /**
     * 循环向上查找删除已经查询过的分录
     * @param ctEntryLkUpQueryArgs
     * @param allNodeData
     */
    public static void ctEntryRemoveAlreadyLook(CtEntryLkUpQueryArgs ctEntryLkUpQueryArgs, List<CtLookTenantNodeData> allNodeData) {

        // Mirrors the downward variant but reads and rewrites the t-prefixed fields of the upward
        // args.
        CtBFTable ctBFTable = new CtBFTable(ctEntryLkUpQueryArgs.gettTenantCode(),ctEntryLkUpQueryArgs.gettAccountId(),ctEntryLkUpQueryArgs.gettMainEntityKey());
        List<Long> billIds = ctEntryLkUpQueryArgs.gettBillIds();
        Set<Long> preIdSet = addNodeData(allNodeData, ctBFTable, new HashSet<>(billIds));
        ctEntryLkUpQueryArgs.settBillIds(new ArrayList<>(preIdSet));
    }

    /**
     * 当前租户递归向上查找删除已经查询过的分录
     * @param currTenantBillIdMap
     * @param allNodeData
     */
    public static void entryRemoveAlreadyLook(Map<String, Map<String, CtBillEntryInfo>> currTenantBillIdMap, Map<String,Set<Long>> allNodeData) {
        // A null or empty map has nothing to filter, and allNodeData is left untouched.
        if(MapUtils.isEmpty(currTenantBillIdMap)) {
            return ;
        }
        Iterator<Map.Entry<String, Map<String, CtBillEntryInfo>>> iterator = currTenantBillIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, CtBillEntryInfo>> entry = iterator.next();
            String mainEntityKey = entry.getKey();
            Map<String, CtBillEntryInfo> ctBillEntryInfoMap = entry.getValue();
            Iterator<Map.Entry<String, CtBillEntryInfo>> entryIterator = ctBillEntryInfoMap.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, CtBillEntryInfo> entryInfoEntry = entryIterator.next();
                // The first entry seen for a main entity key records its ids and removes nothing.
                // A later entry under a key already recorded loses every id in that set, and the
                // ids it keeps join the record. For example, a record K:{1,2} and entry ids [2,3]
                // leave [3], and the record becomes K:{1,2,3}.
                if(allNodeData.containsKey(mainEntityKey)) {
                    Set<Long> ids = allNodeData.get(mainEntityKey);
                    CtBillEntryInfo ctBillEntryInfo = entryInfoEntry.getValue();
                    // Removal goes through the iterator of the entry's own id collection, so
                    // getBillIds must return a modifiable collection or the remove call throws
                    // UnsupportedOperationException.
                    Iterator<Long> longIterator = ctBillEntryInfo.getBillIds().iterator();
                    while (longIterator.hasNext()){
                        Long id = longIterator.next();
                        if(ids.contains(id)) {
                            longIterator.remove();
                        }
                    }
                    ids.addAll(ctBillEntryInfo.getBillIds());
                }else {
                    allNodeData.put(mainEntityKey, new HashSet<>(entryInfoEntry.getValue().getBillIds()));
                }
                // Entries whose ids were all removed are dropped from the inner map, so the caller
                // does not query them again.
                if(CollectionUtils.isEmpty(entryInfoEntry.getValue().getBillIds())) {
                    entryIterator.remove();
                }
            }
        }
    }

    /**
     * 递归查询时删除已经查询过的分录，并将实体节点数据放入 allNodeData
     * @param tenantCode
     * @param accountId
     * @param ctEntityEntryInfoList
     * @param allNodeData
     */
    public static void ctEntryRemoveAlreadyLook(String tenantCode, String accountId, List<CtEntityEntryInfo> ctEntityEntryInfoList, List<CtLookTenantNodeData> allNodeData) {
        if (CollectionUtils.isEmpty(ctEntityEntryInfoList)) {
            return;
        }
        Iterator<CtEntityEntryInfo> iterator = ctEntityEntryInfoList.iterator();
        while (iterator.hasNext()){
            CtEntityEntryInfo  ctEntityEntryInfo = iterator.next();
            // All entities share the given tenant and account, and each one gets its own table key
            // from its main entity key.
            CtBFTable ctBFTable = new CtBFTable(tenantCode, accountId, ctEntityEntryInfo.getMainEntityKey());
            Set<Long> preIdSet = addNodeData(allNodeData, ctBFTable, new HashSet<>(ctEntityEntryInfo.getBillIds()));
            // An entity whose ids were all seen is removed from the caller's list, which therefore
            // must be modifiable. Otherwise its ids are replaced with only the new ones.
            if(CollectionUtils.isEmpty(preIdSet)) {
                iterator.remove();
                continue;
            }
            ctEntityEntryInfo.setBillIds(new ArrayList<>(preIdSet));
        }
    }

    /**
     * 向已查询节点数据中添加单据分录，返回此前未查询过的单据id
     *
     * @param ctLookTenantNodeDataList
     * @param ctBFTable
     * @param billIds
     */
    public static Set<Long> addNodeData(List<CtLookTenantNodeData> ctLookTenantNodeDataList, CtBFTable ctBFTable, Set<Long> billIds) {
        Set<Long> preDownIdSet = new HashSet<>(16);

        // Groups are chosen by the current request's tenant and account, not by the tenant code
        // inside ctBFTable; that code only tells tables apart within the chosen group.
        CtTenantAccount ctTenantAccount = new CtTenantAccount(RequestContext.get().getTenantId(),RequestContext.get().getAccountId());
        // A null list is rejected because a new group may have to be appended to it.
        if (ctLookTenantNodeDataList == null) {
            throw new KDBizException("ctLookTenantNodeDataList is null");
        }
        CtLookTenantNodeData ctLookTenantNodeData = null;
        for (CtLookTenantNodeData tenantNodeData : ctLookTenantNodeDataList) {
            String tenantId = tenantNodeData.getCtTenantAccount().getTenantId();
            String accountId = tenantNodeData.getCtTenantAccount().getAccountId();
            if (tenantId.equals(ctTenantAccount.getTenantId()) && accountId.equals(ctTenantAccount.getAccountId())) {
                ctLookTenantNodeData = tenantNodeData;
                break;
            }
        }
        // The first call for this tenant and account appends an empty group, so later calls find
        // it.
        if (ctLookTenantNodeData == null) {
            ctLookTenantNodeData = new CtLookTenantNodeData();
            ctLookTenantNodeData.setCtTenantAccount(ctTenantAccount);
            ctLookTenantNodeData.setAllNodeData(new ArrayList<>());
            ctLookTenantNodeDataList.add(ctLookTenantNodeData);
        }
        List<CtLookNodeData> ctLookNodeDataList = ctLookTenantNodeData.getAllNodeData();
        // When the group has no nodes yet, there is nothing to compare against, and every id is
        // returned as new.
        if (CollectionUtils.isEmpty(ctLookNodeDataList)) {
            ctLookNodeDataList = new ArrayList<>(16);
            ctLookTenantNodeData.setAllNodeData(ctLookNodeDataList);
            CtLookNodeData ctLookNodeData = new CtLookNodeData();
            ctLookNodeData.setCtBFTable(ctBFTable);
            // The caller's set is stored as the record itself and grows later by reference, which
            // is why every caller here passes a fresh HashSet copy.
            ctLookNodeData.setBillIds(billIds);
            ctLookNodeDataList.add(ctLookNodeData);
            preDownIdSet.addAll(billIds);
        } else {
            // Tables are matched with CtBFTable.equals, and the first match wins.
            CtLookNodeData ctLookNodeData = ctLookNodeDataList.stream().filter(nodeData -> nodeData.getCtBFTable().equals(ctBFTable)).findFirst().orElse(null);
            if (ctLookNodeData == null) {
                CtLookNodeData newLookNodeData = new CtLookNodeData();
                newLookNodeData.setCtBFTable(ctBFTable);
                newLookNodeData.setBillIds(billIds);
                ctLookNodeDataList.add(newLookNodeData);
                preDownIdSet.addAll(billIds);
            } else {
                Set<Long> idSet = ctLookNodeData.getBillIds();
                for (Long id : billIds) {
                    // Set.add returns true only for an id not yet recorded. For example, a record
                    // {1,2} and billIds {2,3} become the record {1,2,3}, and {3} is returned.
                    if (idSet.add(id)) {
                        preDownIdSet.add(id);
                    }
                }
            }
        }
        return preDownIdSet;
    }


}
