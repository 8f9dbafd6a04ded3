/*
 * Entity-level sync routes, read from the same bill route entity as CtSyncBillRouteService. Where
 * that class narrows the rows by bill ids, this one asks for every route out of one source tenant,
 * account and entity, so the cross-tenant tracker queries know which target entities to read.
 */
package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class CtSyncRouteService {

    private static final String FORMID_CTBOTP_BILLROUTE = "bos_ctbotp_billroute";

    private static final String selectFields = "ttenantcode,taccountid,tentitykey";

    /**
     * 获取下游路由关系
     */
    public static List<SyncRoute> getSyncRouteDown(String sTenantCode, String sAccountId, String sEntityKey) {
        List<SyncRoute> syncRouteList = new ArrayList<>();
        QFilter[] qFilters = new QFilter[] {new QFilter("stenantcode", "=", sTenantCode),
                new QFilter("saccountid", "=", sAccountId), new QFilter("sentitykey", "=", sEntityKey)};
        try (DataSet ds = ORM.create().queryDataSet(CtSyncRouteService.class.getName(), FORMID_CTBOTP_BILLROUTE, selectFields, qFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                SyncRoute syncRoute = new SyncRoute();
                syncRoute.setStenantCode(sTenantCode);
                syncRoute.setsAccountId(sAccountId);
                syncRoute.setsEntityKey(sEntityKey);
                syncRoute.setTtenantCode(row.getString(0));
                syncRoute.settAccountId(row.getString(1));
                syncRoute.settEntityKey(row.getString(2));
                // One route per distinct target, in first-seen order, as CtSyncBillRouteService does.
                if (!syncRouteList.contains(syncRoute)) {
                    syncRouteList.add(syncRoute);
                }
            }
        }
        return syncRouteList;
    }
}
