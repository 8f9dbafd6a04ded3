/*
 * Applies the same skip-already-seen filtering for lookups within one tenant, but keeps the record
 * in a flat caller-owned map, keyed either by CtBFTable or by a main entity key string, with no
 * per-tenant grouping. The public methods run each input set through the matching private
 * addNodeData overload, which adds the ids to the shared map and collects those that were new.
 * Callers then either prune their own map in place or receive a fresh map of new ids.
 */
package kd.bos.ctbotp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ctbotp.runtime.CtBFEntryTable;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.runtime.CtBillEntryInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class CtLookPreventCycleServiceForCurr {


    /**
     * 删除已经查询过的单据分录，全部查询过的分录项从 map 中移除
     * @param ctBillEntryInfoMap
     * @param allNodeData
     */
    public static void ctEntryRemoveAlreadyLook(Map<CtBFEntryTable, CtBillEntryInfo> ctBillEntryInfoMap, Map<CtBFTable, Set<Long>> allNodeData) {
        if(MapUtils.isEmpty(ctBillEntryInfoMap)) {
            return;
        }
        Iterator<Map.Entry<CtBFEntryTable, CtBillEntryInfo>> iterator = ctBillEntryInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CtBFEntryTable, CtBillEntryInfo> entry = iterator.next();
            Set<Long> preIdSet = new HashSet<>(16);
            // The record key is built from only the entry key's tenant, account and main entity
            // key, so entries that share these three values share one record.
            CtBFTable ctBFTable = new CtBFTable(entry.getKey().getTenantId(),entry.getKey().getAccountId(),entry.getKey().getMainEntityKey());
            addNodeData(allNodeData, ctBFTable, new HashSet<>(entry.getValue().getBillIds()), preIdSet);
            // Entries with no new ids are removed from the caller's map; the rest keep only their
            // new ids.
            if(CollectionUtils.isEmpty(preIdSet)) {
                iterator.remove();
                continue;
            }
            entry.getValue().setBillIds(new ArrayList<>(preIdSet));
        }
    }


    /**
     * @description: 向上穿透递归查询 去掉查询过的单据分录数据
     * @param ctBFTableListMap
     * @param allNodeData
     * @return: java.util.Map<kd.bos.entity.ctbotp.runtime.CtBFTable,java.util.Set<java.lang.Long>>
     */
    public static Map<CtBFTable, Set<Long>> ctRemoveAlreadyLook(Map<CtBFTable, Set<Long>> ctBFTableListMap, Map<CtBFTable, Set<Long>> allNodeData) {
        // Returns a new map that holds only tables with at least one unseen id; the input map and
        // its sets are read but not modified.
        Map<CtBFTable, Set<Long>> preLookData = new HashMap<>(16);
        for (Map.Entry<CtBFTable, Set<Long>> entry : ctBFTableListMap.entrySet()) {
            Set<Long> preIdSet = new HashSet<>(16);
            CtBFTable ctBFTable = entry.getKey();
            Set<Long> ids = entry.getValue();
            addNodeData(allNodeData, ctBFTable, ids, preIdSet);
            if (CollectionUtils.isNotEmpty(preIdSet)) {
                preLookData.put(ctBFTable, preIdSet);
            }
        }
        return preLookData;
    }



    private static void addNodeData(Map<CtBFTable, Set<Long>> allNodeData, CtBFTable ctBFTable, Set<Long> billIds, Set<Long> preDownIdSet) {
        Set<Long> idSet = new HashSet<>(16);
        // An existing record is extended in place; otherwise a fresh set is filled.
        if(allNodeData.containsKey(ctBFTable)) {
            idSet = allNodeData.get(ctBFTable);
        }
        for (Long id : billIds) {
            if (idSet.add(id)) {
                preDownIdSet.add(id);
            }
        }
        // An empty set is never stored, so a table passed with no ids leaves no key behind. For
        // example, with no record and billIds {5,6}, T maps to {5,6}, and both ids are reported as
        // new.
        if (CollectionUtils.isNotEmpty(idSet)) {
            allNodeData.put(ctBFTable, idSet);
        }
    }



    /**
     * @description: 向上穿透递归查询 去掉查询过的单据分录数据
     * @param ctBFTableListMap
     * @param allNodeData
     * @return: java.util.Map<java.lang.String,java.util.Set<java.lang.Long>>
     */
    public static Map<String, Set<Long>> removeAlreadyLook(Map<String, Set<Long>> ctBFTableListMap, Map<String, Set<Long>> allNodeData) {
        // Same as ctRemoveAlreadyLook, but tables are keyed only by main entity key string.
        Map<String, Set<Long>> preLookData = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : ctBFTableListMap.entrySet()) {
            Set<Long> preIdSet = new HashSet<>(16);
            String table = entry.getKey();
            Set<Long> ids = entry.getValue();
            addNodeData(allNodeData, table, ids, preIdSet);
            if (CollectionUtils.isNotEmpty(preIdSet)) {
                preLookData.put(table, preIdSet);
            }
        }
        return preLookData;
    }

    /**
     * Same rule as the CtBFTable overload: ids are added to the record for the key, the newly
     * added ones are copied into preDownIdSet, and an empty record is not stored.
     */
    private static void addNodeData(Map<String, Set<Long>> allNodeData, String mainEntityKey, Set<Long> billIds, Set<Long> preDownIdSet) {
        Set<Long> idSet = new HashSet<>(16);
        if(allNodeData.containsKey(mainEntityKey)) {
            idSet = allNodeData.get(mainEntityKey);
        }
        for (Long id : billIds) {
            if (idSet.add(id)) {
                preDownIdSet.add(id);
            }
        }
        if (CollectionUtils.isNotEmpty(idSet)) {
            allNodeData.put(mainEntityKey, idSet);
        }
    }

}
