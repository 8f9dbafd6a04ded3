/*
 * Example: plays the host's part (request context, entity registration, bill data) and asks the
 * library which bills are linked to bill 10 of entity B, with bill links A:1 -> B:10 -> C:100.
 * Run it with the README's example command.
 */
import java.util.HashSet;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.CtBusinessFlowDataService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LinkBillsExample {

    public static void main(String[] args) {
        RequestContext.get().setTenantId("tenant1");
        RequestContext.get().setAccountId("account1");
        RequestContext.get().setCurrUserId(1L);

        DBRoute route = new DBRoute("sys");
        // three entities A, B and C, each with its own table, main table id and one bill
        String[][] bills = {{"A", "1001", "1"}, {"B", "1002", "10"}, {"C", "1003", "100"}};
        for (String[] bill : bills) {
            String table = "t_example_" + bill[0].toLowerCase();
            DB.execute(route, "INSERT INTO t_meta_entity (fnumber, falias, fdbroutekey, fname) VALUES (?, ?, 'sys', ?)",
                    new Object[] {bill[0], table, "Bill " + bill[0]});
            DB.execute(route, "INSERT INTO t_meta_tabledefine (ftableid, fentitynumber, fentitykey) VALUES (?, ?, ?)",
                    new Object[] {Long.valueOf(bill[1]), bill[0], bill[0]});
            DB.execute(route, "CREATE TABLE " + table + " (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50))", null);
            DB.execute(route, "INSERT INTO " + table + " (fid, fbillno) VALUES (?, ?)",
                    new Object[] {Long.valueOf(bill[2]), bill[0] + "-" + bill[2]});
        }
        // bill-level links A:1 -> B:10 -> C:100
        String link = "INSERT INTO t_botp_billtracker (fstableid, fsbillid, fttableid, ftbillid) VALUES (?, ?, ?, ?)";
        DB.execute(route, link, new Object[] {1001L, 1L, 1002L, 10L});
        DB.execute(route, link, new Object[] {1002L, 10L, 1003L, 100L});

        Map<String, HashSet<Long>> linkBills = new CtBusinessFlowDataService().findLinkBills("B", new Long[] {10L});
        System.out.println("bills linked to B:10 (upstream first, then downstream): " + linkBills);
    }
}
