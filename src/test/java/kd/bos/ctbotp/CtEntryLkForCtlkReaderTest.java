/*
 * Checks the reader that loads entry-level links from an entity's link-set tables. setUp registers
 * entity B with two entries and gives each entry its own link table, lk writes rows into those
 * tables, and each test compares the reader's rows as sorted strings. The upward read takes target
 * bills and entries. The downward read takes a source tenant, account, entity, bills and entries
 * plus the target entity. Both reject an entity that has no metadata.
 */
package kd.bos.ctbotp;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.ctbotp.apiresponse.CtBillEntryLkRes;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CtEntryLkForCtlkReaderTest {

    @BeforeEach
    void setUp() {
        TestDb.reset();
        // B's main table is 200, and its entries bentry and bsub sit on tables 201 and 202.
        TestDb.entity("B", 200, "bentry", 201, "bsub", 202);
        // There are two link-set items, so the downward read has two tables to visit while the
        // upward read picks one of them by entry key.
        item(1, "lk_b1", "bentry");
        item(2, "lk_b2", "bsub");
    }

    /**
     * Each item records its table in B's link-set metadata and also creates that table, so the
     * reader's metadata lookup and its SQL find the same name.
     */
    private static void item(int seq, String table, String entryKey) {
        TestDb.sql("INSERT INTO t_meta_ctlinksetitem (fentitynumber, fseq, fcttablename, fctlinkentitykey)"
                + " VALUES ('B', ?, ?, ?)", seq, table, entryKey);
        TestDb.sql("CREATE TABLE " + table + " (fstenantid VARCHAR(100), fsaccountid VARCHAR(100),"
                + " fsentitykey VARCHAR(100), fsbillid BIGINT, fsentrykey VARCHAR(100), fsid BIGINT,"
                + " ftentitykey VARCHAR(100), ftbillid BIGINT, ftentrykey VARCHAR(100), ftid BIGINT)");
    }

    private static void lk(String table, String sTenant, String sAccount, String sEntity, long sBill, String sEntry,
            long sId, long tBill, String tEntry, long tId) {
        // The target entity is always B, and the table has no target tenant or account columns;
        // the expected rows show t1/a1 there, the tenant and account that TestDb.reset puts in the
        // request context.
        TestDb.sql("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?, 'B', ?, ?, ?)",
                sTenant, sAccount, sEntity, sBill, sEntry, sId, tBill, tEntry, tId);
    }

    /**
     * Renders each row as source tenant/account/entity:bill.entry.id>target in the same form,
     * sorted so the assertions do not depend on read order.
     */
    private static List<String> rows(List<CtBillEntryLkRes> rows) {
        return rows.stream().map(r -> r.getsTenantCode() + "/" + r.getsAccountId() + "/" + r.getsEntityKey() + ":"
                + r.getsBillId() + "." + r.getsEntryKey() + "." + r.getsId() + ">" + r.gettTenantCode() + "/"
                + r.gettAccountId() + "/" + r.gettEntityKey() + ":" + r.gettBillId() + "." + r.gettEntryKey() + "."
                + r.gettId()).sorted().collect(Collectors.toList());
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(asList(ids));
    }

    @Test
    void readsEntryLinksOfTheLinkSetTables() {
        // Row 12 is not among the asked entries 101 and 201, and row 13 sits in lk_b2, so the
        // upward read returns only 101 and 201 from lk_b1.
        lk("lk_b1", "t2", "a2", "A", 1, "aentry", 11, 10, "bentry", 101);
        lk("lk_b1", "t2", "a2", "A", 1, "aentry", 12, 10, "bentry", 102);
        lk("lk_b1", "t2", "a2", "A", 2, "aentry", 21, 20, "bentry", 201);
        lk("lk_b2", "t2", "a2", "A", 1, "aentry", 13, 10, "bsub", 103);
        // up: the table of the target entry key, rows of the given target entries
        assertEquals(asList("t2/a2/A:1.aentry.11>t1/a1/B:10.bentry.101", "t2/a2/A:2.aentry.21>t1/a1/B:20.bentry.201"),
                rows(CtEntryLkForCtlkReader.readUpEntryLk("B", new Long[] {10L, 20L}, "bentry", set(101L, 201L))));
        // down: every table of the link set
        assertEquals(asList("t2/a2/A:1.aentry.11>t1/a1/B:10.bentry.101", "t2/a2/A:1.aentry.13>t1/a1/B:10.bsub.103"),
                rows(CtEntryLkForCtlkReader.readDownEntryLk("t2", "a2", "A", set(1L), new Long[] {10L}, "aentry",
                        set(11L, 13L), "B")));
    }

    @Test
    void downKeepsOnlyRowsOfTheGivenSourceEntries() {
        // Each later row differs from this one in exactly one source field (tenant, account,
        // entity, entry key, bill, then entry id), so only target entry 101 may survive.
        lk("lk_b1", "t2", "a2", "A", 1, "aentry", 11, 10, "bentry", 101);
        lk("lk_b1", "t3", "a2", "A", 1, "aentry", 11, 10, "bentry", 102);
        lk("lk_b1", "t2", "a3", "A", 1, "aentry", 11, 10, "bentry", 103);
        lk("lk_b1", "t2", "a2", "C", 1, "aentry", 11, 10, "bentry", 104);
        lk("lk_b1", "t2", "a2", "A", 1, "other", 11, 10, "bentry", 105);
        lk("lk_b1", "t2", "a2", "A", 2, "aentry", 11, 10, "bentry", 106);
        lk("lk_b1", "t2", "a2", "A", 1, "aentry", 12, 10, "bentry", 107);
        assertEquals(singletonList("t2/a2/A:1.aentry.11>t1/a1/B:10.bentry.101"),
                rows(CtEntryLkForCtlkReader.readDownEntryLk("t2", "a2", "A", set(1L), new Long[] {10L}, "aentry",
                        set(11L), "B")));
    }

    @Test
    void unknownEntityIsABizError() {
        // Z has no metadata, so both directions throw.
        assertThrows(KDBizException.class,
                () -> CtEntryLkForCtlkReader.readUpEntryLk("Z", new Long[] {10L}, "bentry", set(101L)));
        assertThrows(KDBizException.class, () -> CtEntryLkForCtlkReader.readDownEntryLk("t2", "a2", "A", set(1L),
                new Long[] {10L}, "aentry", set(11L), "Z"));
    }
}
