/*
 * Tests entry-level tracking in CtBusinessFlowDataService on a three-bill chain a:1 -> b:10 ->
 * c:100 whose entries are linked along two parallel lines. pairs lists source>target entry ids and
 * tree prints nested node ids, so each assertion compares a single string. The tests cover walks
 * up and down from a bill or an entry, flags that stop after one hop, track bills only, or drop
 * head-level links, a loop from c back to b, and null id arrays. chain, cycle, ids and pairs are
 * static so that CtBusinessFlowFindBillsTest can reuse them.
 */
package kd.bos.ctbotp;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

class CtBusinessFlowEntryTrackingTest {

    /**
     * Option variable names; option() sets each one it is given to "true".
     */
    private static final String DIRT = "botp_track_only_dirt_link";
    private static final String BILL = "botp_track_only_bill_link";
    private static final String SEARCH = "botp_track_search_entry";

    private final CtBusinessFlowDataService service = new CtBusinessFlowDataService();

    /** Bills a:1 -> b:10 -> c:100 (main tables 1000, 2000, 3000), entries 11 -> 101 -> 1001 and 12 -> 102 -> 1002. */
    static void chain() {
        // Entity a uses main table 1000 and entry "e" in table 1001, which matches the +1 rule
        // that link() relies on.
        TestDb.entity("a", 1000, "e", 1001);
        TestDb.entity("b", 2000, "e", 2001);
        TestDb.entity("c", 3000, "e", 3001);
        TestDb.bills("a", 1);
        TestDb.bills("b", 10);
        TestDb.bills("c", 100);
        // Bill-level links sit beside the entry links; bill-only tracking reads these.
        TestDb.billLink(1000, 1, 2000, 10);
        TestDb.billLink(2000, 10, 3000, 100);
        link(1000, 1, 11, 2000, 10, 101);
        link(1000, 1, 12, 2000, 10, 102);
        link(2000, 10, 101, 3000, 100, 1001);
        link(2000, 10, 102, 3000, 100, 1002);
    }

    /** Loops b:10 and c:100 below a:1: c:100 -> b:10, entries 1001 -> 101 and 1002 -> 102. */
    static void cycle() {
        TestDb.billLink(3000, 100, 2000, 10);
        link(3000, 100, 1001, 2000, 10, 101);
        link(3000, 100, 1002, 2000, 10, 102);
    }

    /** An entry-to-entry link; an entity's entry table id is its main table id + 1. */
    static void link(long sMain, long sBill, long sId, long tMain, long tBill, long tId) {
        // For example, link(1000, 1, 11, 2000, 10, 101) links entry 11 of table 1001 in a:1 to
        // entry 101 of table 2001 in b:10.
        TestDb.entryLink(sMain, sBill, sMain + 1, sId, tMain, tBill, tMain + 1, tId);
    }

    static Long[] ids(Long... ids) {
        return ids;
    }

    static OperateOption option(String... flags) {
        OperateOption option = OperateOption.create();
        for (String flag : flags) {
            // Any flag not named here stays unset on the option.
            option.setVariableValue(flag, "true");
        }
        return option;
    }

    /** Links as sorted "source>target" entry ids, repeats kept. */
    static String pairs(List<CtBFRow> rows) {
        // Sorted and then joined by spaces, as in "101>1001 11>101"; a repeated link shows up
        // twice.
        return rows.stream().map(r -> r.getSId().getEntryId() + ">" + r.getId().getEntryId()).sorted().collect(joining(" "));
    }

