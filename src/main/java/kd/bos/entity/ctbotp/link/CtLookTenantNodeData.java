/*
 * Groups per-table lookup records under one CtTenantAccount. Both fields start null and the list
 * is stored by reference. CtTenantAccount defines no equals, so matching two holders by account
 * means comparing its ids.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

import kd.bos.entity.ctbotp.runtime.CtTenantAccount;

/**
 * The tables already looked up within one tenant and account.
 */
public class CtLookTenantNodeData {

    private CtTenantAccount ctTenantAccount;
    private List<CtLookNodeData> allNodeData;

    public CtTenantAccount getCtTenantAccount() {
        return ctTenantAccount;
    }

    public void setCtTenantAccount(CtTenantAccount ctTenantAccount) {
        this.ctTenantAccount = ctTenantAccount;
    }

    public List<CtLookNodeData> getAllNodeData() {
        return allNodeData;
    }

    public void setAllNodeData(List<CtLookNodeData> allNodeData) {
        this.allNodeData = allNodeData;
    }
}
