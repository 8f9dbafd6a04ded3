/*
 * Mutable argument holder for upward bill link lookups, mirroring the downward one on the target
 * side. Fields start null and are stored unchecked. The bill id list is held by reference, so the
 * caller's later edits to it show through here. It defines no equals or hashCode.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * Arguments of an upward bill link lookup: the target tenant, account, entity and bill ids.
 */
public class CtLkUpQueryArgs {

    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private List<Long> tBillIds;

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public List<Long> gettBillIds() {
        return tBillIds;
    }

    public void settBillIds(List<Long> tBillIds) {
        this.tBillIds = tBillIds;
    }
}