    /** Nodes as sorted "id(linked ids)" trees: up nodes with their sources, down nodes with their targets. */
    static String tree(Collection<?> nodes) {
        // Recurses into the linked nodes, and a leaf prints only its id. For example,
        // "1001(101(11))" is 1001 with source 101, which in turn has source 11.
        return nodes.stream().map(n -> {
            boolean up = n instanceof CtBFRowLinkUpNode;
            CtBFRowId id = up ? ((CtBFRowLinkUpNode) n).getRowId() : ((CtBFRowLinkDownNode) n).getRowId();
            // Up nodes are printed with their sources and down nodes with their targets, so one
            // helper renders both directions.
            String linked = tree(up ? ((CtBFRowLinkUpNode) n).getSNodes().values() : ((CtBFRowLinkDownNode) n).getTNodes().values());
            return id.getEntryId() + (linked.isEmpty() ? "" : "(" + linked + ")");
        }).sorted().collect(joining(" "));
    }

    @BeforeEach
    void setUp() {
        TestDb.reset();
        chain();
    }

    @Test
    void upstreamTrackingFollowsTheEntryChain() {
        // Walking up from bill c:100 with no option gives two full chains, one for each entry
        // line.
        assertEquals("1001(101(11)) 1002(102(12))", tree(service.loadLinkUpNodes("c", ids(100L), null)));
        // Restricting the walk to entry 1001 keeps only that entry's line.
        assertEquals("1001(101(11))", tree(service.loadLinkUpNodes("c", "e", ids(100L), ids(1001L), null)));
        // This overload takes entry ids without bill ids.
        assertEquals("1002(102(12))", tree(service.loadLinkUpNodes("c", "e", ids(1002L))));
        // Dirt returns a single hop: 1001 with its direct source 101 and nothing above it.
        assertEquals("1001(101)", tree(service.loadDirtLinkUpNodes("c", "e", ids(1001L))));
        assertEquals("101>1001 102>1002 11>101 12>102", pairs(service.loadSourceRowIds("c", ids(100L), null)));
        assertEquals("101>1001 11>101", pairs(service.loadSourceRowIds("c", "e", ids(100L), ids(1001L), null)));
        // above the entry's own link, the list overload walks whole bills (b:10, then a:1)
        assertEquals("102>1002 11>101 12>102", pairs(service.loadSourceRowIds("c", "e", ids(1002L))));
    }

    @Test
    void downstreamTrackingFollowsTheEntryChain() {
        assertEquals("11(101(1001)) 12(102(1002))", tree(service.loadLinkDownNodes("a", ids(1L), null)));
        assertEquals("11(101(1001))", tree(service.loadLinkDownNodes("a", "e", ids(1L), ids(11L), null)));
        assertEquals("12(102(1002))", tree(service.loadLinkDownNodes("a", "e", ids(12L))));
        assertEquals("11(101)", tree(service.loadDirtLinkDownNodes("a", "e", ids(11L))));
        // Starting from bill a:1 returns every link along both lines.
        assertEquals("101>1001 102>1002 11>101 12>102", pairs(service.loadTargetRowIds("a", ids(1L), null)));
        assertEquals("101>1001 11>101", pairs(service.loadTargetRowIds("a", "e", ids(1L), ids(11L), null)));
        // Unlike the upstream list overload, the downstream one started from entry 12 stays on
        // entry 12's line.
        assertEquals("102>1002 12>102", pairs(service.loadTargetRowIds("a", "e", ids(12L))));
    }

    @Test
    void onlyDirtLinkStopsAfterOneHop() {
        // With DIRT, each walk stops at the direct sources or targets.
        assertEquals("1001(101) 1002(102)", tree(service.loadLinkUpNodes("c", ids(100L), option(DIRT))));
        assertEquals("1001(101)", tree(service.loadLinkUpNodes("c", "e", ids(100L), ids(1001L), option(DIRT))));
        assertEquals("101>1001 102>1002", pairs(service.loadSourceRowIds("c", ids(100L), option(DIRT))));
        assertEquals("101>1001", pairs(service.loadSourceRowIds("c", "e", ids(100L), ids(1001L), option(DIRT))));
        assertEquals("11(101) 12(102)", tree(service.loadLinkDownNodes("a", ids(1L), option(DIRT))));
        assertEquals("11>101", pairs(service.loadTargetRowIds("a", "e", ids(1L), ids(11L), option(DIRT))));
    }

