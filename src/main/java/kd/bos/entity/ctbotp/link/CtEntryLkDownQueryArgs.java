/*
 * Mutable argument holder for looking up entry links downward from source bills. All fields start
 * null and nothing checks them. The bill id list is stored by reference, so a caller that reuses
 * the list after setting it changes these arguments too. It has no equals or hashCode.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * Arguments of a downward entry link lookup: the source tenant, account, main entity and bill ids.
 */
public class CtEntryLkDownQueryArgs {

    private String sTenantCode;
    private String sAccountId;
    private String sMainEntityKey;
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

    public String getsMainEntityKey() {
        return sMainEntityKey;
    }

    public void setsMainEntityKey(String sMainEntityKey) {
        this.sMainEntityKey = sMainEntityKey;
    }

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public void setsBillIds(List<Long> sBillIds) {
        this.sBillIds = sBillIds;
    }
}
