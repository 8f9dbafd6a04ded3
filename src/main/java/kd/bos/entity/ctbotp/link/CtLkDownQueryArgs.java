/*
 * Mutable argument holder for downward bill link lookups, keyed by entity key rather than main
 * entity key. Every field starts null and setters store values unchecked. The bill id list is
 * shared with the caller, not copied, so editing it afterward alters the arguments. It has no
 * value equality.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * Arguments of a downward bill link lookup: the source tenant, account, entity and bill ids.
 */
public class CtLkDownQueryArgs {

    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private List<Long> sBillIds;

    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public void setsBillIds(List<Long> sBillIds) {
        this.sBillIds = sBillIds;
    }
}