    @Test
    void onlyBillLinkTracksBillsNotEntries() {
        // With BILL, the tree holds bill ids: c:100 above b:10 above a:1.
        assertEquals("100(10(1))", tree(service.loadLinkUpNodes("c", ids(100L), option(BILL))));
        assertEquals("100(10)", tree(service.loadLinkUpNodes("c", ids(100L), option(BILL, DIRT))));
        assertEquals("1(10(100))", tree(service.loadLinkDownNodes("a", ids(1L), option(BILL))));
        assertEquals("1(10)", tree(service.loadLinkDownNodes("a", ids(1L), option(BILL, DIRT))));
    }

    @Test
    void searchEntryDropsLinksWhoseFarEndIsABillHead() {
        // Adds a link from the head of b:10, written with main table 2000 as its table and 10 as
        // its entry, to entry 1001. It also adds a link from entry 11 to that head.
        TestDb.entryLink(2000, 10, 2000, 10, 3000, 100, 3001, 1001);
        TestDb.entryLink(1000, 1, 1001, 11, 2000, 10, 2000, 10);
        // the head of b:10 shows as entry 10
        assertEquals("1001(10(11) 101(11))", tree(service.loadLinkUpNodes("c", "e", ids(100L), ids(1001L), null)));
        // SEARCH drops the head-level link and keeps only the entry path.
        assertEquals("1001(101(11))", tree(service.loadLinkUpNodes("c", "e", ids(100L), ids(1001L), option(SEARCH))));
        assertEquals("11(10(1001) 101(1001))", tree(service.loadLinkDownNodes("a", "e", ids(1L), ids(11L), null)));
        assertEquals("11(101(1001))", tree(service.loadLinkDownNodes("a", "e", ids(1L), ids(11L), option(SEARCH))));
    }

    @Test
    void cycleEndsAndGivesEachLinkOnce() {
        cycle();
        // After cycle() there are six distinct links, and each is listed once even though the walk
        // loops.
        String all = "1001>101 1002>102 101>1001 102>1002 11>101 12>102";
        assertEquals(all, pairs(service.loadSourceRowIds("c", ids(100L), null)));
        assertEquals(all, pairs(service.loadTargetRowIds("a", ids(1L), null)));
        // entered from a:11, the entry walk reads each link of the loop once
        assertEquals("1001>101 101>1001 11>101", pairs(service.loadTargetRowIds("a", "e", ids(1L), ids(11L), null)));
        // The trees leave out the link that returns to a row already on the path, so 101 under
        // 1001 shows only 11.
        assertEquals("1001(101(11)) 1002(102(12))", tree(service.loadLinkUpNodes("c", ids(100L), null)));
        assertEquals("1001(101(11))", tree(service.loadLinkUpNodes("c", "e", ids(100L), ids(1001L), null)));
        assertEquals("11(101(1001))", tree(service.loadLinkDownNodes("a", "e", ids(1L), ids(11L), null)));
    }

    @Test
    void nullIdsGiveEmptyResults() {
        // A null id array gives an empty result rather than an exception, for each overload listed
        // here.
        assertTrue(service.loadLinkUpNodes("c", "e", null, null, null).isEmpty());
        // The cast selects the Long[] overload, since a bare null would match more than one.
        assertTrue(service.loadSourceRowIds("c", (Long[]) null, null).isEmpty());
        assertTrue(service.loadLinkDownNodes("a", (Long[]) null, null).isEmpty());
        assertTrue(service.loadLinkDownNodes("a", "e", null, null, null).isEmpty());
        assertTrue(service.loadLinkDownNodes("a", "e", null).isEmpty());
        assertTrue(service.loadDirtLinkDownNodes("a", "e", null).isEmpty());
        assertTrue(service.loadTargetRowIds("a", "e", null, null, null).isEmpty());
    }
}
