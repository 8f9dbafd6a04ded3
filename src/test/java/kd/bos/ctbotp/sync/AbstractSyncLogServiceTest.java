/*
 * Checks the sync log service through an anonymous subclass bound to the form ctbotp_synclog,
 * whose table is registered in setUp. A helper writes logs straight into t_ctbotp_synclog. The
 * tests read them back by route and bills, root job, unique keys, ids, bill ids or bill numbers,
 * and by filters with an order and a top count. The write tests add logs with the current user,
 * update status or whole objects with and without a transaction, and delete old rows by type from
 * the sync log table or t_botp_log. A failing write must leave no partial batch.
 */
package kd.bos.ctbotp.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ctbotp.TestDb;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AbstractSyncLogServiceTest {

    /**
     * The values are source tenant, account and entity, then target tenant, account and entity;
     * log splits them on commas.
     */
    private static final String ROUTE = "t1,a1,so,t2,a2,po";
    /**
     * The text is 101 characters; saving it as a bill number makes the write throw, which the
     * failure tests rely on.
     */
    private static final String LONG_TEXT = String.join("", Collections.nCopies(101, "x"));

    private final AbstractSyncLogService service = new AbstractSyncLogService() {
        @Override
        protected String getFormId() {
            return "ctbotp_synclog";
        }
    };

    @BeforeEach
    void setUp() {
        TestDb.reset();
        // Maps the form to table t_ctbotp_synclog on route sys, so the service's reads and writes
        // reach the rows written here.
        TestDb.sql("INSERT INTO t_meta_entity (fnumber, falias, fdbroutekey, fname) VALUES ('ctbotp_synclog', 't_ctbotp_synclog', 'sys', 'Sync log')");
    }

    /** A forward log on the route (source then target tenant, account, entity); its root job is its source bill. */
    private static void log(long id, long sBill, String route, int updated, int created) {
        String[] r = route.split(",");
        // The unique key is u plus the id, the root job is the source bill, the update status
        // count is twice the id, and both times are given in seconds; e.g. log(2, 10, ROUTE, 1, 5)
        // gets key u2, count 4, update time 1000 ms and create time 5000 ms.
        TestDb.sql("INSERT INTO t_ctbotp_synclog (fid, fstenantcode, fsaccountid, fsentitykey, fsbillid, fsbillno, fttenantcode,"
                + " ftaccountid, ftentitykey, funiquekey, frootjobid, fupdatestatuscount, fupdatetime, fcreatetime, fsynctype)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '1')", id, r[0], r[1], r[2], sBill, "SO-" + sBill,
                r[3], r[4], r[5], "u" + id, sBill, id * 2, new Timestamp(updated * 1000L), new Timestamp(created * 1000L));
    }

    private static List<Long> ids(List<SyncLog> logs) {
        return logs.stream().map(SyncLog::getId).sorted().collect(Collectors.toList());
    }

    private static List<Long> rows(String table) {
        // Reads ids straight from the table, bypassing the service, so tests see what was really
        // stored.
        return DB.query(new DBRoute("sys"), "SELECT fid FROM " + table + " ORDER BY fid", null, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    @Test
    void readsLogsMatchingAllSixRouteValues() {
        log(1, 10, ROUTE, 0, 0);
        log(2, 10, ROUTE, 0, 0);
        log(3, 20, ROUTE, 0, 0);
        log(4, 30, ROUTE, 0, 0);
        // Logs 100 to 105 each replace one of the six route values with x, so a query that skipped
        // any one value would return one of them.
        for (int i = 0; i < 6; i++) {
            String[] r = ROUTE.split(",");
            r[i] = "x";
            log(100 + i, 10, String.join(",", r), 0, 0);
        }
        log(5, 10, ROUTE, 0, 0);
        // Log 5 matches the route and bill but is turned into a reverse log of type 2.
        TestDb.sql("UPDATE t_ctbotp_synclog SET fsynctype = '2' WHERE fid = 5");
        SyncQueryArgs args = new SyncQueryArgs();
        args.setsTenantCode("t1");
        args.setsAccountId("a1");
        args.setsEntityKey("so");
        args.settTenantCode("t2");
        args.settAccountId("a2");
        args.settEntityKey("po");
        args.setsBillIds(Arrays.asList(10L, 20L));
        args.setSyncType("1");
        args.setRootJobId(10L);
        // Log 4 is on bill 30, which was not asked for, and logs 100 to 105 and 5 fail on route or
        // type.
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(service.getSSyncLogs(args)));
        Map<Long, List<Long>> byBill = new TreeMap<>();
        // The map is keyed by source bill, and the TreeMap sorts those keys for the printed form.
        service.getSSyncLogMaps(args).forEach((bill, logs) -> byBill.put(bill, ids(logs)));
        assertEquals("{10=[1, 2], 20=[3]}", byBill.toString());
        // the root job lookup ignores the sync type, so reverse log 5 is found
        assertEquals(Arrays.asList(1L, 2L, 5L), ids(service.getSSyncLogByRootJobId(args)));
        // regression: the query's sync type was tested, not the log's, so reverse log 5 came
        // back and a reverse query found nothing
        args.setSyncType("2");
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(service.getSSyncLogs(args)));
        assertEquals(Arrays.asList(10L, 20L), new ArrayList<>(new TreeMap<>(service.getSSyncLogMaps(args)).keySet()));
    }

    @Test
    void readsLogsByKeys() {
        log(1, 10, ROUTE, 0, 0);
        log(2, 20, ROUTE, 0, 0);
        log(3, 30, ROUTE, 0, 0);
        assertEquals(Arrays.asList(1L, 3L), ids(service.getSyncLogsByUniqueKeys(Arrays.asList("u1", "u3"))));
        // The unknown id 99 is skipped rather than failing.
        assertEquals(Arrays.asList(2L), ids(service.getSyncLogsByIds(Arrays.asList(2L, 99L))));
        assertEquals(Arrays.asList(1L, 2L), ids(service.getSyncLogsBySbillIds(Arrays.asList(10L, 20L))));
        assertEquals(Arrays.asList(3L), ids(service.getSyncLogsBySbillNos(Arrays.asList("SO-30"))));
        // A missing id gives null, not an empty log.
        assertNull(service.getSSyncLogsById(99L));
    }

    @Test
    void readsByFiltersOldestUpdateFirstWithinTop() {
        // two ties on update time, inserted in opposite create-time order
        log(1, 10, ROUTE, 2, 1);
        // Order is by update time ascending: 2 at 1 s, then 3 and 1 at 2 s, then 4 and 5 at 3 s.
        // Each tie puts the earlier-created log first, and the top count of 4 cuts off 5.
        log(2, 10, ROUTE, 1, 5);
        log(3, 10, ROUTE, 2, 0);
        log(4, 10, ROUTE, 3, 0);
        log(5, 10, ROUTE, 3, 1);
        log(6, 20, ROUTE, 0, 0);
        QFilter[] bill10 = {new QFilter("sbillid", "=", 10L)};
        List<SyncLog> logs = service.getSyncLogsByQFilters(bill10, 4);
        assertEquals(Arrays.asList(2L, 3L, 1L, 4L), logs.stream().map(SyncLog::getId).collect(Collectors.toList()));
        // Log 2's update status count is 2 × 2 = 4, as set by the log helper.
        assertEquals(4, logs.get(0).getUpdateStatusCount());
        // Create times descending give 2 (5 s), then 1 and 5 (1 s), then 3 and 4 (0 s), with ties
        // broken by id; log 6 is on bill 20 and is left out.
        assertEquals(Arrays.asList(2L, 1L, 5L, 3L, 4L), service.getSyncLogsByQFilters(bill10, "createtime desc,id asc", 10).stream()
                .map(SyncLog::getId).collect(Collectors.toList()));
        assertTrue(service.getSyncLogsByQFilters(new QFilter[] {new QFilter("sbillid", "=", 99L)}, 2).isEmpty());
    }

    @Test
    void addsLogsWithTheCurrentUser() {
        SyncLog log = new SyncLog();
        log.setId(1L);
        log.setStenantCode("t1");
        log.setsAccountId("a1");
        log.setsEntityKey("so");
        log.setSbillId(10L);
        log.setSbillNo("SO-10");
        log.setTtenantCode("t2");
        log.settAccountId("a2");
        log.settEntityKey("po");
        log.setTbillId(20L);
        log.setTbillNo("PO-20");
        log.setStatus("A");
        log.setCreateTime(new Timestamp(1000));
        log.setUpdateTime(new Timestamp(2000));
        log.setRuleId("r1");
        log.setSyncType("1");
        log.setUniqueKey("u1");
        log.setLkSyncStatus("L");
        log.setSourceOperate("push");
        log.setRootJobId(500L);
        // The op user set here is not kept: the stored value is 7, the current user id that
        // TestDb.reset puts in the request context.
        log.setOpUser(99L);
        service.addSyncLogs(Collections.singletonList(log));
        SyncLog l = service.getSSyncLogsById(1L);
        assertEquals(Arrays.asList(1L, "t1", "a1", "so", 10L, "SO-10", "t2", "a2", "po", 20L, "PO-20", "A", 1000L, 2000L,
                "r1", "1", "u1", "L", "push", 500L, 7L), Arrays.asList(l.getId(), l.getStenantCode(), l.getsAccountId(),
                l.getsEntityKey(), l.getSbillId(), l.getSbillNo(), l.getTtenantCode(), l.gettAccountId(), l.gettEntityKey(),
                l.getTbillId(), l.getTbillNo(), l.getStatus(), l.getCreateTime().getTime(), l.getUpdateTime().getTime(),
                l.getRuleId(), l.getSyncType(), l.getUniqueKey(), l.getLkSyncStatus(), l.getSourceOperate(),
                l.getRootJobId(), l.getOpUser()));
    }

    @Test
    void failedAddSavesNoneOfTheBatch() {
        SyncLog good = new SyncLog();
        good.setId(1L);
        SyncLog bad = new SyncLog();
        bad.setId(2L);
        bad.setSbillNo(LONG_TEXT);
        // The bad log's long bill number makes the batch throw, and the empty table shows the good
        // log was not saved either.
        assertThrows(RuntimeException.class, () -> service.addSyncLogs(Arrays.asList(good, bad)));
        assertTrue(rows("t_ctbotp_synclog").isEmpty());
    }

    @Test
    void updatesStatusAndSavesLoadedLogs() {
        log(1, 10, ROUTE, 0, 0);
        log(2, 20, ROUTE, 0, 0);
        assertEquals(0, service.updateLogStatus(null, "S"));
        // Null and empty id arrays both update nothing and return 0.
        assertEquals(0, service.updateLogStatus(new Long[0], "S"));
        // Only id 1 exists, so the count is 1.
        assertEquals(1, service.updateLogStatus(new Long[] {1L, 99L}, "S"));
        SyncLog one = service.getSSyncLogsById(1L);
        assertEquals("S", one.getStatus());
        // Logs are inserted with update time 0, so a later time shows the status update also
        // stamped the time.
        assertTrue(one.getUpdateTime().getTime() > 1000L);
        assertNull(service.getSSyncLogsById(2L).getStatus());

        // Loads both logs with only id and status, the fields these updates change.
        DynamicObject[] objs = BusinessDataServiceHelper.load("ctbotp_synclog", "id,status", null);
        objs[0].set("status", "U");
        service.update(Collections.singletonList(objs[0]));
        objs[1].set("status", "N");
        // Both update and updateNoTx write the changed status; only update is then tested for
        // rollback.
        service.updateNoTx(Collections.singletonList(objs[1]));
        assertEquals("U", service.getSSyncLogsById((Long) objs[0].getPkValue()).getStatus());
        assertEquals("N", service.getSSyncLogsById((Long) objs[1].getPkValue()).getStatus());

        // update rolls back its whole list when one object fails
        objs[0].set("status", "R");
        objs[1].set("sbillno", LONG_TEXT);
        // objs[1]'s long bill number makes the save fail, and objs[0]'s status stays U, so its R
        // was rolled back with the rest of the list.
        assertThrows(RuntimeException.class, () -> service.update(Arrays.asList(objs)));
        assertEquals("U", service.getSSyncLogsById((Long) objs[0].getPkValue()).getStatus());
    }

    @Test
    void deletesOldLogsByType() {
        log(1, 10, ROUTE, 0, 0);
        log(2, 20, ROUTE, 0, 0);
        Timestamp old = new Timestamp(1000);
        TestDb.sql("UPDATE t_ctbotp_synclog SET fstarttime = ? WHERE fid = 1", old);
        // Rows 1 and 3 are older than the cutoff and have types A and B; row 2 takes the column's
        // default time.
        TestDb.sql("INSERT INTO t_botp_log VALUES (1, 'A', ?), (2, 'A', DEFAULT), (3, 'B', ?)", old, old);
        Timestamp cutoff = new Timestamp(5000);
        // A blank type clears old sync logs only: log 1 started before the cutoff and is removed,
        // log 2 has no start time set and stays, and t_botp_log is untouched.
        service.delete("sys", cutoff, " ");
        assertEquals(Arrays.asList(2L), rows("t_ctbotp_synclog"));
        assertEquals(Arrays.asList(1L, 2L, 3L), rows("t_botp_log"));
        // Type A removes only the old A row of t_botp_log; row 2, with its default time, and the B
        // row stay, and the sync log is unchanged.
        service.delete("sys", cutoff, "A");
        assertEquals(Arrays.asList(2L, 3L), rows("t_botp_log"));
        assertEquals(Arrays.asList(2L), rows("t_ctbotp_synclog"));
    }
}
