/*
 * Tests the cross-tenant bill tracking methods of CtBusinessFlowDataService against TestDb. Before
 * each test the database is reset and seeded with entities A, B and C on main tables 100, 200 and
 * 300, and B and C are registered with ctTracker. Each test adds cross-tenant links, routes and
 * local bill links, then compares the returned rows. The rows are rendered as sorted
 * "source>target" strings, each end written as tenant, main table and bill id. The tests cover
 * upstream and downstream walks, one-hop dirt lookups, node maps, and walks that meet a cycle.
 */
package kd.bos.ctbotp;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class CtBusinessFlowBillTrackingTest {

    /**
     * The service keeps nothing between tests; all data lives in TestDb, which setUp resets.
     */
    private final CtBusinessFlowDataService service = new CtBusinessFlowDataService();

    @BeforeEach
    void setUp() {
        TestDb.reset();
        TestDb.entity("A", 100);
        TestDb.entity("B", 200);
        TestDb.entity("C", 300);
        // Only B and C get ctTracker entries; A gets none.
        TestDb.ctTracker("B");
        TestDb.ctTracker("C");
    }

    private static String end(CtBFRowId i) {
        // For example, tenant t1, main table 200 and bill 10 render as "t1.200.10".
        return i.getTenantId() + "." + i.getMainTableId() + "." + i.getBillId();
    }

    private static List<String> rows(List<CtBFRow> rows) {
        // Sorting makes each check independent of the order in which the service returns rows.
        // Duplicates are kept, so a row returned twice fails an equality check.
        return rows.stream().map(r -> end(r.getSId()) + ">" + end(r.getId())).sorted().collect(Collectors.toList());
    }

    /**
     * Varargs wrapper, so a call can read ids(10L) where the service takes a Long array.
     */
    private static Long[] ids(Long... ids) {
        return ids;
    }

    @Test
    void tracksBillsUpstream() {
        // A cross-tenant link from A:1 in tenant t2 to B:10 in t1. The next two lines add the
        // local links C:5 -> B:10 and A:7 -> C:5.
        TestDb.ctLink("B", "t2", "a2", "A", 100, 1, "t1", "a1", "B", 200, 10, "1");
        TestDb.billLink(300, 5, 200, 10);
        TestDb.billLink(100, 7, 300, 5);
        // loadBillLinkUp follows local links only: from B:10 it reaches C:5 and then A:7, and the
        // t2 link never appears.
        assertEquals(asList("t1.100.7>t1.300.5", "t1.300.5>t1.200.10"),
                rows(service.loadBillLinkUp("t1", "a1", "B", ids(10L), false)));
        // one hop of cross-tenant links, stamped with the given tenant, then local rows
        assertEquals(asList("t1.100.1>t1.200.10", "t1.300.5>t1.200.10"),
                rows(service.loadBillLinkUpRows("t1", "a1", "B", ids(10L), true)));
        // The Ct variant returns both kinds of row. Here the cross-tenant row keeps its own tenant
        // t2, unlike the row from loadBillLinkUpRows above.
        assertEquals(asList("t1.100.7>t1.300.5", "t1.300.5>t1.200.10", "t2.100.1>t1.200.10"),
                rows(service.loadCtBillLinkUpRows("t1", "a1", "B", ids(10L), false)));
        // Only the direct sources of B:10 come back, local C:5 and cross-tenant A:1, with no step
        // on to A:7.
        assertEquals(asList("t1.300.5>t1.200.10", "t2.100.1>t1.200.10"),
                rows(service.loadCtBillLinkUpDirt("t1", "a1", "B", ids(10L))));
        Map<Long, CtBFRowLinkUpNode> nodes = service.loadBillLinkUpNodes("t1", "a1", "B", ids(10L), false);
        // The map is keyed by the requested bill id, and its source nodes hold only the local
        // source C:5.
        assertEquals(singletonList(10L), asList(nodes.keySet().toArray()));
        assertEquals(singletonList(5L), nodes.get(10L).getSNodes().keySet().stream().map(CtBFRowId::getBillId)
                .collect(Collectors.toList()));
    }

    @Test
    void tracksBillsDownstream() {
        // Route A:1 -> B:10 inside t1. The two ctLinks below join A:1 to B:10 and A:2 to B:20,
        // with last arguments "1" and "0".
        TestDb.route("t1", "a1", "A", 1, "t1", "a1", "B", 10);
        TestDb.ctLink("B", "t1", "a1", "A", 100, 1, "t1", "a1", "B", 200, 10, "1");
        TestDb.ctLink("B", "t1", "a1", "A", 100, 2, "t1", "a1", "B", 200, 20, "0");
        TestDb.billLink(100, 1, 300, 5);
        TestDb.billLink(100, 2, 300, 6);
        TestDb.billLink(300, 5, 200, 30);
        TestDb.billLink(100, 3, 300, 7);
        TestDb.billLink(200, 10, 300, 8);
        List<String> all = asList("t1.100.1>t1.200.10", "t1.100.1>t1.300.5", "t1.100.2>t1.200.20",
                "t1.100.2>t1.300.6", "t1.200.10>t1.300.8");
        // With true, only A:1's local target C:5 comes back, not the cross-tenant B:10 or C:8
        // below it.
        assertEquals(singletonList("t1.100.1>t1.300.5"), rows(service.loadBillLinkDown("t1", "a1", "A", ids(1L), true)));
        // Returns just the cross-tenant links of the given bills, one per bill, for both link flag
        // values.
        assertEquals(asList("t1.100.1>t1.200.10", "t1.100.2>t1.200.20"),
                rows(service.getTenantDirtBillLkDown("t1", "a1", "A", asList(1L, 2L))));
        // regression: bill 1's local rows were lost (tested B's key, stored under A's), and the
        // target B:10 was never read locally
        assertEquals(all, rows(service.loadBillLinkDownRows("t1", "a1", "A", ids(1L, 2L), true)));
        // regression: the links' target ids stood in for the requested bills, so a bill without
        // cross-tenant links lost its local rows
        assertEquals(singletonList("t1.100.3>t1.300.7"), rows(service.loadBillLinkDownRows("t1", "a1", "A", ids(3L), true)));
        // With false the walk also reaches B:30 from C:5, a row that the true-flag results above
        // leave out.
        assertEquals(asList("t1.100.1>t1.200.10", "t1.100.1>t1.300.5", "t1.100.2>t1.200.20", "t1.100.2>t1.300.6",
                "t1.200.10>t1.300.8", "t1.300.5>t1.200.30"), rows(service.loadCtBillLinkDownRows("t1", "a1", "A", ids(1L, 2L), false)));
        // The dirt variant with true yields the same rows as loadBillLinkDownRows with true.
        assertEquals(all, rows(service.loadCtBillLinkDownDirt("t1", "a1", "A", ids(1L, 2L), true)));
        // regression: it returned nothing (empty tenant/account given to the builder)
        Map<Long, CtBFRowLinkDownNode> nodes = service.loadBillLinkDownNodes("t1", "a1", "A", ids(1L, 2L, 3L), false);
        // Each requested bill gets a key, including bill 3, which has no cross-tenant link.
        assertEquals(asList(1L, 2L, 3L), nodes.keySet().stream().sorted().collect(Collectors.toList()));
        // A:1's target nodes mix local C:5 and cross-tenant B:10.
        assertEquals(asList(5L, 10L), nodes.get(1L).getTNodes().keySet().stream().map(CtBFRowId::getBillId).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    @Timeout(10)
    void crossTenantWalksEndOnCycles() {
        // B:10 -> C:5 across, C:5 -> B:10 locally; C:6 -> B:11 across, B:11 -> C:6 locally
        TestDb.route("t1", "a1", "B", 10, "t1", "a1", "C", 5);
        TestDb.route("t1", "a1", "C", 6, "t1", "a1", "B", 11);
        TestDb.ctLink("C", "t1", "a1", "B", 200, 10, "t1", "a1", "C", 300, 5, "0");
        TestDb.ctLink("B", "t1", "a1", "C", 300, 6, "t1", "a1", "B", 200, 11, "0");
        TestDb.billLink(300, 5, 200, 10);
        TestDb.billLink(200, 11, 300, 6);
        // each row once: both seen-bill guards of each walk hold
        List<String> cycles = asList("t1.200.10>t1.300.5", "t1.200.11>t1.300.6", "t1.300.5>t1.200.10",
                "t1.300.6>t1.200.11");
        // The timeout fails the test if either walk keeps circling instead of ending.
        assertEquals(cycles, rows(service.loadCtBillLinkUpRows("t1", "a1", "B", ids(10L, 11L), false)));
        assertEquals(cycles, rows(service.loadCtBillLinkDownRows("t1", "a1", "B", ids(10L, 11L), false)));
    }

    @Test
    @Timeout(10)
    void dirtDownWalkEndsOnCycle() {
        // B:15 -> C:22 across, C:22 -> B:15 locally; no seen filter, so the 100-round bound ends it
        TestDb.route("t1", "a1", "B", 15, "t1", "a1", "C", 22);
        // One cross-tenant link and one local link close a loop between B:15 and C:22.
        TestDb.ctLink("C", "t1", "a1", "B", 200, 15, "t1", "a1", "C", 300, 22, "0");
        TestDb.billLink(300, 22, 200, 15);
        // distinct() is applied because the walk may repeat rows before its round bound stops it,
        // so only the set of rows is compared.
        assertEquals(asList("t1.200.15>t1.300.22", "t1.300.22>t1.200.15"), rows(service
                .loadCtBillLinkDownDirt("t1", "a1", "B", ids(15L), true)).stream().distinct().collect(Collectors.toList()));
    }
}
