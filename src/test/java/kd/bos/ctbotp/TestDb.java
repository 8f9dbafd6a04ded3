package kd.bos.ctbotp;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Test data in the host's part: each reset points the stand-in at a new in-memory database (which
 * gets its schema on first use) and sets the request context to tenant t1, account a1.
 */
public final class TestDb {

    public static final String TENANT = "t1";
    public static final String ACCOUNT = "a1";

    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final DBRoute ROUTE = new DBRoute("sys");

    private TestDb() {
    }

    public static void reset() {
        System.setProperty("ctbotp.db.url", "jdbc:h2:mem:ctbotptest" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        RequestContext.get().setTenantId(TENANT);
        RequestContext.get().setAccountId(ACCOUNT);
        RequestContext.get().setCurrUserId(7L);
    }

    public static void sql(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    /** Registers an entity on table t_NUMBER with its main table id and entries (key, table id pairs). */
    public static void entity(String number, long mainTableId, Object... entryKeysAndTableIds) {
        sql("INSERT INTO t_meta_entity (fnumber, falias, fdbroutekey, fname) VALUES (?, ?, 'sys', ?)", number, "t_" + number, number + " name");
        sql("CREATE TABLE t_" + number + " (fid BIGINT PRIMARY KEY)");
        sql("INSERT INTO t_meta_tabledefine (ftableid, fentitynumber, fentitykey) VALUES (?, ?, ?)", mainTableId, number, number);
        for (int i = 0; i < entryKeysAndTableIds.length; i += 2) {
            sql("INSERT INTO t_meta_tabledefine (ftableid, fentitynumber, fentitykey) VALUES (?, ?, ?)",
                    entryKeysAndTableIds[i + 1], number, entryKeysAndTableIds[i]);
        }
    }

    /** Inserts bills into the entity's own table. */
    public static void bills(String number, long... billIds) {
        for (long billId : billIds) {
            sql("INSERT INTO t_" + number + " (fid) VALUES (?)", billId);
        }
    }

    /** A bill-level link in the bill tracker. */
    public static void billLink(long sMainTableId, long sBillId, long tMainTableId, long tBillId) {
        sql("INSERT INTO t_botp_billtracker (fstableid, fsbillid, fttableid, ftbillid) VALUES (?, ?, ?, ?)",
                sMainTableId, sBillId, tMainTableId, tBillId);
    }

    /** An entry-level link in the entry tracker: source main table, bill, table, entry, then the target's. */
    public static void entryLink(long sMainTableId, long sBillId, long sTableId, long sId,
            long tMainTableId, long tBillId, long tTableId, long tId) {
        sql("INSERT INTO t_botp_entrytracker VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                sMainTableId, sBillId, sTableId, sId, tMainTableId, tBillId, tTableId, tId);
    }

    /** Gives the entity a cross-tenant tracker table named ct_NUMBER. */
    public static void ctTracker(String number) {
        sql("INSERT INTO t_meta_ctlinkset (fentitynumber, fcttrackertable) VALUES (?, ?)", number, "ct_" + number);
        sql("CREATE TABLE ct_" + number + " (fstenantcode VARCHAR(100), fsaccountid VARCHAR(100), fsentitykey VARCHAR(100),"
                + " fstableid BIGINT, fsbillid BIGINT, fslkentitykey VARCHAR(100), fslktableid BIGINT, fsid BIGINT,"
                + " fttenantcode VARCHAR(100), ftaccountid VARCHAR(100), ftentitykey VARCHAR(100), fttableid BIGINT,"
                + " ftbillid BIGINT, ftlkentitykey VARCHAR(100), ftlktableid BIGINT, ftid BIGINT, fsyncmodel VARCHAR(10))");
    }

    /**
     * A bill-head link in an entity's cross-tenant tracker table: source tenant, account, entity,
     * main table, bill, then the target's, and the sync model.
     */
    public static void ctLink(String trackerOf, String sTenant, String sAccount, String sEntity, long sTableId, long sBillId,
            String tTenant, String tAccount, String tEntity, long tTableId, long tBillId, String syncModel) {
        sql("INSERT INTO ct_" + trackerOf + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                sTenant, sAccount, sEntity, sTableId, sBillId, sEntity, sTableId, sBillId,
                tTenant, tAccount, tEntity, tTableId, tBillId, tEntity, tTableId, tBillId, syncModel);
    }

    /** A bill route of the sync routes. */
    public static void route(String sTenant, String sAccount, String sEntity, long sBillId,
            String tTenant, String tAccount, String tEntity, long tBillId) {
        sql("INSERT INTO t_ctbotp_billroute VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                sTenant, sAccount, sEntity, sBillId, tTenant, tAccount, tEntity, tBillId);
    }
}
