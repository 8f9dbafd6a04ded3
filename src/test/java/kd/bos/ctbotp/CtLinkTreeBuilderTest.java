/*
 * Checks how link rows become upward and downward trees, at entry level and at bill level. Each
 * row pairs a target row id with its source row id. An upward tree is a target with its source
 * nodes, and a downward tree is a source with its target nodes. Helpers build ids whose account
 * follows the tenant and render each tree as entry ids with an optional sync model and sorted
 * children, so two trees compare as strings. The tests cover sourceless rows, sync-model
 * normalisation, foreign main tables and the choice between bills and entries.
 */
package kd.bos.ctbotp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CtLinkTreeBuilderTest {

    private final CtLinkTreeBuilder builder = new CtLinkTreeBuilder();

    @BeforeEach
    void setUp() {
        TestDb.reset();
        TestDb.entity("a", 100, "ae", 101);
        TestDb.entity("b", 200, "be", 201);
    }

    // Account follows tenant: t1/a1, t2/a2, t3/a3.
    private static CtBFRowId id(String t, long main, long bill, long table, long entry) {
        // Replacing the letter turns t1 into a1 and t2 into a2.
        return new CtBFRowId(t, t.replace('t', 'a'), main, bill, table, entry);
    }

    private static CtBFRowId bill(String t, long main, long bill, String model) {
        // A bill head is an id whose table and entry are its main table and bill, e.g. bill 2 of
        // main table 200 gives table 200, entry 2.
        CtBFRowId id = id(t, main, bill, main, bill);
        id.setSyncModel(model);
        return id;
    }

    private static CtBFRow row(CtBFRowId id, CtBFRowId sId) {
        CtBFRow row = new CtBFRow();
        row.setId(id);
        row.setSId(sId);
        return row;
    }

    // Renders a tree as entryId[:syncModel](children sorted).
    private static String key(CtBFRowId id) {
        return id.getEntryId() + (id.getSyncModel() == null ? "" : ":" + id.getSyncModel());
    }

    private static String ru(CtBFRowLinkUpNode n) {
        // Sorting the children removes any dependence on the order of the node maps.
        return key(n.getRowId()) + ups(n.getSNodes().values()).stream().collect(Collectors.joining(",", "(", ")"));
    }

    private static List<String> ups(Collection<CtBFRowLinkUpNode> nodes) {
        return nodes.stream().map(CtLinkTreeBuilderTest::ru).sorted().collect(Collectors.toList());
    }

    private static String rd(CtBFRowLinkDownNode n) {
        return key(n.getRowId()) + downs(n.getTNodes().values()).stream().collect(Collectors.joining(",", "(", ")"));
    }

    private static List<String> downs(Collection<CtBFRowLinkDownNode> nodes) {
        return nodes.stream().map(CtLinkTreeBuilderTest::rd).sorted().collect(Collectors.toList());
    }

    @Test
    void buildsUpAndDownTreesFromLinkRows() {
        // One entry link: entry 21 of bill 2 (table 201) comes from entry 11 of bill 1 (table
        // 101).
        List<CtBFRow> rows = Arrays.asList(row(id("t1", 200, 2, 201, 21), id("t1", 100, 1, 101, 11)));
        assertEquals(Arrays.asList("21(11())"), ups(builder.buildLinkUpNodes("t1", "a1", rows, 201L, new Long[] {21L})));
        // The dirt variant takes no tenant, table or id filter and still yields the same single
        // tree from the one row.
        assertEquals(Arrays.asList("21(11())"), ups(builder.buildDirtLinkUpNodes(rows)));
        assertEquals(Arrays.asList("11(21())"), downs(builder.buildLinkDownNodes("t1", "a1", "a", "ae", new Long[] {11L}, rows)));

        List<CtBFRow> bills = Arrays.asList(row(bill("t1", 200, 2, "0"), bill("t1", 100, 1, "0")));
        assertEquals("2:0(1:0())", ru(builder.buildBillLinkUpNodes("t1", "a1", "b", new Long[] {2L}, bills).get(2L)));
        assertEquals("1:0(2:0())", rd(builder.buildBillLinkDownNodes("t1", "a1", "a", new Long[] {1L}, bills).get(1L)));
    }

    // A row that is never a target borrows the upstream bills of its own bill.
    @Test
    void sourcelessRowsBorrowTheirBillsUpstream() {
        // Entry 21 is never a target, but b22 puts bill 2 downstream of bill 1, so 21 gets bill 1
        // as its source node, rendered as entry id 1.
        CtBFRow c31 = row(id("t1", 300, 3, 301, 31), id("t1", 200, 2, 201, 21));
        CtBFRow b22 = row(id("t1", 200, 2, 201, 22), id("t1", 100, 1, 101, 11));
        assertEquals(Arrays.asList("31(21(1()))"), ups(builder.buildLinkUpNodes("t1", "a1", Arrays.asList(c31, b22), 301L, new Long[] {31L})));

        CtBFRow c32 = row(id("t1", 300, 3, 301, 32), id("t1", 200, 2, 201, 22));
        // With the rows split into two lists, 22 is a target in the first list, so 32 keeps the
        // entry chain 22 from 11 while 31 still borrows bill 1.
        assertEquals(Arrays.asList("31(21(1()))", "32(22(11()))"),
                ups(builder.buildLinkUpNodes(Arrays.asList(b22), Arrays.asList(c31, c32))));
    }

    // Blank end: both normal. Both mirror: the local end (the source if both or neither are
    // local) becomes normal. An id left mirror in one row is mirror in every row.
    @Test
    void mirrorSyncModelIsNormalised() {
        List<CtBFRow> up = Arrays.asList(
                row(bill("t1", 200, 2, null), bill("t1", 100, 1, "1")),
                row(bill("t1", 200, 2, "1"), bill("t3", 300, 3, "1")),
                row(bill("t1", 200, 2, "1"), bill("t1", 100, 4, "1")));
        // First row: the target is blank, so 1 is normal. Second row: only 2 is local (tenant t1),
        // so 2 turns normal and 3 stays mirror. Third row: both ends are local, so the source 4
        // turns normal and 2 stays mirror, which makes 2 mirror everywhere.
        assertEquals("2:1(1:0(),3:1(),4:0())", ru(builder.buildBillLinkUpNodes("t1", "a1", "b", new Long[] {2L}, up).get(2L)));

        List<CtBFRow> down = Arrays.asList(
                row(bill("t2", 500, 9, "1"), bill("t1", 100, 1, "1")),
                row(bill("t3", 600, 8, "1"), bill("t2", 500, 9, "1")));
        // First row: only 1 is local, so 1 turns normal. Second row: neither end is local, so the
        // source 9 would turn normal, but 9 stayed mirror in the first row, so 9 and 8 both end as
        // mirror.
        assertEquals("1:0(9:1(8:1()))", rd(builder.buildBillLinkDownNodes("t1", "a1", "a", new Long[] {1L}, down).get(1L)));
    }

    // A foreign tenant's main table comes from a row of that tenant and entity, not the metadata.
    @Test
    void foreignBillUpstreamNeedsARowOfThatEntity() {
        CtBFRowId x7 = bill("t2", 700, 7, "0");
        x7.setMainEntityKey("x");
        List<CtBFRow> rows = Arrays.asList(row(x7, bill("t2", 800, 6, "0")));
        // Entity x has no metadata, so its main table must come from x7's row, which carries
        // tenant t2 and entity x.
        assertEquals("7:0(6:0())", ru(builder.buildBillLinkUpNodes("t2", "a2", "x", new Long[] {7L}, rows).get(7L)));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> builder.buildBillLinkUpNodes("t2", "a2", "y", new Long[] {7L}, rows));
        assertEquals("tableid is null", e.getMessage());
    }

    // Without an entry key the ids are bills (head and entries); with one, entries, and only the
    // tenant-aware overload drops another tenant's equal entry id.
    @Test
    void downTreesSelectBillsOrEntries() {
        // The rows are an entry link 21 from 11, a head link bill 2 from bill 1, and an entry link
        // in tenant t2 whose source entry id is also 11 but on bill 6.
        List<CtBFRow> rows = Arrays.asList(
                row(id("t1", 200, 2, 201, 21), id("t1", 100, 1, 101, 11)),
                row(id("t1", 200, 2, 200, 2), id("t1", 100, 1, 100, 1)),
                row(id("t2", 200, 5, 201, 25), id("t2", 100, 6, 101, 11)));
        // Bill 1 selects both rows of bill 1, and the t2 row's bill 6 is not asked for, so the
        // head tree and the entry tree come back.
        assertEquals(Arrays.asList("1(2())", "11(21())"), downs(builder.buildLinkDownNodes("a", null, new Long[] {1L}, rows)));
        assertEquals(Arrays.asList("1(2())", "11(21())"), downs(builder.buildLinkDownNodes("t1", "a1", "a", null, new Long[] {1L}, rows)));
        assertEquals(Arrays.asList("11(21())"), downs(builder.buildLinkDownNodes("t1", "a1", "a", "ae", new Long[] {11L}, rows)));
        // Without tenant filtering, both rows with source entry 11 match, giving two separate
        // nodes with entry 11, one per tenant.
        assertEquals(Arrays.asList("11(21())", "11(25())"), downs(builder.buildLinkDownNodes("a", "ae", new Long[] {11L}, rows)));
    }
}
