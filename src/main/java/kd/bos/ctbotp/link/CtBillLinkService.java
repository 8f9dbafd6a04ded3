/*
 * Direct bill-level links across tenants, read from the cross-tenant tracker tables through
 * CtBillTcQueryService. Each tracker row links a source entry (or head) to a target one; here each
 * row is reduced to the two bills it joins, and repeats are dropped, so several entry links between
 * the same two bills give one CtBillLk. The lists keep the order of the rows and are never null.
 */
package kd.bos.ctbotp.link;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;

/**
 * 多组织单据间的直接关联关系
 */
public class CtBillLinkService {

    /**
     * 查询单据的直接上游单据
     */
    public static List<CtBillLk> getCtDirtBillLkUp(CtLkUpQueryArgs args) {
        return toBillLks(CtBillTcQueryService.queryUpEntryBFRows(args.gettTenantCode(), args.gettAccountId(),
                args.gettEntityKey(), toArray(args.gettBillIds())));
    }

    /**
     * 查询单据的直接下游单据
     */
    public static List<CtBillLk> getCtDirtBillLkDown(CtLkDownQueryArgs args) {
        return toBillLks(CtBillTcQueryService.queryDownEntryBFRows(args.getsTenantCode(), args.getsAccountId(),
                args.getsEntityKey(), toArray(args.getsBillIds())));
    }

    /**
     * 查询单据在当前账套中的直接下游单据
     */
    public static List<CtBillLk> getCtDirtLkForCurrTenant(CtLkDownQueryArgs args) {
        return toBillLks(CtBillTcQueryService.queryDownLkForCurrTenant(args.getsTenantCode(), args.getsAccountId(),
                args.getsEntityKey(), toArray(args.getsBillIds())));
    }

    private static Long[] toArray(List<Long> billIds) {
        return billIds == null ? null : billIds.toArray(new Long[0]);
    }

    private static List<CtBillLk> toBillLks(List<CtBFRow> rows) {
        Set<CtBillLk> billLks = new LinkedHashSet<>();
        for (CtBFRow row : rows) {
            CtBFRowId sId = row.getSId();
            CtBFRowId tId = row.getId();
            CtBillLk billLk = new CtBillLk();
            billLk.setsTenantCode(sId.getTenantId());
            billLk.setsAccountId(sId.getAccountId());
            billLk.setsEntityKey(sId.getMainEntityKey());
            billLk.setSTableId(sId.getMainTableId());
            billLk.setSBillId(sId.getBillId());
            billLk.setsSyncModel(sId.getSyncModel());
            billLk.settTenantCode(tId.getTenantId());
            billLk.settAccountId(tId.getAccountId());
            billLk.settEntityKey(tId.getMainEntityKey());
            billLk.setTTableId(tId.getMainTableId());
            billLk.setTBillId(tId.getBillId());
            billLk.settSyncModel(tId.getSyncModel());
            billLks.add(billLk);
        }
        return new ArrayList<>(billLks);
    }
}
