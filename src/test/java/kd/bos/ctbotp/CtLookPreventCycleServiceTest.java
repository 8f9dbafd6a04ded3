/*
 * Checks the services that keep a link lookup from revisiting ids. Each call removes from its
 * input the ids already recorded for the same table or key, then records the rest, so a second
 * round over the same ids yields only new ones. The current-tenant service keeps its records in a
 * map keyed by table or by string. The cross-tenant service keeps them in a list of node data
 * grouped by the request's tenant and account. Both drop from the caller's collections any entry
 * or entity left with no new id.
 */
package kd.bos.ctbotp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.apiparam.CtEntityEntryInfo;
import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.link.CtLookTenantNodeData;
import kd.bos.entity.ctbotp.runtime.CtBFEntryTable;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.runtime.CtBillEntryInfo;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CtLookPreventCycleServiceTest {

    /**
     * The two tables share the main entity key but differ in tenant and account, so records for
     * one never hide ids of the other.
     */
    private static final CtBFTable T = new CtBFTable("t1", "a1", "k");
    private static final CtBFTable U = new CtBFTable("t2", "a2", "k");

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * A null second key makes a one-entry map, so inputs and expected values share one helper.
     */
    private static <K> Map<K, Set<Long>> map(K k1, Set<Long> v1, K k2, Set<Long> v2) {
        Map<K, Set<Long>> m = new HashMap<>();
        m.put(k1, v1);
        if (k2 != null) {
            m.put(k2, v2);
        }
        return m;
    }

    private static CtBillEntryInfo info(Long... ids) {
        CtBillEntryInfo info = new CtBillEntryInfo();
        // The ids go into an ArrayList, which can shrink if the service removes ids from it in
        // place.
        info.setBillIds(new ArrayList<>(Arrays.asList(ids)));
        return info;
    }

    @Test
    void currentTenantSkipsIdsSeenInEarlierRounds() {
        Map<CtBFTable, Set<Long>> seen = new HashMap<>();
        // Nothing is recorded yet, so every id comes back and all of them are recorded.
        assertEquals(map(T, ids(1L, 2L), null, null), CtLookPreventCycleServiceForCurr.ctRemoveAlreadyLook(map(T, ids(1L, 2L), null, null), seen));
        // 2 was recorded for T in the first round and is removed; U is a different table, so its 2
        // is new.
        assertEquals(map(T, ids(3L), U, ids(2L)), CtLookPreventCycleServiceForCurr.ctRemoveAlreadyLook(map(T, ids(2L, 3L), U, ids(2L)), seen));
        assertEquals(map(T, ids(1L, 2L, 3L), U, ids(2L)), seen);

        Map<String, Set<Long>> seenByKey = new HashMap<>();
        CtLookPreventCycleServiceForCurr.removeAlreadyLook(map("k", ids(1L), null, null), seenByKey);
        // m brings no ids and gets no entry in the result; k loses the 1 recorded before.
        assertEquals(map("k", ids(5L), null, null), CtLookPreventCycleServiceForCurr.removeAlreadyLook(map("k", ids(1L, 5L), "m", ids()), seenByKey));
        assertEquals(map("k", ids(1L, 5L), null, null), seenByKey);
    }

    // Entries sharing tenant, account and main entity share one record; an entry left with no
    // new id is removed from the caller's map.
    @Test
    void currentTenantEntryMapDropsEntriesWithNothingNew() {
        CtBFEntryTable e1 = new CtBFEntryTable();
        e1.setTenantId("t1");
        e1.setAccountId("a1");
        e1.setMainEntityKey("k");
        CtBFEntryTable e2 = new CtBFEntryTable();
        e2.setTenantId("t1");
        e2.setAccountId("a1");
        e2.setMainEntityKey("k");
        Map<CtBFEntryTable, CtBillEntryInfo> entries = new LinkedHashMap<>();
        // e1 and e2 share tenant t1, account a1 and key k, so both are checked against the record
        // for T; the LinkedHashMap makes e1 go first.
        entries.put(e1, info(1L, 2L));
        entries.put(e2, info(2L));
        Map<CtBFTable, Set<Long>> seen = map(T, ids(1L), null, null);
        // e1 loses the already recorded 1 and records 2. e2 then holds only 2, which is now
        // recorded, so e2 is removed from the map.
        CtLookPreventCycleServiceForCurr.ctEntryRemoveAlreadyLook(entries, seen);
        assertEquals(Arrays.asList(e1), new ArrayList<>(entries.keySet()));
        assertEquals(Arrays.asList(2L), entries.get(e1).getBillIds());
        assertEquals(map(T, ids(1L, 2L), null, null), seen);
    }

    @Test
    void crossTenantArgsKeepOnlyUnseenIds() {
        List<CtLookTenantNodeData> seen = new ArrayList<>();
        CtEntryLkDownQueryArgs down = new CtEntryLkDownQueryArgs();
        down.setsTenantCode("t2");
        down.setsAccountId("a2");
        down.setsMainEntityKey("k");
        down.setsBillIds(Arrays.asList(1L, 2L));
        // The downward args are checked on their source side; nothing is recorded yet, so both
        // bills stay and are recorded for table U.
        CtLookPreventCycleServiceForCt.ctDownEntryRemoveAlreadyLook(down, seen);
        assertEquals(ids(1L, 2L), new HashSet<>(down.getsBillIds()));

        CtEntryLkUpQueryArgs up = new CtEntryLkUpQueryArgs();
        up.settTenantCode("t2");
        up.settAccountId("a2");
        up.settMainEntityKey("k");
        up.settBillIds(Arrays.asList(2L, 3L));
        // The upward args are checked on their target side, which is the same table U, so the 2
        // recorded by the downward call is removed and only 3 is left.
        CtLookPreventCycleServiceForCt.ctEntryRemoveAlreadyLook(up, seen);
        assertEquals(Arrays.asList(3L), up.gettBillIds());
        // Both calls ran under request tenant t1 and account a1, so they share one group holding
        // one table record with all three ids.
        assertEquals(1, seen.size());
        assertEquals(U, seen.get(0).getAllNodeData().get(0).getCtBFTable());
        assertEquals(ids(1L, 2L, 3L), seen.get(0).getAllNodeData().get(0).getBillIds());
    }

    @Test
    void crossTenantEntityListDropsEntitiesWithNothingNew() {
        List<CtLookTenantNodeData> seen = new ArrayList<>();
        // Bill 5 is recorded in advance for entity m, so m has nothing new in the first round.
        CtLookPreventCycleServiceForCt.addNodeData(seen, new CtBFTable("t2", "a2", "m"), ids(5L));
        CtEntityEntryInfo k = new CtEntityEntryInfo();
        k.setMainEntityKey("k");
        k.setBillIds(Arrays.asList(1L, 2L));
        CtEntityEntryInfo m = new CtEntityEntryInfo();
        m.setMainEntityKey("m");
        m.setBillIds(Arrays.asList(5L));
        List<CtEntityEntryInfo> infos = new ArrayList<>(Arrays.asList(k, m));
        // Each info's table is built from the given tenant and account plus its own key. m is
        // emptied and removed from the list, while k keeps both ids and records them.
        CtLookPreventCycleServiceForCt.ctEntryRemoveAlreadyLook("t2", "a2", infos, seen);
        assertEquals(Arrays.asList(k), infos);
        assertEquals(ids(1L, 2L), new HashSet<>(k.getBillIds()));
        k.setBillIds(Arrays.asList(2L, 3L));
        // In k's second round, 2 is already recorded and 3 is new.
        CtLookPreventCycleServiceForCt.ctEntryRemoveAlreadyLook("t2", "a2", infos, seen);
        assertEquals(Arrays.asList(3L), k.getBillIds());
    }

    // The first entry of a key records its ids; later entries lose the recorded ids and record the rest.
    @Test
    void entryMapByKeyRemovesRecordedIdsAndEmptiedEntries() {
        Map<String, CtBillEntryInfo> entries = new LinkedHashMap<>();
        entries.put("e1", info(1L, 2L));
        entries.put("e2", info(2L, 3L));
        entries.put("e3", info(1L));
        Map<String, Map<String, CtBillEntryInfo>> byKey = new HashMap<>();
        byKey.put("k", entries);
        Map<String, Set<Long>> seen = new HashMap<>();
        // e1 keeps 1 and 2 and records them, e2 loses 2 and keeps 3, and e3 held only 1, so it is
        // removed.
        CtLookPreventCycleServiceForCt.entryRemoveAlreadyLook(byKey, seen);
        assertEquals(Arrays.asList("e1", "e2"), new ArrayList<>(entries.keySet()));
        assertEquals(Arrays.asList(1L, 2L), entries.get("e1").getBillIds());
        assertEquals(Arrays.asList(3L), entries.get("e2").getBillIds());
        assertEquals(map("k", ids(1L, 2L, 3L), null, null), seen);
    }

    // Records are grouped by the request's tenant and account, not by the table's tenant.
    @Test
    void addNodeDataGroupsByRequestTenantAndRejectsNullList() {
        assertThrows(KDBizException.class, () -> CtLookPreventCycleServiceForCt.addNodeData(null, T, ids(1L)));
        List<CtLookTenantNodeData> seen = new ArrayList<>();
        assertEquals(ids(1L, 2L), CtLookPreventCycleServiceForCt.addNodeData(seen, T, ids(1L, 2L)));
        // 2 was recorded by the previous call, so only 3 is returned as new.
        assertEquals(ids(3L), CtLookPreventCycleServiceForCt.addNodeData(seen, T, ids(2L, 3L)));
        // Changing the request tenant starts a second group, so the same table's ids 2 and 3 are
        // new again there.
        RequestContext.get().setTenantId("t9");
        assertEquals(ids(2L, 3L), CtLookPreventCycleServiceForCt.addNodeData(seen, T, ids(2L, 3L)));
        assertEquals(2, seen.size());
        assertEquals("t9", seen.get(1).getCtTenantAccount().getTenantId());
    }
}
