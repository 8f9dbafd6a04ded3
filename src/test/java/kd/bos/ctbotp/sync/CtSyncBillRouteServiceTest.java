/*
 * Checks that CtSyncBillRouteService finds sync routes between bill tables, forward from source
 * bills and back from target bills, against route rows that TestDb seeds before each test. Results
 * are turned into tenant/account/entity strings so they can be compared as text. The tests cover
 * grouping by table, one route per table pair, the distinct bill ids held by each route, and what
 * comes back for empty or unmatched id lists.
 */
package kd.bos.ctbotp.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ctbotp.TestDb;
import kd.bos.entity.ctbotp.runtime.CtBFTable;
import kd.bos.entity.ctbotp.sync.SyncRoute;

class CtSyncBillRouteServiceTest {

    /**
     * Empty id list; most service methods return null for it.
     */
    private static final List<Long> NONE = Collections.emptyList();

    @BeforeEach
    void setUp() {
        // Clears earlier rows so that each test sees only the six routes below.
        TestDb.reset();
        // Arguments are source tenant, account, entity and bill id, then the target's.
        TestDb.route("t1", "a1", "so", 1, "t2", "a2", "po", 10);
        TestDb.route("t1", "a1", "so", 1, "t2", "a2", "po", 11);
        TestDb.route("t1", "a1", "so", 2, "t2", "a2", "po", 12);
        // Target bill 10 is reached again, this time from source 2, so target ids must be
        // de-duplicated.
        TestDb.route("t1", "a1", "so", 2, "t2", "a2", "po", 10);
        TestDb.route("t1", "a1", "so", 2, "t3", "a3", "inv", 20);
        // Its source tenant t9 differs, so lookups scoped to t1 leave bill 3 out.
        TestDb.route("t9", "a1", "so", 3, "t2", "a2", "po", 13);
    }

    private static String table(CtBFTable t) {
        return t.getTenantId() + "/" + t.getAccountId() + "/" + t.getMainEntityKey();
    }

    private static List<String> tables(Collection<CtBFTable> set) {
        return set.stream().map(CtSyncBillRouteServiceTest::table).sorted().collect(Collectors.toList());
    }

    /**
     * A TreeMap fixes the key order; each id list keeps the order the service returned.
     */
    private static String grouped(Map<CtBFTable, List<Long>> map) {
        Map<String, List<Long>> sorted = new TreeMap<>();
        map.forEach((t, ids) -> sorted.put(table(t), ids));
        return sorted.toString();
    }

    /**
     * The list order is kept, so the assertions also check the order of the routes.
     */
    private static List<String> routes(List<SyncRoute> list) {
        return list.stream().map(r -> r.getStenantCode() + "/" + r.getsAccountId() + "/" + r.getsEntityKey() + ">"
                + r.getTtenantCode() + "/" + r.gettAccountId() + "/" + r.gettEntityKey()).collect(Collectors.toList());
    }

    @Test
    void pushRoutesOfSourceBills() {
        List<Long> ids = Arrays.asList(1L, 2L, 3L);
        // Bill 3 belongs to t9, so only ids 1 and 2 are grouped under t1's target tables.
        assertEquals("{t2/a2/po=[1, 2], t3/a3/inv=[2]}", grouped(CtSyncBillRouteService.getSyncBillRouteDown("t1", "a1", "so", ids)));
        assertEquals(Arrays.asList("t1/a1/so>t2/a2/po", "t1/a1/so>t3/a3/inv"),
                routes(CtSyncBillRouteService.getSyncRouteDown("t1", "a1", "so", ids)));
        // Lookups by id alone ignore the source tenant, so bill 3 adds the t9 route.
        assertEquals(Arrays.asList("t1/a1/so>t2/a2/po", "t9/a1/so>t2/a2/po"),
                routes(CtSyncBillRouteService.getSyncRouteDownByIds(Arrays.asList(1L, 3L))));
        assertEquals(Arrays.asList("t2/a2/po", "t3/a3/inv"), tables(CtSyncBillRouteService.getSyncBillRouteDownByIds(ids)));
        // one instance per route, holding its distinct source and target ids
        Map<String, String> billRoutes = new TreeMap<>();
        CtSyncBillRouteService.getSyncBillRouteDownWithBillIds("t1", "a1", "so", ids).forEach(r -> billRoutes.put(
                r.gettTenantCode() + "/" + r.gettAccountId() + "/" + r.gettEntityKey(), r.getsBillIds() + ">" + r.gettBillIds()));
        // Target 10 comes from bills 1 and 2 but appears once in [10, 11, 12].
        assertEquals("{t2/a2/po=[1, 2]>[10, 11, 12], t3/a3/inv=[2]>[20]}", billRoutes.toString());
    }

    @Test
    void writeBackRoutesOfTargetBills() {
        List<Long> ids = Arrays.asList(10L, 11L, 13L, 20L);
        // Bill 20 targets t3/a3/inv, not t2/a2/po, so it drops out.
        assertEquals("{t1/a1/so=[10, 11], t9/a1/so=[13]}", grouped(CtSyncBillRouteService.getSyncBillRouteUp("t2", "a2", "po", ids)));
        assertEquals(Arrays.asList("t1/a1/so>t2/a2/po", "t9/a1/so>t2/a2/po"),
                routes(CtSyncBillRouteService.getSyncRouteUp("t2", "a2", "po", ids)));
        assertEquals(Arrays.asList("t1/a1/so>t2/a2/po", "t1/a1/so>t3/a3/inv"),
                routes(CtSyncBillRouteService.getSyncRouteUpByIds(Arrays.asList(12L, 20L))));
        assertEquals(Arrays.asList("t1/a1/so", "t9/a1/so"), tables(CtSyncBillRouteService.getSyncBillRouteUpByIds(ids)));
    }

    @Test
    void noIdsGiveNullButEmptyListForBillRoutes() {
        // A null id list gives null, the same as an empty one.
        assertNull(CtSyncBillRouteService.getSyncBillRouteDown("t1", "a1", "so", null));
        assertNull(CtSyncBillRouteService.getSyncRouteDown("t1", "a1", "so", NONE));
        assertNull(CtSyncBillRouteService.getSyncRouteUp("t2", "a2", "po", NONE));
        assertNull(CtSyncBillRouteService.getSyncBillRouteUp("t2", "a2", "po", NONE));
        assertNull(CtSyncBillRouteService.getSyncBillRouteUpByIds(NONE));
        assertNull(CtSyncBillRouteService.getSyncRouteUpByIds(NONE));
        assertNull(CtSyncBillRouteService.getSyncBillRouteDownByIds(NONE));
        assertNull(CtSyncBillRouteService.getSyncRouteDownByIds(NONE));
        // This method alone gives an empty collection rather than null.
        assertTrue(CtSyncBillRouteService.getSyncBillRouteDownWithBillIds("t1", "a1", "so", NONE).isEmpty());
        // ids without a matching row give an empty result, not null
        assertTrue(CtSyncBillRouteService.getSyncBillRouteDown("t1", "a1", "so", Arrays.asList(99L)).isEmpty());
        // Bill 99 has no route row, so there is nothing to collect.
        assertTrue(CtSyncBillRouteService.getSyncBillRouteDownWithBillIds("t1", "a1", "so", Arrays.asList(99L)).isEmpty());
    }
}
