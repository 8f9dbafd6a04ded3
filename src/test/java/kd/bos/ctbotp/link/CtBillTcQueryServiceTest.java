/*
 * Checks the queries that read bill-level cross-tenant links from an entity's tracker table, here
 * ct_B. Down queries start from source bills and follow the sync routes to target entities. Up
 * queries read the target entity's own tracker. Each result row pairs source and target ids with
 * sync models normalised on both ends, and rows of other tenants, accounts or entities are left
 * out. Rows are rendered as sorted strings of source>target followed by both sync models.
 */
package kd.bos.ctbotp.link;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.ctbotp.TestDb;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CtBillTcQueryServiceTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
        TestDb.entity("A", 100);
        TestDb.entity("B", 200);
        // Only B has a tracker table, so every link in these tests is stored in ct_B, the target's
        // tracker.
        TestDb.ctTracker("B");
    }

    private static String end(CtBFRowId i) {
        return i.getTenantId() + "/" + i.getAccountId() + "/" + i.getMainEntityKey() + ":" + i.getBillId();
    }

    private static List<String> rows(List<CtBFRow> rows) {
        // The last two characters are the source model and then the target model, e.g. 11 when
        // both ends read as 1.
        return rows.stream().map(r -> end(r.getSId()) + ">" + end(r.getId()) + " " + r.getSId().getSyncModel()
                + r.getId().getSyncModel()).sorted().collect(Collectors.toList());
    }

    /**
     * A varargs helper that returns its arguments as a Long array.
     */
    private static Long[] ids(Long... ids) {
        return ids;
    }

    @Test
    void readsTheTargetEntityTracker() {
        // A(t2) -> B(t1) sits in ct_B: it serves A's downward and B's upward query
        TestDb.route("t2", "a2", "A", 1, "t1", "a1", "B", 10);
        TestDb.ctLink("B", "t2", "a2", "A", 100, 1, "t1", "a1", "B", 200, 10, "1");
        // Bill 3 is linked but never asked for, and bills 2 and 11 have no link, so each query
        // returns only 1>10.
        TestDb.ctLink("B", "t2", "a2", "A", 100, 3, "t1", "a1", "B", 200, 30, "1");
        List<String> one = singletonList("t2/a2/A:1>t1/a1/B:10 11");
        assertEquals(one, rows(CtBillTcQueryService.queryDownEntryBFRows("t2", "a2", "A", ids(1L))));
        assertEquals(one, rows(CtBillTcQueryService.queryDownLkForCurrTenant("t2", "a2", "A", ids(1L, 2L))));
        assertEquals(one, rows(CtBillTcQueryService.queryDownBillByEntityKey("t2", "a2", "A", ids(1L), "B")));
        assertEquals(one, rows(CtBillTcQueryService.queryUpEntryBFRows("t1", "a1", "B", ids(10L, 11L))));
    }

    @Test
    void normalisesSyncModelOnBothEnds() {
        String[] models = {null, "", "0", "1", "2"};
        for (int i = 0; i < models.length; i++) {
            // Bill i of A links to bill 10+i of B with the i-th sync model, so bill 0 carries null
            // and bill 4 carries 2.
            TestDb.ctLink("B", "t2", "a2", "A", 100, i, "t1", "a1", "B", 200, 10 + i, models[i]);
        }
        List<CtBFRow> rows = CtBillTcQueryService.queryUpEntryBFRows("t1", "a1", "B", ids(10L, 11L, 12L, 13L, 14L));
        // The first three models read as 0 on both ends, and the last two as 1.
        assertEquals(asList("t2/a2/A:0>t1/a1/B:10 00", "t2/a2/A:1>t1/a1/B:11 00", "t2/a2/A:2>t1/a1/B:12 00",
                "t2/a2/A:3>t1/a1/B:13 11", "t2/a2/A:4>t1/a1/B:14 11"), rows(rows));
    }

    @Test
    void downQueriesSkipRoutesToOtherTenantsOrAccounts() {
        // C is not registered: reading its tracker would throw
        TestDb.route("t2", "a2", "A", 1, "t3", "a1", "C", 5);
        // The first route leaves for tenant t3, this one for account a9, and the next starts from
        // entity B instead of A, so none of them is followed.
        TestDb.route("t2", "a2", "A", 1, "t1", "a9", "C", 5);
        TestDb.route("t2", "a2", "B", 1, "t1", "a1", "C", 5);
        assertTrue(CtBillTcQueryService.queryDownEntryBFRows("t2", "a2", "A", ids(1L)).isEmpty());
        // Both results are empty and nothing throws, which shows that no route's tracker was read.
        assertTrue(CtBillTcQueryService.queryDownLkForCurrTenant("t2", "a2", "A", ids(1L)).isEmpty());
    }

    @Test
    void upQueryAnswersOnlyForTheCurrentTenantsBill() {
        TestDb.ctLink("B", "t2", "a2", "A", 100, 1, "t1", "a1", "B", 200, 10, "0");
        // Rows 2 to 4 differ from row 1 only in target tenant, account or entity, so only row 1
        // answers for B in t1/a1.
        TestDb.ctLink("B", "t2", "a2", "A", 100, 2, "t3", "a1", "B", 200, 10, "0");
        TestDb.ctLink("B", "t2", "a2", "A", 100, 3, "t1", "a9", "B", 200, 10, "0");
        TestDb.ctLink("B", "t2", "a2", "A", 100, 4, "t1", "a1", "C", 300, 10, "0");
        assertEquals(singletonList("t2/a2/A:1>t1/a1/B:10 00"),
                rows(CtBillTcQueryService.queryUpEntryBFRows("t1", "a1", "B", ids(10L))));
        // another tenant's or account's bill is not read at all (Z is not registered)
        assertTrue(CtBillTcQueryService.queryUpEntryBFRows("t2", "a1", "Z", ids(1L)).isEmpty());
        // The same holds for another account of the current tenant.
        assertTrue(CtBillTcQueryService.queryUpEntryBFRows("t1", "a2", "Z", ids(1L)).isEmpty());
    }

    @Test
    void downByEntityKeyKeepsOnlyTheGivenSource() {
        TestDb.ctLink("B", "t2", "a2", "A", 100, 1, "t1", "a1", "B", 200, 10, "0");
        // These rows differ from the first only in source tenant, source account or source entity.
        TestDb.ctLink("B", "t3", "a2", "A", 100, 1, "t1", "a1", "B", 200, 11, "0");
        TestDb.ctLink("B", "t2", "a3", "A", 100, 1, "t1", "a1", "B", 200, 12, "0");
        TestDb.ctLink("B", "t2", "a2", "C", 300, 1, "t1", "a1", "B", 200, 13, "0");
        assertEquals(singletonList("t2/a2/A:1>t1/a1/B:10 00"),
                rows(CtBillTcQueryService.queryDownBillByEntityKey("t2", "a2", "A", ids(1L), "B")));
    }
}
