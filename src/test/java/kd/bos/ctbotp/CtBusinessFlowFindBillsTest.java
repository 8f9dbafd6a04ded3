/*
 * Tests the bill-finding and push-check methods of CtBusinessFlowDataService on the chain a:1 ->
 * b:10 -> c:100 built by CtBusinessFlowEntryTrackingTest.chain. The bill finders return entity
 * keys mapped to sets of bill ids. The dirt finders return each requested bill id mapped to its
 * link rows. The tests also cover a target bill deleted from its table, a loop, a chain of 101
 * links that runs into the 100-round limit, null ids, and isPush with and without entry keys.
 */
package kd.bos.ctbotp;

import static kd.bos.ctbotp.CtBusinessFlowEntryTrackingTest.ids;
import static kd.bos.ctbotp.CtBusinessFlowEntryTrackingTest.pairs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.ctbotp.runtime.CtBFRow;

class CtBusinessFlowFindBillsTest {

    private final CtBusinessFlowDataService service = new CtBusinessFlowDataService();

    @BeforeEach
    void setUp() {
        TestDb.reset();
        CtBusinessFlowEntryTrackingTest.chain();
    }

    @Test
    void findsTheBillsLinkedAlongTheChain() {
        // From b:10, findLinkBills gives both neighbours, a:1 above and c:100 below. These string
        // checks also depend on the map's iteration order.
        assertEquals("{a=[1], c=[100]}", service.findLinkBills("b", ids(10L)).toString());
        assertEquals("{b=[10], a=[1]}", service.findSourceBills("c", ids(100L)).toString());
        assertEquals("{b=[10], c=[100]}", service.findTargetBills("a", ids(1L)).toString());
        // pairs prints entry ids, and a bill-level row shows its bill id in that slot, hence
        // "1>10".
        Map<Long, List<CtBFRow>> dirtTargets = service.findDirtTargetBills("a", ids(1L));
        assertEquals("[1]", dirtTargets.keySet().toString());
        assertEquals("1>10", pairs(dirtTargets.get(1L)));
        Map<Long, List<CtBFRow>> dirtSources = service.findDirtSourceBills("c", ids(100L));
        assertEquals("[100]", dirtSources.keySet().toString());
        // The dirt sources come back as entry rows, while the dirt targets above came back as a
        // bill row.
        assertEquals("101>1001 102>1002", pairs(dirtSources.get(100L)));
    }

    @Test
    void findDirtTargetBillsKeepsOnlyLinksFromTheGivenBills() {
        // Adds a:2 -> c:100, a link that must not show up under b:10.
        TestDb.billLink(1000, 2, 3000, 100);
        Map<Long, List<CtBFRow>> dirtTargets = service.findDirtTargetBills("b", ids(10L));
        assertEquals("[10]", dirtTargets.keySet().toString());
        assertEquals("10>100", pairs(dirtTargets.get(10L)));
    }

    @Test
    void findTargetBillsDropsABillDeletedFromItsTable() {
        // With c:100 gone from t_c, findTargetBills leaves out c even though the link rows to it
        // remain.
        TestDb.sql("DELETE FROM t_c WHERE fid = 100");
        assertEquals("{b=[10]}", service.findTargetBills("a", ids(1L)).toString());
    }

    @Test
    void cycleEndsAndGivesEachBillOnce() {
        CtBusinessFlowEntryTrackingTest.cycle();
        // The TreeMap sorts the keys so the check does not depend on map order; the loop adds no
        // repeated bills.
        assertEquals("{a=[1], b=[10], c=[100]}", new TreeMap<>(service.findSourceBills("c", ids(100L))).toString());
        assertEquals("{b=[10], c=[100]}", service.findTargetBills("a", ids(1L)).toString());
    }

    @Test
    void sourceWalkStopsAfterHundredRounds() {
        TestDb.entity("x", 9000);
        for (long i = 1; i <= 101; i++) {
            // Builds x:1 -> x:2 -> ... -> x:102, all within entity x.
            TestDb.billLink(9000, i, 9000, i + 1);
        }
        // x:102 has 101 bills above it; round 100 reaches x:2
        Set<Long> found = service.findSourceBills("x", ids(102L)).get("x");
        // Exactly 100 ids come back: x:101 down to x:2, with the starting bill x:102 not counted.
        assertEquals(100, found.size());
        assertFalse(found.contains(1L));
    }

    @Test
    void nullIdsGiveEmptyResults() {
        assertTrue(service.findSourceBills("c", null).isEmpty());
        assertTrue(service.findTargetBills("a", null).isEmpty());
        assertTrue(service.findDirtSourceBills("c", null).isEmpty());
    }

    @Test
    void isPushTellsABillOrEntryPushedOn() {
        assertTrue(service.isPush("a", 1L));
        // With entry key "e", the id 11 is read as an entry id.
        assertTrue(service.isPush("a", "e", 11L));
        assertTrue(service.isPush("a", "e", 1L, 12L));
        // without an entry key the id is a bill id
        assertTrue(service.isPush("a", "", 1L));
    }

    @Test
    void isPushFalseWithoutADownstreamLinkOfItsOwn() {
        assertFalse(service.isPush("c", 100L));
        assertFalse(service.isPush("c", "e", 1001L));
        assertFalse(service.isPush("c", "e", 100L, 1001L));
        // entry 13 of a:1 has no link while its bill was pushed on
        assertFalse(service.isPush("a", "e", 1L, 13L));
    }
}
